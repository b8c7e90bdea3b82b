/*
 * Gson serializer that writes each Double as a JSON string, not a number: 3.14159 becomes "3.14"
 * and 2.0 becomes "2.00".
 */
package cn.hw.ics.locsdk.adapter;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Locale;

public class DoubleTypeAdapter implements JsonSerializer<Double> {
    @Override
    public JsonElement serialize(Double src, Type typeOfSrc, JsonSerializationContext context) {
        // 保留2位小数，四舍五入
        String s = String.format(Locale.ROOT,"%.2f", src);
        return new JsonPrimitive(s);
    }
}
