package com.fentarel.android.module.startpage.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.util.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignUpAndSignInActivityTest extends AccountTestSupport {

    private SignUpAndSignInActivity open(boolean signIn) {
        Intent intent = new Intent().putExtra("sign in", signIn);
        return Robolectric.buildActivity(SignUpAndSignInActivity.class, intent).setup().get();
    }

    @Test
    public void signUpWithEmailCreatesAccountAndSignsIn() {
        SignUpAndSignInActivity a = open(false);
        type(a.findViewById(R.id.et_iphone_num), "pilot@mail.example");
        type(a.findViewById(R.id.et_password), "secret12");
        a.findViewById(R.id.btn_sign_up).performClick();

        waitFor(() -> "pilot@mail.example".equals(server.tokens.get(PreferenceUtils.getString("token", ""))));
        assertEquals("secret12", server.accounts.get("pilot@mail.example").password);
        assertEquals("/login", server.received.get(server.received.size() - 1).path);
        assertTrue(PreferenceUtils.getBoolean("is login", false));
    }

    @Test
    public void signUpWithPhoneUsesTheSmsCode() {
        SignUpAndSignInActivity a = open(false);
        a.findViewById(R.id.tv_sign_in_phone).performClick();
        type(a.findViewById(R.id.et_iphone_num), "13800138000");
        a.findViewById(R.id.tv_get_code_sign).performClick();
        // the code is sent, and the app has its answer: it asks for the code
        waitFor(() -> server.lastCode("13800138000") != null && a.getString(R.string.ver_code_note).equals(toastText()));
        assertEquals("Register", server.last("/gainMessageCode").body.optString("gainType"));

        type(a.findViewById(R.id.et_verification_code_sign), server.lastCode("13800138000"));
        type(a.findViewById(R.id.et_password), "secret12");
        a.findViewById(R.id.btn_sign_up).performClick();

        waitFor(() -> "13800138000".equals(server.tokens.get(PreferenceUtils.getString("token", ""))));
        assertEquals("secret12", server.accounts.get("13800138000").password);
        assertTrue(server.last("/phoneNumLogin") != null);
    }

    @Test
    public void signInStoresTheSessionAndOpensUserCentre() {
        server.addAccount("pilot@mail.example", "secret12").nickname = "Ace";
        SignUpAndSignInActivity a = open(true);
        type(a.findViewById(R.id.et_iphone_num), "pilot@mail.example");
        type(a.findViewById(R.id.et_password), "secret12");
        a.findViewById(R.id.btn_sign_up).performClick();

        waitFor(a::isFinishing);
        assertEquals("Ace", PreferenceUtils.getString("nick name", ""));
        assertEquals("pilot@mail.example", PreferenceUtils.getString("user name", ""));
        assertEquals("", PreferenceUtils.getString("user pwd", ""));
        assertEquals(UserCenterActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongPasswordShowsTheError() {
        server.addAccount("pilot@mail.example", "secret12");
        SignUpAndSignInActivity a = open(true);
        type(a.findViewById(R.id.et_iphone_num), "pilot@mail.example");
        type(a.findViewById(R.id.et_password), "wrong999");
        a.findViewById(R.id.btn_sign_up).performClick();

        waitFor(() -> a.getString(R.string.pwd_error).equals(toastText()));
        assertFalse(PreferenceUtils.getBoolean("is login", false));
    }

    @Test
    public void emptyPasswordIsRefusedBeforeSending() {
        SignUpAndSignInActivity a = open(true);
        type(a.findViewById(R.id.et_iphone_num), "pilot@mail.example");
        a.findViewById(R.id.btn_sign_up).performClick();

        waitFor(() -> a.getString(R.string.password_error_note).equals(toastText()));
        assertNull(server.last("/login"));
    }
}
