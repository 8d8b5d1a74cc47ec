/*
 * Fence shapes; the GMapAdvance switches handle CIRCLE, the only value.
 */
package fentarel.android.map.efence;

public enum SHAPE {
    CIRCLE
}
