/*
 * Builds the screen for writing a new thread in the forum whose fid is passed in the arguments,
 * and sends it. onAttach keeps the Activity and wires an EmotionManager, and onCreate reads fid.
 * onCreateView sets up the title and content fields, the emoticon button and an optional
 * thread-type spinner. onViewCreated fetches a form hash once into the static HttpJumper.formhash,
 * which other screens share. postNewThread validates the input and posts the form with that hash,
 * so it depends on the hash request having finished. Emoticons picked by the user come back
 * through onItemSelected and are appended to the content as bracketed codes.
 */
package app.tortevel.cn.colgapp.ui.threads.fragments;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.Spinner;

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
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.util.Set;

public class PostNewThreadFragment extends Fragment implements EmotionWatcher {
    EditText titleEditText;
    EditText contentEditText;
    String fid;
    EmotionManager emotionManager;
    private Activity mActivity;

    Spinner spinner;

    /**
     * Key of the thread type chosen in the spinner. It stays null when the spinner is hidden or
     * nothing is chosen, and then no typeid field is sent.
     */
    String typeId;

    EditText currentFocusText;

    View.OnFocusChangeListener onFocusChangeListener;

    /**
     * fid is stored in the arguments so it survives re-creation of the fragment; onCreate reads it
     * back.
     */
    public static PostNewThreadFragment newInstances(String fid) {
        PostNewThreadFragment fragment = new PostNewThreadFragment();
        Bundle bundle = new Bundle();
        bundle.putString("fid", fid);
        fragment.setArguments(bundle);
        return fragment;
    }

    private PopupWindow popuWindow;
    private View contentView;

    /**
     * Requests a hash only when none is cached, so later calls and other screens reuse the static
     * value. A null response leaves the hash null.
     */
    public void getFormhash() {
        if (HttpJumper.formhash == null) {
            String url = HttpJumper.GET_POST_FORMHASH();
            ColgNetwork.loadGetReqestToJsonString(url, new ColgNetwork.NetworkCallback() {
                @Override
                public void onHttpStringRecieve(JsonObject jsonObject) {
                    if (jsonObject == null) return;
                    JsonObject variables = jsonObject.get("Variables").getAsJsonObject();
                    // toString on a JSON string element keeps its surrounding quotes, so they are
                    // stripped: a JSON value "abc" comes back as abc.
                    HttpJumper.formhash = variables.get("formhash").toString().replace("\"", "");
                }
            }, UserSettingManager.getCookie(mActivity));

        }
    }

    /***
     * Posts a new thread to the current forum.
     *
     * @return true means the input passed the check and the request was sent
     */
    public boolean postNewThread(ColgNetwork.NetworkCallback callback) {
        String title = titleEditText.getText().toString();
        String content = contentEditText.getText().toString();
        // Both checks use <= 2, so at least three characters are needed: "ab" is rejected and
        // "abc" passes. The title is checked first, so only one toast appears.
        if (title.length() <= 2) {
            ToastUtil.showMessage("您输入的标题太短了！", mActivity);
            return false;
        } else if (content.length() <= 2) {
            ToastUtil.showMessage("内容这么短真的好吗！", mActivity);
            return false;
        }
        // The formhash value is whatever getFormhash has stored by now; the post depends on that
        // request having completed.
        FormUTFEncodingBuilder formBuilder = new FormUTFEncodingBuilder()
                .add("subject", title)
                .add("message", content)
                .add("formhash", HttpJumper.formhash)
                .add("mobiletype", "2");

        // typeid is added only for a non-empty key, so forums without types post without the
        // field.
        if(typeId != null && !typeId.equals(""))
            formBuilder = formBuilder.add("typeid", typeId);
        RequestBody formBody = formBuilder.build();
        Request.Builder builder = new Request.Builder()
                .url(HttpJumper.POST_NEW_THREAD(fid))
                .post(formBody);
        // Each stored cookie item is joined with a trailing semicolon: items a=1 and b=2 give
        // "a=1;b=2;", in the Set's iteration order. A null set means no Cookie header is added.
        Set<String> cookie = UserSettingManager.getCookie(mActivity);
        if(cookie!=null){ //登陆成功
            StringBuilder cookie_builder = new StringBuilder();
            for(String item : cookie){
                cookie_builder.append(item).append(";");
            }
            builder.addHeader("Cookie", cookie_builder.toString());
        }

        // If the package lookup fails, versionCode stays 0 and the header becomes
        // "0|model|release".
        int versionCode = 0;
        try {
            PackageInfo pInfo = mActivity.getPackageManager()
                    .getPackageInfo(mActivity.getPackageName(), 0);
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String deviceInfo = Build.MODEL + "|" + Build.VERSION.RELEASE;
        builder.addHeader("colg_app_info", versionCode + "|" + deviceInfo);
        Request request = builder.build();
        // The request is sent asynchronously and the response goes to callback. Returning true
        // only means the request was sent, not that the post succeeded.
        ColgNetwork.loadPostRequestWithHeader(
                request,
                callback,
                UserSettingManager.getCookie(mActivity));
        return true;
    }


    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        mActivity = context;
        // The EmotionManager is created once and kept across re-attachment, but it is attached to
        // each new Activity.
        if (emotionManager == null) emotionManager = new EmotionManager(this);
        emotionManager.attachToFragment(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            fid = getArguments().getString("fid");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // Resize mode shrinks the window above the keyboard so the input fields stay visible.
        mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        View view = inflater.inflate(R.layout.post_thread_fragment, null);
        ImageButton emotion_btn = (ImageButton) view.findViewById(R.id.emotion_btn);
        emotion_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The emoticon panel opens only when the title is not focused, because codes are
                // always appended to the content field.
                if (!titleEditText.isFocused()) {
                    emotionManager.showEmotionFragment(PostNewThreadFragment.this);
                }
            }
        });
        CommonUtil.buttonEffect(emotion_btn);
        titleEditText = (EditText) view.findViewById(R.id.title_text);
        contentEditText = (EditText) view.findViewById(R.id.content_text);
        contentEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // On touch-down the emoticon panel is hidden, then after a 100 ms pause the
                // keyboard is shown. Returning false lets the EditText still handle the touch for
                // focus and caret placement.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    emotionManager.hideEmotion(PostNewThreadFragment.this);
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
        titleEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    emotionManager.hideEmotion(PostNewThreadFragment.this);
                }
            }
        });
        titleEditText.requestFocus();
        CommonUtil.showInputMethod(mActivity);
        // threadTypeMap is a static map filled elsewhere. When it is null the spinner is hidden
        // and no type is sent.
        if (ThreadListFragment.threadTypeMap == null) {
            view.findViewById(R.id.spinner_typeid).setVisibility(View.GONE);
        } else {
            spinner = (Spinner) view.findViewById(R.id.spinner_typeid);

            // Application of the Array to the Spinner
            final String[] values = ThreadListFragment.threadTypeMap.values().toArray(new String[0]);
            final String[] keys = ThreadListFragment.threadTypeMap.keySet().toArray(new String[0]);
            ArrayAdapter spinnerArrayAdapter = new ArrayAdapter(mActivity, R.layout.typeid_spinner_item, values);
            spinner.setAdapter(spinnerArrayAdapter);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    typeId = keys[i];
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The hash is fetched once the view exists, so it is usually ready by the time the user
        // submits.
        getFormhash();
    }

    @Override
    public void onItemSelected(String item) {
        emotionManager.hideEmotion(PostNewThreadFragment.this);
        // Turns an emoticon path into a code. For "img/smile.gif" the text between the last '/'
        // and the last '.' gives "[smile]". A path with no '/' gives start -1, so the name begins
        // at index 0.
        int start = item.lastIndexOf("/");
        int end = item.lastIndexOf(".");
        String code = "[" + item.substring(start + 1, end) + "]";
        System.out.println(code);
        String text = contentEditText.getText().toString();
        // The code is appended at the end of the text, not at the cursor. The selection is then
        // moved after it.
        text += code;
        contentEditText.setText(text);
        contentEditText.setSelection(text.length());
        contentEditText.requestFocus();
        CommonUtil.showInputMethod(mActivity);
    }
}
