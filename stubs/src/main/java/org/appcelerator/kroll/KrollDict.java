// Stand-in for Titanium's KrollDict: a JavaScript object's properties, as a map.
package org.appcelerator.kroll;

import java.util.HashMap;

public class KrollDict extends HashMap<String, Object> {
}
