/*
 * Scans for Bluetooth LE advertisements, keeps those that parse as iBeacon frames, and reports
 * each one to a callback as a MacBean. Its key joins the dashless lowercase UUID, major, minor and
 * colonless lowercase MAC with underscores, and its RSSI is a string. startBLEScan schedules a
 * timer task that stops and restarts a low-latency scan at once and then periodically; stopBLEScan
 * stops the scan and cancels that timer. Results arrive on the scanner's callback while restarts
 * run on the timer thread. getFloorNum keeps a list of strong recent beacons and returns the minor
 * of the strongest.
 */
package cn.hw.ics.locsdk.sensor.provider;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import cn.hw.ics.locsdk.beans.MacBean;
import cn.hw.ics.locsdk.sensor.util.IBeaconClass;
import cn.hw.ics.locsdk.util.WriteLogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class BeaconProvider {

    private static final String Tag = "BLEProvider";

    private static final long BLE_Working_Time = 5000;
    private static final long BLE_Rest_Time = 1000;

    private BluetoothAdapter bluetoothAdapter = null;
    private BluetoothLeScanner bluetoothLeScanner;
    private ScanSettings scanSettings;
    Context context;
    private OnBLEDataCallback mCallback;
    private Timer timer;
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // A null parse result skips the record without any callback or log.
            IBeaconClass.iBeacon info = IBeaconClass.fromScanData(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
            if (info != null) {
                String mac = result.getDevice().getAddress();
                mac = mac.replaceAll(":", "").toLowerCase();

                String proximityUuid = info.proximityUuid;
                proximityUuid = proximityUuid.replaceAll("-", "").toLowerCase();
                // Example: UUID 0a1b-2c3d with major 1 and minor 2 gives a key starting
                // "0a1b2c3d_1_2_", followed by the MAC.
                mCallback.onData(new MacBean(proximityUuid + "_" + info.major + "_" + info.minor + "_" + mac, result.getRssi() + ""));
                // Sets the receive time on the parsed object; getFloorNum ages entries by this
                // field.
                info.time = System.currentTimeMillis();
                WriteLogUtil.saveBleToFile("iBeacon: " + info.toString());
            }
            super.onScanResult(callbackType, result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }
    };

    /**
     * Without an adapter the toast is shown from the main looper, whichever thread builds this.
     */
    public BeaconProvider(Context ctx, OnBLEDataCallback callback) {
        this.context = ctx;
        BluetoothManager bluetoothManager = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ctx, "BLE Not Supported!", Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }
        bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        // Low-latency mode scans at the highest duty cycle, giving quicker results at a higher
        // battery cost.
        scanSettings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
        this.mCallback = callback;
    }

    public boolean checkStatus() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    public boolean openBLE() {
        if (bluetoothAdapter != null) {
            return bluetoothAdapter.enable();
        } else {
            return false;
        }
    }

    /**
     * Only the first call creates the timer; later calls while it exists do nothing. The first run
     * has delay 0, then one follows every 180000 ms. Always returns true.
     */
    public boolean startBLEScan() {
        if (timer == null) {
            timer = new Timer();
            // Restart the scan every three minutes
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    onceStartScan();
                }
            }, 0, 60 * 3 * 1000);
        }

        return true;
    }

    /**
     * Stopping before starting keeps a single active registration of scanCallback across restarts.
     * A null filter list passes every advertisement to scanCallback. No scan starts while
     * Bluetooth is off or the adapter is missing, but the start line is still logged.
     */
    private void onceStartScan() {
        List<ScanFilter> filters;
        filters = new ArrayList<>();
        ScanFilter scanFilter1 = new ScanFilter.Builder()
                .setDeviceAddress("07:15:00:49:1A:A6")
                .build();
        filters.add(scanFilter1);
        if (bluetoothAdapter != null && checkStatus() && bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
            if (bluetoothLeScanner != null) {
                bluetoothLeScanner.stopScan(scanCallback);
                bluetoothLeScanner.startScan(null, scanSettings, scanCallback);
            }
        }
        WriteLogUtil.saveBleToFile("start Ble Sacn");
    }

    /**
     * Cancels and clears the timer so a later startBLEScan creates a new one. Always returns true.
     */
    public boolean stopBLEScan() {
        WriteLogUtil.saveBleToFile("stop Ble Sacn");
        if (bluetoothAdapter != null && checkStatus() && bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
            if (bluetoothLeScanner != null) {
                bluetoothLeScanner.stopScan(scanCallback);
            }
        }
        if (timer != null) {
            timer.purge();
            timer.cancel();
            timer = null;
        }
        return true;
    }

    public interface OnBLEDataCallback {
        void onData(MacBean mb);
    }

    /**
     * Used only by getFloorNum, without locking.
     */
    private List<IBeaconClass.iBeacon> iBeacons = new ArrayList<IBeaconClass.iBeacon>();

    /**
     * Adds the beacon only when rssi is above -85, removes entries whose time is more than 4000 ms
     * old, sorts strongest first and returns the first minor, or -100 when the list is empty.
     * Walking from the end lets removals skip nothing. Example: fresh entries at -60 with minor 3
     * and -70 with minor 5 give 3.
     */
    private int getFloorNum(IBeaconClass.iBeacon iBeacon) {
        if (iBeacon.rssi > -85) {
            iBeacons.add(iBeacon);
        }
        int size = iBeacons.size();
        for (int i = size - 1; i >= 0; i--) {
            IBeaconClass.iBeacon iBeacontmp = iBeacons.get(i);
            if (System.currentTimeMillis() - iBeacontmp.time > 4000) {
                iBeacons.remove(iBeacontmp);
            }
        }
        Collections.sort(iBeacons, new Comparator<IBeaconClass.iBeacon>() {
            @Override
            public int compare(IBeaconClass.iBeacon o1, IBeaconClass.iBeacon o2) {
                // Descending by rssi; subtracting two dBm-sized ints cannot overflow.
                return o2.rssi - o1.rssi;
            }
        });
        if (iBeacons.size() > 0) {
            return iBeacons.get(0).minor;
        }
        return -100;
    }
}
