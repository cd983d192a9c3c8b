/*
 * Runs HTTP GET and POST requests off the main thread with OkHttp and hands each reply to a
 * NetworkCallback as a parsed JSON object, or null when the request or parsing fails. The public
 * load methods only build the request, joining any cookies into one Cookie header, and start an
 * AsyncTask or a plain thread. They funnel into requestForResponse, which sets timeouts, parses
 * the body, updates user notices and the shared HttpJumper.formhash, then calls back on that
 * worker thread. getFormhash fetches the formhash only while it is unset, and downloadFile streams
 * a file to external storage while publishing progress.
 */
package app.tortevel.cn.colgapp.util;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import app.tortevel.cn.colgapp.data.UserInfoData;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * 对通讯部分的抽象和封装
 */
public class ColgNetwork {
    /**
     * Key of the JSON object delivered on a timeout, whose value is then HTTP_ERROR_CODE_TIMEOUT,
     * so callers can tell a timeout from other failures, which arrive as null.
     */
    public static final String HTTP_ERROR_KEY = "result";
    public static final String HTTP_ERROR_CODE_TIMEOUT = "timeout";

    static final String RESPONSE_ERROR = "服务器数据异常";

    /**
     * 将JSON字符串的两个双引号删去,返回删去后的内容
     */
    public static String trimJsonString(String jsonString) {
        // Strips every double quote, including any inside the value; for example "\"abc\"" becomes
        // abc.
        return jsonString.replace("\"", "");
    }

    /**
     * 对请求的数据的回调接口
     */
    public interface NetworkCallback {
        /**
         * Invoked on the worker thread, not the UI thread, so implementations must move UI work
         * themselves. The argument is null on HTTP error statuses, non-object JSON or exceptions.
         */
        void onHttpStringRecieve(JsonObject object);
    }

    public static void loadGetReqestToJsonString(String url, NetworkCallback callback) {
        loadGetReqestToJsonString(url, callback, null);
    }

    /**
     * Calls requestForResponse directly on the calling thread with a 6000 ms timeout, so it blocks
     * the caller until the reply is handled.
     */
    public static void loadGetReqestToJsonString(Request request, NetworkCallback callback) {
        requestForResponse(request, callback, 6000);
    }

    /**
     * GET without an explicit timeout uses 7000 ms.
     */
    public static void loadGetReqestToJsonString(String url, NetworkCallback callback, final Set<String> cookie) {
        loadGetReqestToJsonString(url, callback, cookie, 7000);
    }

    /**
     * The AsyncTask's doInBackground both builds and runs the request, so the callback fires on
     * that background thread, not in onPostExecute.
     */
    public static void loadGetReqestToJsonString(final String url, final NetworkCallback callback, final Set<String> cookie, final int timeout) {
        //AsyncTasks来进行Get请求操作
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void[] params) {
                //设置并连接URL
                Request.Builder builder = new Request.Builder().url(url);

                //设置Cookie
                if (cookie != null) {
                    // Each cookie entry is followed by ';', so {a=1, b=2} gives "a=1;b=2;" in the
                    // set's iteration order.
                    StringBuilder stringBuilder = new StringBuilder();
                    if (cookie != null)
                        for (String c : cookie) {
                            stringBuilder.append(c).append(";");
                        }
                    //设置Cookie
                    builder.addHeader("Cookie", stringBuilder.toString());
                }

                Request request = builder.build();

                ColgNetwork.requestForResponse(request, callback, timeout);
                return null;
            }
        }.execute();
    }

    public static void loadPostRequestToJsonString(String url, RequestBody requestBody, NetworkCallback callback) {
        loadPostRequestToJsonString(url, requestBody, callback, null);
    }

    /**
     * Passes a timeout of 0, which OkHttp treats as no timeout, so a stalled POST waits
     * indefinitely and never produces the timeout object.
     */
    public static void loadPostRequestToJsonString(final String url, final RequestBody requestBody, final NetworkCallback callback, final Set<String> cookie) {
        //使用一个新线程运行无返回值的Post请求
        new Thread() {
            @Override
            public void run() {
                //设置POST方法要添加的数据，和连接URL
                Request.Builder builder = new Request.Builder().url(url)
                        .post(requestBody);

                //设置Cookie
                if (cookie != null) {
                    StringBuilder stringBuilder = new StringBuilder();
                    for (String c : cookie) {
                        stringBuilder.append(c).append(";");
                    }
                    //设置Cookie
                    builder.addHeader("Cookie", stringBuilder.toString());
                }

                Request request = builder.build();

                ColgNetwork.requestForResponse(request, callback, 0);
            }
        }.start();
    }

    /**
     * Sends the prebuilt request unchanged on a new thread, with no timeouts.
     */
    public static void loadPostRequestWithHeader(final Request request, final NetworkCallback callback, final Set<String> cookie) {
        //使用一个新线程运行无返回值的Post请求
        new Thread() {
            @Override
            public void run() {
                ColgNetwork.requestForResponse(request, callback, 0);
            }
        }.start();
    }

    /**
     * Shared core of every load method; it blocks the current thread, and every path through it
     * ends in exactly one call of the callback, except when the callback itself throws, which
     * triggers a second call with null.
     */
    private static void requestForResponse(Request request, NetworkCallback callback, int timeout_duration) {
        //now,init httpclient and request
        OkHttpClient client = new OkHttpClient();
        // A new client is created per call so each request carries its own timeouts.
        client.setConnectTimeout(timeout_duration, TimeUnit.MILLISECONDS);
        client.setReadTimeout(timeout_duration, TimeUnit.MILLISECONDS);
        client.setWriteTimeout(timeout_duration, TimeUnit.MILLISECONDS);



        Response response = null;
        try {
            //执行请求
            response = client.newCall(request).execute();

            //解析请求，转化为json对象
            JsonParser parser = new JsonParser();
            // The body is read and parsed before the status check, so a non-JSON error page throws
            // in the parser and reaches the generic catch, which also gives null.
            String respString = response.body().string();
            JsonElement element = parser.parse(respString);

            //判断当前返回数据状态,若出现服务器错误，返回一个空数据
            if (response.code() >= 400) {
                callback.onHttpStringRecieve(null);
                return;
            }

            // A JSON array or primitive reply is treated as a server configuration error.
            if (!element.isJsonObject()) {
                Log.e("not a json object", "by " + request.urlString());

                //服务器数据配置异常
                callback.onHttpStringRecieve(null);
                return;
            }

            JsonObject obj = element.getAsJsonObject();
            //当前返回数据正常,检查是否有消息更新
            if (obj != null) {
                UserInfoData.UPDATE_NOTIC(obj);
            }

            //看看有没有formhash字段
            checkFormHash(obj);

            callback.onHttpStringRecieve(obj);

        } catch (SocketTimeoutException e) {
            e.printStackTrace();

            if (timeout_duration > 0) {
                // Builds {"result":"timeout"} so callers can compare the result field with
                // HTTP_ERROR_CODE_TIMEOUT.
                String timeout_str = "{\"result\":\"" + HTTP_ERROR_CODE_TIMEOUT + "\"}";
                JsonParser parser = new JsonParser();
                JsonElement jsonElement = parser.parse(timeout_str);
                JsonObject timeout_obj = jsonElement.getAsJsonObject();

                callback.onHttpStringRecieve(timeout_obj);
            } else {
                // With a zero timeout a SocketTimeoutException is answered with null, like other
                // errors.
                callback.onHttpStringRecieve(null);
            }
        } catch (Exception e) {
            e.printStackTrace();

            callback.onHttpStringRecieve(null);
        } finally {
            // Runs on every path, including the early returns after the callback.
            try {
                if (response != null) {
                    response.body().close();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Each missing level, whether object, Variables or formhash, returns early and leaves the
     * shared value unchanged.
     */
    static void checkFormHash(JsonObject object) {
        if (object == null)
            return;

        JsonObject var = JsonUtil.getJsonObjectIfExists(object, "Variables");
        if (var == null)
            return;

        String value = JsonUtil.getStringIfExists(var, "formhash");
        if (value != null)
            HttpJumper.formhash = value;
    }


    static void updateMessages() {
        //同步消息
        UserInfoData data = UserInfoData.get_instance();

    }

    /**
     * Sends a cookie-bearing GET to the refresh address only for its effect on the server; the
     * response is discarded and failures are only logged.
     */
    public static void requestForPMNum(final Set<String> cookie) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void[] params) {
                //设置并连接URL
                Request.Builder builder = new Request.Builder().url(HttpJumper.getRefreshPmAddr());
                //设置Cookie
                if (cookie != null) {
                    StringBuilder stringBuilder = new StringBuilder();
                    if (cookie != null)
                        for (String c : cookie) {
                            stringBuilder.append(c).append(";");
                        }
                    //设置Cookie
                    builder.addHeader("Cookie", stringBuilder.toString());
                }
                Request request = builder.build();

                //now,init httpclient and request
                OkHttpClient client = new OkHttpClient();


                //run request to get the return
                try {
                    Response response = client.newCall(request).execute();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute();
    }

    /**
     * Returns at once while HttpJumper.formhash is non-null, so it only requests a value when none
     * is stored.
     */
    public static void getFormhash(final Activity mActivity) {
        //先判断是否已经初始化了formhash，若已初始化，直接返回即可
        if (HttpJumper.formhash != null)
            return;

        //否则加载formhash
        String url = HttpJumper.GET_POST_FORMHASH();
        ColgNetwork.loadGetReqestToJsonString(url, new ColgNetwork.NetworkCallback() {
            @Override
            public void onHttpStringRecieve(JsonObject jsonObject) {
                //请求失败时回调收到null
                if (jsonObject == null)
                    return;
                // requestForResponse has already stored this value through checkFormHash;
                // toString() keeps the JSON quotes, so they are stripped. A reply lacking these
                // keys throws here, which requestForResponse catches before calling back again
                // with null.
                HttpJumper.formhash = jsonObject.get("Variables")
                        .getAsJsonObject()
                        .get("formhash")
                        .toString().replace("\"", "");
            }
        }, UserSettingManager.getCookie(mActivity));
    }

    /**
     * 下载文件到外部存储的colg.apk
     *
     * @param removeFileURL 下载地址
     */
    public static void downloadFile(String removeFileURL, View progressView) {
        // Takes the URL and publishes (downloaded, total) byte counts as progress. It returns the
        // written File, or null on a non-200 status, an I/O failure or cancellation.
        AsyncTask<String, Long, File> asyncTask = new AsyncTask<String, Long, File>() {
            @Override
            protected File doInBackground(String... strings) {

                OkHttpClient client = new OkHttpClient();
                Call c = client.newCall(new Request.Builder().url(strings[0]).get().build());
                try {
                    Response response = c.execute();
                    if (response.code() == 200) {
                        InputStream inputStream = null;
                        byte[] buff = new byte[1024 * 4];
                        long downloaded = 0;
                        long target = 0;

                        try {
                            inputStream = response.body().byteStream();
                            // OkHttp reports -1 when the server sends no length, so the published
                            // total can be -1.
                            target = response.body().contentLength();

                            File externalStorage = Environment.getExternalStorageDirectory();
                            // Always the same file name, so each download overwrites the previous
                            // one.
                            File file = new File(externalStorage, "colg.apk");
                            FileOutputStream fileOutputStream = new FileOutputStream(file);

                            // Reports 0/total before the first read so the display starts at zero.
                            publishProgress(downloaded, target);

                            while (true) {
                                int readed = inputStream.read(buff);

                                if (readed == -1) {
                                    break;
                                }
                                //write buff
                                downloaded += readed;
                                // Counts bytes read so far; with full 4 KB reads a 10000-byte file
                                // reports 0, 4096, 8192 and then 10000.
                                publishProgress(downloaded, target);

                                fileOutputStream.write(buff, 0, readed);
                                // Cancellation is checked after each chunk has been written and
                                // returns null.
                                if (isCancelled()) {
                                    return null;
                                }
                            }

                            fileOutputStream.close();

                            return file;

                        } catch (IOException e) {

                        } finally {
                            if (inputStream != null) {
                                inputStream.close();
                            }
                        }

                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(Long... values) {
                super.onProgressUpdate(values);
                // Progress is printed to standard output as downloaded/total.
                System.out.println(values[0] + "/" + values[1]);
            }

            @Override
            protected void onPostExecute(File file) {
                super.onPostExecute(file);
                // Prints the saved File, or null when the download failed.
                System.out.println(file);
            }
        };
        asyncTask.execute(removeFileURL);
    }
}
