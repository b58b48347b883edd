// Stand-in for Titanium's TiUIView: wraps the native view of a view proxy and its layout parameters.
package org.appcelerator.titanium.view;

import android.view.View;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.titanium.proxy.TiViewProxy;

public class TiUIView {

    private final TiCompositeLayout.LayoutParams layoutParams = new TiCompositeLayout.LayoutParams();
    private View nativeView;

    public TiUIView(TiViewProxy proxy) {
    }

    public void setNativeView(View view) {
        nativeView = view;
    }

    public View getNativeView() {
        return nativeView;
    }

    public TiCompositeLayout.LayoutParams getLayoutParams() {
        return layoutParams;
    }

    /**
     * Empty here, where Titanium applies the dict's properties to the view.
     */
    public void processProperties(KrollDict d) {
    }
}
