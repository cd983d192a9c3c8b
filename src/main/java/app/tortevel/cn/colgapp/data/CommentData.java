/*
 * One comment on a thread post; copyFromJson fills each String field from the JSON member of the
 * same name.
 */
package app.tortevel.cn.colgapp.data;

public class CommentData extends BaseData {

    public String id;
    public String tid;
    public String pid;
    public String author;
    public String authorid;
    public String dateline;
    public String comment;
    public String avatar;

}
