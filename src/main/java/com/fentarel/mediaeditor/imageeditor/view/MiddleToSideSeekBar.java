/*
 * Draws a horizontal seek bar whose thumb starts in the middle and whose value runs from -100 at
 * the left end to 100 at the right end. The thumb is one inflated child laid out at the left edge.
 * It is moved by scrolling the whole group, so the negated scroll offset is the thumb's left
 * position. After each scroll a new bitmap is built and set as the background; it holds the grey
 * track and a coloured segment from the middle to the thumb. While a drag is in progress, drawing
 * that bitmap also updates the thumb's label and reports a mapped saturation to the listener.
 * centerSeekBar and setProgress add to the current offset rather than replacing it.
 */
package com.fentarel.mediaeditor.imageeditor.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fentarel.fentarel.mediaeditor.R;

public class MiddleToSideSeekBar extends ViewGroup {

    private static final String TAG = "MiddleToSideSeekBar";

    private final int backgroundColor, saturationColor, progressSize, seekBarSize;
    private final float saturationTextSize;
    private final int seekBarResId;
    private final int saturationTextColor;
    private ImageView saturationImage;
    private TextView saturationText;
    /**
     * Selects how progress maps to saturation in drawSaturationBar: 1, 2 and 4 have mappings, and
     * any other value, including the default -1, reports 0.
     */
    private int seekBarRangeValue;
    private Paint paint;
    private View seekBarView;
    private PaintFlagsDrawFilter drawFilter;
    private ImageSaturationBarMoveListener moveListener;
    private Context context;
    private Bitmap backgroundBitmap;

    /**
     * lastX and lastY hold the previous touch point and follow every move, while downX keeps the
     * press point for the whole gesture.
     */
    private float lastX, lastY;
    private float downX;
    /**
     * Set when a press lands on the thumb and cleared on up or cancel; it gates thumb movement,
     * listener callbacks and label updates.
     */
    private boolean touching;
    private int touchSlop;

    public MiddleToSideSeekBar(Context context) {
        this(context, null);
    }

    public MiddleToSideSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public MiddleToSideSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.MiddleToSideSeekBar, defStyleAttr, 0);
        backgroundColor = array.getColor(R.styleable.MiddleToSideSeekBar_backgroundProgressColor, getResources().getColor(R.color.light_gray));
        saturationColor = array.getColor(R.styleable.MiddleToSideSeekBar_saturationProgressColor, getResources().getColor(R.color.white));
        progressSize = array.getDimensionPixelSize(R.styleable.MiddleToSideSeekBar_progressSize, DensityUtil.dpToPx(context, 2.0f));
        seekBarSize = array.getDimensionPixelSize(R.styleable.MiddleToSideSeekBar_seekBarSize, DensityUtil.dpToPx(context, 29.0f));
        seekBarResId = array.getResourceId(R.styleable.MiddleToSideSeekBar_seekBarResId, R.drawable.icon_image_saturation_seek_bar);
        saturationTextColor = array.getColor(R.styleable.MiddleToSideSeekBar_saturationTextColor, 0xff645e66);
        saturationTextSize = array.getDimensionPixelSize(R.styleable.MiddleToSideSeekBar_saturationTextSize, DensityUtil.dpToPx(context, 12.0f));
        seekBarRangeValue = array.getInt(R.styleable.MiddleToSideSeekBar_seekBarRangeValue, -1);
        array.recycle();

        initViews();
    }

    private void initViews() {
        seekBarView = View.inflate(getContext(), R.layout.image_saturation_seek, null);
        saturationImage = (ImageView) seekBarView.findViewById(R.id.image_saturation_image);
        saturationText = (TextView) seekBarView.findViewById(R.id.image_saturation_text);
        saturationText.setTextSize(TypedValue.COMPLEX_UNIT_PX, saturationTextSize);
        saturationText.setTextColor(saturationTextColor);
        saturationImage.setImageResource(seekBarResId);
        addView(seekBarView);
        drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        // The system's scaled distance a finger must travel from the press point before a drag
        // moves the thumb.
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);
        paint.setColor(backgroundColor);
        paint.setTextSize(progressSize);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the full size offered by the parent whatever the spec mode, and forces the thumb
        // child to exactly seekBarSize wide while passing the parent's height spec through
        // unchanged.
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
        int maxHeight = MeasureSpec.getSize(heightMeasureSpec);
        int childWidthSpec = MeasureSpec.makeMeasureSpec(seekBarSize, MeasureSpec.EXACTLY);

        seekBarView.measure(childWidthSpec, heightMeasureSpec);
        setMeasuredDimension(maxWidth, maxHeight);

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The child always sits at x 0; its on-screen position comes only from the scroll offset,
        // which layout leaves alone.
        seekBarView.layout(0, 0, seekBarSize, getMeasuredHeight());
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float focusX = event.getX();
        float focusY = event.getY();
        Log.w(TAG,"focusX--->"+focusX+"---focusY--->"+focusY);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A drag starts only when the press lands on the thumb, which in view coordinates
                // spans from -getScrollX() to that plus the image width; with scrollX -150 and a
                // 29 px image, x must lie between 150 and 179.
                if (event.getY() >= 0 && event.getY() <= getMeasuredHeight() &&
                        (event.getX() >= -getScrollX()) && (event.getX() <= (-getScrollX() + saturationImage.getMeasuredWidth()))) {
                    touching = true;
                }
                if (!touching) {
                    moveSeekBar(focusX, focusY);
                }
                downX = focusX;
                lastX = focusX;
                lastY = focusY;
                Log.e(TAG, "ACTION_DOWN focusX--->" + focusX + "---focusY--->" + focusY + "---lastX--->" + lastX + "---lastY--->" + lastY+"---downX--->"+downX);
                break;

            case MotionEvent.ACTION_MOVE:
                // Because lastX is updated right after, each move scrolls by the distance since
                // the previous event, not since the press.
                moveSeekBar(focusX, focusY);
                lastX = focusX;
                lastY = focusY;
                Log.e(TAG, "ACTION_MOVE focusX--->" + focusX + "---focusY--->" + focusY + "---lastX--->" + lastX + "---lastY--->" + lastY+"---downX--->"+downX);
                break;

            case MotionEvent.ACTION_UP:
                touching = false;
                if (moveListener != null) {
                    moveListener.onSeekReleased();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                touching = false;
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Moves the thumb by the horizontal distance since the previous event, only during a thumb
     * drag and once the previous point is more than touchSlop from the press point, clamping so
     * the thumb stays between 0 and width minus seekBarSize.
     */
    public void moveSeekBar(float focusX, float focusY) {
        float distanceX = focusX - lastX;
        float distanceY = lastY - 0;
        Log.e(TAG, "move distanceX--->" + distanceX + "---focusX--->" + focusX + "---lastX--->" + lastX +
                "---getScrollX()--->" + getScrollX() + "---getMeasuredWidth()--->" + getMeasuredWidth() + "---seekBarSize--->" + seekBarSize);
        if (Math.abs(lastX - downX) > touchSlop && touching) {
            if (distanceX > 0) {
                // Clamp at the right end: with width 329, seekBarSize 29 and scrollX -290, a move
                // of 20 would reach 310, so it is cut to 329 - 290 - 29 = 10 and the thumb stops
                // at 300.
                if (distanceX - getScrollX() >= getMeasuredWidth() - seekBarSize) {
                    distanceX = getMeasuredWidth() + getScrollX() - seekBarSize;
                }
            } else {
                // Clamp at the left end: with scrollX -10, a move of -15 would reach -5, so it
                // becomes -10 and the scroll offset returns to exactly 0.
                if (distanceX - getScrollX() <= 0) {
                    distanceX = getScrollX();
                }
            }
            // The cast drops the fraction, so a 0.7 px move scrolls nothing and the remainder is
            // not carried over.
            int intDistanceX = ((int) distanceX);
            Log.e(TAG, "move===if===distanceX--->" + distanceX + "---(int) distanceX--->" + intDistanceX);
            // Scrolling by the negated distance moves the content, and so the thumb, in the
            // finger's direction.
            scrollBy(-intDistanceX, 0);
            Bitmap backgroundBitmap = getBackgroundBitmap();
            setBackground(new BitmapDrawable(backgroundBitmap));
        }
    }

    public void centerSeekBar() {
        int maxScrollX = getMeasuredWidth() - seekBarSize;
        // The halving is integer division before the float conversion, so a travel of 301 gives
        // 150.
        float x1 = maxScrollX / 2;
        int intScroll = (int) x1;
        Log.e(TAG, "intScroll maxProgress--->" + maxScrollX + "---x--->" + x1 + "---(int) x--->" + intScroll +
                "---getMeasuredWidth--->" + getMeasuredWidth() + "---seekBarSize--->" + seekBarSize + "---getWidth--->" + getWidth());
        // With width 329 and seekBarSize 29 the travel is 300 and this scrolls by -150, centring
        // the thumb only if the offset was 0 beforehand.
        scrollBy(-intScroll, 0);
        Bitmap backgroundBitmap = getBackgroundBitmap();
        setBackground(new BitmapDrawable(backgroundBitmap));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * Recycles the previously built bitmap, then allocates a new one sized to the measured view,
     * or to the screen width by 50 dp before the first measure, and draws the track and segment
     * onto it.
     */
    private Bitmap getBackgroundBitmap() {
        if (backgroundBitmap != null && !backgroundBitmap.isRecycled()) {
            backgroundBitmap.recycle();
        }

        Log.e(TAG, "getBackgroundBitmap getMeasuredWidth--->" + getMeasuredWidth() +
                "---getMeasuredHeight--->" + getMeasuredHeight() + "---seekBarSize--->" + seekBarSize);
        if (getMeasuredWidth() > 0 && getMeasuredHeight() > 0) {
            backgroundBitmap = Bitmap.createBitmap(getMeasuredWidth(), getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        } else { //The SeekBar was first display and not measured, so set the default value
            backgroundBitmap = Bitmap.createBitmap(getScreenWidth(), dpToPx(50), Bitmap.Config.ARGB_8888);
        }

        final Canvas canvas = new Canvas(backgroundBitmap);
        canvas.setDrawFilter(drawFilter);
        drawBackgroundBar(canvas);
        drawSaturationBar(canvas);

        return backgroundBitmap;
    }

    private int dpToPx(int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds to the nearest pixel, e.g. 50 dp at density 2.75
        // gives 137.5 + 0.5, truncated to 138.
        return (int) (dp * density + 0.5);
    }

    private int getScreenWidth() {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Scrolls by half the travel plus newX pixels from the current offset without clamping; with
     * travel 300 and newX 30 it scrolls by -180, leaving the thumb 30 px right of the middle when
     * starting from offset 0.
     */
    public void setProgress(float newX) {
        int maxScrollX = getMeasuredWidth() - seekBarSize;
        float x = maxScrollX / 2 + newX;
        Log.e(TAG, "setProgress maxProgress--->" + maxScrollX + "---seekBarSize--->" + seekBarSize +
                "---getScreenWidth()--->" + getScreenWidth() + "---x--->" + x);
        scrollBy(-(int) x, 0);
        Bitmap backgroundBitmap = getBackgroundBitmap();
        setBackground(new BitmapDrawable(backgroundBitmap));
    }

    /**
     * The track runs between the thumb's centres at its two end positions and is progressSize
     * thick, centred seekBarSize/2 above the bottom edge so it lines up with a square thumb at the
     * bottom.
     */
    private void drawBackgroundBar(Canvas canvas) {
        paint.setColor(backgroundColor);
        canvas.drawRect(seekBarSize * 1.0f / 2 * 1.0f, getMeasuredHeight() - seekBarSize * 1f / 2 * 1f - progressSize * 1f / 2 * 1f,
                getMeasuredWidth() - seekBarSize * 1f / 2 * 1f, getMeasuredHeight() - seekBarSize * 1f / 2 * 1f + progressSize * 1f / 2 * 1f
                , paint);
    }

    private void drawSaturationBar(Canvas canvas) {
        paint.setColor(saturationColor);
        float startY = getMeasuredHeight() - seekBarSize * 1f / 2 * 1f - progressSize * 1f / 2 * 1f;
        float endY = getMeasuredHeight() - seekBarSize * 1f / 2 * 1f + progressSize * 1f / 2 * 1f;
        // maxProgress is the thumb's travel; its integer half is a divisor below, so a travel
        // under 2 px makes the division throw ArithmeticException.
        int maxProgress = getMeasuredWidth() - seekBarSize;
        float startX, endX;
        int progress;
        int scrollX = -getScrollX();
        if (scrollX < maxProgress / 2) {//Move to the left
            // Left of centre, with travel 300 and the thumb at 75 (getScrollX -75), progress is
            // -(75)*100/150 = -50 and the segment runs from 89.5 to the centre at 164.5.
            progress = (-(getScrollX() + maxProgress / 2) * 100 / (maxProgress / 2));
            startX = seekBarSize * 1f / 2 * 1f - getScrollX();
            endX = seekBarSize * 1f / 2 * 1f + maxProgress / 2;
        } else {//Move to the right
            // Right of centre, with the thumb at 225, progress is 75*100/150 = 50 and the segment
            // runs from 164.5 to 239.5.
            progress = ((-getScrollX() - maxProgress / 2) * 100 / (maxProgress / 2));
            startX = seekBarSize * 1f / 2 * 1f + maxProgress / 2;
            endX = startX + Math.abs(-getScrollX() - maxProgress / 2);
        }
        canvas.drawRect(startX,
                startY,
                endX,
                endY
                , paint);

        // Programmatic scrolls outside a drag redraw the bar but neither notify the listener nor
        // change the label.
        if (touching) {
            if (moveListener != null) {
                float saturation = 0;
                // Mode 4 maps progress -100..100 to -1..1, mode 1 to -0.5..0.5, and mode 2 to
                // 0..2.
                switch (seekBarRangeValue) {
                    case 4:
                        saturation = (progress) / 100.0f;
                        break;
                    case 1:
                        saturation = (progress) / 200.0f;
                        break;
                    case 2:
                        // For example, progress -100 gives 0, progress 0 gives 1, and progress 100
                        // gives 2.
                        saturation = (100 + progress) * 2 / 200.0f;
                        break;
                }
                Log.e(TAG, "isTouchImageView saturation--->" + saturation + "---progress--->" + progress + "---maxProgress--->" + maxProgress);
                moveListener.onSaturationChanged(saturation, String.valueOf(progress));
            }
            saturationText.setText(String.valueOf(progress));
        }
    }

    public void setOnImageSaturationBarMoveListener(ImageSaturationBarMoveListener listener) {
        this.moveListener = listener;
    }

    /**
     * onSeekReleased fires on finger up; onSaturationChanged receives the mapped value and the raw
     * progress as text.
     */
    public interface ImageSaturationBarMoveListener {
        void onSeekReleased();

        void onSaturationChanged(float saturation, String degree);
    }

}
