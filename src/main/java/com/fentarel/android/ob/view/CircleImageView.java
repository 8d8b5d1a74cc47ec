/*
 * Draws the ImageView's drawable cropped to a circle, with an optional ring of a set colour and
 * width around it. onDraw turns the drawable into a Bitmap, builds a BitmapShader for it when the
 * bitmap changes, scales the shader to the square side and paints circles with it. A drawable that
 * is neither a BitmapDrawable nor a ColorDrawable yields no bitmap, so the normal ImageView
 * drawing is used. Border colour and width come from the styled attributes and can be changed with
 * the setters.
 */
package com.fentarel.android.ob.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.fentarel.android.ob.R;

public class CircleImageView extends AppCompatImageView {

    private Paint imagePaint;
    private Matrix shaderMatrix;
    private BitmapShader shader;
    /**
     * The bitmap the current shader was built from, so the shader is reused while the same bitmap
     * comes back.
     */
    private Bitmap lastBitmap;
    private int borderColor = Color.WHITE;
    private float borderWidth = 0;
    /**
     * Default fill style: the border is drawn as a full disk, and the image disk covers all of it
     * except the outer ring.
     */
    Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shaderMatrix = new Matrix();
        TypedArray typeArray = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView);
        int attrCount = typeArray.getIndexCount();
        // Only the attributes actually set are visited; position 0 of the styleable is the border
        // colour and position 1 the border width.
        for (int i = 0; i < attrCount; i++) {
            int attr = typeArray.getIndex(i);
            switch (attr) {
                case 0:
                    borderColor = typeArray.getColor(attr, Color.WHITE);
                    break;
                case 1:
                    borderWidth = typeArray.getDimension(attr, 0);
                    break;
            }
        }
        typeArray.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap profileBitmap = getBitmapFromDrawable(getDrawable());
        if (profileBitmap == null) {
            super.onDraw(canvas);
            return;
        }
        // The circle fits the smaller side and is drawn in the top-left square of the view.
        float sideLength = Math.min(getWidth(), getHeight());

        //create shader
        if (shader == null || !profileBitmap.equals(lastBitmap)) {
            lastBitmap = profileBitmap;
            shader = new BitmapShader(lastBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        }
        //scale bitmap to the square side
        if (shader != null) {
            // Each axis is scaled on its own, so a non-square image is stretched: 200 × 100 into a
            // side of 100 gives factors 0.5 and 1.0.
            shaderMatrix.setScale(sideLength / profileBitmap.getWidth(),
                    sideLength / profileBitmap.getHeight());
            shader.setLocalMatrix(shaderMatrix);
        }
        //round crop image
        imagePaint.setShader(shader);

        //border circle
        float radius = sideLength / 2;
        if (borderWidth != 0) {
            borderPaint.setColor(borderColor);
            canvas.drawCircle(radius, radius, radius, borderPaint);
            // The image disk is smaller by borderWidth, leaving a ring of that width; a side of
            // 100 with border 4 gives an image radius of 46.
            canvas.drawCircle(radius, radius, radius - borderWidth, imagePaint);
        } else {
            canvas.drawCircle(radius, radius, radius, imagePaint);
        }
    }

    private Bitmap getBitmapFromDrawable(Drawable drawable) {
        Bitmap bitmap = null;
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else if (drawable instanceof ColorDrawable) {
            // A ColorDrawable is painted into a new bitmap the size of its bounds on every call,
            // so the shader is rebuilt on each draw; empty bounds make createBitmap throw.
            Rect bounds = drawable.getBounds();
            int width = bounds.right - bounds.left;
            int height = bounds.bottom - bounds.top;
            int color = ((ColorDrawable) drawable).getColor();
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawARGB(Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color));
        }

        return bitmap;
    }

    /**
     * Neither setter requests a redraw, so changes show on the next draw; the width is in pixels.
     */
    public void setmStrokeWidth(int mStrokeWidth) {
        this.borderWidth = mStrokeWidth;
    }

    public void setmStrokeColor(int mStrokeColor) {
        this.borderColor = mStrokeColor;
    }
}
