/*
 * Receives floor-recognition status strings; onResultUpdatedX gets the window-smoothed prediction.
 */
package cn.hw.ics.locsdk.sensor.provider;

public interface FloorsRecognitionResultListener {
	void onResultUpdated(String status);
	void onResultUpdatedX(String status);
}
