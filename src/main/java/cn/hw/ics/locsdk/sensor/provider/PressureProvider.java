/*
 * Samples the pressure sensor and forwards a reading to OnDataCallback at most once per second
 * from a Timer thread, and only when a new reading has arrived since the previous tick.
 * startPressureProvider first tears down any earlier registration, then looks up the sensor,
 * registers and schedules the timer; stopPressureProvider undoes both.
 */
package cn.hw.ics.locsdk.sensor.provider;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import cn.hw.ics.locsdk.util.WriteLogUtil;

import java.util.Timer;
import java.util.TimerTask;

public class PressureProvider {
    private SensorManager sensorManager;
    private Sensor sensor;
    private Listener listener;
    public PressureProvider(SensorManager sensorManager,OnDataCallback callback){
        this.sensorManager = sensorManager;
        this.mCallback = callback;

    }

    private Timer collectTimer;
    private float pressureTmp;
    /**
     * Set on the sensor event thread and read and cleared on the timer thread. Being volatile
     * makes the write visible across those threads.
     */
    private volatile boolean changePressure ;
    private int DEFAULT_SEND_PERIOD=1000;
    private void initSensor() {
        if(sensorManager!=null) {
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
            // On a device without a pressure sensor this logs and returns without creating a
            // listener.
            if (sensor == null) {
                String TAG = "PressureProvider";
                WriteLogUtil.saveLogToFile(TAG+"sensor is null");
                return;
            }
            listener = new Listener();
        }
    }
    private class Listener implements SensorEventListener {
        @Override
        public void onSensorChanged(SensorEvent event) {
            pressureTmp = event.values[0];
            changePressure =true;
        }
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    }
    public void startPressureProvider(){
        // Stopping first means a repeated start never leaves an older timer or listener running.
        stopPressureProvider();
        initSensor();
        // sampling period in microseconds
        sensorManager.registerListener(listener, sensor, 1000000);
        collectTimer = new Timer("pressure_timer");
        collectTimer.schedule(new PressureTask(), 0,DEFAULT_SEND_PERIOD);
    }
    public void stopPressureProvider(){
        if (listener != null && sensorManager != null) {
            sensorManager.unregisterListener(listener);
            sensorManager.unregisterListener(listener, sensor);
            // Nulling the listener makes a second stop skip unregistering, and initSensor creates
            // a fresh listener on the next start.
            listener = null;
        }
        if (collectTimer != null) {
            collectTimer.cancel();
            collectTimer.purge();
            collectTimer = null;
        }
    }

    private class PressureTask extends TimerTask{
        @Override
        public void run() {
            // If three readings arrive within one period, only the last is sent. If none arrives,
            // that tick sends nothing.
            if(changePressure) {
                changePressure =false;
                mCallback.onData(pressureTmp);
            }
        }
    }

    private final OnDataCallback mCallback;

    public interface OnDataCallback {
        void onData(float pressure);
    }
}
