/*
 * Inflates the server-disabled hint layout into itself. It is shown when the fetch returns null,
 * the JSON does not parse, or no component entry matches, together with a retry button.
 */
package fentarel.android.ota.check;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import fentarel.android.ota.R;

public class HintServerDisableView extends FrameLayout {
    public HintServerDisableView(Context context) {
        this(context, null);
    }

    public HintServerDisableView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HintServerDisableView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.hint_server_disable_view, this, true);
    }
}
