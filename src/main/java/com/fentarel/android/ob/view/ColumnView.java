/*
 * Draws a Wi-Fi channel bar chart. The y axis is a noise scale from -120 to -50 dBm, and the x
 * axis has one slot per channel. 2.4G and 5.8G band backgrounds sit behind the bars, each bar is
 * coloured by signal level, and a marker sits over the current channel. setData stores the inputs
 * and requests a redraw. Each onDraw then runs computeLayout and initPaints before any drawing,
 * because every draw method reads the geometry fields and paints they set. The layers are painted
 * back to front, so later ones cover earlier ones.
 */
package com.fentarel.android.ob.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.util.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

public class ColumnView extends View {
    /**
     * These pixel sizes are converted from dp once, at construction. Field initializers run after
     * the View super constructor, so getContext() is already available. smallGap is the side of
     * one grid cell, and almost every other measurement is counted in cells.
     */
    private final int margin = DisplayUtils.dp2px(getContext(), 10);
    private final int axisOffset = DisplayUtils.dp2px(getContext(), 25);
    private final int smallGap = DisplayUtils.dp2px(getContext(), 5);
    /**
     * Bars with an RSSI below this value are painted green, and those at or above it pink.
     */
    private final int goodSignalThreshold = -85;
    /**
     * These are the inputs from setData, held by reference and re-read on every draw, so later
     * changes to these lists show up at the next redraw.
     */
    private List<String> labels24GHz, labels58GHz;
    private List<Integer> rssi24GHz, rssi58GHz;
    /**
     * Working copies rebuilt on each draw, holding the 2.4G entries followed by the 5.8G entries.
     * signals index i is drawn under channelLabels index i, so each rssi list must be as long as
     * its label list, or later values shift onto the wrong channel.
     */
    private List<String> channelLabels;
    private List<Integer> signals;
    private int currentChannel;
    private String[] noiseLevels;
    private int columnCount;
    private int dividerCount;
    private int remainderWidth;
    private int count24GHz, count58GHz;
    private int originX;
    private int originY;
    private int gap;
    private int gridRows;
    private int leftMargin;
    private int labelY;
    private int plotWidth;
    private int plotHeight;
    private Paint labelPaint;
    private Paint strokePaint;
    private Paint barFillPaint;

    public ColumnView(Context context) {
        super(context, null);
    }

    public ColumnView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public ColumnView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private Paint axisPaint;
    private Paint axisTextPaint;
    private Paint barPaint;

    /**
     * Only stores the inputs and schedules a redraw; all derived layout is computed later, in
     * onDraw.
     */
    public void setData(List<String> labels24GHz, List<String> labels58GHz, List<Integer> rssi24GHz, List<Integer> rssi58GHz, int currentChannel) {
        this.labels24GHz = labels24GHz;
        this.labels58GHz = labels58GHz;
        this.rssi24GHz = rssi24GHz;
        this.rssi58GHz = rssi58GHz;
        this.currentChannel = currentChannel;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Layout and paints are rebuilt on every draw before any layer is painted. Band
        // backgrounds go first so the grid lines, axes, text and bars stay visible on top of them.
        super.onDraw(canvas);
        // 初始化数据
        prepare();
        // 将channel根据颜色分成两个波段
        drawBands(canvas, barFillPaint, labelPaint);
        // 绘制表格的网格状背景
        drawGrid(canvas, axisPaint);
        // 绘制图表的坐标轴
        drawAxes(canvas, axisPaint);
        // 绘制X/Y轴的刻度
        drawLabels(canvas, axisTextPaint);
        // 绘制信号
        drawSignals(canvas, barPaint);
    }

    private void prepare() {
        computeLayout();
        initPaints();
    }

    /**
     * Recomputes the merged lists and all geometry from the current getWidth and getHeight, so the
     * chart follows the view's size at each draw.
     */
    private void computeLayout() {
        // Eight y-axis labels 10 dBm apart, covering the same -120 to -50 range that signalToY
        // clamps to.
        noiseLevels = new String[]{"-120", "-110", "-100", "-90", "-80", "-70", "-60", "-50"};
        // The lists are reused across draws; clearing them is required, or every redraw would
        // append the inputs again.
        if (channelLabels != null) {
            channelLabels.clear();
        } else {
            channelLabels = new ArrayList<>(0);
        }
        if (signals != null) {
            signals.clear();
        } else {
            signals = new ArrayList<>(0);
        }
        // Null and empty inputs both count as zero channels for that band, and drawBands uses
        // these counts to choose which backgrounds to paint.
        if ((labels24GHz != null) && (labels24GHz.size() > 0)) {
            channelLabels.addAll(labels24GHz);
            count24GHz = labels24GHz.size();
        } else {
            count24GHz = 0;
        }
        if ((labels58GHz != null) && (labels58GHz.size() > 0)) {
            channelLabels.addAll(labels58GHz);
            count58GHz = labels58GHz.size();
        } else {
            count58GHz = 0;
        }
        if ((rssi24GHz != null) && (rssi24GHz.size() > 0)) {
            signals.addAll(rssi24GHz);
        }
        if ((rssi58GHz != null) && (rssi58GHz.size() > 0)) {
            signals.addAll(rssi58GHz);
        }
        // 柱状图
        // 左边距
        leftMargin = margin;
        // 坐标Y值
        labelY = getHeight() - margin;
        // 坐标原点
        originX = leftMargin + axisOffset;
        // labelY is the baseline of the x-axis text, one margin above the bottom edge. The origin
        // is one more margin above it, with margin plus axisOffset left free on its left for the y
        // labels.
        originY = labelY - margin;
        // 每个单元格的宽度
        gap = smallGap;
        // 根据视图的宽度和小表格的宽度来计算有多少个小表格
        columnCount = (getWidth() - margin * 2 - axisOffset * 2 - smallGap * 2) / smallGap;
        // 计算每个channel占用多少个小表格
        if (!channelLabels.isEmpty()) {
            // A single channel's slot is half the grid. Otherwise each channel gets dividerCount +
            // 1 cells: 56 cells and 16 channels give 56 / 16 - 1 = 2, which means 3-cell slots
            // covering 48 cells.
            if (channelLabels.size() == 1) {
                dividerCount = columnCount / 2;
                remainderWidth = columnCount - dividerCount - 1;
            } else {
                dividerCount = columnCount / channelLabels.size() - 1;
                remainderWidth = columnCount % (dividerCount + 1);
            }
            Log.d("ColumnView", "columnCount is " + columnCount + ", deviderCount is " + dividerCount + ", left is " + remainderWidth);
        }
        // 表格的总行数
        gridRows = noiseLevels.length * 3;
        // Both extents add one gap beyond the cell grid, and the vertical grid lines and axis
        // arrows reach that extra height. With 24 rows of 15 px, the plot is 375 px tall.
        plotWidth = columnCount * smallGap + gap;
        plotHeight = gridRows * smallGap + gap;
        Log.i("highList", "highList size is " + signals.size());
    }

    /**
     * Paints are recreated on every draw. This also restores the STROKE style that drawAxes
     * switches off on axisPaint and the colour that drawSignals changes on barPaint.
     */
    private void initPaints() {
        barFillPaint = new Paint();
        barFillPaint.setStyle(Paint.Style.FILL);
        barFillPaint.setAntiAlias(true);
        barFillPaint.setDither(true);
        barFillPaint.setColor(getContext().getResources().getColor(R.color.wifi_channel_24_bg));

        labelPaint = new Paint();
        labelPaint.setColor(getContext().getResources().getColor(R.color.white25));
        labelPaint.setTextSize(DisplayUtils.dp2px(getContext(), 11.0F));
        labelPaint.setTextAlign(Paint.Align.CENTER);

        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAntiAlias(true);
        strokePaint.setDither(true);
        strokePaint.setColor(getContext().getResources().getColor(R.color.white50));
        strokePaint.setStrokeWidth(1);

        axisPaint = new Paint();
        axisPaint.setStyle(Paint.Style.STROKE);
        axisPaint.setAntiAlias(true);
        axisPaint.setDither(true);
        axisPaint.setColor(getContext().getResources().getColor(R.color.white50));
        axisPaint.setStrokeWidth(1);

        axisTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        axisTextPaint.setColor(getContext().getResources().getColor(R.color.white50));
        axisTextPaint.setTextSize(DisplayUtils.dp2px(getContext(), 8.0F));
        axisTextPaint.setTextAlign(Paint.Align.RIGHT);

        barPaint = new Paint();
        barPaint.setColor(getContext().getResources().getColor(R.color.white50));
        barPaint.setStyle(Paint.Style.FILL);
        barPaint.setDither(true);
        barPaint.setAntiAlias(true);

    }

    /**
     * Band backgrounds are gridRows cells tall. Their labels sit at originY - plotHeight -
     * smallGap, the same height as the y-axis arrow tip.
     */
    private void drawBands(Canvas canvas, Paint fillPaint, Paint labelPaint) {
        // With no channels at all, the grid is split evenly: the left half is drawn as 2.4G and
        // the right half as 5.8G.
        if (channelLabels.isEmpty()) {
            // 没有channel, 不是24G, 就是58G
            fillPaint.setColor(getContext().getResources().getColor(R.color.wifi_channel_24_bg));
            canvas.drawRect(originX, originY - gridRows * smallGap, originX + (columnCount * smallGap) / 2,
                    originY, barFillPaint);
            canvas.drawText("2.4G", originX + (columnCount * smallGap) / 4, originY - plotHeight - smallGap, labelPaint);
            fillPaint.setColor(getContext().getResources().getColor(R.color.wifi_channel_58_bg));
            canvas.drawRect(originX + (columnCount * smallGap) / 2, originY - gridRows * smallGap,
                    originX + (columnCount * smallGap), originY, barFillPaint);
            canvas.drawText("5.8G", originX + (columnCount * smallGap) * 3 / 4, originY - plotHeight - smallGap, labelPaint);
        } else {
            // The 2.4G background covers exactly its channel slots. The 5.8G background runs from
            // there to the grid's right end, so it also takes the cells beyond the last slot. With
            // 11 + 5 channels in 3-cell slots on 56 cells, 2.4G spans cells 0 to 33 and 5.8G spans
            // cells 33 to 56.
            if ((count24GHz > 0) && (count58GHz > 0)) {
                fillPaint.setColor(getContext().getResources().getColor(R.color.wifi_channel_24_bg));
                canvas.drawRect(originX, originY - gridRows * smallGap,
                        originX + count24GHz * (dividerCount + 1) * smallGap, originY, barFillPaint);
                canvas.drawText("2.4G", originX + (count24GHz * (dividerCount + 1) * smallGap) / 2, originY - plotHeight - smallGap, labelPaint);
                fillPaint.setColor(getContext().getResources().getColor(R.color.wifi_channel_58_bg));
                canvas.drawRect(originX + count24GHz * (dividerCount + 1) * smallGap, originY - gridRows * smallGap,
                        originX + columnCount * smallGap, originY, barFillPaint);
                canvas.drawText("5.8G", (originX + count24GHz * (dividerCount + 1) * smallGap + originX + columnCount * smallGap) / 2, originY - plotHeight - smallGap, labelPaint);
            } else if (count24GHz > 0) {
                fillPaint.setColor(getContext().getResources().getColor(R.color.wifi_channel_24_bg));
                canvas.drawRect(originX, originY - gridRows * smallGap, originX + (columnCount * smallGap),
                        originY, fillPaint);
                canvas.drawText("2.4G", originX + (columnCount * smallGap) / 2, originY - plotHeight - smallGap, labelPaint);
            } else if (count58GHz > 0) {
                fillPaint.setColor(getContext().getResources().getColor(R.color.wifi_channel_58_bg));
                canvas.drawRect(originX, originY - gridRows * smallGap, originX + (columnCount * smallGap),
                        originY, fillPaint);
                canvas.drawText("5.8G", originX + (columnCount * smallGap) / 2, originY - plotHeight - smallGap, labelPaint);
            }
        }
    }

    /**
     * Vertical lines are placed one cell apart, starting one cell right of the y axis; horizontal
     * lines are one cell apart, starting one cell above the x axis. The axes themselves are drawn
     * by drawAxes.
     */
    private void drawGrid(Canvas canvas, Paint paint) {
        // 竖线
        for (int i = 0; i < columnCount; i++) {
            canvas.drawLine(originX + smallGap * (i + 1), originY,
                    originX + smallGap * (i + 1),
                    originY - plotHeight, paint);
        }
        // 横线
        for (int i = 0; i < gridRows; i++) {
            canvas.drawLine(originX, originY - smallGap * (i + 1),
                    originX + plotWidth, originY - smallGap * (i + 1), paint);
        }
    }

    private void drawAxes(Canvas canvas, Paint paint) {
        // 坐标轴
        canvas.drawLine(originX, originY, originX + plotWidth, originY, paint);
        canvas.drawLine(originX, originY, originX, originY - plotHeight, paint);
        // 绘制坐标轴的箭头
        // X轴
        paint.setStyle(Paint.Style.FILL);
        Path path = new Path();
        // Each axis end gets a triangle one cell across: the x arrow points right from originX +
        // plotWidth, and the y arrow points up from originY - plotHeight.
        path.moveTo(originX + plotWidth, originY + smallGap / 2);
        path.lineTo(originX + plotWidth, originY - smallGap / 2);
        path.lineTo(originX + plotWidth + smallGap, originY);
        path.close();
        canvas.drawPath(path, paint);
        // Y轴
        Path pathY = new Path();
        pathY.moveTo(originX + smallGap / 2, originY - plotHeight);
        pathY.lineTo(originX - smallGap / 2, originY - plotHeight);
        pathY.lineTo(originX, originY - plotHeight - smallGap);
        pathY.close();
        canvas.drawPath(pathY, paint);
    }

    private void drawLabels(Canvas canvas, Paint paint) {
        paint.setTextAlign(Paint.Align.RIGHT);
        // Y轴刻度
        for (int i = 0; i < noiseLevels.length; i++) {
            // Label i is placed (3i + 2) cells above the x axis and right-aligned one cell left of
            // the y axis. So -120 is at 2 cells, -110 at 5 and -50 at 23, which is 10 dBm per 3
            // cells, the same scale signalToY uses.
            canvas.drawText(noiseLevels[i], originX - smallGap, originY - (3 * i + 2) * smallGap, paint);
        }
        // Y坐标
        canvas.drawText("Noise", originX, labelY, paint);
        canvas.drawText("(dbm)", originX, labelY + 20, paint);

        if (!channelLabels.isEmpty()) {
            paint.setTextAlign(Paint.Align.CENTER);
            // X轴刻度
            for (int i = 0; i < channelLabels.size(); i++) {
                // Each label is centred on the last cell of its slot, the cell its bar fills. With
                // 3-cell slots of 15 px, channel 0 is centred at originX + 38 and its bar spans
                // originX + 30 to originX + 45.
                canvas.drawText(channelLabels.get(i), originX + (dividerCount + 1) * (i + 1) * smallGap - smallGap / 2, labelY, paint);
            }
        }
        // X坐标
        paint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText("Channel", originX + plotWidth, labelY, paint);
    }

    private void drawSignals(Canvas canvas, Paint paint) {
        if ((!channelLabels.isEmpty()) && (signals != null) && (signals.size() > 0)) {
            boolean currentChannelDrawn = false;
            for (int i = 0; i < channelLabels.size(); i++) {
                // 柱状图区域
                int start = originX + (dividerCount + 1) * (i + 1) * smallGap - smallGap;
                // A channel gets a bar only if signals has a value at the same index; extra labels
                // are drawn without a bar.
                if (i < signals.size()) {
                    // The bar's left edge is the last cell of slot i, and it rises from the x axis
                    // by signalToY of the signal.
                    RectF rect = new RectF(start, originY - signalToY(signals.get(i)),
                            start + smallGap, originY);
                    if (signals.get(i) < goodSignalThreshold) {
                        paint.setColor(getContext().getResources().getColor(R.color.green));
                    } else {
                        paint.setColor(getContext().getResources().getColor(R.color.pink));
                    }
                    canvas.drawRect(rect, paint);
                    // 绘制当前channel标志
                    if (!currentChannelDrawn) {
                        // The current channel is matched by comparing its decimal text with the
                        // label, so only labels written as plain numbers can match. Only the first
                        // match gets the marker.
                        if (TextUtils.equals(String.valueOf(currentChannel), channelLabels.get(i))) {
                            // The marker is drawn half a cell left of the bar and three cells
                            // above its top.
                            canvas.drawBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_current_wifi_channel_markview),
                                    originX + (dividerCount + 1) * (i + 1) * smallGap - smallGap - smallGap / 2,
                                    originY - signalToY(signals.get(i)) - smallGap * 3, paint);
                            currentChannelDrawn = true;
                        }
                    }
                }
            }
        }
    }

    private float signalToY(int rssi) {
        // The value is clamped to the labelled range, so out-of-range readings draw as the
        // shortest or the tallest bar instead of leaving the plot.
        if (rssi < -120) {
            rssi = -120;
        } else if (rssi > -50) {
            rssi = -50;
        }
        // smallGap * 3 / 10 is computed in float, matching the y-axis labels. With smallGap 15 it
        // gives 4.5 px per dBm, so -120 maps to 30 and -50 maps to 345. The 2-gap base keeps even
        // the weakest bar visible.
        return (smallGap * 3 / 10f) * (rssi + 120) + smallGap * 2;
    }
}
