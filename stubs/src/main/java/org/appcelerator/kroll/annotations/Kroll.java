// Stand-in for Titanium's Kroll annotations, which mark what a module exposes to JavaScript.
package org.appcelerator.kroll.annotations;

public class Kroll {

    public @interface module {
        String name();

        String id();
    }

    public @interface proxy {
        Class<?> creatableInModule();
    }

    public @interface method {
    }
}
