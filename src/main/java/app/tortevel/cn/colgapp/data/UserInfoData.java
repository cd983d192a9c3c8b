/*
 * Holds the logged-in member's profile in one shared instance, filled from JSON through the
 * inherited copyFromJson, together with static notice counters and the stored font-size choice.
 * The login flow copies a response's Variables object into get_instance(), setLoginSuccessful
 * marks the session as active, and deleteUserInfo resets it on logout. The font size is kept in a
 * private preferences file and cached in the static currentSize, so getCurrentSize reads storage
 * only once and SET_USER_FONT_SIZE updates the cache and the storage together.
 */
package app.tortevel.cn.colgapp.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonObject;

public class UserInfoData extends BaseData {
    static final String FONT_SIZE = "font_size";
    /**
     * Created on the first get_instance call and reused after that.
     */
    private static UserInfoData _instance = null;
    public String member_uid, member_username;
    public String member_avatar;
    public static Notice notice;
    public String groupid;
    public static boolean hasSign = false;
    public static int newPMNum = 0;
    public Credits credits = new Credits();
    public Extcredit extcredit1 = new Extcredit();
    public Extcredit extcredit2 = new Extcredit();
    public Extcredit extcredit3 = new Extcredit();
    public Extcredit extcredit4 = new Extcredit();
    public Extcredit extcredit5 = new Extcredit();
    public Extcredit extcredit6 = new Extcredit();
    public Extcredit extcredit7 = new Extcredit();
    public Extcredit extcredit8 = new Extcredit();

    private UserInfoData() {
    }

    public static UserInfoData get_instance() {
        if (_instance == null)
            _instance = new UserInfoData();
        return _instance;
    }

    /**
     * Sets member_uid to "0", which getUserInfo in LoginRequest treats as not logged in because it
     * starts with "0". Credits, every extcredit and the static notice become null, so callers must
     * check them for null after logout.
     */
    public void deleteUserInfo() {
        member_uid = "0";

        loginSuccessful = false;
        member_username = "";
        member_avatar = "";
        notice = null;
        credits = null;
        loginSuccessful = false;
        extcredit1 = null;
        extcredit2 = null;
        extcredit3 = null;
        extcredit4 = null;
        extcredit5 = null;
        extcredit6 = null;
        extcredit7 = null;
        extcredit8 = null;
    }

    /**
     * Becomes true only through setLoginSuccessful, and deleteUserInfo clears it.
     */
    private boolean loginSuccessful = false;

    public boolean isLoginSuccessful() {
        return loginSuccessful;
    }

    public void setLoginSuccessful(boolean loginSuccessful) {
        this.loginSuccessful = loginSuccessful;
    }

    public static class Credits extends BaseData {
        public String integral;

        @Override
        protected void parseJsonObjectField(JsonObject jsonObject) {
            // JsonObject.get returns null for a missing "value" key, so getAsString would throw a
            // NullPointerException here.
            integral = jsonObject.get("value").getAsString();
        }
    }

    public static class Notice extends BaseData {
        public String newpush;
        public String newpm;
        public String newprompt;
        public String newmypost;

        @Override
        protected void parseJsonObjectField(JsonObject jsonObject) {
            copyFromJson(jsonObject);
        }
    }

    public static class Extcredit extends BaseData {
        public String val;

        @Override
        protected void parseJsonObjectField(JsonObject jsonObject) {
            val = jsonObject.get("value").getAsString();
        }
    }

    /**
     * Creates the Notice first if it is absent. It copies the nested Variables.notice object when
     * that is present, then also copies the top-level object itself, so the fields can come from
     * either place.
     */
    public static void UPDATE_NOTIC(JsonObject jsonObject) {
        if (notice == null)
            notice = new Notice();
        if (jsonObject != null && jsonObject.has("Variables")) {
            JsonObject nt = jsonObject.getAsJsonObject("Variables");
            if (nt.has("notice")) {
                nt = nt.getAsJsonObject("notice");
                notice.copyFromJson(nt);
            }
        }
        notice.copyFromJson(jsonObject);
    }

    /**
     * Indexed by FONT_SIZE_TYPE ordinal, so FONT_SIZE_MIN maps to 5 and FONT_SIZE_BIGEST maps to
     * 8. A currentSize of -1 means the value has not been loaded yet.
     */
    static int[] fsize = {5, 6, 7, 8};
    static int currentSize = -1;

    /**
     * Maps the stored size back to its index; for example, a stored 7 gives 2. A value that is not
     * in fsize falls back to index 0.
     */
    public static int getFontSizeIndex(Context context) {
        currentSize = getCurrentSize(context);
        for (int i = 0; i < fsize.length; i++) {
            if (currentSize == fsize[i]) return i;
        }
        return 0;
    }

    public static int getCurrentSize(Context context) {
        if (currentSize != -1) {
        } else {
            // Reached only while the cache still holds -1. A first run with nothing stored yields
            // fsize[0], which is 5.
            SharedPreferences share = context.getSharedPreferences(FONT_SIZE, context.MODE_PRIVATE);
            currentSize = share.getInt("font_size", fsize[0]);
        }
        return currentSize;
    }

    public static void SET_USER_FONT_SIZE(FONT_SIZE_TYPE type, Context context) {
        // The ordinal is used directly as an fsize index, so the enum constants must stay in the
        // same order and count as fsize. apply() writes asynchronously, while the cache changes at
        // once.
        int x = type.ordinal();
        SharedPreferences share = context.getSharedPreferences(FONT_SIZE, context.MODE_PRIVATE);
        SharedPreferences.Editor editor = share.edit();
        currentSize = fsize[x];
        editor.putInt("font_size", currentSize);
        editor.apply();
    }

    public static enum FONT_SIZE_TYPE {
        FONT_SIZE_MIN, FONT_SIZE_NORMAL, FONT_SIZE_BIG, FONT_SIZE_BIGEST
    }
}
