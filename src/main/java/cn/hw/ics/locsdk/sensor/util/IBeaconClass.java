/*
 * Turns a raw BLE scan record into an iBeacon value: fromScanData locates the frame, first by
 * walking the advertisement structures and then by a plain byte search, and reads UUID, major and
 * minor at fixed offsets from the frame start. Both finders return the index of the 0x02 type
 * byte, so parsing is the same whichever one succeeded, and both return -1 instead of throwing
 * when nothing fits.
 */
package cn.hw.ics.locsdk.sensor.util;

import android.bluetooth.BluetoothDevice;

/**
 * Parses iBeacon frames out of BLE advertisement records.
 */
public class IBeaconClass {

    /**
     * One iBeacon advertisement.
     */
    public static class iBeacon {
        /** Proximity UUID, lower-case hex in the 8-4-4-4-12 dashed form. */
        public String proximityUuid;
        /**
         * major and minor are big-endian 16-bit values, 0 to 65535.
         */
        public int major;
        public int minor;
        public int rssi;
        /** Wall-clock time in ms (System.currentTimeMillis) when the frame was parsed. */
        public long time;

        @Override
        public String toString() {
            return "iBeacon{proximityUuid=" + proximityUuid + ", major=" + major + ", minor=" + minor
                    + ", rssi=" + rssi + ", time=" + time + "}";
        }
    }

    /** AD type of manufacturer specific data. */
    private static final int AD_TYPE_MANUFACTURER = 0xFF;
    /** iBeacon type and length bytes that follow the 2-byte company id. */
    private static final int IBEACON_TYPE = 0x02;
    private static final int IBEACON_LENGTH = 0x15;
    /** 0x02, 0x15, 16 bytes UUID, 2 bytes major, 2 bytes minor, 1 byte tx power. */
    private static final int IBEACON_FRAME_LENGTH = 2 + IBEACON_LENGTH;

    /**
     * Returns the iBeacon carried by scanRecord, or null when it holds none. The record is walked
     * as length/type/data structures; a manufacturer specific structure whose data, after the
     * 2-byte company id (0x4C 0x00 for Apple), starts with 0x02 0x15 and holds the full 21 bytes
     * that follow is an iBeacon. If the record is not well formed, the bytes 0x4C 0x00 0x02 0x15
     * are searched for directly. device is not read (it may be null); rssi is copied as is.
     */
    public static iBeacon fromScanData(BluetoothDevice device, int rssi, byte[] scanRecord) {
        if (scanRecord == null) {
            return null;
        }
        int frameStart = findInAdStructures(scanRecord);
        if (frameStart < 0) {
            frameStart = findAppleFrame(scanRecord);
        }
        if (frameStart < 0) {
            return null;
        }

        iBeacon beacon = new iBeacon();
        // The UUID starts after the type and length bytes; major follows at offset 16 and minor at
        // 18, and the tx power byte after them is not read.
        int uuidStart = frameStart + 2;
        beacon.proximityUuid = toUuidString(scanRecord, uuidStart);
        // Example: bytes 0x01 0x02 give major 0x0102 = 258.
        beacon.major = ((scanRecord[uuidStart + 16] & 0xFF) << 8) | (scanRecord[uuidStart + 17] & 0xFF);
        beacon.minor = ((scanRecord[uuidStart + 18] & 0xFF) << 8) | (scanRecord[uuidStart + 19] & 0xFF);
        beacon.rssi = rssi;
        beacon.time = System.currentTimeMillis();
        return beacon;
    }

    /**
     * Index of the 0x02 byte of an iBeacon frame inside a manufacturer structure, or -1.
     */
    private static int findInAdStructures(byte[] record) {
        int pos = 0;
        while (pos < record.length) {
            // len counts the type byte plus the data, so the data is len - 1 bytes long.
            int len = record[pos] & 0xFF;
            if (len == 0) {
                // Zero length marks the end of the significant part (the rest is padding).
                return -1;
            }
            int end = pos + 1 + len; // exclusive
            // A structure that runs past the end makes the record malformed, and fromScanData then
            // falls back to the byte search.
            if (end > record.length) {
                return -1;
            }
            int type = record[pos + 1] & 0xFF;
            // Data = 2 bytes company id + iBeacon frame.
            int dataStart = pos + 2;
            // The data must hold the 2 company id bytes plus the 23-byte frame, so len must be at
            // least 26; this also keeps every byte read later inside the structure. The company id
            // bytes are stepped over, not compared.
            if (type == AD_TYPE_MANUFACTURER && len - 1 >= 2 + IBEACON_FRAME_LENGTH) {
                int frame = dataStart + 2;
                if ((record[frame] & 0xFF) == IBEACON_TYPE && (record[frame + 1] & 0xFF) == IBEACON_LENGTH) {
                    return frame;
                }
            }
            // Jump to the next structure's length byte.
            pos = end;
        }
        return -1;
    }

    /**
     * Index of the 0x02 byte after a 0x4C 0x00 company id anywhere in the record, or -1.
     */
    private static int findAppleFrame(byte[] record) {
        // The bound keeps the 2 company id bytes and the whole 23-byte frame, 25 bytes from i,
        // inside the array.
        for (int i = 0; i + 4 + IBEACON_FRAME_LENGTH - 2 <= record.length; i++) {
            if ((record[i] & 0xFF) == 0x4C && record[i + 1] == 0x00
                    && (record[i + 2] & 0xFF) == IBEACON_TYPE && (record[i + 3] & 0xFF) == IBEACON_LENGTH) {
                return i + 2;
            }
        }
        return -1;
    }

    /**
     * Reads 16 bytes from start; both finders guarantee they lie inside the array.
     */
    private static String toUuidString(byte[] bytes, int start) {
        final char[] hexDigits = "0123456789abcdef".toCharArray();
        StringBuilder sb = new StringBuilder(36);
        for (int i = 0; i < 16; i++) {
            // Dashes before bytes 4, 6, 8 and 10 split the 16 bytes into groups of 4, 2, 2, 2 and
            // 6, i.e. 8-4-4-4-12 hex digits.
            if (i == 4 || i == 6 || i == 8 || i == 10) {
                sb.append('-');
            }
            int v = bytes[start + i] & 0xFF;
            // High nibble first, then low nibble, e.g. 0xAB becomes "ab".
            sb.append(hexDigits[v >>> 4]).append(hexDigits[v & 0x0F]);
        }
        return sb.toString();
    }
}
