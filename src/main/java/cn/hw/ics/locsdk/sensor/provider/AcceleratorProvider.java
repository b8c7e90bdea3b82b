/*
 * Keeps one process-wide accelerometer listener that flags whether the device is moving. The first
 * getInstance registers the listener. Each reading's acceleration magnitude is compared to a band
 * around gravity, and isWalking turns false only after 2 seconds inside that band. State lives in
 * static fields, so isWalking can be read without an instance. cancelIt unregisters the listener
 * and clears the singleton, so the next getInstance registers afresh.
 */
package cn.hw.ics.locsdk.sensor.provider;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import cn.hw.ics.locsdk.sensor.config.Config;

class AcceleratorProvider {

	@SuppressLint("StaticFieldLeak")
	private static AcceleratorProvider acceleratorProvider = null;

	private static SensorManager sensorManager = null;

	private static Sensor sensor = null;

	private static Listener listener = null;

	/**
	 * Time of the last reading outside the still band; starts at class load.
	 */
	private static long lastWalkingTime = System.currentTimeMillis();

	private Context ctx = null;

	private static boolean isWalking = true;

	public static AcceleratorProvider getInstance(Context ctx) {
		if (acceleratorProvider == null) {
			// The application context is stored, so the static instance does not hold the caller's
			// context.
			acceleratorProvider = new AcceleratorProvider(ctx.getApplicationContext());
		}
		return acceleratorProvider;
	}

	static void cancelIt() {
		if (null == sensorManager || null == sensor) {
			return;
		}
		sensorManager.unregisterListener(listener, sensor);
		listener = null;
		sensor = null;
		sensor = null;
		acceleratorProvider = null;
	}

	private AcceleratorProvider(Context ctx) {
		this.ctx = ctx;
		initialize();
	}

	private void initialize() {
		sensorManager = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
		if (null != sensorManager) {
			sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			listener = new Listener();
			sensorManager.registerListener(listener, sensor, Config.DELAY);
		}
	}

	private class Listener implements SensorEventListener {

		@Override
		public void onSensorChanged(SensorEvent event) {
			float mx=event.values[0];
			float my=event.values[1];
			float mz=event.values[2];
			double modulus=Math.sqrt(mx*mx+my*my+mz*mz);

			long currentTime = System.currentTimeMillis();
			// Acceleration magnitude away from gravity means the device is moving
			if (modulus < 9 || modulus > 10.5) {
				lastWalkingTime = currentTime;
				isWalking = true;
			} else {
				// Still readings clear the flag only once 2000 ms have passed since the last
				// moving one, so brief pauses keep isWalking true.
				if (currentTime - lastWalkingTime > 2000) {
					isWalking = false;
				}
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {}

	}

	static boolean isWalking() {
		return isWalking;
	}

}
