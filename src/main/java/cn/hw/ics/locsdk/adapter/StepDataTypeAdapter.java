/*
 * Gson serializer that emits a List<SpectrumBeanWq> as one JSON string. The list is serialized to
 * JSON text via the context, compressed by ZipUtils.compress, then Base64-encoded.
 */
package cn.hw.ics.locsdk.adapter;

import android.util.Base64;

import cn.hw.ics.locsdk.beans.SpectrumBeanWq;
import cn.hw.ics.locsdk.util.ZipUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.List;

public class StepDataTypeAdapter implements JsonSerializer<List<SpectrumBeanWq>> {
    @Override
    public JsonElement serialize(List<SpectrumBeanWq> src, Type typeOfSrc, JsonSerializationContext context) {
        String rst = context.serialize(src).toString();
        // NO_WRAP stops Base64 from inserting line breaks into the resulting string value.
        return new JsonPrimitive(Base64.encodeToString(ZipUtils.compress(rst),Base64.NO_WRAP));
    }
}
