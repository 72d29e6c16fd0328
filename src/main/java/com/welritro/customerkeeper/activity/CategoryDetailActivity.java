/*
 * Shows the clients in one category, with search, multi-select removal, and links to category
 * editing and adding members. onCreate reads the "SyncId", "Name" and "Id" extras and registers a
 * receiver for "group edit" and "group delete" broadcasts. It then posts the first load 50 ms
 * later. Each load builds fresh row maps and a new adapter and resets the selection count. Row
 * taps update checkNum, which shows the delete bar while it is positive. Confirming removal clears
 * each checked client's category, starts a sync and reloads.
 */
package com.welritro.customerkeeper.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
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

public class CategoryDetailActivity extends BaseActivity {

	private ImageView top_bar_left;
	private TextView top_bar_text;
	private ImageView top_bar_right;
	private View view_group;
	private TextView txt_group_name;
	private ListView list_members;
	private View view_delete_bar;
	private TextView txt_delete;
	private EditText edit_search;
	private ImageButton img_cancel;

	/**
	 * An empty value hides the category header and the add-member button in initView.
	 */
	private String CategorySyncID = "";
	/**
	 * Static so other screens can change it. On "group edit" the receiver copies this field into
	 * both titles, so the new name appears only if this field already holds it.
	 */
	public static String group_name = "";
	private long CategoryID;
	private Bundle bundle;
	private List<HashMap<String, Object>> list = new ArrayList<>();
	private MembersAdapter adapter;
	private ManagerService managerService;
	/**
	 * Number of checked rows since the last reload. It decides whether the delete bar is shown.
	 */
	private int checkNum = 0;
	private MyBroadcastReceiver myBroadcastReceiver;
	/**
	 * Set true by AddMemberToCategoryActivity after it assigns clients, and checked in onRestart.
	 */
	public static boolean refresh = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_group_detail);
		myBroadcastReceiver = new MyBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("group edit");
		filter.addAction("group delete");
		registerReceiver(myBroadcastReceiver, filter);
		managerService = ManagerService.instance(this);
		bundle = this.getIntent().getExtras();
		// "SyncId" must be present, because initView calls equals on it.
		CategorySyncID = bundle.getString("SyncId");
		group_name = bundle.getString("Name");
		CategoryID = bundle.getLong("Id");
		initView();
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
		top_bar_left = (ImageView) findViewById(R.id.top_bar_left);
		top_bar_text = (TextView) findViewById(R.id.top_bar_text);
		top_bar_right = (ImageView) findViewById(R.id.top_bar_right);
		view_group = findViewById(R.id.view_group);
		txt_group_name = (TextView) findViewById(R.id.txt_group_name);
		list_members = (ListView) findViewById(R.id.list_members);
		txt_delete = (TextView) findViewById(R.id.txt_delete);
		view_delete_bar = findViewById(R.id.view_bar);
		top_bar_text.setText(group_name);
		txt_group_name.setText(group_name);
		view_delete_bar.setVisibility(View.GONE);
		edit_search = (EditText) findViewById(R.id.edit_search);
		img_cancel = (ImageButton) findViewById(R.id.img_cancel);

		top_bar_left.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				hideSoftWindow();
				finish();
				overridePendingTransition(R.anim.slide_self, R.anim.slide_out_right);
			}
		});

		// Without a SyncId there is nothing to edit or add to. The right button is made INVISIBLE,
		// so it keeps its layout space.
		if (CategorySyncID.equals("")) {
			view_group.setVisibility(View.GONE);
			top_bar_right.setVisibility(View.INVISIBLE);
		}
		edit_search.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {
			}

			public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
			}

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

		view_group.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent(CategoryDetailActivity.this, CategoryEditActivity.class);
				Bundle bundle = new Bundle();
				// The edit screen gets the numeric row id and the current name, not the SyncId.
				bundle.putLong("categoryID", CategoryID);
				bundle.putString("categoryName", group_name);
				intent.putExtras(bundle);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_self);
			}
		});

		top_bar_right.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent(CategoryDetailActivity.this, AddMemberToCategoryActivity.class);
				Bundle bundle = new Bundle();
				// The add screen gets the SyncId, which it uses both to query and to assign
				// clients.
				bundle.putString("SyncId", CategorySyncID);
				intent.putExtras(bundle);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_self);
			}
		});

		list_members.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				hideSoftWindow();
				return false;
			}
		});

		list_members.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
				CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox);
				checkBox.toggle();
				// checkNum moves in step with each toggle. Checking two rows gives 2 and shows the
				// bar; unchecking both returns it to 0 and hides it.
				if (checkBox.isChecked()) {
					list.get(position).put("isCheck", true);
					checkNum++;
				} else {
					list.get(position).put("isCheck", false);
					checkNum--;
				}
				if (checkNum > 0) {
					view_delete_bar.setVisibility(View.VISIBLE);
				} else {
					view_delete_bar.setVisibility(View.GONE);
				}
			}
		});

		txt_delete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				AlertDialog dialog = new AlertDialog.Builder(CategoryDetailActivity.this)
						.setMessage(getString(R.string.is_remove)).setTitle(getString(R.string.app_name))
						.setNegativeButton(getString(R.string.cancel), null)
						.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialogInterface, int which) {
								int count = 0;
								for (int i = 0; i < list.size(); i++) {
									HashMap<String, Object> map = list.get(i);
									Long id = (Long) map.get("id");
									boolean isCheck = (Boolean) map.get("isCheck");
									if (isCheck) {
										Client dbClient = managerService.getClientService().findById(id);
										// An empty category id detaches the client, matching the
										// "no category" value tested in initView.
										dbClient.setCategoryId("");
										dbClient.setDateUpdate(DateHelper.getUTCByLocal(new Date()));
										managerService.getClientService().update(dbClient, true);
										count++;
									}
								}
								// Reloading only after a change also clears checkNum and hides the
								// delete bar. If nothing was checked, the list stays as it was.
								if (count > 0) {
									Application.startSynchronize(false);
									refreshClientList();
								}
							}
						}).create();
				dialog.show();
			}
		});
	}

	private void hideSoftWindow() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(edit_search.getWindowToken(), 0);
	}

	/**
	 * 刷新列表
	 */
	public void refreshClientList() {
		// The reset runs only when rows exist. An empty list cannot hold checked rows.
		if (list.size() > 0) {
			view_delete_bar.setVisibility(View.GONE);
			list.clear();
			checkNum = 0;
		}

		// Rows come from the query for this category's SyncId, narrowed by the current search
		// text.
		Cursor cursor = managerService.getClientService().findCursorByCategoryIdAndKey(CategorySyncID,
				edit_search.getText().toString());
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			do {
				Long id = cursor.getLong(cursor.getColumnIndex("_id"));
				String firstName = cursor.getString(cursor.getColumnIndex("FIRST_NAME"));
				String lastName = cursor.getString(cursor.getColumnIndex("LAST_NAME"));
				String company = cursor.getString(cursor.getColumnIndex("COMPANY"));
				String name = getName(firstName, lastName);

				HashMap<String, Object> data = new HashMap<String, Object>();
				data.put("id", id);
				data.put("name", name);
				data.put("company", company);
				data.put("isCheck", false);

				list.add(data);
			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}
		// Unlike the add-member screen, a new adapter is built and attached on every load.
		adapter = new MembersAdapter(this, list, CategorySyncID);
		list_members.setAdapter(adapter);
		list_members.setItemsCanFocus(false);
	}

	/**
	 * Null parts become "" and are joined with no separator. Under "FirstLast", first "Ann" and
	 * last "Lee" give "AnnLee"; otherwise they give "LeeAnn".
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
			refreshClientList();
			refresh = false;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(myBroadcastReceiver);
	}

	private class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Action strings must match the filter in onCreate exactly. "group delete" closes this
			// screen.
			if (intent.getAction().equals("group edit")) {
				CategoryDetailActivity.this.txt_group_name.setText(group_name);
				CategoryDetailActivity.this.top_bar_text.setText(group_name);
			} else if (intent.getAction().equals("group delete")) {
				CategoryDetailActivity.this.finish();
			}
		}
	}
}
