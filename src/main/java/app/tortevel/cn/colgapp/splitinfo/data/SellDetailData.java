/*
 * Models the detail response for one sale listing. The status fields come first, then an image
 * block, a summary block and a raw block. The raw block overrides parsing to turn the numbered
 * template entries into an array of name/value pairs, which ItemDetailFragment renders in order.
 */
package app.tortevel.cn.colgapp.splitinfo.data;

import app.tortevel.cn.colgapp.data.BaseData;

import com.google.gson.JsonObject;

public class SellDetailData extends BaseData{
    public String data_status;
    public int data_status_code;
    public int info_id;

    public static class InfoDetailImageData extends BaseData{
        public String image_main;
    }

    public static class InfoSimpleData extends BaseData{
        public int info_type_id;
        public int id_cat_1;
        public int id_cat_2;
        public int id_cat_3;
        public String info_title;
        public int has_image;
        public int update_time;
        public int publish_time;
        public int creator_uid;
        public String creator_name;
        public String info_type_name;
        public int visitor;
    }

    public static class ItemDetailPair extends BaseData{
        public String name;
        public String value;
    }

    public static class InfoDetailRawData extends BaseData {
       public ItemDetailPair[] items ;

        /**
         * Builds items from item_count and the template object. For example, item_count 3 reads
         * template.detail_1, detail_2 and detail_3 into items[0], items[1] and items[2]. If
         * item_count or template is absent, the get or getAsInt call throws.
         */
        @Override
        protected void parseJsonObjectField(JsonObject objectValue) {
            int count = objectValue.get("item_count").getAsInt();
            JsonObject tmp = objectValue.getAsJsonObject("template");

            items = new ItemDetailPair[count];
            for(int i=1;i<=count;i++){
                JsonObject obj = tmp.getAsJsonObject("detail_"+i);
                ItemDetailPair pair = new ItemDetailPair();
                pair.copyFromJson(obj);

                // The JSON keys are 1-based while the array is 0-based, hence the shift.
                items[i-1] = pair;
            }
        }

    }

    /**
     * Returns true only when data_status is exactly "ok". A null value or any other string gives
     * false.
     */
    public boolean isDataStatusOK(){
        return data_status != null ? data_status.equals("ok") : false;
    }

    public InfoDetailImageData info_detail_image;
    public InfoSimpleData info_simple;
    public InfoDetailRawData info_detail_raw;
}
