/*
 * Robolectric tests of the main screen's upcoming, past and search lists, built from clients and
 * records saved through Screens.services() before MainActivity starts. Dates come from at(d, h, m)
 * calls, and the expected rows show them as day d's header from header() followed by 'hh:mm client
 * description' lines. Rows are read through row(), which asks the adapter for a fresh view of any
 * position, and rows(ListView), which joins each row's texts. The expected lists therefore cover
 * the whole adapter, not just the visible children. Clicks on those views start activities, which
 * are checked through the shadow's next started intent.
 */
package com.welritro.customerkeeper;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.welritro.customerkeeper.activity.CustomerDetailActivity;
import com.welritro.customerkeeper.activity.MainActivity;
import com.welritro.customerkeeper.activity.RecordCopyActivity;
import com.welritro.customerkeeper.activity.RecordDetailActivity;
import com.welritro.customerkeeper.enter.Client;
import com.welritro.customerkeeper.enter.Record;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import static com.welritro.customerkeeper.RecordsTest.at;
import static com.welritro.customerkeeper.RecordsTest.ok;
import static com.welritro.customerkeeper.RecordsTest.record;
import static com.welritro.customerkeeper.RecordsTest.utc;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ListsTest {

	@Before
	public void setUp() {
		Screens.reset();
	}

	@Test
	public void upcomingShowsRecordsAndBirthdaysByDayAndActsOnThem() {
		Client ann = Screens.client("Ann", "Lee");
		Client bob = Screens.client("Bob", "Wu");
		// Bob's birthday is set to tomorrow's month and day in 1990, so it is listed under
		// tomorrow.
		bob.setBirthday(DateHelper.parseDate(new java.text.SimpleDateFormat("1990-MM-dd 00:00:00").format(at(1, 0, 0))));
		Screens.services().getClientService().update(bob);
		// Fitting is saved before Measure but starts an hour later; the list is expected to order
		// them by time.
		Record fitting = record(ann, "Fitting", at(1, 10, 0), 0);
		record(ann, "Measure", at(1, 9, 0), 0);
		record(ann, "Pickup", at(2, 9, 0), 0);
		// Text expected on Bob's birthday row: his name, the word birthday and the full birth
		// date.
		String birthday = "Bob Wu's birthday 1990" + new java.text.SimpleDateFormat("-MM-dd").format(at(1, 0, 0));

		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		Screens.idle(100);
		MainActivity main = controller.get();
		ListView list = (ListView) Screens.shown(main).findViewById(R.id.record_list);
		// Row indices used below: 0 is tomorrow's header, 1 the birthday, 2 Measure, 3 Fitting, 4
		// the next day's header and 5 Pickup.
		assertEquals(rows(header(1), birthday, "09:00 Ann Lee Measure", "10:00 Ann Lee Fitting", header(2), "09:00 Ann Lee Pickup"), rows(list));

		// Each click starts an activity with an id extra: a record row passes recordId, and the
		// birthday row passes Bob's clientId.
		row(list, 3).findViewById(R.id.content_record).performClick();
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(RecordDetailActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(fitting.getId().longValue(), open.getLongExtra("recordId", 0));
		row(list, 1).findViewById(R.id.content_client).performClick();
		open = shadowOf(main).getNextStartedActivity();
		assertEquals(CustomerDetailActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(bob.getId().longValue(), open.getLongExtra("clientId", 0));
		row(list, 3).findViewById(R.id.image_record_copy).performClick();
		open = shadowOf(main).getNextStartedActivity();
		assertEquals(RecordCopyActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(fitting.getId().longValue(), open.getLongExtra("recordId", 0));

		// 08:00 tomorrow is picked in the reminder dialog, and the bell time is expected to be
		// stored as that local time in UTC.
		Calendar bell = Calendar.getInstance();
		bell.setTime(at(1, 8, 0));
		row(list, 3).findViewById(R.id.image_record_bell).performClick();
		RecordsTest.pick(bell);
		assertEquals(utc(at(1, 8, 0)), DateHelper.formatDate(((Record) Screens.services().getRecordService().findById(fitting.getId())).getBellTime()));

		// Deleting Fitting removes its row at once and soft-deletes the record with deleteState 1;
		// the rows after it move up, so Pickup becomes row 4.
		row(list, 3).findViewById(R.id.image_record_delete).performClick();
		ok();
		assertEquals(rows(header(1), birthday, "09:00 Ann Lee Measure", header(2), "09:00 Ann Lee Pickup"), rows(list));
		assertEquals(1, ((Record) Screens.services().getRecordService().findById(fitting.getId())).deleteState.intValue());

		// Copying Pickup and resuming the main screen adds a second, identical Pickup row.
		row(list, 4).findViewById(R.id.image_record_copy).performClick();
		Screens.next(main, RecordCopyActivity.class).findViewById(R.id.btn_copy).performClick();
		controller.pause().resume();
		Screens.idle(100);
		assertEquals(rows(header(1), birthday, "09:00 Ann Lee Measure", header(2), "09:00 Ann Lee Pickup", "09:00 Ann Lee Pickup"), rows(list));
	}

	@Test
	public void westOfUtcABirthdayIsListedUnderItsOwnDay() {
		TimeZone zone = TimeZone.getDefault();
		// New York is behind UTC; the previous default zone is restored in finally so that later
		// tests keep their own zone.
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		try {
			java.text.SimpleDateFormat born = new java.text.SimpleDateFormat("1990-MM-dd 00:00:00");
			Client bob = Screens.client("Bob", "Wu");
			// A birthday two days ahead must head the upcoming list under its own day's header.
			bob.setBirthday(DateHelper.parseDate(born.format(at(2, 0, 0))));
			Screens.services().getClientService().update(bob);
			Client cid = Screens.client("Cid", "Ho");
			// A birthday three days back, checked under its own day on the past tab.
			cid.setBirthday(DateHelper.parseDate(born.format(at(-3, 0, 0))));
			Screens.services().getClientService().update(cid);

			MainActivity main = main();
			assertEquals(header(2), rows((ListView) Screens.shown(main).findViewById(R.id.record_list)).get(0));
			main.findViewById(R.id.tab_past).performClick();
			Screens.idle(100);
			assertEquals(header(-3), rows((ListView) Screens.shown(main).findViewById(R.id.record_list)).get(0));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void pastListsDaysNewestFirstAndTheirRecordsByTime() {
		Client ann = Screens.client("Ann", "Lee");
		record(ann, "Late", at(-2, 11, 0), 0);
		record(ann, "Early", at(-2, 8, 0), 0);
		record(ann, "Before", at(-4, 9, 0), 0);
		// Started an hour ago with 180 as its last argument, this record is expected on both the
		// upcoming and the past tab.
		record(ann, "Running", new Date(System.currentTimeMillis() - 3600000), 180);
		Client gone = Screens.client("Eve", "Li");
		// Eve is soft-deleted after her record is saved, and that record must not be listed.
		record(gone, "Gone", at(-2, 10, 0), 0);
		gone.setDeleteState(1);
		Screens.services().getClientService().update(gone);

		MainActivity main = main();
		List<String> upcoming = rows((ListView) Screens.shown(main).findViewById(R.id.record_list));
		assertTrue(upcoming.toString(), upcoming.toString().contains("Running"));
		main.findViewById(R.id.tab_past).performClick();
		Screens.idle(100);
		List<String> past = rows((ListView) Screens.shown(main).findViewById(R.id.record_list));
		// Only the last five rows are compared because Running adds rows above them. Days run
		// newest first (day −2 before day −4), and records within a day run oldest first (08:00
		// before 11:00).
		assertEquals(rows(header(-2), "08:00 Ann Lee Early", "11:00 Ann Lee Late", header(-4), "09:00 Ann Lee Before"), past.subList(past.size() - 5, past.size()));
		assertTrue(past.toString(), past.toString().contains("Running") && !past.toString().contains("Gone"));
	}

	@Test
	public void searchFindsClientsAndRecordsByAWord() {
		Client ann = Screens.client("Ann", "Lee");
		ann.setCompany("Acme");
		Screens.services().getClientService().update(ann);
		Record r = record(Screens.client("Bob", "Wu"), "Hem trousers", at(1, 9, 0), 0);
		MainActivity main = main();
		main.findViewById(R.id.tab_search).performClick();
		Screens.idle(100);
		View search = Screens.shown(main);
		EditText word = (EditText) search.findViewById(R.id.edit_search);
		ListView list = (ListView) search.findViewById(R.id.list_search);

		// Lowercase 'acm' is expected to find Acme; a client hit row shows the name and the
		// company.
		word.setText("acm");
		assertEquals("[Ann Lee Acme]", rows(list).toString());
		row(list, 0).findViewById(R.id.contact_view).performClick();
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(CustomerDetailActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(ann.getId().longValue(), open.getLongExtra("clientId", 0));

		// A record hit row shows the client, the description and the date from
		// DateHelper.formatDate; clicking it opens the record, not the client.
		word.setText("trouser");
		assertEquals("[Bob Wu Hem trousers " + DateHelper.formatDate(at(1, 9, 0)) + "]", rows(list).toString());
		row(list, 0).findViewById(R.id.contact_view).performClick();
		open = shadowOf(main).getNextStartedActivity();
		assertEquals(RecordDetailActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(r.getId().longValue(), open.getLongExtra("recordId", 0));

		// The cancel icon empties the search word.
		search.findViewById(R.id.img_cancel).performClick();
		assertEquals("", word.getText().toString());
	}

	@Test
	public void searchLooksInEveryClientFieldAndCustomField() {
		Client c = Screens.client("Ann", "Lee");
		c.setMobile("5550101");
		c.setWork("5550202");
		c.setHome("5550303");
		c.setEmail("ann@shop.example");
		c.setAddress("12 Elm Street");
		Screens.services().getClientService().update(c);
		Record r = new Record();
		r.setClientId(Screens.client("Bob", "Wu").getSyncId());
		r.setDescription("Visit");
		r.date = DateHelper.getUTCByLocal(at(1, 9, 0));
		// S10 is a custom record field, and the last check finds this record through it alone.
		r.setS10("Velvet");
		Screens.services().getRecordService().save(r);
		MainActivity main = main();
		main.findViewById(R.id.tab_search).performClick();
		Screens.idle(100);
		EditText word = (EditText) Screens.shown(main).findViewById(R.id.edit_search);
		ListView list = (ListView) Screens.shown(main).findViewById(R.id.list_search);
		// Each word matches a single field of Ann's, so each search must return only Ann; no idle
		// runs between typing and reading the rows.
		for (String w : new String[] { "Lee", "0101", "0202", "0303", "shop.ex", "Elm" }) {
			word.setText(w);
			assertEquals(w, "[Ann Lee]", rows(list).toString());
		}
		word.setText("velv");
		assertEquals("[Bob Wu Visit " + DateHelper.formatDate(at(1, 9, 0)) + "]", rows(list).toString());
	}

	// --- helpers

	static MainActivity main() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Screens.idle(100);
		return main;
	}

	static String header(int days) {
		// Day header text in DATE_FORMAT_WEEK for midnight of the given day offset, formatted in
		// the current default zone.
		return new java.text.SimpleDateFormat(DateHelper.DATE_FORMAT_WEEK).format(at(days, 0, 0));
	}

	static List<String> rows(String... rows) {
		return java.util.Arrays.asList(rows);
	}

	static View row(ListView list, int i) {
		// Builds a new view for any position without it being laid out; clicks go to the listeners
		// the adapter set on that view.
		return list.getAdapter().getView(i, null, list);
	}

	/** Each row's shown texts, joined by spaces. */
	static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			String text = "";
			for (String t : Screens.texts(row(list, i))) {
				// Removes the text 'null' wherever it occurs and skips empty pieces: the texts
				// '09:00', 'null', 'Measure' give '09:00 Measure'.
				if (!t.replace("null", "").isEmpty()) text += " " + t.replace("null", "");
			}
			rows.add(text.trim());
		}
		return rows;
	}
}
