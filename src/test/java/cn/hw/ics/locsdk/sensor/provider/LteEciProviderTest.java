/*
 * Checks LteEciProvider against Robolectric's telephony and connectivity shadows. A test puts the
 * visible cells into the TelephonyManager shadow, then fires a signal-strength change and idles
 * the main looper. The provider then hands a BsBean to its callback, and the tests read the last
 * entry of handed. The static getNetworkState turns the active connection into an int code:
 * positive for LTE, negative for the other subtypes, Wi-Fi and no connection. setUp grants
 * location and phone-state permissions first, because without location permission nothing is
 * handed on.
 */
package cn.hw.ics.locsdk.sensor.provider;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.CellIdentityCdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.TelephonyManager;

import cn.hw.ics.locsdk.beans.BsBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellIdentityWcdmaBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellInfoWcdmaBuilder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Serving cell on signal strength changes, and the network type. At SDK 35 no telephony service
 * answers getNeighboringCellInfo (null), as on an LTE-only phone with Android 10 or later.
 */
@RunWith(RobolectricTestRunner.class)
public class LteEciProviderTest {

    private Application app;
    private TelephonyManager tm;
    /**
     * Every bean handed on, written as "eci/r"; a field the provider left unset shows as "null".
     */
    private final List<String> handed = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Granted before any provider starts. The permission check in
        // cellKindsFillTheBeanDifferently shows that nothing reaches the callback without location
        // permission.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private LteEciProvider startProvider() {
        LteEciProvider provider = new LteEciProvider(app, new LteEciProvider.OnDataCallback() {
            @Override
            public void onData(BsBean bsBean) {
                handed.add(bsBean.eci + "/" + bsBean.r);
            }
        });
        // Beans arrive only after this start; stopLTEProvider ends delivery, as the last check of
        // cellKindsFillTheBeanDifferently shows.
        provider.startLTEProvider();
        return provider;
    }

    private void cells(CellInfo... cells) {
        // Replaces the whole list the shadow reports, so each call states every cell that is
        // visible at once.
        shadowOf(tm).setAllCellInfo(Arrays.asList(cells));
    }

    private void signalChanged() {
        shadowOf(tm).setSignalStrength(SignalStrengthBuilder.newBuilder().build());
        // Idling the main looper runs what was posted there, so the callback has run before the
        // assertions read handed.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static CellInfo lte(int ci) {
        return CellInfoLteBuilder.newBuilder()
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setCi(ci).build()).build();
    }

    private static CellInfo gsm(int cid) {
        return CellInfoGsmBuilder.newBuilder()
                .setCellIdentity(CellIdentityGsmBuilder.newBuilder().setCid(cid).build()).build();
    }

    private static CellInfo wcdma(int cid) {
        return CellInfoWcdmaBuilder.newBuilder()
                .setCellIdentity(CellIdentityWcdmaBuilder.newBuilder().setCid(cid).build()).build();
    }

    private static CellInfo cdma(int basestation, int dbm) {
        CellInfoCdma c = new CellInfoCdma();
        // The arguments are network id 1, system id 2, the given base station id, zero longitude
        // and latitude, and no operator names.
        c.setCellIdentity(new CellIdentityCdma(1, 2, basestation, 0, 0, null, null));
        // The first value is the CDMA dBm that the bean carries as r; the other four only fill the
        // remaining ECIO and EVDO fields.
        c.setCellSignalStrength(new CellSignalStrengthCdma(dbm, -10, -90, -10, 5));
        return c;
    }

    @Test
    public void servingLteCellIsHandedOnWhenTheSignalChanges() {
        cells(lte(0x1A2B3C));
        startProvider();
        signalChanged();
        // An LTE cell sets eci to its ci, 1715004 in decimal, and leaves r unset.
        assertEquals(String.valueOf(0x1A2B3C) + "/null", handed.get(handed.size() - 1));
    }

    @Test
    public void cellKindsFillTheBeanDifferently() {
        LteEciProvider provider = startProvider();
        // Counts are taken relative to this, whatever the start itself handed on.
        int before = handed.size();
        // The LTE cell wins over a GSM one before it.
        cells(gsm(4660), lte(99));
        signalChanged();
        assertEquals("99/null", handed.get(handed.size() - 1));
        // CDMA gives the base station id and its dBm.
        cells(cdma(77, -85));
        signalChanged();
        assertEquals("77/-85", handed.get(handed.size() - 1));
        // WCDMA is not written into the bean, so no cell id is handed on, not the last one.
        cells(wcdma(555));
        signalChanged();
        assertEquals("null/null", handed.get(handed.size() - 1));
        // Each of the three signal changes handed on exactly one bean.
        assertEquals(before + 3, handed.size());

        // Without location permission nothing is handed on; after stop neither.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        signalChanged();
        assertEquals(before + 3, handed.size());
        // Location access is granted again, so the next check shows that stop, and not the
        // permission, keeps the count at before + 3.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        provider.stopLTEProvider();
        signalChanged();
        assertEquals(before + 3, handed.size());
    }

    private static NetworkInfo net(int type, int subtype, String subtypeName, NetworkInfo.State state) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type,
                subtype, true, state);
        info.setSubtype(subtype, subtypeName);
        return info;
    }

    @Test
    public void networkStateMapsTheActiveConnection() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiOff = net(ConnectivityManager.TYPE_WIFI, 0, "", NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifiOff);

        // Subtype, its name, expected state; unlisted subtypes go by the name.
        Object[][] mobile = {
                {TelephonyManager.NETWORK_TYPE_EDGE, "EDGE", -2},
                {TelephonyManager.NETWORK_TYPE_HSPAP, "HSPAP", -3},
                {TelephonyManager.NETWORK_TYPE_LTE, "LTE", 4},
                {TelephonyManager.NETWORK_TYPE_TD_SCDMA, "TD-SCDMA", -3},
                {TelephonyManager.NETWORK_TYPE_NR, "NR", -5},
        };
        for (Object[] m : mobile) {
            NetworkInfo info = net(ConnectivityManager.TYPE_MOBILE, (Integer) m[0], (String) m[1],
                    NetworkInfo.State.CONNECTED);
            shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, info);
            shadowOf(cm).setActiveNetworkInfo(info);
            // The subtype name serves as the failure message, so a failing row names itself. EDGE
            // gives -2, HSPAP and TD-SCDMA give -3, LTE gives 4 and NR gives -5.
            assertEquals((String) m[1], m[2], LteEciProvider.getNetworkState(app));
        }

        // Wi-Fi connected (or connecting) comes first, even with mobile data up.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                net(ConnectivityManager.TYPE_WIFI, 0, "", NetworkInfo.State.CONNECTING));
        // With Wi-Fi connecting, the code is -9 while the last mobile row (NR) is still active.
        assertEquals(-9, LteEciProvider.getNetworkState(app));

        shadowOf(cm).setActiveNetworkInfo(null);
        // With no active connection the code is -1.
        assertEquals(-1, LteEciProvider.getNetworkState(app));
    }
}
