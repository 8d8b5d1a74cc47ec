/*
 * Inflates the up-to-date hint layout into itself. CheckContainerView shows it when the check
 * reports up to date and adds a retry button beside it.
 */
package fentarel.android.ota.check;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import fentarel.android.ota.R;

public class HintHasBeenNewestView extends FrameLayout {
    public HintHasBeenNewestView(Context context) {
        this(context, null);
    }

    public HintHasBeenNewestView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HintHasBeenNewestView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.hint_has_been_newest_view, this, true);
    }
}
