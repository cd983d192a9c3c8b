/*
 * Parses a paged news list response into NewsListItemData items, appending each page to one list.
 * It passes success, current page, page count and error details to the BaseListBean setters and
 * fields.
 */
package app.tortevel.cn.colgapp.beans;

import app.tortevel.cn.colgapp.data.NewsListItemData;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

public class NewsListBean extends BaseListBean {
    private ArrayList<NewsListItemData> list=new ArrayList<>();
    public NewsListBean(){

    }
    public NewsListBean(JsonObject jsonObject) {
        super(jsonObject);
    }

    public ArrayList<NewsListItemData> getList() {
        return list;
    }

    /**
     * Returns the number of items in this response alone. It returns 0 for null input, for failure
     * or when "DATA" is absent; the running total is the list size.
     */
    @Override
    public int parse(JsonObject jsonObject) {
        if(jsonObject==null){
            return 0;
        }
        boolean success = jsonObject.get("REV").getAsBoolean();
        // Success is recorded before parsing, so callers can tell a failed read apart from an
        // empty page.
        setReadSuccecc(success);
        if(success){
            int size = 0;
            if (jsonObject.has("DATA")) {
                JsonArray array = jsonObject.get("DATA").getAsJsonArray();
                for (int i = 0; i < array.size(); i++) {
                    NewsListItemData item = new NewsListItemData();
                    item.copyFromJson(array.get(i).getAsJsonObject());
                    list.add(item);
                }
                size = array.size();
            }
            if (jsonObject.has("INFO")) {
                JsonObject info = jsonObject.get("INFO").getAsJsonObject();
                // Page numbers change only when "INFO" is present; otherwise the previous values
                // remain.
                setCurrentPage(info.get("curr_page").getAsInt());
                setMaxPage(info.get("page_count").getAsInt());
            }
            return size;
        }else{
            if (jsonObject.has("ERROR")) {
                JsonObject error = jsonObject.get("ERROR").getAsJsonObject();
                // Both "NO" and "MSG" must be present inside "ERROR"; without an "ERROR" object
                // the error fields keep their old values.
                errNo=error.get("NO").getAsString();
                errMsg=error.get("MSG").getAsString();
            }
        }
        return 0;
    }
}
