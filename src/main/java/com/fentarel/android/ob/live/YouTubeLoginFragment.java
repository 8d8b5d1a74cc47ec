/*
 * Runs the Google sign-in step for YouTube live. The login button calls checkAndStartLogin, which
 * checks the accounts permission, then Google Play services, then the network. It then either
 * signs in or, once YouTubeLiveController holds a token, opens LiveStartFragment. The token comes
 * from saved preferences through restoreAccountInfo, or from a new sign-in whose result
 * onActivityResult passes to saveAccount. After each successful step, checkAndStartLogin runs
 * again so the same checks choose the next move.
 */
package com.fentarel.android.ob.live;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.fentarel.android.module.startpage.util.PreferenceUtils;
import com.fentarel.android.module.startpage.views.LoadingDialog;
import com.fentarel.android.ob.R;
import com.fentarel.android.ob.activity.HomePageActivity;
import com.fentarel.android.ob.base.BaseFragment;
import com.fentarel.android.ob.view.TipsList;

import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * 类说明：谷歌直播授权登录界面
 */

public class YouTubeLoginFragment extends BaseFragment implements EasyPermissions.PermissionCallbacks {

    /**
     * Request codes matched in onActivityResult; the accounts permission uses the separate literal
     * 1003.
     */
    private static final int REQUEST_PICK_ACCOUNT = 1000;
    private static final int REQUEST_AUTHORIZATION = 1001;
    private static final int REQUEST_GOOGLE_PLAY_SERVICES = 1002;

    private ImageView imgBack;
    private Button loginButton;
    private LoadingDialog loadingDialog;

    public static YouTubeLoginFragment newInstance() {
        return new YouTubeLoginFragment();
    }

    @Override
    protected void initLayout() {
        inflateLayout(R.layout.fragment_live_youtube_login);
    }

    @Override
    protected void initViews() {
        imgBack = (ImageView) findView(R.id.img_youtube_login_back);
        loginButton = (Button) findView(R.id.btn_youtube_login);
        // Paths that show nothing leave the dialog up, such as no network or an unresolvable Play
        // services status. After 15000 ms the timeout posts the network-error tip and dismisses
        // it.
        loadingDialog = new LoadingDialog(getContext(), "Loading...");
        loadingDialog.setTimeoutMillis(15000);
        loadingDialog.setListener(new LoadingDialog.LoadingDialogListener() {
            @Override
            public void onTimeout() {
                TipsList.postInfo(getString(R.string.is_error_network));
                loadingDialog.dismiss();
            }

            @Override
            public void onCancel() {

            }
        });
        // Initializes the controller with this context before any login click can reach it.
        YouTubeLiveController.getInstance().init(getContext());
    }

    @Override
    protected void bindListeners() {
        imgBack.setOnClickListener(this);
        loginButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
         switch (v.getId()){
            case R.id.img_youtube_login_back:
                // Leaving only works with a HomePageActivity host, which is also told to refresh
                // its system settings after the pop.
                if(getActivity() instanceof HomePageActivity){
                    getActivity().getSupportFragmentManager().popBackStack();
                    ((HomePageActivity) getActivity()).refreshSystemSettings();
                }
                break;
            case R.id.btn_youtube_login:
                loadingDialog.show();
                checkAndStartLogin();
                break;
         }
    }

    @AfterPermissionGranted(1003)
    private void checkAndStartLogin() {
        // The accounts permission is checked first, and the dialog is dismissed so it does not sit
        // over the permission prompt.
        if (!EasyPermissions.hasPermissions(getContext(), Manifest.permission.GET_ACCOUNTS)) {
            loadingDialog.dismiss();
            EasyPermissions.requestPermissions(this, getString(R.string.live_require_account_permission), 1003
                    , Manifest.permission.GET_ACCOUNTS);
        } else if (!isGooglePlayAvailable()) {
            resolvePlayServicesError();
        } else if (isNetworkConnected()) {
            // A null token leads to restoreOrSignIn. Any token opens the start screen on top, with
            // this fragment hidden and kept on the back stack so back returns here.
            if (YouTubeLiveController.getInstance().getToken() == null) {
                restoreOrSignIn();
            } else {
                loadingDialog.dismiss();
                if (getActivity() != null) {
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.anim.left_slide_in, R.anim.left_slide_out, R.anim.right_slide_in, R.anim.right_slide_out);
                    transaction.add(R.id.ota_fragment_container, LiveStartFragment.newInstance(), "LiveYouTubeStartFragment");
                    transaction.addToBackStack("LiveYouTubeStartFragment");
                    transaction.hide(this);
                    transaction.commit();
                }
            }
        }
    }

    /* Attempt to restore the account info from shared preferences.
     * If no account is saved, the Google sign-in is started.
     * The result will be processed in onActivityResult.*/
    private void restoreOrSignIn() {
        String token = PreferenceUtils.loadString(getContext(), "google_account");
        // A non-empty saved account name is loaded into the controller, and the checks run again.
        // A missing or empty one starts a new sign-in; missing is the state the start screen's
        // sign-out leaves behind.
        if (token != null && !token.equals("")) //已成功授权并保存用户信息
        {
            restoreAccountInfo();
            checkAndStartLogin();
        } else {//首次使用访问google服务
            YouTubeLiveController.getInstance().startSignIn(this);
            // Dismissed right after launching sign-in so it does not cover the account picker.
            loadingDialog.dismiss();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_PICK_ACCOUNT:
                // The result is read only on RESULT_OK with extras, so a cancelled picker returns
                // silently. getResult throws ApiException when sign-in failed, which shows the
                // network tip. On success the account is saved and the checks run again with the
                // token just set.
                if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
                    Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                    try{
                        saveAccount(task.getResult(ApiException.class));
                        checkAndStartLogin();
                    }catch (ApiException e){
                        //on failure
                        TipsList.postInfo(getString(R.string.is_error_network));
                    }
                }
                break;
            case REQUEST_AUTHORIZATION:
                // Both the authorization result and the Play services result restart the checks on
                // OK; only the services case reports a failure.
                if (resultCode == Activity.RESULT_OK) {
                    checkAndStartLogin();
                }
                break;
            case REQUEST_GOOGLE_PLAY_SERVICES:
                if (resultCode == Activity.RESULT_OK) {
                    checkAndStartLogin();
                } else {
                    TipsList.postInfo(getString(R.string.live_require_google_service));
                }
                break;
            default:
                break;
        }
    }

    private void saveAccount(GoogleSignInAccount account) {
        // The account name is both stored and used as the controller token. A missing photo is
        // stored as "", which restoreAccountInfo turns back into a null Uri so that no avatar load
        // is attempted.
        PreferenceUtils.saveString(getContext(), "google_account", account.getAccount().name);
        PreferenceUtils.saveString(getContext(), "google_avatar", account.getPhotoUrl() == null ? "" : account.getPhotoUrl().toString());
        PreferenceUtils.saveString(getContext(), "google_nick_name", account.getDisplayName());
        YouTubeLiveController.getInstance().setToken(account.getAccount().name);
        YouTubeLiveController.getInstance().setUri(account.getPhotoUrl());
        YouTubeLiveController.getInstance().setAccountName(account.getDisplayName());

    }
    private void restoreAccountInfo(){
        // Mirrors saveAccount from the stored keys: a saved avatar of "" gives a null Uri, and any
        // other value is parsed as one.
        YouTubeLiveController.getInstance().setToken(PreferenceUtils.loadString(getContext(),"google_account"));
        YouTubeLiveController.getInstance().setUri(PreferenceUtils.loadString(getContext(),"google_avatar").equals("")?
                null:
                Uri.parse(PreferenceUtils.loadString(getContext(),"google_avatar")));
        YouTubeLiveController.getInstance().setAccountName(PreferenceUtils.loadString(getContext(), "google_nick_name"));
    }

    /** Check that Google Play services APK is installed and up to date. */
    private boolean isGooglePlayAvailable() {
        // Any status other than SUCCESS counts as unavailable, such as services that need an
        // update.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext()) == ConnectionResult.SUCCESS ;
    }

    /**
     * Attempt to resolve a missing, out-of-date, invalid or disabled Google
     * Play Services installation via a user dialog, if possible.
     */
    private void resolvePlayServicesError() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        final int connectionStatusCode = apiAvailability.isGooglePlayServicesAvailable(getContext());
        if (apiAvailability.isUserResolvableError(connectionStatusCode)) showPlayServicesErrorDialog(connectionStatusCode);
    }

    /**
     * Display an error dialog showing that Google Play Services is missing
     * or out of date.
     * @param connectionStatusCode code describing the presence (or lack of)
     *  Google Play Services on the device.
     */
    void showPlayServicesErrorDialog(final int connectionStatusCode) {
        // Passing REQUEST_GOOGLE_PLAY_SERVICES makes the dialog's resolution return to
        // onActivityResult.
        GoogleApiAvailability.getInstance().getErrorDialog(getActivity(),connectionStatusCode,REQUEST_GOOGLE_PLAY_SERVICES).show();
    }

        /** Check whether the device is currently connected to the network */
    private boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A null active network, as with no connection, counts as offline.
        return networkInfo != null && networkInfo.isConnected();
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) { }
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) { }
}
