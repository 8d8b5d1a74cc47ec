/*
 * Draws a vertical bar chart of one value per channel, with the channels numbered from 1 along the
 * X axis, and marks one chosen channel with an indicator bitmap. The constructor reads the
 * colours, bar width, font sizes, unit label and indicator drawable, then builds the paints and an
 * initial data set. onMeasure fixes the height at half the width. Each onDraw runs drawContent,
 * which first derives the chart geometry from the measured size and the font metrics. It then
 * draws the baseline, lets computeRange derive the five axis labels from the values, and has
 * drawBars draw the grid, the labels and bars coloured by the threshold. Attach and detach recycle
 * and recreate the scaled indicator bitmap.
 */
package com.fentarel.android.ob.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.fentarel.android.ob.R;

/**
 * 自定义条形图
 */

public class ChannelChartView extends View {
    private static String TAG="ChannelChartView";

    /**
     * Smallest width in pixels the view measures itself to, whatever the parent offers.
     */
    private static int MIN_WIDTH = 800;
    private int strongColor = 0xffff0030;
    private int weakColor = 0xff00e999;

    private int[] values;
    private float scaleFontSize = 40;
    private float unitFontSize = 40;
    private int padding = 20;
    private String unitLabel;
    private Bitmap indicatorBitmap;
    private Bitmap sourceBitmap;
    private int[] axisLabels;
    private int maxValue, minValue;
    private Paint lowBarPaint;
    private Paint highBarPaint;
    private Paint unitPaint;
    private Paint scalePaint;
    private int barSpacing;
    private int stepY;
    private Paint gridPaint;
    private int textHeight;
    private int measuredWidth;
    private int measuredHeight;
    private float gapY;
    private int originX;
    private int originY;
    private int chartWidth;
    private int chartHeight;
    /**
     * Channel number starting at 1, compared with i+1 in drawBars to place the indicator.
     */
    private int currentChannel = 6;
    /**
     * Values at or below this are drawn in the weak colour and values above it in the strong
     * colour, so -85 is weak and -70 is strong.
     */
    private int threshold = -80;//阈值
    private float barWidth = 26;

    public ChannelChartView(Context context) {
        this(context, null);
    }

    public ChannelChartView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChannelChartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        //length,int,颜色强色,颜色弱色,bar宽度,字体尺寸,单位字体尺寸,指示器
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ChannelChartView, defStyleAttr, 0);
        // Attributes are read by position in the ChannelChartView styleable; a missing or empty
        // string falls back to the default unit label.
        unitLabel = a.getString(6);
        if (unitLabel == null || "".equals(unitLabel)) {
            unitLabel = "Noise(dbm)";
        }
        strongColor = a.getColor(3, strongColor);
        weakColor = a.getColor(1, weakColor);
        float density = getResources().getDisplayMetrics().density;
        // The attribute is read as a plain int and multiplied by the screen density, so it acts as
        // dp; 26 at density 2 gives 52 px.
        barWidth = a.getInt(2, (int) barWidth) * density;
        scaleFontSize = a.getInt(4, (int) scaleFontSize) * density;
        unitFontSize = a.getInt(5, (int) unitFontSize) * density;
        // Attribute 0 must be a BitmapDrawable; if it is absent, getDrawable returns null and the
        // next line throws, and any other drawable type fails the cast.
        BitmapDrawable bmp = (BitmapDrawable) a.getDrawable(0);
        indicatorBitmap = bmp.getBitmap();
        // Keeps the unscaled original so a scaled copy can be made again after the scaled one has
        // been recycled.
        sourceBitmap = indicatorBitmap;
        a.recycle();

        initPaints();
        initData();

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

    }

    private void initPaints() {
        lowBarPaint = new Paint();
        lowBarPaint.setStrokeWidth(barWidth);
        lowBarPaint.setStyle(Paint.Style.STROKE);
        // Round caps stretch each bar by half the stroke width at both ends, which drawBars
        // offsets by pulling each end in by barWidth/2.
        lowBarPaint.setStrokeCap(Paint.Cap.ROUND);
        lowBarPaint.setColor(weakColor);

        highBarPaint = new Paint();
        highBarPaint.setStrokeWidth(barWidth);
        highBarPaint.setStyle(Paint.Style.STROKE);
        highBarPaint.setStrokeCap(Paint.Cap.ROUND);
        highBarPaint.setColor(strongColor);

        unitPaint = new Paint();
        unitPaint.setColor(0xffffffff);
        unitPaint.setTextSize(unitFontSize);
        unitPaint.setTextAlign(Paint.Align.CENTER);
        unitPaint.setTypeface(Typeface.MONOSPACE);//font family


        scalePaint = new Paint();
        scalePaint.setColor(0x80ffffff);
        scalePaint.setTextSize(scaleFontSize);
        scalePaint.setTextAlign(Paint.Align.CENTER);
        scalePaint.setTypeface(Typeface.MONOSPACE);//font family

        gridPaint = new Paint();
        gridPaint.setColor(0x80ffffff);
        gridPaint.setStrokeWidth(2);
        gridPaint.setStyle(Paint.Style.STROKE);
    }


    private void initData() {
        // Initial eleven values shown until setChannel replaces them; the five axis labels are
        // overwritten by computeRange on every draw.
        values = new int[]{-5, -70, -75, -80, -65, -95, -77, -88, -60, -66, -80};
        axisLabels = new int[]{-100, -90, -80, -70, -60};
        // Fixed at 50 × 50 px, which is why drawBars moves it 25 px left to centre it over a bar.
        indicatorBitmap=Bitmap.createScaledBitmap(indicatorBitmap, 50, 50, true);

    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int specW = MeasureSpec.getSize(widthMeasureSpec);
        MeasureSpec.getSize(heightMeasureSpec);
        // The width is never below MIN_WIDTH and the height is always half of it: a spec of 1080
        // gives 1080 × 540, and a spec of 600 gives 800 × 400.
        int w = Math.max(MIN_WIDTH, specW);
        int h = w / 2;
        measuredWidth = w;
        measuredHeight = h;

        setMeasuredDimension(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawContent(canvas);
    }

    private void drawBaseline(Canvas canvas){
        canvas.drawLine(originX,originY,
                originX+chartWidth,originY
                ,gridPaint);
    }

    private void drawContent(Canvas canvas) {

        //计算X轴label的高度
        Paint.FontMetricsInt fm = unitPaint.getFontMetricsInt();
        // This value is overwritten just below by the scale font's height, which is the one the
        // layout uses.
        textHeight = fm.bottom - fm.top;
        //计算X轴label的宽度
        Rect boundsRect = new Rect();
        unitPaint.getTextBounds(unitLabel, 0, unitLabel.length(), boundsRect);
        int textWidth = boundsRect.width();

        //计算Y轴label 的高度 字体一样，此处省略计算打x轴和Y轴label的宽度，计算打字体高度需要
        Paint.FontMetricsInt fmLeft = scalePaint.getFontMetricsInt();
        textHeight = fmLeft.bottom - fmLeft.top;

        //绘图区域打宽/高
        chartWidth = measuredWidth - padding * 2;
        // Example: measured 1080 × 540, padding 20 and textHeight 50 give chartWidth 1040,
        // chartHeight 450, originY 470, barSpacing 86 and stepY 75.
        chartHeight = measuredHeight - padding * 2 - textHeight;
        //原点坐标
        originX = padding;
        // The origin is the bottom-left of the plot, above the row of channel numbers.
        originY = measuredHeight - padding - textHeight;
        //横轴每个bar之间打宽度
        barSpacing = chartWidth / 12;
        //纵轴每格的高度
        stepY = chartHeight / 6;

        //画横轴
        drawBaseline(canvas);
        //计算轴的刻度范围
        computeRange();
        //画bars
        drawBars(canvas);



    }

    private void drawBars(Canvas canvas){
        // The lowest grid line sits one step above the baseline, so label i is drawn at originY -
        // stepY*(i+1).
        int yOffset=stepY;
        for (int i = 0; i < axisLabels.length; i++) {
            //画纵轴文字
            canvas.drawText(String.valueOf(axisLabels[i]), originX + padding * 2,
                    originY - stepY * i - yOffset - 10, scalePaint);
            //画网格线
            canvas.drawLine(originX, originY - stepY * i - yOffset, originX + chartWidth,
                    originY - stepY * i - yOffset, gridPaint);
        }

        int xOffset=barSpacing*3/2;
        // Pixels per value unit: one grid step of stepY pixels stands for gapY units.
        float rate=(float)stepY/gapY;
        //画条形
        for (int i = 0; i <values.length ; i++) {
            int startX=originX+xOffset+barSpacing*i;
            // Bar height in pixels above the lowest grid line; with minValue -100, gapY 30 and
            // stepY 75, the value -70 gives (30)*2.5 = 75 px, so its top is 150 px above the
            // baseline.
            int endY=(int)((values[i]-minValue)*rate);

            int startY=originY-(endY+yOffset);
            // Equal to startX, so each bar is a vertical line.
            int endX=originX+i*barSpacing+xOffset;

            //画label
            canvas.drawText(String.valueOf(i+1),startX,originY+textHeight,scalePaint);

            if(values[i]<=threshold){
                // Both ends are pulled in by half the bar width so the rounded caps end exactly at
                // the bar's top and at the baseline.
                canvas.drawLine(startX,startY+barWidth/2,endX,originY-barWidth/2,lowBarPaint);
            }else{
                canvas.drawLine(startX,startY+barWidth/2,endX,originY-barWidth/2,highBarPaint);
            }

            if(currentChannel==(i+1)){
                // The bitmap is drawn 60 px above the bar's top. gridPaint is left at 0x33888888
                // afterwards, and later baseline and grid lines are drawn in that colour.
                gridPaint.setColor(0xffffffff);
                canvas.drawBitmap(indicatorBitmap, startX-25, startY-60, gridPaint);
                gridPaint.setColor(0x33888888);

            }
        }
    }



    /**
     * 计算范围，在 values[] 找到 最大、最小值，并计算出刻度
     */
    private void computeRange() {

        // Needs at least one value; an empty array throws here.
        maxValue = values[0];
        minValue = values[0];

        for (int v : values) {
            if (v >= maxValue) {
                maxValue = v;
            }
            if (v <= minValue) {
                minValue = v;
            }
        }

        //刻度距离10取整
        maxValue = (int) (Math.ceil(maxValue / 10f) * 10);
        minValue = (int) (Math.floor(minValue / 10f) * 10);
        // The division is on ints before the assignment, so (0 - -100)/4 gives 25.
        gapY = (maxValue - minValue) / 4;

        if (gapY % 10F != 0) {
            // Rounds the step up to the next multiple of ten, so 25 becomes 30 and the labels are
            // -100, -70, -40, -10, 20.
            gapY += (10 - gapY % 10F);
        }

        if(gapY<10){
            // When every value falls within the same ten the span is 0, and this keeps the step at
            // 10.
            gapY=10;
        }

        // Writes exactly five labels, so axisLabels must have at least five entries; drawBars
        // draws one grid line per entry.
        for (int i = 0; i < 5; i++) {
            axisLabels[i] = (int) (gapY * i) + minValue;
            Log.i(TAG,""+axisLabels[i]+",mGapY:"+gapY+",min:"+minValue+",max:"+maxValue);
        }

    }

    public void setCurrentChannel(int c) {
        this.currentChannel = c;
        invalidate();
    }

    public void setChannel(int[] i) {
        // The caller's array is kept, not copied, so later changes to it show on the next redraw.
        this.values = i;
        invalidate();
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (indicatorBitmap != null && indicatorBitmap.isRecycled()) {
            // Rebuilds the scaled indicator from the source after a detach has recycled it.
            indicatorBitmap = Bitmap.createScaledBitmap(sourceBitmap, 50, 50, true);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The identity check means only the scaled copy is recycled and never the drawable's own
        // bitmap.
        if (indicatorBitmap != null && indicatorBitmap != sourceBitmap && !indicatorBitmap.isRecycled()) {
            indicatorBitmap.recycle();
        }
    }

    //单位label 字体尺寸
    public void setUnitFontSize(int size) {
        // The size is taken as pixels here, without the density factor that the constructor
        // applies.
        this.unitFontSize = size;
        unitPaint.setTextSize(unitFontSize);
        invalidate();
    }

    //刻度label 字体尺寸
    public void setScaleFontSize(int size) {
        this.scaleFontSize = size;
        scalePaint.setTextSize(scaleFontSize);
        invalidate();
    }
}
