package com.fentarel.android.module.startpage.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.util.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.account.AccountServer;

@RunWith(RobolectricTestRunner.class)
public class ChangePwdActivityTest extends AccountTestSupport {

    @Test
    public void forgotPasswordChecksTheMailedCodeThenOpensTheResetStep() {
        server.addAccount("pilot@mail.example", "secret12");
        ChangePwdActivity a = Robolectric.buildActivity(ChangePwdActivity.class,
                new Intent().putExtra("reset pwd", true)).setup().get();
        type(a.findViewById(R.id.et_old_pwd), "pilot@mail.example");
        a.findViewById(R.id.tv_get_code).performClick();
        waitFor(() -> server.lastCode("pilot@mail.example") != null);

        type(a.findViewById(R.id.et_verification_code), server.lastCode("pilot@mail.example"));
        a.findViewById(R.id.btn_pwd_ok).performClick();

        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ForgetPwdActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(server.lastCode("pilot@mail.example"), next.getStringExtra("ver code"));
        assertEquals("pilot@mail.example", next.getStringExtra("user name"));
    }

    @Test
    public void codeCheckLostToTheNetworkLeavesGetCodeWorking() throws Exception {
        ChangePwdActivity a = Robolectric.buildActivity(ChangePwdActivity.class,
                new Intent().putExtra("reset pwd", true)).setup().get();
        type(a.findViewById(R.id.et_old_pwd), "pilot@mail.example");
        type(a.findViewById(R.id.et_verification_code), "123456");
        server.stop();
        a.findViewById(R.id.btn_pwd_ok).performClick();
        waitFor(() -> a.getString(R.string.no_network).equals(toastText()));

        // the service is back, and the user asks for a fresh code
        server = new AccountServer().useForApp();
        server.addAccount("pilot@mail.example", "secret12");
        a.findViewById(R.id.tv_get_code).performClick();
        waitFor(() -> a.getString(R.string.ver_code_note).equals(toastText()));
        assertNull(shadowOf(a).peekNextStartedActivity());
    }

    @Test
    public void changePasswordWhileSignedInStoresTheNewToken() {
        server.addAccount("pilot@mail.example", "secret12");
        PreferenceUtils.putString("token", server.tokenFor("pilot@mail.example"));
        PreferenceUtils.putString("user name", "pilot@mail.example");
        ChangePwdActivity a = Robolectric.buildActivity(ChangePwdActivity.class).setup().get();
        type(a.findViewById(R.id.et_old_pwd), "secret12");
        type(a.findViewById(R.id.et_new_pwd), "better34");
        type(a.findViewById(R.id.et_repeat_new_pwd), "better34");
        a.findViewById(R.id.btn_pwd_ok).performClick();

        waitFor(a::isFinishing);
        assertEquals("better34", server.accounts.get("pilot@mail.example").password);
        assertEquals("pilot@mail.example", server.tokens.get(PreferenceUtils.getString("token", "")));
    }

    @Test
    public void wrongOldPasswordIsReported() {
        server.addAccount("pilot@mail.example", "secret12");
        PreferenceUtils.putString("token", server.tokenFor("pilot@mail.example"));
        ChangePwdActivity a = Robolectric.buildActivity(ChangePwdActivity.class).setup().get();
        type(a.findViewById(R.id.et_old_pwd), "nothis12");
        type(a.findViewById(R.id.et_new_pwd), "better34");
        type(a.findViewById(R.id.et_repeat_new_pwd), "better34");
        a.findViewById(R.id.btn_pwd_ok).performClick();

        waitFor(() -> a.getString(R.string.old_pwd_error).equals(toastText()));
        assertEquals("secret12", server.accounts.get("pilot@mail.example").password);
    }
}
