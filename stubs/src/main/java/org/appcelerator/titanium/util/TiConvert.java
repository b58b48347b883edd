// Stand-in for Titanium's TiConvert: converts a JavaScript value to a Java type.
package org.appcelerator.titanium.util;

public class TiConvert {

    public static String toString(Object value) {
        return value == null ? null : value.toString();
    }
}
