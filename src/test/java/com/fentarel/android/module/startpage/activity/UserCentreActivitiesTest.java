package com.fentarel.android.module.startpage.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.util.PreferenceUtils;

import com.amap.api.maps.AMap;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.Marker;
import com.fentarel.android.module.startpage.finddrone.LastDroneStore;
import com.fentarel.android.ob.activity.FlightCollegeActivity;
import com.fentarel.android.ob.activity.FlightLogListActivity;
import com.fentarel.android.ob.database.flightlog.FlyingLogDao;
import com.fentarel.android.ob.entity.FlyingLogInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** User centre (session check, flight totals, find my drone, flight log and college) and the agreement pages. */
@RunWith(RobolectricTestRunner.class)
public class UserCentreActivitiesTest extends AccountTestSupport {

    @Test
    public void userCentreShowsTheSignedInUser() {
        signedIn("pilot@mail.example");
        PreferenceUtils.putString("nick name", "Ace");
        UserCenterActivity a = Robolectric.buildActivity(UserCenterActivity.class).setup().get();
        waitFor(() -> server.last("/checkToken") != null);
        assertEquals("Ace", ((TextView) a.findViewById(R.id.tv_login_status)).getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.tv_sign_in).getVisibility());
    }

    @Test
    public void expiredSessionSignsTheUserOut() {
        server.addAccount("pilot@mail.example", "secret12");
        PreferenceUtils.putBoolean("is login", true);
        PreferenceUtils.putString("token", "no-longer-valid");
        UserCenterActivity a = Robolectric.buildActivity(UserCenterActivity.class).setup().get();

        waitFor(() -> a.getString(R.string.login_has_expired).equals(toastText()));
        assertFalse(PreferenceUtils.getBoolean("is login", true));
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

    private static FlyingLogInfo flight(long takeOff, long durationMs, float metres) {
        FlyingLogInfo log = new FlyingLogInfo();
        log.setLogTakeOffTime(takeOff);
        log.setLogTakeOffTimeStr(String.valueOf(takeOff));
        log.setLogLandingTime(takeOff + durationMs);
        log.setLogDuration(durationMs);
        log.setLogTotalMileage(metres);
        log.setLogDroneSSID("drone-1");
        return log;
    }

    @Test
    public void userCentreShowsTheFlightTotalsInMiles() {
        signedIn("pilot@mail.example");
        PreferenceUtils.putInt("unite_setting_mode_key", 1);
        FlyingLogDao.getInstance().setUserName("pilot@mail.example");
        FlyingLogDao.getInstance().insertLogsInTransaction(java.util.Arrays.asList(
                flight(1_700_000_000_000L, 90_000, 1500), flight(1_700_000_900_000L, 30_000, 700)));

        UserCenterActivity a = Robolectric.buildActivity(UserCenterActivity.class).setup().get();
        TextView flights = a.findViewById(R.id.tv_flight_num);
        waitFor(() -> flights.getText().toString().startsWith("2"));
        assertEquals("2" + a.getString(R.string.flight_log_unit_flight), flights.getText().toString());
        // 2200 m are 7217.8 ft, 1.4 miles
        assertEquals("1.4" + a.getString(R.string.flight_log_unit_mile), ((TextView) a.findViewById(R.id.tv_flight_mileage)).getText().toString());
        assertEquals("2.0" + a.getString(R.string.flight_log_unit_minute), ((TextView) a.findViewById(R.id.tv_flight_time)).getText().toString());
    }

    @Test
    public void findMyDroneShowsTheLastPositionOnTheMap() {
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        LastDroneStore.setLastModel("Model Q");
        LastDroneStore.setLastTime(1_700_000_000_000L);
        LastDroneStore.setLastDroneLat(31.2304);
        LastDroneStore.setLastDroneLng(121.4737);
        LastDroneStore.setLastHomeLat(31.2300);
        LastDroneStore.setLastHomeLng(121.4730);
        LastDroneStore.save(app);
        LastDroneStore.setLastTime(-1);

        UserCenterActivity centre = Robolectric.buildActivity(UserCenterActivity.class).setup().get();
        centre.findViewById(R.id.rl_find_the_drone).performClick();
        FindDroneActivity find = Robolectric.buildActivity(FindDroneActivity.class, shadowOf(centre).getNextStartedActivity()).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals("Model Q", ((TextView) find.findViewById(R.id.model)).getText().toString());
        assertEquals(LastDroneStore.formatLastTime(), ((TextView) find.findViewById(R.id.time)).getText().toString());
        assertEquals("31.2304,121.4737", ((TextView) find.findViewById(R.id.position)).getText().toString());
        fentarel.android.map.MapView map = find.findViewById(R.id.mapView);
        AMap amap = ((TextureMapView) ((android.view.ViewGroup) map.getChildAt(0)).getChildAt(0)).getMap();
        // drone and home point, drawn once the map reports loaded
        waitFor(() -> amap.getMapShapes().stream().filter(s -> s instanceof Marker).count() == 2);

        find.findViewById(R.id.ibtn_close_pc).performClick();
        assertTrue(find.isFinishing());
    }

    @Test
    public void flightLogAndCollegeOpenFromTheUserCentre() throws Exception {
        signedIn("pilot@mail.example");
        server.helpManual.add(new JSONObject().put("productName", "mantisQ").put("fileType", "video").put("language", "en-us")
                .put("fileSize", 12.5).put("imageUrl", "").put("docUrl", server.url() + "/college/first-flight.mp4")
                .put("Name", "First flight").put("updatedAt", "2026-01-01"));
        UserCenterActivity centre = Robolectric.buildActivity(UserCenterActivity.class).setup().get();

        centre.findViewById(R.id.rl_flight_log).performClick();
        Intent log = shadowOf(centre).getNextStartedActivity();
        assertEquals(FlightLogListActivity.class.getName(), log.getComponent().getClassName());
        assertEquals("pilot@mail.example", log.getStringExtra("com.fentarel.android.extra.USER_NAME"));

        centre.findViewById(R.id.rl_flight_college).performClick();
        FlightCollegeActivity college = Robolectric.buildActivity(FlightCollegeActivity.class, shadowOf(centre).getNextStartedActivity()).setup().get();
        android.widget.ListView list = college.findViewById(R.id.lv_academy_video);
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("mantisQ", server.last("/helpManual").body.getString("productName"));
    }
}
