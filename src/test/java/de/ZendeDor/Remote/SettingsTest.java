/*
 * Opens the settings screen from two callers, the player and the start page, changes preferences
 * on it and presses Back. The result is then handed to the caller through Robolectric, and the
 * test checks what the caller applied. Each test sets caller to the activity under test, and
 * openSettings records the intent it read in request. back relies on both, so openSettings must
 * run before back. The @After step destroys caller and stops the AppHost, so every test has to
 * assign caller.
 */
package de.ZendeDor.Remote;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.TextView;

import de.ZendeDor.Remote.Trial.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Settings from the player and the start page, and what they change on return. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	Application app;
	AppHost host;
	/**
	 * The activity that opened the settings: back delivers the result to it, and stop destroys it.
	 */
	ActivityController<? extends Activity> caller;
	/**
	 * The last settings intent read by openSettings; back passes it to receiveResult as the
	 * request being answered.
	 */
	Intent request;

	@Before
	public void start() throws Exception {
		app = RuntimeEnvironment.getApplication();
		host = new AppHost(12, false);
	}

	@After
	public void stop() {
		caller.destroy();
		host.stop();
	}

	/** The settings screen the caller opened. */
	SettingsActivity openSettings(String from) {
		// Takes the next activity from Robolectric's queue of started activities, so any earlier
		// starts must be drained first, as the port test does with clearNextStartedActivities.
		request = shadowOf(app).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), request.getComponent().getClassName());
		assertEquals(from, request.getStringExtra("Called_From"));
		// The settings screen is built from the intent the caller sent, so it sees the same
		// Called_From extra.
		return Robolectric.buildActivity(SettingsActivity.class, request).setup().get();
	}

	/** Back on the settings screen, then Android hands the result to the caller. */
	void back(SettingsActivity settings) {
		assertTrue(settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(settings.isFinishing());
		// Robolectric does not route the result back by itself; this passes the settings screen's
		// result code, with no data, to the caller's onActivityResult.
		shadowOf(caller.get()).receiveResult(request, shadowOf(settings).getResultCode(), null);
	}

	@Test
	public void thePlayerAppliesTheChangedSettingsOnReturn() {
		caller = host.storeLibrary().startPlayer();
		ErnisRemoteActivity player = (ErnisRemoteActivity) caller.get();
		host.stub.playTrack(host.stub.getData().tracks.get(0).id, 0);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Waits until notification 1 is posted, so the later assertNull shows that turning off
		// show_notification_icon removed it, not that it never appeared.
		AppHost.waitFor("notification", 10000, () -> shadowOf(nm).getNotification(1) != null);
		TextView title = player.findViewById(R.id.info_title);
		// Pixel size divided by scaledDensity gives the size in sp: 14 before the change, 21 after
		// LARGE is chosen.
		assertEquals(14, title.getTextSize() / app.getResources().getDisplayMetrics().scaledDensity, 0.01);

		player.findViewById(R.id.options_menu).performClick();
		player.findViewById(R.id.relative_layout_menu_settings).performClick();
		SettingsActivity settings = openSettings("ErnisRemoteActivity");
		((ListPreference) settings.findPreference("layout_title_font_size_value")).setValue("LARGE");
		((CheckBoxPreference) settings.findPreference("fullscreen")).setChecked(true);
		((CheckBoxPreference) settings.findPreference("show_notification_icon")).setChecked(false);
		back(settings);
		assertEquals(21, title.getTextSize() / app.getResources().getDisplayMetrics().scaledDensity, 0.01);
		// The window flags are read only after a pause and resume cycle, the point at which the
		// fullscreen choice is expected to be in place.
		caller.pause().resume();
		int flags = player.getWindow().getAttributes().flags;
		assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		// FLAG_FORCE_NOT_FULLSCREEN must also be clear, because it would override FLAG_FULLSCREEN.
		assertEquals(0, flags & WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		assertNull(shadowOf(nm).getNotification(1));
		assertFalse(player.isFinishing());

		// A new seek bar size needs a new player: it closes and the start page reconnects.
		player.findViewById(R.id.options_menu).performClick();
		player.findViewById(R.id.relative_layout_menu_settings).performClick();
		settings = openSettings("ErnisRemoteActivity");
		((ListPreference) settings.findPreference("layout_seek_bars")).setValue("LARGE");
		back(settings);
		// Unlike the first round, this change is not applied in place: the player finishes with
		// RESULT_OK.
		assertTrue(player.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
	}

	@Test
	public void theStartPageKeepsAValidPairingPortAndResetsAnInvalidOne() {
		// Port 80 is stored before the start page is built, so its onCreate finds a value below
		// 1024 and replaces it with 1024 in both the preferences and Global_Variables.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pairing_port", "80").commit();
		caller = Robolectric.buildActivity(ConnectServerActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, ConnectServerActivity.class)).setup();
		ConnectServerActivity start = (ConnectServerActivity) caller.get();
		assertEquals("1024", PreferenceManager.getDefaultSharedPreferences(app).getString("pairing_port", null));
		assertEquals(1024, Global_Variables.getInstance().get_pairing_port());

		// Drops the activities the start page launched during setup, so openSettings reads the
		// settings intent and not an earlier one.
		shadowOf(app).clearNextStartedActivities();
		start.findViewById(R.id.button_settings).performClick();
		SettingsActivity settings = openSettings("ConnectServerActivity");
		((EditTextPreference) settings.findPreference("pairing_port")).setText("8080");
		back(settings);
		// 8080 is in range, so it is kept both in the preferences and in the Global_Variables
		// singleton.
		assertEquals("8080", PreferenceManager.getDefaultSharedPreferences(app).getString("pairing_port", null));
		assertEquals(8080, Global_Variables.getInstance().get_pairing_port());

		start.findViewById(R.id.button_settings).performClick();
		settings = openSettings("ConnectServerActivity");
		((EditTextPreference) settings.findPreference("pairing_port")).setText("70000");
		back(settings);
		assertEquals("1024", PreferenceManager.getDefaultSharedPreferences(app).getString("pairing_port", null));
		assertEquals(1024, Global_Variables.getInstance().get_pairing_port());
	}
}
