/*
 * Draws a map scale bar: a horizontal line with a tick at each end and a label, sized from a
 * pixels-per-metre rate the map passes in through setMPerP. onSizeChanged derives the allowed bar
 * length range and the line and text positions from the view size. onDraw then picks the first
 * preset length whose pixel length falls in that range. A shared preference listener switches
 * between metric and imperial and redraws; it also runs once during construction, so the first
 * draw already uses the stored unit.
 */
package fentarel.android.map.utils;

import java.text.DecimalFormat;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class MapScaleView extends View{
    private static final float M_TO_FT = 3.280840f;
    private static final float M_TO_MI = 0.0006214f;

    public MapScaleView(Context context) {
        this(context,null);
    }

    public MapScaleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapScaleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private Paint scalePaint;
    private Paint textPaint;
    //尺最小像素
    private int minScaleLen = 100;
    //尺最大像素
    private int maxScaleLen = 250;
    //预设尺长度
    private int[] scales = {1, 2, 5, 10, 20, 50, 100, 200, 500,
            1000,2000,5000,10000,20000,50000,100000,200000,500000,1000000,2000000};
    //是否使用公制
    private boolean useMetric = true;
    //1个单位所占像素
    private float pPerM;
    //尺线宽
    private int scaleWidth;
    //尺Y坐标
    private int scaleStartY;
    //文字Y坐标
    private int textStartY;
    private int textSize;
    /**
     * Kept in a field, so the registered listener stays referenced for as long as the view is.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener sharedPreferenceChangeListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                    if (key.equals("unite_setting_mode_key")){
                        int unite = sharedPreferences
                                .getInt(key, 0);
                        // A stored 0, or no stored value at all, selects metric; any other value
                        // selects imperial.
                        useMetric = unite == 0;
                        invalidate();
                    }
                }
            };

    /**
     * 初始化
     */
    private void init(){
        scalePaint = new Paint();
        scalePaint.setAntiAlias(true);
        scalePaint.setStyle(Paint.Style.FILL);
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        SharedPreferences sharedPreferences = getContext()
                .getSharedPreferences("configs",
                        Context.MODE_PRIVATE);
        //立即调用调用一次,方便更新显示单位
        sharedPreferenceChangeListener
                .onSharedPreferenceChanged(sharedPreferences, "unite_setting_mode_key");
        sharedPreferences.registerOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        maxScaleLen = w;
        // The range spans a factor of 2.5, which matches the largest ratio between neighbouring
        // presets, such as 2 to 5.
        minScaleLen = (int)(w / 2.5f);
        textSize = (int)(h * 0.75f);
        textPaint.setTextSize(textSize);
        scaleWidth = (int) TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, Resources.getSystem()
                        .getDisplayMetrics());
        scalePaint.setStrokeWidth(scaleWidth);
        textPaint.setStrokeWidth(scaleWidth / 2);
        // The bar sits two line widths above the bottom and the text baseline two more above that;
        // with h 40 and a 6 px line, the bar is at y 28 and the text at y 16.
        scaleStartY = h - scaleWidth * 2;
        textStartY = scaleStartY - scaleWidth * 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (int i = 0; i < scales.length; ++i){
            // With w 250 (range 100 to 250) and 0.5 px per metre, 100 m gives 50 px and 200 m
            // gives 100 px, the first in range, so a 100 px bar labelled 200m is drawn.
            int scalePixel = (int)(scales[i] * getPPerUnit());
            // When no preset fits, for example while pPerM is still 0 before setMPerP is called,
            // nothing is drawn.
            if (scalePixel >= minScaleLen && scalePixel <= maxScaleLen){
                //画比例尺
                canvas.drawLine(0, scaleStartY, scalePixel, scaleStartY, scalePaint);
                //画刻度
                canvas.drawLine(scaleWidth / 2, scaleStartY - scaleWidth, scaleWidth / 2, scaleStartY + scaleWidth, textPaint);
                // The ticks use textPaint, at half the bar's stroke width, and are inset by half a
                // line width at each end of the bar.
                canvas.drawLine(scalePixel - scaleWidth / 2, scaleStartY - scaleWidth, scalePixel - scaleWidth/2, scaleStartY + scaleWidth, textPaint);
                //画刻度文字
                canvas.drawText(getText(scales[i]), 0, textStartY, textPaint);
                break;
            }
        }
    }

    /**
     * 获取每个单位像素
     */
    private float getPPerUnit(){
        // Dividing by feet per metre turns pixels per metre into pixels per foot, so 3.28 px/m
        // becomes about 1 px/ft.
        if (useMetric){
            return pPerM;
        } else {
            // Imperial lengths are all in feet; getText shows those of a mile and more in miles.
            return pPerM / M_TO_FT;
        }
    }

    /**
     * 获取展示文字
     */
    private String getText(int scale){
        if (useMetric){
            // Integer division drops any fraction, but every metric preset from 1000 up is a whole
            // number of kilometres.
            return scale >= 1000 ? (scale / 1000) + "km" : scale + "m";
        } else {
            // 10000 ft shows as 1.9mi, with at most one decimal; presets below 5280, such as 5000,
            // stay in feet.
            return scale >= 5280 ? new DecimalFormat("0.#").format(scale / 5280f) + "mi" : scale + "ft";
        }
    }

    /**
     * 设置
     */
    public void setMPerP(float pPerM) {
        // An unchanged rate skips the redraw request.
        if (this.pPerM == pPerM){
            return;
        }
        this.pPerM = pPerM;
        invalidate();
    }
}
