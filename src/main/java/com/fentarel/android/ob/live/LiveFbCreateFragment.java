/*
 * Form for creating a Facebook live video: the user enters a title and description and picks a
 * privacy level. The start button then posts a Graph API request and hands the returned stream
 * address to HomePageActivity. Privacy is chosen on LiveFbPrivacyFragment, which reports back
 * through an EventBus PrivacyEvent. This fragment registers on the bus in initViews and
 * unregisters in onDestroy, so it still receives the event while hidden under the privacy screen.
 * Starting needs the RECORD_AUDIO permission, requested through EasyPermissions.
 */
package com.fentarel.android.ob.live;

import android.Manifest;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.fentarel.android.ob.R;
import com.fentarel.android.ob.activity.HomePageActivity;
import com.fentarel.android.ob.base.BaseFragment;
import com.fentarel.android.ob.view.TipsList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class LiveFbCreateFragment extends BaseFragment {
    private ImageView backImage;
    private TextView privacyText;
    private ImageView privacyIcon;
    private Button startButton;
    private EditText titleEdit;
    private EditText descriptionEdit;
    /**
     * Privacy value sent to Facebook; starts as EVERYONE and changes only to one of the three
     * values handled in onPrivacyChange.
     */
    private String privacyValue = "EVERYONE";
    /**
     * Set from the id field of the create response.
     */
    private String liveVideoId= "";

    public static LiveFbCreateFragment newInstance() {
        LiveFbCreateFragment fragment = new LiveFbCreateFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void initLayout() {
        inflateLayout(R.layout.fragment_live_facebook_create);
    }

    @Override
    protected void initViews() {
        // The guard avoids a second registration if the views are set up again while still
        // registered.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        startButton = (Button) findView(R.id.btn_live_start);
        privacyText = (TextView) findView(R.id.tv_privacy);
        privacyIcon = (ImageView) findView(R.id.img_privacy);
        backImage = (ImageView) findView(R.id.img_back);
        titleEdit = (EditText) findView(R.id.et_live_tittle);
        descriptionEdit = (EditText) findView(R.id.et_live_description);

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.img_back:
                if (getFragmentManager() != null) {
                    getFragmentManager().popBackStack();
                }
                break;
            case R.id.tv_privacy:
                if (getActivity() != null){

                    FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.setCustomAnimations(R.anim.left_slide_in, R.anim.left_slide_out, R.anim.right_slide_in, R.anim.right_slide_out);
                    fragmentTransaction.add(R.id.ota_fragment_container, LiveFbPrivacyFragment.newInstance(), "LiveFBPrivacyFragment");
                    // The privacy screen is added on top and this one only hidden, so it stays
                    // subscribed and keeps the typed title and description.
                    fragmentTransaction.addToBackStack("LiveFBPrivacyFragment");
                    fragmentTransaction.hide(this);
                    fragmentTransaction.commit();
                    if (getActivity() != null) {
                        ((HomePageActivity)getActivity()).refreshSystemSettingsIfShown();
                    }
                }
                break;
            case R.id.btn_live_start:
                // A title of only spaces counts as empty and shows a tip; when it passes, the
                // untrimmed text is what gets sent.
                if (!titleEdit.getText().toString().trim().equals("")) {
                    startLive(titleEdit.getText().toString(), descriptionEdit.getText().toString());
                } else {
                    TipsList.postInfo(getString(R.string.live_require_tittle));
                }
        }
    }

    /**
     * Builds a body such as status LIVE_NOW, privacy value EVERYONE, title and description, and
     * posts it to /{userId}/live_videos with the current access token. Without RECORD_AUDIO it
     * only asks for the permission, using 1004, the same request code the annotation names.
     */
    @AfterPermissionGranted(1004)
    private void startLive(String title, String description) {
        if (EasyPermissions.hasPermissions(getContext(), Manifest.permission.RECORD_AUDIO)) {
            // Have permission, do the thing!
            String token = AccessToken.getCurrentAccessToken().getUserId();
            try {
                // The body starts from a parsed literal holding only the status field; privacy,
                // title and description are added with put.
                JSONObject jsonObject = new JSONObject("{\"status\":\"LIVE_NOW\"}");
                jsonObject.put("privacy", new JSONObject().put("value", privacyValue)); // as chosen on the privacy screen
                jsonObject.put("title", title);
                jsonObject.put("description", description);
                GraphRequest graphRequest = GraphRequest.newPostRequest(AccessToken.getCurrentAccessToken(), "/" + token + "/live_videos", jsonObject, new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        try {
                            // When this is null, no stream starts and the request error is shown.
                            if (response.getJSONObject() != null) {
                                // Both secure_stream_url and id are read with getString, so if
                                // either is missing it throws and the catch below shows the
                                // message.
                                String stream_url = response.getJSONObject().getString("secure_stream_url");
                                liveVideoId = response.getJSONObject().getString("id");
                                // The live screen streams to the address and stops it on close.
                                ((HomePageActivity) getActivity()).showLiveStream("facebook", stream_url);
                                ((HomePageActivity) getActivity()).closeSettingsFragment();
                            } else if (response.getError() != null) {
                                TipsList.postInfo(response.getError().getErrorMessage());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            TipsList.postInfo(e.getMessage());
                        }
                    }
                });
                // The request runs asynchronously and the callback comes back later, when this
                // fragment may be hidden.
                graphRequest.executeAsync();

            } catch (JSONException e) {
                // A failure building the body only prints the trace; no request is sent and no tip
                // is shown.
                e.printStackTrace();
            }
        } else {
            // Request one permission
            EasyPermissions.requestPermissions(this,
                    getString(R.string.live_require_record_permission),
                    1004,
                    Manifest.permission.RECORD_AUDIO);
        }

    }

    RtmpLiveStreamer.StateListener streamListener = new RtmpLiveStreamer.StateListener() {

        @Override
        public void onStateChanged(int state) {
        }
    };
    @Override
    protected void bindListeners() {
        backImage.setOnClickListener(this);
        privacyText.setOnClickListener(this);
        startButton.setOnClickListener(this);
    }

    /**
     * Each known value sets privacyValue, the label and the icon together. Any other string
     * matches no case and leaves the earlier choice, label and icon unchanged.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onPrivacyChange(PrivacyEvent even) {
        switch (even.getPrivacy()) {
            case "ALL_FRIENDS":
                privacyValue = "ALL_FRIENDS";
                privacyText.setText(R.string.live_fb_privacy_friend);
                privacyIcon.setImageResource(R.mipmap.ic_live_unpublic_unchosen);
                break;
            case "EVERYONE":
                privacyValue = "EVERYONE";
                privacyText.setText(R.string.live_youtube_public);
                privacyIcon.setImageResource(R.mipmap.ic_live_public_unchosen);
                break;
            case "SELF":
                privacyValue = "SELF";
                privacyText.setText(R.string.live_youtube_private);
                privacyIcon.setImageResource(R.mipmap.ic_live_private_unchosen);
                break;
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Event carrying the value chosen on the privacy screen, EVERYONE, ALL_FRIENDS or SELF once a
     * button was checked.
     */
    public static class PrivacyEvent {
        private String privacy;

        public PrivacyEvent(String privacy) {
            this.privacy = privacy;
        }

        public String getPrivacy() {
            return privacy;
        }
    }
}
