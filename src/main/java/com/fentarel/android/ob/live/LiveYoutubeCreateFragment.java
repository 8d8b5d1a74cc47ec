/*
 * Collects a title, a description and a privacy setting, then starts a YouTube live broadcast
 * through YouTubeLiveController once audio recording is allowed. The privacy is chosen on
 * PrivacySelectFragment, which is pushed over this screen and reports back with an EventBus
 * PrivacyEvent handled by onPrivacyChange. Registration happens in initViews and unregistration in
 * onStop. Starting hands control to the HomePageActivity host, which shows the live stream view
 * and closes the settings fragment.
 */
package com.fentarel.android.ob.live;

import android.Manifest;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.activity.HomePageActivity;
import com.fentarel.android.ob.base.BaseFragment;
import com.fentarel.android.ob.view.TipsList;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * 类说明：创建谷歌直播界面
 */

public class LiveYoutubeCreateFragment extends BaseFragment implements EasyPermissions.PermissionCallbacks {
    private final static int RC_YOUTUBE_START = 1004;

    /**
     * Passed to the controller as-is. Only "public", "unlisted" and "private" are ever assigned,
     * and "public" holds until a PrivacyEvent changes it.
     */
    private String privacy = "public";

    private ImageView backImage;
    private LinearLayout privacyLayout;
    private ImageView privacyIcon;
    private TextView privacyText;
    private EditText titleInput;
    private EditText descriptionInput;
    private Button startButton;

    public static LiveYoutubeCreateFragment newInstance() {
        Bundle args = new Bundle();
        LiveYoutubeCreateFragment fragment = new LiveYoutubeCreateFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void initLayout() {
        inflateLayout(R.layout.fragment_live_youtube_create);
    }

    @Override
    protected void initViews() {

        // Registering during view setup means the fragment is already subscribed before the
        // privacy screen can post.
        EventBus.getDefault().register(this);
        backImage = (ImageView) findView(R.id.img_back);
        privacyLayout = (LinearLayout) findView(R.id.layout_privacy);
        privacyIcon = (ImageView) findView(R.id.img_privacy);
        privacyText = (TextView) findView(R.id.tv_privacy);
        startButton = (Button) findView(R.id.btn_live_start);
        titleInput = (EditText) findView(R.id.et_live_tittle);
        descriptionInput = (EditText) findView(R.id.et_live_description);
    }

    @Override
    protected void bindListeners() {
        backImage.setOnClickListener(this);
        privacyLayout.setOnClickListener(this);
        startButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.img_back:
                if (getFragmentManager() != null)
                    getFragmentManager().popBackStack();
                break;
            case R.id.layout_privacy:
                if (getActivity() != null) {
                    // The privacy screen is pushed with the activity's support FragmentManager,
                    // and this fragment is hidden rather than removed. Hiding does not stop it, so
                    // it is still subscribed when the privacy screen posts its event.
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.anim.left_slide_in, R.anim.left_slide_out, R.anim.right_slide_in, R.anim.right_slide_out);
                    transaction.add(R.id.ota_fragment_container, PrivacySelectFragment.newInstance(), "LiveYoutubePrivacyFragment");
                    transaction.addToBackStack("LiveYouTubeStartFragment");
                    transaction.hide(this);
                    transaction.commit();
                    if(getActivity()!=null) ((HomePageActivity) getActivity()).refreshSystemSettingsIfShown();
                }
                break;
            case R.id.btn_live_start:
                // The title is required after trimming, so "   " becomes "" and shows the
                // required-title tip instead of starting.
                if (!titleInput.getText().toString().trim().equals(""))
                    startBroadcast();
                else TipsList.postInfo(getString(R.string.live_require_tittle));
                break;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @AfterPermissionGranted(RC_YOUTUBE_START)
    private void startBroadcast() {
        // With RECORD_AUDIO granted, the trimmed title, the trimmed description and the current
        // privacy go to the controller. The host must be a HomePageActivity for the casts to
        // succeed; it then switches to the YouTube live view and closes the settings.
        if (EasyPermissions.hasPermissions(getContext(), Manifest.permission.RECORD_AUDIO)) {
            YouTubeLiveController.getInstance().startLiveBroadcast(titleInput.getText().toString().trim(), descriptionInput.getText().toString().trim(), privacy);
            ((HomePageActivity) getActivity()).showLiveStream("youtube",null);
            ((HomePageActivity) getActivity()).closeSettingsFragment();
        } else {
            // Otherwise EasyPermissions asks under RC_YOUTUBE_START. Because
            // onRequestPermissionsResult forwards results to the library, a grant makes it call
            // this annotated method again.
            EasyPermissions.requestPermissions(
                    this,
                    getString(R.string.live_require_record_permission),
                    RC_YOUTUBE_START,
                    Manifest.permission.RECORD_AUDIO);
        }
    }

    /**
     * POSTING runs this handler synchronously on the posting thread, here inside the privacy
     * screen's click handler. The icon, label and field are therefore updated before that screen
     * pops itself.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onPrivacyChange(PrivacyEvent event) {
        // Any other string matches no case and leaves the current choice unchanged. That includes
        // the empty string posted when no option was picked.
        switch (event.privacy) {
            case "public":
                privacyIcon.setImageResource(R.mipmap.ic_live_public_unchosen);
                privacyText.setText(R.string.live_youtube_public);
                privacy = "public";
                break;
            case "unlisted":
                privacyIcon.setImageResource(R.mipmap.ic_live_unpublic_unchosen);
                privacyText.setText(R.string.live_youtube_not_public);
                privacy = "unlisted";
                break;
            case "private":
                privacyIcon.setImageResource(R.mipmap.ic_live_private_unchosen);
                privacyText.setText(R.string.live_youtube_private);
                privacy = "private";
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Left empty: a grant is handled by the annotation re-running startBroadcast.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

    }

    /**
     * Carries the chosen privacy string from PrivacySelectFragment. Its private field is readable
     * by the enclosing class, as Java allows for nested classes.
     */
    public static class PrivacyEvent {
        public PrivacyEvent(String privacy){
            this.privacy = privacy;
        }
        private String privacy;
    }
}
