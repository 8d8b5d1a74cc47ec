package com.fentarel.android.module.startpage.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.activity.IntelligentModesTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ForgetPwdActivityTest extends AccountTestSupport {

    /** The reset step opened with a code sent to the account, the new password typed twice. */
    private ForgetPwdActivity openWithNewPassword() throws Exception {
        server.addAccount("13800138000", "secret12");
        String code = server.sendCode("13800138000");
        Intent intent = new Intent().putExtra("forget pwd phone", true).putExtra("user name", "13800138000")
                .putExtra("ver code", code);
        ForgetPwdActivity a = Robolectric.buildActivity(ForgetPwdActivity.class, intent).setup().get();
        type(a.findViewById(R.id.et_forget_new_pwd), "better34");
        type(a.findViewById(R.id.et_forget_repeat_pwd), "better34");
        return a;
    }

    @Test
    public void resetStepSetsTheNewPassword() throws Exception {
        ForgetPwdActivity a = openWithNewPassword();
        a.findViewById(R.id.btn_forget_ok).performClick();

        waitFor(a::isFinishing);
        assertEquals("better34", server.accounts.get("13800138000").password);
        assertEquals(a.getString(R.string.reset_success), toastText());
    }

    @Test
    public void repeatChangedToAnotherPasswordIsNotSent() throws Exception {
        ForgetPwdActivity a = openWithNewPassword();
        type(a.findViewById(R.id.et_forget_repeat_pwd), "better35");
        IntelligentModesTest.tap(a.findViewById(R.id.btn_forget_ok));

        assertFalse(a.findViewById(R.id.btn_forget_ok).isEnabled());
        assertNull(server.last("/checkNewPassword"));
        assertEquals("secret12", server.accounts.get("13800138000").password);
    }
}
