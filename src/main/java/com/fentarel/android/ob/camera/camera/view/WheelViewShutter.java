/*
 * Presents the camera's shutter speeds as a horizontal row of labels over a ruler image; the user
 * drags the row to choose one. Each label reads as a whole number or as a fraction built from the
 * speed's numerator and denominator. A drag moves scrollOffset and re-selects the label nearest
 * the centre. On release WheelScroller animates that label to the centre and then passes the
 * chosen CameraManager.ShutterSpeed to the listener. selectByValue and setShowingMode position the
 * row from code, and enable and disable switch the selected label's text style.
 */
package com.fentarel.android.ob.camera.camera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.camera.camera.BitmapScaler;
import com.fentarel.android.sdk.camera.CameraManager;

public class WheelViewShutter extends View {

    CameraManager cameraParams = CameraManager.getInstance();

    /**
     * Speeds read once in init; their order sets the label order from left to right.
     */
    CameraManager.ShutterSpeed shutterValues[];

    private OnSelectListener listener;

    private float lastTouchX;

    private WheelScroller scroller = new WheelScroller();

    /**
     * Position in shutterValues and valueLayouts of the label drawn highlighted while the view is
     * enabled.
     */
    private int selectedIndex = 0;
    private int showingIndex = 0;

    /**
     * Pixel shift of the label row. At zero the first label is centred; drags and animations keep
     * it at or below zero.
     */
    private float scrollOffset = 0.0f;

    /**
     * Widths of all labels plus a 20dp gap after each, used only to bound dragging.
     */
    private float totalWidth = 0;

    float density;

    Bitmap rulerBitmap;
    StaticLayout valueLayouts[];

    /**
     * Set after the first onSizeChanged so the ruler bitmap is scaled a single time.
     */
    boolean bitmapScaled = false;
    Paint basePaint;
    TextPaint selectedTextPaint;
    TextPaint unselectedTextPaint;

    /**
     * Grayscale filter (saturation 0) applied to the ruler while the view is disabled.
     */
    Paint disabledPaint;

    public WheelViewShutter(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public WheelViewShutter(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void init(Context context){
        rulerBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_cam_shutter_ruler);
        bitmapScaled =false;
        density = context.getResources().getDisplayMetrics().density;
        basePaint = new Paint();
        basePaint.setColor(getResources().getColor(R.color.colorCamUnselected));
        basePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        basePaint.setTextSize(getResources().getDimension(R.dimen.text_size_6));
        basePaint.setStrokeWidth(density*0.5f);
        unselectedTextPaint = new TextPaint(basePaint);

        // The paint copied into unselectedTextPaint is recoloured and copied again, so the
        // selected and unselected paints share size and stroke and differ in colour.
        basePaint.setColor(getResources().getColor(R.color.colorCamSelected));
        basePaint.setTextSize(getResources().getDimension(R.dimen.text_size_6));
        selectedTextPaint = new TextPaint(basePaint);

        shutterValues = cameraParams.getShutterRange();
        valueLayouts = new StaticLayout[shutterValues.length];
        for(int i = 0; i < shutterValues.length; i++) {
            int numerator = shutterValues[i].numerator;
            int denominator = shutterValues[i].denominator;

            // Text is the numerator alone when the denominator is 1, else "numerator/denominator":
            // 1 and 250 give "1/250", and 2 and 1 give "2".
            StringBuilder builder = new StringBuilder(Integer.toString(numerator));

            if(denominator != 1) {
                builder.append("/");
                builder.append(denominator);

            }

            // selectedIndex is 0 during init, so only the first label is built highlighted; every
            // layout is as wide as its measured text.
            if( i == selectedIndex){
                valueLayouts[i] = new StaticLayout(builder.toString(), selectedTextPaint,
                        (int) Math.ceil(Layout.getDesiredWidth(builder.toString(), selectedTextPaint)),
                        Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
                totalWidth += valueLayouts[i].getWidth() + density * 20;
            } else {
                valueLayouts[i] = new StaticLayout(builder.toString(), unselectedTextPaint,
                        (int) Math.ceil(Layout.getDesiredWidth(builder.toString(), unselectedTextPaint)),
                        Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
                totalWidth += valueLayouts[i].getWidth() + density*20;
            }
        }
        // No listener can be registered yet during construction, so enable only restyles here.
        // disabledPaint is created afterwards, but onDraw needs it only while the view is
        // disabled.
        enable();

        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);
        ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
        disabledPaint = new Paint();
        disabledPaint.setColorFilter(f);
        disabledPaint.setColor(getResources().getColor(R.color.colorCamUnable));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (!bitmapScaled) {
            // Ruler width leaves 5dp on each side; the height is half the view, drawn in its lower
            // half.
            rulerBitmap = BitmapScaler.scale(rulerBitmap, getWidth() - (int) (density * 10), getHeight() / 2);
            bitmapScaled = true;

        }

    }
    @Override
    protected void onDraw(Canvas canvas) {
        if(isEnabled()) {
            canvas.drawBitmap(rulerBitmap, getWidth() / 2 - rulerBitmap.getWidth() / 2, getHeight() / 2, null);
        } else{
            canvas.drawBitmap(rulerBitmap, getWidth() / 2 - rulerBitmap.getWidth() / 2, getHeight() / 2, disabledPaint);
        }

        canvas.save();
        // Moves the origin so the first label's centre lands on the view's centre at offset 0, 3dp
        // down from the top edge.
        canvas.translate(scrollOffset + (getWidth() / 2) - (valueLayouts[0].getWidth() / 2), 3*density);
        for(int i = 0; i < shutterValues.length; i++) {
            valueLayouts[i].draw(canvas);
            // Each label's right edge plus 20dp is where the next one starts, matching the spacing
            // used for selection and animation targets.
            canvas.translate(valueLayouts[i].getWidth() + density*20, 0);
        }
        canvas.restore();


    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While disabled, the view declines the gesture so it can go elsewhere.
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            {
                lastTouchX = event.getX();
                break;
            }
            case MotionEvent.ACTION_MOVE:
            {
                // Adds the finger's movement since the last event to the present shift.
                float scroll = scrollOffset + event.getX() - lastTouchX;

                if(getParent()!=null) {
                    // Stops the parent from intercepting while the row is dragged; cleared on up
                    // and cancel.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // Taken before the limit checks, so movement that a limit rejects is lost, not
                // accumulated.
                lastTouchX = event.getX();
                if (scroll > 0) {
                    break;
                }
                // Example with four 40px labels and 20px gaps: totalWidth is 240, so the limit is
                // -240 + 20 + 40 + 20 = -160. The snap on release then moves to the last label's
                // centred offset of -180.
                if (scroll < -totalWidth + density*20+
                        (valueLayouts[shutterValues.length-1].getWidth() ) +
                        (valueLayouts[0].getWidth() / 2))  {
                    break;
                }
                scrollOffset = scroll;
                float offset = 0;
                for(int i = 0; i < shutterValues.length; i++) {
                    // Selects the first label whose midpoint with the next label's centre lies past
                    // the shift, so the label nearest the centre wins; the last label has no next.
                    // For 30px labels and 20px gaps, label 0 holds while -scrollOffset < 25 and
                    // label 1 while it is < 75.
                    if( i == shutterValues.length - 1 || offset - (valueLayouts[0].getWidth() / 2f) +
                            (valueLayouts[i].getWidth()*1.5f + density*20 + valueLayouts[i+1].getWidth() / 2f) / 2 > -scrollOffset) {
                        setSelected(i);
                        break;
                    }
                    offset += valueLayouts[i].getWidth() + density*20;
                }
                invalidate();
                break;
            }
            case MotionEvent.ACTION_UP:
            {
                // The animation ends by calling the listener, even when the chosen label is
                // already centred.
                scroller.animateTo(selectedIndex);
                showingIndex = selectedIndex;
                if(getParent()!=null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            {
                // Cancel snaps back like a release, and the parent regains interception.
                scroller.animateTo(selectedIndex);
                if(getParent()!=null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                break;
            }
        }
        // Consumes every event while enabled so the later move and up events arrive here.
        return true;
    }

    /**
     * The previous label is always rebuilt plain, but the new one is highlighted only when
     * enabled; while disabled it stays plain until enable(). The assignment comes last because the
     * plain rebuild reads the old index.
     */
    private void setSelected(int i) {
        if (selectedIndex == i) {
            return;
        }
        if(isEnabled()) {

            int numerator = shutterValues[i].numerator;
            int denominator = shutterValues[i].denominator;

            StringBuilder builder = new StringBuilder(Integer.toString(numerator));

            if (denominator != 1) {
                builder.append("/");
                builder.append(denominator);

            }

            valueLayouts[i] = new StaticLayout(builder.toString(), selectedTextPaint,
                    (int) Math.ceil(Layout.getDesiredWidth(builder.toString(), selectedTextPaint)),
                    Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
        }

        int numerator = shutterValues[selectedIndex].numerator;
        int denominator = shutterValues[selectedIndex].denominator;

        StringBuilder builder = new StringBuilder(Integer.toString(numerator));

        if (denominator != 1) {
            builder.append("/");
            builder.append(denominator);

        }
        valueLayouts[selectedIndex] = new StaticLayout(builder.toString(), unselectedTextPaint,
                (int) Math.ceil(Layout.getDesiredWidth(builder.toString(), unselectedTextPaint)),
                Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
        selectedIndex = i;
    }

    public void setListener(OnSelectListener listener) {
        this.listener = listener;
    }


    /**
     * Both parts must match exactly, so 2/500 does not find 1/250. A speed not in the list leaves
     * the row untouched.
     */
    public void selectByValue(int numerator, int denominator){

        for(int i = 0; i < shutterValues.length; i++){
            if(shutterValues[i].numerator == numerator
                    && shutterValues[i].denominator == denominator){

                setShowingMode(i);
                return;
            }
        }
    }

    /**
     * Sets the row position directly and calls no listener when idle; during an animation, jumpTo
     * redirects it and the listener fires on arrival.
     */
    public void setShowingMode(int index){
        scroller.jumpTo(index);
        setSelected(index);
        showingIndex = index;
        postInvalidate();
    }

    public interface OnSelectListener {
        /**
         * Receives the array element itself, not a new ShutterSpeed.
         */
        public void onSelect(CameraManager.ShutterSpeed shutterSpeed);
    }

    /**
     * The label is restyled as plain, and the ruler turns grey on the next draw. The listener is
     * not called.
     */
    public void disable(){
        setEnabled(false);
        int numerator = shutterValues[selectedIndex].numerator;
        int denominator = shutterValues[selectedIndex].denominator;

        StringBuilder builder = new StringBuilder(Integer.toString(numerator));

        if (denominator != 1) {
            builder.append("/");
            builder.append(denominator);
        }
        valueLayouts[selectedIndex] = new StaticLayout(builder.toString(), unselectedTextPaint,
                (int) Math.ceil(Layout.getDesiredWidth(builder.toString(), unselectedTextPaint)),
                Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
        postInvalidate();

    }

    /**
     * Each call reports the current speed to the listener, whether or not the view was already
     * enabled.
     */
    public void enable() {
        setEnabled(true);

        int numerator = shutterValues[selectedIndex].numerator;
        int denominator = shutterValues[selectedIndex].denominator;

        StringBuilder builder = new StringBuilder(Integer.toString(numerator));

        if (denominator != 1) {
            builder.append("/");
            builder.append(denominator);

        }
        // The width is measured from the builder as a CharSequence, which holds the same text as
        // its toString.
        valueLayouts[selectedIndex] = new StaticLayout(builder.toString(), selectedTextPaint,
                (int) Math.ceil(Layout.getDesiredWidth(builder, selectedTextPaint)),
                Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
        if(listener!=null) {
            listener.onSelect(shutterValues[selectedIndex]);
        }
        postInvalidate();
    }

    /**
     * Frame loop posted to the view's own queue. running stops overlapping chains, and
     * targetOffset is the scrollOffset that centres the target label.
     */
    class WheelScroller implements Runnable {

        boolean running = false;

        long lastTime;
        float targetOffset = 0.0f;

        @Override
        public void run() {
            if (!running) {
                return;
            }

            if (scrollOffset != targetOffset) {
                float next;
                // Elapsed milliseconds since the previous frame scale the step, so slower frames
                // take larger steps.
                long delta = System.currentTimeMillis() - lastTime;
                lastTime = System.currentTimeMillis();

                // Ease towards the target; snap onto it once the step would cross it
                if (targetOffset > scrollOffset) {
                    // Example: at -180 heading to -60 after 40ms, the step is 12 + 40·120/600 =
                    // 20, giving -160.
                    next = scrollOffset + 0.3f * delta + (float) delta * (targetOffset - scrollOffset) / 600.0f;
                } else {
                    next = scrollOffset - 0.3f * delta + (float) delta * (targetOffset - scrollOffset) / 600.0f;
                }

                // A zero or negative product means next has reached or crossed the target, so the
                // offset snaps onto it.
                if ((next - targetOffset) * (scrollOffset - targetOffset) <= 0) {
                    scrollOffset = targetOffset;
                } else {
                    scrollOffset = next;
                }
                invalidate();
            }

            // Keeps posting until the target is reached, then notifies the listener once and
            // stops.
            if (scrollOffset != targetOffset) {
                post(this);
            } else {
                if (listener != null) {
                    listener.onSelect(shutterValues[selectedIndex]);
                }
                running = false;
            }
        }

        /**
         * The target is the left edge of label i minus half of label 0 plus half of label i,
         * negated. Example with 40px labels and 20px gaps: for i = 1, 60 - 20 + 20 = 60, so the
         * target is -60.
         */
        public void animateTo(int i) {
            float offset = 0;
            for (int j = 0; j < i; j++) {
                offset += valueLayouts[j].getWidth() + density * 20;
            }
            offset = offset - (valueLayouts[0].getWidth() / 2) + (valueLayouts[i].getWidth() / 2);
            // An active animation just takes the new target with a fresh clock. An idle one is
            // started with its first frame after 50ms.
            if (running) {

                targetOffset = -offset;
                lastTime = System.currentTimeMillis();
            } else {
                running = true;
                targetOffset = -offset;
                lastTime = System.currentTimeMillis();
                postDelayed(this, 1000 / 20);
            }

        }

        /**
         * Same target calculation; when no animation runs, scrollOffset is set at once, with no
         * frames posted and no listener call.
         */
        public void jumpTo(int i) {
            float offset = 0;
            for (int j = 0; j < i; j++) {
                offset += valueLayouts[j].getWidth() + density*20;
            }
            offset = offset - (valueLayouts[0].getWidth() / 2) + (valueLayouts[i].getWidth() / 2);
            if( running){

                targetOffset = -offset;
                lastTime = System.currentTimeMillis();
            } else {
                targetOffset = -offset;
                scrollOffset = targetOffset;
                lastTime = System.currentTimeMillis();
            }



        }

    }

}
