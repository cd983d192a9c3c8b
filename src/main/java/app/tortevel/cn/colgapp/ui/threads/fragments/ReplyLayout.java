/*
 * Reply bar embedded in a thread view, with a text field, an emoticon button and a send button. It
 * does no networking itself. On send it checks login, disables the button, checks the length and
 * hands the text to a SendButtonClickListener. The host then re-enables sending and clears the
 * field through setSendButtonEndable. Emoticon picks are appended to the text and also forwarded
 * to an optional outer EmotionWatcher. Views and the EmotionManager are set up in onViewCreated,
 * so most public methods assume the view already exists.
 */
package app.tortevel.cn.colgapp.ui.threads.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;

import app.tortevel.cn.colgapp.R;
import app.tortevel.cn.colgapp.data.UserInfoData;
import app.tortevel.cn.colgapp.ui.base.ActivitySafeFragment;
import app.tortevel.cn.colgapp.ui.threads.emotion.EmotionManager;
import app.tortevel.cn.colgapp.ui.threads.emotion.EmotionWatcher;
import app.tortevel.cn.colgapp.ui.user.LoginActivity;
import app.tortevel.cn.colgapp.util.CommonUtil;
import app.tortevel.cn.colgapp.util.ToastUtil;

public class ReplyLayout extends ActivitySafeFragment implements EmotionWatcher {
    EditText contentEditText;
    ImageButton emotionBtn;
    /**
     * Optional second receiver of the emoticon codes that onItemSelected produces.
     */
    EmotionWatcher watcher;
    SendButtonClickListener listener;
    private EmotionManager emotionManager;

    ImageButton send;

    public static ReplyLayout newInstance(String fid, String tid, String pid, String quoteText) {
        ReplyLayout fragment = new ReplyLayout();
        Bundle bundle = new Bundle();
        bundle.putString("fid", fid);
        bundle.putString("tid", tid);
        bundle.putString("pid", pid);
        bundle.putString("quoteText", quoteText);
        fragment.setArguments(bundle);
        return fragment;
    }

    public void setWatcher(EmotionWatcher watcher){
        this.watcher = watcher;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // The inflated view is kept in the inherited basicLayout field, which onViewCreated and
        // setVisibility use later.
        basicLayout = inflater.inflate(R.layout.view_thread_reply_layout, container, false);
        return basicLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        contentEditText = (EditText) basicLayout.findViewById(R.id.reply_content);
        contentEditText.setFocusableInTouchMode(true);
        // The field starts unfocused, so the keyboard appears only after a tap or a call to
        // focusEdit.
        contentEditText.clearFocus();
        // Tapping the field hides the emoticon panel. The listener is set before emotionManager is
        // created below, but it can only fire after this method has returned.
        contentEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emotionManager.hideEmotion(ReplyLayout.this);
            }
        });

        // The manager is created once and reused if the view is re-created, but it is re-attached
        // to the current Activity each time.
        if(emotionManager == null)emotionManager = new EmotionManager(this);
        emotionManager.attachToFragment(mActivity);

        emotionBtn = (ImageButton) basicLayout.findViewById(R.id.emotion_btn);
        emotionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emotionManager.showEmotionFragment(ReplyLayout.this);
            }
        });


        //Processing send btn
        send = (ImageButton)basicLayout.findViewById(R.id.send_reply);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // Sending requires a successful login. Without one, a dialog offers to start
                    // LoginActivity for result with request code 127, and nothing is sent.
                    UserInfoData instance = UserInfoData.get_instance();
                    if(!instance.isLoginSuccessful()){
                        AlertDialog dialog = new AlertDialog
                                .Builder(mActivity, R.style.alertDialogStyle)
                                .setMessage("未检测到登陆，是否登陆")
                                .setPositiveButton("登陆", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Intent loginIntent = new Intent(mActivity, LoginActivity.class);
                                startActivityForResult(loginIntent, 127);
                                dialogInterface.dismiss();
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        }).setTitle("登陆提示").create();
                        dialog.show();
                    }else {
                        // The button is disabled to stop repeat sends. post_new_reply re-enables
                        // it when the text is too short; otherwise the host re-enables it through
                        // setSendButtonEndable.
                        v.setEnabled(false);
                        post_new_reply();
                    }
            }
        });
        // The keyboard is hidden after setup so the bar first appears collapsed.
        closeInput();
    }

    public EditText getContentEditText(){
        return contentEditText;
    }

    /**
     * True for any non-empty text, including text that is only whitespace.
     */
    public boolean textHasContent(){
        String cont = contentEditText.getText().toString();
        return cont.length() > 0;
    }

    /**
     * Lets the host consume a back press. If the emoticon panel is open, it closes the panel,
     * refocuses the field and returns true. Otherwise it returns false so the host handles back.
     */
    public boolean onBackPressed(){
        if(emotionManager.isEmtionWindowShow()){
            emotionManager.hideEmotion(this);
            focusEdit();
            return true;
        }else {
            return false;
        }
    }

    /**
     * Returns false while no EmotionManager exists, for example before onViewCreated has run.
     */
    public boolean isEmtionWindowShow(){
        return emotionManager != null ? emotionManager.isEmtionWindowShow() : false;
    }

    public void setEmotionEnable(boolean isEnable){
        if(isEnable){
            emotionBtn.setVisibility(View.VISIBLE);
        }else {
            emotionBtn.setVisibility(View.GONE);
        }
    }

    public void setTextHint(String hint){
        contentEditText.setHint(hint);
    }

    public void focusEdit(){
        contentEditText.setFocusableInTouchMode(true);
        contentEditText.requestFocus();
        CommonUtil.showInputMethod(mActivity);
    }

    /**
     * Called by the host after a send completes. It re-enables sending, clears the text and
     * restores the default reply hint.
     */
    public void setSendButtonEndable(){
        send.setEnabled(true);
        contentEditText.setText("");
        contentEditText.setHint(mActivity.getResources().getString(R.string.reply_hint));
    }

    public void closeInput() {
        InputMethodManager inputManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(contentEditText.getWindowToken(), 0);
    }

    public void setListener(SendButtonClickListener listeners) {
        this.listener = listeners;
    }

    /**
     * mode is a View visibility constant applied to the whole bar.
     */
    public void setVisibility(int mode) {
        basicLayout.setVisibility(mode);
    }

    public boolean post_new_reply() {
        String content = contentEditText.getText().toString();
        //The content is even still too short.
        if (content != null && content.length() < 3) {
            ToastUtil.showMessage("这么短真的合适吗", mActivity);
            send.setEnabled(true);
            return false;
        }
        // Without a listener the text passes the check but is not handed anywhere.
        if (listener != null) {
            listener.onSendButtonClick(contentEditText.getText().toString());
        }
        return true;
    }

    @Override
    public void onItemSelected(String item) {
        emotionManager.hideEmotion(ReplyLayout.this);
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
        // After appending, the same bracketed code, for example "[smile]", is also passed to the
        // outer watcher if one is set.
        if(watcher != null) watcher.onItemSelected(code);
    }

    public interface SendButtonClickListener {
        public void onSendButtonClick(String content);
    }
}
