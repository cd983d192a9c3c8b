/*
 * Runs a reward-exchange screen as a fragment whose list always has three rows: a header with
 * login or account details, an action row, and a row that opens a web page. The action row either
 * buys a code through a confirm dialog or sends a sign-in request. Each request is a GET sent with
 * the stored cookie, and its JSON reply (REV, DATA and ERROR fields) ends in a toast. State is
 * shared across calls: titleView is set when the header row is built and is read later to refresh
 * or lower the shown credit. priceTake is set by the confirm dialog before a purchase and is read
 * when the reply arrives, so it must match the last dialog opened.
 */
package app.tortevel.cn.colgapp.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.tortevel.cn.colgapp.R;
import app.tortevel.cn.colgapp.data.UserInfoData;
import app.tortevel.cn.colgapp.ui.user.LoginActivity;
import app.tortevel.cn.colgapp.ui.user.RegisterActivity;
import app.tortevel.cn.colgapp.util.ColgNetwork;
import app.tortevel.cn.colgapp.util.CommonUtil;
import app.tortevel.cn.colgapp.util.ToastUtil;
import app.tortevel.cn.colgapp.util.UserSettingManager;

import com.dd.CircularProgressButton;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;

public class JDEventFragment extends Fragment {
    ListView listView;
    View titleView;
    /**
     * The two purchase URLs differ only in their aid parameter; showDialog tells the cheaper path
     * from this one by exact string equality with key_90.
     */
    final String key_90 = "http://bbs.forum.example/plugin.php?id=api&action=jd&do=exchange&aid=16";
    final String key_45 = "http://bbs.forum.example/plugin.php?id=api&action=jd&do=exchange&aid=17";
    final String sign_up_addr = "http://bbs.forum.example/plugin.php?id=api&action=huodongqiandao";
    int key90Price = 0;
    int key45Price = 17;// 17   \u9ED1\u94BB 17\u79EF\u5206
    /**
     * Field initializers run in order, so key90Price is already set here and priceTake starts at 0
     * until showDialog picks a price.
     */
    int priceTake = key90Price;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout holds one ListView; every row comes from JDListAdapter, so views are
        // built row by row, not here.
        View v = inflater.inflate(R.layout.forum_list_layout, container, false);
        listView = (ListView) v.findViewById(R.id.comment_username);
        listView.setAdapter(new JDListAdapter());
        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 127 is used by both loginListener and regListener, so a result from either
        // screen lands here.
        if (requestCode == 127)// login result
        {
            // Only result code 128 refreshes the header; any other result leaves it as it was. On
            // 128 the returning intent is expected to carry extras.
            if (resultCode == 128) {
                Bundle result = data.getExtras();
                boolean res = result.getBoolean("result");
                setupUserData();
            }
        }
    }

    /**
     * Handles the sign-in reply from eventSignUp, with the same null, REV and ERROR handling as
     * dealResult but with a list of names as the reward.
     */
    void dealSignResult(JsonObject result) {
        if (result == null) {
            ToastUtil.showMessage("有错误出现，请重试", getActivity());
        } else {
            // Boolean.parseBoolean is true only for the text "true" in any letter case; any other
            // REV value counts as failure.
            boolean res = Boolean.parseBoolean(result.get("REV").getAsString());
            if (res) {
                //name
                if (result.has("DATA")) {
                    JsonArray array = result.getAsJsonArray("DATA");
                    if (array.size() > 0) {
                        String str = "";
                        // Joins every reward name with a leading space, so names A and B give " A
                        // B" in the toast.
                        for (JsonElement element : array) {
                            JsonObject obj = element.getAsJsonObject();
                            str += " " + obj.get("name").getAsString();
                        }
                        ToastUtil.showMessage("签到成功，获得:" + str + "，请在兑换码查询中查看", getActivity());
                        // Returning here skips the error branch; a true REV with a missing or
                        // empty DATA array falls through and shows ERROR.MSG instead.
                        return;
                    }
                }
            }
            String errorString = result.get("ERROR").getAsJsonObject().get("MSG").getAsString();
            ToastUtil.showMessage(errorString, getActivity());
        }
    }

    /**
     * Handles the reply to a purchase started in showDialog. On success it shows the returned code
     * and takes priceTake off the credit shown in the header.
     */
    void dealResult(JsonObject resultJson) {
        if (resultJson == null) {
            ToastUtil.showMessage("有错误出现，请重试", getActivity());
        } else {
            boolean res = Boolean.parseBoolean(resultJson.get("REV").getAsString());
            if (res) {
                String keyString = resultJson.get("DATA").getAsJsonObject().get("code").getAsString();
                ToastUtil.showMessage("购买成功:" + keyString + "，请在兑换码查询中查看", getActivity());
                //update credit, unless the screen is gone
                Activity activity = getActivity();
                // The reply can arrive after the fragment has left its activity; without this
                // check the runOnUiThread call below would fail.
                if (activity == null) return;
                // The text edit is posted to the UI thread, so it runs there whichever thread
                // delivers the network callback.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TextView cTextview = (TextView) titleView.findViewById(R.id.game_logo_img);
                        String str = cTextview.getText().toString();
                        // Works on the shown text, not on account data: with "100" on screen and
                        // priceTake 17 the header becomes "83". The text must hold a plain
                        // integer, or parseInt throws.
                        int result = Integer.parseInt(str) - priceTake;
                        cTextview.setText("" + result);

                    }
                });
            } else {
                String errorString = resultJson.get("ERROR").getAsJsonObject().get("MSG").getAsString();
                ToastUtil.showMessage(errorString, getActivity());
            }
        }
    }

    /**
     * A null member_username counts as logged out; the check shows a prompt and blocks each action
     * in the action row.
     */
    boolean checkLoginStatus() {
        UserInfoData infoData = UserInfoData.get_instance();
        if (infoData.member_username == null) {
            ToastUtil.showMessage("请先登录", getActivity());
            return false;
        }
        return true;
    }

    /**
     * Builds the three fixed rows. It reads no data set, so getItem and getItemId return
     * placeholders.
     */
    class JDListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        /**
         * Opens the purchase confirm dialog for one URL. Any URL other than key_90 is charged
         * key45Price.
         */
        void showDialog(final String targetUrl) {
            final Dialog dialog = new Dialog(getActivity(), R.style.Widget_AppCompat_ListView_DropDown);
            dialog.setContentView(R.layout.forum_list_item);
            dialog.setTitle(null);
            TextView cost = (TextView) dialog.findViewById(R.id.user_avatar);
            if (targetUrl.equals(key_90)) {
                // priceTake is stored on the fragment here because dealResult, which runs later,
                // has no other way to know which item was bought.
                priceTake = key90Price;
                cost.setText("" + key90Price);
            } else {
                priceTake = key45Price;
                cost.setText("" + key45Price);
            }
            Button btnYes = (Button) dialog.findViewById(R.id.comment_date);
            Button btnNo = (Button) dialog.findViewById(R.id.imageView3);

            btnYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    //use url buy keys
                    ColgNetwork.loadGetReqestToJsonString(targetUrl, new ColgNetwork.NetworkCallback() {
                        @Override
                        public void onHttpStringRecieve(JsonObject jsonObject) {
                            dealResult(jsonObject);
                        }
                    }, UserSettingManager.getCookie(getActivity()));
                    // The dialog closes as soon as the request is sent; the outcome appears only
                    // as the toast from dealResult.
                    dialog.dismiss();
                }
            });

            btnNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            if (position == 0) {
                v = getActivity().getLayoutInflater().inflate(R.layout.game_descib_fragment, parent, false);
                // Kept so setupUserData and dealResult can reach the header after this method
                // returns.
                titleView = v;
                Button loginBtn = (Button) v.findViewById(R.id.customTab);
                loginBtn.setOnClickListener(loginListener);
                Button registerBtn = (Button) v.findViewById(R.id.game_download_btn);
                registerBtn.setOnClickListener(regListener);
                CommonUtil.buttonEffect(loginBtn);
                CommonUtil.buttonEffect(registerBtn);
                // Fills the header right after it is built, so the logged-in or logged-out state
                // is correct before the user can tap it.
                setupUserData();
            } else if (position == 1) {
                v = getActivity().getLayoutInflater().inflate(R.layout.font_size_selection_item, parent, false);
                TextView label = (TextView) v.findViewById(R.id.recycler);
                label.setText(Html.fromHtml("截止7月31日停止兑换，<br />每日中午12:00更新新批次CDK！<br /><font color='#f8c220'>DNF大礼包免费领取</font><br /><font color='#f8c220'>黑钻</font>CDK只要<font color='#f8c220'>17</font>积分"));
                TextView label1 = (TextView) v.findViewById(R.id.font_setting_list);
                label1.setText(Html.fromHtml("点击签到按钮，也可获得奖励哦!<br />活动时间：<font color = '#f8c220'>6月30日23:59</font>前截止<br />CDK数量有限、<font color='#f8c220'>先到先得</font><br />没有抢到的小伙伴也可获得<font color='#f8c220'>神秘安慰奖</font>"));
                ImageButton imageButton0 = (ImageButton) v.findViewById(R.id.favorite_content);
                ImageButton imageButton1 = (ImageButton) v.findViewById(R.id.favorite_time);
                ImageButton imageButton2 = (ImageButton) v.findViewById(R.id.forum_name);
                CommonUtil.buttonEffect(imageButton0);
                CommonUtil.buttonEffect(imageButton1);
                CommonUtil.buttonEffect(imageButton2);
                imageButton0.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each of the three buttons checks login first; a logged-out user only
                        // sees the toast from checkLoginStatus.
                        if (checkLoginStatus())
                            showDialog(key_90);
                    }
                });
                imageButton1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (checkLoginStatus())
                            showDialog(key_45);
                    }
                });
                imageButton2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (checkLoginStatus())
                            eventSignUp();
                    }
                });
            } else {
                // Any position past 1 gets this layout; with getCount fixed at 3 that is only
                // position 2.
                v = getActivity().getLayoutInflater().inflate(R.layout.game_comment_layout, parent, false);
                ImageButton imageButton = (ImageButton) v.findViewById(R.id.game_icon);
                CommonUtil.buttonEffect(imageButton);
                imageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the page with the string form of the ACTION_VIEW action, so
                        // whichever app handles web links on the device shows it.
                        Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse("http://dnf.qq.com/act/a20130805weixin/cdkey.htm?bg=per"));
                        startActivity(browserIntent);
                    }
                });
            }
            return v;
        }
    }

    /**
     * Shows one header panel when logged out and the other when logged in. In the logged-in case
     * it fills in the name and credit and wires the code query button.
     */
    void setupUserData() {
        UserInfoData infoData = UserInfoData.get_instance();
        // Any missing piece means the logged-out layout is used. The inner null check covers the
        // case where the header row has not been built yet.
        if (infoData == null || titleView == null || infoData.member_username == null || infoData.credits == null) {
            if (titleView != null) {
                titleView.findViewById(R.id.game_developer).setVisibility(View.VISIBLE);
                titleView.findViewById(R.id.downloadbtn).setVisibility(View.GONE);
            }
            return;
        }
        String username = infoData.member_username;
        String credits = infoData.credits.integral;
        titleView.findViewById(R.id.game_developer).setVisibility(View.GONE);
        titleView.findViewById(R.id.downloadbtn).setVisibility(View.VISIBLE);
        TextView uTextview = (TextView) titleView.findViewById(R.id.listview);
        TextView cTextview = (TextView) titleView.findViewById(R.id.game_logo_img);
        uTextview.setText(username);
        cTextview.setText(credits);
        //load a key query button
        final CircularProgressButton queryKeyButton = (CircularProgressButton) titleView.findViewById(R.id.game_install);
        // Setting progress to 0 puts the progress button back in its idle state each time the
        // header is filled again.
        queryKeyButton.setProgress(0);
        queryKeyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final CircularProgressButton btn = (CircularProgressButton) v;
                btn.setIndeterminateProgressMode(true);
                // Indeterminate mode with progress 50 shows a spinning state until the reply sets
                // progress back to 0.
                btn.setProgress(50);
                ColgNetwork.loadGetReqestToJsonString("http://bbs.forum.example/plugin.php?id=api&action=jd&do=list&page=all",
                        new ColgNetwork.NetworkCallback() {
                            @Override
                            public void onHttpStringRecieve(final JsonObject jsonObject) {
                                Activity activity = getActivity();
                                if (activity == null) return; // the screen is gone
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The spinner is reset before the null check, so a failed
                                        // request only stops it and shows nothing else.
                                        btn.setProgress(0);
                                        if (jsonObject != null) {
                                            // Every non-null reply must carry an ERROR object; an
                                            // NO value of -1 means failure and its MSG is shown.
                                            JsonObject errorJson = jsonObject.getAsJsonObject("ERROR");
                                            if (errorJson.get("NO").getAsInt() == -1) {
                                                ToastUtil.showMessage(errorJson.get("MSG").getAsString(), getActivity());
                                            } else {
                                                //deal result
                                                ArrayList<JDKeyData> arrayList = new ArrayList<>();
                                                JsonArray array = jsonObject.getAsJsonArray("DATA");
                                                for (JsonElement e : array) {
                                                    String code = e.getAsJsonObject().get("code").getAsString();
                                                    // award_name becomes the entry's type and code
                                                    // becomes its key, matching the (type, key) order of
                                                    // the JDKeyData constructor.
                                                    String type = e.getAsJsonObject().get("award_name").getAsString();
                                                    JDKeyData data = new JDKeyData(type, code);
                                                    arrayList.add(data);
                                                }
                                                // The popup is anchored through this view, and
                                                // initPopuWindow centers it on that view's parent.
                                                initPopuWindow(titleView.findViewById(R.id.html_layout), arrayList);
                                            }
                                        }
                                    }
                                });
                            }
                        }, UserSettingManager.getCookie(getActivity()));

            }
        });
    }

    /**
     * Fragments need a public constructor with no arguments, because the framework uses it when it
     * recreates the fragment.
     */
    public JDEventFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    //redeem key entry
    class JDKeyData {
        /**
         * One code from the list query: type holds the award name, key holds the code shown and
         * copied.
         */
        String type, key;

        public JDKeyData(String type, String key) {
            this.type = type;
            this.key = key;
        }

        public String getKey() {
            return key;
        }

        public String getType() {
            return type;
        }
    }

    final String checkKeyURL = "http://bbs.forum.example/plugin.php?id=api&action=jd&do=list&page=all";

    private View contentView;
    private PopupWindow popuWindow;

    /**
     * Shows the list of codes in a popup. The popup and its content view are built once and kept,
     * while the list adapter and dismiss listener are replaced on each call.
     */
    private void initPopuWindow(View parent, final ArrayList<JDKeyData> list) {
        if (popuWindow == null) {
            contentView = LayoutInflater.from(getActivity()).inflate(R.layout.game_comment_item, null);
            popuWindow = new PopupWindow(contentView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        final Activity activity = getActivity();
        // The value 0x000000 has zero alpha, so the background is fully clear. Giving the popup a
        // background lets outside touches dismiss it, together with setOutsideTouchable.
        ColorDrawable cd = new ColorDrawable(0x000000);
        popuWindow.setBackgroundDrawable(cd);
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        // Dims the whole activity window while the popup is open; the dismiss listener below sets
        // alpha back to 1.0.
        lp.alpha = 0.4f;
        activity.getWindow().setAttributes(lp);

        ListView lv = (ListView) contentView.findViewById(R.id.game_descb_text);
        lv.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return list.size();
            }

            @Override
            public Object getItem(int i) {
                return null;
            }

            @Override
            public long getItemId(int i) {
                return 0;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                // Each row inflates its own view and does not reuse the one passed in.
                View v = getActivity().getLayoutInflater().inflate(R.layout.game_about_layout, viewGroup, false);
                TextView code = (TextView) v.findViewById(R.id.news_comment_non);
                TextView type = (TextView) v.findViewById(R.id.reply_view);
                JDKeyData data = list.get(i);
                code.setText(data.getKey());
                type.setText(data.getType());
                code.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TextView tv = (TextView) v;
                        ClipboardManager clipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        // Copies the tapped code as plain text with no label, then goes on to
                        // offer the exchange page.
                        clipboardManager.setPrimaryClip(ClipData.newPlainText(null, tv.getText()));
                        if (clipboardManager.hasPrimaryClip()) {
                            clipboardManager.getPrimaryClip().getItemAt(0).getText();
                        }
                        ToastUtil.showMessage("复制好了，上！", getActivity());
                        // Calls the fragment's own no-argument showDialog, not the adapter's
                        // purchase dialog that takes a URL.
                        showDialog();
                    }
                });
                return v;
            }
        });

        popuWindow.setOutsideTouchable(true);
        popuWindow.setFocusable(true);
        // Centered on the anchor's parent with no offset; update applies the focus and
        // outside-touch settings made just above.
        popuWindow.showAtLocation((View) parent.getParent(), Gravity.CENTER, 0, 0);
        popuWindow.update();
        // Set after showAtLocation, but it still runs on a later dismissal. It holds the activity
        // captured at this call to undo the dimming.
        popuWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                lp.alpha = 1.0f;
                activity.getWindow().setAttributes(lp);
            }
        });
    }

    /**
     * Asks whether to open the exchange page after a copy. Confirming opens the same URL as row 2
     * of the main list; cancelling only closes the dialog.
     */
    public void showDialog() {
        final AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
        adb.setTitle("提示").setMessage("是否到新页面进行兑换")
                .setPositiveButton("前往", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface d, int n) {

                        Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse("http://dnf.qq.com/act/a20130805weixin/cdkey.htm?bg=per"));
                        startActivity(browserIntent);
                        d.dismiss();
                    }
                });
        adb.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        adb.show();
    }

    ////////Login////////

    View.OnClickListener loginListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            // Both login and registration start with request code 127, so onActivityResult
            // refreshes the header after either one returns with 128.
            startActivityForResult(intent, 127);
        }
    };
    /////////Reg///////////
    View.OnClickListener regListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), RegisterActivity.class);
            startActivityForResult(intent, 127);
        }
    };

    /**
     * Sends the sign-in request with the stored cookie and passes the reply, which may be null, to
     * dealSignResult.
     */
    void eventSignUp() {
        ColgNetwork.loadGetReqestToJsonString(sign_up_addr, new ColgNetwork.NetworkCallback() {
            @Override
            public void onHttpStringRecieve(JsonObject jsonObject) {
                dealSignResult(jsonObject);
            }
        }, UserSettingManager.getCookie(getActivity()));
    }
}
