package cn.hw.ics.locsdk.util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

    @Test
    public void zipAndGzipRoundTrip() throws Exception {
        String text = "{\"wifilist\":[{\"m\":\"aabbccddeeff\",\"r\":-60}]}";
        assertEquals(text, ZipUtils.decompress(ZipUtils.compress(text)));
        assertEquals(text, new String(ZipUtils.gzipUncompress(ZipUtils.gzipCompress(text, "UTF-8")), "UTF-8"));
        assertNull(ZipUtils.gzipCompress("", "UTF-8"));
        // gzip bytes cut short give nothing, not what could be read of them
        byte[] gzipped = ZipUtils.gzipCompress(text, "UTF-8");
        assertNull(ZipUtils.gzipUncompress(Arrays.copyOf(gzipped, gzipped.length - 4)));
        assertNull(ZipUtils.compress(null));
        // Bytes that are no zip archive give no entry, so an empty text.
        assertEquals("", ZipUtils.decompress(new byte[]{1, 2, 3}));
    }

    @Test
    public void localMetresBecomeLongitudeAndLatitude() {
        ProjectionHelper helper = new ProjectionHelper();
        ProjectionHelper.Vector3d out = helper.createVector3d(0, 0, 0);
        helper.transformLocalToGeographics(out, helper.createVector3d(100, 0, 0), helper.createVector3d(0, 0, 0));
        assertEquals(100 / 111319.49, out.getX(), 1e-6);
        assertEquals(0, out.getY(), 1e-9);

        // 100 m north of 30°N, 120°E: an arc of 100 m on the sphere of radius 6378137 m.
        helper.transformLocalToGeographics(out, helper.createVector3d(0, 100, 0), helper.createVector3d(120, 30, 0));
        assertEquals(120, out.getX(), 1e-9);
        assertEquals(30 + Math.toDegrees(100 / 6378137.0), out.getY(), 1e-7);
    }

    private static Map<String, String> fix(double x, double y, double lon, double lat) {
        Map<String, String> m = new HashMap<>();
        m.put("x", String.valueOf(x));
        m.put("y", String.valueOf(y));
        m.put("longitude", String.valueOf(lon));
        m.put("latitude", String.valueOf(lat));
        return m;
    }

    @Test
    public void lonLatScalesComeFromTwoFixesElseTheFallback() {
        LonLatTest.clear();
        assertTrue(LonLatTest.getScaleIsOrNotNull());
        // Fallback: heading 0° for distance 1 moves longitude only.
        assertArrayEquals(new double[]{0, LonLatTest.lonScale}, LonLatTest.getLongLat(0, 0, 0, 1), 1e-15);

        LonLatTest.setHashMap(fix(10, 10, 120.0, 30.0));
        LonLatTest.setHashMap(fix(20, 30, 120.00002, 29.99996));
        assertArrayEquals(new double[]{-2e-5, 2e-5}, LonLatTest.getLongLat(10, 10, 0, 0), 1e-12);
        // only y moved: x's scale stays, though the longitude moved a little
        LonLatTest.setHashMap(fix(20, 40, 120.000021, 29.99994));
        assertArrayEquals(new double[]{-2e-5, 2e-5}, LonLatTest.getLongLat(10, 10, 0, 0), 1e-12);
        LonLatTest.clear();
    }

    @Test
    public void limitQueueKeepsTheNewest() {
        LimitQueue<Integer> q = new LimitQueue<>(2);
        q.offer(1);
        q.offer(2);
        q.offer(3);
        assertEquals(2, q.size());
        assertEquals(Integer.valueOf(2), q.get(0));
        assertEquals(Integer.valueOf(3), q.get(1));
    }

    @Test
    public void sha256IsHex() {
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", CryptoUtil.SHA256("abc"));
    }
}
