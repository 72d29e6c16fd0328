/*
 * Shows upcoming entries in a swipeable list and lets the user act on them from each row. The
 * entries are loaded from the client service into the shared Cache.Upcomings list and reused until
 * the static refresh flag is set or the cache is null. Type 0 entries are shown as records, type 1
 * entries as client birthdays, and all others as date rows. Row buttons open detail screens, copy
 * a record, set its reminder time through one date dialog, or mark the record deleted and reload
 * the list.
 */
package com.welritro.customerkeeper.activity.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welritro.Cache;
import com.welritro.customerkeeper.DateHelper;
import com.welritro.customerkeeper.R;
import com.welritro.customerkeeper.activity.CustomerDetailActivity;
import com.welritro.customerkeeper.activity.RecordCopyActivity;
import com.welritro.customerkeeper.activity.RecordDetailActivity;
import com.welritro.customerkeeper.enter.Client;
import com.welritro.customerkeeper.enter.Record;
import com.welritro.customerkeeper.enter.Upcoming;
import com.welritro.customerkeeper.service.ManagerService;
import com.welritro.listview.SwipeListView;
import com.welritro.ui.DensityUtil;
import com.welritro.ui.DialogDelete;
import com.welritro.ui.DrawerView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.squareup.timessquare.alert.DateDialog;

import java.util.Date;
import java.util.List;

public class UpcomingFragment extends Fragment{
	private static final String TAG = "UpcomingFragment";
	
	public SwipeListView record_list;
	protected SlidingMenu side_drawer;
	private View view;
	private int width;

	private static UpcomingFragment upcomingFragment = null;
    /**
     * Keeps one shared instance: the first call creates it with an empty argument bundle, and
     * later calls return that same object. The params are ignored.
     */
    public static Fragment newInstance(Object... params) {
		if (upcomingFragment == null) {
			upcomingFragment = new UpcomingFragment();
			Bundle bundle = new Bundle();
			upcomingFragment.setArguments(bundle);
		}
    	return upcomingFragment;
    }
    
    /**
     * When true, the next onResume or refreshRecordList reloads the entries from the service
     * instead of using Cache.Upcomings. The delete action sets it so the removed record
     * disappears.
     */
    public static boolean refresh = false;
	private ManagerService managerService;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		managerService = ManagerService.instance(getActivity());
		Log.d(TAG, "onCreate");
		getArguments();
		
		width = DensityUtil.getWidth(getActivity());
		width = DensityUtil.px2dip(getActivity(), width);
    }
	@Override
	public void onResume(){
		super.onResume();
		// Rows that were swiped open before the user left the screen are shown closed again on
		// return.
		if(record_list!=null)
			record_list.closeOpenedItems();
		// The list is rebuilt only when another action requested it. Otherwise the current adapter
		// and cached data stay as they are.
		if(refresh){
			refreshRecordList();
			refresh = false;
		}
	}
	
	protected void initSlidingMenu() {
		// The drawer is built once and reused across view recreations.
		if (side_drawer == null) {
			side_drawer = new DrawerView(getActivity()).initSlidingMenu();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		// The view is inflated and wired only on the first call. Later calls return the same view,
		// which onDestroyView has already detached from its old parent.
		if(view == null){
			view = inflater.inflate(R.layout.main_record, container, false);

			final ImageView top_bar_left = (ImageView)view.findViewById(R.id.top_bar_left);
			TextView top_bar_text = (TextView)view.findViewById(R.id.top_bar_text);
			top_bar_text.setText(getString(R.string.upcoming));
			record_list = (SwipeListView)view.findViewById(R.id.record_list);
			
			initSlidingMenu();
			top_bar_left.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (side_drawer.isMenuShowing()) {
						side_drawer.showContent();
					} else {
						side_drawer.showMenu();
					}
				}
			});
			
			// For a 360 dp wide screen the offset is 160 dp, which is converted back to pixels for
			// the list.
			record_list.setOffsetLeft(DensityUtil.dip2px(getActivity(), width - 200));
			record_list.setSwipeMode(SwipeListView.SWIPE_MODE_LEFT);
			record_list.setSwipeActionLeft(SwipeListView.SWIPE_ACTION_REVEAL);
			
			// The first fill is posted 50 ms later on the main thread, so it runs after this
			// method has returned the view.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					refreshRecordList();
				}
			}, 50);
		}
		return view;
	}

	/**
	 * record_list must already exist, because setAdapter below is called without a null check. A
	 * new adapter is built on every call, over whichever list Cache.Upcomings holds.
	 */
	public void refreshRecordList(){
		if(record_list != null)
			record_list.closeOpenedItems();
		// The service is queried only when a reload was requested or nothing has been cached yet.
		// Clearing the flag here keeps onResume from loading a second time.
		if(refresh || Cache.Upcomings == null){
			Cache.Upcomings = managerService.getClientService().findUpcoming();
			refresh = false;
		}
		ReminderArrayAdapter reminderArrayAdapter = new ReminderArrayAdapter(getActivity(), 0, Cache.Upcomings);
		record_list.setAdapter(reminderArrayAdapter);
		record_list.setItemsCanFocus(false);
		reminderArrayAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onDestroyView(){
        super.onDestroyView();
        ((ViewGroup)view.getParent()).removeView(view);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");
    }
	/**
	 * All rows share one DateDialog. updateRecordId tells the dialog's OK handler which record the
	 * last bell click picked.
	 */
	class ReminderArrayAdapter extends ArrayAdapter {
		private final Context context;
		private final LayoutInflater layoutInflater;

		public ReminderArrayAdapter(Context context, int layout, List<Upcoming> objects) {
			super(context, layout, objects);
			this.context = context;
			layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Saves the picked reminder time to the record chosen via the bell icon
			AlertDialog selectDateDialog = new AlertDialog.Builder(context).setNegativeButton(context.getString(R.string.cancel),null).setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialogInterface,int which) {
					// An id of 0 means no bell icon has been clicked yet, so nothing is saved.
					// Both the bell time and the update time are converted from local time to UTC
					// before storing.
					if(updateRecordId != 0){
						Date date = dateDialog.getSelectDate();
						
						Record dbRecord = managerService.getRecordService().findById(updateRecordId);
						dbRecord.setBellTime(DateHelper.getUTCByLocal(date));//UTC
						dbRecord.setDateUpdate(DateHelper.getUTCByLocal(new Date()));//UTC
						managerService.getRecordService().update(dbRecord, true);	
					}
				}
			}).create();
			// The dialog is created in the constructor, so it exists before any row can be
			// clicked.
			dateDialog = new DateDialog(context,selectDateDialog);
		} 
		/**
		 * Caches a row's subviews in the row's tag, so recycled rows skip the findViewById
		 * lookups.
		 */
		final class ViewHolder {
			public LinearLayout content_client;
			public LinearLayout content_record;
			public LinearLayout content_date;
			public FrameLayout frame_record;
			public TextView text_time1;
			public TextView text_time2;
			public TextView text_name1;
			public TextView text_name2;
			public TextView text_date;
			public TextView text_description;
			public ImageView image_record_copy;
			public ImageView image_record_delete;
			public ImageView image_record_belltime;
		}
		/**
		 * Set by a bell click and read when the dialog's OK button is pressed. It stays at the
		 * last picked id until another bell click replaces it.
		 */
		private long updateRecordId = 0;
		private DateDialog dateDialog;
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Upcoming item = (Upcoming) getItem(position);
			ViewHolder holder;
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.main_record_row, null);
				holder = new ViewHolder();
				holder.content_client = (LinearLayout)convertView.findViewById(R.id.content_client);
				holder.content_record = (LinearLayout)convertView.findViewById(R.id.content_record);
				holder.content_date = (LinearLayout)convertView.findViewById(R.id.content_date);
				holder.frame_record = (FrameLayout)convertView.findViewById(R.id.frame_record);
				holder.text_time1 = (TextView) convertView.findViewById(R.id.text_time1);
				holder.text_time2 = (TextView) convertView.findViewById(R.id.text_time2);
				holder.text_name1 = (TextView) convertView.findViewById(R.id.text_name1);
				holder.text_name2 = (TextView) convertView.findViewById(R.id.text_name2);
				holder.text_date = (TextView) convertView.findViewById(R.id.text_date);
				holder.text_description = (TextView) convertView.findViewById(R.id.text_description);
				holder.image_record_copy = (ImageView)convertView.findViewById(R.id.image_record_copy);
				holder.image_record_belltime = (ImageView)convertView.findViewById(R.id.image_record_bell);
				holder.image_record_delete = (ImageView)convertView.findViewById(R.id.image_record_delete);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.text_date.setText(item.Date);
			// All sections are hidden first, because a recycled row still shows whatever sections
			// its previous item used. The type then makes only the right ones visible.
			holder.content_client.setVisibility(View.GONE);
			holder.content_date.setVisibility(View.GONE);
			holder.content_record.setVisibility(View.GONE);
			holder.frame_record.setVisibility(View.GONE);
			
			// Type is compared as text, so a numeric 0 or a string "0" both pick the record
			// branch. In that branch FullDate is parsed and only its time is shown, so an entry at
			// 14:05 shows "14:05".
			if("0".equals((""+item.Type))){
				holder.content_record.setVisibility(View.VISIBLE);
				holder.frame_record.setVisibility(View.VISIBLE);
				holder.text_name1.setText(item.Title);
				holder.text_description.setText(item.Description);
				Date date = DateHelper.parseDate(item.FullDate);
				holder.text_time1.setText(DateHelper.formatDate(date, "HH:mm"));
			}else if ("1".equals((""+item.Type))){
				holder.content_client.setVisibility(View.VISIBLE);
				// The entry title is followed by the localized birthday text, and the description
				// is shown as the time line.
				holder.text_name2.setText(item.Title + getActivity().getString(R.string.s_birthday));
				holder.text_time2.setText(item.Description);
			}else {
				holder.content_date.setVisibility(View.VISIBLE);
				holder.text_time2.setText(item.Description);
			}
			// Listeners are set again on every getView so they capture the current item, not the
			// item the recycled row showed before. Here item.ID is a record id, and the client is
			// found through the record's client sync id.
			holder.content_record.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Record record = managerService.getRecordService().findById((long) item.ID);
					Client client = managerService.getClientService().findBySyncId(record.getClientId());
					Intent recordDetail = new Intent(getActivity(), RecordDetailActivity.class);
					recordDetail.putExtra("clientId", client.getId());
					recordDetail.putExtra("recordId", record.getId());
					recordDetail.putExtra("showBackRecord", 1);
					getActivity().startActivity(recordDetail);
					getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_self);
				}
			});
			holder.content_client.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent customerDetail = new Intent(getActivity(), CustomerDetailActivity.class);
					// For birthday rows item.ID is used directly as the client id.
					customerDetail.putExtra("clientId", Long.valueOf(item.ID));
					customerDetail.putExtra("info", true);
					getActivity().startActivity(customerDetail);
					getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_self);
				}
			});

			// Looks up the record and its client the same way as the record click, then opens the
			// copy screen. The adapter's context must be an Activity for the cast used in the
			// transition call.
			holder.image_record_copy.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Record record = managerService.getRecordService().findById((long) item.ID);
					Client client = managerService.getClientService().findBySyncId(record.getClientId());

					Intent copy = new Intent(context, RecordCopyActivity.class);
					copy.putExtra("clientId", client.getId().longValue());
					copy.putExtra("recordId", record.getId().longValue());
					context.startActivity(copy);
					((Activity)context).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_self);
				}
			});
			// Stores the record id for the OK handler, then opens the dialog at the saved bell
			// time converted from UTC to local, or at the current time if no bell time is set.
			holder.image_record_belltime.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Record record = managerService.getRecordService().findById((long) item.ID);
					updateRecordId = record.getId();
					
					Date RemindDate = new Date();
					if(record.getBellTime() != null)
						RemindDate = DateHelper.getLocalByUTC(record.getBellTime());
					dateDialog.setThisDate(RemindDate);
					dateDialog.show();
				}
			});
			holder.image_record_delete.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// After confirmation the record is only marked deleted (delete state 1) and
					// gets a new UTC update time. Setting refresh makes refreshRecordList fetch a
					// new list from the service instead of redrawing the cached one.
					DialogDelete.Delete(context, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Record dbRecord = managerService.getRecordService().findById((long) item.ID);
							dbRecord.setDeleteState(1);
							dbRecord.setDateUpdate(DateHelper.getUTCByLocal(new Date()));//UTC
							managerService.getRecordService().update(dbRecord, true);
							UpcomingFragment.refresh = true;
							refreshRecordList();
						}
					});
				}
			});
			
			return convertView;
		}
	}
}
