/*
 * Settings page that only inflates the customer service layout and wires its back button. While
 * attached to SettingActivity, it registers itself as the back listener with interception on, so a
 * back press calls closeFragment. It clears both on detach.
 */
package com.fentarel.android.module.startpage.more;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fentarel.android.module.startpage.activity.SettingActivity;
import com.fentarel.android.ob.R;

public class CustomerServiceFragment extends MoreBaseFragment implements SettingActivity.BackListener {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_more_customer_service, container, false);
        bindBackButton();
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both calls happen only when the host is SettingActivity; other hosts are left untouched.
        if (context instanceof SettingActivity && getActivity() != null) {
            ((SettingActivity) getActivity()).setBackListener(this);
            ((SettingActivity) getActivity()).setIntercepting(true);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Reverses what onAttach set up.
        if (getActivity() instanceof SettingActivity && getActivity() != null) {
            ((SettingActivity) getActivity()).setBackListener(null);
            ((SettingActivity) getActivity()).setIntercepting(false);
        }
    }

    @Override
    public void onBack() {
        // Removes this fragment with the base class's slide-out transaction.
        closeFragment();
    }
}
