/*
 * Lists clients from a cursor filtered by categoryId and keyword. A top-bar button drops down a
 * menu for creating a client or adding one from contacts. Tapping a row opens the client's detail
 * screen, and swiping it left reveals edit, delete and merge buttons. The adapter and its cursor
 * are made once per view, later refreshes requery that cursor, and onDestroyView closes it.
 * Deleting a client marks it with delete state 1 and passes it to the client service, then raises
 * the static refresh flags of the upcoming, past and search fragments.
 */
package com.welritro.customerkeeper.activity.main;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welritro.customerkeeper.DateHelper;
import com.welritro.customerkeeper.R;
import com.welritro.customerkeeper.activity.CustomerDetailActivity;
import com.welritro.customerkeeper.activity.MergeActivity;
import com.welritro.customerkeeper.activity.NewClientActivity;
import com.welritro.customerkeeper.activity.PeopleActivity;
import com.welritro.customerkeeper.enter.Client;
import com.welritro.customerkeeper.service.ManagerService;
import com.welritro.listview.SwipeListView;
import com.welritro.ui.DensityUtil;
import com.welritro.ui.DialogDelete;

import java.util.Date;

public class ContactFragment extends Fragment {

	private static final String TAG = "ContactFragment";

	private ImageView top_bar_left;
	private ImageView top_bar_right;
	public SwipeListView list_contact_body;

	private PopupWindow menuPop = null;
	private View mMenuView = null;
	private View create_contact;
	private View add_contact;

	/**
	 * Single static instance handed out by newInstance and reused on every later call.
	 */
	private static ContactFragment contactFragment = null;

	private ManagerService managerService;
	
	/**
	 * Read together with keyword only when refreshClientList builds a new adapter. Later refreshes
	 * requery the existing cursor instead.
	 */
	public String categoryId = "";
	private String keyword = "";
	
	/**
	 * Screen width in dip, set in onCreate. It is used to compute the swipe offset.
	 */
	private int width = 0;
	
	/**
	 * Returns the shared instance of this fragment, creating it on first use.
	 */
	public static Fragment newInstance(Object... params) {
		if (contactFragment == null) {
			contactFragment = new ContactFragment();
			Bundle args = new Bundle();

			contactFragment.setArguments(args);
		}
		return contactFragment;
	}

	public ContactFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		width = DensityUtil.getWidth(ContactFragment.this.getActivity());
		width = DensityUtil.px2dip(ContactFragment.this.getActivity(), width);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment

		Log.d(TAG, "onCreateView");

		View currentView;

		currentView = inflater.inflate(R.layout.contact,
				container, false);

		managerService = ManagerService.instance(ContactFragment.this
		.getActivity());

		top_bar_left = (ImageView) currentView.findViewById(R.id.top_bar_left);
		top_bar_right = (ImageView) currentView
				.findViewById(R.id.top_bar_right);


		list_contact_body = (SwipeListView) currentView
				.findViewById(R.id.contact).findViewById(R.id.list_contact_body);
		
		// set programmatically
		
		top_bar_left.setVisibility(View.INVISIBLE);		
		top_bar_right.setOnClickListener(addContactClickListener);
		
		// The left offset is 200 dip less than the screen width, for example 160 dip on a 360 dip
		// screen, converted back to pixels. Rows swipe only to the left and reveal the buttons
		// underneath.
		list_contact_body.setOffsetLeft(DensityUtil.dip2px(ContactFragment.this.getActivity(), width-200));
        list_contact_body.setSwipeMode(SwipeListView.SWIPE_MODE_LEFT);
        list_contact_body.setSwipeActionLeft(SwipeListView.SWIPE_ACTION_REVEAL);
        
      
		// Must run before any tap on top_bar_right, because addContactClickListener shows menuPop
		// without a null check.
		initPopMenu();

		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				refreshClientList();
			}
		}, 50);
		
		return currentView;
	}

	/**
	 * Builds the popup only while menuPop is null, so the same popup and its listeners outlive
	 * later view recreations. The trailing true makes the full-size popup focusable.
	 */
	private void initPopMenu() {
		if (menuPop == null) {
			mMenuView = getLayoutInflater(getArguments()).inflate(
					R.layout.contact_add_form, null);
			menuPop = new PopupWindow(mMenuView,
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT, true);

			create_contact = mMenuView.findViewById(R.id.create_contact);
			add_contact = mMenuView.findViewById(R.id.add_contact);
			create_contact.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					menuPopDismiss();
					Intent intent = new Intent(ContactFragment.this.getActivity(),
							NewClientActivity.class);
					ContactFragment.this.getActivity().startActivity(intent);
					ContactFragment.this.getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_self);
				}
			});

			add_contact.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					menuPopDismiss();
					Intent intent = new Intent(ContactFragment.this.getActivity(),
							PeopleActivity.class);
					ContactFragment.this.getActivity().startActivity(intent);
					ContactFragment.this.getActivity().overridePendingTransition(R.anim.slide_in_down, R.anim.slide_self);
				}
			});

			// The popup fills the parent, so taps beside the visible menu block still reach
			// mMenuView. On ACTION_UP outside the bounds of listview_pop_topLayout the popup
			// closes. Returning true consumes every touch.
			mMenuView.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					int top = mMenuView.findViewById(
							R.id.listview_pop_topLayout).getTop();
					int left = mMenuView.findViewById(
							R.id.listview_pop_topLayout).getLeft();
					int right = mMenuView.findViewById(
							R.id.listview_pop_topLayout).getRight();
					int bottom = mMenuView.findViewById(
							R.id.listview_pop_topLayout).getBottom();
					int y = (int) event.getY();
					int x = (int) event.getX();
					if (event.getAction() == MotionEvent.ACTION_UP) {
						// Dismiss when the touch ends outside the menu area
						if ((y < top) || (y > bottom) || (x < left)
								|| (x > right)) {
							menuPopDismiss();
						}
					}
					return true;
				}
			});
		}
	}

	/**
	 * Does nothing unless the popup exists and is showing, so the menu buttons can call it
	 * unconditionally.
	 */
	private void menuPopDismiss() {
		if (menuPop != null && menuPop.isShowing()) {
			menuPop.dismiss();
		}
	}

	View.OnClickListener addContactClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Drops the menu below the tapped button. initPopMenu in onCreateView has already
			// built menuPop.
			menuPop.showAsDropDown(v);
		}
	};
	
	/**
	 * With no adapter yet, it opens a cursor for the current filter and wraps it in a new
	 * ClientAdapter. Otherwise it requeries the existing cursor and notifies the list. Any
	 * swiped-open rows are closed first.
	 */
	public void refreshClientList() {
		if(list_contact_body != null)
			list_contact_body.closeOpenedItems();

		ClientAdapter clientAdapter = (ClientAdapter) list_contact_body.getAdapter();
		if( clientAdapter == null){
			clientAdapter = new ClientAdapter(
	    			ContactFragment.this.getActivity(), managerService.getClientService().findCursorByCategoryIdAndKey(categoryId, keyword));
			list_contact_body.setAdapter(clientAdapter);
			list_contact_body.setItemsCanFocus(false);
		} else {
			clientAdapter.getCursor().requery();
			clientAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshClientList();
	}
	
	/**
	 * Row adapter over the client cursor. newView inflates a row and caches its child views in a
	 * ViewHolder tag. bindView fills that row from the cursor's _id, COMPANY, FIRST_NAME and
	 * LAST_NAME columns and attaches the row's click handlers.
	 */
	public class ClientAdapter extends CursorAdapter {

		private LayoutInflater layoutInflater;
		private Context context;
		private ManagerService managerService;
		
		class ViewHolder {
			public View contact_view;

			public TextView text_body_row;
			public TextView text_body_company;

			public TextView clientId;

			public ImageView image_contact_edit;
			public ImageView image_contact_delete;
			public ImageView image_contact_merge;
		}

		public ClientAdapter(Context context, Cursor c) {
			// The two-argument CursorAdapter constructor also turns on the adapter's automatic
			// requery when the cursor's content changes.
			super(context, c);		
			this.context = context;
			layoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);			
			managerService = ManagerService.instance(context);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = layoutInflater.inflate(R.layout.contact_body_row, null);
			ViewHolder holder = new ViewHolder();

			holder.contact_view = view.findViewById(R.id.contact_view);

			holder.text_body_row = (TextView) view.findViewById(R.id.text_body_row);
			holder.text_body_company = (TextView) view.findViewById(R.id.text_body_company);

			holder.clientId = (TextView) view.findViewById(R.id.clientId);

			holder.image_contact_edit = (ImageView) view.findViewById(R.id.image_contact_edit);
			holder.image_contact_delete = (ImageView) view.findViewById(R.id.image_contact_delete);
			holder.image_contact_merge = (ImageView) view.findViewById(R.id.image_contact_merge);
	    
			view.setTag(holder);
		    
			return view;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// A fresh Client is built on each bind and captured by the listeners below. A recycled
			// row view therefore always acts on the client it currently shows.
			final Client client = new Client();
			client.setCompany( cursor.getString(cursor.getColumnIndex("COMPANY")));
			client.setId( cursor.getLong(cursor.getColumnIndex("_id")));
			client.setFirstName( cursor.getString(cursor.getColumnIndex("FIRST_NAME")));
			client.setLastName( cursor.getString( cursor.getColumnIndex("LAST_NAME")));
			final ViewHolder holder = (ViewHolder) view.getTag();

			holder.clientId.setText(client.getId().toString());
			holder.text_body_row.setText(client.getName());
			String company = client.getCompany();
			// A null or empty company hides the second line. Visibility is set in both branches
			// because row views are reused.
			if( company == null || company.isEmpty()) {
				holder.text_body_company.setVisibility(View.GONE);				
			}
			else{
				holder.text_body_company.setVisibility(View.VISIBLE);
				holder.text_body_company.setText(company);
			}

			holder.contact_view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(ContactFragment.this.getActivity(),
							CustomerDetailActivity.class);
					intent.putExtra("clientId", client.id);
					ContactFragment.this.getActivity().startActivity(intent);
					ContactFragment.this.getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_self);
				}
			});
			
			holder.image_contact_edit.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ContactFragment.this
							.getActivity(), NewClientActivity.class);
					intent.putExtra("clientId", client.id);

					// Starts through the context given to the adapter, which is the fragment's
					// activity.
					ClientAdapter.this.context.startActivity(intent);
					ContactFragment.this.getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_self);
				}
			});

			holder.image_contact_delete
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							DialogDelete.Delete(ClientAdapter.this.context,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog, int which) {
											// Reloads the client by id before deleting it, then
											// sets delete state 1 and a UTC update time and hands
											// the record to the client service.
											Client dbClient = managerService.getClientService().findById(client.id);
											
											dbClient.setDeleteState(1);
											dbClient.setDateUpdate(DateHelper.getUTCByLocal(new Date()));
											
											managerService.getClientService().delete(dbClient, true);											
											
											refreshClientList();	
											UpcomingFragment.refresh = true;
											PastFragment.refresh = true;
											SearchFragment.refresh = true;				
										}
									});
						}
					});
			
			holder.image_contact_merge.setOnClickListener(new View.OnClickListener() {
					
				@Override
				public void onClick(View v) {
					Intent intent = new Intent( ContactFragment.this.getActivity(), MergeActivity.class);
					Bundle bundle = new Bundle();
				
					// The merge screen gets the client id and display name and slides in from the
					// top.
					bundle.putLong("clientId", client.id);
					bundle.putString("clientName", client.getName());
										
					intent.putExtras(bundle);
					ContactFragment.this.getActivity().startActivity(intent);
					ContactFragment.this.getActivity().overridePendingTransition(R.anim.slide_in_down, R.anim.slide_self);
				}
			});
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The next onCreateView makes a new list, whose first refresh opens a new cursor.
		if (list_contact_body.getAdapter() != null) {
			((ClientAdapter) list_contact_body.getAdapter()).getCursor().close();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");
	}

}
