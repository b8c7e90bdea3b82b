/*
 * Turns Wi-Fi, BLE, pressure, GPS and step samples from MySensorsManager into positions for an
 * OnLocResultReceivedListener. Sensor callbacks queue FingerInfoBean records in fingerInfoAll. A
 * two-second Timer, and also the first Wi-Fi scan after start, drains that queue into a
 * RequireLocBean JSON string. locHandler passes that string on the main thread to execLocate,
 * which posts it through LocHttpClient. Each usable reply becomes the rsp map; updateLocFromServer
 * then either delivers rsp directly, refreshes the previous result, or starts a four-step
 * smoothing run on mDeliveryHandler that moves the shown map ret toward rsp. Between replies,
 * every step event dead-reckons ret forward along the heading, and serverId and buildingId route
 * later requests until repeated network failures clear them.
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
 * Several threads touch the fields below: the Timer thread drains fingerInfoAll and reads the
 * backup records, while both Handlers run on the main looper.
 */
public class LocClientImpBack implements LocClient {

    private static final String TAG = "LocClient";
    private static final int LOC_FRONT = 1;
    private static final int LOC_BEHIND = 2;
    private static final int LOC_RIGHT = 3;
    private static final int LOC_LEFT = 4;
    private final Context mContext;
    private final LocHttpClient client;
    private MySensorsManager manager;

    private OnLocResultReceivedListener locListener;
    private final List<ApiSyncTaskBean> mData;
    private final boolean[] flag = new boolean[9];

    /**
     * Per-pixel factors from the reply's gpsScale object that turn a map x/y offset into a
     * longitude/latitude offset; while null, updateLocFromPdr falls back to LonLatTest. They are
     * cleared on stop and on every floor change, so the next reply reads them again.
     */
    private Double gpsScaleX = null;
    private Double gpsScaleY = null;
    /**
     * Location object from the last successful reply; every request built by sendAllFingerInfo and
     * refresh carries it.
     */
    private PreResultBean preResult = null;
    /**
     * Pending records waiting for the next send; a Vector, so single adds and removes are
     * synchronized, while multi-step work locks the list itself.
     */
    private List<FingerInfoBean> fingerInfoAll = new Vector<>();
    private CoordinateAdapter mapAdapter = new EmptyMapAdapter();
    /**
     * Latest Wi-Fi, BLE and GPS records, kept after the queue is drained so they can be resent
     * when no serverId is known or on refresh; start clears all three.
     */
    private FingerInfoBean wifiBackUpFb;
    private FingerInfoBean bleBackUpFb;
    private FingerInfoBean gpsBackUpFb;

    private final int maxPeriod = 60;
    /**
     * Routing id taken from replies and sent by getRouteInfo; an empty string means none is known.
     */
    private String serverId = "";

    /**
     * Assigns the id directly, skipping the ten-second hold and the hasDeletedServerId reset in
     * setServerId.
     */
    public void setLocServerId(String serverIdTmp) {
        serverId = serverIdTmp;
    }

    private String deviceId = "";
    private String buildingId = "";
    private int bleDensity = 0;
    /**
     * Heading in degrees, updated on every step event; the value -1 makes updateLocFromServer
     * deliver each reply directly.
     */
    private double direction = 0;
    private boolean isRunning = false;
    /**
     * Requests sent since start; reported to AppMsgHandlerLoc and copied into each reply map as
     * send_count.
     */
    private int sendCount = 0;
    /**
     * When 0, execLocate still builds its response handler but sends nothing.
     */
    private int IOFlag = -1;

    private Timer timer;


    /**
     * Runs smoothing on the main thread: START_SMOOTH moves ret 1/smoothLevel of the way to rsp,
     * decrements the level and re-posts itself 500 ms later while the level stays above zero.
     * Starting at 4, the steps cover 1/4, 1/3, 1/2 and then all of the remaining gap, so ret lands
     * exactly on rsp on the fourth step, 1.5 s after the first.
     */
    private final Handler mDeliveryHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case START_SMOOTH:
                    // Drops any START_SMOOTH already queued, so a sequence restarted by a new
                    // reply does not run twice in parallel.
                    mDeliveryHandler.removeMessages(START_SMOOTH);
                    setRetMapSmooth(smoothLevel);
                    smoothLevel--;
                    if (smoothLevel > 0)
                        mDeliveryHandler.sendEmptyMessageDelayed(START_SMOOTH, 500);
                    break;
                case SMOOTH_END:
                    // Cancels the remaining smoothing steps that are still queued.
                    mDeliveryHandler.removeMessages(START_SMOOTH);
                    break;
                default:
                    break;
            }
        }
    };
    private static final int START_SMOOTH = 201;
    private static final int SMOOTH_END = 202;
    private static final String LOC_FROM_SERVER = "server";
    private static final String LOC_FROM_SMOOTH = "smooth";
    private static final String LOC_FROM_PDR = "pdr";

    /**
     * Moves every send onto the main thread, because sendAllFingerInfo usually runs on the Timer
     * thread; 101 and 102 differ only in the flag handed to getRouteInfo.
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
                default:break;
            }
        }
    };

    private LocClientReceiveImp locClientReceiveImp;
    private boolean sendWifiInFirstTime;

    /**
     * initSensorsManager must run after manager is assigned, so that a null manager is replaced
     * before the listeners are registered on it.
     */
    LocClientImpBack(Context context, MySensorsManager manager, String key, String secret, int ioflag, int floor) {
        mContext = context;
        client = LocHttpClient.getInstance(key, secret);
        this.manager = manager;
        mData = new ArrayList<>();
        IOFlag = ioflag;
        initSensorsManager();
        locClientReceiveImp = new LocClientReceiveImp();
    }

    @Override
    public void setOnLocResultReceivedListener(OnLocResultReceivedListener locListener) {
        // The listener is kept here and also given to locClientReceiveImp; both references must be
        // set for results to reach it.
        this.locListener = locListener;
        locClientReceiveImp.setOnLocResultReceivedListener(locListener);
    }

    /**
     * Result last shown to the listener, moved by smoothing and PDR steps and locked while those
     * edit it. updateLocFromServer can make it the same map object as rsp, in which case edits to
     * ret also change that rsp until the next reply builds a new one.
     */
    public Map<String, String> ret = null;

    /**
     * Clears only this class's reference; locClientReceiveImp keeps its own. Replies arriving
     * afterwards are dropped early in onSuccess.
     */
    public void removeLocResultReceivedListener() {
        this.locListener = null;
    }


    @Override
    public void start() {
        // stop only acts while running, so this tears down a previous session before the state
        // below is reset.
        stop();
        wifiBackUpFb = null;
        bleBackUpFb = null;
        gpsBackUpFb = null;
        // resetLoc clears the ids, sets isRunning to false and starts the send timer, which is why
        // isRunning is set to true only after it.
        resetLoc();
        isRunning = true;
        sendCount = 0;
        sendWifiInFirstTime = true;
        wifiOnDataBackTimes = 0;
        // The first successful reply raises this to 0 and is discarded, so only the second and
        // later replies reach updateLocFromServer.
        receiveCount = -1;
        // Sampling is started only if the manager is not already capturing, so an existing capture
        // is not restarted.
        if(!manager.isDoingCapture()){
            manager.startSampling();
        }
    }

    @Override
    public void stop() {
        if(isRunning){
            try {
                // Clearing both maps and lastFloor means the first reply after the next start
                // always takes the direct-delivery branch in updateLocFromServer.
                ret = null;
                rsp = null;
                gpsScaleX = null;
                gpsScaleY = null;
                stopTwoSecondSendTimer();
                lastFloor = "";
                LonLatTest.clear();
                isRunning = false;
                sendWifiInFirstTime = false;
                if(manager.isDoingCapture()){
                    manager.stopSample();
                }
            }catch (Exception ignore){
                WriteLogUtil.saveLogToFile("LocClientImp stop:"+ignore.getMessage());
            }

        }

    }

    @Override
    public boolean isRunning() {
        return isRunning;
    }

    @Override
    public void setCoordinateAdapter(CoordinateAdapter adapter) {
        mapAdapter = adapter;
    }

    /**
     * Leaves isRunning false; callers that need it true must set it afterwards, as start does.
     */
    private void resetLoc() {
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
     * Always replaces any old timer. The first send happens after 2000 ms and then every 2000 ms,
     * on the Timer's own thread rather than the main thread.
     */
    private void startTwoSecondSendTimer(){
        stopTwoSecondSendTimer();
        Log.i("cclocifn", "startdddddddd");
        if(timer == null) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Log.i("cclocifn", "satarsend");
                    sendAllFingerInfo();
                }
            }, 2000, 2000);
        }
    }

    private void stopTwoSecondSendTimer(){
        if(timer != null) {
            // purge drops cancelled tasks, and cancel then stops the thread; the field is nulled
            // so the next start creates a fresh Timer.
            timer.purge();
            timer.cancel();
            timer = null;
        }
    }

    /**
     * The queued samples are taken out under the queue's lock before reading, so samples arriving
     * during the send go into the next batch.
     */
    private void sendAllFingerInfo(){
        List<FingerInfoBean> fingerInfoBeansTmp;
        synchronized (fingerInfoAll) {
            fingerInfoBeansTmp = new ArrayList<>(fingerInfoAll);
            fingerInfoAll.clear();
        }
        // These flags only note whether the drained batch already holds a Wi-Fi or BLE record,
        // which decides below whether a backup is added.
        boolean hasWifi = false;
        boolean hasBle = false;
        for(FingerInfoBean fingerInfoBean: fingerInfoBeansTmp){
            if (fingerInfoBean.wifilist!=null){
                hasWifi = true;
            }
            if (fingerInfoBean.blelist!=null){
                hasBle = true;
            }
        }
        // With no serverId, the last Wi-Fi or BLE record is added back when the batch lacks that
        // kind. Its rqtype becomes 24 after deleteServerId has marked the id as cleared for
        // failures, and 23 otherwise; setServerId resets that mark once a new id is accepted.
        if(!hasServerId()){
            if(wifiBackUpFb != null && wifiBackUpFb.wifilist != null && !hasWifi){
                if(hasDeletedServerId){
                    wifiBackUpFb.setRqtype(24);
                }else {
                    wifiBackUpFb.setRqtype(23);
                }
                fingerInfoBeansTmp.add(wifiBackUpFb);
                Log.i("ccLocBackUp", "wifi: "+wifiBackUpFb.wifilist.size());
            }
            if(bleBackUpFb != null && bleBackUpFb.blelist != null && !hasBle){
                if(hasDeletedServerId){
                    bleBackUpFb.setRqtype(24);
                }else {
                    bleBackUpFb.setRqtype(23);
                }
                fingerInfoBeansTmp.add(bleBackUpFb);
                Log.i("ccLocBackUp", "ble: "+bleBackUpFb.blelist.size());
            }
        }
        // An empty batch sends nothing, so a base-station record is never sent on its own.
        if(fingerInfoBeansTmp.size() == 0){
            WriteLogUtil.saveLogToFile("noFingerInfo");
            return;
        }

        // The base-station record is created with rqtype 51 and appended only to non-empty
        // batches.
        if(manager.getBsBean() != null){
            FingerInfoBean fingerInfoBean=new FingerInfoBean(21);
            fingerInfoBean.rqtype = 51;
            fingerInfoBean.timestamp = System.currentTimeMillis();
            fingerInfoBean.bs = manager.getBsBean();
            fingerInfoBeansTmp.add(fingerInfoBean);
        }

        // Records go out in ascending timestamp order, so backups and step records interleave by
        // when they were made.
        Collections.sort(fingerInfoBeansTmp, new Comparator<FingerInfoBean>() {
            @Override
            public int compare(FingerInfoBean o1, FingerInfoBean o2) {
                return new Long(o1.getTimestamp() - o2.getTimestamp()).intValue();
            }
        });
        RequireLocBean requestData;
        // Refresh mode 1 is used only when refresh fell back to manager.refresh less than 5 s ago
        // and this batch holds Wi-Fi; needSetRefresh is cleared only here.
        if(needSetRefresh && hasWifi && System.currentTimeMillis() - refreshTime < 5000) {
            needSetRefresh = false;
            requestData = new RequireLocBean(1, preResult, fingerInfoBeansTmp);
        }else {
            requestData = new RequireLocBean(0, preResult, fingerInfoBeansTmp);
        }

        requestData.setTimestamp(System.currentTimeMillis());
        requestData.device = Build.BRAND+"-"+Build.MODEL;

        String locinfo = toJsonString(requestData);
        Log.i("twosend:", fingerInfoBeansTmp.size()+"clearrrrr");
        // Sends with what 101 on locHandler, so the HTTP call is started from the main thread.
        locHandler.obtainMessage(101, locinfo).sendToTarget();
    }

    /**
     * Wi-Fi records queued since start; the second one is queued as rqtype 25.
     */
    private int wifiOnDataBackTimes = 0;
    /**
     * Metres per step; checkInStairs sets it to 0.6, or to 0.3 inside its two areas.
     */
    private double stepLength=0.6;
    /**
     * Dead-reckons ret one step forward and reports it as a pdr result. Nothing happens when there
     * is no shown point, while smoothing is running, or while lastLocType is -1 (no same-floor
     * reply yet) or 100.
     */
    private void updateLocFromPdr(){
        if(ret==null||ret.get("x")==null||ret.get("x").equals("")) {
            Log.d("locCallBack", "pdr ret is null return");
            return;
        }
        if(smoothLevel>0){
            Log.d("locCallBack","pdr smoothLeavel return"+ smoothLevel);
            return;
        }
        if(lastLocType == -1|| lastLocType ==100){
            return;
        }
        // Retunes the step weight and compensation angle on every step, based on the current gap
        // between ret and rsp.
        changeStepStatus();
        double longitudeRet = Double.parseDouble(ret.get("longitude"));
        double latitudeRet = Double.parseDouble(ret.get("latitude"));
        double xRet = Double.parseDouble(ret.get("x"));
        double yRet = Double.parseDouble(ret.get("y"));
        // Scale is in pixels per metre, which is how getDistanceAndAngle uses it when converting
        // pixel distance to metres.
        double scale=Double.parseDouble(ret.get("scale"));
        double xtmp;
        double ytmp;
        double tmpDirection=0;

        double xChangedInPix;
        double yChangedInPix;
        // Heading plus compensation is wrapped into the range -180 to 180: for example 350 + 30 =
        // 380 becomes 20, and 200 becomes -160.
        synchronized (ret) {
            tmpDirection=direction+compensationAngle;
            if(tmpDirection>360){
                tmpDirection=tmpDirection-360;
            }
            if(tmpDirection<0){
                tmpDirection=tmpDirection+360;
            }
            if(tmpDirection>180){
                tmpDirection=tmpDirection-360;
            }
            // This predicted point uses the current stepLength only so that checkInStairs can
            // choose the length; the move below is recomputed with the length it chose.
            xtmp=xRet+locStepLengthWeight*stepLength*Math.sin(tmpDirection*Math.PI/180)*scale;
            ytmp=yRet-locStepLengthWeight*stepLength*Math.cos(tmpDirection*Math.PI/180)*scale;

            checkInStairs(xtmp,ytmp);

            // Map y grows downward, so heading 0 means -y. Example: heading 110, weight 1.2, step
            // 0.6, scale 10 gives dx = 0.72·sin110°·10 ≈ 6.77 and dy = −0.72·cos110°·10 ≈ 2.46
            // pixels.
            xChangedInPix = locStepLengthWeight*stepLength*Math.sin(tmpDirection*Math.PI/180)*scale ;
            yChangedInPix = -locStepLengthWeight*stepLength*Math.cos(tmpDirection*Math.PI/180)*scale ;
            ret.put("x", String.valueOf(xRet + xChangedInPix));
            ret.put("y", String.valueOf(yRet + yChangedInPix));
            if(gpsScaleX == null){
                // Without server scale factors, LonLatTest converts the offset; index 1 of its
                // result is added to longitude and index 0 to latitude.
                double[] lonLatChanged = LonLatTest.getLongLat(xChangedInPix, yChangedInPix, tmpDirection,locStepLengthWeight * stepLength);
                ret.put("longitude", String.valueOf(longitudeRet + lonLatChanged[1]));
                ret.put("latitude",String.valueOf(latitudeRet + lonLatChanged[0]));
            }else {
                ret.put("longitude", String.valueOf(longitudeRet + xChangedInPix * gpsScaleX));
                ret.put("latitude", String.valueOf(latitudeRet + yChangedInPix * gpsScaleY));
            }

            ret.put("idtype", "pdr");
            ret.put("timestamp", System.currentTimeMillis()+"");
        }
        // Sends the step length, heading, compensation and pixel offsets to AppMsgHandlerLoc as
        // one string under the key mac.
        Message msg = new Message();
        msg.what = 10020;
        Bundle bundle = new Bundle();
        bundle.putString("mac", locStepLengthWeight*stepLength+" "+String.format("%.1f",direction)+" "
                +String.format("%.1f",compensationAngle)+" "+
                String.format("%.1f",tmpDirection)+" "+String.format("%.1f",xChangedInPix)+" "+
                String.format("%.1f",yChangedInPix));
        msg.setData(bundle);
        AppMsgHandlerLoc.sendMsg(msg);

        locListener.onSuccess(getTypeFromMap(ret), ret);
        WriteLogUtil.saveLogToFile("LocClientImp|output: " + ret.toString());

    }

    /**
     * Resets stepLength to 0.6 first, so leaving both areas restores the normal length on the next
     * step.
     */
    private boolean checkInStairs(double x,double y){
        stepLength=0.6;
        ArrayList<Face> faces=new ArrayList<>();
        faces.add(new Face(69, 415, 69, 473, 78.2, 473, 78.2, 415));
        faces.add(new Face(184, 442, 184,473, 174.8, 473, 175.8, 442));
        for (Face face : faces) {
            if(face.isPointInRect(x,y)){
                stepLength=0.3;
                return true;
            }
        }
        return false;
    }

    /**
     * Quadrilateral given by its four corners in drawing order; the corners must go around the
     * shape, not across it, for the inside test to hold.
     */
    class Face{
        double pointA[]=new double[2];
        double pointB[]=new double[2];
        double pointC[]=new double[2];
        double pointD[]=new double[2];
        Face(double x1,double y1,double x2,double y2,double x3,double y3,double x4,double y4){
            pointA[0]=x1;pointA[1]=y1;
            pointB[0]=x2;pointB[1]=y2;
            pointC[0]=x3;pointC[1]=y3;
            pointD[0]=x4;pointD[1]=y4;
        }
        /**
         * Takes the cross product of each edge with the vector from that edge's start to the
         * point. All four having the same sign puts the point strictly inside a convex shape,
         * whichever way it winds; a point on an edge gives zero and counts as outside. Example:
         * for corners (0,0),(0,1),(1,1),(1,0) and the point (0.5,0.5), all four products are −0.5,
         * so the result is true.
         */
        public boolean isPointInRect(double x,double y){
            double aa=(pointB[0]-pointA[0])*(y-pointA[1])-(pointB[1]-pointA[1])*(x-pointA[0]);
            double bb=(pointC[0]-pointB[0])*(y-pointB[1])-(pointC[1]-pointB[1])*(x-pointB[0]);
            double cc=(pointD[0]-pointC[0])*(y-pointC[1])-(pointD[1]-pointC[1])*(x-pointC[0]);
            double dd=(pointA[0]-pointD[0])*(y-pointD[1])-(pointA[1]-pointD[1])*(x-pointD[0]);
            if((aa>0&&bb>0&&cc>0&&dd>0)||(aa<0&&bb<0&&cc<0&&dd<0)){
                return true;
            }else{
                return false;
            }
        }
    }

    /**
     * Registers two listeners: one for scan results, which queues Wi-Fi/BLE/pressure/GPS records,
     * and one for steps, which moves the shown point and queues a step record.
     */
    private void initSensorsManager() {
        if (manager == null) {
            manager = new MySensorsManager(mContext);
        }
        manager.setSampleMode(0);
        manager.setOnSampleResultReceiveListener(new MySensorsManager.OnSampleResultListener() {

            @Override
            public void OnReceiveResult(int type, SamplesBean result) {
                try {
                    // Counts access points at −80 dBm or stronger for the density listener; a
                    // non-numeric RSSI throws, and the catch below then drops the whole sample.
                    int wifiDbNumber = 0;
                    for (MacBean macBean : result.wifiData) {
                        if (Integer.parseInt(macBean.getRssi()) >= -80) {
                            wifiDbNumber++;
                        }
                    }

                    // Notifies only when the beacon count changes, measured before the BLE branch
                    // below empties the list.
                    if (result.bleData.size() != bleDensity) {
                        bleDensity = result.bleData.size();
                        if (densityListener != null)
                            densityListener.OnBLEDensityChanged(bleDensity);

                    }


                    // Stays empty unless one of the branches below fills it, and they only run
                    // while isRunning is true; fb.hasData() then decides whether it is queued.
                    FingerInfoBean fb = new FingerInfoBean(21);
                    if (isRunning) {

                        Log.d("ccccc  :  ", flag[0] + "  " + !result.wifiData.isEmpty());
                        if (type == SamplesBean.FLAG_WIFI && !result.wifiData.isEmpty()) {
                            // 向ArrayList中存入数据
                            fb.ip = NetworkUtil.getIPAddress(mContext);
                            fb.eci = manager.getEci();
                            fb.stepCount = result.stepCount;
                            fb.rqtype = 21;
                            fb.timestamp = System.currentTimeMillis();
                            if (densityListener != null)
                                densityListener.OnWifiDensityChanged(wifiDbNumber);
                            fb.wifilist = new ArrayList<>();
                            fb.wifilist.addAll(result.wifiData);
                            fb.setDataFlag(FLAG_WIFI);
                            // Kept as the Wi-Fi backup for sendAllFingerInfo and refresh.
                            wifiBackUpFb = fb;
                            wifiOnDataBackTimes++;

                            Message msg = new Message();
                            msg.what = AppMsgHandlerLoc.WIFI;
                            Bundle bundle = new Bundle();
                            bundle.putInt("count", fb.wifilist.size());
                            msg.setData(bundle);
                            AppMsgHandlerLoc.sendMsg(msg);
                            Log.i("ccLocFb", "wifi: "+fb.wifilist.size());
                        }

                        if (type == SamplesBean.FLAG_BLE && !result.bleData.isEmpty() && result.bleData.size()>0) {
                            fb.ip = NetworkUtil.getIPAddress(mContext);
                            fb.eci = manager.getEci();
                            fb.stepCount = result.stepCount;
                            fb.rqtype = 21;
                            fb.timestamp = System.currentTimeMillis();
                            fb.blelist = new ArrayList<>();
                            fb.blelist.addAll(result.bleData);
                            // Empties the sample's BLE list after copying, so the same beacons are
                            // not copied again from this result object.
                            result.bleData.clear();
                            fb.setDataFlag(FLAG_BLE);
                            bleBackUpFb = fb;

                            Message msg = new Message();
                            msg.what = AppMsgHandlerLoc.BLE;
                            Bundle bundle = new Bundle();
                            bundle.putInt("size", fb.blelist.size());
                            msg.setData(bundle);
                            AppMsgHandlerLoc.sendMsg(msg);
                            Log.i("ccLocFb", "ble: "+fb.blelist.size());

                        }

                        if (type == SamplesBean.FLAG_PRESSURE && !result.pressureData.isEmpty()) {
                            fb.timestamp = System.currentTimeMillis();
                            // 向ArrayList中存入数据
                            int index = result.pressureData.size();
                            // Takes the newest reading, rounded half-up to two decimals, e.g.
                            // 1013.456 becomes 1013.46.
                            fb.pressure = index>0 ?
                                    BigDecimal.valueOf(result.pressureData.get(index - 1).floatValue())
                                            .setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue() : -1;
                            fb.setDataFlag(FLAG_PRESSURE);;
                            fb.rqtype = 41;
                            Log.i("ccLocFb", "pressSend: "+fb.pressure);
                        }

                        if(type == SamplesBean.FLAG_GPS && result.getGpsloc() != null) {
                            fb.timestamp = System.currentTimeMillis();
                            fb.setGpsloc(result.getGpsloc());
                            fb.setDataFlag(FLAG_GPS);
                            fb.setRqtype(31);
                            gpsBackUpFb = fb;
                            // Clears the location on the sample so the same GPS reading is not
                            // queued twice.
                            result.setGpsloc(null);
                            Log.i("ccgps","send");
                        }
                    }

                    if(fb.hasData()){
                        if(type == SamplesBean.FLAG_WIFI || type == SamplesBean.FLAG_GPS){
                            // Removes queued Wi-Fi or GPS records first, so the queue holds at
                            // most one of each and only the newest is sent.
                            deleteWifiOrGps(type);
                        }

                        if(type == SamplesBean.FLAG_WIFI && wifiOnDataBackTimes == 2){
                            fb.setRqtype(25);
                        }
                        fingerInfoAll.add(fb);
                        // The first Wi-Fi scan after start is sent at once, on this callback's
                        // thread, instead of waiting up to two seconds for the timer.
                        if(sendWifiInFirstTime && type == SamplesBean.FLAG_WIFI){
                            sendWifiInFirstTime = false;
                            Log.i("cclocifn ccccx","sendWifiInFirstTime");
                            sendAllFingerInfo();
                        }
                    }

                } catch (Exception ignore) {
                    // Any exception drops this sample; only its message is logged.
                    WriteLogUtil.saveLogToFile("LocClientImp|errorlog: " + ignore.getMessage());
                }
            }
        });

        manager.setStepSampleListener(new MySensorsManager.OnSampleResultListener() {
            @Override
            public void OnReceiveResult(int type, SamplesBean result) {

                // The heading is stored before the building check, so it stays current even before
                // any building is known.
                direction = result.directionold;
                if (buildingId == null || buildingId.equals("")) {
                    return;
                }
                try {
                    // A PDR failure is logged, and the step record is still queued.
                    updateLocFromPdr();
                }catch (Exception e){
                    WriteLogUtil.saveLogToFile("LocClientImp|changeLocFromPdr: "+e.getMessage());
                }

                Log.i("ccbuildingId", buildingId+ "   send++++++++++++");
                // Step records use rqtype 22; magnetic data, headings and rotation are added only
                // when the sample has them.
                FingerInfoBean fb = new FingerInfoBean(22);
                fb.isStair = -1;
                fb.rqtype = 22;
                fb.timestamp = System.currentTimeMillis();

                fb.ip = NetworkUtil.getIPAddress(mContext);
                fb.eci = manager.getEci();
                fb.stepCount = result.stepCount;

                if (result.hasMagData()) {

                    fb.maglist = new ArrayList<>();
                    fb.maglist.addAll(result.magneticData);
                    fb.directionOld=result.directionold;
                    fb.direction = result.direction;
                    fb.angle = MagnetismProvider.getStaticMyRotationDegree();
                    fb.setDataFlag(FLAG_MAGNETIC);

                }

                manager.setIsStair(-1);
                // Step records are not de-duplicated, so every step in the two-second window is
                // sent.
                fingerInfoAll.add(fb);
            }
        });

    }

    /**
     * Holds the queue's lock so a timer drain cannot run between a read and a remove; after a
     * remove, i-- revisits the slot so the element shifted into it is not skipped.
     */
    private void deleteWifiOrGps(int type) {
        synchronized(fingerInfoAll){
        try {
            for (int i = 0; i< fingerInfoAll.size(); i++) {
                FingerInfoBean fingerInfoBean = fingerInfoAll.get(i);
                if(type == SamplesBean.FLAG_GPS && fingerInfoBean.getGpsloc() != null){
                    WriteLogUtil.saveLogToFile("has doule gps delete");
                    Log.i("cclocifn ccccx","delteeeeee");
                    fingerInfoAll.remove(i);
                    i--;
                }
                if(type == SamplesBean.FLAG_WIFI && fingerInfoBean.wifilist != null && fingerInfoBean.wifilist.size()>0){
                    Log.i("cclocifn ccccx","delteeeeee");
                    WriteLogUtil.saveLogToFile("has doule wifilist delete"+fingerInfoBean.wifilist.size());
                    fingerInfoAll.remove(i);
                    i--;
                }
            }
        }catch (Exception e){
            Log.i("cclocifn ccccx","eeeeee");
            WriteLogUtil.saveLogToFile("twosend delete error"+e.getMessage());
        }
        }
    }

    /**
     * Double and Float values go through the package's own adapters, and every backslash is
     * removed from Gson's output before it is sent.
     */
    private String toJsonString(RequireLocBean src){
        Type type = new TypeToken<RequireLocBean>() {
        }.getType();
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(Double.class, new DoubleTypeAdapter());
        builder.registerTypeAdapter(Float.class, new FloatTypeAdapter());
        Gson gson = builder.create();
        return gson.toJson(src, type).replace("\\", "");
    }

    /**
     * Newest reply timestamp accepted so far; -1 until the first reply.
     */
    private long callBackTime = -1;
    private long oldTimestamp = -1;
    /**
     * Map built from the latest reply; smoothing and the distance check move ret toward it.
     */
    Map<String, String> rsp = null;
    /**
     * Builds a response handler for this request, then sends the content with a SHA-256 hash of
     * the device id and the route JSON.
     */
    private void execLocate(String content, final boolean isTimerOrStep) {

        final LocHttpResponseHandler conHandler = new LocHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, String content) {
                Log.d(TAG, content);
                // Any HTTP success resets the failure count used by deleteServerId.
                netWorkErrorTimes = 0;
                if (locListener == null) {
                    WriteLogUtil.saveLogToFile("LocClientImp|conHandler: locListener is null");
                    return;
                }
                JSONObject response = null;
                try {
                    response = new JSONObject(content);
                } catch (JSONException e) {
                    WriteLogUtil.saveLogToFile("json translate error");
                }
                if(response == null )return;
                JSONObject resultStatus = null;

                // optLong gives 0 when timestamp is missing. A reply older than the newest seen is
                // dropped, e.g. 1650 after 1700.
                long timestamp = 0;
                try {
                    timestamp = response.optLong("timestamp");
                    if(oldTimestamp != -1 && timestamp < oldTimestamp) {
                        WriteLogUtil.saveLogToFile("LocClientImp|output later "+content);
                        return;
                    }
                    oldTimestamp = timestamp;
                    resultStatus = response.optJSONObject("result");
                }catch (Exception e){
                    WriteLogUtil.saveLogToFile("json result error");
                }

                // A reply without a result object is reported as 0xFFFF0102.
                if (resultStatus == null) {
                    locListener.onFailed("0xFFFF0102", "result is null");
                    return;
                }
                int locTypeTmp = -1;
                // rsp is replaced before the code is checked, so an error reply leaves rsp holding
                // only the empty defaults from getMap.
                rsp = getMap();
                String codeTmp = resultStatus.optString("code");
                if (codeTmp.equals("0")) {
                    try {
                        // receiveCount starts at -1, so the first successful reply only raises it
                        // to 0 and returns.
                        receiveCount++;
                        if(receiveCount < 1) return;


                        preResult = new PreResultBean(response.optJSONObject("location"));

                        int floor = preResult.getZ();
                        buildingId = response.optString("buildingid");
                        Log.i("ccbuilding", "receive: "+buildingId);

                        long timeDelay = System.currentTimeMillis() - timestamp;
                        WriteLogUtil.saveServerIdToFile("LocClientImp|timestamp: "+ timestamp+"; delay:"+timeDelay);
                        // optString returns an empty string when loctype is missing; parseInt then
                        // throws, the catch logs it, and updateLocFromServer still runs with -1.
                        if (response.optString("loctype") != null) {
                            locTypeTmp = Integer.parseInt(response.optString("loctype"));
                            // Loctype 100 is stored as 100, which getTypeFromMap reports as
                            // outdoor; every other type is stored as 200.
                            if (locTypeTmp == 100) {

                                rsp.put("loctype", "100");

                            } else {

                                // Scale factors are read only while unset, so in effect once per
                                // floor, since floor changes clear them.
                                if(null == gpsScaleX) {
                                    try {
                                        gpsScaleX = response.optJSONObject("gpsScale").getDouble("delta_x");
                                        gpsScaleY = response.optJSONObject("gpsScale").getDouble("delta_y");
                                        rsp.put("gpsScaleX", gpsScaleX+"");
                                        rsp.put("gpsScaleY", gpsScaleY+"");
                                    } catch (Exception e) {
                                        WriteLogUtil.saveLogToFile(e.getMessage());
                                    }
                                }
                                rsp.put("loctype", "200");
                            }
                        }
                        // Types 203 and 204 set the id directly, skipping setServerId's ten-second
                        // hold.
                        if (locTypeTmp == 203 || locTypeTmp == 204){
                            serverId = response.optString("serverid");
                        }else {
                            setServerId(response.optString("serverid"));
                        }

                        rsp.put("timestamp", String.valueOf(timestamp));
                        rsp.put("building_id", buildingId);
                        rsp.put("serverid", serverId);
                        rsp.put("floor", String.valueOf(floor));
                        rsp.put("scale", response.optString("scale"));
                        // Longitude and latitude stay as empty strings when the reply has no
                        // gpslocation.
                        JSONObject gpsLocation = response.optJSONObject("gpslocation");
                        if (gpsLocation != null) {
                            rsp.put("longitude", gpsLocation.optString("x"));
                            rsp.put("latitude", gpsLocation.optString("y"));
                        }
                        rsp.put("x", String.valueOf(preResult.getX()));
                        rsp.put("y", String.valueOf(preResult.getY()));
                        rsp.put("debug_point", response.optString("debugpoints"));
                        rsp.put("send_count", String.valueOf(sendCount));
                        rsp.put("idtype", LOC_FROM_SERVER);
                        // Reports the raw server x/y to AppMsgHandlerLoc under what 10014.
                        Message msg = new Message();
                        msg.what = 10014 ;
                        Bundle bundle = new Bundle();
                        bundle.putDouble("x", preResult.getX());
                        bundle.putDouble("y", preResult.getY());
                        msg.setData(bundle);
                        AppMsgHandlerLoc.sendMsg(msg);

                        WriteLogUtil.saveServerIdToFile("LocClientImp|receive_buildingId: " + buildingId + " ; " + "serverId:" + serverId + "\n");
                    } catch (Exception e) {
                        e.printStackTrace();
                        WriteLogUtil.saveLogToFile("LocClientImp|inner error exception: " + e.getMessage() + " code: " + statusCode + " body: " + content);
                    }
                    // Runs even when the block above threw, using whatever rsp and locTypeTmp were
                    // set by then.
                    updateLocFromServer(locTypeTmp);
                } else {
                    Log.e("ccLocClintanswercode",content);
                    WriteLogUtil.saveLogToFile("LocClientImp|errorlog: " + resultStatus.optString("code") + " " + resultStatus.optString("message"));
                    // Codes containing 0xFFFF are passed through unchanged; any other code is
                    // reported as 0xFFFF0101. Routing ids are still taken from the error reply.
                    if ( resultStatus.optString("code").contains("0xFFFF")){
                        locListener.onFailed(resultStatus.optString("code"), resultStatus.optString("message"));
                    }else {
                        locListener.onFailed("0xFFFF0101", "server error");
                    }
                    setServerId(response.optString("serverid"));
                    buildingId = response.optString("buildingid");
                }
            }

            @Override
            public void onFailed(Throwable e) {
                if (locListener != null) {
                    deleteServerId();
                    if(e.getMessage().equals("0xFFFF0100")){
                        locListener.onFailed("0xFFFF0100", "Gateway refused to connect");
                    }else {
                        locListener.onFailed("0xFFFF0000", "Poor Error" + e.getMessage());
                    }
                }
                WriteLogUtil.saveLogToFile("LocClientImp|errorlog: onFailed: " + e.getMessage());
            }
        };


        // The send counter and its UI message are updated only when a request is actually sent.
        if (IOFlag != 0) {
            client.locate(CryptoUtil.SHA256(getDeviceId()), content, getRouteInfo(isTimerOrStep), conHandler);
            sendCount++;
            Message msg = new Message();
            msg.what = AppMsgHandlerLoc.SENDCOUNT;
            Bundle bundle = new Bundle();
            bundle.putInt("count", sendCount);
            msg.setData(bundle);
            AppMsgHandlerLoc.sendMsg(msg);
        }

        Log.e("sendServerId:", "buildingID: "+buildingId + " ; " + "serverId: "+serverId);
    }

    /**
     * Floor of the last directly delivered reply; a different floor skips smoothing.
     */
    private String lastFloor = "";
    /**
     * Smoothing steps left; while above zero, PDR steps are skipped.
     */
    private int smoothLevel = 0;
    /**
     * Multiplier on stepLength and heading offset in degrees, both set by changeStepStatus.
     */
    private double locStepLengthWeight = 1;
    private double compensationAngle = 0;
    /**
     * Loctype of the last reply that passed the first two branches of updateLocFromServer.
     */
    private int lastLocType = -1;
    private Map<String, String> nearRsp = null;
    private int receiveCount = -1;
    private int netWorkErrorTimes;
    /**
     * Chooses one of five outcomes: direct delivery on a floor change, refresh the existing result
     * for repeated 201, direct delivery for outdoor, smoothing for a gap over 10 m, or otherwise
     * keep ret and sometimes retune the steps.
     */
    private void updateLocFromServer(int locTypeTmp){
        LonLatTest.setHashMap(rsp);
        // ret becomes rsp itself here, and the scale factors are cleared so the next reply reads
        // those of the new floor.
        if(!lastFloor.equals(rsp.get("floor")) || direction == -1){
            locListener.onSuccess(getTypeFromMap(rsp), rsp);
            callBackTime = System.currentTimeMillis();
            ret=rsp;
            WriteLogUtil.saveLogToFile("LocClientImp|output: " + rsp.toString());
            lastFloor = rsp.get("floor");
            gpsScaleX = null;
            gpsScaleY = null;
            return;
        }else if(locTypeTmp == 201 && lastLocType == 201){
            synchronized (ret){
                ret.put("send_count", rsp.get("send_count"));
                ret.put("timestamp", rsp.get("timestamp"));
            }

            locListener.onSuccess(getTypeFromMap(ret), ret);
            WriteLogUtil.saveLogToFile("LocClientImp|output: " + ret.toString());
            return;
        }
        lastLocType = locTypeTmp;

        // A fix without a position (its x/y become -1) is handed on as it is, not smoothed toward.
        if(locTypeTmp==100){
            locListener.onSuccess(getTypeFromMap(rsp), rsp);
            WriteLogUtil.saveLogToFile("LocClientImp|output: " + rsp.toString());
            return;
        }

        // Null when either map is missing or ret has no usable scale.
        double result[] = getDistanceAndAngle();
        if(result == null) return;
        double distance = result[0];

        // Distance is in metres. For example, a gap of 12 m starts a four-step smoothing run
        // instead of an instant jump.
        if(distance > 10){
            smoothLevel = 4;
            mDeliveryHandler.obtainMessage(START_SMOOTH, null).sendToTarget();
            return;
        }else {
            // For small gaps, the step tuning is redone on replies 3, 6, 9 and so on.
            if(receiveCount%3 == 0){
                changeStepStatus();
            }
            return;
        }
    }


    /**
     * Tunes the next steps toward the server point, with angle measured clockwise from the
     * heading. Within 60° ahead, the weight is 1.4 beyond 3 m and 1.2 otherwise; between 120° and
     * 240° it is 0.6 beyond 4 m, 0.8 beyond 2 m, and 1 otherwise. The offset is 30·sin(angle),
     * e.g. 30° toward a point 90° to the right.
     */
    private void changeStepStatus(){
        double result[] = getDistanceAndAngle();
        if(result== null) return;
        double distance = result[0];
        double angle = result[1];
        locStepLengthWeight = 1;
        compensationAngle = 0;
        if(angle >= 300|| angle <= 60){
            locStepLengthWeight = distance > 3? 1.4 : 1.2;
        }else if(angle >= 120 && angle <= 240){
            if(distance > 4){
                locStepLengthWeight = 0.6;
            }else if(distance > 2){
                locStepLengthWeight = 0.8;
            }else {
                locStepLengthWeight = 1;
            }

        }
        compensationAngle = 30 * Math.sin(angle*Math.PI/180);
    }

    /**
     * Example for x: with ret at 100 and rsp at 140, levels 4, 3, 2, 1 give 110, 120, 130, 140.
     */
    private void setRetMapSmooth(int smoothLevel){

        if(smoothLevel==0){
            Log.d("LocClientImp","smoothLevel is 0");
            return;
        }
        double longitude = Double.parseDouble(rsp.get("longitude"));
        double latitude = Double.parseDouble(rsp.get("latitude"));
        double longitudeRet = Double.parseDouble(ret.get("longitude"));
        double latitudeRet = Double.parseDouble(ret.get("latitude"));

        double x =Double.parseDouble(rsp.get("x"));
        double y = Double.parseDouble(rsp.get("y"));
        double xRet=Double.parseDouble(ret.get("x"));
        double yRet=Double.parseDouble(ret.get("y"));

        synchronized (ret){
            ret.put("longitude", String.valueOf(longitudeRet + (longitude-longitudeRet)/smoothLevel));
            ret.put("latitude",String.valueOf( latitudeRet + (latitude-latitudeRet)/smoothLevel));
            ret.put("x", String.valueOf(xRet + (x-xRet)/smoothLevel));
            ret.put("y", String.valueOf(yRet + (y-yRet)/smoothLevel));
            ret.put("idtype", LOC_FROM_SMOOTH);
        }
        // The listener is notified only when ret's loctype and rsp's loctype both parse.
        if(getTypeFromMap(ret)!=-1) {
            Log.i("locCallBack", "smooth out" + smoothLevel + " " + ret.toString());
            if(locListener != null) {
                locListener.onSuccess(getTypeFromMap(ret), ret);
            }
            callBackTime = System.currentTimeMillis();
        }
        WriteLogUtil.saveLogToFile("LocClientImp|output: smooth "+smoothLevel+" "+ret.toString());
    }

    /**
     * Returns the distance in metres as pixel distance divided by ret's scale, and the bearing
     * clockwise from map up via atan2(dx, −dy), made relative to the heading. Example: ret
     * (100,100), rsp (130,60), scale 10 give 5 m and 36.87°, which is 16.87° with heading 20.
     */
    private double[] getDistanceAndAngle(){
        if(rsp != null && ret != null) {

            double x=0;double y=0;double xRet=0;double yRet=0;double scale=0;
            try{
                x = Double.parseDouble(rsp.get("x"));
                y = Double.parseDouble(rsp.get("y"));
                xRet = Double.parseDouble(ret.get("x"));
                yRet = Double.parseDouble(ret.get("y"));
                scale = Double.parseDouble(ret.get("scale"));
            }catch (Exception e){
                WriteLogUtil.saveLogToFile("locImp"+e.getMessage());
            }
            // Parse failures leave the values at 0, and a zero scale returns null instead of
            // dividing by it.
            if(scale == 0) return null;
            double result[] = new double[2];

            double distance = Math.sqrt(((x - xRet) * (x - xRet) + (y - yRet) * (y - yRet))) / scale;
            double angle = Math.atan2(x - xRet, -y + yRet);
            angle = Math.toDegrees(angle);
            angle = angle < 0 ? angle + 360 : angle;
            angle = angle - direction < 0 ? angle - direction + 360 : angle - direction;
            result[0] = distance;
            result[1] = angle;
            return result;

        }else {
            return null;
        }
    }

    /**
     * Returns TYPE_OUTDOOR for loctype 100 and TYPE_INDOOR otherwise. It also sets x and y to -1
     * in rsp or ret whenever that map's loctype is 100. An unparsable loctype in rspTmp, or in rsp
     * or ret when they are non-null, makes it return -1.
     */
    private int getTypeFromMap(Map<String, String> rspTmp){
        try {
            int locType = Integer.parseInt(rspTmp.get("loctype"));
            if(rsp != null && Integer.parseInt(rsp.get("loctype")) == 100){
                rsp.put("x","-1");
                rsp.put("y","-1");
            }
            if(ret != null && Integer.parseInt(ret.get("loctype")) == 100){
                ret.put("x","-1");
                ret.put("y","-1");
            }
            if(locType == 100){
                return TYPE_OUTDOOR;
            }
            return TYPE_INDOOR;

        }catch (Exception e){
            WriteLogUtil.saveLogToFile("getTypeFromMap error"+rsp.toString());
            Log.e("getTypeError", e.getMessage());
            return -1;
        }
    }
    private boolean hasDeletedServerId = false;
    /**
     * The third failure in a row clears the ids and sets the flag that makes backups go out as
     * rqtype 24. setServerId("") is still held back if the id changed within the last ten seconds.
     */
    private void deleteServerId(){
        netWorkErrorTimes++;
        if(netWorkErrorTimes>2){
            setServerId("");
            buildingId="";
            netWorkErrorTimes=0;
            hasDeletedServerId = true;
        }
    }

    /**
     * Fills the known keys with empty strings, so get never returns null for them; building_id and
     * floor are added later by onSuccess.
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

    private OnMacDensityChangedListener densityListener;

    @SuppressLint({"HardwareIds", "MissingPermission"})
    private String getDeviceId() {
        if (deviceId.isEmpty()) {
            TelephonyManager telephonyManager = (TelephonyManager) mContext
                    .getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = telephonyManager.getDeviceId() +
                    mContext.getPackageName();
        }
        return deviceId;
    }

    /**
     * 构建 RouteInfoBean 对象Json格式
     *
     * @return 返回 RouteInfoBean 对象Json格式的数据
     */
    public String getRouteInfo(boolean isTimerOrStep) {
        // Without a serverId, both fields are sent empty, so buildingId is sent only together with
        // a serverId. The MAC is sent without colons, and any exception yields an empty string.
        RouteInfoBean temp = null;

        try {
            if (!hasServerId()) {
                temp = new RouteInfoBean("", "");
            } else {
                temp = new RouteInfoBean(serverId, buildingId);
            }

            temp.setMac(GetMacUtil.getMacAddress(mContext).replaceAll(":", ""));
            Gson gson = new Gson();
            return gson.toJson(temp, new TypeToken<RouteInfoBean>() {
            }.getType());

        } catch (Exception e) {
            Log.e("log", "an Exception occured when getRouteInfoJSON", e);
            return "";
        }
    }

    void setOnMacDensityChangedListener(OnMacDensityChangedListener listener) {

        this.densityListener = listener;
    }

    private boolean hasServerId() {
        // Both null and the empty string count as having no id.
        if (serverId == null || serverId.equals("")) {
            return false;
        } else {
            return true;
        }

    }

    private long changeServerIdTime;
    /**
     * Ignores a value equal to the current one. It also refuses to replace a non-empty id within
     * ten seconds of the last change: an id set at 0 s is kept when another arrives at 4 s, and
     * replaced at 12 s.
     */
    private void setServerId(String serverId) {

        if (serverId != null && serverId.equals(this.serverId) || serverId == null && this.serverId == null) {
            return;
        }

        if (this.serverId != null && !this.serverId.equals("") && System.currentTimeMillis() - changeServerIdTime <= 10000) {
            return;
        }

        if (hasDeletedServerId){
            hasDeletedServerId = false;
        }

        this.serverId = serverId;
        changeServerIdTime = System.currentTimeMillis();
        WriteLogUtil.saveServerIdToFile("LocClientImp|setServerId:"+serverId);
    }

    /**
     * Set when refresh had no recent Wi-Fi to resend; sendAllFingerInfo clears it once it sends a
     * Wi-Fi batch in mode 1 within 5 s of refreshTime.
     */
    private boolean needSetRefresh = false;
    private long refreshTime;
    /**
     * Drops all pending records. If the Wi-Fi backup is under 10 s old, it is sent at once in
     * refresh mode 1 as rqtype 23, together with BLE and GPS backups under 10 s old. Otherwise it
     * asks the manager for a new scan and marks the next Wi-Fi batch for mode 1.
     */
    public void refresh(){
        refreshTime = System.currentTimeMillis();
        List<FingerInfoBean> fingerInfoBeansTmp = new Vector<>();
        fingerInfoAll = new Vector<>();

        if(wifiBackUpFb != null && wifiBackUpFb.wifilist != null && refreshTime - wifiBackUpFb.getTimestamp()<10000){
            wifiBackUpFb.setRqtype(23);
            fingerInfoBeansTmp.add(wifiBackUpFb);

            if(bleBackUpFb != null && bleBackUpFb.blelist != null && refreshTime - bleBackUpFb.getTimestamp()<10000) {
                fingerInfoBeansTmp.add(bleBackUpFb);
            }
            if(gpsBackUpFb != null && gpsBackUpFb.getGpsloc() != null && refreshTime - gpsBackUpFb.getTimestamp() < 10000){
                fingerInfoBeansTmp.add(gpsBackUpFb);
            }
            Collections.sort(fingerInfoBeansTmp, new Comparator<FingerInfoBean>() {
                @Override
                public int compare(FingerInfoBean o1, FingerInfoBean o2) {
                    return new Long(o1.getTimestamp() - o2.getTimestamp()).intValue();
                }
            });

            WriteLogUtil.saveLogToFile("refresh send: "+fingerInfoBeansTmp.size());
            RequireLocBean requestData = new RequireLocBean(1, preResult, fingerInfoBeansTmp);
            requestData.setTimestamp(System.currentTimeMillis());
            requestData.device = Build.BRAND+"-"+Build.MODEL;

            String locinfo = toJsonString(requestData);
            locHandler.obtainMessage(101, locinfo).sendToTarget();

        }else{
            manager.refresh();
            needSetRefresh = true;
        }
    }

}
