/*
 * Declares a class with no fields or methods, so it holds no state.
 */
package com.fentarel.android.ob.util;

public class PlaceholderUtils {
}
