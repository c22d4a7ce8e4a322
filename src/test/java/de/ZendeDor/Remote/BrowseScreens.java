package de.ZendeDor.Remote;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;

import de.ZendeDor.Remote.Trial.R;
import de.ZendeDor.Remote.daap.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The host's part for the browse tests: the player connected to the stand-in and the browser opened from it. */
public abstract class BrowseScreens {

	AppHost host;
	final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();
	ErnisRemoteActivity player;
	BrowseTabLayoutActivity browser;

	@After
	public void stop() {
		close();
	}

	void close() {
		AppHost.close(screens);
		if (host != null) host.stop();
		host = null;
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * Connects as ConnectServerActivity does (library version v), starts the player, waits for its
	 * background loader to fill the lists and opens the browser with the player's library button.
	 */
	void open(int v) throws Exception {
		close();
		host = new AppHost(v, false).storeLibrary();
		// what a fresh start of the app holds
		Global_Variables g = Global_Variables.getInstance();
		g.set_last_genre("");
		g.set_last_search("");
		g.set_last_artist("");
		prefs().edit().putBoolean("show_album_list_on_start", false).commit();
		ActivityController<ErnisRemoteActivity> c = host.startPlayer();
		screens.add(c);
		player = c.get();
		AppHost.waitFor("the player's lists", 20000, () -> ErnisRemoteActivity.get_albumListReady() && ErnisRemoteActivity.get_artistListReady()
				&& ErnisRemoteActivity.get_genreListReady() && ErnisRemoteActivity.get_playlistListReady());
		player.findViewById(R.id.control_call_menu).performClick();
		browser = next(player);
		host.stub.clearRequestLog();
	}

	/** The browser closes and the player gets its result. */
	void closeBrowser() {
		browser.finish();
		shadowOf(player).receiveResult(browser.getIntent(), Activity.RESULT_CANCELED, null);
	}

	@SuppressWarnings("unchecked")
	<T extends Activity> T start(Intent intent) throws Exception {
		Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		screens.add(c);
		return c.get();
	}

	/** The screen the given one started last. */
	<T extends Activity> T next(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started by " + from, intent);
		return start(intent);
	}

	/** Taps the row with the given name and runs the screen it starts. */
	<T extends Activity> T next(Activity from, ListAdapter rows, String name) throws Exception {
		click(from, row(rows, name));
		return next(from);
	}

	/** A tab's screen, started with the tab's intent. */
	<T extends Activity> T tab(int tag) throws Exception {
		TabHost tabs = browser.getTabHost();
		TabHost.TabSpec spec = shadowOf(tabs).getSpecByTag(browser.getString(tag));
		return start(shadowOf(spec).getContentAsIntent());
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The screen started last is left and shown again (home and back), so it binds the service again. */
	void leaveAndReturn() {
		screens.get(screens.size() - 1).pause().stop().restart().resume();
		idle();
	}

	/** Each screen is left and shown again while the player still reads its list; once read, each shows its rows once. */
	void leftWhileTheListLoads(AtomicBoolean loaded, int count, Class<?>... types) throws Exception {
		loaded.set(false);
		List<Activity> opened = new ArrayList<Activity>();
		for (Class<?> type : types) {
			opened.add(start(new Intent(player, type)));
			idle();
			leaveAndReturn();
		}
		loaded.set(true);
		for (Activity a : opened)
			rows(a, count);
		settle();
		for (Activity a : opened)
			assertEquals(count, rows(a, count).getCount());
	}

	/** A second for loaders still running to finish. */
	static void settle() {
		long end = System.currentTimeMillis() + 1000;
		AppHost.waitFor("a second", 5000, () -> System.currentTimeMillis() > end);
	}

	/** The rows of a list screen once they are there. */
	static ListAdapter rows(Activity a, int atLeast) {
		View found = a.findViewById(android.R.id.list);
		AbsListView list = (AbsListView) (found != null ? found : a.findViewById(R.id.gridview));
		AppHost.waitFor(atLeast + " rows of " + a, 20000, () -> list.getAdapter() != null && list.getAdapter().getCount() >= atLeast);
		return (ListAdapter) list.getAdapter();
	}

	static void click(Activity a, int position) {
		ListView list = (ListView) a.findViewById(android.R.id.list);
		list.performItemClick(null, position, position);
	}

	static String text(ListAdapter rows, int position, String tag) {
		return ((Response) rows.getItem(position)).getString(tag);
	}

	/** Waits for the stand-in's state; a failure names the last requests it got. */
	void waitFor(String what, BooleanSupplier condition) {
		try {
			AppHost.waitFor(what, 10000, condition);
		} catch (AssertionError e) {
			List<String> log = host.stub.getRequestLog();
			throw new AssertionError(e.getMessage() + " after " + log.subList(Math.max(0, log.size() - 5), log.size()));
		}
	}

	boolean logged(String part) {
		for (String r : host.stub.getRequestLog()) if (r.contains(part)) return true;
		return false;
	}

	/** The row whose name (minm or a flat mlit) is the given one. */
	static int row(ListAdapter rows, String name) {
		for (int i = 0; i < rows.getCount(); i++) {
			Object o;
			try {
				o = rows.getItem(i);
			} catch (IndexOutOfBoundsException header) {
				continue;
			}
			if (o instanceof Response && (name.equals(((Response) o).getString("minm")) || name.equals(((Response) o).getString("mlit"))))
				return i;
		}
		throw new AssertionError(name + " not listed");
	}

	static List<String> names(ListAdapter rows) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < rows.getCount(); i++) names.add(((Response) rows.getItem(i)).getString("minm"));
		return names;
	}

	/** Blue Hours (1008–1010) from the albums tab. */
	Activity blueHours(Activity albums) throws Exception {
		Activity album = next(albums, rows(albums, 6), "Blue Hours");
		rows(album, 5);
		return album;
	}

	/** Long-presses a row of the list screen and picks the menu item with the given text. */
	static void menu(Activity a, int position, int item) {
		AppHost.menu((ListView) a.findViewById(android.R.id.list), position, a.getString(item));
	}
}
