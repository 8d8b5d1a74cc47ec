/*
 * Lets the user pick an app language from a radio group and apply it. On opening, the index stored
 * under "language_tag" selects the matching button. Each later change maps the checked button to
 * an index from 0 to 5 and enables the save button. Saving passes that index to LocaleHelper and
 * then starts the first page.
 */
package com.fentarel.android.module.startpage.activity;

import android.content.Context;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.fentarel.android.module.startpage.util.LocaleHelper;
import com.fentarel.android.ob.R;
import com.fentarel.android.ob.base.UserCenterBaseActivity;
import com.fentarel.android.ob.util.PreferenceUtils;

/**
 * 语言切换界面
 */

public class SwitchLanguageActivity extends UserCenterBaseActivity {

    private RadioGroup languageGroup;
    private TextView saveButton;
    /**
     * Index sent on save, in the same order initLanguageSelection reads: 0 follow system, 1
     * Chinese, 2 English, 3 French, 4 German, 5 Spanish. Only onLanguageChecked assigns it, and
     * that same call is what enables the save button.
     */
    private int selectedLanguageIndex;

    @Override
    protected void initParams() {
        setContentView(R.layout.activity_switch_language);
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initViews() {
        TextView activityTitle = (TextView) findView(R.id.tv_activity_title);
        activityTitle.setText(R.string.setting_language);
        saveButton = (TextView) findView(R.id.tv_right_view);
        saveButton.setVisibility(View.VISIBLE);
        saveButton.setText(R.string.save_avatar);
        // Save starts disabled and greyed, so it cannot be pressed until a radio change has run
        // onLanguageChecked.
        saveButton.setEnabled(false);
        saveButton.setTextColor(getResources().getColor(R.color.app_tips_color));
        languageGroup = (RadioGroup) findView(R.id.rg_language_switch);
        initLanguageSelection();
    }

    private void initLanguageSelection() {
        // Reads -1 when nothing is stored. That value, and any value outside 0–5, falls to the
        // default branch: a stored 3 checks French, while -1 checks follow-system.
        int languageIndex = PreferenceUtils.getInt("language_tag", -1);
        switch (languageIndex){
            case 0:
                languageGroup.check(R.id.rb_follow_system);
                break;
            case 1:
                languageGroup.check(R.id.rb_chinese_language);
                break;
            case 2:
                languageGroup.check(R.id.rb_english_language);
                break;
            case 3:
                languageGroup.check(R.id.rb_french_language);
                break;
            case 4:
                languageGroup.check(R.id.rb_german_language);
                break;
            case 5:
                languageGroup.check(R.id.rb_spanish_language);
                break;
            default:
                languageGroup.check(R.id.rb_follow_system);
                break;
        }
    }

    @Override
    protected void setupToolbar(){

    }

    @Override
    protected void bindListeners() {
        findView(R.id.ibtn_close_pc).setOnClickListener(this::onCloseClicked);
        saveButton.setOnClickListener(this::onSaveClicked);
        languageGroup.setOnCheckedChangeListener(this::onLanguageChecked);
    }

    private void onLanguageChecked(RadioGroup group, int checkedId) {
        // Any checked change enables save and restores the normal text colour, even a change back
        // to the language first shown.
        saveButton.setEnabled(true);
        saveButton.setTextColor(getResources().getColor(R.color.app_text_color));
        switch (checkedId) {
            case R.id.rb_follow_system:
                selectedLanguageIndex = 0;
                break;
            case R.id.rb_chinese_language:
                selectedLanguageIndex = 1;
                break;
            case R.id.rb_english_language:
                selectedLanguageIndex = 2;
                break;
            case R.id.rb_french_language:
                selectedLanguageIndex = 3;
                break;
            case R.id.rb_german_language:
                selectedLanguageIndex = 4;
                break;
            case R.id.rb_spanish_language:
                selectedLanguageIndex = 5;
                break;
            // An unknown id leaves the previous index in place, so save would send the last known
            // choice.
            default:
                break;
        }
    }

    private void onSaveClicked(View view) {
        saveLanguage(context,selectedLanguageIndex);
    }

    /**
     * This does not finish this activity; it only stores the choice through LocaleHelper and then
     * starts the first page.
     */
    private void saveLanguage(final Context context, int languageIndex){
        // 保存选择的语言，然后重新打开首页
        LocaleHelper.setLanguage(context,languageIndex);
        FirstPageActivity.startFirstPage(context);
    }


    private void onCloseClicked(View view) {
        finish();
    }
}
