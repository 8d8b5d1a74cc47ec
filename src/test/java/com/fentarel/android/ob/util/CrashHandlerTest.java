package com.fentarel.android.ob.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.fentarel.android.module.startpage.activity.AccountTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Crash logs left by an earlier run are sent to the user centre and then deleted. */
@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest extends AccountTestSupport {

    @Test
    public void crashLogsOfThisVersionAreUploadedThenDeleted() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File log = new File(app.getFilesDir(), "2026-01-01-10-00-00.log");
        File old = new File(app.getFilesDir(), "2026-01-01-09-00-00.log");
        try (FileOutputStream out = new FileOutputStream(log)) {
            out.write("DRONE-PRODUCT:Test drone\nversionCode:1000\nNullPointerException at ...\n".getBytes(StandardCharsets.UTF_8));
        }
        try (FileOutputStream out = new FileOutputStream(old)) {
            out.write("versionCode:999\n".getBytes(StandardCharsets.UTF_8));
        }

        CrashHandler.getInstance().uploadLogsAsync();

        waitFor(() -> !log.exists());
        assertTrue(old.exists());
        assertEquals("1000", server.last("/autoUploadFile").body.getString("bulidVersion"));
        assertEquals(log.getName(), server.last("/autoUploadFile").body.getString("fileName"));
        assertTrue(new String(server.files.get("crashlog/" + log.getName()), StandardCharsets.UTF_8).contains("NullPointerException"));
    }
}
