/*
 * Collects accelerometer readings at a down-sampled rate into two alternating fixed arrays and
 * hands out copies on demand. onSensorChanged first spends about a second counting events to pick
 * a down-sampling interval, then writes each kept reading into whichever array fillingBuffer1
 * selects. getAccCollection flips that flag and copies out the array just filled, preceded by the
 * other array when the writer overflowed into it in between. Sensor callbacks and getAccCollection
 * share the lengths and flags, which are volatile but not locked. start needs a non-null
 * SensorManager from the constructor.
 */
package cn.hw.ics.locsdk.sensor.provider;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import cn.hw.ics.locsdk.beans.AcceleratorBean;
import cn.hw.ics.locsdk.sensor.config.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * Double buffer: the sensor thread writes into the buffer fillingBuffer1 selects, and getAccCollection
 * switches fillingBuffer1 and copies out the buffer that was being filled.
 */
public class AcceleratorCollectionProvider implements SensorEventListener {

    private final SensorManager sensorManager;
    private final Sensor sensor;
    /**
     * 70 slots, 20 more than MAX_BUFFER_SIZE.
     */
    private final AcceleratorBean[] buffer1 = new AcceleratorBean[70];
    private final AcceleratorBean[] buffer2 = new AcceleratorBean[70];

    private volatile boolean fillingBuffer1 = true;
    /**
     * Set when a buffer reached MAX_BUFFER_SIZE and the writer switched buffers by itself, so the
     * next read also returns the older buffer.
     */
    private volatile boolean hasOverflow = false;
    /**
     * True during the rate-measuring phase, before interval is fixed.
     */
    private volatile boolean intervalCtr = true;

    private static final int MAX_BUFFER_SIZE = 50;
    private static final int BUFFER_OFFSET = 20;

    private volatile int length1 = 0;
    private volatile int length2 = 0;

    /**
     * One reading is kept out of every interval events; 1 keeps all of them.
     */
    private volatile int interval = 1;
    private long preTime = 0;
    private boolean isRunning;
    private int count = 0;

    public AcceleratorCollectionProvider(SensorManager sensorManager) {
        this.sensorManager = sensorManager;
        this.sensor = null != sensorManager ? sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) : null;
    }

    public void start() {
        sensorManager.registerListener(this, sensor, Config.DELAY);
        isRunning = true;
    }

    public void stop() {
        isRunning = false;
        sensorManager.unregisterListener(this);
    }

    /**
     * Example: with buffer1 holding 30 readings and no overflow, this returns those 30 copies,
     * clears length2 and points the writer at buffer2. With overflow, buffer2 holds the older
     * readings, so it is copied first and its length is zeroed only after that copy.
     */
    public List<AcceleratorBean> getAccCollection() {
        List<AcceleratorBean> res = new ArrayList<>();
        if (fillingBuffer1) {
            if (hasOverflow) {
                copyCollection(res, 2);
            }
            // The idle buffer's length is reset before the writer gets it, so writing restarts at
            // slot 0.
            length2 = 0;
            fillingBuffer1 = false;
            copyCollection(res, 1);
        } else {
            if (hasOverflow) {
                copyCollection(res, 1);
            }
            length1 = 0;
            fillingBuffer1 = true;
            copyCollection(res, 2);
        }
        hasOverflow = false;
        return res;
    }

    /**
     * New beans are built because the buffer beans are reused and overwritten by the sensor
     * thread.
     */
    private void copyCollection(List<AcceleratorBean> res, int type) {
        if (type == 1)
            for (int i = 0; i < length1; i++)
                res.add(new AcceleratorBean(buffer1[i].getAx(), buffer1[i].getAy(), buffer1[i].getAz()));
        else
            for (int i = 0; i < length2; i++)
                res.add(new AcceleratorBean(buffer2[i].getAx(), buffer2[i].getAy(), buffer2[i].getAz()));
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        count++;
        // During the first second, measure the event rate to derive the down-sampling interval
        if (intervalCtr) {
            if (preTime == 0) preTime = System.currentTimeMillis();
            else if (System.currentTimeMillis() - preTime >= 1000) {
                // count is the number of events seen in the first second; e.g. 120 events gives
                // 120 / 50 + 1 = 3, so every third reading is kept. The +1 makes the interval at
                // least 1.
                interval = (count / 50) + 1;
                if (interval == 0) interval = 1;
                intervalCtr = false;
            }
        } else {
            // count wraps at 50 so the modulo test keeps cycling; with interval 3, counts 0, 3,
            // ... 48 are kept.
            if (count >= 50) {
                count = 0;
            }
            if (count % interval != 0) {
                return;
            }
            if (fillingBuffer1) {
                // A full buffer switches the writer and marks overflow, but the reading that
                // triggers the switch is still stored in the current buffer at index 50, within
                // its 70 slots.
                if (length1 >= MAX_BUFFER_SIZE) {
                    length2 = 0;
                    fillingBuffer1 = false;
                    hasOverflow = true;
                }
                // Beans are created on first use of a slot and then reused, with only their values
                // overwritten.
                if (buffer1[length1] == null) buffer1[length1] = new AcceleratorBean();
                buffer1[length1].setAccValue(event.values[0], event.values[1], event.values[2]);
                length1++;
            } else {
                if (length2 >= MAX_BUFFER_SIZE) {
                    length1 = 0;
                    fillingBuffer1 = true;
                    hasOverflow = true;
                }
                if (buffer2[length2] == null) buffer2[length2] = new AcceleratorBean();
                buffer2[length2].setAccValue(event.values[0], event.values[1], event.values[2]);
                length2++;
            }
        }

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    public boolean isRunning() {
        return isRunning;
    }
}
