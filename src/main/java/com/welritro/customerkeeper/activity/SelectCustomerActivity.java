/*
 * Shows a searchable list of clients and hands the one picked back to RecordCopyActivity through
 * its static select_ClientName and select_ClientSyncId fields before closing. View setup runs from
 * a delayed Handler callback, so the views, listeners and adapter exist only after initView. Every
 * search edit, search-key press or clear calls refreshClientList. That method builds the
 * MergeAdapter on its first call and afterwards either swaps in a cursor for the current text or
 * requeries the existing one.
 */
package com.welritro.customerkeeper.activity;

import android.content.Context;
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

import com.welritro.customerkeeper.R;
import com.welritro.customerkeeper.adapter.MergeAdapter;
import com.welritro.customerkeeper.enter.Client;
import com.welritro.customerkeeper.service.ManagerService;

/**
 * 选择客户
 */
public class SelectCustomerActivity extends BaseActivity {

    private EditText edit_search;
    private View top_bar;
    private ImageView top_bar_right;
    private TextView top_bar_text;
    /**
     * Set in onCreate before initView is scheduled, so the item click handler and
     * refreshClientList can rely on it.
     */
    private ManagerService managerService;
    private ImageButton img_cancel;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_customer);
        this.managerService = ManagerService.instance(this);
        // initView runs on the main looper about 50 ms after onCreate returns; until then every
        // view field below is still null.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                initView();
            }
        }, 50);
    }

    private void initView() {
        top_bar = findViewById(R.id.top_bar);
        // 绑定自定titlebar
        top_bar_right = (ImageView) top_bar.findViewById(R.id.top_bar_right);
        top_bar_text = (TextView) top_bar.findViewById(R.id.top_bar_text);
        top_bar_text.setText(R.string.select_members);
        // Closing here leaves the RecordCopyActivity selection fields with whatever values they
        // already held.
        top_bar_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.slide_self, R.anim.slide_out_down);
            }
        });

        this.edit_search = (EditText) findViewById(R.id.edit_search);
        this.img_cancel = (ImageButton) findViewById(R.id.img_cancel);

        this.listView = (ListView) findViewById(R.id.listview);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                hideSoftWindow();
                // The adapter item is the Cursor moved to the tapped row; only its "_id" is read,
                // and the full Client is then loaded by that id.
                Cursor cursor=(Cursor) parent.getItemAtPosition(position);
                Long cid = cursor.getLong(cursor.getColumnIndex("_id"));
                Client client= managerService.getClientService().findById(cid);
                // The choice goes back through static fields rather than an activity result, so
                // the caller has to read them after this screen finishes.
                RecordCopyActivity.select_ClientName=client.getName();
                RecordCopyActivity.select_ClientSyncId=client.getSyncId();
                finish();
                overridePendingTransition(R.anim.slide_self, R.anim.slide_out_down);
            }
        });
        this.listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideSoftWindow();
                // Returning false lets the touch carry on to the list, so scrolling and item
                // clicks still work after the keyboard is hidden.
                return false;
            }
        });

        this.edit_search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
            // Runs after every edit, including programmatic ones. The clear button is visible only
            // while there is text, and the list is requeried with the whole current string.
            public void afterTextChanged(Editable editable) {
                String str = edit_search.getText().toString();
                if (str.isEmpty()) {
                    img_cancel.setVisibility(View.GONE);
                } else {
                    img_cancel.setVisibility(View.VISIBLE);
                }
                refreshClientList(true);
            }
        });
        this.edit_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    refreshClientList(true);
                    hideSoftWindow();
                }
                // Returning false leaves the editor's own handling of the action in place.
                return false;
            }
        });
        this.img_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the text fires afterTextChanged, which also hides the button and
                // requeries with the empty string.
                edit_search.setText("");
                img_cancel.setVisibility(View.GONE);
                hideSoftWindow();
                refreshClientList(true);
            }
        });
        // The adapter is still null on this first call, so the flag is not read and a cursor for
        // the initial, empty search text is built.
        refreshClientList(false);
    }

    private void hideSoftWindow() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The window token comes from the search field, and flag 0 hides the keyboard however it
        // was opened.
        imm.hideSoftInputFromWindow(this.edit_search.getWindowToken(), 0);
    }

    /**
     * true gives a fresh cursor from findCursorByKey for the current text, for example "an" after
     * typing two letters. false reruns the existing cursor's own query, which picks up changed
     * rows but keeps the old search string.
     */
    public void refreshClientList(boolean isFreshCursor) {
        MergeAdapter adapter = (MergeAdapter) this.listView.getAdapter();
        if (adapter == null) {
            adapter = new MergeAdapter(this, managerService.getClientService().findCursorByKey(this.edit_search.getText().toString()));
            this.listView.setAdapter(adapter);
            // Keeps focusable children in a row from taking focus, so taps reach the list's item
            // click listener.
            this.listView.setItemsCanFocus(false);
        } else {
            if (isFreshCursor) {
                adapter.changeCursor(managerService.getClientService().findCursorByKey(this.edit_search.getText().toString()));
            } else {
                adapter.getCursor().requery();
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The list exists only once initView has run.
        if (listView != null && listView.getAdapter() != null) {
            ((MergeAdapter) listView.getAdapter()).getCursor().close();
        }
    }
}
