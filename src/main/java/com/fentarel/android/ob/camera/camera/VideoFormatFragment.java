/*
 * Shows a camera's video options as tappable text rows, either one row per resolution and
 * frame-rate pair or one row per container format, chosen by an integer argument. setup creates a
 * StoragePresenter that reports back through the CaptureView methods, which rebuild the rows
 * (showVideoSizes, showFormats) or only recolor them (highlightSize, highlightFormat). Tapping a
 * row recolors it at once and passes the choice to the presenter. In size mode a ProductManager
 * listener makes the presenter re-report capture state, posted through the base fragment's
 * handler. bindViews must run before setup because setup hides one of the containers, and
 * onDestroyView unregisters the listener and releases the presenter.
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
import com.fentarel.android.ob.camera.camera.presenter.CaptureView;
import com.fentarel.android.ob.camera.camera.presenter.StoragePresenter;
import com.fentarel.android.ob.product.ProductManager;
import com.fentarel.android.sdk.camera.CameraManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class VideoFormatFragment extends CameraBaseFragment implements CaptureView {

    private TextView subtitleView;
    private LinearLayout sizeContainer;
    private LinearLayout formatContainer;

    private LayoutInflater inflater;

    /**
     * Created in setup with the video type, this fragment as its view and the shared handler, and
     * released in onDestroyView.
     */
    private StoragePresenter presenter;
    /**
     * Read from the "type_key" argument; it picks which of the two row lists this fragment builds.
     */
    private int videoType = 0;

    /**
     * Assigned only in size mode, so it stays null when the fragment shows formats.
     */
    private ProductManager.OnProductInfoListener sizeListener;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_cam_sub_videoformat, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
        setup();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Format mode never registers a listener, so the null check avoids removing one that was
        // never added.
        if(sizeListener != null)
            ProductManager.getInstance().removeProductInfoListener(sizeListener);
        presenter.release();
    }

    private void bindViews(View v){
        sizeContainer = (LinearLayout) v.findViewById(R.id.ll_video_size_container);
        formatContainer = (LinearLayout) v.findViewById(R.id.ll_format_container);
        subtitleView = (TextView)v.findViewById(R.id.tv_cam_subtitle);
    }
    private void setup(){
        inflater = LayoutInflater.from(getContext());
        // Missing arguments and a missing key both fall back to 0, which selects the size list.
        videoType = getArguments()!=null?getArguments().getInt("type_key", 0):0;
        presenter = new StoragePresenter(videoType, this, handler);
        // type 1 shows the format list, any other type the video sizes
        if(videoType != 1) {
            // The presenter is asked for its state right away, so the rows can fill in without
            // waiting for a product-info change.
            presenter.notifyCaptureState();
            presenter.notifyFileCount();
            formatContainer.setVisibility(View.GONE);
            subtitleView.setText(R.string.str_vido_size);
            // Both flags are forwarded unchanged; onStateChanged decides whether they warrant a
            // refresh.
            sizeListener = (s, h) -> VideoFormatFragment.this.onStateChanged(s, h);
            ProductManager.getInstance().addProductInfoListener(sizeListener);
        } else {
            presenter.notifyFormatState();
            sizeContainer.setVisibility(View.GONE);
            subtitleView.setText(R.string.str_video_format);
        }
    }

    /**
     * Refreshes only when both flags are true, and posts the refresh through handler so the
     * presenter call and the view updates it leads to run on the handler's thread.
     */
    private void onStateChanged(boolean s, boolean h){
        if(s && h) {
            handler.post(() -> VideoFormatFragment.this.refresh());
        }
    }

    private void refresh(){
        presenter.notifyCaptureState();
    }

    /**
     * Expands every size into one option per frame rate that CameraSettings reports for it, sorts
     * them by fps and rebuilds the rows. For example, 1920x1080 with {30, 60} and 3840x2160 with
     * {30} give three rows: 1080P@30, 4K@30, 1080P@60. The row equal to the current size and fps
     * gets the selected color. Every option carries the same current EIS flag.
     */
    private void showVideoSizes(CameraManager.Size[] videoSizes, CameraManager.Size currentSize, int currentFps, boolean currentEis) {
        // ContextCompat.getColor needs a context, so a detached fragment leaves the rows as they
        // are.
        if (getContext() == null) return;
        clearSizeViews();
        if (videoSizes != null) {
            // Stands for the current selection; it is only used to find the row to highlight via
            // equals.
            VideoOption flagOption = new VideoOption(currentEis);
            flagOption.resolution = currentSize;
            flagOption.fps = currentFps;
            ArrayList<VideoOption> list = new ArrayList();
            for (CameraManager.Size size : videoSizes) {
                int[] fpsArray = CameraSettings.getSupportedFps(size);
                // Sizes with no frame-rate list add no rows.
                if(fpsArray == null) continue;

                for(int fps : fpsArray) {
                    VideoOption option = new VideoOption(currentEis);
                    option.resolution = size;
                    option.fps = fps;
                    list.add(option);
                }
            }
            // Collections.sort is stable, so options with the same fps keep the order in which the
            // sizes arrived.
            Collections.sort(list, new FpsComparator());
            for (VideoOption option : list) {
                TextView item = createSizeView();
                item.setTag(option);
                item.setText(option.toString());
                item.setOnClickListener(sizeClickListener);
                sizeContainer.addView(item);
                if(option.equals(flagOption)) {
                    item.setTextColor(ContextCompat.getColor(getContext(), R.color.colorCamSelected));
                } else {
                    item.setTextColor(ContextCompat.getColor(getContext(), R.color.colorCamText));
                }
            }
        }

    }

    /**
     * Orders options by ascending fps only; two options with the same fps compare as 0 whatever
     * their resolution. It is a raw Comparator, so both arguments must be VideoOption or the cast
     * throws.
     */
    public static class FpsComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            return compareFps((VideoOption)o1, (VideoOption)o2);
        }

        public int compareFps(VideoOption o1, VideoOption o2) {
            if(o1.fps == o2.fps) {
                return 0;
            } else {
                return (o1.fps) > (o2.fps) ? 1 : -1;
            }
        }
    }

    /**
     * Builds one row per format code, tagged with the boxed code and labelled by formatName, and
     * gives the selected color to the row equal to currentFormat. A null array leaves the
     * container empty.
     */
    private void showFormats(int[] formats, int currentFormat) {
        if (getContext() == null) return;
        clearFormatViews();
        if (formats != null) {
            for (int format : formats) {
                TextView item = createFormatView();
                item.setText(formatName(format));
                item.setTag(format);
                item.setOnClickListener(formatClickListener);
                formatContainer.addView(item);
                if(format == currentFormat) {
                    item.setTextColor(ContextCompat.getColor(getContext(), R.color.colorCamSelected));
                } else {
                    item.setTextColor(ContextCompat.getColor(getContext(), R.color.colorCamText));
                }
            }
        }
    }

    private void clearSizeViews() {
        sizeContainer.removeAllViews();
    }

    private void clearFormatViews() {
        formatContainer.removeAllViews();
    }

    private View.OnClickListener sizeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the VideoOption that showVideoSizes set on this row.
            VideoOption option = (VideoOption) v.getTag();
            if (option != null) {
                // The highlight changes before the presenter is told, so the tap shows at once;
                // only resolution and fps reach the presenter, not the EIS flag.
                highlightSize(option);
                presenter.capture(option.resolution, option.fps);
            }
        }
    };

    private View.OnClickListener formatClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Unboxes the Integer tag that showFormats set.
            int format = (Integer) v.getTag();
            highlightFormat(format);
            presenter.setFormat(format);
        }
    };

    /**
     * Walks every row and colors only the one whose tag equals tagOption. Each child of
     * sizeContainer has to be a TextView tagged with a VideoOption, which holds because only
     * showVideoSizes adds rows.
     */
    private void highlightSize(VideoOption tagOption) {
        if (getContext() == null) return;
        int childCount = sizeContainer.getChildCount();
        for (int i = 0; i < childCount; i++) {
            TextView item = (TextView) sizeContainer.getChildAt(i);
            VideoOption option = (VideoOption) item.getTag();
            if(option.equals(tagOption)) {
                item.setTextColor(ContextCompat.getColor(getContext(), R.color.colorCamSelected));
            } else {
                item.setTextColor(ContextCompat.getColor(getContext(), R.color.colorCamText));
            }
        }
    }

    private void highlightFormat(int tagFormat) {
        if (getContext() == null) return;
        int childCount = formatContainer.getChildCount();
        for (int i = 0; i < childCount; i++) {
            TextView item = (TextView) formatContainer.getChildAt(i);
            int format = (Integer) item.getTag();
            if(format==tagFormat) {
                item.setTextColor(ContextCompat.getColor(getContext(), R.color.colorCamSelected));
            } else {
                item.setTextColor(ContextCompat.getColor(getContext(), R.color.colorCamText));
            }
        }
    }

    /**
     * Rebuilds the format rows in the same way as onOptionsChanged.
     */
    @Override
    public void onOptionsListChanged(int[] availableOptions, int currentOption) {
        showFormats(availableOptions, currentOption);
    }

    @Override
    public void onFormatChanged(int format) {
        // Recolors the existing format rows without rebuilding them.
        highlightFormat(format);
    }

    @Override
    public void onEnabledChanged(boolean enabled) {

    }

    @Override
    public void onFilesChanged(CameraManager.Size[] videoSizes, CameraManager.Size currentVideoSize, int currentFps, boolean currentEis) {
        // A new size list replaces all size rows.
        showVideoSizes(videoSizes, currentVideoSize, currentFps, currentEis);
    }

    @Override
    public void onFileChanged(CameraManager.Size currentVideoSize, int currentFps, boolean currentEis) {
        // Builds a probe option only to find the matching row; equals ignores the EIS flag, so
        // currentEis does not affect the match.
        VideoOption option = new VideoOption(currentEis);
        option.resolution = currentVideoSize;
        option.fps = currentFps;
        highlightSize(option);
    }

    @Override
    public void onOptionsChanged(int[] formats, int currentFormat) {
        showFormats(formats, currentFormat);
    }

    /**
     * Inflated with the container as parent but not attached, so the row gets the container's
     * layout params and the caller adds it.
     */
    private TextView createSizeView() {
        return (TextView) inflater.inflate(R.layout.item_video_size_textview, sizeContainer, false);
    }

    /**
     * Uses the same item layout as the size rows.
     */
    private TextView createFormatView() {
        return (TextView) inflater.inflate(R.layout.item_video_size_textview, formatContainer, false);
    }

    /**
     * Code 0 gives "MOV" and 1 gives "MP4"; any other code gives null, which then becomes the
     * row's text.
     */
    private String formatName(int format){
        switch(format) {
            case 0:
                return "MOV";
            case 1:
                return "MP4";
        }
        return null;
    }

    /**
     * One selectable size row: a resolution, a frame rate and an EIS flag. The private constructor
     * means only the enclosing fragment creates instances.
     */
    public static class VideoOption{
        private VideoOption(boolean eis){
            this.eis = eis;
        }

        CameraManager.Size resolution;
        int fps;
        boolean eis;

        @Override
        @NonNull
        public String toString() {
            // A null resolution gives an empty label. Known resolutions get named labels; for
            // example 1920x1080 at 60 fps with EIS gives "FHD    1080P@60fps with EIS". The 4K
            // label never mentions EIS, and 2688x1520 and 2704x1520 share the 2.7K label. Any
            // other size falls back to a plain form, e.g. 1440x1080 at 30 gives "1440X1080@30fps".
            if(resolution == null) return "";
            if(resolution.width == 3840 && resolution.height == 2160) {
                return String.format(Locale.getDefault(), "UHD    4K@%dfps", fps);
            } else if(resolution.width == 1920 && resolution.height == 1080) {
                return String.format(Locale.getDefault(), "FHD    1080P@%dfps %s", fps, eis?"with EIS":"");
            } else if(resolution.width == 1280 && resolution.height == 720) {
                return String.format(Locale.getDefault(), "HD      720P@%dfps %s", fps, eis?"with EIS":"");
            } else if(resolution.width == 2688 && resolution.height == 1520) {
                return String.format(Locale.getDefault(), "UHD    2.7K@%dfps %s", fps, eis?"with EIS":"");
            } else if(resolution.width == 2704 && resolution.height == 1520) {
                return String.format(Locale.getDefault(), "UHD    2.7K@%dfps %s", fps, eis?"with EIS":"");
            }
            return resolution.width+"X"+resolution.height+"@"+fps+"fps";
        }

        @Override
        public boolean equals(Object obj) {
            if(this == obj) return true;
            if(obj == null || obj.getClass() != this.getClass()) return false;
            VideoOption tmp = (VideoOption)obj;
            // Equal when the resolutions are equal and the fps match; eis is not compared. An
            // option whose resolution is null never equals anything but itself.
            return (tmp.resolution != null && tmp.resolution.equals(resolution)) && tmp.fps == fps;
        }

    }


}
