/*
 * Reads the Wi-Fi MAC address, first from the wlan0 interface. When that yields nothing or throws,
 * it falls back to WifiManager's connection info. An interface failure is logged through
 * WriteLogUtil before the fallback.
 */
package cn.hw.ics.locsdk.util;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.net.NetworkInterface;
import java.net.SocketException;

/**
 * The device's Wi-Fi MAC address.
 */
public class GetMacUtil {

    /**
     * The hardware address of wlan0 as colon-separated hex, else the one Wi-Fi reports; "" when
     * neither is known.
     */
    public static String getMacAddress(Context context) {
        try {
            NetworkInterface wlan = NetworkInterface.getByName("wlan0");
            byte[] mac = wlan == null ? null : wlan.getHardwareAddress();
            if (mac != null && mac.length > 0) {
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    // Each byte becomes two lower-case hex digits, with a colon before every byte
                    // but the first, so six bytes give 17 characters.
                    sb.append(sb.length() == 0 ? "" : ":").append(String.format("%02x", b));
                }
                return sb.toString();
            }
        } catch (SocketException e) {
            WriteLogUtil.saveLogToFile("GetMacUtil: " + e.getMessage());
        }
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        String mac = wifiManager == null || wifiManager.getConnectionInfo() == null ? null
                : wifiManager.getConnectionInfo().getMacAddress();
        // A null anywhere on the WifiManager path ends as an empty string, never null.
        return mac == null ? "" : mac;
    }
}
