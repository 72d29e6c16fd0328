/*
 * Lets the user pick clients returned by the client service's not-in-category query and assign
 * them to one category. onCreate reads the category's "SyncId" extra, wires the views, then posts
 * the first load 50 ms later. Each search edit, search-key action or clear rebuilds the shared
 * list of row maps from a database cursor, and row taps set each map's "isCheck" flag. The OK
 * button walks that list and sets each checked client's category to this one. If any client
 * changed, it flags CategoryDetailActivity for reload and starts a sync before closing.
 */
package com.welritro.customerkeeper.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welritro.customerkeeper.Application;
import com.welritro.customerkeeper.Cfg;
import com.welritro.customerkeeper.DateHelper;
import com.welritro.customerkeeper.R;
import com.welritro.customerkeeper.adapter.MembersAdapter;
import com.welritro.customerkeeper.enter.Client;
import com.welritro.customerkeeper.service.ManagerService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddMemberToCategoryActivity extends BaseActivity {
    private ListView list_add_members;
    private ImageView top_bar_left;
    private TextView txt_cancel;
    private TextView txt_ok;
    private EditText edit_search;
    private ImageButton img_cancel;

    /**
     * Rows built by refreshClientList, each with keys "id" (Long), "name", "company" and "isCheck"
     * (Boolean). The same list object is cleared and refilled, never replaced.
     */
    private List<HashMap<String, Object>> list = new ArrayList<>();
    private MembersAdapter adapter;
    private ManagerService managerService;
    private AlertDialog dialog;
    /**
     * SyncId of the target category. It filters the query and is written onto each checked client.
     */
    private String categoryId = "";
    /**
     * Static flag read in onRestart: when true, the list is reloaded and the flag reset to false.
     */
    public static boolean refresh = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_member);
        managerService = ManagerService.instance(this);
        // The intent must carry extras, or getExtras() returns null and this line throws.
        categoryId = this.getIntent().getExtras().getString("SyncId");
        initView();

        // The first load runs from a main-thread Handler 50 ms after onCreate returns, not inside
        // onCreate.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                refreshClientList();
            }
        }, 50L);
    }

    /**
     * 初始化View
     */
    private void initView() {
        list_add_members = (ListView) findViewById(R.id.list_add_members);
        top_bar_left = (ImageView) findViewById(R.id.top_bar_left);
        txt_cancel = (TextView) findViewById(R.id.txt_cancel);
        txt_ok = (TextView) findViewById(R.id.txt_ok);
        edit_search = (EditText) findViewById(R.id.edit_search);
        img_cancel = (ImageButton) findViewById(R.id.img_cancel);

        top_bar_left.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                hideSoftWindow();
                finish();
                overridePendingTransition(R.anim.slide_self, R.anim.slide_out_right);
            }
        });

        edit_search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            // Every edit toggles the clear button and requeries, so each typed character runs a
            // full query. The setText("") in the clear handler also fires this watcher.
            public void afterTextChanged(Editable editable) {
                String str = edit_search.getText().toString();
                if (str.isEmpty()) {
                    img_cancel.setVisibility(View.GONE);
                } else {
                    img_cancel.setVisibility(View.VISIBLE);
                }
                refreshClientList();
            }
        });

        edit_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    refreshClientList();
                    hideSoftWindow();
                }
                // Returning false leaves the editor's default action handling in place.
                return false;
            }
        });

        img_cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                edit_search.setText("");
                img_cancel.setVisibility(View.GONE);
                hideSoftWindow();
                refreshClientList();
            }
        });

        txt_cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
                overridePendingTransition(R.anim.slide_self, R.anim.slide_out_right);
            }
        });

        txt_ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The dialog is never dismissed in this handler. finish() ends the screen and
                // onDestroy cancels it.
                dialog = new AlertDialog.Builder(AddMemberToCategoryActivity.this).setTitle(getString(R.string.app_name))
                        .setMessage(getString(R.string.processing)).setCancelable(false).setPositiveButton("", null).create();
                dialog.show();
                int count = 0;
                // An exception stops processing of later rows. Rows already updated stay updated
                // and are included in count.
                try {
                    for (int i = 0; i < list.size(); i++) {
                        Map<String, Object> map = list.get(i);
                        Long id = (Long) map.get("id");
                        // Unboxing is safe here, since refreshClientList stores false for every
                        // new row.
                        boolean isCheck = (Boolean) map.get("isCheck");
                        if (isCheck) {
                            Client client = managerService.getClientService().findById(id);
                            client.setCategoryId(categoryId);
                            client.setDateUpdate(DateHelper.getUTCByLocal(new Date()));
                            managerService.getClientService().update(client);
                            count++;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // With zero checked rows, nothing is flagged or synced and the screen just closes.
                if (count > 0) {
                    CategoryDetailActivity.refresh = true;
                    Application.startSynchronize(false);
                }
                finish();
                overridePendingTransition(R.anim.slide_self, R.anim.slide_out_right);
            }
        });

        list_add_members.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // The row's checkbox is toggled directly and the map flag is set to match. The OK
                // handler reads only the map flag.
                CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox);
                checkBox.toggle();
                if (checkBox.isChecked()) {
                    list.get(position).put("isCheck", true);
                } else {
                    list.get(position).put("isCheck", false);
                }
            }
        });

        list_add_members.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false hides the keyboard without consuming the touch, so scrolling and
                // item clicks still work.
                hideSoftWindow();
                return false;
            }
        });
    }

    private void hideSoftWindow() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(edit_search.getWindowToken(), 0);
    }

    /**
     * 加载数据库数据
     */
    private void refreshClientList() {
        // Clearing rather than reassigning keeps the list the adapter was given valid.
        if (list.size() > 0) {
            list.clear();
        }
        Cursor cursor = managerService.getClientService().findCursorByNotCategoryId(categoryId, edit_search
                .getText().toString());
        // The count check guards the do-while, which would otherwise read a row from an empty
        // cursor.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                Long id = cursor.getLong(cursor.getColumnIndex("_id"));
                String firstName = cursor.getString(cursor.getColumnIndex("FIRST_NAME"));
                String lastName = cursor.getString(cursor.getColumnIndex("LAST_NAME"));
                String company = cursor.getString(cursor.getColumnIndex("COMPANY"));
                String name = getName(firstName, lastName);

                HashMap<String, Object> data = new HashMap<>();
                data.put("id", id);
                data.put("name", name);
                data.put("company", company);
                // Every reload builds new maps with isCheck false, so checks made before a search
                // change are lost.
                data.put("isCheck", false);

                list.add(data);
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        // The adapter is created on the first load only. Later loads reuse it and notify it of the
        // changed data.
        if (adapter == null) {
            adapter = new MembersAdapter(this, list, categoryId);
            list_add_members.setAdapter(adapter);
            list_add_members.setItemsCanFocus(false);
        } else {
            adapter.setList(list);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Null name parts become "" and are joined with no separator, ordered by Cfg.display. For
     * example, first "Ann" and last "Lee" give "AnnLee" under "FirstLast", otherwise "LeeAnn".
     */
    public String getName(String firstName, String lastName) {
        firstName = firstName == null ? "" : firstName;
        lastName = lastName == null ? "" : lastName;
        return Cfg.display.equals("FirstLast") ? firstName + lastName : lastName + firstName;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (refresh) {
            // Skipped while the delayed first load has not yet created the adapter, but the flag
            // is still cleared. After reloading, the list scrolls to MembersAdapter's static
            // position.
            if (adapter != null) {
                refreshClientList();
                list_add_members.setSelection(MembersAdapter.position);
            }
            refresh = false;
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels the processing dialog if OK created one. Any exception is swallowed so
        // super.onDestroy still runs.
        try {
            if (dialog != null) {
                dialog.cancel();
            }
        } catch (Exception e) {

        }
        super.onDestroy();
    }
}
