/*
 * Shows the hot comments of one news article as item views stacked in a LinearLayout, or a
 * placeholder text when no comment bean is given. The host calls setupDatas after the view exists,
 * and each comment gets a ViewHolder that fills in author, time, the praise plus oppose total, the
 * avatar and an HTML body whose inline images come from the shared ImageHolder. Tapping the praise
 * GIF plays it once and sends a praise GET request with the user's cookie; a reply carrying MSG is
 * toasted and the host NewsContentActivity reloads its comments. The show-all button opens
 * NewsCommentActivity for the same article id.
 */
package app.tortevel.cn.colgapp.ui.homepage;

import android.content.Intent;
import android.graphics.Bitmap;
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
import app.tortevel.cn.colgapp.ui.ImageHolder;
import app.tortevel.cn.colgapp.ui.base.ActivitySafeFragment;
import app.tortevel.cn.colgapp.util.ColgNetwork;
import app.tortevel.cn.colgapp.util.HttpJumper;
import app.tortevel.cn.colgapp.util.JsonUtil;
import app.tortevel.cn.colgapp.util.ToastUtil;
import app.tortevel.cn.colgapp.util.UserSettingManager;

import com.google.gson.JsonObject;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class NewsCommentFragment extends ActivitySafeFragment
{
    LinearLayout listView;
    NewsCommentBean newsCommentBean;
    Button btnShowAllCom;
    TextView noCommentText;
    /**
     * Set to true in onDestroy and never reset; every ViewHolder reports it to ImageHolder through
     * isThreadCanceled.
     */
    private boolean threadCanceled;

    /**
     * Article id stored by setupDatas; the show-all click reads it only when tapped, so it is null
     * until setupDatas has run.
     */
    String aid;

    /**
     * Created in onCreate and set to null in onDestroy; ViewHolder.getDrawable creates a new one
     * if it finds null.
     */
    ImageHolder imageHolder;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        imageHolder = new ImageHolder(mActivity);
    }

    @Override
    public @Nullable
    View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated without attaching (false) because the fragment framework adds the returned view
        // to the container itself.
        this.basicLayout = inflater.inflate(R.layout.news_hot_comments_layout, container, false);
        this.listView = (LinearLayout) this.basicLayout.findViewById(R.id.news_main_comments);
        this.noCommentText = (TextView) this.basicLayout.findViewById(R.id.news_comment_non);
        this.btnShowAllCom = (Button) this.basicLayout.findViewById(R.id.news_comment_all_btn);
        this.btnShowAllCom.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                {
                    Intent intent = new Intent(mActivity, NewsCommentActivity.class);
                    // aid is read at click time, so the latest value passed to setupDatas is sent.
                    intent.putExtra("aid", aid);
                    startActivityForResult(intent, 0);
                }
            }
        });
        return this.basicLayout;
    }

    void post(String articleID, String replyID, String content)
    {
        new FormEncodingBuilder()
                .add("aid", articleID)
                .add("rid", replyID)
                .add("content", content);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        this.imageHolder = null;
        // After this, any ViewHolder still asked by ImageHolder answers that its thread is
        // canceled.
        this.threadCanceled = true;
    }


    /**
     * Precondition: onCreateView must have run, because listView and noCommentText are used
     * directly. A null bean only swaps visibility and keeps the previous newsCommentBean; a
     * non-null bean rebuilds the whole list.
     */
    public void setupDatas(String aid, NewsCommentBean newsCommentBean)
    {
        this.aid = aid;
        if (newsCommentBean == null)
        {
            this.listView.setVisibility(View.GONE);
            this.noCommentText.setVisibility(View.VISIBLE);
        } else
        {
            this.noCommentText.setVisibility(View.GONE);
            this.listView.setVisibility(View.VISIBLE);
            // Clears earlier item views so a second call replaces the comments instead of
            // appending duplicates.
            this.listView.removeAllViews();

            this.newsCommentBean = newsCommentBean;
            // An empty list leaves the list visible with no rows and the placeholder hidden.
            ArrayList<NewsCommentData> list = newsCommentBean.getNewsHotCommentDatas();
            for (int i = 0; i < list.size(); i++)
            {
                ViewHolder vh = new ViewHolder(
                        mActivity.getLayoutInflater().inflate(R.layout.news_hot_comment_item, listView, false));
                NewsCommentData newsCommentData = list.get(i);
                vh.setDatas(newsCommentData);
                this.listView.addView(vh.contentView);
            }
        }
    }


    /**
     * Built once per comment item; it is also the ImageGetter for its own HTML text and the
     * ImageHolder listener that re-renders that text when an image arrives.
     */
    class ViewHolder implements ImageHolder.ImageHolderListener, Html.ImageGetter
    {
        public View contentView;
        TextView htmlText;
        /**
         * Holds the text after the first Html.fromHtml pass and is parsed again on every
         * re-render.
         */
        String htmlString;
        public ViewHolder(View v)
        {
            this.contentView = v;
        }

        public void setDatas(final NewsCommentData newsCommentData)
        {
            TextView author = (TextView) contentView.findViewById(R.id.news_comment_author);
            final GifImageView  praise = (GifImageView) contentView.findViewById(R.id.praise_gif_button);
            TextView time = (TextView) contentView.findViewById(R.id.news_comment_time);
            ImageView avatar = (ImageView) contentView.findViewById(R.id.avatar);
            htmlText = (TextView) contentView.findViewById(R.id.news_comment_text);
            TextView hitNum = (TextView) contentView.findViewById(R.id.hit_num);


            // The praise view must already hold a GifDrawable from its layout, or this cast
            // throws.
            final GifDrawable gifDrawable = (GifDrawable) praise.getDrawable();

            // Stopped so the GIF stays still until tapped, with one loop at normal speed so a tap
            // plays it once.
            gifDrawable.stop();
            gifDrawable.setLoopCount(1);
            gifDrawable.setSpeed(1.0f);


            praise.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    gifDrawable.start();

                    // The numeric id is turned into a String by concatenating with an empty
                    // string; the user's cookie goes with the request.
                    ColgNetwork.loadGetReqestToJsonString(HttpJumper.getNewsPraiseURL(newsCommentData.id + "", true), new ColgNetwork.NetworkCallback()
                    {
                        @Override
                        public void onHttpStringRecieve(JsonObject jsonObject)
                        {
                             //重新获取评论列表
                            String msg = JsonUtil.getStringIfExists(jsonObject,"MSG");
                            // When the reply has no MSG, nothing is shown or refreshed.
                            if(msg != null)
                            {
                                if(msg.equals("评论成功"))
                                {

                                }
                                ToastUtil.showMessage(msg,mActivity);
                                // This cast requires the hosting activity to be
                                // NewsContentActivity.
                                NewsContentActivity act = (NewsContentActivity) mActivity;
                                act.refreshComments();

                            }
                        }
                    }, UserSettingManager.getCookie(NewsCommentFragment.this.mActivity));
                }
            });

            {
                author.setText(newsCommentData.username);
                // Shows the sum in brackets, e.g. praise 5 and oppose 2 give "(7)".
                hitNum.setText("("+(newsCommentData.praise + newsCommentData.oppose)+")");
                time.setText(newsCommentData.create_time);

                Picasso.with(mActivity).load(newsCommentData.headimage).into(avatar);

                htmlString = newsCommentData.content;
                // The first pass turns the stored content into plain text, so escaped markup such
                // as &lt;b&gt; becomes a literal <b> tag that the second pass below then renders.
                htmlString = android.text.Html.fromHtml(newsCommentData.content).toString();
                // Passing this as the ImageGetter makes each img tag in the comment call
                // getDrawable.
                htmlText.setText(android.text.Html.fromHtml(htmlString, this, null));
            }
        }

        @Override
        public void onProgress(int progress)
        {

        }

        @Override
        public void onAsyncTaskComplete(String url, Drawable drawable)
        {
            htmlText.setText(android.text.Html.fromHtml(htmlString, this, null));
        }

        @Override
        public boolean isThreadCanceled()
        {
            return threadCanceled;
        }

        @Override
        public Bitmap onBitmapLoaded(Bitmap bitmap)
        {
            return null;
        }

        @Override
        public Drawable getDrawable(String source)
        {
            // Recreates the holder if onDestroy already set it to null.
            if(imageHolder == null)
                imageHolder = new ImageHolder(mActivity);
            // This ViewHolder is passed as listener, so a finished download re-renders this
            // comment's text.
            return imageHolder.getDrawable(source, this);
        }
    }
}
