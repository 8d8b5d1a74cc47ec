/*
 * Wraps a SeekBar, plus name, minimum, maximum and current-value labels, in a FrameLayout set up
 * from XML attributes. The bar itself runs from 0 to range. Every value shown or reported is that
 * progress plus minValue, and setProgressByResponse subtracts minValue on the way in. The labels
 * follow every progress change, while the listener hears only when the user lets go of the thumb.
 */
package com.fentarel.android.ob.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fentarel.android.ob.R;

public class ExpSeekView extends FrameLayout {
    private TextView nameView, currentValueView;
    private TextView minValueView, maxValueView;
    private SeekBar seekBar;
    private String title;
    /**
     * range is the bar's maximum progress and initialProgress its starting progress, both counted
     * before minValue is added.
     */
    private int range, initialProgress;
    private int minValue;
    private OnExpSeekBarChangeListener listener;

    public ExpSeekView(Context context) {
        this(context, null);
    }

    public ExpSeekView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExpSeekView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.include_exp_seek_view, this);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ExpSeekView);
        int count = typedArray.getIndexCount();
        for (int i = 0; i < count; i++) {
            int attr = typedArray.getIndex(i);
            // The case numbers are positions within R.styleable.ExpSeekView; attributes not set in
            // XML leave the numbers at 0 and title null.
            switch (attr) {
                case 0:
                    range = typedArray.getInteger(attr, 0);
                    break;
                case 1:
                    initialProgress = typedArray.getInteger(attr, 0);
                    break;
                case 2:
                    minValue = typedArray.getInteger(attr, 0);
                    break;
                case 3:
                    title = typedArray.getString(attr);
                    break;
                default:
                    break;
            }
        }
        typedArray.recycle();
        nameView = this.findViewById(R.id.tv_seekBar_name);
        currentValueView = this.findViewById(R.id.tv_seekBar_current_value);
        minValueView = this.findViewById(R.id.tv_seekBar_min_value);
        maxValueView = this.findViewById(R.id.tv_seekBar_max_value);
        seekBar = this.findViewById(R.id.sb_seekBar);
        nameView.setText(title);
        minValueView.setText(String.valueOf(minValue));
        // Example: range 100 with minValue 10 labels the ends 10 and 110.
        maxValueView.setText(String.valueOf(range + minValue));
        currentValueView.setText(String.valueOf(initialProgress + minValue));
        seekBar.setMax(range);
        seekBar.setProgress(initialProgress);
        seekBar.setOnSeekBarChangeListener(new SeekBarListener());
    }

    /**
     * Takes a value in displayed units: with minValue 10, a value of 35 sets progress 25. Values
     * below minValue are ignored, and the listener is not called, since it fires only from
     * onStopTrackingTouch.
     */
    public void setProgressByResponse(int progress) {
        if (progress < minValue) {
            return;
        }
        if (seekBar != null) {
            seekBar.setProgress(progress - minValue);
        }
    }

    public void setOnExpSeekBarChangeListener(OnExpSeekBarChangeListener listener) {
        this.listener = listener;
    }

    public interface OnExpSeekBarChangeListener {
        void onProgressChosen(int value);
    }

    private class SeekBarListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Runs for user drags and for setProgress calls alike, keeping the label in step with
            // the bar.
            currentValueView.setText(String.valueOf(progress + minValue));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (listener != null) {
                listener.onProgressChosen(seekBar.getProgress() + minValue);
            }
        }
    }
}
