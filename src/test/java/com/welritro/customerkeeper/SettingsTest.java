/*
 * Robolectric tests that reach the settings screen the way a user does, through the main screen's
 * drawer, and check what each choice changes: saved preferences, the Cfg fields
 * Application.onCreate reads back, the order and form of the contact list, birthday alarms held by
 * AlarmManager, a language switch that restarts the main screen, and the intents of the support,
 * privacy and tutorial rows. openSettings must run first in a test that uses mainController or
 * main, since it is the only place they are set. pick, alarms and client are shared steps: tap a
 * row and a popup entry, wait for reminder threads and filter alarms by kind, and save a client
 * through ManagerService.
 */
package com.welritro.customerkeeper;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welritro.customerkeeper.activity.MainActivity;
import com.welritro.customerkeeper.activity.SettingActivity;
import com.welritro.customerkeeper.activity.SettingLanguageActivity;
import com.welritro.customerkeeper.enter.Client;
import com.welritro.customerkeeper.remind.RemindUtils;
import com.welritro.customerkeeper.service.ManagerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Application context from Robolectric; alarms() reads its AlarmManager and client() hands it
	 * to ManagerService.
	 */
	private Context app;
	/**
	 * Set only by openSettings; tests use it to tear the first main screen down before building a
	 * new one.
	 */
	private ActivityController<MainActivity> mainController;
	private MainActivity main;

	@Before
	public void setUp() {
		Screens.reset();
		app = RuntimeEnvironment.getApplication();
	}

	/** Starts MainActivity, opens its drawer and taps Setting: the settings screen it starts. */
	private ActivityController<SettingActivity> openSettings() {
		mainController = Robolectric.buildActivity(MainActivity.class).setup();
		main = mainController.get();
		// Lets the main screen's posted work run so Screens.shown(main) can return the screen now
		// visible, whose top bar holds the drawer button.
		Screens.idle(100);
		Screens.shown(main).findViewById(R.id.top_bar_left).performClick();
		main.findViewById(R.id.btnSetting).performClick();
		// SettingActivity is built from the intent the main screen really started, so a tap on
		// btnSetting that starts nothing leaves a null intent and the test fails here;
		// getNextStartedActivity also removes that intent from the queue.
		return Robolectric.buildActivity(SettingActivity.class, shadowOf(main).getNextStartedActivity()).setup();
	}

	/** Taps a settings row and the popup list's entry at position. */
	private void pick(SettingActivity settings, int row, int position) {
		settings.findViewById(row).performClick();
		// The row tap must have shown a popup window; the list inside it is taken from the latest
		// one, so picks must happen one row at a time.
		ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.lv_dialog);
		// No view is passed, and position is used as the id too, so the settings code must rely on
		// the position alone.
		list.performItemClick(null, position, position);
	}

	/** Waits for the threads ClientService.setAllRemind starts, and returns the alarms of one kind (act). */
	private List<ShadowAlarmManager.ScheduledAlarm> alarms(int act) throws InterruptedException {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// Unnamed Java threads get names of the form Thread-N, so every such thread is waited
			// for, not only reminder ones; the 5 s cap per thread keeps one that never ends from
			// stalling the test forever.
			if (t.getName().matches("Thread-\\d+")) t.join(5000);
		}
		List<ShadowAlarmManager.ScheduledAlarm> found = new ArrayList<ShadowAlarmManager.ScheduledAlarm>();
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			// An alarm whose intent lacks the act extra reads as 0, so it is only counted when act
			// is 0; these tests ask for act 1, the birthday alarms.
			if (shadowOf(a.operation).getSavedIntent().getIntExtra("act", 0) == act) found.add(a);
		}
		return found;
	}

	private Client client(String first, String last, String company, Date birthday) {
		Client c = new Client();
		c.setFirstName(first);
		c.setLastName(last);
		c.setCompany(company);
		c.setBirthday(birthday);
		// Saved before returning so callers can read the id save gives it, as the alarm check on
		// the id extra does.
		ManagerService.instance(app).getClientService().save(c);
		return c;
	}

	@Test
	public void choicesAreSavedReadBackAtStartAndChangeTheContactList() throws Exception {
		client("Ann", "Zed", "Alpha", DateHelper.parseDate("1980-06-15 00:00:00"));
		client("Bob", "Young", "Beta", null);
		// Only the first client has a birthday, so exactly one birthday alarm exists while
		// reminders are on by default.
		assertEquals(1, alarms(1).size());

		ActivityController<SettingActivity> controller = openSettings();
		SettingActivity settings = controller.get();
		// Position 2 of the sort list is the company choice, as both the label check and the saved
		// "Company" below show; the next click turns the order to descending.
		pick(settings, R.id.linear_sort_order, 2);
		settings.findViewById(R.id.btnClientSortOrder).performClick();
		pick(settings, R.id.linear_display, 1);
		settings.findViewById(R.id.toggle_birthday).performClick();
		((EditText) settings.findViewById(R.id.edit_birthday_reminder)).setText("2");
		// The lead time is typed before the unit is picked, and both are saved together on close:
		// 2 with position 0 becomes 2 "min", and 30 with position 1 becomes 30 "hour".
		pick(settings, R.id.linear_birthday_reminder, 0);
		((EditText) settings.findViewById(R.id.edit_record_reminder)).setText("30");
		pick(settings, R.id.linear_record_reminder, 1);
		assertEquals(settings.getString(R.string.company_name), ((TextView) settings.findViewById(R.id.txt_customer_name)).getText().toString());
		assertEquals(settings.getString(R.string.client_sortby_lf), ((TextView) settings.findViewById(R.id.txt_display)).getText().toString());
		// The right top-bar button saves the choices and finishes the screen; the preferences are
		// only checked after the controller is destroyed.
		settings.findViewById(R.id.top_bar_right).performClick();
		assertTrue(settings.isFinishing());
		controller.pause().stop().destroy();

		// switched off, no birthday alarm is left
		assertEquals(0, alarms(1).size());
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
		// The eight values are joined in one string so a failure shows all of them; a key never
		// written would show its default here, such as an empty text, true or -1.
		assertEquals("Company|desc|LastFirst|false|2|min|30|hour", sp.getString("sortBy", "") + "|" + sp.getString("sortOrder", "")
				+ "|" + sp.getString("display", "") + "|" + sp.getBoolean("birthdayRemind", true) + "|" + sp.getInt("birthdayRemindTime", -1)
				+ "|" + sp.getString("birthdayRemindType", "") + "|" + sp.getInt("recordRemindTime", -1) + "|" + sp.getString("recordRemindType", ""));

		// the app starts again: Application reads the choices back, and a new main screen lists by them
		mainController.pause().stop().destroy();
		Screens.reset();
		// After Screens.reset the field is back at its default, so the values checked next can
		// only come from the preferences that onCreate reads.
		assertEquals("FirstLast", Cfg.sortBy);
		((Application) app).onCreate();
		assertEquals("Company|desc|LastFirst|false|2|min|30|hour", Cfg.sortBy + "|" + Cfg.sortOrder + "|" + Cfg.display + "|"
				+ Cfg.birthdayRemind + "|" + Cfg.birthdayRemindTime + "|" + Cfg.birthdayRemindType + "|" + Cfg.recordRemindTime + "|" + Cfg.recordRemindType);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Screens.idle(100);
		main.findViewById(R.id.tab_contacts).performClick();
		Screens.idle(100);
		ListView contacts = (ListView) Screens.shown(main).findViewById(R.id.list_contact_body);
		// Robolectric does no layout pass, so the list's rows are only created when populateItems
		// asks for them.
		shadowOf(contacts).populateItems();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < contacts.getChildCount(); i++) {
			rows.add(((TextView) contacts.getChildAt(i).findViewById(R.id.text_body_row)).getText().toString());
		}
		// Worked order: sorting by company descending puts Beta before Alpha, so the client of
		// Beta comes first, and the LastFirst display writes last name then first name.
		assertEquals("[Young Bob, Zed Ann]", rows.toString());
	}

	@Test
	public void birthdaySwitchOnAgainSchedulesWithTheLeadTimeAndUnit() throws Exception {
		// Reminders are off before the client is saved, so saving schedules no birthday alarm and
		// the screen's toggle is what adds it.
		Cfg.birthdayRemind = false;
		Client ann = client("Ann", "Zed", null, DateHelper.parseDate("1980-06-15 00:00:00"));
		assertEquals(0, alarms(1).size());
		Cfg.birthdayRemindTime = 3;
		Cfg.birthdayRemindType = "min";
		ActivityController<SettingActivity> controller = openSettings();
		// Turning the toggle on saves the preference and schedules at once, without closing the
		// screen.
		controller.get().findViewById(R.id.toggle_birthday).performClick();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("birthdayRemind", false));
		List<ShadowAlarmManager.ScheduledAlarm> birthdays = alarms(1);
		assertEquals(1, birthdays.size());
		// Worked value: with a lead of 3 and unit min, the alarm fires 3 × 60 × 1000 = 180000 ms
		// before the reminder time RemindUtils gives for that birthday.
		assertEquals(RemindUtils.getBirthdayReminderTime(ann.getBirthday()).getTime() - 3 * 60 * 1000, birthdays.get(0).triggerAtTime);
		assertEquals(ann.getId().longValue(), shadowOf(birthdays.get(0).operation).getSavedIntent().getLongExtra("id", 0));

		// a new lead time moves it when the screen closes
		((EditText) controller.get().findViewById(R.id.edit_birthday_reminder)).setText("2");
		// Closing the screen saves the new lead time of 2 min and schedules again; the count
		// staying 1 shows the alarm is moved, not added beside the old one (120000 ms before).
		controller.get().findViewById(R.id.top_bar_right).performClick();
		controller.pause().stop().destroy();
		birthdays = alarms(1);
		assertEquals(1, birthdays.size());
		assertEquals(RemindUtils.getBirthdayReminderTime(ann.getBirthday()).getTime() - 2 * 60 * 1000, birthdays.get(0).triggerAtTime);
	}

	@Test
	public void languageIsSavedAndMainStartsAgainInIt() {
		ActivityController<SettingActivity> controller = openSettings();
		// Read before the switch so the later Chinese label proves the main screen was rebuilt in
		// the new language.
		assertEquals("Upcoming", ((TextView) main.findViewById(R.id.tab_upcoming)).getText().toString());
		controller.get().findViewById(R.id.linear_language).performClick();
		SettingLanguageActivity language = Robolectric.buildActivity(SettingLanguageActivity.class,
				shadowOf(controller.get()).getNextStartedActivity()).setup().get();
		language.findViewById(R.id.view_zh_cn).performClick();
		// Tapping the entry writes the language preference at once, before the language screen
		// closes.
		assertEquals("zh_CN", PreferenceManager.getDefaultSharedPreferences(app).getString("language", ""));
		language.findViewById(R.id.top_bar_right).performClick();
		assertTrue(language.isFinishing());
		// Closing the language screen also finishes the settings screen, which is why a new
		// SettingActivity is built from the intent the language screen started.
		assertTrue(controller.get().isFinishing());
		controller.pause().stop().destroy();

		// the settings screen comes back in Chinese; closing it starts the main screen anew
		SettingActivity again = Robolectric.buildActivity(SettingActivity.class, shadowOf(language).getNextStartedActivity()).setup().get();
		assertEquals("设置", ((TextView) again.findViewById(R.id.top_bar_text)).getText().toString());
		assertEquals("简体中文", ((TextView) again.findViewById(R.id.txt_language)).getText().toString());
		again.findViewById(R.id.top_bar_right).performClick();
		// Closing the rebuilt settings screen finishes the old main screen and starts MainActivity
		// again; the old one is destroyed before the new one is built from that intent.
		assertTrue(main.isFinishing());
		Intent restart = shadowOf(again).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
		mainController.pause().stop().destroy();
		MainActivity chinese = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
		assertEquals("即将到来", ((TextView) chinese.findViewById(R.id.tab_upcoming)).getText().toString());
		Screens.idle(100);
		// The tab label is checked right after setup, the top bar of the shown screen only after
		// idling, as that screen appears through posted work.
		assertEquals("即将到来", ((TextView) Screens.shown(chinese).findViewById(R.id.top_bar_text)).getText().toString());
		// The flag the language screen set is cleared once the main screen has been restarted.
		assertFalse(SettingLanguageActivity.language_flag);
	}

	@Test
	public void feedbackMailCarriesTheDatabaseCopyAndTheLinksOpen() {
		// A saved client makes sure the database file exists before it is copied into the mail.
		client("Ann", "Zed", null, null);
		SettingActivity settings = openSettings().get();
		settings.findViewById(R.id.relative_support).performClick();
		// The support row starts a chooser that wraps the real send intent, read from
		// EXTRA_INTENT.
		Intent chooser = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
		assertArrayEquals(new String[] { "help@vendor-site.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		File copy = new File(Cfg.PATH, "1.ckdump");
		assertEquals("[" + Uri.fromFile(copy) + "]", mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM).toString());
		// The attached copy, named 1.ckdump in Cfg.PATH, must be the only stream and as long as
		// the database file customer.db.
		assertEquals(app.getDatabasePath("customer.db").length(), copy.length());

		settings.findViewById(R.id.relative_privacy).performClick();
		Intent privacy = shadowOf(settings).getNextStartedActivity();
		settings.findViewById(R.id.relative_tutorial).performClick();
		Intent tutorial = shadowOf(settings).getNextStartedActivity();
		// Both rows open a web page with ACTION_VIEW; both intents are checked in one string so a
		// failure shows each action and address.
		assertEquals(Intent.ACTION_VIEW + " http://vendor-site.example/privacy.htm " + Intent.ACTION_VIEW + " http://vendor-site.example/tutorial/iphone",
				privacy.getAction() + " " + privacy.getData() + " " + tutorial.getAction() + " " + tutorial.getData());
	}
}
