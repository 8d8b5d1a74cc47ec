// Stand-in for GPUImage's off-screen engine (jp.co.cyberagent.android:gpuimage). The served library
// renders every filter with OpenGL ES through EGL, which no machine here (nor Robolectric) runs, so
// this class keeps the image and filter it is given and hands back the image without GPU rendering.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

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

    /** No GL here: returns a copy of the current image, unfiltered. */
    public Bitmap getBitmapWithFilterApplied() {
        if (image == null) {
            return null;
        }
        return image.copy(image.getConfig() != null ? image.getConfig() : Bitmap.Config.ARGB_8888, true);
    }
}
