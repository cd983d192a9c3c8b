/*
 * Notification entry whose copyFromJson override looks up each annotated field under its
 * SerializedName value, so newX reads the member "new", which is a Java keyword. Nested objects
 * such as notevar become NotevarEntity instances, as in the base class. Every other non-array
 * value, numbers included, is stored as a String.
 */
package app.tortevel.cn.colgapp.data;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Field;

public class NoteData extends BaseData {
    public String id;
    public String uid;
    public String type;
    public String from_id;
    public String from_idtype;
    public String from_num;
    public NotevarEntity notevar;
    public String dateline;
    public String authorid;
    public String author;
    public String note;
    /**
     * Gson honours the same name when it parses this class.
     */
    @SerializedName("new")
    public String newX;

    /**
     * Actor and post details of a notification.
     */
    public static class NotevarEntity extends BaseData{
        public String actoruid;
        public String actorusername;
        public String pid;
        public String tid;
        public String subject;
    }


    @Override
    public void copyFromJson(JsonObject jsonObject) {
        Field[] fields = this.getClass().getDeclaredFields();
        for (Field field:fields){
            String fieldName = field.getName();
            SerializedName serializedName = field.getAnnotation(SerializedName.class);
            // Falls back to the field name, the base class's lookup, when the field has no
            // annotation.
            JsonElement element = jsonObject.get(serializedName != null ? serializedName.value() : fieldName);
            if(element!=null) {
                if (element.isJsonArray()) {
                    parseJsonArrayField(field, element.getAsJsonArray());
                }else if (element.isJsonObject()) {
                    try {
                        if (fieldName.equals("newX")){
                            String jsonString = element.getAsString();
                                field.set(this,jsonString);
                        }else {
                            Class<?> fieldClass = field.getType();
                            BaseData data = (BaseData)fieldClass.newInstance();
                            data.parseJsonObjectField(element.getAsJsonObject());
                            field.set(this,data);
                        }
                    } catch (InstantiationException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }else {//只考虑其他普通域
                    // Unlike the base version, JSON null is not skipped here, and calling
                    // getAsString on it throws UnsupportedOperationException; numbers are kept as
                    // text.
                    String jsonString = element.getAsString();
                    try {
                        field.set(this,jsonString);
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
