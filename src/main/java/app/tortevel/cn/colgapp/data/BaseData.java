/*
 * Fills a subclass's own declared fields from a Gson JsonObject by matching each field name to a
 * member. Nested objects become new instances of the field's type, filled through
 * parseJsonObjectField; that type must extend BaseData and have an accessible no-argument
 * constructor. Arrays go to parseJsonArrayField, a no-op unless it is overridden, and primitives
 * are stored as int or String.
 */
package app.tortevel.cn.colgapp.data;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Field;

public class BaseData {

    public void copyFromJson(JsonObject jsonObject){
        // Only the runtime class's own fields are read, not inherited ones.
        Field[] fields = this.getClass().getDeclaredFields();
        for (Field field:fields){
            String fieldName = field.getName();
            JsonElement element = jsonObject.get(fieldName);
            // Absent members and JSON null leave the field at its current value.
            if(element!=null) {
                if (element.isJsonArray()) {//如果是JsonArray，交给子类处理
                    parseJsonArrayField(field, element.getAsJsonArray());
                }else if (element.isJsonObject()) {//如果是JsonObject，尝试解析成其他Bean
                    try {
                        Class<?> fieldClass = field.getType();
                        BaseData data = (BaseData)fieldClass.newInstance();
                        data.parseJsonObjectField(element.getAsJsonObject());
                        field.set(this,data);
                    } catch (InstantiationException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }else {//只考虑其他普通域
                    if (!element.isJsonNull()){
                        String jsonString = element.getAsString();
                        try {
                            if (element.isJsonPrimitive()){
                                JsonPrimitive jsonPrimitive = element.getAsJsonPrimitive();
                                // Numbers go in through getAsInt, so they need an int field: a
                                // fraction is truncated, and a String field makes set throw
                                // IllegalArgumentException, which is not caught.
                                if (jsonPrimitive.isNumber()){
                                    field.set(this,jsonPrimitive.getAsInt());
                                }else {
                                    field.set(this,jsonPrimitive.getAsString());
                                }
                            }else {
                                field.set(this,jsonString);
                            }
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

    }


    protected void parseJsonObjectField(JsonObject jsonObject){
        copyFromJson(jsonObject);
    }

    protected void parseJsonArrayField(Field field,JsonElement jsonElement){

    }

    /**
     * Builds an instance straight from a JSON string with Gson, bypassing copyFromJson.
     */
    public static BaseData objectFromData(String str,Class<? extends BaseData> clazz) {

        return new Gson().fromJson(str, clazz);
    }
}
