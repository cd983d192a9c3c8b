/*
 * Checks the forum beans' paging and list rules by feeding them JSON built from compact
 * single-quoted fixture strings. The tests cover sticky-thread counting and folding,
 * duplicate-free appending of thread pages, post paging, private message page filing, reminder
 * fields and an empty home page.
 */
package app.tortevel.cn.colgapp.beans;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

import app.tortevel.cn.colgapp.data.ThreadListData;

import static org.junit.Assert.assertEquals;

/** The paging and list rules of the forum beans, on JSON shaped as the forum API sends it. */
public class BeansTest {

    static JsonObject json(String s) {
        // Single quotes become double quotes, so fixtures need no escaping but cannot contain an
        // apostrophe.
        return JsonParser.parseString(s.replace('\'', '"')).getAsJsonObject();
    }

    static String thread(String tid, String displayorder) {
        return "{'tid':'" + tid + "','subject':'t" + tid + "','displayorder':'" + displayorder + "'}";
    }

    static String threadList(String threads) {
        return "{'Variables':{'forum':{'fid':'2','name':'综合讨论区','threads':'45'},"
                + "'threadtypes':{'types':{'1':'攻略','2':'闲聊'}},'forum_threadlist':[" + threads + "]}}";
    }

    @Test
    public void threadListCountsStickyThreadsAndAddsOnlyNewThreadsOnTheNextPage() {
        ThreadListBean bean = new ThreadListBean(json(threadList(
                thread("10", "1") + "," + thread("11", "3") + "," + thread("12", "0"))));
        // displayorder 1 and 3 mark sticky threads and 0 does not, so the count is 2.
        assertEquals(2, bean.getTopThreadCount());
        assertEquals("攻略", bean.getTypeMap().get("1"));
        assertEquals("综合讨论区", bean.getForumData().name);

        // tid 12 is already held, so only 13 is appended: 3 + 1 = 4 threads.
        bean.loadMoreThreads(json(threadList(thread("12", "0") + "," + thread("13", "0"))));
        assertEquals(4, bean.getThreadListDatas().size());
        assertEquals("13", bean.getThreadListDatas().get(3).tid);
    }

    static String tids(ThreadListBean bean) {
        StringBuilder s = new StringBuilder();
        for (ThreadListData d : bean.getThreadListDatas()) s.append(d.tid).append(' ');
        return s.toString().trim();
    }

    @Test
    public void foldingHidesTheStickyThreadsPastTheFirstTwoAndUnfoldingPutsThemBack() {
        ThreadListBean bean = new ThreadListBean(json(threadList(thread("10", "3") + "," + thread("11", "2") + ","
                + thread("12", "1") + "," + thread("13", "0"))));
        bean.foldTopThreadData();
        // The sticky threads are 10, 11 and 12; folding keeps the first two, so 12 goes and the
        // normal 13 stays.
        assertEquals("10 11 13", tids(bean));
        bean.unFoldTopThreadData();
        assertEquals("10 11 12 13", tids(bean));
    }

    static String posts(String allreplies, int from, int count) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < count; i++) {
            s.append(i > 0 ? "," : "").append("{'pid':'").append(from + i).append("','message':'m")
                    .append(from + i).append("','number':'").append(from + i).append("'}");
        }
        return "{'Variables':{'thread':{'tid':'1','allreplies':'" + allreplies + "'},'app_video':{'on':'0'},"
                + "'postlist':[" + s + "],'commentcount':{'1':'1'},'comments':{'1':[{'id':'5','comment':'好'}]}}}";
    }

    @Test
    public void threadPagesHoldTenPostsAndAPageBeyondTheLastIsTheLast() {
        ViewThreadBean bean = new ViewThreadBean();
        bean.loadThreadAtPage(1, json(posts("24", 1, 10)));
        // At ten posts a page, 24 replies come to three pages.
        assertEquals(3, bean.getMaxPage());
        assertEquals("好", bean.getCommentDataHashMap().get("1").get(0).comment);

        bean.loadThreadAtPage(2, json(posts("24", 11, 10)));
        // Page 9 lies beyond the last page, 3, so its five posts count as the last page: 10 + 10 +
        // 5 = 25.
        bean.loadThreadAtPage(9, json(posts("24", 21, 5)));
        assertEquals(25, bean.getThreadTotalSize());
        // Position 20, counted from 0, is the first post of the third page, pid 21.
        assertEquals("21", bean.getPagePosition(20).get(0).pid);
    }

    @Test
    public void pmConversationFilesTheLatestPageUnderTheLastPageNumberOldestFirst() {
        PMBean bean = new PMBean();
        bean.loadPMDetail(0, json("{'Variables':{'count':'23','perpage':'10','list':["
                + "{'pmid':'23','message':'c'},{'pmid':'22','message':'b'}]}}"));
        // count 23 at perpage 10 gives three pages.
        assertEquals(3, bean.getMaxPage());
        // The latest page is filed under page 3 and reversed, so pmid 22 ('b') comes first.
        assertEquals("b", bean.getPmDetailList().get(3).get(0).message);
        assertEquals(2, bean.getCurrentSize());
    }

    @Test
    public void aReplyReminderKeepsItsUnreadFlagAndPost() {
        NoteBean bean = new NoteBean();
        bean.loadNoteData(json("{'Variables':{'list':[{'id':'9','new':'1','dateline':'1464753600',"
                + "'notevar':{'tid':'5001','pid':'7'}}]}}"));
        // The JSON key new is read into the field newX.
        assertEquals("1", bean.getNoteDatas().get(0).newX);
        assertEquals("5001", bean.getNoteDatas().get(0).notevar.tid);
    }

    @Test
    public void aHomePageWithoutAdsOrHotThreadsHasEmptyLists() {
        HomePageBean bean = new HomePageBean();
        bean.parseJson(json("{'kind':['专题','关键词','热点要闻'],'DATA':[]}"));
        // The kind array becomes the tab titles, and an empty DATA array leaves both the ad array
        // and the thread list empty.
        assertEquals("热点要闻", bean.tabels[2]);
        assertEquals(0, bean.adDatas.length);
        assertEquals(0, bean.threadList.size());
    }
}
