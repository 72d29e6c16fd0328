/*
 * Robolectric tests drive the app lock end to end: switching it on from the account screen, then
 * setting, changing, asking for and switching off the password. Each step checks both the Cfg
 * fields and the default preferences. The ok helper fills masked fields and taps OK, and
 * Screens.next builds whichever screen the last tap started. Each click must therefore be followed
 * by its matching next call, in order. Relocking after half an hour is reached by dating
 * Cfg.lastTime back, not by moving a clock.
 */
package com.welritro.customerkeeper;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.welritro.customerkeeper.activity.LogoutActivity;
import com.welritro.customerkeeper.activity.MainActivity;
import com.welritro.customerkeeper.activity.PasswordChangeActivity;
import com.welritro.customerkeeper.activity.PasswordCheckActivity;
import com.welritro.customerkeeper.activity.PasswordLockActivity;
import com.welritro.customerkeeper.activity.PasswordSetActivity;
import com.welritro.ui.MySwitch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PasswordTest {

	/**
	 * Milliseconds in a minute; the long literal keeps products such as 30 * MINUTE in long
	 * arithmetic.
	 */
	private static final long MINUTE = 60 * 1000L;

	@Before
	public void setUp() {
		// Without this, the lock state and password left by one test would carry into the next
		// through Cfg's static fields.
		Screens.reset();
	}

	/** Fills the fields (by id, in pairs id, text), which must hide what is typed, and taps OK. */
	private static void ok(Activity screen, Object... fields) {
		// Steps by two because the arguments alternate a view id and its text; an odd count would
		// index past the end on the last id.
		for (int i = 0; i < fields.length; i += 2) {
			EditText field = (EditText) screen.findViewById((Integer) fields[i]);
			// Fails the test if a password field shows what is typed in plain text.
			assertTrue(field.getTransformationMethod() instanceof PasswordTransformationMethod);
			field.setText((String) fields[i + 1]);
		}
		// OK is tapped only once every field is filled, so the screen validates them all together.
		screen.findViewById(R.id.btn_ok).performClick();
	}

	/**
	 * Gives "islock password" from the saved preferences; "?" marks a missing password key, which
	 * differs from the empty string kept once the lock is off ("false ").
	 */
	private static String saved() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		return sp.getBoolean("islock", false) + " " + sp.getString("password", "?");
	}

	@Test
	public void lockIsSetChangedAskedForAndSwitchedOffFromTheAccountScreen() {
		// Stores the login flag and user name with commit, so they are written before MainActivity
		// is set up and the account screen is reached from it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean(HttpInterface.IS_LOGIN_KEY, true).putString(HttpInterface.USER_NAME_KEY, "shop@example.com").commit();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// Lets work posted on the main looper run before the visible screen is read.
		Screens.idle(100);
		Screens.shown(main.get()).findViewById(R.id.top_bar_left).performClick();
		main.get().findViewById(R.id.btnAccount).performClick();
		LogoutActivity account = Screens.next(main.get(), LogoutActivity.class);
		Screens.idle(100);

		account.findViewById(R.id.logout_password).performClick();
		PasswordLockActivity lock = Screens.next(account, PasswordLockActivity.class);
		// With the lock off, the switch starts unchecked and changing the password is disabled.
		assertFalse(((MySwitch) lock.findViewById(R.id.toggle_password)).isChecked());
		assertFalse(lock.findViewById(R.id.btn_change_password).isEnabled());
		lock.findViewById(R.id.toggle_password).performClick();
		// Tapping the switch closes the lock screen and starts the set screen in its place.
		assertTrue(lock.isFinishing());
		PasswordSetActivity set = Screens.next(lock, PasswordSetActivity.class);
		ok(set, R.id.edit_pass1, "1234", R.id.edit_pass2, "1234");
		assertTrue(set.isFinishing());
		// A new password is applied both in memory and in preferences: "1234" gives "true 1234" in
		// each.
		assertEquals("true 1234", Cfg.islock + " " + Cfg.password);
		assertEquals("true 1234", saved());

		account.findViewById(R.id.logout_password).performClick();
		lock = Screens.next(account, PasswordLockActivity.class);
		assertTrue(((MySwitch) lock.findViewById(R.id.toggle_password)).isChecked());
		lock.findViewById(R.id.btn_change_password).performClick();
		PasswordChangeActivity change = Screens.next(lock, PasswordChangeActivity.class);
		// Changing needs the old password and the new one twice.
		ok(change, R.id.edit_old_pwd, "1234", R.id.edit_pwd1, "5678", R.id.edit_pwd2, "5678");
		assertTrue(change.isFinishing());
		assertEquals("true 5678", saved());

		// half an hour later the main screen asks for the new password on its return
		Cfg.lastTime -= 30 * MINUTE;
		// Pausing and resuming is the return the main screen checks on; with Cfg.lastTime 30
		// minutes back it starts the check screen.
		main.pause().resume();
		PasswordCheckActivity check = Screens.next(main.get(), PasswordCheckActivity.class);
		ok(check, R.id.edit_pass1, "5678");
		assertTrue(check.isFinishing());

		account.findViewById(R.id.logout_password).performClick();
		lock = Screens.next(account, PasswordLockActivity.class);
		// Tapping the switch while locked opens the set screen with a single field, which asks for
		// the current password.
		lock.findViewById(R.id.toggle_password).performClick();
		set = Screens.next(lock, PasswordSetActivity.class);
		assertEquals(View.GONE, set.findViewById(R.id.edit_pass2).getVisibility());
		ok(set, R.id.edit_pass1, "5678");
		assertTrue(set.isFinishing());
		// Switching off keeps an empty password, so the saved text is "false " with nothing after
		// the space.
		assertEquals("false ", saved());
		Cfg.lastTime -= 30 * MINUTE;
		main.pause().resume();
		// With the lock off, the same 30 minutes start no check screen.
		assertNull(shadowOf(main.get()).getNextStartedActivity());
	}

	@Test
	public void emptyMismatchedAndWrongPasswordsAreRefused() {
		PasswordSetActivity set = Robolectric.buildActivity(PasswordSetActivity.class).setup().get();
		// Each pair is typed into the two fields: both empty, second empty, and two different
		// passwords.
		String[][] tries = { { "", "" }, { "12", "" }, { "12", "13" } };
		// The toast expected for each pair, in the same order.
		int[] says = { R.string.password_not_null, R.string.password_not_null, R.string.password_not_match };
		for (int i = 0; i < tries.length; i++) {
			ok(set, R.id.edit_pass1, tries[i][0], R.id.edit_pass2, tries[i][1]);
			assertEquals(set.getString(says[i]), ShadowToast.getTextOfLatestToast());
		}
		assertFalse(set.isFinishing());
		// After all three refusals, Cfg still holds the unlocked state that reset left.
		assertEquals("false ", Cfg.islock + " " + Cfg.password);

		// Setting Cfg directly puts the screens built next into the locked state without going
		// through the preferences.
		Cfg.islock = true;
		Cfg.password = "12";
		PasswordChangeActivity change = Robolectric.buildActivity(PasswordChangeActivity.class).setup().get();
		// A wrong old password, new passwords that differ, and an empty repeat, each with its
		// toast below.
		tries = new String[][] { { "99", "34", "34" }, { "12", "34", "35" }, { "12", "34", "" } };
		says = new int[] { R.string.password_error, R.string.password_not_match, R.string.password_not_null };
		for (int i = 0; i < tries.length; i++) {
			ok(change, R.id.edit_old_pwd, tries[i][0], R.id.edit_pwd1, tries[i][1], R.id.edit_pwd2, tries[i][2]);
			assertEquals(change.getString(says[i]), ShadowToast.getTextOfLatestToast());
		}
		assertFalse(change.isFinishing());

		// switching off asks for the password in force
		PasswordSetActivity off = Robolectric.buildActivity(PasswordSetActivity.class).setup().get();
		// With the lock on, this set screen switches it off and wants the password in force, so
		// "99" is refused and "12" stays.
		ok(off, R.id.edit_pass1, "99");
		assertEquals(off.getString(R.string.password_error), ShadowToast.getTextOfLatestToast());
		assertFalse(off.isFinishing());
		assertEquals("true 12", Cfg.islock + " " + Cfg.password);
	}

	@Test
	public void checkScreenComesAfterHalfAnHourOrTheScreenGoingOffAndOnlyTheRightPasswordClosesIt() {
		Cfg.islock = true;
		Cfg.password = "12";
		// Because the lock is on, setting up the main screen starts the check screen at once.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		PasswordCheckActivity check = Screens.next(main.get(), PasswordCheckActivity.class);
		ok(check, R.id.edit_pass1, "99");
		assertEquals(check.getString(R.string.password_error), ShadowToast.getTextOfLatestToast());
		// A back press, key down then key up, must not close the check screen.
		check.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		check.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(check.isFinishing());
		ok(check, R.id.edit_pass1, "12");
		assertTrue(check.isFinishing());

		// the lock times from the wall clock, which the test cannot move: it dates the last check back
		Cfg.lastTime = System.currentTimeMillis() - 29 * MINUTE;
		// At 29 minutes no check screen starts; one more minute, reaching 30, starts it.
		main.pause().resume();
		assertNull(shadowOf(main.get()).getNextStartedActivity());
		Cfg.lastTime -= MINUTE;
		main.pause().resume();
		Screens.next(main.get(), PasswordCheckActivity.class);

		// The screen-off broadcast is sent while the main screen is paused; idling delivers it
		// before resume, which then asks for the password.
		main.pause();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		Screens.idle(0);
		main.resume();
		Screens.next(main.get(), PasswordCheckActivity.class);
	}
}
