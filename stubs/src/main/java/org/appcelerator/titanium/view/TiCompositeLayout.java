// Stand-in for Titanium's TiCompositeLayout: a view group that keeps its arrangement of children.
package org.appcelerator.titanium.view;

import android.content.Context;
import android.widget.FrameLayout;

public class TiCompositeLayout extends FrameLayout {

    public enum LayoutArrangement { DEFAULT, VERTICAL, HORIZONTAL }

    private final LayoutArrangement arrangement;

    public TiCompositeLayout(Context context, LayoutArrangement arrangement) {
        super(context);
        // The arrangement is only stored: the FrameLayout base stacks children whatever it is,
        // unlike Titanium's layout.
        this.arrangement = arrangement;
    }

    public LayoutArrangement getArrangement() {
        return arrangement;
    }

    public static class LayoutParams {
        public boolean autoFillsWidth;
        public boolean autoFillsHeight;
    }
}
