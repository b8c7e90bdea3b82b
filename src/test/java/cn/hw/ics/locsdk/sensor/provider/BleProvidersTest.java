/*
 * Exercises the two Bluetooth providers against Robolectric's Bluetooth shadows.
 * BleCollectionProvider and BeaconProvider are fed hand-built iBeacon scan results through the
 * ScanCallback their LE scan registers. BLEProvider is fed classic discovery broadcasts, delivered
 * when the main looper is idled. setUp grants scan, connect and location permissions, adds an
 * accelerometer for the walking/still detector, clears the static accelerator instance and
 * switches the adapter on. tearDown closes whatever a test built and cancels the accelerator
 * provider, so no timer or listener carries into the next test.
 */
package cn.hw.ics.locsdk.sensor.provider;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import cn.hw.ics.locsdk.beans.MacBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Constructor;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * iBeacons through the LE scanner's callback, and classic discovery through its broadcasts. The
 * provider package is instrumented so that the walking/still detector reads Robolectric's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "cn.hw.ics.locsdk.sensor.provider")
public class BleProvidersTest {

    /**
     * Written with dashes. iBeaconRecord strips them, and KEY holds the same 32 hex digits without
     * them.
     */
    private static final String UUID = "fda50693-a4e2-4fb1-afcf-c6eb07647825";
    private static final int ALL = ScanSettings.CALLBACK_TYPE_ALL_MATCHES;
    /**
     * The expected key for major 10065 and minor 26049 from device C4:7C:8D:6A:12:34: uuid hex,
     * major, minor and the address in lower case without colons, joined by underscores.
     */
    private static final String KEY = "fda50693a4e24fb1afcfc6eb07647825_10065_26049_c47c8d6a1234";

    private Application app;
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private BluetoothAdapter adapter;
    /**
     * Both are kept in fields so tearDown can close them even when an assertion fails partway
     * through a test.
     */
    private BleCollectionProvider collection;
    private BLEProvider classic;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager).addSensor(accelerometer);
        // Drops the static accelerator instance, so nothing made in an earlier test, with an
        // earlier sensor manager, is reused.
        ReflectionHelpers.setStaticField(AcceleratorProvider.class, "acceleratorProvider", null);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Bluetooth is on for every test except the last, which makes the adapter unsupported
        // instead.
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
    }

    @After
    public void tearDown() {
        // Either field may be null when a test built only the other one or failed before building
        // it.
        if (collection != null) {
            collection.close();
        }
        if (classic != null) {
            classic.closeBLE();
        }
        // setUp only drops the static reference, so the provider is also cancelled here.
        AcceleratorProvider.cancelIt();
    }

    /** A real iBeacon advertisement: flags, then Apple manufacturer data 02 15 uuid major minor tx. */
    private static byte[] iBeaconRecord(int major, int minor) {
        // The record is 30 bytes: 9 header bytes, the uuid in bytes 9 to 24, major in 25 to 26,
        // minor in 27 to 28 and one last byte at 29.
        byte[] r = new byte[30];
        byte[] head = {0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, r, 0, head.length);
        String hex = UUID.replace("-", "");
        for (int i = 0; i < 16; i++) {
            // Each pair of hex digits becomes one byte. parseInt gives 0 to 255, and the cast
            // keeps the low 8 bits.
            r[9 + i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        // Major and minor are stored big-endian. The shift plus the cast keeps the high byte, and
        // the next line keeps the low one, so 10065 becomes 0x27 then 0x51.
        r[25] = (byte) (major >> 8);
        r[26] = (byte) major;
        r[27] = (byte) (minor >> 8);
        r[28] = (byte) minor;
        r[29] = (byte) 0xC5;
        return r;
    }

    private ScanResult result(byte[] record, int rssi) {
        // Every result comes from the same address, so beacons in a test differ only by major and
        // minor in their keys.
        BluetoothDevice device = adapter.getRemoteDevice("C4:7C:8D:6A:12:34");
        return new ScanResult(device, ScanRecord.parseFromBytes(record), rssi, 0L);
    }

    /** The provider's timer starts the LE scan on its own thread. */
    private ScanCallback awaitScanCallback() throws InterruptedException {
        // The scan is started on the provider's timer thread, so this polls for up to 3 s in 10 ms
        // steps. The callbacks are copied before each look because that thread may still be adding
        // one.
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            List<ScanCallback> cbs = new ArrayList<>(
                    shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks());
            if (!cbs.isEmpty()) {
                // Each test starts one scan, so the first registered callback is the provider's.
                return cbs.get(0);
            }
            Thread.sleep(10);
        }
        throw new AssertionError("LE scan never started");
    }

    private void accel(float magnitude) {
        // Only z carries the magnitude, so the vector length equals it. In the walking test, 14
        // reads as walking and 9.8 as standing still.
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{0, 0, magnitude})
                .setTimestamp(System.nanoTime()).build());
    }

    @Test
    public void iBeaconSeenByTheScanReachesTheCollectionCallback() throws Exception {
        // A blocking queue, because the callback runs on the provider's timer thread while the
        // test waits for it.
        final LinkedBlockingQueue<List<MacBean>> lists = new LinkedBlockingQueue<>();
        collection = new BleCollectionProvider(app, new BleCollectionProvider.OnBleCollectionCallback() {
            @Override
            public void OnReceived(List<MacBean> bleList) {
                lists.add(bleList);
            }
        });
        collection.start();
        // One sighting, RSSI -67, of major 10065 and minor 26049.
        awaitScanCallback().onScanResult(ALL, result(iBeaconRecord(10065, 26049), -67));

        // Handed on by the provider's 2 s timer.
        List<MacBean> list = lists.poll(4, TimeUnit.SECONDS);
        // poll gives null after 4 s, twice the timer period, and the message then names the
        // failure.
        assertNotNull("no beacon list handed on", list);
        assertEquals(1, list.size());
        assertEquals(KEY, list.get(0).getMac());
        // RSSI is handed on as a string.
        assertEquals("-67", list.get(0).getRssi());
    }

    @Test
    public void beaconsAreMergedAndExpireSoonerWhileWalking() throws Exception {
        // A plain list is enough here, because once the provider is stopped every tick runs on the
        // test thread.
        final List<List<String>> handed = new ArrayList<>();
        collection = new BleCollectionProvider(app, new BleCollectionProvider.OnBleCollectionCallback() {
            @Override
            public void OnReceived(List<MacBean> bleList) {
                List<String> l = new ArrayList<>();
                for (MacBean b : bleList) {
                    // Each entry becomes key=rssi, so whole entries can be compared as strings.
                    l.add(b.getMac() + "=" + b.getRssi());
                }
                handed.add(l);
            }
        });
        collection.start();
        // The callback is captured before the provider stops, and it keeps feeding the collection
        // afterwards.
        ScanCallback scan = awaitScanCallback();
        // Stop the provider's own timers; this test runs the collection task's ticks itself.
        collection.stop();
        // The tick task is a non-static inner class, so its constructor takes the provider as its
        // outer instance. Building it by reflection lets each tick run synchronously on the test
        // thread.
        Constructor<?> c = Class.forName(BleCollectionProvider.class.getName() + "$BLECollectionTask")
                .getDeclaredConstructor(BleCollectionProvider.class);
        c.setAccessible(true);
        // Each tick.run() is one collection period: it ages the stored beacons and hands on what
        // is left.
        TimerTask tick = (TimerTask) c.newInstance(collection);

        // Walking: two sightings merge, the newer weighted 2: (-60 - 2*70)/3 = -66.
        accel(14f);
        // Two sightings of KEY arrive before the first tick, and the third line adds beacon 1/2 at
        // -80.
        scan.onScanResult(ALL, result(iBeaconRecord(10065, 26049), -60));
        scan.onScanResult(ALL, result(iBeaconRecord(10065, 26049), -70));
        scan.onScanResult(ALL, result(iBeaconRecord(1, 2), -80));
        // (-60 - 140) / 3 is -66.67. The expected -66 shows the fraction is dropped toward zero.
        tick.run();
        assertEquals(1, handed.size());
        assertEquals(KEY + "=-66", handed.get(0).get(0));
        // Both beacons are in the first list, with the merged one first.
        assertEquals(2, handed.get(0).size());
        // A new sighting resets that beacon's age; the other one expires after its second tick.
        scan.onScanResult(ALL, result(iBeaconRecord(10065, 26049), -66));
        // These are ticks two and three. By tick three only KEY is left, so beacon 1/2, seen once
        // before tick one, is gone.
        tick.run();
        tick.run();
        assertEquals(3, handed.size());
        assertEquals(1, handed.get(2).size());
        assertEquals(KEY + "=-66", handed.get(2).get(0));
        // KEY was last seen before tick two. By tick four nothing is left, the callback is not
        // called at all, and the count stays at 3.
        tick.run();
        assertEquals(3, handed.size());

        // Standing still drops what was collected while walking and keeps beacons for 100 ticks.
        scan.onScanResult(ALL, result(iBeaconRecord(10065, 26049), -50));
        accel(14f);
        // Moves Robolectric's clock, which the instrumented detector reads, 2.1 s past the last
        // walking reading before the still one.
        ShadowSystemClock.advanceBy(Duration.ofMillis(2100));
        accel(9.8f);
        // Seen after the switch to still, so it is kept.
        scan.onScanResult(ALL, result(iBeaconRecord(3, 4), -55));
        // All 100 ticks hand on a list: 3 earlier lists plus 100 make 103.
        for (int i = 0; i < 100; i++) {
            tick.run();
        }
        assertEquals(103, handed.size());
        // The last list still carries the single sighting at -55, unchanged.
        assertEquals("fda50693a4e24fb1afcfc6eb07647825_3_4_c47c8d6a1234=-55", handed.get(102).get(0));
        assertEquals(1, handed.get(102).size());
        // Tick 101 hands nothing on, so a beacon seen while still lasts exactly 100 ticks.
        tick.run();
        assertEquals(103, handed.size());
    }

    @Test
    public void onlyIBeaconAdvertisementsAreHandedOn() throws Exception {
        final List<String> seen = new ArrayList<>();
        // seen is checked right after onScanResult returns, so BeaconProvider reports from inside
        // the scan callback, with no timer in between.
        BeaconProvider beacons = new BeaconProvider(app, new BeaconProvider.OnBLEDataCallback() {
            @Override
            public void onData(MacBean mb) {
                seen.add(mb.getMac() + "=" + mb.getRssi());
            }
        });
        beacons.startBLEScan();
        ScanCallback scan = awaitScanCallback();
        // Stopping the scan does not detach the captured callback, which the test drives directly
        // from here on.
        beacons.stopBLEScan();

        // Same manufacturer data but not the 02 15 iBeacon type.
        byte[] other = iBeaconRecord(1, 2);
        // Index 7 is the first byte of the 02 15 pair, and 0x10 turns the record into another
        // type.
        other[7] = 0x10;
        scan.onScanResult(ALL, result(other, -70));
        // A record cut short inside the frame.
        byte[] cut = new byte[20];
        // Only 20 bytes are kept: the header and the first 11 uuid bytes.
        System.arraycopy(iBeaconRecord(1, 2), 0, cut, 0, 20);
        scan.onScanResult(ALL, result(cut, -70));
        assertTrue(seen.isEmpty());
        // Structures whose lengths do not add up are searched for 4C 00 02 15 directly.
        byte[] loose = iBeaconRecord(258, 772);
        // Index 3 is the length byte that covers bytes 4 to 29 (0x1A, 26). 0x30 claims 48 bytes,
        // which runs past the end of the record.
        loose[3] = 0x30;
        scan.onScanResult(ALL, result(loose, -72));
        assertEquals(1, seen.size());
        // 258 is 0x0102 and 772 is 0x0304, so both bytes of each value matter. Read in the wrong
        // order they would give 513 and 1027.
        assertEquals("fda50693a4e24fb1afcfc6eb07647825_258_772_c47c8d6a1234=-72", seen.get(0));
    }

    @Test
    public void classicDiscoveryReportsDevicesAndRestartsUnlessOnlyOnce() {
        final List<String> found = new ArrayList<>();
        BLEProvider.OnBLEDataCallback cb = new BLEProvider.OnBLEDataCallback() {
            @Override
            public void onData(MacBean mb) {
                found.add(mb.getMac() + "=" + mb.getRssi());
            }
        };
        // With false, discovery is started again each time it finishes.
        classic = new BLEProvider(app, cb, false);
        classic.startBLEScan();
        // startBLEScan starts classic discovery on the adapter.
        assertTrue(adapter.isDiscovering());
        // ACTION_FOUND carries the device and its RSSI as a short.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice("00:11:22:33:44:55"))
                .putExtra(BluetoothDevice.EXTRA_RSSI, (short) -71));
        // The broadcast reaches the provider's receiver only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, found.size());
        assertEquals("00:11:22:33:44:55=-71", found.get(0));

        // Discovery finished: a new one is started.
        adapter.cancelDiscovery();
        // Discovery is cancelled first, so isDiscovering being true afterwards can only come from
        // the provider starting it again.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(adapter.isDiscovering());
        // a device found in the new discovery is reported once, as before
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice("00:11:22:33:44:66"))
                .putExtra(BluetoothDevice.EXTRA_RSSI, (short) -75));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, found.size());
        // Closed before the next provider is built, so only one receiver hears the next broadcast.
        classic.closeBLE();

        // Only once: no restart.
        classic = new BLEProvider(app, cb, true);
        classic.startBLEScan();
        adapter.cancelDiscovery();
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(adapter.isDiscovering());
    }

    @Test
    public void withoutAnAdapterBothProvidersAreBuiltAndSayBluetoothIsOff() {
        // The shadow now reports Bluetooth as unsupported, so both providers are built with no
        // adapter.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        BeaconProvider beacons = new BeaconProvider(app, mb -> { });
        // Construction did not throw, and checkStatus reports Bluetooth as off.
        assertFalse(beacons.checkStatus());
        assertFalse(new BLEProvider(app, mb -> { }, false).checkStatus());
    }
}
