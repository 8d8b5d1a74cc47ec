/*
 * Builds numbered marker bitmaps for waypoints. A mutable copy of a hint bitmap is tinted, a
 * background bitmap is drawn over it, and the one-based index is stamped on top in the same
 * colour. Selected markers are red. Unselected ones take a colour from a two-segment gradient over
 * height, running start to centre up to centerHeight and centre to end above it. One Paint and one
 * Rect are reused on every call, so concurrent calls on one instance would overwrite each other's
 * text settings.
 */
package fentarel.android.map.waypoint;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;

public class WaypointIndexIconCreator {

    private static final int HOME_POINT_BACKGROUND_COLOR = Color.parseColor("#00c6ff");

    private Bitmap selectedHintBitmap;
    private Bitmap selectedBgBitmap;
    private Bitmap unselectedHintBitmap;
    private Bitmap unselectedBgBitmap;
    private Paint textPaint;
    private Rect tempRect = new Rect();

    private int[] startColor = {238, 167, 15};
    private int[] centerColor = {33, 189, 103};
    private int[] endColor = {34, 121, 240};
    /**
     * Per-channel steps from start to centre; for example, red is 33 - 238 = -205. c2e does the
     * same from centre to end.
     */
    private int[] s2c = {(centerColor[0] - startColor[0]), (centerColor[1] - startColor[1]), (centerColor[2] - startColor[2])};
    private int[] c2e = {(endColor[0] - centerColor[0]), (endColor[1] - centerColor[1]), (endColor[2] - centerColor[2])};
    /**
     * The height at which the gradient reaches centerColor exactly.
     */
    private float centerHeight = 61;

    public WaypointIndexIconCreator(Bitmap selectedHintBitmap, Bitmap selectedBgBitmap, Bitmap unselectedHintBitmap, Bitmap unselectedBgBitmap) {
        this.selectedHintBitmap = selectedHintBitmap;
        this.selectedBgBitmap = selectedBgBitmap;
        this.unselectedHintBitmap = unselectedHintBitmap;
        this.unselectedBgBitmap = unselectedBgBitmap;
        init();
    }

    private void init() {
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(HOME_POINT_BACKGROUND_COLOR);
    }

    public Bitmap getSelectedBitmap(int index, float height) {
        return getBitmap(selectedHintBitmap, selectedBgBitmap, index, height, true);
    }

    public Bitmap getUnselectedBitmap(int index, float height) {
        return getBitmap(unselectedHintBitmap, unselectedBgBitmap, index, height, false);
    }

    private Bitmap getBitmap(Bitmap hintBitmap, Bitmap bgBitmap, int index, float height, boolean isSelected) {

        int color;
        if (isSelected) {
            color = Color.rgb(255, 0, 0);
        } else if (height > centerHeight) {
            // At height 90.5 the ratio is (90.5 - 61) / (120 - 61) = 0.5. That gives red 33 + 0.5
            // * 1 = 33, green 189 + 0.5 * -68 = 155 and blue 103 + 0.5 * 137 = 171 after the int
            // casts.
            float ratio = (height - centerHeight) / (WaypointConstant.MAX_HEIGHT - centerHeight);
            color = Color.rgb((int) (centerColor[0] + ratio * c2e[0]), (int) (centerColor[1] + ratio * c2e[1]), (int) (centerColor[2] + ratio * c2e[2]));
        } else {
            // At height 2 the ratio is 0 and the result is startColor; at 61 it is 1 and the
            // result is centerColor.
            float ratio = (height - WaypointConstant.MIN_HEIGHT) / (centerHeight - WaypointConstant.MIN_HEIGHT);
            color = Color.rgb((int) (startColor[0] + ratio * s2c[0]), (int) (startColor[1] + ratio * s2c[1]), (int) (startColor[2] + ratio * s2c[2]));
        }

        float radius = hintBitmap.getWidth() / 2f;
        // The copy is mutable so the Canvas can draw into it, and the hint bitmaps passed in are
        // never drawn on.
        Bitmap newBitmap = hintBitmap.copy(hintBitmap.getConfig(), true);

        Canvas canvas = new Canvas(newBitmap);
        // SRC_IN keeps the hint bitmap's alpha and replaces its colour, so only its opaque pixels
        // take the tint before the background is laid over them.
        canvas.drawColor(color, PorterDuff.Mode.SRC_IN);
        canvas.drawBitmap(bgBitmap, 0, 0, null);

        textPaint.setColor(color);
        // The text scales with the hint bitmap's half-width, a little larger when selected.
        textPaint.setTextSize(radius * (isSelected ? 1.4f : 1.2f));
        // Bounds are measured for the first character only, end index 1; for an index of 9 the
        // label is "10" and only "1" is measured.
        textPaint.getTextBounds(String.valueOf(index + 1), 0, 1, tempRect);

        // Align.CENTER centres the text on x = radius. exactCenterY is negative for glyphs above
        // the baseline, so subtracting it moves the baseline down until the glyph's middle sits at
        // y = radius.
        canvas.drawText(String.valueOf(index + 1), radius, radius - tempRect.exactCenterY(), textPaint);
        return newBitmap;
    }

}
