/*
 * One home-page viewer item, with its image, titles and link held as Strings.
 */
package app.tortevel.cn.colgapp.data;

public class HomePageViewerData extends BaseData {

    public String image_url;
    public String title;
    public String sub_title;
    public String url;

}
