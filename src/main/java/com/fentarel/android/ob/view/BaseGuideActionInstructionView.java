/*
 * Inflates a fixed layout into itself and fills its icon, item title, item text, instruction title
 * and instruction text from setContent. Both constructors inflate the same layout and then look up
 * the five child views. The two color setters change the background of the whole view and the text
 * color of the instruction title and text.
 */
package com.fentarel.android.ob.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fentarel.android.ob.R;

public class BaseGuideActionInstructionView extends RelativeLayout{

    private View rootView;
    private ImageView itemImage;
    private TextView itemTitle;
    private TextView itemContent;
    private TextView instructionsTitle;
    private TextView instructionsContent;

    public BaseGuideActionInstructionView(Context context) {
        super(context);
        // Passing this as the root attaches the layout and returns this view, so rootView is this
        // view itself.
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.view_base_advanced_guide_instruction,this);
        bindViews();
    }

    public BaseGuideActionInstructionView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        Log.d("BaseGuideView","super(context, attrs)");
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.view_base_advanced_guide_instruction,this);
        bindViews();
    }
    /**
     * Both constructors call this right after inflating, so every field is set before any public
     * method runs.
     */
    private void bindViews() {
        itemImage = (ImageView) rootView.findViewById(R.id.iv_ad_guide_item);
        itemTitle  = (TextView) rootView.findViewById(R.id.tv_ad_guide_item_title);
        itemContent  = (TextView) rootView.findViewById(R.id.tv_ad_guide_item_content);
        instructionsContent = (TextView) rootView.findViewById(R.id.tv_instructions_content);
        instructionsTitle = (TextView) rootView.findViewById(R.id.tv_instructions_title);
    }
    /**
     * setContent:设置说明文字信息
     * @param iconId 图标
     * @param title 标题
     * @param content 相应操作文字介绍
     * @param instructionTitle 说明标题
     * @param instructionContent 说明文字
     */
    public void setContent(int iconId, String title, String content,
                                              String instructionTitle, String instructionContent) {

        // Looks the child views up again before setting them; these are the same views that
        // bindViews found.
        itemImage = (ImageView) rootView.findViewById(R.id.iv_ad_guide_item);
        itemTitle  = (TextView) rootView.findViewById(R.id.tv_ad_guide_item_title);
        itemContent  = (TextView) rootView.findViewById(R.id.tv_ad_guide_item_content);
        instructionsContent = (TextView) rootView.findViewById(R.id.tv_instructions_content);
        instructionsTitle = (TextView) rootView.findViewById(R.id.tv_instructions_title);

        // Icon id 0 leaves the current image in place rather than clearing it.
        if (iconId!=0) {
            itemImage.setImageResource(iconId);
        }
        // Empty or null text hides the view; text shows it again.
        if (!TextUtils.isEmpty(title)) {
            itemTitle.setText(title);
            itemTitle.setVisibility(VISIBLE);
        }else {
            itemTitle.setVisibility(GONE);
        }
        if (!TextUtils.isEmpty(content)) {
            itemContent.setText(content);
            itemContent.setVisibility(VISIBLE);
        }else {
            itemContent.setVisibility(GONE);
        }
        if (!TextUtils.isEmpty(instructionTitle)) {
            instructionsTitle.setText(instructionTitle);
            instructionsTitle.setVisibility(VISIBLE);
        }else {
            instructionsTitle.setVisibility(GONE);
        }
        if (!TextUtils.isEmpty(instructionContent)) {
            instructionsContent.setText(instructionContent);
            instructionsContent.setVisibility(VISIBLE);
        }else {
            instructionsContent.setVisibility(GONE);
        }

    }

    /**
     * setInstructionViewBackgroundColor:整个View背景颜色
     * @param color
     */
    public void setInstructionViewBackgroundColor(int color) {
       // Because rootView is this view, the color fills the whole view behind the inflated
       // children.
       rootView.setBackgroundColor(color);
    }

    /**
     * setInstructionsTextColor:说明文字颜色
     * @param color
     */
    public void setInstructionsTextColor(int color) {
        // Only the two instruction fields change; the item title and item content keep their
        // colors.
        instructionsTitle.setTextColor(color);
        instructionsContent.setTextColor(color);
    }

}
