/*
 * Shows the upgrade success layout and turns a click on its button into a reset request to the OTA
 * screen's state listener.
 */
package fentarel.android.ota.upgrade;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import fentarel.android.ota.OTAView;
import fentarel.android.ota.R;

public class UpgradeSuccessView extends FrameLayout {
    private View successButton;
    private OTAView.StateListener stateListener;

    public UpgradeSuccessView(Context context) {
        this(context, null);
    }

    public UpgradeSuccessView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UpgradeSuccessView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.upgrade_success_view, this, true);
        initViews();
        // Runs after initViews, because the click listener is attached to the button that
        // initViews looks up.
        initClickListener();
    }

    private void initClickListener(){
        successButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is optional: until setStateListener is called, clicks on the button
                // do nothing.
                if(stateListener!=null){
                    stateListener.onReset();
                }
            }
        });
    }

    private void initViews() {
        successButton = findViewById(R.id.upgrade_success_button);
    }

    public void setStateListener(OTAView.StateListener stateListener) {
        this.stateListener = stateListener;
    }
}
