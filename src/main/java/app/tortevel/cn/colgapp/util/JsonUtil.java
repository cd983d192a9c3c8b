/*
 * Null-tolerant accessors over Gson JsonObjects, returning null or false instead of throwing when
 * a key is missing or its value has the wrong kind.
 */
package app.tortevel.cn.colgapp.util;

import android.support.annotation.NonNull;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

public class JsonUtil {

    /**
     * Returns null when the key is absent, holds JSON null, or holds a non-object such as an
     * array.
     */
    public static JsonObject getJsonObjectIfExists(@NonNull JsonObject obj,String key) {
        JsonElement ele = obj.get(key);
        if(ele==null || ele.isJsonNull() || !ele.isJsonObject()) return null;
        else return obj.get(key).getAsJsonObject();
    }

    /**
     * A key holding JSON null fails isJsonArray and yields null too.
     */
    public static JsonArray getJsonArrayIfExists(@NonNull JsonObject obj,String key) {
        if(obj.has(key)==false || !obj.get(key).isJsonArray())return null;
        else return obj.get(key).getAsJsonArray();
    }
    /**
     * Absent keys and JSON null give null; otherwise Gson's getAsString is used, so a number 5
     * comes back as "5".
     */
    public static String getStringIfExists(@NonNull JsonObject obj,String key) {
        if(obj.has(key)==false || obj.get(key).isJsonNull())return null;
        else return obj.get(key).getAsString();
    }

    /**
     * Gson's getAsBoolean parses a string primitive, so "true" gives true while 1 gives false; an
     * absent key and false return the same result.
     */
    public static boolean getBooleanIfExists(@NonNull JsonObject obj,String key) {
        if(obj.has(key)) {
            JsonElement tmp = obj.get(key);
            if(tmp.isJsonPrimitive()) {
                return tmp.getAsBoolean();
            }
        }
        return false;
    }

    public static JsonPrimitive getPrimitiveIfExists(@NonNull JsonObject obj,String key) {
        if(obj.has(key)) {
            JsonElement tmp = obj.get(key);
            if(tmp.isJsonPrimitive()) {
                return tmp.getAsJsonPrimitive();
            }
        }
        return null;
    }
}
