/*
 * Lists records as timeline rows, each showing the owning client's name, the record's description,
 * and its date in local time followed by its duration. getView recycles rows through a ViewHolder
 * and looks up the client through the client service on every bind, using the record's client id.
 * The date is formatted with the same pattern that RecordAdapter uses for its date column.
 */
package com.welritro.customerkeeper.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welritro.customerkeeper.DateHelper;
import com.welritro.customerkeeper.R;
import com.welritro.customerkeeper.enter.Client;
import com.welritro.customerkeeper.enter.Record;
import com.welritro.customerkeeper.service.ManagerService;

import java.util.List;

public class RecordTimeLineAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private List<Record> list;
    private ManagerService managerService;

    public RecordTimeLineAdapter(Context context, List<Record> list) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.list = list;
        managerService = ManagerService.instance(context);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder viewHolder;

        if (view == null) {
            viewHolder = new ViewHolder();
            view = inflater.inflate(R.layout.item_record_timeline, null);
            viewHolder.txt_name = (TextView) view.findViewById(R.id.txt_name);
            viewHolder.txt_description = (TextView) view.findViewById(R.id.txt_description);
            viewHolder.txt_time = (TextView) view.findViewById(R.id.txt_time);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        // Duration is treated as minutes and split into hours and remaining minutes, with each
        // part left out when zero. 125 gives 2 plus the hours label then 5 plus the minutes label,
        // 60 gives only 1 plus the hours label, and 0 takes the else branch and shows 0 plus the
        // minutes label.
        String timeString;
        if(list.get(position).getDuration() != 0){
            int h = list.get(position).getDuration() / 60;
            int m = list.get(position).getDuration() % 60;
            String hString = h == 0 ? "" : h + context.getString(R.string.hous);
            String mString = m == 0 ? "" : m + context.getString(R.string.mins);
            timeString = hString + mString;
        }else{
            timeString = "0" + context.getString(R.string.mins);
        }

        // This lookup runs for every bound row; a null client or a null description throws on the
        // next lines.
        Client client = managerService.getClientService().findClientByRecordClientID(list.get(position).getClientId());
        viewHolder.txt_name.setText(client.getName());
        viewHolder.txt_description.setText(list.get(position).getDescription().toString());
        // The stored date goes to DateHelper.formatDateUTC2Local with the same pattern as
        // RecordAdapter, and the duration text is appended after a dash.
        viewHolder.txt_time.setText(DateHelper.formatDateUTC2Local(list.get(position).getDate(), "MMM dd,yyyy hh:mm aa")+ " - " + timeString);

        return view;
    }

    /**
     * Inner holder created once per inflated row and kept in its tag so recycled rows skip
     * findViewById.
     */
    class ViewHolder {
        private TextView txt_name;
        private TextView txt_description;
        private TextView txt_time;
    }
}
