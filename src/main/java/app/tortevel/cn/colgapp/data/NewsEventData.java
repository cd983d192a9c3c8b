/*
 * Event listing entry; every field, including end_time and residual_days, is a String filled from
 * the same-named member.
 */
package app.tortevel.cn.colgapp.data;

public class NewsEventData extends BaseData {
    public String url;
    public String cover_image;
    public String title;
    public String short_title;
    public String awards;
    public String remark;
    public String create_time;
    public String end_time;
    public String residual_days;
    public String game_name;
}
