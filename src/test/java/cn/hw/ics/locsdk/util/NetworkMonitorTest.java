package cn.hw.ics.locsdk.util;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NetworkMonitorTest {

    private static NetworkInfo net(int type, NetworkInfo.State state) {
        return ShadowNetworkInfo.newInstance(state == NetworkInfo.State.CONNECTED
                        ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, state == NetworkInfo.State.CONNECTED, state);
    }

    @Test
    public void reportsTheConnectionsOfTheDevice() {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = net(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE,
                net(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.DISCONNECTED));
        shadowOf(cm).setActiveNetworkInfo(wifi);

        NetworkMonitor monitor = NetworkMonitor.getInstance();
        monitor.init(app);
        try {
            assertTrue(monitor.isNetworkConnected());
            assertTrue(monitor.isWifiConnected());
            assertFalse(monitor.isMobileConnected());
            assertEquals(ConnectivityManager.TYPE_WIFI, monitor.getConnectedType());
            // It listens for connectivity changes.
            assertEquals(1, shadowOf(app).getReceiversForIntent(
                    new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).size());

            // Wi-Fi gone, nothing active.
            shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                    net(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.DISCONNECTED));
            shadowOf(cm).setActiveNetworkInfo(null);
            assertFalse(monitor.isNetworkConnected());
            assertFalse(monitor.isWifiConnected());
            assertEquals(-1, monitor.getConnectedType());

            WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
            shadowOf(wm).setWifiState(WifiManager.WIFI_STATE_ENABLING);
            assertTrue(monitor.isWifiOpened());
            shadowOf(wm).setWifiState(WifiManager.WIFI_STATE_DISABLING);
            assertFalse(monitor.isWifiOpened());
        } finally {
            monitor.destroy();
        }
        assertEquals(0, shadowOf(app).getReceiversForIntent(
                new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).size());
    }
}
