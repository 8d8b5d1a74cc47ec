/*
 * Runs the launch screen. It dims the launch image, then either shows the protocol and agree views
 * on a first start or goes straight to FirstPageActivity. Ticking the agree box enables the next
 * button. Pressing it saves that the first start is done and navigates on. onCreate also starts
 * two background threads, one to initialize the media player and one to trim cached log files.
 * onDestroy drops pending posts, detaches and cancels the animator, and clears the image.
 */
package com.fentarel.android.module.startpage.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.fentarel.android.module.startpage.util.PreferenceUtils;
import com.fentarel.android.module.startpage.views.AlignedTextView;
import com.fentarel.android.ob.MyApplication;
import com.fentarel.android.ob.R;
import com.fentarel.android.sdk.media.FentarelMediaPlayer;
import com.fentarel.android.sdk.util.TLogger;

public class StartPageActivity extends BaseActivity implements View.OnClickListener {


    LinearLayout protocolLayout;
    RelativeLayout agreeLayout;
    ImageView launchImage;
    CheckBox agreeCheckBox;
    Button nextButton;
    AlignedTextView protocolText;
    /**
     * Read once in onCreate; when the key was never saved it stays true.
     */
    private boolean firstStart = true;
    private Handler handler = new Handler(Looper.getMainLooper());
    private ObjectAnimator fadeAnimator;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_page);
        firstStart = PreferenceUtils.loadBooleanWithDefault(this, "is_first_start_app", true);
        initViews();
        // Posting makes the animation start on a later main-loop pass, after onCreate has
        // returned.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Alpha goes from 1 to 0.8 over 1000 ms, so the image only dims. The branch runs
                // when the animation ends.
                ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(launchImage, "alpha", 1f, 0.8f);
                objectAnimator.setDuration(1000);
                objectAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // On a first start the user must accept the protocol before moving on.
                        if (firstStart) {
                            protocolLayout.setVisibility(View.VISIBLE);
                            agreeLayout.setVisibility(View.VISIBLE);
                            launchImage.setVisibility(View.GONE);
                        } else {
                            goToFirstPage();
                        }
                    }
                });
                // Kept so onDestroy can detach its listener and cancel it.
                fadeAnimator = objectAnimator;
                objectAnimator.start();
            }
        });

        new Thread() {
            @Override
            public void run() {
                // Fire-and-forget thread; nothing waits for initialization to finish.
                FentarelMediaPlayer.initialize(FentarelMediaPlayer.defaultConfig);
            }
        }.start();

        //trim Tlog cache files
        new Thread("Thread-rm-TLog") {
            @Override
            public void run () {
                super.run();
                TLogger.getInstance().trimCache();
            }
        }.start();

    }

    @Override
    protected void initLayout() {
        MyApplication.getInstance().addActivity(this);
    }

    private void initViews() {
        protocolText = (AlignedTextView) findViewById(R.id.tv_fentarel_app_protocol);
        protocolLayout = (LinearLayout) findViewById(R.id.ll_fentarel_protocol);
        agreeLayout = (RelativeLayout) findViewById(R.id.rl_agree);
        launchImage = (ImageView) findViewById(R.id.iv_launch);
        agreeCheckBox = (CheckBox) findViewById(R.id.cb_agree);
        nextButton = (Button) findViewById(R.id.btn_strat_next);
        nextButton.setOnClickListener(this);
        agreeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The checkbox alone controls whether the next button can be pressed.
                if (isChecked) {
                    nextButton.setEnabled(true);
                    nextButton.setBackground(getResources().getDrawable(R.drawable.agree_button_selector));
                } else {
                    nextButton.setEnabled(false);
                    nextButton.setBackground(getResources().getDrawable(R.color.welcome_btn_unclick));
                }
            }
        });
    }

    private void goToFirstPage() {
        // Navigates first, then unregisters from the application's activity list and finishes.
        navigateToWithAnimation(this, FirstPageActivity.class, true);
        MyApplication.getInstance().removeActivity(this);
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_strat_next) {
            // Saved before navigating, so the next launch skips the protocol and goes straight on
            // after the fade.
            PreferenceUtils.saveBoolean(this, "is_first_start_app", false);
            goToFirstPage();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A null token removes every pending post, including the animation start if it has not run
        // yet.
        handler.removeCallbacksAndMessages(null);
        if (fadeAnimator != null) {
            // Listeners are removed before cancel because cancel also calls onAnimationEnd.
            // Otherwise that call would run the navigation branch on a destroyed activity.
            fadeAnimator.removeAllListeners();
            fadeAnimator.cancel();
        }
        clearLaunchImage();
    }

    private void clearLaunchImage() {
        // Drops the image view's reference to its drawable.
        launchImage.setImageDrawable(null);
    }
}
