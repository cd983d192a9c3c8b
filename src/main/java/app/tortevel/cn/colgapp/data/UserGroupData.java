/*
 * Keeps a map from user-group id to group title in a static map shared by every instance.
 * sendReqToServer requests the group list through ColgNetwork and passes the JSON from its
 * callback to loadDataFromJsonObject, which rebuilds the map. getUserGroupMap returns null until
 * that has run once with a non-null object.
 */
package app.tortevel.cn.colgapp.data;

import app.tortevel.cn.colgapp.util.ColgNetwork;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class UserGroupData  {
    static HashMap<String,String> userGroupMap;
    public void sendReqToServer() {

        String url = "http://bbs.colg.cn/api/mobile/index.php?mobile=no&version=4&module=usergroups";
        ColgNetwork.loadGetReqestToJsonString(url, new ColgNetwork.NetworkCallback() {
            @Override
            public void onHttpStringRecieve(JsonObject jsonObject) {
                loadDataFromJsonObject(jsonObject);
            }
        });



    }

    public void loadDataFromJsonObject(JsonObject jsonObject) {
            if(jsonObject != null){
                if (userGroupMap == null) {
                    userGroupMap = new HashMap<String, String>();
                }
                // Cleared first so that groups missing from the latest response do not linger.
                userGroupMap.clear();
                // Expects Variables.usergroups to be an object keyed by group id, with each value
                // holding a grouptitle.
                JsonObject obj = jsonObject.getAsJsonObject("Variables").getAsJsonObject("usergroups");
                Set<Map.Entry<String, JsonElement>> set = obj.entrySet();
                for (Map.Entry<String, JsonElement> entry:set){
                    JsonObject data = entry.getValue().getAsJsonObject();
                    String key = entry.getKey();
                    String value = data.get("grouptitle").getAsString();
                    putJsonData(key,value);

                }

            }

    }


    public HashMap<String,String> getUserGroupMap() {
        return userGroupMap;
    }

    /**
     * Throws NullPointerException if called before loadDataFromJsonObject has created the map.
     */
    public void putJsonData(String key, String data){
        userGroupMap.put(key,data);
    }
}
