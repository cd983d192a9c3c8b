/*
 * Turns JSON responses into two lists, favourite forums and favourite threads, each created on its
 * first load and appended to on every later load. The two loaders expect different shapes: the
 * forum loader reads a "list" array at the top level, while the thread loader reads it under a
 * "Variables" object. Elements that are not JSON objects are skipped, so reloading the same
 * response adds its entries a second time.
 */
package app.tortevel.cn.colgapp.beans;

import app.tortevel.cn.colgapp.data.FavForumData;
import app.tortevel.cn.colgapp.data.FavThreadData;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;

public class FavBean {
    ArrayList<FavForumData> favForumDatas;
    ArrayList<FavThreadData> favThreadDatas;
    public FavBean(){}
    /**
     * Returns null until loadFavForumData has run at least once.
     */
    public ArrayList<FavForumData> getFavForumDatas() {
        return favForumDatas;
    }

    public ArrayList<FavThreadData> getFavThreadDatas() {
        return favThreadDatas;
    }

    public void loadFavForumData(JsonObject jsonObject){
        if(favForumDatas==null){
            favForumDatas=new ArrayList<>();
        }
        if(jsonObject.has("list")&&jsonObject.get("list").isJsonArray()){
            JsonArray array=jsonObject.getAsJsonArray("list");
            for (JsonElement element:array){
                if(element.isJsonObject()){
                    FavForumData favForumData=new FavForumData();
                    favForumData.copyFromJson(element.getAsJsonObject());
                    favForumDatas.add(favForumData);
                }
            }
        }
    }
    public void loadFavThreadData(JsonObject jsonObject){
        if(favThreadDatas==null){
            favThreadDatas=new ArrayList<>();
        }
        // Requires a "Variables" object; without one subObj is null and the has call throws
        // NullPointerException.
        JsonObject subObj=jsonObject.getAsJsonObject("Variables");
        if(subObj.has("list") && subObj.get("list").isJsonArray()){
            JsonArray array=subObj.getAsJsonArray("list");
            for (JsonElement element:array){
                if(element.isJsonObject()){
                    FavThreadData favThreadData=new FavThreadData();
                    favThreadData.copyFromJson(element.getAsJsonObject());
                    favThreadDatas.add(favThreadData);
                }
            }
        }
    }

}
