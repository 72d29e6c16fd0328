/*
 * Shows the category list with a client count on an "all" row, opens the category detail screen
 * for "all", and creates new categories through a dialog. Each refresh rebuilds the list from the
 * category service. Refreshes happen shortly after the view is created, on each resume, after a
 * new category is saved, and when a broadcast with the adapter's action arrives while the fragment
 * is resumed. The receiver is registered in onResume and unregistered in onPause, so those two
 * calls stay paired.
 */
package com.welritro.customerkeeper.activity.main;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welritro.customerkeeper.DateHelper;
import com.welritro.customerkeeper.R;
import com.welritro.customerkeeper.activity.CategoryDetailActivity;
import com.welritro.customerkeeper.adapter.CategoryAdapter;
import com.welritro.customerkeeper.enter.Category;
import com.welritro.customerkeeper.service.ManagerService;
import com.welritro.listview.SwipeListView;
import com.welritro.ui.DensityUtil;
import com.bj.utls.CodeUtils;

import java.util.Date;

public class CategoryFragment extends Fragment {

	private static final String TAG = "CategoryFragment";

	private SwipeListView list_category;
	private TextView category_num;

	private TextView category_row_lable;
	private View view_new_group;

	/**
	 * Single static instance handed out by newInstance. After the first call the same fragment is
	 * returned every time, and params are not read.
	 */
	private static CategoryFragment categoryFragment = null;
	private View view_all;
	
	private ManagerService managerService;

	/**
	 * Screen width, read in pixels and then converted to dip in onCreate. onCreateView subtracts
	 * 40 dip from it to get the swipe offset.
	 */
	private int width = 0;

	/**
	 * Returns the shared instance of this fragment, creating it on first use.
	 */
	public static Fragment newInstance(Object... params) {

		if (categoryFragment == null) {
			categoryFragment = new CategoryFragment();
			Bundle args = new Bundle();

			categoryFragment.setArguments(args);
		}
		return categoryFragment;
	}

	public CategoryFragment() {
		// Required empty public constructor
	}

	private MyBroadcastReceiver myBroadcastReceiver;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myBroadcastReceiver = new MyBroadcastReceiver();
		
		width = DensityUtil.getWidth(CategoryFragment.this.getActivity());
		width = DensityUtil.px2dip(CategoryFragment.this.getActivity(), width);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		
		View currentView = inflater.inflate(R.layout.category, container, false);
	
		managerService = ManagerService.instance(CategoryFragment.this.getActivity());
				
		view_new_group = currentView.findViewById(R.id.view_new_group);
		view_all = currentView.findViewById(R.id.linear_all);
		
		category_row_lable = (TextView) currentView.findViewById(R.id.category_row_lable);
		category_num = (TextView) currentView.findViewById(R.id.category_num);
		list_category = (SwipeListView) currentView.findViewById(R.id.list_category);
			
		// The count of the cursor for an empty category id and empty key fills the number on the
		// "all" row. The cursor is closed at once because only its count is read.
		Cursor cursor = managerService.getClientService().findCursorByCategoryIdAndKey("","");
		category_num.setText("" + cursor.getCount());
		cursor.close();
		
		// Offset is the width minus 40 dip, converted back to pixels. For example, on a 360 dip
		// wide screen it is 320 dip.
		list_category.setOffsetLeft(DensityUtil.dip2px(CategoryFragment.this.getActivity(), width-40));

		view_all.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CategoryFragment.this.getActivity(),
						CategoryDetailActivity.class);
				Bundle bundle = new Bundle();
				// The "all" entry is sent with an empty sync id, id 0 and the localized "all"
				// label as its name.
				bundle.putString("SyncId", "");
				bundle.putString("Name", getString(R.string.all));
				bundle.putLong("Id", 0L);
				intent.putExtras(bundle);
				CategoryFragment.this.getActivity().startActivity(intent);
				CategoryFragment.this.getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_self);
			}
		});
		
		view_new_group.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog alertDialog = new AlertDialog.Builder(
						CategoryFragment.this.getActivity())
						.setTitle(
								getString(R.string.category_create))
						.setNegativeButton(getString(R.string.cancel), null)
						.setPositiveButton(getString(R.string.ok),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										// The edit text belongs to the layout attached below with
										// setView, so it is looked up through the dialog when OK
										// is pressed.
										EditText edit_new_category = (EditText) ((AlertDialog) dialog)
												.findViewById(R.id.edit_new_category);
										String newCategory = edit_new_category
												.getText().toString();
										// When CodeUtils.isNotEmpty rejects the text nothing is
										// saved. Otherwise the category is stored with its update
										// time converted to UTC, and the list is rebuilt.
										if( CodeUtils.isNotEmpty(newCategory)) {
											Category category = new Category();
											category.setName(newCategory);
											category.setDateUpdate(DateHelper.getUTCByLocal(new Date()));
											
											managerService.getCategoryService().save(category, true);										
											
											refreshCategoryList();
										}
									}
								}).create();

				LayoutInflater inflater = (LayoutInflater) CategoryFragment.this
						.getActivity().getSystemService(
								Context.LAYOUT_INFLATER_SERVICE);
				LinearLayout layout = (LinearLayout) inflater.inflate(
						R.layout.contact_category_create, null);

				alertDialog.setView(layout);
				alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
	
					@Override
					public void onDismiss(DialogInterface dialog) {
						// Once the dialog is gone, the activity window is asked to keep the soft
						// keyboard hidden.
						CategoryFragment.this.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
					}
				});
				
				alertDialog.show();
			}
		});
		
		final Handler handler = new Handler();
		// Defers the first list build by 50 ms, posted to the looper of the thread running
		// onCreateView.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				refreshCategoryList();					
			}
		}, 50);
		
		return currentView;
	}

	/**
	 * Closes any swiped-open rows, then swaps in a new CategoryAdapter over a fresh list from the
	 * category service. Callers are the delayed runnable, onResume, the create dialog and the
	 * receiver.
	 */
	public void refreshCategoryList() {
		if(list_category != null)
			list_category.closeOpenedItems();
		CategoryAdapter categoryAdapter = new CategoryAdapter(
				CategoryFragment.this.getActivity(), managerService.getCategoryService().findListCategory());
		list_category.setAdapter(categoryAdapter);
		list_category.setItemsCanFocus(false);
		categoryAdapter.notifyDataSetChanged();

	}

	@Override
	public void onPause() {
		super.onPause();
		this.getActivity().unregisterReceiver(myBroadcastReceiver);
	}
	
	@Override
	public void onResume() {
		super.onResume();
				
		refreshCategoryList();
		
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(CategoryAdapter.action);
		this.getActivity().registerReceiver(myBroadcastReceiver, mFilter); 
	}
	
	private class MyBroadcastReceiver extends BroadcastReceiver {
	
		@Override
		public void onReceive(Context context, Intent intent) {						
			// Only the adapter's action triggers a refresh; the filter built in onResume registers
			// just that action.
			if( intent.getAction().equals(CategoryAdapter.action)) {				
				refreshCategoryList();
			}
		}
	}
}
