/*
 * Lets the user enter a custom RTMP address and start a custom live stream from it. The last saved
 * address is reloaded from preferences when the views are built. The text is wrapped into lines
 * that fit the field's width once after the first layout and again after every edit. Each change
 * is saved back without the wrap line breaks. On login the address prefix, the device and USB
 * controller connection and the audio permission are checked, and only then does HomePageActivity
 * get the address.
 */
package com.fentarel.android.ob.live;

import android.Manifest;
import android.graphics.Paint;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.activity.HomePageActivity;
import com.fentarel.android.ob.base.BaseFragment;
import com.fentarel.android.ob.device.DeviceHelper;
import com.fentarel.android.ob.device.UsbControllerHelper;
import com.fentarel.android.ob.util.PreferenceUtils;
import com.fentarel.android.ob.view.TipsList;

import pub.devrel.easypermissions.EasyPermissions;

public class LiveCustomLoginFragment extends BaseFragment {

    private ImageView backIcon, clearIcon;
    /**
     * Holds the address with display-only line breaks added by wrapTextToWidth; every reader
     * strips them with replace("\n", "") before using or saving the text.
     */
    private EditText addressInput;
    private Button loginButton;

    public static LiveCustomLoginFragment newInstance() {
        return new LiveCustomLoginFragment();
    }

    @Override
    protected void initLayout() {
        inflateLayout(R.layout.fragment_live_custom_login);
    }

    @Override
    protected void initViews() {
        backIcon = findView(R.id.img_custom_login_back);
        addressInput = findView(R.id.et_input_rtmp_address);
        loginButton = findView(R.id.btn_custom_login);
        clearIcon = findView(R.id.img_custom_login_input_clear);
        // Restores the address the text watcher saved on the last edit; the empty default leaves
        // the field blank.
        String tag_id = PreferenceUtils.getString("live_custom_address", "");
        addressInput.setText(tag_id);
        // Wrapping needs the field's measured width, which is only known after layout, so the
        // first wrap is deferred to this listener.
        addressInput.getViewTreeObserver().addOnGlobalLayoutListener(new AddressLayoutListener());
    }

    /**
     * Runs once: it unregisters itself first, because the setText below causes another layout pass
     * and would otherwise trigger another wrap each time.
     */
    private class AddressLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        @Override
        public void onGlobalLayout() {
            addressInput.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            String info = wrapTextToWidth(addressInput);
            if (!TextUtils.isEmpty(info)) {
                addressInput.setText(info);
            }
        }
    }

    /**
     * Rebuilds the text with a newline wherever the next character would overflow the usable width
     * (view width minus left and right padding). For example, with 100 px usable and 30 px per
     * character, "abcd" gives a 30, b 60, c 90, d 120 > 100, so the result is "abc\nd".
     */
    private String wrapTextToWidth(TextView oText) {
        String sText = oText.getText().toString();
        String s = null;
        Paint oPaint = oText.getPaint();
        float fTVW = (float) oText.getWidth() - (float) oText.getPaddingLeft() - (float) oText.getPaddingRight();
        // Existing breaks are removed before the split, so the array always holds one element with
        // the whole text, and the address is rewrapped from scratch each time.
        String[] sTexts = sText.replaceAll("\n", "").split("\n");
        StringBuilder oWarpedText = new StringBuilder();
        int i;
        for (String sTextLine : sTexts) {
            // Only a line whose width exactly equals the field width is kept whole; any other line
            // is measured character by character.
            if (oPaint.measureText(sTextLine) == fTVW) {
                oWarpedText.append(sTextLine);
            } else {
                float fLineWidth = 0.0f;
                for (i = 0; i != sTextLine.length(); ++i) {
                    char ch = sTextLine.charAt(i);
                    float fCharWidth = oPaint.measureText(String.valueOf(ch));
                    fLineWidth += fCharWidth;
                    // A character that starts a line is always kept, so the loop advances.
                    if (fLineWidth <= fTVW || fLineWidth == fCharWidth) {
                        oWarpedText.append(ch);
                    } else {
                        oWarpedText.append("\n");
                        // Stepping i back makes the overflowing character be measured again as the
                        // first character of the new line.
                        --i;
                        fLineWidth = 0.0f;
                    }
                }
            }

            oWarpedText.append("\n");
        }

        // Drops the newline appended after the last line unless the input itself ended with one;
        // on empty input this turns "\n" back into "".
        if (!sText.endsWith("\n") && oWarpedText.length() > 0) {
            oWarpedText.deleteCharAt(oWarpedText.length() - 1);
        }
        s = oWarpedText.toString();
        return s;
    }

    @Override
    protected void bindListeners() {
        backIcon.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        clearIcon.setOnClickListener(this);
        addressInput.addTextChangedListener(addressWatcher);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_custom_login:
                int nFindRtmp = addressInput.getText().toString().indexOf("rtmp://");
                if (nFindRtmp != 0) {
                    TipsList.postInfo(getString(R.string.live_err_address));
                    return;
                }
                // A connected device without the USB controller is reported as a network error;
                // only a device that is connected together with the controller passes both checks.
                if (DeviceHelper.getInstance().isConnected() && !UsbControllerHelper.getInstance().isConnected()) {
                    TipsList.postInfo(getResourceString(R.string.is_error_network));
                    return;
                }
                if (!DeviceHelper.getInstance().isConnected()) {
                    TipsList.postInfo(getResourceString(R.string.drone_running_state_disconnected));
                    return;
                }
                // Without RECORD_AUDIO the permission is requested with request code 1004 instead
                // of starting. With it, the wrap line breaks are removed so the stream receives
                // the raw address.
                if (EasyPermissions.hasPermissions(getContext(), Manifest.permission.RECORD_AUDIO)) {
                    ((HomePageActivity) getActivity()).showLiveStream("custom", addressInput.getText().toString().replace("\n", ""));
                    ((HomePageActivity) getActivity()).closeSettingsFragment();
                } else {
                    EasyPermissions.requestPermissions(this, getString(R.string.live_require_record_permission), 1004, Manifest.permission.RECORD_AUDIO);
                }
                break;
            case R.id.img_custom_login_back:
                // The back stack is popped and the settings refreshed only when hosted by
                // HomePageActivity; otherwise the click does nothing.
                if (getActivity() instanceof HomePageActivity) {
                    getActivity().getSupportFragmentManager().popBackStack();
                    ((HomePageActivity) getActivity()).refreshSystemSettings();
                }
                break;
            case R.id.img_custom_login_input_clear:
                // Clearing goes through the text watcher, which also stores the empty address in
                // preferences.
                addressInput.setText("");
                break;
        }
    }

    /**
     * Rewraps the field after every edit and puts the cursor back where the user was typing,
     * adjusting for any newline the wrap inserted.
     */
    TextWatcher addressWatcher = new TextWatcher() {
        private int selection;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            selection = addressInput.getSelectionEnd();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Overrides the value from beforeTextChanged: start + count is the position just after
            // the inserted text, so typing one character at offset 3 gives 4.
            selection = start + count;
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Detached while rewriting, because the setText below would otherwise call this
            // watcher again from inside itself.
            addressInput.removeTextChangedListener(addressWatcher);
            if (!TextUtils.isEmpty(s.toString())) {
                String warpText = wrapTextToWidth(addressInput);
                addressInput.setText(warpText);
                if (!warpText.contains("\n")) {
                    if (warpText.length() < selection) {
                        addressInput.setSelection(warpText.length());
                    } else {
                        addressInput.setSelection(selection);
                    }
                } else {
                    // Wrapping can insert a newline before the cursor. For example, if the field
                    // fits three characters, typing 'd' after "abc" gives selection 4 and a
                    // wrapped text "abc\nd" of length 5. Since 5 − 1 == 4, the cursor moves to the
                    // end, after the 'd'.
                    if (warpText.length() - 1 == selection) {
                        addressInput.setSelection(warpText.length());
                    } else if (warpText.length() < selection) {
                        addressInput.setSelection(warpText.length());
                    } else {
                        addressInput.setSelection(selection);
                    }
                }
            }
            addressInput.addTextChangedListener(addressWatcher);
            // Runs for empty text too, so clearing the field also clears the saved address.
            PreferenceUtils.putString("live_custom_address", s.toString().replace("\n", ""));
        }
    };

}
