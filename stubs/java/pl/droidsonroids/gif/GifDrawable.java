// Stand-in for android-gif-drawable's GifDrawable (pl.droidsonroids.gif): the served library needs a
// native decoder that no machine here can load. This one shows the GIF's first frame as a still
// bitmap and keeps the playback speed the caller sets.
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.IOException;

public class GifDrawable extends BitmapDrawable {
    private float speed = 1f;

    public GifDrawable(Resources res, int id) throws IOException {
        super(res, BitmapFactory.decodeResource(res, id));
        if (getBitmap() == null) {
            throw new IOException("cannot decode resource " + id);
        }
    }

    public void setSpeed(float factor) {
        speed = factor;
    }

    public float getSpeed() {
        return speed;
    }
}
