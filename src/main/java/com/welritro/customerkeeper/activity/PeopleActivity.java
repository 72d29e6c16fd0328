/*
 * Lists the device's contacts with checkboxes and imports the checked ones as Client records.
 * onCreate reads each contact's id and display name into maps with an isCheck flag, held in
 * allContact and shown by ContactAdapter. A search swaps the adapter's list for a name-filtered
 * subset that shares the same map objects, so checks survive filtering. The import runs on a
 * background thread: each checked entry of the adapter's current list is built into a Client from
 * AndroidContacts lookups and saved through ManagerService. If anything was saved a sync starts,
 * and the UI thread then dismisses the progress dialog, shows the count, flags MainActivity to
 * reload and closes.
 */
package com.welritro.customerkeeper.activity;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welritro.customerkeeper.AndroidContacts;
import com.welritro.customerkeeper.Application;
import com.welritro.customerkeeper.DateHelper;
import com.welritro.customerkeeper.R;
import com.welritro.customerkeeper.enter.Client;
import com.welritro.customerkeeper.service.ManagerService;
import com.welritro.ui.Dialog;
import com.bj.utls.CodeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PeopleActivity extends BaseActivity {
    /**
     * Only the contact id and display name are read up front. Phones, birthdays, emails and
     * addresses are fetched per contact at import time.
     */
    private static final String[] CONTACT_PROJECTION = new String[]
            {
                    ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.DISPLAY_NAME
            };

    private ListView people_list;
    private TextView textView;
    private Button btn_import, btn_close;
    private EditText edit_search_input;
    private ImageButton imgbtn_cancel, imgbtn_search;
    private ContentResolver resolver = null;
    private CheckBox cb_people_all;
    private RelativeLayout linearLayout_all;
    private ContactAdapter adapter = null;
    /**
     * Holds raw maps with the keys "id" (Long), "name" (String) and "isCheck" (Boolean). It is the
     * full, unfiltered list that searches filter from.
     */
    private List allContact = new ArrayList();
    /**
     * Number of checked entries shown after the SELECT label. select() sets it outright, and each
     * item click moves it by one.
     */
    private int num = 0;
    private AlertDialog dialog = null;
    private ManagerService managerService = null;

    /*
     * 全选/全删
     */
    public void select(boolean check) {
        // Works on the adapter's current list, which after a search is only the matches. Only
        // those maps change, and num becomes that list's size; for example, 3 matches out of 50
        // contacts gives num 3, and checks on the other 47 are left as they were.
        List list = adapter.getContactlist();
        for (int i = 0; i < list.size(); i++) {
            Map map = (Map) list.get(i);
            map.put("isCheck", check);
        }

        if (check) {
            num = list.size();
        } else {
            num = 0;
        }

        // The header is refreshed before notifyDataSetChanged so the count and the redrawn
        // checkboxes change together.
        textView.setText(getString(R.string.SELECT) + num);

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.people);
        people_list = (ListView) findViewById(R.id.people_list);
        textView = (TextView) findViewById(R.id.textView);
        btn_import = (Button) findViewById(R.id.but_import);
        btn_close = (Button) findViewById(R.id.but_close);
        cb_people_all = (CheckBox) findViewById(R.id.people_all);
        imgbtn_cancel = (ImageButton) findViewById(R.id.img_cancel);
        imgbtn_search = (ImageButton) findViewById(R.id.img_search);
        edit_search_input = (EditText) findViewById(R.id.search_input);
        linearLayout_all = (RelativeLayout) findViewById(R.id.linearLayout_all);

        managerService = ManagerService.instance(this);

        // Kept in a field for the import thread, which passes it to every AndroidContacts lookup.
        resolver = getContentResolver();
        //---数据处理
        Cursor c = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, CONTACT_PROJECTION, null, null, null);
        // Column indexes 0 and 1 follow the order of CONTACT_PROJECTION: _ID, then DISPLAY_NAME.
        while (c.moveToNext()) {
            Long id = c.getLong(0);
            String name = c.getString(1);

            HashMap itemmap = new HashMap();
            itemmap.put("id", id);
            itemmap.put("name", name);
            itemmap.put("isCheck", false);
            allContact.add(itemmap);
        }
        c.close();

        adapter = new ContactAdapter(this, allContact);
        textView.setText(getString(R.string.SELECT) + num);
        people_list.setAdapter(adapter);
        // With item focus off, taps on a row reach the item click listener even though each row
        // holds a checkable view.
        people_list.setItemsCanFocus(false);
        people_list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        //--- 点击键盘动作或屏幕区域取消输入法
        people_list.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideSoftWindow();
                // Returns false so the touch still goes on to the list for scrolling and item
                // clicks after the keyboard is hidden.
                return false;
            }
        });

        people_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CheckedTextView multiple = (CheckedTextView) view.findViewById(R.id.people_name);
                // The row's view is toggled, then the same state is written into its map. This
                // lets the adapter redraw the right check after scrolling or filtering.
                multiple.setChecked(!multiple.isChecked());

                ((Map) adapter.getItem(position)).put("isCheck", multiple.isChecked());

                if (multiple.isChecked()) {
                    num++;
                } else {
                    num--;
                }

                textView.setText(getString(R.string.SELECT) + num);
            }
        });

        linearLayout_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the surrounding row flips the checkbox itself and then applies its new
                // state. A tap on the checkbox has already flipped it, so that listener only
                // applies the state.
                cb_people_all.setChecked(!cb_people_all.isChecked());
                select(cb_people_all.isChecked());
            }
        });

        cb_people_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                select(cb_people_all.isChecked());
            }
        });

        edit_search_input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Only shows or hides the clear button; filtering happens on the search key or the
                // search button.
                String s = edit_search_input.getText().toString();

                if (s.isEmpty()) {
                    imgbtn_cancel.setVisibility(View.GONE);
                } else {
                    imgbtn_cancel.setVisibility(View.VISIBLE);
                }
            }
        });

        //---设定搜索
        edit_search_input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    refresh_search();
                }
                // Returns false so the input method's default handling of the action still runs.
                return false;
            }
        });


        imgbtn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                edit_search_input.setText("");
                imgbtn_cancel.setVisibility(View.GONE);

                // Restores the full list. Checks made while filtered remain, because the filtered
                // list held the same map objects.
                adapter.setContactlist(allContact);
                adapter.notifyDataSetChanged();
                hideSoftWindow();
            }
        });

        imgbtn_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                refresh_search();
            }
        });

        //---按钮事件
        btn_import.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A progress dialog is shown before the thread starts. The Runnable posted at the
                // end dismisses it on the UI thread.
                dialog = Dialog.Show(PeopleActivity.this, "", "processing");

                //---防止卡顿
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        // Counts the clients saved. Exceptions are caught per contact, so a
                        // failing contact is skipped, not counted, and the loop continues.
                        int count = 0;
                        // Iterates the adapter's current list, so while a search filter is active
                        // only checked contacts among the matches are imported.
                        for (int i = 0; i < adapter.getContactlist().size(); i++) {
                            try {
                                Map map = (Map) adapter.getContactlist().get(i);
                                Long id = (Long) map.get("id");
                                boolean isCheck = (Boolean) map.get("isCheck");

                                if (isCheck) {
                                    Map nameMap = AndroidContacts.getNameByContactId(id, resolver);
                                    Client client = new Client();
                                    client.setFirstName((String) nameMap.get("given"));
                                    client.setLastName((String) nameMap.get("family"));

                                    List phones = AndroidContacts.getPhoneByContactId(id, resolver);
                                    if (CodeUtils.isNotEmpty(phones)) {
                                        for (int j = 0; j < phones.size(); j++) {
                                            Map phone = (Map) phones.get(j);
                                            // The phone type string selects the Client field for
                                            // each number. A later number of the same type
                                            // overwrites an earlier one, and types "4" and "5"
                                            // both write fax, so the last of those found is kept.
                                            if (phone.get("type").equals("1")) {
                                                client.setHome((String) phone.get("phone")); // 住宅
                                            } else if (phone.get("type").equals("2")) {
                                                client.setMobile((String) phone.get("phone")); // 移动电话
                                            } else if (phone.get("type").equals("3")) {
                                                client.setWork((String) phone.get("phone")); // 办公室电话
                                            } else if (phone.get("type").equals("4")) {
                                                client.setFax((String) phone.get("phone"));
                                            } else if (phone.get("type").equals("5")) {
                                                client.setFax((String) phone.get("phone"));
                                            }
                                        }
                                    }

                                    List birthdays = AndroidContacts.getBirthdayByContactId(id, resolver);
                                    if (CodeUtils.isNotEmpty(birthdays)) {
                                        // Only the first birthday is used, parsed with the pattern
                                        // yyyy-MM-dd.
                                        Map birthday = (Map) birthdays.get(0);
                                        client.setBirthday(DateHelper.parseDate((String) birthday.get("birthday"),"yyyy-MM-dd"));
                                    }

                                    List emails = AndroidContacts.getEmailByContactId(id, resolver);
                                    if (CodeUtils.isNotEmpty(emails)) {
                                        // Only the first email address is kept.
                                        Map email = (Map) emails.get(0);
                                        client.setEmail((String) email.get("email"));
                                    }

                                    List addressList = AndroidContacts.getAddressByContactId(id, resolver);
                                    if (CodeUtils.isNotEmpty(addressList)) {
                                        for (int j = 0; j < addressList.size(); j++) {
                                            Map address = (Map) addressList.get(j);

                                            // Address type "1" fills the address and type "2"
                                            // fills the company; other types are ignored.
                                            if (address.get("type").equals("1")) {
                                                client.setAddress((String) address.get("address"));
                                            } else if (address.get("type").equals("2")) {
                                                client.setCompany((String) address.get("address"));
                                            }
                                        }
                                    }

                                    // Each client is saved as soon as it is built, so contacts
                                    // saved before a later failure stay saved.
                                    managerService.getClientService().save(client);

                                    count++;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // A sync starts only when at least one client was saved. With none
                        // checked, no sync runs and the toast reports 0.
                        if (count > 0) {
                            Application.startSynchronize(false);
                        }

                        // Effectively final copy of the count, so the anonymous Runnable can
                        // capture it.
                        final int c = count;

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Exceptions from dismissing the dialog are swallowed so the
                                // toast, the reload flag and finish still run.
                                try {
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }
                                }
                                catch (Exception ex){

                            }

                                Toast.makeText(getApplicationContext(), String.format(getString(R.string.imported_1), String.valueOf(c)), Toast.LENGTH_SHORT).show();
                                // A static flag that tells MainActivity to reload its data after
                                // the import.
                                MainActivity.isReload = true;
                                finish();
                            }
                        });
                    }
                };

                thread.start();
            }
        });

        //---退出按钮
        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void hideSoftWindow() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the search field's window token, since that is the view that owns the keyboard on
        // this screen.
        imm.hideSoftInputFromWindow(edit_search_input.getWindowToken(), 0);
    }

    private void refresh_search() {
        // The query is trimmed, so a query of only spaces counts as empty and brings back the full
        // list.
        String s = edit_search_input.getText().toString().trim();

        if (CodeUtils.isNotEmpty(s)) {
            List searchList = new ArrayList();

            for (int i = 0; i < allContact.size(); i++) {
                Map map = (Map) allContact.get(i);
                String name = (String) map.get("name");
                if (name != null) {
                    // Case-insensitive substring match; for example, "an" matches both "Anna" and
                    // "Ryan". Contacts with a null name never match.
                    if (name.toLowerCase().indexOf(s.toLowerCase()) > -1) {
                        searchList.add(map);
                    }
                }
            }

            // The new list holds the same maps as allContact, so checking an item while filtered
            // also marks it in the full list.
            adapter.setContactlist(searchList);
        } else {
            adapter.setContactlist(allContact);
        }

        adapter.notifyDataSetChanged();

        hideSoftWindow();
    }
}
