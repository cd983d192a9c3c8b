/*
 * Builds request URLs for the forum and news servers from string templates, and holds a few shared
 * paging constants and the form hash. Most templates carry '#name' placeholders that the getters
 * fill with String.replace, usually turning '#fid' into 'fid=' plus the value so the template
 * keeps its '&' separators. The news list and news content templates already hold the key, so
 * their placeholder takes the bare value. Values are put in as given and are not URL-encoded,
 * except the comment text in getReplyNewsComment.
 */
package app.tortevel.cn.colgapp.util;

import android.net.Uri;

public class HttpJumper {
    /**
     * Concatenated into every forum API template while the class initialises, so changing it
     * changes the version parameter of all of them at once.
     */
    final static String version="4";
    final static String FROM_PID_TO_POSTNUM="http://bbs.colg.cn/api/mobile/index.php?mobile=no" +
            "&version="+version+"&module=findpost&#pid";
    /**
     * Sent as tpp in thread-list URLs, so a page of threads asks for 20 entries.
     */
    public static final int basicThreadsShownNum = 20;
    /**
     * Sent as ppp in thread-view URLs, so a page of posts asks for 10 entries.
     */
    public static final int basicPostsShownNum = 10;

    final static String HOMEPAGE_INDEX="http://www.colg.cn/api/index";
    final static String HOMEPAGE_VIEWR="http://www.colg.cn/api/appad";
    final static String HOMEPAGE_LABELS="http://www.colg.cn/apiv2/home";
    final static String EVENT_LIST_ADD="http://www.colg.cn/apiv2/activity";
    final static String GAME_LIST = "http://www.colg.cn/api/gamelist";
    final static String GAME_DETAIL = "http://www.colg.cn/api/gameinfo?#gid";
    final static String GAME_IMGS = "http://www.colg.cn/api/album?#gid";
    /**
     * The trailing '&' lets getNewsPraiseURL append the praise parameter directly.
     */
    final static String NewsPraiseURL="http://www.colg.cn/comment/praise?#cid&";
    final static String CommentURL = "http://www.colg.cn/comment/list?#aid&#page&count=10&need=all";
    final static String NewsHotCommentURL = "http://www.colg.cn/comment/list?#aid&page=1&count=5&order=hot";
    final static String replyNewsComment = "http://www.colg.cn/comment/add?#aid&#rid&#content";

    final static String FORUM_LIST_ADDR ="http://bbs.colg.cn/api/mobile/index.php?mobile=no" +
            "&version="+version+"&module=forumindexcustom";
    final static String THREAD_LIST_ADDR = "http://bbs.colg.cn/api/mobile/index.php?mobile=no" +
            "&version="+version+"&module=forumdisplay&submodule=checkpost&#fid&#page&#tpp&orderby=lastpost";
    final static String NEWS_LIST_ADDR = "http://www.colg.cn/api/newslist?pid=#pid&page=#page";
    final static String NEWS_CONTENT_ADDR = "http://www.colg.cn/api/detail?aid=#aid";
    final static String VIEW_THREAD_LIST = "http://bbs.colg.cn/api/mobile/index.php?mobile=no" +
            "&version="+version+"&module=viewthread&submodule=checkpost&#tid&#page&#ppp&orderby=lastpost";
    final static String PM_LIST_ADDR = "http://bbs.colg.cn/api/mobile/index.php?mobile=no" +
            "&version="+version+"&module=mypm&filter=privatepm";
    final static String PM_DETAIL_LIST_ADDR = "http://bbs.colg.cn/api/mobile/index." +
            "php?mobile=no&version="+version+"&module=mypm&subop=view&#touid&#page";
    final static String PM_POST_ADDR = "http://bbs.colg.cn/api/mobile/index.php?mobile=no" +
            "&version="+version+"&module=sendpm";
    final static String NEW_THREAD_ADDR = "http://bbs.colg.cn/api/mobile/index.php?mobile=no" +
            "&version="+version+"&module=newthread&#fid&topicsubmit=1";
    final static String REPLY_POST_ADDR = "http://bbs.colg.cn/api/mobile/index.php?mobile=no" +
            "&version="+version+"&module=sendreply&#tid&extra=&replysubmit=1";
    final static String FORM_HASH_ADDR = "http://bbs.colg.cn/api/mobile/index.php?mobile=no" +
            "&version="+version+"&module=credit";
    final static String REFRESH_PM_ADDR = "http://bbs.colg.cn/home.php?mod=spacecp&ac=pm&op=checknewpm&#rand";
    /**
     * Public and mutable, so it is shared by everything that reads it; it starts null and nothing
     * in this class assigns it.
     */
    public static String formhash = null;
    final static String ADD_FAV_THREAD_ADDR = "http://bbs.colg.cn/api/mobile/index." +
            "php?mobile=no&version="+version+"&module=favthread&#id&type=thread";
    final static String shareURL="http://bbs.colg.cn/thread-#tid-1-1.html?#utm_source" +
            "&utm_medium=app&utm_campaign=share";
    final static String MY_FAV_THREAD_ADDR = "http://bbs.colg.cn/api/mobile/index." +
            "php?mobile=no&version="+version+"&module=myfavthread";
    final static String NOTE_LIST_ADDR = "http://bbs.colg.cn/api/mobile/index." +
            "php?mobile=no&version="+version+"&module=mynotelist";
    final static String MY_FAV_FORUM_ADDR = "http://bbs.colg.cn/api/mobile/index." +
            "php?mobile=no&version="+version+"&module=myfavforum";

    public static String getHomepageViewr() {
        return HOMEPAGE_VIEWR;
    }

    public static String getMyFavForumAddr() {return MY_FAV_FORUM_ADDR;}

    public static String getMyFavThreadAddr() {return MY_FAV_THREAD_ADDR;}

    public static String getNoteListAddr() {return NOTE_LIST_ADDR;}

    public static String GET_FORUM_LIST_ADDR() {return FORUM_LIST_ADDR;}

    public static String getGameList() {return GAME_LIST;}

    public static String getGameImgs(String gid) {
        return GAME_IMGS.replace("#gid","gid="+gid);
    }

    public static String getHomepageIndex() {return HOMEPAGE_INDEX;}
    public static String getHomepageLabels() {return HOMEPAGE_LABELS;}
    public static String getEventListAdd() {return EVENT_LIST_ADD;}

    public static String getShareURL(String tid,String utmSource) {
        return shareURL.replace("#tid",tid).replace("#utm_source","utm_source="+utmSource);
    }

    public static String getGameDetail(String gid) {
        return GAME_DETAIL.replace("#gid","gid="+gid);
    }

    /**
     * cid "7" with isPraise true gives "...comment/praise?cid=7&praise=1"; false gives praise=-1.
     */
    public static String getNewsPraiseURL(String cid,boolean isPraise) {
        String url=NewsPraiseURL.replace("#cid","cid="+cid);
        if(isPraise) url+="praise=1";
        else url+="praise=-1";
        return url;
    }
    /**
     * Returns the part after the detail prefix, so ".../index/detail/123" gives "123"; any other
     * URL gives null, and a null url throws from startsWith.
     */
    public static String isNewsApiURL(String url) {
        if(url.startsWith("http://www.colg.cn/index/detail/")) {
            return url.substring("http://www.colg.cn/index/detail/".length());
        }else return null;
    }
    /**
     * Only the comment text is passed through Uri.encode, so spaces and other reserved characters
     * in it reach the server escaped.
     */
    public static String getReplyNewsComment(String aid,String rid,String quickComment) {
        return replyNewsComment.replace("#aid","aid="+aid)
                .replace("#rid","rid="+rid).replace("#content","content="+Uri.encode(quickComment));
    }

    public static String getNewsHotCommentURL(String aid) {
        return NewsHotCommentURL.replace("#aid","aid="+aid);
    }
    public static String getCommontURL(String aid,String page) {
        return CommentURL.replace("#aid","aid="+aid).replace("#page","page="+page);
    }

    /**
     * The rand value is whole seconds since the epoch, so it changes at most once a second.
     */
    public static String getRefreshPmAddr() {
        return REFRESH_PM_ADDR.replace("#rand","rand="+System.currentTimeMillis()/1000);
    }

    public static String getFromPidToPostnum(String pid) {
        return FROM_PID_TO_POSTNUM.replace("#pid","pid="+pid);
    }

    public static String getAddFavThreadAddr(String tid) {
        return ADD_FAV_THREAD_ADDR.replace("#id","id="+tid);
    }

    /**
     * fid "12" and page "3" give "...&fid=12&page=3&tpp=20&orderby=lastpost".
     */
    public static String GET_THREAD_LIST_PAGE_URL(String fid,String page){
        return THREAD_LIST_ADDR.replace("#fid","fid="+fid)
                .replace("#page","page="+page).replace("#tpp","tpp="+basicThreadsShownNum);
    }

    /**
     * The template already holds "pid=" and "page=", so only the raw values go in: pid "5" and
     * page 2 give "newslist?pid=5&page=2".
     */
    public static String GET_NEWS_LIST_PAGE_URL(String pid,int page) {
        return NEWS_LIST_ADDR.replace("#page",String.valueOf(page)).replace("#pid",pid);
    }

    public static String GET_NEWS_CONTENT_URL(String aid) {
        return NEWS_CONTENT_ADDR.replace("#aid",aid);
    }

    public static String GET_VIEW_THREAD_LIST_URL(String tid,String page) {
        return VIEW_THREAD_LIST.replace("#tid","tid="+tid)
                .replace("#page","page="+page).replace("#ppp","ppp="+basicPostsShownNum);
    }

    public static String getPM_POST_ADDR() {
        return PM_POST_ADDR;
    }

    public static String GET_POST_FORMHASH() {return FORM_HASH_ADDR;}

    public static String POST_NEW_THREAD(String fid) {
        return NEW_THREAD_ADDR.replace("#fid","fid="+fid);
    }

    public static String GET_REPLY_POST_ADDR(String tid) {
        return REPLY_POST_ADDR.replace("#tid","tid="+tid);
    }

    /**
     * Appends repquote after the finished reply URL, so it ends "...&replysubmit=1&repquote=" plus
     * repid.
     */
    public static String GET_REPLY_QUOTE_ADDR(String tid,String repid) {
        return REPLY_POST_ADDR.replace("#tid","tid="+tid)
                +"&repquote="+repid;
    }

    public static String getPmDetailListAddr(String touid,int page) {
        return PM_DETAIL_LIST_ADDR.replace("#touid","touid="+touid)
                .replace("#page","page="+page);
    }

    public static String getPmListAddr() {
        return PM_LIST_ADDR;
    }
}
