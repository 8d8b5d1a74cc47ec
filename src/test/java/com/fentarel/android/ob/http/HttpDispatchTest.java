package com.fentarel.android.ob.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.fentarel.android.ob.entity.CollegeManualInfo;
import com.fentarel.android.ob.http.manual.CollegeManualRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import stubs.account.AccountServer;

/**
 * The flight college's manual list, asked for as its screen does, from the user-centre stand-in.
 * (Plain Application until MyApplication is in the build; nothing here needs it.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HttpDispatchTest {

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

    private Message send(CollegeManualRequest request) throws InterruptedException {
        List<Message> replies = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                replies.add(Message.obtain(msg));
            }
        };
        HttpDispatch.send(RuntimeEnvironment.getApplication(), request, handler.obtainMessage(0));
        long end = System.currentTimeMillis() + 8000;
        while (replies.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("no reply", !replies.isEmpty());
        return replies.get(0);
    }

    @Test
    public void manualListOfTheProductAndLanguage() throws Exception {
        server.helpManual.add(new JSONObject().put("productName", "Model Q").put("fileType", "doc").put("language", "en")
                .put("fileSize", 2.5).put("imageUrl", server.url() + "/m.png").put("docUrl", server.url() + "/manual/quick-start.pdf")
                .put("Name", "Quick start").put("updatedAt", "2026-01-01"));
        server.helpManual.add(new JSONObject().put("productName", "Model G").put("fileType", "doc").put("language", "en")
                .put("fileSize", 1.0).put("imageUrl", "").put("docUrl", "").put("Name", "Other").put("updatedAt", "2026-01-01"));

        CollegeManualRequest request = new CollegeManualRequest("Model Q", "doc", "en");
        Message reply = send(request);

        assertEquals(200, reply.getData().getInt("httpCode"));
        assertEquals(10000, request.getResultCode());
        List<CollegeManualInfo> manuals = request.getCollegeManuals();
        assertEquals(1, manuals.size());
        assertEquals("Quick start", manuals.get(0).getCollegeManualName());
        assertEquals("quick-start.pdf", manuals.get(0).getCollegeManualFileName());
    }

    @Test
    public void unreachableServerIsReportedAsIoFailure() throws Exception {
        server.stop();
        CollegeManualRequest request = new CollegeManualRequest("Model Q", "video", "en", 2);
        Message reply = send(request);

        assertEquals(80002, reply.getData().getInt("httpCode"));
        assertNull(request.getCollegeManuals());
    }
}
