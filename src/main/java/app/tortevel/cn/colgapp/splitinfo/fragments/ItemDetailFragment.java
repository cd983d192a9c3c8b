/*
 * Shows one sale listing. newInstance stores id and type as arguments, and onCreate reads them
 * back. onCreateView starts a GET whose callback parses the response into SellDetailData and posts
 * setupData to the UI thread. setupData fills the image, title and publish time, and adds one text
 * row per detail pair; the last pair's value goes to the description view instead.
 */
package app.tortevel.cn.colgapp.splitinfo.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.tortevel.cn.colgapp.R;
import app.tortevel.cn.colgapp.splitinfo.SplitInfoHttpJumper;
import app.tortevel.cn.colgapp.splitinfo.data.SellDetailData;
import app.tortevel.cn.colgapp.ui.base.ActivitySafeFragment;
import app.tortevel.cn.colgapp.util.ColgNetwork;
import app.tortevel.cn.colgapp.util.CommonUtil;
import app.tortevel.cn.colgapp.util.JsonUtil;
import app.tortevel.cn.colgapp.util.ToastUtil;

import com.google.gson.JsonObject;
import com.squareup.picasso.Picasso;

public class ItemDetailFragment extends ActivitySafeFragment {
    String id;
    String type;
    SellDetailData sellItemData;
    ImageView imgView;
    boolean hasImg;

    public static ItemDetailFragment newInstance(String id,String type){
        ItemDetailFragment itemDetailFragment = new ItemDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putString("id",id);
        bundle.putString("type",type);
        itemDetailFragment.setArguments(bundle);
        return itemDetailFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both arguments fall back to "0" when missing, so the request URL is built even without
        // them.
        id = getArguments().getString("id","0");
        type = getArguments().getString("type","0");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        basicLayout = inflater.inflate(R.layout.is_sell_item_fragment,container,false);

        // The request is sent each time the view is created. The callback shows a toast only when
        // no JSON arrived. Any other failure, such as status not "ok", missing data or data_status
        // not "ok", leaves the screen unfilled with no message.
        ColgNetwork.loadGetReqestToJsonString(SplitInfoHttpJumper.getItemDeailURL(type,id),new ColgNetwork.NetworkCallback(){
            @Override
            public void onHttpStringRecieve(JsonObject jsonData) {
                if(jsonData == null){
                    ToastUtil.showMessage("网络有问题",mActivity);
                }else{
                    String statusCode = JsonUtil.getStringIfExists(jsonData,"status");

                    if(statusCode != null && statusCode.equals("ok")){
                        JsonObject dataJson = JsonUtil.getJsonObjectIfExists(jsonData,"data");
                        if(dataJson != null){

                            sellItemData = new SellDetailData();
                            sellItemData.copyFromJson(dataJson);
                            if(sellItemData.isDataStatusOK()){
                                // Only a has_image value of 1 counts as having an image.
                                hasImg = (sellItemData.info_simple.has_image == 1 ? true : false);

                                // setupData touches views, so it runs through runOnUiThread
                                // instead of directly in the network callback.
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        setupData();
                                    }
                                });
                            }
                        }
                    }
                }
            }
        });

        return basicLayout;
    }

    void setupData(){
        // The image view is filled only when hasImg is true, and Picasso loads
        // info_detail_image.image_main into it.
        if(hasImg){
            ImageView imageView = (ImageView) basicLayout.findViewById(R.id.is_item_img);
            Picasso.with(mActivity).load(sellItemData.info_detail_image.image_main).into(imageView);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        }

        TextView title = (TextView) basicLayout.findViewById(R.id.is_item_info_title);
        title.setText(sellItemData.info_simple.info_title);

        TextView publishTime = (TextView) basicLayout.findViewById(R.id.is_item_info_time);
        // publish_time is an int timestamp that CommonUtil turns into a date string for the label.
        publishTime.setText("发布时间:"+CommonUtil.covertTimeStamp2Date(sellItemData.info_simple.publish_time));

        LinearLayout linearLayout = (LinearLayout) basicLayout.findViewById(R.id.is_detail_raw_layout);
        SellDetailData.ItemDetailPair[] pairs = sellItemData.info_detail_raw.items ;
        // With no pairs, neither rows nor the description are set.
        if(pairs != null && pairs.length > 0){
            // The loop stops one short of the end. With 4 pairs, rows are added for pairs 0 to 2,
            // and pair 3's value becomes the description below.
            for(int i =0;i<pairs.length-1;i++){
                TextView textView = new TextView(mActivity);

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // The 8 dp bottom gap is converted to pixels for the current screen density.
                layoutParams.setMargins(0,0,0,CommonUtil.dip2px(mActivity,8));//4个参数按顺序分别是左上右下
                textView.setLayoutParams(layoutParams);
                textView.setTextColor(Color.parseColor("#212121"));
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,17);

                textView.setGravity(Gravity.START | Gravity.TOP);
                textView.setText(pairs[i].name+":"+pairs[i].value);

                linearLayout.addView(textView);
            }

            TextView tv = (TextView) basicLayout.findViewById(R.id.is_item_desc);
            tv.setText(pairs[pairs.length-1].value);
        }
    }
}
