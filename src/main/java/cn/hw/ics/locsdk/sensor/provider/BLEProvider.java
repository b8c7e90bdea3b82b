/*
 * Runs classic Bluetooth device discovery and reports each found device's address and signal
 * strength to a callback as a MacBean, also writing it to the scan log. startBLEScan registers one
 * receiver for found-device and discovery-finished broadcasts and then starts discovery. When
 * discovery finishes and onlyOnce is false, a handler message runs stopBLEScan and then
 * startBLEScan, so scanning repeats until stopped. Without an adapter the constructor shows a
 * toast and leaves the callback and onlyOnce unset.
 */
package cn.hw.ics.locsdk.sensor.provider;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import cn.hw.ics.locsdk.beans.MacBean;
import cn.hw.ics.locsdk.util.WriteLogUtil;

import java.util.Timer;

public class BLEProvider {

    private static final String Tag = "BLEProvider";

    private static final long BLE_Working_Time = 5000;
    private static final long BLE_Rest_Time = 200;

    private boolean onlyOnce = false;
    private Context mContext;
    private BluetoothAdapter bluetoothAdapter = null;
    private OnBLEDataCallback mCallback;
    private Timer timer;
    private Timer timer2;

    /**
     * The no-argument Handler binds to the looper of the thread that builds this object, so that
     * thread must have one.
     */
    Handler mBLHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				// The receiver is registered again by startBLEScan, so the old registration goes.
				stopBLEScan();
				startBLEScan();
				break;
			default:
				break;
			}
		}
	};

    /**
     * Start time of the current discovery, used only for the elapsed seconds in the debug log.
     */
    private long lasttime;
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Get the "RSSI" to get the signal strength as integer,
                // but should be displayed in "dBm" units
                short rssi = intent.getExtras().getShort(BluetoothDevice.EXTRA_RSSI);
                // The RSSI is passed as a decimal string, e.g. -67 becomes "-67".
                mCallback.onData(new MacBean(device.getAddress(), String.valueOf(rssi)));
                WriteLogUtil.saveScanToFile(
                        "ccBle: " + device.getName() + " " + device.getAddress() + " " + rssi);
                Log.d("ccBle: ", device.getName() + " " + device.getAddress() + " " + rssi
                        +"   time:"+ (System.currentTimeMillis()- lasttime)/1000);
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // Restart discovery unless only a single scan was requested
                if (!onlyOnce)
                {
                    WriteLogUtil.saveScanToFile("ccBle:  startScan");
                    // A zero delay still routes the restart through the handler's queue instead of
                    // running it inside onReceive.
                    mBLHandler.sendEmptyMessageDelayed(1,0);
                }
            }
        }
    };

    public BLEProvider(Context ctx, OnBLEDataCallback callback, boolean onlyOnce) {
        this.mContext = ctx;
        BluetoothManager bluetoothManager = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Toast.makeText(ctx, "BLE Not Supported!", Toast.LENGTH_SHORT).show();
            return;
        }
        this.mCallback = callback;
        this.onlyOnce = onlyOnce;
    }

    @SuppressLint("NewApi")
    public boolean checkStatus() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    /**
     * enable only requests that Bluetooth turn on; true means the request was accepted, not that
     * the adapter is already on.
     */
    public boolean openBLE() {
        if (bluetoothAdapter != null) {
            return bluetoothAdapter.enable();
        } else {
            return false;
        }
    }

    /**
     * Registering the same receiver with two filters makes it get both actions. A running
     * discovery is cancelled first so startDiscovery begins a fresh one. Requires a non-null
     * adapter.
     */
    public void startBLEScan() {
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		mContext.registerReceiver(mReceiver, filter);
		// Register the BroadcastReceiver
		filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		mContext.registerReceiver(mReceiver, filter);
        if (bluetoothAdapter.isDiscovering()) {
			bluetoothAdapter.cancelDiscovery();
		}
		bluetoothAdapter.startDiscovery();
		lasttime = System.currentTimeMillis();
    }

    /**
     * unregisterReceiver throws IllegalArgumentException when the receiver is not registered, e.g.
     * stopping before any start; that is caught and logged.
     */
    public void stopBLEScan() {
        if (bluetoothAdapter.isDiscovering()) {
			bluetoothAdapter.cancelDiscovery();
		}
		try {
			mContext.unregisterReceiver(mReceiver);
		} catch (Exception e) {
			Log.e("BlePRovider", e.getMessage());
		}
    }

    /**
     * Same steps as stopBLEScan; neither method turns the adapter off.
     */
    public void closeBLE() {
        if (bluetoothAdapter.isDiscovering()) {
			bluetoothAdapter.cancelDiscovery();
		}
		try {
			mContext.unregisterReceiver(mReceiver);
		} catch (Exception e) {
			Log.e("BlePRovider", e.getMessage());
		}
    }

    public interface OnBLEDataCallback {
        void onData(MacBean mb);
    }

}
