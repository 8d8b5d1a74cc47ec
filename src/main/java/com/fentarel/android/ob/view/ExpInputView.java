/*
 * An AppCompatEditText that can show a ratio as text with two decimals.
 */
package com.fentarel.android.ob.view;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

import java.util.Locale;

public class ExpInputView extends AppCompatEditText {
    public ExpInputView(Context context) {
        this(context, null);
    }

    public ExpInputView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExpInputView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setTextRatio(double ratio) {
        // Formats with the device's default locale, so 0.5 shows as 0.50, or as 0,50 where the
        // locale uses a decimal comma.
        setText(String.format(Locale.getDefault(), "%.2f", ratio));
    }
}
