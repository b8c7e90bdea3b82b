/*
 * Turns accelerometer and magnetometer samples into a compass heading (0 to under 360 degrees) and
 * a magnetic field strength, and separately turns rotation-vector samples into a second heading.
 * One listener receives all three sensor types. Accelerometer and magnetometer values are cached
 * and flagged, and once both have a fresh sample the heading and field strength go to
 * OnMagDataCallback and are also posted as a MAGNETIC_WRONG message through AppMsgHandlerLoc. Each
 * rotation-vector event posts a ROTATION message. The latest headings are kept in static fields
 * read through the static getters, and nothing is received until startMagnetismScan registers the
 * listener.
 */
package cn.hw.ics.locsdk.sensor.provider;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Message;

import cn.hw.ics.locsdk.AppMsgHandlerLoc;
import cn.hw.ics.locsdk.beans.MagneticBean;
import cn.hw.ics.locsdk.sensor.config.Config;

import java.math.BigDecimal;

public class MagnetismProvider {
    private static String TAG = "MagnetismProvider";
    private SensorManager sensorManager = null;
    private final Sensor magneticSensor;
    private final Sensor accelerometerSensor;
    private final mMagneticListener magneticListener;
    private float[] accelerometerValues = new float[3];
    private float[] magneticValues = new float[3];

    private float[] rotationValues = new float[5];

    /**
     * Heading in degrees from the accelerometer and magnetometer path. It is static, so every
     * instance shares it, and it changes only when a MAGNETIC_WRONG message is published.
     */
    private static float staticRotateDegree;

    public static float getStaticRotateDegree() {
        return staticRotateDegree;
    }

    private static float staticMyRotationDegree;

    /**
     * Converts through the float's decimal string so the Double keeps the printed digits: 12.3f
     * gives 12.3 rather than 12.300000190734863.
     */
    public static Double getStaticMyRotationDegree() {
        return new BigDecimal(String.valueOf(staticMyRotationDegree)).doubleValue();
    }

    private final Sensor rotationSensor;


    /**
     * Freshness flags: index 0 is set by an accelerometer sample and index 1 by a magnetometer
     * sample. Both are cleared after each emission.
     */
    private final boolean[] flag = new boolean[2];

    public MagnetismProvider(SensorManager sensorManager, OnMagDataCallback onMagDataCallback) {
        this.mCallback = onMagDataCallback;
        this.sensorManager = sensorManager;
        magneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        magneticListener = new mMagneticListener();
        flag[0] = false;
        flag[1] = false;
    }

    /**
     * True only when each of the two sensors has delivered at least one sample since the last
     * emission.
     */
    private boolean isFinished() {
        for (boolean aFlag : flag) {
            if (!aFlag) {
                return false;
            }
        }
        return true;
    }

    private boolean isStarted = false;
    long magTimestamp = 0;


    /**
     * A 4x4 matrix filled from the rotation vector; getOrientation accepts either 9- or 16-element
     * matrices.
     */
    private float[] mRotationMatrix = new float[16];
    private float[] mOrientVals = new float[3];

    private class mMagneticListener implements SensorEventListener {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                // Values are cloned because the framework may reuse the event's array for later
                // events.
                accelerometerValues = event.values.clone();
                flag[0] = true;
            } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                magneticValues = event.values.clone();
                magTimestamp = event.timestamp;
                flag[1] = true;
            } else if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
                rotationValues = event.values.clone();

                SensorManager.getRotationMatrixFromVector(mRotationMatrix, rotationValues);

                // compute the orientation
                float[] mOrientVal = new float[3];
                SensorManager.getOrientation(mRotationMatrix, mOrientVal);
                // Azimuth comes back in radians within plus or minus pi. Negative degrees are
                // shifted into 0..360, so -90 becomes 270.
                float myRotationDegree = (float) Math.toDegrees(mOrientVal[0]);
                if (myRotationDegree < 0) {
                    myRotationDegree = 360 + myRotationDegree;
                }
                double angle = Math.atan2(-mOrientVal[1], mOrientVal[2]);
                angle = angle < 0 ? 2 * Math.PI + angle : angle;
                angle = Math.toDegrees(angle);
                angle = angle + 90;
                angle = 180 - angle;
                angle = angle + 360;
                angle = angle % 360;
                angle = (myRotationDegree - angle) % 360;

                staticMyRotationDegree = myRotationDegree;
                Message msg = new Message();
                msg.what = AppMsgHandlerLoc.ROTATION;
                Bundle bundle = new Bundle();
                bundle.putFloat("rotation", myRotationDegree);

                // The fifth rotation-vector value is converted from radians to degrees and stored
                // under the key "ratationFive" as it stands.
                bundle.putDouble("ratationFive", Math.toDegrees(rotationValues[4]));
                msg.setData(bundle);
                AppMsgHandlerLoc.sendMsg(msg);
            }
            // This runs for every event type with the latest cached accelerometer and magnetometer
            // arrays, so the heading is recomputed even on rotation-vector events. It is published
            // only when both flags are set.
            float[] R = new float[9];
            float[] values = new float[3];

            SensorManager.getRotationMatrix(R, null, accelerometerValues, magneticValues);
            SensorManager.getOrientation(R, values);

            float rotateDegree = (float) Math.toDegrees(values[0]);

            float rotateDegreex = (float) Math.toDegrees(values[1]);
            float rotateDegreey = (float) Math.toDegrees(values[2]);

            if (rotateDegree < 0) {
                rotateDegree = 360 + rotateDegree;
            }
            // Field strength is the Euclidean norm of the three magnetometer axes, in the sensor's
            // microtesla units; for example (30, 0, 40) gives 50.0.
            double value = Math.sqrt(magneticValues[0] * magneticValues[0] + magneticValues[1] * magneticValues[1] + magneticValues[2] * magneticValues[2]);

            // Rounded half-up to two decimals: 45.675 becomes 45.68.
            value = BigDecimal.valueOf(value).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();

            // Example: accelerometer, accelerometer, then magnetometer events emit once, on the
            // magnetometer event. The flags are then reset, so the next emission waits for a new
            // sample of each.
            if (isFinished()) {
                // The heading is truncated rather than rounded before it becomes a string, so
                // 359.7 is sent as "359".
                mCallback.onData(new MagneticBean((int)(rotateDegree)+"", value));
                flag[0] = false;
                flag[1] = false;

                Message msg = new Message();
                msg.what = AppMsgHandlerLoc.MAGNETIC_WRONG;
                Bundle bundle = new Bundle();
                bundle.putFloat("magnetic", rotateDegree);
                staticRotateDegree = rotateDegree;

                msg.setData(bundle);
                AppMsgHandlerLoc.sendMsg(msg);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    }

    public void startMagnetismScan() {
        // isStarted is cleared by stop(), so only the first call after a stop registers the
        // listeners.
        if (!isStarted) {
            isStarted = true;
            // Config.DELAY, 20000 microseconds, is a 20 ms sampling period, about 50 Hz.
            sensorManager.registerListener(magneticListener, magneticSensor, Config.DELAY);
            sensorManager.registerListener(magneticListener, accelerometerSensor, Config.DELAY);
            sensorManager.registerListener(magneticListener, rotationSensor, Config.DELAY);
        }
    }


    private final OnMagDataCallback mCallback;

    public interface OnMagDataCallback {
        void onData(MagneticBean magneticBean);
    }


    /**
     * Unregisters the listener from all three sensors in one call. Flags and cached readings are
     * kept, so after a restart a flag still set from before the stop lets the first new sample of
     * the other type trigger an emission.
     */
    public void stop(){
        sensorManager.unregisterListener(magneticListener);
        isStarted = false;
    }
}
