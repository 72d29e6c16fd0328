/*
 * Shows a mixed list of search results as rows, where each result is either a client (Type 0) or a
 * record (Type 1) and gets its own set of action buttons. getView reuses rows through a ViewHolder
 * kept in the view's tag, fills the text by type, and sets click handlers that open detail, edit,
 * merge or copy screens with ids as extras. The delete actions set a delete state of 1 through
 * ManagerService, remove the row from the list, send the refresh broadcast and set the refresh
 * flags of the upcoming and past fragments. The bell button stores a record id in a field that the
 * shared date dialog's OK handler later reads to save a new bell time.
 */
package com.welritro.customerkeeper.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welritro.customerkeeper.DateHelper;
import com.welritro.customerkeeper.R;
import com.welritro.customerkeeper.activity.CustomerDetailActivity;
import com.welritro.customerkeeper.activity.MergeActivity;
import com.welritro.customerkeeper.activity.NewClientActivity;
import com.welritro.customerkeeper.activity.RecordCopyActivity;
import com.welritro.customerkeeper.activity.RecordDetailActivity;
import com.welritro.customerkeeper.activity.main.PastFragment;
import com.welritro.customerkeeper.activity.main.UpcomingFragment;
import com.welritro.customerkeeper.enter.Client;
import com.welritro.customerkeeper.enter.Record;
import com.welritro.customerkeeper.enter.Search;
import com.welritro.customerkeeper.service.ManagerService;
import com.welritro.ui.DialogDelete;
import com.squareup.timessquare.alert.DateDialog;

import java.util.Date;
import java.util.List;

public class SearchAdapter extends BaseAdapter {
    private List<Search> list;
    private Context context;
    private LayoutInflater layoutInflater;
    private ManagerService managerService;

    /**
     * Intent action of the broadcast sent after a client or record is deleted from these results,
     * so receivers registered for it can reload.
     */
    public static final String action = "REFRESH SEARCH";

    /**
     * Id of the record whose bell time the date dialog is editing, set by the bell button before
     * the dialog opens; while it is still 0 the OK handler does nothing.
     */
    private long updateRecordId = 0;
    /**
     * One date dialog is built per adapter and shared by every row.
     */
    private DateDialog dateDialog;

    public SearchAdapter(Context context, List<Search> list) {
        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
        this.list = list;
        managerService = ManagerService.instance(context);

        // OK takes the date picked in the dialog, converts it from local time to UTC and saves it
        // as the record's bell time with a new UTC update stamp; Cancel has no listener and only
        // closes the dialog.
        AlertDialog selectDateDialog = new AlertDialog.Builder(context)
                .setNegativeButton(context.getString(R.string.cancel),
                        null)
                .setPositiveButton(context.getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                if (updateRecordId != 0) {
                                    Date date = dateDialog.getSelectDate();
                                    Record dbRecord = managerService.getRecordService().findById(updateRecordId);
                                    dbRecord.setBellTime(DateHelper.getUTCByLocal(date));
                                    dbRecord.setDateUpdate(DateHelper.getUTCByLocal(new Date()));
                                    managerService.getRecordService().update(dbRecord, true);
                                }
                            }
                        }).create();
        // The OK listener reads this field, which is assigned here in the constructor before any
        // click can reach it.
        dateDialog = new DateDialog(context, selectDateDialog);
    }

    /**
     * Only swaps the backing list; the list view redraws only after notifyDataSetChanged is
     * called.
     */
    public void setList(List<Search> list) {
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int i) {
        return list.get(i);
    }

    /**
     * The position is used as the id, so an id moves to another row when rows are removed.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // A row is inflated only when no recycled view is passed in; the view lookups are cached
        // once in a ViewHolder kept as the view's tag.
        if (view == null) {
            view = layoutInflater.inflate(R.layout.item_search_row, null);
            holder = new ViewHolder();
            holder.contact_view = view.findViewById(R.id.contact_view);
            holder.text_body_row = (TextView) view.findViewById(R.id.text_body_row);
            holder.text_body_company = (TextView) view.findViewById(R.id.text_body_company);
            holder.text_body_time = (TextView) view.findViewById(R.id.text_body_time);

            holder.view_client = view.findViewById(R.id.view_client);
            holder.image_contact_edit = (ImageView) view.findViewById(R.id.image_contact_edit);
            holder.image_contact_delete = (ImageView) view.findViewById(R.id.image_contact_delete);
            holder.image_contact_merge = (ImageView) view.findViewById(R.id.image_contact_merge);

            holder.view_record = view.findViewById(R.id.view_record);
            holder.image_record_copy = (ImageView) view.findViewById(R.id.image_record_copy);
            holder.image_record_belltime = (ImageView) view.findViewById(R.id.image_record_bell);
            holder.image_record_delete = (ImageView) view.findViewById(R.id.image_record_delete);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // Recycled rows may still show the panels of the other type, so both panels and the time
        // are hidden first; a result whose Type is neither 0 nor 1 keeps both hidden along with
        // the old row's text.
        holder.text_body_time.setVisibility(View.GONE);
        holder.view_client.setVisibility(View.GONE);
        holder.view_record.setVisibility(View.GONE);

        if (list.get(position).Type == 0) {
            holder.view_client.setVisibility(View.VISIBLE);
            holder.text_body_row.setText(list.get(position).ClientName);
            holder.text_body_company.setText(list.get(position).CompanyName);
        } else if (list.get(position).Type == 1) {
            holder.view_record.setVisibility(View.VISIBLE);
            holder.text_body_time.setVisibility(View.VISIBLE);
            holder.text_body_row.setText(list.get(position).ClientName);
            // For records the second line shows the description instead of the company name.
            holder.text_body_company.setText(list.get(position).Description);
            // DateTime is parsed and converted from UTC to local time for display; if either step
            // throws, the time is left blank instead of breaking the row.
            try {
                holder.text_body_time.setText(DateHelper.formatDateUTC2Local(DateHelper.parseDate(list.get(position).DateTime)));
            } catch (Exception e) {
                holder.text_body_time.setText("");
                e.printStackTrace();
            }
        }

        // Listeners are set again on every bind so that the captured position matches the row now
        // shown. Type 0 opens the customer detail screen, and any other type opens the record
        // detail screen with both ids.
        holder.contact_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (list.get(position).Type == 0) {
                    Intent intent = new Intent(context, CustomerDetailActivity.class);
                    intent.putExtra("clientId", Long.valueOf(list.get(position).Client_ID));
                    context.startActivity(intent);
                    ((Activity) context).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_self);
                } else {
                    Intent intent = new Intent(context, RecordDetailActivity.class);
                    intent.putExtra("clientId", Long.valueOf(list.get(position).Client_ID));
                    intent.putExtra("recordId", Long.valueOf(list.get(position).Record_ID));
                    context.startActivity(intent);
                    ((Activity) context).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_self);
                }
            }
        });

        holder.image_contact_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, NewClientActivity.class);
                intent.putExtra("clientId", (long) list.get(position).Client_ID);
                context.startActivity(intent);
                ((Activity) context).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_self);
            }
        });

        holder.image_contact_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is handed to DialogDelete and runs from that dialog; the client
                // gets delete state 1 and a UTC update stamp before it is passed to the client
                // service's delete.
                DialogDelete.Delete(context, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Client dbClient = managerService.getClientService().findById((long) list.get(position).Client_ID);
                        dbClient.setDeleteState(1);
                        dbClient.setDateUpdate(DateHelper.getUTCByLocal(new Date()));
                        managerService.getClientService().delete(dbClient, true);
                        // The row is removed from the in-memory list so it disappears without a
                        // new search; the broadcast and the static flags let other screens reload
                        // their data.
                        list.remove(position);
                        notifyDataSetChanged();

                        Intent intent = new Intent(action);
                        context.sendBroadcast(intent);

                        UpcomingFragment.refresh = true;
                        PastFragment.refresh = true;
                    }
                });
            }
        });

        holder.image_contact_merge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The merge screen gets the client's id and name in a Bundle and slides in from
                // below instead of from the right.
                Intent intent = new Intent(context, MergeActivity.class);
                Bundle bundle = new Bundle();
                bundle.putLong("clientId", list.get(position).Client_ID);
                bundle.putString("clientName", list.get(position).ClientName);
                intent.putExtras(bundle);

                context.startActivity(intent);
                ((Activity) context).overridePendingTransition(R.anim.slide_in_down, R.anim.slide_self);
            }
        });


        holder.image_record_copy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, RecordCopyActivity.class);
                intent.putExtra("clientId", (long) list.get(position).Client_ID);
                intent.putExtra("recordId", (long) list.get(position).Record_ID);
                context.startActivity(intent);
                ((Activity) context).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_self);
            }
        });

        holder.image_record_belltime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The record is loaded so the dialog starts at its current bell time in local
                // time, or at the current time when no bell time is set.
                Record dbRecord = managerService.getRecordService().findById((long) list.get(position).Record_ID);
                updateRecordId = dbRecord.getId();
                Date RemindDate = new Date();
                if (dbRecord.getBellTime() != null) {
                    RemindDate = DateHelper.getLocalByUTC(dbRecord.getBellTime());
                }
                dateDialog.setThisDate(RemindDate);
                dateDialog.show();
            }
        });

        holder.image_record_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogDelete.Delete(context, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Records are marked deleted with delete state 1 and saved through update,
                        // whereas clients go through the client service's delete.
                        Record dbRecord = managerService.getRecordService().findById((long) list.get(position).Record_ID);
                        dbRecord.setDeleteState(1);
                        dbRecord.setDateUpdate(DateHelper.getUTCByLocal(new Date()));
                        managerService.getRecordService().update(dbRecord, true);
                        list.remove(position);
                        notifyDataSetChanged();

                        Intent intent = new Intent(action);
                        context.sendBroadcast(intent);

                        UpcomingFragment.refresh = true;
                        PastFragment.refresh = true;
                    }
                });
            }
        });

        return view;
    }

    /**
     * Row views cached per recycled row; the client buttons sit inside view_client and the record
     * buttons inside view_record, so each group can be shown or hidden as a whole.
     */
    class ViewHolder {
        public TextView text_body_row;
        public TextView text_body_company;
        public TextView text_body_time;
        public View contact_view;

        public View view_client;
        public ImageView image_contact_edit;
        public ImageView image_contact_delete;
        public ImageView image_contact_merge;

        public View view_record;
        public ImageView image_record_copy;
        public ImageView image_record_belltime;
        public ImageView image_record_delete;
    }
}
