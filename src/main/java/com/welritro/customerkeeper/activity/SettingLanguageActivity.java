/*
 * Lets the user pick one of three app languages and applies the choice when the top-bar button is
 * pressed. initView snapshots the current Cfg.language, shows its check mark and title, then wires
 * each language row to update the shared Cfg.language, persist it and move the check mark. The
 * top-bar handler compares the snapshot with the live value: if it changed, it applies the new
 * language, recreates SettingActivity and closes this screen; otherwise it just closes with a
 * slide-out animation.
 */
package com.welritro.customerkeeper.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welritro.customerkeeper.Application;
import com.welritro.customerkeeper.Cfg;
import com.welritro.customerkeeper.R;

public class SettingLanguageActivity extends BaseActivity {

    private View top_bar;
    private ImageView top_bar_right;
    private TextView top_bar_text;
    private ImageView img_select_zh_cn, img_select_zh_tw, img_select_eng;
    private View view_zh_cn, view_zh_tw, view_english;
    /**
     * Language in effect when the screen opened; the top-bar handler compares Cfg.language against
     * it to decide whether anything must be reapplied.
     */
    private String startLanguage = "";
    /**
     * Static, so it outlives this activity; it is set to true only after a language change has
     * been applied.
     */
    public static boolean language_flag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acticity_language);
        initView();
    }

    private void initView() {
        top_bar = findViewById(R.id.top_bar);
        top_bar_right = (ImageView) top_bar.findViewById(R.id.top_bar_right);
        top_bar_text = (TextView) top_bar.findViewById(R.id.top_bar_text);
        // Placeholder title; each matching branch below replaces it with the current language's
        // name, so it stays only when Cfg.language matches none of them.
        top_bar_text.setText(R.string.setting);
        view_english = findViewById(R.id.view_english);
        view_zh_cn = findViewById(R.id.view_zh_cn);
        view_zh_tw = findViewById(R.id.view_zh_tw);
        img_select_eng = (ImageView) findViewById(R.id.img_select1);
        img_select_zh_cn = (ImageView) findViewById(R.id.img_select2);
        img_select_zh_tw = (ImageView) findViewById(R.id.img_select3);


        startLanguage = Cfg.language;
        // Several codes map to one row: "zh" counts as simplified Chinese, "zh_HK" as traditional
        // and "en" as English. Any other value leaves every check mark as the layout defines it.
        if (Cfg.language.equals("zh_CN") || Cfg.language.equals("zh")) {
            top_bar_text.setText(getString(R.string.zh_CN));
            select_language(img_select_zh_cn);
        } else if (Cfg.language.equals("zh_TW") || Cfg.language.equals("zh_HK")) {
            top_bar_text.setText(getString(R.string.zh_TW));
            select_language(img_select_zh_tw);
        } else if (Cfg.language.equals("en_US") || Cfg.language.equals("en")) {
            top_bar_text.setText(getString(R.string.en_US));
            select_language(img_select_eng);
        }
        top_bar_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //判断当前语言跟原来的语言是否相同
                if ((!Cfg.language.isEmpty()) && !startLanguage.equals(Cfg.language)) {
                    Application.changeAppLanguage(getResources(), Cfg.language);
                    language_flag = true;
                    // The settings screen is finished and started again so it is rebuilt with the
                    // newly applied language resources.
                    if (Application.settingActivity != null) {
                        Application.settingActivity.finish();
                        Intent intent = new Intent(SettingLanguageActivity.this, SettingActivity.class);
                        startActivity(intent);
                        finish();
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_self);
                    }
                } else {
                    finish();
                    overridePendingTransition(R.anim.slide_self, R.anim.slide_out_right);
                }

            }
        });
        view_english.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                top_bar_text.setText(getString(R.string.en_US));
                // All marks are hidden before one is shown, so exactly one row appears checked
                // after any tap.
                setDefault();
                select_language(img_select_eng);
                Cfg.language = "en_US";
                // Both the in-memory value read by the top-bar handler and the stored setting are
                // updated on every tap, even before the change is confirmed.
                Cfg.save("language", "en_US");

            }
        });
        view_zh_cn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                top_bar_text.setText(getString(R.string.zh_CN));
                setDefault();
                select_language(img_select_zh_cn);
                Cfg.language = "zh_CN";
                Cfg.save("language", "zh_CN");

            }
        });
        view_zh_tw.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                top_bar_text.setText(getString(R.string.zh_TW));
                setDefault();
                select_language(img_select_zh_tw);
                Cfg.language = "zh_TW";
                Cfg.save("language", "zh_TW");

            }
        });
    }

    /**
     * Hides the check marks of all three rows; select_language then reveals the chosen one.
     */
    private void setDefault() {
        img_select_eng.setVisibility(View.INVISIBLE);
        img_select_zh_cn.setVisibility(View.INVISIBLE);
        img_select_zh_tw.setVisibility(View.INVISIBLE);
    }

    private void select_language(View view) {
        view.setVisibility(View.VISIBLE);
    }
}
