/*
 * Listens to the orientation sensor and hands its latest three values to OnDataCallback every 100
 * ms from a Timer thread, whatever rate the sensor delivers at. start registers the listener and
 * creates the timer once. stop unregisters the listener and discards the timer so that a later
 * start can create a new one.
 */
package cn.hw.ics.locsdk.sensor.provider;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import cn.hw.ics.locsdk.beans.OrientationValue;
import cn.hw.ics.locsdk.sensor.config.Config;

import java.util.LinkedList;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

public class OrientationSensorProvider {
    /**
     * Each sensor event replaces this reference with a fresh clone, and the timer passes the array
     * itself to the callback, not a copy. With no new event between ticks, the callback gets the
     * same array again, including any changes it made to it.
     */
    private float[] values = new float[3];
    private SensorManager sensorManager;
    private Sensor orientationSensor;
    private Timer timer;
    private final OnDataCallback mCallback;
    private boolean available = true;
    private static final Queue<OrientationValue> latestRecords	= new LinkedList<>();
    private static final OrientationValue meanLatestRecord	= new OrientationValue();
    private static final OrientationValue currentRecordAbsoluteValue	= new OrientationValue();


    public OrientationSensorProvider(SensorManager sensorManager, OnDataCallback onDataCallback) {
        this.sensorManager = sensorManager;
        if(sensorManager!=null)
        this.orientationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        this.mCallback = onDataCallback;
    }

    public interface OnDataCallback{
        void onData(float[] values);
    }

    public void start(){
        sensorManager.registerListener(orientationListener,orientationSensor,Config.DELAY);
        // The timer is created only when none exists, so repeated calls do not stack timers.
        // registerListener still runs on each call.
        if(timer==null) {
            timer = new Timer("loc_orientationSensor_Timer");
            // With no initial delay the first callback fires at once, before any sensor event, and
            // then sends the initial three zeros.
            timer.schedule(new orientationTask(), 0, 100);
        }
    }

    public void stop(){
        available = false;
        sensorManager.unregisterListener(orientationListener);
        if(timer!=null) {
            timer.cancel();
            timer.purge();
            // Clearing the field lets the next start create a new Timer, since a cancelled Timer
            // cannot schedule tasks again.
            timer = null;
        }
    }
    private class orientationTask extends TimerTask{
        @Override
        public void run() {
            mCallback.onData(values);
        }
    }
    private final SensorEventListener orientationListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {

        }

        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            float x = sensorEvent.values[0];
            float y = sensorEvent.values[1];
            float z = sensorEvent.values[2];
            values = sensorEvent.values.clone();

            currentRecordAbsoluteValue.setX(x);
            currentRecordAbsoluteValue.setY(y);
            currentRecordAbsoluteValue.setZ(z);

            OrientationValue record = new OrientationValue();
            record.add(currentRecordAbsoluteValue);
            latestRecords.add(record);

            int QUEUE_SIZE_4_POSTURE_SMOOTHING = 15;
            if (latestRecords.size() == QUEUE_SIZE_4_POSTURE_SMOOTHING)
                latestRecords.remove();

            OrientationValue sumRecord = new OrientationValue();
            for (OrientationValue thisRecord : latestRecords)
                sumRecord.add(thisRecord);

            meanLatestRecord.setX(sumRecord.getX() / latestRecords.size());
            meanLatestRecord.setY(sumRecord.getY() / latestRecords.size());
            meanLatestRecord.setZ(sumRecord.getZ() / latestRecords.size());
        }
    };
}
