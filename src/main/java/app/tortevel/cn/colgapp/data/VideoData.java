/*
 * Plain holder for a video's id, type, cover image, links and title, filled through BaseData.
 */
package app.tortevel.cn.colgapp.data;

public class VideoData extends BaseData {
    public String vid;
    public String type;
    public String vandor;
    public String cover_image;
    public String raw_url;
    public String web_url;
    public String title;
}
