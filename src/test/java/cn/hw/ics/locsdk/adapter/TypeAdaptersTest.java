/*
 * Checks the Gson adapters the SDK uses for requests: doubles and floats go out as quoted, rounded
 * text whatever the default locale, and a MacBean list goes out compressed and Base64-encoded.
 */
package cn.hw.ics.locsdk.adapter;

import android.util.Base64;

import cn.hw.ics.locsdk.beans.MacBean;
import cn.hw.ics.locsdk.util.ZipUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TypeAdaptersTest {

    @Test
    public void numbersGoOutAsRoundedText() {
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Double.class, new DoubleTypeAdapter())
                .registerTypeAdapter(Float.class, new FloatTypeAdapter()).create();
        // 1.006 is written with two decimals, 1.01, as a JSON string rather than a number.
        assertEquals("\"1.01\"", gson.toJson(1.006d, Double.class));
        // The float keeps six decimals: 12.3456789 becomes 12.345679.
        assertEquals("\"12.345679\"", gson.toJson(12.3456789f, Float.class));
        // the same on a phone set to a language that writes a decimal comma
        Locale before = Locale.getDefault();
        // GERMANY writes a decimal comma by default, so a dot here shows the adapters fix their
        // own format.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals("\"1.01\"", gson.toJson(1.006d, Double.class));
            assertEquals("\"12.345679\"", gson.toJson(12.3456789f, Float.class));
        } finally {
            // The default locale is global to the JVM, so it is restored even when an assertion
            // fails.
            Locale.setDefault(before);
        }
    }

    @Test
    public void macListGoesOutZippedAndBase64() {
        List<MacBean> macs = new ArrayList<>();
        MacBean mac = new MacBean("aabbccddeeff", "-60");
        macs.add(mac);
        String plain = new Gson().toJson(macs);
        JsonElement out = new GsonBuilder()
                .registerTypeAdapter(new TypeToken<List<MacBean>>() {}.getType(), new MacListTypeAdapter())
                .create().toJsonTree(macs, new TypeToken<List<MacBean>>() {}.getType());
        // Base64 NO_WRAP decoding and then decompressing must give back exactly what plain Gson
        // writes for the same list.
        assertEquals(plain, ZipUtils.decompress(Base64.decode(out.getAsString(), Base64.NO_WRAP)));
    }
}
