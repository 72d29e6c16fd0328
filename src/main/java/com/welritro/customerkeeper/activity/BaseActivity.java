/*
 * Base for the app's screens that re-shows PasswordCheckActivity while the lock setting is on.
 * onResume compares the current time with the shared Cfg.lastTime and prompts when it is zero or
 * at least 30 minutes old. A screen listener zeroes lastTime on screen-off when locked, so the
 * next resume prompts at once. The listener is registered in onCreate and unregistered in
 * onDestroy.
 */
package com.welritro.customerkeeper.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.welritro.customerkeeper.Cfg;
import com.welritro.customerkeeper.R;
import com.welritro.helper.ScreenListener;

public class BaseActivity extends FragmentActivity {
    ScreenListener screenListener;
    long currentTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screenListener = new ScreenListener(this);
        screenListener.begin(new ScreenListener.ScreenStateListener() {
            @Override
            public void onUserPresent() {
            }

            @Override
            public void onScreenOn() {
            }

            @Override
            public void onScreenOff() {
                if (Cfg.islock) {
                    Cfg.lastTime = 0;
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        currentTime = System.currentTimeMillis();
        // lock again after 30 minutes
        if (Cfg.lastTime == 0 || currentTime - Cfg.lastTime >= 1800000L) {
            // lastTime is reset only when this check fires, not on every resume. With lastTime T,
            // a resume at T+29 min does not prompt, while one at T+31 min prompts and sets
            // lastTime to T+31 min.
            Cfg.lastTime = currentTime;
            if (Cfg.islock) {
                Intent intent = new Intent(this, PasswordCheckActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_self);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        screenListener.unregisterListener();
    }
}
