/*
 * Offers one process-wide BroadcastReceiver that logs connectivity changes and answers questions
 * about the current network. init must run first: it keeps the context, fetches
 * ConnectivityManager and registers this receiver for CONNECTIVITY_ACTION; destroy unregisters it.
 * Queries through ConnectivityManager report nothing connected (false or -1) before init, while
 * isWifiOpened and gotoNetworkSettings use mContext directly and throw NullPointerException
 * without it. onReceive only writes log lines.
 */
package cn.hw.ics.locsdk.util;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.util.Log;

public class NetworkMonitor extends BroadcastReceiver {

    private static final String TAG = "NetworkMonitor";
    /**
     * The static instance holds whatever context init stores for the life of the process; the lint
     * warning about that is suppressed.
     */
    @SuppressLint("StaticFieldLeak")
    private static final NetworkMonitor _instance = new NetworkMonitor();

    public static NetworkMonitor getInstance() {
        return _instance;
    }

    private Context mContext;
    private ConnectivityManager mConnectivityManager;

    public void init(Context context) {
        mContext = context;
        mConnectivityManager = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mContext.registerReceiver(this, filter);
    }

    /**
     * Pair with one init call: the fields stay set so queries keep answering afterwards, and
     * Android throws IllegalArgumentException when unregistering a receiver that is not
     * registered.
     */
    public void destroy(){
        if (mContext!=null){
            mContext.unregisterReceiver(this);
        }
    }

    public boolean isNetworkConnected() {
        if (mConnectivityManager != null) {
            @SuppressLint("MissingPermission") NetworkInfo mNetworkInfo = mConnectivityManager
                    .getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                // Uses isAvailable rather than isConnected, so a network that is possible but not
                // yet connected still counts.
                return mNetworkInfo.isAvailable();
            }
        }
        return false;
    }

    public boolean isWifiConnected() {
        if (mConnectivityManager != null) {
            @SuppressLint("MissingPermission") NetworkInfo mWiFiNetworkInfo = mConnectivityManager
                    .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (mWiFiNetworkInfo != null) {
                // A Wi-Fi link that is still connecting counts as connected here.
                return mWiFiNetworkInfo.isConnectedOrConnecting();
            }
        }
        return false;
    }

    public boolean isWifiOpened(){
        WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // 是否打开了Wifi
        if (wifiManager != null) {
            // Only ENABLED and ENABLING give true; DISABLED, DISABLING and UNKNOWN give false,
            // while a missing WifiManager is treated as Wi-Fi on.
            if (wifiManager.getWifiState() != WifiManager.WIFI_STATE_DISABLED
                    && wifiManager.getWifiState() != WifiManager.WIFI_STATE_DISABLING) {
                if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED
                        || wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLING) {
                    return true;
                }
            }
            return false;
        } else return true;
    }


    public boolean isMobileConnected() {
        if (mConnectivityManager != null) {
            @SuppressLint("MissingPermission") NetworkInfo mMobileNetworkInfo = mConnectivityManager
                    .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (mMobileNetworkInfo != null) {
                return mMobileNetworkInfo.isAvailable();
            }
        }
        return false;
    }

    public int getConnectedType() {
        if (mConnectivityManager != null) {
            @SuppressLint("MissingPermission") NetworkInfo mNetworkInfo = mConnectivityManager
                    .getActiveNetworkInfo();
            if (mNetworkInfo != null && mNetworkInfo.isAvailable()) {
                // Returns a ConnectivityManager TYPE_ constant such as TYPE_WIFI or TYPE_MOBILE;
                // -1 means no available active network or no init.
                return mNetworkInfo.getType();
            }
        }
        return -1;
    }

    public void gotoNetworkSettings(){
        mContext.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent's contents are not read; the state is queried afresh from ConnectivityManager
        // on each broadcast.
        boolean success = false;
        /**
         * 获取ConnectivityManager对象对应的NetworkInfo对象
         * 获取WIFI连接的信息
         */
        if (mConnectivityManager != null){
            @SuppressLint("MissingPermission") NetworkInfo wifiNetworkInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // A missing NetworkInfo maps to a null state, which never equals CONNECTED.
            NetworkInfo.State wifi = wifiNetworkInfo != null ? wifiNetworkInfo.getState() : null;
            if (NetworkInfo.State.CONNECTED == wifi) {
                success = true;
                Log.d(TAG, "WiFi网络已连接");
            }
            /**
             * 获取ConnectivityManager对象对应的NetworkInfo对象
             * 获取移动连接的信息
             */
            @SuppressLint("MissingPermission") NetworkInfo dataNetworkInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo.State data = dataNetworkInfo != null ? dataNetworkInfo.getState() : null;
            if (NetworkInfo.State.CONNECTED == data) {
                success = true;
                Log.d(TAG, "移动网络已连接");
            }
            if (!success) {
                Log.d(TAG, "网络连接已断开");
            }
        }
    }
}
