package de.ZendeDor.Remote;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import dacpstub.LibraryStub;
import de.ZendeDor.Remote.daap.Session;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The host's part in a run of the app: what Android and the desktop library do around it. It starts
 * the stand-in library on a free loopback port, gives the device the Wi-Fi address 127.0.0.1, lets
 * bindService reach the app's own Background_Service, and stores a library the way the app stores it.
 */
public class AppHost {

	public static final String GUID = "0123456789ABCDEF";

	public final LibraryStub stub;
	public final ServiceController<Background_Service> service;

	public AppHost(int version, boolean discovery) throws Exception {
		this(new LibraryStub().port(0).version(version).discovery(discovery).start());
	}

	/** The host around a stand-in the test started itself. */
	public AppHost(LibraryStub stub) {
		this.stub = stub;
		setWifi();
		service = Robolectric.buildService(Background_Service.class).create();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, Background_Service.class), service.get().onBind(null));
	}

	public static void setWifi() {
		Context app = RuntimeEnvironment.getApplication();
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		try {
			shadowOf(info).setInetAddress(java.net.InetAddress.getByName("127.0.0.1"));
		} catch (java.net.UnknownHostException e) {
			throw new AssertionError(e);
		}
		shadowOf(wifi).setConnectionInfo(info);
		wifi.setWifiEnabled(true);
	}

	public String address() {
		return "127.0.0.1:" + stub.getPort();
	}

	/** A library paired before, as the app stores it after pairing. */
	public AppHost storeLibrary() {
		stub.addPairedGuid(GUID);
		service.get().setLibrary(address(), "", "false", stub.getName(), GUID, false);
		return this;
	}

	public void stop() {
		service.get().clearSession();
		service.destroy();
		stub.stop();
	}

	/** What ConnectServerActivity does after the login, then the player it opens, connected to the library. */
	public ActivityController<ErnisRemoteActivity> startPlayer() {
		Session s = service.get().getSession(true);
		Application app = RuntimeEnvironment.getApplication();
		Global_Variables g = Global_Variables.getInstance();
		g.set_dj_guest_mode(app.getSharedPreferences(app.getPackageName() + "_preferences", 0)
				.getString(Constants.PREF_LASTDJGUEST, "").equals("true"));
		g.set_up_next_add_state(false);
		g.set_dj_request_state(false);
		g.set_dj_function_active_state(false);
		g.set_up_next_active_status(false);
		s.getServerInfo(2000);
		ActivityController<ErnisRemoteActivity> c = Robolectric.buildActivity(ErnisRemoteActivity.class,
				new Intent(app, ErnisRemoteActivity.class)).setup();
		waitFor("player connected", 10000, () -> ErnisRemoteActivity.library != null && ErnisRemoteActivity.status != null);
		return c;
	}

	/** Opens the screen the activity started last, with the intent it used. */
	public static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> type, List<ActivityController<?>> screens) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen started", next);
		assertEquals(type.getName(), next.getComponent().getClassName());
		ActivityController<T> c = Robolectric.buildActivity(type, next).setup();
		screens.add(c);
		return c;
	}

	/** Waits for the start page to open the player; the intent it used. */
	public static Intent playerStarted(ConnectServerActivity start) {
		waitFor("player started", 60000, () -> shadowOf(start).peekNextStartedActivityForResult() != null);
		Intent intent = shadowOf(start).getNextStartedActivityForResult().intent;
		assertEquals(ErnisRemoteActivity.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Android hands a result to the stopped screen, which comes back to the front. */
	public static void returnTo(ActivityController<? extends Activity> screen, Intent request, int code, Intent data) {
		screen.restart();
		shadowOf(screen.get()).receiveResult(request, code, data);
		screen.resume();
	}

	/** Closes the screens a test opened, the last first. */
	public static void close(List<ActivityController<?>> screens) {
		for (int i = screens.size() - 1; i >= 0; i--) {
			ActivityController<?> c = screens.get(i);
			if (!c.get().isDestroyed()) c.pause().stop().destroy();
		}
		screens.clear();
	}

	/** Long-presses a row of the list and picks the entry with that title from its context menu. */
	public static void menu(ListView list, int position, String title) {
		shadowOf(list).populateItems();
		assertTrue(list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick());
		choose(title);
	}

	/** Picks an entry of the context menu or list dialog shown last. */
	public static void choose(String entry) {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull("no menu", d);
		ListView l = d.getListView();
		List<String> seen = new ArrayList<>();
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			String s = String.valueOf(l.getAdapter().getItem(i));
			seen.add(s);
			if (s.equals(entry)) {
				l.performItemClick(null, i, 0);
				waitFor("menu done", 1000, () -> true);
				return;
			}
		}
		fail("no entry " + entry + " in " + seen);
	}

	/** Clicks Yes (the positive button) in the dialog shown last. */
	public static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("the dialog's answer", 1000, () -> true);
	}

	/** Runs the main looper until the condition holds, or fails after the timeout. */
	public static void waitFor(String what, long millis, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Writes a picture of the activity's screen to target/screens/NAME.png. */
	public static File screenshot(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
