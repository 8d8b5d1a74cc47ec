package com.fentarel.android.ob.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.Polyline;
import com.fentarel.android.ob.R;
import com.fentarel.android.ob.database.flightlog.FlyingLogDao;
import com.fentarel.android.ob.entity.FlyingLocationInfo;
import com.fentarel.android.ob.entity.FlyingLogInfo;
import com.fentarel.android.ob.util.FlightRecordFiles;
import com.fentarel.android.ob.util.PreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import fentarel.android.map.MapView;

/** Flight logs: the list from the app's own database, a log's detail with its track, KMZ export and import. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp")
public class FlightLogActivitiesTest {

    private static final String USER = "pilot@example.com";
    private static final long TAKE_OFF = 1_700_000_000_000L;

    @Before
    public void freshShareRoots() {
        // FileProvider keeps each authority's roots in a static map, resolved against the first
        // application that installed it; under Robolectric that is an earlier test's data dir.
        ((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(
                android.support.v4.content.FileProvider.class, "sCache")).clear();
        // so does the flight-log database, made once with the application of the test that first used it
        org.robolectric.util.ReflectionHelpers.setStaticField(FlyingLogDao.class, "instance", null);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 8000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private static FlightLogListActivity openList(Intent intent) throws InterruptedException {
        intent.setClass(org.robolectric.RuntimeEnvironment.getApplication(), FlightLogListActivity.class);
        intent.putExtra("com.fentarel.android.extra.USER_NAME", USER);
        FlightLogListActivity list = Robolectric.buildActivity(FlightLogListActivity.class, intent).setup().get();
        RecyclerView rv = list.findViewById(R.id.rv_flight_list);
        waitFor(() -> rv.getAdapter() != null || !list.getString(R.string.app_please_wait)
                .equals(((TextView) list.findViewById(R.id.tv_no_record)).getText().toString()));
        rv.scrollToPosition(1);
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    private static View findButton(View v, String text) {
        if (v instanceof android.widget.Button && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findButton(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void recordFlight() throws InterruptedException {
        recordFlight(1500);
    }

    private static void recordFlight(double mileage) throws InterruptedException {
        FlyingLogInfo log = new FlyingLogInfo();
        log.setLogTakeOffTime(TAKE_OFF);
        log.setLogTakeOffTimeStr(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", java.util.Locale.US)
                .format(new java.util.Date(TAKE_OFF)));
        log.setLogLandingTime(TAKE_OFF + 125_000);
        log.setLogDuration(125_000);
        log.setLogTotalMileage(mileage);
        log.setLogMaxHeight(42);
        log.setLogMaxSpeed(9);
        log.setLogHomeLat(31.3111);
        log.setLogHomeLon(120.6021);
        log.setLogLastLat(31.3711);
        log.setLogLastLon(120.6821);
        log.setLogDroneSSID("drone-1");
        FlyingLogDao dao = FlyingLogDao.getInstance();
        dao.setUserName(USER);
        dao.insertLogsInTransaction(Arrays.asList(log));
        List<FlyingLocationInfo> track = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            FlyingLocationInfo p = new FlyingLocationInfo();
            p.setLocationTime(TAKE_OFF);
            p.setLocationRunTime(i * 1000L);
            p.setLocationLat(31.3111 + 0.03 * i);
            p.setLocationLon(120.6021 + 0.04 * i);
            p.setLocationHeight(10 * i);
            track.add(p);
        }
        dao.insertLocationsAsync(track);
        waitFor(() -> dao.queryLocations(0, TAKE_OFF).size() == 3);
    }

    @Test
    public void listDetailTrackExportImport() throws Exception {
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        FlightLogListActivity empty = openList(new Intent());
        assertEquals(empty.getString(R.string.flight_log_no_flight_logs),
                ((TextView) empty.findViewById(R.id.tv_no_record)).getText().toString());

        recordFlight();
        FlightLogListActivity list = openList(new Intent());
        RecyclerView rv = list.findViewById(R.id.rv_flight_list);
        assertEquals(2, rv.getAdapter().getItemCount()); // totals header + one flight
        rv.findViewHolderForAdapterPosition(1).itemView.performClick();

        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(FlightLogDetailActivity.class.getName(), open.getComponent().getClassName());
        FlightLogDetailActivity detail = Robolectric.buildActivity(FlightLogDetailActivity.class, open).setup().get();
        assertEquals("02:05", ((TextView) detail.findViewById(R.id.tv_flying_time)).getText().toString());
        MapView map = (MapView) detail.getSupportFragmentManager().findFragmentById(R.id.MapFlightLogDetailFragment).getView();
        AMap amap = ((TextureMapView) ((ViewGroup) map.getChildAt(0)).getChildAt(0)).getMap();
        waitFor(() -> amap.getMapShapes().stream().anyMatch(s -> s instanceof Polyline));
        Polyline track = (Polyline) amap.getMapShapes().stream().filter(s -> s instanceof Polyline).findFirst().get();
        assertEquals(3, track.getPoints().size());

        // share the map snapshot: the chooser gets a content Uri the app's FileProvider serves
        detail.findViewById(R.id.ib_share_more).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog share = ShadowDialog.getLatestDialog();
        findButton(share.getWindow().getDecorView(), detail.getString(R.string.flight_log_dialog_btn_share)).performClick();
        Intent chooser = shadowOf(detail.getApplication()).getNextStartedActivity();
        Uri shared = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.fentarel.android.ob.flightlog.fileprovider", shared.getAuthority());
        assertNotNull(android.graphics.BitmapFactory.decodeFile(
                new File(new File(detail.getCacheDir(), "flight_log_share"), shared.getLastPathSegment()).getPath()));

        // export the checked log as KMZ
        list.findViewById(R.id.bt_edit_log).performClick();
        rv.scrollToPosition(1);
        shadowOf(Looper.getMainLooper()).idle();
        rv.findViewHolderForAdapterPosition(1).itemView.performClick();
        list.findViewById(R.id.ib_export_log).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        File[] kmz = new File(android.os.Environment.getExternalStorageDirectory(), "FentarelPilot/KML").listFiles();
        assertEquals(1, kmz.length);
        assertTrue(kmz[0].getName().endsWith(".kmz"));

        // a fresh device: the log is gone, then opening the .kmz with the app brings it back with its track
        FlyingLogDao.getInstance().deleteLogsAsync(FlyingLogDao.getInstance().queryLogs(50, ""));
        waitFor(() -> FlyingLogDao.getInstance().countLogs("") == 0);
        FlightLogListActivity imported = openList(new Intent(Intent.ACTION_VIEW, Uri.fromFile(kmz[0])));
        waitFor(() -> FlyingLogDao.getInstance().countLogs("") == 1);
        assertEquals(TAKE_OFF, FlyingLogDao.getInstance().queryLogs(50, "").get(0).getLogTakeOffTime());
    }

    @Test
    public void anonymousFlightJoinsTheAccountAtLogin() throws Exception {
        recordFlight(); // the account's first flight, in an earlier run
        FlyingLogInfo anonymous = FlyingLogDao.getInstance().queryLogs(1, "").get(0);
        anonymous.setLogTakeOffTime(TAKE_OFF + 86_400_000);
        anonymous.setLogTakeOffTimeStr("2023-11-15 22:13:20 +0000");
        org.robolectric.util.ReflectionHelpers.setStaticField(FlyingLogDao.class, "instance", null);
        FlyingLogDao.getInstance().setUserName(""); // a new run, flown before logging in
        FlyingLogDao.getInstance().insertLogsInTransaction(Arrays.asList(anonymous));
        FlightLogListActivity list = openList(new Intent()); // logged in
        assertEquals(3, ((RecyclerView) list.findViewById(R.id.rv_flight_list)).getAdapter().getItemCount());
        org.robolectric.util.ReflectionHelpers.setStaticField(FlyingLogDao.class, "instance", null);
        FlyingLogDao.getInstance().setUserName(""); // the next run logs in again
        list = openList(new Intent());
        assertEquals(3, ((RecyclerView) list.findViewById(R.id.rv_flight_list)).getAdapter().getItemCount());
    }

    @Test
    public void importingAFlightAlreadyThereAddsNoTrackPoints() throws Exception {
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        recordFlight(); // three track points
        String kmz = FlightRecordFiles.exportKmz(org.robolectric.RuntimeEnvironment.getApplication(),
                FlyingLogDao.getInstance().queryLogs(50, ""));
        FlightLogListActivity list = openList(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(kmz))));
        String duplicate = list.getString(R.string.flight_log_tips_import_kmz_failed_duplicate_data);
        waitFor(() -> duplicate.equals(ShadowToast.getTextOfLatestToast()));
        Thread.sleep(500); // the points are written on a thread of their own
        assertEquals(3, FlyingLogDao.getInstance().queryLocations(0, TAKE_OFF).size());
    }

    @Test
    public void detailInFeet() throws Exception {
        PreferenceUtils.putInt("unite_setting_mode_key", 1); // feet, as chosen in the settings
        recordFlight(); // 1500 m, 42 m high at most, 9 m/s at most
        FlightLogListActivity list = openList(new Intent());
        ((RecyclerView) list.findViewById(R.id.rv_flight_list)).findViewHolderForAdapterPosition(1).itemView.performClick();
        FlightLogDetailActivity detail = Robolectric.buildActivity(FlightLogDetailActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        String ft = detail.getString(R.string.unit_ft);
        assertEquals("4921.3" + ft, ((TextView) detail.findViewById(R.id.tv_flying_mileage)).getText().toString());
        assertEquals("137.8" + ft, ((TextView) detail.findViewById(R.id.tv_flying_max_height)).getText().toString());
        assertEquals("29.5" + detail.getString(R.string.unit_ft_s),
                ((TextView) detail.findViewById(R.id.tv_flying_max_speed)).getText().toString());
    }

    @Test
    public void listTotalInMiles() throws Exception {
        PreferenceUtils.putInt("unite_setting_mode_key", 1); // feet and miles
        recordFlight(); // 1500 m
        FlyingLogInfo first = FlyingLogDao.getInstance().queryLogs(1, "").get(0);
        FlyingLogDao.getInstance().insertLogsInTransaction(Collections.nCopies(2, first)); // 4500 m in all
        FlightLogListActivity list = openList(new Intent());
        RecyclerView rv = list.findViewById(R.id.rv_flight_list);
        rv.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2.8", ((TextView) rv.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.tv_flight_total_mileage)).getText().toString());
    }

    @Test
    public void longFlightInMiles() throws Exception {
        PreferenceUtils.putInt("unite_setting_mode_key", 1);
        recordFlight(3000); // 9842.5 ft, 1.86 miles
        FlightLogListActivity list = openList(new Intent());
        ((RecyclerView) list.findViewById(R.id.rv_flight_list)).findViewHolderForAdapterPosition(1).itemView.performClick();
        FlightLogDetailActivity detail = Robolectric.buildActivity(FlightLogDetailActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        assertEquals("1.9" + detail.getString(R.string.flight_log_unit_mile),
                ((TextView) detail.findViewById(R.id.tv_flying_mileage)).getText().toString());
    }

    @Test
    @Config(qualifiers = "w800dp-h450dp-land")
    public void savedFromTheDetailOnAWideScreen() throws Exception {
        recordFlight();
        FlightLogListActivity list = openList(new Intent());
        IntelligentModesTest.tap(list.findViewById(R.id.dh_drawer)); // the panel slides up over the map
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        IntelligentModesTest.tap(((RecyclerView) list.findViewById(R.id.rv_flight_list)).findViewHolderForAdapterPosition(1).itemView);
        FlightLogDetailActivity detail = Robolectric.buildActivity(FlightLogDetailActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        IntelligentModesTest.tap(detail.findViewById(R.id.ib_save_capture));
        View download = findButton(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                detail.getString(R.string.gallery_btn_download));
        assertTrue(download.getHeight() >= download.getMinimumHeight()); // not squeezed under the snapshot
        IntelligentModesTest.tap(download);
        File saved = new File(android.os.Environment.getExternalStorageDirectory(), "DCIM/FENTAREL/flight_log_" + TAKE_OFF + ".png");
        assertNotNull(android.graphics.BitmapFactory.decodeFile(saved.getPath()));
    }

    @Test
    @Config(qualifiers = "w800dp-h450dp-land")
    public void rowBelowTheScreenOpensAfterASwipe() throws Exception {
        recordFlight();
        FlyingLogInfo first = FlyingLogDao.getInstance().queryLogs(1, "").get(0);
        FlyingLogDao.getInstance().insertLogsInTransaction(Collections.nCopies(3, first)); // listed above it
        FlightLogListActivity list = openList(new Intent());
        RecyclerView rv = list.findViewById(R.id.rv_flight_list);
        IntelligentModesTest.tap(list.findViewById(R.id.dh_drawer)); // the panel slides up
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Rect seen = new Rect();
        BooleanSupplier shown = () -> rv.findViewHolderForAdapterPosition(4) != null
                && rv.findViewHolderForAdapterPosition(4).itemView.getGlobalVisibleRect(seen)
                && seen.height() == rv.findViewHolderForAdapterPosition(4).itemView.getHeight();
        assertFalse(shown.getAsBoolean());
        Rect at = new Rect(); // swipe up across the list where it is drawn
        rv.getGlobalVisibleRect(at);
        long t = SystemClock.uptimeMillis();
        View window = rv.getRootView();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at.centerX(), at.bottom - 1, 0));
        for (int step = 1; step <= 10; step++) {
            window.dispatchTouchEvent(MotionEvent.obtain(t, t + 16 * step, MotionEvent.ACTION_MOVE,
                    at.centerX(), at.bottom - 1 - (at.height() - 2) * step / 10f, 0));
        }
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 160, MotionEvent.ACTION_UP, at.centerX(), at.top + 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shown.getAsBoolean());
        IntelligentModesTest.tap(rv.findViewHolderForAdapterPosition(4).itemView);
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(first.getLogID(), ((FlyingLogInfo) open.getSerializableExtra("com.fentarel.android.extra.FLIGHT_LOG")).getLogID());
    }

    @Test
    public void droneTypeStepsBothWaysFromTheMiddle() throws Exception {
        recordFlight(); // drone-1
        FlyingLogInfo other = FlyingLogDao.getInstance().queryLogs(1, "").get(0);
        other.setLogTakeOffTime(TAKE_OFF + 86_400_000);
        other.setLogDroneSSID("drone-2");
        FlyingLogDao.getInstance().insertLogsInTransaction(Arrays.asList(other));
        FlightLogListActivity list = openList(new Intent()); // all flights, drone-1, drone-2
        View selector = list.findViewById(R.id.sv_select_drone_type);
        TextView type = list.findViewById(R.id.tv_drone_type);
        String all = type.getText().toString();
        List<String> seen = new ArrayList<>();
        for (int id : new int[]{R.id.iv_next_type, R.id.iv_previous_type, R.id.iv_next_type, R.id.iv_next_type,
                R.id.iv_previous_type, R.id.iv_next_type}) {
            IntelligentModesTest.tap(list.findViewById(id));
            waitFor(selector::isEnabled); // the logs of the chosen type are loaded
            seen.add(type.getText().toString());
        }
        String first = seen.get(0), last = seen.get(3);
        assertFalse(first.equals(all) || last.equals(first));
        assertEquals(Arrays.asList(first, all, first, last, first, last), seen);
    }
}
