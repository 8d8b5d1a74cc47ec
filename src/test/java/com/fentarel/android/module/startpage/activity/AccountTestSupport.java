package com.fentarel.android.module.startpage.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import stubs.account.AccountServer;

/** Starts the account stand-in server for a test and points the app's user-centre URL at it. */
public abstract class AccountTestSupport {

    protected AccountServer server;

    @Before
    public void startServer() throws Exception {
        server = new AccountServer().useForApp();
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("fentarel.usercenter.url");
    }

    /** Runs the main looper until the condition holds (replies arrive on OkHttp's threads). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 8000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out; latest toast: " + toastText(), System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Text of the latest toast, whichever view it was built with. */
    protected static String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) {
            return null;
        }
        String text = ShadowToast.getTextOfLatestToast();
        return text != null && !text.isEmpty() || toast.getView() == null ? text : firstText(toast.getView());
    }

    private static String firstText(View v) {
        if (v instanceof TextView) {
            return ((TextView) v).getText().toString();
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String t = firstText(((ViewGroup) v).getChildAt(i));
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /** Signs an account in on the server and stores the session as the sign-in screen does. */
    protected void signedIn(String name) {
        if (!server.accounts.containsKey(name)) {
            server.addAccount(name, "secret12");
        }
        com.fentarel.android.ob.util.PreferenceUtils.putBoolean("is login", true);
        com.fentarel.android.ob.util.PreferenceUtils.putString("token", server.tokenFor(name));
        com.fentarel.android.ob.util.PreferenceUtils.putString("user name", name);
    }

    /** Clicks the button or item with this text in the dialog shown last. */
    protected static void clickInLatestDialog(String text) {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        View button = find(d.getWindow().getDecorView(), text);
        assertTrue("no button " + text, button != null);
        button.performClick();
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && v.hasOnClickListeners() && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /** A small picture file on the phone, as a user would pick it. */
    protected static java.io.File pictureFile(android.content.Context context) throws java.io.IOException {
        java.io.File file = new java.io.File(context.getExternalFilesDir(null), "picked.png");
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888);
        try (java.io.OutputStream out = new java.io.FileOutputStream(file)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Plays the picture picker the screen opened: it picks the file in the platform picker and
     * hands the picker's result back to the screen.
     */
    protected static void pickPicture(android.app.Activity screen, java.io.File file) {
        org.robolectric.shadows.ShadowActivity.IntentForResult open = shadowOf(screen).getNextStartedActivityForResult();
        android.app.Activity picker = org.robolectric.Robolectric.buildActivity(com.luck.picture.lib.PictureSelectorActivity.class, open.intent).setup().get();
        org.robolectric.shadows.ShadowActivity.IntentForResult platform = shadowOf(picker).getNextStartedActivityForResult();
        shadowOf(picker).receiveResult(platform.intent, android.app.Activity.RESULT_OK,
                new android.content.Intent().setData(android.net.Uri.fromFile(file)));
        assertTrue(picker.isFinishing());
        // The two starts were taken from the for-result list; drop them from the plain one too.
        shadowOf(screen).getNextStartedActivity();
        shadowOf(picker).getNextStartedActivity();
        shadowOf(screen).receiveResult(open.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    protected static void type(View field, String text) {
        ((TextView) field).setText(text);
    }
}
