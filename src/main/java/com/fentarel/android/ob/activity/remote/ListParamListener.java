package com.fentarel.android.ob.activity.remote;

import java.util.List;

/**
 * Results arrive either as whole lists of strings or integers, or as single items with their ints.
 */
public interface ListParamListener {
    void onCount(int count);

    void onStringList(int resultA, List<String> resultB);
    void onItemText(int itemB, String itemC);
    void onItemAt(int itemB, int itemC, String itemD);
    void onIntegerList(int resultE, List<Integer> resultF);
}
