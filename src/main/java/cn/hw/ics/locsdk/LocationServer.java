/*
 * Wraps a single GpsFusionLocClient in a process-wide instance for floor-type location, forwarding
 * its results to the listener given at creation. getInstance builds it once and keeps the context,
 * which also registers a receiver that only logs screen on, off and unlock events. startLoc must
 * follow getInstance because it reads that context to set the log directory. stopLoc pauses,
 * refresh forwards to the client at most once per 10 seconds, and destory unregisters the receiver
 * and clears the instance so the next getInstance builds a new one.
 */
package cn.hw.ics.locsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.util.Log;

import cn.hw.ics.locsdk.sensor.provider.StepDetectionProvider;
import cn.hw.ics.locsdk.util.WriteLogUtil;

import java.util.Map;

public class LocationServer {
    private static volatile LocationServer locationServer;
    private static Context mycontext;
    /**
     * Passed to GpsFusionLocClient.getInstance as its fourth argument; it is 1 and never changed
     * here.
     */
    int ioflag =1;
    private LocClient.OnLocResultReceivedListener locListener;
    /**
     * Only the first successful call's arguments are used; later calls return the same instance.
     * Any exception is logged and becomes a null return, so callers must check for null.
     */
    public static LocationServer getInstance(Context context, String serverUrl, String appKey,
                                             LocClient.OnLocResultReceivedListener locListener) {
        try {
            WriteLogUtil.saveBaowutong("LocationServerInstance: " + serverUrl + " value: " + appKey);
            if (locationServer == null) {
                synchronized (LocationServer.class) {
                    if (locationServer == null) {
                        // the context the screen receiver is registered with, kept for destory
                        mycontext = context;
                        locationServer = new LocationServer(context, serverUrl, appKey, locListener);
                    }
                }
            }
            return locationServer;
        } catch (Exception e) {
            WriteLogUtil.saveLogToFile("Location server:" + e.getMessage());
            return null;
        }
    }

    /**
     * Registers the screen receiver with the given context, the same one kept in mycontext that
     * destory unregisters it from.
     */
    private LocationServer(Context context, String serverUrl, String appKey,
                           LocClient.OnLocResultReceivedListener locListener) {
        this.locListener = locListener;
        client = GpsFusionLocClient.getInstance(context, serverUrl, appKey,ioflag,LocClient.TYPE_FLOOR);
        startScreenBroadcastReceiver(context);
    }

    public boolean isRuning() {
        return client.isRunning();
    }

    /**
     * The client is started before its listener is set, and each result goes to the listener given
     * at creation and is then logged. Setup errors, such as a null mycontext, are caught and only
     * logged.
     */
    public void startLoc() {
        try {
            // Log files go under a directory named after the package on external storage.
            String path = Environment.getExternalStorageDirectory().getAbsolutePath() +
                    "/" + mycontext.getPackageName() + "/";
            WriteLogUtil.setSdPath(path);
            if (client != null) {
                client.start();
                client.setOnLocResultReceivedListener(new LocClient.OnLocResultReceivedListener() {
                    @Override
                    public void onSuccess(int type, Map<String, String> map) {
                        locListener.onSuccess(type, map);
                        WriteLogUtil.saveBaowutong("LocationServer: onSuccess " + type + " result:" + map.size());
                    }

                    @Override
                    public void onFailed(String code, String msg) {
                        locListener.onFailed(code, msg);
                        WriteLogUtil.saveBaowutong("LocationServer: onFailed " + code + " message:" + msg);
                    }
                });
            }
        } catch (Exception e) {
            WriteLogUtil.saveLogToFile("Location server start:" + e.getMessage());
        }
        WriteLogUtil.saveAcceptServerBody("*** Start Location ***");
        WriteLogUtil.saveAcceptServerBody("Version 0611 修复室外转室内不显示bug");
    }

    public void clearServerId() {
        client.clearServerId();
    }

    /**
     * Stops and detaches the listener only when the client is running; resetting refreshTime lets
     * the next refresh run at once.
     */
    public void stopLoc() {
        try {
            if (client != null && client.isRunning()) {
                client.stop();
                client.removeLocResultReceivedListener();
            }
            refreshTime = 0;
        } catch (Exception e) {
            WriteLogUtil.saveLogToFile("Location server stop:" + e.getMessage());
        }
        WriteLogUtil.saveAcceptServerBody("*** Pause Location ***");
    }

    private long refreshTime = 0;

    /**
     * Throttled by wall-clock time: with refreshTime 0 the first call always runs, and after a run
     * at t calls up to t+10000 ms are ignored. A run at 50000 means 60000 is skipped and 60001
     * runs.
     */
    public void refresh() {
        try {
            if (client != null) {
                if (System.currentTimeMillis() - refreshTime > 10000) {
                    refreshTime = System.currentTimeMillis();
                    client.refresh();
                    WriteLogUtil.saveAcceptServerBody("*** Refresh Location ***");
                }
            }
        } catch (Exception e) {
            WriteLogUtil.saveLogToFile("Location server refresh:" + e.getMessage());
        }
    }

    public String getVersion() {
        return "ICS Hybrid Location System V200R002C30SPC020";
    }

    //一些资源的释放，关闭
    public void destory() {
        WriteLogUtil.saveBaowutong("LocationServer: destory ");
        try {
            mycontext.unregisterReceiver(mScreenReceiver);
            if (client != null && client.isRunning()) {
                client.stop();
                client.removeLocResultReceivedListener();
            }
            if(locationServer != null){
                locationServer =null;
            }
        } catch (Exception e) {
            WriteLogUtil.saveLogToFile("Location server destory:" + e.getMessage());
        }
    }

    private ScreenBroadcastReceiver mScreenReceiver;
    /**
     * Only logs screen on, off and unlock; it starts no location work.
     */
    private class ScreenBroadcastReceiver extends BroadcastReceiver {
        private String action = null;

        @Override
        public void onReceive(Context context, Intent intent) {
            action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action)) { // 开屏
                Log.i("ccScreen", "on");
                WriteLogUtil.saveLogToFile("ACTION_SCREEN_ON");
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) { // 锁屏
                Log.i("ccScreen", "off");
                WriteLogUtil.saveLogToFile("ACTION_SCREEN_OFF");
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) { // 解锁
                WriteLogUtil.saveLogToFile("ACTION_USER_PRESENT");
            }
        }
    }

    /**
     * Registered once per instance from the constructor; destory is the only place it is
     * unregistered.
     */
    private void startScreenBroadcastReceiver(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        mScreenReceiver = new ScreenBroadcastReceiver();
        context.registerReceiver(mScreenReceiver, filter);
    }

    private GpsFusionLocClient client;
    private StepDetectionProvider stepDetectionProvider = null;
}
