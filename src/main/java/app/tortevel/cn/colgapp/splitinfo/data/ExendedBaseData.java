/*
 * Turns a JSON object whose keys are "0", "1", … into an ordered list of strings. The parsed list
 * can be read back as an ArrayList or copied into a String array.
 */
package app.tortevel.cn.colgapp.splitinfo.data;

import app.tortevel.cn.colgapp.data.BaseData;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;

public class ExendedBaseData extends BaseData {
    String dataKeyName;
    String numberKey;
    ArrayList<String> values;

    public ExendedBaseData(){

    }

    public ExendedBaseData(String dataKey, String numberKey){
        this.dataKeyName = dataKey;
        this.numberKey = numberKey;
    }

    /**
     * The list is sized by the object's entry count, and the keys are looked up by index, not by
     * iteration order. This keeps the result in numeric order even when the JSON lists its keys
     * out of order.
     */
    @Override
    protected void parseJsonObjectField(JsonObject objectValue) {
        try {
            int count = objectValue.entrySet().size();

            values = new ArrayList<>(count);

            // Reads the keys "0" through count-1, so {"1":"b","0":"a"} yields [a, b]. A missing
            // key or a non-primitive value throws, and the catch below stops the loop, leaving
            // values with only the strings read so far.
            for(int i=0;i < count;i++){
                JsonPrimitive obj = objectValue.getAsJsonPrimitive(""+i);
                values.add(obj.getAsString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ArrayList<String> getValues() {
        return values;
    }

    /**
     * Requires a prior parse, because values stays null until parseJsonObjectField runs.
     */
    public String[] getValuesAsStringArray() {
        String[] strs = new String[values.size()];
        return values.toArray(strs);
    }
}
