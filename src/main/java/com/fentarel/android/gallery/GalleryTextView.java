/*
 * A text view that reports each measure pass to an optional listener, called right after the
 * superclass has set the measured size.
 */
package com.fentarel.android.gallery;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class GalleryTextView extends AppCompatTextView {
  public interface MeasureListener {
    void onMeasure(GalleryTextView v);
  }

  public GalleryTextView(Context context) {
    super(context);
  }

  public GalleryTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public GalleryTextView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public synchronized void setOnMeasureListener(MeasureListener listener) {
    this.measureListener = listener;
  }

  private synchronized void notifyMeasured() {
    if (this.measureListener != null) {
      this.measureListener.onMeasure(this);
    }
  }

  private MeasureListener measureListener;

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    // Runs after super.onMeasure so the listener can read the measured width and height. The
    // setter and notifyMeasured share the view's lock, so swapping the listener waits for a
    // running callback to finish.
    notifyMeasured();
  }
}
