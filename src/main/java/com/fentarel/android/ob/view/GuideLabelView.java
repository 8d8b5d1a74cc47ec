/*
 * Builds a guide callout from a fixed-width TextView label and a thin line View inside a
 * LinearLayout. Nothing shows until setLineDirection adds both children, choosing the orientation
 * and the side of the label the line sits on. The label's size, measured once in the constructor,
 * is used to center the line against the label. setLineLength and setLineOffset then resize or
 * move the line along the chosen orientation.
 */
package com.fentarel.android.ob.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.util.DisplayUtils;

public class GuideLabelView extends LinearLayout {
    private String text = "";
    /**
     * labelWidth and lineLength hold dp only until the constructor converts them to px in place,
     * so both are px from then on; lineThickness is px throughout.
     */
    private int labelWidth = 120; // dp
    private int lineLength = 30; // dp
    private int lineOffset = 0;
    private int lineThickness = 2;
    private int textViewWidth;
    private int textViewHeight;
    private int lineDirection = 1;

    private TextView labelView;
    private View lineView;

    public GuideLabelView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        lineLength = DisplayUtils.dp2px(context, lineLength);
        labelWidth = DisplayUtils.dp2px(context, labelWidth);
        labelView = new TextView(context);
        labelView.setLayoutParams(new ViewGroup.LayoutParams(labelWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        labelView.setText(text);
        labelView.setTextColor(getResources().getColor(R.color.white));
        labelView.setBackgroundResource(R.drawable.shape_guide_label);
        // Padding is in px, not dp.
        labelView.setPadding(10, 10, 10, 10);
        labelView.setGravity(Gravity.CENTER);

        lineView = new View(context);
        lineView.setBackgroundColor(getResources().getColor(R.color.guide_color));

        // Measured once with empty text at the label's fixed width, so getTextViewWidth is that
        // width and getTextViewHeight does not follow later setText calls.
        labelView.measure(MeasureSpec.makeMeasureSpec(labelWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        textViewWidth = labelView.getMeasuredWidth();
        textViewHeight = labelView.getMeasuredHeight();
    }

    public GuideLabelView(Context context) {
        this(context, null);
    }

    public GuideLabelView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * 1 puts the line left of the label, 2 right, 3 above and 4 below; any other value adds
     * nothing. Each call adds both children, and ViewGroup.addView throws IllegalStateException
     * for a view that already has a parent, so call it once.
     */
    public void setLineDirection(int lineDirection) {
        this.lineDirection = lineDirection;
        switch (lineDirection) {
            case 1:
                this.setOrientation(HORIZONTAL);
                lineView.setLayoutParams(new ViewGroup.LayoutParams(lineLength, lineThickness));
                // Shifts the line so its 2-px thickness straddles the label's middle: a 60-px-tall
                // label gives y 29, so the line covers 29 to 31.
                lineView.setY(textViewHeight / 2 - 1);
                this.addView(lineView);
                this.addView(labelView);
                break;
            case 2:
                this.setOrientation(HORIZONTAL);
                lineView.setLayoutParams(new ViewGroup.LayoutParams(lineLength, lineThickness));
                lineView.setY(textViewHeight / 2 - 1);
                this.addView(labelView);
                this.addView(lineView);
                break;
            case 3:
                this.setOrientation(VERTICAL);
                lineView.setLayoutParams(new ViewGroup.LayoutParams(lineThickness, lineLength));
                // The same centering along x for the vertical layouts.
                lineView.setX(textViewWidth / 2 - 1);
                this.addView(lineView);
                this.addView(labelView);
                break;
            case 4:
                this.setOrientation(VERTICAL);
                lineView.setLayoutParams(new ViewGroup.LayoutParams(lineThickness, lineLength));
                lineView.setX(textViewWidth / 2 - 1);
                this.addView(labelView);
                this.addView(lineView);
                break;
            default:
                break;
        }
    }

    public void setText(String text) {
        this.text = text;
        labelView.setText(text);
        this.postInvalidate();
    }

    /**
     * 线长，以px为单位
     * @param lineLength px
     */
    public void setLineLength(int lineLength) {
        this.lineLength = lineLength;
        // Follows the orientation set by setLineDirection; before that call the LinearLayout
        // default, horizontal, applies.
        switch (this.getOrientation()) {
            case HORIZONTAL:
                lineView.setLayoutParams(new LayoutParams(lineLength, lineThickness));
                break;
            case VERTICAL:
                lineView.setLayoutParams(new LayoutParams(lineThickness, lineLength));
                break;
            default:
                break;
        }
        this.postInvalidate();
    }

    public int getLineLength() {
        return lineLength;
    }

    /**
     * @param offset 偏移值，px
     */
    public void setLineOffset(int offset) {
        // The offset replaces the centered position from setLineDirection instead of adding to it:
        // 0 aligns the line with the label's top edge in the horizontal layout, or its left edge
        // in the vertical one.
        this.lineOffset = offset;
        switch (this.getOrientation()) {
            case HORIZONTAL:
                lineView.setY(offset);
                break;
            case VERTICAL:
                lineView.setX(offset);
                break;
            default:
                break;
        }
        this.postInvalidate();
    }

    public int getTextViewWidth() {
        return textViewWidth;
    }

    public int getTextViewHeight() {
        return textViewHeight;
    }
}
