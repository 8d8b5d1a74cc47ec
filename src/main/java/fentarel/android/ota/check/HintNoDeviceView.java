/*
 * Inflates the no-device hint layout into itself. It is shown when neither controller nor drone
 * reports a connection, together with a retry button.
 */
package fentarel.android.ota.check;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import fentarel.android.ota.R;

public class HintNoDeviceView extends FrameLayout {
    public HintNoDeviceView(Context context) {
        this(context, null);
    }

    public HintNoDeviceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HintNoDeviceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.hint_no_device_view, this, true);
    }
}
