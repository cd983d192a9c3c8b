/*
 * Lists either account-trade or Anton-team entries, chosen by the "moduleType" intent extra, with
 * a row of filter drop-downs above a pull-to-refresh list. onCreate requests page 1 with no
 * region. On an "ok" status it parses the reply into a ListBean, then builds the drop-down groups
 * and the list on the UI thread. Choosing a filter or pulling to refresh calls loadData, which
 * fetches page 1 again with the stored region, job and require values, replaces listBean and
 * rebuilds the adapter. The drop-down setup and the adapter both read listBean, so they are only
 * called after a successful parse. Tapping a row opens ItemDetailActivity with the item id and the
 * module type.
 */
package app.tortevel.cn.colgapp.splitinfo;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.tortevel.cn.colgapp.R;
import app.tortevel.cn.colgapp.data.BaseData;
import app.tortevel.cn.colgapp.splitinfo.bean.ListBean;
import app.tortevel.cn.colgapp.splitinfo.custom.DNFSvrDropdownGroup;
import app.tortevel.cn.colgapp.splitinfo.custom.DropDownGroupAdapter;
import app.tortevel.cn.colgapp.splitinfo.custom.DropDownGroupView;
import app.tortevel.cn.colgapp.splitinfo.data.DnfAccountInfoDetailData;
import app.tortevel.cn.colgapp.splitinfo.data.DnfAccountModuleData;
import app.tortevel.cn.colgapp.splitinfo.data.DnfTeamModuleData;
import app.tortevel.cn.colgapp.ui.PullLoadMoreManager;
import app.tortevel.cn.colgapp.util.ChineseUtil;
import app.tortevel.cn.colgapp.util.ColgNetwork;
import app.tortevel.cn.colgapp.util.JsonUtil;
import app.tortevel.cn.colgapp.util.ToastUtil;

import com.google.gson.JsonObject;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class InfoCategoryActivity extends AppCompatActivity implements DropDownGroupView.DropDownItemClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Each row is one drop-down group and its columns are that group's options; setupDropDownGroup
     * replaces the whole table with module data, and row 0 then holds the region names in sorted
     * order.
     */
    String[][] spinnerContent = {{"tese1", "tese1", "tese1"}, {"tese2", "tese2", "tese2"}, {"tese3", "tese3", "tese3"}, {"tese4", "tese4", "tese4"}};

    /**
     * Group headers; the drop-down adapter's getCount and getTypeName read this array, so its
     * length sets how many groups are shown.
     */
    String[] spinnerKeys = {"大区", "装备", "职业", "类型"};


    View loadingScreen;
    TextView hint;

    /**
     * Data!
     */
    ListBean listBean;
    PullLoadMoreManager manager;
    /**
     * The page last requested, set to 1 by onCreate and by every loadData call.
     */
    int page;
    /**
     * -1 means no choice made yet; onItemClick only loads once regionGroup has left -1, while
     * onRefresh passes all three values as they stand.
     */
    int regionGroup = -1, jobsGroup = -1, require = -1;

    /**
     * UI!
     */
    RecyclerView recyclerView;
    SwipeRefreshLayout swipeRefreshLayout;
    DNFSvrDropdownGroup dropDownGroupView;
    String moduleType;
    /**
     * 大区名称到原始索引的映射
     */
    HashMap<String, String> regionMapping;
    /**
     * Entry i holds the original server index of the region at position i of the sorted list.
     */
    int[] mappingRegionID;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.is_category_layout);
        // The fallback is the field's current value, which is null on first creation.
        moduleType = getIntent().getExtras().getString("moduleType", moduleType);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.back_icon);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InfoCategoryActivity.this.finish();
            }
        });

        String title = null;
        String mUrl = null;
        page = 1;
        if (moduleType.equals("account_trade")) {
            // The first fetch uses page 1, region -1 and 0 for the other filters, meaning no
            // filter has been chosen yet.
            mUrl = SplitInfoHttpJumper.getDNFAccountItemListURL(page, -1, 0);
            title = "账号交易";
        } else if (moduleType.equals("team_up_anton")) {
            mUrl = SplitInfoHttpJumper.getDNFAntonTeamListURL(page, -1, 0, 0);
            title = "安徒恩组队";
        }

        getSupportActionBar().setTitle(title);


        // Inflated without a parent and appended to category_container; it stays hidden until
        // loadData shows it.
        loadingScreen = getLayoutInflater().inflate(R.layout.loading_screen, null);
        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.category_container);
        loadingScreen.setVisibility(View.GONE);
        mainLayout.addView(loadingScreen);

        hint = (TextView) findViewById(R.id.non_data_view);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeRefreshLayout.setOnRefreshListener(this);

        // Views are only touched inside runOnUiThread and only for an "ok" status. A null object
        // shows the network toast, and any other status leaves the screen unchanged.
        ColgNetwork.loadGetReqestToJsonString(mUrl, new ColgNetwork.NetworkCallback() {
            @Override
            public void onHttpStringRecieve(JsonObject jsonObject) {
                if (jsonObject == null) {
                    ToastUtil.showMessage("网络有问题", InfoCategoryActivity.this);
                } else {
                    String statusCode = JsonUtil.getStringIfExists(jsonObject, "status");
                    if (statusCode != null && statusCode.equals("ok")) {
                        listBean = new ListBean();
                        if (moduleType.equals("account_trade")) {
                            listBean.loadAccountModuleData(jsonObject);
                        } else if (moduleType.equals("team_up_anton")) {
                            listBean.loadTeamModuleData(jsonObject);
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setupDropDownGroup();
                                setupRecyclerView();
                            }
                        });
                    }
                }
            }
        });

    }

    /**
     * Fills the group headers and options from the parsed module data: two groups for account
     * trade (region, jobs) and three for Anton teams (region, jobs, require). It then sorts the
     * region names for display while keeping a way back to their server indices.
     */
    void setupDropDownGroup() {
        if (moduleType.equals("account_trade")) {
            spinnerKeys = listBean.getDnfAccTemplateDetail(false);
            DnfAccountModuleData moduleData = listBean.getDnfAccountModule();
            spinnerContent = new String[2][];
            spinnerContent[0] = moduleData.game_region.getValuesAsStringArray();
            spinnerContent[1] = moduleData.game_jobs.getValuesAsStringArray();
        } else if (moduleType.equals("team_up_anton")) {
            spinnerKeys = listBean.getDnfTeamTemplateDetail(false);
            DnfTeamModuleData moduleData = listBean.getDnfTeamModuleData();
            spinnerContent = new String[3][];
            spinnerContent[0] = moduleData.game_region.getValuesAsStringArray();
            spinnerContent[1] = moduleData.game_jobs.getValuesAsStringArray();
            spinnerContent[2] = moduleData.game_require.getValuesAsStringArray();
        }
        dropDownGroupView = (DNFSvrDropdownGroup) findViewById(R.id.is_spinner_group);
        dropDownGroupView.setOnItemClickListener(this);
        // Each name maps to its index in the unsorted server order, stored as a string; if a name
        // appears twice, the later index overwrites the earlier one.
        regionMapping = new HashMap<>();
        String[] strs = spinnerContent[0];
        for (int i = 0; i < strs.length; ++i) {
            String regionName = spinnerContent[0][i];
            regionMapping.put(regionName, "" + i);
        }
        // Arrays.asList is backed by strs, so reordering the list in place also reorders strs, and
        // the loop below reads strs in that new order.
        List<String> arrayList = Arrays.asList(strs);
        ChineseUtil.SORT_CHINESE_LIST(arrayList);
        mappingRegionID = new int[arrayList.size()];
        spinnerContent[0] = arrayList.toArray(new String[strs.length]);
        // For example, server order ["B","A"] gives the mapping B→"0", A→"1"; after sorting,
        // ["A","B"] gives mappingRegionID = [1,0].
        for (int i = 0; i < strs.length; ++i) {
            String regionIndex = regionMapping.get(strs[i]);
            mappingRegionID[i] = Integer.parseInt(regionIndex);
        }

        // Group headers come from spinnerKeys and each group's options from spinnerContent;
        // getDropDownData expects a group below the row count (2 or 3).
        dropDownGroupView.setAdapter(new DropDownGroupAdapter() {
            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public int getCount() {
                return spinnerKeys.length;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled header view is returned unchanged; a new one is inflated without
                // being attached to the parent.
                return convertView == null ? getLayoutInflater().inflate(R.layout.is_category_spinner_item, parent, false) : convertView;
            }

            @Override
            public String[] getDropDownData(int group) {
                return spinnerContent[group];
            }

            @Override
            public BaseAdapter getGroupListView(int group) {
                return null;
            }

            @Override
            public String getTypeName(int position) {
                return spinnerKeys[position];
            }
        });
    }

    /**
     * The RecyclerView and its layout manager are created once; each later call only swaps in a
     * new adapter built from the current listBean.
     */
    void setupRecyclerView() {
        if (recyclerView == null) {
            recyclerView = (RecyclerView) findViewById(R.id.recycler);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
        }
        loadingScreen.setVisibility(View.GONE);

        // With no item data the list is hidden and the empty hint is shown instead, so the hint
        // and the list are never visible together.
        if (listBean.getItemAccInfoData() == null) {
            hint.setVisibility(View.VISIBLE);
            hint.setText("暂无数据");
            swipeRefreshLayout.setVisibility(View.GONE);
        } else {
            hint.setVisibility(View.GONE);
            recyclerView.setAdapter(new RecyclerAdapter());
            swipeRefreshLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // An open drop-down is closed first, and only a second back press leaves the activity.
        if (dropDownGroupView != null && dropDownGroupView.isItemShwon()) {
            dropDownGroupView.closeItem();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onItemClick(View v) {
        // Each clicked option view carries a DropDownGroupView.ViewHolder tag giving its group,
        // its position and the text shown.
        DropDownGroupView.ViewHolder vh = (DropDownGroupView.ViewHolder) v.getTag();
        int group = vh.group;

        if (group == 0) {
            String key = vh.getTextString();
            // The region option is matched by its displayed text, because its position refers to
            // the sorted order rather than the server's order.
            String regionIndex = regionMapping.get(key);
            regionGroup = Integer.parseInt(regionIndex);
        } else {
            // Any group other than 0 sets both jobsGroup and require from the same holder.
            jobsGroup = vh.position;
            require = vh.require;
        }
        // No request is sent until a region has been chosen; after that, every click reloads from
        // page 1.
        if (regionGroup != -1) {
            loadData(1, regionGroup, jobsGroup, require);
        }
    }

    /**
     * Hides the hint and the list and shows the loading screen, then fetches the given page with
     * the given filters. Each module builds its own URL, and only the Anton team URL uses require.
     */
    void loadData(int page, int region, int jobs, int require) {
        this.page = page;
        loadingScreen.setVisibility(View.VISIBLE);
        hint.setVisibility(View.GONE);
        swipeRefreshLayout.setVisibility(View.GONE);
        String mUrl = null;
        if (moduleType.equals("team_up_anton")) {
            mUrl = SplitInfoHttpJumper.getDNFAntonTeamListURL(page, region, jobs, require);
        } else if (moduleType.equals("account_trade")) {
            mUrl = SplitInfoHttpJumper.getDNFAccountItemListURL(page, region, jobs);
        }
        ColgNetwork.loadGetReqestToJsonString(mUrl, new ColgNetwork.NetworkCallback() {
            @Override
            public void onHttpStringRecieve(JsonObject jsonObject) {
                // This reset is posted before the reply is checked, so the spinner stops and the
                // list reappears whatever the outcome.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshLayout.setRefreshing(false);
                        // a failed load leaves the list as it was; a loaded one shows itself below
                        loadingScreen.setVisibility(View.GONE);
                        swipeRefreshLayout.setVisibility(View.VISIBLE);
                    }
                });
                if (jsonObject == null) {
                    ToastUtil.showMessage("网络有问题", InfoCategoryActivity.this);
                } else {
                    String statusCode = JsonUtil.getStringIfExists(jsonObject, "status");
                    if (statusCode != null && statusCode.equals("ok")) {
                        // A fresh ListBean replaces the old one, and setupRecyclerView then builds
                        // a new adapter from it, so the list shows only this page.
                        listBean = new ListBean();
                        if (moduleType.equals("account_trade")) {
                            listBean.loadAccountModuleData(jsonObject);
                        } else if (moduleType.equals("team_up_anton")) {
                            listBean.loadTeamModuleData(jsonObject);
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setupRecyclerView();
                            }
                        });
                    }
                }
            }
        });
    }

    @Override
    public void onRefresh() {
        // Always reloads page 1 with the current filters; before any choice this sends region -1,
        // the same value as the first request.
        loadData(1, regionGroup, jobsGroup, require);
    }


    /**
     * Static, so every instance of this activity shares one Rect, which getHitRect overwrites on
     * each touch.
     */
    static Rect rect = new Rect();

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (dropDownGroupView == null) {
            return super.dispatchTouchEvent(ev);
        }
        int[] location = new int[2];
        dropDownGroupView.getHitRect(rect);
        dropDownGroupView.getLocationInWindow(location);
        // 下拉列表展开时，点击任意位置先收起
        if (dropDownGroupView.isItemShwon()) {
            dropDownGroupView.closeItem();
            // While the drop-down is open, the event goes to the drop-down's own onTouchEvent
            // instead of the normal dispatch, so the tap that closes it does not also reach the
            // views underneath.
            return dropDownGroupView.onTouchEvent(ev);
        } else {
            return super.dispatchTouchEvent(ev);
        }

    }

    /**
     * Captures the item list when it is constructed; a new listBean only shows up through a new
     * adapter.
     */
    class RecyclerAdapter extends RecyclerView.Adapter<VH> {
        int type;
        ArrayList<BaseData> accItemList;

        public RecyclerAdapter() {
            accItemList = listBean.getItemAccInfoData().getItems();
        }

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            VH vh = null;
            // The type is read from listBean when a view holder is created, which happens before
            // any bind, so onBindViewHolder can branch on it. Types 0 and 1 use the same row
            // layout.
            type = listBean.getItemAccInfoData().getType();
            switch (type) {
                case 0: {
                    View v = getLayoutInflater().inflate(R.layout.is_sell_item_info, parent, false);
                    vh = new VH(v);
                }
                break;
                case 1: {
                    View v = getLayoutInflater().inflate(R.layout.is_sell_item_info, parent, false);
                    vh = new VH(v);
                }
                break;
                default:
                    break;
            }
            return vh;
        }

        @Override
        public void onBindViewHolder(VH holder, int position) {
            BaseData baseData = accItemList.get(position);
            // Type 0 shows a row as an account sale; every other type shows it as a team post.
            // Both cast the item to DnfAccountInfoDetailData.
            if (type == 0) {
                holder.setAccTradeData((DnfAccountInfoDetailData) baseData);
            } else {
                holder.setTeamData((DnfAccountInfoDetailData) baseData);
            }

        }

        @Override
        public int getItemCount() {
            return accItemList.size();
        }
    }

    /**
     * Holds the item currently bound to this row; its click listener reads that field when tapped,
     * so a recycled row opens the item it now shows.
     */
    class VH extends RecyclerView.ViewHolder {
        DnfAccountInfoDetailData data;

        public VH(View itemView) {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(InfoCategoryActivity.this, ItemDetailActivity.class);
                    // The id is sent as a string, together with moduleType so the detail screen
                    // knows which kind of item it is.
                    intent.putExtra("id", "" + data.id);
                    intent.putExtra("type", moduleType);
                    startActivity(intent);
                }
            });
        }

        public void setTeamData(DnfAccountInfoDetailData data) {
            this.data = data;

            TextView sellInfo = (TextView) itemView.findViewById(R.id.is_sell_info);
            TextView levelInfo = (TextView) itemView.findViewById(R.id.is_level_info);
            TextView zone = (TextView) itemView.findViewById(R.id.is_zone);
            TextView price = (TextView) itemView.findViewById(R.id.is_price);
            ImageView img = (ImageView) itemView.findViewById(R.id.item_img);
            Picasso.with(InfoCategoryActivity.this).load(data.image_main).into(img);
            sellInfo.setText(data.title);
            zone.setText(data.game_region);
            // Team rows have no level or price, so both views are hidden.
            levelInfo.setVisibility(View.GONE);
            price.setVisibility(View.GONE);
        }

        public void setAccTradeData(DnfAccountInfoDetailData data) {
            this.data = data;

            TextView sellInfo = (TextView) itemView.findViewById(R.id.is_sell_info);
            TextView view = (TextView) itemView.findViewById(R.id.is_level_info);
            TextView zone = (TextView) itemView.findViewById(R.id.is_zone);
            TextView price = (TextView) itemView.findViewById(R.id.is_price);
            ImageView img = (ImageView) itemView.findViewById(R.id.item_img);
            Picasso.with(InfoCategoryActivity.this).load(data.image_main).into(img);
            sellInfo.setText(data.title);
            zone.setText("DNF/" + data.game_region);
            // A price of 120 shows as "￥120", while 0 clears the text so a recycled row does not
            // keep an earlier price.
            if (data.price != 0) {
                price.setText("￥" + data.price);
            } else {
                price.setText("");
            }
        }
    }
}
