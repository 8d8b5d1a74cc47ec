/*
 * Lets the user drag a rectangle, scales it to main video stream coordinates and passes it to a
 * BoxListener, then shows a tracked box with corner brackets and a round start button. Touch down
 * enters selection mode, and each move redraws a teal rectangle. On lift the box is sent, and 300
 * ms later the view switches to corner mode with drawing paused. In corner mode, updateBox
 * supplies the box and status that onDraw renders, and taps on the drawn button reach the listener
 * as onButtonClick. The idle flag gates all drawing.
 */
package com.fentarel.android.ob.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.fentarel.android.ob.event.DroneState;
import com.fentarel.android.ob.product.ProductManager;
import com.fentarel.android.sdk.SdkLog;
import com.fentarel.android.sdk.camera.CameraManager;

/**
 * Lets the user drag a selection box and draws the tracked target box with a start button.
 */

public class RectView extends View {

    private final String TAG = "RectView";
    private static final int COLOR_TEAL = Color.rgb(0, 255, 168);
    private static final int COLOR_ORANGE = Color.rgb(255, 135, 34);
    private static final int COLOR_RED = Color.rgb(255, 0, 48);
    private static final int COLOR_TEAL_TRANSLUCENT = Color.argb(90, 0, 255, 168);
    private static final int COLOR_GRAY_TRANSLUCENT = Color.argb(127, 204, 204, 204);
    private static final int COLOR_RED_TRANSLUCENT = Color.argb(80, 255, 0, 48);

    private Paint paint;
    private Path path;
    private RectF rect;

    /**
     * Edges of the corner-mode box in view pixels, written only by updateBox and cleared by
     * resetBox.
     */
    private float boxLeft = 0;
    private float boxTop = 0;
    private float boxRight = 0;
    private float boxBottom = 0;
    /**
     * Touch-down point and latest finger point of the current drag; they can lie in any corner
     * order and are sorted where used.
     */
    private float downX = 0, downY = 0;
    private float currentX = 0, currentY = 0;
    /**
     * Center of the start button as last drawn; both values at 0 mean it was never placed, which
     * turns off hit testing.
     */
    private float buttonX = 0, buttonY = 0;
    private int buttonRadius = 66;
    private int labelTextSize = 35;
    private int buttonGap = 20;
    private String buttonLabel = "Start";
    /**
     * When false, a touch on the button falls through to the drag logic and starts a new
     * selection.
     */
    private boolean startEnabled = true;
    /**
     * True only while the last corner-mode draw painted the button, so a hidden button cannot be
     * tapped.
     */
    private boolean buttonDrawn = false;
    private boolean tracking = false;
    private int cornerLength = 0;
    private int strokeWidth = 8;
    /**
     * When true, onDraw paints nothing. A drag clears it; it is set again 300 ms after lift, by
     * reset, or by an all-zero updateBox.
     */
    private boolean idle = true;
    /**
     * False during a drag and true once the delayed runnable after lift has run; updateBox does
     * nothing while it is false.
     */
    private boolean cornerMode = false;

    public RectView(Context context) {
        this(context, null);
    }

    public RectView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private int fillColor = COLOR_TEAL_TRANSLUCENT, strokeColor = COLOR_TEAL;
    /**
     * Picks colors in updateColors: 0 gives red, 1 an orange outline, and anything else, including
     * the default 2, a teal outline.
     */
    private int status = 2;

    public RectView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    /**
     * Refreshed from DroneState on each updateBox; 1 selects the teal fill and, when feature 304
     * is supported, allows the start button.
     */
    private int mode = 0;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A fresh paint, path and rect are built on each visible draw, so no path segments or
        // paint settings carry over between frames.
        if (!idle) {
            updateColors();
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            path = new Path();
            rect = new RectF();
            if (cornerMode) {
                drawCornerBox(canvas);
            } else {
                drawSelectionRect(canvas);
            }
        }
    }

    private void drawSelectionRect(Canvas canvas) {
        // When the two points differ on both axes, the branches sort the corners; dragging from
        // (300, 100) to (100, 250) gives left 100, top 100, right 300, bottom 250.
        if (downX > currentX && downY < currentY) {
            rect.set(currentX, downY, downX, currentY);
        } else if (downX > currentX && downY > currentY) {
            rect.set(currentX, currentY, downX, downY);
        } else if (downX < currentX && downY > currentY) {
            rect.set(downX, currentY, currentX, downY);
        } else {
            rect.set(downX, downY, currentX, currentY);
        }

        // The rectangle appears only once the drag spans more than 10 pixels both ways, and it
        // uses fixed teal colors, not the status colors.
        if (Math.abs(downX - currentX) > 10 && Math.abs(downY - currentY) > 10) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            paint.setColor(COLOR_TEAL);
            canvas.drawRect(rect, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(COLOR_TEAL_TRANSLUCENT);
            canvas.drawRect(rect, paint);
        }
    }

    private void drawCornerBox(Canvas canvas) {
        // Bracket length is a third of the shorter side, capped at 100 pixels, so a 600 by 240 box
        // gets 80-pixel brackets.
        float width = Math.abs(boxRight - boxLeft);
        float height = Math.abs(boxBottom - boxTop);
        if (width > height) {
            cornerLength = (int) (height / 3);
        } else {
            cornerLength = (int) (width / 3);
        }
        if (cornerLength > 100) {
            cornerLength = 100;
        }

        rect.set(boxLeft, boxTop, boxRight, boxBottom);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fillColor);
        canvas.drawRect(rect, paint);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(strokeColor);
        // Brackets are drawn only at the top-left and bottom-right corners.
        path.moveTo(boxLeft, boxTop + cornerLength);
        path.lineTo(boxLeft, boxTop);
        path.lineTo(boxLeft + cornerLength, boxTop);
        canvas.drawPath(path, paint);

        path.moveTo(boxRight - cornerLength, boxBottom);
        path.lineTo(boxRight, boxBottom);
        path.lineTo(boxRight, boxBottom - cornerLength);
        canvas.drawPath(path, paint);

        // The button is hidden while tracking. When feature 304 is supported it shows only in mode
        // 1; otherwise it shows whenever the view is not tracking.
        if (!tracking) {
            if (ProductManager.getInstance().isFeatureSupported(304)) {
                if (mode == 1) {
                    drawStartButton(canvas);
                } else {
                    buttonDrawn = false;
                }
            } else {
                drawStartButton(canvas);
            }
        } else {
            buttonDrawn = false;
        }
    }

    private void drawStartButton(Canvas canvas) {
        // The button sits right of the box, aligned to its top. With boxRight 900, radius 66, gap
        // 20 and width 1000, 900 + 132 + 20 = 1052 exceeds 1000, so x moves to boxLeft - 86. A box
        // top above the view aligns the button with the box bottom instead.
        buttonX = boxRight + buttonRadius + buttonGap;
        buttonY = boxTop + buttonRadius;
        if (boxRight + 2 * buttonRadius + buttonGap > getWidth()) {
            buttonX = boxLeft - buttonRadius - buttonGap;
        }
        if (boxTop < 0) {
            buttonY = boxBottom - buttonRadius;
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(COLOR_TEAL);
        canvas.drawCircle(buttonX, buttonY, buttonRadius, paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(labelTextSize);
        paint.setFakeBoldText(true);
        float labelWidth = paint.measureText(buttonLabel);
        float labelHeight = Math.abs(paint.ascent());
        // The label is centered horizontally by its measured width and vertically by half the font
        // ascent.
        canvas.drawText(buttonLabel, buttonX - labelWidth / 2, buttonY + labelHeight / 2, paint);
        buttonDrawn = true;
    }

    private void updateColors() {
        if (status == 0) {
            fillColor = COLOR_RED_TRANSLUCENT;
            strokeColor = COLOR_RED;
        } else if (status == 1) {
            if (mode == 1) {
                fillColor = COLOR_TEAL_TRANSLUCENT;
            } else {
                fillColor = COLOR_GRAY_TRANSLUCENT;
            }
            strokeColor = COLOR_ORANGE;
        } else {
            if (mode == 1) {
                fillColor = COLOR_TEAL_TRANSLUCENT;
            } else {
                fillColor = COLOR_GRAY_TRANSLUCENT;
            }
            strokeColor = COLOR_TEAL;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Button hits are checked first and consumed entirely, so a press on the button never
        // starts a new selection.
        if (buttonDrawn && startEnabled) {
            boolean isMatchBtn = isTouchOnButton(event);
            if (isMatchBtn) {
                return true;
            }
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Cancels a pending switch to corner mode from an earlier lift, so it cannot take
                // effect in the middle of this drag.
                handler.removeCallbacksAndMessages(null);
                cornerMode = false;
                idle = false;
                downX = event.getX();
                downY = event.getY();
                currentX = event.getX();
                currentY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                currentX = event.getX();
                currentY = event.getY();
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                // The box is sent at once; the 300 ms delay only changes drawing, which stays off
                // until updateBox brings a nonzero box.
                sendBoxData();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        idle = true;
                        cornerMode = true;
                        invalidate();
                    }
                }, 300);
                break;
        }
        // Every event is consumed, so the view keeps receiving the rest of the gesture.
        return true;
    }

    private boolean isTouchOnButton(MotionEvent event) {
        // The hit test uses the square around the circle, so points just outside the circle near
        // its corners still count.
        if (buttonX == 0 && buttonY == 0) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        if (x >= buttonX - buttonRadius && x <= buttonX + buttonRadius &&
                y >= buttonY - buttonRadius && y <= buttonY + buttonRadius) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    buttonPressed = true;
                    break;
                case MotionEvent.ACTION_UP:
                    // The click fires on an up inside the button that follows a down inside it.
                    if (buttonPressed && boxListener != null) {
                        boxListener.onButtonClick();
                    }
                    buttonPressed = false;
                    break;
            }
            return true;
        }
        return false;
    }

    private void sendBoxData() {
        float x = 0, y = 0;
        // Uses the same corner sorting as drawSelectionRect to find the top-left point; width and
        // height are absolute differences.
        if (downX > currentX && downY < currentY) {
            x = currentX;
            y = downY;
        } else if (downX > currentX && downY > currentY) {
            x = currentX;
            y = currentY;
        } else if (downX < currentX && downY > currentY) {
            x = downX;
            y = currentY;
        } else {
            x = downX;
            y = downY;
        }
        float w = Math.abs(downX - currentX);
        float h = Math.abs(downY - currentY);

        // Screen values are scaled to video values (the main stream size over the view size) and
        // truncated, for example x 100 at scale 1.5 gives 150. A zero scale sends nothing.
        CameraManager.Size videoSize = CameraManager.getInstance().getMainSize();
        float scaleX = videoSize.width / (float) getWidth();
        float scaleY = videoSize.height / (float) getHeight();
        if (scaleX == 0 || scaleY == 0) return;
        int trackX = (int) (x * scaleX);
        int trackY = (int) (y * scaleY);
        int trackW = (int) (w * scaleX);
        int trackH = (int) (h * scaleY);
        SdkLog.info(TAG, "=============send data============\n屏幕坐标: x:" + x + " y:" + y + " width:" + w + " height:" + h +
                "\n缩放比例: scaleX=" + scaleX + " scaleY=" + scaleY +
                "\n视频坐标: trackX:" + trackX + " trackY:" + trackY + " trackW:" + trackW + " trackH:" + trackH);
        if (boxListener != null) {
            // The listener receives left, top, right and bottom in video pixels; right and bottom
            // are the top-left corner plus the scaled size.
            boxListener.onBoxChanged(trackX, trackY, trackX + trackW, trackY + trackH);
        }
    }


    /**
     * Created without a looper argument, so it posts to the thread that built the view.
     */
    private Handler handler = new Handler();
    private boolean buttonPressed = false;
    private Context context;

    public boolean isTracking() {
        return tracking;
    }

    public void setTracking(boolean tracking) {
        this.tracking = tracking;
    }

    public void setStartBtnEnable(boolean enable) {
        startEnabled = enable;
    }

    /**
     * Updates the tracked box while in corner mode; an all-zero box hides it.
     */
    public void updateBox(int x, int y, int w, int h, int status) {
        // Boxes that arrive during a drag, or before the first lift, are dropped. The third and
        // fourth arguments are stored as right and bottom edges.
        if (!cornerMode) {
            return;
        }
        // Coordinates that sum to zero, such as (0, 0, 0, 0), hide the box.
        if ((x + y + w + h) == 0) {
            idle = true;
        } else {
            idle = false;
        }
        boxLeft = x;
        boxTop = y;
        boxRight = w;
        boxBottom = h;
        this.status = status;
        mode = DroneState.getInstance().getMode();
        invalidate();
    }

    private void resetBox() {
        boxLeft = 0;
        boxTop = 0;
        boxRight = 0;
        boxBottom = 0;
        cornerLength = 0;
        status = 2;
    }

    /**
     * cornerMode keeps its value, so later updateBox calls still show boxes.
     */
    public void reset() {
        resetBox();
        idle = true;
        invalidate();
    }

    private BoxListener boxListener;

    public void setOnBoxStateListener(BoxListener l) {
        this.boxListener = l;
    }

    public interface BoxListener {

        void onButtonClick();

        void onBoxChanged(int left, int top, int right, int bottom);
    }
}
