/*
 * Drives the player screen past its own controls: the ways it opens other screens, the speaker
 * dialog, losing and regaining the connection, exit, list preloading and the trial limit. Each
 * test first calls open from PlayerBase, which fills host, era and player; the base's @After tears
 * them down again. The checks read started intents, dialogs, the player's static state and the
 * stub library's state. Because the player's effects show up asynchronously, almost every check
 * goes through AppHost.waitFor with a timeout instead of asserting at once.
 */
package de.ZendeDor.Remote;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;

import de.ZendeDor.Remote.Trial.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The player's menus, the screens it opens, speakers, losing the connection, exit and the trial, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreensTest extends PlayerBase {

	@Test
	public void albumButtonAndCoverMenuOpenTheBrowseScreens() throws Exception {
		open(10);
		// The album button is only shown once the player knows the playing track's album, so
		// clicking it earlier would start nothing.
		AppHost.waitFor("album known", 15000, () -> era.findViewById(R.id.album_detail).getVisibility() == View.VISIBLE);
		click(R.id.album_detail);
		// started() waits for the next started intent and takes it off the queue, so each later
		// call sees only the screen that the following action opens.
		Intent album = started();
		assertEquals(AlbumWahlActivity.class.getName(), album.getComponent().getClassName());
		assertEquals("Harbour Lights", album.getStringExtra("Album"));
		View cover = era.findViewById(R.id.cover);
		// These are listed in the order of the cover menu's items, so item i must open screens[i].
		String[] screens = { AlbumWahlActivity.class.getName(), ArtistWahlActivity.class.getName(), GenreWahlActivity.class.getName() };
		for (int i = 0; i < 3; i++) {
			long t = SystemClock.uptimeMillis();
			// A down and an up at the same point 10 ms apart make a tap, not a swipe. The tap
			// opens the cover menu, and getLatestAlertDialog then returns it.
			cover.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 200, 0));
			cover.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 200, 200, 0));
			AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(menu.isShowing());
			shadowOf(menu).clickOnItem(i);
			Intent next = started();
			assertEquals(screens[i], next.getComponent().getClassName());
			// Only the second item, the artist screen, carries the artist name, and it comes
			// URL-encoded, with spaces as %20.
			if (i == 1) assertEquals("The%20Copper%20Lanterns", next.getStringExtra("Artist"));
		}
	}

	@Test
	public void optionsMenuTogglesTheVisualizerAndOpensItsScreens() throws Exception {
		open(12);
		View menu = era.findViewById(R.id.relative_layout_menu);
		// The options button shows the menu overlay; choosing an entry, like the visualizer here,
		// hides it again.
		click(R.id.options_menu);
		assertEquals(View.VISIBLE, menu.getVisibility());
		assertEquals(View.VISIBLE, era.findViewById(R.id.relative_layout_menu_visualizer).getVisibility());
		click(R.id.relative_layout_menu_visualizer);
		AppHost.waitFor("visualizer on", 15000, () -> host.stub.isVisualizerOn());
		assertEquals(View.INVISIBLE, menu.getVisibility());
		int[] entries = { R.id.relative_layout_menu_music_list, R.id.relative_layout_menu_un_dj,
				R.id.relative_layout_menu_library_database, R.id.relative_layout_menu_settings };
		Class<?>[] screens = { BrowseTabLayoutActivity.class, UpNextActivity.class, ServerActivity.class, SettingsActivity.class };
		// The menu closes after each entry, so every round reopens it before clicking the next
		// entry.
		for (int i = 0; i < entries.length; i++) {
			click(R.id.options_menu);
			click(entries[i]);
			assertEquals(screens[i].getName(), started().getComponent().getClassName());
			assertEquals(View.INVISIBLE, menu.getVisibility());
		}
	}

	@Test
	public void watchListButtonOpensThePlayingPlaylist() throws Exception {
		open(10);
		click(R.id.watch_list);
		Intent list = started();
		assertEquals(PlaylistWahlActivity.class.getName(), list.getComponent().getClassName());
		// This extra tells the playlist screen that it was opened for the playing playlist.
		assertEquals("YES", list.getStringExtra("Called_only_with_PlaylistID"));
	}

	@Test
	public void speakersAreListedSwitchedAndTheirVolumeSet() throws Exception {
		open(12);
		// The speakers button only appears once the player has found speakers on the library.
		AppHost.waitFor("speakers button", 15000, () -> era.findViewById(R.id.image_Airplay).getVisibility() == View.VISIBLE);
		click(R.id.image_Airplay);
		AppHost.waitFor("speakers dialog", 15000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		ListView rows = find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), ListView.class);
		// Four rows: row 0 holds the master volume slider and row 3 is switched on below.
		assertEquals(4, rows.getAdapter().getCount());
		// getView builds a new row view from the adapter; clicking its checkbox is enough to
		// switch that speaker on the library.
		find(rows.getAdapter().getView(3, null, rows), CheckBox.class).performClick();
		AppHost.waitFor("kitchen on", 15000, () -> host.stub.getActiveSpeakers().contains(0x3A4B5C6D7E90L));
		SeekBar master = find(rows.getAdapter().getView(0, null, rows), SeekBar.class);
		master.setProgress(20);
		// The listener is called by hand with fromUser true, so the change counts as the user's.
		shadowOf(master).getOnSeekBarChangeListener().onProgressChanged(master, 20, true);
		AppHost.waitFor("master volume", 15000, () -> host.stub.getVolume() == 20);
		// The drag's end reloads the speakers; a row drawn before it still switches its speaker.
		View livingRoom = rows.getAdapter().getView(2, null, rows);
		// SPEAKERS is replaced by a new object when the speakers are reloaded, so a reference
		// comparison against this one shows when the reload has happened.
		Object before = ErnisRemoteActivity.SPEAKERS;
		shadowOf(master).getOnSeekBarChangeListener().onStopTrackingTouch(master);
		AppHost.waitFor("speakers reloaded", 15000, () -> ErnisRemoteActivity.SPEAKERS != before);
		find(livingRoom, CheckBox.class).performClick();
		AppHost.waitFor("living room on", 15000, () -> host.stub.getActiveSpeakers().contains(0x3A4B5C6D7E8FL));
	}

	/**
	 * Searches depth-first, starting with v itself, and returns the first view of the given type
	 * in child order, or null if the tree has none.
	 */
	static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v)) return type.cast(v);
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				T c = find(g.getChildAt(i), type);
				if (c != null) return c;
			}
		}
		return null;
	}

	@Test
	public void lostConnectionAsksAndReconnectsThroughTheStartPage() throws Exception {
		open(12);
		// Stopping the stub drops the connection, which makes the player show its connection-lost
		// dialog.
		host.stub.stop();
		AppHost.waitFor("connection lost dialog", 60000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AppHost.confirm();
		AppHost.waitFor("player closes", 15000, era::isFinishing);
		// The player ends with RESULT_OK, and that result makes the start page connect again.
		assertEquals(Activity.RESULT_OK, shadowOf(era).getResultCode());
		// the library is back; the start page connects again
		dacpstub.LibraryStub back = new dacpstub.LibraryStub().port(host.stub.getPort()).start();
		try {
			back.addPairedGuid(AppHost.GUID);
			back.playTrack(first, 95000);
			// Android's order: the start page gets the result and logs in again before the closing player is destroyed
			player.pause();
			// returnTo hands the result to the start page, which then starts a new player; that
			// intent is captured before the old player is destroyed.
			AppHost.returnTo(start, era.getIntent(), Activity.RESULT_OK, null);
			Intent again = AppHost.playerStarted(start.get());
			player.stop().destroy();
			showPlayer(again);
		} finally {
			// The second stub is stopped even when an assertion fails, since @After only stops the
			// host.
			back.stop();
		}
	}

	@Test
	public void backAsksAndExitLogsOut() throws Exception {
		open(12);
		// Back does not close the player at once; it asks first, and confirm answers the dialog.
		era.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AppHost.confirm();
		AppHost.waitFor("exit", 15000, () -> era.isFinishing() && shadowOf(era).getResultCode() == -320017172);
		// The logout request is awaited only after the player has been destroyed.
		player.pause().stop().destroy();
		AppHost.waitFor("logout", 15000, () -> host.stub.getRequestLog().stream().anyMatch(r -> r.contains("/logout")));
	}

	@Test
	public void listsArePreloadedAndTheScreenStateIsTracked() throws Exception {
		open(12);
		// The four ready flags are static, so they can be polled without reaching into the
		// activity.
		AppHost.waitFor("lists", 30000, () -> ErnisRemoteActivity.get_albumListReady() && ErnisRemoteActivity.get_artistListReady()
				&& ErnisRemoteActivity.get_genreListReady() && ErnisRemoteActivity.get_playlistListReady());
		// The preloaded lists must hold as many entries as the stub's data, albums sorted by name
		// and artists.
		assertEquals(host.stub.getData().albums.size(), ErnisRemoteActivity.get_albumList("SORT_BY_ALBUMNAME").size());
		assertEquals(host.stub.getData().artists.size(), ErnisRemoteActivity.get_artistList().size());
		// The player reacts to system screen broadcasts by flipping its static screen flag: off
		// after ACTION_SCREEN_OFF, on again after ACTION_SCREEN_ON.
		era.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		AppHost.waitFor("screen off", 15000, () -> !ErnisRemoteActivity.get_ScreenReceiver());
		era.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		AppHost.waitFor("screen on", 15000, ErnisRemoteActivity::get_ScreenReceiver);
	}

	@Test
	public void theTrialStartsAtTheFirstPlayerStartAndAnExpiredOneClosesIt() throws Exception {
		open(12);
		// pref_firststart is written at the first player start, so it lies within a minute of now.
		long firststart = PreferenceManager.getDefaultSharedPreferences(era).getLong("pref_firststart", 0);
		assertTrue(Math.abs(System.currentTimeMillis() - firststart) < 60000);
		player.pause().stop().destroy();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putLong("pref_firststart", System.currentTimeMillis() - 7200001).commit();
		ActivityController<ErnisRemoteActivity> again = Robolectric.buildActivity(ErnisRemoteActivity.class).setup();
		// The new player finishes during setup, with the expiry result code, and records that the
		// trial ran out.
		assertTrue(again.get().isFinishing());
		assertEquals(573785258, shadowOf(again.get()).getResultCode());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(era).getBoolean("trialtime_was_expired", false));
		again.pause().stop().destroy();
	}
}
