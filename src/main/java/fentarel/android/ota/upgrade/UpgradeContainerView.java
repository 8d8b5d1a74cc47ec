/*
 * Hosts the upgrade screen: an upgrade button that, once the upgrade service confirms the
 * conditions, is swapped for an UpgradingView with a fade. The container keeps the list of files
 * to flash and the outer result callback, and hands both to the UpgradingView. That view reports
 * cancel, success and failure back through a relay to the outer callback. setUpgradeResultCallback
 * must be called before an upgrade starts, because the relay calls it without a null check.
 */
package fentarel.android.ota.upgrade;

import android.content.Context;
import android.transition.Fade;
import android.transition.TransitionManager;
import android.transition.TransitionSet;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import java.io.File;
import java.util.ArrayList;

import fentarel.android.ota.R;
import fentarel.android.ota.callback.ResultCallback;
import fentarel.android.ota.callback.ServiceLocator;
import fentarel.android.ota.callback.SimpleResultCallback;
import fentarel.utils.log.AppLog;

public class UpgradeContainerView extends FrameLayout {
    /**
     * Shared by reference with the UpgradingView, which removes each file whose upgrade completes,
     * so this list shrinks as upgrades succeed.
     */
    ArrayList<File> upgradeFiles = new ArrayList<>(2);
    TransitionSet transitions = new TransitionSet();
    ResultCallback resultCallback;

    public UpgradeContainerView(Context context) {
        this(context,null);
    }

    public UpgradeContainerView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public UpgradeContainerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The container layout is attached first, so the button layout inflated next is drawn
        // above it in this frame.
        LayoutInflater.from(context).inflate(R.layout.upgrade_contaienr_view, this, true);
        initTransitions();
        initUpgradeButton();
    }

    private void initTransitions(){
        transitions.addTransition(new Fade(Fade.IN));
    }

    private void initUpgradeButton(){
        // With attachToRoot set, inflate returns this container itself, so the button is looked up
        // among all of the container's children.
        View upgradeButtonContainer = LayoutInflater.from(getContext()).inflate(R.layout.upgrade_button_view, this, true);
        View upgradeButton = upgradeButtonContainer.findViewById(R.id.upgrade_button);
        upgradeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ServiceLocator.getInstance().getUpgradeService().checkUpgradeCondition(new SimpleResultCallback<Boolean>() {
                    @Override
                    public void onResult(Boolean result) {
                        // The upgrade starts only on a true result; false leaves the button in
                        // place.
                        if(result) { startUpgrade(); }
                    }
                });
            }
        });
    }

    public void startUpgrade() {
        UpgradingView upgradingView = new UpgradingView(getContext());
        upgradingView.setUpgradeFiles(upgradeFiles);
        AppLog.log("OTA click start------------------");
        for(File file: upgradeFiles) {
            AppLog.log("OTA file name:%s ,size:%d", file.getName(), file.length());
        }
        upgradingView.setUpgradeResultCallback(new SimpleResultCallback() {
            @Override
            public void onCancel() {
                resultCallback.onCancel();
            }

            @Override
            public void onSuccess() {
                resultCallback.onSuccess();
            }

            @Override
            public void onFailure() {
                resultCallback.onFailure();
            }
        });

        // Must come before the view changes so that the removal and addition below are animated
        // with the fade.
        TransitionManager.beginDelayedTransition(UpgradeContainerView.this, transitions);
        // Removes the child at index 1; the new view is appended, and isDroneUpgrading and
        // isRcUpgrading expect to find it at that index.
        removeView(getChildAt(1));
        addView(upgradingView);
        upgradingView.startUpgrade();
    }

    /**
     * Detect whether the drone is upgrading.
     *
     * @return true if is upgrading.
     */
    public boolean isDroneUpgrading() {
        // Returns false before any upgrade has started, since the child at index 1 is then not an
        // UpgradingView; instanceof also rejects null.
        View upgradingView = getChildAt(1);
        if(upgradingView != null && upgradingView instanceof UpgradingView) {
            return UpgradingView.class.cast(upgradingView).isDroneUpgrading();
        }else {
            return false;
        }
    }

    /**
     * Detect whether the RC is upgrading.
     *
     * @return true if is upgrading.
     */
    public boolean isRcUpgrading() {
        View upgradingView = getChildAt(1);
        if(upgradingView != null && upgradingView instanceof UpgradingView) {
            return UpgradingView.class.cast(upgradingView).isRcUpgrading();
        }else {
            return false;
        }
    }

    public void setUpgradeResultCallback(ResultCallback resultCallback) {
        this.resultCallback = resultCallback;
    }

    public void setUpgradeFiles(ArrayList<File> upgradeFiles) {
        // Appends rather than replaces, so repeated calls accumulate files, duplicates included.
        this.upgradeFiles.addAll(upgradeFiles);
    }
}
