/*
 * Shows one settings list, chosen by the integer "type" argument: 1 lists aspect ratios tied to
 * ISO, 2 lists quality levels tied to shutter and 3 lists file formats tied to aperture. bindViews
 * reads the argument and sets the subtitle, and setupPresenter then creates the presenter and
 * calls the notify method that matches the type. Each list callback clears and refills the same
 * container, so the last list delivered is the one on screen. Single-value callbacks restyle that
 * list through highlightOption, and a tap sends the view's tag to the presenter setter for its
 * category.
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
import android.widget.TextView;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.camera.camera.presenter.ExposureParamsPresenter;
import com.fentarel.android.ob.camera.camera.presenter.ExposureView;

public class PhotoFormatItemFragment extends CameraBaseFragment implements ExposureView {
    /**
     * -1 means no type was given; it stays -1 when the arguments are missing or lack the "type"
     * key.
     */
    private int type = -1;
    private LayoutInflater inflater;
    private LinearLayout container;
    private TextView subtitleView;
    private ExposureParamsPresenter presenter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_format_item_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
        setupPresenter();
    }

    /**
     * An unrecognized type pops this page off the back stack, but onViewCreated still goes on to
     * set up the presenter, and loadOptions then does nothing.
     */
    private void applyTitle() {
        if (getArguments() != null) {
            type = getArguments().getInt("type", -1);
        }
        switch (type) {
            case 1:
                subtitleView.setText(R.string.str_photo_resolution);
                break;

            case 2:
                subtitleView.setText(R.string.str_photo_quality);
                break;

            case 3:
                subtitleView.setText(R.string.str_photo_file_format);
                break;

            default:
                if(getActivity() != null ) {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
                break;
        }
    }

    private void bindViews(View rootView) {
        container = rootView.findViewById(R.id.ll_container);
        subtitleView = rootView.findViewById(R.id.tv_cam_subtitle);
        // type is set here, and it must be set before setupPresenter reads it in loadOptions.
        applyTitle();
    }

    private void setupPresenter() {
        inflater = getLayoutInflater();
        presenter = new ExposureParamsPresenter(this, handler);
        loadOptions(type);
    }

    /**
     * Types outside 1 to 3 call no notify method, so the container stays empty.
     */
    private void loadOptions(int type) {
        switch (type) {
            case 1:
                presenter.notifyIsoChanged();
                break;
            case 2:
                presenter.notifyShutterChanged();
                break;
            case 3:
                presenter.notifyApertureChanged();
                break;
        }
    }

    /**
     * All three factories inflate the same item layout; only the listener and the label differ.
     * The parent is passed only for layout parameters.
     */
    private TextView createRatioView(){
        return (TextView) inflater.inflate(R.layout.item_photo_format_textview, container, false);
    }

    private TextView createQualityView() {
        return (TextView) inflater.inflate(R.layout.item_photo_format_textview, container, false);
    }

    private TextView createFormatView() {
        return (TextView) inflater.inflate(R.layout.item_photo_format_textview, container, false);
    }

    /**
     * A null list keeps the current content; otherwise the shared container is cleared and one
     * view per value is added, tagged with that value.
     */
    private void populateRatios(int[] ratios, int currentValue) {
        if (ratios == null) {
            return;
        }
        clearOptions();
        for (int value : ratios) {
            TextView textView = createRatioView();
            textView.setTag(value);
            textView.setOnClickListener(ratioClickListener);
            container.addView(textView);

            textView.setText(ratioLabel(value));
            if (currentValue == value) {
                // Called after addView so the scan in highlightOption includes this view.
                highlightOption(value);
            }
        }
    }

    private void populateQualities(int[] qualities, int currentValue) {
        if (qualities == null) {
            return;
        }
        clearOptions();
        for (int value : qualities) {
            TextView qualityView = createQualityView();
            qualityView.setTag(value);
            qualityView.setOnClickListener(qualityClickListener);
            container.addView(qualityView);
            qualityView.setText(qualityLabel(value));
            if (currentValue == value) {
                highlightOption(value);
            }
        }
    }

    private void populateFormats(int[] formats, int currentValue) {
        if (formats == null) {
            return;
        }
        clearOptions();
        for (int value : formats) {
            TextView formatView = createFormatView();
            formatView.setTag(value);
            container.addView(formatView);
            formatView.setOnClickListener(formatClickListener);
            formatView.setText(formatLabel(value));
            if (currentValue == value) {
                highlightOption(value);
            }
        }
    }

    /**
     * Compares the tag of each child with the value, whatever list is currently shown; for
     * example, value 2 in the quality list marks the "high" entry as selected and every other
     * entry as plain.
     */
    private void highlightOption(final int value) {
        if(getContext() == null) {
            return;
        }
        for (int i = 0, n = container.getChildCount(); i < n; i++) {
            View view = container.getChildAt(i);
            if (view instanceof TextView) {
                TextView textView = (TextView) view;
                if (textView.getTag() != null && (int) textView.getTag() == value) {
                    textView.setTextColor(ContextCompat.getColor(getContext(), R.color.colorCamSelected));
                } else {
                    textView.setTextColor(ContextCompat.getColor(getContext(), R.color.colorCamText));
                }
            }
        }
    }

    private void clearOptions() {
        container.removeAllViews();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        presenter.release();
    }

    @Override
    public void onAeLockChanged(boolean isFocusLocked) {
        // Options are reloaded only when the lock turns on; a false value changes nothing.
        if (isFocusLocked) {
            loadOptions(type);
        }
    }

    @Override
    public void onIsoListChanged(int[] isoList, int currentIso) {
        populateRatios(isoList, currentIso);
    }

    @Override
    public void onIsoChanged(int currentIso) {
        highlightOption(currentIso);
    }

    @Override
    public void onShutterListChanged(int[] shutterList, int currentShutter) {
        populateQualities(shutterList, currentShutter);
    }

    @Override
    public void onShutterChanged(int currentShutter) {
        highlightOption(currentShutter);
    }

    @Override
    public void onApertureListChanged(int[] apertureList, int currentAperture) {
        populateFormats(apertureList, currentAperture);
    }

    @Override
    public void onApertureChanged(int currentAperture) {
        highlightOption(currentAperture);
    }

    /**
     * The field initializers create these listeners at construction, but each one reads presenter
     * only when a tap happens, after setupPresenter has assigned it.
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

    /**
     * Only the quality levels 0 to 3 are sent to setShutter.
     */
    private View.OnClickListener qualityClickListener = v -> {
        if (v.getTag() == null) {
            return;
        }
        if (v.getTag() instanceof Integer) {
            int tag = (int) v.getTag();
            switch (tag) {
                case 0:
                case 1:
                case 2:
                case 3:
                    presenter.setShutter(tag);
                    break;
            }
        }
    };

    /**
     * Unlike the other two listeners, this one forwards any Integer tag with no range check.
     */
    private View.OnClickListener formatClickListener = v -> {
        if (v.getTag() instanceof Integer) {
            int format = (int) v.getTag();
            presenter.setAperture(format);
        }
    };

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
     * For values 2 and 3, the label adds the pixel dimensions after a run of spaces; any value
     * outside 1 to 3 gives null.
     */
    private String ratioLabel(int isoInt) {
        switch (isoInt) {
            case 1:
                return "3:2";
            case 2:
                return "4:3              4160x3120";
            case 3:
                return "16:9           4160x2340";
        }
        return null;
    }

    /**
     * Maps the values 0 to 2 to format names; any other value gives null, which a TextView shows
     * as empty.
     */
    private String formatLabel(int shutterInt) {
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
