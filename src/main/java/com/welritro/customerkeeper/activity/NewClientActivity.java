/*
 * Lets the user create a new customer record, or edit one picked by the clientId intent extra.
 * onCreate loads the layout and wires the back button, then posts initView to run 50 ms later.
 * initView loads or creates the Client, fills every labelled input row through initPageData, and
 * wires save, merge and delete. Each input row is an included LinearLayout, and its edit_input
 * child is reached through setClientInput and getEditText. Gender and category choices go straight
 * into the shared client as they are made, while the text fields are copied into it only on save;
 * save and delete both raise static refresh flags on other screens before finishing.
 */
package com.welritro.customerkeeper.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welritro.customerkeeper.Application;
import com.welritro.customerkeeper.DateHelper;
import com.welritro.customerkeeper.R;
import com.welritro.customerkeeper.activity.main.PastFragment;
import com.welritro.customerkeeper.activity.main.SearchFragment;
import com.welritro.customerkeeper.activity.main.UpcomingFragment;
import com.welritro.customerkeeper.enter.Category;
import com.welritro.customerkeeper.enter.Client;
import com.welritro.customerkeeper.service.ManagerService;
import com.welritro.ui.DialogDelete;
import com.bj.utls.CodeUtils;
import com.squareup.timessquare.alert.DateDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Describe:新建客户
 */
@SuppressLint("SimpleDateFormat")
public class NewClientActivity extends BaseActivity {
    private ImageView top_bar_left,top_bar_right;
    private TextView top_bar_text;
    private ManagerService managerService; //数据库服务
    /**
     * Included input rows, kept so save can read their edit_input children through
     * getEditText(LinearLayout); they are set in initPageData and stay null until it runs.
     */
    private LinearLayout include_firstname, include_lastname, include_home, include_mobile, include_company, include_work,
            include_address, include_email, include_fax;
    private View but_save, but_merge;
    private EditText firstname; //名字
    private ScrollView scroll_category; //分类视图
    private long clientId; //客户id
    Client client; //客户实体
    private EditText category_edit_input; //分类输入框

    /**
     * One pattern both shows the birthday and parses it back, so a date shown as 1990-05-03 turns
     * back into the same Date; text in any other form fails to parse and is ignored where it is
     * read.
     */
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

    private EditText birthday_input =null; //生日输入框
    private DateDialog dateDialog; //生日选择dialog

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_client);
        top_bar_left = (ImageView)findViewById(R.id.top_bar_left);
        top_bar_text = (TextView)findViewById(R.id.top_bar_text);
        top_bar_right = (ImageView)findViewById(R.id.top_bar_right);

        top_bar_text.setText(R.string.new_client);
        but_save = findViewById(R.id.t_but_save);
        but_merge = findViewById(R.id.t_but_merge);
        scroll_category = (ScrollView) findViewById(R.id.scroll_category);
        managerService = ManagerService.instance(this);

        //返回按钮
        top_bar_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is closed before finishing so it does not stay up over the screen
                // underneath.
                hideSoftWindow();
                finish();
                overridePendingTransition(R.anim.slide_self, R.anim.slide_out_right);
            }
        });

        // initView runs on the main looper about 50 ms after onCreate returns, so until then the
        // save, merge and delete buttons have no listeners and the input fields are unset.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // 延迟后初始化界面
                initView();
            }
        }, 50); // 延迟时间，以毫秒为单位
    }

    //
    public void initView() {
        // A missing extra reads as 0, so any id of 0 or below takes the new-client branch.
        clientId = this.getIntent().getLongExtra("clientId", 0l);
        if (clientId > 0) {//编辑用户
            top_bar_text.setText(getString(R.string.edit_client));
            but_merge.setVisibility(View.VISIBLE);
            // The loaded client is the same object the form edits and that save later passes to
            // update.
            client = managerService.getClientService().findById(clientId);
            // Merge passes the current id and name to MergeActivity as extras and leaves this
            // screen open underneath.
            but_merge.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(NewClientActivity.this, MergeActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putLong("clientId", client.id);
                    bundle.putString("clientName", client.getName());
                    intent.putExtras(bundle);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_down, R.anim.slide_self);
                }
            });
            //删除按钮
            top_bar_right.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogDelete.Delete(NewClientActivity.this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The record is read again from the service instead of using the
                            // form's client, so edits not yet saved play no part in the delete;
                            // the record gets deleteState 1 and a new update time before it goes
                            // to delete.
                            Client dbClient = managerService.getClientService().findById(client.id);
                            dbClient.setDeleteState(1);
                            dbClient.setDateUpdate(DateHelper.getUTCByLocal(new Date()));
                            managerService.getClientService().delete(dbClient, true);
                            // An open record detail screen, held in a static field on Application,
                            // is closed as well.
                            if (Application.recordDetailActivity != null) {
                                Application.recordDetailActivity.finish();
                            }
                            MainActivity.isReload = true;  //主要用于刷新界面
                            CustomerDetailActivity.isReloadClient = true;
                            CategoryDetailActivity.refresh = true;
                            AddMemberToCategoryActivity.refresh = true;
                            SearchFragment.refresh = true;
                            UpcomingFragment.refresh = true;
                            PastFragment.refresh = true;
                            finish();
                            overridePendingTransition(R.anim.slide_self, R.anim.slide_out_right);
                        }
                    });
                }
            });
        }else {
            // A fresh Client carries no id, which is what later sends save down the insert branch;
            // the delete icon is made INVISIBLE, so it still takes its space in the bar.
            client = new Client();
            top_bar_right.setVisibility(View.INVISIBLE);
        }
        //初始化数据
        initPageData();

        //选择日期弹出框
        AlertDialog selectDateDialog = new AlertDialog.Builder(this)
                .setNegativeButton(getString(R.string.cancel), null).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    // OK copies the date picked in dateDialog into the birthday field as
                    // yyyy-MM-dd; Cancel leaves the field as it was.
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        birthday_input.setText(simpleDateFormat.format(dateDialog.getSelectDate()));
                    }
                })
                .create();
        // The birthday click and focus listeners set in initPageData call dateDialog, and they can
        // only fire after this assignment because both run on the same thread.
        dateDialog = new DateDialog(this, selectDateDialog ,false);
        //保存编辑
        but_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty first name blocks the save: the form scrolls to the top, the field gets
                // a hint and focus, and its row shakes; nothing is written and the screen stays
                // open.
                if(CodeUtils.isEmpty(firstname.getText().toString())){ //没有输入名字
                    scroll_category.smoothScrollTo(0, 0);
                    firstname.setHint(getString(R.string.enter_firstname));
                    firstname.setFocusable(true);
                    firstname.setFocusableInTouchMode(true);
                    firstname.requestFocus();
                    Animation shake= AnimationUtils.loadAnimation(NewClientActivity.this, R.anim.shake);//加载动画资源文件
                    include_firstname.startAnimation(shake);
                }else{ //保存内容
                    // Text fields are copied from the form only here; gender and category were
                    // already set on client by their own listeners.
                    client.setFirstName(firstname.getText().toString());
                    client.setLastName(getEditText(include_lastname).getText().toString());
                    client.setEmail(getEditText(include_email).getText().toString());
                    client.setMobile(getEditText(include_mobile).getText().toString());
                    client.setWork(getEditText(include_work).getText().toString());
                    client.setFax(getEditText(include_fax).getText().toString());
                    client.setHome(getEditText(include_home).getText().toString());
                    client.setCompany(getEditText(include_company).getText().toString());
                    client.setAddress(getEditText(include_address).getText().toString());
                    client.setDateUpdate(DateHelper.getUTCByLocal(new Date()));
                    String birthdayChar = birthday_input.getText().toString();
                    // An empty birthday field leaves client.birthday as it was, and text that
                    // fails to parse is logged and likewise leaves it unchanged.
                    if(CodeUtils.isNotEmpty(birthdayChar)) {
                        try {
                            Date newBirthday = simpleDateFormat.parse(birthdayChar);
                            client.birthday = newBirthday;
                        }catch (ParseException e){
                            // 处理解析异常
                            e.printStackTrace();
                        }
                    }

                    // A Client created in initView reaches save here, and one loaded by id reaches
                    // update.
                    if (CodeUtils.isEmpty(client.getId())) {//id为空 说明是新建用户
                        managerService.getClientService().save(client, true);
                    } else {
                        managerService.getClientService().update(client, true);
                    }

                    MainActivity.isReload = true;  //主要用于刷新界面
                    CustomerDetailActivity.isReloadClient = true;
                    PastFragment.refresh = true;
                    UpcomingFragment.refresh = true;
                    SearchFragment.refresh = true;
                    CategoryDetailActivity.refresh = true;
                    AddMemberToCategoryActivity.refresh = true;
                    finish();
                    overridePendingTransition(R.anim.slide_self, R.anim.slide_out_right);
                }
            }
        });
    }

    //初始化内容输入框
    public void initPageData() {
        //名字
        include_firstname = setClientInput(R.id.include_firstname, getString(R.string.firstname), client.getFirstName());
        // firstname keeps a direct reference to this row's input because save both reads it and
        // moves focus to it.
        firstname = getEditText(R.id.include_firstname);
        //姓
        include_lastname = setClientInput(R.id.include_lastname, getString(R.string.lastname), client.getLastName());

        //性别选择
        LinearLayout genderLinearLayout = setClientInput(R.id.include_gender, getString(R.string.gender), null);
        // The gender row has no edit_input, so setClientInput only sets its label; the radio
        // buttons are looked up inside the row.
        RadioGroup radioGroup = (RadioGroup) genderLinearLayout.findViewById(R.id.radiogroup);
        final RadioButton rb_male = (RadioButton) genderLinearLayout.findViewById(R.id.rb_male);
        final RadioButton rb_female = (RadioButton) genderLinearLayout.findViewById(R.id.rb_female);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Whichever button ends up checked writes male or female into client at once; any
                // checked id other than rb_male counts as female.
                if (radioGroup.getCheckedRadioButtonId() == R.id.rb_male) {
                    rb_male.setChecked(true);
                    client.setGender("male"); //设置性别
                }else{
                    rb_female.setChecked(true);
                    client.setGender("female");
                }
            }
        });
        // Any gender other than female, including null for a new client, shows as male; checking a
        // button here fires the group listener above, so client.gender is written to match.
        if ("female".equals(client.gender)){
            rb_female.setChecked(true);
        }else{
            rb_male.setChecked(true);
        }

        //生日选择
        setClientInput(R.id.include_birthday, getString(R.string.birthday), null);
        birthday_input = getEditText(R.id.include_birthday);
        // Only a stored birthday fills the field; a null birthday leaves it blank.
        if(client.birthday != null){
            birthday_input.setText(simpleDateFormat.format(client.birthday));
        }
        //点击输入框弹出日期选择弹出框
        birthday_input.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on the date already in the field when that text parses;
                // otherwise it opens on whatever date dateDialog already holds.
                String birthdayChar = birthday_input.getText().toString();
                if(CodeUtils.isNotEmpty(birthdayChar)) {
                    try {
                        Date newBirthday = simpleDateFormat.parse(birthdayChar);
                        dateDialog.setThisDate(newBirthday);
                    }catch (ParseException e){
                        // 处理解析异常
                        e.printStackTrace();
                    }
                }
                dateDialog.show();
            }
        });
        //点击获得焦点时弹出日期选择弹出框
        birthday_input.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus opens the picker as well, so reaching the field without a tap also shows
                // it; losing focus does nothing.
                if (hasFocus){
                    String birthdayChar = birthday_input.getText().toString();
                    if(CodeUtils.isNotEmpty(birthdayChar)) {
                        try {
                            Date newBirthday = simpleDateFormat.parse(birthdayChar);
                            dateDialog.setThisDate(newBirthday);
                        }catch (ParseException e){
                            // 处理解析异常
                            e.printStackTrace();
                        }
                    }
                    dateDialog.show();
                }
            }
        });


        //分类选择
        String categoryName = "";
        // The category name is looked up by the stored sync id; with no id, or when no category is
        // found, the field stays empty.
        if(CodeUtils.isNotEmpty(client.getCategoryId())) {
            Category category = managerService.getCategoryService().findAllBySyncId(client.getCategoryId());
            if (category == null) {
                categoryName = "";
            } else {
                categoryName = category.getName();
            }
        }
        setClientInput(R.id.include_category, getString(R.string.category), categoryName);
        category_edit_input = getEditText(R.id.include_category);

        //点击输入框弹出选择框
        category_edit_input.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSelectCategory();
            }
        });
        //点击获得焦点时弹出分类选择框
        category_edit_input.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus){
                    showSelectCategory();
                }
            }
        });

        //电子邮箱
        include_email = setClientInput(R.id.include_email, getString(R.string.email), client.getEmail());
        //手机号码
        include_mobile = setClientInput(R.id.include_mobile, getString(R.string.mobile), client.getMobile());
        //工作
        include_work = setClientInput(R.id.include_work, getString(R.string.work), client.getWork());
        //传真
        include_fax = setClientInput(R.id.include_fax, getString(R.string.fax), client.getFax());
        //家庭
        include_home = setClientInput(R.id.include_home, getString(R.string.home), client.getHome());
        //公司
        include_company = setClientInput(R.id.include_company, getString(R.string.company), client.getCompany());
        //地址
        include_address = setClientInput(R.id.include_address, getString(R.string.address), client.getAddress());

    }

    //弹出选择框
    public void showSelectCategory(){
        // The category list is fetched again each time the chooser opens.
        final List<Category> categories = managerService.getCategoryService().findAllByNoDelete();
        final List<String> data = new ArrayList<>();
        // data is shifted by one against categories because entry 0 is the empty choice; with
        // categories A and B and client.categoryId equal to B's sync id, data is empty, A, B and
        // selectIndex is 2.
        int selectIndex = 0;
        data.add(getString(R.string.empty)); //第一项为空
        if(CodeUtils.isNotEmpty(categories)){
            for(int i =0; i<categories.size(); i++){
                Category category = categories.get(i);
                data.add(category.getName());
                if(category.getSyncId().equals(client.categoryId)){
                    selectIndex = i+1;
                }
            }
        }

        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.please_select))
                .setSingleChoiceItems(data.toArray(new String[data.size()]), selectIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is a position in data: 0 clears both the field and
                        // client.categoryId, and any other value maps back to categories at
                        // which-1, so picking 2 stores B's sync id.
                        if(which == 0){
                            category_edit_input.setText(null);
                            client.categoryId = null;
                        } else{
                            category_edit_input.setText(data.get(which));
                            client.categoryId = categories.get(which-1).getSyncId();
                        }
                        dialog.dismiss();
                    }
                })
                .create();
        alertDialog.show();
    }

    //设置输入框
    private LinearLayout setClientInput(int id, String name, String value) {
        // Shows the row, sets its label and fills its input, then returns the row so callers can
        // keep it for reading on save.
        LinearLayout diyInclude = (LinearLayout) findViewById(id);
        diyInclude.setVisibility(View.VISIBLE);
        ((TextView) diyInclude.findViewById(R.id.text_input_lable)).setText(name);
        EditText editText = (EditText) diyInclude.findViewById(R.id.edit_input);
        // Rows without an edit_input child, such as gender, skip the text, and a null or empty
        // value leaves the input as laid out.
        if (editText != null && CodeUtils.isNotEmpty(value)){
            editText.setText(value);
        }
        return diyInclude;
    }

    /**
     * Looks the row up again by id, for rows whose LinearLayout is not kept in a field.
     */
    private EditText getEditText(int id){
        return (EditText) ((LinearLayout) findViewById(id)).findViewById(R.id.edit_input);
    }

    private EditText getEditText(LinearLayout linearLayout){
        return (EditText) linearLayout.findViewById(R.id.edit_input);
    }

    //隐藏输入法
    private void hideSoftWindow() {
        // The title view's window token is used because it belongs to the same window as the
        // inputs that raised the keyboard.
        InputMethodManager imm = (InputMethodManager) this
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(top_bar_text.getWindowToken(),
                0);
    }
}
