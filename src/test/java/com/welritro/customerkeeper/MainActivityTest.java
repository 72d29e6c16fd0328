/*
 * Robolectric tests of MainActivity's own navigation: its five tabs, the drawer opened from the
 * top bar and the account entry, each checked after the main looper has idled.
 */
package com.welritro.customerkeeper;

import android.widget.TextView;

import com.welritro.customerkeeper.activity.LoginActivity;
import com.welritro.customerkeeper.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Before
	public void setUp() {
		Screens.reset();
	}

	@Test
	public void startsWithItsFiveScreensAndTheDrawer() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(getMainLooper()).idle();
		// The started activity is expected to register itself as Application.mainActivity.
		assertSame(main, Application.mainActivity);

		// tabs and titles pair by index: each tab's screen must show its title, and the tab must
		// be marked selected.
		int[] tabs = { R.id.tab_upcoming, R.id.tab_past, R.id.tab_contacts, R.id.tab_category, R.id.tab_search };
		int[] titles = { R.string.upcoming, R.string.past, R.string.contacts, R.string.category_create, R.string.search };
		for (int i = 0; i < tabs.length; i++) {
			main.findViewById(tabs[i]).performClick();
			shadowOf(getMainLooper()).idle();
			assertTrue(Screens.texts(Screens.shown(main)).toString().contains(main.getString(titles[i])));
			assertTrue(main.findViewById(tabs[i]).isSelected());
		}

		main.findViewById(R.id.tab_upcoming).performClick();
		shadowOf(getMainLooper()).idle();
		// The top bar's left button opens the drawer with its account, custom and settings
		// entries.
		Screens.shown(main).findViewById(R.id.top_bar_left).performClick();
		TextView account = (TextView) main.findViewById(R.id.btnAccount);
		assertEquals("Account", account.getText().toString());
		assertTrue(account.isShown());
		assertTrue(main.findViewById(R.id.btnCustom).isShown());
		assertTrue(main.findViewById(R.id.btnSetting).isShown());
		account.performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void launchedAgainAfterBackItOpensItsOwnDrawer() {
		ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
		Screens.idle(100);
		// The first instance is fully destroyed before a second one starts, and the drawer button
		// must then open the new activity's drawer.
		first.pause().stop().destroy();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Screens.idle(100);
		Screens.shown(main).findViewById(R.id.top_bar_left).performClick();
		assertTrue(main.findViewById(R.id.btnAccount).isShown());
	}
}
