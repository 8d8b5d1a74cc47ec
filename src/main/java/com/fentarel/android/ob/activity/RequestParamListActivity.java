/*
 * Fetches a list of parameters and lets the user change one. The Get button clears the collected
 * list, shows a progress view, disables the list and dispatches a ParamListRequest. Replies come
 * back one per MSG_ID_PARAM_VALUE local broadcast, and ParamValueReceiver appends each to
 * paramList until the entry with the last index hands the list to the adapter and hides the
 * progress. Tapping a row records its position and opens an input popup. The popup's send button
 * parses the typed number and dispatches a ParamSetRequest with the id and type of the entry at
 * that position.
 */
package com.fentarel.android.ob.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.adapter.ParamAdapter;
import com.fentarel.android.ob.base.BaseActivity;
import com.fentarel.android.ob.entity.ParamInfo;
import com.fentarel.android.ob.util.DisplayUtils;
import com.fentarel.android.sdk.SdkLog;
import com.fentarel.android.sdk.command.ParamListRequest;
import com.fentarel.android.sdk.command.ParamSetRequest;
import com.fentarel.android.sdk.net.RequestRouter;

import java.util.ArrayList;
import java.util.List;

public class RequestParamListActivity extends BaseActivity {

    private ListView paramListView;
    private Button requestButton;
    private RelativeLayout progressView;
    private TextView indexText;
    private EditText paramInputView;
    private PopupWindow paramInputPopup;
    /**
     * Index into paramList of the row tapped last. It starts at 0 and is read when the popup's
     * send button is pressed.
     */
    private int selectedPosition = 0;
    private ParamValueReceiver paramValueReceiver;

    /**
     * Filled by the receiver in arrival order. The adapter gets this same list only when the last
     * index arrives, so row positions in the list view match positions here.
     */
    private List<ParamInfo> paramList;
    private ParamAdapter paramListAdapter;

    private ParamListRequest paramListRequest;
    private ParamSetRequest paramSetRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayUtils.init(this);
        // The receiver registered here is unregistered in onDestroy.
        registerParamReceiver();
        paramList = new ArrayList<>();
        // The adapter starts with its own empty list and shows nothing until setParams passes
        // paramList at the end of a transfer.
        paramListAdapter = new ParamAdapter(getApplicationContext(), new ArrayList<>());
        // paramListView must already be assigned by initViews by this point, or this call fails.
        paramListView.setAdapter(paramListAdapter);
    }

    @Override
    protected void initParams() {
        setContentView(R.layout.activity_request_param_list);
    }

    @Override
    protected void initViews() {
        paramListView = (ListView) findView(R.id.lv_param_list);
        requestButton = (Button) findView(R.id.bt_get_param_list);
        progressView = (RelativeLayout) findView(R.id.ll_progress_view);
        indexText = (TextView) findView(R.id.tv_rev_param_index);
        setupInputPopup();
    }

    private void setupInputPopup() {
        View view = LayoutInflater.from(this)
                .inflate(R.layout.pop_input_params, null);
        paramInputView = (EditText) view.findViewById(R.id.et_input_param);
        ((Button) view.findViewById(R.id.bt_send_param)).setOnClickListener(this);
        paramInputPopup = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // A background drawable is set so that, with outside touches enabled, a tap outside the
        // popup dismisses it. Being focusable lets the EditText take keyboard input.
        paramInputPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        paramInputPopup.setOutsideTouchable(true);
        paramInputPopup.setFocusable(true);
        paramInputPopup.setAnimationStyle(R.anim.anim_pop_sheet_show);
    }

    @Override
    protected void bindListeners() {
        requestButton.setOnClickListener(this);
        paramListView.setOnItemClickListener(this);
    }

    private void registerParamReceiver() {
        paramValueReceiver = new ParamValueReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.fentarel.android.action.MSG_ID_PARAM_VALUE");
        LocalBroadcastManager.getInstance(this).registerReceiver(paramValueReceiver, filter);
    }

    private void unregisterParamReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(paramValueReceiver);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.bt_get_param_list:
                // Resets the label and the collected entries before requesting. The list stays
                // disabled until the last index arrives, so no row can be tapped mid-transfer.
                indexText.setText("Index: ");
                paramList.clear();
                progressView.setVisibility(View.VISIBLE);
                paramListView.setEnabled(false);
                requestParamList();
                break;
            case R.id.bt_send_param:
                float value;
                try {
                    // Float.parseFloat trims surrounding whitespace, so " 2.5 " sends 2.5f; empty
                    // text throws and is skipped by the catch below.
                    value = Float.parseFloat(paramInputView.getText().toString());
                } catch (NumberFormatException e) {
                    // ignore empty or non-numeric input
                    break;
                }
                // Takes the entry the user tapped and sends its id and type together with the new
                // value.
                ParamInfo info = paramList.get(selectedPosition);
                sendParamSet(value, info.getParamID(), info.getParamType());
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        super.onItemClick(parent, view, position, id);
        selectedPosition = position;
        // Opens the input popup below the tapped row, offset 1400 pixels to the right.
        paramInputPopup.showAsDropDown(view, 1400, 0);
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * 发送param_request_list
     */
    private void requestParamList() {
        paramListRequest = new ParamListRequest();
        // No reply message is passed; results reach this screen only as MSG_ID_PARAM_VALUE
        // broadcasts.
        RequestRouter.dispatch(getApplicationContext(), paramListRequest, null);
    }

    /**
     * 发送param_set
     */
    private void sendParamSet(float paramValue, String paramId, int paramType) {
        paramSetRequest = new ParamSetRequest(paramValue, paramId, paramType);
        // Dispatched without a reply message, so this screen shows no outcome for the set.
        RequestRouter.dispatch(getApplicationContext(), paramSetRequest, null);
    }

    @Override
    protected void initData() {
        app.addActivity(this);
    }

    @Override
    protected void setupToolbar() {
        progressDialog = new ProgressDialog(this);
    }

    private class ParamValueReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle bundle = intent.getExtras();
            switch (action) {
                case "com.fentarel.android.action.MSG_ID_PARAM_VALUE":
                    // Any missing numeric extra reads as 0.
                    float paramValue = bundle.getFloat("drone_data_param_value", 0);
                    int paramCount = bundle.getInt("drone_data_param_count", 0);
                    int paramIndex = bundle.getInt("drone_data_param_index", 0);
                    byte[] paramID = bundle.getByteArray("drone_data_param_id");
                    int paramType = bundle.getInt("drone_data_param_type", 0);

                    // The label shows the latest index received, which gives progress during the
                    // transfer.
                    indexText.setText("Index: " + paramIndex);
                    SdkLog.info("paramResult", "paramCount: " + paramCount + " paramIndex: " + paramIndex
                            + " paramID: " + new String(paramID) + " paramType: " + paramType + " paramValue: " + paramValue);
                    // The id bytes are turned into a String with the platform default charset, without their NUL padding.
                    ParamInfo info = new ParamInfo(paramCount, paramIndex, new String(paramID).trim(), paramType, paramValue);
                    // Appended in arrival order whatever the index, so a repeated index adds a
                    // second entry.
                    paramList.add(info);

                    // The message with the last index (count - 1) completes the transfer. It hands
                    // the collected list to the adapter, re-enables the list and hides the progress
                    // view. Until that index arrives, the progress view stays up.
                    if (paramIndex == paramCount - 1) {
                        // For a count of 5, the entry with index 4 triggers this. With a count of
                        // 0 the check needs index -1, so the transfer never finishes.
                        paramListAdapter.setParams(paramList);
                        paramListView.setEnabled(true);
                        progressView.setVisibility(View.GONE);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Balances the registration made in onCreate.
        unregisterParamReceiver();
    }

}
