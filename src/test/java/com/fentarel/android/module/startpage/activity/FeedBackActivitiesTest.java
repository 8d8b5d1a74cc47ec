package com.fentarel.android.module.startpage.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.activity.IntelligentModesTest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Sending feedback, and the list and detail of one's feedback. */
@RunWith(RobolectricTestRunner.class)
public class FeedBackActivitiesTest extends AccountTestSupport {

    @Test
    public void sendFeedbackWithAPicture() throws Exception {
        signedIn("pilot@mail.example");
        FeedBackActivity a = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
        RecyclerView pictures = a.findViewById(R.id.rc_picture_view);
        pictures.getChildAt(0).performClick();
        pickPicture(a, pictureFile(a));
        type(a.findViewById(R.id.et_user_input_text), "The gimbal drifts left.");
        a.findViewById(R.id.btn_send_question).performClick();

        waitFor(() -> ShadowDialog.getLatestDialog() instanceof com.fentarel.android.ob.view.MessageDialog
                && ShadowDialog.getLatestDialog().isShowing());
        JSONObject entry = server.accounts.get("pilot@mail.example").feedback.get(0);
        assertEquals("The gimbal drifts left.", entry.getString("detail"));
        String picture = entry.getJSONArray("uploadFile").getJSONObject(0).getString("uploadFile1");
        assertTrue(server.files.get(picture.substring(server.url().length() + 1)).length > 0);
    }

    @Test
    public void emptyFeedbackIsNotSent() throws Exception {
        signedIn("pilot@mail.example");
        FeedBackActivity a = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
        View send = a.findViewById(R.id.btn_send_question);
        IntelligentModesTest.tap(send);
        type(a.findViewById(R.id.et_user_input_text), "Sent after the empty one.");
        IntelligentModesTest.tap(send);

        waitFor(() -> !server.accounts.get("pilot@mail.example").feedback.isEmpty());
        assertEquals(1, server.accounts.get("pilot@mail.example").feedback.size());
        assertEquals("Sent after the empty one.", server.accounts.get("pilot@mail.example").feedback.get(0).getString("detail"));
    }

    @Test
    public void feedbackTextStopsAtAThousandCharacters() {
        signedIn("pilot@mail.example");
        FeedBackActivity a = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
        android.widget.EditText text = a.findViewById(R.id.et_user_input_text);
        text.setText(new String(new char[990]).replace('\0', 'a'));
        text.getText().insert(5, "bbbbbbbbbbbbbbbbbbbb");

        assertEquals(1000, text.length());
        assertEquals("aaaaabbbbbbbbbbaaaa", text.getText().toString().substring(0, 19));
        assertTrue(a.findViewById(R.id.btn_send_question).isEnabled());
    }

    @Test
    public void listOpenAndDeleteFeedback() throws Exception {
        signedIn("pilot@mail.example");
        server.addFeedback("pilot@mail.example", "First", "2026-01-01 10:00:00");
        server.addFeedback("pilot@mail.example", "Second", "2026-01-02 10:00:00");
        server.answerFeedback("pilot@mail.example", 1, "Please update the firmware.");

        MyFeedBackActivity list = Robolectric.buildActivity(MyFeedBackActivity.class).setup().get();
        RecyclerView rows = list.findViewById(R.id.recycler_feed_list);
        waitFor(() -> rows.getAdapter().getItemCount() == 2);
        rows.measure(0, 0);
        rows.layout(0, 0, 800, 1200);
        rows.getChildAt(1).performClick();

        Intent open = shadowOf(list).getNextStartedActivity();
        MyFeedDetailActivity detail = Robolectric.buildActivity(MyFeedDetailActivity.class, open).setup().get();
        assertEquals("First", ((TextView) detail.findViewById(R.id.tv_detail_user_text)).getText().toString());
        assertEquals("Please update the firmware.", ((TextView) detail.findViewById(R.id.tv_detail_cs_text)).getText().toString());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.rl_customer_view).getVisibility());

        detail.findViewById(R.id.iv_right_view).performClick();
        clickInLatestDialog(detail.getString(R.string.app_ok));
        waitFor(() -> server.accounts.get("pilot@mail.example").feedback.size() == 1);
        assertEquals("Second", server.accounts.get("pilot@mail.example").feedback.get(0).getString("detail"));
    }

    @Test
    public void feedbackPicturesOpenFullScreen() throws Exception {
        signedIn("pilot@mail.example");
        FeedBackActivity send = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
        ((RecyclerView) send.findViewById(R.id.rc_picture_view)).getChildAt(0).performClick();
        pickPicture(send, pictureFile(send));
        type(send.findViewById(R.id.et_user_input_text), "Photo attached.");
        send.findViewById(R.id.btn_send_question).performClick();
        waitFor(() -> !server.accounts.get("pilot@mail.example").feedback.isEmpty());

        MyFeedBackActivity list = Robolectric.buildActivity(MyFeedBackActivity.class).setup().get();
        RecyclerView rows = list.findViewById(R.id.recycler_feed_list);
        waitFor(() -> rows.getAdapter().getItemCount() == 1);
        rows.measure(0, 0);
        rows.layout(0, 0, 800, 1200);
        rows.getChildAt(0).performClick();
        MyFeedDetailActivity detail = Robolectric.buildActivity(MyFeedDetailActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        RecyclerView pictures = detail.findViewById(R.id.rc_feed_detail_pic);
        pictures.measure(0, 0);
        pictures.layout(0, 0, 800, 400);
        pictures.getChildAt(0).findViewById(R.id.iv_select_picture).performClick();

        PhotoViewActivity photo = Robolectric.buildActivity(PhotoViewActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        assertEquals("1/1", ((TextView) photo.findViewById(R.id.tv_pic_num)).getText().toString());
        assertEquals(1, ((android.support.v4.view.ViewPager) photo.findViewById(R.id.vp_photo_Big)).getAdapter().getCount());
    }

    @Test
    public void feedbackListLoadsTheNextPageAtTheEnd() throws Exception {
        signedIn("pilot@mail.example");
        for (int i = 0; i < 12; i++) {
            server.addFeedback("pilot@mail.example", "Note " + i, "2026-01-01 10:00:" + (10 + i));
        }
        MyFeedBackActivity list = Robolectric.buildActivity(MyFeedBackActivity.class).setup().get();
        RecyclerView rows = list.findViewById(R.id.recycler_feed_list);
        waitFor(() -> rows.getAdapter().getItemCount() == 10);

        rows.measure(0, 0);
        rows.layout(0, 0, 800, 5000);
        rows.onScrollStateChanged(RecyclerView.SCROLL_STATE_IDLE);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));

        waitFor(() -> rows.getAdapter().getItemCount() == 12);
        assertEquals(2, server.last("/getFeedBack").body.getInt("pageNo"));
    }

    @Test
    public void deleteAllFeedback() throws Exception {
        signedIn("pilot@mail.example");
        server.addFeedback("pilot@mail.example", "First", "2026-01-01 10:00:00");
        MyFeedBackActivity list = Robolectric.buildActivity(MyFeedBackActivity.class).setup().get();
        waitFor(() -> ((RecyclerView) list.findViewById(R.id.recycler_feed_list)).getAdapter().getItemCount() == 1);

        list.findViewById(R.id.iv_right_view).performClick();
        clickInLatestDialog(list.getString(R.string.app_ok));

        waitFor(() -> list.findViewById(R.id.tv_no_record_view).getVisibility() == View.VISIBLE);
        assertTrue(server.accounts.get("pilot@mail.example").feedback.isEmpty());
    }
}
