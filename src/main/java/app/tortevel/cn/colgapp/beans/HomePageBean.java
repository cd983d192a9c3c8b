/*
 * Fills the home page fields from one JSON object: tab titles from "kind", an advert array plus
 * two single adverts, groups of articles from "DATA", and a thread list. Everything is gated on
 * "kind": when that array is missing, no field is touched and earlier values stay. Adverts are
 * deserialised with BaseData.objectFromData from their JSON text, while articles and threads go
 * through static list factories on their data classes.
 */
package app.tortevel.cn.colgapp.beans;

import app.tortevel.cn.colgapp.data.BaseData;
import app.tortevel.cn.colgapp.data.HomeLabelData;
import app.tortevel.cn.colgapp.data.HomePageAdData;
import app.tortevel.cn.colgapp.data.HomePageArticleData;
import app.tortevel.cn.colgapp.data.HomePageThreadData;
import app.tortevel.cn.colgapp.util.JsonUtil;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

public class HomePageBean {
   public HomeLabelData homeLabelData;
   public String[] tabels;
   public HomePageAdData adData1;
   public HomePageAdData adData2;
   public HomePageAdData[] adDatas;
   public ArrayList<HomePageThreadData> threadList;
   public ArrayList<HomePageArticleData>[] homePageArticleDatas;

    public void  parseJson( JsonObject jsonObject) {
        JsonArray kind = JsonUtil.getJsonArrayIfExists(jsonObject, "kind");
        if (kind != null) {
            // One tab title per "kind" element; each element must be a primitive that can be read
            // as a string.
            tabels=new String[kind.size()];
            for(int i=0;i<tabels.length;i++){
                tabels[i]=kind.get(i).getAsString();
            }

            JsonArray adArray = JsonUtil.getJsonArrayIfExists(jsonObject, "ad");
            // A missing "ad" array gives a zero-length array, not null, so the loop runs zero
            // times.
            adDatas=new HomePageAdData[adArray == null ? 0 : adArray.size()];
            for(int i=0;i<adDatas.length;i++){
                adDatas[i]= (HomePageAdData) BaseData.objectFromData(adArray.get(i).getAsJsonObject().toString(),HomePageAdData.class);
            }
            JsonObject  ad1Json=JsonUtil.getJsonObjectIfExists(jsonObject,"ad1");
            if(ad1Json!=null){
                adData1= (HomePageAdData) BaseData.objectFromData(ad1Json.toString(),HomePageAdData.class);
            }
            JsonObject  ad2Json=JsonUtil.getJsonObjectIfExists(jsonObject,"ad2");
            if(ad2Json!=null){
                adData2= (HomePageAdData) BaseData.objectFromData(ad2Json.toString(),HomePageAdData.class);
            }
            JsonArray  dataArray=JsonUtil.getJsonArrayIfExists(jsonObject,"DATA");
            if(dataArray!=null) {
                // One article list per inner array of "DATA". For example, [[a,b],[c]] gives two
                // lists holding two items and one item. Every element of "DATA" must itself be an
                // array.
                homePageArticleDatas = new ArrayList[dataArray.size()];
                for (int i = 0; i < dataArray.size(); i++) {
                    JsonArray event = dataArray.get(i).getAsJsonArray();
                    homePageArticleDatas[i] = (ArrayList<HomePageArticleData>) HomePageArticleData.arrayHomePageArticleDataFromData(event.toString());
                }
            }
           JsonArray threads=JsonUtil.getJsonArrayIfExists(jsonObject,"threads");
            // A missing "threads" array gives an empty list rather than null. Otherwise the cast
            // requires the factory to return an ArrayList.
            threadList= threads == null ? new ArrayList<HomePageThreadData>() : (ArrayList<HomePageThreadData>) HomePageThreadData.arrayHomePageThreadDataFromData(threads.toString());
        }

    }
}
