/*
 * Shows a titled guide in one of two modes inside a single inflated layout. showGuideTips shows
 * the three-step container, with up to four image-and-text slots filled from AdGuideInfo items.
 * showStepTexts shows the one-step container, with one full image and up to four text lines. Each
 * call hides the other container, so the last call decides which mode shows. In both, the size of
 * the passed list decides which slots stay visible.
 */
package com.fentarel.android.ob.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.entity.AdGuideInfo;

import java.util.List;

public class BaseGuideTipsView extends LinearLayout{

    /**
     * These hold the last lists given to showGuideTips and showStepTexts, kept by reference.
     */
    private List<AdGuideInfo> guideInfos;
    private List<String> stepTexts;
    private View rootView;
    /**
     * Holds the start, middle, third and end slots used by showGuideTips.
     */
    private LinearLayout threeStepContainer;
    private RelativeLayout startLayout;
    private RelativeLayout middleLayout;
    private RelativeLayout thirdLayout;
    private RelativeLayout endLayout;
    private ImageView startImage;
    private ImageView middleImage;
    private ImageView thirdImage;
    private ImageView endImage;
    private TextView startText;
    private TextView middleText;
    private TextView thirdText;
    private TextView endText;
    private TextView titleText;

    /**
     * Holds the full image and the four step lines used by showStepTexts.
     */
    private LinearLayout oneStepContainer;
    private ImageView fullImage;
    private TextView stepOneText;
    private TextView stepTwoText;
    private TextView stepThreeText;
    private TextView stepFourText;

    public BaseGuideTipsView(Context context) {
        super(context);
        // With this as the root, the layout is attached and rootView is this view, so findViewById
        // and rootView.findViewById in bindViews search the same tree.
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.view_base_advanced_guide_tips,this);
        bindViews();
    }

    public BaseGuideTipsView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        Log.d("BaseGuideView","super(context, attrs)");
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.view_base_advanced_guide_tips,this);
        bindViews();
    }



    /**
     * Runs once in each constructor after inflation; the show methods rely on all these fields
     * being set here.
     */
    private void bindViews() {
        threeStepContainer = (LinearLayout) findViewById(R.id.layout_three_container);
        startLayout = (RelativeLayout) rootView.findViewById(R.id.layout_guide_start);
        middleLayout = (RelativeLayout) rootView.findViewById(R.id.layout_guide_middle);
        thirdLayout = (RelativeLayout) rootView.findViewById(R.id.layout_guide_third);
        endLayout = (RelativeLayout) rootView.findViewById(R.id.layout_guide_end);
        startImage = (ImageView) rootView.findViewById(R.id.iv_ad_guide_img_start);
        middleImage = (ImageView) rootView.findViewById(R.id.iv_ad_guide_img_middle);
        thirdImage = (ImageView) rootView.findViewById(R.id.iv_ad_guide_img_third);
        endImage = (ImageView) rootView.findViewById(R.id.iv_ad_guide_img_end);
        startText = (TextView) rootView.findViewById(R.id.tv_guide_str_start);
        middleText = (TextView) rootView.findViewById(R.id.tv_guide_str_middle);
        thirdText = (TextView) rootView.findViewById(R.id.tv_guide_str_third);
        endText = (TextView) rootView.findViewById(R.id.tv_guide_str_end);
        titleText = (TextView) rootView.findViewById(R.id.tv_advanced_title);

        oneStepContainer = (LinearLayout) findViewById(R.id.layout_one_container);
        fullImage = (ImageView) findViewById(R.id.iv_ad_guide_img_full);
        stepOneText = (TextView) findViewById(R.id.tv_guide_str_step_one);
        stepTwoText = (TextView) findViewById(R.id.tv_guide_str_step_two);
        stepThreeText = (TextView) findViewById(R.id.tv_guide_str_step_three);
        stepFourText = (TextView) findViewById(R.id.tv_guide_str_step_four);
    }

    /**
     * showGuideTips：显示传入数据List的内容(界面为三步操作模式)
     * @param guideInfos 待显示数据
     * @param titleId 对应的标题
     */

    public void showGuideTips(List<AdGuideInfo> guideInfos,int titleId){


        // A null list changes nothing, not even the title or which container is visible.
        if (guideInfos == null) {
            return;
        }
        // Switching containers first hides any content shown earlier by showStepTexts.
        threeStepContainer.setVisibility(VISIBLE);
        oneStepContainer.setVisibility(GONE);
        this.guideInfos = guideInfos;

        // titleId goes to setText(int), so it must be a string resource id rather than a number to
        // print.
        titleText.setText(titleId);

        // The list size picks how many slots show, in the order start, middle, third, end, and
        // slot n takes item n's image and text. Example: three items show start, middle and third,
        // and hide end.
        switch (this.guideInfos.size()){
            // An empty list hides all four slots and leaves only the title.
            case 0:
                this.startLayout.setVisibility(GONE);
                this.middleLayout.setVisibility(GONE);
                this.thirdLayout.setVisibility(GONE);
                this.endLayout.setVisibility(GONE);
                break;
            case 1:

                // Slots beyond the item count are set GONE, so a shorter list doesn't leave an
                // earlier call's slots on screen.
                this.startLayout.setVisibility(VISIBLE);
                this.middleLayout.setVisibility(GONE);
                this.thirdLayout.setVisibility(GONE);
                this.endLayout.setVisibility(GONE);

                // Each AdGuideInfo supplies a drawable id and a string for its slot.
                this.startImage.setImageResource(this.guideInfos.get(0).getmGuidTipsImgResid());
                this.startText.setText(this.guideInfos.get(0).getmGuidTipsStr());
                break;
            case 2:
                this.startLayout.setVisibility(VISIBLE);
                this.middleLayout.setVisibility(VISIBLE);
                this.thirdLayout.setVisibility(GONE);
                this.endLayout.setVisibility(GONE);

                this.startImage.setImageResource(this.guideInfos.get(0).getmGuidTipsImgResid());
                this.startText.setText(this.guideInfos.get(0).getmGuidTipsStr());

                this.middleImage.setImageResource(this.guideInfos.get(1).getmGuidTipsImgResid());
                this.middleText.setText(this.guideInfos.get(1).getmGuidTipsStr());
                break;
            case 3:
                this.startLayout.setVisibility(VISIBLE);
                this.middleLayout.setVisibility(VISIBLE);
                this.thirdLayout.setVisibility(VISIBLE);
                this.endLayout.setVisibility(GONE);

                this.startImage.setImageResource(this.guideInfos.get(0).getmGuidTipsImgResid());
                this.startText.setText(this.guideInfos.get(0).getmGuidTipsStr());

                this.middleImage.setImageResource(this.guideInfos.get(1).getmGuidTipsImgResid());
                this.middleText.setText(this.guideInfos.get(1).getmGuidTipsStr());

                this.thirdImage.setImageResource(this.guideInfos.get(2).getmGuidTipsImgResid());
                this.thirdText.setText(this.guideInfos.get(2).getmGuidTipsStr());
                break;
            case 4:
                this.startLayout.setVisibility(VISIBLE);
                this.middleLayout.setVisibility(VISIBLE);
                this.thirdLayout.setVisibility(VISIBLE);
                this.endLayout.setVisibility(VISIBLE);

                this.startImage.setImageResource(this.guideInfos.get(0).getmGuidTipsImgResid());
                this.startText.setText(this.guideInfos.get(0).getmGuidTipsStr());

                this.middleImage.setImageResource(this.guideInfos.get(1).getmGuidTipsImgResid());
                this.middleText.setText(this.guideInfos.get(1).getmGuidTipsStr());

                this.thirdImage.setImageResource(this.guideInfos.get(2).getmGuidTipsImgResid());
                this.thirdText.setText(this.guideInfos.get(2).getmGuidTipsStr());

                this.endImage.setImageResource(this.guideInfos.get(3).getmGuidTipsImgResid());
                this.endText.setText(this.guideInfos.get(3).getmGuidTipsStr());
                break;
            // Five or more items leave every slot's visibility and content as the previous call
            // set them.
            default:break;
        }
    }


    /**
     * showStepTexts：显示传入数据List的内容(界面为单步操作模式--步骤说明最大可显示4步)
     * @param stepTexts 步骤说明的文字
     * @param titleId   对应的标题
     * @param imageId   对应的照片
     */
    public void showStepTexts(List<String> stepTexts, int titleId, int imageId) {

        // As in showGuideTips, a null list leaves the view untouched.
        if (stepTexts == null) {
            return;
        }
        threeStepContainer.setVisibility(GONE);
        oneStepContainer.setVisibility(VISIBLE);
        this.stepTexts = stepTexts;

        titleText.setText(titleId);
        // The full image is set even when the list is empty.
        fullImage.setImageResource(imageId);

        // The list size decides how many step lines show, filled in order; more than four items
        // leave the lines as the last call set them.
        switch (this.stepTexts.size()){
            case 0:
                this.stepOneText.setVisibility(GONE);
                this.stepTwoText.setVisibility(GONE);
                this.stepThreeText.setVisibility(GONE);
                this.stepFourText.setVisibility(GONE);
                break;
            case 1:
                this.stepOneText.setVisibility(VISIBLE);
                this.stepTwoText.setVisibility(GONE);
                this.stepThreeText.setVisibility(GONE);
                this.stepFourText.setVisibility(GONE);

                stepOneText.setText(this.stepTexts.get(0));
                // A single step is centered with 50 px of vertical padding; no other case resets
                // gravity or padding, so these stay on stepOneText in later calls.
                stepOneText.setGravity(Gravity.CENTER);
                stepOneText.setPadding(0,50,0,50);
                break;
            case 2:
                this.stepOneText.setVisibility(VISIBLE);
                this.stepTwoText.setVisibility(VISIBLE);
                this.stepThreeText.setVisibility(GONE);
                this.stepFourText.setVisibility(GONE);

                stepOneText.setText(this.stepTexts.get(0));
                stepTwoText.setText(this.stepTexts.get(1));

                break;
            case 3:
                this.stepOneText.setVisibility(VISIBLE);
                this.stepTwoText.setVisibility(VISIBLE);
                this.stepThreeText.setVisibility(VISIBLE);
                this.stepFourText.setVisibility(GONE);

                stepOneText.setText(this.stepTexts.get(0));
                stepTwoText.setText(this.stepTexts.get(1));
                stepThreeText.setText(this.stepTexts.get(2));
                break;
            case 4:
                this.stepOneText.setVisibility(VISIBLE);
                this.stepTwoText.setVisibility(VISIBLE);
                this.stepThreeText.setVisibility(VISIBLE);
                this.stepFourText.setVisibility(VISIBLE);

                stepOneText.setText(this.stepTexts.get(0));
                stepTwoText.setText(this.stepTexts.get(1));
                stepThreeText.setText(this.stepTexts.get(2));
                stepFourText.setText(this.stepTexts.get(3));
                break;
            default:break;
        }
    }

}
