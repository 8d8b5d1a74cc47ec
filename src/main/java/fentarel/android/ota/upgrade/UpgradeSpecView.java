/*
 * Displays the upgrade specification layout and has no behaviour beyond inflating that layout into
 * itself in every constructor.
 */
package fentarel.android.ota.upgrade;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import fentarel.android.ota.R;

public class UpgradeSpecView extends FrameLayout {

    public UpgradeSpecView(Context context) {
        this(context,null);
    }

    public UpgradeSpecView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public UpgradeSpecView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.upgrade_spec_view, this, true);
    }
}
