/*
 * Lock screen that asks for the app password before the user can go on. It extends Activity
 * directly, hides the right icon of the top bar, and calls finish only when the typed text equals
 * Cfg.password; a wrong entry shows a toast and keeps the screen. onKeyDown swallows the Back
 * press, so Back cannot dismiss the screen.
 */
package com.welritro.customerkeeper.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welritro.customerkeeper.Cfg;
import com.welritro.customerkeeper.R;
import com.welritro.helper.HomeWatcherListener;

public class PasswordCheckActivity extends Activity {

    private View top_bar;
    private ImageView top_bar_right;
    private TextView top_bar_text;

    private Button btn_ok;
    private EditText edit_pass1;
    private HomeWatcherListener homeWatcherListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_check);
        initView();
    }

    private void initView() {
        top_bar = findViewById(R.id.top_bar);
        top_bar_right = (ImageView) top_bar.findViewById(R.id.top_bar_right);
        top_bar_text = (TextView) top_bar.findViewById(R.id.top_bar_text);

        top_bar_text.setText(getString(R.string.password_input));

        edit_pass1 = (EditText) findViewById(R.id.edit_pass1);
        btn_ok = (Button) findViewById(R.id.btn_ok);

        top_bar_right.setVisibility(View.GONE);

        // Uses the same phone input class as the change-password fields, so a password is typed on
        // the same numeric keypad in both places.
        edit_pass1.setInputType(InputType.TYPE_CLASS_PHONE);
        if (edit_pass1.requestFocus())
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);


        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The typed text must equal the stored password exactly; a wrong entry shows
                // password_error and leaves the field as typed.
                if (Cfg.password.equals(edit_pass1.getText().toString())) {
                    hideSoftWindow();
                    finish();
                    overridePendingTransition(R.anim.slide_self, R.anim.slide_out_right);
                } else {
                    Toast.makeText(PasswordCheckActivity.this, getString(R.string.password_error), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }


    /**
     * Closes the keyboard through the title view's window token before finishing.
     */
    private void hideSoftWindow() {
        InputMethodManager imm = (InputMethodManager) this
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(top_bar_text.getWindowToken(),
                0);
    }

    /**
     * Back键禁止
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the Back key-down is consumed; every other key, and Back's key-up, goes to the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
