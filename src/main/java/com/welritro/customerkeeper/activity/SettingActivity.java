/*
 * Settings screen: it loads reminder, sort, display and language values from Cfg static fields
 * into its widgets. Each change writes the Cfg field and persists it with Cfg.save under the same
 * key. Four rows share one lazily created PopupWindow; the type field records which row opened it,
 * so the popup's single item click handler knows which setting to change. Typed reminder times are
 * saved only in onDestroy, which also reschedules birthday reminders when they changed. The
 * top-bar button either rebuilds the main screen after a language change or sets reload flags on
 * the list fragments.
 */
package com.welritro.customerkeeper.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.welritro.customerkeeper.Application;
import com.welritro.customerkeeper.Cfg;
import com.welritro.customerkeeper.R;
import com.welritro.customerkeeper.activity.main.PastFragment;
import com.welritro.customerkeeper.activity.main.UpcomingFragment;
import com.welritro.customerkeeper.service.ManagerService;
import com.welritro.ui.DensityUtil;
import com.welritro.ui.MySwitch;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

/**
 * 设置
 */
public class SettingActivity extends BaseActivity {
    private View top_bar;
    private ImageView top_bar_right;
    private TextView top_bar_text;

    private View view_privacy, view_support;
    /**
     * The activity itself. The support handler uses it to find the database file on disk.
     */
    private Context context;

    private MySwitch toggle_birthday;
    private ToggleButton btnClientSortOrder;
    private EditText edit_birthday_reminder, edit_record_reminder;
    private View linear_birthday_reminder, linear_record_reminder, linear_sort_order, linear_display, view_tutorial,
            linear_language;

    private TextView txt_birthday_reminder, txt_record_reminder, txt_customer_name, txt_display, txt_language;

    /**
     * Built on the first row tap and reused afterwards. dialog_listview and layout belong to it,
     * and adapter is replaced on every show.
     */
    private PopupWindow popupWindow;
    private ListView dialog_listview;
    private View layout;
    private MyAdapter adapter;


    /**
     * Used only to choose the language label. Index order must match the checks in onCreate.
     */
    private int[] str_language = new int[]{
            R.string.zh_CN, R.string.zh_TW, R.string.en_US
    };

    /**
     * Shared by both reminder rows. In the popup handler, position 0 stores "min" and position 1
     * stores "hour".
     */
    private int[] reminder = new int[]{
            R.string.mins, R.string.hous
    };

    /**
     * Popup positions 0, 1 and 2 store sortBy "FirstLast", "LastFirst" and "Company".
     */
    private int[] customer_name = new int[]{
            R.string.client_sortby_fl, R.string.client_sortby_lf, R.string.company_name
    };

    /**
     * Popup positions 0 and 1 store display "FirstLast" and "LastFirst".
     */
    private int[] customer_display = new int[]{
            R.string.client_sortby_fl, R.string.client_sortby_lf
    };

    /**
     * Which row opened the popup: 1 birthday unit, 2 record unit, 3 sort by, 4 display. It stays 0
     * until a row is tapped, and 0 matches no case in the handler.
     */
    private int type = 0;

    /**
     * Birthday reminder time and unit as they stood when the screen opened. onDestroy compares
     * against them to decide whether to reschedule.
     */
    private int birthday_time = 0;
    private String birthday_type = "";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);
        // Registers this screen globally; onDestroy clears it again.
        Application.settingActivity = this;

        this.context = this;

        this.top_bar = findViewById(R.id.top_bar);
        // 绑定自定titlebar
        this.top_bar_right = (ImageView) this.top_bar.findViewById(R.id.top_bar_right);
        this.top_bar_text = (TextView) this.top_bar.findViewById(R.id.top_bar_text);
        this.top_bar_text.setText(R.string.setting);
        this.top_bar_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After a language change, the existing main screen is finished and a new one is
                // started so it is rebuilt in the new language. This happens only when a main
                // screen is registered in Application.
                if (SettingLanguageActivity.language_flag) {
                    SettingLanguageActivity.language_flag = false;
                    if (Application.mainActivity != null) {
                        Application.mainActivity.finish();
                        Intent intent = new Intent(SettingActivity.this, MainActivity.class);
                        startActivity(intent);
                        finish();
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_self);
                    }
                } else {
                    // Tells both fragments to reload when they are shown again, since sorting or
                    // display may have changed here.
                    UpcomingFragment.refresh = true;
                    PastFragment.refresh = true;
                    SettingActivity.this.finish();
                    overridePendingTransition(R.anim.slide_self, R.anim.slide_out_right);
                }
            }
        });

        this.toggle_birthday = (MySwitch) findViewById(R.id.toggle_birthday);
        this.linear_birthday_reminder = findViewById(R.id.linear_birthday_reminder);
        this.linear_record_reminder = findViewById(R.id.linear_record_reminder);
        this.linear_sort_order = findViewById(R.id.linear_sort_order);
        this.linear_display = findViewById(R.id.linear_display);
        this.edit_birthday_reminder = (EditText) findViewById(R.id.edit_birthday_reminder);
        this.edit_record_reminder = (EditText) findViewById(R.id.edit_record_reminder);
        this.txt_birthday_reminder = (TextView) findViewById(R.id.txt_birthday_reminder);
        this.txt_record_reminder = (TextView) findViewById(R.id.txt_record_reminder);
        this.txt_customer_name = (TextView) findViewById(R.id.txt_customer_name);
        this.txt_display = (TextView) findViewById(R.id.txt_display);

        this.btnClientSortOrder = (ToggleButton) findViewById(R.id.btnClientSortOrder);

        this.view_privacy = findViewById(R.id.relative_privacy);
        this.view_support = findViewById(R.id.relative_support);
        this.view_tutorial = findViewById(R.id.relative_tutorial);
        this.linear_language = findViewById(R.id.linear_language);
        this.txt_language = (TextView) findViewById(R.id.txt_language);

        // Snapshot compared in onDestroy.
        this.birthday_time = Cfg.birthdayRemindTime;
        this.birthday_type = Cfg.birthdayRemindType;
        this.edit_birthday_reminder.setText(Cfg.birthdayRemindTime + "");
        this.edit_record_reminder.setText(Cfg.recordRemindTime + "");

        // Any unit other than "min", for example "hour", is shown with the hours label.
        if (Cfg.birthdayRemindType.equals("min")) {
            this.txt_birthday_reminder.setText(reminder[0]);
        } else {
            this.txt_birthday_reminder.setText(reminder[1]);
        }
        if (Cfg.recordRemindType.equals("min")) {
            this.txt_record_reminder.setText(reminder[0]);
        } else {
            this.txt_record_reminder.setText(reminder[1]);
        }
        // A sortBy value other than the two name orders is shown as the company-name label.
        if (Cfg.sortBy.equals("FirstLast")) {
            this.txt_customer_name.setText(customer_name[0]);
        } else if (Cfg.sortBy.equals("LastFirst")) {
            this.txt_customer_name.setText(customer_name[1]);
        } else {
            this.txt_customer_name.setText(customer_name[2]);
        }
        if (Cfg.display.equals("FirstLast")) {
            this.txt_display.setText(customer_display[0]);
        } else {
            this.txt_display.setText(customer_display[1]);
        }
        // Both a full locale and a bare language code are accepted; for example "zh_HK" shows the
        // zh_TW label. A value matching none of them leaves the label as the layout set it.
        if (Cfg.language.equals("zh_CN") || Cfg.language.equals("zh")) {
            this.txt_language.setText(str_language[0]);
        } else if (Cfg.language.equals("zh_TW") || Cfg.language.equals("zh_HK")) {
            this.txt_language.setText(str_language[1]);
        } else if (Cfg.language.equals("en_US") || Cfg.language.equals("en")) {
            this.txt_language.setText(str_language[2]);
        }

        // The stored state is set before the listener is attached, so opening the screen does not
        // trigger any rescheduling.
        this.toggle_birthday.setChecked(Cfg.birthdayRemind);
        this.toggle_birthday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ManagerService.instance(SettingActivity.this).getClientService().setAllRemind();
                // Turning the switch on stores the flag and then schedules reminders for all
                // clients. Turning it off stores the flag and removes the reminders.
                if (isChecked) {
                    Cfg.birthdayRemind = true;
                    Cfg.save("birthdayRemind", true);
                    ManagerService.instance(SettingActivity.this).getClientService().setAllRemind();
                } else {
                    Cfg.birthdayRemind = false;
                    Cfg.save("birthdayRemind", false);
                    ManagerService.instance(SettingActivity.this).getClientService().removeRemindClient();
                }
            }
        });

        // Checked means ascending. Any stored value other than "asc" shows as unchecked.
        this.btnClientSortOrder.setChecked(Cfg.sortOrder.equals("asc"));
        this.btnClientSortOrder.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    Cfg.sortOrder = "asc";
                    Cfg.save("sortOrder", "asc");
                } else {
                    Cfg.sortOrder = "desc";
                    Cfg.save("sortOrder", "desc");
                }
                // Signals the main screen to reload its client list on return.
                MainActivity.isReload = true;
            }
        });

        this.view_support.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                try {
                	// If the database exists, a copy is written as 1.ckdump under Cfg.PATH and
                	// attached, along with any 2.ckdump already in that folder. If the database is
                	// missing, the message has no attachments. A failed copy, or no app to handle
                	// the intent, is caught and printed, and nothing is shown.
                	ArrayList<Uri> uriArray = new ArrayList<Uri>();
                	Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                	sendIntent.putExtra(Intent.EXTRA_EMAIL,
                			new String[] { "help@vendor-site.example" });
                	sendIntent.putExtra(Intent.EXTRA_SUBJECT, "suggestion for customerKeeper android v" + Cfg.versionStr);
                	if (SettingActivity.this.context.getDatabasePath("customer.db").exists()) {
                		File file = Cfg.copyDataBaseFile(Cfg.PATH, "1.ckdump",
                				new FileInputStream(context.getDatabasePath("customer.db")));
                		Uri uri = Uri.fromFile(file);
                		uriArray.add(uri);
                		File dbfile = new File(Cfg.PATH, "2.ckdump");
                		if (dbfile.exists()) {
                			uri = Uri.fromFile(dbfile);
                			uriArray.add(uri);
                		}
                	}
                	sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriArray);
                    // A generic binary type lets the chooser offer any app that accepts arbitrary
                    // file attachments.
                    sendIntent.setType("application/octet-stream");
                    startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.email)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        this.view_privacy.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Uri uri = Uri.parse("http://vendor-site.example/privacy.htm");
                // ACTION_VIEW hands the address to whatever app handles it, usually a browser,
                // outside this app.
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        this.view_tutorial.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Uri uri = Uri.parse("http://vendor-site.example/tutorial/iphone");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        this.linear_birthday_reminder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // type must be set before the popup can be clicked. The popup is sized in dp, 80
                // by 100 for the two unit choices, anchored below the row, and given a fresh
                // adapter.
                type = 1;
                getPopupWindowInstance();
                popupWindow.setWidth(DensityUtil.dip2px(SettingActivity.this, 80));
                popupWindow.setHeight(DensityUtil.dip2px(SettingActivity.this, 100));
                popupWindow.showAsDropDown(findViewById(R.id.linear_birthday_reminder), 0, 0);
                adapter = new MyAdapter(SettingActivity.this, reminder);
                dialog_listview.setAdapter(adapter);
            }
        });

        this.linear_record_reminder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                type = 2;
                getPopupWindowInstance();
                popupWindow.setWidth(DensityUtil.dip2px(SettingActivity.this, 80));
                popupWindow.setHeight(DensityUtil.dip2px(SettingActivity.this, 100));
                popupWindow.showAsDropDown(findViewById(R.id.linear_record_reminder), 0, 0);
                adapter = new MyAdapter(SettingActivity.this, reminder);
                dialog_listview.setAdapter(adapter);
            }
        });

        this.linear_sort_order.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                type = 3;
                getPopupWindowInstance();
                // Wider and taller than the reminder popups: 180 by 150 dp for three name-order
                // labels.
                popupWindow.setWidth(DensityUtil.dip2px(SettingActivity.this, 180));
                popupWindow.setHeight(DensityUtil.dip2px(SettingActivity.this, 150));
                popupWindow.showAsDropDown(findViewById(R.id.linear_sort_order), 0, 0);
                adapter = new MyAdapter(SettingActivity.this, customer_name);
                dialog_listview.setAdapter(adapter);
            }
        });

        this.linear_display.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                type = 4;
                getPopupWindowInstance();
                popupWindow.setWidth(DensityUtil.dip2px(SettingActivity.this, 180));
                // Same width as the sort popup, but only two entries, so 100 dp high.
                popupWindow.setHeight(DensityUtil.dip2px(SettingActivity.this, 100));
                popupWindow.showAsDropDown(findViewById(R.id.linear_display), 0, 0);
                adapter = new MyAdapter(SettingActivity.this, customer_display);
                dialog_listview.setAdapter(adapter);
            }
        });

        this.linear_language.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The language is chosen on its own screen. That screen sets
                // SettingLanguageActivity.language_flag, which the top-bar button checks.
                Intent intent = new Intent(SettingActivity.this, SettingLanguageActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_self);
            }
        });
    }

    /**
     * An existing popup is dismissed so it can be shown again at a new anchor. Otherwise it is
     * created here; callers set its size and show it after this returns.
     */
    private void getPopupWindowInstance() {
        if (popupWindow != null) {
            popupWindow.dismiss();
        } else {
            initPopupWindow();
        }
    }

    private void initPopupWindow() {
        layout = LayoutInflater.from(this).inflate(R.layout.dialog_popup, null);
        dialog_listview = (ListView) layout.findViewById(R.id.lv_dialog);
        // Focusable and outside-touchable so the popup takes touches and can react to touches
        // beyond its content.
        popupWindow = new PopupWindow(this);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setContentView(layout);
        dialog_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The popup closes first, then the choice is applied to the label, the Cfg field
                // and storage.
                if (null != popupWindow && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
                // position indexes the array shown for the current type, so the label and stored
                // value stay in step. For example, type 3 at position 2 shows the company-name
                // label and stores "Company".
                switch (type) {
                    case 1:
                        txt_birthday_reminder.setText(getString(reminder[position]));
                        if (position == 0) {
                            Cfg.birthdayRemindType = "min";
                            Cfg.save("birthdayRemindType", "min");
                        } else {
                            Cfg.birthdayRemindType = "hour";
                            Cfg.save("birthdayRemindType", "hour");
                        }
                        break;
                    case 2:
                        txt_record_reminder.setText(getString(reminder[position]));
                        if (position == 0) {
                            Cfg.recordRemindType = "min";
                            Cfg.save("recordRemindType", "min");
                        } else {
                            Cfg.recordRemindType = "hour";
                            Cfg.save("recordRemindType", "hour");
                        }
                        break;
                    case 3:
                        txt_customer_name.setText(getString(customer_name[position]));
                        if (position == 0) {
                            Cfg.sortBy = "FirstLast";
                            Cfg.save("sortBy", "FirstLast");
                        } else if (position == 1) {
                            Cfg.sortBy = "LastFirst";
                            Cfg.save("sortBy", "LastFirst");
                        } else {
                            Cfg.sortBy = "Company";
                            Cfg.save("sortBy", "Company");
                        }
                        break;
                    case 4:
                        txt_display.setText(getString(customer_display[position]));
                        if (position == 0) {
                            Cfg.display = "FirstLast";
                            Cfg.save("display", "FirstLast");
                        } else {
                            Cfg.display = "LastFirst";
                            Cfg.save("display", "LastFirst");
                        }
                        break;
                }
            }
        });
    }

    /**
     * CLEAR_TOP together with NEW_TASK brings an existing main screen to the front and closes the
     * activities above it.
     */
    private void restart() {

        Intent it = new Intent(this, MainActivity.class);
        it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(it);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        Application.settingActivity = null;
        // An empty field keeps the previously stored time. Integer.valueOf throws
        // NumberFormatException for text that is not a decimal int.
        if (!edit_birthday_reminder.getText().toString().isEmpty()) {
            // Example: the text "30" sets Cfg.birthdayRemindTime to 30 and saves 30 as an int.
            Cfg.birthdayRemindTime = Integer.valueOf(edit_birthday_reminder.getText().toString());
            Cfg.save("birthdayRemindTime", Integer.valueOf(edit_birthday_reminder.getText().toString()).intValue());
        }
        if (!edit_record_reminder.getText().toString().isEmpty()) {
            Cfg.recordRemindTime = Integer.valueOf(edit_record_reminder.getText().toString());
            Cfg.save("recordRemindTime", Integer.valueOf(edit_record_reminder.getText().toString()).intValue());
        }
        // Reminders are rescheduled only when they are enabled and the time or unit differs from
        // the snapshot; the time is known only once read from its field above.
        if (Cfg.birthdayRemind && (Cfg.birthdayRemindTime != birthday_time
                || !Cfg.birthdayRemindType.equals(birthday_type))) {
            // Example: a snapshot of 30 "min" and a new value of 2 "hour" differ, so every
            // client's birthday reminder is rescheduled.
            ManagerService.instance(SettingActivity.this).getClientService().setAllRemind();
        }
    }


    /**
     * Lists string resource ids for the popup. getItem returns the boxed id, getItemId returns the
     * position, and each row shows the text resolved through getString.
     */
    class MyAdapter extends BaseAdapter {

        private Context context;
        private int[] list;

        public MyAdapter(Context context, int[] list) {
            this.context = context;
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.length;
        }

        @Override
        public Object getItem(int position) {
            return list[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A row is inflated only when there is no recycled view. It gets a fixed 50 dp height
            // and caches its TextView in the tag, so recycled rows only need their text reset.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.item_textview, null);
                viewHolder.text1 = (TextView) convertView.findViewById(R.id.text1);
                AbsListView.LayoutParams params=new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,DensityUtil.dip2px(SettingActivity.this,50));
                convertView.setLayoutParams(params);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.text1.setText(getString(list[position]));
            return convertView;
        }

        class ViewHolder {
            TextView text1;
        }
    }
}
