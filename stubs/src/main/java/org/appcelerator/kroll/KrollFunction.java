// Stand-in for Titanium's KrollFunction: a JavaScript function handed to native code, called with one object.
package org.appcelerator.kroll;

import java.util.HashMap;

public interface KrollFunction {

    void call(Object krollObject, HashMap args);
}
