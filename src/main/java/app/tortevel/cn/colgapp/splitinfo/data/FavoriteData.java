/*
 * Holds three display strings for a favourited sale entry: zone, sell time and sell info.
 */
package app.tortevel.cn.colgapp.splitinfo.data;

import app.tortevel.cn.colgapp.data.BaseData;

public class FavoriteData extends BaseData {
    public String zone;
    public String sellTime;
    public String sellInfo;
}
