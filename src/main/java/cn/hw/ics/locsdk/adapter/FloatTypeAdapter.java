/*
 * Gson serializer that writes each Float as a JSON string with six decimals, so 0.5f gives
 * "0.500000".
 */
package cn.hw.ics.locsdk.adapter;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Locale;

public class FloatTypeAdapter implements JsonSerializer<Float> {
    @Override
    public JsonElement serialize(Float src, Type typeOfSrc, JsonSerializationContext context) {
        // 保留6位小数，四舍五入
        return new JsonPrimitive(String.format(Locale.ROOT,"%.6f", src));
    }
}
