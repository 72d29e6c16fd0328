/*
 * Shows one stored record of a client read-only and offers edit, copy, soft delete and,
 * optionally, a jump to the client's detail screen. onCreate reads the client and record ids from
 * the intent and schedules init, which loads both entities and lets initView fill every row and
 * attach the click handlers. Rows are filled through setClientInput, which hides a custom row only
 * when its setting flag is "0" and its value is empty. Deleting sets static refresh flags on other
 * screens so they reload, and the activity registers itself in Application.recordDetailActivity
 * for its lifetime.
 */
package com.welritro.customerkeeper.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welritro.customerkeeper.Application;
import com.welritro.customerkeeper.DateHelper;
import com.welritro.customerkeeper.R;
import com.welritro.customerkeeper.activity.main.PastFragment;
import com.welritro.customerkeeper.activity.main.SearchFragment;
import com.welritro.customerkeeper.activity.main.UpcomingFragment;
import com.welritro.customerkeeper.enter.Client;
import com.welritro.customerkeeper.enter.Record;
import com.welritro.customerkeeper.enter.Setting;
import com.welritro.customerkeeper.service.ManagerService;
import com.welritro.ui.DialogDelete;
import com.bj.utls.CodeUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RecordDetailActivity extends BaseActivity {

    private ImageView top_bar_left, top_bar_right;
    private TextView top_bar_text;
    private Button btn_copy_to_new, btn_delete;
    private LinearLayout record_edit_date, record_edit_reminder, record_edit_duration,
            record_edit_description, record_edit_custom1, record_edit_custom2, record_edit_custom3, record_edit_custom4,
            record_edit_custom5, record_edit_custom6, record_edit_custom7, record_edit_custom8, record_edit_custom9,
            record_edit_custom10;

    private TextView record_edit_client_name;
    /**
     * Renders month name, day, year and a 12-hour clock with an AM/PM marker, using the device's
     * default locale.
     */
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM dd,yyyy hh:mm aa");
    /**
     * 数据库工具类
     */
    private ManagerService managerService;
    /**
     * 客户
     */
    private Client client;
    /**
     * 记录
     */
    private Record record;
    /**
     * 客户Id
     */
    private long clientId = 0L;
    /**
     * 记录Id
     */
    private long recordId = 0L;

    private View button_back_records, icon_back_records;
    /**
     * Intent extra; 0 hides the back-to-records icon, any other value wires the button to the
     * client detail screen.
     */
    private int showBackRecord = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_detail);
        // Static reference cleared again in onDestroy.
        Application.recordDetailActivity = this;
        managerService = ManagerService.instance(this);
        // Missing extras default to 0.
        clientId = getIntent().getLongExtra("clientId", 0);
        recordId = getIntent().getLongExtra("recordId", 0);
        showBackRecord = getIntent().getIntExtra("showBackRecord", 0);
        // init runs 50 ms later on the main thread, so every view lookup and database read happens
        // after onCreate has returned.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                init();
            }
        }, 50);
    }

    private void init() {

        // initView dereferences both client and record without checks, so both lookups must find
        // their row.
        client = managerService.getClientService().findById(clientId);
        record = managerService.getRecordService().findById(recordId);
        initView();


    }

    /**
     * 初始化界面
     */
    private void initView() {
        top_bar_left = (ImageView) findViewById(R.id.top_bar_left);
        top_bar_text = (TextView) findViewById(R.id.top_bar_text);
        top_bar_right = (ImageView) findViewById(R.id.top_bar_right);
        btn_copy_to_new = (Button) findViewById(R.id.btn_copy_to_new);
        btn_delete = (Button) findViewById(R.id.btn_delete);
        button_back_records = findViewById(R.id.button_back_records);
        icon_back_records = findViewById(R.id.icon_back_records);

        record_edit_client_name = (TextView) findViewById(R.id.record_edit_client_name);
        // Only the client's name is shown; the rest of the screen comes from the record.
        record_edit_client_name.setText(client.getName());


        top_bar_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no main screen alive, closing this one would leave the task empty, so
                // MainActivity is started first.
                if (Application.mainActivity == null) {
                    //主界面不存在时先打开主界面
                    Intent intent = new Intent(RecordDetailActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_self);
                } else {
                    finish();
                    overridePendingTransition(R.anim.slide_self, R.anim.slide_out_right);
                }
            }
        });

        // The edit screen gets the same ids as this one, so it loads the same record.
        top_bar_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RecordDetailActivity.this, RecordEditActivity.class);
                intent.putExtra("clientId", clientId);
                intent.putExtra("recordId", recordId);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_self);
            }
        });


        String date = "";
        String reminder = "";
        String duration = "";
        if (record.getDate() != null) {
            // Stored times are UTC and are converted to local time before formatting; a null date
            // leaves the row text empty.
            date = simpleDateFormat.format(DateHelper.getLocalByUTC(record.getDate()));
        }
        if (record.getBellTime() != null) {
            reminder = simpleDateFormat.format(DateHelper.getLocalByUTC(record.getBellTime()));
        }
        // Duration is in minutes and zero parts are dropped: 135 gives hour 2 and min 15, shown as
        // "2" plus the hours string then "15" plus the minutes string; 60 gives only the hours
        // part; 0 leaves the row empty.
        if (record.getDuration() != 0) {
            int hour = record.getDuration() / 60;
            int min = record.getDuration() % 60;
            duration = (hour == 0 ? "" : hour + getString(R.string.hous)) + (min == 0 ? "" : min + getString(R.string.mins));
        }
        // Display flag "1" keeps these four built-in rows visible even when their value is empty.
        record_edit_date = setClientInput(R.id.record_edit_date, getString(R.string.date), date, "1");
        record_edit_reminder = setClientInput(R.id.record_edit_reminder, getString(R.string.reminder), reminder, "1");
        record_edit_duration = setClientInput(R.id.record_edit_duration, getString(R.string.duration), duration, "1");
        record_edit_description = setClientInput(R.id.record_edit_description, getString(R.string.description), record.getDescription(), "1");

        String[] custom_hint = getResources().getStringArray(R.array.custom_hint);
        Setting setting = managerService.getSetService().getAppSetting();
        // The setting may replace the default labels; indexes 0 to 9 are read below, so the array
        // must hold at least ten entries.
        custom_hint = setting.getCustom(custom_hint);
        // Each custom row takes its label, the matching record field and the setting's display
        // flag for that field.
        record_edit_custom1 = setClientInput(R.id.record_edit_custom1, custom_hint[0], record.getS1(), setting.getS1());
        record_edit_custom2 = setClientInput(R.id.record_edit_custom2, custom_hint[1], record.getS2(), setting.getS2());
        record_edit_custom3 = setClientInput(R.id.record_edit_custom3, custom_hint[2], record.getS3(), setting.getS3());
        record_edit_custom4 = setClientInput(R.id.record_edit_custom4, custom_hint[3], record.getS4(), setting.getS4());
        record_edit_custom5 = setClientInput(R.id.record_edit_custom5, custom_hint[4], record.getS5(), setting.getS5());


        record_edit_custom6 = setClientInput(R.id.record_edit_custom6, custom_hint[5], record.getS6(), setting.getS6());
        record_edit_custom7 = setClientInput(R.id.record_edit_custom7, custom_hint[6], record.getS7(), setting.getS7());
        record_edit_custom8 = setClientInput(R.id.record_edit_custom8, custom_hint[7], record.getS8(), setting.getS8());
        record_edit_custom9 = setClientInput(R.id.record_edit_custom9, custom_hint[8], record.getS9(), setting.getS9());
        record_edit_custom10 = setClientInput(R.id.record_edit_custom10, custom_hint[9], record.getS10(), setting.getS10());

        //showBackRecord为0时隐藏返回记录图标
        if (showBackRecord == 0) {
            icon_back_records.setVisibility(View.GONE);
        } else {
            // Opens the client's own detail screen rather than finishing, so this screen stays on
            // the back stack.
            button_back_records.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(RecordDetailActivity.this, CustomerDetailActivity.class);
                    intent.putExtra("clientId", client.getId());
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_self);
                }
            });
        }

        btn_copy_to_new.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The copy screen receives both ids and builds a new record from this one.
                Intent intent = new Intent(RecordDetailActivity.this, RecordCopyActivity.class);
                intent.putExtra("clientId", clientId);
                intent.putExtra("recordId", recordId);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_self);
            }
        });

        btn_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogDelete.Delete(RecordDetailActivity.this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Re-reads the record from the database so the update starts from the
                        // stored row rather than the copy loaded when the screen opened.
                        Record dbRecord = managerService.getRecordService().findById(record.getId());
                        // Soft delete: the row is flagged with state 1 and its update time set to
                        // the current time in UTC instead of being removed.
                        dbRecord.setDeleteState(1);
                        dbRecord.setDateUpdate(DateHelper.getUTCByLocal(new Date()));
                        managerService.getRecordService().update(dbRecord, true);
                        // These static flags make the client detail screen and the past, upcoming
                        // and search lists reload on their next refresh.
                        CustomerDetailActivity.isReload = true;
                        PastFragment.refresh = true;
                        UpcomingFragment.refresh = true;
                        SearchFragment.refresh = true;
                        finish();
                        overridePendingTransition(R.anim.slide_self, R.anim.slide_out_right);
                    }
                });
            }
        });

    }

    /**
     * Shows the row, sets its label and, only when value is non-empty, its text, so an empty value
     * keeps whatever text the layout holds; the row is hidden only when display is exactly "0" and
     * value is empty, while any other flag, including null, leaves it visible.
     */
    private LinearLayout setClientInput(int id, String name, String value, String display) {
        LinearLayout view = (LinearLayout) findViewById(id);
        view.setVisibility(View.VISIBLE);
        TextView lable = (TextView) view.findViewById(R.id.txt_label);
        lable.setText(name);
        TextView text = (TextView) view.findViewById(R.id.txt_record);
        if (text != null && CodeUtils.isNotEmpty(value)) {
            text.setText(value);
        }
        if ("0".equals(display)) {
            if (CodeUtils.isEmpty(value)) {
                view.setVisibility(View.GONE);
            }
        }
        return view;
    }

    /**
     * Returns the value text view inside one of the row layouts.
     */
    private TextView getTextView(LinearLayout view) {
        return (TextView) view.findViewById(R.id.txt_record);
    }


    @Override
    public void onBackPressed() {
        // super finishes this activity first; the branch below then adds MainActivity when none
        // exists and sets the exit animation.
        super.onBackPressed();
        if (Application.mainActivity == null) {
            //主界面不存在时先打开主界面
            Intent intent = new Intent(RecordDetailActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_self);
        } else {
            finish();
            overridePendingTransition(R.anim.slide_self, R.anim.slide_out_right);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the static reference so the Application no longer points at a destroyed activity.
        if (Application.recordDetailActivity != null) {
            Application.recordDetailActivity = null;
        }
    }
}
