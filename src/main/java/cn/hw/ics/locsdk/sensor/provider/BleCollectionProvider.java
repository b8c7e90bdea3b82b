/*
 * Gathers iBeacon readings from a BeaconProvider into a per-key list and hands a snapshot to a
 * callback every 2 seconds. A reading with a known key adds its RSSI to that entry and resets its
 * callbackCount; a new key is appended. The shared AcceleratorProvider reports whether the device
 * is moving. A change in that state empties the list, and the periodic task removes entries after
 * 2 snapshots while moving or 100 while still. Readings arrive on the scan callback while the task
 * runs on its own timer thread, hence the CopyOnWriteArrayList.
 */
package cn.hw.ics.locsdk.sensor.provider;

import android.content.Context;
import android.util.Log;

import cn.hw.ics.locsdk.beans.MacBean;
import cn.hw.ics.locsdk.util.WriteLogUtil;

import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class BleCollectionProvider {
    private BeaconProvider bleProvider;
    private OnBleCollectionCallback collectionCallback;
    private List<MacBean> bleCollection = new CopyOnWriteArrayList<>();
    private AcceleratorProvider acceleratorProvider;
    /**
     * Motion state seen with the previous reading; a difference from the current one triggers the
     * clear.
     */
    private boolean isDynamic = false;
    private Timer collectTimer;
    private int DEFAULT_SEND_PERIOD = 2000;

    public BleCollectionProvider(Context context, OnBleCollectionCallback callback) {
        this.collectionCallback = callback;
        bleProvider = new BeaconProvider(context, new BeaconProvider.OnBLEDataCallback() {
            @Override
            public void onData(MacBean mb) {
                addToList(mb);
            }
        });
        // getInstance registers the motion listener whose flag isWalking reads.
        acceleratorProvider = AcceleratorProvider.getInstance(context);
    }

    private void addToList(MacBean bleBean) {
        boolean isWalking = AcceleratorProvider.isWalking();
        // Drop collected samples when switching between moving and still
        if (isWalking != isDynamic) {
            bleCollection.clear();
            isDynamic = isWalking;
        }
        doAdd(bleBean);
    }

    private void doAdd(MacBean bleBean) {
        boolean found = false;
        // Keys compare by getMac, which for beacon data is the joined UUID, major, minor and MAC
        // string.
        for (MacBean mb : bleCollection)
            if (mb.getMac().equals(bleBean.getMac())) {
                found = true;
                mb.addRssi(bleBean.getRssi());
                mb.callbackCount = 0;
                break;
            }
        if (!found) {
            bleCollection.add(bleBean);
        }
    }

    /**
     * Turns Bluetooth on when needed; if the enable request is refused, the method returns without
     * scanning. Exceptions are logged rather than thrown.
     */
    public void start() {
        try {
            if (!bleProvider.checkStatus()) {
                if (!bleProvider.openBLE()) {
                    return;
                }
            }
            bleProvider.startBLEScan();
            collectTimer = new Timer("ble_collect");
            // The first snapshot goes out at once, then one every DEFAULT_SEND_PERIOD ms.
            collectTimer.schedule(new BLECollectionTask(), 0, DEFAULT_SEND_PERIOD);

        } catch (Exception e) {
            WriteLogUtil.saveLogToFile(
                    "bleCollectionProvider start"+e.getMessage());
        }
    }

    public void stop() {
        if (collectTimer != null) {
            collectTimer.cancel();
            collectTimer.purge();
            collectTimer = null;
        }
        if (null != bleProvider) {
            bleProvider.stopBLEScan();
        }
    }

    /**
     * Like stop, but also drops the BeaconProvider, so start cannot be used afterwards.
     */
    public void close() {
        if (collectTimer != null) {
            collectTimer.cancel();
            collectTimer.purge();
            collectTimer = null;
        }
        if (null != bleProvider) {
            bleProvider.stopBLEScan();
            bleProvider = null;
        }
    }

    private class BLECollectionTask extends TimerTask {

        @Override
        public void run() {
            if (!bleCollection.isEmpty()) {
                // The callback gets a copy, so the removals below do not change the list it
                // received.
                collectionCallback.OnReceived(new LinkedList<>(bleCollection));
                for (int i = 0; i < bleCollection.size(); i++) {
                    try {
                        // After a reading resets callbackCount to 0, an entry with no new readings
                        // while moving reaches 2 on the second snapshot and is removed, about 4 s
                        // later; while still it lasts 100 snapshots, about 200 s. The i-- after
                        // remove keeps the index on the element that shifted into place.
                        bleCollection.get(i).callbackCount++;
                        if (bleCollection.get(i).callbackCount >= (isDynamic ? 2 : 100)) {
                            bleCollection.remove(i--);
                        }
                    } catch (Exception ignore) {
                        Log.e("log", "ignore", ignore);
                    }
                }
            }
        }
    }

    public interface OnBleCollectionCallback {
        void OnReceived(List<MacBean> bleList);
    }
}
