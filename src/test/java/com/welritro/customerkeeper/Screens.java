package com.welritro.customerkeeper;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welritro.Cache;
import com.welritro.customerkeeper.activity.MainActivity;
import com.welritro.customerkeeper.enter.Client;
import com.welritro.customerkeeper.service.CategoryService;
import com.welritro.customerkeeper.service.ClientService;
import com.welritro.customerkeeper.service.ManagerService;
import com.welritro.customerkeeper.service.RecordService;
import com.welritro.customerkeeper.service.SetService;
import com.welritro.customerkeeper.service.UpgradeService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.util.ReflectionHelpers;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** What the tests read off the screens. */
public class Screens {

	/** The one screen of the five that is shown. */
	public static View shown(MainActivity main) {
		ViewGroup content = (ViewGroup) main.findViewById(R.id.main_content);
		for (int i = 0; i < content.getChildCount(); i++) {
			if (content.getChildAt(i).getVisibility() == View.VISIBLE) return content.getChildAt(i);
		}
		throw new AssertionError("no screen shown");
	}

	/** The texts and hints of the visible TextViews under view. */
	public static java.util.List<String> texts(View view) {
		java.util.List<String> texts = new java.util.ArrayList<String>();
		if (view.getVisibility() != View.VISIBLE) return texts;
		if (view instanceof TextView) texts.add(((TextView) view).getText() + "" + ((TextView) view).getHint());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
		}
		return texts;
	}

	/** Runs what the main looper has due, and what falls due within ms. */
	public static void idle(long ms) {
		shadowOf(getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
	}

	private static final java.util.Map<java.lang.reflect.Field, Object> cfgDefaults = new java.util.HashMap<java.lang.reflect.Field, Object>();

	/**
	 * Robolectric keeps static fields from one test to the next, while each test gets a new
	 * database and preferences: drops the services that hold the old database and the caches, and
	 * puts the settings back as the first test found them.
	 */
	public static void reset() {
		dropStatics(ManagerService.class, ClientService.class, CategoryService.class, RecordService.class,
				SetService.class, UpgradeService.class);
		Cache.Upcomings = null;
		Cache.Pasts = null;
		for (java.lang.reflect.Field f : Cfg.class.getFields()) {
			try {
				if (!cfgDefaults.containsKey(f)) cfgDefaults.put(f, f.get(null));
				else if (!java.lang.reflect.Modifier.isFinal(f.getModifiers())) f.set(null, cfgDefaults.get(f));
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
		Application.isSynchronize = false;
		Synchronize.inSync = false;
		MainActivity.isReload = false;
	}

	/** Empties each class's static fields that hold its own shared instance. */
	private static void dropStatics(Class<?>... classes) {
		try {
			for (Class<?> c : classes) {
				for (java.lang.reflect.Field f : c.getDeclaredFields()) {
					if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
						f.setAccessible(true);
						f.set(null, null);
					}
				}
			}
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	/** Builds the activity that from started, which must be of the given type. */
	public static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		idle(100);
		return activity;
	}

	/** The input of a labelled row (an include of input_row). */
	public static TextView input(Activity a, int includeId) {
		return (TextView) a.findViewById(includeId).findViewById(R.id.edit_input);
	}

	/** How many closeables (cursors and their windows among them) are open now. */
	public static int openResources() {
		return ((java.util.Set<?>) ReflectionHelpers.getStaticField(ShadowCloseGuard.class, "openCloseGuards")).size();
	}

	public static ManagerService services() {
		return ManagerService.instance(RuntimeEnvironment.getApplication());
	}

	/** A client saved with these names. */
	public static Client client(String first, String last) {
		Client client = new Client();
		client.setFirstName(first);
		client.setLastName(last);
		services().getClientService().save(client);
		return client;
	}
}
