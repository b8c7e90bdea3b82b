/*
 * Gson serializer that turns a whole List<MacBean> into one JSON string. The list is first
 * serialized to JSON text through the context, then compressed by ZipUtils.compress, then
 * Base64-encoded.
 */
package cn.hw.ics.locsdk.adapter;

import android.util.Base64;

import cn.hw.ics.locsdk.beans.MacBean;
import cn.hw.ics.locsdk.util.ZipUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.List;

public class MacListTypeAdapter implements JsonSerializer<List<MacBean>> {
    @Override
    public JsonElement serialize(List<MacBean> src, Type typeOfSrc, JsonSerializationContext context) {
        String rst = context.serialize(src).toString();
        // NO_WRAP leaves out line breaks, so the encoded value stays one single-line string.
        return new JsonPrimitive(Base64.encodeToString(ZipUtils.compress(rst),Base64.NO_WRAP));
    }
}
