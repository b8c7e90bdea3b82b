/*
 * Lazily created shared client that forwards listener, adapter, refresh and server-id calls to one
 * DefaultLocClient. That client is built from the arguments of the first getInstance call. It
 * keeps its own running flag, set by start and cleared by stop, rather than asking the inner
 * client.
 */
package cn.hw.ics.locsdk;

import android.content.Context;

public class GpsFusionLocClient implements LocClient {
	private Context mContext;
	private DefaultLocClient indoorLocClient;
	private int currentState = TYPE_FLOOR;
	private boolean isFirst = false;
	private static boolean gpsFirst = true;

	public static boolean isGpsFirst(){
		return gpsFirst;
	}
	private boolean isRunning;
	private static volatile GpsFusionLocClient gpsFusionLocClient = null;
	/**
	 * Double-checked locking on a volatile field builds the instance once. Later calls return it
	 * and ignore their arguments, including a different context or floor.
	 */
	public static GpsFusionLocClient getInstance( Context mContext, String key, String secret, int ioflag, int floor) {
		if (gpsFusionLocClient == null) {
			synchronized (GpsFusionLocClient.class) {
				if (gpsFusionLocClient == null) {
					gpsFusionLocClient = new GpsFusionLocClient(mContext, key, secret, ioflag, floor);
				}
			}
		}
		return gpsFusionLocClient;
	}
	private GpsFusionLocClient(Context mContext, String key, String secret,int ioflag,int floor ) {
		this(mContext, key, secret, null,ioflag,floor);
	}

	private GpsFusionLocClient(Context mContext, String key, String secret, String serverId,int ioflag,int floor) {
		this.mContext = mContext;
		indoorLocClient = new DefaultLocClient(mContext, key, secret, serverId,ioflag,floor);
	}

	private void startLoc() {
		indoorLocClient.start();
	}

	public void refresh() {
		indoorLocClient.refresh();
	}

	public void clearServerId() {
		indoorLocClient.clearServerId();
	}


	public void setOnLocResultReceivedListener(OnLocResultReceivedListener listener) {
		indoorLocClient.setOnLocResultReceivedListener(listener);
	}

	public void removeLocResultReceivedListener() {
		indoorLocClient.removeLocResultReceivedListener();
	}

	/**
	 * Synchronized with stop, so the flag and the inner client change together; the flag is set
	 * before starting.
	 */
	public synchronized void start() {
		isRunning = true;
		startLoc();
	}

	public synchronized void stop() {

		indoorLocClient.stop();
		isRunning = false;
	}


	/**
	 * Reads only the flag that start and stop on this object set.
	 */
	public boolean isRunning() {
		return isRunning;
	}

	public void setCoordinateAdapter(CoordinateAdapter adapter) {
		indoorLocClient.setCoordinateAdapter(adapter);
	}

	public void setOnMacDensityChangedListener(OnMacDensityChangedListener onMacDensityChangedListener) {
		indoorLocClient.setOnMacDensityChangedListener(onMacDensityChangedListener);
	}
}
