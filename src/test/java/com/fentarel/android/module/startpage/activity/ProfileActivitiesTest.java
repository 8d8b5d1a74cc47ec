package com.fentarel.android.module.startpage.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.util.PreferenceUtils;
import com.luck.picture.lib.entity.LocalMedia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** Nickname and avatar of the signed-in user. */
@RunWith(RobolectricTestRunner.class)
public class ProfileActivitiesTest extends AccountTestSupport {

    @Test
    public void setNicknameSavesItOnTheServerAndLocally() {
        signedIn("pilot@mail.example");
        SetNickNameActivity a = Robolectric.buildActivity(SetNickNameActivity.class).setup().get();
        type(a.findViewById(R.id.et_input_nickname), "Skywalker");
        a.findViewById(R.id.tv_right_view).performClick();

        waitFor(a::isFinishing);
        assertEquals("Skywalker", server.accounts.get("pilot@mail.example").nickname);
        assertEquals("Skywalker", PreferenceUtils.getString("nick name", ""));
    }

    @Test
    public void unreachableServerShowsNoNetworkAndKeepsTheName() {
        signedIn("pilot@mail.example");
        PreferenceUtils.putString("nick name", "Ace");
        server.stop();
        SetNickNameActivity a = Robolectric.buildActivity(SetNickNameActivity.class).setup().get();
        type(a.findViewById(R.id.et_input_nickname), "Skywalker");
        a.findViewById(R.id.tv_right_view).performClick();

        waitFor(() -> a.getString(R.string.no_network).equals(toastText()));
        assertEquals("Ace", PreferenceUtils.getString("nick name", ""));
        assertFalse(a.isFinishing());
    }

    @Test
    public void pickedGenderIsShown() {
        MyProfileActivity a = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
        a.findViewById(R.id.rl_gender).performClick();
        android.app.Dialog picker = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        clickInLatestDialog(a.getString(R.string.text_girls));
        assertEquals(a.getString(R.string.text_girls), ((android.widget.TextView) a.findViewById(R.id.tv_select_gender)).getText().toString());
        assertFalse(picker.isShowing());
    }

    @Test
    public void avatarFromPhotosIsCroppedCompressedAndUploaded() throws Exception {
        signedIn("pilot@mail.example");
        AvatarSelectActivity a = Robolectric.buildActivity(AvatarSelectActivity.class).setup().get();
        a.findViewById(R.id.tv_from_photos).performClick();
        pickPicture(a, pictureFile(a));

        waitFor(a::isFinishing);
        String url = server.accounts.get("pilot@mail.example").headIcon;
        assertEquals(url, PreferenceUtils.getString("head icon", ""));
        File compressed = new File(a.getCacheDir(), "picture_selector").listFiles((d, n) -> n.startsWith("compress_"))[0];
        assertArrayEquals(Files.readAllBytes(compressed.toPath()), server.files.get(url.substring(server.url().length() + 1)));
    }
}
