package com.fentarel.android.ob.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class MyListView extends ListView {

  private int density;

  public MyListView(Context context) {
    this(context, null);
  }

  public MyListView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public MyListView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    // The density is truncated to a whole number, for example 2.75 becomes 2, and is at least 1.
    density = Math.max(1, (int) context.getResources().getDisplayMetrics().density);
  }

  @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Caps the height at 180 times the density, for example 360 px at density 2. Shorter content
    // measures shorter.
    int heightSpec = MeasureSpec.makeMeasureSpec(180 * density, MeasureSpec.AT_MOST);
    super.onMeasure(widthMeasureSpec, heightSpec);
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    // While a finger is down in the list, the parent is kept from taking over the gesture, so
    // scrolling stays with the list. Up or cancel releases it.
    switch (ev.getAction()) {
      case MotionEvent.ACTION_DOWN:
      case MotionEvent.ACTION_MOVE:
        // Disallow the parent to intercept touch events.
        getParent().requestDisallowInterceptTouchEvent(true);
        break;

      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        // Allow the parent to intercept touch events.
        getParent().requestDisallowInterceptTouchEvent(false);
        break;
    }

    return super.onInterceptTouchEvent(ev);
  }
}
