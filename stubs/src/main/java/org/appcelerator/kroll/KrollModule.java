// Stand-in for Titanium's KrollModule, the base of a native module: gives the JavaScript object that the
// module's callbacks are called on.
package org.appcelerator.kroll;

public class KrollModule {

    public Object getKrollObject() {
        // The module itself here, unlike Titanium's separate KrollObject.
        return this;
    }
}
