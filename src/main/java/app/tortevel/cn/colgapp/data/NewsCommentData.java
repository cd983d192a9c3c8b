/*
 * One news comment; under copyFromJson the int fields need JSON numbers and the String fields need
 * JSON strings.
 */
package app.tortevel.cn.colgapp.data;

public class NewsCommentData extends BaseData {
    public String id;
    public int uid;
    public String username;
    public String headimage;
    public String content;
    public int praise;
    public int oppose;
    public String create_time;
    public int reply_uid;
    public String reply_username;
    public String reply_content;
    public String reply_create_time;

}
