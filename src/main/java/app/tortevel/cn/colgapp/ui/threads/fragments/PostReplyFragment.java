/*
 * Editor for replying to a thread, or to a specific post when a pid is given, optionally quoting
 * that post. onCreate reads the arguments set by newInstance, and onAttach keeps the Activity and
 * wires the EmotionManager. onCreateView shows the quote if there is one, focuses the text field
 * and toggles the keyboard. post_new_reply posts the form with the shared HttpJumper.formhash and
 * passes the response to the callback stored by setCallback, so the host sets that callback first.
 */
package app.tortevel.cn.colgapp.ui.threads.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import app.tortevel.cn.colgapp.R;
import app.tortevel.cn.colgapp.ui.threads.emotion.EmotionManager;
import app.tortevel.cn.colgapp.ui.threads.emotion.EmotionWatcher;
import app.tortevel.cn.colgapp.util.ColgNetwork;
import app.tortevel.cn.colgapp.util.CommonUtil;
import app.tortevel.cn.colgapp.util.FormUTFEncodingBuilder;
import app.tortevel.cn.colgapp.util.HttpJumper;
import app.tortevel.cn.colgapp.util.ToastUtil;
import app.tortevel.cn.colgapp.util.UserSettingManager;

import com.squareup.okhttp.RequestBody;

/***
 * The window for reply to specific thread or post
 */
public class PostReplyFragment extends Fragment implements EmotionWatcher {
    EditText contentEditText;
    String fid, tid, pid;
    EmotionManager emotionManager;
    String quoteText;
    /**
     * Receives the reply response; it stays null until setCallback is called.
     */
    ColgNetwork.NetworkCallback callback;
    private Activity mActivity;
    String tag;

    public static PostReplyFragment newInstance(String fid, String tid, String pid, String quoteText) {
        PostReplyFragment fragment = new PostReplyFragment();
        Bundle bundle = new Bundle();
        bundle.putString("fid", fid);
        bundle.putString("tid", tid);
        bundle.putString("pid", pid);
        bundle.putString("quoteText", quoteText);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        View view = inflater.inflate(R.layout.reply_to_thread_fragment, container, false);
        contentEditText = (EditText) view.findViewById(R.id.content_text);
        contentEditText.setFocusable(true);
        contentEditText.setFocusableInTouchMode(true);
        contentEditText.requestFocus();

        InputMethodManager inputManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput switches the keyboard's state, which shows it here because the field has
        // just taken focus.
        inputManager.toggleSoftInput(0, 0);

        TextView quoteTextView = (TextView) view.findViewById(R.id.quote_text);
        // With no quote, or an empty one, both the quote text and its divider line are hidden.
        if (quoteText == null || quoteText.isEmpty()) {
            quoteTextView.setVisibility(View.GONE);
            view.findViewById(R.id.line).setVisibility(View.GONE);
        } else {
            quoteTextView.setText(quoteText);
        }
        ImageButton emotion_btn = (ImageButton) view.findViewById(R.id.emotion_btn);
        emotion_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emotionManager.showEmotionFragment(PostReplyFragment.this);
            }
        });
        return view;
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        mActivity = context;
        if (emotionManager == null) emotionManager = new EmotionManager(this);
        emotionManager.attachToFragment(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            fid = getArguments().getString("fid");
            tid = getArguments().getString("tid");
            pid = getArguments().getString("pid");
            quoteText = getArguments().getString("quoteText");
        }

    }

    /**
     * Hides the keyboard using the window token of the content field, so the view must already
     * exist.
     */
    public void closeInput() {
        InputMethodManager inputManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(contentEditText.getWindowToken(), 0);
    }

    public void setCallback(ColgNetwork.NetworkCallback callback) {
        this.callback = callback;
    }

    public boolean post_new_reply() {
        String content = contentEditText.getText().toString();
        //The content is even still too short.
        if (content != null && content.length() < 6) {
            ToastUtil.showMessage("这么短真的合适吗", mActivity);
            return false;
        }
        FormUTFEncodingBuilder bulder = new FormUTFEncodingBuilder();
        bulder.add("formhash", HttpJumper.formhash).add("mobiletype", "2");
        String url;
        //replyText to thread
        if (pid == null) {
            url = HttpJumper.GET_REPLY_POST_ADDR(tid);
        } else {
            bulder.add("reppid", pid).add("reppost", pid);
            if (quoteText != null) {
                content = "[quote]" + quoteText + "[/quote]" + content;
            }
            url = HttpJumper.GET_REPLY_QUOTE_ADDR(tid, pid);
        }
        bulder.add("message", content);

        RequestBody formBody = bulder.build();
        // Returns true once the request is queued; the result arrives later through callback.
        ColgNetwork.loadPostRequestToJsonString(url, formBody, callback, UserSettingManager.getCookie(mActivity));
        return true;
    }

    @Override
    public void onItemSelected(String item) {
        emotionManager.hideEmotion(PostReplyFragment.this);
        // Same conversion as the new-thread screen: "img/smile.gif" becomes "[smile]", appended at
        // the end of the text with the cursor after it.
        int start = item.lastIndexOf("/");
        int end = item.lastIndexOf(".");
        String code = "[" + item.substring(start + 1, end) + "]";
        System.out.println(code);
        String text = contentEditText.getText().toString();
        text += code;
        contentEditText.setText(text);
        contentEditText.setSelection(text.length());
        contentEditText.requestFocus();
        CommonUtil.showInputMethod(mActivity);
    }
}
