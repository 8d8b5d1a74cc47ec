/*
 * Shows the ready panel, whose download button reports each press by calling onSuccess, with no
 * result, on the callback from setStartDownloadCallback. A press before a callback is set does
 * nothing.
 */
package fentarel.android.ota.download;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import fentarel.android.ota.R;
import fentarel.android.ota.callback.SimpleResultCallback;

/**
 * 下载准备View
 */

public class ReadyDownloadView extends FrameLayout {
    /**
     * Raw SimpleResultCallback; only its onSuccess is used, once per button press.
     */
    private SimpleResultCallback startCallback;
    private Button downloadButton;

    public ReadyDownloadView(Context context) {
        this(context, null);
    }

    public ReadyDownloadView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ReadyDownloadView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.ready_download_view, this, true);
        bindViews();
        bindClickListener();
    }

    /**
     * 绑定点击事件
     */
    private void bindClickListener() {
        downloadButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Presses are not filtered here, so repeated clicks reach the callback once each.
                if (startCallback != null) {
                    startCallback.onSuccess();
                }
            }
        });
    }

    public void setStartDownloadCallback(SimpleResultCallback callback) {
        this.startCallback = callback;
    }

    private void bindViews() {
        downloadButton = (Button) findViewById(R.id.download_button);
    }
}
