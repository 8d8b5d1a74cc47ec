/*
 * Fills the update summary: a version title, one panel for controller firmware, one for drone
 * firmware, and release notes chosen by language. bindUpdateInfo routes each item to a panel by
 * isEncrypted and shows that panel's icon when the item's target is missing. It also appends the
 * item's target to copyText, which a long press on either panel shows in a toast.
 */
package fentarel.android.ota.download;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;

import fentarel.android.ota.R;
import fentarel.android.ota.util.LanguageUtil;
import fentarel.android.ota.util.VersionParser;

/**
 * 升级信息显示的View
 */

public class UpdateInfoView extends LinearLayout {
    private View rcInfoContainer;
    private View aircraftInfoContainer;
    private TextView versionText;
    private TextView rcText1;
    private TextView rcText2;
    private TextView aircraftText1;
    private TextView aircraftText2;
    private TextView updateInfoText;
    private View rcIcon;
    private View aircraftIcon;
    /**
     * Built up in bindUpdateInfo, e.g. "RC:" plus the target and then "Drone:" plus the target.
     * Each call appends rather than replaces.
     */
    private String copyText = "";

    public UpdateInfoView(Context context) {
        this(context, null);
    }

    public UpdateInfoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UpdateInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.update_info_view, this, true);
        bindViews();
        setupLongClick();
    }

    private void setupLongClick() {
        OnLongClickListener o = new OnLongClickListener() {
            // One toast shared by both panels. It gets new text on each long press, so it shows
            // copyText as it is at press time.
            Toast toast = Toast.makeText(getContext(), "", Toast.LENGTH_LONG);

            @Override
            public boolean onLongClick(View v) {
                toast.setText(copyText);
                toast.show();
                // Returning true consumes the long press.
                return true;
            }
        };
        rcInfoContainer.setOnLongClickListener(o);
        aircraftInfoContainer.setOnLongClickListener(o);
    }

    private void bindViews() {
        rcInfoContainer = findViewById(R.id.rc_info_container);
        aircraftInfoContainer = findViewById(R.id.aircraft_info_container);
        versionText = (TextView) findViewById(R.id.version);
        rcText1 = (TextView) findViewById(R.id.rc_text1);
        rcText2 = (TextView) findViewById(R.id.rc_text2);
        aircraftText1 = (TextView) findViewById(R.id.aircraft_text1);
        aircraftText2 = (TextView) findViewById(R.id.aircraft_text2);
        updateInfoText = (TextView) findViewById(R.id.update_info);
        rcIcon = findViewById(R.id.rc_icon);
        aircraftIcon = findViewById(R.id.aircraft_icon);
    }

    public void bindUpdateInfo(String version, JSONArray infoTxt, UpdateInfo... items) {
        versionText.setText(version);
        // Items whose isEncrypted is true fill the rc panel and the rest the drone panel. A second
        // item of the same kind overwrites the first one's texts. Panels are made visible only
        // here.
        for (UpdateInfo item : items) {
            String fileSize = item.getFileSizeText();
            String fileVersion = VersionParser.extractVersion(item.getFileName());
            if (item.isEncrypted()) {//遥控器固件
                copyText += "RC:" + item.getTarget();
                rcText1.setText(getResources().getString(R.string.ota_update_info_rc_text1, fileVersion));
                // The second line uses the passed title version, not the version taken from the
                // file name.
                rcText2.setText(getResources().getString(R.string.ota_update_info_rc_text2, version, fileSize));
                rcIcon.setVisibility(item.isTargetMissing() ? VISIBLE : INVISIBLE);
                rcInfoContainer.setVisibility(VISIBLE);
            } else {
                copyText += "Drone:" + item.getTarget();
                aircraftText1.setText(getResources().getString(R.string.ota_update_info_drone_text1, fileVersion));
                aircraftText2.setText(getResources().getString(R.string.ota_update_info_drone_text2, version, fileSize));
                aircraftIcon.setVisibility(item.isTargetMissing() ? VISIBLE : INVISIBLE);
                aircraftInfoContainer.setVisibility(VISIBLE);
            }
        }
        try {
            // Language type 1 reads index 0 under "zh"; any other type reads index 1 under "en". A
            // null array or a missing index or key throws, which is caught and printed, leaving
            // the text unchanged.
            if (LanguageUtil.getLanguageType() != 1) {
                updateInfoText.setText(infoTxt.getJSONObject(1).getString("en"));
            } else {
                updateInfoText.setText(infoTxt.getJSONObject(0).getString("zh"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
