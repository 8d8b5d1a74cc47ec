/*
 * A chronometer that swaps its typeface for a cached font chosen from the XML textStyle attribute,
 * and moves its base to the current time whenever it is stopped.
 */
package com.fentarel.android.ob.view;

import android.content.Context;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.Chronometer;

import com.fentarel.android.ob.util.TypefaceCache;

public class MyChronometer extends Chronometer {

  public MyChronometer(Context context) {
    this(context, null);
  }

  public MyChronometer(Context context, @Nullable AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public MyChronometer(Context context, @Nullable AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    applyTypeface(context, attrs);
  }

  private void applyTypeface(Context context, AttributeSet attrs) {
    // textStyle is read as an int from the android namespace; without attributes, as in
    // construction from code, it falls back to 0.
    int tf = attrs == null ? 0 : attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "textStyle", 0);
    setTypeface(loadTypeface(context, tf));
  }

  /**
   * Every textStyle value, listed or not, resolves to the same font file through TypefaceCache.
   */
  private Typeface loadTypeface(Context context, int tf) {
    switch (tf) {
      case 0: // normal
      case 1: // bold
      case 2: // italic
      case 3: // bold italic
        return TypefaceCache.loadTypeface(context, "BebasNeue-Bold.ttf");
      default:
        return TypefaceCache.loadTypeface(context, "BebasNeue-Bold.ttf");
    }
  }

  @Override public void stop() {
    super.stop();
    // With the base set to the current elapsed realtime, the time counted from the base starts at
    // zero again.
    setBase(SystemClock.elapsedRealtime());
  }
}
