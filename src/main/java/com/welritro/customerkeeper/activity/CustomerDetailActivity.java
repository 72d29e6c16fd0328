/*
 * Shows one client's contact details and records, and links out to dialing, texting, mail and the
 * edit screens. onCreate reads the clientId extra, binds the views, registers the activity in
 * Application.customerDetailActivity, which onDestroy clears, and defers the first load by 50 ms.
 * refreshClientContent must run before refreshRecordList, because the list is queried by the
 * loaded client's sync ID. Later reloads are requested through the static isReload and
 * isReloadClient flags, which onRestart checks and clears.
 */
package com.welritro.customerkeeper.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welritro.customerkeeper.Application;
import com.welritro.customerkeeper.R;
import com.welritro.customerkeeper.adapter.RecordAdapter;
import com.welritro.customerkeeper.enter.Client;
import com.welritro.customerkeeper.service.ManagerService;
import com.welritro.listview.NoScrollSwipeListView;
import com.welritro.ui.DensityUtil;
import com.bj.utls.CodeUtils;

import java.text.SimpleDateFormat;

/**
 * 此类描述的是:交易详情
 */
public class CustomerDetailActivity extends BaseActivity {
	private View top_bar_left;
	private ImageView top_bar_right;
	private TextView top_bar_text;

	private NoScrollSwipeListView list_record;

	private Client client;
	private LayoutInflater mInflater;
	private ManagerService managerService;
	private TextView text_record_client_name;
	private TextView text_record_client_email;
	private TextView record_client_birthday;
	private View edit_customer;
	private View record_client_birthday_view;
	private View linearLayout_record_client;
	private View linear_email;
	private View record_client_show;
	private LinearLayout include_email;
	private LinearLayout include_mobile;
	private LinearLayout include_work;
	private LinearLayout include_home;
	/**
	 * Screen width in dip once onCreate has run; it is used only to size the swipe offset.
	 */
	private int width = 0;
	/**
	 * Public flags any class can raise; onRestart refreshes the matching part once and lowers the
	 * flag again.
	 */
	public static boolean isReload = false;
	public static boolean isReloadClient = false;
	private long clientId;
	private long recordId;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the static reference set in onCreate so it no longer points at this destroyed
		// activity.
		Application.customerDetailActivity = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.record);
		Application.customerDetailActivity = this;
		// The width is turned into dip here and back into pixels for the list offset below, so the
		// offset equals the screen width less 200 dip; on a screen 360 dip wide that is 160 dip.
		width = DensityUtil.getWidth(this);
		width = DensityUtil.px2dip(this, width);
		// Both IDs default to 0 when the extras are missing; clientId drives every load on this
		// screen.
		clientId = getIntent().getLongExtra("clientId", 0);
		recordId = getIntent().getLongExtra("recordId", 0);
		top_bar_left = findViewById(R.id.top_bar_left);
		top_bar_right = (ImageView) findViewById(R.id.top_bar_right);
		top_bar_text = (TextView) findViewById(R.id.top_bar_text);
		text_record_client_name = (TextView) findViewById(R.id.text_record_client_name);
		record_client_birthday = (TextView) findViewById(R.id.record_client_birthday);
		record_client_birthday_view = findViewById(R.id.record_client_birthday_view);
		linearLayout_record_client = findViewById(R.id.linearLayout_record_client);
		record_client_show = findViewById(R.id.record_client_show);
		edit_customer = findViewById(R.id.edit_customer);
		list_record = (NoScrollSwipeListView) findViewById(R.id.list_record);
		include_email = (LinearLayout) findViewById(R.id.include_email);
		include_mobile = (LinearLayout) findViewById(R.id.include_mobile);
		include_work = (LinearLayout) findViewById(R.id.include_work);
		include_home = (LinearLayout) findViewById(R.id.include_home);
		linear_email = include_email.findViewById(R.id.linear_email);
		text_record_client_email = (TextView) findViewById(R.id.text_record_client_email);
		list_record.setOffsetLeft(DensityUtil.dip2px(this, width - 200));
		managerService = ManagerService.instance(this);
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		top_bar_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When Application holds no main screen, MainActivity is started before finishing
				// and the slide runs the other way; otherwise the screen simply finishes.
				if (Application.mainActivity == null) {
					Intent intent = new Intent(CustomerDetailActivity.this, MainActivity.class);
					startActivity(intent);
					finish();
					overridePendingTransition(R.anim.slide_in_right, R.anim.slide_self);
				} else {
					finish();
					overridePendingTransition(R.anim.slide_self, R.anim.slide_out_right);
				}
			}
		});
		top_bar_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CustomerDetailActivity.this, RecordEditActivity.class);
				// client is set only by refreshClientContent, so this button and the edit button
				// rely on the deferred load having already run.
				intent.putExtra("clientId", client.id);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_self);
			}
		});
		edit_customer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CustomerDetailActivity.this, NewClientActivity.class);
				intent.putExtra("clientId", client.id);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_self);
			}
		});
		// The load is posted 50 ms ahead on the main thread, and the client is loaded before the
		// records because the record query uses client.getSyncId().
		final Handler handler = new Handler();
		Runnable load = new Runnable() {
			@Override
			public void run() {
				refreshClientContent();
				refreshRecordList();
			}
		};
		handler.postDelayed(load, 50);
	}

	public void onRestart() {
		super.onRestart();
		// Each flag triggers one refresh and is then cleared, so later restarts skip the reload
		// until the flag is raised again.
		if (isReload) {
			// reload=false控制着这个方法一般只执行一次
			refreshRecordList();
			isReload = false;
		}
		if (isReloadClient) {
			// reload=false控制着这个方法一般只执行一次
			refreshClientContent();
			isReloadClient = false;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		//如果在操作的时候滚动列表，那么孔对于关闭滚动的列表
		if (list_record != null) {
			list_record.closeOpenedItems();
		}
	}

	/**
	 * 刷新客户的内容，因为客户要编辑
	 * 函数名: refreshClientContent
	 */
	public void refreshClientContent() {
		// The client is re-read from the service on each call, so changes saved elsewhere appear
		// after a refresh.
		client = managerService.getClientService().findById(clientId);
		// A client whose delete state is 1 closes the screen; finish only schedules the close, so
		// the views below are still filled during this call.
		if (client.getDeleteState() == 1) {
			finish();
		}
		text_record_client_name.setText(client.getName());
		top_bar_text.setText(client.getName());
		if (CodeUtils.isNotEmpty(client.getEmail())) {
			include_email.setVisibility(View.VISIBLE);
			text_record_client_email.setText(client.getEmail());
			// Each listener reads the client field only when tapped, so it acts on the most
			// recently loaded client; setting a listener again on refresh replaces the old one.
			linear_email.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// ACTION_SENDTO with a mailto URI offers mail apps, and the chooser title
					// comes from the email string resource.
					Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + client.email));
					startActivity(Intent.createChooser(intent, CustomerDetailActivity.this.getResources().getString(R.string.email)));
				}
			});
		} else {
			include_email.setVisibility(View.GONE);
			// The placeholder text is set even though the email section is hidden.
			text_record_client_email.setText(" Is Empty ");
		}
		if (CodeUtils.isNotEmpty(client.mobile)) {
			include_mobile.setVisibility(View.VISIBLE);
			TextView input_mobile = (TextView) include_mobile.findViewById(R.id.text_tel);
			View linear_mobile = include_mobile.findViewById(R.id.linear_tel);
			input_mobile.setText(client.mobile);
			linear_mobile.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + client.mobile));
					startActivity(intent);
				}
			});
			View sms = include_mobile.findViewById(R.id.imageSms);
			sms.setVisibility(View.VISIBLE);
			sms.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// stripSeparators drops formatting characters, so a stored "12 34-56" becomes
					// "123456" in the sms URI.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"
							+ PhoneNumberUtils.stripSeparators(client.mobile)));
					startActivity(intent);
				}
			});
		} else {
			include_mobile.setVisibility(View.GONE);
		}
		// Home numbers get only the dial action; this code never touches the SMS icon in the home
		// section.
		if (CodeUtils.isNotEmpty(client.home)) {
			include_home.setVisibility(View.VISIBLE);
			TextView input_home = (TextView) include_home.findViewById(R.id.text_tel);
			View linear_home = include_home.findViewById(R.id.linear_tel);
			input_home.setText(client.home);
			linear_home.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + client.home));
					startActivity(intent);
				}
			});
		} else {
			include_home.setVisibility(View.GONE);
		}
		if (CodeUtils.isNotEmpty(client.work)) {
			include_work.setVisibility(View.VISIBLE);
			TextView input_work = (TextView) include_work.findViewById(R.id.text_tel);
			View linear_work = include_work.findViewById(R.id.linear_tel);
			input_work.setText(client.work);
			linear_work.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + client.work));
					startActivity(intent);
				}
			});
			View sms = include_work.findViewById(R.id.imageSms);
			sms.setVisibility(View.VISIBLE);
			sms.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"
							+ PhoneNumberUtils.stripSeparators(client.work)));
					startActivity(intent);
				}
			});
		} else {
			include_work.setVisibility(View.GONE);
		}
		// The birthday is shown as a zero-padded year-month-day string, and its whole row is
		// hidden when no birthday is stored.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		if (client.getBirthday() != null) {
			record_client_birthday.setText(simpleDateFormat.format(client.getBirthday()));
			record_client_birthday_view.setVisibility(View.VISIBLE);
		} else {
			record_client_birthday.setText("");
			record_client_birthday_view.setVisibility(View.GONE);
		}
	}

	/**
	 * 填充记录的值
	 * 方法名: refreshRecordList
	 */
	public void refreshRecordList() {
		// 如果在操作的时候滚动列表，那么对与关闭已经打开的item
		if (list_record != null) {
			list_record.closeOpenedItems();
		}
		// The adapter is created on the first call only; later calls reuse it, requerying its
		// cursor and notifying the list instead of building a new adapter.
		RecordAdapter recordAdapter = (RecordAdapter) list_record.getAdapter();// ListView的优化.
		if (recordAdapter == null) {
			// Records are fetched by the client's sync ID, while the adapter also receives the
			// local clientId.
			recordAdapter = new RecordAdapter(this, managerService.getRecordService().findAllByClientId(client.getSyncId()), clientId);
			list_record.setAdapter(recordAdapter);
			list_record.setItemsCanFocus(false);
		} else {
			recordAdapter.getCursor().requery();
			recordAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// This is the same choice as the top-bar back arrow: start MainActivity when none is
		// registered, otherwise just close with the outgoing slide.
		if (Application.mainActivity == null) {
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			finish();
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_self);
		} else {
			finish();
			overridePendingTransition(R.anim.slide_self, R.anim.slide_out_right);
		}
	}
}
