/*
 * Callbacks for list-style results: a count, string or integer lists, and single items, each item
 * or list paired with a result code.
 */
package com.fentarel.android.ob.activity.remote;

import java.util.List;

public interface ListParamListener {
    void onCount(int count);

    void onStringList(int resultCode, List<String> list);
    void onItemText(int resultCode, String text);
    void onItemAt(int resultCode, int status, String text);
    void onIntegerList(int resultCode, List<Integer> list);
}
