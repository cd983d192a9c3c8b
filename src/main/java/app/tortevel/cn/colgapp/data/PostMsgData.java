/*
 * One post of a thread, built from each postlist item in ViewThreadBean.loadThreadPage; the length
 * of message is read from page 1's first post.
 */
package app.tortevel.cn.colgapp.data;

public class PostMsgData extends BaseData {
    public String pid;
    public String tid;
    public String anonymous;
    public String attachment;
    public String dateline;
    public String dbdateline;
    public String status;
    public String username;
    public String adminid;
    public String memberstatus;
    public String number;
    public String first;
    public String author;
    public String authorid;
    public String groupid;
    public String message;
    public String authoravatar;

}
