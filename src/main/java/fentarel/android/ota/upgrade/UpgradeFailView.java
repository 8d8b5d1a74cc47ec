/*
 * Shows the upgrade failure layout and lets the owner attach the action for its retry button.
 */
package fentarel.android.ota.upgrade;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import fentarel.android.ota.R;

public class UpgradeFailView extends FrameLayout {

    private View retryButton ;

    public UpgradeFailView(Context context) {
        this(context,null);
    }

    public UpgradeFailView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public UpgradeFailView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.upgrade_fail_view, this, true);
        initViews();
    }

    private void initViews(){
        // Looked up once after inflation; setClickListener depends on this lookup having found the
        // button, since it calls it without a null check.
        retryButton = findViewById(R.id.upgrade_retry_button);
    }

    public void setClickListener(OnClickListener listener) {
        retryButton.setOnClickListener(listener);
    }
}
