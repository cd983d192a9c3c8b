/*
 * One favourite-thread entry with the same fields as FavForumData plus todayposts and
 * yesterdayposts; every field is a String, so copyFromJson needs JSON string values.
 */
package app.tortevel.cn.colgapp.data;

public class FavThreadData extends BaseData {

    public String favid;
    public String idtype;
    public String id;
    public String title;
    public String description;
    public String icon;
    public String posts;
    public String threads;
    public String todayposts;
    public String yesterdayposts;
    public String uid;
    public String author;
    public String dateline;
    public String url;
    public String spaceuid;


}
