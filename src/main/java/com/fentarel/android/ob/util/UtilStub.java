/*
 * Declares an empty class with no fields or methods.
 */
package com.fentarel.android.ob.util;

public class UtilStub {
}
