/*
 * One home-page advertisement slot, its String fields filled by name.
 */
package app.tortevel.cn.colgapp.data;

public class HomePageAdData extends BaseData {
    public String image_url;
    public String title;
    public String sub_title;
    public String type;
    public String url;

}
