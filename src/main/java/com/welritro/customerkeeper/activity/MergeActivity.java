/*
 * Merges a second customer into the one passed in through the intent extras. The user filters the
 * customer list with the search box, taps a row to choose the second customer, and confirms with
 * the merge button. On confirmation, each record of the second customer is moved to the first by
 * sync id, and the first customer's blank contact fields are filled from the second. The second
 * customer is then marked deleted, both fragments' refresh flags are set and a sync starts.
 * refreshClientList owns the list cursor: it builds the adapter on the first call, later swaps or
 * requeries the cursor, and onDestroy closes it.
 */
package com.welritro.customerkeeper.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welritro.customerkeeper.Application;
import com.welritro.customerkeeper.DateHelper;
import com.welritro.customerkeeper.R;
import com.welritro.customerkeeper.activity.main.PastFragment;
import com.welritro.customerkeeper.activity.main.UpcomingFragment;
import com.welritro.customerkeeper.adapter.MergeAdapter;
import com.welritro.customerkeeper.enter.Client;
import com.welritro.customerkeeper.enter.Record;
import com.welritro.customerkeeper.service.ManagerService;

import java.util.Date;
import java.util.List;

public class MergeActivity extends BaseActivity {

    private ManagerService managerService;
    private TextView txt_name1, txt_name2;
    private View top_bar;
    private TextView top_bar_text;
    private ImageView top_bar_right;
    private EditText edit_search;
    private ImageButton img_cancel;
    private ImageButton img_search;
    private ImageView img_merge;
    private ListView list_merge;
    private String name;
    private String keyword = "";
    /**
     * client_id1 comes from the intent. client_id2 stays null until a row is tapped and then holds
     * the most recently tapped row's id.
     */
    private Long client_id1 = null;
    private Long client_id2 = null;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_merge);
        managerService = ManagerService.instance(this);
        Bundle bundle = this.getIntent().getExtras();
        // Requires the intent to carry extras, since getExtras is used without a null check. A
        // missing clientId key gives 0 through Bundle.getLong.
        client_id1 = bundle.getLong("clientId");
        name = bundle.getString("clientName");
        initView();

        Handler h = new Handler();
        // First list load, 50 ms after creation. Because no adapter exists yet, this call creates
        // it, whatever the flag says.
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshClientList(false);
            }
        }, 50);
    }

    private void initView() {
        top_bar = findViewById(R.id.top_bar);
        top_bar_right = (ImageView) top_bar.findViewById(R.id.top_bar_right);
        top_bar_text = (TextView) top_bar.findViewById(R.id.top_bar_text);
        top_bar_text.setText(R.string.merge);
        top_bar_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.slide_self, R.anim.slide_out_down);
            }
        });
        edit_search = (EditText) findViewById(R.id.edit_search);
        img_cancel = (ImageButton) findViewById(R.id.img_cancel);
        img_search = (ImageButton) findViewById(R.id.img_search);
        list_merge = (ListView) findViewById(R.id.list_merge);
        txt_name1 = (TextView) findViewById(R.id.txt_name1);
        txt_name2 = (TextView) findViewById(R.id.txt_name2);
        img_merge = (ImageView) findViewById(R.id.img_merge);
        txt_name1.setText(name);

        edit_search.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every text change re-runs the query, including the setText("") done by the
                // cancel button. That button then calls refreshClientList again, so a cancel
                // queries twice.
                String key = edit_search.getText().toString();
                if (key.isEmpty()) {
                    img_cancel.setVisibility(View.GONE);
                } else {
                    img_cancel.setVisibility(View.VISIBLE);
                }
                refreshClientList(true);
            }

        });

        edit_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String kw = v.getText().toString();
                    // keyword changes only here and in the cancel button, not while typing. The
                    // search key therefore re-queries only when the text differs from the last
                    // searched or cleared value.
                    if (!kw.equals(keyword)) {
                        refreshClientList(true);
                        keyword = kw;
                    }
                    hideSoftWindow();
                }

                // Returning false leaves the editor action to the default handling as well.
                return false;
            }
        });

        img_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edit_search.setText("");
                img_cancel.setVisibility(View.GONE);
                keyword = "";
                hideSoftWindow();
                refreshClientList(true);
            }
        });

        list_merge.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideSoftWindow();
                // Returning false lets the list still handle the touch for scrolling and item
                // clicks.
                return false;
            }
        });

        list_merge.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // The adapter item is cast to a Cursor positioned on the tapped row, and its _id,
                // FirstName and LastName columns are read from it.
                Cursor cursor = (Cursor) parent.getItemAtPosition(position);
                client_id2 = cursor.getLong(cursor.getColumnIndex("_id"));
                Client client = new Client();
                client.setId(cursor.getLong(cursor.getColumnIndex("_id")));
                client.setFirstName(cursor.getString(cursor.getColumnIndex("FirstName")));
                client.setLastName(cursor.getString(cursor.getColumnIndex("LastName")));
                // Ids are compared as strings, so picking the same customer as client_id1 (e.g. 42
                // and 42) blanks txt_name2. client_id2 keeps that id, and the merge button then
                // refuses because the name is empty.
                if (client_id1.toString().equals(client_id2.toString())) {
                    txt_name2.setText("");
                } else {
                    txt_name2.setText(client.getName());
                }

            }

        });

        img_merge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both a chosen id and a non-empty second name are required. A self-selection or
                // no selection leads to the please_choose_a_customer toast instead of the dialog.
                if (client_id2 != null && !txt_name2.getText().toString().isEmpty()) {
                    AlertDialog alertDialog = new AlertDialog.Builder(MergeActivity.this)
                            .setMessage(getString(R.string.is_merge))
                            .setTitle(getString(R.string.app_name))
                            .setNegativeButton(getString(R.string.cancel), null)
                            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Client client1 = managerService.getClientService().findById(client_id1);
                                    Client client2 = managerService.getClientService().findById(client_id2);
                                    // Records are matched by the client's sync id, not the local
                                    // _id. Each one is relinked to client1's sync id and saved one
                                    // at a time.
                                    List<Record> records = managerService.getRecordService().findAllRecordByClientId(client2.getSyncId());
                                    for (Record record : records) {
                                        record.setClientId(client1.getSyncId());
                                        managerService.getRecordService().update(record);
                                    }
                                    // client1's existing values always win. Birthday is copied
                                    // only when null, and each string field is copied when it is
                                    // null or empty.
                                    if (client1.birthday == null) {
                                        client1.setBirthday(client2.getBirthday());
                                    }
                                    if (client1.email == null || client1.email.isEmpty()) {
                                        client1.setEmail(client2.getEmail());
                                    }
                                    if (client1.mobile == null || client1.mobile.isEmpty()) {
                                        client1.setMobile(client2.getMobile());
                                    }
                                    if (client1.home == null || client1.home.isEmpty()) {
                                        client1.setHome(client2.getHome());
                                    }
                                    if (client1.work == null || client1.work.isEmpty()) {
                                        client1.setWork(client2.getWork());
                                    }
                                    if (client1.fax == null || client1.fax.isEmpty()) {
                                        client1.setFax(client2.getFax());
                                    }
                                    if (client1.company == null || client1.company.isEmpty()) {
                                        client1.setCompany(client2.getCompany());
                                    }
                                    if (client1.address == null || client1.address.isEmpty()) {
                                        client1.setAddress(client2.getAddress());
                                    }

                                    // client2 is marked with delete state 1 and a UTC update time
                                    // before being passed to delete with true. client1 also gets a
                                    // fresh UTC update time before it is saved.
                                    client2.setDeleteState(1);
                                    client2.setDateUpdate(DateHelper.getUTCByLocal(new Date()));
                                    managerService.getClientService().delete(client2, true);
                                    client1.setDateUpdate(DateHelper.getUTCByLocal(new Date()));
                                    managerService.getClientService().update(client1);
                                    // Static flags that ask the upcoming and past lists to reload,
                                    // since records have moved between customers.
                                    UpcomingFragment.refresh = true;
                                    PastFragment.refresh = true;
                                    Application.startSynchronize(true);

                                    Toast.makeText(MergeActivity.this, getString(R.string.merge_success), Toast.LENGTH_LONG).show();
                                    finish();
                                    overridePendingTransition(R.anim.slide_self, R.anim.slide_out_down);
                                }
                            })
                            .create();
                    alertDialog.show();
                } else {
                    Toast.makeText(MergeActivity.this, getString(R.string.please_choose_a_customer), Toast.LENGTH_LONG).show();
                }

            }
        });
    }

    private void hideSoftWindow() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the search box's window token, so the keyboard is hidden no matter which view
        // triggered the call.
        imm.hideSoftInputFromWindow(edit_search.getWindowToken(), 0);
    }

    /**
     * With isFreshCursor true, a new cursor is queried for the current search text and installed
     * with changeCursor, which closes the old one. With false, the existing cursor is requeried.
     * The first call always builds the adapter and marks client_id1 as the selected client.
     */
    public void refreshClientList(boolean isFreshCursor) {
        MergeAdapter mergeAdapter = (MergeAdapter) list_merge.getAdapter();
        if (mergeAdapter == null) {
            mergeAdapter = new MergeAdapter(this,
                    managerService.getClientService().findCursorByKey(edit_search.getText().toString()));
            mergeAdapter.selectedClientId = client_id1;
            list_merge.setAdapter(mergeAdapter);
            list_merge.setItemsCanFocus(false);
        } else {
            if (isFreshCursor)
                mergeAdapter.changeCursor(managerService.getClientService().
                        findCursorByKey(edit_search.getText().toString()));
            else
                mergeAdapter.getCursor().requery();
            mergeAdapter.notifyDataSetChanged();

        }


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The adapter is still null if the screen closes before the delayed first load, so the
        // cursor is closed only when one exists.
        if (list_merge.getAdapter() != null) {
            ((MergeAdapter) list_merge.getAdapter()).getCursor().close();
        }
    }
}
