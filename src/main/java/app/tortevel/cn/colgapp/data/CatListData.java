/*
 * One forum category read from JSON by BaseData; the forums list is filled here from a JSON array
 * of ids, one string per element.
 */
package app.tortevel.cn.colgapp.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * 论坛分区：名称及所含版块的fid
 */
public class CatListData extends BaseData {

    public String fid;
    public String name;
    public ArrayList<String> forums = new ArrayList<String>();

    @Override
    protected void parseJsonArrayField(Field field, JsonElement jsonElement) {
        // Other array fields are ignored, and ids are appended to the existing list rather than
        // replacing it.
        if (field.getName().equals("forums")){
            JsonArray array = jsonElement.getAsJsonArray();
            for (int i=0;i<array.size();i++){
                forums.add(array.get(i).getAsString());
            }
        }
    }
}
