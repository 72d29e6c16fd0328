/*
 * Tests of data sync between the app and StubServer, driven through the account screen. Each test
 * starts a fresh server, points Cfg.apiUrl at it and registers one account; tearDown stops the
 * server. Logging in with AccountTest.logIn returns the account screen and starts a sync, and
 * awaitSync idles the main looper until Application.isSynchronize drops, so every step that must
 * see the sync's results waits on it first. The tests cover a full round trip to a second, empty
 * install, refusal for an expired account, the merge rule that a later dateUpdate wins, and
 * failures that must leave the local data and the last sync date as they were.
 */
package com.welritro.customerkeeper;

import android.content.Context;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.bj.json.JsonUtils;
import com.welritro.customerkeeper.activity.LogoutActivity;
import com.welritro.customerkeeper.enter.Category;
import com.welritro.customerkeeper.enter.Client;
import com.welritro.customerkeeper.enter.Record;
import com.welritro.customerkeeper.enter.Setting;
import com.welritro.customerkeeper.service.ClientService;
import com.welritro.customerkeeper.service.ManagerService;
import com.welritro.stub.StubServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Sync of the four tables with the server stand-in, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

	/**
	 * One account per test: registered in setUp, then used by logIn, setExpiry and server.rows.
	 */
	private static final String EMAIL = "shop@example.com";
	private StubServer server;
	private Context context;

	@Before
	public void setUp() throws Exception {
		Screens.reset();
		server = new StubServer().start();
		// Every request the app sends goes to this server; the second-device part sets it again
		// after its own Screens.reset.
		Cfg.apiUrl = server.url();
		context = RuntimeEnvironment.getApplication();
		AccountTest.register(server, EMAIL, "pw");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void syncsFromAccountScreenAndSecondDeviceGetsTheData() {
		// An expiry one hour ahead makes the account paid; expiredAccountIsRefusedSync skips this
		// step, and sync is refused there.
		server.setExpiry(EMAIL, new Date(System.currentTimeMillis() + 3600 * 1000));
		LogoutActivity account = AccountTest.logIn(EMAIL, "pw");
		// The sync started by login must end before the new rows are saved, so that they travel in
		// the explicit sync started below.
		awaitSync();
		ManagerService ms = ManagerService.instance(context);
		Category vip = new Category();
		vip.setName("VIP");
		ms.getCategoryService().save(vip);
		Client ann = new Client();
		ann.setFirstName("Ann");
		// Links use the sync id, not the row id, so they still resolve on a device whose database
		// gives other row ids.
		ann.setCategoryId(vip.getSyncId());
		ms.getClientService().save(ann);
		Record cut = new Record();
		cut.setClientId(ann.syncId);
		cut.setDescription("Haircut");
		cut.date = DateHelper.getUTCByLocal(new Date());
		ms.getRecordService().save(cut);
		Setting set = ms.getSetService().getAppSetting();
		set.setSn(0, "Colour");
		set.setDateUpdate(DateHelper.getUTCByLocal(new Date()));
		ms.getSetService().update(set, true);

		// Cleared so the assertion after the sync proves the sync wrote a new time.
		syncTimeView(account).setText("");
		account.findViewById(R.id.text_sync).performClick();
		// The flag is already set when the click returns, so the sync starts at once and awaitSync
		// has something to wait for.
		assertTrue(Application.isSynchronize);
		awaitSync();
		assertFalse(syncTime(account).isEmpty());
		assertTrue(server.rows(EMAIL, "Client").toString().contains("\"FirstName\":\"Ann\""));
		assertTrue(server.rows(EMAIL, "Setting").toString().contains("\"sn1\":\"Colour\""));

		// a second device: a fresh database and no login
		Screens.reset();
		Cfg.apiUrl = server.url();
		// A fresh database and cleared preferences make the same context act as a new install;
		// assertTrue also requires the database to have existed.
		assertTrue(context.deleteDatabase("customer.db"));
		PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
		AccountTest.logIn(EMAIL, "pw");
		awaitSync();
		ms = ManagerService.instance(context);
		Client got = ms.getClientService().findBySyncId(ann.syncId, Client.class);
		assertEquals("Ann", got.getFirstName());
		// The client's category is found by the sync id it carries, so the link survived the trip.
		assertEquals("VIP", ((Category) ms.getCategoryService().findBySyncId(got.getCategoryId(), Category.class)).getName());
		Record gotCut = ms.getRecordService().findBySyncId(cut.getSyncId(), Record.class);
		assertEquals("Haircut", gotCut.getDescription());
		assertEquals(ann.syncId, gotCut.getClientId());
		assertEquals("Colour", ms.getSetService().getAppSetting().getSn(0));
	}

	@Test
	public void expiredAccountIsRefusedSync() {
		LogoutActivity account = AccountTest.logIn(EMAIL, "pw");
		Screens.idle(100);
		Client ann = new Client();
		ann.setFirstName("Ann");
		ManagerService.instance(context).getClientService().save(ann);
		account.findViewById(R.id.text_sync).performClick();
		// With no paid expiry the tap only shows the Expired toast; a direct
		// startSynchronize(true) is refused too and leaves the flag false.
		assertEquals(account.getString(R.string.Expired), ShadowToast.getTextOfLatestToast());
		Application.startSynchronize(true);
		assertFalse(Application.isSynchronize);
		Screens.idle(300);
		// After idling, the server still holds no client rows, so nothing was uploaded.
		assertTrue(server.rows(EMAIL, "Client").isEmpty());

		// paid as the app last saw it, expired on the server: the screen hears of the failure
		server.setExpiry(EMAIL, new Date(System.currentTimeMillis() + 3600 * 1000));
		// Logging in again after the expiry moved ahead lets a sync succeed, so the app now sees
		// the account as paid.
		account = AccountTest.logIn(EMAIL, "pw");
		awaitSync();
		assertFalse(syncTime(account).isEmpty());
		// Expired one second ago on the server only: the app still starts the sync, the server
		// refuses it, and the screen clears the sync time to an empty text.
		server.setExpiry(EMAIL, new Date(System.currentTimeMillis() - 1000));
		account.findViewById(R.id.text_sync).performClick();
		awaitSync();
		assertEquals("", syncTime(account));
	}

	@Test
	public void laterDateUpdateWinsInMerge() throws Exception {
		ClientService clients = ManagerService.instance(context).getClientService();
		Date t = DateHelper.parseDate("2024-05-06 10:00:00");
		Client ann = new Client();
		ann.setFirstName("Ann");
		ann.setDateUpdate(t);
		// Saved with the flag true and a fixed dateUpdate t, which the three incoming versions are
		// compared against.
		clients.save(ann, true);
		String[] names = { "Older", "Same", "Newer" };
		long[] times = { t.getTime() - 1000, t.getTime(), t.getTime() + 1000 };
		// Worked outcome: t − 1 s keeps the local name, an equal time also keeps it (ties go to
		// the local row), and t + 1 s replaces it.
		String[] expected = { "Ann", "Ann", "Newer" };
		for (int i = 0; i < names.length; i++) {
			ann.setFirstName(names[i]);
			ann.setDateUpdate(new Date(times[i]));
			// Only the client array carries data; the other three are empty so nothing else is
			// merged.
			clients.sync(JsonUtils.getJSONArrayByList(Arrays.asList(ann)), new JSONArray(), new JSONArray(), new JSONArray());
			assertEquals(expected[i], ((Client) clients.findBySyncId(ann.syncId, Client.class)).getFirstName());
		}
		Client bob = new Client();
		bob.setFirstName("Bob");
		clients.sync(JsonUtils.getJSONArrayByList(Arrays.asList(bob)), new JSONArray(), new JSONArray(), new JSONArray());
		// A client that was never saved locally is added by the merge.
		assertEquals("Bob", ((Client) clients.findBySyncId(bob.syncId, Client.class)).getFirstName());
	}

	@Test
	public void aSyncThatFailsEndsAndKeepsNothing() throws Exception {
		server.setExpiry(EMAIL, new Date(System.currentTimeMillis() + 3600 * 1000));
		AccountTest.logIn(EMAIL, "pw");
		awaitSync();
		// Last sync date after the login sync, to show the failed merge below leaves it unchanged.
		long last = HttpInterface.getLastDateUpdate(context).getTime();

		// an item the merge can't read: the good one before it is not kept, nor the sync taken as done
		Client ann = new Client();
		ann.setFirstName("Ann");
		Synchronize sync = new Synchronize();
		sync.context = context;
		// A valid client followed by an empty JSON object the merge can't read.
		sync.newCustomers = JsonUtils.getJSONArrayByList(Arrays.asList(ann)).put(new org.json.JSONObject());
		sync.newCategories = sync.newSets = sync.newRecords = new JSONArray();
		sync.SyncCompleted();
		assertNull((Client) ManagerService.instance(context).getClientService().findBySyncId(ann.syncId, Client.class));
		// Neither the valid client nor a new last sync date is kept, so a merge either applies
		// whole or not at all.
		assertEquals(last, HttpInterface.getLastDateUpdate(context).getTime());

		// a request that can't be sent
		Cfg.apiUrl = "http://bad host/api.php";
		// The address holds a space, so the request can't be sent; afterwards both the app flag
		// and Synchronize.inSync must be false.
		Application.startSynchronize(false);
		assertFalse(Application.isSynchronize);
		assertFalse(Synchronize.inSync);
	}

	private static TextView syncTimeView(LogoutActivity account) {
		// The sync time sits in the edit_input view inside the logout_sync row.
		return (TextView) account.findViewById(R.id.logout_sync).findViewById(R.id.edit_input);
	}

	private static String syncTime(LogoutActivity account) {
		return syncTimeView(account).getText().toString();
	}

	/** Idles the main looper until the running sync ends (at most 10 s). */
	private static void awaitSync() {
		long end = System.currentTimeMillis() + 10000;
		// The loop body runs at least once, so a sync just started on a background thread gets a
		// chance to run before the flag is read.
		do {
			Screens.idle(20);
			AccountTest.sleep();
		} while (Application.isSynchronize && System.currentTimeMillis() < end);
		// Fails the test when the 10 s pass with the sync still running.
		assertFalse(Application.isSynchronize);
		// One more idle runs screen updates posted after the flag dropped, such as the sync time
		// text.
		Screens.idle(100);
	}
}
