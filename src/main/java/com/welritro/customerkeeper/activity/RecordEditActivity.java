/*
 * Creates or edits one customer record. The screen loads the client and record named by the
 * launching intent and fills labelled input rows. Date, reminder and duration are picked through
 * dialogs rather than typed. Next to the form it paints a 24-hour timeline for one local day: that
 * day's other records appear as coloured segments and the edited record as a blue segment, and
 * tapping a three-hour slot lists the records in it. The pickers and getRecordLine share
 * dateDrawn, timeline_hour and current_record_duration, so every pick redraws the timeline from
 * the form's unsaved values. Saving or deleting writes through ManagerService, raises static
 * refresh flags on other screens and finishes the activity.
 */
package com.welritro.customerkeeper.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welritro.Debug;
import com.welritro.customerkeeper.Application;
import com.welritro.customerkeeper.Cfg;
import com.welritro.customerkeeper.DateHelper;
import com.welritro.customerkeeper.R;
import com.welritro.customerkeeper.activity.main.PastFragment;
import com.welritro.customerkeeper.activity.main.SearchFragment;
import com.welritro.customerkeeper.activity.main.UpcomingFragment;
import com.welritro.customerkeeper.adapter.RecordTimeLineAdapter;
import com.welritro.customerkeeper.enter.Client;
import com.welritro.customerkeeper.enter.Record;
import com.welritro.customerkeeper.enter.Setting;
import com.welritro.customerkeeper.service.ManagerService;
import com.welritro.ui.DensityUtil;
import com.welritro.ui.DialogDelete;
import com.bj.utls.CodeUtils;
import com.squareup.timessquare.alert.DateDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

/**
 * Keeps the edited record, the pickers' shared state and the timeline bitmap in fields, so each
 * listener reads and writes the same values that getRecordLine draws from.
 */
@SuppressLint("SimpleDateFormat")
public class RecordEditActivity extends BaseActivity {
    private Client client;
    private ManagerService managerService;
    private ImageView top_bar_left, top_bar_right, img_line, img_cancel;
    private LinearLayout record_edit_custom1, record_edit_custom2,
            record_edit_custom3, record_edit_custom4, record_edit_custom5,
            record_edit_custom6, record_edit_custom7, record_edit_custom8,
            record_edit_custom9, record_edit_custom10, record_edit_description,
            record_edit_date, record_edit_reminder, record_edit_time,
            linear_list, linear_record;
    private TextView top_bar_text, txt_close, record_edit_client_name;
    private Record record;
    private EditText edit_date, edit_reminder, edit_time;
    private AlertDialog selectDateDialog;
    private DateDialog dateDialog;
    private Button btn_save;
    private ScrollView scroll_record_edit;
    /**
     * Every date and reminder field is written in this default-locale 12-hour shape and parsed
     * back from it; when parsing fails, callers keep a fallback value instead.
     */
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM dd,yyyy hh:mm aa");
    /**
     * Used only to pull out the time; its third space-separated token is the 24-hour HH:mm.
     */
    private SimpleDateFormat simpleDateFormat24h = new SimpleDateFormat("MMM dd,yyyy HH:mm");
    private DisplayMetrics dm;
    /**
     * Intent extras default to 0, so recordId 0 means a new record and showBackRecord 0 hides the
     * back-to-records control.
     */
    private long clientId = 0;
    private long recordId = 0;
    private int showBackRecord = 0;

    /**
     * Duration of the edited record in minutes. It is seeded from the stored record, replaced by
     * the duration picker, and turned into the blue segment's length by getRecordLine.
     */
    private int current_record_duration = 0;
    /**
     * Start of the edited record as a fractional local hour, used to place the blue segment.
     */
    private float timeline_hour = 0;
    /**
     * bitmap is the decoded timeline drawable; alterBitmap is a blank bitmap of the same size that
     * canvas draws into. A null alterBitmap makes drawRecordLine allocate a fresh one.
     */
    private Bitmap bitmap = null;
    private Bitmap alterBitmap = null;
    private Canvas canvas = null;

    /**
     * Records fetched for the drawn day; the touch handler ignores releases while this list is
     * empty.
     */
    private List<Record> records;
    private RecordTimeLineAdapter adapter;
    private List<Record> recordOnTimeLines;

    private Button btn_cancel,btn_ok;
    private WheelView hours,mins;
    private ListView list_record;

    private int width;
    /**
     * UTC instant whose local calendar day the timeline shows. It is set on the first draw and
     * afterwards only by the record-date picker.
     */
    private Date dateDrawn;
    private View button_back_records,icon_back_records;
    /**
     * Nine colours indexed by j % 9, so the tenth record on the timeline reuses the first colour.
     */
    private int[] colors = {R.color.color_green,R.color.color_yellow,R.color.color_red,
            R.color.color_red,R.color.color_green,R.color.color_yellow,
            R.color.color_yellow,R.color.color_red,R.color.color_green};

    /**
     * Tells the shared date dialog's OK handler whether it was opened for the record date (true)
     * or for the reminder (false).
     */
    private boolean isSelectDate = false;
    /**
     * 选择时间
     */
    final OnClickListener OnSelectDateClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            isSelectDate = true;
            EditText dateInput = (EditText) v;
            // edit_date is repointed at the tapped field, and the dialog's OK handler writes the
            // picked date into whatever edit_date refers to.
            edit_date = dateInput;
            Date recordDate = new Date();
            String dateChar = dateInput.getText().toString();
            // An empty field or unparsable text leaves recordDate at the current time, so the
            // picker opens on now.
            if (CodeUtils.isNotEmpty(dateChar)) {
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

    /**
     * Same flow as the date picker but for the reminder; clearing isSelectDate stops the OK
     * handler from moving the timeline or deriving a reminder.
     */
    final OnClickListener OnSelectRemindClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            isSelectDate = false;
            EditText dateInput = (EditText) v;
            edit_date = dateInput;
            Date RemindDate = new Date();
            String dateChar = dateInput.getText().toString();
            if (CodeUtils.isNotEmpty(dateChar)) {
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
     * Builds a fresh hour/minute wheel dialog on every open, seeded from current_record_duration;
     * for example, 135 minutes starts the wheels at 2 and 15.
     */
    final OnClickListener OnDurationClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            final Dialog dialog = new Dialog(RecordEditActivity.this,
                    R.style.MyDialog);
            //获取布局
            View view = LayoutInflater.from(RecordEditActivity.this).inflate(R.layout.time_layout, null);
            //获取控件
            hours = (WheelView) view.findViewById(R.id.hour);
            mins = (WheelView) view.findViewById(R.id.mins);
            btn_cancel  = (Button) view.findViewById(R.id.btn_cancel);
            btn_ok = (Button) view.findViewById(R.id.btn_ok);
            // The hour wheel spans 0 to 99, so the largest duration is 99 h 59 min, and both
            // wheels wrap around.
            hours.setViewAdapter(new NumericWheelAdapter(RecordEditActivity.this, 0, 99));
            hours.setCurrentItem(current_record_duration/60);
            hours.setCyclic(true);
            mins.setViewAdapter(new NumericWheelAdapter(RecordEditActivity.this, 0, 59, "%02d"));
            mins.setCurrentItem(current_record_duration%60);
            mins.setCyclic(true);
            btn_cancel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            });
            btn_ok.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    // A zero part is left out of the text: 0 h 45 m shows only the minute part,
                    // and 0 h 0 m empties the field and sets the duration to 0.
                    String hourString =  hours.getCurrentItem() == 0 ? "" : hours.getCurrentItem() + getString(R.string.hous);
                    String minuteString =  mins.getCurrentItem() == 0 ? "" : mins.getCurrentItem() + getString(R.string.mins);
                    edit_time.setText(hourString + minuteString);
                    current_record_duration = hours.getCurrentItem() *60 + mins.getCurrentItem();
                    // Redraws so the blue segment takes the new length.
                    getRecordLine();
                }
            });
            dialog.setContentView(view);
            dialog.show();
        }
    };

    /**
     * 保存记录
     *
     */
    class OnSaveClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            // The description is checked first, then the date. A missing value scrolls to the top
            // and shakes that row, and nothing is saved.
            EditText descriptionInput = getEditText(record_edit_description);
            if (CodeUtils.isEmpty(descriptionInput.getText().toString())) {
                scroll_record_edit.smoothScrollTo(0, 0);
                descriptionInput.setHint(getString(R.string.enter_description));
                descriptionInput.setFocusable(true);
                descriptionInput.setFocusableInTouchMode(true);
                descriptionInput.requestFocus();
                Animation shake = AnimationUtils.loadAnimation(
                        RecordEditActivity.this, R.anim.shake);
                record_edit_description.startAnimation(shake);
            } else {
                EditText dateInput = getEditText(record_edit_date);
                if (CodeUtils.isEmpty(dateInput.getText().toString()) ) {
                    scroll_record_edit.smoothScrollTo(0, 0);
                    Animation shake = AnimationUtils.loadAnimation(
                            RecordEditActivity.this, R.anim.shake);
                    record_edit_date.startAnimation(shake);
                } else {
                    EditText reminderInput = getEditText(record_edit_reminder);
                    getEditText(record_edit_time);

                    // A new record gets this client's sync id. When editing, the stored copy
                    // replaces this object, so its own client id is kept and only the fields below
                    // are overwritten.
                    Record updateRecord = new Record();
                    updateRecord.setClientId(client.getSyncId());
                    if (record.id != null) {// 更新
                        updateRecord = (Record) managerService.getRecordService()
                                .findById( record.id);
                    }
                    updateRecord.setDuration( current_record_duration);
                    updateRecord.setDescription(descriptionInput.getText()
                            .toString());
                    // 日期
                    String dateChar = dateInput.getText().toString();
                    // Stored dates are UTC, converted from the local time the form shows; a parse
                    // failure skips the assignment and leaves the record's existing date.
                    try {
                        updateRecord.date = DateHelper.getUTCByLocal(simpleDateFormat.parse(dateChar));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    String reminderChar = reminderInput.getText().toString();
                    try {
                        // An empty reminder field clears any stored reminder.
                        if(reminderChar.isEmpty()){
                            updateRecord.bellTime = null;
                        }else{
                            updateRecord.bellTime = simpleDateFormat.parse(reminderChar);
                            updateRecord.bellTime = DateHelper.getUTCByLocal(updateRecord.bellTime);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    // 自定议1-10
                    updateRecord.setS1(getEditText(record_edit_custom1)
                            .getText().toString());
                    updateRecord.setS2(getEditText(record_edit_custom2)
                            .getText().toString());
                    updateRecord.setS3(getEditText(record_edit_custom3)
                            .getText().toString());
                    updateRecord.setS4(getEditText(record_edit_custom4)
                            .getText().toString());
                    updateRecord.setS5(getEditText(record_edit_custom5)
                            .getText().toString());
                    updateRecord.setS6(getEditText(record_edit_custom6)
                            .getText().toString());
                    updateRecord.setS7(getEditText(record_edit_custom7)
                            .getText().toString());
                    updateRecord.setS8(getEditText(record_edit_custom8)
                            .getText().toString());
                    updateRecord.setS9(getEditText(record_edit_custom9)
                            .getText().toString());
                    updateRecord.setS10(getEditText(record_edit_custom10)
                            .getText().toString());
                    // The modification time is stamped in UTC, like the other stored dates.
                    updateRecord.setDateUpdate(DateHelper.getUTCByLocal(new Date()));

                    // Whether the record already has an id decides between update and insert.
                    if (updateRecord.id != null) {
                        managerService.getRecordService().update(updateRecord, true);
                    } else {
                        managerService.getRecordService().save(updateRecord, true);
                    }
                    // The detail screen for this record is closed too, and the static refresh
                    // flags tell the customer detail and list screens to reload.
                    if (Application.recordDetailActivity != null) {
                        Application.recordDetailActivity.finish();
                    }
                    CustomerDetailActivity.isReload = true;
                    PastFragment.refresh = true;
                    UpcomingFragment.refresh = true;
                    SearchFragment.refresh = true;
                    RecordEditActivity.this.finish();
                    RecordEditActivity.this.overridePendingTransition(
                            R.anim.slide_self, R.anim.slide_out_right);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reads the extras, then defers init by 50 ms through a handler created here; views,
        // records and dialogs exist only after init runs.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.record_edit);
        managerService = ManagerService.instance(this);
        clientId = getIntent().getLongExtra("clientId", 0);
        showBackRecord = getIntent().getIntExtra("showBackRecord", 0);
        recordId = getIntent().getLongExtra("recordId", 0);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                init();
            }
        }, 50);
    }

    /**
     * 初始化控件
     */
    public void init() {
        // Loads the client and record, measures the screen width used to scale touches, builds the
        // form, draws the first timeline and attaches the tap handler. initView must run before
        // getRecordLine, because drawing reads the form's date field.
        client = managerService.getClientService().findById(clientId);
        record = managerService.getRecordService().findById(recordId);
        dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        width = dm.widthPixels;
        initView();

        getRecordLine();

        img_line.setOnTouchListener(new View.OnTouchListener() {
            float down_x = 0f, down_y = 0f, up_x = 0f, up_y = 0f;
            String begintime, endtime;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // Touch x is rescaled from screen pixels to a 640-wide reference scale so
                        // slot bounds are the same on every screen.
                        down_x = event.getX()*(640f/width);
                        down_y = event.getY();
                        Debug.Log("----down_x-----", down_x + "");
                        break;
                    case MotionEvent.ACTION_UP:
                        if(records.size() == 0){
                            break;
                        }
                        up_x = event.getX()*(640f/width);
                        up_y = event.getY();
                        // Only the band from 40 to 600 is used; it is split into eight 70-wide
                        // slots of three hours each.
                        if(up_x < 40 || up_x > 600){
                            break;
                        }else if(up_x >= 40 && up_x <= 600){
                            // For example, a release at 180 gives ceil(140 / 70) = 2, so the query
                            // covers 03:00:00 to 06:00:00 on the drawn local day, whose date is
                            // the first space-separated token of DateHelper.formatDate.
                            int i = (int) Math.ceil((up_x - 40)/70);
                            begintime = DateHelper.formatDate(DateHelper.getLocalByUTC(dateDrawn)).split(" ")[0] + " " + String.format("%02d:00:00", (i*3 - 3));
                            endtime = DateHelper.formatDate(DateHelper.getLocalByUTC(dateDrawn)).split(" ")[0] + " " + String.format("%02d:00:00", (i*3));
                        }

                        // Only a tap queries, meaning both axes moved less than 15 between down
                        // and up; a drag just ends.
                        if (Math.abs(up_y - down_y) < 15){
                            if (Math.abs(up_x - down_x) < 15) {
                                Debug.Log("----up_x-----", up_x + "");
                                // The record panel is shown by default, and the list replaces it
                                // only when the slot holds records.
                                linear_list.setVisibility(View.GONE);
                                linear_record.setVisibility(View.VISIBLE);
                                recordOnTimeLines = managerService.getRecordService().selectRecordOnTimeLine(begintime, endtime, record.getSyncId());
                                if(recordOnTimeLines.size() > 0) {
                                    linear_list.setVisibility(View.VISIBLE);
                                    linear_record.setVisibility(View.GONE);
                                }
                                adapter = new RecordTimeLineAdapter(RecordEditActivity.this, recordOnTimeLines);
                                list_record.setAdapter(adapter);
                                adapter.notifyDataSetChanged();
                            }
                        }
                        break;
                    default:
                        break;
                }
                return true;
            }
        });

        // Closing the list brings back the record panel.
        txt_close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                linear_list.setVisibility(View.GONE);
                linear_record.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Redraws the whole timeline. It clears the bitmap, settles the day, fetches that day's
     * records and draws each one, then draws the edited record in blue on row 0.
     */
    private void getRecordLine(){
        // Dropping alterBitmap makes the next drawRecordLine allocate a blank bitmap, so segments
        // from the previous draw disappear.
        if(canvas != null){
            alterBitmap = null;
        }
        img_line.setVisibility(View.VISIBLE);
        // The first call fixes the day: an existing record's date, or now for a new record.
        if(dateDrawn == null){
            if(recordId >0 ){
                dateDrawn = record.getDate();
            }else{
                dateDrawn = DateHelper.getUTCByLocal(new Date());
            }
        }

        records = managerService.getRecordService().selectRecordLine(recordId, DateHelper.formatLocalDayStart(dateDrawn), DateHelper.formatLocalDayEnd(dateDrawn));
        // j picks each record's colour (j % 9) and row (j % 3 + 1), so rows 1 to 3 repeat every
        // three records.
        int j = -1;
        for (Record lineRecord : records) {
            ++j;
            int duration = lineRecord.getDuration();
            String dateString24h = simpleDateFormat24h.format(DateHelper.getLocalByUTC(lineRecord.getDate()));
            // simpleDateFormat24h yields three space-separated tokens, and the third is "HH:mm". For
            // example, "14:30" gives 14 + 30 / 60 = 14.5.
            float hour = (float) (Float.valueOf(dateString24h.split(" ")[2].split(":")[0]) + Float.valueOf(dateString24h.split(" ")[2].split(":")[1]) / 60.0);
            int dayOrder = DateHelper.UTCDate2LocalDate(lineRecord.getDate(),"yyyy-MM-dd").compareTo(DateHelper.UTCDate2LocalDate(dateDrawn,"yyyy-MM-dd"));
            // A negative dayOrder means the record began on an earlier day, so only the part
            // falling inside the drawn day is drawn, starting from the left edge.
            if(dayOrder < 0){
                // Hours from the record start to the drawn day, subtracted from the duration
                // to get where the line ends today. For example, a record starting at 22:30 the
                // day before with a 180-minute duration gives time = 1.5 and ends at 3 - 1.5 = 1.5,
                // which is 01:30.
                float time = (float) (DateHelper.UTCDate2LocalDate(dateDrawn,"yyyy-MM-dd").getTime()/1000/3600.0 - DateHelper.UTCDate2LocalDate(lineRecord.getDate(),DateHelper.DATE_FORMAT).getTime()/1000/3600.0);
                drawRecordLine(RecordEditActivity.this, lineRecord, getResources().getColor(colors[j%9]), hour, (duration / 60f - time), (j%3+1));
            }else{
                // Same-day records run from their start hour for duration / 60 hours; an end past
                // 24 is clipped by drawRecordLine.
                drawRecordLine(RecordEditActivity.this, lineRecord, getResources().getColor(colors[j%9]), hour, (hour + duration / 60f), (j%3+1));
            }
        }
        // The edited record uses timeline_hour and current_record_duration, which hold the form's
        // unsaved values rather than the stored ones.
        drawRecordLine(RecordEditActivity.this, record, getResources().getColor(R.color.color_blue), timeline_hour, timeline_hour + current_record_duration / 60f, 0);
    }
    /*
    绘制时间线段
     */
    private void drawRecordLine(Context context, Record selectRecord, int color, float start, float end, int row){

        // The new bitmap takes the timeline drawable's size but none of its pixels, so only the
        // drawn segments appear.
        if(alterBitmap ==null){//首先需要获得一个Bitmap对象  mutable就是可修改的意思
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.img_timeline);
            alterBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
            canvas = new Canvas(alterBitmap);

        }
        Paint paint = new Paint();
        paint.setColor(color);//设置颜色
        paint.setAntiAlias(true);
        paint.setStrokeWidth(DensityUtil.dip2px(context,2.0f));

        Paint dotPaint = new Paint();
        dotPaint.setColor(color);
        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setStrokeWidth(DensityUtil.dip2px(context,5.0f));


        // Hour to x is 36 + 568 / 24 × hour; for example, 12.0 maps to 320 and 24.0 to 604, the
        // right edge.
        float drawStart = (float) (36 + (604-36)/24.0*start);
        float drawEnd = (float) (36 + (604-36)/24.0*end);
        Date current = selectRecord.getDate();
        // For row 0, the edited record, the day comes from the date field, so an unsaved date
        // change counts; a parse failure keeps the record's own date.
        if(row == 0){
            EditText dateInput = getEditText(record_edit_date);
            String dateChar = dateInput.getText().toString();
            try {
                current = DateHelper.getUTCByLocal(simpleDateFormat.parse(dateChar));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // Each row sits row × 10 dp above the bitmap's vertical centre, with row 0 on the centre
        // line.
        int dayOrder = DateHelper.UTCDate2LocalDate(current,"yyyy-MM-dd").compareTo(DateHelper.UTCDate2LocalDate(dateDrawn,"yyyy-MM-dd"));
        // Earlier-day segments start at the left edge with no start dot. An end dot is drawn only
        // when the segment ends before 604, so a segment running past midnight is left open on the
        // right.
        if(dayOrder < 0){
            if(drawEnd >=604){
                canvas.drawLine(DensityUtil.dip2px(context,36), bitmap.getHeight()/2 - DensityUtil.dip2px(context,row*10), DensityUtil.dip2px(context,604), bitmap.getHeight()/2 - DensityUtil.dip2px(context,row*10), paint);
            }else{
                canvas.drawLine(DensityUtil.dip2px(context,36), bitmap.getHeight()/2 - DensityUtil.dip2px(context,row*10), DensityUtil.dip2px(context,drawEnd), bitmap.getHeight()/2 - DensityUtil.dip2px(context,row*10), paint);
                canvas.drawPoint(DensityUtil.dip2px(context,drawEnd), bitmap.getHeight()/2 - DensityUtil.dip2px(context,row*10), dotPaint);
            }
        }else{
            if(drawEnd >=604){
                canvas.drawPoint(DensityUtil.dip2px(context,drawStart), bitmap.getHeight()/2 - DensityUtil.dip2px(context,row*10), dotPaint);
                canvas.drawLine(DensityUtil.dip2px(context,drawStart), bitmap.getHeight()/2 - DensityUtil.dip2px(context,row*10), DensityUtil.dip2px(context,604), bitmap.getHeight()/2 - DensityUtil.dip2px(context,row*10), paint);
            }else{
                canvas.drawPoint(DensityUtil.dip2px(context,drawStart), bitmap.getHeight()/2 - DensityUtil.dip2px(context,row*10), dotPaint);
                canvas.drawLine(DensityUtil.dip2px(context,drawStart), bitmap.getHeight()/2 - DensityUtil.dip2px(context,row*10), DensityUtil.dip2px(context,drawEnd), bitmap.getHeight()/2 - DensityUtil.dip2px(context,row*10), paint);
                canvas.drawPoint(DensityUtil.dip2px(context,drawEnd), bitmap.getHeight()/2 - DensityUtil.dip2px(context,row*10), dotPaint);
            }
        }
        // The image is updated after every segment, so it always shows the latest drawing.
        img_line.setImageBitmap(alterBitmap);
    }

    /**
     * Binds views, fills every input row from record (creating an empty one when none was found),
     * and wires the pickers, the reminder clear button, delete and save.
     */
    private void initView() {
        top_bar_left = (ImageView) findViewById(R.id.top_bar_left);
        top_bar_text = (TextView) findViewById(R.id.top_bar_text);
        top_bar_right = (ImageView) findViewById(R.id.top_bar_right);
        top_bar_text.setText(R.string.new_record);
        img_line = (ImageView) findViewById(R.id.img_line);
        list_record = (ListView) findViewById(R.id.list_record);
        linear_list = (LinearLayout) findViewById(R.id.linear_list);
        linear_record = (LinearLayout) findViewById(R.id.linear_record);
        txt_close = (TextView) findViewById(R.id.txt_close);

        record_edit_client_name = (TextView) findViewById(R.id.record_edit_client_name);
        btn_save = (Button) findViewById(R.id.but_save);
        scroll_record_edit = (ScrollView) findViewById(R.id.scroll_record_edit);
        button_back_records = findViewById(R.id.button_back_records);
        icon_back_records = findViewById(R.id.icon_back_records );
        // 返回
        top_bar_left.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftWindow();
                finish();
                overridePendingTransition(R.anim.slide_self,
                        R.anim.slide_out_right);
            }

        });
        // 删除
        if (recordId > 0) {
            // An existing record switches the title to edit mode and enables the delete action.
            top_bar_text.setText(getString(R.string.edit_record));
            record = managerService.getRecordService().findById(recordId);
            top_bar_right.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deletion is soft: the stored row gets deleteState 1 and a fresh UTC update
                    // time, followed by the same close-and-refresh steps as save.
                    DialogDelete.Delete(RecordEditActivity.this,new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Record dbRecord = managerService.getRecordService().findById(record.getId());
                            dbRecord.setDeleteState(1);
                            dbRecord.setDateUpdate(DateHelper.getUTCByLocal(new Date()));
                            managerService.getRecordService().update(dbRecord, true);
                            if (Application.recordDetailActivity != null) {
                                Application.recordDetailActivity.finish();
                            }
                            CustomerDetailActivity.isReload = true;
                            PastFragment.refresh = true;
                            UpcomingFragment.refresh = true;
                            SearchFragment.refresh = true;
                            RecordEditActivity.this.finish();
                            RecordEditActivity.this.overridePendingTransition(
                                    R.anim.slide_self, R.anim.slide_out_right);
                        }
                    });
                }
            });

        } else {
            top_bar_right.setVisibility(View.INVISIBLE);
        }
        //返回到记录
        if (showBackRecord == 0) {
            // Without showBackRecord the icon is hidden and the button gets no handler; otherwise
            // the button opens this client's detail screen.
            icon_back_records.setVisibility(View.GONE);
        } else {
            button_back_records.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(RecordEditActivity.this,
                            CustomerDetailActivity.class);
                    intent.putExtra("clientId", client.getId());
                    startActivity(intent);
                }
            });
        }
        // A missing record becomes an empty one so that the getters below have an object to read.
        if (record == null) {
            record = new Record();
        }

        record_edit_client_name.setText(client.getName());

        // 详情
        record_edit_description = setClientInput(R.id.record_edit_description,
                getString(R.string.description), record.getDescription(), "1");
        // 日期
        String dateString = null;
        String dateString24h = null;
        // The form shows local time; a record without a date starts at the current time.
        if (record.getDate() != null) {
            Date d = DateHelper.getLocalByUTC(record.getDate());
            dateString = simpleDateFormat.format(d);
            dateString24h = simpleDateFormat24h.format(d);
        } else {
            Date d = Calendar.getInstance().getTime();
            dateString = simpleDateFormat.format(d);
            dateString24h = simpleDateFormat24h.format(d);
        }
        // Same HH:mm-to-fractional-hour conversion as in getRecordLine; it gives the blue
        // segment's start.
        timeline_hour = (float) (Float.valueOf(dateString24h.split(" ")[2].split(":")[0]) + Float.valueOf(dateString24h.split(" ")[2].split(":")[1])/60.0);
        record_edit_date = setClientInput(R.id.record_edit_date,
                getString(R.string.date), dateString, "1");
        // 提醒
        String reminderString = "";
        if (record.getBellTime() != null) {
            reminderString = simpleDateFormat.format(DateHelper.getLocalByUTC(record.getBellTime()));
        }
        record_edit_reminder = setClientInput(R.id.record_edit_reminder,
                getString(R.string.reminder), reminderString, "1");
        //时间段
        String timeString = "";
        // A zero duration leaves the field empty. Otherwise, for example, 90 minutes shows 1 and
        // 30 with their unit labels, joined by a space.
        if(record.getDuration() != 0){
            int hour = record.getDuration()/60;
            int min = record.getDuration()%60;
            String hourString = hour == 0 ? "" : hour + getString(R.string.hous);
            timeString = hourString + " " + (min == 0 ? "" : min + getString(R.string.mins));
            current_record_duration = hour * 60 + min;
        }
        record_edit_time = setClientInput(R.id.record_edit_time,
                getString(R.string.duration), timeString, "1");
        // 自定义
        String[] custom_hint = getResources().getStringArray(
                R.array.custom_hint);
        // The app setting supplies both the custom labels, replacing the default hints, and a
        // display flag per field; a flag of "0" hides an empty custom row.
        Setting setting = managerService.getSetService().getAppSetting();
        custom_hint = setting.getCustom(custom_hint);
        record_edit_custom1 = setClientInput(R.id.record_edit_custom1,
                custom_hint[0], record.getS1(), setting.getS1());
        record_edit_custom2 = setClientInput(R.id.record_edit_custom2,
                custom_hint[1], record.getS2(), setting.getS2());
        record_edit_custom3 = setClientInput(R.id.record_edit_custom3,
                custom_hint[2], record.getS3(), setting.getS3());
        record_edit_custom4 = setClientInput(R.id.record_edit_custom4,
                custom_hint[3], record.getS4(), setting.getS4());
        record_edit_custom5 = setClientInput(R.id.record_edit_custom5,
                custom_hint[4], record.getS5(), setting.getS5());
        record_edit_custom6 = setClientInput(R.id.record_edit_custom6,
                custom_hint[5], record.getS6(), setting.getS6());
        record_edit_custom7 = setClientInput(R.id.record_edit_custom7,
                custom_hint[6], record.getS7(), setting.getS7());
        record_edit_custom8 = setClientInput(R.id.record_edit_custom8,
                custom_hint[7], record.getS8(), setting.getS8());
        record_edit_custom9 = setClientInput(R.id.record_edit_custom9,
                custom_hint[8], record.getS9(), setting.getS9());
        record_edit_custom10 = setClientInput(R.id.record_edit_custom10,
                custom_hint[9], record.getS10(), setting.getS10());
        edit_date = getEditText(record_edit_date);
        edit_reminder = getEditText(record_edit_reminder);
        edit_time = getEditText(record_edit_time);
        // The clear button sits inside the reminder row and is shown only when a reminder exists.
        img_cancel =(ImageView) record_edit_reminder.findViewById(R.id.img_cancel);
        if(!edit_reminder.getText().toString().isEmpty()){
            img_cancel.setVisibility(View.VISIBLE);
        }
        img_cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!edit_reminder.getText().toString().isEmpty()){
                    edit_reminder.setText("");
                    img_cancel.setVisibility(View.GONE);
                }
            }
        });

        edit_date.setOnClickListener(OnSelectDateClickListener);
        edit_reminder.setOnClickListener(OnSelectRemindClickListener);
        edit_time.setOnClickListener(OnDurationClickListener);

        // Focus listeners open the same pickers, so reaching a field by focus instead of a tap
        // still shows its dialog.
        edit_date.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    OnSelectDateClickListener.onClick(view);
                }
            }
        });

        edit_reminder.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    OnSelectRemindClickListener.onClick(view);
                }
            }
        });

        edit_time.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    OnDurationClickListener.onClick(view);
                }
            }
        });
        // One AlertDialog, wrapped by DateDialog, serves both the date and the reminder; its OK
        // handler writes into whichever field edit_date points to.
        selectDateDialog = new AlertDialog.Builder(this)
                .setNegativeButton(getString(R.string.cancel),
                        null)
                .setPositiveButton(getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                // After either pick the reminder row holds text, so its clear
                                // button is shown.
                                img_cancel.setVisibility(View.VISIBLE);
                                edit_date.setText(simpleDateFormat
                                        .format(dateDialog.getSelectDate()));
                                long reminderTime;
                                String reminderString;
                                if(isSelectDate){
                                    isSelectDate = false;
                                    // Picking the record date moves the drawn day and
                                    // timeline_hour to the chosen moment.
                                    timeline_hour = dateDialog.getHour();
                                    dateDrawn = DateHelper.getUTCByLocal(dateDialog.getSelectDate());
                                    // Picking the record date also proposes a reminder
                                    // Cfg.recordRemindTime minutes earlier, or hours earlier when
                                    // the type is not "min"; for example, 15 minutes turns 10:00
                                    // AM into 09:45 AM.
                                    if (Cfg.recordRemindType.equals("min")){
                                        reminderTime = dateDialog.getSelectDate().getTime() - Cfg.recordRemindTime*60*1000;
                                        Date d = new Date(reminderTime);
                                        reminderString = simpleDateFormat.format(d);
                                    }else{
                                        reminderTime = dateDialog.getSelectDate().getTime() - Cfg.recordRemindTime*60*60*1000;
                                        Date d = new Date(reminderTime);
                                        reminderString = simpleDateFormat.format(d);
                                    }
                                }else{
                                    // A reminder pick writes its own date back as the reminder
                                    // text.
                                    reminderTime = dateDialog.getSelectDate().getTime();
                                    Date d = new Date(reminderTime);
                                    reminderString = simpleDateFormat.format(d);
                                }
                                // reminderString is always a formatted date here, so
                                // setClientInput overwrites the reminder field rather than
                                // skipping it.
                                record_edit_reminder = setClientInput(R.id.record_edit_reminder, getString(R.string.reminder), reminderString, "1");
                                // Either pick redraws the timeline for the drawn day.
                                Debug.Log("dateDrawn", dateDrawn.toString());
                                getRecordLine();
                            }
                        }).create();
        dateDialog = new DateDialog(this, selectDateDialog);
        // 保存
        btn_save.setOnClickListener(new OnSaveClickListener());
    }

    private void hideSoftWindow() {
        // Hides the keyboard using the title view's window token before the screen closes.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(top_bar_text.getWindowToken(), 0);
    }

    /**
     * Shows the row with this id, sets its label, and fills its edit_input only with non-empty
     * text. The row is hidden again when display is "0" and the value is empty, and it is returned
     * for later lookups.
     */
    private LinearLayout setClientInput(int id, String name, String value,String display) {
        LinearLayout linearLayout = (LinearLayout) findViewById(id);
        // input/textarea
        linearLayout.setVisibility(View.VISIBLE);
        TextView label = (TextView) linearLayout.findViewById(R.id.text_input_lable);
        label.setText(name);
        EditText editText = (EditText) linearLayout.findViewById(R.id.edit_input);
        if (editText != null) {
            if (CodeUtils.isNotEmpty(value)) {
                editText.setText(value);
            }
        }
        if ("0".equals(display)) {
            if (CodeUtils.isEmpty(value)) {
                linearLayout.setVisibility(View.GONE);
            }
        }

        return linearLayout;

    }

    private EditText getEditText(int id) {
        // Both overloads expect the row to contain a view with the id edit_input.
        LinearLayout input = (LinearLayout) findViewById(id);
        return (EditText) input.findViewById(R.id.edit_input);
    }

    private EditText getEditText(LinearLayout linearLayout) {
        return (EditText) linearLayout.findViewById(R.id.edit_input);
    }

}
