/*
 * Holds the parsed state of one forum thread, loaded page by page from JSON responses.
 * loadThreadAtPage parses a page with loadThreadPage, which also refreshes the thread header,
 * videos, counts and comments. It then files the page's posts under its page number in pageMap and
 * calls sortPage. sortPage rebuilds cachePageMap as the consecutive run of pages around the
 * current one, and the cache readers use that run.
 */
package app.tortevel.cn.colgapp.beans;

import app.tortevel.cn.colgapp.data.CommentData;
import app.tortevel.cn.colgapp.data.PostMsgData;
import app.tortevel.cn.colgapp.data.ThreadData;
import app.tortevel.cn.colgapp.data.VideoData;
import app.tortevel.cn.colgapp.util.HttpJumper;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class ViewThreadBean {

    /**
     * Ceiling of maxPostNum over the per-page count, recomputed on every parsed page.
     */
    int maxPage;//最大页面
    int maxPostNum;//帖子最大楼层数
    int firstPostLength;//首楼内容长度

    //当前页面
    int pageCursor;

    /**
     * Replaced only when a response has app_video.on equal to "1"; otherwise it keeps an earlier
     * page's list or stays null.
     */
    ArrayList<VideoData> videoDatas;

    ArrayList<PostMsgData> msgDatas =new ArrayList<PostMsgData>();

    ThreadData threadData;

    /**
     * Every loaded page, keyed by page number; ascending TreeMap order lets sortPage and
     * getPagePosition index pages by position.
     */
    TreeMap<Integer,ArrayList<PostMsgData> > pageMap;

    //已缓存页面
    TreeMap<Integer,ArrayList<PostMsgData> > cachePageMap;

    /**
     * Keyed by the members of commentcount; lists accumulate across pages, and a repeated key
     * takes the newer list.
     */
    HashMap<String,ArrayList<CommentData>> commentDataHashMap;

    public HashMap<String, ArrayList<CommentData>> getCommentDataHashMap() {
        return commentDataHashMap;
    }



    public ThreadData getThreadData() {
        return threadData;
    }



    /**
     * Counts posts in the cached run only, not every loaded page, so sortPage must have run first.
     */
    public int getThreadTotalSize() {
        int totalSize = 0;
        Set<Map.Entry<Integer,ArrayList<PostMsgData>>> set = cachePageMap.entrySet();
        Iterator<Map.Entry<Integer,ArrayList<PostMsgData>>> it = set.iterator();
        while (it.hasNext()) {
            Map.Entry<Integer,ArrayList<PostMsgData>> t = it.next();
            int size = t.getValue().size();
            totalSize += size;
        }
        return totalSize;
    }

    /**
     * Position of currentPage among the cached keys, or 0 when it is absent, the same value as for
     * the first key; with cached pages 3, 4 and 5, page 5 gives 2.
     */
    public int getPageIndex(int currentPage) {
        int result  = 0;
        Integer[] keys = cachePageMap.keySet().toArray(new Integer[cachePageMap.size()]);
        for (int i = 0; i < keys.length; i++) {
            if(keys[i] == currentPage){
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * 根据楼层位置（每页10楼）按顺序获取相应页的帖子列表
     */
    public ArrayList<PostMsgData> getPagePosition(int location) {
        // Picks a cached page by its order from the post position; with 10 posts per page and
        // cached pages 3, 4 and 5, location 12 gives index 1 and so page 4. A location past the
        // cached run throws ArrayIndexOutOfBoundsException rather than returning null.
        if(cachePageMap !=null){
            Integer[] key = cachePageMap.keySet().toArray(new Integer[cachePageMap.size()]);
            int mKey = key[location/HttpJumper.basicPostsShownNum];
            ArrayList<PostMsgData> list =cachePageMap.get(mKey);
            if(list!= null){
                return list;
            }
        }
        System.out.println("pageMap or pageThreadData is null!");
        return null;
    }

    /*
    增化缓存采用的是左右合并算法，即按游标分左右分别尝试合并进cacheMap
     */
    public void sortPage() {
        // Starts empty on each call, so pages outside the current run drop from the cache but stay
        // in pageMap.
        cachePageMap = new TreeMap<Integer,ArrayList<PostMsgData> >();
        int k = 0;
        int cursor = 0;
        if(pageMap!=null){
            Integer[] keys = pageMap.keySet().toArray(new Integer[pageMap.size()]);
            for (int i = 0; i < keys.length; i++) {
                if (pageCursor == keys[i]) {
                    cursor = i;
                    k = keys[cursor];
                    cachePageMap.put(k, pageMap.get(k));
                    break;
                }
            }
            //游标起始位置，左右合并都从这里开始
            int start = cursor;

            //右边合并
            for (int i = cursor + 1; cursor < keys.length - 1 && i < keys.length; i++) {
                // Adds following keys while each is exactly one above the last one added, stopping
                // at the first gap: with keys 1, 2, 3, 5 and the cursor on 2, page 3 joins and
                // page 5 does not.
                if (keys[i] - keys[cursor] == 1) {
                    k = keys[i];
                    cachePageMap.put(k, pageMap.get(k));
                    cursor++;
                } else {
                    break;
                }
            }
            //左边合并
            cursor = start;
            for (int i = cursor - 1; cursor >= 0 && i >= 0; i--) {
                // Mirror of the right walk; in the same example page 1 joins, giving a cache of 1,
                // 2 and 3.
                if (keys[cursor] - keys[i] == 1) {
                    k = keys[i];
                    cachePageMap.put(k, pageMap.get(k));
                    cursor--;
                } else {
                    break;
                }
            }
            Iterator<Integer> i = cachePageMap.keySet().iterator();
            while (i.hasNext()) {
                System.out.println(cachePageMap.get(i.next()));
            }
        }
    }

    /**
     * 根据楼层位置（每页10楼）按顺序获取相应页的帖子列表
     */
    public ArrayList<PostMsgData> getPagePosition(int page,int location) {
        // Same position-to-page mapping as above but over every loaded page in pageMap, so when
        // loaded pages have gaps the index counts loaded pages, not page numbers.
        if(pageMap!=null){
            Integer[] key = pageMap.keySet().toArray(new Integer[pageMap.size()]);
            int mKey = key[location/HttpJumper.basicPostsShownNum];
            ArrayList<PostMsgData> list =pageMap.get(mKey);
            if(list!= null){
                return list;
            }
        }
        System.out.println("pageMap or pageThreadData is null!");
        return null;
    }

    /**
     * 插入指定页段内容
     */
    public void loadThreadAtPage(int position,JsonObject jsonObject) {
        ArrayList<PostMsgData> arrayList = loadThreadPage(jsonObject);
        if(pageMap ==null)pageMap = new TreeMap<Integer,ArrayList<PostMsgData> >();

        // Parsing ran first, so this maxPage comes from this response; a request for page 7 when
        // maxPage is 5 is stored as page 5.
        if(position>maxPage){
            position = maxPage;
        }
        pageCursor = position;//当前请求页面
        pageMap.put(position, arrayList);
        // Only page 1 carries the opening post; an empty post list there makes get(0) throw.
        if (position == 1) {
            firstPostLength = pageMap.get(1).get(0).message.length();//只有第一页才能获取到首楼
        }
        sortPage();
    }

    public int getMaxPage() {
        return maxPage;
    }

    public int getMaxPostNum() {
        return maxPostNum;
    }

    public ArrayList<VideoData> getVideoDatas() {
        return videoDatas;
    }

    /**
     * Returns the postlist as PostMsgData and, as side effects, replaces threadData, the post and
     * page counts and, when video is on, videoDatas, then merges comments. Missing Variables,
     * thread, app_video or postlist members make the get chain throw.
     */
    ArrayList<PostMsgData> loadThreadPage(JsonObject mjsonObject) {
        ArrayList<PostMsgData> msgDatas = new ArrayList<PostMsgData>();
        JsonObject variables = mjsonObject.get("Variables").getAsJsonObject();

        JsonObject thread = variables.get("thread").getAsJsonObject();
        JsonObject video = variables.get("app_video").getAsJsonObject();
        if (video.get("on").getAsString().equals("1")) {
            JsonArray videoArray = video.get("v").getAsJsonArray();
            videoDatas = new ArrayList<VideoData>();
            for (int i = 0; i < videoArray.size(); i++) {
                VideoData videoData = new VideoData();
                videoData.copyFromJson(videoArray.get(i).getAsJsonObject());
                videoDatas.add(videoData);
            }
        }
        threadData = new ThreadData();
        threadData.copyFromJson(thread);
        maxPostNum =Integer.parseInt(threadData.allreplies)+1;
        // Double division lets the ceiling count a partial last page: 23 posts at 10 per page give
        // 2.3, so 3 pages.
        double mMaxPage = (double)maxPostNum/HttpJumper.basicPostsShownNum;
        maxPage =  (int)Math.ceil(mMaxPage);
        JsonArray posts = variables.get("postlist").getAsJsonArray();
        for (int i = 0; i < posts.size(); i++) {
            PostMsgData postMsgData = new PostMsgData();
            postMsgData.copyFromJson(posts.get(i).getAsJsonObject());
            msgDatas.add(postMsgData);
        }
        putCommentInTheMap(variables);
        return msgDatas;
    }

    /**
     * For each key of commentcount, loads the same-named array of Variables.comments as
     * CommentData, replacing any earlier list for that key. Nothing happens when commentcount is
     * not an object, and a key without an array in comments throws.
     */
    void putCommentInTheMap(JsonObject variables) {
        if (variables.get("commentcount").isJsonObject()) {
            JsonObject commentCount = variables.getAsJsonObject("commentcount");
            if (!commentCount.isJsonNull()) {
                if (commentDataHashMap == null) {
                    commentDataHashMap = new HashMap<String, ArrayList<CommentData>>();
                }
                Set<Map.Entry<String, JsonElement>> sets = commentCount.entrySet();
                for (Map.Entry<String, JsonElement> set :
                        sets) {
                    String keyName = set.getKey();
                    JsonObject comments = variables.getAsJsonObject("comments");
                    JsonArray array = comments.getAsJsonArray(keyName);
                    ArrayList<CommentData> arrayList = new ArrayList<>();
                    for (JsonElement element :
                            array) {
                        JsonObject obj = element.getAsJsonObject();
                        CommentData commentData = new CommentData();
                        commentData.copyFromJson(obj);
                        arrayList.add(commentData);
                    }
                    commentDataHashMap.put(keyName, arrayList);
                }
            }
        }
    }


}
