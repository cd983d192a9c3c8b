/*
 * Shares one OkHttp client across the app and builds requests for it, optionally attaching a
 * cookie header and a POST body.
 */
package app.tortevel.cn.colgapp.util;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.util.Set;

public class OkHttpUtil {
    private static OkHttpClient mOkHttpClient = new OkHttpClient();
    private static String cookieStr="CookieSet";
    /**
     * The private constructor keeps the class from being instantiated.
     */
    private OkHttpUtil() {}
    public static OkHttpClient getInstance() {
        return mOkHttpClient;
    }
    /**
     * Without a body the request is a GET; with one it becomes a POST.
     */
    public static Request createRequest(String url,RequestBody requestBody,Set<String> cookies) {
        Request.Builder requestBuilder = new Request.Builder().url(url);
        StringBuilder cookieStr = new StringBuilder();
        if(cookies!=null) {
            // Each cookie is followed by ';', so {"a=1","b=2"} gives "a=1;b=2;" in the set's
            // iteration order, and an empty set still adds an empty Cookie header.
            for (String eachCookie : cookies) {
                cookieStr.append(eachCookie).append(";");
            }
            requestBuilder.addHeader("Cookie",cookieStr.toString());
        }
        if(requestBody!=null) {
            requestBuilder.post(requestBody);
        }
        return requestBuilder.build();
    }
    public static Request createRequest(String url) {
        return createRequest(url,null,null);
    }
    public static Request createRequest(String url,RequestBody requestBody) {
        return createRequest(url,requestBody,null);
    }
}
