/*
 * Finds a printable IPv4 address. It prefers the Wi-Fi connection's integer address and otherwise
 * scans every interface in enumeration order. A failed scan is logged and the method returns the
 * empty result.
 */
package cn.hw.ics.locsdk.util;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * The device's network address.
 */
public class NetworkUtil {

    /**
     * The Wi-Fi address when Wi-Fi has one, else the first IPv4 address of any interface that is
     * not loopback; "" when there is none.
     */
    public static String getIPAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int ip = wifiManager == null || wifiManager.getConnectionInfo() == null ? 0
                : wifiManager.getConnectionInfo().getIpAddress();
        // Zero stands for "no Wi-Fi address" here, which sends the search on to the interfaces.
        if (ip != 0) {
            return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
        }
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    // The first match wins, and IPv6 addresses are passed over even when no IPv4
                    // address exists.
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException | NullPointerException e) {
            WriteLogUtil.saveLogToFile("NetworkUtil: " + e.getMessage());
        }
        return "";
    }
}
