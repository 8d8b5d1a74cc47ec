/*
 * Draws a filled, anti-aliased circle in one color: dark gray by default, changeable at runtime
 * through setColor, which triggers a redraw.
 */
package com.fentarel.android.ob.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

public class IndicatorView extends View {

  private int color = Color.rgb(51, 51, 51);
  /**
   * Built once with fill style; onDraw reapplies the color field to it on every draw.
   */
  private Paint paint;


  public IndicatorView(Context context) {
    this(context, null);
  }

  public IndicatorView(Context context, @Nullable AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public IndicatorView(Context context, @Nullable AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initPaint(context);
  }

  private void initPaint(Context context) {
    paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setStyle(Paint.Style.FILL);
  }

  public void setColor(int color) {
    this.color = color;
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    paint.setColor(color);
    // The diameter equals the view width and the circle is centered vertically, so a 40 by 60 view
    // gets radius 20 at (20, 30).
    int radius = getWidth() / 2;
    canvas.drawCircle(radius, getHeight() / 2, radius, paint);
  }
}
