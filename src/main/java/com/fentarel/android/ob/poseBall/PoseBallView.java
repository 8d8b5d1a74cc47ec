/*
 * A custom View that draws the pose ball as a stack of BallRenderer layers. Callers push data
 * through the PoseBallDataSetter from getDataSetter. Each setter either writes renderer state
 * directly or animates it over 333 ms with a linear ValueAnimator, whose frames call
 * postInvalidate. onDraw paints the layers back to front. onSizeChanged sizes every layer and
 * computes radius, which the heading placement depends on. setVisibility also starts or stops the
 * shared controller according to connection state.
 */
package com.fentarel.android.ob.poseBall;

import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.fentarel.android.ob.debug.MapDebugFlags;
import com.fentarel.android.ob.util.DeviceConnectMonitor;

public class PoseBallView extends View {
    /**
     * The dataSetter writes each renderer's active flag, vector and offsets, and onDraw reads
     * them, so these fields are the only state shared between input and drawing.
     */
    BallRenderer gradientWedge = new GradientWedgePainter();
    BallRenderer headingMarker = new NorthBall();
    BallRenderer joystickKnob = new ToggleBall();
    BallRenderer attitudeHorizon = new HorizonPainter();
    BallRenderer compassRing = new CrosshairBall();
    BallRenderer dashRing = new DashRingPainter();
    BallRenderer directionPointer = new DirectionPointerPainter();
    BallRenderer crosshair = new EmptyBall();
    /**
     * Keeps the last value for each channel so that repeated identical updates are dropped.
     * Animators are created lazily, one per channel, and are reused by cancelling and retargeting
     * them.
     */
    private PoseBallDataSetter dataSetter = new PoseBallDataSetter() {
        ValueAnimator attitudeAnimator;
        PropertyValuesHolder yawHolder;
        PropertyValuesHolder rollHolder;
        PropertyValuesHolder pitchHolder;
        float yawAngle;
        float rollAngle;
        float pitchAngle;
        ValueAnimator headingAnimator;
        float headingAngle;
        ValueAnimator turnAnimator;
        float turnAngle;
        ValueAnimator joystickAnimator;
        float joystickX;
        float joystickY;
        ValueAnimator joystickAnimatorAlt;
        float joystickAltX;
        float joystickAltY;
        PropertyValuesHolder dxHolder;
        PropertyValuesHolder dyHolder;
        PropertyValuesHolder dxAltHolder;
        PropertyValuesHolder dyAltHolder;
        // Set only by setVisible. When false, setters write the final values straight into the
        // renderers and skip animation.
        boolean animationEnabled = true;
        // Set by setOutOfBounds. It scales both joystick offsets by 0.6 and switches the dash ring
        // to its tighter spacing.
        boolean slowMode = false;
        ValueAnimator modeAnimator;

        @Override
        public void setYawPitchRoll(boolean active, float yaw, float roll, float pitch) {
            attitudeHorizon.setActive(active);
            gradientWedge.setActive(active);
            if(!active) {
                return ;
            }
            if(yawAngle == yaw && rollAngle == roll && pitchAngle == pitch) {
                return ;
            }
            yawAngle = yaw;
            rollAngle = roll;
            pitchAngle = pitch;
            if(!animationEnabled) {
                gradientWedge.setVector(new float[]{yaw});
                attitudeHorizon.setVector(roll, pitch);
                return;
            }

            // On the first animated call, yaw and roll animate up from 0 to their targets.
            if(attitudeAnimator == null) {
                yawHolder = PropertyValuesHolder.ofFloat("yaw", 0.0F, yaw);
                rollHolder = PropertyValuesHolder.ofFloat("roll", 0.0F, roll);
                pitchHolder = PropertyValuesHolder.ofFloat("pitch", pitch);
                attitudeAnimator = ValueAnimator.ofPropertyValuesHolder(new PropertyValuesHolder[]{yawHolder, rollHolder, pitchHolder});
                attitudeAnimator.setDuration(333);
                attitudeAnimator.setInterpolator(new LinearInterpolator());
                attitudeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float fYawValue = (float) animation.getAnimatedValue("yaw");
                        float fRollValue = (float) animation.getAnimatedValue("roll");
                        float fPitchValue = (float) animation.getAnimatedValue("pitch");
                        gradientWedge.setVector(new float[]{fYawValue});
                        attitudeHorizon.setVector(fRollValue, fPitchValue);
                        postInvalidate();
                    }
                });
            } else {
                // Cancelling and then reading the current animated values lets the new animation
                // start from what is on screen, so there is no jump back to the old start.
                attitudeAnimator.cancel();

                float fYawValue = (float)attitudeAnimator.getAnimatedValue("yaw");
                float fRollValue = (float)attitudeAnimator.getAnimatedValue("roll");
                float fPitchValue = (float)attitudeAnimator.getAnimatedValue("pitch");
                // rotate the shorter way around the circle
                if (yawAngle - fYawValue > 180) {
                    fYawValue += 360;
                } else if (yawAngle - fYawValue < -180) {
                    fYawValue -= 360;
                }
                // For example, if 170 is shown and the target is −170, the difference is −340, so
                // the start becomes −190 and the animation covers 20 degrees instead of 340. Roll
                // and pitch are not wrapped this way.
                yawHolder.setFloatValues(fYawValue, yawAngle);
                rollHolder.setFloatValues(fRollValue, rollAngle);
                pitchHolder.setFloatValues(fPitchValue, pitchAngle);
                attitudeAnimator.setValues(yawHolder, rollHolder, pitchHolder);
            }
            attitudeAnimator.start();
        }

        @Override
        public void setHeading(boolean active, float angle) {
            headingMarker.setActive(active);
            if(!active) {
                return ;
            }
            if(headingAngle == angle) {
                return ;
            }
            headingAngle = angle;
            if(!animationEnabled) {
                // The immediate path truncates the offsets to whole pixels, while the animated
                // path keeps fractions.
                int offsetX = (int) (radius * Math.sin(Math.toRadians(angle)));
                int offsetY = (int) (radius * Math.cos(Math.toRadians(angle)));
                headingMarker.setOffsetX(offsetX);
                headingMarker.setOffsetY(offsetY);
                return;
            }
            if(headingAnimator == null) {
                headingAnimator = ValueAnimator.ofFloat(new float[]{0.0F, angle});
                headingAnimator.setDuration(333);
                headingAnimator.setInterpolator(new LinearInterpolator());
                headingAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float value = (float) animation.getAnimatedValue();

                        float offsetX = (float) (radius * Math.sin(Math.toRadians(value)));
                        float offsetY = (float) (radius * Math.cos(Math.toRadians(value)));
                        headingMarker.setOffsetX(offsetX);
                        headingMarker.setOffsetY(offsetY);
                        postInvalidate();
                    }
                });
            } else {
                headingAnimator.cancel();
                float fValue = (float) headingAnimator.getAnimatedValue();
                // rotate the shorter way around the circle
                if (headingAngle - fValue > 180) {
                    fValue += 360;
                } else if (headingAngle - fValue < -180) {
                    fValue -= 360;
                }
                // The new animation starts from the heading currently shown, after the same
                // shorter-way adjustment used for yaw.
                headingAnimator.setFloatValues(fValue, headingAngle);
            }
            headingAnimator.start();
        }

        @Override
        public void setOutOfBounds(boolean outOfBounds) {
            if(slowMode == outOfBounds) {
                return ;
            }
            slowMode = outOfBounds;
            float fBig = dashRing.getRadius() / 3.0F;
            float fSmall = dashRing.getRadius() / 5.0F;
            if(modeAnimator == null) {
                // The first animation runs from the spacing of the opposite mode to that of the
                // new mode.
                modeAnimator = ValueAnimator.ofFloat(new float[]{outOfBounds?fBig:fSmall, outOfBounds?fSmall:fBig});
                modeAnimator.setDuration(333);
                modeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float fValue = (float) animation.getAnimatedValue();
                        dashRing.setVector(new float[]{fValue});
                        postInvalidate();
                    }
                });
            } else {
                modeAnimator.cancel();
                float fValue = (float) modeAnimator.getAnimatedValue();
                // A toggle during an animation continues from the current spacing toward the new
                // mode's value.
                modeAnimator.setFloatValues(fValue, outOfBounds?fSmall:fBig);
            }
            modeAnimator.start();
        }

        @Override
        public void setReference(boolean active, float offsetX, float offsetY) {
            crosshair.setActive(false);
            crosshair.setOffsetX(0.0F);
            crosshair.setOffsetY(0.0F);
        }

        @Override
        public void setRatio(boolean active, float ratio) {
            directionPointer.setActive(active);
            if(!active) {
                return ;
            }
            if(turnAngle == ratio) {
                return ;
            }
            turnAngle = ratio;
            if(!animationEnabled) {
                directionPointer.setVector(new float[]{ratio});
                return;
            }
            if(turnAnimator == null) {
                turnAnimator = ValueAnimator.ofFloat(new float[]{0.0F, ratio});
                turnAnimator.setDuration(333);
                turnAnimator.setInterpolator(new LinearInterpolator());
                turnAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float fValue = (float) animation.getAnimatedValue();
                        directionPointer.setVector(new float[]{fValue});
                        postInvalidate();
                    }
                });
            } else {
                turnAnimator.cancel();
                float fValue = (float) turnAnimator.getAnimatedValue();
                // rotate the shorter way around the circle
                if (turnAngle - fValue > 180) {
                    fValue += 360;
                } else if (turnAngle - fValue < -180) {
                    fValue -= 360;
                }
                turnAnimator.setFloatValues(fValue, turnAngle);
            }
            turnAnimator.start();
        }

        @Override
        public void setVisible(boolean visible) {
            animationEnabled = visible;
        }

        @Override
        public void setFirstOffset(boolean active, float x, float y) {
            joystickKnob.setActive(active);
            if(active) {
                if(slowMode) {
                    x *= 0.6F;
                    y *= 0.6F;
                }
                float distance = (float)Math.sqrt(x * x + y * y);
                float fMax = dashRing.getRadius();
                if(distance > fMax) {
                    x = x * fMax / distance;
                    y = y * fMax / distance;
                }
                // The duplicate check runs after clamping, so two inputs that clamp to the same
                // point produce only one update.
                if(joystickX == x && joystickY == y) {
                    return ;
                }
                joystickX = x;
                joystickY = y;
                if(!animationEnabled) {
                    joystickKnob.setOffsetX(x);
                    joystickKnob.setOffsetY(y);
                    return ;
                } else {
                    if(joystickAnimator == null) {
                        dxHolder = PropertyValuesHolder.ofFloat("dx", 0.0F, x);
                        dyHolder = PropertyValuesHolder.ofFloat("dy", 0.0F, y);
                        joystickAnimator = ValueAnimator.ofPropertyValuesHolder(dxHolder, dyHolder);
                        joystickAnimator.setDuration(333);
                        joystickAnimator.setInterpolator(new LinearInterpolator());
                        joystickAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                float dxValue = (float)animation.getAnimatedValue("dx");
                                float dyValue = (float)animation.getAnimatedValue("dy");
                                joystickKnob.setOffsetX(dxValue);
                                joystickKnob.setOffsetY(dyValue);
                                postInvalidate();
                            }
                        });
                    } else {
                        joystickAnimator.cancel();
                        float dxValue = (float)joystickAnimator.getAnimatedValue("dx");
                        float dyValue = (float)joystickAnimator.getAnimatedValue("dy");
                        dxHolder.setFloatValues(dxValue, x);
                        dyHolder.setFloatValues(dyValue, y);
                        joystickAnimator.setValues(new PropertyValuesHolder[]{dxHolder, dyHolder});
                    }
                }
            } else {
                // An inactive call returns without touching the animator, so the knob keeps its
                // last offsets while hidden.
                return ;
            }
            joystickAnimator.start();
        }

        @Override
        public void commit() {
            postInvalidate();
        }

        @Override
        public void setSecondOffset(boolean active, float x, float y) {
            gradientWedge.setActive(active);
            directionPointer.setActive(active);
            if(!active) {
                return ;
            }
            if(slowMode) {
                x *= 0.6F;
                y *= 0.6F;
            }
            float distance = (float)Math.sqrt(x * x + y * y);
            float fMax = dashRing.getRadius();
            if(distance > fMax) {
                x = x * fMax / distance;
                y = y * fMax / distance;
            }
            if(joystickAltX == x && joystickAltY == y) {
                return ;
            }
            joystickAltX = x;
            joystickAltY = y;
            if(!animationEnabled) {
                gradientWedge.setOffsetX(x);
                gradientWedge.setOffsetY(y);
                directionPointer.setOffsetX(x);
                directionPointer.setOffsetY(y);
                return ;
            } else {
                if (joystickAnimatorAlt == null) {
                    dxAltHolder = PropertyValuesHolder.ofFloat("dx", 0.0F, x);
                    dyAltHolder = PropertyValuesHolder.ofFloat("dy", 0.0F, y);
                    joystickAnimatorAlt = ValueAnimator.ofPropertyValuesHolder(dxAltHolder, dyAltHolder);
                    joystickAnimatorAlt.setDuration(333);
                    joystickAnimatorAlt.setInterpolator(new LinearInterpolator());
                    joystickAnimatorAlt.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            float dxValue = (float) animation.getAnimatedValue("dx");
                            float dyValue = (float) animation.getAnimatedValue("dy");
                            gradientWedge.setOffsetX(dxValue);
                            gradientWedge.setOffsetY(dyValue);
                            directionPointer.setOffsetX(dxValue);
                            directionPointer.setOffsetY(dyValue);
                            postInvalidate();
                        }
                    });
                } else {
                    joystickAnimatorAlt.cancel();
                    float dxValue = (float) joystickAnimatorAlt.getAnimatedValue("dx");
                    float dyValue = (float) joystickAnimatorAlt.getAnimatedValue("dy");
                    dxAltHolder.setFloatValues(dxValue, x);
                    dyAltHolder.setFloatValues(dyValue, y);
                    joystickAnimatorAlt.setValues(dxAltHolder, dyAltHolder);
                }
                joystickAnimatorAlt.start();
            }
        }

        // The cast holds because joystickKnob is constructed as a ToggleBall in its field
        // initializer.
        @Override
        public void setTracking(boolean track) {
            ((ToggleBall)joystickKnob).setSelected(track);
        }
    };
    /**
     * Zero until the first onSizeChanged, so heading offsets computed before layout place the
     * marker at the centre.
     */
    int radius;
    int centerX;
    int centerY;

    public PoseBallView(Context context) {
        this(context, null);
    }

    public PoseBallView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PoseBallView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
    }

    public PoseBallDataSetter getDataSetter() {
        return dataSetter;
    }

    int getRadius() {
        return radius;
    }

    /**
     * The marker sizes come from the shorter side. For 600×800, tmp is 600: heading marker 60×60,
     * knob 60×60, wedge 60×80, pointer 42×60 and crosshair 60×60.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        centerX = w / 2;
        centerY = h / 2;
        int tmp = Math.min(w, h);
        headingMarker.setSize(tmp / 10, tmp / 10);
        joystickKnob.setSize(tmp / 10, tmp / 10);
        gradientWedge.setSize(tmp / 10, tmp * 4 / 30);
        directionPointer.setSize((int)(tmp * 0.7F / 10.0F), tmp / 10);
        crosshair.setSize(tmp / 10, tmp / 10);
        tmp = (int) Math.min(headingMarker.getHalfDiagonal(), gradientWedge.getHalfDiagonal());
        tmp = (int) Math.min(tmp, crosshair.getHalfDiagonal());
        tmp = (int) Math.min(tmp, directionPointer.getHalfDiagonal());
        // The disc radius is half the shorter side minus the smallest getHalfDiagonal among the
        // four markers, leaving that margin at the edge. The full-disc layers are then sized to
        // twice this radius.
        radius = Math.min(w, h) / 2 - tmp;
        attitudeHorizon.setSize(radius * 2, radius * 2);
        compassRing.setSize(radius * 2, radius * 2);
        dashRing.setSize(radius * 2, radius * 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawn back to front: horizon, dashes and compass ring first, then knob, wedge,
        // direction pointer and heading marker on top.
        attitudeHorizon.draw(canvas);
        dashRing.draw(canvas);
        compassRing.draw(canvas);
        joystickKnob.draw(canvas);
        gradientWedge.draw(canvas);
        directionPointer.draw(canvas);
        headingMarker.draw(canvas);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        boolean visible = (visibility == View.VISIBLE);
        PoseBallController controller = PoseBallManager.getController();
        if(controller != null) {
            if(visible) {
                DeviceConnectMonitor connectMonitor = DeviceConnectMonitor.getInstance();
                if (connectMonitor.getSecondaryConnected() && (MapDebugFlags.debugEnabled || connectMonitor.getConnected())) {
                    controller.start();
                }
            } else {
                controller.stop();
            }
        }
    }
}
