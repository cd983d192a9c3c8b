/*
 * Provides the compose form for a new private message: a recipient field, a text field, an
 * emoticon picker and a send button. The form is posted together with HttpJumper.formhash, which
 * onCreateView requests through ColgNetwork.getFormhash. When ToastUtil.showMessage returns true
 * for the response, pressBack on the parent PMFragment closes the form. The EmotionManager set up
 * on attach shows a picker, and the chosen item comes back through onItemSelected, which appends
 * it to the text as a bracketed tag.
 */
package app.tortevel.cn.colgapp.ui.pm;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import app.tortevel.cn.colgapp.R;
import app.tortevel.cn.colgapp.ui.threads.emotion.EmotionManager;
import app.tortevel.cn.colgapp.ui.threads.emotion.EmotionWatcher;
import app.tortevel.cn.colgapp.util.ColgNetwork;
import app.tortevel.cn.colgapp.util.CommonUtil;
import app.tortevel.cn.colgapp.util.FormUTFEncodingBuilder;
import app.tortevel.cn.colgapp.util.HttpJumper;
import app.tortevel.cn.colgapp.util.ToastUtil;
import app.tortevel.cn.colgapp.util.UserSettingManager;

import com.google.gson.JsonObject;
import com.squareup.okhttp.RequestBody;

public class PMNewPMFragment extends Fragment implements EmotionWatcher {
    private EditText targetEditText;
    private EditText contentEditText;
    EmotionManager emotionManager;
    Activity mActivity;
    /**
     * Recipient to fill in, taken from the arguments; it is null when the fragment was created
     * without one.
     */
    String targetName;

    /**
     * Arguments are set only for a non-null name, so otherwise onCreate leaves targetName null.
     */
    public static PMNewPMFragment newInstance(String targetName) {
        PMNewPMFragment pmNewPMFragment = new PMNewPMFragment();
        if(targetName != null) {
            Bundle bundle = new Bundle();
            bundle.putString("targetName", targetName);
            pmNewPMFragment.setArguments(bundle);
        }
        return pmNewPMFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
        // The null check keeps one manager across repeated attaches, and each attach hands it the
        // current activity.
        if(emotionManager == null) {
            emotionManager = new EmotionManager(this);
        }
        emotionManager.attachToFragment(mActivity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            targetName = getArguments().getString("targetName");
        }

    }

    /**
     * Returns false after showing a toast when the recipient or the text is empty, and true once
     * the request is sent. A true result does not mean the message was delivered; only the
     * callback learns that later. For example, an empty recipient shows the first toast and sends
     * nothing.
     */
    public boolean postNewPM(){
        String target = targetEditText.getText().toString();
        String text = contentEditText.getText().toString();
        if(target.length() == 0){
            ToastUtil.showMessage("人都没你发谁？",mActivity);
            return false;
        }
        else if(text.length() == 0){
            ToastUtil.showMessage("没文字你发个啥？", mActivity);
            return false;
        }
        else{
            // HttpJumper.formhash is read at the moment of sending, not when the view is built.
            FormUTFEncodingBuilder builder = new FormUTFEncodingBuilder()
                    .add("handlekey", "pmsend")
                    .add("pmsubmit", "yes")
                    .add("message", text)
                    .add("formhash", HttpJumper.formhash)
                    .add("username", target);
            RequestBody formBody = builder.build();

            ColgNetwork.loadPostRequestToJsonString(HttpJumper.getPM_POST_ADDR(), formBody, new ColgNetwork.NetworkCallback() {
                @Override
                public void onHttpStringRecieve(JsonObject jsonObject) {
                    if(jsonObject != null) {
                        if(ToastUtil.showMessage(jsonObject, mActivity)) {
                            // pressBack on the parent removes this form and shows the detail,
                            // reloading it, or else shows the list.
                            PMFragment pmFragment = (PMFragment)getParentFragment();
                            pmFragment.pressBack();
                        }
                    }
                }
            }, UserSettingManager.getCookie(mActivity));

        }
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pm_newpm_layout, container, false);
        ImageButton emotionButton = (ImageButton) view.findViewById(R.id.emotion_btn);

        emotionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No picker opens while the recipient field has focus, because a chosen tag is
                // always appended to the message text.
                if(!targetEditText.isFocused())
                    emotionManager.showEmotionFragment(PMNewPMFragment.this);
            }
        });
        ImageButton send = (ImageButton) view.findViewById(R.id.pm_send_btn);
        CommonUtil.buttonEffect(send);

        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postNewPM();
            }
        });
        CommonUtil.buttonEffect(emotionButton);

        targetEditText = (EditText) view.findViewById(R.id.target_name_text);
        if(targetName != null){
            targetEditText.setText(targetName);
        }
        contentEditText = (EditText) view.findViewById(R.id.content_text);
        contentEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // On touch-down the picker is hidden first and the keyboard is shown after a 100
                // ms pause. Returning false lets the field handle the touch as usual.
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    emotionManager.hideEmotion(PMNewPMFragment.this);
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    CommonUtil.showInputMethod(mActivity);
                }
                return false;
            }
        });
        targetEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focusing the recipient field closes the picker, in line with the focus check on
                // the emoticon button.
                if(hasFocus)
                    emotionManager.hideEmotion(PMNewPMFragment.this);
            }
        });
        // The text field receives focus and the keyboard as soon as the form opens.
        contentEditText.requestFocus();
        CommonUtil.showInputMethod(mActivity);

        // set formhash before send post
        ColgNetwork.getFormhash(mActivity);

        return view;
    }

    /**
     * Builds a tag from the file name between the last slash and the last dot of the picked path,
     * so "emo/smile.gif" gives "[smile]". The tag is appended to the end of the text, not at the
     * cursor, and the cursor then moves after it. A path with no dot after its last slash makes
     * substring throw.
     */
    @Override
    public void onItemSelected(String item) {
        emotionManager.hideEmotion(this);
        int slashIndex = item.lastIndexOf("/");
        int dotIndex = item.lastIndexOf(".");
        String tag = "[" + item.substring(slashIndex + 1, dotIndex) + "]";
        System.out.println(tag);

        String text = contentEditText.getText().toString();
        text = text + tag;
        contentEditText.setText(text);
        contentEditText.setSelection(text.length());
        contentEditText.requestFocus();

        CommonUtil.showInputMethod(mActivity);
    }
}
