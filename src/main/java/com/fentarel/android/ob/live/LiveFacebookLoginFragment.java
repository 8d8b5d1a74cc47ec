/*
 * Facebook login step of the live-streaming setup, which moves on to the start screen once an
 * account is signed in. initViews makes sure the Facebook SDK is initialized, creates a
 * CallbackManager and registers this fragment with the shared LoginManager. The login activity's
 * result then flows through onActivityResult into onSuccess, onCancel or onError. onSuccess waits
 * for a Profile, through a ProfileTracker when none is loaded yet, before opening
 * LiveFacebookStartFragment. onDestroy removes the registration and stops any tracker.
 */
package com.fentarel.android.ob.live;

import android.content.Intent;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.fentarel.android.ob.R;
import com.fentarel.android.ob.activity.HomePageActivity;
import com.fentarel.android.ob.base.BaseFragment;
import com.fentarel.android.ob.view.TipsList;

import java.util.Arrays;

public class LiveFacebookLoginFragment extends BaseFragment implements FacebookCallback {

    private ImageView backImage;
    private LinearLayout loginLayout;
    private CallbackManager callbackManager;
    private ProfileTracker profileTracker;

    public static LiveFacebookLoginFragment newInstance() {
        return new LiveFacebookLoginFragment();
    }
    @Override
    protected void initLayout() {
       inflateLayout(R.layout.fragment_live_facebook_login);

    }

    @Override
    protected void initViews() {
        // The SDK must be initialized before CallbackManager and LoginManager are used below; the
        // guard skips it when already done.
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(FacebookSdk.getApplicationContext());
        }
        backImage = (ImageView) findView(R.id.img_facebook_login_back);
        loginLayout = (LinearLayout) findView(R.id.layout_facebook_login);
        // The callback manager is shared by initViews, onActivityResult and onDestroy, and must
        // exist before a login result arrives, since onActivityResult forwards to it.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // LoginManager is a singleton, so the callback is removed here to stop it reaching a
        // destroyed fragment.
        LoginManager.getInstance().unregisterCallback(callbackManager);
        if (profileTracker != null) {
            profileTracker.stopTracking();
        }
    }

    @Override
    protected void bindListeners() {
        backImage.setOnClickListener(this);
        loginLayout.setOnClickListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwarding the login activity's result to callbackManager is what triggers onSuccess,
        // onCancel or onError.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()){
            case R.id.img_facebook_login_back:
                // Back acts only when hosted by HomePageActivity: it pops the top back-stack
                // entry, then refreshes the system settings view.
                if (getActivity() instanceof HomePageActivity) {
                    getActivity().getSupportFragmentManager().popBackStack();
                    ((HomePageActivity) getActivity()).refreshSystemSettings();
                }
                break;
            case R.id.layout_facebook_login:
                AccessToken token = AccessToken.getCurrentAccessToken();
                // A new login starts when there is no current token or when token.isExpired() holds.
                // Otherwise the existing token is used and login is skipped.
                if ((token == null) || (token.isExpired())) {
                    // Login runs in a web view only and asks for the publishing and
                    // page-management permissions listed.
                    LoginManager.getInstance().setLoginBehavior(LoginBehavior.WEB_VIEW_ONLY);
                    LoginManager.getInstance().logInWithPublishPermissions(this, Arrays.asList("publish_video", "publish_to_groups", "publish_pages", "manage_pages"));
                } else {
                    navigateToStart();
                }
                break;

        }
    }

    /**
     * Adds LiveFacebookStartFragment to the shared container and hides this fragment rather than
     * removing it, recording the step on the back stack so back restores this screen. Does nothing
     * when detached from an activity.
     */
    private void navigateToStart() {
        if (getActivity() != null){

            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.left_slide_in, R.anim.left_slide_out, R.anim.right_slide_in, R.anim.right_slide_out);
            fragmentTransaction.add(R.id.ota_fragment_container, LiveFacebookStartFragment.newInstance(), "LiveFacebookStartFragment");
            fragmentTransaction.addToBackStack("LiveYouTubeStartFragment");
            fragmentTransaction.hide(this);
            fragmentTransaction.commit();
        }
    }

    @Override
    public void onSuccess(Object o) {
        // A successful login may arrive before the profile is loaded; navigation waits so the
        // start screen can show the name and picture.
        if (Profile.getCurrentProfile() != null) {
            navigateToStart();
        } else {
            profileTracker = new ProfileTracker() {
                @Override
                protected void onCurrentProfileChanged(Profile oldProfile, Profile newProfile) {
                    if (newProfile != null) {
                        Profile.setCurrentProfile(newProfile);
                        navigateToStart();
                    }
                    // The tracker stops after the first change, so a null new profile ends the
                    // wait without navigating.
                    stopTracking();
                }
            };
            profileTracker.startTracking();
        }
    }


    @Override
    public void onCancel() {

    }

    @Override
    public void onError(FacebookException e) {
        // Shows the exception's text as a tip.
        TipsList.postInfo(e.toString());
    }
}
