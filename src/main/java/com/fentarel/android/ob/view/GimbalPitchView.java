/*
 * A vertical pitch slider. onMeasure divides the height into 13 equal steps, onDraw draws 12 tick
 * marks and a thumb bitmap, and a drag moves the thumb and reports an integer value to the
 * listener. angleToTick maps degrees to tick positions, so setValue can place the thumb from an
 * angle. The 0-degree tick is highlighted, and a drag that crosses it snaps there and freezes
 * until the finger lifts. All sizes come from onMeasure.
 */
package com.fentarel.android.ob.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.control.PreferenceKeys;
import com.fentarel.android.ob.util.DisplayUtils;
import com.fentarel.android.sdk.media2.BitmapCache;

public class GimbalPitchView extends View {


    private Paint paint;
    /**
     * Y of the tick being drawn; onDraw's loop sets it and drawTick and drawHighlightTick read it.
     */
    private float currentTickY;
    private float tickHeight;
    private int lineWidth;
    private int viewWidth, viewHeight;
    private float columnX;
    private float lineLength;
    private int lineColor;
    private float topMargin, bottomMargin;
    private float minTouchY, maxTouchY;
    private float thumbY;
    private Bitmap thumbBitmap;
    private Context context;
    private OnSeekChangeListener seekListener;
    /**
     * Value units per pixel of thumb travel, set in onMeasure.
     */
    private float valueScale;
    private float lineExtension;
    private float centerY;
    private int touchValue;
    //最后的一个触摸值
    private float lastY;
    /**
     * Set false when a drag snaps to the highlighted tick; ACTION_UP or ACTION_CANCEL sets it true
     * again.
     */
    private boolean canMove = true;
    private boolean enabled = true;
    private float lastValue = -1;
    private boolean initialized = false;
    private float topLimit;
    private float bottomLimit;

    public GimbalPitchView(Context context) {
        this(context, null);
    }

    public GimbalPitchView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GimbalPitchView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initView(context);
    }

    private void initView(Context context) {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        //默认颜色White
        lineColor = Color.WHITE;
        paint.setColor(lineColor);
        lineLength = DisplayUtils.dp2px(context, 2);
        lineExtension = DisplayUtils.dp2px(context, 1);
        thumbBitmap = BitmapCache.getInstance().getOrDecode(context, PreferenceKeys.GIMBAL_PITCH_SEEKBAR, R.mipmap.ic_gimbal_seekbar);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        // Integer division: a height of 660 gives 50, not 50.77, and the leftover pixels stay
        // below the last tick.
        tickHeight = viewHeight / 13;
        columnX = viewWidth / 6;
        topMargin = tickHeight;
        bottomMargin = viewHeight - tickHeight;
        minTouchY = topMargin;
        maxTouchY = bottomMargin;
        if (viewHeight > 0) {
            // Spreads 2730 units over the pixels between the margins, so touchValue runs from 683
            // at topMargin to 683 + 2730 = 3413 at bottomMargin, matching the clamp values.
            // Example: height 650 gives tickHeight 50 and a scale of 2730 / 550 ≈ 4.96.
            valueScale = (2050f + 680f) / (viewHeight - tickHeight * 2);
        }
        //Thumb的默认位置
        centerY = (tickHeight * 3f);
        topLimit = angleToTick(-25) * tickHeight;
        bottomLimit = angleToTick(-80) * tickHeight;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //绘制12条Tick，第3条高亮
        //将viewHeight等分为13份，等分后的值为Y坐标值
        for (int i = 1; i < 13; i++) {
            // Tick 1 is drawn at angleToTick(15) = 1.5 tick heights, not at 1.
            currentTickY = i == 1 ? tickHeight * angleToTick(15f) : tickHeight * i;
            if (i == 3) {
                drawHighlightTick(canvas);
            } else {
                drawTick(canvas);
            }
        }
        drawThumb(canvas);
    }

    private void drawThumb(Canvas canvas) {
        // A thumbY of exactly 0 counts as unset, which includes setValue before the first measure
        // when tickHeight is still 0; the thumb then goes to centerY.
        if (thumbY == 0f) {
            thumbY = centerY;
            lastY = thumbY;
        }
        float left = (viewWidth / 2) - (thumbBitmap.getScaledWidth(canvas) / 2);
        float top = thumbY - (thumbBitmap.getScaledHeight(canvas) / 2);
        canvas.drawBitmap(thumbBitmap, left, top, paint);
        currentTickY = tickHeight;
    }

    private void drawHighlightTick(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        // drawTick sets the color back to lineColor each time, so the orange does not carry into
        // later ticks.
        paint.setColor(ContextCompat.getColor(this.getContext(), R.color.light_orange));
        lineWidth = DisplayUtils.dp2px(context, 1);
        paint.setStrokeWidth(lineWidth);
        float startX = ((viewWidth - (lineLength * 2)) / 2) - lineExtension;
        float startY = currentTickY;
        // The highlighted tick reaches lineExtension past a normal tick on each side: with the
        // constructor's sizes a normal tick spans 4 dp and this one 6 dp.
        float endX = startX + (lineLength * 2) + (lineExtension * 2);
        float endY = currentTickY;
        canvas.drawLine(startX, startY, endX, endY, paint);
    }

    private void drawTick(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(lineColor);
        //默认按照1dp来绘制
        lineWidth = DisplayUtils.dp2px(context, 1);
        paint.setStrokeWidth(lineWidth);
        float startX = (viewWidth - (lineLength * 2)) / 2;
        float startY = currentTickY;
        float endX = startX + (lineLength * 2);
        float endY = currentTickY;
        canvas.drawLine(startX, startY, endX, endY, paint);
    }

    public void setValue(float value) {
        //去重
        if (value == lastValue) {
            return;
        }
        // Changes smaller than 0.5 are ignored. Because lastValue starts at -1, so is a first
        // value between -1.5 and -0.5. Example: -10 gives angleToTick 4, so thumbY is 4 tick
        // heights.
        if (Math.abs(value - lastValue) < 0.5f) {
            return;
        }
        thumbY = value;
        thumbY = angleToTick(thumbY) * tickHeight;
        invalidate();
        lastValue = value;
    }

    public void setValueOnce(float value, boolean once){
        // Forwards every call until one arrives with once true; after that, later calls are
        // ignored.
        if (!initialized) {
            setValue(value);
            initialized = once;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                if (!enabled) {
                    return true;
                }
                if (!canMove) {
                    return true;
                }
                //Y坐标发生变化时进行处理
                thumbY = event.getY();
                if (thumbY < minTouchY) {
                    thumbY = minTouchY;
                    touchValue = 683;
                } else if (thumbY > maxTouchY) {
                    thumbY = maxTouchY;
                    touchValue = 3413;
                } else {
                    // Example with scale 12.41 and a 20-pixel top margin: thumbY 100 gives 992 + 683 = 1675.
                    touchValue = (int) ((thumbY - topMargin) * valueScale) + 683;
                    // stop at the highlighted tick when crossing it
                    if (lastY > centerY && thumbY < centerY) {
                        thumbY = centerY;
                        canMove = false;
                        touchValue = 1248;
                    }
                    if (lastY < centerY && thumbY > centerY) {
                        thumbY = centerY;
                        canMove = false;
                        touchValue = 1248;
                    }
                }
                lastY = thumbY;
                invalidate();
                if (seekListener != null) {
                    seekListener.onValueChanged(touchValue);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                canMove = true;
                break;
        }
        return true;
    }

    public void setEnable(boolean enable) {
        // Only the normal tick color changes; the highlighted tick and the thumb are drawn as
        // before, and a false value blocks drag moves.
        if (enable) {
            lineColor = Color.WHITE;
        } else {
            lineColor = Color.GRAY;
        }
        invalidate();
        this.enabled = enable;
    }

    public void setOnSeekChangeListener(OnSeekChangeListener listener) {
        this.seekListener = listener;
    }

    public void resetThumb() {
        // Only the thumb moves; lastValue and lastY keep their old values, so setValue with the
        // last value is still skipped.
        thumbY = centerY;
        invalidate();
    }

    public interface OnSeekChangeListener {
        void onValueChanged(int value);
    }

    private float angleToTick(float degrees) {
        // A linear map at 10 degrees per tick with 20 degrees at tick 1: 0 gives 3, -25 gives 5.5
        // and -80 gives 11.
        return ((20f - degrees) / 110f) * 11f + 1f;
    }
}
