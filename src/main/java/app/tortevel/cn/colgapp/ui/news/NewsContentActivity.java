/*
 * Shows one news article, its hot comments and a reply box. The article id and date from the
 * launching intent drive a JSON request; parse fills the model, and BindNewsInfo renders the HTML
 * body into a TextView through Html.fromHtml, with this activity as the image getter. Each image
 * is taken from an in-memory map, then the disk LRU cache, and otherwise downloaded on a
 * background task, resized, cached in both places and followed by a full re-render. A second
 * request loads hot comments into NewsCommentFragment. A sent reply posts the text with the user's
 * cookie and then reloads the comments, and a font size change re-renders the body.
 */
package app.tortevel.cn.colgapp.ui.news;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import app.tortevel.cn.colgapp.R;
import app.tortevel.cn.colgapp.beans.NewsCommentBean;
import app.tortevel.cn.colgapp.data.NewsContentData;
import app.tortevel.cn.colgapp.data.UserInfoData;
import app.tortevel.cn.colgapp.ui.BaseToolBarActivity;
import app.tortevel.cn.colgapp.ui.FontSizeSelectionWindow;
import app.tortevel.cn.colgapp.ui.threads.fragments.ReplyLayout;
import app.tortevel.cn.colgapp.util.ColgNetwork;
import app.tortevel.cn.colgapp.util.CommonUtil;
import app.tortevel.cn.colgapp.util.DiskLruManager;
import app.tortevel.cn.colgapp.util.HttpJumper;
import app.tortevel.cn.colgapp.util.JsonUtil;
import app.tortevel.cn.colgapp.util.SystemParam;
import app.tortevel.cn.colgapp.util.ToMD5StringUtil;
import app.tortevel.cn.colgapp.util.ToastUtil;
import app.tortevel.cn.colgapp.util.UserSettingManager;

import com.google.gson.JsonObject;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

public class NewsContentActivity extends BaseToolBarActivity implements Html.ImageGetter, FontSizeSelectionWindow.iFontSizeChangeListener
, ReplyLayout.SendButtonClickListener{

	private TextView articleTitle;//文章题目
	private TextView tagList; //标签列表
	private TextView postDate;//发帖日期
	private TextView content_text;//内容文字
	private View loadingScreen;
	/**
	 * Filled by parse from the response DATA object; its content is the HTML that every render
	 * passes to Html.fromHtml.
	 */
	private NewsContentData model = new NewsContentData();
	private DiskLruManager diskLruManager;
	/**
	 * Decoded image drawables keyed by the img source URL. Each render replaces the map and
	 * onDestroy nulls it, after which getDrawable returns only the placeholder.
	 */
	private HashMap<String, Drawable> drawableHashMap;
	private static final int COMPLETED = 1;
	private Point screenSize;
	private SystemParam systemParam;
	private ScrollView scrollView;
	NewsCommentFragment newsCommentFragment;
	private String articleDate = "";
	String aid;
	/**
	 * Set in onDestroy; a download task checks it before starting, so no new fetch begins after
	 * the activity is gone.
	 */
	private boolean threadCanceled = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Builds the screen only when layoutView is still unset, so the inflation and the requests
		// below run once per layout.
		if (layoutView == null) {
			systemParam = new SystemParam(this);
			CommonUtil.applyTheme(this);//设置当前主题
			layoutView = this.getLayoutInflater().inflate(R.layout.news_content, null);
			setContentView(layoutView);
			InitToolbar("");
			GetWidgetObject();
			ShowLoadScreen();
			Intent intent = getIntent();
			if (intent != null) //检查intent值
			{
				// The disk cache is opened only here, and getDrawable relies on it being set
				// before any content renders.
				diskLruManager = DiskLruManager.newInstance(this);
				LoadNewsInfo(intent.getExtras());
			}
			// The comment fragment comes from the layout; refreshComments hands it the parsed hot
			// comments.
			newsCommentFragment = (NewsCommentFragment)getSupportFragmentManager().findFragmentById(R.id.news_comment_fragment);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the text drops the spans that hold image drawables before the cache is closed
		// and the map released.
		content_text.setText("");
		if(diskLruManager != null) {
			diskLruManager.closeCache();
		}
		threadCanceled = true;
		drawableHashMap = null;
		System.gc();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		int res  = R.menu.font_size_menu;
		if(CommonUtil.isNightTheme(this))
		{
			res = R.menu.night_font_size_menu;
		}
		getMenuInflater().inflate(res, menu);
		// Any toolbar menu item returns true. Only change_font opens the font window, whose change
		// comes back through onFontSizeChanged.
		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
					case R.id.change_font: {
						FontSizeSelectionWindow fontSizeSelectionWindow = new FontSizeSelectionWindow(NewsContentActivity.this);
						fontSizeSelectionWindow.showFontSetting(NewsContentActivity.this);
						break;
					}
				}
				return true;
			}
		});
		return super.onCreateOptionsMenu(menu);
	}


	ReplyLayout replyLayout;
	void setupReplyView()
	{
		// Runs on every comment response but does its work only the first time. It registers this
		// activity as the send listener, which is what lets onSendButtonClick be reached.
		if(replyLayout == null) {
			replyLayout = (ReplyLayout) getSupportFragmentManager().findFragmentById(R.id.reply_view);
			if(replyLayout != null)
			{
				replyLayout.setListener(this);
			}
			CommonUtil.hideInputMethod(this);
		}
	}

	/**
	 * The date shown comes from the intent extra, not from the article JSON.
	 */
	private void BindNewsInfo() {
		articleTitle.setText(model.title);
		tagList.setText(model.tags);
		postDate.setText(articleDate);
		setWebViewContent();
	}

	// image urls whose download has already been started
	private HashMap<String, String> drawableLoadingQueue = new HashMap<String, String>();

	/**
	 * A fresh map for each render drops drawables from the previous one. fromHtml calls
	 * getDrawable for each img tag while it builds the text.
	 */
	public void setWebViewContent() {
		drawableHashMap = null;
		drawableHashMap = new HashMap<String, Drawable>();
		content_text.setText(Html.fromHtml(model.content, this, null));
	}

	/**
	 * If the id is missing or empty, only a toast is shown and the loading screen stays. Otherwise
	 * the article and comment requests are both started without waiting for each other.
	 */
	private void LoadNewsInfo(Bundle args) {
		aid = args.getString("article_id");
		articleDate = args.getString("date");
		if (!CommonUtil.IsNullOrEmpty(aid)) {
			app.tortevel.cn.colgapp.util.ColgNetwork.loadGetReqestToJsonString(HttpJumper.GET_NEWS_CONTENT_URL(aid), new app.tortevel.cn.colgapp.util.ColgNetwork.NetworkCallback() {
				@Override
				public void onHttpStringRecieve(final JsonObject jsonObject) {
					// The handler updates views, so it is posted to the UI thread.
					NewsContentActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (jsonObject.has("REV")) {
								if (parse(jsonObject)) {
									HideLoadScreen();
									BindNewsInfo();
									// The article area becomes visible only after a successful
									// parse, so a failed load leaves just the loading screen and a
									// toast.
									scrollView.setVisibility(View.VISIBLE);
								}
							} else {
								ToastUtil.showMessage("加载内容失败，请返回后重新查看!", NewsContentActivity.this);
							}
						}
					});


				}
			});
			refreshComments();
		} else {
			ToastUtil.showMessage("您要查看的新闻不存在!", NewsContentActivity.this);
		}
	}
	NewsCommentBean newsCommentBean;
	private  void refreshComments()
	{
		ColgNetwork.loadGetReqestToJsonString(HttpJumper.getNewsHotCommentURL(aid), new ColgNetwork.NetworkCallback() {
			@Override
			public void onHttpStringRecieve(final JsonObject jsonObject) {
				// A new bean for each response keeps comments from an earlier load from mixing in.
				newsCommentBean = new NewsCommentBean();
				NewsContentActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setupReplyView();
						// A null result from parseHotNewsData is taken as success and the bean is
						// passed on; any other result gives the fragment null.
						if(newsCommentBean.parseHotNewsData(jsonObject) == null) {
							newsCommentFragment.setupDatas(aid, newsCommentBean);
						}else {
							newsCommentFragment.setupDatas(aid, null);
						}
					}
				});
			}
		});
	}

	/**
	 * Returns true only when REV is true and DATA is present; every other case shows a toast
	 * describing the failure and returns false.
	 */
	private boolean parse(JsonObject jsonObject) {
		boolean result = false;
		if (jsonObject.has(("REV"))) {
			boolean success = jsonObject.get("REV").getAsBoolean();
			if (success) {
				if (jsonObject.has("DATA")) {
					model.copyFromJson(jsonObject.getAsJsonObject("DATA"));
					// Turns literal backslash-r-backslash-n and backslash-n text sequences into
					// HTML breaks. The pair is replaced first so it becomes one break: "a\r\nb"
					// gives "a<br>b", not a leftover "\r" before the break.
					model.content = model.content.replace("\\r\\n", "<br>").replace("\\n", "<br>");
					result = true;
				} else {
					ToastUtil.showMessage("DATA读取错误!", this);
				}
			}
			else {
				if (jsonObject.has("ERROR")) {
					// On failure the server's message is read from ERROR.MSG.
					ToastUtil.showMessage("错误:" +
							jsonObject.getAsJsonObject("ERROR").get("MSG").getAsString(), this);
				} else {
					ToastUtil.showMessage("未知错误!", this);
				}
			}
		} else {
			ToastUtil.showMessage("加载内容失败，请返回后重新查看!", this);
		}
		return result;
	}

	private void GetWidgetObject() {
		screenSize = new Point();
		// The screen size is read once here and later used by createDrawableFromBitmap to size
		// images.
		getWindowManager().getDefaultDisplay().getSize(screenSize);
		articleTitle = (TextView)layoutView.findViewById(R.id.articleTitle);
		tagList = (TextView)layoutView.findViewById(R.id.tagList);
		postDate = (TextView)layoutView.findViewById(R.id.postDate);
		content_text = (TextView)layoutView.findViewById(R.id.content_text);
		// Applies the user's saved font size with the same conversion onFontSizeChanged uses.
		content_text.setTextSize(CommonUtil.sp2px(this, UserInfoData.getCurrentSize(this)));
		scrollView = (ScrollView)layoutView.findViewById(R.id.content_layout);
	}

	/**
	 * Lookup order is memory map, then disk cache (keyed by the hashed URL), then a background
	 * download. Until a downloaded image arrives, and always once the map is null, the placeholder
	 * is returned.
	 */
	@Override
	public Drawable getDrawable(String source) {
		if(drawableHashMap != null) {
			Drawable mDra = drawableHashMap.get(source);
			if (mDra != null) {
				return mDra;
			} else {
				Bitmap bmp = diskLruManager.getBitmapFromDiskLruCache(ToMD5StringUtil.hashKeyForDisk(source), this);
				if (bmp != null) {
					mDra = createDrawableFromBitmap(bmp);
					drawableHashMap.put(source, mDra);
					return mDra;
				} else {
					// Each call with an uncached URL starts a task, but drawableLoadingQueue lets
					// only the first one per URL download; later tasks for that URL return null
					// without triggering a re-render.
					new AsyncTask<String, Void, Drawable>() {
						String url;
						boolean needReload = false;
						@Override
						protected Drawable doInBackground(String... params) {
							String webAddr= params[0];
							url = webAddr;
							BitmapDrawable mDrawable = null;
							if (webAddr != null) {
								try {
									// Stops before any network work once onDestroy has run.
									if (threadCanceled) {
										this.cancel(true);
										return null;
									}
									try {
										String str = drawableLoadingQueue.get(webAddr);
										if (str == null) {
											drawableLoadingQueue.put(webAddr, "f");//TODO use a boolean type representing loaded.
											Bitmap.CompressFormat format =  Bitmap.CompressFormat.PNG;

											Bitmap bitmap= Picasso.with(NewsContentActivity.this).load(webAddr).get();
											int width= bitmap.getWidth(), height= bitmap.getHeight();
											// Only widths from 500 to 1000 are rescaled, to the
											// screen width minus 30 with the aspect ratio kept.
											// For an 800x400 image on a 1080-wide screen, the
											// scale is 2.0, giving 1050x525.
											if(width > 499 && width < 1001)
											{
												float scale = (float)width/height;
												width = systemParam.getScreenWidth() - 30;
												height = (int)(width/scale);
												Bitmap result = Bitmap.createScaledBitmap(bitmap, width,height,false);
												// createScaledBitmap can return the same bitmap when
												// the size does not change, and only a replaced
												// original is recycled.
												if(result != bitmap)
												{
													bitmap.recycle();
													bitmap = result;
												}
											}
											mDrawable = createDrawableFromBitmap(bitmap);
											// Writing to the disk cache, storing in the map and
											// flagging the reload happen together under the
											// cache's lock.
											synchronized (diskLruManager) {
												diskLruManager.putBitmapToDiskLruCache(ToMD5StringUtil.hashKeyForDisk(url), bitmap, format);
												drawableHashMap.put(webAddr, mDrawable);
												needReload = true;
											}
											return mDrawable;
										}
									} catch (Exception e) {
										e.printStackTrace();
										return null;
									}
								} catch (Exception e) {
									cancel(true);
								}
							}
							return mDrawable;
						}

						@Override
						protected void onPostExecute(Drawable drawable)
						{
							// Re-rendering makes fromHtml call getDrawable again, which now finds
							// the image in the map. Each finished download re-renders the whole
							// body once.
							if(needReload) {
								content_text.setText(Html.fromHtml(model.content, NewsContentActivity.this, null));
							}
						}
					}.execute(source);
				}
			}
		}
		// Html ignores a drawable without bounds, so the placeholder gets its intrinsic size.
		Drawable mDra = getResources().getDrawable(R.drawable.avatar_placeholder);
		mDra.setBounds(0, 0, mDra.getIntrinsicWidth(), mDra.getIntrinsicHeight());
		return mDra;
	}

	/**
	 * Sets display bounds rather than resizing the bitmap. A width between 20% and 50% of the
	 * screen is widened to half the screen: on a 1080 screen, 300x200 becomes 540x360. A width
	 * above the screen is set to the screen width, with the height taken from the screen width
	 * minus 40: 1200x600 becomes 1080x520. Other images keep their density-adjusted intrinsic
	 * size.
	 */
	BitmapDrawable createDrawableFromBitmap(Bitmap bitmap)
	{
		Resources res = getResources();
		BitmapDrawable mDrawable = new BitmapDrawable(res, bitmap);
		int width = mDrawable.getIntrinsicWidth();
		int height = mDrawable.getIntrinsicHeight();
		float minRatioToScreen = 0.2f;
		float maxRatioToScreen = 0.5f;
		float toScreenRatio = (float)width/screenSize.x;
		float w = width, h = height;
		float ratio = w/ h;
		if(minRatioToScreen < toScreenRatio && maxRatioToScreen > toScreenRatio) {
			width = (int)(0.5f*screenSize.x);
			height = (int) (width / ratio);
		}
		else if(width > screenSize.x)
		{
			float mW = (screenSize.x - 40);
			width = screenSize.x;
			height = (int)(mW/ratio);
			ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)content_text.getLayoutParams();
		}
		mDrawable.setBounds(0, 0, width, height);
		return mDrawable;
	}

	/**
	 * The loading view is added on top of the root layout, and HideLoadScreen later hides it with
	 * GONE instead of removing it.
	 */
	protected void ShowLoadScreen() {
		loadingScreen = this.getLayoutInflater().inflate(R.layout.loading_screen, null);
		((ViewGroup)layoutView).addView(loadingScreen);
	}

	protected void HideLoadScreen() {
		if (loadingScreen != null) {
			loadingScreen.setVisibility(View.GONE);
		}
	}

	@Override
	public void onFontSizeChanged() {
		// A size change before the article has loaded is ignored. After that, the body is
		// re-rendered and its images come from the map filled earlier.
		if(model != null && model.content != null) {
			content_text.setTextSize(CommonUtil.sp2px(this, UserInfoData.getCurrentSize(this)));
			content_text.setText(Html.fromHtml(model.content, this, null));
		}
	}

	@Override
	public void onSendButtonClick(String contentText) {
		System.out.println("send " + aid);
		ColgNetwork.loadGetReqestToJsonString(HttpJumper.getReplyNewsComment(aid, "0", contentText), new ColgNetwork.NetworkCallback() {
			@Override
			public void onHttpStringRecieve(JsonObject jsonObject) {
				String str = JsonUtil.getStringIfExists(jsonObject, "MSG");
				if(str != null)
				{
					ToastUtil.showMessage(str, NewsContentActivity.this);
				}
				NewsContentActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						replyLayout.setTextHint("请输入回复内容");
						replyLayout.setSendButtonEndable();
						refreshComments();
					}
				});
			}
		},UserSettingManager.getCookie(this));
		CommonUtil.hideInputMethod(this);
	}
}
