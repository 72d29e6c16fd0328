/*
 * Shows the account-lock settings screen, with a switch set from Cfg.islock and a change-password
 * button enabled only while the lock is on. Flipping the switch opens PasswordSetActivity, and the
 * button opens PasswordChangeActivity; both then close this screen. While the activity exists it
 * is published in the static Application.passwordLockActivity, and onDestroy clears that field.
 */
package com.welritro.customerkeeper.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.welritro.customerkeeper.Application;
import com.welritro.customerkeeper.Cfg;
import com.welritro.customerkeeper.R;
import com.welritro.ui.MySwitch;

/**
 * 启用账户锁定
 */
public class PasswordLockActivity extends BaseActivity {

    private View top_bar;
    private ImageView top_bar_right;
    private TextView top_bar_text;

    private MySwitch toggle_password;
    private Button btn_change_pwd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_lock);
        // Publishes this instance in a static field so other code can reach the open lock screen.
        // onDestroy sets it back to null so a destroyed activity is not kept referenced.
        Application.passwordLockActivity = this;
        initView();
    }

    private void initView() {
        top_bar = findViewById(R.id.top_bar);
        top_bar_right = (ImageView) top_bar.findViewById(R.id.top_bar_right);
        top_bar_text = (TextView) top_bar.findViewById(R.id.top_bar_text);
        top_bar_text.setText(R.string.password);

        top_bar_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish comes first, and the slide-out-right pair then replaces the default exit
                // animation for this close.
                finish();
                overridePendingTransition(R.anim.slide_self, R.anim.slide_out_right);
            }
        });

        toggle_password = (MySwitch) findViewById(R.id.toggle_password);
        btn_change_pwd =(Button)findViewById(R.id.btn_change_password);

        //---set
        toggle_password.setChecked(Cfg.islock);
        // The button follows the same stored flag as the switch. The switch is synced just above,
        // before its listener is attached, so restoring the saved state does not fire the handler
        // and open the set-password screen.
        btn_change_pwd.setEnabled(Cfg.islock);

        //---event
        toggle_password.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                //---进入设置保护密码
                Intent intent = new Intent(PasswordLockActivity.this, PasswordSetActivity.class);
                // Any flip, on or off, leads to the same screen. PasswordSetActivity branches on
                // Cfg.islock to either set a new password or verify the old one and disable the
                // lock. Finishing here means the user goes back past this screen instead of
                // returning to a switch that may not match what was saved.
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_self);
                finish();
            }
        });

        btn_change_pwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //---进入修改保护密码
                Intent intent = new Intent(PasswordLockActivity.this, PasswordChangeActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_self);
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null check before clearing, so repeated destroys only ever write null.
        if (Application.passwordLockActivity != null) {
            Application.passwordLockActivity = null;
        }
    }
}
