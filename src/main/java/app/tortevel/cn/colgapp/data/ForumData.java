/*
 * Forum summary filled by copyFromJson. Its parseJsonArrayField override turns a sublist array
 * into SubForumData entries appended to sublist, and other arrays are ignored.
 */
package app.tortevel.cn.colgapp.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class ForumData extends BaseData {

    public String fid;
    public String name;
    public String threads;
    public String posts;
    public String todayposts;
    public String description;
    public String icon;
    /**
     * Initialised here because the override appends to it, so a second copyFromJson on the same
     * instance appends the sub-forums again.
     */
    public ArrayList<SubForumData> sublist = new ArrayList<SubForumData>();

    @Override
    protected void parseJsonArrayField(Field field, JsonElement jsonElement) {
        if (field.getName().equals("sublist")){
            JsonArray array = jsonElement.getAsJsonArray();
            for (int i=0;i<array.size();i++){
                JsonObject obj = array.get(i).getAsJsonObject();
                // SubForumData is an inner class, so each entry is tied to this ForumData
                // instance.
                SubForumData subForumData = new SubForumData();
                subForumData.copyFromJson(obj);
                sublist.add(subForumData);
            }
        }
    }

    public class SubForumData extends BaseData{
        public String fid;
        public String name;
        public String threads;
        public String posts;
        public String todayposts;
    }

}
