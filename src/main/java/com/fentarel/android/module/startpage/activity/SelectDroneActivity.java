/*
 * Lets the user pick a drone model from tappable rows, marks the current pick with a selected
 * background and returns it to the caller. initViews builds the checkbox list and highlights the
 * stored product id, and bindListeners wires the rows. A row tap goes through selectProduct, which
 * highlights the box, saves the id with ProductManager, sets it as the result under code 2 and
 * finishes. Two of the four rows are hidden at startup.
 */
package com.fentarel.android.module.startpage.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.base.UserCenterBaseActivity;
import com.fentarel.android.ob.product.ProductManager;

import java.util.ArrayList;
import java.util.List;

public class SelectDroneActivity extends UserCenterBaseActivity {
    private CheckBox mantisGCheck;
    private CheckBox mantisQCheck;
    private CheckBox h3Check;
    private CheckBox hplusCheck;
    /**
     * Holds all four boxes, hidden ones included; highlightBox resets every box in it except the
     * target.
     */
    private List<CheckBox> checkBoxList;
    private LinearLayout mantisGLayout;
    private LinearLayout mantisQLayout;
    private LinearLayout hplusLayout;
    private LinearLayout h3Layout;

    @Override
    protected void initParams() {
        setContentView(R.layout.activity_select_drone);
    }

    @Override
    protected void initViews() {
        mantisGCheck = (CheckBox) findView(R.id.check_select_g);
        mantisQCheck = (CheckBox) findView(R.id.check_select_q);
        hplusCheck = (CheckBox) findView(R.id.check_select_hplus);
        h3Check = (CheckBox) findView(R.id.check_select_h3);
        checkBoxList = new ArrayList<>();
        checkBoxList.add(mantisGCheck);
        checkBoxList.add(mantisQCheck);
        checkBoxList.add(hplusCheck);
        checkBoxList.add(h3Check);

        mantisGLayout = (LinearLayout) findView(R.id.ll_mantis_g_view);
        mantisQLayout = (LinearLayout) findView(R.id.ll_mantis_q_view);
        hplusLayout = (LinearLayout) findViewById(R.id.ll_hplus_view);
        h3Layout = (LinearLayout) findViewById(R.id.ll_h3_view);
        // Only the G and Q rows can be tapped; a stored id of 4 or 5 still highlights its hidden
        // box.
        hplusLayout.setVisibility(View.GONE);
        h3Layout.setVisibility(View.GONE);

        // Stored id to box: 1 mantisQCheck, 2 mantisGCheck, 4 hplusCheck, 5 h3Check; any other id,
        // e.g. 3, falls back to mantisQCheck.
        int id = ProductManager.getInstance().loadSelectedProductId();
        switch (id) {
            case 1:
                highlightBox(mantisQCheck);
                break;
            case 2:
                highlightBox(mantisGCheck);
                break;
            case 4:
                highlightBox(hplusCheck);
                break;
            case 5:
                highlightBox(h3Check);
                break;
            default:
                highlightBox(mantisQCheck);
        }
    }

    @Override
    protected void bindListeners() {
        mantisGLayout.setOnClickListener(this);
        mantisQLayout.setOnClickListener(this);
        hplusLayout.setOnClickListener(this);
        h3Layout.setOnClickListener(this);
        findView(R.id.iv_finish_select).setOnClickListener(v -> onFinishClick(v));
    }

    private void onFinishClick(View v) {
        finish();
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void setupToolbar() {

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Row ids map to the same product ids that initViews uses for highlighting.
        switch (v.getId()) {
            case R.id.ll_mantis_q_view:
                selectProduct(mantisQCheck, 1);
                break;
            case R.id.ll_mantis_g_view:
                selectProduct(mantisGCheck, 2);
                break;
            case R.id.ll_hplus_view:
                selectProduct(hplusCheck, 4);
                break;
            case R.id.ll_h3_view:
                selectProduct(h3Check, 5);
            default:
                break;
        }
    }

    private void selectProduct(CheckBox target, int productId) {
        highlightBox(target);
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putInt("select_product_result", productId);
        intent.putExtras(bundle);
        // The caller reads the id from extra select_product_result under result code 2; the id is
        // also persisted, so the next opening highlights it.
        setResult(2, intent);
        ProductManager.getInstance().setSelectedProductId(productId);
        finish();
    }

    private void highlightBox(CheckBox target) {
        target.setBackgroundResource(R.drawable.ic_drone_select);
        // Boxes are compared by reference, so only the target keeps the selected drawable.
        for (int i = 0; i < checkBoxList.size(); i++) {
            CheckBox checkBox = checkBoxList.get(i);
            if (checkBox != target) {
                checkBox.setBackgroundResource(R.drawable.ic_drone_unselect);
            }
        }
    }
}
