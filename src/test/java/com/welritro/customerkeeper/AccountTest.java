/*
 * Drives registration, login, password reset, the account screen and the subscription screen
 * through real activities, with a fresh StubServer for each test whose URL goes into the static
 * Cfg.apiUrl. Tests click views and then check dialogs, toasts, shared preferences and the
 * server's own records. Replies come asynchronously, so awaitDialog and awaitToast idle the main
 * looper and sleep until the expected text shows or 10 seconds pass. The static helpers are also
 * used by other test classes in the package.
 */
package com.welritro.customerkeeper;

import android.app.Activity;
import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.welritro.customerkeeper.activity.ForgotPasswordActivity;
import com.welritro.customerkeeper.activity.LoginActivity;
import com.welritro.customerkeeper.activity.LogoutActivity;
import com.welritro.customerkeeper.activity.MainActivity;
import com.welritro.customerkeeper.activity.RegisterActivity;
import com.welritro.customerkeeper.activity.SubscriptionActivity;
import com.welritro.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Register, log in, forgotten password, the account screen and the subscription, over HTTP to the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	private StubServer server;

	/**
	 * Screens.reset runs first, then a new server is started, so each test begins with no accounts
	 * on the server.
	 */
	@Before
	public void setUp() throws Exception {
		Screens.reset();
		server = new StubServer().start();
		Cfg.apiUrl = server.url();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * message() reads the latest dialog at once, without idling, so these two checks expect the
	 * empty-field messages to be shown by the click itself. Email is checked before password.
	 */
	@Test
	public void registersFromLoginScreen() {
		LoginActivity login = Screens.next(fromDrawer(), LoginActivity.class);
		login.findViewById(R.id.text_register).performClick();
		RegisterActivity reg = Screens.next(login, RegisterActivity.class);
		reg.findViewById(R.id.text_sign_up).performClick();
		assertEquals(reg.getString(R.string.enter_email), message());
		type(reg, R.id.email, "ann@example.com");
		reg.findViewById(R.id.text_sign_up).performClick();
		assertEquals(reg.getString(R.string.enter_password), message());
		type(reg, R.id.password, "pw1");
		type(reg, R.id.cpassword, "pw1");

		// Pressing OK on the success dialog is what leads on to the account screen; afterwards the
		// server holds the account and the app counts as logged in under that email.
		reg.findViewById(R.id.text_sign_up).performClick();
		ok(awaitDialog(reg.getString(R.string.successful_registration)));
		Screens.next(reg, LogoutActivity.class);
		assertTrue(server.hasAccount("ann@example.com"));
		assertTrue(HttpInterface.isLogin(reg));
		assertEquals("ann@example.com", HttpInterface.getUserName(reg));

		// A second RegisterActivity with the same email must get the duplicate-email dialog, even
		// though the password differs.
		RegisterActivity again = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		type(again, R.id.email, "ann@example.com");
		type(again, R.id.password, "pw2");
		type(again, R.id.cpassword, "pw2");
		again.findViewById(R.id.text_sign_up).performClick();
		awaitDialog(again.getString(R.string.email_already_exists));
	}

	/**
	 * The account is made over HTTP first, so the app sees it only through the server.
	 */
	@Test
	public void logsInFromDrawer() {
		register(server, "bob@example.com", "secret");
		LoginActivity login = Screens.next(fromDrawer(), LoginActivity.class);
		login.findViewById(R.id.text_login).performClick();
		assertEquals(login.getString(R.string.enter_email), message());
		type(login, R.id.login_email, "bob@example.com");
		login.findViewById(R.id.text_login).performClick();
		assertEquals(login.getString(R.string.password_not_null), message());
		type(login, R.id.login_password, "wrong");
		login.findViewById(R.id.text_login).performClick();
		// This message is compared as a literal string, not a string resource.
		awaitDialog("Wrong e-mail or password.");
		assertFalse(HttpInterface.isLogin(login));

		type(login, R.id.login_password, "secret");
		login.findViewById(R.id.text_login).performClick();
		ok(awaitDialog(login.getString(R.string.login_successful)));
		Screens.next(login, LogoutActivity.class);
		assertTrue(login.isFinishing());
		// After a good login the preferences hold the email, a 32-character session id, user id
		// "1" and an 8-character code, and no password is stored.
		android.content.SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(login);
		assertEquals("bob@example.com", sp.getString(HttpInterface.USER_NAME_KEY, ""));
		assertEquals(32, sp.getString(HttpInterface.USER_SID_KEY, "").length());
		assertEquals("1", sp.getString(HttpInterface.USER_ID_KEY, ""));
		assertEquals(8, sp.getString(HttpInterface.USER_CODE, "").length());
		assertFalse(sp.contains(HttpInterface.USER_PASS_KEY));
		// Both expiry times are cut to whole seconds before comparing, so a difference in
		// milliseconds alone does not fail: 1234567 ms and 1234999 ms both give 1234.
		assertEquals(server.getExpiry("bob@example.com").getTime() / 1000, HttpInterface.getExpiredTime(login).getTime() / 1000);
	}

	/**
	 * An unknown email gets a toast rather than a dialog; the known one gets a code, which the
	 * test reads straight from the server.
	 */
	@Test
	public void resetsForgottenPassword() {
		register(server, "cat@example.com", "old");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.text_forget_password).performClick();
		ForgotPasswordActivity forgot = Screens.next(login, ForgotPasswordActivity.class);
		type(forgot, R.id.send_email, "nobody@example.com");
		forgot.findViewById(R.id.send).performClick();
		awaitToast(forgot.getString(R.string.email_exist));

		type(forgot, R.id.send_email, "cat@example.com");
		forgot.findViewById(R.id.send).performClick();
		ok(awaitDialog(forgot.getString(R.string.sending_code_success)));
		type(forgot, R.id.re_email, "cat@example.com");
		type(forgot, R.id.re_password, "new");
		type(forgot, R.id.re_password2, "new");
		type(forgot, R.id.re_code, server.codeFor("cat@example.com"));
		forgot.findViewById(R.id.reset).performClick();
		awaitDialog(forgot.getString(R.string.password_changed_successfully));
		// After a successful reset the server no longer returns a code for the account.
		assertNull(server.codeFor("cat@example.com"));

		logIn("cat@example.com", "new");
		assertTrue(HttpInterface.isLogin(forgot));
	}

	/**
	 * The negative button of the logout question keeps the user logged in; the positive one clears
	 * the login and the user name, finishes the screen and opens the login screen.
	 */
	@Test
	public void accountScreenShowsAccountAndLogsOutAfterConfirm() {
		register(server, "dan@example.com", "pw");
		logIn("dan@example.com", "pw");
		LogoutActivity account = Screens.next(fromDrawer(), LogoutActivity.class);
		Screens.idle(100);
		assertEquals("dan@example.com", Screens.input(account, R.id.logout_email).getText().toString());
		assertEquals(account.getString(R.string.expiration_date) + DateHelper.formatDate(HttpInterface.getExpiredTime(account)),
				Screens.input(account, R.id.logout_buy).getText().toString());
		// The sync line is expected to be empty for an account that has never synced.
		assertEquals("", Screens.input(account, R.id.logout_sync).getText().toString());

		account.findViewById(R.id.text_logout).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(account.getString(R.string.is_logout), shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertTrue(HttpInterface.isLogin(account));
		account.findViewById(R.id.text_logout).performClick();
		ok(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(HttpInterface.isLogin(account));
		assertEquals("", HttpInterface.getUserName(account));
		assertTrue(account.isFinishing());
		Screens.next(account, LoginActivity.class);
	}

	/**
	 * A new account is shown as expired, and a purchase attempt ends in the not-completed dialog
	 * with the text left as expired.
	 */
	@Test
	public void subscriptionAnswersUnpaidAndShowsExpiry() {
		register(server, "eve@example.com", "pw");
		LogoutActivity account = logIn("eve@example.com", "pw");
		Screens.idle(100);
		account.findViewById(R.id.logout_buy).performClick();
		SubscriptionActivity sub = Screens.next(account, SubscriptionActivity.class);
		Screens.idle(100);
		TextView expire = (TextView) sub.findViewById(R.id.text_expire);
		assertEquals(sub.getString(R.string.subscription_timeout) + sub.getString(R.string.subscription_expired), expire.getText().toString());
		assertEquals(View.VISIBLE, sub.findViewById(R.id.purchase_layout).getVisibility());
		assertEquals(sub.getString(R.string.plan_12), ((TextView) sub.findViewById(R.id.purchase_package_name2)).getText().toString());
		sub.findViewById(R.id.button_purchase2).performClick();
		awaitDialog(sub.getString(R.string.purchase_notcompleted));
		assertTrue(expire.getText().toString().endsWith(sub.getString(R.string.subscription_expired)));

		// 30L keeps the product in long: 30 * 24 * 3600 * 1000 is 2592000000, above the int
		// maximum 2147483647, so int arithmetic would overflow.
		Date paid = new Date(System.currentTimeMillis() + 30L * 24 * 3600 * 1000);
		server.setExpiry("eve@example.com", paid);
		// The test logs in again before building a new SubscriptionActivity, which then shows the
		// later expiry.
		logIn("eve@example.com", "pw");
		sub = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
		// The expected date drops the milliseconds of paid, e.g. 5999 ms becomes 5000 ms, to match
		// a time kept in whole seconds.
		assertEquals(sub.getString(R.string.subscription_timeout) + DateHelper.formatDate(new Date(paid.getTime() / 1000 * 1000)),
				((TextView) sub.findViewById(R.id.text_expire)).getText().toString());
	}

	// ---- helpers ----

	/** Opens the drawer of a new MainActivity and taps Account; returns MainActivity. */
	static Activity fromDrawer() {
		// Idling lets work posted during setup run before the shown screen's top_bar_left is
		// tapped; the Account button is then found in the whole activity.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(getMainLooper()).idle();
		Screens.shown(main).findViewById(R.id.top_bar_left).performClick();
		main.findViewById(R.id.btnAccount).performClick();
		return main;
	}

	/**
	 * Sets the text of the field that Screens.input returns for the given id.
	 */
	static void type(Activity a, int includeId, String text) {
		Screens.input(a, includeId).setText(text);
	}

	/** Makes an account over HTTP, as another device would. */
	static void register(StubServer server, String email, String password) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "?m=User&a=Register").openConnection();
			c.setDoOutput(true);
			c.getOutputStream().write(("User=" + email + "&Password=" + password).getBytes("UTF-8"));
			c.getInputStream().close();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Logs in on the login screen and returns the account screen it opens. */
	static LogoutActivity logIn(String email, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.login_email, email);
		type(login, R.id.login_password, password);
		login.findViewById(R.id.text_login).performClick();
		ok(awaitDialog(login.getString(R.string.login_successful)));
		return Screens.next(login, LogoutActivity.class);
	}

	static String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * Idles after the click so work that the button's listener posts has run before the caller
	 * goes on.
	 */
	static void ok(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
	}

	/** Idles the main looper until the latest dialog shows the message (at most 10 s). */
	static AlertDialog awaitDialog(String text) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(getMainLooper()).idle();
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// String.valueOf turns a missing message into the text "null" rather than throwing.
			String shown = d == null || !d.isShowing() ? null : String.valueOf(shadowOf(d).getMessage());
			if (text.equals(shown) || System.currentTimeMillis() > end) {
				assertEquals(text, shown);
				return d;
			}
			sleep();
		}
	}

	/**
	 * The toast text is checked before the first idle, so a toast that is already shown returns at
	 * once; after 10 seconds the final assertion reports the mismatch.
	 */
	static void awaitToast(String text) {
		long end = System.currentTimeMillis() + 10000;
		while (!text.equals(ShadowToast.getTextOfLatestToast()) && System.currentTimeMillis() < end) {
			shadowOf(getMainLooper()).idle();
			sleep();
		}
		assertEquals(text, ShadowToast.getTextOfLatestToast());
	}

	/**
	 * A 20 ms pause between polls; an interrupt is rethrown unchecked.
	 */
	static void sleep() {
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
