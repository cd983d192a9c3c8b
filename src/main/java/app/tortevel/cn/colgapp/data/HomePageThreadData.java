/*
 * Home-page thread entry that is parsed only through Gson, since it does not extend BaseData.
 */
package app.tortevel.cn.colgapp.data;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class HomePageThreadData {
    public String cover_url;
    public String thread_id;
    public String subject;
    public String authorid;
    public String author;
    public String replies;
    public String remark;
    public String create_time;
    public String dateline;
    /**
     * Parses one JSON object string.
     */
    public static HomePageThreadData objectFromData(String str) {

        return new Gson().fromJson(str, HomePageThreadData.class);
    }

    /**
     * Parses a JSON array string; the TypeToken subclass keeps the element type, so each item
     * becomes a HomePageThreadData.
     */
    public static List<HomePageThreadData> arrayHomePageThreadDataFromData(String str) {

        Type listType = new TypeToken<ArrayList<HomePageThreadData>>(){}.getType();

        return new Gson().fromJson(str, listType);
    }

}
