/*
 * Shows an article's hot comments as a fixed stack of rows inside a LinearLayout, with a button
 * that opens NewsCommentActivity for the same article. The host fills it by calling setupDatas
 * after the view exists, and each call rebuilds every row. Inline images in comment text follow
 * the same cache-or-fetch path as the full comment list, and threadCanceled stops pending fetches
 * after onDestroy.
 */
package app.tortevel.cn.colgapp.ui.news;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.tortevel.cn.colgapp.R;
import app.tortevel.cn.colgapp.beans.NewsCommentBean;
import app.tortevel.cn.colgapp.data.NewsCommentData;
import app.tortevel.cn.colgapp.ui.AsycImageLoadingTask;
import app.tortevel.cn.colgapp.ui.ImageHolder;
import app.tortevel.cn.colgapp.ui.base.ActivitySafeFragment;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class NewsCommentFragment extends ActivitySafeFragment {

    Button btnShowAllCom;
    LinearLayout listView;
    TextView noCommentText;
    String aid;
    ImageHolder imageHolder;
    NewsCommentBean newsCommentBean;

    private boolean threadCanceled;

    void post(String articleID, String replyID, String content) {
        new FormEncodingBuilder()
                .add("aid", articleID)
                .add("rid", replyID)
                .add("content", content);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The image cache is created per fragment, before any row can need it.
        imageHolder = new ImageHolder(mActivity);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        basicLayout = inflater.inflate(R.layout.news_hot_comments_layout, container, false);
        listView = (LinearLayout) basicLayout.findViewById(R.id.news_main_comments);
        noCommentText = (TextView) basicLayout.findViewById(R.id.news_comment_non);
        btnShowAllCom = (Button) basicLayout.findViewById(R.id.news_comment_all_btn);

        btnShowAllCom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the aid stored by the last setupDatas call.
                Intent intent = new Intent(mActivity, NewsCommentActivity.class);
                intent.putExtra("aid", aid);
                NewsCommentFragment.this.startActivityForResult(intent, 0);
            }
        });
        return basicLayout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        imageHolder = null;
        threadCanceled = true;
    }

    /**
     * Requires onCreateView to have run first, since it writes into the views found there. A null
     * bean shows the no-comment text. Otherwise the old rows are removed and one inflated row is
     * added per hot comment, in list order.
     */
    public void setupDatas(String aid, NewsCommentBean newsCommentBean) {
        this.aid = aid;
        if (newsCommentBean == null) {
            listView.setVisibility(View.GONE);
            noCommentText.setVisibility(View.VISIBLE);
        } else {
            noCommentText.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            listView.removeAllViews();
            this.newsCommentBean = newsCommentBean;
            ArrayList<NewsCommentData> list = newsCommentBean.getNewsHotCommentDatas();
            for (int i = 0; i < list.size(); ++i) {
                // Inflated with listView as parent for layout params but not attached, so each row
                // is added explicitly below.
                NewsCommentFragment.ViewHolder vh = new NewsCommentFragment.ViewHolder(mActivity.getLayoutInflater()
                        .inflate(R.layout.news_hot_comment_item, listView, false));
                NewsCommentData newsCommentData = list.get(i);
                vh.setDatas(newsCommentData);
                listView.addView(vh.contentView);
            }
        }
    }

    /**
     * Binds one hot-comment row and supplies drawables for img tags in its HTML text.
     */
    class ViewHolder implements Html.ImageGetter {
        public View contentView;
        TextView htmlText;
        String htmlString;

        public ViewHolder(View v) {
            contentView = v;
        }

        public void setDatas(NewsCommentData newsCommentData) {
            TextView author = (TextView) contentView.findViewById(R.id.news_comment_author);
            TextView praise = (TextView) contentView.findViewById(R.id.news_comment_praise_num);
            TextView time = (TextView) contentView.findViewById(R.id.news_comment_time);
            ImageView avatar = (ImageView) contentView.findViewById(R.id.avatar);
            htmlText = (TextView) contentView.findViewById(R.id.news_comment_text);


            author.setText(newsCommentData.username);
            praise.setText("支持(" + (newsCommentData.praise + newsCommentData.oppose) + ")");
            time.setText(newsCommentData.create_time);

            // The avatar loads through Picasso, while inline images use imageHolder instead.
            Picasso.with(mActivity).load(newsCommentData.headimage).into(avatar);
            htmlString = newsCommentData.content;
            // The content is decoded to plain text, then parsed again as HTML with this holder as
            // the image getter, as in the activity's rows.
            htmlString = Html.fromHtml(newsCommentData.content).toString();
            htmlText.setText(Html.fromHtml(htmlString, this, null));

        }

        @Override
        public Drawable getDrawable(String source) {
            Drawable drawable = imageHolder.getDrawable(source, mActivity);
            if (drawable == null) {
                new AsycImageLoadingTask(mActivity, imageHolder
                        , new AsycImageLoadingTask.TaskListener() {
                    @Override
                    public void onTaskComplete() {
                        htmlText.setText(Html.fromHtml(htmlString, ViewHolder.this, null));
                    }
                    @Override
                    public boolean isThreadCanceled() {
                        return threadCanceled;
                    }
                }).execute(source);
            }
            if (drawable == null) {
                drawable = getResources().getDrawable(R.drawable.avatar_placeholder);
                assert drawable != null;
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            }
            return drawable;
        }

    }
}
