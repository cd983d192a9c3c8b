/*
 * Detail of one game; copyFromJson fills each String field from the same-named JSON member.
 */
package app.tortevel.cn.colgapp.data;

public class GameDetailData extends BaseData{
    public String id;
    public String icon_big_url;
    public String name;
    public String description;
    public String file_size;
    public String download_url;
    public String url;
}
