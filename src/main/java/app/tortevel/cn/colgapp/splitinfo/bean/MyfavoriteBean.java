/*
 * Holds the user's favourites as a list of FavoriteData, exposed through getFavorList.
 */
package app.tortevel.cn.colgapp.splitinfo.bean;

import app.tortevel.cn.colgapp.splitinfo.data.FavoriteData;

import com.google.gson.JsonObject;

import java.util.ArrayList;

public class MyfavoriteBean {
    ArrayList<FavoriteData> favorList;

    public void loadData(JsonObject js){
    }

    public ArrayList<FavoriteData> getFavorList() {
        return favorList;
    }
}
