/*
 * Builds the calibration cards the fragment shows, each from the same inflated layout of text,
 * image and button via the chained CalibrationCard helper. A card state chooses the button's text
 * and background, or hides the button. Failure and step cards pick their resources by index from
 * three-element arrays. createStepIndicator sizes and places the step indicator in dp, converted
 * to pixels.
 */
package com.fentarel.android.ob.calibration;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.util.AppVersion;

import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class GeoCalibrationViews {

    /**
     * The button listener starts calibration and the image listener opens help.
     */
    public static View createStartView(@NonNull Context context, View.OnClickListener onButtonClick, View.OnClickListener onImageClick) {
        View root = new CalibrationCard(context)
                .setTextRes(R.string.calibration_geo_start_hint)
                .setImageRes(R.drawable.calibration_geo_status_start)
                .applyState(CalibrationCard.CardState.START)
                .setImageListener(onImageClick)
                .setButtonListener(onButtonClick)
                .getView();
        return root;
    }

    public static View createSuccessView(@NonNull Context context, View.OnClickListener onButtonClick) {
        View root = new CalibrationCard(context)
                .setTextRes(R.string.calibration_geo_success_hint)
                .setImageRes(R.drawable.calibration_geo_status_success)
                .applyState(CalibrationCard.CardState.SUCCESS)
                .setButtonListener(onButtonClick)
                .getView();
        return root;
    }

    /**
     * Reason 0 to 2 picks matching text and image; for example, reason 2 gives fail_hint_3 with
     * status_fail_3.
     */
    public static View createFailView(int reason, @NonNull Context context, View.OnClickListener onButtonClick) {
        final int[] textId = new int[]{R.string.calibration_geo_fail_hint_1, R.string.calibration_geo_fail_hint_2, R.string.calibration_geo_fail_hint_3};
        final int[] imageId = new int[]{R.drawable.calibration_geo_status_fail_1, R.drawable.calibration_geo_status_fail_2, R.drawable.calibration_geo_status_fail_3};
        View root = new CalibrationCard(context)
                .setTextRes(textId[reason])
                .setImageRes(imageId[reason])
                .applyState(CalibrationCard.CardState.RESTART)
                .setButtonListener(onButtonClick)
                .getView();
        return root;
    }

    /**
     * The number is 1-based: step 1 reads index 0 of both arrays.
     */
    public static View createStepView(int number, @NonNull Context context) {
        final int[] textId = new int[]{R.string.calibration_geo_step_1_hint_standing, R.string.calibration_geo_step_2_hint_standing, R.string.calibration_geo_step_3_hint_standing};
        final int[] imageId = new int[]{R.drawable.calibration_geo_step_1_standing, R.drawable.calibration_geo_step_2_standing, R.drawable.calibration_geo_step_3_standing};
        View root = new CalibrationCard(context)
                .setTextRes(textId[number - 1])
                .setImageRes(imageId[number - 1])
                .applyState(CalibrationCard.CardState.NONE)
                .getView();
        return root;
    }

    /**
     * All three GIFs are decoded on each call, but only the one for the step is used. If decoding
     * throws, the card is returned with the layout's own text and image and a visible button,
     * because applyState is skipped.
     */
    public static View createCompassStepView(int number, @NonNull Context context) {

        final int[] textId = new int[]{R.string.calibration_geo_step_1_hint, R.string.calibration_geo_step_2_hint, R.string.calibration_geo_step_3_hint};
        CalibrationCard card = new CalibrationCard(context);
        try {
            GifDrawable gifDrawable1 = new GifDrawable(context.getResources(), R.drawable.compass_calibration_step1);
            GifDrawable gifDrawable2 = new GifDrawable(context.getResources(), R.drawable.compass_calibration_step2);
            GifDrawable gifDrawable3 = new GifDrawable(context.getResources(), R.drawable.compass_calibration_step3);
            gifDrawable1.setSpeed(1f);
            gifDrawable2.setSpeed(1f);
            gifDrawable3.setSpeed(1f);
            final GifDrawable[] gifId = new GifDrawable[]{gifDrawable1, gifDrawable2, gifDrawable3};

            card.setTextRes(textId[number - 1])
                    .setImageDrawable(gifId[number - 1])
                    .applyState(CalibrationCard.CardState.NONE);

        } catch (IOException e) {
            e.printStackTrace();
        }
        return card.getView();
    }

    public static StepIndicatorView createStepIndicator(Context context) {
        StepIndicatorView stepIndicatorView = new StepIndicatorView(context);
        // Pixels per dp from the system display metrics; at a density of 2 the indicator is 240 by
        // 52 px with a 112 px bottom margin.
        float pxDp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, Resources.getSystem().getDisplayMetrics());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int) (pxDp * 120f), (int) (pxDp * 26f));
        lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        lp.bottomMargin = (int) (pxDp * 56f);
        stepIndicatorView.setLayoutParams(lp);
        return stepIndicatorView;
    }

    /**
     * Wraps one inflated card. Each setter returns the card so calls chain, and getView hands back
     * the root.
     */
    private static class CalibrationCard {
        View root;
        TextView text;
        GifImageView image;
        Button button;

        public CalibrationCard(@NonNull Context context) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflated with no parent, so the layout's root layout_ attributes are not applied and
            // the container's addView supplies the params.
            root = inflater.inflate(R.layout.calibration_geo_start, null);
            text = root.findViewById(R.id.text);
            image = root.findViewById(R.id.image);
            button = root.findViewById(R.id.button);
        }

        CalibrationCard setTextRes(int res) {
            text.setText(res);
            return this;
        }

        CalibrationCard setImageRes(int res) {
            // The start, fail and success images are drawn without a background; any other
            // resource, such as a step image, gets the calibration background.
            if (res != R.drawable.calibration_geo_status_start && res != R.drawable.calibration_geo_status_fail_1 && res != R.drawable.calibration_geo_status_fail_2 && res != R.drawable.calibration_geo_status_fail_3 && res != R.drawable.calibration_geo_status_success) {
                image.setBackgroundResource(R.drawable.calibration_geo_bg);
            }

            image.setImageResource(res);
            return this;
        }

        CalibrationCard setImageDrawable(Drawable drawable) {
            // GIF drawables always get the calibration background, as step images do.
            image.setBackgroundResource(R.drawable.calibration_geo_bg);
            image.setImageDrawable(drawable);
            return this;
        }

        /**
         * START and SUCCESS share the bg_01 button background, RESTART uses bg_02, and each has
         * its own pre-Lollipop variant.
         */
        CalibrationCard applyState(CardState state) {
            switch (state) {
                case START:
                    button.setText(R.string.calibration_geo_start_button);

                    if (AppVersion.isLollipopOrLater()) {
                        button.setBackgroundResource(R.drawable.bg_01);
                    } else {
                        button.setBackgroundResource(R.drawable.bg_01_before_lollipop);
                    }
                    break;
                case SUCCESS:
                    button.setText(R.string.calibration_geo_success_button);

                    if (AppVersion.isLollipopOrLater()) {
                        button.setBackgroundResource(R.drawable.bg_01);
                    } else {
                        button.setBackgroundResource(R.drawable.bg_01_before_lollipop);
                    }
                    break;
                case RESTART:
                    button.setText(R.string.calibration_geo_restart_button);

                    if (AppVersion.isLollipopOrLater()) {
                        button.setBackgroundResource(R.drawable.bg_02);
                    } else {
                        button.setBackgroundResource(R.drawable.bg_02_before_lollipop);
                    }
                    break;
                case NONE:
                    // Step cards use NONE, so their button is hidden and never given a listener.
                    button.setVisibility(View.GONE);
                    break;
            }
            return this;
        }

        CalibrationCard setButtonListener(View.OnClickListener listener) {
            button.setOnClickListener(listener);
            return this;
        }

        CalibrationCard setImageListener(View.OnClickListener listener) {
            image.setOnClickListener(listener);
            return this;
        }

        View getView() {
            return root;
        }

        enum CardState {
            START,
            SUCCESS,
            RESTART,
            NONE
        }
    }
}
