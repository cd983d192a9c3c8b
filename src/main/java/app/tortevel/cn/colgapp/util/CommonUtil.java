/*
 * Static helpers shared by the app's screens: the theme choice from user settings, plus the status
 * bar, toolbar and press effects that follow it; soft keyboard control; time and string
 * formatting; dp/sp conversion; resolving media Uris; turning links and images in text into
 * clickable spans; and building share requests for the Tencent SDK. The theme, status bar and
 * toolbar helpers all consult isNightTheme, so they agree for a given setting. Apart from the
 * public hasThemeChanged flag, the class keeps no state.
 */
package app.tortevel.cn.colgapp.util;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.TextView;

import app.tortevel.cn.colgapp.R;
import app.tortevel.cn.colgapp.ui.IOnImageBrowse;
import app.tortevel.cn.colgapp.ui.customui.ClickableImageSpan;
import app.tortevel.cn.colgapp.ui.customui.ClickableURLSpan;
import app.tortevel.cn.colgapp.ui.customui.ColgAppJumpLinkMovementMethod;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CommonUtil {

    /** 切换日间/夜间主题后置为true，MainTabFragment.onResume据此重建界面 */
    public static boolean hasThemeChanged = false;

    /** QQ互联的APP ID（未知，需替换为本应用申请到的值） */
    private static final String QQ_APP_ID = "QQ_APP_ID";

    /**
     * 在setContentView之前调用，按用户设置应用日间或夜间主题
     */
    public static void applyTheme(Activity activity) {
        // The style is picked on each call, so an activity created after the setting changes gets
        // the new theme. Activities already running keep the one they were created with.
        activity.setTheme(isNightTheme(activity) ? R.style.AppTheme_Night : R.style.AppTheme_Day);
    }

    public static boolean isNightTheme(Context context) {
        // This is an exact string match against the night_theme resource; any other stored value
        // means day.
        return UserSettingManager.getTheme(context).equals(context.getString(R.string.night_theme));
    }

    /**
     * 状态栏颜色随主题（5.0及以上）
     */
    public static void setupStatusBar(Activity activity, Toolbar toolbar) {
        // Window.setStatusBarColor exists only from API 21, so older devices keep their default
        // bar colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setStatusBarColor(isNightTheme(activity) ? Color.BLACK : Color.parseColor("#757575"));
        }
    }

    /**
     * 标题栏文字颜色随主题
     */
    public static void ApplyToolBarTextColor(Activity activity, Toolbar toolbar) {
        // Colours both the toolbar's built-in title and, when the toolbar layout contains one, a
        // TextView with id toolbar_title. The instanceof test also covers a null lookup.
        int color = isNightTheme(activity) ? Color.parseColor("#CCCCCC") : Color.parseColor("#212121");
        toolbar.setTitleTextColor(color);
        View title = toolbar.findViewById(R.id.toolbar_title);
        if (title instanceof TextView) {
            ((TextView) title).setTextColor(color);
        }
    }

    /**
     * 按下时半透明，松开恢复；不拦截点击
     */
    public static void buttonEffect(View button) {
        // Installing this listener replaces any touch listener already on the view. ACTION_CANCEL
        // restores alpha too, because a gesture taken over by a scrolling parent never delivers
        // ACTION_UP.
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.setAlpha(0.6f);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        v.setAlpha(1f);
                        break;
                }
                // Returning false leaves the event unconsumed, so the view's own click handling
                // still runs.
                return false;
            }
        });
    }

    /**
     * 按下时图片着色，松开恢复；不拦截点击
     */
    public static void imageButtonClickEffect(ImageButton button, final int color) {
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ((ImageButton) v).setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        ((ImageButton) v).clearColorFilter();
                        break;
                }
                return false;
            }
        });
    }

    public static void hideInputMethod(Activity activity) {
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The decor view's token belongs to the whole window, so the keyboard is hidden whichever
        // view holds focus.
        manager.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * 为获得焦点的输入框弹出软键盘；界面尚未获得焦点时在窗口显示后弹出
     */
    public static void showInputMethod(Activity activity) {
        View focus = activity.getCurrentFocus();
        if (focus != null) {
            InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.showSoftInput(focus, InputMethodManager.SHOW_IMPLICIT);
        } else {
            // With no focused view yet, the window's soft input state asks the system to show the
            // keyboard once the window gains focus.
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    public static boolean IsNullOrEmpty(String s) {
        // A string of spaces is not empty here; pass it through trim first where blank input
        // should count as empty.
        return s == null || s.length() == 0;
    }

    /**
     * @param time unix时间戳（秒）
     * @return 刚刚/x分钟前/x小时前/x天前，30天以前为日期
     */
    public static String DateStringFromNow(long time) {
        // Elapsed seconds; a timestamp in the future gives a negative value and so shows 刚刚.
        // Integer division floors, e.g. 119 seconds gives 1分钟前 and 7199 gives 1小时前.
        long seconds = System.currentTimeMillis() / 1000 - time;
        if (seconds < 60) {
            return "刚刚";
        } else if (seconds < 3600) {
            return seconds / 60 + "分钟前";
        } else if (seconds < 24 * 3600) {
            return seconds / 3600 + "小时前";
        } else if (seconds < 30 * 24 * 3600) {
            // This is the last relative step: 2591999 seconds gives 29天前, and from 2592000 (30
            // days) on the calendar date is shown instead.
            return seconds / (24 * 3600) + "天前";
        }
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(time * 1000));
    }

    /**
     * @param time unix时间戳（秒）
     */
    public static String covertTimeStamp2Date(int time) {
        // The 1000L literal makes the multiplication long; in int arithmetic, any timestamp past
        // 2147483 seconds would overflow.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(time * 1000L));
    }

    /**
     * 全角转半角，避免TextView排版参差
     */
    public static String ToDBC(String input) {
        char[] c = input.toCharArray();
        for (int i = 0; i < c.length; i++) {
            // U+3000, the ideographic space, becomes an ASCII space.
            if (c[i] == 12288) {
                c[i] = (char) 32;
            } else if (c[i] > 65280 && c[i] < 65375) {
                c[i] = (char) (c[i] - 65248);
            }
        }
        return new String(c);
    }

    /**
     * 去掉首尾空白（含全角空格、不换行空格、换行）
     */
    public static String trim(CharSequence s) {
        // Blanks are skipped from both ends. An all-blank input ends with start equal to end and
        // returns an empty string.
        int start = 0;
        int end = s.length();
        while (start < end && isBlank(s.charAt(start))) {
            start++;
        }
        while (end > start && isBlank(s.charAt(end - 1))) {
            end--;
        }
        return s.subSequence(start, end).toString();
    }

    private static boolean isBlank(char c) {
        // isWhitespace covers tabs and line breaks but not no-break spaces; isSpaceChar adds
        // Unicode space separators such as U+00A0 and U+3000.
        return Character.isWhitespace(c) || Character.isSpaceChar(c);
    }

    public static int dip2px(Context context, float dpValue) {
        // Adding 0.5 before truncating rounds positive results to the nearest pixel: at density
        // 3.0, 10.2dp gives 30.6 + 0.5 = 31.1, so 31 px.
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int sp2px(Context context, int spValue) {
        // scaledDensity also includes the user's font size setting, so sp values grow with it.
        return (int) (spValue * context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
    }

    /**
     * @return 当前时间，用作唯一文件名
     */
    public static String getCurrentDateSigniture() {
        // The pattern gives 18 characters, all digits apart from the underscore, with millisecond
        // resolution.
        return new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.CHINA).format(new Date());
    }

    /**
     * content://形式的Uri转为文件路径
     */
    public static String getRealPathFromUri(Context context, Uri uri) {
        // Asks the resolver for the media DATA column. When there is no cursor or no row, the
        // Uri's own path is returned instead.
        Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor == null) {
            return uri.getPath();
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : uri.getPath();
        } finally {
            cursor.close();
        }
    }

    /**
     * 将文本中的链接和图片换成可点击的span：链接交给urlClickListener，图片交给browse.onImageBrowse
     */
    public static void setupClickableSpan(Spanned spannedString, TextView tv,
                                          ClickableURLSpan.onUrlClickListener urlClickListener,
                                          final IOnImageBrowse browse) {
        tv.setClickable(true);
        // Span positions are read from the unchanged original; the builder copy has the same
        // offsets, so they apply to it directly.
        int end = spannedString.length();
        SpannableStringBuilder style = new SpannableStringBuilder(spannedString);
        for (URLSpan url : spannedString.getSpans(0, end, URLSpan.class)) {
            ClickableURLSpan urlSpan = new ClickableURLSpan(url.getURL(), tv);
            urlSpan.setOnUrlClickListener(urlClickListener);
            // The old span is removed before the replacement is set, so only the clickable span
            // covers that range.
            style.removeSpan(url);
            style.setSpan(urlSpan, spannedString.getSpanStart(url),
                    spannedString.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        for (ImageSpan image : spannedString.getSpans(0, end, ImageSpan.class)) {
            ClickableImageSpan imageSpan = new ClickableImageSpan(image.getDrawable(), image.getSource());
            imageSpan.setOnImageClickListener(new ClickableImageSpan.onImageClickListener() {
                @Override
                public void onImageClick(ClickableImageSpan clickableImageSpan) {
                    // The callback passes on the drawable and source that the new span took from
                    // the original ImageSpan.
                    browse.onImageBrowse(clickableImageSpan.getDrawable(), clickableImageSpan.getSource());
                }
            });
            style.removeSpan(image);
            style.setSpan(imageSpan, spannedString.getSpanStart(image),
                    spannedString.getSpanEnd(image), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // Span clicks are only dispatched when the TextView has a movement method. The text is set
        // last so that it carries the replaced spans.
        tv.setMovementMethod(new ColgAppJumpLinkMovementMethod());
        tv.setText(style);
    }

    /**
     * 分享到QQ好友（键同SDK的QQShare）
     */
    public static void shareToQQ(String title, String summary, String url, Activity activity, IUiListener listener) {
        // A Tencent instance is created on each call from the app id and the activity.
        Tencent.createInstance(QQ_APP_ID, activity).shareToQQ(activity, shareParams(title, summary, url), listener);
    }

    /**
     * 分享到QQ空间（键同SDK的QzoneShare）
     */
    public static void shareToQQzone(String title, String summary, String url, Activity activity, IUiListener listener) {
        Tencent.createInstance(QQ_APP_ID, activity).shareToQzone(activity, shareParams(title, summary, url), listener);
    }

    // req_type 1: QQShare.SHARE_TO_QQ_TYPE_DEFAULT, QzoneShare.SHARE_TO_QZONE_TYPE_IMAGE_TEXT
    static Bundle shareParams(String title, String summary, String url) {
        Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", title);
        params.putString("summary", summary);
        params.putString("targetUrl", url);
        return params;
    }
}
