/*
 * Robolectric tests cover creating, refusing, listing, drawing, editing, copying and deleting
 * client records, and naming the custom record fields. Records are seeded straight through the
 * record service by record(), which stores the local dates that at() builds as UTC. Screens are
 * opened with open() or followed with Screens.next. Dialogs are driven through
 * ShadowDialog.getLatestDialog, so each helper acts on whichever dialog was shown last. open, pick
 * and ok stay static and package visible because RemindersTest imports them.
 */
package com.welritro.customerkeeper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.squareup.timessquare.CalendarPickerView;
import com.welritro.customerkeeper.activity.CustomActivity;
import com.welritro.customerkeeper.activity.CustomerDetailActivity;
import com.welritro.customerkeeper.activity.MainActivity;
import com.welritro.customerkeeper.activity.RecordCopyActivity;
import com.welritro.customerkeeper.activity.RecordDetailActivity;
import com.welritro.customerkeeper.activity.RecordEditActivity;
import com.welritro.customerkeeper.activity.SelectCustomerActivity;
import com.welritro.customerkeeper.enter.Client;
import com.welritro.customerkeeper.enter.Record;
import com.welritro.customerkeeper.enter.Setting;
import com.welritro.ui.DensityUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecordsTest {

	@Before
	public void setUp() {
		// Gives each test fresh services, caches and default settings over the new database.
		Screens.reset();
	}

	@Test
	public void createsARecordForAClient() {
		Client ann = Screens.client("Ann", "Lee");
		// Screens take the client's row id as clientId, while records point to the client's sync
		// id, as the lookup after saving shows.
		CustomerDetailActivity detail = open(CustomerDetailActivity.class, new Intent().putExtra("clientId", ann.getId()));
		// The right top-bar button on the customer screen starts the editor for a new record.
		detail.findViewById(R.id.top_bar_right).performClick();
		RecordEditActivity edit = Screens.next(detail, RecordEditActivity.class);
		Screens.input(edit, R.id.record_edit_description).setText("Fitting");
		// A month from now at 10:30 local time; the seconds stay as now until they are cleared
		// before the comparison.
		Calendar when = Calendar.getInstance();
		when.add(Calendar.MONTH, 1);
		when.set(Calendar.HOUR_OF_DAY, 10);
		when.set(Calendar.MINUTE, 30);
		Screens.input(edit, R.id.record_edit_date).performClick();
		// Drives the date dialog opened by tapping the date field.
		pick(when);
		Screens.input(edit, R.id.record_edit_time).performClick();
		// The duration dialog lays its hours and minutes out as rows of clickable children.
		LinearLayout hours = (LinearLayout) ShadowDialog.getLatestDialog().findViewById(R.id.hour);
		LinearLayout mins = (LinearLayout) ShadowDialog.getLatestDialog().findViewById(R.id.mins);
		hours.getChildAt(2).performClick();
		for (int i = 0; i < 5; i++) mins.getChildAt(2).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		// The picks end as 1 hour and 5 minutes, which is saved as a duration of 65 minutes.
		assertEquals("1 hours 5 mins", Screens.input(edit, R.id.record_edit_time).getText().toString());
		edit.findViewById(R.id.but_save).performClick();

		assertTrue(edit.isFinishing());
		List<Record> saved = Screens.services().getRecordService().findAllRecordByClientId(ann.getSyncId());
		assertEquals(1, saved.size());
		Record r = saved.get(0);
		assertEquals("Fitting", r.getDescription());
		assertEquals(65, r.getDuration().intValue());
		// The saved date has no seconds, so they are cleared before comparing its UTC text.
		when.set(Calendar.SECOND, 0);
		assertEquals(utc(when.getTime()), DateHelper.formatDate(r.getDate()));
		// The bell is set 15 minutes before the record: 10:30 gives 10:15.
		when.add(Calendar.MINUTE, -15);
		assertEquals(utc(when.getTime()), DateHelper.formatDate(r.getBellTime()));
	}

	@Test
	public void refusesARecordWithoutDescriptionOrDate() {
		Client ann = Screens.client("Ann", "Lee");
		RecordEditActivity edit = open(RecordEditActivity.class, new Intent().putExtra("clientId", ann.getId()));
		edit.findViewById(R.id.but_save).performClick();
		// Saving with no description leaves the screen open and shows this hint in the empty
		// field.
		assertEquals("Enter a description", Screens.input(edit, R.id.record_edit_description).getHint().toString());
		Screens.input(edit, R.id.record_edit_description).setText("Fitting");
		// With a description now given, only the date is missing, so the second save is refused as
		// well and nothing is stored.
		Screens.input(edit, R.id.record_edit_date).setText("");
		edit.findViewById(R.id.but_save).performClick();
		assertFalse(edit.isFinishing());
		assertEquals(0, Screens.services().getRecordService().findAllByNoDelete().size());
	}

	@Test
	public void listsTheRecordsThatClashWithATimeBand() {
		Client ann = Screens.client("Ann", "Lee");
		// Seeded for today: 10:00 to 11:00, 13:00 with no duration, 08:00 to 10:00, and a 10:00
		// record whose client is then marked deleted.
		record(Screens.client("Bob", "Wu"), "Consult", at(0, 10, 0), 60);
		record(Screens.client("Cid", "Ho"), "Call", at(0, 13, 0), 0);
		record(Screens.client("Dan", "Ng"), "Repair", at(0, 8, 0), 120);
		Client gone = Screens.client("Eve", "Li");
		record(gone, "Gone", at(0, 10, 0), 30);
		gone.setDeleteState(1);
		Screens.services().getClientService().update(gone);

		RecordEditActivity edit = open(RecordEditActivity.class, new Intent().putExtra("clientId", ann.getId()));
		View line = edit.findViewById(R.id.img_line);
		// the fourth band of the timeline: 09:00 to 12:00
		float x = 300f * edit.getResources().getDisplayMetrics().widthPixels / 640f;
		// A down and an up at the same point make a tap on the timeline.
		line.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 5, 0));
		line.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 5, 0));

		assertEquals(View.VISIBLE, edit.findViewById(R.id.linear_list).getVisibility());
		ListView list = (ListView) edit.findViewById(R.id.list_record);
		// Against 09:00 to 12:00, only the 10:00 and 08:00–10:00 records clash; the 13:00 one lies
		// outside, and the deleted client's record is left out.
		assertEquals(2, list.getAdapter().getCount());
		String rows = ListsTest.rows(list).toString();
		assertTrue(rows, rows.contains("Bob Wu Consult") && rows.contains("1 hours") && rows.contains("Dan Ng Repair"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void timelineDrawsTheMinutesOfEachRecord() {
		Client ann = Screens.client("Ann", "Lee");
		Record r = record(ann, "Fitting", at(0, 14, 0), 45);
		record(Screens.client("Bob", "Wu"), "Consult", at(0, 10, 0), 45);
		// Starts at 22:30 yesterday and runs 180 minutes, so it reaches 01:30 today.
		record(Screens.client("Cid", "Ho"), "Repair", at(-1, 22, 30), 180);
		RecordEditActivity edit = open(RecordEditActivity.class, new Intent().putExtra("clientId", ann.getId()).putExtra("recordId", r.getId()));
		// 10:30 falls in the 10:00 record, 01:15 in the part carried over from yesterday, and
		// 14:30 in the record being edited.
		assertTrue(drawn(edit, 10.5f, 1));
		assertTrue(drawn(edit, 1.25f, 2));
		assertTrue(drawn(edit, 14.5f, 0));
	}

	@Test
	public void editsOpensAndDeletesARecord() {
		Client ann = Screens.client("Ann", "Lee");
		Record r = record(ann, "Fitting", at(0, 10, 0), 90);
		CustomerDetailActivity customer = open(CustomerDetailActivity.class, new Intent().putExtra("clientId", ann.getId()));
		ListView records = (ListView) customer.findViewById(R.id.list_record);
		// The first row exists only after the list has laid out, which the idling in open allows.
		records.getChildAt(0).findViewById(R.id.record_view).performClick();
		RecordDetailActivity detail = Screens.next(customer, RecordDetailActivity.class);
		String shown = Screens.texts(detail.getWindow().getDecorView()).toString();
		// The detail shows the description, the duration as "1 hours 30 mins", and the date in
		// this pattern under the default locale.
		assertTrue(shown, shown.contains("Fitting") && shown.contains("1 hours 30 mins")
				&& shown.contains(new SimpleDateFormat("MMM dd,yyyy hh:mm aa").format(at(0, 10, 0))));

		detail.findViewById(R.id.top_bar_right).performClick();
		RecordEditActivity edit = Screens.next(detail, RecordEditActivity.class);
		assertEquals("Fitting", Screens.input(edit, R.id.record_edit_description).getText().toString());
		Screens.input(edit, R.id.record_edit_description).setText("Second fitting");
		edit.findViewById(R.id.but_save).performClick();
		// Saving from the editor finishes the detail screen that opened it.
		assertTrue(detail.isFinishing());
		List<Record> all = Screens.services().getRecordService().findAllByNoDelete();
		assertEquals(1, all.size());
		assertEquals("Second fitting", all.get(0).getDescription());

		detail = open(RecordDetailActivity.class, new Intent().putExtra("clientId", ann.getId()).putExtra("recordId", r.getId()));
		detail.findViewById(R.id.btn_delete).performClick();
		// Confirms the delete dialog; the record then leaves the undeleted records.
		ok();
		assertTrue(detail.isFinishing());
		assertEquals(0, Screens.services().getRecordService().findAllByNoDelete().size());
	}

	@Test
	public void copiesARecordToAnotherClient() {
		Client ann = Screens.client("Ann", "Lee");
		Client bob = Screens.client("Bob", "Wu");
		// A third client lets the search "bo" narrow three clients to one.
		Screens.client("Cid", "Ho");
		Record r = record(ann, "Fitting", at(0, 10, 0), 90);
		RecordDetailActivity detail = open(RecordDetailActivity.class, new Intent().putExtra("clientId", ann.getId()).putExtra("recordId", r.getId()));
		detail.findViewById(R.id.btn_copy_to_new).performClick();
		// The copy screen is built from the started intent by hand, so its controller can cycle
		// its lifecycle later.
		Intent intent = shadowOf(detail).getNextStartedActivity();
		ActivityController<RecordCopyActivity> controller = Robolectric.buildActivity(RecordCopyActivity.class, intent).setup();
		Screens.idle(100);
		RecordCopyActivity copy = controller.get();
		assertEquals("Ann Lee", ((TextView) copy.findViewById(R.id.txt_name)).getText().toString());

		copy.findViewById(R.id.view_select).performClick();
		SelectCustomerActivity select = Screens.next(copy, SelectCustomerActivity.class);
		((EditText) select.findViewById(R.id.edit_search)).setText("bo");
		ListView list = (ListView) select.findViewById(R.id.listview);
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		assertTrue(select.isFinishing());
		// Going through stop and restart back to resume brings the copy screen forward again,
		// where it shows the picked client.
		controller.pause().stop().restart().start().resume();
		assertEquals("Bob Wu", ((TextView) copy.findViewById(R.id.txt_name)).getText().toString());

		copy.findViewById(R.id.btn_copy).performClick();
		List<Record> copies = Screens.services().getRecordService().findAllRecordByClientId(bob.getSyncId());
		assertEquals(1, copies.size());
		Record made = copies.get(0);
		// The copy keeps the description, the 90-minute duration and the date.
		assertEquals("Fitting 90 " + DateHelper.formatDate(r.getDate()), made.getDescription() + " " + made.getDuration() + " " + DateHelper.formatDate(made.getDate()));
		// The copy gets a sync id of its own, and the original stays with Ann.
		assertNotEquals(r.getSyncId(), made.getSyncId());
		assertEquals(1, Screens.services().getRecordService().findAllRecordByClientId(ann.getSyncId()).size());
		// After copying, the detail screen of the new record is started with its id and Bob's.
		Intent shown = shadowOf(copy).getNextStartedActivity();
		assertEquals(RecordDetailActivity.class.getName(), shown.getComponent().getClassName());
		assertEquals(made.getId().longValue(), shown.getLongExtra("recordId", 0));
		assertEquals(bob.getId().longValue(), shown.getLongExtra("clientId", 0));
	}

	@Test
	public void customFieldsAreNamedAndHiddenOnTheRecordScreens() {
		Client ann = Screens.client("Ann", "Lee");
		Record r = record(ann, "Fitting", at(0, 10, 0), 0);
		// S2 is set straight on the stored record, so its value can be checked on the detail
		// screen.
		r.setS2("Red");
		Screens.services().getRecordService().update(r);
		MainActivity main = ListsTest.main();
		Screens.shown(main).findViewById(R.id.top_bar_left).performClick();
		main.findViewById(R.id.btnCustom).performClick();
		CustomActivity custom = Screens.next(main, CustomActivity.class);
		((EditText) custom.findViewById(R.id.custom1).findViewById(R.id.set_input)).setText("Price");
		((CheckBox) custom.findViewById(R.id.custom1).findViewById(R.id.set_checkBox)).setChecked(true);
		((EditText) custom.findViewById(R.id.custom2).findViewById(R.id.set_input)).setText("Colour");
		custom.findViewById(R.id.top_bar_right).performClick();
		assertTrue(custom.isFinishing());
		Setting setting = Screens.services().getSetService().getAppSetting();
		// Each custom field keeps a name and a flag: Price, checked, gives 1, and Colour,
		// unchecked, gives 0.
		assertEquals("Price|1|Colour|0", setting.sn1 + "|" + setting.s1 + "|" + setting.sn2 + "|" + setting.s2);

		RecordEditActivity edit = open(RecordEditActivity.class, new Intent().putExtra("clientId", ann.getId()));
		// The editor shows only the checked field, and hides the unchecked one and the unnamed
		// third.
		assertEquals("Price", label(edit, R.id.record_edit_custom1));
		assertEquals(View.VISIBLE, edit.findViewById(R.id.record_edit_custom1).getVisibility());
		assertEquals(View.GONE, edit.findViewById(R.id.record_edit_custom2).getVisibility());
		assertEquals(View.GONE, edit.findViewById(R.id.record_edit_custom3).getVisibility());
		Screens.input(edit, R.id.record_edit_description).setText("Hem");
		Screens.input(edit, R.id.record_edit_custom1).setText("120");
		edit.findViewById(R.id.but_save).performClick();
		// The value typed into the first custom field is stored as S1.
		assertEquals("120", Screens.services().getRecordService().findAllByNoDelete().get(0).getS1());

		RecordDetailActivity detail = open(RecordDetailActivity.class, new Intent().putExtra("clientId", ann.getId()).putExtra("recordId", r.getId()));
		// The detail shows both named fields, the unchecked Colour included, with the record's
		// values; replace drops the "null" that texts appends for a missing hint.
		assertEquals("[Price, ]", Screens.texts(detail.findViewById(R.id.record_edit_custom1)).toString().replace("null", ""));
		assertEquals("[Colour, Red]", Screens.texts(detail.findViewById(R.id.record_edit_custom2)).toString().replace("null", ""));
		assertEquals(View.GONE, detail.findViewById(R.id.record_edit_custom3).getVisibility());
	}

	// --- helpers

	static Record record(Client c, String description, Date localDate, int minutes) {
		Record r = new Record();
		r.setClientId(c.getSyncId());
		r.setDescription(description);
		// The date field takes the UTC form of the local date, as the screens store it.
		r.date = DateHelper.getUTCByLocal(localDate);
		r.setDuration(minutes);
		Screens.services().getRecordService().save(r);
		return r;
	}

	/** In days from today, at hour:minute, local time. */
	static Date at(int days, int hour, int minute) {
		// Seconds and milliseconds are zeroed so dates match the minute-precise ones the screens
		// save.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, days);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	/** A local date as stored UTC text. */
	static String utc(Date local) {
		return DateHelper.formatDate(DateHelper.getUTCByLocal(local));
	}

	static <T extends Activity> T open(Class<T> type, Intent intent) {
		// Points the intent at the activity class, so the intent the activity reads names its
		// component.
		intent.setClass(RuntimeEnvironment.getApplication(), type);
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		Screens.idle(100);
		return activity;
	}

	static String label(Activity a, int row) {
		// Reads the label of an input row.
		return ((TextView) a.findViewById(row).findViewById(R.id.text_input_lable)).getText().toString();
	}

	/** On the DateDialog shown last: picks the year, month, day and time of when, then OK. */
	static void pick(Calendar when) {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		Spinner year = (Spinner) d.findViewById(R.id.spinner_year);
		// Finds the year by its text in the spinner's adapter, since the list of years is not a
		// fixed range.
		year.setSelection(((ArrayAdapter<String>) year.getAdapter()).getPosition("" + when.get(Calendar.YEAR)));
		// Idles after each spinner change so what it posts on the main looper runs before the next
		// step.
		Screens.idle(10);
		((Spinner) d.findViewById(R.id.spinner_month)).setSelection(when.get(Calendar.MONTH));
		Screens.idle(10);
		((CalendarPickerView) d.findViewById(R.id.calendar_view)).selectDate(when.getTime());
		// Opens the time picker; its OK is tapped before the date dialog's own OK.
		d.findViewById(R.id.spinner_time).performClick();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(when.get(Calendar.HOUR_OF_DAY), when.get(Calendar.MINUTE));
		time.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.idle(10);
	}

	/** Whether the timeline has a line at this hour in this row (0 is the edited record's). */
	static boolean drawn(RecordEditActivity edit, float hour, int row) {
		Bitmap line = ((BitmapDrawable) ((ImageView) edit.findViewById(R.id.img_line)).getDrawable()).getBitmap();
		// The timeline starts 36 dp in and spans 568 dp for 24 hours, with rows stacked 10 dp
		// upward from the middle: 10.5 hours is 36 + 248.5 = 284.5 dp. Any non-zero pixel counts
		// as drawn.
		return line.getPixel(DensityUtil.dip2px(edit, 36 + 568 / 24f * hour), line.getHeight() / 2 - DensityUtil.dip2px(edit, row * 10)) != 0;
	}

	/** Presses OK on the dialog shown last. */
	static void ok() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets work posted by the button run before the caller checks the result.
		Screens.idle(10);
	}
}
