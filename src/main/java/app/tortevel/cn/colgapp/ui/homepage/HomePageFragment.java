/*
 * Builds the home page by inflating a fixed layout, wiring two shortcut tiles, then requesting the
 * home page data. Once HomePageBean has parsed the JSON, it fills an endless ad carousel, three
 * article labels, a hot-discussion list and two optional banners, then hides the loading
 * placeholders. All of that view building runs inside the network callback on the UI thread, so
 * only the shortcut tiles respond before the response arrives. The carousel adapter shares the
 * images cache and imgJsonArray with the fragment; both are assigned in the callback before the
 * adapter is created. Taps on articles, threads and banners end in loadArticle, a
 * ViewThreadActivity launch, or an outside app for banner links that are not recognised.
 */
package app.tortevel.cn.colgapp.ui.homepage;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.tortevel.cn.colgapp.R;
import app.tortevel.cn.colgapp.beans.HomePageBean;
import app.tortevel.cn.colgapp.data.HomePageAdData;
import app.tortevel.cn.colgapp.data.HomePageArticleData;
import app.tortevel.cn.colgapp.data.HomePageThreadData;
import app.tortevel.cn.colgapp.effect.CircleTransform;
import app.tortevel.cn.colgapp.effect.RoundedTransformation;
import app.tortevel.cn.colgapp.ui.ThreadListActivity;
import app.tortevel.cn.colgapp.ui.ViewThreadActivity;
import app.tortevel.cn.colgapp.ui.base.ActivitySafeFragment;
import app.tortevel.cn.colgapp.ui.iInfinityAdapterCount;
import app.tortevel.cn.colgapp.util.ColgNetwork;
import app.tortevel.cn.colgapp.util.ColgRealmParser;
import app.tortevel.cn.colgapp.util.CommonUtil;
import app.tortevel.cn.colgapp.util.HttpJumper;

import cn.trinea.android.view.autoscrollviewpager.AutoScrollViewPager;

import com.google.gson.JsonObject;
import com.jess.ui.TwoWayGridView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.viewpagerindicator.PageIndicator;

import java.util.ArrayList;

/**
 * Relies on basicLayout and mActivity, which it inherits, for the inflated root view and the host
 * activity used by every launch and image load below.
 */
public class HomePageFragment extends ActivitySafeFragment {

    /**
     * Maps a label's index in HomePageBean.homePageArticleDatas to its container view: index 0 is
     * the event card, 1 the keyword grid and 2 the hot-news list, so the bean may supply at most
     * three label lists.
     */
    int[] labelID = {
            R.id.event_label
            , R.id.hotnews_label
            , R.id.hotlinenews_label
    };

    AutoScrollViewPager viewPager;
    PageIndicator mIndicator;

    HomePageBean homePageBean;

    /**
     * Bitmap cache parallel to imgJsonArray: slot n holds the loaded image of ad n, or null until
     * it has loaded, so a page that shows the same ad again skips a second download.
     */
    Bitmap []images;
    /**
     * Carousel ad entries taken from the bean; its length fixes the number of ad slots and the
     * size of images.
     */
    HomePageAdData[] imgJsonArray;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the returned view is attached to the container by the
        // fragment framework, not here.
        basicLayout = inflater.inflate(R.layout.main_page_layout, container, false);
        //基础功能区点击事件
        RelativeLayout zixun = (RelativeLayout) basicLayout.findViewById(R.id.zixun);
        CommonUtil.buttonEffect(zixun);
        zixun.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), HeadLineActivity.class);
                startActivity(intent);
                // Called right after startActivity so this slide animation replaces the default
                // transition for that launch.
                mActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });
        RelativeLayout taolun = (RelativeLayout) basicLayout.findViewById(R.id.taolun);
        CommonUtil.buttonEffect(taolun);
        taolun.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HttpJumper.GET_THREAD_LIST_PAGE_URL("171", "1");
                Intent intent = new Intent(getActivity(), ThreadListActivity.class);
                intent.putExtra("fid", "171");
                intent.putExtra("forumn_name", "心情咖啡屋");
                startActivity(intent);
                mActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });

        //加载所有的标签内容
        String url = HttpJumper.getHomepageLabels();
        // Parsing happens in the callback itself, while all view work is posted with
        // runOnUiThread, because Android views may only be changed on the UI thread.
        ColgNetwork.loadGetReqestToJsonString(url, new ColgNetwork.NetworkCallback() {
            @Override
            public void onHttpStringRecieve(JsonObject json) {
                // An existing bean is reused, so a repeated response refills the same object
                // instead of creating a new one.
                if (homePageBean == null) {
                    homePageBean = new HomePageBean();
                }
                homePageBean.parseJson(json);

                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        imgJsonArray = homePageBean.adDatas;
                        // images is reallocated to the new ad count, which drops any bitmaps
                        // cached from an earlier response.
                        images = new Bitmap[imgJsonArray.length];

                        RelativeLayout progressBar = (RelativeLayout) basicLayout.findViewById(R.id.viewpager_progressbar);
                        progressBar.setVisibility(View.GONE);

                        viewPager = (AutoScrollViewPager) basicLayout.findViewById(R.id.top_viewpager);
                        ViewGroup v = (ViewGroup)basicLayout.findViewById(R.id.home_viewpager);
                        v.setVisibility(View.VISIBLE);

                        ArrayList<ImageView> arrayList = new ArrayList<>();
                        //只有一两张广告时每张建三个视图，相邻三页不共用一个视图
                        for (int i = 0; i < imgJsonArray.length * (imgJsonArray.length < 3 ? 3 : 1); i++) {
                            ImageView img = new ImageView(mActivity);
                            img.setLayoutParams(new ViewPager.LayoutParams());
                            img.setImageResource(R.drawable.avatar_placeholder);
                            img.setScaleType(ImageView.ScaleType.FIT_XY);
                            arrayList.add(img);
                        }
                        ImageAdapter imageAdapter = new ImageAdapter(arrayList);
                        viewPager.setAdapter(imageAdapter);
                        // 1073741823 is Integer.MAX_VALUE / 2, the middle of the virtual page
                        // range, so the user can swipe far in either direction. With 2 ads and 6
                        // views, 1073741823 % 6 = 3 picks view 3, and 3 % 2 = 1 shows the second
                        // ad first.
                        viewPager.setCurrentItem(1073741823);
                        viewPager.setAutoScrollDurationFactor(200);
                        viewPager.setSlideBorderMode(0);
                        viewPager.setAutoScrollDurationFactor(5);
                        viewPager.startAutoScroll();

                        mIndicator = (PageIndicator) basicLayout.findViewById(R.id.indicator);
                        // Bound after setAdapter so the indicator sees the carousel adapter rather
                        // than an empty pager.
                        mIndicator.setViewPager(viewPager);

                        //加载数据到Label
                        ArrayList<HomePageArticleData>[] listArray = homePageBean.homePageArticleDatas;
                        // Entries of listArray are matched to labelID by index, so the order of
                        // lists in the bean decides which container each one fills.
                        for (int labelIndex = 0; labelIndex < listArray.length;labelIndex++){

                            final ArrayList<HomePageArticleData> homePageArticleDataArrayList = listArray[labelIndex];
                            ViewGroup mainView = (ViewGroup) basicLayout.findViewById(labelID[labelIndex]);
                            mainView.setVisibility(View.VISIBLE);

                            switch (labelIndex){

                                case 0:{ //载入专题
                                    // The event card shows only the first entry of its list; an
                                    // empty list here throws IndexOutOfBoundsException and stops
                                    // the rest of the page from filling.
                                    final HomePageArticleData homeData1 = homePageArticleDataArrayList.get(0);
                                    TextView zhuanti_title = (TextView) mainView.findViewById(R.id.zhuanti_title);
                                    zhuanti_title.setText(homeData1.title);

                                    ImageView imageView = (ImageView) mainView.findViewById(R.id.zhuanti_img);
                                    Picasso.with(mActivity)
                                            .load(homeData1.image_url)
                                            .into(imageView);

                                    TextView zhuanti_remark = (TextView) mainView.findViewById(R.id.zhuanti_remark);
                                    zhuanti_remark.setText(homeData1.remark);

                                    mainView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            loadArticle("" + homeData1.article_id);
                                        }
                                    });

                                }break;

                                case 1:{ //载入关键词
                                    // findViewById on a view returns the view itself when its own
                                    // id matches, and mainView already carries labelID[1], so
                                    // gridView is mainView cast to TwoWayGridView.
                                    TwoWayGridView gridView = (TwoWayGridView)mainView.findViewById(labelID[labelIndex]);
                                    final ArrayList<HomePageArticleData> array = homePageArticleDataArrayList;
                                    if (gridView != null){
                                        // Only getCount and getView carry data; getItem and
                                        // getItemId return fixed placeholder values.
                                        gridView.setAdapter(new BaseAdapter() {
                                            @Override
                                            public int getCount() {
                                                return array.size();
                                            }

                                            @Override
                                            public Object getItem(int i) {
                                                return null;
                                            }

                                            @Override
                                            public long getItemId(int i) {
                                                return 0;
                                            }

                                            @Override
                                            public View getView(int index, View view, ViewGroup viewGroup) {
                                                // Rows are recycled: a passed-in view is reused as
                                                // is, and every field, the click listener and the
                                                // background are set again below so it never keeps
                                                // the previous row's article.
                                                if (view == null) {
                                                    view = mActivity.getLayoutInflater().inflate(R.layout.key_word_basic_view, viewGroup, false);
                                                }
                                                final HomePageArticleData homeData = array.get(index);

                                                TextView kw_title = (TextView) view.findViewById(R.id.key_word_title);
                                                kw_title.setText(homeData.title);

                                                TextView kw_remark = (TextView) view.findViewById(R.id.key_word_summary);
                                                kw_remark.setText(homeData.remark);

                                                TextView kw_commonts = (TextView) view.findViewById(R.id.key_word_reply);
                                                kw_commonts.setText(homeData.comment_nums);

                                                view.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        loadArticle("" + homeData.article_id);
                                                    }
                                                });
                                                // Color.parseColor throws IllegalArgumentException
                                                // for a colour string it cannot read, so every
                                                // keyword entry needs a valid colour such as
                                                // "#RRGGBB".
                                                view.setBackgroundColor(Color.parseColor(homeData.color));
                                                return view;
                                            }
                                        });
                                    }

                                }break;

                                case 2:{ //载入热点要闻
                                    LinearLayout newsLayout = (LinearLayout)mainView;
                                    // Clearing first keeps a second response from appending
                                    // duplicate rows; newsLayout and mainView are the same view.
                                    newsLayout.removeAllViews();
                                    for (int i = 0; i < homePageArticleDataArrayList.size(); i++) {
                                        final HomePageArticleData homeData = homePageArticleDataArrayList.get(i);

                                        ViewGroup subView = (ViewGroup) mActivity.getLayoutInflater().inflate(R.layout.homelabel_subview_c, mainView, false);

                                        setupLabelData(subView, homeData);

                                        TextView date = (TextView) subView.findViewById(R.id.article_date);
                                        // create_time must be a decimal number string;
                                        // Long.parseLong throws NumberFormatException for anything
                                        // else.
                                        date.setText(CommonUtil.DateStringFromNow(Long.parseLong(homeData.create_time)));

                                        newsLayout.addView(subView);

                                        // A divider goes between rows but not after the last one:
                                        // 3 articles give row, line, row, line, row.
                                        if (i != homePageArticleDataArrayList.size() - 1) {
                                            View view = mActivity.getLayoutInflater().inflate(R.layout.bottom_line_view, mainView, false);
                                            mainView.addView(view);
                                        }
                                    }
                                }break;
                            }
                        }

                        //热门讨论
                        LinearLayout mainView = (LinearLayout) basicLayout.findViewById(R.id.hotdisc_label);
                        // Cleared for the same reason as the hot-news list, then shown, because
                        // the section starts hidden until data is present.
                        mainView.removeAllViews();
                        mainView.setVisibility(View.VISIBLE);
                        for (int i = 0; i < homePageBean.threadList.size(); i++) {
                            final HomePageThreadData homeData = homePageBean.threadList.get(i);

                            ViewGroup subView = (ViewGroup) mActivity.getLayoutInflater().inflate(R.layout.homelabel_subview_d, mainView, false);

                            // Unlike the article labels, these rows are forum threads, so a tap
                            // opens ViewThreadActivity with the thread id instead of loadArticle.
                            subView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent(mActivity, ViewThreadActivity.class);
                                    intent.putExtra("jump_tid", homeData.thread_id);
                                    mActivity.startActivity(intent);
                                    mActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                                }
                            });

                            TextView title = (TextView) subView.findViewById(R.id.article_title);
                            TextView summary = (TextView) subView.findViewById(R.id.article_summary);
                            ImageView imageView = (ImageView) subView.findViewById(R.id.article_img);
                            TextView textView = (TextView)subView.findViewById(R.id.article_author);

                            // Subject and remark pass through CommonUtil.ToDBC before display,
                            // while the author name is shown as received.
                            String titleText = CommonUtil.ToDBC(homeData.subject);
                            String remarkText =
                                    CommonUtil.ToDBC(homeData.remark);

                            title.setText(titleText);
                            summary.setText(remarkText);
                            textView.setText(homeData.author);
                            // Thread covers are cropped with CircleTransform, whereas article
                            // images in setupLabelData use RoundedTransformation.
                            Picasso.with(mActivity)
                                    .load(homeData.cover_url)
                                    .transform(new CircleTransform())
                                    .into(imageView);
                            TextView date = (TextView) subView.findViewById(R.id.article_date);
                            // Same rule as the hot-news rows: create_time must parse as a long.
                            date.setText(CommonUtil.DateStringFromNow(Long.parseLong(homeData.create_time)));

                            mainView.addView(subView);
                            // Dividers are placed only between thread rows, never after the last
                            // one.
                            if (i != homePageBean.threadList.size() - 1) {
                                View view = mActivity.getLayoutInflater().inflate(R.layout.bottom_line_view, mainView, false);
                                mainView.addView(view);
                            }
                        }

                        // The two fixed banners are optional; a null entry leaves its view with
                        // whatever the layout defines and no click handler.
                        HomePageAdData ad1 = homePageBean.adData1;
                        if (ad1 != null){
                            initAd(ad1, R.id.main_page_banner1);
                        }

                        HomePageAdData ad2 = homePageBean.adData2;
                        if (ad2 != null){
                            initAd(ad2, R.id.main_page_banner2);
                        }

                        LinearLayout eventProgress = (LinearLayout) basicLayout.findViewById(R.id.event_progressbar);
                        LinearLayout hotnewsProgress = (LinearLayout)basicLayout.findViewById(R.id.hotnews_progressbar);
                        LinearLayout hotlinenewsProgress = (LinearLayout)basicLayout.findViewById(R.id.hotlinenews_progressbar);
                        LinearLayout discProgress = (LinearLayout)basicLayout.findViewById(R.id.hotdisc_progressbar);

                        // The placeholders are hidden only after every section has been filled, so
                        // an exception earlier in this runnable leaves them visible.
                        eventProgress.setVisibility(View.GONE);
                        hotnewsProgress.setVisibility(View.GONE);
                        hotlinenewsProgress.setVisibility(View.GONE);
                        discProgress.setVisibility(View.GONE);
                    }
                });
            }
        });



        // The layout is returned at once, still unfilled; the callback populates it later.
        return basicLayout;
    }

    /**
     * Used by the hot-news rows: it binds title, image and an optional summary, and routes a tap
     * on the whole row to loadArticle with the row's article id.
     */
    void setupLabelData(ViewGroup subView, final HomePageArticleData homeData){
        subView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadArticle("" + homeData.article_id);
            }
        });
        CommonUtil.buttonEffect(subView);
        TextView title = (TextView) subView.findViewById(R.id.article_title);
        TextView summary = (TextView) subView.findViewById(R.id.article_summary);
        ImageView imageView = (ImageView) subView.findViewById(R.id.article_img);
        String titleText = homeData.title;
        String remarkText = homeData.remark;
        Picasso.with(mActivity)
                .load(homeData.image_url)
                .transform(new RoundedTransformation(15, 15))
                .into(imageView);

        title.setText(titleText);
        // Layouts without an article_summary view are allowed; the summary is then simply skipped.
        if (summary != null) {
            summary.setText(remarkText);
        }
    }

    /**
     * Binds a static banner: the image is loaded into it through Picasso and a tap goes through
     * onBannerClick with the ad's link.
     */
    void initAd(final HomePageAdData adData, int id){
        ImageView banner = (ImageView) basicLayout.findViewById(id);
        banner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBannerClick(adData.url);
            }
        });
        Picasso.with(mActivity)
                .load(adData.image_url)
                .into(banner);
        banner.setScaleType(ImageView.ScaleType.FIT_XY);
    }

    /**
     * Routes a link in order of preference: a link isNewsApiURL accepts opens the article in the
     * app, a link parseTid turns into a thread id opens ViewThreadActivity, and anything else goes
     * to an outside app through ACTION_VIEW.
     */
    void onBannerClick(String url){
        String aid = HttpJumper.isNewsApiURL(url);
        if (aid != null){
            loadArticle(aid);
        }else {
            String tid = ColgRealmParser.parseTid(url);
            if (tid != null) {
                /**
                 * 在软件内加载链接
                 */
                Intent intent = new Intent(mActivity, ViewThreadActivity.class);
                intent.putExtra("jump_tid", tid);
                mActivity.startActivity(intent);
                mActivity.overridePendingTransition(
                        android.R.anim.slide_in_left,
                        android.R.anim.slide_out_right);
            } else {
                /**
                 * 在软件外加载链接
                 */
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(browserIntent);
                mActivity.overridePendingTransition(
                        android.R.anim.slide_in_left,
                        android.R.anim.slide_out_right);
            }
        }
    }

    /**
     * Requires the parent fragment to be a HomeTabHostFragment; any other parent throws
     * ClassCastException, and no parent gives a NullPointerException.
     */
    void changeTab(int tabID){
        HomeTabHostFragment tabHostFragment = (HomeTabHostFragment)getParentFragment();
        tabHostFragment.changePage(tabID);
    }


    /**
     * Presents a small pool of ad views as an almost endless page range, folding each virtual
     * position back onto a pooled view and then onto an ad by modulo.
     */
    public class ImageAdapter extends PagerAdapter implements iInfinityAdapterCount {

        private ArrayList<ImageView> viewlist;

        public ImageAdapter(ArrayList<ImageView> viewlist) {
            this.viewlist = viewlist;
        }

        @Override
        public int getCount() {
            // Integer.MAX_VALUE pages make the carousel appear endless; an empty pool reports 0 so
            // nothing is built.
            return viewlist.isEmpty() ? 0 : Integer.MAX_VALUE;
        }

        @Override
        public boolean isViewFromObject(View pageView, Object object) {
            return pageView == object;
        }

        /**
         * Views are not removed here; instantiateItem detaches a pooled view from its old parent
         * before reusing it.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // First fold: the virtual position onto one of the pooled views.
            int i = position % viewlist.size();

            // Just make sure the index is never negative
            if (i < 0) {
                i += viewlist.size();
            }
            // Second fold: the view onto an ad. With 2 ads and 6 views, views 0, 2 and 4 show ad
            // 0, and views 1, 3 and 5 show ad 1, so each view always stands for the same ad.
            final int finalPosition = i % images.length;

            ImageView view = viewlist.get(i);

            if (imgJsonArray != null) {

                Target target = new Target() {
                    @Override
                    public void onPrepareLoad(Drawable placeHolder) {
                    }

                    @Override
                    public void onBitmapLoaded(final Bitmap b, Picasso.LoadedFrom from) {
                        // The bitmap is cached and shown on the UI thread; once cached, later
                        // pages for this ad take the else branch below and skip the download.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                images[finalPosition] = b;
                                view.setImageBitmap(b);
                            }
                        });
                    }
                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {
                    }
                };

                if (images[finalPosition] == null){
                    view.setTag(target); //Picasso只弱引用Target，载入期间由视图持有
                    Picasso.with(mActivity).load(imgJsonArray[finalPosition].image_url).into(target);
                }else {
                    view.setImageBitmap(images[finalPosition]);
                }
            }


            // Because each view always maps to the same ad, setting the listener again on every
            // instantiation keeps the same link target.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBannerClick(imgJsonArray[finalPosition].url);
                }
            });

            // A pooled view may still be attached from an earlier page, and addView throws
            // IllegalStateException for a view that already has a parent, so it is detached first.
            ViewParent vp = view.getParent();
            if (vp != null) {
                ViewGroup parent = (ViewGroup) vp;
                parent.removeView(view);
            }
            container.addView(view);
            return view;
        }

        @Override
        public int getRealCount() {
            // Reports the number of ads, not the virtual page count returned by getCount.
            return images.length;
        }
    }

    /**
     * Opens an article by id in NewsContentActivity.
     */
    void loadArticle(String aid){
        Intent intent = new Intent(mActivity, NewsContentActivity.class);
        intent.putExtra("article_id", aid);
        // Started through the activity with request code 0, so any result goes to the activity's
        // onActivityResult rather than this fragment's.
        mActivity.startActivityForResult(intent, 0);
        mActivity.overridePendingTransition(
                android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

}
