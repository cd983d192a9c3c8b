/*
 * Performs the forum login and logout over HTTP. Login posts the credentials on a new thread. When
 * error_code is 0, it saves the response cookies and calls getUserInfo, which fetches the credit
 * module with those cookies and copies its Variables into the UserInfoData singleton. The session
 * counts as logged in when member_uid is non-empty and does not start with "0". Other codes map to
 * a message passed to the callback with false. LoginOut clears the cached data and the singleton
 * before sending the logout request.
 */
package app.tortevel.cn.colgapp.httpRequest;

import android.app.Activity;
import android.content.Context;

import app.tortevel.cn.colgapp.R;
import app.tortevel.cn.colgapp.data.LoginData;
import app.tortevel.cn.colgapp.data.UserInfoData;
import app.tortevel.cn.colgapp.util.ColgNetwork;
import app.tortevel.cn.colgapp.util.JsonUtil;
import app.tortevel.cn.colgapp.util.ToastUtil;
import app.tortevel.cn.colgapp.util.UserSettingManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class LoginRequest {
    /**
     * Also the prefix for the member page address in loginFormUrl.
     */
    private static final String baseUrl = "https://bbs.colg.cn/";
    private final String loginUrl = "https://bbs.colg.cn/api/mobile/index.php?mobile=no&version=4&module=login&action=login";
    private final String loginFormUrl = baseUrl + "member.php";
    private final String checkLoginSuccessfulUrl = "https://bbs.colg.cn/api/mobile/index.php?mobile=no&version=4&module=credit";
    private final static String logoutUrl = "https://bbs.colg.cn/api/mobile/index.php?mobile=no&version=4&module=login&action=logout";
    /**
     * Controls whether showOutput prints anything.
     */
    private boolean IsShowOutput = true;
    private Activity activity;

    public LoginRequest(Activity activity) {
        super();
        this.activity = activity;
    }

    /**
     * 注销
     *
     * @param context
     * @return
     */
    public static boolean LoginOut(Context context) {
        // Local caches and the singleton are cleared before the logout request goes out. The
        // method returns true at once, without waiting for the server's reply.
        UserSettingManager.deleteUserInfoCache(context);
        UserSettingManager.deleteLoginCache(context);
        UserInfoData.get_instance().deleteUserInfo();

        ColgNetwork.loadGetReqestToJsonString(logoutUrl, new ColgNetwork.NetworkCallback() {

            @Override
            public void onHttpStringRecieve(JsonObject jsonObject) {
                if (jsonObject != null) {
                    JsonPrimitive mJson = JsonUtil.getPrimitiveIfExists(jsonObject, "error_code");
                    if (mJson != null) {
                        mJson.getAsInt();
                    }
                }
            }
        });


        return true;
    }

    /**
     * The cookie set saved by Login is passed to ColgNetwork with the request, so the credit
     * module answers for that session.
     */
    public void getUserInfo(Set<String> cookies, final LoginCallBack callBack) {

        ColgNetwork.loadGetReqestToJsonString(checkLoginSuccessfulUrl, new ColgNetwork.NetworkCallback() {

            @Override
            public void onHttpStringRecieve(JsonObject jsonObject) {

                if (jsonObject != null) {
                    System.out.println(jsonObject.toString());
                    if (jsonObject.isJsonObject()) {
                        JsonObject obj = jsonObject.getAsJsonObject("Variables");
                        String uidStr = obj.get("member_uid").getAsString();
                        // An empty uid, or one starting with "0", counts as a failed login, which
                        // matches the "0" that deleteUserInfo stores. Here both the callback and a
                        // toast report the failure.
                        if (uidStr.isEmpty() || uidStr.startsWith("0")) {
                            if (callBack != null)
                                callBack.callback(false, "账号或者密码错误!");
                            ToastUtil.showMessage("" + "账号或者密码错误", activity);
                            return;
                        }
                        UserInfoData userInfoData = UserInfoData.get_instance();
                        // Overwrites the shared instance's fields with the response. The uid check
                        // below then reads the copied value.
                        userInfoData.copyFromJson(obj);
                        if (!userInfoData.member_uid.isEmpty()
                                && !userInfoData.member_uid.startsWith("0")) {
                            userInfoData.setLoginSuccessful(true);
                        }
                        // On success with a callback, only the callback is told. A toast appears
                        // only when no callback was given.
                        if (userInfoData.isLoginSuccessful()) {
                            if (callBack != null)
                                callBack.callback(true, "登陆成功");
                            else ToastUtil.showMessage("登录成功", activity);
                            return;
                        }
                    } else {
                        ToastUtil.showMessage("数据获取失败，请刷新!", activity);
                        return;
                    }
                } else {
                    // A null response is reported as a socket timeout, and the callback is not
                    // invoked on this path.
                    ToastUtil.showMessage(activity.getResources().getString(R.string.socketTimeout), activity);
                    return;
                }

                // Reached when the copy left loginSuccessful false.
                if (callBack != null)
                    callBack.callback(false, "账号或者密码错误!");
                ToastUtil.showMessage("账号或者密码错误", activity);
            }
        }, cookies);

    }

    /**
     * 登陆
     *
     * @param name
     * @param pwd
     * @param callBack
     */
    public void Login(final String name, final String pwd, int question, String answe,
                      final LoginCallBack callBack) {
        RequestBody reqBody = new FormEncodingBuilder()
                .add("username", name).add("password", pwd).add("questionid", question + "")
                .add("answer", answe)
                .build();

        // execute() blocks, and Android forbids network I/O on the main thread, so the call runs
        // here. Failure callbacks from Login therefore arrive on this worker thread.
        new Thread() {

            @Override
            public void run() {
                Request.Builder builder = new Request.Builder().url(loginUrl).post(reqBody);

                Request request = builder.build();
                OkHttpClient client = new OkHttpClient();
                // Connect, read and write each time out after 10 seconds (10 * 1000 ms).
                client.setConnectTimeout(10 * 1000, TimeUnit.MILLISECONDS);
                client.setReadTimeout(10 * 1000, TimeUnit.MILLISECONDS);
                client.setWriteTimeout(10 * 1000, TimeUnit.MILLISECONDS);
                try {
                    Response resp = client.newCall(request).execute();
                    JsonParser parser = new JsonParser();
                    String respString = resp.body().string();
                    JsonElement je = parser.parse(respString);
                    // A reply that parses to something other than an object, such as an array, is
                    // reported like a network failure.
                    JsonObject jsonObject = je.isJsonObject() ? je.getAsJsonObject() : null;
                    if (jsonObject != null) {
                        LoginData login = new LoginData();
                        login.copyFromJson(jsonObject);
                        String result = null;
                        // error_code comes from LoginData's copy of the reply, and each non-zero
                        // code chooses the message for the callback.
                        switch (login.error_code) {
                            case 0:
                                // login sucessful
                                UserSettingManager.saveCookie(resp, activity);
                                Set<String> cookies = UserSettingManager.getCookie(activity);

                                getUserInfo(cookies, callBack);

                                return;

                            case 1:
                            case 2:
                                result = "非法参数";
                                break;
                            case 3:
                            // Codes 3 and 8 both produce the "too many login attempts" message.
                            case 8:
                                result = "错误登陆次数太多";
                                break;
                            case 4:
                                result = "用户不存在";
                                break;
                            case 5:
                                result = "请先激活帐号";
                                break;
                            case 6:
                                result = "登陆失败";
                                break;
                            case 7:
                                result = "密码错误";
                                break;
                            case 9:
                                result = "您所在的用户组必须使用QQ登陆";
                                break;
                            default:
                                result = "未知错误";
                                break;
                        }
                        // Unlike getUserInfo, this path calls callBack without a null check, so
                        // Login needs a non-null callback.
                        callBack.callback(false, result);
                    } else {
                        callBack.callback(false, "网络出现问题");
                    }
                } catch (IOException | JsonParseException e) {

                    e.printStackTrace();
                    callBack.callback(false, "网络出现问题");
                }

            }

        }.start();
    }

    /**
     * Returns the text after "loginhash=" up to the next "&", or to the end of the body if no "&"
     * follows. For example, "x?loginhash=ab1&y=2" gives "ab1". The result is "" when the marker is
     * absent.
     */
    private String GetLoginHash(String body) {
        int pos = body.indexOf("loginhash=");
        String result = "";
        if (pos > -1) {
            pos += "loginhash=".length();
            int pos2 = body.indexOf("&", pos);
            if (pos2 > -1) {
                result = body.substring(pos, pos2);
            } else {
                result = body.substring(pos);
            }
        }
        return result;
    }

    /**
     * Returns the text between the formhash prefix and the next single quote. Unlike GetLoginHash,
     * a missing closing quote yields "" rather than the rest of the body.
     */
    private String GetFormhash(String body) {
        String searchStr = "id=\"formhash\" value='";
        String result = "";
        int pos = body.indexOf(searchStr);
        if (pos > -1) {
            pos += searchStr.length();
            int pos2 = body.indexOf("'", pos);
            if (pos2 > -1) {
                result = body.substring(pos, pos2);
            }
        }
        return result;
    }

    private void showOutput(String s) {
        if (IsShowOutput) {
            System.out.println(s);
        }
    }

    /**
     * flag is true on success, and info is a message meant for display.
     */
    public interface LoginCallBack {
        void callback(boolean flag, String info);
    }

}
