/*
 * Lets the user pick the SD card or internal storage as the save target, and colors the two labels
 * by availability, current target and recording state. A click calls
 * StorageManager.setStorageLocation with location 0 for the SD card or 3 for internal storage. The
 * main-storage listener then recolors the labels from getMainStorageId. Record-status changes from
 * cameraSdk, and status changes of either storage, go through updateRecordMode, which locks both
 * labels during record status 1 or 2 and otherwise enables only storage whose status is 2.
 */
package com.fentarel.android.ob.camera.camera;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.device.StorageManager;
import com.fentarel.android.sdk.camera.CameraManager;

public class StorageChooseFragment extends CameraBaseFragment implements View.OnClickListener {

    /**
     * Stands for location 0, and innerStorageText for location 3, in every color and click
     * decision below.
     */
    private TextView sdCardText;
    private TextView innerStorageText;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_cam_storage_choose, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
    }

    private void initView(View view) {
        sdCardText = view.findViewById(R.id.tv_sd_card);
        innerStorageText = view.findViewById(R.id.tv_inner_storage);
        sdCardText.setOnClickListener(this);
        innerStorageText.setOnClickListener(this);
        // The listeners are registered before the first record-status read. The two status
        // listeners refresh both targets, as a record-status change does.
        StorageManager.getInstance().addMainStorageListener(mStorageListener, true);
        StorageManager.getInstance().addSdCardStorageListener(mSdStatusListener, true);
        StorageManager.getInstance().addInternalStorageListener(mInnerStorageStatusListener, true);
        cameraSdk.addRecordStatusListener(mStorageModeListener);
        int mode = cameraSdk.getRecordStatus();
        updateRecordMode(mode);
    }

    /**
     * Recolors the labels from the current main storage id; it changes only text colors and leaves
     * enabled state to setStorageEnable.
     */
    private StorageManager.OnChangeListener mStorageListener = () -> updateStorageChoose(StorageManager.getInstance().getMainStorageId());

    /**
     * A null state counts as unusable, the same as any state other than 2, and a recording locks
     * both targets (updateRecordMode).
     */
    private StorageManager.OnChangeListener mSdStatusListener = this::updateRecordMode;

    private StorageManager.OnChangeListener mInnerStorageStatusListener = this::updateRecordMode;

    /**
     * Unlike the two storage listeners, this one posts through handler before reading the record
     * status.
     */
    private CameraManager.ChangeListener mStorageModeListener = () -> handler.post(this::updateRecordMode);

    private void updateRecordMode() {
        int recordMode = cameraSdk.getRecordStatus();
        updateRecordMode(recordMode);
    }

    private void updateStorageChoose(int location) {
        updateStorageSelection(location);
    }

    /**
     * Record status 1 or 2 disables both labels; any other value, such as 0, lets each storage be
     * enabled if its own status allows.
     */
    private void updateRecordMode(int recordMode) {
        switch (recordMode) {
            case 1:
            case 2:
                setStorageEnable(false);
                break;
            default:
                setStorageEnable(true);
                break;
        }
    }

    /**
     * A storage is enabled only when it exists, its status is 2 and status is true. For example,
     * with status true, an SD card at status 2 and no internal storage, the SD label is enabled
     * and the internal one is disabled.
     */
    private void setStorageEnable(boolean status) {
        if (StorageManager.getInstance().getSdCardStorage() != null
                && StorageManager.getInstance().getSdCardStorage().getStatus() == 2) {
            enableSDCardStorage(status);
        } else {
            enableSDCardStorage(false);
        }
        if (StorageManager.getInstance().getInternalStorage() != null
                && StorageManager.getInstance().getInternalStorage().getStatus() == 2) {
            enableInnerStorage(status);
        } else {
            enableInnerStorage(false);
        }
    }

    /**
     * Enabled means the selected color when location 0 is the main storage, otherwise the plain
     * color; disabled always uses the unable color.
     */
    private void enableSDCardStorage(boolean enable) {
        if (getContext() == null) return;
        if (!enable) {
            sdCardText.setTextColor(ContextCompat.getColor(getContext(), R.color.colorCamUnable));
        } else {
            if (StorageManager.getInstance().getMainStorageId() == 0) {
                sdCardText.setTextColor(ContextCompat.getColor(getContext(), R.color.colorCamSelected));
            } else {
                sdCardText.setTextColor(ContextCompat.getColor(getContext(), R.color.colorCamText));
            }
        }
        sdCardText.setEnabled(enable);
    }

    /**
     * Same rule as enableSDCardStorage, with location 3 as the selected case.
     */
    private void enableInnerStorage(boolean enable) {
        if (getContext() == null) return;
        if (!enable) {
            innerStorageText.setTextColor(ContextCompat.getColor(getContext(), R.color.colorCamUnable));
        } else {
            if (StorageManager.getInstance().getMainStorageId() == 3) {
                innerStorageText.setTextColor(ContextCompat.getColor(getContext(), R.color.colorCamSelected));
            } else {
                innerStorageText.setTextColor(ContextCompat.getColor(getContext(), R.color.colorCamText));
            }
        }
        innerStorageText.setEnabled(enable);
    }


    /**
     * Highlights the chosen location, and gives the other label the plain or unable color by its
     * own status only. A location other than 0 or 3 changes nothing.
     */
    private void updateStorageSelection(int location) {
        if (getContext() == null) return;
        switch (location) {
            case 0:
                sdCardText.setTextColor(ContextCompat.getColor(getContext(), R.color.colorCamSelected));
                if (StorageManager.getInstance().getInternalStorage() != null
                        && StorageManager.getInstance().getInternalStorage().getStatus() == 2) {
                    innerStorageText.setTextColor(ContextCompat.getColor(getContext(), R.color.colorCamText));
                } else {
                    innerStorageText.setTextColor(ContextCompat.getColor(getContext(), R.color.colorCamUnable));
                }
                break;
            case 3:
                innerStorageText.setTextColor(ContextCompat.getColor(getContext(), R.color.colorCamSelected));
                if (StorageManager.getInstance().getSdCardStorage() != null
                        && StorageManager.getInstance().getSdCardStorage().getStatus() == 2) {
                    sdCardText.setTextColor(ContextCompat.getColor(getContext(), R.color.colorCamText));
                } else {
                    sdCardText.setTextColor(ContextCompat.getColor(getContext(), R.color.colorCamUnable));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_sd_card:
                selectSDStorage();
                break;
            case R.id.tv_inner_storage:
                selectInnerStorage();
                break;
            default:
                break;
        }
    }

    /**
     * The labels are not recolored here; they change when the main-storage listener reports the
     * new id.
     */
    private void selectSDStorage() {
        StorageManager.getInstance().setStorageLocation(0, null);
    }

    private void selectInnerStorage() {
        StorageManager.getInstance().setStorageLocation(3, null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes each of the four listeners added in initView, so no later change touches these
        // views.
        cameraSdk.removeRecordStatusListener(mStorageModeListener);
        StorageManager.getInstance().removeMainStorageListener(mStorageListener);
        StorageManager.getInstance().removeSdCardStorageListener(mSdStatusListener);
        StorageManager.getInstance().removeInternalStorageListener(mInnerStorageStatusListener);
    }
}
