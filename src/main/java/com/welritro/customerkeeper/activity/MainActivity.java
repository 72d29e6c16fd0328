package com.welritro.customerkeeper.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.welritro.customerkeeper.Application;
import com.welritro.customerkeeper.R;
import com.welritro.customerkeeper.activity.main.CategoryFragment;
import com.welritro.customerkeeper.activity.main.ContactFragment;
import com.welritro.customerkeeper.activity.main.PastFragment;
import com.welritro.customerkeeper.activity.main.SearchFragment;
import com.welritro.customerkeeper.activity.main.UpcomingFragment;

/**
 * The launcher: five tabs (Upcoming, Past, Contacts, Categories, Search), each showing its
 * fragment in main_content.
 */
public class MainActivity extends BaseActivity {

	/** Set by screens that changed the data or its order; the next onResume reloads the lists. */
	public static boolean isReload = false;

	private TextView[] tabs;
	private Fragment[] fragments;
	/** The tab shown, -1 before the first. */
	private int shown = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		Application.mainActivity = this;

		tabs = new TextView[] { (TextView) findViewById(R.id.tab_upcoming), (TextView) findViewById(R.id.tab_past),
				(TextView) findViewById(R.id.tab_contacts), (TextView) findViewById(R.id.tab_category),
				(TextView) findViewById(R.id.tab_search) };
		for (int i = 0; i < tabs.length; i++) {
			final int index = i;
			tabs[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showTab(index);
				}
			});
		}
		showTab(0);
	}

	/**
	 * Shows the tab's fragment and hides the others. All five are added once; a fragment that comes
	 * back into view gets its view made anew, since the fragments build their lists (the Contacts
	 * cursor, the Categories counts) when their view is made.
	 */
	private void showTab(int index) {
		if (fragments == null) {
			// Screens of its own: the fragments' newInstance hands out one shared instance, which keeps
			// the first MainActivity's views and drawer.
			fragments = new Fragment[] { new UpcomingFragment(), new PastFragment(), new ContactFragment(),
					new CategoryFragment(), new SearchFragment() };
			FragmentTransaction add = getSupportFragmentManager().beginTransaction();
			for (Fragment fragment : fragments) {
				fragment.setArguments(new Bundle());
				add.add(R.id.main_content, fragment);
			}
			add.commit();
		}
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		for (int i = 0; i < fragments.length; i++) {
			if (i == index) {
				if (shown >= 0 && i != shown) {
					transaction.detach(fragments[i]).attach(fragments[i]);
				}
				transaction.show(fragments[i]);
			} else {
				transaction.hide(fragments[i]);
			}
			tabs[i].setSelected(i == index);
		}
		transaction.commit();
		shown = index;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The fragments reload on their own resume when flagged (Contacts and Categories always do).
		if (isReload) {
			isReload = false;
			UpcomingFragment.refresh = true;
			PastFragment.refresh = true;
			SearchFragment.refresh = true;
			// The fragments build their lists when their views are made (see showTab), so every view
			// is made anew.
			FragmentTransaction reload = getSupportFragmentManager().beginTransaction();
			for (Fragment fragment : fragments) {
				reload.detach(fragment).attach(fragment);
			}
			reload.commit();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (Application.mainActivity == this) {
			Application.mainActivity = null;
		}
	}
}
