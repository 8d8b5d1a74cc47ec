/*
 * Builds a camera settings panel with three option rows (photo quality as radio buttons, aspect
 * ratio and file format as tappable text views) and passes the user's choices to an
 * ExposureParamsPresenter. Each option view stores its integer value as its tag. Quality values go
 * to setShutter, ratio values to setIso and file format values to setAperture. The presenter is
 * created and refreshed only after the rows are bound, and it answers through the ExposureView
 * callbacks. There, each list callback rebuilds its whole row and each single-value callback only
 * restyles or rechecks the existing views.
 */
package com.fentarel.android.ob.camera.camera;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.camera.camera.presenter.ExposureParamsPresenter;
import com.fentarel.android.ob.camera.camera.presenter.ExposureView;

public class PhotoFormatFragment extends CameraBaseFragment implements ExposureView {
    /**
     * Set in bindViews from the fragment's context and used by the create methods to inflate one
     * option view at a time.
     */
    private LayoutInflater inflater;
    private ExposureParamsPresenter presenter;

    // photo quality
    RadioGroup qualityGroup;
    /**
     * Reads the tag of the newly checked button and sends it as the shutter value. It is attached
     * only through the task posted at the end of populateQualities, so the check() calls made
     * during the first population never reach it.
     */
    private RadioGroup.OnCheckedChangeListener qualityListener = (group, checkedId) -> {
        RadioButton radioButton = group.findViewById(group.getCheckedRadioButtonId());
        Object object = radioButton.getTag();
        if (object instanceof Integer) {
            int shutter = (int) object;
            presenter.setShutter(shutter);
        }
    };

    // photo ratio
    private LinearLayout ratioContainer;
    /**
     * Only tags 1, 2 and 3 are sent to setIso, so views with any other value or with no tag do
     * nothing when tapped.
     */
    private View.OnClickListener ratioClickListener = v -> {
        if (v.getTag() == null) {
            return;
        }
        if (v.getTag() instanceof Integer) {
            int tag = (int) v.getTag();
            switch (tag) {
                case 1:
                case 2:
                case 3:
                    presenter.setIso(tag);
                    break;
            }
        }

    };

    // photo file format
    private LinearLayout fileFormatContainer;
    /**
     * Any Integer tag is sent unchanged; for example, tapping the view labelled "RAW", tagged 1,
     * calls setAperture(1).
     */
    private View.OnClickListener fileFormatClickListener = v -> {
        Object object = v.getTag();
        if (object instanceof Integer) {
            int aperture = (int) object;
            presenter.setAperture(aperture);
        }
    };


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_cam_sub_photoformat, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The presenter's callbacks write into the rows, so the views must be bound before the
        // presenter is created and refreshed.
        bindViews(view);
        initPresenter();
    }

    private void bindViews(View rootView) {
        qualityGroup = rootView.findViewById(R.id.rg_photo_quality);
        ratioContainer = rootView.findViewById(R.id.ll_ratio_container);
        fileFormatContainer = rootView.findViewById(R.id.ll_photo_file_format);
        inflater = LayoutInflater.from(getContext());
    }

    private void initPresenter() {
        // The handler inherited from the base class is shared with the presenter and is also used
        // here to post bindQualityListener.
        presenter = new ExposureParamsPresenter(this, handler);
        presenter.refresh();
    }

    @Override
    public void onAeLockChanged(boolean isFocusLocked) {
        // A detached fragment skips the refresh, so no callbacks try to rebuild rows for it.
        if (isDetached()) {
            return;
        }
        presenter.refresh();
    }

    @Override
    public void onIsoListChanged(int[] isoList, final int currentIso) {
        populateRatios(isoList, currentIso);
    }

    @Override
    public void onIsoChanged(int currentIso) {
        highlightRatio(currentIso);
    }

    @Override
    public void onShutterListChanged(int[] shutterList, final int currentShutter) {
        populateQualities(shutterList, currentShutter);
    }

    @Override
    public void onShutterChanged(int currentShutter) {
        checkQuality(currentShutter);
    }

    @Override
    public void onApertureListChanged(int[] apertureList, final int currentAperture) {
        populateFileFormats(apertureList, currentAperture);
    }

    @Override
    public void onApertureChanged(int currentAperture) {
        highlightFileFormat(currentAperture);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Each onViewCreated creates a new presenter, so the one belonging to the destroyed view
        // is released here.
        presenter.release();
    }

    /**
     * Rebuilds the ratio row from scratch; a null list leaves the current row untouched. For
     * example, gears {1, 2, 3} with currentGear 2 yields "3:2", "4:3" and "16:9", and the middle
     * one is colored as selected.
     */
    private void populateRatios(int gears[], final int currentGear) {
        if (gears == null) {
            return;
        }
        clearRatios();
        for (int i = 0, n = gears.length; i < n; i++) {
            int isoInt = gears[i];
            TextView textView = createRatioView();
            textView.setTag(isoInt);
            textView.setOnClickListener(ratioClickListener);
            ratioContainer.addView(textView);

            textView.setText(ratioLabel(isoInt));
            // The highlight runs after addView so the new view is among the children it scans.
            // Views added after it keep the color from their item layout.
            if (currentGear == gears[i]) {
                highlightRatio(isoInt);
            }

        }
    }

    private void populateQualities(int gears[], final int currentGear) {
        if (gears == null) {
            return;
        }
        clearQualities();
        for (int i = 0; i < gears.length; i++) {
            int shutterInt = gears[i];
            RadioButton radioButton = createQualityButton();
            // RadioGroup.check selects by view id, so every inflated button needs its own
            // generated id.
            radioButton.setId(View.generateViewId());
            radioButton.setText(qualityLabel(shutterInt));
            radioButton.setTag(shutterInt);
            qualityGroup.addView(radioButton);
            if (currentGear == shutterInt) {
                qualityGroup.check(radioButton.getId());
            }
        }
        // Posting defers binding the listener until after this pass, so the check() above does not
        // send the current value back to the presenter as a new choice.
        handler.post(this::bindQualityListener);
    }

    private void bindQualityListener() {
        qualityGroup.setOnCheckedChangeListener(qualityListener);
    }

    private void populateFileFormats(int gears[], final int currentGear) {
        if (gears == null) {
            return;
        }

        clearFileFormats();
        for (int i = 0; i < gears.length; i++) {
            int shutterInt = gears[i];
            TextView textView = createFileFormatView();
            textView.setTag(shutterInt);
            fileFormatContainer.addView(textView);
            textView.setOnClickListener(fileFormatClickListener);
            textView.setText(fileFormatLabel(shutterInt));
            if (currentGear == shutterInt) {
                highlightFileFormat(shutterInt);
            }
        }
    }

    private void clearRatios() {
        ratioContainer.removeAllViews();
    }

    private void clearQualities() {
        qualityGroup.removeAllViews();
    }

    private void clearFileFormats() {
        fileFormatContainer.removeAllViews();
    }

    /**
     * Color lookup needs a context, so nothing is restyled once the fragment has lost it. The int
     * cast relies on populateRatios having tagged every view with an Integer.
     */
    private void highlightRatio(final int isoInt) {
        if (getContext() == null) {
            return;
        }
        for (int i = 0, n = ratioContainer.getChildCount(); i < n; i++) {
            View view = ratioContainer.getChildAt(i);
            if (view instanceof TextView) {
                TextView textView = (TextView) view;
                if (textView.getTag() != null && (int) textView.getTag() == isoInt) {
                    textView.setTextColor(ContextCompat.getColor(getContext(), R.color.colorCamSelected));
                } else {
                    textView.setTextColor(ContextCompat.getColor(getContext(), R.color.colorCamText));
                }
            }
        }
    }

    /**
     * Finds the button whose tag equals the value and checks it; if no tag matches, the group's
     * selection is left as it was.
     */
    private void checkQuality(final int shutterInt) {
        for (int i = 0, n = qualityGroup.getChildCount(); i < n; i++) {
            View view = qualityGroup.getChildAt(i);
            if (view instanceof RadioButton) {
                Object object = view.getTag();
                if (object instanceof Integer && (int) object == shutterInt) {
                    qualityGroup.check(view.getId());
                }
            }
        }
    }

    /**
     * Views whose tag is not an Integer are skipped rather than recolored, and the matching view
     * gets the selected color while all others get the plain text color.
     */
    private void highlightFileFormat(final int apertureInt) {
        if (getContext() == null) {
            return;
        }
        for (int i = 0, n = fileFormatContainer.getChildCount(); i < n; i++) {
            View view = fileFormatContainer.getChildAt(i);
            if (view instanceof TextView) {
                Object object = view.getTag();
                if (object instanceof Integer) {
                    if ((int) object == apertureInt) {
                        ((TextView) view).setTextColor(ContextCompat.getColor(getContext(), R.color.colorCamSelected));
                    } else {
                        ((TextView) view).setTextColor(ContextCompat.getColor(getContext(), R.color.colorCamText));
                    }
                }
            }
        }
    }

    /**
     * Maps quality levels 0 to 3 to string resources. Any other value returns null, which a
     * TextView shows as empty text.
     */
    private String qualityLabel(int shutterInt) {
        switch (shutterInt) {
            case 0:
                return getString(R.string.camera_setting_photo_quality_low);
            case 1:
                return getString(R.string.camera_setting_photo_quality_normal);
            case 2:
                return getString(R.string.camera_setting_photo_quality_high);
            case 3:
                return getString(R.string.camera_setting_photo_quality_super);
        }
        return null;
    }

    /**
     * The parent is passed only for layout parameters; the caller adds the view to the row itself.
     */
    private TextView createRatioView() {
        return (TextView) inflater.inflate(R.layout.item_ratio_textview, ratioContainer, false);
    }

    private RadioButton createQualityButton() {
        return (RadioButton) inflater.inflate(R.layout.item_photo_quality_radiobutton, qualityGroup, false);
    }

    private TextView createFileFormatView() {
        return (TextView) inflater.inflate(R.layout.item_photo_file_format_textview, fileFormatContainer, false);
    }

    /**
     * Maps the values 1 to 3 to fixed ratio strings; any other value gives null.
     */
    private String ratioLabel(int isoInt) {
        switch (isoInt) {
            case 1:
                return "3:2";
            case 2:
                return "4:3";
            case 3:
                return "16:9";
        }
        return null;
    }

    /**
     * Maps the values 0 to 2 to format names; any other value gives null.
     */
    private String fileFormatLabel(int shutterInt) {
        switch (shutterInt) {
            case 0:
                return "JPG";
            case 1:
                return "RAW";
            case 2:
                return "JPG+DNG";
        }
        return null;
    }
}
