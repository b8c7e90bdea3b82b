/*
 * Exercises AppMsgHandlerLoc from the app's side under Robolectric. One test runs a whole locating
 * session against the stub server and injects a beacon advertisement into the shadowed BLE
 * scanner. It then checks the scan counts, send numbers, coordinates, step and heading messages
 * the listener heard. Another test drives a floor walk until a FLOOR message arrives. The third
 * posts messages directly to pin down delivery: sending from another thread, dispatch only when
 * the main looper runs, one delivery per listener, and unregistering, including from inside a
 * callback.
 */
package cn.hw.ics.locsdk;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import cn.hw.ics.locsdk.sensor.provider.FloorWalker;
import stubs.LocStubServer;

import static cn.hw.ics.locsdk.StandInFlow.APP_KEY;
import static cn.hw.ics.locsdk.StandInFlow.APP_SECRET;
import static cn.hw.ics.locsdk.StandInFlow.idleUntil;
import static cn.hw.ics.locsdk.StandInFlow.scan;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 9: the SDK's messages to the app through AppMsgHandlerLoc. */
@RunWith(RobolectricTestRunner.class)
public class AppMsgHandlerLocTest {

    /** What reached an AppMsgListener: each message's what, a copy of its data, and the thread. */
    static final class Heard implements AppMsgHandlerLoc.AppMsgListener {
        /**
         * The three lists grow together in OnReceivedMsg, so index i of each belongs to the same
         * message, and of() relies on that alignment.
         */
        final List<Integer> whats = new CopyOnWriteArrayList<>();
        final List<Bundle> data = new CopyOnWriteArrayList<>();
        final List<Thread> threads = new CopyOnWriteArrayList<>();

        @Override
        public void OnReceivedMsg(Message msg) {
            threads.add(Thread.currentThread());
            whats.add(msg.what);
            // Copying the data keeps the recorded values even if the Message object is reused
            // after dispatch.
            data.add(new Bundle(msg.getData()));
        }

        /**
         * Returns the recorded data of every message with that what, in arrival order, or an empty
         * list when none arrived.
         */
        List<Bundle> of(int what) {
            List<Bundle> found = new ArrayList<>();
            for (int i = 0; i < whats.size(); i++) {
                if (whats.get(i) == what) {
                    found.add(data.get(i));
                }
            }
            return found;
        }
    }

    /** An iBeacon advertisement: uuid 0102..10, major 1, minor 2, tx power -59. */
    private static ScanResult beacon(BluetoothAdapter adapter, String mac, int rssi) {
        byte[] record = new byte[30];
        byte[] head = {0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, record, 0, head.length);
        // After the nine header bytes, bytes 9 to 24 take the values 1 to 16, which is the UUID
        // the javadoc names.
        for (int i = 0; i < 16; i++) {
            record[9 + i] = (byte) (i + 1);
        }
        record[26] = 1;
        record[28] = 2;
        record[29] = (byte) -59;
        // parseFromBytes is hidden from the public SDK, so it is reached through Robolectric's
        // reflection helper.
        ScanRecord scanRecord = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ClassParameter.from(byte[].class, record));
        return new ScanResult(adapter.getRemoteDevice(mac), scanRecord, rssi, 0L);
    }

    @Test
    public void theAppHearsOfScansSendsTheFixStepsHeadingsAndBeacons() throws Exception {
        Application app = StandInFlow.app();
        LocStubServer stub = StandInFlow.startStandIn();
        Heard heard = new Heard();
        AppMsgHandlerLoc.registerAppMsgListener(heard);
        try {
            Pedestrian walker = new Pedestrian(app, true).heading(90);
            StandInFlow.Results results = new StandInFlow.Results();
            // Three access points are heard. The third is weaker than -80 dBm, yet the WIFI
            // message checked below counts all three.
            scan(app, "02:00:00:00:01:01", -60, "02:00:00:00:01:02", -60, "0a:00:00:00:00:99", -85);
            DefaultLocClient client = new DefaultLocClient(app, APP_KEY, APP_SECRET, 1, LocClient.TYPE_FLOOR);
            client.setOnLocResultReceivedListener(results);
            client.start();
            idleUntil("a fix", 8000, () -> !results.fixes.isEmpty());
            walker.steps(1);
            BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            // The advertisement can only be handed over once the SDK has registered a scan
            // callback on the shadowed scanner, so this waits for one.
            idleUntil("a BLE scan", 5000, () -> !shadowOf(scanner).getScanCallbacks().isEmpty());
            // the system hands the advertisement to the running scan
            for (ScanCallback callback : shadowOf(scanner).getScanCallbacks()) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, beacon(adapter, "C2:00:00:00:0B:01", -70));
            }
            idleUntil("the beacons", 5000, () -> !heard.of(AppMsgHandlerLoc.BLE).isEmpty());
            // Waiting for a heading within 1 degree of 90 lets the heading settle on the
            // Pedestrian's value before the last readings are compared.
            idleUntil("the heading", 5000, () -> !heard.of(AppMsgHandlerLoc.HEADING_ANGLE).isEmpty()
                    && Math.abs(lastOf(heard, AppMsgHandlerLoc.HEADING_ANGLE).getDouble("heading") - 90) < 1);
            client.stop();

            assertEquals(3, heard.of(AppMsgHandlerLoc.WIFI).get(0).getInt("count"));
            assertEquals(1, heard.of(AppMsgHandlerLoc.BLE).get(0).getInt("size"));
            List<Bundle> sends = heard.of(AppMsgHandlerLoc.SENDCOUNT);
            // SENDCOUNT numbers the sends consecutively from 1, so the i-th message must carry i +
            // 1.
            for (int i = 0; i < sends.size(); i++) {
                assertEquals(i + 1, sends.get(i).getInt("count"));
            }
            assertTrue(sends.size() >= 2);
            // x/y of a server fix come as 10014, the code AppMsgHandlerLoc names PRESSURE
            Bundle xy = heard.of(AppMsgHandlerLoc.PRESSURE).get(0);
            // Two equally heard access points at (100,100) and (500,100) put the position at their
            // midpoint, (300,100).
            assertEquals(300, xy.getDouble("x"), 1e-9);
            assertEquals(100, xy.getDouble("y"), 1e-9);
            // One step taken gives exactly one STEP_COUNT message.
            assertEquals(1, heard.of(AppMsgHandlerLoc.STEP_COUNT).size());
            assertFalse(heard.of(AppMsgHandlerLoc.STEP_COUNT).get(0).getString("step").endsWith("false"));
            // Both the MAGNETIC_WRONG and ROTATION values follow the heading the Pedestrian was
            // given, within half a degree.
            assertEquals(90, lastOf(heard, AppMsgHandlerLoc.MAGNETIC_WRONG).getFloat("magnetic"), 0.5);
            assertEquals(90, lastOf(heard, AppMsgHandlerLoc.ROTATION).getFloat("rotation"), 0.5);
        } finally {
            AppMsgHandlerLoc.unregisterAppMsgListener(heard);
            stub.stop();
        }
    }

    @Test
    public void theAppHearsTheFloorStateOfAWalk() throws Exception {
        Application app = StandInFlow.app();
        LocStubServer stub = StandInFlow.startStandIn();
        Heard heard = new Heard();
        AppMsgHandlerLoc.registerAppMsgListener(heard);
        try {
            FloorWalker walker = new FloorWalker(app);
            DefaultLocClient client = new DefaultLocClient(app, APP_KEY, APP_SECRET, 1, LocClient.TYPE_FLOOR);
            client.start();
            // a level walk, as FloorsModeDetectionTest has it
            walker.walk(2.0, 1.8, 1.2, 0.4, 0, () -> {
                // Each callback idles the main looper so queued messages are dispatched, then
                // reports true once a FLOOR message has been heard.
                StandInFlow.idle();
                return !heard.of(AppMsgHandlerLoc.FLOOR).isEmpty();
            });
            client.stop();
            // The first FLOOR message of this walk must carry exactly this string.
            assertEquals("平地", heard.of(AppMsgHandlerLoc.FLOOR).get(0).getString("floor"));
        } finally {
            AppMsgHandlerLoc.unregisterAppMsgListener(heard);
            stub.stop();
        }
    }

    @Test
    public void aMessageFromAnyThreadReachesEachListenerOnceOnTheMainThreadUntilUnregistered() throws Exception {
        Heard heard = new Heard();
        AppMsgHandlerLoc.registerAppMsgListener(heard);
        // Registering the same listener twice must still give one delivery per message, as the
        // count below checks.
        AppMsgHandlerLoc.registerAppMsgListener(heard);
        try {
            Thread sender = new Thread(() -> {
                Message msg = new Message();
                msg.what = AppMsgHandlerLoc.WIFI;
                msg.getData().putInt("count", 4);
                AppMsgHandlerLoc.sendMsg(msg);
            });
            sender.start();
            sender.join();
            // sendMsg only posts the message, so nothing is heard until the main looper runs.
            assertTrue(heard.whats.isEmpty());
            StandInFlow.idle();
            assertEquals(1, heard.whats.size());
            assertEquals(4, heard.data.get(0).getInt("count"));
            // Delivery happens on the main looper's thread, whichever thread sent the message.
            assertEquals(android.os.Looper.getMainLooper().getThread(), heard.threads.get(0));

            AppMsgHandlerLoc.unregisterAppMsgListener(heard);
            Message msg = new Message();
            msg.what = AppMsgHandlerLoc.WIFI;
            AppMsgHandlerLoc.sendMsg(msg);
            StandInFlow.idle();
            // After unregistering, the second WIFI message reaches nobody, so the count stays at
            // 1.
            assertEquals(1, heard.whats.size());

            // listeners that unregister themselves as they hear a message
            final List<Integer> selfRemoved = new ArrayList<>();
            for (int i = 0; i < 2; i++) {
                AppMsgHandlerLoc.registerAppMsgListener(new AppMsgHandlerLoc.AppMsgListener() {
                    @Override
                    public void OnReceivedMsg(Message m) {
                        selfRemoved.add(m.what);
                        AppMsgHandlerLoc.unregisterAppMsgListener(this);
                    }
                });
            }
            AppMsgHandlerLoc.sendMsg(Message.obtain(null, AppMsgHandlerLoc.BLE));
            AppMsgHandlerLoc.sendMsg(Message.obtain(null, AppMsgHandlerLoc.BLE));
            StandInFlow.idle();
            // Whether both listeners hear the first message or each hears one, exactly two
            // deliveries result. A listener removing itself inside its own callback must not
            // disturb the dispatch.
            assertEquals(Arrays.asList(AppMsgHandlerLoc.BLE, AppMsgHandlerLoc.BLE), selfRemoved);
        } finally {
            AppMsgHandlerLoc.unregisterAppMsgListener(heard);
        }
    }

    /**
     * Callers first wait until at least one message of that what exists; with none, get(-1) would
     * throw.
     */
    private static Bundle lastOf(Heard heard, int what) {
        List<Bundle> all = heard.of(what);
        return all.get(all.size() - 1);
    }
}
