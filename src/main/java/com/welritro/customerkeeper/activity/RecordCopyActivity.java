/*
 * Shows a copy form prefilled from an existing record and client, loaded by the "clientId" and
 * "recordId" intent extras, and saves the edited values through the record service. Setup runs
 * about 50 ms after onCreate, so views, dialogs and listeners exist only after init has run. The
 * date, reminder and duration fields are not typed into: taps or focus open a date dialog or a
 * two-wheel time dialog that writes the result back. The shared edit_date and isSelectDate fields
 * tell the dialog's OK button which field opened it. The static client fields carry the chosen
 * customer between onRestart, the save step and onDestroy.
 */
package com.welritro.customerkeeper.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welritro.customerkeeper.Application;
import com.welritro.customerkeeper.Cfg;
import com.welritro.customerkeeper.DateHelper;
import com.welritro.customerkeeper.R;
import com.welritro.customerkeeper.activity.main.PastFragment;
import com.welritro.customerkeeper.activity.main.SearchFragment;
import com.welritro.customerkeeper.activity.main.UpcomingFragment;
import com.welritro.customerkeeper.enter.Client;
import com.welritro.customerkeeper.enter.Record;
import com.welritro.customerkeeper.enter.Setting;
import com.welritro.customerkeeper.service.ManagerService;
import com.bj.utls.CodeUtils;
import com.squareup.timessquare.alert.DateDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class RecordCopyActivity extends BaseActivity {

    private ManagerService managerService;
    private DateDialog dateDialog;
    private AlertDialog selectDateDialog;
    /**
     * Static, so the values outlive this instance. init seeds them from the loaded client,
     * onRestart shows the name in the header, the save step uses the sync id as the copy's client,
     * and onDestroy resets both to empty strings.
     */
    public static String select_ClientName;
    public static String select_ClientSyncId;

    private WheelView hours;
    private WheelView mins;
    private Button btn_ok;
    private Button btn_cancel;

    private TextView txt_name;
    private ImageView top_bar_left;
    private TextView top_bar_text;
    private View select_customer;
    private Record record;
    private LinearLayout record_edit_description;
    private LinearLayout record_edit_date;
    private LinearLayout record_edit_reminder;
    private LinearLayout record_edit_duration;


    private LinearLayout record_edit_custom1;
    private LinearLayout record_edit_custom2;
    private LinearLayout record_edit_custom3;
    private LinearLayout record_edit_custom4;
    private LinearLayout record_edit_custom5;
    private LinearLayout record_edit_custom6;
    private LinearLayout record_edit_custom7;
    private LinearLayout record_edit_custom8;
    private LinearLayout record_edit_custom9;
    private LinearLayout record_edit_custom10;

    private Button btn_copy;
    private Client client;
    private ScrollView scroll_record_edit;
    /**
     * Every date text in the form is written and parsed with this one pattern: month abbreviation,
     * day, year, 12-hour time and an AM/PM marker, in the default locale. Parsing therefore
     * succeeds only on text in this shape.
     */
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM dd,yyyy hh:mm aa");
    private long clientId = 0;
    private long recordId = 0;
    /**
     * The chosen length in minutes. It is kept here rather than read from the text, because the
     * text holds localized unit strings; for example, 90 is shown as "1" + hous + "30" + mins.
     */
    private int duration=0;
    /**
     * Set true by the date listener and false by the reminder listener. The dialog's OK button
     * reads it, and resets it when true, to decide whether the reminder is derived from the chosen
     * time.
     */
    private boolean isSelectDate = false;

    private EditText edit_date;
    private ImageView img_cancel;
    private EditText edit_reminder;
    private EditText edit_duration;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_copy);
        managerService = ManagerService.instance(this);
        clientId = getIntent().getLongExtra("clientId",0);
        recordId = getIntent().getLongExtra("recordId",0);
        // The form is built on a later message-loop pass, 50 ms after layout inflation, rather
        // than inside onCreate itself.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                init();
            }

        }, 50);
    }

    private void init(){
        // Both ids fall back to 0 when the extras are missing. The lines below read from client
        // and record without a null check.
        client = managerService.getClientService().findById(clientId);
        record = managerService.getRecordService().findById(recordId);
        select_ClientSyncId = client.getSyncId();
        select_ClientName = client.getName();
        initView();
    }

    private void initView(){
        top_bar_left = (ImageView) findViewById(R.id.top_bar_left);
        top_bar_text = (TextView)findViewById(R.id.top_bar_text);
        select_customer = findViewById(R.id.view_select);
        txt_name = (TextView)findViewById(R.id.txt_name);
        btn_copy = (Button)findViewById(R.id.btn_copy);
        scroll_record_edit = (ScrollView)findViewById(R.id.scroll_record_edit);
        top_bar_text.setText(R.string.copy_record);
        txt_name.setText(client.getName());
        top_bar_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftWindow();
                finish();
                overridePendingTransition(R.anim.slide_self, R.anim.slide_out_right);
            }
        });

        record_edit_description=setClientInput(R.id.record_edit_description, getString(R.string.description),
                record.getDescription(),"1");

        String dateString;
        // The stored date is converted from UTC to local time for display. A record without a date
        // shows the current time, so the required date field starts filled.
        if(record.getDate() !=null){
            dateString =  simpleDateFormat.format(DateHelper.getLocalByUTC(record.getDate()));
        }else{
            dateString =  simpleDateFormat.format(Calendar.getInstance().getTime());
        }
        record_edit_date = setClientInput(R.id.record_edit_date, getString(R.string.date),
                dateString, "1");

        // A record without a bell time gets an empty string, which setClientInput does not write,
        // so the reminder field keeps its layout default.
        String reminderString="";
        if(record.getBellTime()!=null){
            reminderString = simpleDateFormat.format(DateHelper.getLocalByUTC(record.getBellTime()));
        }
        record_edit_reminder = setClientInput(R.id.record_edit_reminder, getString(R.string.reminder),
                reminderString,"1");

        String timeString="";
        // For example, 135 minutes gives hour 2 and min 15, shown as "2"+hous+"15"+mins. A zero
        // part is dropped, so 120 shows only "2"+hous. duration ends up equal to the stored value,
        // and stays 0 when the record has none.
        if(record.getDuration()!=0){
            int hour = record.getDuration()/60;
            int min= record.getDuration()%60;
            timeString =(hour == 0 ? "" : hour + getString(R.string.hous))
                    + (min == 0 ? "" : min + getString(R.string.mins));
            duration = hour*60+min;
        }
        record_edit_duration = setClientInput(R.id.record_edit_duration, getString(R.string.duration),
                timeString, "1");

        // Labels start from the resource array and are passed through the app setting, which may
        // replace them. The setting's per-field values are the display flags, so a custom row is
        // hidden only when its flag is "0" and the record's value is empty. Indexes 0 to 9 require
        // at least ten entries.
        String[] custom_hint = getResources().getStringArray(R.array.custom_hint);
        Setting setting = managerService.getSetService().getAppSetting();
        custom_hint =setting.getCustom(custom_hint);
        record_edit_custom1=setClientInput(R.id.record_edit_custom1,custom_hint[0],
                record.getS1(),setting.getS1());
        record_edit_custom2=setClientInput(R.id.record_edit_custom2,custom_hint[1],
                record.getS2(),setting.getS2());
        record_edit_custom3=setClientInput(R.id.record_edit_custom3,custom_hint[2],
                record.getS3(),setting.getS3());
        record_edit_custom4=setClientInput(R.id.record_edit_custom4,custom_hint[3],
                record.getS4(),setting.getS4());
        record_edit_custom5=setClientInput(R.id.record_edit_custom5,custom_hint[4],
                record.getS5(),setting.getS5());
        record_edit_custom6=setClientInput(R.id.record_edit_custom6,custom_hint[5],
                record.getS6(),setting.getS6());
        record_edit_custom7=setClientInput(R.id.record_edit_custom7,custom_hint[6],
                record.getS7(),setting.getS7());
        record_edit_custom8=setClientInput(R.id.record_edit_custom8,custom_hint[7],
                record.getS8(),setting.getS8());
        record_edit_custom9=setClientInput(R.id.record_edit_custom9,custom_hint[8],
                record.getS9(),setting.getS9());
        record_edit_custom10=setClientInput(R.id.record_edit_custom10,custom_hint[9],
                record.getS10(),setting.getS10());

        edit_date = getEditText(record_edit_date);
        edit_reminder = getEditText(record_edit_reminder);
        edit_duration = getEditText(record_edit_duration);

        // The clear icon sits inside the reminder row. It is made visible only when the reminder
        // starts non-empty, and it hides itself again after clearing the text.
        img_cancel = (ImageView)record_edit_reminder.findViewById(R.id.img_cancel);
        if(!edit_reminder.getText().toString().isEmpty()){
            img_cancel.setVisibility(View.VISIBLE);
        }
        img_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!edit_reminder.getText().toString().isEmpty()) {
                    edit_reminder.setText("");
                    img_cancel.setVisibility(View.GONE);
                }
            }
        });

        // The focus listeners below call the same handlers on gaining focus. Moving into one of
        // these fields therefore opens the picker, not a keyboard.
        edit_date.setOnClickListener(OnSelectDateClickListener);
        edit_reminder.setOnClickListener(OnSelectRemindClickListener);
        edit_duration.setOnClickListener(OnDurationClickListener);
        edit_duration.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(hasFocus){
                    OnDurationClickListener.onClick(view);
                }
            }
        });
        edit_date.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    OnSelectDateClickListener.onClick(v);
                }
            }
        });
        edit_reminder.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    OnSelectRemindClickListener.onClick(v);
                }
            }
        });

        // Built once and wrapped by dateDialog below. OK writes the chosen time into edit_date,
        // which is whichever field the last date or reminder listener assigned, and then rewrites
        // the reminder row. It also shows the clear icon, since the reminder is non-empty
        // afterwards.
        selectDateDialog = new AlertDialog.Builder(this)
                .setNegativeButton(getString(R.string.cancel),null)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        img_cancel.setVisibility(View.VISIBLE);
                        String selectDateString = simpleDateFormat
                                .format(dateDialog.getSelectDate());
                        edit_date.setText(selectDateString);
                        long selectDateLong = dateDialog.getSelectDate().getTime();
                        String reminderString="";
                        // When the record date was picked, the reminder is moved to the configured time before it
                        if(isSelectDate){
                            isSelectDate =false;
                            if(Cfg.recordRemindType.equals("min")) {
                                selectDateLong = selectDateLong-Cfg.recordRemindTime * 60  * 1000;
                                Date date = new Date(selectDateLong);
                                reminderString =simpleDateFormat.format(date);
                            }else{
                                selectDateLong = selectDateLong-Cfg.recordRemindTime * 60 * 60 * 1000;
                                Date date = new Date(selectDateLong);
                                reminderString =simpleDateFormat.format(date);
                            }
                        }else{
                            Date date = new Date(selectDateLong);
                            reminderString = simpleDateFormat.format(date);
                        }
                        record_edit_reminder = setClientInput(R.id.record_edit_reminder, getString(R.string.reminder),
                                reminderString, "1");
                    }
                }).create();
        dateDialog =new DateDialog(this,selectDateDialog);
        btn_copy.setOnClickListener(new OnSaveClickListener());
        // Opens the customer picker. The visible name is refreshed from select_ClientName in
        // onRestart when this screen comes back.
        select_customer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(RecordCopyActivity.this, SelectCustomerActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_down, R.anim.slide_self);
            }
        });
    }

    final View.OnClickListener OnSelectDateClickListener =new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tapped view becomes edit_date so the OK button writes there. The dialog starts
            // at the field's current time, or at now when the text is empty or fails to parse,
            // because a failed parse leaves recordDate unassigned.
            isSelectDate = true;
            EditText dateInput = (EditText)v;
            edit_date = dateInput;
            Date recordDate = new Date();
            String dateChar =dateInput.getText().toString();
            if(CodeUtils.isNotEmpty(dateChar)) {
                try {
                    recordDate = simpleDateFormat.parse(dateChar);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            dateDialog.setThisDate(recordDate);
            dateDialog.show();
        }
    };

    final View.OnClickListener OnSelectRemindClickListener =new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The same as the date listener, except that isSelectDate is false, so OK sets the
            // reminder to the exact chosen time. edit_date now points at the reminder field until
            // the date field is tapped again.
            isSelectDate = false;
            EditText dateInput = (EditText)v;
            edit_date = dateInput;
            Date RemindDate = new Date();
            String dateChar =dateInput.getText().toString();
            if(CodeUtils.isNotEmpty(dateChar)) {
                try {
                    RemindDate = simpleDateFormat.parse(dateChar);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            dateDialog.setThisDate(RemindDate);
            dateDialog.show();
        }
    };

    /**
     * Fills one labelled row. Text is written only when value is non-empty, so an empty value
     * leaves the field as it is. The row is hidden only when display is "0" and value is empty. The
     * fixed fields pass "1", so they always show.
     */
    private LinearLayout setClientInput(int id, String name, String value, String display){
        LinearLayout layout = (LinearLayout)findViewById(id);
        layout.setVisibility(View.VISIBLE);
        ((TextView) layout.findViewById(R.id.text_input_lable)).setText((name));
        EditText editText = (EditText) layout.findViewById(R.id.edit_input);
        // Rows whose layout has no edit_input only get their label set.
        if (editText != null) {
            if(CodeUtils.isNotEmpty(value))
                editText.setText(value);
        }
        if("0".equals(display)){
            if(CodeUtils.isEmpty(value))
                layout.setVisibility(View.GONE);
        }
        return layout;
    }

    private EditText getEditText(int id){
        LinearLayout layout= (LinearLayout) findViewById(id);
        return (EditText)layout.findViewById(R.id.edit_input);
    }

    private EditText getEditText(LinearLayout linearLayout){
        return (EditText)linearLayout.findViewById(R.id.edit_input);
    }

    /**
     * Checks that the description and the date are filled, builds a record from the form, saves it
     * under the selected client, and opens the detail screen for the saved record.
     */
    class  OnSaveClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            EditText descriptionInput = getEditText(record_edit_description);
            // An empty description scrolls to the top, sets a hint, takes focus and shakes the
            // row, then returns without saving. An empty date does the same, minus the hint and
            // focus, below.
            if(CodeUtils.isEmpty(descriptionInput.getText().toString())){
                scroll_record_edit.smoothScrollTo(0,0);
                descriptionInput.setHint(getString(R.string.enter_description));
                descriptionInput.setFocusable(true);
                descriptionInput.setFocusableInTouchMode(true);
                descriptionInput.requestFocus();
                Animation shake = AnimationUtils.loadAnimation(RecordCopyActivity.this, R.anim.shake);
                record_edit_description.startAnimation(shake);
                return;
            }

            EditText dateInput = getEditText(record_edit_date);
            if(CodeUtils.isEmpty(dateInput.getText().toString())){
                scroll_record_edit.smoothScrollTo(0, 0);
                Animation shake = AnimationUtils.loadAnimation(RecordCopyActivity.this, R.anim.shake);
                record_edit_date.startAnimation(shake);
                return;
            }
            EditText reminderInput = getEditText(record_edit_reminder);
            Record updateRecord = new Record();
            Client updateClient = new Client();
            // When the loaded record has an id, the stored copy is re-read, so any field the form
            // does not set keeps its stored value. Otherwise a blank Record is filled.
            if(record.id !=null) updateRecord = managerService.getRecordService().findById(record.id);
            updateRecord.setDescription(descriptionInput.getText().toString());
            // duration comes from the last OK in the wheel dialog, or from the loaded record; the
            // duration text itself is never parsed.
            updateRecord.setDuration(duration);
            String dateChar = dateInput.getText().toString();
            try {
                // The local text is converted back to UTC for storage. On a parse failure, the
                // date keeps whatever updateRecord already held.
                updateRecord.date = DateHelper.getUTCByLocal(simpleDateFormat.parse(dateChar));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            String reminderChar =reminderInput.getText().toString();
            try {
                // Clearing the reminder text removes the bell time. Otherwise it is stored in UTC,
                // like the date.
                if(reminderChar.isEmpty()){
                    updateRecord.bellTime =null;
                }else{
                    updateRecord.bellTime = simpleDateFormat.parse(reminderChar);
                    updateRecord.bellTime=DateHelper.getUTCByLocal(updateRecord.bellTime);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
            updateRecord.setS1(getEditText(record_edit_custom1).getText().toString());
            updateRecord.setS2(getEditText(record_edit_custom2).getText().toString());
            updateRecord.setS3(getEditText(record_edit_custom3).getText().toString());
            updateRecord.setS4(getEditText(record_edit_custom4).getText().toString());
            updateRecord.setS5(getEditText(record_edit_custom5).getText().toString());
            updateRecord.setS6(getEditText(record_edit_custom6).getText().toString());
            updateRecord.setS7(getEditText(record_edit_custom7).getText().toString());
            updateRecord.setS8(getEditText(record_edit_custom8).getText().toString());
            updateRecord.setS9(getEditText(record_edit_custom9).getText().toString());
            updateRecord.setS10(getEditText(record_edit_custom10).getText().toString());
            updateRecord.setDateUpdate(DateHelper.getUTCByLocal(new Date()));
            // A fresh sync id is assigned on every save, and the record is tied to the selected
            // client's sync id rather than to the loaded client.
            updateRecord.setSyncId(CodeUtils.getUUID());
            updateRecord.setClientId(select_ClientSyncId);
            managerService.getRecordService().save(updateRecord,true);
            // The client is looked up by sync id only to pass its numeric id to the detail screen.
            updateClient = managerService.getClientService().findBySyncId(select_ClientSyncId);
            // Any detail screen held in Application is closed, and the static refresh flags are
            // set so the customer detail, past, upcoming and search screens reload. Then a new
            // detail screen opens for the saved record and this one finishes.
            if(Application.recordDetailActivity!=null) Application.recordDetailActivity.finish();
            CustomerDetailActivity.isReload = true;
            PastFragment.refresh = true;
            UpcomingFragment.refresh = true;
            SearchFragment.refresh = true;
            Intent intent = new Intent(RecordCopyActivity.this, RecordDetailActivity.class);
            intent.putExtra("clientId",updateClient.getId());
            intent.putExtra("recordId",updateRecord.getId());
            intent.putExtra("showBackRecord",1);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_self);
            finish();
        }
    }

    final View.OnClickListener OnDurationClickListener =new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // A new dialog is inflated on each tap, and the wheel fields are repointed at its
            // views.
            final Dialog dialog = new Dialog(RecordCopyActivity.this,R.style.MyDialog);
            View dialog_view = LayoutInflater.from(RecordCopyActivity.this).inflate(R.layout.time_layout, null);
            hours= (WheelView)dialog_view.findViewById(R.id.hour);
            mins= (WheelView)dialog_view.findViewById(R.id.mins);
            btn_cancel = (Button)dialog_view.findViewById(R.id.btn_cancel);
            btn_ok = (Button)dialog_view.findViewById(R.id.btn_ok);

            // Hours run from 0 to 99 and minutes from 0 to 59, zero-padded, both cyclic. They
            // start from duration, so 135 sets the wheels to 2 and 15.
            hours.setViewAdapter(new NumericWheelAdapter(RecordCopyActivity.this, 0, 99));
            hours.setCurrentItem(duration/60);
            hours.setCyclic(true);

            mins.setViewAdapter(new NumericWheelAdapter(RecordCopyActivity.this, 0, 59,"%02d"));
            mins.setCurrentItem(duration%60);
            mins.setCyclic(true);

            // Cancel only dismisses, leaving duration and the text unchanged.
            btn_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(dialog!=null&&dialog.isShowing())dialog.dismiss();
                }
            });
            btn_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(dialog!=null&&dialog.isShowing())dialog.dismiss();
                    // As in initView, a zero part is omitted. Picking 0 and 0 empties the field
                    // and sets duration to 0, while 1 and 5 gives "1"+hous+"5"+mins and 65
                    // minutes.
                    String hourString=(hours.getCurrentItem() == 0 ? "" : hours.getCurrentItem() + getString(R.string.hous));
                    String minuteString=(mins.getCurrentItem() == 0 ? "" : mins.getCurrentItem() + getString(R.string.mins));
                    edit_duration.setText(hourString + minuteString);
                    duration =hours.getCurrentItem()*60+mins.getCurrentItem();
                }
            });
            dialog.setContentView(dialog_view);
            dialog.show();
        }
    };


    private void hideSoftWindow() {
        // Uses the top bar text's window token to hide the keyboard before the back arrow finishes
        // the screen.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(top_bar_text.getWindowToken(), 0);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return from another screen, such as the customer picker, the header shows the current
        // static client name.
        txt_name.setText(select_ClientName);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared so a later copy or edit screen does not start with this screen's client.
        select_ClientName ="";
        select_ClientSyncId="";
    }
}
