/*
 * Collects news comments page by page in a TreeMap keyed by page number, and keeps a separate list
 * of hot comments. loadPageData stores one page and recomputes the page count from the response
 * total at ten comments per page. getPagePosition maps a flat item position to a stored page by
 * the same ten-per-page rule, using the sorted keys. parseHotNewsData appends hot comments,
 * records the total count, and returns the server message on failure.
 */
package app.tortevel.cn.colgapp.beans;

import app.tortevel.cn.colgapp.data.NewsCommentData;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class NewsCommentBean {
    /**
     * Sorted keys keep the pages in page order for getPagePosition, even when they were loaded out
     * of order.
     */
    TreeMap<Integer, ArrayList<NewsCommentData>> newsCommentMap =new TreeMap<>();
    int maxPage;
    int commentTotalCount=0;
    ArrayList<NewsCommentData> newsHotCommentDatas;
    /**
     * Returns 0 on success and -1 when "REV" is false. Loading the same page number again replaces
     * that page; a missing "REV" throws.
     */
    public int loadPageData(int page, JsonObject jsonObject) {
        ArrayList<NewsCommentData> newsCommentDatas=new ArrayList<>();
        boolean success=jsonObject.get("REV").getAsBoolean();
        int rs=-1;
        if(success){
            JsonArray jsonArray=jsonObject.getAsJsonArray("DATA");
            for (int index=0;index<jsonArray.size();index++){
                NewsCommentData data=new NewsCommentData();
                data.copyFromJson(jsonArray.get(index).getAsJsonObject());
                newsCommentDatas.add(data);
            }
            newsCommentMap.put(page,newsCommentDatas);
            int count=jsonObject.get("COUNT").getAsInt();
            // The count is divided as a double so that ceil rounds a partial page up: 25 comments
            // gives 2.5, which becomes 3 pages, and 0 comments gives 0 pages.
            double mMaxPage=(double) count/10;
            maxPage=(int) Math.ceil(mMaxPage);
            rs=0;
        }
        return  rs ;
    }

    public int getMaxPage(){
        return maxPage;
    }
    public ArrayList<NewsCommentData> getPagePosition(int position){
        if (newsCommentMap != null) {
            Integer[] key=newsCommentMap.keySet().toArray(new Integer[newsCommentMap.size()]);
            // position/10 is an index into the loaded keys, not a page number. With pages 1, 2 and
            // 3 loaded, position 23 gives index 2 and so page 3. A position beyond the loaded
            // pages throws ArrayIndexOutOfBoundsException.
            int mKey=key[position/10];
            ArrayList<NewsCommentData>newsCommentDatas=newsCommentMap.get(mKey);
            if (newsCommentDatas != null) {
                return newsCommentDatas;
            }
        }
        System.out.println("pageMap or pageThreadData is null!");
        return null;
    }
    public  ArrayList<NewsCommentData> getPageCommentDatas(int page){
        return newsCommentMap.get(page);
    }
    /**
     * Totals the items held across all loaded pages, not the server's count.
     */
    public int getCommentsSize(){
        Set<Map.Entry<Integer, ArrayList<NewsCommentData>>> set =newsCommentMap.entrySet();

        int total=0;
        Iterator<Map.Entry<Integer, ArrayList<NewsCommentData>>> it=set.iterator();
        while(it.hasNext()){
            Map.Entry<Integer, ArrayList<NewsCommentData>> entry=it.next();
            int size=entry.getValue().size();
            total+=size;
        }
        return total;
    }
    /**
     * Returns null on success and the "MSG" text on failure. Hot comments are added to the
     * existing list on each call.
     */
    public String parseHotNewsData(JsonObject jsonObject){
        if(newsHotCommentDatas==null){
            newsHotCommentDatas=new ArrayList<>();
        }
        boolean success=jsonObject.get("REV").getAsBoolean();
        String msg=null;
        if(success){
           JsonArray jsonArray=jsonObject.getAsJsonArray("DATA");
           for (int i=0;i<jsonArray.size();i++){
               NewsCommentData data=new NewsCommentData();
               data.copyFromJson(jsonArray.get(i).getAsJsonObject());
               newsHotCommentDatas.add(data);
           }
           JsonPrimitive countJson=jsonObject.getAsJsonPrimitive("COUNT");
           // This total is kept apart from maxPage, which only loadPageData sets.
           commentTotalCount=countJson.getAsInt();
        }else{
          msg=jsonObject.get("MSG").getAsString();

        }
        return msg;
    }

    public int getCommentTotalCount() {
        return commentTotalCount;
    }

    public ArrayList<NewsCommentData> getNewsHotCommentDatas() {
        return newsHotCommentDatas;
    }
}
