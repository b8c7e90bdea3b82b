/*
 * Thin LocClient that forwards every call to one LocClientImp. At construction it decides whether
 * to give that client a sensor manager and, optionally, a server id.
 */
package cn.hw.ics.locsdk;

import android.content.Context;

public class DefaultLocClient implements LocClient {
	private final LocClientImp locClient;

	public DefaultLocClient(Context context, String appkey, String appsecret, int ioflag, int floor) {
		this(context, appkey, appsecret, null, ioflag, floor);
	}

	public DefaultLocClient(Context context, String appkey, String appsecret, String serverId, int ioflag, int floor) {
		// ioflag 0 builds the core client without a sensor manager; any other value supplies a new
		// MySensorsManager.
		if(ioflag == 0) {
			locClient = new LocClientImp(context, null, appkey, appsecret, ioflag, floor);
		} else {
			locClient = new LocClientImp(context, new MySensorsManager(context), appkey, appsecret, ioflag, floor);
		}
		// A null server id leaves the core client's own setting; the shorter constructor passes
		// null.
		if(serverId != null) {
			locClient.setLocServerId(serverId);
		}
	}

	public void setOnLocResultReceivedListener(OnLocResultReceivedListener listener) {
		locClient.setOnLocResultReceivedListener(listener);
	}

	public void removeLocResultReceivedListener() {
		locClient.removeLocResultReceivedListener();
	}

	/**
	 * Sets an empty string rather than null.
	 */
	public void clearServerId() {
		locClient.setLocServerId("");
	}

	public void start() {
		locClient.start();
	}

	public void stop() {
		locClient.stop();
	}

	public boolean isRunning() {
		return locClient.isRunning();
	}

	public void setCoordinateAdapter(CoordinateAdapter adapter) {
		locClient.setCoordinateAdapter(adapter);
	}

	public void setOnMacDensityChangedListener(OnMacDensityChangedListener listener) {
		locClient.setOnMacDensityChangedListener(listener);
	}

	public void refresh() {
		locClient.refresh();
	}

	/**
	 * Package-private, so only classes in this package can read the server id.
	 */
	String getServerId() {
		return locClient.getServerId();
	}
}
