/*
 * Article body and metadata; when author_info is a JSON object, copyFromJson creates and fills it
 * as an AuthorInfo.
 */
package app.tortevel.cn.colgapp.data;

public class NewsContentData extends BaseData {
    public String article_id;
    public String title;
    public String remark;
    public String image;
    public String content;
    public String create_time;
    public String url;
    public String tags;
    public AuthorInfo author_info;
    /**
     * Author profile attached to an article; the counters are kept as Strings.
     */
    public static class AuthorInfo extends BaseData{
        public String uid;
        public String username;
        public String groupid;
        public String grouptitle;
        public String credits;
        public String posts;
        public String threads;
        public String headimage;
    }
}
