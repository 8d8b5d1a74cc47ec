/*
 * Base class for the settings sub-pages. It holds the inflated root view, wires a back button that
 * removes the fragment with slide animations, and owns one loading dialog. Subclasses replace
 * onCreateView but must set rootView before calling bindBackButton, which looks up the button
 * inside it.
 */
package com.fentarel.android.module.startpage.more;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fentarel.android.module.startpage.views.LoadingDialog;
import com.fentarel.android.ob.R;

public class MoreBaseFragment extends Fragment {
    protected View rootView;
    ImageView backButton;
    LoadingDialog loadingDialog;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_app_title, container, false);
        return rootView;
    }

    public void bindBackButton() {
        // rootView must already be assigned, which happens in onCreateView.
        backButton = rootView.findViewById(R.id.iv_gr_code_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFragment();
            }
        });
    }

    void closeFragment() {
        // Nothing happens when no fragment manager is available, for example after the fragment
        // has detached.
        if (getFragmentManager() != null) {
            getFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_right_in, R.anim.slide_right_out).remove(this).commit();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes any dialog still showing so it does not outlive the view.
        dismissLoadingDialog();
    }

    public LoadingDialog showLoadingDialog(String info) {
        // Each call replaces the stored dialog, so dismissLoadingDialog only closes the most
        // recent one.
        loadingDialog = new LoadingDialog(getContext(), info);
        loadingDialog.show();
        return loadingDialog;
    }

    public void dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }
}
