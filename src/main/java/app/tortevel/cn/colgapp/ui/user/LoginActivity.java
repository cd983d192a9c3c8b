/*
 * Login form with username, password and an optional security question and answer. login()
 * requires a name and a password, then sends them through LoginRequest with the question's spinner
 * position. On success it caches the user info, broadcasts the login, sets result 128 and
 * finishes.
 */
package app.tortevel.cn.colgapp.ui.user;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import app.tortevel.cn.colgapp.R;
import app.tortevel.cn.colgapp.httpRequest.LoginRequest;
import app.tortevel.cn.colgapp.util.CommonUtil;
import app.tortevel.cn.colgapp.util.ToastUtil;
import app.tortevel.cn.colgapp.util.UserSettingManager;

/**
 * 登录界面：由 startActivityForResult(intent, 127) 打开，成功时返回 128
 */
public class LoginActivity extends AppCompatActivity {
    // Discuz 的安全提问，下标即 questionid
    private static final String[] QUESTIONS = {"安全提问(未设置请忽略)", "母亲的名字", "爷爷的名字",
            "父亲出生的城市", "您其中一位老师的名字", "您个人计算机的型号", "您最喜欢的餐馆名称", "驾驶执照最后四位数字"};
    EditText usernameEditText;
    EditText passwordEditText;
    EditText answerEditText;
    Spinner questionSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied before setContentView so the inflated views pick up the theme.
        CommonUtil.applyTheme(this);
        setContentView(R.layout.login_layout);
        usernameEditText = (EditText) findViewById(R.id.login_username);
        passwordEditText = (EditText) findViewById(R.id.login_password);
        answerEditText = (EditText) findViewById(R.id.login_answer);
        questionSpinner = (Spinner) findViewById(R.id.login_question);
        // Position 0 is the prompt, so with no question chosen, 0 is sent.
        questionSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, QUESTIONS));
        findViewById(R.id.login_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
    }

    void login() {
        String name = usernameEditText.getText().toString();
        String pwd = passwordEditText.getText().toString();
        // The name is checked first, so only one message shows at a time.
        if (name.length() == 0) {
            ToastUtil.showMessage("请输入用户名", this);
            return;
        } else if (pwd.length() == 0) {
            ToastUtil.showMessage("请输入密码", this);
            return;
        }
        new LoginRequest(this).Login(name, pwd, questionSpinner.getSelectedItemPosition(),
                answerEditText.getText().toString(), new LoginRequest.LoginCallBack() {
                    @Override
                    public void callback(boolean flag, String info) {
                        // The server's message is shown for both success and failure.
                        ToastUtil.showMessage(info, LoginActivity.this);
                        if (flag) {
                            // runOnUiThread runs this at once on the UI thread, or posts it from
                            // any other thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The user cache is saved before the broadcast and the result
                                    // are sent.
                                    UserSettingManager.saveUserInfoCache(LoginActivity.this);
                                    sendBroadcast(new Intent(getString(R.string.user_login_success)));
                                    // The extra carries true, alongside result code 128.
                                    setResult(128, new Intent().putExtra("result", true));
                                    finish();
                                }
                            });
                        }
                    }
                });
    }
}
