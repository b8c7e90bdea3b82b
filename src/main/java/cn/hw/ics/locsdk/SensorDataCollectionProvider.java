/*
 * Keeps the latest accelerometer, magnetometer, gyroscope and pressure readings in static fields
 * for polling. start looks up the default sensors and registers one listener per sensor. Each
 * listener overwrites its field on every event, and the getters return whatever was stored last,
 * with no history. start has to run before stop, since stop uses the SensorManager that start
 * stores. Because the state is static, every caller shares one set of readings.
 */
package cn.hw.ics.locsdk;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class SensorDataCollectionProvider {

    private static Context mContext;
    private static SensorManager sensorManager;

    private static Sensor accelerometer;
    private static Sensor magnetic;
    private static Sensor gyroscope;
    private static Sensor pressure;

    /**
     * These arrays hold all zeros until the first event, and SensorDataSampleTimer treats an
     * all-zero vector as no sample yet.
     */
    private static float[] accelerometerValues = new float[3];
    private static float[] magneticFieldValues = new float[3];
    private static float[] gyroscopeValues = new float[3];
    /**
     * Event timestamps in nanoseconds, 0 before the first event.
     */
    private static long acctime = 0;
    private static long gyrtime = 0;
    private static float pressureValues;

    public static void start(Context ctx){
        mContext = ctx;
        sensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetic = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        pressure = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
        init();
    }

    /**
     * init sensors, sampling period 10000 microseconds
     */
    private static void init(){
        // A 10 ms period, about 100 samples a second, matches the 10 ms polling timer in
        // SensorDataSampleTimer.
        sensorManager.registerListener(accelerometerListener, accelerometer, 10000);
        sensorManager.registerListener(magListener, magnetic, 10000);
        sensorManager.registerListener(gyroscopeListener, gyroscope, 10000);
        sensorManager.registerListener(pressureListener, pressure, 10000);
    }

    public static void stop(){
        sensorManager.unregisterListener(accelerometerListener);
        sensorManager.unregisterListener(magListener);
        sensorManager.unregisterListener(gyroscopeListener);
        sensorManager.unregisterListener(pressureListener);
    }

    //地磁场
    private static final SensorEventListener magListener = new SensorEventListener(){

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            // Stores the event's own values array, which the getters return without copying.
            magneticFieldValues = sensorEvent.values;
        }

    };

    //加速度
    private static final SensorEventListener accelerometerListener = new SensorEventListener(){

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            accelerometerValues = sensorEvent.values;
            acctime = sensorEvent.timestamp;
        }
    };

    //陀螺仪
    private static final SensorEventListener gyroscopeListener = new SensorEventListener() {

        public void onSensorChanged(SensorEvent sensorEvent) {
            gyroscopeValues = sensorEvent.values;
            gyrtime = sensorEvent.timestamp;
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    //气压
    private static final SensorEventListener pressureListener = new SensorEventListener(){
        public void onSensorChanged(SensorEvent sensorEvent){
            // Only the first value is kept as the pressure reading.
            pressureValues = sensorEvent.values[0];
        }
        public void onAccuracyChanged(Sensor sensor, int accuracy){}
    };

    /**
     * real time magnetic field
     */
    public static float[] getRealTimeMagnetic() {
        return magneticFieldValues;
    }

    /**
     * real time accelerate
     */
    public static float[] getRealTimeAccelerate() {
        return accelerometerValues;
    }
    /**
     * Timestamp of the event behind the current accelerometer values.
     */
    public static long getRealTimeAccelerateTime(){
        return acctime;
    }
    /**
     * real time gyroscope
     */
    public static float[] getRealTimeGyroscope() {
        return gyroscopeValues;
    }
    public static long getRealTimeGyroscopeTime(){
        return gyrtime;
    }

    public static float getRealTimePressure() {
        return pressureValues;
    }
}
