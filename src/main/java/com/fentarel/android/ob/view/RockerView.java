/*
 * Draws a circular joystick: a wheel image or light grey circle, with a thumb that follows one
 * finger inside the wheel and is clamped to the rim when the finger goes past it. Bitmaps come
 * from styled attributes through the shared BitmapCache at construction, and onLayout records the
 * width. The first onDraw derives all the geometry from that width, so before it the center and
 * radius are still 0. Touch events move the thumb through setThumbPosition and moveThumb, while
 * release or a second finger calls resetThumb. moveThumb and resetThumb report the position to an
 * OnRockerChangeListener.
 */
package com.fentarel.android.ob.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.fentarel.android.ob.R;
import com.fentarel.android.sdk.media2.BitmapCache;

import static com.fentarel.android.ob.control.PreferenceKeys.ROCKER_NORMAL_BG;
import static com.fentarel.android.ob.control.PreferenceKeys.ROCKER_NORMAL_PRESS_SRC;
import static com.fentarel.android.ob.control.PreferenceKeys.ROCKER_NORMAL_SRC;

public class RockerView extends AppCompatImageView {

    /**
     * Travel radius of the thumb in pixels. It stays 0 until the first draw, so before then only a
     * touch exactly at (0,0) passes the ACTION_DOWN hit test.
     */
    private float radius = 0;
    private float touchX;
    private float touchY;
    /**
     * Current thumb center, which drawRocker paints and moveThumb turns into the fractions sent to
     * the listener.
     */
    private float thumbX;
    private float thumbY;
    private float centerX;
    private float centerY;
    private Paint paint;
    /**
     * The origin, hit and edge fields only feed the offsets that resetThumb passes to
     * onRockerMoved.
     */
    private float originX;
    private float originY;
    private OnRockerChangeListener rockerListener;
    private float angle = 0;
    private boolean touchDisabled;
    /**
     * Set when a second finger lands; while it is set, ACTION_MOVE is ignored until ACTION_UP
     * clears it.
     */
    private boolean secondaryPointerDown = false;
    private float hitX;
    private float edgeX;
    private float hitY;
    private float edgeY;
    /**
     * True once onDraw has computed the geometry from viewSize. setWheelBgSrc clears it to force a
     * recompute on the next draw.
     */
    private boolean needsInit = false;
    private RectF wheelRect = new RectF();
    private RectF thumbRect = new RectF();
    private int viewSize;

    /**
     * The Src fields hold bitmaps as loaded or set. onDraw copies them into the fields below,
     * which drawRocker uses, so a new source appears only after that recompute.
     */
    private Bitmap wheelBgSrc;
    private Bitmap normalThumbSrc;
    private Bitmap pressedThumbSrc;
    private Bitmap wheelBitmap;
    private Bitmap normalThumbBitmap;
    private Bitmap pressedThumbBitmap;
    /**
     * Points at either the normal or the pressed thumb bitmap, switched by onTouchEvent.
     */
    private Bitmap thumbBitmap;

    private OnVisibleChangeListener visibleChangeListener;

    private boolean allowConsumeEvent = true;

    public RockerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }

    public RockerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RockerView(Context context) {
        this(context, null);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setAlpha(136);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RockerView);
        int n = typedArray.getIndexCount();
        // Only attributes actually present in the layout are visited, so a missing one leaves its
        // bitmap null and drawRocker falls back to a circle.
        for (int i = 0; i < n; i++) {
            int attr = typedArray.getIndex(i);
            switch (attr) {
                // Index 2 of the styleable is the wheel background. The cache is checked first, so
                // once any instance has stored this key, every later RockerView reuses that bitmap
                // whatever its own attribute says. The drawable must be a BitmapDrawable or the
                // cast throws.
                case 2:
                    Bitmap bitmapOfBg = BitmapCache.getInstance().get(ROCKER_NORMAL_BG);
                    if (bitmapOfBg == null) {
                        BitmapDrawable bgDrawable = (BitmapDrawable) typedArray.getDrawable(attr);
                        bitmapOfBg = bgDrawable.getBitmap();
                        wheelBgSrc = bitmapOfBg;
                        BitmapCache.getInstance().put(ROCKER_NORMAL_BG, bitmapOfBg);
                    } else {
                        wheelBgSrc = bitmapOfBg;
                    }
                    break;
                // Index 1 is the normal thumb, loaded with the same cache-first pattern under its
                // own key.
                case 1:
                    Bitmap bitmapOfThumbNormal = BitmapCache.getInstance().get(ROCKER_NORMAL_SRC);
                    if (null == bitmapOfThumbNormal) {
                        BitmapDrawable normalThumbDrawable = (BitmapDrawable) typedArray.getDrawable(attr);
                        bitmapOfThumbNormal = normalThumbDrawable.getBitmap();
                        normalThumbSrc = bitmapOfThumbNormal;
                        BitmapCache.getInstance().put(ROCKER_NORMAL_SRC, bitmapOfThumbNormal);
                    } else {
                        normalThumbSrc = bitmapOfThumbNormal;
                    }

                    break;
                // Index 0 is the pressed thumb, shown while a finger is down inside the wheel.
                case 0:
                    Bitmap bitmapOfThumbPressed = BitmapCache.getInstance().get(ROCKER_NORMAL_PRESS_SRC);
                    if (null == bitmapOfThumbPressed) {
                        BitmapDrawable pressedThumbDrawable = (BitmapDrawable) typedArray.getDrawable(attr);
                        bitmapOfThumbPressed = pressedThumbDrawable.getBitmap();
                        pressedThumbSrc = bitmapOfThumbPressed;
                        BitmapCache.getInstance().put(ROCKER_NORMAL_PRESS_SRC, bitmapOfThumbPressed);
                    } else {
                        pressedThumbSrc = bitmapOfThumbPressed;
                    }

                    break;
            }
        }
        typedArray.recycle();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Only the width is kept, so the geometry assumes a square view.
        viewSize = Math.abs(right - left);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!needsInit) {
            // viewSize is an int, so these divisions truncate. For a 400 px view: radius = 200 -
            // 50 = 150, center and hit point 200, origin 100, edge 100 + 300 = 400.
            radius = viewSize / 2 - viewSize / 8;//leaves room for the thumb at the wheel's edge.
            thumbX = viewSize / 2;
            thumbY = thumbX;
            centerX = thumbX;
            centerY = thumbX;
            hitX = thumbX;
            hitY = hitX;
            originX = viewSize / 4;
            originY = originX;
            edgeX = originX + radius * 2;
            edgeY = edgeX;

            wheelBitmap = wheelBgSrc;
            normalThumbBitmap = normalThumbSrc;
            pressedThumbBitmap = pressedThumbSrc;
            // Recomputing also recenters the thumb and selects the normal thumb bitmap.
            thumbBitmap = normalThumbBitmap;

            needsInit = true;
        }
        // The rocker is painted before super.onDraw, so any drawable set on the ImageView itself
        // appears on top of it.
        drawRocker(canvas);
        super.onDraw(canvas);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Recenters the thumb and reports zero deflection, so the listener does not keep the last
        // position after the view leaves the window.
        resetThumb();
    }

    public Bitmap getWheelBgSrc() {
        return wheelBgSrc;
    }

    public void setWheelBgSrc(Bitmap wheelBgSrc) {
        this.wheelBgSrc = wheelBgSrc;
        // Clearing the flag makes the next onDraw copy the new bitmap into wheelBitmap; invalidate
        // schedules that draw.
        this.needsInit = false;
        invalidate();
    }

    public void setOnVisibleChangeListener(OnVisibleChangeListener listener) {
        this.visibleChangeListener = listener;
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // The listener runs after the visibility change and gets true only for VISIBLE; both
        // INVISIBLE and GONE report false.
        if (null != visibleChangeListener) {
            visibleChangeListener.onVisibleChanged(visibility == VISIBLE);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With consumption off, every event is swallowed without moving the thumb or notifying
        // anyone.
        if (!this.allowConsumeEvent){
            return true;
        }
        touchX = event.getX();
        touchY = event.getY();
        // getAction is not masked, so ACTION_POINTER_2_DOWN matches a second finger going down.
        // Events that match no case, such as pointer-up actions, still return true.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Returning false on ACTION_DOWN means this view gets no further events of that
                // gesture.
                if (touchDisabled) {
                    return false;
                }
                // Only a press inside the wheel claims the gesture. setThumbPosition does not
                // notify the listener, so the first report comes from the first move.
                if (distance(touchX, touchY, centerX, centerY) <= radius) {
                    setThumbPosition(touchX, touchY);
                    thumbBitmap = pressedThumbBitmap;
                    postInvalidate();
                } else {
                    return false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // After a second finger, moves return false and the thumb stays centered.
                if (secondaryPointerDown) {
                    return false;
                }
                moveThumb(touchX, touchY);
                postInvalidate();
                break;
            case MotionEvent.ACTION_UP:
                // Lifting the finger clears the second-pointer block, recenters the thumb and
                // reports zero.
                secondaryPointerDown = false;
                resetThumb();
                thumbBitmap = normalThumbBitmap;
                postInvalidate();
                break;
            case MotionEvent.ACTION_POINTER_2_DOWN:
                // A second finger acts like a release: the thumb snaps back and later moves are
                // ignored.
                secondaryPointerDown = true;
                resetThumb();
                thumbBitmap = normalThumbBitmap;
                postInvalidate();
                break;
        }
        return true;
    }

    private void drawRocker(Canvas canvas) {
        // draw wheel
        paint.setColor(0xffe3e3e3);
        if (wheelBitmap != null) {
            // The whole wheel bitmap is scaled into a square of side 2 * radius around the center;
            // a 150 px radius gives 300 x 300 starting at (50,50).
            wheelRect.left = centerX - radius;
            wheelRect.top = centerY - radius;
            wheelRect.right = centerX + radius;
            wheelRect.bottom = centerY + radius;
            canvas.drawBitmap(wheelBitmap, new Rect(0, 0, wheelBitmap.getWidth(), wheelBitmap.getHeight()), wheelRect, paint);

        } else {
            canvas.drawCircle(this.centerX, centerY, radius, paint);
        }
        paint.setColor(Color.GRAY);
        // draw thumb
        if (thumbBitmap != null) {
            // The thumb bitmap is scaled into a square of side viewSize / 4, which is 100 x 100
            // for a 400 px view.
            thumbRect.left = thumbX - viewSize / 8;
            thumbRect.top = thumbY - viewSize / 8;
            thumbRect.right = thumbX + viewSize / 8;
            thumbRect.bottom = thumbY + viewSize / 8;
            canvas.drawBitmap(thumbBitmap, new Rect(0, 0, thumbBitmap.getWidth(), thumbBitmap.getHeight()), thumbRect, paint);
        } else {
            canvas.drawCircle(thumbX, thumbY, viewSize / 8, paint);
        }
    }

    public void setThumbPosition(float x, float y) {
        // The thumb moves only when the point is strictly inside the circle. On or beyond the rim
        // it stays put, but the angle is still updated.
        if (distance(x, y, centerX, centerY) < radius) {
            thumbX = x;
            thumbY = y;
        }
        // atan of dx/dy. When y equals centerY, float division yields an infinity and the angle
        // becomes plus or minus pi/2. At the center itself, 0/0 yields NaN.
        angle = (float) Math.atan((x - centerX) / (y - centerY));
    }

    public void moveThumb(float x, float y) {
        if (distance(x, y, centerX, centerY) < radius) {
            thumbX = x;
            thumbY = y;
        } else {
            // Outside the circle, the thumb is clamped onto the rim along the line from the center
            // to the finger.
            angle = (float) Math.atan((x - centerX) / (y - centerY));

            // atan returns values in (-pi/2, pi/2), so cos is never negative; above the center
            // both terms are negated to reach the upper half. With center 200 and radius 150:
            // touch (200,0) gives (200,50), touch (400,400) gives about (306,306), and touch
            // (400,200) gives (350,200).
            if (y < centerY) {
                thumbX = centerX + (float) (radius * -Math.sin(angle));
                thumbY = centerY + (float) (radius * -Math.cos(angle));
            } else {
                thumbX = centerX + (float) (radius * Math.sin(angle));
                thumbY = centerY + (float) (radius * Math.cos(angle));
            }
        }
        if (rockerListener != null) {
            // Each fraction lies in [-1, 1] and is positive when the thumb is left of or above the
            // center. A thumb at (200,50) gives percentY = (200 - 50) / 150 = 1.
            float percentX = (centerX - thumbX) / radius;
            float percentY = (centerY - thumbY) / radius;

            rockerListener.onRockerChanged(this, percentX, percentY);
        }
    }

    public void resetThumb() {
        thumbX = centerX;
        thumbY = centerY;
        angle = 0;
        if (rockerListener != null) {
            // These are offsets from the origin. For a 400 px view they give hit 100, hitY1 100,
            // edge 300 and radius 150; before the first draw they are all 0.
            int hit = (int) (hitX - originX);
            int hitY1 = (int) (hitY - this.originY);
            int edge = (int) (edgeX - originX);
            // Zero deflection is reported first, then onRockerMoved receives the fixed offsets
            // positionally, with 0 as its originX.
            rockerListener.onRockerChanged(this, 0, 0);
            rockerListener.onRockerMoved(this, hit, hitY1, 0, hit, edge, (int) radius);
        }
    }

    /**
     * Checked only on ACTION_DOWN, so a gesture already in progress continues after disabling.
     */
    public void setTouchDisabled(boolean touchDisabled) {
        this.touchDisabled = touchDisabled;
    }

    private float distance(float x1, float y1, float x2, float y2) {
        // Euclidean distance between the two points, used for the inside-the-wheel tests.
        return (float) Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
    }

    public void setOnRockerChangeListener(OnRockerChangeListener listener) {
        rockerListener = listener;
    }

    public void setAllowConsumeEvent(boolean allowConsumeEvent) {
        this.allowConsumeEvent = allowConsumeEvent;
    }

    /**
     * onRockerChanged gets the thumb offset as a fraction of the radius. In this class,
     * onRockerMoved is called only from resetThumb.
     */
    public interface OnRockerChangeListener {
        void onRockerChanged(View view, float percentX, float percentY);
        @Deprecated
        void onRockerMoved(View view, int hitX, int hitY, int originX, int originY, int edgeX, int edgeY);
    }

    public interface OnVisibleChangeListener {
        void onVisibleChanged(boolean isVisible);
    }
}
