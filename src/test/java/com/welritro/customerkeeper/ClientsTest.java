/*
 * Robolectric tests that drive the client screens the way a user would, by clicking views in
 * MainActivity and in the screens it starts. Each test then checks the result twice: in the UI,
 * and through the services returned by Screens.services(). Each test begins after Screens.reset()
 * and builds the main screen with start() or startOn(), which keep the controller in mainCtl and
 * the activity in main. Later, back() resumes that controller so the list can be read again, which
 * means tab() and back() need start() to have run first. Lists are read through names() and row(),
 * which see only rows laid out as children.
 */
package com.welritro.customerkeeper;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welritro.customerkeeper.activity.AddMemberToCategoryActivity;
import com.welritro.customerkeeper.activity.CategoryDetailActivity;
import com.welritro.customerkeeper.activity.CustomerDetailActivity;
import com.welritro.customerkeeper.activity.MainActivity;
import com.welritro.customerkeeper.activity.MergeActivity;
import com.welritro.customerkeeper.activity.NewClientActivity;
import com.welritro.customerkeeper.activity.PeopleActivity;
import com.welritro.customerkeeper.enter.Category;
import com.welritro.customerkeeper.enter.Client;
import com.welritro.customerkeeper.enter.Record;
import com.welritro.customerkeeper.service.UpgradeService;
import com.welritro.stub.StubContactsProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ClientsTest {

	/**
	 * Controller of the main screen built by start(); back() pauses and resumes it, so it must be
	 * set before back() is called.
	 */
	private ActivityController<MainActivity> mainCtl;
	private MainActivity main;

	@Before
	public void setUp() {
		// Runs before every test; the tests expect to begin with no clients, for example
		// onlyClient() demands exactly one.
		Screens.reset();
	}

	@Test
	public void createsClientFromContactsMenu() {
		// Saved before the form opens so that the category dialog can offer it.
		Category vip = new Category();
		vip.setName("VIP");
		Screens.services().getCategoryService().save(vip);
		View contacts = startOn(R.id.tab_contacts);
		contacts.findViewById(R.id.top_bar_right).performClick();
		// The top bar button opens a popup window, and its create_contact entry is reached through
		// the latest popup recorded by the shadow application.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.create_contact).performClick();
		NewClientActivity form = Screens.next(main, NewClientActivity.class);

		// fields and values pair by index, so field i receives value i; both arrays must keep the
		// same length and order.
		int[] fields = { R.id.include_firstname, R.id.include_lastname, R.id.include_company, R.id.include_mobile,
				R.id.include_fax, R.id.include_email, R.id.include_address, R.id.include_birthday };
		String[] values = { "Ann", "Lee", "Acme", "555-0101", "555-0109", "ann@example.com", "1 High St", "1990-05-17" };
		for (int i = 0; i < fields.length; i++) type(form, fields[i], values[i]);
		form.findViewById(R.id.rb_female).performClick();
		Screens.input(form, R.id.include_category).performClick();
		// Item index 1 of the category dialog is expected to be VIP, the only category saved.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("VIP", Screens.input(form, R.id.include_category).getText().toString());
		form.findViewById(R.id.t_but_save).performClick();
		// A successful save finishes the form; in emptyFirstNameIsRefused the form stays open
		// instead.
		assertTrue(form.isFinishing());

		Client ann = onlyClient();
		// All fields are joined with '|' so that one assertion checks them. The client links to
		// its category by the category's sync id, not its row id.
		assertEquals("Ann|Lee|Acme|555-0101|555-0109|ann@example.com|1 High St|1990-05-17|female|" + vip.getSyncId(),
				ann.firstName + "|" + ann.lastName + "|" + ann.company + "|" + ann.mobile + "|" + ann.fax + "|" + ann.email
						+ "|" + ann.address + "|" + DateHelper.formatDate(ann.birthday, "yyyy-MM-dd") + "|" + ann.gender + "|" + ann.categoryId);

		// After main is resumed, the contacts list must show the new client's name and company.
		contacts = back();
		assertEquals("[Ann Lee]", names(contacts).toString());
		assertTrue(Screens.texts(contacts).toString().contains("Acme"));
	}

	@Test
	public void editsClientFromRowIcon() {
		Client ann = Screens.client("Ann", "Lee");
		View contacts = startOn(R.id.tab_contacts);
		// Row 0 is the only contact; its edit icon opens the form already filled with Ann's data.
		row(contacts, 0).findViewById(R.id.image_contact_edit).performClick();
		NewClientActivity form = Screens.next(main, NewClientActivity.class);
		assertEquals("Ann", Screens.input(form, R.id.include_firstname).getText().toString());
		type(form, R.id.include_lastname, "Moss");
		form.findViewById(R.id.t_but_save).performClick();

		Client moss = onlyClient();
		// The same row id shows that the save updated the existing client instead of inserting a
		// second one, which onlyClient() would also reject.
		assertEquals(ann.getId(), moss.getId());
		assertEquals("Moss", moss.getLastName());
		assertEquals("[Ann Moss]", names(back()).toString());
	}

	@Test
	public void deletesClientWithItsRecordsAndAlarms() throws Exception {
		Screens.client("Zoe", "Other");
		Client ann = Screens.client("Ann", "Lee");
		// The visit is three days ahead (3 × 86400000 ms = 259200000 ms), so a reminder alarm is
		// expected for it.
		Record visit = record(ann, "Visit", new Date(System.currentTimeMillis() + 3 * 86400000L));
		AlarmManager alarms = RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);
		// The alarm is not expected right after the save. The loop polls every 20 ms for up to 100
		// rounds (about 2 s), then waits 200 ms more so that a late second alarm would also be
		// counted.
		for (int i = 0; i < 100 && shadowOf(alarms).getScheduledAlarms().isEmpty(); i++) Thread.sleep(20);
		Thread.sleep(200);
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
		// Before deletion Ann Lee is expected on the start screen; the last assertion checks that
		// the same name is gone from the upcoming tab.
		assertTrue(Screens.texts(start()).toString().contains("Ann Lee"));

		View contacts = tab(R.id.tab_contacts);
		// Row 0 is expected to be Ann Lee, though she was saved second; after the dialog is
		// confirmed only Zoe remains.
		row(contacts, 0).findViewById(R.id.image_contact_delete).performClick();
		ok();
		assertEquals("[Zoe Other]", names(contacts).toString());
		// Deletion is soft: the client and its record stay readable by id with deleteState 1, and
		// the record's alarm is cancelled.
		assertEquals(1, ((Client) Screens.services().getClientService().findById(ann.getId())).deleteState.intValue());
		assertEquals(1, ((Record) Screens.services().getRecordService().findById(visit.getId())).deleteState.intValue());
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());

		back();
		assertFalse(Screens.texts(tab(R.id.tab_upcoming)).toString().contains("Ann Lee"));
	}

	@Test
	public void detailShowsClientAndRecordsAndStartsCallSmsMail() {
		Client ann = new Client();
		ann.setFirstName("Ann");
		ann.setMobile("555-0101");
		ann.setEmail("ann@example.com");
		ann.setBirthday(DateHelper.parseDate("1990-05-17", "yyyy-MM-dd"));
		Screens.services().getClientService().save(ann);
		// A record one day in the past; its description must still appear on the detail screen.
		record(ann, "Haircut", new Date(System.currentTimeMillis() - 86400000L));
		View contacts = startOn(R.id.tab_contacts);
		row(contacts, 0).findViewById(R.id.contact_view).performClick();
		CustomerDetailActivity detail = Screens.next(main, CustomerDetailActivity.class);

		String texts = Screens.texts(detail.getWindow().getDecorView()).toString();
		// Each value is checked on its own, so a failure names the missing string and prints all
		// the shown texts.
		for (String s : new String[] { "Ann", "555-0101", "ann@example.com", "1990-05-17", "Haircut" }) {
			assertTrue(s + " in " + texts, texts.contains(s));
		}
		View mobile = detail.findViewById(R.id.include_mobile);
		mobile.findViewById(R.id.linear_tel).performClick();
		Intent call = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		// The dial intent keeps the number as entered, dash included.
		assertEquals("tel:555-0101", call.getDataString());
		mobile.findViewById(R.id.imageSms).performClick();
		// The SMS intent is expected to carry the number with its dash removed: 555-0101 becomes
		// 5550101.
		assertEquals("sms:5550101", shadowOf(detail).getNextStartedActivity().getDataString());
		detail.findViewById(R.id.linear_email).performClick();
		// The started intent carries the mail intent in EXTRA_INTENT, so it is unwrapped before
		// its action and address are checked.
		Intent mail = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:ann@example.com", mail.getDataString());
	}

	@Test
	public void mergesOtherClientIntoThisOne() {
		Client ann = Screens.client("Ann", "Lee");
		Client bob = Screens.client("Bob", "Young");
		bob.setMobile("555-0202");
		// Bob gets a mobile number that Ann lacks, to check that merging copies it into the client
		// that is kept.
		Screens.services().getClientService().update(bob);
		Record visit = record(bob, "Visit", new Date());
		View contacts = startOn(R.id.tab_contacts);
		// Row 0 is Ann, and the merge screen opens with her as the first name.
		row(contacts, 0).findViewById(R.id.image_contact_merge).performClick();
		MergeActivity merge = Screens.next(main, MergeActivity.class);
		assertEquals("Ann Lee", ((TextView) merge.findViewById(R.id.txt_name1)).getText().toString());

		ListView list = (ListView) merge.findViewById(R.id.list_merge);
		// The merge list leaves out the client being merged into.
		assertFalse(Screens.texts(list).toString().contains("Ann Lee"));
		int at = names(list).indexOf("Bob Young");
		// The row is located by its name and clicked as a ListView item, which is expected to
		// select Bob as the second client.
		list.performItemClick(list.getChildAt(at), at, list.getItemIdAtPosition(at));
		assertEquals("Bob Young", ((TextView) merge.findViewById(R.id.txt_name2)).getText().toString());
		merge.findViewById(R.id.img_merge).performClick();
		// Confirming the dialog performs the merge and closes the screen.
		ok();
		assertTrue(merge.isFinishing());

		Client merged = onlyClient();
		// Ann's row survives and gains Bob's mobile. Bob is soft-deleted, and his visit now
		// belongs to Ann's sync id.
		assertEquals(ann.getId(), merged.getId());
		assertEquals("555-0202", merged.getMobile());
		assertEquals(1, ((Client) Screens.services().getClientService().findById(bob.getId())).getDeleteState().intValue());
		List<Record> records = Screens.services().getRecordService().findAllRecordByClientId(ann.getSyncId());
		assertEquals(1, records.size());
		assertEquals(visit.getId(), records.get(0).getId());
	}

	@Test
	public void importsTickedPhoneContacts() throws Exception {
		// Registers a stub contacts provider with three phone contacts: Ann has every detail, Bob
		// a phone, Dean only a name.
		StubContactsProvider phone = StubContactsProvider.register();
		phone.addContact("Ann Lee", "555-0101", "ann@example.com", "1990-05-17", "1 High St");
		phone.addContact("Bob Young", "555-0202", null, null, null);
		phone.addContact("Dean Ray", null, null, null, null);
		View contacts = startOn(R.id.tab_contacts);
		contacts.findViewById(R.id.top_bar_right).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.add_contact).performClick();
		PeopleActivity people = Screens.next(main, PeopleActivity.class);
		ListView list = (ListView) people.findViewById(R.id.people_list);
		assertEquals(3, list.getCount());

		((EditText) people.findViewById(R.id.search_input)).setText("an");
		// After typing 'an', the search is expected to leave 2 of 3 rows: Ann Lee (matched
		// regardless of case) and Dean Ray. Bob Young contains no 'an'.
		people.findViewById(R.id.img_search).performClick();
		Screens.idle(100);
		assertEquals(2, list.getCount());
		// Select all ticks only the filtered rows, so the import brings in Ann and Dean but not
		// Bob.
		people.findViewById(R.id.linearLayout_all).performClick();
		people.findViewById(R.id.but_import).performClick();
		// The screen finishes once the import is done; the loop polls up to 200 rounds of a 20 ms
		// sleep plus Screens.idle(20).
		for (int i = 0; i < 200 && !people.isFinishing(); i++) {
			Thread.sleep(20);
			Screens.idle(20);
		}
		assertTrue(people.isFinishing());

		// An empty category and key list every live client, and Ann is expected before Dean.
		List<Client> all = Screens.services().getClientService().findAllByCategoryIdAndKey("", "");
		assertEquals(2, all.size());
		Client ann = all.get(0);
		// The imported client keeps every phone field, with 'Ann Lee' split into first and last
		// name and the birthday parsed as 1990-05-17.
		assertEquals("Ann|Lee|555-0101|ann@example.com|1 High St|1990-05-17|Dean", ann.firstName + "|" + ann.lastName + "|"
				+ ann.mobile + "|" + ann.email + "|" + ann.address + "|" + DateHelper.formatDate(ann.birthday, "yyyy-MM-dd") + "|"
				+ all.get(1).firstName);
		assertEquals("[Ann Lee, Dean Ray]", names(back()).toString());
	}

	@Test
	public void emptyFirstNameIsRefused() {
		// The form is built on its own, not through the main screen.
		NewClientActivity form = Robolectric.buildActivity(NewClientActivity.class).setup().get();
		Screens.idle(100);
		type(form, R.id.include_lastname, "Lee");
		form.findViewById(R.id.t_but_save).performClick();
		// With only a last name the save is refused: the form stays open and nothing is stored.
		assertFalse(form.isFinishing());
		assertTrue(Screens.services().getClientService().findAllByCategoryIdAndKey("", "").isEmpty());
	}

	@Test
	public void contactsFollowSortOrderAndDisplay() {
		client("Ann", "Zed", "Beta");
		client("Bob", "Young", "Alpha");
		client("carl", "Xu", null);

		// Sorting by last name gives Xu, Young, Zed; the lowercase first name does not affect the
		// order.
		Cfg.sortBy = "LastFirst";
		View contacts = startOn(R.id.tab_contacts);
		assertEquals("[carl Xu, Bob Young, Ann Zed]", names(contacts).toString());

		// Company descending gives Beta, Alpha, then the client with no company. Display LastFirst
		// shows the last name first, and isReload is set so that back() shows the list with the
		// new settings.
		Cfg.sortBy = "Company";
		Cfg.sortOrder = "desc";
		Cfg.display = "LastFirst";
		MainActivity.isReload = true;
		assertEquals("[Zed Ann, Young Bob, Xu carl]", names(back()).toString());
	}

	@Test
	public void contactRowSlidesLeftToShowItsIcons() {
		Screens.client("Ann", "Lee");
		View contacts = startOn(R.id.tab_contacts);
		ListView list = (ListView) contacts.findViewById(R.id.list_contact_body);
		View front = row(contacts, 0).findViewById(R.id.front);
		// The touches run at the row's vertical middle so that they land on row 0.
		float y = row(contacts, 0).getHeight() / 2f;
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		// Pressing at x=300, then moving to 260 and to 20, swipes 280 px left in events 0, 10, 20
		// and 30 ms apart. Afterwards the row's front view must be shifted left.
		float[] xs = { 300, 260, 20, 20 };
		for (int i = 0; i < actions.length; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(0, i * 10, actions[i], xs[i], y, 0));
		}
		Screens.idle(100);
		assertTrue(front.getTranslationX() < 0);
	}

	@Test
	public void listScreensCloseTheirCursors() {
		Screens.client("Ann", "Lee");
		Screens.client("Bob", "Wu");
		int open = 0;
		// the first start opens the services' databases, which stay open
		for (int i = 0; i < 2; i++) {
			// open ends up as the count taken before the second start, and it is the baseline that
			// every later check compares against.
			open = Screens.openResources();
			ActivityController<MainActivity> start = Robolectric.buildActivity(MainActivity.class).setup();
			Screens.idle(100);
			start.pause().stop().destroy();
		}
		assertEquals(open, Screens.openResources());
		Intent intent = new Intent().putExtra("SyncId", "");
		for (Class<? extends Activity> type : Arrays.asList(CategoryDetailActivity.class, AddMemberToCategoryActivity.class)) {
			ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent).setup();
			// Typing 'a' and then clearing the search box makes the screen filter its list twice
			// before it is destroyed, so any cursor opened for those searches must also be closed.
			Screens.idle(100);
			((EditText) screen.get().findViewById(R.id.edit_search)).setText("a");
			((EditText) screen.get().findViewById(R.id.edit_search)).setText("");
			Screens.idle(100);
			screen.pause().stop().destroy();
			// The class name labels which screen left a resource open.
			assertEquals(type.getName(), open, Screens.openResources());
		}
	}

	@Test
	public void newTablesMakesTheFourTmpTablesInTheSameDatabase() {
		UpgradeService upgrade = Screens.services().getUpgradeService();
		// NewTables is expected to create a _tmp_ copy of each of the four tables with the same
		// column names and types.
		upgrade.NewTables();
		SQLiteDatabase db = upgrade.DB();
		for (String table : new String[] { "CATEGORY", "CLIENT", "RECORD", "SETTING" }) {
			assertEquals(columns(db, "T_" + table), columns(db, "_tmp_" + table));
		}
		// A row written through the upgrade service's database must be visible to the client
		// service, so both must use the same database.
		db.execSQL("INSERT INTO T_CLIENT (FIRST_NAME, DELETE_STATE) VALUES (?, 0)", new Object[] { "Ann" });
		assertEquals("Ann", onlyClient().getFirstName());
	}

	// --- helpers ---

	private static String columns(SQLiteDatabase db, String table) {
		Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
		StringBuilder columns = new StringBuilder();
		while (c.moveToNext()) columns.append(c.getString(1)).append(' ').append(c.getString(2)).append(',');
		c.close();
		return columns.toString();
	}

	/**
	 * Saves a client whose company may be null; the sort test relies on that.
	 */
	private static Client client(String first, String last, String company) {
		Client client = new Client();
		client.setFirstName(first);
		client.setLastName(last);
		client.setCompany(company);
		Screens.services().getClientService().save(client);
		return client;
	}

	/**
	 * Links the record by the client's sync id and sets both its date and its bell time to the UTC
	 * form of the given local date, so the reminder falls on the same moment.
	 */
	private static Record record(Client client, String description, Date date) {
		Record record = new Record();
		record.setClientId(client.getSyncId());
		record.setDescription(description);
		record.date = DateHelper.getUTCByLocal(date);
		record.setBellTime(DateHelper.getUTCByLocal(date));
		Screens.services().getRecordService().save(record);
		return record;
	}

	/** The one live client in the database. */
	private static Client onlyClient() {
		// An empty category and key select all live clients; the assertion fails the test unless
		// exactly one exists.
		List<Client> all = Screens.services().getClientService().findAllByCategoryIdAndKey("", "");
		assertEquals(1, all.size());
		return all.get(0);
	}

	private View start() {
		// Keeps the controller for back() and the activity for tab() and row lookups, then returns
		// the screen that is shown.
		mainCtl = Robolectric.buildActivity(MainActivity.class).setup();
		main = mainCtl.get();
		Screens.idle(100);
		return Screens.shown(main);
	}

	private View startOn(int tabId) {
		start();
		return tab(tabId);
	}

	private View tab(int tabId) {
		// Clicking a tab switches the shown screen; idling lets it load before it is returned.
		main.findViewById(tabId).performClick();
		Screens.idle(100);
		return Screens.shown(main);
	}

	/** The main screen comes back to the front. */
	private View back() {
		// Pausing and resuming runs the same lifecycle as coming back from another screen, and the
		// tests use it to see saved changes in the list.
		mainCtl.pause().resume();
		Screens.idle(100);
		return Screens.shown(main);
	}

	private static void type(Activity form, int includeId, String text) {
		// includeId names an included layout, and Screens.input finds the input inside it.
		Screens.input(form, includeId).setText(text);
	}

	/** Confirms the dialog shown last. */
	static void ok() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Only the most recent dialog is reached, so ok() must follow the click that opened it.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.idle(100);
	}

	private static View row(View screen, int position) {
		ListView list = (ListView) screen.findViewById(R.id.list_contact_body);
		// getChildAt counts only laid-out rows, so the position is shifted by the first visible
		// one: with first visible 3, position 5 is child 2.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** The names of a client list's shown rows, top down. */
	static List<String> names(View screen) {
		// Accepts a ListView directly, as on the merge screen, or else looks up the contacts list
		// inside the given screen.
		ListView list = screen instanceof ListView ? (ListView) screen : (ListView) screen.findViewById(R.id.list_contact_body);
		List<String> names = new ArrayList<String>();
		// Only child views are read, so rows scrolled out of view are missing from the result.
		for (int i = 0; i < list.getChildCount(); i++) {
			names.add(((TextView) list.getChildAt(i).findViewById(R.id.text_body_row)).getText().toString());
		}
		return names;
	}
}
