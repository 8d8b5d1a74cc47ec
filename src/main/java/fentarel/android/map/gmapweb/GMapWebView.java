/*
 * A FrameLayout that fills the IMap contract with a fixed provider code of 3 and null for both the
 * IBase and IAdvance handles. Callers must check either handle for null before using it.
 */
package fentarel.android.map.gmapweb;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import fentarel.android.map.sdk.IAdvance;
import fentarel.android.map.sdk.IBase;
import fentarel.android.map.sdk.IMap;

public class GMapWebView extends FrameLayout implements IMap {


    public GMapWebView(Context context) {
        this(context, null);
    }

    public GMapWebView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GMapWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public int getMapProvider() {
        return 3;
    }

    @Override
    public IBase getIBase() {
        return null;
    }

    @Override
    public IAdvance getIAdvance() {
        return null;
    }
}
