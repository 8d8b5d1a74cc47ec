// Stand-in for GPUImage's off-screen engine (jp.co.cyberagent.android:gpuimage). The served library
// renders every filter with OpenGL ES through EGL, which no machine here (nor Robolectric) runs, so
// this class keeps the image and filter it is given and hands back the image without GPU rendering,
// brightness and saturation worked out on the CPU.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.lang.reflect.Field;
import java.util.Collections;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSaturationFilter;

public class GPUImage {

    public enum ScaleType { CENTER_INSIDE, CENTER_CROP }

    private Bitmap image;
    private GPUImageFilter filter = new GPUImageFilter();

    public GPUImage(Context context) {
    }

    public void setImage(Bitmap bitmap) {
        this.image = bitmap;
    }

    public void setFilter(GPUImageFilter filter) {
        this.filter = filter;
    }

    public GPUImageFilter getFilter() {
        return filter;
    }

    /** No GL here: returns a copy of the current image with the brightness and saturation the filter (or its group)
     * carries worked out per pixel as the library's shaders do; other filters leave it as it is. */
    public Bitmap getBitmapWithFilterApplied() {
        if (image == null) {
            return null;
        }
        Bitmap out = image.copy(image.getConfig() != null ? image.getConfig() : Bitmap.Config.ARGB_8888, true);
        float brightness = 0f;
        float saturation = 1f;
        for (GPUImageFilter f : filter instanceof GPUImageFilterGroup
                ? ((GPUImageFilterGroup) filter).getFilters() : Collections.singletonList(filter)) {
            if (f == null) throw new NullPointerException("null filter: the library's init of the group fails on it");
            if (f instanceof GPUImageBrightnessFilter) brightness = value(f, "brightness");
            if (f instanceof GPUImageSaturationFilter) saturation = value(f, "saturation");
        }
        int[] pixels = new int[out.getWidth() * out.getHeight()];
        out.getPixels(pixels, 0, out.getWidth(), 0, 0, out.getWidth(), out.getHeight());
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            float lum = 0.2125f * Color.red(c) + 0.7154f * Color.green(c) + 0.0721f * Color.blue(c);
            pixels[i] = Color.argb(Color.alpha(c), adjust(Color.red(c), lum, brightness, saturation),
                    adjust(Color.green(c), lum, brightness, saturation), adjust(Color.blue(c), lum, brightness, saturation));
        }
        out.setPixels(pixels, 0, out.getWidth(), 0, 0, out.getWidth(), out.getHeight());
        return out;
    }

    private static int adjust(int channel, float lum, float brightness, float saturation) {
        return Math.max(0, Math.min(255, Math.round(lum + (channel - lum) * saturation + brightness * 255)));
    }

    private static float value(GPUImageFilter f, String name) {
        try {
            Field field = f.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.getFloat(f);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
