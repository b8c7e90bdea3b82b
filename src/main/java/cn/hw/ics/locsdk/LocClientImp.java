/*
 * Collects Wi-Fi, BLE, pressure, GPS and step samples from a sensor manager, queues them as
 * finger-info records, and sends each queued batch as JSON to a location server. Batches go out
 * every two seconds, and also once straight after the first Wi-Fi scan following start(). Sample
 * callbacks append to the shared fingerInfoAll queue. A Timer thread drains that queue into a
 * RequireLocBean and posts the JSON to a main-looper Handler, which calls the HTTP client. Replies
 * update serverId, buildingId, preResult and the error flags, and are handed to
 * LocClientReceiveImp, which delivers results through the adapter-mapping wrapper. Replies reach
 * the app only after setOnLocResultReceivedListener has been called.
 */
package cn.hw.ics.locsdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;

import cn.hw.ics.locsdk.adapter.DoubleTypeAdapter;
import cn.hw.ics.locsdk.adapter.FloatTypeAdapter;
import cn.hw.ics.locsdk.beans.ApiSyncTaskBean;
import cn.hw.ics.locsdk.beans.FingerInfoBean;
import cn.hw.ics.locsdk.beans.MacBean;
import cn.hw.ics.locsdk.beans.PreResultBean;
import cn.hw.ics.locsdk.beans.RequireLocBean;
import cn.hw.ics.locsdk.beans.RouteInfoBean;
import cn.hw.ics.locsdk.beans.SamplesBean;
import cn.hw.ics.locsdk.sensor.provider.MagnetismProvider;
import cn.hw.ics.locsdk.util.CryptoUtil;
import cn.hw.ics.locsdk.util.GetMacUtil;
import cn.hw.ics.locsdk.util.LonLatTest;
import cn.hw.ics.locsdk.util.NetworkUtil;
import cn.hw.ics.locsdk.util.WriteLogUtil;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Links sampling to server requests. A constructor that receives a null manager builds its own,
 * and the constructor installs both sample listeners on the manager.
 */
public class LocClientImp implements LocClient{
    private static final String TAG = "LocClient";

    /**
     * Values for the idtype entry of a result map; execLocate tags every server result with the
     * first one.
     */
    private static final String LOC_FROM_SERVER = "server";
    private static final String LOC_FROM_SMOOTH = "smooth";
    private static final String LOC_FROM_PDR = "pdr";

    private static final int LOC_FRONT = 1;
    private static final int LOC_BEHIND = 2;
    private static final int LOC_RIGHT = 3;
    private static final int LOC_LEFT = 4;


    /** the flag of each sample data*/
    private final boolean[] flag = new boolean[9];

    /** application context*/
    private final Context mContext;

    /** the sensors manager*/
    private MySensorsManager manager;

    /** http client*/
    private final LocHttpClient client;

    /** the array of coordinates' items*/
    private final List<ApiSyncTaskBean> mData;
    /**
     * Read from the gpsScale object of a reply whose loctype is not 100 and passed to the
     * receiver; stop() sets both back to null.
     */
    private Double gpsScaleX = null;
    private Double gpsScaleY = null;
    /**
     * The last location the server returned; every RequireLocBean carries it back to the server as
     * the previous result.
     */
    private PreResultBean preResult = null;

    /**
     * Queue shared by the sample callbacks, the timer thread and refresh(). Vector locks each
     * single call, and compound steps (drain, delete) lock on the list itself. refresh() swaps in
     * a new Vector instead of clearing this one.
     */
    private List<FingerInfoBean> fingerInfoAll = new Vector<>();

    /**
     * Maps server pixel coordinates for the app and for the 10014 message; until
     * setCoordinateAdapter is called it is an EmptyMapAdapter.
     */
    private CoordinateAdapter mapAdapter = new EmptyMapAdapter();

    /**
     * The last Wi-Fi, BLE and GPS records. They are resent when there is no serverId or an error
     * flag is set, and reused by refresh(); start() clears all three.
     */
    private FingerInfoBean wifiBackUpFb;
    private FingerInfoBean bleBackUpFb;
    private FingerInfoBean gpsBackUpFb;

    /**
     * Set by reply codes 0xFFFF0009 and 0xFFFF0013 and cleared by a code "0" reply or by start();
     * while either is set, backup records fill batches that lack Wi-Fi or BLE.
     */
    private boolean error0009 = false;
    private boolean error0013 = false;
    private final int maxPeriod = 60;

    private String serverId = "";
    /**
     * Assigns directly, skipping setServerId's 10-second hold and its reset of hasDeletedServerId.
     */
    public void setLocServerId(String serverIdTmp) {
        serverId = serverIdTmp;
    } // 当前serverId

    /**
     * Filled lazily by getDeviceId and cleared by resetLoc, so each session computes it again.
     */
    private String deviceId = "";   // device imei + pkg
    private String buildingId = ""; // 当前buildingId

    /**
     * Last BLE list size seen; the density listener hears only when the size changes.
     */
    private int bleDensity = 0; // ble 密度

    /**
     * Updated on every step callback, even while buildingId is empty.
     */
    private double direction = 0; // 当前方向

    /**
     * While false, the sample listener fills no record from Wi-Fi, BLE, pressure or GPS results.
     * The step listener does not check this flag.
     */
    private boolean isRunning = false;
    /**
     * Counts requests actually sent in this session; it is reported as send_count and through the
     * SENDCOUNT message.
     */
    private int sendCount = 0;

    /**
     * When 0, execLocate builds its handler but sends nothing.
     */
    private int IOFlag = -1;

    LocClientImp(Context context, MySensorsManager manager, String appkey, String appsecret, int ioflag, int floor) {

        mContext = context;
        client = LocHttpClient.getInstance(appkey, appsecret);

        this.manager = manager;

        mData = new ArrayList<>();

        IOFlag = ioflag;
        initSensorsManager();
        locClientReceiveImp=new LocClientReceiveImp();
    }

    private LocClient.OnLocResultReceivedListener locListener;
    private LocClientReceiveImp locClientReceiveImp;

    @Override
    public void setOnLocResultReceivedListener(final LocClient.OnLocResultReceivedListener listener){
        // Kept for execLocate, which drops replies when it is null and reports failures to it
        // directly; the receiver gets a wrapper instead.
        locListener = listener;
        // Tracking stays in server pixels; the adapter maps a copy on its way to the app.
        locClientReceiveImp.setOnLocResultReceivedListener(new LocClient.OnLocResultReceivedListener() {
            @Override
            public void onSuccess(int type, Map<String, String> result) {
                // For any type except outdoor, the x and y strings are parsed, mapped through the
                // adapter and written into a copy of the map, so the receiver's own map keeps
                // server pixels. A missing x or y makes parseDouble throw. Example: x "120.5" is
                // parsed to 120.5 and the mapped value goes back as a string.
                if (type != TYPE_OUTDOOR) {
                    double[] mapped = new double[2];
                    mapAdapter.mapPoint(new double[]{Double.parseDouble(result.get("x")), Double.parseDouble(result.get("y"))}, mapped);
                    result = new HashMap<>(result);
                    result.put("x", String.valueOf(mapped[0]));
                    result.put("y", String.valueOf(mapped[1]));
                }
                listener.onSuccess(type, result);
            }

            @Override
            public void onFailed(String code, String message) {
                listener.onFailed(code, message);
            }
        });
    }

    /**
     * Cleared by stop().
     */
    public Map<String, String> ret = null;

    /**
     * Clears only the reference execLocate checks; the wrapper already handed to the receiver
     * keeps its own reference to the app listener.
     */
    public void removeLocResultReceivedListener() {
        locListener = null;
    }

    /**
     * start locating
     */
    @Override
    public void start() {
        // stop() first tears down a running session's timer and sampling. resetLoc then clears the
        // ids and starts a new timer; it sets isRunning false, and the line after sets it back to
        // true. receiveCount -1 makes the first successful reply be skipped.
        stop();
        wifiBackUpFb = null;
        bleBackUpFb = null;
        gpsBackUpFb = null;

        error0009 = false;
        error0013 = false;
        resetLoc();
        isRunning = true;
        sendCount = 0;
        sendWifiInFirstTime = true;
        wifiOnDataBackTimes = 0;
        receiveCount = -1;
        // Sampling starts only if the manager is not already capturing; stop() stops it only while
        // it is.
        if (!manager.isDoingCapture()) {
            manager.startSampling();
        }
    }

    /** stop locating*/
    @Override
    public void stop() {
        // Does nothing when not running. Any exception is logged, and the steps after the failing
        // one are skipped. serverId and buildingId survive until the next start().
        if (isRunning) {
            try {
                ret = null;
                rsp = null;
                gpsScaleX = null;
                gpsScaleY = null;
                stopTwoSecondSendTimer();
                lastFloor = "";
                LonLatTest.clear();
                isRunning = false;
                sendWifiInFirstTime = false;
                if (manager.isDoingCapture()) {
                    manager.stopSample();
                }
                locClientReceiveImp.clear();
            } catch (Exception ignore) {
                WriteLogUtil.saveLogToFile("LocClientImp stop:" + ignore.getMessage());
            }
        }
    }

    /**
     * @return is ldc running or not
     */
    @Override
    public boolean isRunning() {
        return isRunning;
    }

    @Override
    public void setCoordinateAdapter(CoordinateAdapter adapter) {
        mapAdapter = adapter;
    }

    /** reset locating*/
    private void resetLoc() {
        // Clears serverId directly, so no 10-second hold applies, then restarts the send timer.
        isRunning = false;
        WriteLogUtil.saveLogToFile("LocClientImp|resetLoc: serverId=" + serverId);
        serverId = "";
        buildingId = "";
        deviceId = "";
        startTwoSecondSendTimer();
    }

    String getServerId() {
        return serverId;
    }

    /**
     * A single Timer thread; sendAllFingerInfo runs on it, and the network call is moved to the
     * main looper through locHandler.
     */
    private Timer timer;
    private void startTwoSecondSendTimer() {
        // Because the old timer is stopped first, the null check always passes and a restart
        // replaces the timer. The first send comes 2000 ms after scheduling, then one every 2000
        // ms.
        stopTwoSecondSendTimer();
        Log.i("cclocifn","startdddddddd");
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Log.i("cclocifn","satarsend");
                    sendAllFingerInfo();
                }
            }, 2000, 2000);
        }
    }

    private void stopTwoSecondSendTimer() {
        if (timer != null) {
            // cancel drops the scheduled runs; a run already in progress finishes.
            timer.purge();
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Runs on the timer thread, and also on the sample callback's thread for the first Wi-Fi
     * record after start().
     */
    private void sendAllFingerInfo() {
        // Takes the queued samples out under the queue's lock, so samples that arrive while this
        // batch is built go into the next batch. Add to the local copy only from here on.
        List<FingerInfoBean> fingerInfoBeansTmp;
        synchronized (fingerInfoAll) {
            fingerInfoBeansTmp = new ArrayList<>(fingerInfoAll);
            fingerInfoAll.clear();
        }

        // Records whether any queued record carries a non-null Wi-Fi or BLE list; this decides
        // whether backups are added below.
        boolean hasWifi = false;
        boolean hasBle = false;
        for (FingerInfoBean fingerInfoBean : fingerInfoBeansTmp) {
            if (fingerInfoBean.wifilist != null) {
                hasWifi = true;
            }
            if (fingerInfoBean.blelist != null) {
                hasBle = true;
            }

        }
        // Without a serverId, or with an error flag set, the last Wi-Fi and BLE records are added
        // again when the batch has none of that kind. They get rqtype 24 after deleteServerId
        // dropped the serverId, else 23; setRqtype changes the shared backup object itself.
        if (!hasServerId() || error0009 || error0013) {

            if (wifiBackUpFb != null && wifiBackUpFb.wifilist != null && !hasWifi) {
                if (hasDeletedServerId) {
                    wifiBackUpFb.setRqtype(24);
                } else {
                    wifiBackUpFb.setRqtype(23);
                }
                fingerInfoBeansTmp.add(wifiBackUpFb);
                Log.i("ccLocBackUp", "wifi: " + wifiBackUpFb.wifilist.size());
            }
            if (bleBackUpFb != null && bleBackUpFb.blelist != null && !hasBle) {
                if (hasDeletedServerId) {
                    bleBackUpFb.setRqtype(24);
                } else {
                    bleBackUpFb.setRqtype(23);
                }
                fingerInfoBeansTmp.add(bleBackUpFb);
                Log.i("ccLocBackUp", "ble: " + bleBackUpFb.blelist.size());
            }

        }
        // An empty batch is not sent. The base-station record is added only after this check, so a
        // batch holding only that record never goes out.
        if (fingerInfoBeansTmp.size() == 0) {
            WriteLogUtil.saveLogToFile("noFingerInfo");
            return;
        }

        // Appends a base-station record with rqtype 51 whenever the manager has one.
        if (manager.getBsBean() != null) {
            FingerInfoBean fingerInfoBean = new FingerInfoBean(21);
            fingerInfoBean.rqtype = 51;
            fingerInfoBean.timestamp = System.currentTimeMillis();
            fingerInfoBean.bs = manager.getBsBean();
            fingerInfoBeansTmp.add(fingerInfoBean);
        }

        // Orders the batch oldest first. The long difference is narrowed to int, which keeps its
        // sign only while two timestamps lie less than about 24.8 days apart.
        Collections.sort(fingerInfoBeansTmp, new Comparator<FingerInfoBean>() {
            @Override
            public int compare(FingerInfoBean o1, FingerInfoBean o2) {
                return new Long(o1.getTimestamp() - o2.getTimestamp()).intValue();
            }
        });


        RequireLocBean requirelocBean;
        // After refresh() set needSetRefresh, a batch with Wi-Fi within 5000 ms of refreshTime is
        // sent with first argument 1 and clears serverId and buildingId. Later or Wi-Fi-less
        // batches use 0 and leave the flag set. Example: refresh at t, a Wi-Fi batch at t+4000
        // gets 1, one at t+6000 gets 0.
        if (needSetRefresh) {
            if (hasWifi) {
                if (System.currentTimeMillis() - refreshTime < 5000) {
                    needSetRefresh = false;
                    setLocServerId("");
                    buildingId = "";
                    requirelocBean = new RequireLocBean(1, preResult, fingerInfoBeansTmp);
                } else {
                    requirelocBean = new RequireLocBean(0, preResult, fingerInfoBeansTmp);
                }
            } else {
                requirelocBean = new RequireLocBean(0, preResult, fingerInfoBeansTmp);
            }
        } else {
            requirelocBean = new RequireLocBean(0, preResult, fingerInfoBeansTmp);
        }
        requirelocBean.setTimestamp(System.currentTimeMillis());
        requirelocBean.device = android.os.Build.BRAND + "-" + android.os.Build.MODEL;
        // The JSON goes to the main looper as message 101, which calls execLocate with
        // isTimerOrStep true.
        String locinfo = toJsonString(requirelocBean);
        Log.i("twosend:", fingerInfoBeansTmp.size() + "clearrrrr");

        locHandler.obtainMessage(101, locinfo).sendToTarget();
    }
    /**
     * Counts Wi-Fi records built since start(); the second one is sent with rqtype 25.
     */
    private int wifiOnDataBackTimes = 0;
    private void initSensorsManager() {
        if (manager == null) {
            manager = new MySensorsManager(mContext);
        }
        manager.setSampleMode(0);
        manager.setOnSampleResultReceiveListener(new MySensorsManager.OnSampleResultListener(){

            /**
             * Listen for wifi,ble data
             */
            @Override
            public void OnReceiveResult(int type, SamplesBean result) {

                try {

                    // Counts access points with RSSI at or above -80 for the density listener; for
                    // example RSSIs -60, -85 and -80 give 2. A non-numeric RSSI throws, and the
                    // catch abandons the whole callback.
                    int wifiDbNumber = 0;

                    for (MacBean macBean : result.wifiData) {
                        if (Integer.parseInt(macBean.getRssi()) >= -80) {
                            wifiDbNumber++;
                        }
                    }

                    // Runs even while not running, so BLE density is reported outside a session
                    // too.
                    if (result.bleData.size() != bleDensity) {
                        bleDensity = result.bleData.size();
                        if (densityListener != null) {
                            densityListener.OnBLEDensityChanged(bleDensity);
                        }
                    }

                    // One record per callback. Only the branch matching type fills it and sets its
                    // data flag, and fb.hasData() later decides whether it is queued.
                    FingerInfoBean fb = new FingerInfoBean(21);
                    if (isRunning) {
                        Log.d("ccccc  :  ", flag[0] + "  " + (!result.wifiData.isEmpty()));
                        if (type == SamplesBean.FLAG_WIFI && !result.wifiData.isEmpty()) {
                            fb.ip = NetworkUtil.getIPAddress(mContext);
                            fb.eci = manager.getEci();
                            fb.stepCount = result.stepCount;
                            fb.rqtype = 21;
                            fb.timestamp = System.currentTimeMillis();
                            if (densityListener != null) {
                                densityListener.OnWifiDensityChanged(wifiDbNumber);
                            }
                            fb.wifilist = new ArrayList<>();

                            // The scan is copied into a new list, and this record becomes the
                            // Wi-Fi backup.
                            fb.wifilist.addAll(result.wifiData);
                            fb.setDataFlag(FLAG_WIFI);
                            wifiBackUpFb = fb;
                            wifiOnDataBackTimes++;

                            Message msg = new Message();
                            msg.what = AppMsgHandlerLoc.WIFI;
                            Bundle bundle = new Bundle();
                            bundle.putInt("count", fb.wifilist.size());
                            msg.setData(bundle);
                            AppMsgHandlerLoc.sendMsg(msg);
                            Log.i("ccLocFb", "wifi: " + fb.wifilist.size());


                        }

                        if (type == SamplesBean.FLAG_BLE && !result.bleData.isEmpty() && result.bleData.size() > 0) {
                            fb.ip = NetworkUtil.getIPAddress(mContext);
                            fb.eci = manager.getEci();
                            fb.stepCount = result.stepCount;
                            fb.rqtype = 21;
                            fb.timestamp = System.currentTimeMillis();
                            fb.blelist = new ArrayList<>();

                            fb.blelist.addAll(result.bleData);
                            // After copying, the sample's BLE list is emptied; the record becomes
                            // the BLE backup.
                            result.bleData.clear();
                            fb.setDataFlag(FLAG_BLE);
                            bleBackUpFb = fb;
                            Message msg = new Message();
                            msg.what = AppMsgHandlerLoc.BLE;
                            Bundle bundle = new Bundle();
                            bundle.putInt("size", fb.blelist.size());
                            msg.setData(bundle);
                            AppMsgHandlerLoc.sendMsg(msg);

                            Log.i("ccLocFb", "ble: " + fb.blelist.size());

                        }

                        if (type == SamplesBean.FLAG_PRESSURE && !result.pressureData.isEmpty()) {
                            fb.timestamp = System.currentTimeMillis();

                            // Only the newest pressure reading is sent, rounded half-up to two
                            // decimals; for example 1013.255 becomes 1013.26. Pressure records are
                            // queued but never kept as a backup.
                            int index = result.pressureData.size();
                            fb.pressure = index > 0 ?
                                    BigDecimal.valueOf(result.pressureData.get(index - 1)).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue() :
                                    -1;

                            fb.setDataFlag(FLAG_PRESSURE);
                            fb.rqtype = 41;
                            Log.i("ccLocFb", "pressSend: " + fb.pressure);
                        }

                        // The GPS record becomes gpsBackUpFb, which only refresh() reuses, and the
                        // fix is taken off the sample after copying.
                        if (type == SamplesBean.FLAG_GPS && result.getGpsloc() != null) {
                            fb.timestamp = System.currentTimeMillis();
                            fb.setGpsloc(result.getGpsloc());
                            fb.setDataFlag(FLAG_GPS);
                            fb.setRqtype(31);
                            gpsBackUpFb = fb;
                            result.setGpsloc(null);
                            Log.i("ccgps", "send");
                        }

                    }

                    // Before a Wi-Fi or GPS record is queued, older queued records of that kind
                    // are removed, so each batch carries only the newest scan or fix.
                    if (fb.hasData()) {
                        // drop older queued wifi or gps entries before queuing the new one
                        if (type == SamplesBean.FLAG_WIFI || type == SamplesBean.FLAG_GPS) {
                            deleteWifiOrGps(type);
                        }

                        if (type == SamplesBean.FLAG_WIFI && 2 == wifiOnDataBackTimes) {
                            fb.setRqtype(25);
                        }

                        fingerInfoAll.add(fb);
                        // The first Wi-Fi record after start() triggers an immediate send instead
                        // of waiting up to two seconds. The flag is cleared first, so this happens
                        // once per session.
                        if (sendWifiInFirstTime) {
                            if (type == SamplesBean.FLAG_WIFI) {
                                sendWifiInFirstTime = false;
                                Log.i("cclocifn ccccx", "sendWifiInFirstTime");

                                sendAllFingerInfo();
                            }
                        }

                    }
                } catch (Exception ignore) {
                    WriteLogUtil.saveLogToFile("LocClientImp|errorlog: " + ignore.getMessage());
                }
            }
        });

        manager.setStepSampleListener(new MySensorsManager.OnSampleResultListener() {

            @Override
            public void OnReceiveResult(int type, SamplesBean result) {
                // Direction is stored before the buildingId check. With no building known, neither
                // PDR nor a step record happens.
                direction = result.directionold;
                if (buildingId == null || buildingId.equals("")) {
                    // while buildingId is empty, don't do pdr and don't send sensor data
                    return;
                }
                try {
                    // The receiver moves its last position by one step in this direction; a
                    // failure is logged and the step record is still queued.
                    locClientReceiveImp.updateLocFromPdr(direction);
                } catch (Exception e) {
                    WriteLogUtil.saveLogToFile("LocClientImp|changeLocFromPdr: " + e.getMessage());
                }

                Log.i("ccbuildingId", buildingId+"   send++++++++++++");

                // Each step queues an rqtype 22 record, which carries magnetic data only when the
                // sample has some. These records are never deduplicated.
                FingerInfoBean fb = new FingerInfoBean(22);
                fb.isStair = -1;
                fb.rqtype = 22;
                fb.timestamp = System.currentTimeMillis();
                fb.ip = NetworkUtil.getIPAddress(mContext);
                fb.eci = manager.getEci();
                fb.stepCount = result.stepCount;
                if(result.hasMagData())
                {
                    fb.maglist = new ArrayList<>();
                    fb.maglist.addAll(result.magneticData);
                    fb.directionOld = result.directionold;
                    fb.direction = result.direction;
                    fb.angle = MagnetismProvider.getStaticMyRotationDegree();
                    fb.setDataFlag(FLAG_MAGNETIC);


                }

                // 上传台阶信息
                manager.setIsStair(-1);

                fingerInfoAll.add(fb);


            }
        });
    }

    /**
     * Holds the queue lock for the whole scan. After a removal j steps back, so the element that
     * shifted into slot j is checked too. Example: with type Wi-Fi, [W1, B, W2] becomes [B]. An
     * exception is logged and ends the scan.
     */
    private void deleteWifiOrGps(int type) {
        synchronized (fingerInfoAll) {
            int j = 0;
            try {
                for (; j < fingerInfoAll.size(); j++) {
                    FingerInfoBean fingerInfoBean = fingerInfoAll.get(j);
                    if (type == SamplesBean.FLAG_GPS && fingerInfoBean.getGpsloc() != null) {
                        WriteLogUtil.saveLogToFile("has doule gps delete");
                        Log.i("cclocifn ccccx", "delteeeeee");
                        fingerInfoAll.remove(j);
                        j--;
                    }
                    if (type == SamplesBean.FLAG_WIFI && fingerInfoBean.wifilist != null && fingerInfoBean.wifilist.size() > 0) {
                        Log.i("cclocifn ccccx", "delteeeeee");
                        WriteLogUtil.saveLogToFile("has doule wifilist delete" + fingerInfoBean.wifilist.size());
                        fingerInfoAll.remove(j);
                        j--;
                    }
                }

            } catch (Exception e) {
                Log.i("cclocifn ccccx", "eeeeee");
                WriteLogUtil.saveLogToFile("twosend delete error" + e.getMessage());
            }
        }
    }

    /**
     * Double and Float go through the custom adapters. Every backslash is then removed from the
     * JSON text, including escapes inside string values.
     */
    private String toJsonString(RequireLocBean src) {
        Type type = new TypeToken<RequireLocBean>() {
        }.getType();
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(Double.class, new DoubleTypeAdapter());
        builder.registerTypeAdapter(Float.class, new FloatTypeAdapter());
        Gson gson = builder.create();
        return gson.toJson(src, type).replace("\\", "");
    }

    private long callBackTime = -1;

    private long oldTimestamp = -1;
    /**
     * The map built for the latest successful reply; stop() clears it.
     */
    Map<String, String> rsp = null;

    /**
     * Runs on the main looper, so requests start on the main thread whatever thread posted them.
     * Message 101 sends with isTimerOrStep true and 102 with false.
     */
    private final Handler locHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 101:
                    execLocate((String) msg.obj, true);
                    break;
                case 102:
                    execLocate((String) msg.obj, false);
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * Builds a reply handler for this one request; the route info is computed when the request is
     * sent.
     */
    private void execLocate(String content, boolean isTimerOrStep) {
        LocHttpResponseHandler conHandler = new LocHttpResponseHandler() {

            @Override
            public void onSuccess(int code, String body) {
                // Any HTTP success resets the failure counter that deleteServerId uses.
                netWorkErrorTimes = 0;
                // With no listener, the reply is dropped before serverId, buildingId or preResult
                // are updated.
                if (locListener == null) {
                    WriteLogUtil.saveLogToFile("LocClientImp|conHandler: locListener is null");
                    return;
                }

                // An unparsable body is logged and dropped without telling the listener.
                JSONObject response = null;
                try {
                    response = new JSONObject(body);
                } catch (JSONException e) {
                    WriteLogUtil.saveLogToFile("json translate error");
                }

                if (response == null) {
                    return ;
                }

                JSONObject resultStatus = null;
                long timestamp = 0;
                try {
                    // optLong gives 0 when the field is missing. Once a reply has been seen, a
                    // reply with a smaller timestamp is dropped and an equal one is accepted; for
                    // example, after 1000, a reply stamped 900 is dropped. start() and stop()
                    // never reset oldTimestamp.
                    timestamp = response.optLong("timestamp");
                    if (oldTimestamp != -1) {
                        if (timestamp < oldTimestamp) {
                            WriteLogUtil.saveLogToFile("LocClientImp|output later " + body);
                            return;
                        }
                    }
                    oldTimestamp = timestamp;
                    resultStatus = response.optJSONObject("result");
                } catch (Exception e) {
                    WriteLogUtil.saveLogToFile("json result error");
                }


                if (resultStatus == null) {
                    locListener.onFailed("0xFFFF0102", "result is null");
                    return ;
                }

                int locType = -1;

                // A fresh map of empty defaults is used for each reply. The success path adds
                // building_id and debug_point beside the empty buildingid and debugpoints keys.
                rsp = getMap();

                String codeTmp = resultStatus.optString("code");
                if (codeTmp.equals("0")) {
                    error0009 = false;
                    error0013 = false;
                    try {
                        // receiveCount goes from -1 to 0 on the first success, and this return
                        // also skips updateLocFromServer; from the second success on, replies are
                        // processed.
                        receiveCount++;
                        if (receiveCount < 1) {
                            return;
                        }
                        preResult = new PreResultBean(response.optJSONObject("location"));
                        int floor = preResult.getZ();
                        buildingId = response.optString("buildingid");

                        long delay =System.currentTimeMillis()-timestamp;
                        WriteLogUtil.saveServerIdToFile("LocClientImp|timestamp: " + timestamp + "; delay:" + delay);
                        // optString returns an empty string for a missing loctype. parseInt then
                        // throws, the catch logs it, and updateLocFromServer still gets locType -1
                        // with a partly filled map.
                        if (response.optString("loctype") != null) {
                            locType = Integer.parseInt(response.optString("loctype"));
                            Log.i("ccLocxy", locType + "");
                            // A loctype of 100 is passed as "100"; any other value is passed as
                            // "200" after gpsScale delta_x and delta_y are read. A missing
                            // gpsScale is logged and loctype is still "200".
                            if (locType == 100) {
                                rsp.put("loctype", "100");
                            } else {
                                try {
                                    gpsScaleX = response.optJSONObject("gpsScale").getDouble("delta_x");
                                    gpsScaleY = response.optJSONObject("gpsScale").getDouble("delta_y");
                                    locClientReceiveImp.setGpsScale(gpsScaleX,gpsScaleY);
                                    rsp.put("gpsScaleX", gpsScaleX + "");
                                    rsp.put("gpsScaleY", gpsScaleY + "");
                                } catch (Exception e) {
                                    WriteLogUtil.saveLogToFile(e.getMessage());
                                }

                                rsp.put("loctype", "200");
                            }
                        }

                        // for 203 or 204 the serverId is taken as is, bypassing setServerId
                        if (locType == 203 || locType == 204) {
                            // This path also leaves hasDeletedServerId as it was.
                            serverId = response.optString("serverid");
                        } else {
                            setServerId(response.optString("serverid"));
                        }

                        rsp.put("timestamp", String.valueOf(timestamp));
                        rsp.put("building_id", buildingId);
                        rsp.put("serverid", serverId);
                        rsp.put("floor", String.valueOf(floor));
                        rsp.put("scale", response.optString("scale"));


                        JSONObject gpsLocation = response.optJSONObject("gpslocation");
                        if (gpsLocation != null) {
                            rsp.put("longitude", gpsLocation.optString("x"));
                            rsp.put("latitude", gpsLocation.optString("y"));
                        }
                        // The mapped point goes only to the 10014 message; rsp keeps server
                        // pixels, which the listener wrapper maps on the way to the app.
                        double[] mapped = new double[2];
                        mapAdapter.mapPoint(new double[]{preResult.getX(), preResult.getY()}, mapped);
                        rsp.put("x", String.valueOf(preResult.getX()));
                        rsp.put("y", String.valueOf(preResult.getY()));
                        Log.i("ccLocxy", String.valueOf(preResult.getX()) + "  " + String.valueOf(preResult.getY()));
                        rsp.put("debug_point", response.optString("debugpoints"));
                        // Read at reply time, so it can be higher than the request that produced
                        // this reply.
                        rsp.put("send_count", String.valueOf(sendCount));
                        rsp.put("idtype", LOC_FROM_SERVER);

                        Message msg = new Message();
                        msg.what = 10014;
                        Bundle bundle = new Bundle();
                        bundle.putDouble("x", mapped[0]);
                        bundle.putDouble("y", mapped[1]);
                        msg.setData(bundle);
                        AppMsgHandlerLoc.sendMsg(msg);

                        WriteLogUtil.saveServerIdToFile(
                                "LocClientImp|receive_buildingId: " + buildingId + " ; serverId:" + serverId + "\n");
                    } catch (Exception e) {
                        e.printStackTrace();
                        WriteLogUtil.saveLogToFile("LocClientImp|inner error exception: " + e.getMessage() + " code: " + code + " body: " + body);
                    }
                    // Runs even when a step inside the try threw, with whatever rsp holds by then.
                    locClientReceiveImp.updateLocFromServer(locType, rsp);
                } else {
                    Log.e("ccLocClintanswercode", body);

                    WriteLogUtil.saveLogToFile(
                            "LocClientImp|errorlog: " + resultStatus.optString("code") + " " + resultStatus.optString("message"));
                    // check errors
                    if (resultStatus.optString("code").contains("0xFFFF")) {
                        // Codes containing 0xFFFF are passed through to the listener; other codes
                        // become 0xFFFF0101.
                        locListener.onFailed(resultStatus.optString("code"), resultStatus.optString("message"));
                        if (resultStatus.optString("code") != null && resultStatus.optString("code").equals("0xFFFF0009")) {
                            error0009 = true;
                        } else if (resultStatus.optString("code") != null && resultStatus.optString("code").equals("0xFFFF0013")) {
                            error0013 = true;
                        }
                    } else {
                        locListener.onFailed("0xFFFF0101", "server error");
                    }
                    // An error reply still updates the ids; setServerId's 10-second hold applies,
                    // and buildingId is taken as is.
                    setServerId(response.optString("serverid"));
                    buildingId = response.optString("buildingid"); // 当前buildingId
                }
            }

            /**
             * called back when connection failed
             * @param throwable error throwable
             */
            @Override
            public void onFailed(Throwable throwable) {
                // Failures are counted, and may drop the serverId, only while a listener is set.
                if (locListener != null) {
                    deleteServerId();
                    if ("0xFFFF0100".equals(throwable.getMessage())) {
                        locListener.onFailed("0xFFFF0100", "Gateway refused to connect");
                    } else {
                        locListener.onFailed("0xFFFF0000", "Poor Error" + throwable.getMessage());
                    }
                }
                WriteLogUtil.saveLogToFile("LocClientImp|errorlog: onFailed: " + throwable.getMessage());
            }
        };
        if (IOFlag != 0) {
            // The device id is sent as a SHA-256 hash, and sendCount rises only when a request is
            // actually sent.
            client.locate(CryptoUtil.SHA256(getDeviceId()), content, getRouteInfo(isTimerOrStep), conHandler);
            sendCount++;
            Message msg = new Message();
            msg.what = AppMsgHandlerLoc.SENDCOUNT;
            Bundle bundle = new Bundle();
            bundle.putInt("count", sendCount);
            msg.setData(bundle);
            AppMsgHandlerLoc.sendMsg(msg);
        }
        Log.e("sendServerId:", "buildingID: " + buildingId + " ; serverId: " + serverId);
    }

    private String lastFloor = "";
    // the first successful server result is skipped
    private int receiveCount = -1;

    private int netWorkErrorTimes = 0;

    /**
     * set once the serverId was dropped after repeated connection failures
     */
    private boolean hasDeletedServerId = false;

    /**
     * On the third failure in a row, counted since the last HTTP success, serverId and buildingId
     * are cleared and the counter restarts. setServerId("") is refused within 10 s of a serverId
     * change, but buildingId and hasDeletedServerId change anyway. Example: failures 1 and 2 keep
     * the ids; failure 3 drops them.
     */
    private void deleteServerId() {
        netWorkErrorTimes++;
        if (netWorkErrorTimes > 2) {
            setServerId("");
            buildingId = ""; // 当前buildingId
            netWorkErrorTimes = 0;
            hasDeletedServerId = true;
        }
    }


    /**
     * Every key is present as an empty string, so listeners can read any of them without a null
     * check.
     */
    private HashMap<String, String> getMap() {
        HashMap<String, String> map = new HashMap<>();

        map.put("userId", "");
        map.put("ip", "");
        map.put("scale", "");
        map.put("serverid", "");
        map.put("longitude", "");
        map.put("latitude", "");
        map.put("loctype", "");
        map.put("buildingid", "");
        map.put("code", "");
        map.put("message", "");
        map.put("idtype", "");
        map.put("location", "");
        map.put("x", "");
        map.put("y", "");
        map.put("mapid", "");
        map.put("timestamp", "");
        map.put("send_count", "");
        map.put("debugpoints", "");

        return map;
    }

    /**
     * @return device id followed by the package name
     */
    @SuppressLint({"HardwareIds", "MissingPermission"})
    private String getDeviceId() {
        // Computed once per session. A null device id is concatenated as the text null before the
        // package name.
        if (deviceId.isEmpty()) {
            TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

            deviceId = telephonyManager.getDeviceId() + mContext.getPackageName();
        }

        return deviceId;
    }

    /**
     * Sends serverId and buildingId only when a serverId exists; otherwise both are empty even if
     * buildingId is set. The MAC is sent without colons, and any exception yields an empty string.
     */
    public String getRouteInfo(boolean isTimerOrStep) {
        RouteInfoBean temp = null;
        try {
            if (!hasServerId()) {
                temp = new RouteInfoBean("", "");
            } else {
                temp = new RouteInfoBean(serverId, buildingId);
            }
            temp.setMac(GetMacUtil.getMacAddress(mContext).replaceAll(":", ""));
            Gson gson = new Gson();
            Log.i("ccRoute", gson.toJson(temp, new TypeToken<RouteInfoBean>() {
            }.getType()));
            return gson.toJson(temp, new TypeToken<RouteInfoBean>() {
            }.getType());

        } catch (Exception e) {
            Log.e("log", "an Exception occured when getRouteInfoJSON", e);
            return "";
        }
    }

    private boolean sendWifiInFirstTime;
    private OnMacDensityChangedListener densityListener;

    /**
     * which listener to listen the mac change by density
     */
    void setOnMacDensityChangedListener(OnMacDensityChangedListener onMacDensityChangedListener) {
        densityListener = onMacDensityChangedListener;
    }


    /**
     * True only for a non-null, non-empty serverId.
     */
    private boolean hasServerId() {
        if (serverId != null && !serverId.equals("")) {
            return true;
        }
        return false;
    }

    private long changeServerIdTime;

    /**
     * A non-empty serverId changed less than 10000 ms ago cannot be replaced, not even by an empty
     * one. Example: set A at t, a reply with B at t+8000 is ignored and one at t+12000 is
     * accepted. From empty, any value is taken at once. Accepting a value clears
     * hasDeletedServerId.
     */
    private void setServerId(String serverIdTmp) {

        // 如果未发生改变
        if ((serverIdTmp != null && serverIdTmp.equals(serverId)) || ((serverIdTmp == null) && (serverId == null))) {
            return;
        }
        if (serverId != null && !serverId.equals("")) {
            if ((System.currentTimeMillis() - changeServerIdTime) <= 10000) {
                return;
            }
        }
        if (hasDeletedServerId) {
            hasDeletedServerId = false;
        }
        serverId = serverIdTmp;
        changeServerIdTime = System.currentTimeMillis();
        WriteLogUtil.saveServerIdToFile(
                "LocClientImp|setServerId:" + serverIdTmp);
    }
    private long refreshTime;
    private boolean needSetRefresh = false;

    /**
     * do a refresh operation
     */
    public void refresh() {
        // Drops everything queued by swapping in a new Vector. If the Wi-Fi backup is younger than
        // 10000 ms, it is sent at once with first argument 1, together with BLE and GPS backups
        // younger than 10000 ms. Otherwise the manager refreshes and the next Wi-Fi batch within 5
        // s carries the 1.
        refreshTime = System.currentTimeMillis();
        List<FingerInfoBean> fingerInfoBeansTmp = new Vector<>();
        fingerInfoAll = new Vector<>();
        if (wifiBackUpFb != null && wifiBackUpFb.wifilist != null && (refreshTime - wifiBackUpFb.getTimestamp()) < 10000) {
            // Wi-Fi and BLE backups get rqtype 23; the GPS backup keeps its own. This path does
            // not clear serverId, unlike the needSetRefresh path.
            wifiBackUpFb.setRqtype(23);
            fingerInfoBeansTmp.add(wifiBackUpFb);
            if (bleBackUpFb != null && bleBackUpFb.blelist != null && (refreshTime - bleBackUpFb.getTimestamp()) < 10000) {
                bleBackUpFb.setRqtype(23);
                fingerInfoBeansTmp.add(bleBackUpFb);
            }
            if (gpsBackUpFb != null && gpsBackUpFb.getGpsloc() != null && (refreshTime - gpsBackUpFb.getTimestamp()) < 10000) {
                fingerInfoBeansTmp.add(gpsBackUpFb);
            }
            // Oldest first, with the same narrowing to int as in sendAllFingerInfo.
            Collections.sort(fingerInfoBeansTmp, new Comparator<FingerInfoBean>() {
                @Override
                public int compare(FingerInfoBean o1, FingerInfoBean o2) {
                    return new Long(o1.getTimestamp() - o2.getTimestamp()).intValue();
                }
            });
            WriteLogUtil.saveLogToFile("refresh send: " + fingerInfoBeansTmp.size());
            RequireLocBean requirelocBean = new RequireLocBean(1, preResult, fingerInfoBeansTmp);
            requirelocBean.setTimestamp(System.currentTimeMillis());
            requirelocBean.device = android.os.Build.BRAND + "-" + android.os.Build.MODEL;
            String locinfo = toJsonString(requirelocBean);
            locHandler.obtainMessage(101, locinfo).sendToTarget();
        } else {
            manager.refresh();
            needSetRefresh = true;
        }
    }
}
