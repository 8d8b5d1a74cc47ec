/*
 * Shows the folded visual-track control and, on creation, broadcasts whether the visual-track UI
 * should close (type 0) or open (any other type). Unfolding swaps in OrbitMeFragment, handing it
 * the same type.
 */
package com.fentarel.android.ob.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageButton;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.base.BaseFragment;

public class VisualTrackFoldFragment extends BaseFragment {
	private ImageButton unfoldButton;
	private int visualTrackType = 0;

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle bundle = getArguments();
		// With no arguments, neither broadcast is sent and the type stays 0.
		if (bundle != null) {
			visualTrackType = bundle.getInt("mVisualTrackType", 0);
			if (visualTrackType == 0) {
				LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.fentarel.android.action.CLOSE_VISUAL_TRACK_UI"));
			} else {
				LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.fentarel.android.action.OPEN_VISUAL_TRACK_UI"));
			}
		}

	}

	@Override
	protected void initLayout() {
		inflateLayout(R.layout.fragment_oribit_me_fold);
	}

	@Override
	protected void initViews() {
		unfoldButton = (ImageButton) findView(R.id.ib_unfold_oribit);
	}

	@Override
	protected void bindListeners() {
		unfoldButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		switch (view.getId()){
			case R.id.ib_unfold_oribit:
				showOrbitMeFragment();
				break;
		}
	}

	private void showOrbitMeFragment(){
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.setCustomAnimations(R.animator.slide_horizontal_right_in, R.animator.slide_horizontal_right_out);

		OrbitMeFragment fragment = new OrbitMeFragment();
		Bundle bundle = new Bundle();
		// The type is passed on so the unfolded screen starts in the same visual-track mode.
		bundle.putInt("mVisualTrackType", visualTrackType);
		fragment.setArguments(bundle);

		transaction.replace(R.id.top_container, fragment);
		transaction.commit();
		// Runs the committed replacement immediately, so this fragment is already replaced when
		// the click handler returns.
		getFragmentManager().executePendingTransactions();
	}

}
