/*
 * Collects a numeric password to turn the lock on or off. With no stored password the screen shows
 * an entry field and a confirm field; otherwise it shows a single field for verification. On OK,
 * when Cfg.islock is false, both fields must be non-empty and equal, and the lock flag and
 * password are then saved through Cfg.save. When the lock is on, the entry must equal
 * Cfg.password; the lock is then cleared and the password reset to empty. Success, or the back
 * button, hides the keyboard and closes the screen with a slide-out animation.
 */
package com.welritro.customerkeeper.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.welritro.customerkeeper.Cfg;
import com.welritro.customerkeeper.R;
import com.welritro.ui.DensityUtil;
import com.bj.utls.CodeUtils;

/**
 * 密码设置
 */
public class PasswordSetActivity extends BaseActivity {

    private View top_bar;
    private ImageView top_bar_right;
    private TextView top_bar_text;

    private EditText edit_pass1, edit_pass2;
    private Button btn_ok;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_toggle);
        initView();
    }

    private void initView() {

        top_bar = findViewById(R.id.top_bar);
        top_bar_right = (ImageView) top_bar.findViewById(R.id.top_bar_right);
        top_bar_text = (TextView) top_bar.findViewById(R.id.top_bar_text);

        top_bar_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden before finish, while the window token used by
                // hideSoftWindow is still attached.
                hideSoftWindow();
                finish();
                overridePendingTransition(R.anim.slide_self, R.anim.slide_out_right);
            }
        });

        edit_pass1 = (EditText) findViewById(R.id.edit_pass1);
        edit_pass2 = (EditText) findViewById(R.id.edit_pass2);
        btn_ok = (Button) findViewById(R.id.btn_ok);

        // TYPE_CLASS_PHONE brings up the phone dial-pad keyboard, so the password is typed as
        // digits and phone symbols.
        edit_pass1.setInputType(EditorInfo.TYPE_CLASS_PHONE);
        edit_pass2.setInputType(EditorInfo.TYPE_CLASS_PHONE);

        // The title and the visibility of the confirm field are chosen from whether a password is
        // stored. The OK handler instead branches on Cfg.islock, and both handlers below write the
        // flag and the password together.
        if (Cfg.password.isEmpty()) {
            top_bar_text.setText(getString(R.string.password_set));
            edit_pass2.setVisibility(View.VISIBLE);
        } else {
            top_bar_text.setText(getString(R.string.password_input));
            edit_pass2.setVisibility(View.GONE);
        }

        // requestFocus returns true only if focus actually moved to the field. In that case the
        // window asks for the soft keyboard to show as soon as the screen opens.
        if (edit_pass1.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        //---event

        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //---启用密码
                if (!Cfg.islock) {
                    // Enabling the lock needs both fields filled and identical. For example,
                    // "1234" and "1234" pass, while "1234" and "1243" show the mismatch toast and
                    // keep the screen open.
                    if (CodeUtils.isEmpty(edit_pass1.getText().toString())
                            || CodeUtils.isEmpty(edit_pass2.getText().toString())) {

                        DensityUtil.displayToast(PasswordSetActivity.this, getString(R.string.password_not_null));
                    } else if (!edit_pass1.getText().toString().equals(edit_pass2.getText().toString())) {

                        DensityUtil.displayToast(PasswordSetActivity.this, getString(R.string.password_not_match));
                    } else {
                        // The in-memory Cfg fields are updated first, then both are persisted
                        // under the keys "islock" and "password". Other screens reading Cfg
                        // therefore see the new lock at once.
                        Cfg.islock = true;
                        Cfg.password = edit_pass1.getText().toString();
                        Cfg.save("islock", Cfg.islock);
                        Cfg.save("password", Cfg.password);

                        hideSoftWindow();
                        finish();
                        overridePendingTransition(R.anim.slide_self, R.anim.slide_out_right);
                    }

                } else {
                    //---验证密码
                    if (CodeUtils.isEmpty(edit_pass1.getText().toString())) {

                        DensityUtil.displayToast(PasswordSetActivity.this, getString(R.string.password_not_null));
                    } else if (!Cfg.password.equals(edit_pass1.getText().toString())) {

                        // An exact string comparison with the stored password. Any difference
                        // shows the error toast and leaves the lock on.
                        DensityUtil.displayToast(PasswordSetActivity.this, getString(R.string.password_error));
                    } else {
                        // Disabling clears the flag and empties the password. The next time this
                        // screen opens it shows both fields again, ready to set a fresh password.
                        Cfg.islock = false;
                        Cfg.password = "";
                        Cfg.save("islock", Cfg.islock);
                        Cfg.save("password", Cfg.password);

                        hideSoftWindow();
                        finish();
                        overridePendingTransition(R.anim.slide_self, R.anim.slide_out_right);
                    }
                }
            }
        });
    }

    private void hideSoftWindow() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the title view's window token; the flag 0 requests a plain hide with no extra
        // conditions.
        imm.hideSoftInputFromWindow(top_bar_text.getWindowToken(), 0);
    }
}
