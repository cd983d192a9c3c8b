/*
 * Stores and restores app settings and caches in Android SharedPreferences, using a separate
 * preferences file for each kind of data, usually named by the same string as its main key. Login
 * cookies and cached user info work as a pair: getUserInfoCache copies the saved fields into the
 * UserInfoData singleton while the saved login date is under seven days old, and otherwise drops
 * the saved cookies. The forum list JSON expires after 24 hours in the same way through
 * isPrefValid. It also keeps theme, view history, one auto-saved reply draft and the no-image mode
 * flag.
 */
package app.tortevel.cn.colgapp.util;

import android.content.Context;
import android.content.SharedPreferences;

import app.tortevel.cn.colgapp.R;
import app.tortevel.cn.colgapp.data.UserInfoData;

import com.squareup.okhttp.Response;

import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

public class UserSettingManager {


    private static String pre_forum_cache = "forumCache"; //论坛解析json字串
    /**
     * 24 * 3600 * 1000 = 86,400,000 ms, which still fits in an int before widening to long.
     */
    private static final long forumListExpireDate = 24 * 3600 * 1000;//24小时过期


    private static String cookieCache = "CookieSet";  //登陆信息cookie
    private static String theme = "theme";
    private static String threadListCacheDate = "threadListCacheDate";
    private static String userViewHistory = "ViewHistory";

    private static String userinfoCache = "UserInfo";
    private static String usernameStr = "username";
    private static String imgStr = "img";
    private static String uidStr = "uid";
    private static String integralStr = "integralVal";
    private static String availableIntegralStr = "availableIntegral";
    private static String prestigeStr = "prestigeVal";
    private static String waterStr = "waterVal";
    private static String existStr = "existVal";
    private static String lastLoginDateStr = "lastLoginDate";

    private static String groupid = "groupid";

    private static String auto_save = "autosave";
    private static String auto_thread_id = "autothreadid";
    private static String auto_eidttext_content = "autocontent";

    private static String wifi_mode = "noimgmode";


    //7天免登陆时长
    private static final long validityDateMillis = 7 * 24 * 3600 * 1000; //7天有效


    /**
     * save news keeper
     */
    static PositionKeeper newsKeeper = new PositionKeeper();
    /**
     * Shared static instances, so every caller of the getters below works with the same object.
     */
    static PositionKeeper threadKeeper = new PositionKeeper();


    public static PositionKeeper getNewsKeeper() {
        return newsKeeper;
    }

    public static PositionKeeper getThreadKeeper() {
        return threadKeeper;
    }


    /**
     * 保存用户登陆cookie
     */
    public static void saveCookie(Response response, Context context) {

        // Runs only when the response has at least one Set-Cookie header, so a response without
        // cookies leaves the stored set unchanged.
        if (!response.headers("Set-Cookie").isEmpty()) {
            Set<String> hashSet = new HashSet<String>();
            SharedPreferences sp = context.getSharedPreferences(cookieCache, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            for (String cookieStr : response.headers("Set-Cookie")) {
                // Keeps only the text before the first ';', e.g. "sid=abc; path=/" becomes
                // "sid=abc", dropping the attributes.
                hashSet.add(cookieStr.split(";")[0]);
            }
            // Replaces the whole stored set rather than merging with cookies saved earlier.
            editor.putStringSet(cookieCache, hashSet);
            editor.apply();
        }
    }

    public static void saveViewHistory(String key, String value, Context context) {
        SharedPreferences sp = context.getSharedPreferences(userViewHistory, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        Set<String> mHashSet = new TreeSet<String>();
        edit.putString(key, value);
        edit.apply();
    }

    public static void setTheme(String colorString, Context context) {
        SharedPreferences sp = context.getSharedPreferences(theme, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putString(theme, colorString);
        edit.apply();
    }

    public static String getTheme(Context context) {
        SharedPreferences sp = context.getSharedPreferences(theme, Context.MODE_PRIVATE);
        // Falls back to the R.string.default_theme resource when no theme has been saved.
        return sp.getString(theme, context.getString(R.string.default_theme));
    }

    public static String getViewHistory(String key, Context context) {
        SharedPreferences sp = context.getSharedPreferences(userViewHistory, Context.MODE_PRIVATE);
        // Returns "0" for a key that has never been saved.
        return sp.getString(key, "0");
    }

    //save the data
    public static void saveUserInfoCache(Context context) {
        SharedPreferences sp = context.getSharedPreferences(userinfoCache, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Wipes every old field before writing, so a logged-out user leaves the cache empty.
        editor.clear();
        editor.apply();

        UserInfoData instance = UserInfoData.get_instance();
        // Fields are written only after a successful login; the stored timestamp starts the
        // seven-day validity window.
        if (instance.isLoginSuccessful()) {
            editor.putString(usernameStr, instance.member_username);
            editor.putString(uidStr, instance.member_uid);
            editor.putString(imgStr, instance.member_avatar);
            editor.putString(integralStr, instance.credits.integral);
            editor.putString(availableIntegralStr, instance.extcredit1.val);
            editor.putString(prestigeStr, instance.extcredit2.val);
            editor.putString(waterStr, instance.extcredit3.val);
            editor.putString(existStr, instance.extcredit7.val);
            editor.putString(groupid, instance.groupid);
            editor.putString(lastLoginDateStr, String.valueOf(System.currentTimeMillis()));
            editor.apply();
        }
    }

    public static void getUserInfoCache(Context context) {
        SharedPreferences sp = context.getSharedPreferences(userinfoCache, Context.MODE_PRIVATE);
        if (null != sp) {

            // A missing or expired login date skips the restore and goes to the else branch.
            if (isPrefValid(sp, lastLoginDateStr, validityDateMillis)) {

                UserInfoData instance = UserInfoData.get_instance();
                instance.member_username = sp.getString(usernameStr, "");
                instance.member_uid = sp.getString(uidStr, "");
                instance.groupid = sp.getString(groupid, "");
                instance.member_avatar = sp.getString(imgStr, "");
                instance.credits.integral = sp.getString(integralStr, "");
                instance.extcredit1.val = sp.getString(availableIntegralStr, "");
                instance.extcredit2.val = sp.getString(prestigeStr, "");
                instance.extcredit3.val = sp.getString(waterStr, "");
                instance.extcredit7.val = sp.getString(existStr, "");
                // The user counts as logged in only when the restored uid is non-empty and does
                // not start with "0", so a uid of "0" leaves the login flag unchanged.
                if (!CommonUtil.IsNullOrEmpty(instance.member_uid) && !instance.member_uid.startsWith("0")) {
                    instance.setLoginSuccessful(true);
                }

            } else { // delete the invalid cache
                // Removes the saved cookies from the cookie file; the user info fields themselves
                // stay in their file.
                deleteCache(context, cookieCache);
            }
        }
    }

    /**
     * Returns true only when key exists and its stored millisecond timestamp is at most date old.
     */
    private static boolean isPrefValid(SharedPreferences sp, String key, long date) {
        //保存时间在有效时长以内为有效
        boolean isValid = false;
        if (sp != null && sp.contains(key)) {
            long loginCacheDate = Long.valueOf(sp.getString(key, "0"));
            long now = System.currentTimeMillis();
            // Example: saved eight days ago gives a difference of 691,200,000, which is above
            // 604,800,000, so the value is invalid.
            if (now - loginCacheDate <= date) {
                isValid = true;
            } else {
                isValid = false;
            }
        }
        return isValid;
    }

    public static void deleteUserInfoCache(Context context) {
        SharedPreferences sp = context.getSharedPreferences(userinfoCache, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.clear();
        // Uses commit, so the clear is written synchronously before the method returns.
        editor.commit();
    }

    public static Set<String> getCookie(Context context) {
        Set<String> htSet = new HashSet<String>();
        SharedPreferences sp = context.getSharedPreferences(cookieCache, Context.MODE_PRIVATE);
        // Returns an empty set when no cookies have been saved.
        return sp.getStringSet(cookieCache, htSet);
    }

    public static void deleteLoginCache(Context context) {
        deleteCache(context, cookieCache);
    }

    /**
     * key serves as both the preferences file name and the entry removed from it; other entries in
     * that file stay.
     */
    private static void deleteCache(Context context, String key) {
        SharedPreferences sp = context.getSharedPreferences(key, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(key);
        editor.apply();
    }



    public static String getForumListJson(Context context) {
        String cacheString = null;
        SharedPreferences sp = context.getSharedPreferences(pre_forum_cache, Context.MODE_PRIVATE);
        if (null != sp) {
            // The JSON is returned only while threadListCacheDate is within 24 hours; otherwise
            // null is returned.
            if (isPrefValid(sp, threadListCacheDate, forumListExpireDate)) {
                cacheString = sp.getString(pre_forum_cache, null);
            } else {
                //delete the invalid cache
                removeForunLIstJson(context);
            }
        }
        return cacheString;
    }


    public static void saveForunLIstJson(Context context, String value) {
        SharedPreferences sp = context.getSharedPreferences(pre_forum_cache, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(pre_forum_cache, value);
        // Saving the JSON also restamps its date, restarting the 24-hour window.
        editor.putString(threadListCacheDate, String.valueOf(System.currentTimeMillis()));
        editor.apply();

    }

    /**
     * Holds a single draft; saving for another thread overwrites the previous one.
     */
    public static void saveAutoData(Context context, String threadId, String content) {
        SharedPreferences sp = context.getSharedPreferences(auto_save, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(auto_thread_id, threadId);
        editor.putString(auto_eidttext_content, content);
        editor.apply();
    }

    public static String getAutoData(Context context, String threadId) {
        SharedPreferences sp = context.getSharedPreferences(auto_save, Context.MODE_PRIVATE);
        String thread = sp.getString(auto_thread_id, "");
        // The draft is returned only for the thread it was saved under; any other id gets "".
        if (thread.equals(threadId)) {
            return sp.getString(auto_eidttext_content, "");
        }
        return "";
    }

    public static boolean getWifiMode(Context context) {
        SharedPreferences sp = context.getSharedPreferences(wifi_mode, Context.MODE_PRIVATE);
        // Defaults to true when the flag has never been set.
        return sp.getBoolean(wifi_mode, true);
    }

    public static void setWifiMode(Context context, boolean isWifi) {
        SharedPreferences sp = context.getSharedPreferences(wifi_mode, Context.MODE_PRIVATE);
        sp.edit().putBoolean(wifi_mode, isWifi).apply();
    }


    public static void removeForunLIstJson(Context context) {
        // Removes only the JSON entry; the saved date stays until the next save overwrites it.
        deleteCache(context, pre_forum_cache);
    }
}
