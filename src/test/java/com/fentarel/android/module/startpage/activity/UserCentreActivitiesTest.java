package com.fentarel.android.module.startpage.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.util.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** User centre (session check) and the agreement pages. */
@RunWith(RobolectricTestRunner.class)
public class UserCentreActivitiesTest extends AccountTestSupport {

    @Test
    public void userCentreShowsTheSignedInUser() {
        signedIn("pilot@mail.example");
        PreferenceUtils.putString2("nick name", "Ace");
        UserCenterActivity a = Robolectric.buildActivity(UserCenterActivity.class).setup().get();
        waitFor(() -> server.last("/checkToken") != null);
        assertEquals("Ace", ((TextView) a.findViewById(R.id.tv_login_status)).getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.tv_sign_in).getVisibility());
    }

    @Test
    public void expiredSessionSignsTheUserOut() {
        server.addAccount("pilot@mail.example", "secret12");
        PreferenceUtils.putBoolean2("is login", true);
        PreferenceUtils.putString2("token", "no-longer-valid");
        UserCenterActivity a = Robolectric.buildActivity(UserCenterActivity.class).setup().get();

        waitFor(() -> a.getString(R.string.login_has_expired).equals(toastText()));
        assertFalse(PreferenceUtils.getBoolean2("is login", true));
        assertEquals(a.getString(R.string.not_logged_in), ((TextView) a.findViewById(R.id.tv_login_status)).getText().toString());
    }

    @Test
    public void agreementPageLoadsTheServersUrl() {
        WebViewActivity a = Robolectric.buildActivity(WebViewActivity.class,
                new Intent().putExtra("title_is_protocol", true)).setup().get();
        WebView web = a.findViewById(R.id.webView);
        waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        assertEquals(server.url() + "/agreement/useragreement/en-us.html", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, web.getVisibility());
    }
}
