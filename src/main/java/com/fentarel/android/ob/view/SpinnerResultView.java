package com.fentarel.android.ob.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The closed state of a drop-down: the chosen value and an arrow that points down or up.
 */
public class SpinnerResultView extends LinearLayout {

    private final TextView textView;
    private final ImageView imageView;

    public SpinnerResultView(Context context) {
        this(context, null);
    }

    public SpinnerResultView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        textView = new TextView(context);
        imageView = new ImageView(context);
        addView(textView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(imageView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }

    public CharSequence getText() {
        return textView.getText();
    }

    public void setImgResource(int resId) {
        imageView.setImageResource(resId);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        textView.setEnabled(enabled);
        imageView.setEnabled(enabled);
    }
}
