package com.fentarel.android.ob.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fentarel.android.ob.R;

/**
 * A bottom sheet listing male, female and secret; a tap reports the gender code (1 male, 0 female,
 * 2 secret) to the listener.
 */
public class GenderPickerDialog extends Dialog {

    public interface GenderPickerListener {
        void onGenderSelected(int gender);
    }

    private GenderPickerListener listener;

    public GenderPickerDialog(Context context) {
        super(context);
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundColor(Color.WHITE);
        addItem(box, R.string.text_male, 1);
        addItem(box, R.string.text_girls, 0);
        addItem(box, R.string.text_secret, 2);
        setContentView(box);
        if (getWindow() != null) {
            getWindow().setGravity(Gravity.BOTTOM);
        }
    }

    private void addItem(LinearLayout box, int text, final int gender) {
        TextView item = new TextView(getContext());
        int pad = (int) (14 * getContext().getResources().getDisplayMetrics().density);
        item.setPadding(pad, pad, pad, pad);
        item.setGravity(Gravity.CENTER);
        item.setText(text);
        item.setOnClickListener(v -> {
            if (listener != null) {
                listener.onGenderSelected(gender);
            }
        });
        box.addView(item, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    public void setListener(GenderPickerListener listener) {
        this.listener = listener;
    }
}
