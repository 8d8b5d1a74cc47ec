/*
 * Converts meters to feet; the int version truncates, so 10 m gives 32.
 */
package com.fentarel.android.ob.util;

public class UnitConverter2 {
    public static float metersToFeet(float meters) {
        return meters * 3.28084f;
    }

    public static int metersToFeet(int meters) {
        return (int) (meters * 3.28084f);
    }
}
