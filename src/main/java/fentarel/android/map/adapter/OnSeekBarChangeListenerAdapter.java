/*
 * SeekBar listener with empty bodies, so a subclass can override only progress changes or only the
 * start or stop of tracking.
 */
package fentarel.android.map.adapter;

import android.widget.SeekBar;

/**
 * seekbar适配器
 */
public abstract class OnSeekBarChangeListenerAdapter implements SeekBar.OnSeekBarChangeListener {

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
