/*
 * Shows the private-message thread with one user as a bottom-anchored list, fetched page by page
 * from the highest page number down. A first loadData(0) flips the list, reply button and loading
 * screen, fills a PMBean and records its highest page in currentPage. Binding the load-more row
 * then calls loadNextPage, which walks currentPage down to 1 and marks the list exhausted after
 * that. The adapter maps each position onto a page and an index within it. Inline images in
 * message HTML are read from a disk LRU cache, or downloaded, cached and then re-rendered.
 */
package app.tortevel.cn.colgapp.ui.pm;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.tortevel.cn.colgapp.R;
import app.tortevel.cn.colgapp.beans.PMBean;
import app.tortevel.cn.colgapp.data.PMDetailData;
import app.tortevel.cn.colgapp.ui.PullLoadMoreManager;
import app.tortevel.cn.colgapp.util.ColgNetwork;
import app.tortevel.cn.colgapp.util.DiskLruManager;
import app.tortevel.cn.colgapp.util.HttpJumper;
import app.tortevel.cn.colgapp.util.ToMD5StringUtil;
import app.tortevel.cn.colgapp.util.UserSettingManager;

import com.google.gson.JsonObject;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class PMDetailFragment extends Fragment{

    /**
     * Used both as the view type of the load-more row and as the starting currentPage, meaning the
     * highest page is not yet known.
     */
    static final int loadMoreViewMark = -1;
    String touid;
    String username;
    DiskLruManager diskLruManager;
    int currentPage = loadMoreViewMark;
    PMBean pmBean;
    Activity mActivity;
    PullLoadMoreManager freshManager;
    Button button;
    PMDetailAdapter adapter;
    RecyclerView recyclerView;
    View loadingScreen;

    /**
     * Arguments go in a Bundle so they are restored when the system recreates the fragment;
     * onCreate reads them back.
     */
    public static PMDetailFragment newInstance(String touid, String username){
        Bundle bundle = new Bundle();
        bundle.putString("touid", touid);
        bundle.putString("username", username);
        PMDetailFragment fragment = new PMDetailFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for the inflater, resources and UI-thread posting used below, including from
        // network callbacks.
        this.mActivity = activity;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.touid = getArguments().getString("touid");
            this.username = getArguments().getString("username");
        }
        diskLruManager = DiskLruManager.newInstance(getActivity());
        freshManager = new PullLoadMoreManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout v = (LinearLayout) inflater.inflate(R.layout.pm_detail_layout, container, false);
        button = (Button) v.findViewById(R.id.pm_reply_btn);
        recyclerView = (RecyclerView) v.findViewById(R.id.recycler);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mActivity);
        recyclerView.setLayoutManager(linearLayoutManager);
        // Reverse layout puts position 0 at the bottom, so the messages of the highest page sit at
        // the bottom and the load-more row, the last position, at the top.
        linearLayoutManager.setReverseLayout(true);
        loadingScreen = inflater.inflate(R.layout.loading_screen, v, false);
        v.addView(loadingScreen);
        // Called on each view creation; switchStatus runs only while pmBean is still null.
        loadData(0);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requires this fragment to be a child of a PMFragment; the cast fails otherwise.
                PMFragment pmFragment = (PMFragment) getParentFragment();
                pmFragment.showNewPMFragment(username);
            }
        });

        return v;
    }

    /**
     * Flips between list-with-button and loading screen based on the list's current visibility,
     * posted to the UI thread; it does nothing if no activity was attached.
     */
    void switchStatus() {
        if (mActivity != null)
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (recyclerView.getVisibility() == View.GONE) {
                        recyclerView.setVisibility(View.VISIBLE);
                        loadingScreen.setVisibility(View.GONE);
                        button.setVisibility(View.VISIBLE);
                    } else {
                        recyclerView.setVisibility(View.GONE);
                        button.setVisibility(View.GONE);
                        loadingScreen.setVisibility(View.VISIBLE);
                    }
                }
            });
    }

    void loadNextPage() {
        // Example with a highest page of 3: calls load page 2, then 1, then the next call drops to
        // 0, resets currentPage to 3 and marks no more pages without a request.
        currentPage--;
        if (currentPage < 1) {
            currentPage = pmBean.getMaxPage();
            freshManager.setCurrentStatus(PullLoadMoreManager.PullUpStatus.no_more);
        } else {
            loadData(currentPage);
        }
    }

    public void loadData(int page) {
        // Without a touid argument no request is made.
        if (touid != null) {
            final int p = page;
            String url = HttpJumper.getPmDetailListAddr(touid, page);
            // The bean is created once, on the first request; later pages are added to the same
            // bean.
            if (pmBean == null) {
                switchStatus();
                pmBean = new PMBean();
            }
            ColgNetwork.loadGetReqestToJsonString(url, new ColgNetwork.NetworkCallback() {
                @Override
                public void onHttpStringRecieve(JsonObject jsonObject) {
                    if (jsonObject != null) {
                        // Parsing and the first-page bookkeeping happen on the callback's thread,
                        // before the UI runnable reads pmBean.
                        pmBean.loadPMDetail(p, jsonObject);
                        // Only the first successful response replaces the -1 sentinel with the
                        // highest page number.
                        if (currentPage == loadMoreViewMark){
                            currentPage = pmBean.getMaxPage();
                        }
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The adapter is created only after pmBean holds data, which
                                // getItemViewType and onBindViewHolder read without null checks.
                                if (adapter == null) {
                                    adapter = new PMDetailAdapter();
                                    recyclerView.setAdapter(adapter);
                                } else {
                                    adapter.notifyDataSetChanged();
                                }
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Shows the list and reply button if they were still
                                        // hidden after the first load.
                                        if (recyclerView.getVisibility() == View.GONE) {
                                            recyclerView.setVisibility(View.VISIBLE);
                                            loadingScreen.setVisibility(View.GONE);
                                            button.setVisibility(View.VISIBLE);
                                        }
                                    }
                                });
                                // Lets the load-more row request again on its next bind.
                                freshManager.setCurrentStatus(PullLoadMoreManager.PullUpStatus.complete);
                            }
                        });
                    } else if (p != 0) {
                        // the failed page is asked for again from the load-more row
                        currentPage = p + 1;
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The error row's click sets loading before retrying, so a bind
                                // during the retry does not send a second request.
                                freshManager.setStatusError(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        freshManager.setCurrentStatus(PullLoadMoreManager.PullUpStatus.loading);
                                        loadNextPage();
                                    }
                                });
                            }
                        });
                    }
                }
            }, UserSettingManager.getCookie(mActivity));

        }
    }

    /**
     * Bounds are set to the bitmap's intrinsic size because an HTML image span draws its drawable
     * only within its bounds. Returns null when no activity was attached.
     */
    BitmapDrawable createDrawableFromBitmap(Bitmap bitmap) {
        BitmapDrawable mDrawable;
        if (mActivity != null) {
            Resources res = mActivity.getResources();
            mDrawable = new BitmapDrawable(res, bitmap);
            final int width = mDrawable.getIntrinsicWidth();
            final int height = mDrawable.getIntrinsicHeight();
            mDrawable.setBounds(0, 0, width, height);
        } else {
            mDrawable = null;
        }
        return mDrawable;
    }

    /**
     * Rows are the bean's current messages plus one trailing load-more row.
     */
    class PMDetailAdapter extends RecyclerView.Adapter<PMDetailViewHolder> {

        @Override
        public PMDetailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v;
            if (viewType == loadMoreViewMark) {
                v = freshManager.inflateLoadMoreView(getActivity().getLayoutInflater());
            } else {
                v =  mActivity.getLayoutInflater().inflate(R.layout.pm_detail_item, parent, false);
            }
            return new PMDetailViewHolder(v);
        }

        @Override
        public void onBindViewHolder(PMDetailViewHolder holder, int position) {
            if (holder.getItemViewType() == loadMoreViewMark) {
                // Loading is set first so repeated binds of this row request only one page.
                if (!freshManager.isNoMore() && !freshManager.isLoading()) {
                    freshManager.setCurrentStatus(PullLoadMoreManager.PullUpStatus.loading);
                    loadNextPage();
                }
            } else {
                // pages are stored by page number; the newest page holds the first positions
                int mPosition = position % pmBean.getMgsPerPage();
                int page = pmBean.getMaxPage() - position/pmBean.getMgsPerPage();
                PMDetailData detailData = pmBean.getPmDetailList().get(page).get(mPosition);
                holder.setupData(detailData);
            }
        }

        @Override
        public int getItemViewType(int position) {
            int viewType = position;
            // The position just past the messages is the load-more row; every other row uses its
            // position as view type, so holders are reused only for that position.
            if (position == pmBean.getCurrentSize()) {
                viewType = loadMoreViewMark;
            }
            return viewType;
        }

        @Override
        public int getItemCount() {
            int size = 0;
            // Guards the count when no pages are loaded; the count still includes the load-more
            // row.
            if (pmBean != null && pmBean.getPmDetailList() != null) {
                size = pmBean.getCurrentSize();
            }
            return size + 1;
        }

    }

    /**
     * Renders one message and acts as the image getter for its HTML, so pmContent and htmlString
     * hold the message bound last.
     */
    class PMDetailViewHolder extends RecyclerView.ViewHolder implements Html.ImageGetter {

        TextView pmContent;
        String htmlString;

        public PMDetailViewHolder(View itemView) {
            super(itemView);
        }

        public void setupData(PMDetailData pmDetailData) {
            TextView pmUsrname = (TextView) itemView.findViewById(R.id.pm_username);
            TextView pmDate = (TextView) itemView.findViewById(R.id.pm_date);
            ImageView imageView = (ImageView) itemView.findViewById(R.id.avatar);
            // pmContent and htmlString are kept in fields so the download task can re-render the
            // message after an image is cached.
            pmContent = (TextView) itemView.findViewById(R.id.pm_content);
            pmUsrname.setText(pmDetailData.msgfrom);

            pmDate.setText(pmDetailData.vdateline);

            pmContent.setText(Html.fromHtml(htmlString = pmDetailData.message, this, null));

            Picasso.with(mActivity).load(pmDetailData.msgfromid_avatar).into(imageView);
        }

        @Override
        public Drawable getDrawable(final String source) {
            Drawable drawable = null;
            // The cache key is the MD5-based disk key of the image URL, the same key used when
            // storing below.
            Bitmap bmp = diskLruManager.getBitmapFromDiskLruCache(ToMD5StringUtil.hashKeyForDisk(source), mActivity);
            if (bmp != null) {
                drawable = createDrawableFromBitmap(bmp);
            } else {
                // not cached yet: download, cache, then re-render the message
                new AsyncTask<String, Void, Drawable>() {
                    // The drawable returned by doInBackground is not used; onPostExecute only
                    // checks needReload.
                    String url;
                    boolean needReload = false;
                    @Override
                    protected Drawable doInBackground(String... params) {
                        String webAddr = params[0];
                        url = webAddr;
                        Drawable mDrawable = null;
                        if (webAddr != null) {
                            try {
                                Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
                                // Picasso's get() downloads synchronously, which is allowed here
                                // because doInBackground runs off the UI thread.
                                Bitmap bitmap = Picasso.with(getActivity()).load(webAddr).get();
                                mDrawable = createDrawableFromBitmap(bitmap);
                                // Writes are serialised on the shared cache object because a
                                // separate task starts for each uncached image.
                                synchronized (diskLruManager){
                                    diskLruManager.putBitmapToDiskLruCache(ToMD5StringUtil.hashKeyForDisk(url), bitmap, format);
                                    needReload = true;
                                }
                            } catch (Exception e) {
                                try {
                                    e.printStackTrace();
                                } catch (Exception e1) {
                                    this.cancel(true);
                                }
                                return null;
                            }
                        }
                        return mDrawable;
                    }

                    @Override
                    protected void onPostExecute(Drawable drawable) {
                        if (needReload) {
                            // Re-renders whatever message this holder holds now; images still
                            // uncached start further downloads, and each success triggers another
                            // render.
                            pmContent.setText(Html.fromHtml(htmlString, PMDetailViewHolder.this, null));
                        }
                    }
                }.execute(source);
            }
            // Null on a cache miss; the image appears only after the re-render.
            return drawable;
        }
    }
}
