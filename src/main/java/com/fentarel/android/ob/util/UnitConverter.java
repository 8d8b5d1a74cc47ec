/*
 * Small numeric helpers: half-up rounding to two decimals, rounding up to an int, and metre-foot
 * conversion at 3.28084 feet per metre.
 */
package com.fentarel.android.ob.util;

import java.math.BigDecimal;

public class UnitConverter {
    public static double roundToTwoDecimals(double value) {
        return new BigDecimal(value).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    public static int ceilToInt(float value) {
        return (int)Math.ceil(value);
    }

    public static float metersToFeet(float meters) {
        return meters * 3.28084f;
    }

    public static float feetToMeters(float feet) {
        return feet / 3.28084f;
    }
}
