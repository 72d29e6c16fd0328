/*
 * Shows contacts from a list of maps as rows with a name, an optional company line and a checkbox.
 * Each map must hold "id" (Long), "name" and "company" (String) and "isCheck" (Boolean). getView
 * copies the current row's map into instance fields, fills the recycled ViewHolder, and hides the
 * checkbox when the category sync id given to the constructor is empty. Tapping a row stores its
 * index in the static position field and opens CustomerDetailActivity with that row's id under
 * "clientId".
 */
package com.welritro.customerkeeper.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.welritro.customerkeeper.R;
import com.welritro.customerkeeper.activity.CustomerDetailActivity;
import com.welritro.ui.DensityUtil;

import java.util.HashMap;
import java.util.List;

public class MembersAdapter extends BaseAdapter {
	private Context context;
	private List<HashMap<String,Object>> list;
	private LayoutInflater inflater;
    private String CategorySyncID;
    /**
     * Index of the row last tapped, written by the click listener; being static, it is shared by
     * every MembersAdapter instance.
     */
    public static int position = 0;

	/**
	 * Scratch fields overwritten on each getView call; after binding they hold the values of
	 * whichever row was bound last.
	 */
	private Long id;
	private String name;
	private String company;
	private boolean isCheck;
	private HashMap data;
	
	public MembersAdapter(Context context,List<HashMap<String,Object>> list,String CategorySyncID){
		this.context= context;
		inflater=LayoutInflater.from(context);
		this.list=list;
        this.CategorySyncID =CategorySyncID;
	}
	
	/**
	 * Only swaps the list reference; the caller has to call notifyDataSetChanged for the rows to
	 * be rebuilt.
	 */
	public void setList(List<HashMap<String,Object>> list){
		this.list=list;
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
	public View getView(final int i, View view, ViewGroup viewGroup) {
		ViewHolder holder=null;
		if(view==null){
			holder=new ViewHolder();
			view=inflater.inflate(R.layout.item_contact_row,null);
			holder.contact_view=view.findViewById(R.id.contact_view);
			holder.text_body_row=(TextView)view.findViewById(R.id.text_body_row);
			holder.text_body_company=(TextView)view.findViewById(R.id.text_body_company);
            holder.checkBox=(CheckBox)view.findViewById(R.id.checkBox);
			view.setTag(holder);
		}else{
			holder=(ViewHolder)view.getTag();
		}
		
		data=(HashMap) getItem(i);
		id=(Long)data.get("id");
		name=(String)data.get("name");
		company=(String)data.get("company");
        // The cast unboxes into a boolean field, so a map missing "isCheck" or holding null there
        // throws NullPointerException.
        isCheck=(Boolean)data.get("isCheck");

        // The row is inflated without a parent, so its size is set here: full width and a height
        // of 60 dp converted to pixels by DensityUtil.dip2px.
        AbsListView.LayoutParams para = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,DensityUtil.dip2px(context, 60));
        view.setLayoutParams(para);

        holder.checkBox.setVisibility(View.VISIBLE);
        holder.text_body_row.setText(name);
        holder.checkBox.setChecked(isCheck);
        // The checkbox shows only when the category sync id is non-empty; calling equals on a null
        // CategorySyncID throws.
        if(CategorySyncID.equals("")){
            holder.checkBox.setVisibility(View.GONE);
        }else{
            holder.checkBox.setVisibility(View.VISIBLE);
        }
        // The company line is hidden for null or empty text, so a recycled row never keeps a
        // previous company.
        if (company != null && !company.isEmpty()) {
            holder.text_body_company.setVisibility(View.VISIBLE);
            holder.text_body_company.setText(company);
        } else {
            holder.text_body_company.setVisibility(View.GONE);
        }

		holder.contact_view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // The listener uses the captured index i and rereads the id from the list at tap
                // time, because the shared id field may by then belong to another row.
                position = i;
                Intent intent = new Intent(context, CustomerDetailActivity.class);
                intent.putExtra("clientId", (Long) list.get(i).get("id"));
                context.startActivity(intent);
                ((Activity) context).overridePendingTransition(R.anim.slide_in_right,
                        R.anim.slide_self);
			}
		});

		return view;
	}
	class ViewHolder{
		public View contact_view;
		public TextView text_body_row;
		public TextView text_body_company;
        public CheckBox checkBox;
	}
}
