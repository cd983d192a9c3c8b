/*
 * One game-list row; copyFromJson fills each String field from the JSON member of the same name.
 */
package app.tortevel.cn.colgapp.data;

public class GameListData extends BaseData {
        public String game_id;
        public String name;
        public String icon_big_url;
        public String head_image_url;
        public String file_size;
        public String download_url;
        public String url;
}
