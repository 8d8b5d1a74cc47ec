package com.fentarel.android.module.startpage.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.activity.IntelligentModesTest;
import com.fentarel.android.ob.util.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmsLoginActivityTest extends AccountTestSupport {

    @Test
    public void signInWithTheTextedCode() {
        server.addAccount("13800138000", "secret12");
        SmsLoginActivity a = Robolectric.buildActivity(SmsLoginActivity.class).setup().get();
        type(a.findViewById(R.id.et_sms_phoneNum), "13800138000");
        a.findViewById(R.id.tv_sms_get_code_sign).performClick();
        waitFor(() -> server.lastCode("13800138000") != null);
        assertEquals("Login", server.last("/gainMessageCode").body.optString("gainType"));

        type(a.findViewById(R.id.et_sms_code), server.lastCode("13800138000"));
        a.findViewById(R.id.btn_sms_sign_up).performClick();

        waitFor(a::isFinishing);
        assertEquals("13800138000", server.tokens.get(PreferenceUtils.getString("token", "")));
        assertEquals(UserCenterActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newCodeAfterAWrongOneIsSentAndCounted() {
        server.addAccount("13800138000", "secret12");
        SmsLoginActivity a = Robolectric.buildActivity(SmsLoginActivity.class).setup().get();
        type(a.findViewById(R.id.et_sms_phoneNum), "13800138000");
        type(a.findViewById(R.id.et_sms_code), "000000");
        IntelligentModesTest.tap(a.findViewById(R.id.btn_sms_sign_up));
        waitFor(() -> a.getString(R.string.ver_code_error).equals(toastText()));

        IntelligentModesTest.tap(a.findViewById(R.id.tv_sms_get_code_sign));

        waitFor(() -> a.getString(R.string.ver_code_note).equals(toastText()));
        assertFalse(PreferenceUtils.getBoolean("is login", false));
    }

    @Test
    public void wrongCodeShowsTheErrorAndKeepsSignedOut() {
        server.addAccount("13800138000", "secret12");
        SmsLoginActivity a = Robolectric.buildActivity(SmsLoginActivity.class).setup().get();
        type(a.findViewById(R.id.et_sms_phoneNum), "13800138000");
        type(a.findViewById(R.id.et_sms_code), "000000");
        a.findViewById(R.id.btn_sms_sign_up).performClick();

        waitFor(() -> a.getString(R.string.ver_code_error).equals(toastText()));
        assertFalse(PreferenceUtils.getBoolean("is login", false));
    }
}
