/*
 * Spinner selection listener with empty bodies, so subclasses override only the selection callback
 * they actually need.
 */
package fentarel.android.map.adapter;

import android.view.View;
import android.widget.AdapterView;

/**
 * Spinner适配器
 */
public abstract class OnItemSelectedListenerAdapter implements AdapterView.OnItemSelectedListener {
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
}
