/*
 * TextView that keeps the raw text it was given and, once attached on KITKAT or later, displays it
 * converted to the user's chosen unit system. The unit choice comes from the "configs" preferences
 * and is read again whenever that key changes, which re-renders the stored text. Styled attributes
 * decide whether to show one decimal place, a unit suffix and a per-second suffix.
 */
package fentarel.android.map.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.widget.TextView;

import java.text.DecimalFormat;

import fentarel.android.map.R;

public class AutoUnitValueTextView extends AppCompatTextView {
    private boolean useMetric;
    private boolean isFloat;
    private boolean showUnit;
    private boolean isVelocity;
    /**
     * Unconverted text last passed to setText. Every re-render starts from this value, so
     * conversions never compound.
     */
    private CharSequence text = "";
    SharedPreferences sharedPreferences;

    public AutoUnitValueTextView(Context context) {
        this(context, null);
    }

    public AutoUnitValueTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoUnitValueTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Field initializers run after the super constructor, so this restores the text that
        // TextView's constructor already passed through setText before text was reset to the empty
        // string.
        text = getText();
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AutoUnitValueTextView);
        isFloat = ta.getBoolean(R.styleable.AutoUnitValueTextView_isFloat, false);
        showUnit = ta.getBoolean(R.styleable.AutoUnitValueTextView_showUnit, false);
        isVelocity = ta.getBoolean(R.styleable.AutoUnitValueTextView_isVelocity, false);
        ta.recycle();
    }

    private SharedPreferences.OnSharedPreferenceChangeListener sharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
            if (s.equals("unite_setting_mode_key")) {
                int radio = sharedPreferences.getInt(s, 0);
                // A stored value of 0, or an absent key, means metric; any other value switches to
                // feet and miles.
                useMetric = radio == 0;
                setText(text);
            }
        }
    };

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        sharedPreferences = getContext().getSharedPreferences("configs", Context.MODE_PRIVATE);
        // Reads the current setting once before listening, since the listener fires only on later
        // changes. SharedPreferences holds listeners weakly, so the field keeps the strong
        // reference.
        sharedPreferenceChangeListener.onSharedPreferenceChanged(sharedPreferences, "unite_setting_mode_key");
        sharedPreferences.registerOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);
        setText(text);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);
    }


    private String handleUnitValue() {
        if(text.equals("N/A")){
            return text+"";
        }
        String textDisplay = text + "";
        // Strips ASCII letters so that a value like "1500m" parses; input that still fails to
        // parse leaves value at 0.
        textDisplay = textDisplay.replaceAll("[A-Za-z]", "");
        textDisplay = String.valueOf(textDisplay);
        float value = 0;
        try {
            value = Float.valueOf(textDisplay);
            if(!useMetric){
                value = mToFt(value);
            }
        } catch (NumberFormatException e) {

        }

        // switch to km / mi once the value reaches one of them
        boolean larger = false;
        if (showUnit) {
            if (useMetric) {
                // For example, "1500" becomes 1.5, which shows as "1.5km" with isFloat; without it
                // the int cast truncates to "1km".
                larger = value >= 1000;
                if (larger) {
                    value /= 1000f;
                }
            } else {
                // 2 * 2640 is 5280 ft, one mile. For example, "2000" in imperial becomes 6561.6
                // ft, then 1.24 mi, which shows as "1.2mi" with isFloat.
                larger = value >= 2 * 2640;
                if(larger){
                    value /= 5280;
                }
            }
        }

        String str = "";
        if (isFloat) {
            str = new DecimalFormat("#.#").format(value);
        } else {
            str = (int) value + "";
        }
        if (showUnit) {
            if (larger) {
                if (useMetric) {
                    str += "km";
                } else {
                    str += "mi";
                }
            }else {
                if (useMetric) {
                    str += "m";
                } else {
                    str += "ft";
                }
            }
            if (isVelocity) {
                str += "/s";
            }
        }
        return str;
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        this.text = text;
        // isAttachedToWindow needs API 19. Before that level, or before the view is attached, the
        // raw text is shown unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && isAttachedToWindow()) {
            super.setText(handleUnitValue(), type);
        } else {
            super.setText(text, type);
        }
    }

    private float mToFt(float meter){
        return meter * 3.2808f;
    }
}
