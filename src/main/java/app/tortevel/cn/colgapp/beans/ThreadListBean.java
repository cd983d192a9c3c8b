/*
 * Keeps a forum's thread list and forum info built from paged JSON responses. The first parse
 * keeps server order and counts pinned threads, meaning those with displayorder above zero, and
 * copies every pinned thread after the first MAX_FOLD_COUNT into a fold list. Later parses through
 * loadMoreThreads merge by tid and append only the new threads. foldTopThreadData and
 * unFoldTopThreadData remove and reinsert those extra pinned threads. The type map is rebuilt
 * whenever a response carries types as an object.
 */
package app.tortevel.cn.colgapp.beans;

import app.tortevel.cn.colgapp.data.ForumData;
import app.tortevel.cn.colgapp.data.ThreadListData;
import app.tortevel.cn.colgapp.util.JsonUtil;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ThreadListBean {
    public static final int MAX_FOLD_COUNT=2;
    ForumData forumData;
    ArrayList<ThreadListData> threadListDatas;
    HashMap<String,String> typeMap;
    ArrayList<ThreadListData> topThreadFoldedList;
    int topThreadCount;
    public ThreadListBean(JsonObject object) {
        threadListDatas = new ArrayList<>();
        parseData(object);
    }

    void parseData(JsonObject object) {
        // A null tmpMap marks the first load. An already filled list means a later page, which
        // takes the merge path.
        HashMap<String, ThreadListData> tmpMap = null;
        if (threadListDatas.size() > 0) {
            // A LinkedHashMap keeps the new threads in the order they appear in the response.
            tmpMap = new LinkedHashMap<>();
        }
        JsonObject variables = JsonUtil.getJsonObjectIfExists(object, "Variables");
        if (variables != null) {
            JsonArray forumThreads = variables.get("forum_threadlist").getAsJsonArray();
            JsonObject forumInfo = variables.get("forum").getAsJsonObject();
            JsonElement threadTypes = variables.get("threadtypes");
            // The forum info is replaced by each response, including later pages.
            forumData = new ForumData();
            forumData.copyFromJson(forumInfo);
            if (tmpMap == null) {
                topThreadFoldedList=new ArrayList<ThreadListData>();
                topThreadCount=0;
                for (int i = 0; i < forumThreads.size(); i++) {
                    ThreadListData data=new ThreadListData();
                    data.copyFromJson(forumThreads.get(i).getAsJsonObject());
                    // displayorder must be numeric text, because parseInt throws otherwise. With
                    // four pinned threads the count ends at 4, and only the third and fourth go
                    // into the fold list.
                    if(Integer.parseInt(data.displayorder)>0)
                    {
                    	topThreadCount++;
                    	if(topThreadCount>MAX_FOLD_COUNT) topThreadFoldedList.add(data);
                    }
                    threadListDatas.add(data);
                }
            } else {
                for(ThreadListData td : threadListDatas){
                    // Existing threads are put first, so a reloaded tid keeps its place in the map
                    // and is then dropped by the removal loop.
                    tmpMap.put(td.tid, td);
                }
                for (int i = 0; i < forumThreads.size(); i++) {
                    ThreadListData data=new ThreadListData();
                    data.copyFromJson(forumThreads.get(i).getAsJsonObject());
                    tmpMap.put(data.tid,data);
                }
                // keep only threads not already in the list
                for(int i = 0;i < threadListDatas.size();i++){
                    ThreadListData d1 = threadListDatas.get(i);
                    if(tmpMap.containsKey(d1.tid)){
                        tmpMap.remove(d1.tid);
                    }
                }
                // Only unseen tids remain. For example, with tids 1 and 2 held and a response of
                // 2, 3 and 4, threads 3 and 4 are appended.
                threadListDatas.addAll(tmpMap.values());
            }
            if(threadTypes != null) {
                // "threadtypes" must be an object that has a "types" key. When "types" is not an
                // object, the previous map is kept.
                JsonElement types = threadTypes.getAsJsonObject().get("types");
                if (types.isJsonObject()) {
                    typeMap = new HashMap<>();
                    for (Map.Entry<String, JsonElement> tag : types.getAsJsonObject().entrySet()) {
                        typeMap.put(tag.getKey(), tag.getValue().getAsString());
                    }
                }
            }
        }
    }
    public void foldTopThreadData()
    {
    	// Removal matches by equals on the stored objects, and the fold list is filled only on the
    	// first load. Folding twice does nothing more, because the threads are already gone.
    	for(int i =0;i<topThreadFoldedList.size();i++)
    	{
    		threadListDatas.remove(topThreadFoldedList.get(i));
    	}
    }
    public void unFoldTopThreadData()
    {
    	for(int i =0;i<topThreadFoldedList.size();i++)
    	{
    		// Reinserts at indexes 2, 3 and so on, right after the first MAX_FOLD_COUNT entries.
    		// Calling this without an earlier fold inserts duplicates.
    		threadListDatas.add(MAX_FOLD_COUNT+i,topThreadFoldedList.get(i));
    	}
    }
    public int getTopThreadCount()
    {
    	return topThreadCount;
    }
    public HashMap<String,String> getTypeMap(){
        return typeMap;
    }
    public ForumData getForumData(){
        return forumData;
    }
    /**
     * Takes the merge path of parseData once the list holds threads; the pinned count and fold
     * list are not updated.
     */
    public void loadMoreThreads(JsonObject jsonObject){
        parseData(jsonObject);
    }
    public ArrayList<ThreadListData> getThreadListDatas() {
        return threadListDatas;
    }
}
