/*
 * Shows a swipeable list of the entries returned by the client service's findPast, cached in the
 * static Cache.Pasts. One fragment instance is kept in a static field, and its inflated view is
 * kept and reused, so onCreateView builds the list only once and schedules the first load.
 * refreshRecordList queries the database only when the static refresh flag is set or nothing is
 * cached, then binds a new ReminderArrayAdapter. Each row can open a detail or copy screen, change
 * the record's bell time through a shared date dialog, or mark the record deleted and reload the
 * list.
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
import com.squareup.timessquare.alert.DateDialog;

import java.util.Date;
import java.util.List;

public class PastFragment extends Fragment {

    private static PastFragment pastFragment = null;
    private ManagerService managerService;
    public SwipeListView record_list;
    private static final String TAG = "PastFragment";
    /**
     * Inflated once and reused by later onCreateView calls; onDestroyView detaches it from its
     * parent so it can be attached again.
     */
    private View view;
    private int width;
    /**
     * When true, the next onResume reloads the list and refreshRecordList queries the database
     * instead of reusing Cache.Pasts; both clear it again.
     */
    public static boolean refresh = false;

    /**
     * Always returns the same instance once created; params are ignored and the argument bundle is
     * empty.
     */
    public static Fragment newInstance(Object... params) {
        if (pastFragment == null) {
            pastFragment = new PastFragment();
            Bundle bundle = new Bundle();
            pastFragment.setArguments(bundle);
        }
        return pastFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        managerService = ManagerService.instance(getActivity());
        // Width is kept in dip. In onCreateView, 200 dip is subtracted and the result converted back
        // to px: a 360 dip screen gives a 160 dip left offset.
        width = DensityUtil.getWidth(getActivity());
        width = DensityUtil.px2dip(getActivity(), width);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Collapses any row that was left swiped open before the fragment was paused.
        if (record_list != null) {
            record_list.closeOpenedItems();
        }
        if (refresh){
            refreshRecordList();
            refresh = false;
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        // view is null only on the first call, so later calls return the existing view without
        // rebuilding or reloading the list.
        if (view == null) {
            view = inflater.inflate(R.layout.main_record, container, false);
            ImageView top_bar_left = (ImageView) view.findViewById(R.id.top_bar_left);
            TextView top_bar_text = (TextView) view.findViewById(R.id.top_bar_text);
            top_bar_left.setVisibility(View.INVISIBLE);
            top_bar_text.setText(getString(R.string.past));
            record_list = (SwipeListView) view.findViewById(R.id.record_list);
            record_list.setOffsetLeft(DensityUtil.dip2px(getActivity(), width - 200));
            record_list.setSwipeMode(SwipeListView.SWIPE_MODE_LEFT);
            record_list.setSwipeActionLeft(SwipeListView.SWIPE_ACTION_REVEAL);
            // The first load runs from a task posted 50 ms later, after onCreateView has returned
            // and record_list has been set.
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
     * record_list must be set before this runs: the null check only guards closeOpenedItems, and
     * setAdapter below uses it unconditionally. A new adapter is built on every call.
     */
    public void refreshRecordList() {
        if (record_list != null) {
            record_list.closeOpenedItems();
        }
        // The database is queried only when refresh is set or nothing is cached yet; otherwise the
        // static Cache.Pasts list is reused as it was at the last query.
        if (refresh || Cache.Pasts == null) {
            Cache.Pasts = managerService.getClientService().findPast();
            refresh=false;
        }
        ReminderArrayAdapter reminderArrayAdapter = new ReminderArrayAdapter(getActivity(), 0,
                Cache.Pasts);
        record_list.setAdapter(reminderArrayAdapter);
        record_list.setItemsCanFocus(false);
        // A new adapter is bound on each call, so the rows are rebuilt from the list passed to it.
        reminderArrayAdapter.notifyDataSetChanged();
    }

    /**
     * Because view is kept across view recreations, it must be removed from its old parent here or
     * returning it again from onCreateView would attach a view that already has a parent.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ((ViewGroup) view.getParent()).removeView(view);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
    }


	/**
	 * Binds each Upcoming to a row that shows one of three sections chosen by its Type, with copy,
	 * bell and delete buttons that the left swipe reveals.
	 */
	class ReminderArrayAdapter extends ArrayAdapter {

		private final Context context;
		private final LayoutInflater layoutInflater;
		/**
		 * Id of the record whose bell button was pressed last; 0 means no bell button has been
		 * pressed yet, and the dialog's OK button then does nothing.
		 */
		private long updateRecordId=0;
		/**
		 * One date picker shared by all rows of this adapter; it wraps the AlertDialog built in
		 * the constructor and supplies the picked date to its OK handler.
		 */
		private DateDialog dateDialog;
		
        public ReminderArrayAdapter(final Context context, int textViewResourceId, List<Upcoming> objects) {
            super(context, textViewResourceId, objects);
            this.context = context;
            layoutInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            AlertDialog selectDateDialog = new AlertDialog.Builder(context)
            .setNegativeButton(context.getString(R.string.cancel), null)
            .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					// On OK, the record is read again by id, the picked local date is converted to
					// UTC and stored as its bell time, the update time is stamped in UTC, and the
					// record is saved.
					if(updateRecordId!=0){
						Date date=dateDialog.getSelectDate();
						Record dbRecord = managerService.getRecordService().findById(updateRecordId);
                		dbRecord.setBellTime(DateHelper.getUTCByLocal(date));
	                    dbRecord.setDateUpdate(DateHelper.getUTCByLocal(new Date()));
	                    managerService.getRecordService().update(dbRecord, true);
					}
				}
            	
            }).create();
            dateDialog=new DateDialog(context, selectDateDialog);
        }

		@Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            final Upcoming item = (Upcoming) getItem(position);
            // New rows are inflated and their child views looked up once, with the holder stored
            // in the tag; recycled rows reuse the holder from the tag.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.main_record_row, null);
                holder = new ViewHolder();
                holder.content_client = (LinearLayout) convertView
                        .findViewById(R.id.content_client);
                holder.content_record = (LinearLayout) convertView
                        .findViewById(R.id.content_record);
                holder.content_date = (LinearLayout) convertView.findViewById(R.id.content_date);
                holder.frame_record = (FrameLayout) convertView.findViewById(R.id.frame_record);

                holder.text_time1 = (TextView) convertView.findViewById(R.id.text_time1);
                holder.text_time2 = (TextView) convertView.findViewById(R.id.text_time2);
                holder.text_name1 = (TextView) convertView.findViewById(R.id.text_name1);
                holder.text_name2 = (TextView) convertView.findViewById(R.id.text_name2);
                holder.text_date = (TextView) convertView.findViewById(R.id.text_date);
                holder.text_description = (TextView) convertView.findViewById(R.id.text_description);

                holder.image_record_copy = (ImageView) convertView
                        .findViewById(R.id.image_record_copy);
                holder.image_record_belltime = (ImageView) convertView
                        .findViewById(R.id.image_record_bell);
                holder.image_record_delete = (ImageView) convertView
                        .findViewById(R.id.image_record_delete);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.text_date.setText(item.Date);
            // All four sections are hidden first because a recycled row may still show the
            // sections of the item it showed before.
            holder.content_client.setVisibility(View.GONE);
            holder.content_date.setVisibility(View.GONE);
            holder.content_record.setVisibility(View.GONE);
            holder.frame_record.setVisibility(View.GONE);
            // Type is compared by its string form: 0 shows the record section with title,
            // description and the HH:mm time of FullDate, so a FullDate at 14:05 shows "14:05"; 1
            // shows the client section with the title plus the birthday suffix; any other value
            // shows only the date section.
            if ("0".equals("" + item.Type)) {
                holder.content_record.setVisibility(View.VISIBLE);
                holder.frame_record.setVisibility(View.VISIBLE);
                holder.text_name1.setText(item.Title);
                holder.text_description.setText(item.Description);
                Date date = DateHelper.parseDate(item.FullDate);
                holder.text_time1.setText(DateHelper.formatDate(date, "HH:mm"));
            } else if ("1".equals("" + item.Type)) {
                holder.content_client.setVisibility(View.VISIBLE);
                holder.text_name2.setText(item.Title + getActivity()
                        .getString(R.string.s_birthday));
                holder.text_time2.setText(item.Description);
            } else {
                holder.content_date.setVisibility(View.VISIBLE);
                holder.text_time2.setText(item.Description);
            }

            // Listeners are set on every bind, not only when a row is inflated, so a recycled row
            // acts on its current item. The record is found by item.ID, its client by the record's
            // client id through findBySyncId, and both ids go to the detail screen.
            holder.content_record.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Record record = managerService.getRecordService().findById((long) item.ID);
                    Client client = managerService.getClientService().findBySyncId(
                            record.getClientId());
                    Intent intent = new Intent(getActivity(), RecordDetailActivity.class);
                    intent.putExtra("clientId", client.getId());
                    intent.putExtra("recordId", record.getId());
                    intent.putExtra("showBackRecord", 1);
                    getActivity().startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_self);
                }
            });

            // For rows of this kind, item.ID is passed directly as the client id.
            holder.content_client.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), CustomerDetailActivity.class);
                    intent.putExtra("clientId", Long.valueOf(item.ID));
                    intent.putExtra("info", true);
                    getActivity().startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_self);
                }
            });

            // Opens the copy screen with the same client and record ids that the detail screen
            // receives, using the adapter's context as the Activity.
            holder.image_record_copy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Record record = managerService.getRecordService().findById((long) item.ID);
                    Client client = managerService.getClientService().findBySyncId(
                            record.getClientId());
                    Intent intent = new Intent(context, RecordCopyActivity.class);
                    intent.putExtra("clientId", client.getId().longValue());
                    intent.putExtra("recordId", record.getId().longValue());
                    context.startActivity(intent);
                    ((Activity)context).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_self);
                }
            });

            // Remembers the record's id for the dialog's OK handler, then opens the picker at the
            // stored bell time converted back to local time, or at the current time if no bell
            // time is set.
            holder.image_record_belltime.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                	Record record = managerService.getRecordService().findById((long) item.ID);
                	updateRecordId=record.getId();
                	Date RemindDate = new Date();
                    if (record.getBellTime() != null) {
                        RemindDate = DateHelper.getLocalByUTC(record
                                .getBellTime());
                    }
                    dateDialog.setThisDate(RemindDate);
                    dateDialog.show();
                }
            });

            holder.image_record_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // After the user confirms, the record gets delete state 1 and a new update
                    // time instead of being removed. refresh is then set so refreshRecordList
                    // queries the database again and does not rebind the cached list that still
                    // holds this row.
                    DialogDelete.Delete(context, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Record dbRecord = managerService.getRecordService().findById((long) item.ID);
                            dbRecord.setDeleteState(1);
                            dbRecord.setDateUpdate(DateHelper.getUTCByLocal(new Date()));
                            managerService.getRecordService().update(dbRecord, true);
                            refresh = true;
                            refreshRecordList();
                        }
                    });

                }
            });

            return convertView;
        }

        /**
         * Holds the row's views so a recycled row skips the findViewById lookups.
         */
        final class ViewHolder {
            public LinearLayout content_client;
            public LinearLayout content_record;
            public LinearLayout content_date;
            public FrameLayout frame_record;

            public TextView text_date;
            public TextView text_name1;
            public TextView text_name2;
            public TextView text_description;
            public TextView text_time1;
            public TextView text_time2;

            public ImageView image_record_copy;
            public ImageView image_record_delete;
            public ImageView image_record_belltime;
        }

    }
}
