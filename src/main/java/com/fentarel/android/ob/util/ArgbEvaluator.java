/*
 * Interpolates between two packed 32-bit ARGB colour integers for Android property animations,
 * blending each 8-bit channel on its own.
 */
package com.fentarel.android.ob.util;

import android.animation.TypeEvaluator;

/**
 * This evaluator can be used to perform type interpolation between integer
 * values that represent ARGB colors.
 */
public class ArgbEvaluator implements TypeEvaluator {

    @Override
    public Object evaluate(float fraction, Object startObject, Object endObject) {
        // Both objects must be Integer; each channel is shifted and masked to 0..255, so a
        // negative int such as 0xFF000000 still gives alpha 255.
        int startInt = (Integer) startObject;
        int startA = (startInt >> 24) & 0xff;
        int startR = (startInt >> 16) & 0xff;
        int startG = (startInt >> 8) & 0xff;
        int startB = startInt & 0xff;

        int endInt = (Integer) endObject;
        int endA = (endInt >> 24) & 0xff;
        int endR = (endInt >> 16) & 0xff;
        int endG = (endInt >> 8) & 0xff;
        int endB = endInt & 0xff;

        // Each channel moves linearly and the step is truncated toward zero, e.g. red 0 to 255 at
        // fraction 0.5 gives 0 + (int)127.5 = 127.
        return ((startA + (int)(fraction * (endA - startA))) << 24) |
                ((startR + (int)(fraction * (endR - startR))) << 16) |
                ((startG + (int)(fraction * (endG - startG))) << 8) |
                (startB + (int)(fraction * (endB - startB)));
    }
}
