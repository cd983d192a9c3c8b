/*
 * Holds forum index data parsed from a JSON response: a map of forums keyed by fid and a list of
 * categories. getInstance builds a new object on every call and stores it in the static field, so
 * callers never share one instance or its data. updateBean creates both containers on first use
 * and then hands off to parseData, which reads the "forumlist" and "catlist" arrays under
 * "Variables".
 */
package app.tortevel.cn.colgapp.beans;

import app.tortevel.cn.colgapp.data.CatListData;
import app.tortevel.cn.colgapp.data.ForumData;
import app.tortevel.cn.colgapp.util.JsonUtil;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;

public class ForumInfoBean {
    private static ForumInfoBean forumInfoBean;
    HashMap<String, ForumData> forumDatas;
    ArrayList<CatListData> catlist;
    public static ForumInfoBean getInstance(){
        forumInfoBean=new ForumInfoBean();
        return forumInfoBean;
    }
    private ForumInfoBean(){
    }

    /**
     * Returns true only when "Variables" was found. A repeated call overwrites forums that have
     * the same fid but appends the categories again.
     */
    public  boolean updateBean(JsonObject object){
        if(forumDatas==null){
            forumDatas=new HashMap<>();
        }
        if(catlist==null){
            catlist=new ArrayList<>();
        }
       return parseData(object);
    }

    boolean parseData(JsonObject object){
        if(object!=null){
            JsonObject variables= JsonUtil.getJsonObjectIfExists(object,"Variables");
            if(variables!=null){
                // Once "Variables" exists, both arrays are required; a missing key makes get
                // return null and the chained call throw.
                JsonArray forumList=variables.get("forumlist").getAsJsonArray();
                for(int i=0;i<forumList.size();i++){
                    ForumData forumData=new ForumData();
                    forumData.copyFromJson(forumList.get(i).getAsJsonObject());
                    // A later forum with the same fid replaces the earlier entry in the map.
                    forumDatas.put(forumData.fid,forumData);
                }
                JsonArray catList=variables.get("catlist").getAsJsonArray();
                for(int i=0;i<catList.size();i++){
                   CatListData catData=new CatListData();
                   catData.copyFromJson(catList.get(i).getAsJsonObject());
                   catlist.add(catData);
                }
                return true;
            }
        }
        return false;
    }
    public HashMap<String,ForumData> getForumDatas(){
        return forumDatas;
    }
    public ArrayList<CatListData> getCatlist() {
        return catlist;
    }
}
