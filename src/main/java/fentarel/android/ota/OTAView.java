/*
 * Hosts an over-the-air update flow as a frame holding one screen at a time: a check screen, then
 * download, upgrade, and a success or failure screen. The view passes itself as the callback to
 * each child screen it creates. Each callback posts to the view's queue, starts a delayed
 * transition with the shared set, removes all children and adds the next screen. The constructor
 * also registers two listeners with the service locator's controller that fall back to the check
 * screen on a false result, and a StateListener set from outside is told about each stage.
 */
package fentarel.android.ota;

import android.content.Context;
import android.os.Build;
import android.transition.Fade;
import android.transition.Slide;
import android.transition.TransitionManager;
import android.transition.TransitionSet;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;

import fentarel.android.ota.callback.ResultCallback;
import fentarel.android.ota.callback.ServiceLocator;
import fentarel.android.ota.callback.SimpleResultCallback;
import fentarel.android.ota.check.CheckContainerView;
import fentarel.android.ota.download.DownloadContainerView;
import fentarel.android.ota.download.UpdateInfo;
import fentarel.android.ota.upgrade.UpgradeContainerView;
import fentarel.android.ota.upgrade.UpgradeFailView;
import fentarel.android.ota.upgrade.UpgradeSuccessView;

public class OTAView extends FrameLayout implements View.OnClickListener, ResultCallback<Boolean> {
    public static String downloadDir;
    public static String cacheDir;
    /**
     * Built once and reused for every screen swap; it holds a fade, plus a right-edge slide on API
     * 21 and later.
     */
    TransitionSet transitions;
    private StateListener stateListener;

    public OTAView(Context context) {
        this(context, null);
    }

    public OTAView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OTAView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Must exist before initCallbacks adds to it and before showCheckView hands it to
        // TransitionManager, so this order is required.
        transitions = new TransitionSet();
        initCallbacks();

        // The check screen is the first screen; it is added directly here, not posted.
        showCheckView();
    }

    private void initCallbacks() {
        transitions.addTransition(new Fade(Fade.IN));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            transitions.addTransition(new Slide(Gravity.RIGHT));
        }

        // On a false result this goes back to the check screen, unless an upgrade screen is
        // showing and reports no remote-controller upgrade in progress. A true result keeps the
        // current screen.
        ServiceLocator.getInstance().getController().startUpgrade(new SimpleResultCallback<Boolean>() {
            @Override
            public void onResult(Boolean result) {
                if (result) {
                    return;
                }
                // Index 0 is the only child, because every screen swap removes all children before
                // adding one.
                View child = getChildAt(0);
                if (child == null || !(child instanceof UpgradeContainerView)) {
                    // Posted so the swap runs on the view's own thread, whatever thread delivers
                    // the result.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            showCheckView();
                        }
                    });
                } else {
                    UpgradeContainerView upgradeView = UpgradeContainerView.class.cast(child);
                    if (upgradeView.isRcUpgrading()) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                showCheckView();
                            }
                        });
                    }
                }
            }
        });

        // Same fallback as above, except that the upgrade screen is left only while
        // isDroneUpgrading reports true.
        ServiceLocator.getInstance().getController().checkUpgrade(new SimpleResultCallback<Boolean>() {
            @Override
            public void onResult(Boolean result) {
                if (result) {
                    return;
                }
                View child = getChildAt(0);
                if (child == null || !(child instanceof UpgradeContainerView)) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            showCheckView();
                        }
                    });
                } else {
                    UpgradeContainerView upgradeView = UpgradeContainerView.class.cast(child);
                    if (upgradeView.isDroneUpgrading()) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                showCheckView();
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Begins the delayed transition before removing and adding, so the framework records the old
     * layout and animates the change. The new check screen gets this view as its download page
     * callback, which is how onDownloadReady is reached.
     */
    private void showCheckView() {
        TransitionManager.beginDelayedTransition(this, transitions);
        CheckContainerView checkView = new CheckContainerView(getContext());
        checkView.setDownloadPageCallback(OTAView.this);
        removeAllViews();
        addView(checkView);

    }

    /**
     * Tells the listener the upgrade is done, then shows a success screen that shares the same
     * listener.
     */
    @Override
    public void onSuccess() {
        post(new Runnable() {
            @Override
            public void run() {
                stateListener.onUpgradeDone();
                UpgradeSuccessView successView = new UpgradeSuccessView(getContext());
                successView.setStateListener(stateListener);

                TransitionManager.beginDelayedTransition(OTAView.this, transitions);
                removeAllViews();
                addView(successView);
            }
        });
    }

    /**
     * Shows a failure screen whose click listener is this view, so a tap goes through onClick back
     * to the check screen; the listener is notified afterwards.
     */
    @Override
    public void onFailure() {
        post(new Runnable() {
            @Override
            public void run() {
                UpgradeFailView failView = new UpgradeFailView(getContext());
                failView.setClickListener(OTAView.this);

                TransitionManager.beginDelayedTransition(OTAView.this, transitions);
                removeAllViews();
                addView(failView);
                stateListener.onUpgradeFailed();
            }
        });
    }

    /**
     * Restarts the flow from the check screen. Only this callback tests stateListener for null;
     * the posted callbacks call it directly, so the listener must be set before any of them runs.
     */
    @Override
    public void onClick(View v) {
        if (stateListener != null) {
            stateListener.onStartDownload();
        }
        showCheckView();
    }

    /**
     * Swaps in the download screen with the update info, request info and changelog, and registers
     * this view for its completion so that onFilesReady follows.
     */
    @Override
    public void onDownloadReady(final UpdateInfo updateInfo, final UpdateInfo reqInfo, final JSONArray changelog) {
        post(new Runnable() {
            @Override
            public void run() {
                TransitionManager.beginDelayedTransition(OTAView.this, transitions);
                DownloadContainerView containerView = new DownloadContainerView(getContext());
                containerView.setUpdateInfo(updateInfo, reqInfo, changelog);
                containerView.setDownloadOKCallback(OTAView.this);
                removeAllViews();
                addView(containerView);
                stateListener.onStartUpgrade();
            }
        });
    }

    /**
     * Keeps only entries that are non-null, report isTargetMissing and have a file. Both name
     * branches add the file, so the list keeps argument order. Example: three infos where the
     * second reports no missing target give a two-file list of the first and the third.
     */
    @Override
    public void onFilesReady(UpdateInfo... updateInfo) {
        final ArrayList<File> files = new ArrayList<>(2);
        for (UpdateInfo upInfo : updateInfo) {
            if (upInfo != null && upInfo.isTargetMissing()) {
                File targetFile = upInfo.getFile();
                if (targetFile != null) {
                    String name = targetFile.getName();
                    if (name.contains("CONTROLLER")) {
                        //rc
                        files.add(targetFile);
                    } else {
                        //drone
                        files.add(targetFile);
                    }
                }
            }
        }

        // The list is filled before posting and captured as final, so the upgrade screen receives
        // it fully built.
        post(new Runnable() {
            @Override
            public void run() {
                TransitionManager.beginDelayedTransition(OTAView.this, transitions);
                UpgradeContainerView containerView = new UpgradeContainerView(getContext());
                containerView.setUpgradeFiles(files);
                containerView.setUpgradeResultCallback(OTAView.this);
                removeAllViews();
                addView(containerView);
            }
        });
    }

    /**
     * Boolean results passed back by child screens are ignored here.
     */
    @Override
    public void onResult(Boolean result) {

    }

    /**
     * Only tells the listener that the download should be retried; the current screen stays as it
     * is.
     */
    @Override
    public void onCancel() {
        post(new Runnable() {
            @Override
            public void run() {
                stateListener.onRetryDownload();
            }
        });
    }

    public void setStateListener(StateListener listener) {
        this.stateListener = listener;
    }

    public interface StateListener {
        void onStartDownload();
        void onStartUpgrade();

        void onRetryDownload();

        void onUpgradeDone();
        void onUpgradeFailed();

        void onReset();
    }
}
