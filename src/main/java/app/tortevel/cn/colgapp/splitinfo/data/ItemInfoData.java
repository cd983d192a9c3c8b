/*
 * Wraps a JSON object of listings keyed "1" to "n", and builds one BaseData per entry at
 * construction. The type constant passed in picks the class created for each entry. getType and
 * getItems return what was stored.
 */
package app.tortevel.cn.colgapp.splitinfo.data;

import app.tortevel.cn.colgapp.data.BaseData;

import com.google.gson.JsonObject;

import java.util.ArrayList;

public class ItemInfoData extends BaseData {
    public static final int ITEM_TYPE_DNF_ACCOUNT = 0;
    public static final int ITEM_TYPE_DNF_ITEM = 1;

    int type;
    ArrayList<BaseData> items;

    public ItemInfoData(int type,JsonObject jsonData){
        this.type = type;
        // Parsing happens inside the constructor, so type has to be assigned first; the switch
        // below reads it.
        parseJsonObjectField(jsonData);
    }

    @Override
    protected void parseJsonObjectField(JsonObject objectValue) {
        int count = objectValue.entrySet().size();

        items = new ArrayList<>(count);
        // Keys start at 1, not 0. For example, {"1":{…},"2":{…}} gives a count of 2 and reads "1"
        // then "2", so items[0] comes from "1".
        for(int i=1;i <= count;i++){
            JsonObject obj = objectValue.getAsJsonObject(""+i);

            BaseData data = null;
            // Only the two ITEM_TYPE constants assign data. Any other type leaves it null, and the
            // copyFromJson call then throws.
            switch (type){
                case ITEM_TYPE_DNF_ACCOUNT:
                    data = new DnfAccountInfoDetailData();
                    break;
                case ITEM_TYPE_DNF_ITEM:
                    data = new DnfAccountInfoDetailData();
                    break;
            }
            data.copyFromJson(obj);

            items.add(data);
        }
    }

    public int getType(){
        return type;
    }

    public ArrayList<BaseData> getItems() {
        return items;
    }
}
