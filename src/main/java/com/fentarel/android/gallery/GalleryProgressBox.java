/*
 * Drives a progress overlay found in the host Activity's layout. show resets the bar and makes the
 * box visible, update changes the text and progress while it shows, and hide removes the box and
 * zeroes the bar. Tapping the close button hides the box and sends message 1000 to the
 * GalleryHandler given at construction.
 */
package com.fentarel.android.gallery;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.view.CProgressBar;

public class GalleryProgressBox implements View.OnClickListener {

    private RelativeLayout progressBox;
    private TextView titleText;
    private TextView statusText;
    private CProgressBar progressBar;

    private Context context;
    private GalleryHandler callback;


    /**
     * The Activity's content view must already hold these ids, since bindViews runs here and sets
     * listeners on what findViewById returns.
     */
    public GalleryProgressBox(Context context, GalleryHandler callback) {
        this.context = context;
        this.callback = callback;
        bindViews();
    }

    private void bindViews() {
        // Without an Activity every view stays null. show, update and hide then return early, and
        // isShowing returns false.
        if (!(context instanceof Activity))
            return;

        Activity activity = (Activity) context;
        progressBox = (RelativeLayout) activity.findViewById(R.id.gallery_progress_box);
        titleText = (TextView) activity.findViewById(R.id.txt_title);
        statusText = (TextView) activity.findViewById(R.id.txt_progress_status);
        ImageButton closeButton = (ImageButton) activity.findViewById(R.id.ibtn_close);
        progressBar = (CProgressBar) activity.findViewById(R.id.cprogress_bar);

        progressBox.setOnClickListener(this);
        closeButton.setOnClickListener(this);
    }

    public void show(String title, String status) {
        if (progressBox == null)
            return;

        // A null title or status keeps the text already shown, so a caller can change only one of
        // them.
        if (title != null)
            titleText.setText(title);
        if (status != null)
            statusText.setText(status);
        progressBar.setProgress(0);
        progressBox.setVisibility(View.VISIBLE);
    }

    public void update(String title, String status, int progress) {
        if (progressBox == null)
            return;

        // setText runs only when the new text differs from what the view already holds.
        if (title != null && title.compareTo(titleText.getText().toString()) != 0)
            titleText.setText(title);
        if (status != null && status.compareTo(statusText.getText().toString()) != 0)
            statusText.setText(status);
        progressBar.setProgress(progress);
    }

    public void hide() {
        if (progressBox != null) {
            progressBox.setVisibility(View.GONE);
            progressBar.setProgress(0);
        }
    }

    public boolean isShowing() {
        return (progressBox != null && progressBox.getVisibility() == View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Clicks on the box itself are handled and ignored; having a listener makes the box
            // clickable, so taps on it stop there instead of reaching views behind the overlay.
            case R.id.gallery_progress_box:
                break;
            case R.id.ibtn_close:
                hide();
                callback.sendMessage(1000);
                break;
        }
    }
}
