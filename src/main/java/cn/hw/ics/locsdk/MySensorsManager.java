/*
 * Runs the device sensors of a location SDK as one unit: Wi-Fi, BLE, magnetometer, pressure, step
 * detection, accelerometer, self-calibrated orientation, LTE cell, GPS and floor detection
 * providers are built in the constructor, started together by startSampling and stopped by
 * stopSample. Wi-Fi, BLE, pressure and GPS callbacks write into the shared samplesResult bean, and
 * execResultListener hands that bean to mListener with a flag, then puts a fresh bean in its
 * place. Each detected step drains the buffered magnetic readings and cached step spectra into a
 * separate bean for stepSampleListener. A timer reads the heading every second, and floor
 * detection reports its state; both post messages through AppMsgHandlerLoc. setSampleMode decides
 * whether callbacks forward data at all.
 */
package cn.hw.ics.locsdk;

import android.content.Context;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import cn.hw.ics.locsdk.beans.AcceleratorBean;
import cn.hw.ics.locsdk.beans.AtomaticLine;
import cn.hw.ics.locsdk.beans.BsBean;
import cn.hw.ics.locsdk.beans.GPSInfoBean;
import cn.hw.ics.locsdk.beans.MacBean;
import cn.hw.ics.locsdk.beans.MagneticBean;
import cn.hw.ics.locsdk.beans.SampleOneLineResultBean;
import cn.hw.ics.locsdk.beans.SamplesBean;
import cn.hw.ics.locsdk.beans.SpectrumBeanWq;
import cn.hw.ics.locsdk.sensor.provider.AcceleratorCollectionProvider;
import cn.hw.ics.locsdk.sensor.provider.BeaconProvider;
import cn.hw.ics.locsdk.sensor.provider.BleCollectionProvider;
import cn.hw.ics.locsdk.sensor.provider.FloorsModeDetection;
import cn.hw.ics.locsdk.sensor.provider.FloorsRecognitionResultListener;
import cn.hw.ics.locsdk.sensor.provider.GpsCollectProvider;
import cn.hw.ics.locsdk.sensor.provider.HeadingProvider;
import cn.hw.ics.locsdk.sensor.provider.LongTraceMatchProvider;
import cn.hw.ics.locsdk.sensor.provider.LongTraceSampleProvider;
import cn.hw.ics.locsdk.sensor.provider.LteEciProvider;
import cn.hw.ics.locsdk.sensor.provider.MagnetismProvider;
import cn.hw.ics.locsdk.sensor.provider.OrientationSensorProvider;
import cn.hw.ics.locsdk.sensor.provider.PressureProvider;
import cn.hw.ics.locsdk.sensor.provider.SelfCalibratedOrientationProvider;
import cn.hw.ics.locsdk.sensor.provider.StepDetectionProvider;
import cn.hw.ics.locsdk.sensor.provider.WifiCollectProvider;
import cn.hw.ics.locsdk.util.WriteLogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Expected call order is: construct, set listeners and sample mode, startSampling, stopSample, and
 * finally destroySensorsManager.
 */
class MySensorsManager {
    /**
     * Stays -1 until floor detection reports a state; after that it is 0 on flat ground, 1 on
     * stairs or floor change, and 3 in an elevator.
     */
    private int isStair = -1;
    /**
     * Caps how many cached step spectra a single onOneStep copies into its result; older cached
     * entries are dropped.
     */
    private static final int MAX_STEP_TRACE = 100;//步伐的数量
    /**
     * Caps the per-step magnetic buffer; onData trims the buffer to this size and onOneStep copies
     * at most this many.
     */
    private static final int OneStepMaxMagListSize = 100;
    public static final String TAG = "MySensorsManager";
    private static final int UPDATE_INTERVAL = 1000;
    private final Context mContext;

    private BeaconProvider bleProvider;
    private BleCollectionProvider bleCollectionProvider;
    private WifiCollectProvider wifiCollectProvider;
    private MagnetismProvider magnetismProvider;
    private AcceleratorCollectionProvider acceleratorCollectionProvider;
    private HeadingProvider headingProvider;


    private boolean available = true;
    /**
     * Set on every Wi-Fi callback, even when the scan is empty or not forwarded.
     */
    private long wifiChangeTime = 0;
    /**
     * Set on every BLE callback before any filtering.
     */
    private long bleBeanChangeTime = 0;

    // 地磁序列list
    private final List<MagneticBean> oneStepMagneticBeanLists  = new LinkedList<>();
    // 步伐数据list
    private final List<SpectrumBeanWq> stepDataCache = new CopyOnWriteArrayList<SpectrumBeanWq>();
    /**
     * Upper bound for stepDataCache; onOneStepData removes the oldest entries once the cache grows
     * past it.
     */
    private static final int MAX_CACHE_LENGTH = 200;
    // 长轨迹匹配结果
    private AtomaticLine longTraceData;
    // 方向传感器结果
    private float[] orientationLists = {-999, -999, -999};
    private LinkedList<Float> pressureList = new LinkedList<>();
    private OrientationSensorProvider orientationProvider;
    private LongTraceMatchProvider longTraceMatchProvider;
    private boolean isOnDataListen = false;
    private boolean isListenWifi = false;
    private boolean isListenBLE = false;
    private boolean isGpsCollect = false;
    private boolean isListenMagnetic = false;
    /**
     * Shared accumulator that the provider callbacks fill; execResultListener swaps in a new
     * instance only when a listener is set.
     */
    private SamplesBean samplesResult = new SamplesBean();
    private JSONObject jsonRoot;
    private JSONArray jsonDataArray;
    private boolean isSample = false;
    private PressureProvider pressureProvider;
    private boolean isListenPressure = false;
    private LongTraceSampleProvider ltsp;
    private List<SpectrumBeanWq> longTraceSampleWqList = new ArrayList<>();       // 长轨迹采集一次匹配数据结合
    private List<SpectrumBeanWq> longTraceOneStepSampleWqList = new ArrayList<>();// 长轨迹单次步伐匹配计算数据集合
    private boolean isDoingCapture = false;
    private boolean isDoingSample;
    private Long sampleInittime;
    private StepDetectionProvider stepDetectionProvider;
    private FloorsModeDetection floorsModeDetection;
    private Timer testTimer;
    private SampleOneLineResultBean sampleOneLineResultBean;

    private double mHeading;
    private double stepAngle;

    LinkedBlockingQueue<List<MacBean>> wifiBeanListsQueue = new LinkedBlockingQueue<>();
    private int macTick = 0;
    private final Set<MacBean> macList = Collections.synchronizedSet(new HashSet<MacBean>());

    private LteEciProvider lteEciProvider;
    /**
     * Latest LTE cell data from the LTE callback; null until the first callback arrives.
     */
    private BsBean bsBean = null;

    public BsBean getBsBean() {
        return bsBean;
    }

    /**
     * Returns null until the LTE provider has delivered a cell.
     */
    public String getEci() {
        if (bsBean != null) {
            return bsBean.eci;
        }
        return null;
    }

    /**
     * Marks the manager unavailable, stops a running capture, then shuts each provider down and
     * drops most references; the Wi-Fi and BLE beacon provider references are stopped but kept.
     */
    public void destroySensorsManager() {
        available = false;
        // stopSample runs first so the listen flags are cleared and timers cancelled while the
        // providers still exist.
        if (isDoingCapture) {
            stopSample();
        }
        // 关闭蓝牙传感器
        if (bleProvider != null) {
            bleProvider.stopBLEScan();
        }
        if (lteEciProvider != null) {
            lteEciProvider.stopLTEProvider();
            lteEciProvider = null;
        }
        // 关闭wifi传感器
        if (wifiCollectProvider != null) {
            wifiCollectProvider.stopWIFIScan();
        }
        // 关闭地磁传感器
        if (magnetismProvider != null) {
            magnetismProvider.stop();
            magnetismProvider = null;
        }
        if (longTraceMatchProvider != null) {
            longTraceMatchProvider.stop();
            longTraceMatchProvider = null;
        }
        // 关闭方向传感器
        if (orientationProvider != null) {
            orientationProvider.stop();
            orientationProvider = null;
        }
        if (pressureProvider != null) {
            pressureProvider.stopPressureProvider();
            pressureProvider = null;
        }
        if (ltsp != null) {
            ltsp.stopSample();
            ltsp = null;
        }
        // 关闭步伐侦测器
        if (stepDetectionProvider != null) {
            stepDetectionProvider.stop();
            stepDetectionProvider = null;
        }
        // 关闭蓝牙采集
        if (bleCollectionProvider != null) {
            bleCollectionProvider.close();
            bleCollectionProvider = null;
        }
    }


    public int getIsStair() {
        return isStair;
    }

    public void setIsStair(int isStair) {
        this.isStair = isStair;
    }

    // 停止采样（停止所有传感器数据收集）
    void stopSample() {
        stopWifiCollectProvider();
        stopPressureProvider();
        stopOrientationProvider();
        stopBleCollectionProvider();
        stopSelfCalibra();
        stopMagnetismProvider();
        stopStepProvider();
        stopAccCollProvider();
        stopHeadingProvider();
        stopLteProvider();
        stopGpsProvider();
        stopFloor();
        // Set false even if some provider failed to stop, because those failures were caught and
        // logged.
        isDoingCapture = false;
    }

    // 开始采样 （开启所有传感器的数据收集）
    void startSampling() {
        startStepProvider();
        startBleCollectionProvider();
        startMagnetismProvider();
        startPressureProvider();
        startWifiCollectProvider();
        startAccCollProvider();
        startHeadingProvider();
        startLteProvider();
        startGpsProvider();
        startSelfCalibra();
        startFloor();
        isDoingCapture = true;
    }

    /**
     * The SensorManager is fetched before the init calls because the magnetism, pressure, step,
     * accelerometer and self-calibrated orientation providers are all built from it.
     */
    MySensorsManager(Context context) {
        mContext = context;
        sensorManager = (SensorManager) context.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
        initBleCollectionProvider();
        initMagnetismProvider();
        initWifiProvider();
        initPressureProvider();
        initStepProvider();
        initAccCollProvider();
        initSelfCalibra();
        initLteProvider();
        initGpsProvider();
        initFloors();
    }

    /**
     * Maps each floor-state string to an isStair code and counts consecutive non-flat reports in
     * stairChange.
     */
    private void initFloors() {
        floorsModeDetection = new FloorsModeDetection(mContext);
        floorsModeDetection.init();
        floorsModeDetection.addListener(new FloorsRecognitionResultListener() {

            @Override
            public void onResultUpdated(String currentState) {

            }

            @Override
            public void onResultUpdatedX(String currentState) {
                // States "上楼梯", "下楼梯" and "楼层" count as stairs (code 1); "上电梯" and "下电梯" count as
                // elevator (code 3); each increments stairChange.
                if (currentState.equals("上楼梯") || currentState.equals("下楼梯") || currentState.equals("楼层")) {
                    isStair = 1;
                    stairChange++;
                } else if (currentState.equals("上电梯") || currentState.equals("下电梯")) {
                    isStair = 3;
                    stairChange++;
                } else if (currentState.equals("平地")) {
                    isStair = 0;
                    // Example: eight non-flat reports in a row leave stairChange at 8, so the next
                    // "平地" is sent with the replaced text; after only seven the plain "平地" is
                    // sent. The count is reset either way.
                    if (stairChange > 7) {
                        currentState = "由楼层转为平地，发送wifi队列";
                    }
                    stairChange = 0;
                }
                // Every state is posted under the key "floor", including strings that matched none
                // of the branches above and so left isStair unchanged.
                Message msg = new Message();
                msg.what = AppMsgHandlerLoc.FLOOR;
                Bundle bundle = new Bundle();
                bundle.putString("floor", currentState);
                msg.setData(bundle);
                AppMsgHandlerLoc.sendMsg(msg);
            }
        });

    }

    private int stairChange = 0;

    /**
     * Resets the non-flat counter so a new capture does not carry stair reports over from the
     * previous one.
     */
    private void startFloor() {
        stairChange = 0;
        // floorsModeDetection is created only in initFloors, so initFloors must run before this is
        // called. A false return is reported through the same 10002 "floor" message.
        if (!floorsModeDetection.start("平地")) {
            Message msg = new Message();
            msg.what = AppMsgHandlerLoc.FLOOR;
            Bundle bundle = new Bundle();
            bundle.putString("floor", "上下楼判断出错");
            msg.setData(bundle);
            AppMsgHandlerLoc.sendMsg(msg);
        }
    }

    /**
     * The null check lets this run even if initFloors never completed.
     */
    private void stopFloor() {
        stairChange = 0;
        if (floorsModeDetection != null) {
            floorsModeDetection.stop();
        }
    }


    private GpsCollectProvider gpsCollectProvider;
    private GPSInfoBean gpsInfoBean;

    /**
     * The callback stores a fix and flushes it with FLAG_GPS only while data listening and GPS
     * collection are both on; other fixes are dropped.
     */
    private void initGpsProvider() {
        gpsCollectProvider = new GpsCollectProvider(mContext, new GpsCollectProvider.GpsDataCallback() {
            @Override
            public void onData(GPSInfoBean gpsloc) {

                if (isOnDataListen && isGpsCollect) {
                    samplesResult.setGpsloc(gpsloc);
                    Log.i("ccgps", "sensor");
                    execResultListener(SamplesBean.FLAG_GPS);

                }
            }
        });
        gpsCollectProvider.init();

    }

    private void startGpsProvider() {
        try {
            if (gpsCollectProvider != null) {
                gpsCollectProvider.start();
            }
            // The flag is set even when the provider is null, so it reflects the request, not a
            // running provider.
            isGpsCollect = true;
        } catch (Exception e) {
            WriteLogUtil.saveLogToFile("startGpsProvider" + e.getMessage());
        }

    }

    private void stopGpsProvider() {
        try {
            if (gpsCollectProvider != null) {
                gpsCollectProvider.stop();
            }
            isGpsCollect = false;
        } catch (Exception e) {
            WriteLogUtil.saveLogToFile("stopGpsProvider" + e.getMessage());
        }

    }

    /**
     * The callback only caches the latest cell; nothing is forwarded to listeners, and getBsBean
     * and getEci read the cached value.
     */
    private void initLteProvider() {
        lteEciProvider = new LteEciProvider(mContext, new LteEciProvider.OnDataCallback() {
            @Override
            public void onData(BsBean bsBean) {
                MySensorsManager.this.bsBean = bsBean;
            }
        });
    }

    private void startLteProvider() {
        try {
            lteEciProvider.startLTEProvider();
        } catch (Exception e) {
            WriteLogUtil.saveLogToFile("startLteProvider" + e.getMessage());
        }

    }

    private void stopLteProvider() {
        try {
            lteEciProvider.stopLTEProvider();
        } catch (Exception e) {
            WriteLogUtil.saveLogToFile("lteEciProvider stop" + e.getMessage());
        }
    }

    private Timer timer;
    private Timer headingTimer;


    /**
     * cancel and purge stop the timer thread and clear its queue; nulling the field lets
     * startHeadingProvider build a new Timer, since a cancelled Timer cannot schedule again.
     */
    private void stopHeadingProvider() {
        if (headingTimer != null) {
            headingTimer.cancel();
            headingTimer.purge();
            headingTimer = null;
        }
    }

    /**
     * The null check keeps repeated starts from creating a second timer.
     */
    private void startHeadingProvider() {
        try {
            if (headingTimer == null) {
                headingTimer = new Timer("loc_Sensor_heading_Timer");
                // First heading read after 100 ms, then one every 1000 ms.
                headingTimer.schedule(new HeadingTask(), 100, 1000);
            }
        } catch (Exception e) {
            WriteLogUtil.saveLogToFile("startHeadingProvider stop" + e.getMessage());
        }
    }

    /**
     * Runs on the Timer thread, so getHeading and its message post happen off the caller's thread.
     */
    private class HeadingTask extends TimerTask {
        public void run() {
            getHeading();
        }
    }

    /**
     * The callback array holds the heading in index 0 and the step angle in index 1.
     */
    private void initHeadingProvider() {
        headingProvider = new HeadingProvider(mContext, new HeadingProvider.HeadingChangeCallback() {
            @Override
            public void onHeadingChange(double[] headingAngle) {
                mHeading = headingAngle[0];
                stepAngle = headingAngle[1];
            }
        });
    }

    private SensorManager sensorManager;
    /**
     * Wraps the shared SensorManager; getHeading reads Euler angles from this provider.
     */
    private void initSelfCalibra() {
        selfCalibratedOrientationProvider = new SelfCalibratedOrientationProvider(sensorManager);
    }

    private void startSelfCalibra() {
        try {
            selfCalibratedOrientationProvider.start();
        } catch (Exception e) {
            WriteLogUtil.saveLogToFile("startSelfCalibra" + e.getMessage());
        }
    }

    private void stopSelfCalibra() {
        try {
            selfCalibratedOrientationProvider.stop();
        } catch (Exception e) {
            WriteLogUtil.saveLogToFile("stopSelfCalibra" + e.getMessage());
        }
    }

    private void initAccCollProvider() {
        acceleratorCollectionProvider = new AcceleratorCollectionProvider(sensorManager);
    }

    private void startAccCollProvider() {
        try {
            if (acceleratorCollectionProvider != null) {
                acceleratorCollectionProvider.start();
            }
        } catch (Exception e) {
            WriteLogUtil.saveLogToFile("startAccCollProvider" + e.getMessage());
        }
    }

    private void stopAccCollProvider() {
        try {
            if (acceleratorCollectionProvider != null) {
                acceleratorCollectionProvider.stop();
            }
        } catch (Exception e) {
            WriteLogUtil.saveLogToFile("stopAccCollProvider" + e.getMessage());
        }
    }

    //获取加速度数据
    public List<AcceleratorBean> getAccData() {
        if (acceleratorCollectionProvider != null && acceleratorCollectionProvider.isRunning()) {
            return acceleratorCollectionProvider.getAccCollection();
        }
        return new ArrayList<AcceleratorBean>();
    }

    /**
     * 监听实时wifi、ibeacon、地磁传感器、气压传感器、方向传感器数据
     */
    interface OnDataCallback {
        void onWifiData(List<MacBean> wifiList);

        void onBleData(List<MacBean> bleList);

        void onMagnetismData(List<MagneticBean> magneticList);

        void onPressureData(List<Float> pressureList, List<MacBean> bleList);

        void onOrientationData(float orientationValues[]);

        void onLongTraceMatchData(AtomaticLine atomaticLine);

    }

    /**
     * 监听实时wifi、ibeacon、地磁传感器、气压传感器、方向传感器数据
     */
    private OnDataCallback mCallback;


    /**
     * Turning isOnDataListen off silences every gated callback until setSampleMode turns it back
     * on.
     */
    public void removeDataListener() {
        isOnDataListen = false;
        mCallback = null;
    }

    boolean isDoingCapture() {
        return isDoingCapture;
    }

    public boolean isDoingSample() {
        return isDoingSample;
    }


    /**
     * 接收定位结果的回调函数
     */
    interface OnSampleResultListener {
        /**
         * 取值列表，根据各传感器情况标注
         * 0:蓝牙；1:wifi；2:气压; 3:长轨迹系列数据 4:地磁系列数据 5:步数/步伐数据 7:hdop-gps数据
         *
         * @param samplesBean 定位结果对象
         */
        void OnReceiveResult(int flag, SamplesBean samplesBean);
    }

    private OnSampleResultListener stepSampleListener;

    void setStepSampleListener(OnSampleResultListener listener) {
        stepSampleListener = listener;
    }

    static final int SAMPLE_MODE_CAPTURE = 0;
    static final int SAMPLE_MODE_STORE = 1;
    static final int SAMPLE_MODE_CAPTURE_STORE = 2;

    /**
     * Capture forwards live data, store sets only the sample flag, and capture-store does both; an
     * unknown mode leaves both flags as they were.
     */
    void setSampleMode(int mode) {

        switch (mode) {
            case SAMPLE_MODE_CAPTURE:
                isOnDataListen = true;
                isSample = false;
                break;
            case SAMPLE_MODE_STORE:
                isOnDataListen = false;
                isSample = true;
                break;

            case SAMPLE_MODE_CAPTURE_STORE:
                isOnDataListen = true;
                isSample = true;
                break;
        }

    }

    private OnSampleResultListener mListener;

    void setOnSampleResultReceiveListener(OnSampleResultListener listener) {
        mListener = listener;
    }

    private OnMacDensityChangedListener densityListener;

    /**
     * Time of the last forwarded Wi-Fi scan, used only to log the gap between scans.
     */
    private long timerTime;

    void setOnMacDensityChangedListener(OnMacDensityChangedListener listener) {
        densityListener = listener;
    }

    private double[] headingAngle = new double[2];

    private boolean testFlag;

    /**
     * Swaps in a fresh bean before enriching and dispatching the old one, so callbacks that arrive
     * during dispatch fill the new bean. With no listener the bean is kept and keeps accumulating,
     * and only the static flags and list sizes are logged.
     */
    private void execResultListener(int flag) {
        //拼装samplesresult数据，清空列表等其他操作
        if (mListener != null) {
            SamplesBean tmp = samplesResult;
            samplesResult = new SamplesBean();
            try {
                // rotation starts as an empty string, so parsing fails until the first magnetic
                // bean arrives; the exception is logged and directionold keeps the value it
                // already had.
                tmp.directionold = Float.parseFloat(rotation);
            } catch (Exception e) {
                Log.e("Sensors", "float" + e.getMessage());
            }
            // direction comes from the last heading read by getHeading, angle from
            // MagnetismProvider's static rotate degree.
            tmp.angle = MagnetismProvider.getStaticRotateDegree();
            tmp.direction = eulerResultDouble;

            // Relies on stepDetectionProvider, which the constructor creates and only
            // destroySensorsManager clears.
            tmp.stepCount = stepDetectionProvider.getStepCnt();
            if (flag == SamplesBean.FLAG_WIFI) {
                WriteLogUtil.saveScanToFile("Wifi ondata " + tmp.wifiData.size());
                Log.d("ccccx onallBackwifi： ", tmp.wifiData.size() + "");
            }
            mListener.OnReceiveResult(flag, tmp);
        } else {
            String str = "";
            // Builds a comma-separated trace of the static SamplesBean flags for the failure log.
            for (Boolean b : SamplesBean.flag) {
                str += b + ",";
            }
            WriteLogUtil.saveSensorManagerFlag("===failed_flag:" + flag + "-" + str + ";wifiSize:" + samplesResult.wifiData.size() + ";ble.size:" + samplesResult.bleData.size());
        }


    }

    /**
     * Replaces the pressure list rather than clearing it, so a list already returned by
     * getPressureList keeps its old contents.
     */
    private void resetLists() {
        longTraceData = null;
        pressureList = new LinkedList<Float>();
    }

    private boolean flag = false;

    /**
     * Latest direction string from the magnetometer; execResultListener and onOneStep parse it as
     * a float.
     */
    private String rotation = "";

    // 初始化地磁传感器数据回调
    private void initMagnetismProvider() {
        MagnetismProvider.OnMagDataCallback onMagDataCallBack = new MagnetismProvider.OnMagDataCallback() {
            @Override
            public void onData(MagneticBean magneticBean) {
                oneStepMagneticBeanLists.add(magneticBean);
                // A step keeps only the newest OneStepMaxMagListSize beans, so older ones go now.
                while (oneStepMagneticBeanLists.size() > OneStepMaxMagListSize) {
                    oneStepMagneticBeanLists.remove(0);
                }
                rotation = magneticBean.getDirection();
            }
        };
        magnetismProvider = new MagnetismProvider(sensorManager, onMagDataCallBack);
    }

    // 启动地磁传感器数据收集
    private void startMagnetismProvider() {
        try {
            isListenMagnetic = true;
            initMagnetismProvider();
            magnetismProvider.startMagnetismScan();
        } catch (Exception e) {
            WriteLogUtil.saveLogToFile("startMagnetismProvider" + e.getMessage());
        }

    }

    private void stopMagnetismProvider() {
        try {
            if (magnetismProvider != null) {
                isListenMagnetic = false;
                magnetismProvider.stop();
            }
        } catch (Exception e) {
            WriteLogUtil.saveLogToFile("stopMagnetismProvider" + e.getMessage());
        }

    }

    // 初始化Wifi传感器数据回调
    private void initWifiProvider() {
        WifiCollectProvider.OnDataCallback onDataCallBack = new WifiCollectProvider.OnDataCallback() {
            @Override
            public void onData(List<MacBean> wifiBeanList) {
                if (isOnDataListen && isListenWifi && !wifiBeanList.isEmpty()) {
                    samplesResult.wifiData = wifiBeanList;
                    WriteLogUtil.saveScanToFile("cccc client execResultListener 1");
                    Log.d("ccccx ", "timer： " + samplesResult.wifiData.size() + " " + (System.currentTimeMillis() - timerTime));
                    timerTime = System.currentTimeMillis();
                    execResultListener(SamplesBean.FLAG_WIFI);
                }
                wifiChangeTime = System.currentTimeMillis();
                if (densityListener != null) {
                    densityListener.OnWifiDensityChanged(wifiBeanList.size());
                }
            }
        };
        wifiCollectProvider = new WifiCollectProvider(mContext, onDataCallBack);
    }

    //把旧的waifibean缓存列表复制到新的列表，里面的对象也全部复制一份
    private List<MacBean> cloneMacBean(List<MacBean> old) {
        List<MacBean> list = new ArrayList<>();
        for (MacBean oldMacBean : old) {
            MacBean tmp = new MacBean(oldMacBean.getMac(), oldMacBean.getRssi());
            list.add(tmp);
        }
        return list;
    }

    // 启动Wifi传感器数据收集
    private void startWifiCollectProvider() {
        try {
            if (wifiCollectProvider == null) {
                WriteLogUtil.saveLogToFile("wifiCollectProvider is null");
                return;
            }
            if (!wifiCollectProvider.checkWifiStatus()) {
                if (!wifiCollectProvider.openWIFI()) {
                    WriteLogUtil.saveLogToFile("wifiCollectProvider wifi is closed");
                    return;
                }
            }
            isListenWifi = true;
            wifiCollectProvider.startWIFIScan();
        } catch (Exception e) {
            WriteLogUtil.saveLogToFile("startWifiCollectProvider" + e.getMessage());
        }

    }

    private void stopWifiCollectProvider() {
        try {
            if (wifiCollectProvider != null) {
                isListenWifi = false;
                wifiCollectProvider.stopWIFIScan();
            }
        } catch (Exception e) {
            WriteLogUtil.saveLogToFile("startWifiCollectProvider" + e.getMessage());
        }
    }

    /**
     * Nulls the provider; afterwards startWifiCollectProvider logs and returns, and refresh must
     * not be called.
     */
    public void closeWifiCollectProvider() {
        wifiCollectProvider.closeWIFI();
        wifiCollectProvider = null;
    }


    /**
     * Every callback is timestamped and logged; only non-empty lists are forwarded with FLAG_BLE,
     * and only while listening.
     */
    private void initBleCollectionProvider() {
        try {
            bleCollectionProvider = new BleCollectionProvider(mContext, new BleCollectionProvider.OnBleCollectionCallback() {
                @Override
                public void OnReceived(List<MacBean> macBeans) {
                    bleBeanChangeTime = System.currentTimeMillis();
                    Log.i("ccLoc", macBeans.size() + " callback");
                    WriteLogUtil.saveBleToFile("ccBle time: " + System.currentTimeMillis() + " bleSize: " + macBeans.size());
                    if (isOnDataListen && isListenBLE && !macBeans.isEmpty()) {
                        samplesResult.bleData = macBeans;
                        execResultListener(SamplesBean.FLAG_BLE);
                    }
                }
            });
        } catch (Exception e) {
            WriteLogUtil.saveLogToFile("initBleCollectionProvider" + e.getMessage());
        }
    }

    // 启动蓝牙传感器数据收集
    private void startBleCollectionProvider() {
        try {
            // The flag is set before start so a callback that fires during start is already
            // accepted.
            isListenBLE = true;
            bleCollectionProvider.start();
        } catch (Exception e) {
            WriteLogUtil.saveLogToFile("startBleCollectionProvider" + e.getMessage());
        }
    }

    private void stopBleCollectionProvider() {
        if (bleCollectionProvider != null) {
            bleCollectionProvider.stop();
            isListenBLE = false;
        }
    }


    /**
     * orientationLists is updated on every reading; mCallback and samplesResult get the values
     * only while data listening is on.
     */
    private void initOrientationProvider() {
        OrientationSensorProvider.OnDataCallback onDataCallBack = new OrientationSensorProvider.OnDataCallback() {
            @Override
            public void onData(float[] values) {
                if (isOnDataListen) {
                    if (mCallback != null) {
                        mCallback.onOrientationData(values);
                    }
                    samplesResult.orientationData = values;
                }
                orientationLists = values;

            }
        };
        orientationProvider = new OrientationSensorProvider(sensorManager, onDataCallBack);
    }

    // 启动方向传感器数据收集
    private void startOrientationProvider() {
        initOrientationProvider();
        orientationProvider.start();
    }


    private void stopOrientationProvider() {
        try {
            if (orientationProvider != null) {
                orientationProvider.stop();
                orientationProvider = null;
            }
        } catch (Exception e) {
            WriteLogUtil.saveLogToFile("stopOrientationProvider" + e.getMessage());
        }

    }

    // 长轨迹匹配
    private void initLongTraceMatchProvider() {
        LongTraceMatchProvider.LTMDataCallBack lTMDataCallBack = new LongTraceMatchProvider.LTMDataCallBack() {
            @Override
            public void onData(AtomaticLine atomaticLine) {
                if (isOnDataListen && mCallback != null) {
                    mCallback.onLongTraceMatchData(atomaticLine);
                }
            }
        };
        longTraceMatchProvider = new LongTraceMatchProvider(mContext, lTMDataCallBack);
    }

    // 启动长轨迹匹配
    private void startLongTraceMatchProvider() {
        longTraceMatchProvider.start();
    }

    private void stopLongTraceMatchProvider() {
        if (longTraceMatchProvider != null) {
            longTraceMatchProvider.stop();
            longTraceMatchProvider = null;
        }
    }

    // 气压数据监听 数据接口实现
    private void initPressureProvider() {
        PressureProvider.OnDataCallback onDataCallBack = new PressureProvider.OnDataCallback() {
            @Override
            public void onData(float pressureValue) {
                if (isOnDataListen && isListenPressure) {
                    samplesResult.pressureData.add(pressureValue);
                    execResultListener(SamplesBean.FLAG_PRESSURE);
                }
            }
        };
        pressureProvider = new PressureProvider(sensorManager, onDataCallBack);
    }

    private void startPressureProvider() {
        try {
            isListenPressure = true;
            pressureProvider.startPressureProvider();
        } catch (Exception e) {
            WriteLogUtil.saveLogToFile("startPressureProvider" + e.getMessage());
        }

    }

    private void stopPressureProvider() {
        try {
            // The flag is cleared before stopping so a reading that arrives during shutdown is
            // ignored.
            isListenPressure = false;
            pressureProvider.stopPressureProvider();
        } catch (Exception e) {
            WriteLogUtil.saveLogToFile("stopPressureProvider" + e.getMessage());
        }

    }

    /**
     * Returns the live list, not a copy; resetLists replaces the field, so a reference taken
     * earlier no longer tracks it.
     */
    public List<Float> getPressureList() {
        return pressureList;
    }

    // 长轨迹采集
    private void startLongTraceSample() {
        LongTraceSampleProvider.LTSDataCallBack ltsDataCallBack = new LongTraceSampleProvider.LTSDataCallBack() {
            @Override
            public void onData(List<SpectrumBeanWq> spectrumBeanWqList) {
                longTraceSampleWqList = spectrumBeanWqList;
            }
        };
        LongTraceSampleProvider.OneStepDataCallBack oneStepDataCallBack = new LongTraceSampleProvider.OneStepDataCallBack() {
            @Override
            public void onOneStepData(List<SpectrumBeanWq> spectrumBeanWqList) {
                longTraceOneStepSampleWqList = spectrumBeanWqList;
                stepDataCache.addAll(spectrumBeanWqList);
                // 超出缓存上限时丢弃最早的数据
                while (stepDataCache.size() > MAX_CACHE_LENGTH) {
                    stepDataCache.remove(0);
                }
            }
        };
        ltsp = new LongTraceSampleProvider(mContext, ltsDataCallBack, oneStepDataCallBack);
        ltsp.startSample();
    }

    private void stopLongTraceSample() {
        if (ltsp != null) {
            ltsp.stopSample();
        }
    }


    /**
     * Reused buffer that getEulerAngles fills on every heading read.
     */
    float[] eulerAngle = new float[3];
    double eulerResultDouble = 0;

    /**
     * Element 0 of the Euler angles is taken as the heading in radians and converted with
     * Math.toDegrees, so 1.5708 becomes about 90.0. The value is kept in eulerResultDouble, which
     * execResultListener and onOneStep read, and is posted under the key "heading".
     */
    public void getHeading() {
        try {
            selfCalibratedOrientationProvider.getEulerAngles(eulerAngle);
            float eulerResult = eulerAngle[0];
            eulerResultDouble = Math.toDegrees(eulerResult);
            Message msg = new Message();
            msg.what = AppMsgHandlerLoc.HEADING_ANGLE;
            Bundle bundle = new Bundle();
            bundle.putDouble("heading", eulerResultDouble);
            msg.setData(bundle);
            AppMsgHandlerLoc.sendMsg(msg);
        } catch (Exception e) {
            WriteLogUtil.saveLogToFile("getHeadingError" + e.getMessage());
            e.getMessage();
        }
    }

    private SelfCalibratedOrientationProvider selfCalibratedOrientationProvider;

    // 步伐侦测器
    private void initStepProvider() {
        stepDetectionProvider = new StepDetectionProvider(sensorManager, new StepDetectionProvider.OnStepDataCallback() {
            @Override
            public void onOneStep() {
                SamplesBean rst = new SamplesBean();
                List<MagneticBean> oneStepMagneticResultlists = new ArrayList<>();
                int i_start = 0;
                int m_start = 0;
                boolean flag = false;
                try {
                    if (!oneStepMagneticBeanLists.isEmpty()) {
                        // Keeps at most OneStepMaxMagListSize beans counted back from the newest;
                        // onData already trims the buffer to that many, so all of it is copied.
                        // subList's end is exclusive, so m_end is the size.
                        if (oneStepMagneticBeanLists.size() > OneStepMaxMagListSize) {
                            i_start = oneStepMagneticBeanLists.size() - OneStepMaxMagListSize;
                        }
                        int m_end = oneStepMagneticBeanLists.size();
                        oneStepMagneticResultlists.addAll(oneStepMagneticBeanLists.subList(i_start, m_end));
                        // Clearing here starts a new magnetic window for the next step.
                        oneStepMagneticBeanLists.clear();
                        rst.magneticData = oneStepMagneticResultlists;
                        rst.setFlag(SamplesBean.FLAG_MAGNETIC);
                        flag = true;
                    }
                    boolean hasData = false;
                    if (!stepDataCache.isEmpty()) {
                        // 步数传感器数据不为空
                        if (stepDataCache.size() > MAX_STEP_TRACE) {
                            // 步伐数量超过上限，只取最近的部分
                            m_start = stepDataCache.size() - MAX_STEP_TRACE;
                        }
                        // Example: 150 cached entries give m_start 50, so the newest 100 are
                        // copied and all 150 are cleared.
                        int m_end_1 = stepDataCache.size();
                        rst.stepData.addAll(stepDataCache.subList(m_start, m_end_1));
                        stepDataCache.clear();
                        flag = true;
                        rst.setFlag(SamplesBean.FLAG_STEP);
                        hasData = rst.hasStepData();
                    }
                    if (hasData) {
                        rst.hasStepData();
                    }
                    // Orientation, heading and step count are attached even when the bean carries
                    // no magnetic or step data.
                    rst.orientationData = orientationLists;
                    rst.direction = eulerResultDouble;
                    try {
                        rst.directionold = Float.parseFloat(rotation);
                    } catch (Exception e) {
                        Log.e("float", e.getMessage());
                    }
                    rst.stepCount = stepDetectionProvider.getStepCnt();
                } catch (Exception e) {
                    Log.e("log", "an IOException occured when initStepProvider", e);
                    flag = false;
                }
                Message msg = new Message();
                msg.what = AppMsgHandlerLoc.STEP_COUNT;
                Bundle bundle = new Bundle();
                // The payload is the magnetic count, with "false" appended when nothing was
                // collected or an error occurred, for example "37" or "0false".
                String s = flag ? "" : "false";
                bundle.putString("step", rst.magneticData.size() + s);
                msg.setData(bundle);
                AppMsgHandlerLoc.sendMsg(msg);
                // The bean is always dispatched with FLAG_MAGNETIC, even when it holds only step
                // data; stepSampleListener must be set before steps occur.
                if (flag) {
                    stepSampleListener.OnReceiveResult(SamplesBean.FLAG_MAGNETIC, rst);
                }
            }
        });
    }


    //FIXME: 要确保仪器未被销毁
    // 启动步数传感器数据收集
    private void startStepProvider() {
        stepDetectionProvider.start();
    }

    private void stopStepProvider() {
        stepDetectionProvider.stop();
    }

    /**
     * Needs the Wi-Fi provider, so it must not run after closeWifiCollectProvider.
     */
    public void refresh() {
        wifiCollectProvider.refreshWifiScan();
    }
}
