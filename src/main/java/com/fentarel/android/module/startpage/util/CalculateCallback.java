/*
 * Callback that hands back the results of a calculation as a string array.
 */
package com.fentarel.android.module.startpage.util;

public interface CalculateCallback {
    // 计算结果回调
    void onCalculateFinished(String[] result);
}
