/*
 * Fills a list of category rows, each showing a CategoryAndCount's name, sync id and count, and
 * wires two actions onto every row. Tapping the row opens CategoryDetailActivity with the
 * category's sync id, name and id. Tapping the delete icon asks for confirmation through
 * DialogDelete, then marks the stored Category as deleted and sends a broadcast instead of editing
 * the adapter's list. Rows are recycled through a ViewHolder kept in each view's tag.
 */
package com.welritro.customerkeeper.adapter;

import android.app.Activity;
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
import com.welritro.customerkeeper.activity.CategoryDetailActivity;
import com.welritro.customerkeeper.enter.Category;
import com.welritro.customerkeeper.enter.CategoryAndCount;
import com.welritro.customerkeeper.service.ManagerService;
import com.welritro.ui.DialogDelete;

import java.util.Date;
import java.util.List;

public class CategoryAdapter extends BaseAdapter {
    /**
     * Intent action sent after a delete; since the adapter never edits categories itself, the rows
     * on screen only change once whatever receives this action reloads the data.
     */
    public static final String action = "REFRESH CATEGORY";

    private LayoutInflater layoutInflater;
    private Context context;
    private List<CategoryAndCount> categories;
    private ManagerService managerService;

    public CategoryAdapter(Context context, List<CategoryAndCount> categories) {
        this.context = context;
        this.categories = categories;
        this.layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        managerService = ManagerService.instance(context);
    }

    @Override
    public int getCount() {
        // Returns the list size, which is 0 for an empty list either way.
        return !categories.isEmpty() ? categories.size() : 0;
    }

    @Override
    public Object getItem(int pos) {
        return categories.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }
    @Override
    public View getView(int pos, View inView, ViewGroup parent) {
        ViewHolder holder;
        // A null inView means there is no recycled row, so a new row is inflated and its child
        // views are looked up once and cached in a ViewHolder; recycled rows reuse the holder
        // stored in their tag.
        if(inView == null) {
            holder = new ViewHolder();
            inView = layoutInflater.inflate(R.layout.contact_category_row, null);
            holder.list_item = inView.findViewById(R.id.list_item);
            holder.category_row_lable =(TextView) inView.findViewById(R.id.category_row_lable);
            holder.category_id = (TextView)inView.findViewById(R.id.category_id);
            holder.category_row_num =(TextView) inView.findViewById(R.id.category_num);
            holder.image_delete = (ImageView)inView.findViewById(R.id.image_delete);
            inView.setTag(holder);
        }else {
            holder = (ViewHolder) inView.getTag();
        }
        // Final so that the listeners created below keep this row's item.
        final CategoryAndCount categoryAndCount = categories.get(pos);
        holder.category_row_lable.setText(categoryAndCount.getName());
        holder.category_id.setText(categoryAndCount.getSyncID());
        // The count is turned into a String first, because a bare int passed to setText is read as
        // a string resource id.
        holder.category_row_num.setText(categoryAndCount.getCount() + "");

        // Listeners are set again on every call, since a recycled row would otherwise keep a
        // listener bound to the item it showed before.
        holder.list_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, CategoryDetailActivity.class);
                Bundle b = new Bundle();
                b.putString("SyncId", categoryAndCount.getSyncID());
                b.putString("Name", categoryAndCount.getName());
                b.putLong("Id", categoryAndCount.getId());
                intent.putExtras(b);
                // The cast that follows requires the adapter's context to be an Activity; any
                // other Context throws ClassCastException on tap.
                context.startActivity(intent);
                ((Activity) context).overridePendingTransition(R.anim.slide_in_right,
                        R.anim.slide_self);
            }
        });
        holder.image_delete.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                DialogDelete.Delete(context, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The category is reloaded from storage by id and deleted softly:
                        // deleteState is set to 1 and dateUpdate to the current time converted to
                        // UTC, then it is saved through the category service.
                        Category category = managerService.getCategoryService().findById(categoryAndCount.getId());
                        category.setDeleteState(1);
                        category.setDateUpdate(DateHelper.getUTCByLocal(new Date()));
                        managerService.getCategoryService().update(category, true);

                        // This broadcast is the only signal that the data changed;
                        // notifyDataSetChanged is not called here.
                        Intent intent = new Intent(action);
                        context.sendBroadcast(intent);
                    }
                });
            }
        });

        return inView;
    }

    /**
     * Static holder with no reference to the adapter, kept in each row's tag to avoid repeated
     * findViewById calls.
     */
    final static class ViewHolder {
        private View list_item;
        private TextView category_row_lable;
        private TextView category_id;
        private TextView category_row_num;
        private ImageView image_delete;
    }

}
