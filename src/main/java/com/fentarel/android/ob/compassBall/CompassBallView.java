/*
 * Custom view that draws the compass ball as two layers, a ring and an N indicator, and owns the
 * data setter through which the dispatcher feeds it. Size changes lay out both layers from the
 * shorter side. The setter turns heading offset, attitude and aimed state into indicator position,
 * yaw and scale. Attitude and offset animate over 333 ms when locked and apply at once otherwise,
 * while aimed state always animates the scale. setVisibility starts or stops whichever control
 * CompassBallBinder bound last, and every touch is consumed and forwarded to an optional listener.
 */
package com.fentarel.android.ob.compassBall;

import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.fentarel.android.ob.util.DeviceConnectMonitor;

public class CompassBallView extends View {
    CompassBallLayer cNIndicator = new CompassNIndicator();
    CompassBallLayer cCircleScale = new CompassCircleScale();
    int centerX;
    int centerY;
    int radius;
    private OnCompassBallTouchListener touchListener;

    public CompassBallView(Context context) {
        this(context, null);
    }

    public CompassBallView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CompassBallView(Context context, AttributeSet attrs, int defStyle) {
        // Contexts are attached before any onSizeChanged, which needs them to decode bitmaps.
        super(context, attrs, defStyle);
        initialize();
        cCircleScale.attachContext(context);
        cNIndicator.attachContext(context);
    }

    public CompassBallDataSetter getDataSetter() {
        return dataSetter;
    }

    public int getRadius() {
        return radius;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        centerX = w / 2;
        centerY = h / 2;
        // The indicator box is a tenth of the shorter side, and the ring radius leaves room for
        // its half diagonal plus 30 px. For 600 by 800 this gives a 60 px box, half diagonal 42,
        // radius 300 - 42 - 30 = 228 and a ring 456 px wide.
        cNIndicator.setSize(Math.min(w, h) / 10, Math.min(w, h) / 10);
        int indicatorSize = (int) cNIndicator.getHalfDiagonal();
        radius = Math.min(w, h) / 2 - indicatorSize - 30;
        cCircleScale.setSize(radius * 2, radius * 2);
    }

    private void initialize() {

    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The ring draws first, so the indicator appears over it.
        cCircleScale.draw(canvas);
        cNIndicator.draw(canvas);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        boolean isVisible = visibility == View.VISIBLE;
        // The control comes from the static binder field, not from this view, and is null before
        // any bind.
        CompassBallControl control = CompassBallBinder.current();
        if(control != null) {
            if(isVisible) {
                // Being visible is not enough; dispatch restarts only while the secondary device
                // is connected.
                if(DeviceConnectMonitor.getInstance().getSecondaryConnected())
                    control.onStart();
            } else {
                control.stopDispatch();
            }
        }
    }

    public CompassBallLayer getcNIndicator() {
        return cNIndicator;
    }

    public CompassBallLayer getcCircleScale() {
        return cCircleScale;
    }

    /**
     * These setters are called on the dispatcher's worker thread, so redraws go through
     * postInvalidate and the animators run on that thread's looper.
     */
    private CompassBallDataSetter dataSetter = new CompassBallDataSetter() {
        PropertyValuesHolder yawHolder;
        PropertyValuesHolder rollHolder;
        PropertyValuesHolder pitchHolder;
        float yaw;
        float roll;
        float pitch;
        float offsetAngle;

        // When false, values are applied directly without animation; CompassBallBinder sets it
        // false through setShowOnScreen.
        boolean locked = true;
        private boolean aimed = false;

        @Override
        public void setYawShown(boolean shown) {
            cNIndicator.setEnabled(shown);
        }

        ValueAnimator attitudeAnimator;

        @Override
        public void setAttitudeAngles(boolean show, float yaw, float roll, float pitch) {
            cNIndicator.setVisible(show);
            if(!show) return;
            // Repeated identical attitudes do not restart the animation.
            if(this.yaw == yaw && this.roll == roll && this.pitch == pitch) return;
            this.yaw = yaw;
            this.roll = roll;
            this.pitch = pitch;
            if(!locked) {
                // Only yaw reaches the indicator; roll and pitch are kept for change detection and
                // animation.
                cNIndicator.setValues(yaw);
                return;
            }
            if(attitudeAnimator == null) {
                // The first animation runs from 0 to the target values.
                yawHolder = PropertyValuesHolder.ofFloat("yaw", 0f, yaw);
                rollHolder = PropertyValuesHolder.ofFloat("roll", 0f, roll);
                pitchHolder = PropertyValuesHolder.ofFloat("pitch", pitch);
                attitudeAnimator = ValueAnimator.ofPropertyValuesHolder(yawHolder, rollHolder, pitchHolder);
                attitudeAnimator.setDuration(333);
                attitudeAnimator.setInterpolator(new LinearInterpolator());
                attitudeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float yaw = (float) animation.getAnimatedValue("yaw");
                        float roll = (float) animation.getAnimatedValue("roll");
                        float pitch = (float) animation.getAnimatedValue("pitch");
                        cNIndicator.setValues(yaw);
                        postInvalidate();
                    }
                });
            } else {
                // Cancel, then read the value already reached, so the new run continues from where
                // the indicator is now.
                attitudeAnimator.cancel();
                float oyaw = (float) attitudeAnimator.getAnimatedValue("yaw");
                float oroll = (float) attitudeAnimator.getAnimatedValue("roll");
                float opitch = (float) attitudeAnimator.getAnimatedValue("pitch");
                // take the shorter way round the circle
                if(yaw - oyaw > 180) {
                    oyaw += 360;
                } else if(yaw - oyaw < -180) {
                    // From 350 to 10, 10 - 350 = -340, so the start becomes -10 and the sweep is
                    // 20 degrees, not 340.
                    oyaw -= 360;
                }
                yawHolder.setFloatValues(oyaw, yaw);
                rollHolder.setFloatValues(oroll, roll);
                pitchHolder.setFloatValues(opitch, pitch);
                attitudeAnimator.setValues(yawHolder, rollHolder, pitchHolder);
            }
            attitudeAnimator.start();
        }

        ValueAnimator offsetAnimator;

        @Override
        public void setOffsetAngle(boolean show, float offset) {
            cNIndicator.setVisible(show);
            cCircleScale.setVisible(show);
            if(!show) return;
            if(offsetAngle == offset) return;
            offsetAngle = offset;
            if(!locked) {
                // Unlocked, the indicator is placed at angle 0: x = 0 and y = radius, which puts
                // it radius pixels above the center once the layer negates y.
                float centerX = (float) (radius * Math.sin(Math.toRadians(0)));
                float centerY = (float) (radius * Math.cos(Math.toRadians(0)));
                cNIndicator.setOffsetX((int) centerX);
                cNIndicator.setOffsetY((int) centerY);
                return;
            }
            if(offsetAnimator == null) {
                offsetAnimator = ValueAnimator.ofFloat(0, offsetAngle);
                offsetAnimator.setDuration(333);
                offsetAnimator.setInterpolator(new LinearInterpolator());
                offsetAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float angle = (float) animation.getAnimatedValue();
                        // 0 degrees is straight up and angles grow clockwise: at 90 the indicator
                        // sits radius pixels right of center.
                        float offsetX = (float) (radius * Math.sin(Math.toRadians(angle)));
                        float offsetY = (float) (radius * Math.cos(Math.toRadians(angle)));
                        cNIndicator.setOffsetX(offsetX);
                        cNIndicator.setOffsetY(offsetY);
                        postInvalidate();
                    }
                });
            } else {
                offsetAnimator.cancel();
                float oldOffset = (float) offsetAnimator.getAnimatedValue();
                // This applies the same shortest-way rule as the yaw animation.
                if(offsetAngle - oldOffset > 180) {
                    oldOffset += 360;
                } else if(offsetAngle - oldOffset < -180) {
                    oldOffset -= 360;
                }
                offsetAnimator.setFloatValues(oldOffset, offsetAngle);
            }
            offsetAnimator.start();
        }

        @Override
        public void invalidateView() {
            postInvalidate();
        }

        @Override
        public void setAimed(boolean pAimed) {
            // Only a change of state animates.
            if(aimed == pAimed) return;
            aimed = pAimed;
            // Scale moves between a fifth and a third of the ring radius, and aimed shrinks it:
            // with radius 228 it goes from 76 to 45.6.
            float minRadius = cCircleScale.getRadius() / 5;
            float maxRadius = cCircleScale.getRadius() / 3;
            if(scaleAnimator == null) {
                // The first run starts at the opposite end; later runs continue from the current
                // scale.
                scaleAnimator = ValueAnimator.ofFloat(pAimed ? maxRadius : minRadius, pAimed ? minRadius : maxRadius);
                scaleAnimator.setDuration(333);
                scaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float scale = (float) animation.getAnimatedValue();
                        cNIndicator.scale = scale;
                        postInvalidate();
                    }
                });
            } else {
                scaleAnimator.cancel();
                float scale = (float) scaleAnimator.getAnimatedValue();
                scaleAnimator.setFloatValues(scale, pAimed ? minRadius : maxRadius);
            }
            scaleAnimator.start();
        }

        @Override
        public void setHeadingAngle(boolean show, float angle) {
        }

        ValueAnimator scaleAnimator;

        @Override
        public void setRollShown(boolean show) {
        }

        @Override
        public void setAimAngles(boolean show, float x, float y) {
        }

        @Override
        public void setPointAngles(boolean show, float x, float y) {
        }

        @Override
        public void setOwnAngles(boolean show, float x, float y) {
        }

        @Override
        public void setLocked(boolean enabled) {
            this.locked = enabled;
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (touchListener != null) {
            touchListener.onTouch(event);
        }
        // Always returns true, so this view consumes every touch whether or not a listener is set.
        return true;
    }

    public void setOnCompassBallTouchListener(OnCompassBallTouchListener pTouchListener) {
        touchListener = pTouchListener;
    }

    public interface OnCompassBallTouchListener
    {
        void onTouch(MotionEvent event );
    }
}
