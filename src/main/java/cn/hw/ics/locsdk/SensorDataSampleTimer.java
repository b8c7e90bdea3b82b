/*
 * Records movement-sensor data in fixed-size batches tagged with a state label supplied by the
 * caller. start renews the batch lists, starts SensorDataCollectionProvider and schedules a 10 ms
 * timer that polls its latest readings. A tick is skipped while the accelerometer, gyroscope or
 * magnetometer vector is all zeros. Each kept tick appends one sample per sensor, and once 128
 * samples are held the lists go to the callback and fresh ones replace them. stop unregisters the
 * sensors and cancels the timer.
 */
package cn.hw.ics.locsdk;

import android.content.Context;
import android.os.Environment;
import android.telephony.TelephonyManager;

import cn.hw.ics.locsdk.feature.Utility.SensorDataNode;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class SensorDataSampleTimer{
    private static final String TAG = "SensorDataSampleTimer";
    private Context mContext;
    /**
     * Seconds between samples, giving a timer period of (int)(0.01 × 1000) = 10 ms.
     */
    public static final double sampleTime = 0.01;
    private ArrayList<SensorDataNode> accelerateList;
    private ArrayList<SensorDataNode> gyroscopeList;
    private ArrayList<SensorDataNode> magneticList;
    private ArrayList<Double> pressureList;
    private ArrayList<SensorDataNode> gsmCellInfoList;

    private Timer timer;
    private TelephonyManager telephonyManager;
    private String alldata;
    private static String basePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
    private static String dirPath = "RawDatax" + File.separator;
    private  SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd-hh-mm-ss");
    private Date date = new Date();
    /**
     * With no callback, full batches are simply discarded when the lists are renewed.
     */
    public SensorDataSampleTimer(Context ctx){
        mContext = ctx;
    }
    private String fileName = basePath + dirPath;
    private String state = "";
    public SensorDataSampleTimer(Context ctx,SensorDataCallBack cb){
        mContext = ctx;
        mDataCallBack = cb;
        telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
    }
    private String res = "";
    /**
     * A repeated start renews the lists and the label but keeps the running task, since a task is
     * scheduled only when timer is null. The task reads state on every tick, so the new label
     * takes effect at once.
     */
    public  void start(String current_state){
        state = current_state;
        accelerateList = new ArrayList<>();
        gyroscopeList = new ArrayList<>();
        magneticList = new ArrayList<>();
        pressureList = new ArrayList<>();
        gsmCellInfoList = new ArrayList<>();
        SensorDataCollectionProvider.start(mContext);
        if (timer == null) {
            timer = new Timer("loc_SensorDataSample_Timer");
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    float[] acc = SensorDataCollectionProvider.getRealTimeAccelerate();
                    SensorDataCollectionProvider.getRealTimeAccelerateTime();
                    // A zero vector means the provider has no reading yet. The tick then adds
                    // nothing to any list, which keeps the lists aligned.
                    if(acc[0] == 0 && acc[1] == 0 && acc[2] == 0)
                        return;
                    float[] gyr = SensorDataCollectionProvider.getRealTimeGyroscope();
                    SensorDataCollectionProvider.getRealTimeGyroscopeTime();
                    if(gyr[0] == 0 && gyr[1] == 0 && gyr[2] == 0)
                        return;
                    float[] mag = SensorDataCollectionProvider.getRealTimeMagnetic();
                    if(mag[0] == 0 && mag[1] == 0 && mag[2] == 0)
                        return;
                    // The five recognised labels map to codes 0 to 4, and any other label becomes
                    // 5.
                    String type = "0";
                    if (state.equals("平地")){
                        type = "0";
                    }else if (state.equals("楼层")){
                        type = "1";
                    }else if (state.equals("上楼梯")){
                        type = "2";
                    }else if (state.equals("下楼梯")){
                        type = "3";
                    }else if (state.equals("上电梯")){
                        type = "4";
                    }else {
                        type = "5";
                    }
                        // A line of index:value pairs, where -1 is the state code, 0 the
                        // wall-clock time in ms, 1–3 the acceleration and 4–6 the rotation rate.
                        res = "-1:" + type + " " + 0 + ":" + System.currentTimeMillis() + " " + 1 + ":" + acc[0] + " " + 2 + ":"
                                + acc[1] + " " + 3 + ":" + acc[2] + " " + 4 + ":" + gyr[0] + " " + 5 + ":" + gyr[1] + " " + 6 + ":" + gyr[2] + " "  ;

                    accelerateList.add(new SensorDataNode(acc));
                    gyroscopeList.add(new SensorDataNode(gyr));
                    magneticList.add(new SensorDataNode(mag));
                    // Adding 0d widens the float so that it boxes as a Double.
                    pressureList.add(SensorDataCollectionProvider.getRealTimePressure() + 0d);
                    // At 10 ms per tick, 128 samples span about 1.28 s when no tick is skipped.
                    if(accelerateList.size() >= 128){
                        if(mDataCallBack != null) {
                            mDataCallBack.onAllSensorData(accelerateList, gyroscopeList, magneticList, pressureList, gsmCellInfoList,state);
                        }
                        // New lists rather than clear(), so the callback may keep the lists it
                        // received.
                        accelerateList= new ArrayList<>();
                        gyroscopeList = new ArrayList<>();
                        magneticList = new ArrayList<>();
                        pressureList = new ArrayList<>();
                        gsmCellInfoList = new ArrayList<>();
                    }
                }
            }, 0, (int) (sampleTime * 1000));
        }
    }

    public void stop(){
        SensorDataCollectionProvider.stop();
        if(timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }
    /**
     * Set only by the two-argument constructor.
     */
    private SensorDataCallBack mDataCallBack = null;
    /**
     * Receives each 128-sample batch together with the label current when it filled.
     */
    public interface SensorDataCallBack {
        public void onAllSensorData(ArrayList<SensorDataNode> acc, ArrayList<SensorDataNode> gyro, ArrayList<SensorDataNode> mag,
                                    ArrayList<Double> pre, ArrayList<SensorDataNode> cell, String state);
    }
}
