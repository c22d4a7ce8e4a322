/*
 * Tests the start screen and the pairing screens against an AppHost, which runs the stub library
 * and the app's service side by side. Each test builds its own host and, usually through launch,
 * its own screen; stop tears down whichever screen is current and then the host. The default
 * shared preferences are read afterwards to see what the app stored on connecting, pairing or
 * joining. Connecting happens on background threads and the network, so outcomes are awaited with
 * AppHost.waitFor and long timeouts.
 */
package de.ZendeDor.Remote;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import de.ZendeDor.Remote.Trial.R;
import de.ZendeDor.Remote.util.PairingDatabase;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The start page: connecting to the stored library, stop and retry, pairing, Wake-on-LAN, a moved library, the trial's end. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

	AppHost host;
	/**
	 * Holds the controller of the screen under test, replaced whenever a test builds another one,
	 * so that stop can end it.
	 */
	ActivityController<? extends Activity> screen;
	SharedPreferences prefs;

	@Before
	public void prefs() {
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	@After
	public void stop() {
		// Tests that destroy their screen themselves must not have it destroyed a second time.
		if (screen != null && !screen.get().isDestroyed()) screen.pause().stop().destroy();
		if (host != null) host.stop();
	}

	ConnectServerActivity launch() {
		// setup takes the activity through create, start and resume, so it begins connecting at
		// once.
		ActivityController<ConnectServerActivity> c = Robolectric.buildActivity(ConnectServerActivity.class).setup();
		screen = c;
		return c.get();
	}

	String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void connectsToTheStoredLibraryAtLaunch() throws Exception {
		// storeLibrary stores a paired library before launch, so the screen connects without the
		// user doing anything.
		host = new AppHost(12, false).storeLibrary();
		ConnectServerActivity a = launch();
		assertEquals(host.stub.getName(), text(a, R.id.server_name));
		AppHost.playerStarted(a);
		assertEquals(a.getString(R.string.connected_with_), text(a, R.id.connecting));
		// The login request must carry the app's GUID, which the library checks against its paired
		// ones.
		assertTrue(host.stub.getRequestLog().stream().anyMatch(r -> r.startsWith("/login") && r.contains(AppHost.GUID)));
		assertTrue(host.stub.getRequestLog().contains("/server-info"));
	}

	@Test
	public void stopEndsTheAttemptAndTryAgainConnects() throws Exception {
		host = new AppHost(12, false);
		// The library is stored but its GUID is not paired with the stub, so each login is
		// refused.
		host.service.get().setLibrary(host.address(), "", "false", host.stub.getName(), AppHost.GUID, false);
		ConnectServerActivity a = launch();
		AppHost.waitFor("refused login", 30000, () -> host.stub.getRequestLog().stream().anyMatch(r -> r.startsWith("/login")));
		a.findViewById(R.id.button_stop).performClick();
		AppHost.waitFor("can't connect", 30000, () -> a.getString(R.string.can_t_connect_to_).equals(text(a, R.id.connecting)));
		assertEquals(View.VISIBLE, a.findViewById(R.id.linearLayoutButtons).getVisibility());
		// Stopping must not start any screen, only show the retry buttons.
		assertNull(shadowOf(a).peekNextStartedActivityForResult());
		// Pairing the GUID now lets the retry succeed.
		host.stub.addPairedGuid(AppHost.GUID);
		a.findViewById(R.id.button_try_again).performClick();
		AppHost.playerStarted(a);
	}

	@Test
	public void aNewUserIsWelcomedAndLedToPairing() throws Exception {
		host = new AppHost(12, false);
		ConnectServerActivity a = launch();
		// With nothing stored the screen asks for a library, opens a welcome dialog and sends no
		// request.
		assertEquals(a.getString(R.string.no_library_), text(a, R.id.connecting));
		android.app.AlertDialog welcome = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		welcome.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.waitFor("chooser", 15000, () -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != welcome);
		ListView rows = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getListView();
		assertEquals(2, rows.getAdapter().getCount());
		// Row 0 of the two-row chooser must start LibraryActivity for a result and tell it where
		// it was called from.
		rows.getAdapter().getView(0, null, rows).performClick();
		Intent pairing = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(LibraryActivity.class.getName(), pairing.getComponent().getClassName());
		assertEquals("ConnectServerActivity", pairing.getStringExtra("Called_From"));
		assertTrue(host.stub.getRequestLog().isEmpty());
	}

	@Test
	public void aWrongPasscodeIsRefusedAndTheRightOneAddsTheLibrary() throws Exception {
		host = new AppHost(12, true);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LibraryActivity.class).putExtra("Called_From", "ServerActivity");
		ActivityController<LibraryActivity> c = Robolectric.buildActivity(LibraryActivity.class, intent).setup();
		screen = c;
		LibraryActivity lib = c.get();
		// Discovery can take time on loopback, hence the long wait before the library is listed.
		AppHost.waitFor("the stand-in listed", 60000, () -> lib.adapter.getCount() > 0);
		String passcode = text(lib, R.id.passcode);
		// Any four digits other than the shown passcode make a wrong one.
		String wrong = passcode.equals("0000") ? "1111" : "0000";
		try {
			// The stub pairs as a library would, throwing IOException when the passcode is
			// refused.
			host.stub.pair(wrong);
			fail("wrong passcode accepted");
		} catch (IOException expected) {
		}
		AppHost.waitFor("idle", 1000, () -> true);
		assertFalse(lib.isFinishing());
		assertTrue(host.stub.getPairedGuids().isEmpty());
		assertNull(prefs.getString("lastaddress", null));
		// The right passcode returns the GUID, and the screen must finish with its result code,
		// the address and GUID as extras, and the library saved as the last one.
		String guid = host.stub.pair(passcode);
		AppHost.waitFor("paired", 30000, lib::isFinishing);
		assertEquals(320017171, shadowOf(lib).getResultCode());
		assertEquals(host.address(), shadowOf(lib).getResultIntent().getStringExtra("Server_IP"));
		assertEquals(guid, shadowOf(lib).getResultIntent().getStringExtra("Server_Code"));
		assertEquals(host.address(), prefs.getString("lastaddress", null));
		assertEquals(host.stub.getName(), prefs.getString("lastlibrary", null));
	}

	@Test
	public void wakeOnLanGoesOutBeforeConnecting() throws Exception {
		host = new AppHost(12, false);
		host.stub.addPairedGuid(AppHost.GUID);
		// The socket is bound before the library is stored and the screen launched, so the packet
		// cannot be missed; the 20 s timeout fails receive instead of hanging.
		try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), WakeOnLan.PORT))) {
			socket.setSoTimeout(20000);
			host.service.get().setLibrary(host.address(), "aa:bb:cc:dd:ee:ff", "false", host.stub.getName(), AppHost.GUID, false);
			launch();
			DatagramPacket packet = new DatagramPacket(new byte[200], 200);
			socket.receive(packet);
			// A Wake-on-LAN magic packet is 6 bytes of 0xff followed by the MAC address 16 times:
			// 6 + 16 × 6 = 102.
			assertEquals(102, packet.getLength());
			byte[] data = Arrays.copyOf(packet.getData(), 102);
			for (int i = 0; i < 6; i++) assertEquals((byte) 0xff, data[i]);
			// Offsets 6, 12, … 96 cover all 16 copies of the address.
			for (int i = 6; i < 102; i += 6) assertArrayEquals(new byte[] { (byte) 0xaa, (byte) 0xbb, (byte) 0xcc, (byte) 0xdd, (byte) 0xee, (byte) 0xff }, Arrays.copyOfRange(data, i, i + 6));
		}
		// The connection is made only once the wake packet has gone out.
		AppHost.playerStarted((ConnectServerActivity) screen.get());
	}

	@Test
	public void aLibraryFoundAtANewAddressIsFollowed() throws Exception {
		host = new AppHost(12, true);
		host.stub.addPairedGuid(AppHost.GUID);
		// stored when it answered at another loopback address, where nothing listens now
		host.service.get().setLibrary("127.0.0.2:" + host.stub.getPort(), "", "false", host.stub.getName(), AppHost.GUID, false);
		ConnectServerActivity a = launch();
		AppHost.playerStarted(a);
		// The address where the library answered replaces the stored one, both in the preferences
		// and on screen.
		assertEquals(host.address(), prefs.getString("lastaddress", null));
		assertEquals(host.address(), text(a, R.id.server_address));
		assertEquals("the probe's multicast lock is released on connecting", 0, multicastLocks());
	}

	int multicastLocks() {
		// Counts the locks that Robolectric's WifiManager shadow reports as held.
		return shadowOf((android.net.wifi.WifiManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.WIFI_SERVICE)).getActiveLockCount();
	}

	@Test
	public void theProbeEndsWithTheStartPage() throws Exception {
		host = new AppHost(12, false);
		host.service.get().setLibrary(host.address(), "", "false", host.stub.getName(), AppHost.GUID, false);
		launch();
		// The probe holds one lock while it runs, and destroying the screen must release it.
		AppHost.waitFor("the probe", 30000, () -> multicastLocks() == 1);
		screen.pause().stop().destroy();
		AppHost.waitFor("the probe released", 10000, () -> multicastLocks() == 0);
	}

	@Test
	public void aDJGuestJoinsAJukeboxLibrary() throws Exception {
		host = new AppHost(10, true);
		host.stub.setGuestsAllowed(true);
		ConnectServerActivity a = launch();
		// Called directly with a null view; row 1 of the dialog leads to the guest screen.
		a.buttonAddServer(null);
		ListView rows = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getListView();
		rows.getAdapter().getView(1, null, rows).performClick();
		Intent intent = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(LibraryActivityDJGuest.class.getName(), intent.getComponent().getClassName());
		// Robolectric records but does not start the requested screen, so the start screen is
		// ended and the guest screen built from the captured intent.
		screen.pause().stop().destroy();
		ActivityController<LibraryActivityDJGuest> c = Robolectric.buildActivity(LibraryActivityDJGuest.class, intent).setup();
		screen = c;
		ListView list = c.get().findViewById(android.R.id.list);
		// the screen lists each library JmDNS resolves after a delay on the main looper, so its clock is moved on
		AppHost.waitFor("the jukebox listed", 60000, () -> {
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			return list.getAdapter().getCount() > 0;
		});
		// Joining the first listed library must finish the screen with RESULT_OK, mark the user as
		// a guest and store exactly one server in the pairing database.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		AppHost.waitFor("joined", 30000, c.get()::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(c.get()).getResultCode());
		assertEquals("true", prefs.getString("lastdjguest", null));
		assertEquals(host.stub.getName(), prefs.getString("lastlibrary", null));
		Cursor row = new PairingDatabase(c.get()).fetchAllServers();
		assertEquals(1, row.getCount());
		row.close();
	}

	@Test
	public void anExpiredTrialShowsOnlyTheEndPage() throws Exception {
		// Two start times are tried: one 7200001 ms, just over two hours, before now, and one a
		// day ahead; both must count as expired.
		for (long firststart : new long[] { System.currentTimeMillis() - 7200001, System.currentTimeMillis() + 86400000 }) {
			// Clearing the preferences each time keeps the first run's expired flag out of the
			// second, and the stored address would make a screen that isn't expired try to
			// connect.
			prefs.edit().clear().putLong("pref_firststart", firststart).putString("lastaddress", "127.0.0.1:9").commit();
			ConnectServerActivity a = launch();
			View button = a.findViewById(R.id.buttonGooglePlay);
			assertNotNull(button);
			assertNull(a.findViewById(R.id.connecting));
			assertTrue(prefs.getBoolean("trialtime_was_expired", false));
			// The end page must not start the service.
			assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
			button.performClick();
			Intent market = shadowOf(a).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, market.getAction());
			// The store button opens the app's page through a market URI and closes the screen.
			assertTrue(market.getDataString().startsWith("market://details?id="));
			assertTrue(a.isFinishing());
			screen.pause().stop().destroy();
		}
	}
}
