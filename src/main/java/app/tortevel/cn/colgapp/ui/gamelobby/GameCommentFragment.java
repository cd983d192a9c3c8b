/*
 * Lists the comments of one item, named by the aid argument, page by page, and lets the user post
 * a new one. loadData fetches a page and hands the JSON to NewsCommentBean, from which MyAdapter
 * reads its count and rows. The adapter adds a trailing load-more row, and binding that row calls
 * loadNextPage, so reaching the end pulls the next page until maxPage is passed. The ReplyLayout
 * child fragment sends text through onSendButtonClick, after which the current page is fetched
 * again. Each row, a VH, renders the comment's HTML and redraws it as inline images arrive from
 * the shared ImageHolder.
 */
package app.tortevel.cn.colgapp.ui.gamelobby;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.tortevel.cn.colgapp.R;
import app.tortevel.cn.colgapp.beans.NewsCommentBean;
import app.tortevel.cn.colgapp.data.NewsCommentData;
import app.tortevel.cn.colgapp.effect.RoundedTransformation;
import app.tortevel.cn.colgapp.ui.ImageHolder;
import app.tortevel.cn.colgapp.ui.PullLoadMoreManager;
import app.tortevel.cn.colgapp.ui.base.ActivitySafeFragment;
import app.tortevel.cn.colgapp.ui.threads.fragments.ReplyLayout;
import app.tortevel.cn.colgapp.util.ColgNetwork;
import app.tortevel.cn.colgapp.util.HttpJumper;
import app.tortevel.cn.colgapp.util.JsonUtil;
import app.tortevel.cn.colgapp.util.ToastUtil;
import app.tortevel.cn.colgapp.util.UserSettingManager;

import com.google.gson.JsonObject;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class GameCommentFragment extends ActivitySafeFragment implements ReplyLayout.SendButtonClickListener{

    ReplyLayout replyLayout;
    PullLoadMoreManager pullUpManager;
    TextView noComment;

    RecyclerView recyclerView;
    LinearLayoutManager layoutManager;
    MyAdapter adapter;

    String aid;
    /**
     * Page last requested; loadNextPage advances it and reloadCurrentPage requests it again.
     */
    int currentCachePage;
    NewsCommentBean newsCommentBean;
    /**
     * Page count taken from the bean after a successful load; it is 0 until then.
     */
    int maxPage;
    int maxPostNum;
    /**
     * Comment rows use their non-negative positions as view types, so this value cannot clash with
     * them.
     */
    final static int loadMoreViewMark=-1;//return -1 for loadmore view mark
    private ImageHolder imageHolder;

    public static GameCommentFragment newInstance(String aid) {
        Bundle bundle = new Bundle();
        bundle.putString("aid", aid);
        GameCommentFragment fragment = new GameCommentFragment();
        fragment.setArguments(bundle);
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Falls back to "0" when the argument is absent.
        aid=getArguments().getString("aid","0");
        imageHolder=new ImageHolder(mActivity);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        basicLayout=inflater.inflate(R.layout.game_comment_layout,container,false);
        pullUpManager=new PullLoadMoreManager();
        noComment=(TextView)basicLayout.findViewById(R.id.news_comment_non);
        noComment.setText("载入中");
        // The reply box is looked up by id from the child fragment manager right after inflation,
        // and its send button reports back to this fragment.
        replyLayout=(ReplyLayout)getChildFragmentManager().findFragmentById(R.id.reply_view);
        replyLayout.setListener(this);
        replyLayout.setEmotionEnable(false); // 禁用表情
        newsCommentBean=new NewsCommentBean();
        recyclerView=null; // the list of this view gets its adapter when the first page comes
        // The first page is requested as soon as the view is built; its reply sets up the list.
        loadData(1);
        return basicLayout;
    }

    /**
     * Records page as current, then requests it. All view work in the callback is posted with
     * runOnUiThread.
     */
    void loadData(final int page){
        currentCachePage =page;
        ColgNetwork.loadGetReqestToJsonString(HttpJumper.getCommontURL(aid, ""+page), new ColgNetwork.NetworkCallback() {
            @Override
            public void onHttpStringRecieve(final JsonObject jsonObject) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // First reply only: finds the list, attaches the adapter and layout
                        // manager, and hides the loading text.
                        if(recyclerView==null){
                            recyclerView=(RecyclerView)basicLayout.findViewById(R.id.recycler);
                            recyclerView.setAdapter(adapter=new MyAdapter());
                            recyclerView.setLayoutManager(layoutManager=new LinearLayoutManager(mActivity));
                            noComment.setVisibility(View.GONE);
                        }
                        // A return of 0 from loadPageData is treated as success: maxPage is
                        // refreshed and the list redrawn. Any other value shows the no-comments
                        // text.
                        if(newsCommentBean.loadPageData(page,jsonObject)==0){
                            noComment.setVisibility(View.GONE);
                            maxPage=newsCommentBean.getMaxPage();
                            adapter.notifyDataSetChanged();
                        }else{
                            noComment.setVisibility(View.VISIBLE);
                            noComment.setText("暂无评论");
                        }
                    }
                });
            }
        });
    }

    /**
     * Example: with maxPage 3 and currentCachePage 3, the counter becomes 4 and exceeds maxPage.
     * It is set back to 3 and the footer switches to no_more, so binding the footer no longer
     * triggers loads.
     */
    void loadNextPage(){
        currentCachePage++;
        if(maxPage==1||currentCachePage>maxPage){
            currentCachePage=maxPage;
            pullUpManager.setCurrentStatus(PullLoadMoreManager.PullUpStatus.no_more);
        }else{
            loadData(currentCachePage);
        }
    }

    public void reloadCurrentPage() {
        //reload current page
        loadData(currentCachePage);
    }

    /**
     * Posts the text as a reply with the user's cookie. The server's MSG string, if present, is
     * shown as a toast. Then, on the main thread, the hint is reset, the send button is re-enabled
     * and the current page is fetched again so the new comment can appear. The current page is
     * also requested once immediately after the post is issued.
     */
    @Override
    public void onSendButtonClick(String contentText) {
        ColgNetwork.loadGetReqestToJsonString(HttpJumper.getReplyNewsComment(aid, "0", contentText), new ColgNetwork.NetworkCallback() {
            @Override
            public void onHttpStringRecieve(JsonObject jsonObject) {
                String str = JsonUtil.getStringIfExists(jsonObject, "MSG");
                if (str != null) {
                    ToastUtil.showMessage(str, mActivity);
                }
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        replyLayout.setTextHint("请输入回复内容");
                        replyLayout.setSendButtonEndable();
                        reloadCurrentPage();
                    }
                });
            }
        }, UserSettingManager.getCookie(mActivity));
        reloadCurrentPage();
    }

    class MyAdapter extends RecyclerView.Adapter<VH>{

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            View v;
            // The load-more footer gets its view from pullUpManager; every other view type gets a
            // comment row inflated into parent.
            if (viewType==loadMoreViewMark){
                v=pullUpManager.inflateLoadMoreView(mActivity.getLayoutInflater());
            }else{
                v=mActivity.getLayoutInflater().inflate(R.layout.game_comment_item,parent,false);
            }
            return new VH(v);
        }

        @Override
        public void onBindViewHolder(VH holder, int position) {
            //pullUp load more
            if(holder.getItemViewType()==loadMoreViewMark){
                //resolve more item then load more
                if(!pullUpManager.isNoMore()){
                    // Binding the footer means it has come into view, so the next page is
                    // requested unless no_more is set; the footer shows loading meanwhile.
                    pullUpManager.setCurrentStatus(PullLoadMoreManager.PullUpStatus.loading);
                    loadNextPage();
                }
            }else {
                // The position is clamped to 0..size-1. With no comments, maxIndex is -1, so the
                // position first becomes -1 and then 0.
                int maxIndex=newsCommentBean.getCommentsSize()-1;
                if(position>=maxIndex)position=maxIndex;
                if(position<0)position=0;
                // position % 10 indexes the list that getPagePosition returns; for example,
                // position 23 reads entry 3 of that list.
                ArrayList<NewsCommentData> list= newsCommentBean.getPagePosition(position);
                NewsCommentData newsCommentData=list.get(position%10);
                holder.setupData(newsCommentData);
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Each comment row uses its own position as its view type, and only the extra last row
            // maps to loadMoreViewMark. With 20 comments, positions 0..19 are rows and 20 is the
            // footer.
            if(position==newsCommentBean.getCommentsSize())position=loadMoreViewMark;
            return position;
        }

        @Override
        public int getItemCount() {
            // The extra one is the footer, so even an empty list shows it.
            return newsCommentBean.getCommentsSize()+1;
        }
    }


    /**
     * The holder also serves as the ImageGetter for its HTML and as the ImageHolder listener, so
     * image loads for a row report back to that row's view.
     */
    class VH extends RecyclerView.ViewHolder implements ImageHolder.ImageHolderListener, Html.ImageGetter {
        private TextView htmlView;
        private String htmlString;
        public VH(View itemView) {
            super(itemView);
        }

        /**
         * The content is rendered in two passes. The first Html.fromHtml turns the stored markup
         * into text, and that text is parsed again as HTML with this holder as ImageGetter, so
         * image tags are fetched through imageHolder. The row view is tagged with its data.
         */
        public void setupData(NewsCommentData newsCommentData) {
            itemView.setTag(newsCommentData);
            TextView author=(TextView)itemView.findViewById(R.id.username);
            TextView time=(TextView)itemView.findViewById(R.id.comment_date);
            htmlView=(TextView)itemView.findViewById(R.id.comment_username);
            author.setText(newsCommentData.username);
            time.setText(newsCommentData.create_time);
        htmlString = Html.fromHtml(newsCommentData.content).toString();
        htmlView.setText(Html.fromHtml(htmlString, this,null));
            //avatar
            ImageView avatar=(ImageView)itemView.findViewById(R.id.user_avatar);
            Picasso.with(mActivity)
                    .load(newsCommentData.headimage)
                    .transform(new RoundedTransformation(10, 4))
                    .into(avatar);
        }

        @Override
        public boolean isThreadCanceled() {
            // Returns false, so this holder never signals cancellation to imageHolder.
            return false;
        }

        @Override
        public void onAsyncTaskComplete(String url, Drawable drawable) {
            // Runs when imageHolder finishes an image. Re-parsing the same HTML makes getDrawable
            // run again for each image source.
            htmlView.setText(Html.fromHtml(htmlString,this,null));
        }

        @Override
        public void onProgress(int percent) {

        }

        @Override
        public Bitmap onBitmapLoaded(Bitmap bitmap) {
            return null;
        }

        @Override
        public Drawable getDrawable(String source) {
            // Passes this holder as listener, so a finished load triggers the redraw in
            // onAsyncTaskComplete.
            return imageHolder.getDrawable(source,this);
        }
    }


}
