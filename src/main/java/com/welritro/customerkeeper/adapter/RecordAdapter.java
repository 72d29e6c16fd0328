/*
 * Shows a client's records from a cursor, each row with its id, local-time date and description,
 * plus copy, reminder and delete icons. Tapping a row or the copy icon opens RecordDetailActivity
 * or RecordCopyActivity with the client id and record id. The reminder icon and a single
 * DateDialog built in the constructor share the updateRecordId field: the icon stores which record
 * is being edited and preloads its bell time, and the dialog's OK button writes the chosen time
 * back. Deleting marks the record as deleted and asks the hosting CustomerDetailActivity to reload
 * its list.
 */
package com.welritro.customerkeeper.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welritro.customerkeeper.DateHelper;
import com.welritro.customerkeeper.R;
import com.welritro.customerkeeper.activity.CustomerDetailActivity;
import com.welritro.customerkeeper.activity.RecordCopyActivity;
import com.welritro.customerkeeper.activity.RecordDetailActivity;
import com.welritro.customerkeeper.enter.Record;
import com.welritro.customerkeeper.service.ManagerService;
import com.welritro.ui.DialogDelete;
import com.bj.db.DBUtils;
import com.squareup.timessquare.alert.DateDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RecordAdapter extends CursorAdapter {
	private Context context;
	private long clientID;
	private LayoutInflater layoutInflater;
	private ManagerService managerService;
    /**
     * Shared by all instances: abbreviated month, day and year, then a 12-hour clock time with an
     * AM/PM marker. SimpleDateFormat is not thread-safe, so this shared instance suits use from
     * the UI thread only.
     */
    public static SimpleDateFormat simpleDateFormat = new SimpleDateFormat( "MMM dd,yyyy hh:mm aa");
    private  DateDialog dateDialog;
    /**
     * Id of the record whose reminder the dialog is editing; 0 means no bell icon has been tapped
     * yet, and the OK handler then does nothing.
     */
    private long updateRecordId = 0;
	public RecordAdapter(Context context,Cursor c,long clientID) {
		super(context, c);
		this.context = context;
        this.clientID = clientID;
		this.layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		managerService = ManagerService.instance(context);
        // The OK listener reads the dateDialog field only when clicked, which comes after the
        // assignment below, so building the AlertDialog first works.
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setNegativeButton(context.getString(R.string.cancel), null)
                .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(updateRecordId != 0) {
                            // The chosen local time is stored as UTC in bellTime, and dateUpdate
                            // is set to the current time in UTC before saving through the record
                            // service.
                            Date date = dateDialog.getSelectDate();
                            Record record = managerService.getRecordService().findById(updateRecordId);
                            record.setBellTime(DateHelper.getUTCByLocal(date));
                            record.setDateUpdate(DateHelper.getUTCByLocal(new Date()));
                            managerService.getRecordService().update(record, true);
                        }
                    }
                }).create();
        dateDialog = new DateDialog(context,dialog);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Only inflates and caches child views; data and listeners are applied in bindView, which
		// CursorAdapter calls for new and recycled rows alike.
		final View inView = layoutInflater.inflate(R.layout.record_client_row, null);
        ViewHolder holder =  new ViewHolder();
        holder.record_view = inView.findViewById(R.id.record_view);
        holder.record_id = (TextView)inView.findViewById(R.id.record_id);
		holder.record_client_row_date = (TextView)inView.findViewById(R.id.record_client_row_date);
		holder.record_client_row_description = (TextView)inView.findViewById(R.id.record_client_row_description);
		holder.image_record_copy = (ImageView) inView.findViewById(R.id.image_record_copy);
        holder.image_record_belltime = (ImageView) inView.findViewById(R.id.image_record_bell);
        holder.image_record_delete = (ImageView) inView.findViewById(R.id.image_record_delete);
		inView.setTag(holder);
		return inView;
	}

	@Override
	public void bindView(final View inView, final Context context, Cursor cursor) {
        final Record record = new Record();
        // DBUtils.setObjectPropertyByCursor fills the new Record from the cursor's current row;
        // record is final so each listener below acts on this row's record, not on the row the
        // cursor moves to later.
        DBUtils.setObjectPropertyByCursor(record,cursor);
		ViewHolder holder = (ViewHolder) inView.getTag();
		holder.record_id.setText(record.getId().toString());
		holder.record_client_row_description.setText(record.getDescription());
        // Stored dates are UTC and shown in local time; a null date clears the text so a recycled
        // view does not keep the previous row's date.
        if(record.getDate() != null) {
            holder.record_client_row_date.setText(simpleDateFormat.format(DateHelper.getLocalByUTC(record.getDate())));
        } else {
            holder.record_client_row_date.setText("");
        }
		holder.record_client_row_description.setText(record.getDescription());
		
		holder.record_view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RecordAdapter.this.context, RecordDetailActivity.class);
				intent.putExtra("clientId", clientID);
                // The id goes through its string form into a Long extra, so the receiving activity
                // reads it as a long.
                intent.putExtra("recordId", Long.valueOf(record.getId().toString()));
                RecordAdapter.this.context.startActivity(intent);
                ((Activity) RecordAdapter.this.context).overridePendingTransition(R.anim.slide_in_right,
                        R.anim.slide_self);
			}
		});
		holder.image_record_copy.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
                Intent intent = new Intent(RecordAdapter.this.context, RecordCopyActivity.class);
                intent.putExtra("clientId",clientID);
                intent.putExtra("recordId",Long.valueOf(record.getId().toString()));
                RecordAdapter.this.context.startActivity(intent);
                ((Activity)RecordAdapter.this.context).overridePendingTransition( R.anim.slide_in_right,
                        R.anim.slide_self);
			}
			
		});
        holder.image_record_belltime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The record is reloaded by id rather than taken from the cursor snapshot, so a
                // bell time saved after this row was bound is shown; with no bell time set, the
                // dialog starts at the current time.
                Record dbRecord = managerService.getRecordService().findById(record.getId());
                updateRecordId = dbRecord.getId();
                Date RemindDate = new Date();
                if(dbRecord.getBellTime() != null){
                    RemindDate = DateHelper.getLocalByUTC(dbRecord.getBellTime());
                }
                dateDialog.setThisDate(RemindDate);
                dateDialog.show();
            }
        });
        holder.image_record_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogDelete.Delete(RecordAdapter.this.context, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Soft delete: deleteState becomes 1 and the record is saved; the cast
                        // that follows throws ClassCastException unless the adapter's context is a
                        // CustomerDetailActivity.
                        Record dbRecord = managerService.getRecordService().findById(record.getId());
                        dbRecord.setDeleteState(1);
                        managerService.getRecordService().update(dbRecord, true);
                        ((CustomerDetailActivity) RecordAdapter.this.context).refreshRecordList();
                    }
                });
            }
        });
	}
	/**
	 * Static holder with package-private fields filled once in newView and read back from the row
	 * tag in bindView.
	 */
	final static class ViewHolder{
		View record_view;
		TextView record_id;
		TextView record_client_row_date;
		TextView record_client_row_description;
        ImageView image_record_copy;
        ImageView image_record_belltime;
        ImageView image_record_delete;
	}
}
