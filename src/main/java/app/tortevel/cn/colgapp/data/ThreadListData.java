/*
 * One thread-list row, filled by copyFromJson.
 */
package app.tortevel.cn.colgapp.data;

public class ThreadListData extends BaseData {
    private static final int TOPTHREADORDER = 0;
    public String tid;
    public String typeid;
    public String author;
    public String subject;
    public String dateline;
    public String lastpost;
    public String replies;
    public String displayorder;
    public String digest;
    public String message;
    //判断是否顶贴
    public boolean isTopThread() {
        // Counts as pinned when displayorder is above 0; a null or non-numeric displayorder makes
        // parseInt throw NumberFormatException.
        return Integer.parseInt(displayorder) > TOPTHREADORDER;
    }
}
