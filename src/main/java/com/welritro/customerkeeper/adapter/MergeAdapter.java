/*
 * Binds a client cursor to merge rows that show each client's name, hiding the content of the row
 * whose id equals selectedClientId. newView inflates a row and caches its content view and name
 * text in a ViewHolder tag. bindView then builds a Client from the cursor's "_id", "FirstName" and
 * "LastName" columns and fills that holder.
 */
package com.welritro.customerkeeper.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.welritro.customerkeeper.R;
import com.welritro.customerkeeper.enter.Client;
import com.welritro.customerkeeper.service.ManagerService;

public class MergeAdapter extends CursorAdapter{
    private Context context;
    /**
     * Set by the caller; the matching row is only hidden at its next bind, so changing this needs
     * notifyDataSetChanged before rows already on screen update.
     */
    public long selectedClientId;
    private LayoutInflater layoutInflater;
    private ManagerService managerService;
    public MergeAdapter(Context context, Cursor c) {
        super(context, c);
        this.context = context;
        layoutInflater = LayoutInflater.from(context);
        managerService = ManagerService.instance(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View inView = layoutInflater.inflate(R.layout.item_merge_row, null);

        ViewHolder holder = new ViewHolder();
        holder.contact_view = inView.findViewById(R.id.contact_view);
        holder.text_body_row = (TextView)inView.findViewById(R.id.text_body_row);
        inView.setTag(holder);
        return inView;
    }
    @Override
    public void bindView(View inView, Context context, Cursor cursor) {
        Client client = new Client();
        // The cursor must contain all three columns; getColumnIndex returns -1 for a missing one,
        // and reading index -1 fails.
        client.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        client.setFirstName(cursor.getString(cursor.getColumnIndex("FirstName")));
        client.setLastName(cursor.getString(cursor.getColumnIndex("LastName")));
        ViewHolder holder = (ViewHolder) inView.getTag();
        // Only the inner contact_view becomes GONE, so the matched row still holds a place in the
        // list; the else branch restores visibility on recycled views.
        if(client.getId() == selectedClientId){
            holder.contact_view.setVisibility(View.GONE);
        }else {
            holder.contact_view.setVisibility(View.VISIBLE);
        }
        holder.text_body_row.setText(client.getName());
    }

    class ViewHolder{
        public View contact_view;
        public TextView  text_body_row;
    }
}
