/*
 * A round percentage indicator: a filled inner circle, a full ring around it, a progress arc that
 * starts at the top and runs clockwise, and centred "N%" text. Sizes and colours are read from
 * styled attributes once in the constructor, and loadAttributes must run before initPaints because
 * the paints copy radius, strokeWidth and the colours. onMeasure sizes the view as a square that
 * just holds the circle and one stroke on each side, and onDraw takes the centre from the laid-out
 * size on every frame.
 */
package com.fentarel.android.ob.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.fentarel.android.ob.R;

public class CProgressBar extends View {


    /**
     * Radius of the filled inner circle; the text size is also taken from it as three quarters of
     * this value.
     */
    private float radius;//view的最大半径 d
    /**
     * Centre line of the ring's stroke, so the stroke's inner edge touches the inner circle; with
     * radius 40 and stroke 8 this is 44 and the stroke covers 40 to 48.
     */
    private float arcRadius;// arc所在圆的半径 R
    private float strokeWidth;//画笔的宽度

    private int circleColor;//中心园的颜色
    private int ringColor;//圆环颜色
    private int progressColor;//圆环进度颜色
    private int textColor;//文字的颜色


    private Paint circlePaint;//中心圆画笔
    private Paint ringPaint;//环形画笔
    private Paint progressPaint;//进度画笔
    private Paint textPaint;//文字画笔


    /**
     * Kept within 0..100 by setProgress and turned into a sweep angle in onDraw.
     */
    private int progress=0;//0-100

    private float textWidth;
    /**
     * Set once in initPaints from the font metrics, rounded up; it is not updated if the text size
     * changes later.
     */
    private float textHeight;




    private int centerX;
    private int centerY;

    private boolean hideText = false;



    public CProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context,attrs);
        initPaints();
    }


    /**
     * Values outside 0..100 are ignored and the previous progress stays; postInvalidate lets this
     * be called from a thread other than the UI thread.
     */
    public void setProgress(int progress) {
        if(progress<0||progress>100){
            return;
        }
        this.progress = progress;
        postInvalidate();
    }


    private void loadAttributes(Context context,AttributeSet attrs){
        // Attributes are read by position in the CProgressBar styleable; dimensions default to 0
        // and colours to white when not set.
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.CProgressBar, 0, 0);
        radius=a.getDimension(1,0);
        strokeWidth=a.getDimension(4,0);
        circleColor=a.getColor(0,Color.WHITE);
        progressColor=a.getColor(3,Color.WHITE);
        ringColor=a.getColor(2,Color.WHITE);
        textColor=a.getColor(5,Color.WHITE);
        a.recycle();



        arcRadius=radius+strokeWidth/2;
    }


    private void initPaints(){


        circlePaint=new Paint();
        circlePaint.setAntiAlias(true);
        circlePaint.setColor(circleColor);
        circlePaint.setStyle(Paint.Style.FILL);


        ringPaint=new Paint();
        ringPaint.setAntiAlias(true);
        ringPaint.setColor(ringColor);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(strokeWidth);



        progressPaint=new Paint();
        progressPaint.setAntiAlias(true);
        progressPaint.setColor(progressColor);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);



        textPaint=new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(textColor);
        // Text size follows the circle, so radius 40 gives 30 px text.
        textPaint.setTextSize(radius*3/4);
        Paint.FontMetrics fm=textPaint.getFontMetrics();
        // Descent minus ascent is the full line height for this text size.
        textHeight=(int)Math.ceil(fm.descent-fm.ascent);


    }

    @Override
    protected void onDraw(Canvas canvas) {
        centerX=getWidth()/2;
        centerY=getHeight()/2;


        //画内圆
        canvas.drawCircle(centerX,centerY,radius,circlePaint);

       //画圆环

        RectF oval=new RectF();
        oval.left=centerX-arcRadius;
        oval.top=centerY-arcRadius;
        // Equal to centerX + arcRadius, so the oval is the square that bounds the ring's centre
        // line.
        oval.right=centerX-arcRadius+arcRadius*2;
        oval.bottom=centerY-arcRadius+arcRadius*2;

        // A 360 degree sweep draws the whole background ring in ringPaint.
        canvas.drawArc(oval,0,360,false,ringPaint);


        //画进度
        if(progress>0){//进度为0不需要画
            RectF oval2=new RectF();
            oval2.left=centerX-arcRadius;
            oval2.top=centerY-arcRadius;
            oval2.right=centerX-arcRadius+arcRadius*2;
            oval2.bottom=centerY-arcRadius+(arcRadius)*2;

            // -90 degrees is the top of the circle and the sweep is clockwise; progress 25 gives
            // 25/100*360 = 90 degrees, from the top to the right. The cast to float comes before
            // the division, because in integer math 25/100 is 0.
            canvas.drawArc(oval2,-90,(float)progress/100*360,false,progressPaint);
        }


        if(!hideText){
            String text=progress+"%";
            this.textWidth=textPaint.measureText(text,0,text.length());
            // X is shifted left by half the measured text width to centre it; the baseline sits a
            // quarter of the line height below the centre so the glyphs look roughly centred on
            // it.
            canvas.drawText(text,centerX-textWidth/2,centerY+textHeight/4,textPaint);
        }

    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Diameter of the circle plus one stroke on each side, rounded to the nearest pixel;
        // radius 40 and stroke 8 give 96 × 96. The parent's measure specs are overridden.
        int width=(int)((radius+strokeWidth)*2+0.5f);
        int height=width;
        setMeasuredDimension(width,height);
    }

    /**
     * No redraw is requested here, so the change shows on the next draw.
     */
    public void setHideText(boolean hide){
        this.hideText=hide;
    }


}
