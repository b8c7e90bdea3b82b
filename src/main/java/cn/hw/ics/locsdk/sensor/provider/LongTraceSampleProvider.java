/*
 * Records magnetometer, accelerometer and orientation readings while sampling runs, and turns each
 * 80 ms timer tick into a SpectrumBeanWq record. The sensor listener writes the latest readings
 * into fields, and the timer task reads them and flattens the magnetic vector through
 * magUtil.magBtoN. It adds the step count and the turn flag, then appends the record to the
 * per-step list and, when setModel(true) is set, to the long-trace list. The step detector's
 * callback hands the per-step list to OneStepDataCallBack and empties it, and the turn detector
 * only raises the flag that the tick lowers when the step count changes. getSampleData returns a
 * copy of the long-trace list, which only clearDatas empties.
 */
package cn.hw.ics.locsdk.sensor.provider;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import cn.hw.ics.locsdk.beans.Coordinate;
import cn.hw.ics.locsdk.beans.SpectrumBeanWq;
import cn.hw.ics.locsdk.sensor.config.Config;
import cn.hw.ics.locsdk.sensor.util.AngleUtils;
import cn.hw.ics.locsdk.sensor.util.MagUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LongTraceSampleProvider {
    private final Context mContext;
    private final SensorManager sensorManager;
    private final Sensor magneticSensor;
    private final Sensor accelerometerSensor;
    private final Sensor orientationSensor;
    //统计步数
    private StepDetectionProvider stepDetectionProvider = null ;
    //手机方向
    private TurnDetectionProvider turnDetectionProvider = null;

    /**
     * Latest accelerometer components, written by the listener on each accelerometer event.
     */
    private double accelerometer_x, accelerometer_y, accelerometer_z;

    /**
     * Latest raw magnetic components, which the tick passes to magBtoN and also stores as the
     * record's raw values.
     */
    private double magnetic_x, magnetic_y, magnetic_z;
    /**
     * Static, so one set of angles is shared by every instance; yaw is kept in (-180, 180] by the
     * listener.
     */
    private static double orientation_yaw, orientation_pitch, orientation_roll;
    /**
     * Replaced by a fresh clone on each event and read by the tick for getRotationMatrix.
     */
    private float[] accelerometerValues = new float[3];
    private float[] magneticFieldValues = new float[3];

    /**
     * Heading in degrees within [0, 360), recomputed at the end of every tick.
     */
    private double currentDirectionRecord = 0;

    private final MagUtil magUtil = new MagUtil();
    /**
     * Long-trace records, filled only while isSample is true; every access locks on the list
     * because the timer thread appends while callers copy or clear it.
     */
    private final ArrayList<SpectrumBeanWq> tempArraylist = new ArrayList<>();
    /**
     * Records since the last detected step, emptied by the step callback.
     */
    private final ArrayList<SpectrumBeanWq> oneStepArraylist = new ArrayList<>();

    /**
     * Set by setBuildNumber_Coordinate and parsed back to doubles by handleDataWithSpectrum.
     */
    private String startx;
    private String starty;
    private String stopx;
    private String stopy;
    private String floorNo;
    private long endTime;

    /**
     * Flattened magnetic components, overwritten by every tick.
     */
    private double magXFlat = 0, magYFlat = 0, magZFlat = 0;
    private int currentStepCnt;

    private double previousStepCnt;
    /**
     * Raised by the turn callback and lowered by the tick once the step count moves.
     */
    private boolean isTurnedFlag;

    //方向值集合
    private ArrayList<Double> directionLists = new ArrayList<>();

    /**
     * 定时采集磁场数据
     */
    private Timer timer;
    /**
     * True from startSample until pauseSample or stopSample; getSampleData checks it.
     */
    private boolean isDoingLongTraceSample;
    /**
     * Chooses whether tick records also go into tempArraylist; oneStepArraylist gets them either
     * way.
     */
    private boolean isSample = false;

    /**
     * Only looks up the sensors and builds the detectors here; nothing is registered until
     * startSample.
     */
    public LongTraceSampleProvider(Context context, LTSDataCallBack callback, OneStepDataCallBack oneStepDataCallBack) {
        mContext = context;
        this.oneStepDataCallBack = oneStepDataCallBack;
        sensorManager = (SensorManager) this.mContext.getSystemService(Context.SENSOR_SERVICE);
        accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        orientationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        ltsDataCallback = callback;
        stepDetectionProvider = new StepDetectionProvider(sensorManager, new StepDetectionProvider.OnStepDataCallback() {
            @Override
            public void onOneStep() {
                // Copy and clear happen under the same lock the tick uses, so no record is added
                // between them and lost; the receiver gets a list that later ticks do not touch.
                synchronized (oneStepArraylist) {
                    oneStepDataCallBack.onOneStepData(new ArrayList<>(oneStepArraylist));
                    oneStepArraylist.clear();
                }
            }
        });
        turnDetectionProvider = new TurnDetectionProvider(sensorManager, new TurnDetectionProvider.TurnDetectedCallBack() {
            @Override
            public void onTurnDetected(boolean isCurrentTurn) {
                // The isCurrentTurn argument is ignored, so any turn report raises the flag.
                isTurnedFlag = true;
            }
        });
    }


    private void startStepDetection() {
        stepDetectionProvider.start();
    }

    /**
     * The timer is created only when none exists, so calling this twice does not start a second
     * tick task.
     */
    public void startSample() {
        isDoingLongTraceSample = true;
        startStepDetection() ;
        startTurnDetection();
        // Config.DELAY is a 20000 microsecond sampling period, 20 ms or about 50 Hz, so each 80 ms
        // tick sees roughly four newer sensor events.
        sensorManager.registerListener(listener, accelerometerSensor, Config.DELAY);
        sensorManager.registerListener(listener, magneticSensor, Config.DELAY);
        sensorManager.registerListener(listener, orientationSensor, Config.DELAY);

        if (timer == null) {
            timer = new Timer("loc_LongTraceSample_Timer");
            // Runs on the Timer's own thread, first at once and then every 80 ms.
            timer.schedule(new TimerTask() {
                // Belongs to this task, so it restarts at 0 each time a new timer is made after a
                // pause or stop.
                private int lastStepNum = 0;

                @Override
                public void run() {
                    // Uses whatever the listener last wrote; if no event has arrived yet, the
                    // inputs are still zero.
                    double[] flatMag = magUtil.magBtoN(magnetic_x, magnetic_y, magnetic_z,
                            orientation_yaw, orientation_pitch, orientation_roll);
                    magXFlat = flatMag[0];
                    magYFlat = flatMag[1];
                    magZFlat = flatMag[2];

                    // A tick whose flattened vector has any component exactly zero or NaN yields
                    // no record; for example, (12.3, 0.0, -40.1) is dropped.
                    if (magXFlat != 0 && magYFlat != 0 && magZFlat != 0 && !Double.isNaN(magXFlat) && !Double.isNaN(magYFlat) && !Double.isNaN(magZFlat)) {
                        final SpectrumBeanWq spectrumBeanWq = new SpectrumBeanWq();
                        spectrumBeanWq.setMagXo(magnetic_x);
                        spectrumBeanWq.setMagYo(magnetic_y);
                        spectrumBeanWq.setMagZo(magnetic_z);

                        spectrumBeanWq.setYaw(orientation_yaw);

                        spectrumBeanWq.setMagXFlat(magXFlat);
                        spectrumBeanWq.setMagYFlat(magYFlat);
                        spectrumBeanWq.setMagZFlat(magZFlat);
                        int stepCount = stepDetectionProvider.getStepCnt() ;//当前步数
                        spectrumBeanWq.setStepCount(stepCount);
                        // The record takes the flag before the reset below, so the first record at
                        // a new step count still carries a turn seen during the earlier step.
                        spectrumBeanWq.setTurnedFlag(isTurnedFlag);//获取是否转向
                        if (stepCount != lastStepNum) {
                            lastStepNum = stepCount;
                            //如果当前步数不同于之前步数 那么重置转向状态(不在转向中)
                            //第一步数据转向状态应直接归0 不能延迟到app层判断
                            if(isTurnedFlag) isTurnedFlag = false;
                        }

                        if (isSample)
                            synchronized (tempArraylist) {
                                tempArraylist.add(spectrumBeanWq);
                            }
                        synchronized (oneStepArraylist) {
                            oneStepArraylist.add(spectrumBeanWq);
                        }
                    }

                    // Derives a heading from the cloned accelerometer and magnetic arrays rather
                    // than from the orientation sensor.
                    float orientationValues[] = new float[3];
                    float R[] = new float[9];
                    SensorManager.getRotationMatrix(R, null, accelerometerValues,
                            magneticFieldValues);
                    //经过SensorManager.getOrientation(R, values);得到的values值为弧度
                    //values[0]: 方向角，即z轴正方向与北向的夹角。与地磁场北极的夹角。[-180,180]
                    //values[1]: 倾斜角，即y轴与水平面的夹角 [-90,90]
                    //values[2]: 滚动角，即x轴与水平面的夹角 [-180,180]
                    SensorManager.getOrientation(R, orientationValues);
                    orientationValues[0] = (float) Math.toDegrees(orientationValues[0]);
                    double currentDirection = orientationValues[0];
                    // Maps the azimuth into [0, 360); for example, -90 gives (270) % 360 = 270 and
                    // 45 gives 405 % 360 = 45.
                    currentDirectionRecord = (currentDirection + 360) % 360;
                }
            }, 0, 80);
        }
    }

    /**
     * Does the same teardown as stopSample; neither list is emptied, so a later startSample keeps
     * appending to the same data.
     */
    public void pauseSample(){
        stopStepDetection() ;
        stopTurnDetection();
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
        // Each sensor is unregistered from the shared listener one by one.
        sensorManager.unregisterListener(listener, accelerometerSensor);
        sensorManager.unregisterListener(listener, magneticSensor);
        sensorManager.unregisterListener(listener, orientationSensor);
        isDoingLongTraceSample=false;
    }

    /**
     * Hands over a copy of the list the timer appends to and clearDatas empties, and does nothing
     * unless sampling is running.
     */
    public void getSampleData(){
        if (isDoingLongTraceSample)
            synchronized (tempArraylist) {
                ltsDataCallback.onData(new ArrayList<>(tempArraylist));
            }
    }
    /**
     * Buffered records stay in tempArraylist until clearDatas is called.
     */
    public void stopSample() {
        stopStepDetection() ;
        stopTurnDetection();
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
        sensorManager.unregisterListener(listener, accelerometerSensor);
        sensorManager.unregisterListener(listener, magneticSensor);
        sensorManager.unregisterListener(listener, orientationSensor);
        isDoingLongTraceSample=false;
    }

    private void stopStepDetection() {
        stepDetectionProvider.stop();
    }

    private void startTurnDetection(){
        turnDetectionProvider.start();
    }

    private void stopTurnDetection(){
        turnDetectionProvider.stop();
    }

    public interface LTSDataCallBack {
        void onData(List<SpectrumBeanWq> spectrumBeanList);
    }

    /**
     * Field initializers run before the constructor body, so this null does not undo the
     * assignment the constructor makes.
     */
    private LTSDataCallBack ltsDataCallback = null;

    public boolean isDoingLongTraceSample(){
        return isDoingLongTraceSample ;
    }

    /**
     * Expects at least two coordinates, with index 0 as the start and index 1 as the end; a
     * shorter list throws IndexOutOfBoundsException.
     */
    public void setBuildNumber_Coordinate(String buildNumber, List<Coordinate> coordinates) {
        this.floorNo = buildNumber;
        this.startx = coordinates.get(0).getX() + "";
        this.starty = coordinates.get(0).getY() + "";
        this.stopx = coordinates.get(1).getX() + "";
        this.stopy = coordinates.get(1).getY() + "";
    }

    /**
     * Takes effect from the next tick, since the tick reads the flag each time.
     */
    public void setModel(boolean isSample) {
        this.isSample = isSample;
    }

    /**
     * Locks like the tick, so a record being appended at that moment is not half-lost.
     */
    public void clearDatas(){
        synchronized (tempArraylist) {
            tempArraylist.clear();
        }
    }


    public interface OneStepDataCallBack{
        void onOneStepData(List<SpectrumBeanWq> spectrumBeanList);
    }

    /**
     * Its null initializer also runs before the constructor body assigns the real callback.
     */
    private OneStepDataCallBack oneStepDataCallBack = null;

    /**
     * Sorts events by sensor type; any event that is neither accelerometer nor magnetic is read as
     * orientation.
     */
    private final SensorEventListener listener = new SensorEventListener() {

        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                accelerometer_x = event.values[0];
                accelerometer_y = event.values[1];
                accelerometer_z = event.values[2];
                accelerometerValues = event.values.clone();
            } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                magnetic_x = event.values[0];
                magnetic_y = event.values[1];
                magnetic_z = event.values[2];
                magneticFieldValues = event.values.clone();
            } else {
                if (event.values[0] > 180) {
                    // Yaw above 180 is shifted down, e.g. 270 becomes -90, while exactly 180 stays
                    // 180.
                    orientation_yaw = (event.values[0] - 360);
                } else {
                    orientation_yaw = event.values[0];
                }
                orientation_pitch = event.values[1];
                orientation_roll = event.values[2];
            }
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

    };

    /**
     * Needs setBuildNumber_Coordinate to have run first, because parsing a null string throws.
     */
    private void handleDataWithSpectrum(ArrayList<SpectrumBeanWq> tempArrayList) {
        double start1 = Double.parseDouble(startx);
        double start2 = Double.parseDouble(starty);
        double stop1 = Double.parseDouble(stopx);
        double stop2 = Double.parseDouble(stopy);

        // The y values are negated before getTheta2, and its result is taken as radians and turned
        // into degrees.
        double direction = AngleUtils.getTheta2(start1, -start2, stop1, -stop2);
        direction = Math.toDegrees(direction);
        if (tempArrayList.size() == 1) {
            return;
        }
        // Splits the start-to-end span evenly over the records; for example, from (0,0) to (10,20)
        // with 5 records, the spacing is 2.5 in x and 5 in y.
        double xspace = (stop1 - start1) / (tempArrayList.size() - 1);
        double yspace = (stop2 - start2) / (tempArrayList.size() - 1);
    }

}
