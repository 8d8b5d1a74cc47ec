/*
 * Container page for the camera settings content. When it resumes or its hidden state changes, it
 * finds the fragment tagged with CameraConfigPanelFragment's simple class name in the activity's
 * fragment manager. Through that fragment's own manager it takes the page now in
 * fl_cam_config_content and calls that page's refreshContent or onVisibilityChanged. The page is
 * reached only if every step of the lookup succeeds and the page extends CameraBaseFragment. This
 * fragment does not call super.onCreateView, so the inherited handler and cameraSdk fields stay
 * unset here.
 */
package com.fentarel.android.ob.camera.camera;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fentarel.android.ob.R;

//内容区域
public class CameraSettingContentFragment extends CameraBaseFragment{

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_cam_settings_content,container,false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * On each resume, asks whichever page currently fills fl_cam_config_content to reload its
     * values. Nothing happens if CameraConfigPanelFragment is not found by its simple class name as
     * tag, or if that page is not a CameraBaseFragment.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null){

            Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag(CameraConfigPanelFragment.class.getSimpleName());
            if (fragment != null){
                //获取CameraConfigPanelFragment所在的fragment管理器
                FragmentManager fmConfig = fragment.getFragmentManager();
                if (fmConfig != null){
                    //获取fl_cam_config_content中当前的fragment,依不同页而定
                    Fragment fragmentCurrentPage = fmConfig.findFragmentById(R.id.fl_cam_config_content);
                    if (fragmentCurrentPage instanceof CameraBaseFragment){
                        ((CameraBaseFragment) fragmentCurrentPage).refreshContent();
                    }
                }

            }
        }
    }

    /**
     * Runs the same lookup as onResume, but passes the new hidden flag to the current page's
     * onVisibilityChanged instead of asking it to refresh.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (getActivity() != null){
            Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag(CameraConfigPanelFragment.class.getSimpleName());
            if (fragment != null){
                //获取CameraConfigPanelFragment所在的fragment管理器
                FragmentManager fmConfig = fragment.getFragmentManager();
                if (fmConfig != null){
                    //获取fl_cam_config_content中当前的fragment,依不同页而定
                    Fragment fragmentCurrentPage = fmConfig.findFragmentById(R.id.fl_cam_config_content);
                    if (fragmentCurrentPage instanceof CameraBaseFragment){
                        ((CameraBaseFragment) fragmentCurrentPage).onVisibilityChanged(hidden);
                    }
                }

            }
        }
    }
}
