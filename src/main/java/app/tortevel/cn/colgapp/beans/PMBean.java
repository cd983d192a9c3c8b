/*
 * Holds private messages: a list of conversations and, for the conversation being viewed, message
 * pages keyed by page number. loadPMDetail parses a page, records the total count, page size and
 * page count from the response, reverses that page's messages, and stores them. Page 0 is filed
 * under the page count just computed, so it stands for the last page. getCurrentSize adds up the
 * messages held across all stored pages.
 */
package app.tortevel.cn.colgapp.beans;

import app.tortevel.cn.colgapp.data.PMData;
import app.tortevel.cn.colgapp.data.PMDetailData;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class PMBean {
    ArrayList<PMData> pmList;
    //message list of one person
    HashMap<Integer,ArrayList<PMDetailData>> pmDetailList;
    int detailTotalSize;
    int maxPage;
    int mgsPerPage;
    int currentSize;
    /**
     * Replaces the conversation list on every call; both "Variables" and its "list" array must
     * exist.
     */
    public void loadPMList(JsonObject jsonObject){
        pmList=new ArrayList<>();
        JsonArray pmListJson=jsonObject.getAsJsonObject("Variables").getAsJsonArray("list");
        for (JsonElement element:pmListJson){
            if(element.isJsonObject()){
                JsonObject obj=element.getAsJsonObject();
                PMData pmData=new PMData();
                pmData.copyFromJson(obj);
                pmList.add(pmData);
            }
        }
    }
    public void loadPMDetail(int page,JsonObject jsonObject){
        if(pmDetailList==null){
            pmDetailList=new HashMap<>();
        }
        ArrayList<PMDetailData> arrayList=parsePMDetailList(jsonObject);
        Collections.reverse(arrayList);
        // This step must follow parsePMDetailList, which sets maxPage. For example, count 45 and
        // perpage 20 give maxPage 3, so page 0 is stored under key 3 and replaces whatever was
        // loaded there.
        int key=page;
        if(page==0)
            key=maxPage;
        pmDetailList.put(key,arrayList);
    }
    public int getDetailTotalSize(){
        return detailTotalSize;
    }
    public int getCurrentSize(){
        // Recomputed from scratch on each call. pmDetailList exists only after loadPMDetail has
        // run, so calling this earlier throws NullPointerException.
        currentSize=0;
        Set<Map.Entry<Integer, ArrayList<PMDetailData>>> set =pmDetailList.entrySet();
        Iterator<Map.Entry<Integer, ArrayList<PMDetailData>>> it=set.iterator();
        while(it.hasNext()){
            Map.Entry<Integer, ArrayList<PMDetailData>> entry=it.next();
            currentSize=currentSize+entry.getValue().size();
        }
        return currentSize;
    }
    public int getMaxPage(){
        return  maxPage;
    }
    ArrayList<PMDetailData> parsePMDetailList(JsonObject jsonObject){
        ArrayList<PMDetailData> arrayList=new ArrayList<>();
        JsonObject basic=jsonObject.getAsJsonObject("Variables");
        detailTotalSize=basic.getAsJsonPrimitive("count").getAsInt();
        mgsPerPage=basic.getAsJsonPrimitive("perpage").getAsInt();
        // The integer result here is overwritten by the ceil below: 45/20 gives 2 here, then
        // ceil(2.25) gives 3. A perpage of 0 throws ArithmeticException on this line.
        maxPage=detailTotalSize/mgsPerPage;
        double allReplies= detailTotalSize;
        double mMaxPage=allReplies/mgsPerPage;
        maxPage=(int) Math.ceil(mMaxPage);
        JsonArray pmListJson=basic.getAsJsonArray("list");
        for (JsonElement element:pmListJson){
            if(element.isJsonObject()){
                JsonObject obj=element.getAsJsonObject();
                PMDetailData pmData=new PMDetailData();
                pmData.copyFromJson(obj);
                arrayList.add(pmData);
            }
        }
        return arrayList;
    }

    public ArrayList<PMData> getPmList() {
        return pmList;
    }

    public HashMap<Integer, ArrayList<PMDetailData>> getPmDetailList() {
        return pmDetailList;
    }

    public int getMgsPerPage() {
        return mgsPerPage;
    }
}
