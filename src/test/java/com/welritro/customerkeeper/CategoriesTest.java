/*
 * Tests the category screens against records saved directly through Screens.services(): every test
 * starts from Screens.reset with a stored VIP category, Ann in VIP and Bob in none. Clients are
 * tied to a category by its sync id, not its row id. Tests open MainActivity on the category tab,
 * find rows by their label, follow the activities that clicks start, and check both what is shown
 * and what is stored. main and mainCtl are set by startOnCategories, and openVip reuses them when
 * a test has already set them.
 */
package com.welritro.customerkeeper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welritro.customerkeeper.activity.AddMemberToCategoryActivity;
import com.welritro.customerkeeper.activity.CategoryDetailActivity;
import com.welritro.customerkeeper.activity.CategoryEditActivity;
import com.welritro.customerkeeper.activity.MainActivity;
import com.welritro.customerkeeper.enter.Category;
import com.welritro.customerkeeper.enter.Client;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.welritro.customerkeeper.ClientsTest.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CategoriesTest {

	/**
	 * Null until startOnCategories runs in the current test.
	 */
	private ActivityController<MainActivity> mainCtl;
	private MainActivity main;
	private Category vip;
	private Client ann;
	private Client bob;

	@Before
	public void setUp() {
		Screens.reset();
		vip = new Category();
		vip.setName("VIP");
		Screens.services().getCategoryService().save(vip);
		ann = client("Ann", vip);
		bob = client("Bob", null);
	}

	/**
	 * Gone is in VIP but marked deleted, so the All count is 2 (Ann and Bob) and VIP's is 1: a
	 * client marked deleted is left out of both counts.
	 */
	@Test
	public void createsCategoryAndListsItWithCounts() {
		Client gone = client("Gone", vip);
		gone.deleteState = 1;
		Screens.services().getClientService().update(gone);
		View screen = startOnCategories();
		assertEquals("2", allCount(screen));
		assertEquals("1", count(row(screen, "VIP")));

		screen.findViewById(R.id.view_new_group).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.edit_new_category)).setText("Friends");
		// ok is the helper from ClientsTest; here it confirms the new-category dialog.
		ok();
		assertEquals("0", count(row(screen, "Friends")));
		// Friends is expected first in the list of categories not marked deleted.
		assertEquals("Friends", Screens.services().getCategoryService().findAllByNoDelete().get(0).getName());

		// Carl is saved behind the screen's back; switching to contacts and back to categories
		// must show All as 3.
		client("Carl", null);
		main.findViewById(R.id.tab_contacts).performClick();
		main.findViewById(R.id.tab_category).performClick();
		Screens.idle(100);
		assertEquals("3", allCount(Screens.shown(main)));
	}

	/**
	 * The All entry lists every client and hides top_bar_right with INVISIBLE, so members cannot
	 * be added to it.
	 */
	@Test
	public void opensCategoryWithItsMembersAndAllWithEveryClient() {
		View screen = startOnCategories();
		row(screen, "VIP").findViewById(R.id.list_item).performClick();
		CategoryDetailActivity detail = Screens.next(main, CategoryDetailActivity.class);
		assertEquals("VIP", text(detail, R.id.txt_group_name));
		assertEquals("[Ann]", names(detail, R.id.list_members));

		screen.findViewById(R.id.linear_all).performClick();
		CategoryDetailActivity all = Screens.next(main, CategoryDetailActivity.class);
		assertEquals("[Ann, Bob]", names(all, R.id.list_members));
		assertEquals(View.INVISIBLE, all.findViewById(R.id.top_bar_right).getVisibility());
	}

	/**
	 * The add screen lists only clients not already in VIP, so Bob is the sole row and is ticked
	 * at position 0.
	 */
	@Test
	public void addsMembers() {
		ActivityController<CategoryDetailActivity> detailCtl = openVip();
		CategoryDetailActivity detail = detailCtl.get();
		detail.findViewById(R.id.top_bar_right).performClick();
		AddMemberToCategoryActivity add = Screens.next(detail, AddMemberToCategoryActivity.class);
		assertEquals("[Bob]", names(add, R.id.list_add_members));
		tick((ListView) add.findViewById(R.id.list_add_members), 0);
		add.findViewById(R.id.txt_ok).performClick();
		assertTrue(add.isFinishing());

		// Bob's stored category is VIP's sync id after OK.
		assertEquals(vip.getSyncId(), ((Client) Screens.services().getClientService().findById(bob.getId())).getCategoryId());
		// Stopping and restarting the detail screen makes it show the new member.
		detailCtl.pause().stop().restart().resume();
		Screens.idle(100);
		assertEquals("[Ann, Bob]", names(detail, R.id.list_members));
	}

	/**
	 * Bob is moved into VIP first so the list has two rows; ticking row 0 picks Ann and brings up
	 * the bar with the delete action.
	 */
	@Test
	public void removesMembers() {
		bob.setCategoryId(vip.getSyncId());
		Screens.services().getClientService().update(bob);
		CategoryDetailActivity detail = openVip().get();
		assertEquals("[Ann, Bob]", names(detail, R.id.list_members));
		tick((ListView) detail.findViewById(R.id.list_members), 0);
		assertEquals(View.VISIBLE, detail.findViewById(R.id.view_bar).getVisibility());
		detail.findViewById(R.id.txt_delete).performClick();
		ok();

		assertEquals("[Bob]", names(detail, R.id.list_members));
		String category = ((Client) Screens.services().getClientService().findById(ann.getId())).getCategoryId();
		// A removed member's category may be stored as null or as an empty string; both are
		// accepted.
		assertTrue(category == null || category.isEmpty());
	}

	@Test
	public void renamesCategory() {
		CategoryDetailActivity detail = openVip().get();
		detail.findViewById(R.id.view_group).performClick();
		CategoryEditActivity edit = Screens.next(detail, CategoryEditActivity.class);
		EditText name = (EditText) edit.findViewById(R.id.edit_group_name);
		assertEquals("VIP", name.getText().toString());
		name.setText("Gold");
		edit.findViewById(R.id.btn_save).performClick();
		Screens.idle(100);

		assertTrue(edit.isFinishing());
		assertEquals("Gold", storedVip().getName());
		assertEquals("Gold", text(detail, R.id.txt_group_name));
	}

	/**
	 * Deleting marks the category with deleteState 1 instead of removing the record, finishes the
	 * detail screen too, and after a pause and resume the main screen no longer shows VIP.
	 */
	@Test
	public void deletesCategory() {
		CategoryDetailActivity detail = openVip().get();
		detail.findViewById(R.id.view_group).performClick();
		CategoryEditActivity edit = Screens.next(detail, CategoryEditActivity.class);
		edit.findViewById(R.id.btn_delete).performClick();
		ok();

		assertEquals(1, storedVip().getDeleteState().intValue());
		assertTrue(detail.isFinishing());
		mainCtl.pause().resume();
		Screens.idle(100);
		assertFalse(Screens.texts(Screens.shown(main)).toString().contains("VIP"));
	}

	/**
	 * Confirming the new-category dialog without a name leaves VIP as the only stored category,
	 * and saving an empty name keeps the edit screen open with the stored name unchanged.
	 */
	@Test
	public void emptyCategoryNamesAreRefused() {
		View screen = startOnCategories();
		screen.findViewById(R.id.view_new_group).performClick();
		ok();
		assertEquals(1, Screens.services().getCategoryService().findAllByNoDelete().size());

		CategoryDetailActivity detail = openVip().get();
		detail.findViewById(R.id.view_group).performClick();
		CategoryEditActivity edit = Screens.next(detail, CategoryEditActivity.class);
		((EditText) edit.findViewById(R.id.edit_group_name)).setText("");
		edit.findViewById(R.id.btn_save).performClick();
		assertFalse(edit.isFinishing());
		assertEquals("VIP", storedVip().getName());
	}

	// --- helpers ---

	private static Client client(String first, Category category) {
		Client client = new Client();
		client.setFirstName(first);
		client.setCategoryId(category == null ? null : category.getSyncId());
		Screens.services().getClientService().save(client);
		return client;
	}

	private Category storedVip() {
		return Screens.services().getCategoryService().findById(vip.getId());
	}

	/**
	 * Idles after setup and again after the tab click, so the category screen is built and filled
	 * before it is returned.
	 */
	private View startOnCategories() {
		mainCtl = Robolectric.buildActivity(MainActivity.class).setup();
		main = mainCtl.get();
		Screens.idle(100);
		main.findViewById(R.id.tab_category).performClick();
		Screens.idle(100);
		return Screens.shown(main);
	}

	/** The VIP category opened from its row of the Categories screen. */
	private ActivityController<CategoryDetailActivity> openVip() {
		row(main == null ? startOnCategories() : Screens.shown(main), "VIP").findViewById(R.id.list_item).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		ActivityController<CategoryDetailActivity> ctl = Robolectric.buildActivity(CategoryDetailActivity.class, intent).setup();
		Screens.idle(100);
		return ctl;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * The All entry has its own category_num view inside linear_all.
	 */
	private static String allCount(View screen) {
		return ((TextView) screen.findViewById(R.id.linear_all).findViewById(R.id.category_num)).getText().toString();
	}

	private static String count(View row) {
		return ((TextView) row.findViewById(R.id.category_num)).getText().toString();
	}

	/** The category list's row with that name. */
	private static View row(View screen, String name) {
		ListView list = (ListView) screen.findViewById(R.id.list_category);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (((TextView) list.getChildAt(i).findViewById(R.id.category_row_lable)).getText().toString().equals(name)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError(name + " not listed");
	}

	private static String names(Activity activity, int listId) {
		return ClientsTest.names(activity.findViewById(listId)).toString();
	}

	/**
	 * Uses the child at index position as the row view, which matches the list position only while
	 * the first visible position is 0.
	 */
	private static void tick(ListView list, int position) {
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
	}
}
