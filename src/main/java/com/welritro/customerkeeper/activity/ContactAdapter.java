/*
 * Turns a list of contact maps into people_row rows, each a CheckedTextView showing the map's
 * "name". The adapter keeps the caller's list object and reads it on every call, so edits to that
 * list appear at the next redraw.
 */
package com.welritro.customerkeeper.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.welritro.customerkeeper.R;

import java.util.List;
import java.util.Map;

/**
 * Shows PeopleActivity's phone contacts, maps with "id", "name" and "isCheck", each with its tick.
 */
public class ContactAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List contactlist;

	public ContactAdapter(Context context, List contactlist) {
		inflater = LayoutInflater.from(context);
		this.contactlist = contactlist;
	}

	public List getContactlist() {
		return contactlist;
	}

	/**
	 * Swapping the list does not redraw anything. The caller must call notifyDataSetChanged
	 * afterwards.
	 */
	public void setContactlist(List contactlist) {
		this.contactlist = contactlist;
	}

	@Override
	public int getCount() {
		return contactlist.size();
	}

	@Override
	public Object getItem(int position) {
		return contactlist.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so a row's id changes when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			view = inflater.inflate(R.layout.people_row, null);
		}
		Map map = (Map) contactlist.get(position);
		CheckedTextView name = (CheckedTextView) view.findViewById(R.id.people_name);
		name.setText((String) map.get("name"));
		// A missing, null or false "isCheck" leaves the row unticked. This clears any tick a
		// recycled view still carries.
		name.setChecked(Boolean.TRUE.equals(map.get("isCheck")));
		return view;
	}
}
