/*
 * Shows short toasts on an activity's UI thread, from a string, a styled string or a server JSON
 * reply. For a reply it displays the text of its "Message" object and reports whether the message
 * value is one of two success codes. Each toast is handed to runOnUiThread, so these methods can
 * be called from background threads such as network callbacks.
 */
package app.tortevel.cn.colgapp.util;

import android.app.Activity;
import android.text.SpannableString;
import android.widget.Toast;

import app.tortevel.cn.colgapp.data.MessageData;

import com.google.gson.JsonObject;

public class ToastUtil {
    static String succeed="post_newthread_succeed";
    static String pm_succeed="do_success";
    /**
     * A null reply shows a fixed "something went wrong, please retry" toast and returns false.
     */
    public static boolean showMessage(JsonObject jsonObject, final Activity activity) {
        if(activity==null) {
            return false;
        }
        if(jsonObject==null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, "出错啦，请稍后重试", Toast.LENGTH_SHORT).show();
                }
            });
            return false;
        }
        // Gson returns null here when the reply has no "Message" key, and then the method returns
        // false without a toast.
        JsonObject msgobj = jsonObject.getAsJsonObject("Message");
        if(msgobj==null || activity==null) {
            return false;
        }
        final MessageData msgdata = new MessageData();
        msgdata.copyFromJson(msgobj);
        // Turns HTML non-breaking-space entities into plain spaces before display.
        msgdata.messagestr = msgdata.messagestr.replace("&nbsp;"," ");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, msgdata.messagestr, Toast.LENGTH_SHORT).show();
            }
        });
        // A message value of "post_newthread_succeed" or "do_success" returns true; any other
        // value returns false even though its toast was still shown.
        if(msgdata.messageval.equals(succeed)||msgdata.messageval.equals(pm_succeed)) {
            return true;
        }
        return false;
    }
    public static void showMessage(final String str,final Activity activity) {
        if(str==null || activity==null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, str, Toast.LENGTH_SHORT).show();
            }
        });
    }
    public static void showMessage(final SpannableString str,final Activity activity) {
        if(str==null || activity==null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, str, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
