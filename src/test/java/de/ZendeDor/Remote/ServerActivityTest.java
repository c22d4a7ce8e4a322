/*
 * Tests the list of stored libraries in ServerActivity. Before each test two libraries are stored:
 * a second stub that knows GUID2, and the host's library, stored last so that it is current, which
 * does not know AppHost.GUID. Because of that, the start page's own login fails, and the first
 * test has to choose the second library by hand. The other tests delete the current library and
 * lock it for DJ guests, checking result codes, the default preferences and the PairingDatabase
 * rows.
 */
package de.ZendeDor.Remote;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import dacpstub.LibraryStub;
import de.ZendeDor.Remote.Trial.R;
import de.ZendeDor.Remote.util.PairingDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The stored libraries in ServerActivity: choosing one to connect to, deleting one, locking the current one for DJ guests. */
@RunWith(RobolectricTestRunner.class)
public class ServerActivityTest {

	/**
	 * Paired only with the second library, so a login carrying it succeeds only there.
	 */
	static final String GUID2 = "00000000000000B2";
	AppHost host;
	LibraryStub second;
	ActivityController<ConnectServerActivity> start;
	SharedPreferences prefs;

	@Before
	public void twoLibraries() throws Exception {
		host = new AppHost(10, false);
		// Port 0 takes any free port. With discovery off, the library can only be reached through
		// its stored record.
		second = new LibraryStub().port(0).name("Second Library").discovery(false).start();
		second.addPairedGuid(GUID2);
		host.service.get().setLibrary("127.0.0.1:" + second.getPort(), "", "false", second.getName(), GUID2, false);
		// the stored library that is current; its library does not know the GUID, so connecting to it fails
		host.service.get().setLibrary(host.address(), "", "false", host.stub.getName(), AppHost.GUID, false);
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	@After
	public void stop() {
		if (start != null) start.pause().stop().destroy();
		second.stop();
		host.stop();
	}

	/**
	 * The Called_From extra names the calling screen; the lock button test opens it as if from the
	 * player.
	 */
	ActivityController<ServerActivity> open(String calledFrom) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ServerActivity.class).putExtra("Called_From", calledFrom);
		return Robolectric.buildActivity(ServerActivity.class, intent).setup();
	}

	/**
	 * Finds a row by library name, since the tests do not rely on row order, and fails with the
	 * name when it is missing.
	 */
	static int row(ServerActivity s, String name) {
		ListView list = s.getListView();
		for (int i = 0; i < list.getCount(); i++)
			if (name.equals(((ServerActivity.ServerAdapter) list.getAdapter()).ServerName.get(i))) return i;
		throw new AssertionError(name + " not listed");
	}

	@Test
	public void choosingAStoredLibraryOnTheStartPageConnectsToIt() throws Exception {
		start = Robolectric.buildActivity(ConnectServerActivity.class).setup();
		// The start page first tries the current library and is refused. Stop ends that attempt,
		// and then the choice buttons appear.
		AppHost.waitFor("refused login", 30000, () -> host.stub.getRequestLog().stream().anyMatch(r -> r.startsWith("/login")));
		start.get().findViewById(R.id.button_stop).performClick();
		AppHost.waitFor("can't connect", 60000, () -> start.get().findViewById(R.id.linearLayoutButtons).getVisibility() == View.VISIBLE);
		start.get().findViewById(R.id.button_select_server).performClick();
		// The screen is started for a result, so its answer can be handed back to the start page
		// with returnTo.
		Intent choose = shadowOf(start.get()).getNextStartedActivityForResult().intent;
		assertEquals(ServerActivity.class.getName(), choose.getComponent().getClassName());
		start.pause().stop();
		ServerActivity s = Robolectric.buildActivity(ServerActivity.class, choose).setup().get();
		assertEquals(2, s.getListView().getCount());
		int pos = row(s, "Second Library");
		// Position and id are passed as the same value.
		s.getListView().performItemClick(null, pos, pos);
		assertTrue(s.isFinishing());
		// Choosing a library finishes with this result code and its address in Server_IP, and
		// stores its name as lastlibrary.
		assertEquals(303174162, shadowOf(s).getResultCode());
		Intent result = shadowOf(s).getResultIntent();
		assertEquals("127.0.0.1:" + second.getPort(), result.getStringExtra("Server_IP"));
		assertEquals("Second Library", prefs.getString("lastlibrary", null));
		AppHost.returnTo(start, choose, 303174162, result);
		AppHost.playerStarted(start.get());
		// The start page logs in to the chosen library with GUID2.
		assertTrue(second.getRequestLog().stream().anyMatch(r -> r.startsWith("/login") && r.contains(GUID2)));
	}

	@Test
	public void deletingTheCurrentLibraryForgetsIt() {
		ServerActivity s = open("ConnectServerActivity").get();
		// Deleting the current library clears lastaddress and removes its row, from both the list
		// and the database.
		AppHost.menu(s.getListView(), row(s, host.stub.getName()), s.getString(R.string.delete_library));
		assertNull(prefs.getString("lastaddress", null));
		assertEquals(1, s.getListAdapter().getCount());
		Cursor rows = new PairingDatabase(s).fetchAllServers();
		assertEquals(1, rows.getCount());
		rows.close();
		s.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back then ends the screen with its own result code.
		assertEquals(572662306, shadowOf(s).getResultCode());
	}

	@Test
	public void lockingTheCurrentLibraryForDJGuestsReconnectsAsGuest() throws Exception {
		// Starts outside guest mode and with both version flags off.
		Global_Variables.getInstance().set_dj_guest_mode(false);
		Global_Variables.getInstance().set_iTunes11(false);
		Global_Variables.getInstance().set_iTunes12(false);
		ServerActivity s = open("ErnisRemoteActivity").get();
		View lock = s.findViewById(R.id.buttonLockLibraryForDJ);
		assertEquals(View.VISIBLE, lock.getVisibility());
		lock.performClick();
		AppHost.confirm();
		AppHost.waitFor("locked", 15000, s::isFinishing);
		// Locking finishes with its own result code, stores lastdjguest as "true" and turns guest
		// mode on.
		assertEquals(875836468, shadowOf(s).getResultCode());
		assertEquals("true", prefs.getString("lastdjguest", null));
		assertTrue(Global_Variables.getInstance().get_dj_guest_mode());
		Cursor rows = new PairingDatabase(s).fetchAllServers();
		boolean guest = false;
		// Walks every stored row; the guest flag is taken from the row whose library name matches
		// the host's library.
		for (rows.moveToFirst(); !rows.isAfterLast(); rows.moveToNext())
			if (host.stub.getName().equals(rows.getString(rows.getColumnIndexOrThrow("library"))))
				guest = "true".equals(rows.getString(rows.getColumnIndexOrThrow("djguest")));
		rows.close();
		assertTrue(guest);
		// Leaves guest mode off again in the shared singleton.
		Global_Variables.getInstance().set_dj_guest_mode(false);
	}
}
