package com.fentarel.android.ob;

import com.fentarel.android.ob.device.GeneralHelper;

import org.robolectric.TestLifecycleApplication;

import java.lang.reflect.Method;

/**
 * Robolectric builds this in place of the manifest's MyApplication (it looks for "Test" + that
 * class's name): the real application, whose onCreate runs unchanged. On a device CrashHandler
 * passes a crash on to the platform's handler; the test JVM has none, so CrashHandler would end
 * the JVM with System.exit(10). Here the handler it passes on to prints the crash, and the crash
 * handler installed by one test's application is taken down after that test, since the JVM
 * outlives it, and so are the process singletons that application bound.
 */
public class TestMyApplication extends MyApplication implements TestLifecycleApplication {

    private static final Thread.UncaughtExceptionHandler PRINT = (thread, e) -> e.printStackTrace();

    @Override
    public void onCreate() {
        Thread.setDefaultUncaughtExceptionHandler(PRINT);
        super.onCreate();
    }

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        Thread.setDefaultUncaughtExceptionHandler(PRINT);
        // The helpers GeneralHelper.init bound to this application are process singletons; they
        // are let go as exitApp lets them go, so the next test's application binds them afresh.
        if (GeneralHelper.getContext() == this) {
            GeneralHelper.release();
        }
    }
}
