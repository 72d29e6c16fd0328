/*
 * Shows the account screen, with the signed-in email, the subscription expiry date and the last
 * sync time, and offers actions to log out, open the subscription or password-lock screens, or
 * force a full resync. onCreate binds the views and stores this instance in the static
 * Application.logoutActivity. It then posts initView to run 50 ms later, and initView attaches the
 * listeners and fills in the labels. While Application.isSynchronize is true, onResume spins the
 * image_syn view. synchronizeEnd, which the static reference makes callable from elsewhere,
 * refreshes the last-sync label and stops the spin. onDestroy clears the static reference so it no
 * longer points at a destroyed activity.
 */
package com.welritro.customerkeeper.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welritro.Debug;
import com.welritro.customerkeeper.Application;
import com.welritro.customerkeeper.Cfg;
import com.welritro.customerkeeper.DateHelper;
import com.welritro.customerkeeper.HttpInterface;
import com.welritro.customerkeeper.R;
import com.welritro.ui.ConfirmDialog;
import com.welritro.ui.DensityUtil;

import java.util.Date;

public class LogoutActivity extends BaseActivity {

    private View top_bar;
    private LinearLayout logout_email;
    private View logout_sync;
    private View logout_buy;
    private View logout_password;
    private TextView text_logout;
    private TextView text_sync;
    private TextView top_bar_text;
    private ImageView top_bar_right;
    private View image_syn;
    /**
     * Non-null only while a spin started by startAnimation is in progress. It acts as the guard
     * against starting a second spin, and the end listener resets it to null.
     */
    Animation operatingAnim = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.logout);

        Debug.Log("test", "logout oncreate start");
        top_bar = findViewById(R.id.top_bar);
        top_bar_right = (ImageView) top_bar.findViewById(R.id.top_bar_right);
        top_bar_text = (TextView) top_bar.findViewById(R.id.top_bar_text);
        top_bar_text.setText(R.string.ACCOUNT);

        image_syn = findViewById(R.id.image_syn);

        logout_email = (LinearLayout) findViewById(R.id.logout_email);

        logout_sync = findViewById(R.id.logout_sync);

        logout_buy = findViewById(R.id.logout_buy);

        logout_password = findViewById(R.id.logout_password);

        text_logout = (TextView) findViewById(R.id.text_logout);

        text_sync = (TextView) findViewById(R.id.text_sync);

        // Static handle that lets other code reach this screen, for example to call
        // synchronizeEnd. onDestroy sets it back to null.
        Application.logoutActivity = this;

        Debug.Log("test", "logout oncreate end");

        // Set up the views shortly after creation via a handler
        Handler h = new Handler();
        // initView runs only after onCreate has returned. Until the 50 ms delay passes, no click
        // listeners are attached, so taps in that window do nothing.
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                initView();
            }
        }, 50);
    }

    public void initView() {
        Debug.Log("test", "initView start");
        top_bar_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.slide_self, R.anim.slide_out_right);
            }
        });
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        TextView email_text = (TextView) logout_email.findViewById(R.id.text_input_lable);
        TextView email_input = (TextView) logout_email.findViewById(R.id.edit_input);
        email_text.setText(getString(R.string.email));
        // Falls back to an empty string when no user name has been stored.
        email_input.setText(sp.getString(HttpInterface.USER_NAME_KEY, ""));

        // Shown as the expiration_date label text followed directly by the formatted date, with no
        // separator added here.
        Date expiredTime = HttpInterface.getExpiredTime(this);
        String _expiredTime = DateHelper.formatDate(expiredTime);
        TextView buy_text = (TextView) logout_buy.findViewById(R.id.edit_input);
        buy_text.setText(getString(R.string.expiration_date) + _expiredTime);
        logout_buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(LogoutActivity.this, SubscriptionActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_self);
            }
        });
        text_logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Logging out happens only through the dialog's positive button. It hides the
                // dialog, calls HttpInterface.loginout, opens LoginActivity and finishes this
                // screen. The negative button only hides the dialog.
                ConfirmDialog.Show(LogoutActivity.this, getString(R.string.app_name), getString(R.string.is_logout)
                        , getString(R.string.ok), getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ConfirmDialog.Hide();
                                HttpInterface.loginout(LogoutActivity.this);
                                Intent intent = new Intent();
                                intent.setClass(LogoutActivity.this, LoginActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ConfirmDialog.Hide();
                            }
                        });
            }
        });
        text_sync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sync is refused only when the expiry is strictly before now. An expiry equal to
                // the current instant makes compareTo return 0, which counts as not expired.
                if (HttpInterface.getExpiredTime(LogoutActivity.this).compareTo(new Date()) < 0) {
                    DensityUtil.displayToast(LogoutActivity.this, getString(R.string.Expired));
                } else {
                    // A forced full resync resets Cfg.count both in memory and in saved settings,
                    // and rewinds the last-update date to Date(0) before starting. If a sync is
                    // already running, only a toast is shown and no state changes.
                    if (!Application.isSynchronize) {
                        Cfg.count = 0;
                        Cfg.save("count", 0);
                        HttpInterface.setLastDateUpdate(LogoutActivity.this, new Date(0L));
                        Application.startSynchronize(true);
                    } else {
                        Toast.makeText(LogoutActivity.this, getString(R.string.synchronousing), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        logout_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LogoutActivity.this, PasswordLockActivity.class);
                startActivity(intent);
                LogoutActivity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_self);
            }
        });

        // Fills the last-sync field once the views are wired.
        setSynText();
        Debug.Log("test", "initView end");
    }

    public void startAnimation() {
        // Does nothing if a spin is already running (operatingAnim non-null) or if image_syn was
        // never bound.
        if (operatingAnim == null && image_syn != null) {
            image_syn.clearAnimation();
            operatingAnim = AnimationUtils.loadAnimation(this, R.anim.tip);
            operatingAnim.setInterpolator(new LinearInterpolator());
            operatingAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    image_syn.clearAnimation();
                    operatingAnim = null;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            image_syn.startAnimation(operatingAnim);
        }

    }

    public void stopAnimation() {
        // Safe to call when no spin is running, because both steps are null-checked.
        if (operatingAnim != null) operatingAnim.cancel();
        if (image_syn != null) image_syn.clearAnimation();
    }

    // Called when synchronization has finished
    public void synchronizeEnd() {
        setSynText();
        stopAnimation();
    }

    public void setSynText() {
        // The stored value is converted from UTC to local time before formatting.
        Date lastDate = HttpInterface.getLastDateUpdate(this);
        String _lastDate = DateHelper.formatDate(DateHelper.getLocalByUTC(lastDate));
        // A stored Date(0), as set by the resync button, shows as blank rather than as an epoch
        // date.
        if (lastDate.getTime() == 0)
            _lastDate = "";
        TextView synInput = (TextView) logout_sync.findViewById(R.id.edit_input);
        // Also blanks any formatted text containing 1970. This covers values near the epoch that
        // are not exactly 0 ms, which the previous check misses.
        if (_lastDate.indexOf("1970") >= 0)
            _lastDate = "";
        synInput.setText(_lastDate);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes the spin if a sync is still running when the screen returns. onPause stops it so
        // it does not run while the screen is hidden.
        if (Application.isSynchronize)
            startAnimation();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopAnimation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Application.logoutActivity = null;
    }
}
