/*
 * Shows the private-message conversations in a RecyclerView, each row with the other user's
 * avatar, name and date. The data lives in a static PMBean shared by every instance, so an
 * instance created with needUpdate false reuses it without a network call. loadPMList runs once
 * the view exists. It fetches the list with the stored cookie, then on the UI thread fills the
 * bean, attaches the adapter once and swaps the loading screen for the list. Tapping a row asks
 * the parent PMFragment to open that conversation, so this fragment must sit inside a PMFragment.
 */
package app.tortevel.cn.colgapp.ui.pm;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.tortevel.cn.colgapp.R;
import app.tortevel.cn.colgapp.beans.PMBean;
import app.tortevel.cn.colgapp.data.PMData;
import app.tortevel.cn.colgapp.util.ColgNetwork;
import app.tortevel.cn.colgapp.util.HttpJumper;
import app.tortevel.cn.colgapp.util.UserSettingManager;

import com.google.gson.JsonObject;
import com.squareup.picasso.Picasso;

public class PMListFragment extends Fragment{
    View rootView;
    Activity mActivity;
    PMListAdapter adapter;
    RecyclerView recyclerView;
    private View loadingScreen;

    /**
     * Read from the arguments in onCreate; true forces a new fetch even when the static bean
     * already holds a list.
     */
    boolean needUpdate = false;

    /**
     * Because this is static, it outlives the fragment and every instance shares it; the adapter
     * reads it directly.
     */
    static PMBean pmBean;

    /**
     * The flag is kept in the arguments bundle so it is still there when the system recreates the
     * fragment.
     */
    public static PMListFragment newInstance(boolean needUpdate){
        PMListFragment pmListFragment = new PMListFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("needUpdate", needUpdate);
        pmListFragment.setArguments(bundle);
        return pmListFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.pm_list_layout, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The list stays hidden until data arrives, and the loading screen added below is shown in
        // its place.
        recyclerView.setVisibility(View.GONE);

        // setup loading screen, in this fragment's own view
        loadingScreen = inflater.inflate(R.layout.loading_screen, (ViewGroup) rootView, false);
        ((ViewGroup) rootView).addView(loadingScreen);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadPMList();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            needUpdate = getArguments().getBoolean("needUpdate");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    void loadPMList() {

        // A fetch happens when it is forced or when no bean exists yet. The static bean is
        // replaced before the request is sent, not when the response arrives.
        if(needUpdate || pmBean == null) {
            pmBean = new PMBean();
            // getting data
            ColgNetwork.loadGetReqestToJsonString(HttpJumper.getPmListAddr(), new ColgNetwork.NetworkCallback() {
                @Override
                public void onHttpStringRecieve(final JsonObject jsonObject) {
                    // A null response leaves the loading screen up and the list hidden.
                    if(jsonObject == null) return;
                    // Views must be touched on the UI thread, so the updates are posted there
                    // through runOnUiThread.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pmBean.loadPMList(jsonObject);

                            // The adapter and layout manager are set only on the first response,
                            // and later responses reuse them.
                            if(adapter == null) {
                                adapter = new PMListAdapter();

                                recyclerView.setAdapter(adapter);
                                recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
                            }
                            // Only the first switch to visible hides the loading screen; later
                            // responses leave visibility alone.
                            if(recyclerView.getVisibility() == View.GONE) {
                                recyclerView.setVisibility(View.VISIBLE);
                                loadingScreen.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            }, UserSettingManager.getCookie(getActivity()));
        } else {
            // the cached list, shown without asking the server again
            adapter = new PMListAdapter();
            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
            recyclerView.setVisibility(View.VISIBLE);
            loadingScreen.setVisibility(View.GONE);
        }

    }

    /**
     * Binds rows by position straight from the static bean, so the item count follows whatever
     * list the bean holds at that moment.
     */
    class PMListAdapter extends RecyclerView.Adapter<PMListItem> {

        @Override
        public PMListItem onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = getActivity().getLayoutInflater().inflate(R.layout.pm_list_item, parent ,false);
            return new PMListItem(v);
        }

        @Override
        public void onBindViewHolder(PMListItem holder, int position) {
            if(pmBean != null) {
                PMData pmData = pmBean.getPmList().get(position);
                String touid = pmData.touid;

                holder.setupData(pmData);
                // This cast throws ClassCastException unless the list sits inside a PMFragment.
                PMFragment pmFragment = (PMFragment) getParentFragment();
                holder.setOnClickListener(pmFragment);
                boolean isNew = false;
                // isnew holds a number as text. "1" marks a new conversation and gives the grey
                // #cecece background, and any other number gives the theme's common_bg colour. A
                // value that is not a number makes parseInt throw NumberFormatException.
                if(Integer.parseInt(pmData.isnew) == 1){
                    isNew = true;
                }
                if(isNew){
                    holder.itemView.setBackgroundColor(Color.parseColor("#cecece"));
                }
                else{
                    // Rows are recycled, so the background must be reset for every row; otherwise
                    // a reused holder would keep the grey it was given for a new conversation.
                    TypedValue typedValue = new TypedValue();
                    mActivity.getTheme().resolveAttribute(
                            R.attr.common_bg, typedValue, true
                    );
                    holder.itemView.setBackgroundColor(typedValue.data);
                }

            }
        }

        @Override
        public int getItemCount() {
            int size = 0;
            if(pmBean != null) {
                size = pmBean.getPmList().size();
            }
            return size;
        }
    }

    /**
     * Holds the PMData last bound to this row; the click handler and getTouid read it.
     */
    protected class PMListItem extends RecyclerView.ViewHolder {
        PMData data;
        public PMListItem(View itemView) {
            super(itemView);
        }

        /**
         * The listener reads data at click time, not when it is set, so it always uses the item
         * bound last. After the click the row turns white, dropping its new-message grey.
         */
        public void setOnClickListener(final PMFragment pmFragment) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pmFragment.showPMDetailFragment(data.touid, data.tousername);

                    itemView.setBackgroundColor(Color.WHITE);
                }
            });
        }

        public String getTouid() {
            return data == null ? null : data.touid;
        }

        /**
         * Looks up the three child views on every bind instead of caching them in the holder.
         * Picasso loads the avatar URL asynchronously into the image view.
         */
        public void setupData(PMData data) {
            this.data = data;

            ImageView avatar = (ImageView) itemView.findViewById(R.id.avatar);
            TextView fromName = (TextView) itemView.findViewById(R.id.pm_username);
            TextView date = (TextView) itemView.findViewById(R.id.pm_date);
            fromName.setText(data.tousername);
            date.setText(data.vdateline);
            Picasso.with(mActivity).load(data.touid_avatar).into(avatar);
        }
    }
}
