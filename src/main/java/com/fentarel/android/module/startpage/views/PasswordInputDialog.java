package com.fentarel.android.module.startpage.views;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fentarel.android.ob.R;

/**
 * Asks for the Wi-Fi password of a camera, showing its SSID; confirm hands the typed password to
 * the listener.
 */
public class PasswordInputDialog extends Dialog {

    public interface OnPasswordInputListener {
        void onConfirm(String password);

        void onCancel();
    }

    private final EditText passwordText;
    private OnPasswordInputListener listener;

    public PasswordInputDialog(Context context, String ssid) {
        super(context);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(pad, pad, pad, pad);
        box.setBackgroundColor(Color.WHITE);
        TextView title = new TextView(context);
        title.setText(ssid);
        passwordText = new EditText(context);
        passwordText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        LinearLayout buttons = new LinearLayout(context);
        Button cancel = new Button(context);
        cancel.setText(R.string.app_cancel);
        Button ok = new Button(context);
        ok.setText(R.string.app_ok);
        LinearLayout.LayoutParams half = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        buttons.addView(cancel, half);
        buttons.addView(ok, new LinearLayout.LayoutParams(half));
        box.addView(title);
        box.addView(passwordText);
        box.addView(buttons);
        setContentView(box);
        cancel.setOnClickListener(v -> {
            if (listener != null) {
                listener.onCancel();
            }
        });
        ok.setOnClickListener(v -> {
            if (listener != null) {
                listener.onConfirm(passwordText.getText().toString());
            }
        });
    }

    public void setPasswordText(String password) {
        passwordText.setText(password);
    }

    public void setListener(OnPasswordInputListener listener) {
        this.listener = listener;
    }
}
