/*
 * Shows the voice command description page inside the settings screens, together with a microphone
 * permission prompt. The prompt is shown or hidden on every onResume from PermissionHelper's check
 * for permission 2, so it updates after the user returns from a permission dialog or the system
 * settings. Tapping the prompt asks for the permission the first time and opens the app's system
 * settings on later taps. Back pops the fragment back stack and refreshes the system settings;
 * finish stores a tab number and closes the settings fragment.
 */
package com.fentarel.android.ob.activity.fragment;

import android.Manifest;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.activity.HomePageActivity;
import com.fentarel.android.ob.base.BaseFragment;
import com.fentarel.android.ob.product.ProductManager;
import com.fentarel.android.ob.service.command.PermissionHelper;
import com.fentarel.android.ob.util.AppPreferences;
import com.fentarel.android.sdk.util.StorageUtils;

public class VoiceDescriptionFragment extends BaseFragment {
    private TextView permissionTextView;
    private LinearLayout voiceLayout;
    /**
     * Preference key that records whether the permission was requested at least once, which
     * switches later prompt taps to the settings page.
     */
    private static final String KEY_MICROPHONE_REQUESTED = "microphone permission requested";


    /**
     * Creates the fragment with an empty argument bundle.
     */
    public static VoiceDescriptionFragment newInstance() {

        VoiceDescriptionFragment fragment = new VoiceDescriptionFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void initLayout() {

        inflateLayout(R.layout.voice_description_fragment);
    }

    @Override
    protected void initViews() {
        permissionTextView = findView(R.id.tv_open_microphone_permission);
        voiceLayout = findView(R.id.ll_mantis_g_voice_command);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on each resume rather than only at creation, so a permission granted in system
        // settings hides the prompt when the user returns.
        if (PermissionHelper.hasPermission(getActivity(), 2)) {
            permissionTextView.setVisibility(View.GONE);
        } else {
            permissionTextView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void bindListeners() {
        findView(R.id.ibtn_voice_finish).setOnClickListener(this);
        findView(R.id.iv_voice_back).setOnClickListener(this);
        permissionTextView.setOnClickListener(this);
        // The voice layout is shown only when the product id is 2, for any other id it is removed
        // from the layout.
        if (ProductManager.getInstance().getProductId() == 2){
            voiceLayout.setVisibility(View.VISIBLE);
        }else {
            voiceLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {

            case R.id.iv_voice_back: {
                // The null checks let a late click after detach do nothing instead of failing.
                if (getFragmentManager() != null) {
                    getFragmentManager().popBackStack();
                }
                if (getActivity() != null) {
                    ((HomePageActivity) getActivity()).refreshSystemSettings();
                }
                break;
            }
            case R.id.ibtn_voice_finish: {
                if (getActivity() != null) {
                    // Writes 1 under "setting tab num" before the settings fragment is closed.
                    AppPreferences.putInt("setting tab num", 1);
                    ((HomePageActivity) getActivity()).closeSettingsFragment();
                }
                break;
            }
            case R.id.tv_open_microphone_permission: {
                // When a rationale should be shown, or the permission was already requested once,
                // the user is sent to the app's system settings.
                // Otherwise the permission is requested directly.
                if (getActivity() != null && (ActivityCompat.shouldShowRequestPermissionRationale(
                        getActivity(),
                        Manifest.permission.RECORD_AUDIO)
                        || AppPreferences.getBoolean(KEY_MICROPHONE_REQUESTED, false))) {
                    // Example: first tap, no rationale and flag false, goes to the request branch;
                    // after a denial the flag is true, so the second tap opens settings.
                    StorageUtils.openAppSettings(getContext());
                } else {
                    // The flag is saved before the request is made, so it is set even if the
                    // dialog is dismissed.
                    AppPreferences.putBoolean(KEY_MICROPHONE_REQUESTED, true);
                    PermissionHelper.requestPermission(2,
                            getActivity());
                }
                break;
            }
        }
    }
}
