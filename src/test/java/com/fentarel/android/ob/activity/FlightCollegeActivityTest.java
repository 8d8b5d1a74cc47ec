package com.fentarel.android.ob.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.player.CollegeVideoDownloader;
import com.fentarel.android.ob.player.MJDownloadProgressView;
import com.fentarel.android.ob.player.MJVideoPlayer;
import com.fentarel.android.ob.player.MediaPlayerManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import stubs.account.AccountServer;

/** Flight college: the manual list from the user-centre stand-in, playing one of its videos and downloading it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInDownloadManager.class, RealTimeSleep.class})
public class FlightCollegeActivityTest {

    private AccountServer server;

    @Before
    public void start() throws Exception {
        server = new AccountServer().useForApp();
    }

    @After
    public void stop() {
        server.stop();
        System.clearProperty("fentarel.usercenter.url");
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 8000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void videoThatCannotBeOpenedShowsThePlayButtonAgain() throws Exception {
        FlightCollegeActivity first = Robolectric.buildActivity(FlightCollegeActivity.class).setup().get();
        TextView empty = first.findViewById(R.id.tv_empty_view);
        waitFor(() -> first.getString(R.string.app_empty).equals(empty.getText().toString()));
        JSONObject asked = server.last("/helpManual").body;
        String docUrl = server.url() + "/college/missing.mp4";
        synchronized (server) {
            server.helpManual.add(new JSONObject().put("productName", asked.getString("productName"))
                    .put("fileType", "video").put("language", asked.getString("language"))
                    .put("Name", "Missing").put("fileSize", 2048).put("imageUrl", server.url() + "/college/cover.jpg")
                    .put("docUrl", docUrl).put("updatedAt", "2026-12-01"));
        }
        ShadowMediaPlayer.addException(DataSource.toDataSource(docUrl), new IOException("not found"));

        FlightCollegeActivity college = Robolectric.buildActivity(FlightCollegeActivity.class).setup().get();
        ListView list = college.findViewById(R.id.lv_academy_video);
        waitFor(() -> list.getChildCount() == 1);
        list.getChildAt(0).findViewById(R.id.iv_start_play).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MJVideoPlayer player = (MJVideoPlayer) ((ViewGroup) list.getChildAt(0).findViewById(R.id.fl_play_container)).getChildAt(0);
        waitFor(() -> player.findViewById(R.id.iv_video_start).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, player.findViewById(R.id.pb_video_loading).getVisibility());
    }

    @Test
    public void listLoadsAndVideoPlays() throws Exception {
        FlightCollegeActivity first = Robolectric.buildActivity(FlightCollegeActivity.class).setup().get();
        TextView empty = first.findViewById(R.id.tv_empty_view);
        waitFor(() -> first.getString(R.string.app_empty).equals(empty.getText().toString()));

        // the service now holds one video for the product and language the screen asked for
        JSONObject asked = server.last("/helpManual").body;
        String docUrl = server.url() + "/college/first-flight.mp4";
        server.files.put("college/first-flight.mp4", new byte[2048]);
        synchronized (server) {
            server.helpManual.add(new JSONObject().put("productName", asked.getString("productName"))
                    .put("fileType", "video").put("language", asked.getString("language"))
                    .put("Name", "First flight").put("fileSize", 2048).put("imageUrl", server.url() + "/college/cover.jpg")
                    .put("docUrl", docUrl).put("updatedAt", "2026-12-01"));
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(docUrl), new ShadowMediaPlayer.MediaInfo(60_000, 0));

        FlightCollegeActivity college = Robolectric.buildActivity(FlightCollegeActivity.class).setup().get();
        ListView list = college.findViewById(R.id.lv_academy_video);
        waitFor(() -> list.getAdapter().getCount() == 1);
        waitFor(() -> list.getChildCount() == 1);
        View row = list.getChildAt(0);
        assertEquals("First flight", ((TextView) row.findViewById(R.id.tv_manual_name)).getText().toString());

        row.findViewById(R.id.iv_start_play).performClick();
        waitFor(() -> MediaPlayerManager.getInstance().isPlaying());
        View playing = list.getChildAt(0);
        assertTrue(((ViewGroup) playing.findViewById(R.id.fl_play_container)).getChildAt(0) instanceof MJVideoPlayer);

        // download it: the row shows the progress, then the downloaded mark
        StandInDownloadManager.holdCompletion();
        ((ViewGroup) playing.findViewById(R.id.fl_download_container)).getChildAt(0).performClick();
        View downloading = list.getAdapter().getView(0, list.getChildAt(0), list);
        MJDownloadProgressView progress = (MJDownloadProgressView) ((ViewGroup) downloading.findViewById(R.id.fl_download_container)).getChildAt(0);
        File video = new File(CollegeVideoDownloader.VIDEO_DIR, "first-flight.mp4");
        waitFor(() -> video.length() == 2048);
        TextView percent = progress.findViewById(R.id.tv_download_progress_text);
        waitFor(() -> "100%".equals(percent.getText().toString()));
        StandInDownloadManager.completeDownloads();
        waitFor(() -> ((ViewGroup) list.getChildAt(0).findViewById(R.id.fl_download_container)).getChildAt(0) instanceof ImageView);
        ImageView mark = (ImageView) ((ViewGroup) list.getChildAt(0).findViewById(R.id.fl_download_container)).getChildAt(0);
        assertEquals(R.mipmap.ic_flight_college_has_download, shadowOf(mark.getDrawable()).getCreatedFromResId());
    }
}
