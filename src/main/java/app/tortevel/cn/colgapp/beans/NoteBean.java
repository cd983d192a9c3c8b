/*
 * Builds a list of NoteData from the "list" array inside a response's "Variables" object. The list
 * is created on the first load and appended to on each later one, and elements that are not
 * objects are skipped.
 */
package app.tortevel.cn.colgapp.beans;

import app.tortevel.cn.colgapp.data.NoteData;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;

public class NoteBean {
    public ArrayList<NoteData> noteDatas;

    public ArrayList<NoteData> getNoteDatas() {
        return noteDatas;
    }

    public void loadNoteData(JsonObject jsonObject){
        if(noteDatas==null){
            noteDatas=new ArrayList<>();
        }
        // A response without "Variables" leaves subObj null, so the has call below throws
        // NullPointerException.
        JsonObject subObj=jsonObject.getAsJsonObject("Variables");
        if(subObj.has("list") && subObj.get("list").isJsonArray()){
            JsonArray array=subObj.getAsJsonArray("list");
            for (JsonElement element:array){
                if(element.isJsonObject()){
                    NoteData noteData=new NoteData();
                    noteData.copyFromJson(element.getAsJsonObject());
                    noteDatas.add(noteData);
                }
            }
        }
    }
}
