package com.fentarel.mediaeditor.imageeditor.filter;

import android.content.Context;
import android.util.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageBoxBlurFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageColorBalanceFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageColorInvertFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGammaFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageHueFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImagePosterizeFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageRGBFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageToneCurveFilter;

/**
 * Builds GPUImage filters for a style, and the style combined with brightness, saturation and hue.
 */
public class FilterFactory {

    /**
     * Filter looks offered by the editors. ACV_* styles are tone curves read from assets/filter/.
     */
    public enum FilterStyle {
        NORMAL, INVERT, ACV_HUAIJIU, GRAYSCALE, ACV_DANHUANG, RGB, BOX_BLUR, POSTERIZE,
        ACV_MORENJIAQIANG, GAMMA, HUE, COLOR_BALANCE
    }

    /**
     * value scales the style's own parameter where it has one (0 keeps the library default).
     */
    public static GPUImageFilter create(Context context, FilterStyle style, float value) {
        switch (style) {
            case INVERT:
                return new GPUImageColorInvertFilter();
            case GRAYSCALE:
                return new GPUImageGrayscaleFilter();
            case RGB:
                return value == 0f ? new GPUImageRGBFilter() : new GPUImageRGBFilter(value, 1f, 1f);
            case BOX_BLUR:
                return value == 0f ? new GPUImageBoxBlurFilter() : new GPUImageBoxBlurFilter(value);
            case POSTERIZE:
                return value == 0f ? new GPUImagePosterizeFilter() : new GPUImagePosterizeFilter((int) value);
            case GAMMA:
                return value == 0f ? new GPUImageGammaFilter() : new GPUImageGammaFilter(value);
            case HUE:
                return value == 0f ? new GPUImageHueFilter() : new GPUImageHueFilter(value);
            case COLOR_BALANCE:
                return new GPUImageColorBalanceFilter();
            case ACV_HUAIJIU:
            case ACV_DANHUANG:
            case ACV_MORENJIAQIANG:
                return toneCurve(context, "filter/" + style.name().substring(4).toLowerCase() + ".acv");
            case NORMAL:
            default:
                return new GPUImageFilter();
        }
    }

    /**
     * The style followed by brightness (-1..1, 0 = unchanged), saturation (0..2, 1 = unchanged) and
     * hue (degrees).
     */
    public static GPUImageFilter adjust(Context context, GPUImageFilter filter, float brightness, float saturation, float hue) {
        List<GPUImageFilter> filters = new ArrayList<>();
        filters.add(filter);
        filters.add(new GPUImageBrightnessFilter(brightness));
        filters.add(new GPUImageSaturationFilter(saturation));
        filters.add(new GPUImageHueFilter(hue));
        return new GPUImageFilterGroup(filters);
    }

    private static GPUImageFilter toneCurve(Context context, String asset) {
        GPUImageToneCurveFilter filter = new GPUImageToneCurveFilter();
        try (InputStream in = context.getAssets().open(asset)) {
            filter.setFromCurveFileInputStream(in);
        } catch (Exception e) {
            // No curve file: the filter keeps its straight (unchanged) curves.
            Log.w("FilterFactory", "tone curve " + asset + " not found");
        }
        return filter;
    }
}
