/*
 * Checks that GpsCollectProvider hands fixes to its callback only while the latest satellite
 * status looks like outdoors. A shadow LocationManager keeps the GpsStatus listeners and answers
 * getGpsStatus from the last GnssStatus it was given. satellites() plays a status event, and fix()
 * plays a location, idles the main looper and returns the callback count. The assertions pin the
 * rule: at least four satellites used in the fix, with an average C/N0 of at least 20 dB-Hz. Fixes
 * are serialised with Gson so a whole bean compares as one string.
 */
package cn.hw.ics.locsdk.sensor.provider;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import cn.hw.ics.locsdk.beans.GPSInfoBean;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * GPS fixes and satellite status. At SDK 35 the platform refuses the GpsStatus APIs; a phone
 * running an app that targets 30 or lower answers them, and the shadow below plays that phone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GpsCollectProviderTest.GpsStatusPhone.class)
public class GpsCollectProviderTest {

    /** LocationManager of a phone that still serves GpsStatus listeners. */
    @Implements(LocationManager.class)
    public static class GpsStatusPhone extends ShadowLocationManager {
        /**
         * Listeners the provider registered, each called by simulateEvent.
         */
        private final List<GpsStatus.Listener> statusListeners = new ArrayList<>();
        /**
         * The status served by getGpsStatus. It is set before the listeners are told, so they read
         * the new sky.
         */
        private GnssStatus satellites;

        @Implementation
        @Override
        protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
            statusListeners.add(listener);
            // true tells the provider its listener was accepted.
            return true;
        }

        @Implementation
        @Override
        protected void removeGpsStatusListener(GpsStatus.Listener listener) {
            statusListeners.remove(listener);
        }

        @Implementation
        protected GpsStatus getGpsStatus(GpsStatus status) {
            // The passed-in status is ignored and a new one is built on every call. The 0 is the
            // time to first fix.
            return GpsStatus.create(satellites, 0);
        }

        void simulateEvent(int event, GnssStatus status) {
            satellites = status;
            // Iterates over a copy, so a listener that removes itself during the call does not
            // break the loop.
            for (GpsStatus.Listener l : new ArrayList<>(statusListeners)) {
                l.onGpsStatusChanged(event);
            }
        }
    }

    private LocationManager locationManager;
    private final List<String> fixes = new ArrayList<>();
    /**
     * Milliseconds. Each fix adds 5000, so consecutive fixes are 5 s apart.
     */
    private long fixTime = 1_000_000L;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // Fine location is granted so the provider may register for GPS updates.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    private GpsCollectProvider startProvider() {
        GpsCollectProvider provider = new GpsCollectProvider(RuntimeEnvironment.getApplication(),
                new GpsCollectProvider.GpsDataCallback() {
                    @Override
                    public void onData(GPSInfoBean gpsInfoBean) {
                        // Gson writes the bean's fields, so the JSON string stands for the whole
                        // bean.
                        fixes.add(new Gson().toJson(gpsInfoBean));
                    }
                });
        // init comes before start, as in every test here.
        provider.init();
        provider.start();
        return provider;
    }

    /** Satellites as {constellation, svid, C/N0}. */
    private static GnssStatus sky(float[]... sats) {
        GnssStatus.Builder b = new GnssStatus.Builder();
        for (float[] s : sats) {
            // Every satellite gets elevation 45 and azimuth 90. It counts as used in the fix only
            // when its C/N0 is above 0.
            b.addSatellite((int) s[0], (int) s[1], s[2], 45f, 90f, true, true, s[2] > 0,
                    false, 0f, false, 0f);
        }
        return b.build();
    }

    private static float[] gps(int svid, float cn0) {
        return new float[]{GnssStatus.CONSTELLATION_GPS, svid, cn0};
    }

    private void satellites(GnssStatus status) {
        ((GpsStatusPhone) Shadow.extract(locationManager))
                .simulateEvent(GpsStatus.GPS_EVENT_SATELLITE_STATUS, status);
    }

    /** A fix; returns how many fixes the callback has had since. */
    private int fix(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAltitude(12);
        l.setAccuracy(5);
        fixTime += 5000;
        l.setTime(fixTime);
        // Elapsed realtime matches the fix time in nanoseconds: the first fix at 1,005,000 ms is
        // 1,005,000,000,000 ns.
        l.setElapsedRealtimeNanos(fixTime * 1_000_000L);
        shadowOf(locationManager).simulateLocation(l);
        // Location updates are delivered on the main looper, so it is idled before counting.
        shadowOf(Looper.getMainLooper()).idle();
        return fixes.size();
    }

    @Test
    public void outdoorFixReachesTheCallback() {
        startProvider();
        // SNRs 30, 25, 0, 20, 25: four in use, average 25, so outdoors.
        satellites(sky(gps(1, 30), gps(2, 25), gps(3, 0), gps(4, 20), gps(5, 25)));
        // The fix follows an outdoor status, so it is the first callback.
        assertEquals(1, fix(30.5, 114.25));
        // Only latitude, longitude, altitude and accuracy appear, in that order.
        assertEquals("{\"latitude\":30.5,\"longitude\":114.25,\"altitude\":12.0,\"accuracy\":5.0}",
                fixes.get(0));
    }

    @Test
    public void fixesAreWithheldWhileTheSatellitesSayIndoors() {
        GpsCollectProvider provider = startProvider();
        // Three satellites with signal are too few.
        satellites(sky(gps(1, 40), gps(2, 40), gps(3, 40), gps(4, 0)));
        // Three used satellites, however strong, hold the fix back.
        assertEquals(0, fix(30.5, 114.25));
        // Four, but averaging 19.75 dB-Hz.
        satellites(sky(gps(1, 20), gps(2, 20), gps(3, 20), gps(4, 19)));
        // (20 + 20 + 20 + 19) / 4 = 19.75, which is below 20.
        assertEquals(0, fix(30.5, 114.25));
        // An average of exactly 20 is outdoors.
        satellites(sky(gps(1, 20), gps(2, 20), gps(3, 20), gps(4, 20)));
        // Four satellites at exactly 20 pass, so the threshold is inclusive.
        assertEquals(1, fix(30.5, 114.25));
        // Satellites above PRN 64 (GLONASS) do not count.
        satellites(sky(gps(1, 40), gps(2, 40), gps(3, 40),
                new float[]{GnssStatus.CONSTELLATION_GLONASS, 5, 40},
                new float[]{GnssStatus.CONSTELLATION_GLONASS, 6, 40}));
        // GpsStatus reports GLONASS 5 and 6 with PRNs above 64, which leaves three GPS satellites:
        // indoors, so still one fix.
        assertEquals(1, fix(30.5, 114.25));
        // Other status events leave the judgement as it was; no satellites at all is indoors.
        ((GpsStatusPhone) Shadow.extract(locationManager)).simulateEvent(GpsStatus.GPS_EVENT_STARTED,
                sky(gps(1, 40), gps(2, 40), gps(3, 40), gps(4, 40)));
        // GPS_EVENT_STARTED leaves the earlier indoor judgement in place, even though the sky it
        // carries is good.
        assertEquals(1, fix(30.5, 114.25));
        satellites(sky(gps(1, 40), gps(2, 40), gps(3, 40), gps(4, 40)));
        // The same sky sent as a satellite-status event does count.
        assertEquals(2, fix(30.5, 114.25));
        satellites(sky());
        // An empty sky means no satellite is used, which is indoors.
        assertEquals(2, fix(30.5, 114.25));

        // Stopped: neither fixes nor status reach the provider.
        satellites(sky(gps(1, 40), gps(2, 40), gps(3, 40), gps(4, 40)));
        // The good sky just before stop would let this fix through if the provider were still
        // listening, so the unchanged count shows both feeds are detached.
        provider.stop();
        assertEquals(2, fix(30.5, 114.25));
    }
}
