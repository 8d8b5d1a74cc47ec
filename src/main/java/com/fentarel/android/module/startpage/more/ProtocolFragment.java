package com.fentarel.android.module.startpage.more;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fentarel.android.module.startpage.activity.WebViewActivity;
import com.fentarel.android.ob.R;

/**
 * The "protocols" page of the more screen: two rows that open the user agreement and the privacy
 * policy in WebViewActivity.
 */
public class ProtocolFragment extends MoreBaseFragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_more_protocol, container, false);
        bindBackButton();
        rootView.findViewById(R.id.tv_protocol_user_agreement).setOnClickListener(v -> open(true));
        rootView.findViewById(R.id.tv_protocol_privacy_policy).setOnClickListener(v -> open(false));
        return rootView;
    }

    private void open(boolean agreement) {
        Intent intent = new Intent(getActivity(), WebViewActivity.class);
        intent.putExtra("title_is_protocol", agreement);
        startActivity(intent);
    }
}
