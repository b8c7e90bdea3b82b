/*
 * Contract shared by the location clients: listener, start and stop, running state and a
 * coordinate adapter, plus data-source flags and result types.
 */
package cn.hw.ics.locsdk;

import java.util.Map;

public interface LocClient {
	int FLAG_WIFI = 0;
	int FLAG_BLE = 1;
	int FLAG_DIRECTION = 2;
	int FLAG_PRESSURE = 3;
	int FLAG_ORIENTATION = 4;
	int FLAG_MAGNETIC = 5;
	int FLAG_STEP = 6;
	int FLAG_TRACE = 7;
	int FLAG_GPS = 8;

	/**
	 * Result types passed as the first argument of onSuccess.
	 */
	int TYPE_INDOOR = 1;
	int TYPE_FLOOR = 2;
	int TYPE_OUTDOOR = 3;

	interface OnLocResultReceivedListener {
		void onSuccess(int type, Map<String, String> result);
		void onFailed(String code, String message);
	}

	void setOnLocResultReceivedListener(OnLocResultReceivedListener listener);

	void start();
	void stop();
	boolean isRunning();

	void setCoordinateAdapter(CoordinateAdapter adapter);
}
