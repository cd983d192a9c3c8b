/*
 * One news list row; comment_nums is an int and needs a JSON number.
 */
package app.tortevel.cn.colgapp.data;

public class NewsListItemData extends BaseData{

    public String article_id;
    public String title;
    public int comment_nums;
    public String date;
    public String image;
    public String create_time;
}
