/*
 * Robolectric tests check that record bells and client birthdays schedule AlarmManager alarms, and
 * that firing one runs ActionService and posts a notification. They also check that deleting
 * cancels the right alarm and that a boot broadcast sets the alarms again. Alarms are matched by
 * request code, as given by Record._getUniqueId or Client._getUniqueId. Both alarm() and settle()
 * poll up to 50 times at 100 ms: alarm() for an alarm to appear or vanish, and settle() for
 * ClientService's inner-class threads to finish. born and bell save clients and records straight
 * through the services.
 */
package com.welritro.customerkeeper;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.welritro.customerkeeper.activity.RecordEditActivity;
import com.welritro.customerkeeper.enter.Client;
import com.welritro.customerkeeper.enter.Record;
import com.welritro.customerkeeper.remind.ActionService;
import com.welritro.customerkeeper.service.ClientService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import static com.welritro.customerkeeper.RecordsTest.ok;
import static com.welritro.customerkeeper.RecordsTest.open;
import static com.welritro.customerkeeper.RecordsTest.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest {

	@Before
	public void setUp() {
		// Clears the statics and Cfg settings, such as the lead times changed below, left by a
		// previous test.
		Screens.reset();
	}

	@Test
	public void aRecordsBellSetsAnAlarmThatNotifiesAndDeletingCancelsIt() {
		Client ann = Screens.client("Ann", "Lee");
		RecordEditActivity edit = open(RecordEditActivity.class, new Intent().putExtra("clientId", ann.getId()));
		Screens.input(edit, R.id.record_edit_description).setText("Fitting");
		Calendar bell = Calendar.getInstance();
		bell.setTime(RecordsTest.at(0, 9, 0));
		bell.add(Calendar.MONTH, 1);
		// Sets the bell through the reminder field, a month ahead at 09:00.
		Screens.input(edit, R.id.record_edit_reminder).performClick();
		pick(bell);
		edit.findViewById(R.id.but_save).performClick();
		Record r = Screens.services().getRecordService().findAllByNoDelete().get(0);

		// The alarm fires at the bell's local time and its notification carries the record's
		// description.
		ShadowAlarmManager.ScheduledAlarm alarm = alarm(Record._getUniqueId(r.getId()), true);
		assertEquals(bell.getTimeInMillis(), alarm.getTriggerAtMs());
		assertEquals("Fitting", fire(alarm).tickerText.toString());

		edit = open(RecordEditActivity.class, new Intent().putExtra("clientId", ann.getId()).putExtra("recordId", r.getId()));
		// On an existing record the right top-bar button deletes it after the dialog is confirmed,
		// and its alarm is then awaited as gone.
		edit.findViewById(R.id.top_bar_right).performClick();
		ok();
		assertNull(alarm(Record._getUniqueId(r.getId()), false));
	}

	@Test
	public void aBirthdayIsRemindedTheLeadTimeBeforeItsDayInHoursOrMinutes() {
		Calendar day = Calendar.getInstance();
		day.setTime(RecordsTest.at(2, 0, 0));
		Cfg.birthdayRemindTime = 2;
		Cfg.birthdayRemindType = "hour";
		// Keeps the month and day two days ahead at midnight but puts the year at 1990; with a
		// 2-hour lead the alarm is at 22:00 the day before.
		Client bob = born("Bob", new java.text.SimpleDateFormat("1990-MM-dd 00:00:00").format(day.getTime()));
		long uniqueId = Client._getUniqueId(bob.getId());
		assertEquals(day.getTimeInMillis() - 2 * 3600000, alarm(uniqueId, true).getTriggerAtMs());

		Cfg.birthdayRemindTime = 30;
		Cfg.birthdayRemindType = "min";
		// Updating the client reschedules on another thread, and alarm() returns any alarm it
		// finds, so the loop polls until the trigger is the 30-minute one.
		Screens.services().getClientService().update(bob);
		long at = day.getTimeInMillis() - 30 * 60000;
		for (int i = 0; i < 50 && alarm(uniqueId, true).getTriggerAtMs() != at; i++) sleep();
		assertEquals(at, alarm(uniqueId, true).getTriggerAtMs());
		// The ticker names the client with the last name that born() gives.
		assertEquals("Bob Wu's birthday is coming up.", fire(alarm(uniqueId, true)).tickerText.toString());

		// and a record's bell is put the record lead time before its date
		Cfg.recordRemindTime = 1;
		// With a 1-hour lead, a record at 10:00 gets a 09:00 reminder; the text from index 12 on
		// is the time.
		Cfg.recordRemindType = "hour";
		RecordEditActivity edit = open(RecordEditActivity.class, new Intent().putExtra("clientId", bob.getId()));
		Screens.input(edit, R.id.record_edit_date).performClick();
		day.set(Calendar.HOUR_OF_DAY, 10);
		pick(day);
		assertEquals("09:00 AM", Screens.input(edit, R.id.record_edit_reminder).getText().toString().substring(12));
	}

	@Test
	public void deletingAClientCancelsItsBirthdayAndNoOtherClientsRecord() {
		Client ann = born("Ann", "1990-03-15 00:00:00");
		Record r = bell(Screens.client("Bob", "Wu"), RecordsTest.at(1, 9, 0));
		// Ann's row id equals the record's row id, so this proves the two unique ids still differ
		// and stand apart in AlarmManager.
		assertEquals(ann.getId(), r.getId());
		alarm(Client._getUniqueId(ann.getId()), true);
		alarm(Record._getUniqueId(r.getId()), true);

		// Waits for every scheduling thread, so none can set Ann's alarm again after the delete.
		settle();
		ann.setDeleteState(1);
		Screens.services().getClientService().delete(ann, true);
		assertNull(alarm(Client._getUniqueId(ann.getId()), false));
		// The other client's record alarm is still there, at the local time of its bell.
		assertEquals(DateHelper.getLocalByUTC(r.getBellTime()).getTime(), alarm(Record._getUniqueId(r.getId()), true).getTriggerAtMs());
	}

	@Test
	public void aBellLaterTodayIsSetInAZoneAheadOfUtc() {
		TimeZone zone = TimeZone.getDefault();
		// A zone ahead of UTC, so the local and UTC dates of the bell can fall on different days.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
		try {
			// Now, cut to the minute, plus 120 minutes: 10:37:12 gives 12:37:00.
			Date at = new Date((System.currentTimeMillis() / 60000 + 120) * 60000);
			Record r = bell(Screens.client("Ann", "Lee"), at);
			assertEquals(at.getTime(), alarm(Record._getUniqueId(r.getId()), true).getTriggerAtMs());
		} finally {
			// Restores the default zone so later tests keep their own.
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void afterABootEveryReminderIsSetAgain() {
		Client bob = born("Bob", "1990-03-15 00:00:00");
		Record r = bell(bob, RecordsTest.at(1, 9, 0));
		alarm(Client._getUniqueId(bob.getId()), true);
		alarm(Record._getUniqueId(r.getId()), true);
		// Lets the scheduling threads finish so none sets an alarm again after they are cancelled.
		settle();
		// a reboot drops every alarm
		AlarmManager manager = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		// Cancelling every scheduled alarm stands in for what a reboot drops.
		for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms()) manager.cancel(a.operation);
		assertNull(alarm(Record._getUniqueId(r.getId()), false));

		// Idling delivers the boot broadcast; alarm() then waits for both reminders to come back.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Screens.idle(10);
		assertNotNull(alarm(Client._getUniqueId(bob.getId()), true));
		assertNotNull(alarm(Record._getUniqueId(r.getId()), true));
	}

	// --- helpers

	static Client born(String first, String birthday) {
		Client c = new Client();
		c.setFirstName(first);
		// The fixed last name gives tickers such as "Bob Wu's birthday is coming up."
		c.setLastName("Wu");
		c.setBirthday(DateHelper.parseDate(birthday));
		Screens.services().getClientService().save(c);
		return c;
	}

	/** A record of the client whose date and bell time are at (local). */
	static Record bell(Client c, Date at) {
		Record r = new Record();
		r.setClientId(c.getSyncId());
		r.setDescription("Fitting");
		r.date = DateHelper.getUTCByLocal(at);
		// The bell time equals the record's date, both in UTC.
		r.setBellTime(r.getDate());
		Screens.services().getRecordService().save(r);
		return r;
	}

	static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
	}

	/**
	 * The alarm of this request code, waiting (reminders are set on a thread of their own) until it
	 * is there or, when present is false, until it is gone; null when there is none.
	 */
	static ShadowAlarmManager.ScheduledAlarm alarm(long requestCode, boolean present) {
		// found is reset on each pass so an alarm that is gone gives null; if several match, the
		// last wins.
		ShadowAlarmManager.ScheduledAlarm found = null;
		for (int i = 0; i < 50; i++) {
			found = null;
			List<ShadowAlarmManager.ScheduledAlarm> all = alarms().getScheduledAlarms();
			for (ShadowAlarmManager.ScheduledAlarm a : all) {
				if (shadowOf(a.operation).getRequestCode() == requestCode) found = a;
			}
			// Stops once presence matches; after 50 tries the last state is returned as it is.
			if ((found != null) == present) break;
			sleep();
		}
		return found;
	}

	/** Sends the alarm's intent, runs the service it starts, and gives the notification it posts. */
	static Notification fire(ShadowAlarmManager.ScheduledAlarm alarm) {
		try {
			// Sending the alarm's intent starts ActionService; a cancelled intent fails the test.
			alarm.operation.send();
		} catch (android.app.PendingIntent.CanceledException e) {
			throw new RuntimeException(e);
		}
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(ActionService.class.getName(), started.getComponent().getClassName());
		// Robolectric records the started service without running it, so it is built and given one
		// start command here.
		Robolectric.buildService(ActionService.class, started).create().startCommand(0, 1);
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> posted = shadowOf(nm).getAllNotifications();
		// Exactly one notification must be posted, titled with the app name.
		assertEquals(1, posted.size());
		assertEquals("Customer Book", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
		return posted.get(0);
	}

	/** Waits until no thread of ClientService.setAllRemind runs. */
	static void settle() {
		for (int i = 0; i < 50; i++) {
			boolean busy = false;
			// A thread counts as busy while any frame on its stack is in an inner class of
			// ClientService; after 50 tries it returns even if busy.
			for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
				for (StackTraceElement e : stack) busy |= e.getClassName().startsWith(ClientService.class.getName() + "$");
			}
			if (!busy) return;
			sleep();
		}
	}

	static void sleep() {
		try {
			// Waits 100 ms between polls; an interruption fails the test.
			Thread.sleep(100);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
