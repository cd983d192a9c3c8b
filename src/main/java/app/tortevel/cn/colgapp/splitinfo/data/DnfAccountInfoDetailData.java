/*
 * Holds the public fields of one account listing: title, summary, main image, creator, game,
 * region, jobs, price and id. ItemInfoData fills each instance through copyFromJson.
 */
package app.tortevel.cn.colgapp.splitinfo.data;

import app.tortevel.cn.colgapp.data.BaseData;

public class DnfAccountInfoDetailData extends BaseData{
    public String title;
    public String summary;
    public String image_main;
    public String creator;
    public String game;
    public String game_region;
    public String game_jobs;
    public int price;
    public int id;
}
