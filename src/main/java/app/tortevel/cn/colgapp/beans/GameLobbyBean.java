/*
 * Parses a game list response into GameListData items. Each parseListData call replaces the list
 * first, so a failed or empty response leaves an empty list rather than the previous one.
 */
package app.tortevel.cn.colgapp.beans;

import app.tortevel.cn.colgapp.data.GameListData;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;

public class GameLobbyBean {
    ArrayList<GameListData> listData;

    public ArrayList<GameListData> getListData() {
        return listData;
    }

    public void parseListData(JsonObject jsonObject) {
        listData = new ArrayList<>();
        JsonElement jsonElement = jsonObject.get("REV");
        if (jsonElement != null && jsonElement.isJsonPrimitive()) {
            JsonPrimitive jsonPrimitive = jsonElement.getAsJsonPrimitive();
            // A string primitive counts as true only for the text "true", ignoring case; a number
            // such as 1 reads as false.
            boolean rev = jsonPrimitive.getAsBoolean();
            if (rev) {
                // When REV is true, "DATA" must be an array whose elements are all objects; they
                // are copied in order.
                JsonArray jsonArray=jsonObject.getAsJsonArray("DATA");
                for (int i=0;i<jsonArray.size();i++){
                    JsonElement gameElement=jsonArray.get(i);
                    JsonObject gameObject=gameElement.getAsJsonObject();
                    GameListData data=new GameListData();
                    data.copyFromJson(gameObject);
                    listData.add(data);
                }
            }
        }
    }
}
