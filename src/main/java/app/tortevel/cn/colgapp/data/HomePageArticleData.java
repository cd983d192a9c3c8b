/*
 * Home-page article entry, filled by copyFromJson or by Gson; article_id and type are ints.
 */
package app.tortevel.cn.colgapp.data;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class HomePageArticleData extends BaseData{
    public int article_id;
    public int type;
    public String title;
    public String image_url;
    public String create_time;
    public String color;
    public String comment_nums;
    public String remark;
    public String url;

    /**
     * The anonymous TypeToken keeps the ArrayList element type at runtime, so Gson builds
     * HomePageArticleData items instead of maps.
     */
    public static List<HomePageArticleData> arrayHomePageArticleDataFromData(String str) {

        Type listType = new TypeToken<ArrayList<HomePageArticleData>>() {
        }.getType();

        return new Gson().fromJson(str, listType);
    }
}
