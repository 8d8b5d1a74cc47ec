package com.fentarel.android.ob.base;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.fentarel.android.ob.MyApplication;

/**
 * Base Class for Fragments
 */
public abstract class BaseFragment extends Fragment implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    /**
     * Context
     */
    protected Context context;
    /**
     * Content View, Inflated From Layout,the layout id get from {@link #initLayout()}
     */
    protected View contentView;
    /**
     * MyApplication
     */
    protected MyApplication app;
    /**
     * LayoutInflater
     */
    protected LayoutInflater inflater;
    /**
     * {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)} params container ViewGroup for holding the inflated layout
     */
    private ViewGroup container;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Hook order matters. initLayout must call inflateLayout, the content view is then
        // checked, and only then are views found and listeners bound.
        app = MyApplication.getInstance();
        context = app.getContext();
        this.inflater = inflater;
        this.container = container;

        initLayout();
        checkContentView();
        initViews();
        bindListeners();

        return contentView;
    }

    /**
     * Set Layout Id for the {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)} callback
     *
     * @param layoutId layoutId
     */
    protected void inflateLayout(int layoutId) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself. The container is still passed so its layout params apply.
        contentView = inflater.inflate(layoutId, container, false);
    }

    /**
     * Initiate Layout
     */
    protected  abstract void initLayout();

    /**
     * 初始化View
     */
    protected abstract void initViews();

    /**
     * 注册事件
     */
    protected abstract void bindListeners();

    /**
     * Fails fast if a subclass's initLayout did not inflate a content view, before findView could
     * throw a NullPointerException.
     */
    private void checkContentView() {
        if (contentView == null) {
            throw new IllegalStateException("Please set the contentView at first!");
        }
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    /**
     * Searches only inside contentView, so it works only after initLayout has run.
     */
    protected <T extends View> T findView(int id) {
        return (T) contentView.findViewById(id);
    }


    /**
     * Skipped when the activity is gone or finishing. The host must be a BaseActivity or the cast
     * fails.
     */
    protected void showToast(int resId) {
        if (isActivityAlive()) {
            ((BaseActivity) getActivity()).showToast(resId);
        }
    }

    public String getResourceString(int id){
        return context.getResources().getString(id);
    }

    protected final boolean isActivityAlive() {
        return getActivity() != null && !getActivity().isFinishing();
    }

    /**
     * Checks if a fragment is shown
     *
     * @return true if shown, otherwise false
     */
    protected boolean isFragmentShown(final String TAG) {
        // An empty tag or a detached fragment returns false. A match counts only if the fragment
        // is both added and visible.
        if(TextUtils.isEmpty(TAG) || getActivity() == null) {
            return false;
        }
        Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag(TAG);
        return fragment != null && fragment.isAdded() && fragment.isVisible();
    }
}
