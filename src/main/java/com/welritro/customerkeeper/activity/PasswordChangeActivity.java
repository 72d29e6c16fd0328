/*
 * Lets the user change the app password held in Cfg.password. The user types the current password
 * and the new one twice. The OK handler checks, in order, that all three fields are filled, that
 * the first matches Cfg.password and that the other two agree, and shows a toast for the first
 * check that fails. On success it stores the new value in Cfg.password, passes it to Cfg.save
 * under the key password, and closes the screen.
 */
package com.welritro.customerkeeper.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.welritro.customerkeeper.Cfg;
import com.welritro.customerkeeper.R;
import com.welritro.ui.DensityUtil;
import com.bj.utls.CodeUtils;

//修改密码
public class PasswordChangeActivity extends BaseActivity {

    private View top_bar;
    private ImageView top_bar_right;
    private TextView top_bar_text;

    private Button btn_ok;
    private EditText edit_old_pwd, edit_pwd1, edit_pwd2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_change);
        initView();
    }

    private void initView(){
        top_bar = findViewById(R.id.top_bar);
        // On this screen the right icon of the top bar is the close button.
        top_bar_right = (ImageView) top_bar.findViewById(R.id.top_bar_right);
        top_bar_text = (TextView) top_bar.findViewById(R.id.top_bar_text);

        top_bar_text.setText(R.string.password_change);
        top_bar_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftWindow();
                finish();
                overridePendingTransition(R.anim.slide_self,R.anim.slide_out_right);
            }
        });


        edit_old_pwd = (EditText) findViewById(R.id.edit_old_pwd);
        edit_pwd1 = (EditText) findViewById(R.id.edit_pwd1);
        edit_pwd2 = (EditText) findViewById(R.id.edit_pwd2);
        btn_ok = (Button)findViewById(R.id.btn_ok);


        // All three fields use the phone input class, which brings up a numeric keypad.
        edit_old_pwd.setInputType(InputType.TYPE_CLASS_PHONE);
        edit_pwd1.setInputType(InputType.TYPE_CLASS_PHONE);
        edit_pwd2.setInputType(InputType.TYPE_CLASS_PHONE);
        // The keyboard is forced open only when focus actually lands on the old-password field.
        if (edit_old_pwd.requestFocus())
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);


        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: old 1234 matching Cfg.password, with 5678 and 5679 as the new pair,
                // passes the empty check and the old-password check, then stops at
                // password_not_match and saves nothing.
                if(!CodeUtils.isEmpty(edit_old_pwd.getText().toString()) && !CodeUtils.isEmpty(edit_pwd1.getText().toString()) && !CodeUtils.isEmpty(edit_pwd2.getText().toString())){
                    if(!Cfg.password.equals(edit_old_pwd.getText().toString())){
                        DensityUtil.displayToast(PasswordChangeActivity.this,getString(R.string.password_error));
                    }else if(!edit_pwd1.getText().toString().equals(edit_pwd2.getText().toString())){
                        DensityUtil.displayToast(PasswordChangeActivity.this,getString(R.string.password_not_match));
                    }else{
                        // The in-memory value is set before Cfg.save, so later checks in this run
                        // compare against the new password.
                        Cfg.password = edit_pwd1.getText().toString();
                        Cfg.save("password",Cfg.password);
                        DensityUtil.displayToast(PasswordChangeActivity.this,getString(R.string.password_change_success));
                        hideSoftWindow();
                        finish();
                        overridePendingTransition(R.anim.slide_self,R.anim.slide_out_right);
                    }
                }else{
                    DensityUtil.displayToast(PasswordChangeActivity.this,getString(R.string.password_not_null));
                }
            }
        });
    }


    /**
     * Closes the keyboard through the title view's window token before the screen finishes.
     */
    private void hideSoftWindow() {
        InputMethodManager imm = (InputMethodManager) this
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(top_bar_text.getWindowToken(),
                0);
    }
}
