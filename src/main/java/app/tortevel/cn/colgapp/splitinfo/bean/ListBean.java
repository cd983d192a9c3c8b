/*
 * Parses a split-info list response into module data and an optional item detail, for either the
 * account-trade or the team-up module. Each loader reads the data object into its module holder
 * and the info_detail object into the shared itemAccInfoData, tagging it 0 for accounts and 1 for
 * teams. The template getters then turn the loaded module's tab sequence or tab names into arrays.
 */
package app.tortevel.cn.colgapp.splitinfo.bean;

import app.tortevel.cn.colgapp.splitinfo.SplitInfoHttpJumper;
import app.tortevel.cn.colgapp.splitinfo.data.DnfAccountModuleData;
import app.tortevel.cn.colgapp.splitinfo.data.DnfTeamModuleData;
import app.tortevel.cn.colgapp.splitinfo.data.ItemInfoData;
import app.tortevel.cn.colgapp.util.JsonUtil;

import com.google.gson.JsonObject;

import java.util.ArrayList;

public class ListBean {
    DnfAccountModuleData dnfAccountModule;
    DnfTeamModuleData dnfTeamModuleData;
    /**
     * Shared by both loaders, so whichever load ran last decides the detail and its type.
     */
    ItemInfoData itemAccInfoData;


    public void loadAccountModuleData(JsonObject js) {
        // A missing data object leaves dnfAccountModule as it was, so the getters return null
        // until a response carrying one has been loaded.
        JsonObject data = JsonUtil.getJsonObjectIfExists(js,"data");
        if (data!=null){
            dnfAccountModule = new DnfAccountModuleData();
            dnfAccountModule.copyFromJson(data);
        }

        JsonObject itemData = JsonUtil.getJsonObjectIfExists(js,"info_detail");
        if (itemData!=null&&!(itemData.isJsonNull())){
            int type = 0;
            if (dnfAccountModule != null && dnfAccountModule.template_info.template_type.equals(SplitInfoHttpJumper.TYPE_DNF_ACCOUNT))
                type = 0;
            itemAccInfoData = new ItemInfoData(type,itemData);
        }
    }

    public void loadTeamModuleData(JsonObject js){
        JsonObject data = JsonUtil.getJsonObjectIfExists(js,"data");
        if (data!=null){
            dnfTeamModuleData = new DnfTeamModuleData();
            dnfTeamModuleData.copyFromJson(data);
        }

        JsonObject itemData = JsonUtil.getJsonObjectIfExists(js,"info_detail");
        if (itemData!=null){
            itemAccInfoData = new ItemInfoData(1,itemData);
        }
    }

    public DnfAccountModuleData getDnfAccountModule(){
        return dnfAccountModule;
    }

    public DnfTeamModuleData getDnfTeamModuleData(){
        return dnfTeamModuleData;
    }

    /**
     * Returns the account template's tab sequence when sequence is true and its tab names
     * otherwise, as an array in list order. It returns null when no account module is loaded or
     * the chosen list is null. toArray fills and returns the presized array.
     */
    public String[] getDnfAccTemplateDetail(boolean sequence){
        if (dnfAccountModule != null){
            ArrayList<String> tabValues = null;
            if (sequence){
                tabValues=dnfAccountModule.template_deatil.info_tab_sequence.getValues();
            }else {
                tabValues = dnfAccountModule.template_deatil.info_tab_name.getValues();
            }
            if (tabValues!=null){
                int size = tabValues.size();
                String[] s = new String[size];
                return tabValues.toArray(s);
            }
        }
        return null;
    }

    /**
     * Team-module counterpart of getDnfAccTemplateDetail, with the same order and the same null
     * cases.
     */
    public String[] getDnfTeamTemplateDetail(boolean sequence){
        if (dnfTeamModuleData != null){
            ArrayList<String> tabValues = null;
            if (sequence){
                tabValues=dnfTeamModuleData.template_deatil.info_tab_sequence.getValues();
            }else {
                tabValues = dnfTeamModuleData.template_deatil.info_tab_name.getValues();
            }
            if (tabValues!=null){
                int size = tabValues.size();
                String[] s = new String[size];
                return tabValues.toArray(s);
            }
        }
        return null;
    }

    public ItemInfoData getItemAccInfoData() {
        return itemAccInfoData;
    }
}
