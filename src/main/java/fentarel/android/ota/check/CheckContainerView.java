/*
 * Shows a firmware update check as a swappable child view. Construction starts a
 * FirmwareCheckThread and shows a loading hint. Each listener outcome then replaces the child with
 * a matching hint view, or hands the two UpdateInfo results and the notices to the ResultCallback
 * set through setDownloadPageCallback. Every swap uses the same fade-in transition and clears all
 * children before adding the new hint. The no-network, server-disabled, no-device and up-to-date
 * hints also get a retry button that restarts the check. Listener calls arrive on the check
 * thread, so every UI change and callback is posted to the main looper.
 */
package fentarel.android.ota.check;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.transition.Fade;
import android.transition.TransitionManager;
import android.transition.TransitionSet;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import org.json.JSONArray;

import fentarel.android.ota.R;
import fentarel.android.ota.callback.ResultCallback;
import fentarel.android.ota.download.UpdateInfo;

public class CheckContainerView extends FrameLayout {
    /**
     * Shared by every swap and holds the single fade-in added in setupTransitions. The constructor
     * runs setupTransitions before startCheck, so the very first swap already fades.
     */
    TransitionSet transitions = new TransitionSet();

    /**
     * Read on the main thread only when a result is posted; if it is still null then, the result
     * is dropped. Because the check starts in the constructor, it has to be set before that posted
     * runnable runs.
     */
    ResultCallback callback;
    // The check thread starts from the constructor, before this view is attached; View.post from
    // that thread then goes to an unsynchronised queue, so results are posted to the main looper.
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public CheckContainerView(Context context) {
        this(context, null);
    }

    public CheckContainerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CheckContainerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupTransitions();
        startCheck();
    }

    private void setupTransitions() {
        Fade fade = new Fade(Fade.IN);
        transitions.addTransition(fade);
    }

    /**
     * Inflates the retry button layout straight into this container, so it must run after the hint
     * is added, and the next removeAllViews removes it along with the hint. Each click starts a
     * fresh FirmwareCheckThread.
     */
    private void bindRetryButton() {
        View button = LayoutInflater.from(getContext())
                .inflate(R.layout.check_again_button_view, this, true)
                .findViewById(R.id.check_again_button);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                startCheck();
            }
        });
    }

    /**
     * Runs on the thread that builds the view or clicks retry, not through mainHandler. It clears
     * the container, shows the loading hint, then starts a new thread whose listener methods each
     * forward to one of the posting helpers below.
     */
    private void startCheck() {
        TransitionManager.beginDelayedTransition(this, transitions);
        removeAllViews();
        addView(new HintCheckLoadingView(getContext()));

        FirmwareCheckThread checkThread = new FirmwareCheckThread(getContext());
        checkThread.setListener(new FirmwareCheckThread.FirmwareCheckListener() {
            @Override
            public void onNoNetwork() {
                showNoNet();
            }

            @Override
            public void onServerDisabled() {
                showServerDisabled();
            }

            @Override
            public void onNoDevice() {
                showNoDevice();
            }

            @Override
            public void onUpToDate() {
                showUpToDate();
            }

            @Override
            public void onCheckResult(final UpdateInfo controllerInfo, final UpdateInfo droneInfo, final JSONArray notice) {
                notifyResult(controllerInfo, droneInfo, notice);
            }
        });
        checkThread.start();

    }

    public void setDownloadPageCallback(ResultCallback callback) {
        this.callback = callback;
    }

    /**
     * Leaves the loading hint on screen; only the callback receives the update targets.
     */
    private void notifyResult(final UpdateInfo controllerInfo, final UpdateInfo droneInfo, final JSONArray notice) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onDownloadReady(controllerInfo, droneInfo, notice);
                }
            }
        });
    }

    /**
     * Same steps as the other show methods: post to the main looper, begin the fade, clear all
     * children, add the hint, then add the retry button. Only the hint class differs.
     */
    private void showUpToDate() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                TransitionManager.beginDelayedTransition(CheckContainerView.this, transitions);
                removeAllViews();
                addView(new HintHasBeenNewestView(getContext()));
                bindRetryButton();
            }
        });
    }

    private void showServerDisabled() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                TransitionManager.beginDelayedTransition(CheckContainerView.this, transitions);
                removeAllViews();
                addView(new HintServerDisableView(getContext()));
                bindRetryButton();
            }
        });
    }

    private void showNoDevice() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                TransitionManager.beginDelayedTransition(CheckContainerView.this, transitions);
                removeAllViews();
                addView(new HintNoDeviceView(getContext()));
                bindRetryButton();
            }
        });
    }

    private void showNoNet() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                TransitionManager.beginDelayedTransition(CheckContainerView.this, transitions);
                removeAllViews();
                addView(new HintNoNetView(getContext()));
                bindRetryButton();
            }
        });
    }

}
