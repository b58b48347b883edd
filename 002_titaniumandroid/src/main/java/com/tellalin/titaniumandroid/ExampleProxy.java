/*
 * Exposes a native view to Titanium JavaScript through a view proxy. When the runtime asks for the
 * view, createView builds an ExampleView whose native view is a TiCompositeLayout, and the
 * arrangement comes from the proxy's "layout" property. handleCreationDict logs any "message"
 * option. The message getter returns a fixed string, and the setter only logs its argument.
 */
package com.tellalin.titaniumandroid;

import android.app.Activity;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.annotations.Kroll;
import org.appcelerator.titanium.proxy.TiViewProxy;
import org.appcelerator.titanium.util.Log;
import org.appcelerator.titanium.util.TiConfig;
import org.appcelerator.titanium.util.TiConvert;
import org.appcelerator.titanium.view.TiCompositeLayout;
import org.appcelerator.titanium.view.TiUIView;

// This is a proxy for a view.  It's technically a handle to the view itself
// which the runtime system knows how to create and attach.
@Kroll.proxy(creatableInModule=TitaniumandroidModule.class)
public class ExampleProxy extends TiViewProxy {
  // Standard Debugging variables
  private static final String LCAT = "ExampleProxy";
  private static final boolean DBG = TiConfig.LOGD;

  // This is a view; the runtime system will automatically instantiate this class
  // when appropriate.
  private class ExampleView extends TiUIView {
    public ExampleView(final TiViewProxy proxy) {
      super(proxy);

      // DEFAULT stays in place when there is no "layout" property, or when its value is not
      // exactly "horizontal" or "vertical". The comparison is case-sensitive, so "Horizontal" also
      // keeps DEFAULT.
      TiCompositeLayout.LayoutArrangement arrangement = TiCompositeLayout.LayoutArrangement.DEFAULT;

      if (proxy.hasProperty("layout")) {
        String layoutProperty = TiConvert.toString(proxy.getProperty("layout"));
        if (layoutProperty.equals("horizontal")) {
          arrangement = TiCompositeLayout.LayoutArrangement.HORIZONTAL;
        } else if (layoutProperty.equals("vertical")) {
          arrangement = TiCompositeLayout.LayoutArrangement.VERTICAL;
        }
      }

      // The layout is created with the proxy's activity as its context and becomes the view that
      // the runtime attaches.
      setNativeView(new TiCompositeLayout(proxy.getActivity(), arrangement));
    }
    
    @Override
    public void processProperties(KrollDict d) {
      // Only the base class handles properties here, so "layout" is read once in the constructor
      // and not on later property updates.
      super.processProperties(d);
    }
  }

  @Override
  public TiUIView createView(Activity activity) {
    ExampleView view = new ExampleView(this);
    // Both autofill flags are set on the view's layout params before it is returned, so the
    // composite layout fills in both dimensions.
    view.getLayoutParams().autoFillsHeight = true;
    view.getLayoutParams().autoFillsWidth = true;

    return view;
  }

  @Override
  public void handleCreationDict(KrollDict options) {
    // The base proxy processes the options first, and the extra logging runs afterwards.
    super.handleCreationDict(options);

    if (options.containsKey("message")) {
      Log.d(LCAT, "example created with message: " + options.get("message"));
    }
  }

  // Methods
  public void printMessage(String s) {
      Log.d(LCAT, "printing message: " + s);
  }

  // Properties
  public String getMessage() {
      // setMessage stores nothing, so this constant is returned no matter what was set.
      return "Hello World from my module";
  }
  
  public void setMessage(String m) {
      Log.d(LCAT, "Tried setting module message to: " + m);
  }
}
