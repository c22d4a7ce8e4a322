/*
 * Checks Up Next against AppHost's stub library at version 12. Setup plays three tracks so there
 * is a history, then queues 1008, 1009 and 1011 through a session. Each test opens the player and
 * reaches Up Next or an album list. It then acts as the user does, with taps, menu choices and
 * drags, and waits until the stub's queue and the rows shown match. Every controller built goes
 * into screens so that stop closes them all. expected derives the rows from the stub's live queue,
 * so showsQueue stays valid after each change.
 */
package de.ZendeDor.Remote;

import static de.ZendeDor.Remote.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import de.ZendeDor.Remote.Trial.R;
import de.ZendeDor.Remote.daap.Session;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Up Next (jobs U1-U7) and Genius into Up Next (G2) against a stand-in of version 12. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class UpNextTest {
	AppHost host;
	/**
	 * A session to the stub, used to queue songs and skip tracks from outside the app's screens.
	 */
	Session session;
	/**
	 * Every activity controller the test builds; stop closes them in one go.
	 */
	final List<ActivityController<?>> screens = new ArrayList<>();

	@Before
	public void start() throws Exception {
		host = new AppHost(12, false).storeLibrary();
		// Played before: Don't Look Down, then Iron & Ivy; now Lantern Song from its album, with three songs queued.
		host.stub.playTrack(1015, 0);
		host.stub.playTrack(1005, 0);
		host.stub.playTrack(1001, 0);
		session = host.service.get().getSession(true);
		// Queued in this order, so Up Next starts as 1008, 1009, 1011.
		for (long id : new long[] {1008, 1009, 1011}) session.controlUpNextAddSong(id);
		// Queueing runs in the background, and no test may start before the stub holds all three
		// songs.
		AppHost.waitFor("queue", 5000, () -> host.stub.getUpNext().size() == 3);
	}

	@After
	public void stop() {
		AppHost.close(screens);
		host.stop();
	}

	// ---------------------------------------------------------------- host helpers

	/** The player as the start page opens it, showing what plays. */
	static ActivityController<ErnisRemoteActivity> openPlayer(AppHost host, List<ActivityController<?>> screens) {
		ActivityController<ErnisRemoteActivity> player = host.startPlayer();
		screens.add(player);
		// Waits until the player's current song id matches the stub and the title is non-empty, so
		// the player has loaded what plays before the test taps it.
		AppHost.waitFor("the player", 10000, () -> ErnisRemoteActivity.get_CurrentPlaySongID() == host.stub.getCurrentTrackId()
				&& ((TextView) player.get().findViewById(R.id.info_title)).getText().length() > 0);
		return player;
	}

	/** Like follow, once a worker thread has started the screen. */
	static <T extends Activity> ActivityController<T> awaitScreen(Activity from, Class<T> type, List<ActivityController<?>> screens) {
		// peek leaves the started intent in the queue for follow to take.
		AppHost.waitFor(type.getSimpleName(), 10000, () -> shadowOf(from).peekNextStartedActivity() != null);
		return follow(from, type, screens);
	}

	/** Taps a row as the user does (the list's item click). */
	static View tap(ListView list, int position) {
		// getChildAt counts only drawn rows, so the adapter position is shifted by the first
		// visible one: position 5 with row 2 at the top is child 3.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		list.performItemClick(row, position, 0);
		return row;
	}

	/** The rows shown: a track row's title, a header row's title in brackets. */
	static List<String> rows(ListView list) {
		List<String> l = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View v = list.getChildAt(i);
			TextView t = v.findViewById(R.id.title), h = v.findViewById(R.id.text_bold);
			// A row with neither view shows as ?, so an unexpected row type makes the comparison
			// fail instead of throwing.
			l.add(t != null ? String.valueOf(t.getText()) : h != null ? "[" + h.getText() + "]" : "?");
		}
		return l;
	}

	static String name(AppHost host, long id) {
		// A linear scan over the stub's tracks; an unknown id gives null.
		for (dacpstub.StubData.Track t : host.stub.getData().tracks) if (t.id == id) return t.name;
		return null;
	}

	static List<String> names(AppHost host, List<Long> ids) {
		List<String> l = new ArrayList<>();
		for (long id : ids) l.add(name(host, id));
		return l;
	}

	static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** The rows the stand-in's queue gives: Up Next, then what follows from the album. */
	List<String> expected() {
		List<String> l = new ArrayList<>();
		// The Up Next header appears only while the queue has songs; the Playing from header and
		// the album's next three songs, 1002 to 1004, follow in each case.
		if (!host.stub.getUpNext().isEmpty()) l.add("[Up Next]");
		l.addAll(names(host, host.stub.getUpNext()));
		l.add("[Playing from]");
		for (long id : new long[] {1002, 1003, 1004}) l.add(name(host, id));
		return l;
	}

	/**
	 * Set by openUpNext; showsQueue and the tests read the rows from it.
	 */
	ListView upNextList;

	/** The player opens Up Next by its Up Next button; waits for the rows the stand-in's queue gives. */
	ActivityController<UpNextActivity> openUpNext(ActivityController<ErnisRemoteActivity> player) {
		player.get().findViewById(R.id.control_dj).performClick();
		ActivityController<UpNextActivity> c = follow(player.get(), UpNextActivity.class, screens);
		upNextList = c.get().getListView();
		showsQueue();
		return c;
	}

	void showsQueue() {
		// this::expected is evaluated again on each poll, so the rows are compared with the queue
		// as it stands at that moment.
		shows("the list shows the queue", upNextList, this::expected);
	}

	/** Waits for the list to show the rows expected; a failure names both. */
	static void shows(String what, ListView list, Supplier<List<String>> expected) {
		try {
			AppHost.waitFor(what, 10000, () -> rows(list).equals(expected.get()));
		} catch (AssertionError e) {
			// Replaces the timeout's message with both lists, each read again after the wait.
			throw new AssertionError(rows(list) + " is not " + expected.get());
		}
	}

	// ---------------------------------------------------------------- jobs

	@Test
	public void u1_upNextShowsTheQueueAndItsHeaderFollowsThePlayer() {
		ActivityController<ErnisRemoteActivity> player = openPlayer(host, screens);
		UpNextActivity up = openUpNext(player).get();
		// The setup queue 1008, 1009, 1011 shows as Blue Hour, Velvet Steps, Carrier Wave,
		// followed by the album songs after Lantern Song.
		assertEquals(Arrays.asList("[Up Next]", "Blue Hour", "Velvet Steps", "Carrier Wave", "[Playing from]", "Salt and Rope",
				"Northern Pier", "Low Tide"), rows(upNextList));
		assertTrue(up.prefs.getBoolean("up_next_is_active", false));
		assertEquals("Lantern Song", ((TextView) up.findViewById(R.id.title)).getText().toString());
		// Skipping ahead plays the first queued song, Blue Hour, which then leaves the queue; the
		// header must follow it, and Velvet Steps becomes the first row under Up Next.
		session.controlNext();
		AppHost.waitFor("the header follows the player", 10000,
				() -> "Blue Hour".equals(((TextView) up.findViewById(R.id.title)).getText().toString()));
		showsQueue();
		assertEquals("Velvet Steps", rows(upNextList).get(1));
	}

	@Test
	public void u2_rowMenuPlaysNowOrNext() {
		openUpNext(openPlayer(host, screens));
		// Position 3 is Carrier Wave (1011), the third queued song; Play as next moves it to the
		// front.
		tap(upNextList, 3);
		choose(string(R.string.play_as_next));
		AppHost.waitFor("moved", 5000, () -> host.stub.getUpNext().equals(Arrays.asList(1011L, 1008L, 1009L)));
		showsQueue();
		// After the move, position 2 is Blue Hour (1008); Play now plays it and leaves only 1009
		// queued, as the wait checks.
		tap(upNextList, 2);
		choose(string(R.string.play_now));
		AppHost.waitFor("plays", 5000, () -> host.stub.getCurrentTrackId() == 1008 && host.stub.getUpNext().equals(Arrays.asList(1009L)));
		showsQueue();
	}

	@Test
	public void u3_editRemovesAndClears() {
		UpNextActivity up = openUpNext(openPlayer(host, screens)).get();
		// Edit mode shows a delete icon on the track rows; the wait checks the icon on row 2
		// before clicking it.
		up.findViewById(R.id.button_edit).performClick();
		AppHost.waitFor("delete icons", 5000, () -> upNextList.getChildAt(2).findViewById(R.id.track_delete).getVisibility() == View.VISIBLE);
		// Row 2 is Velvet Steps (1009), so the queue becomes 1008, 1011.
		upNextList.getChildAt(2).findViewById(R.id.track_delete).performClick();
		AppHost.waitFor("removed", 5000, () -> host.stub.getUpNext().equals(Arrays.asList(1008L, 1011L)));
		showsQueue();
		// Child 0 is the Up Next header, and its delete button clears the whole queue, after which
		// Playing from becomes row 0.
		upNextList.getChildAt(0).findViewById(R.id.button_delete).performClick();
		AppHost.waitFor("cleared", 5000, () -> host.stub.getUpNext().isEmpty());
		showsQueue();
		assertEquals("[Playing from]", rows(upNextList).get(0));
		// Clearing the Playing from section empties the list but leaves 1001 playing.
		upNextList.getChildAt(0).findViewById(R.id.button_delete).performClick();
		AppHost.waitFor("rest cleared", 5000, () -> upNextList.getAdapter().getCount() == 0);
		assertEquals(1001, host.stub.getCurrentTrackId());
	}

	/** Drags a row by its slider to the row at another position. */
	static void drag(ListView list, int from, int to) {
		// All events share this down time; the MOVE events follow at 20 ms steps and UP at 100 ms.
		long t = SystemClock.uptimeMillis();
		// 5 pixels in from the right edge, where a row's drag slider is expected.
		float x = list.getWidth() - 5;
		View a = list.getChildAt(from - list.getFirstVisiblePosition()), b = list.getChildAt(to - list.getFirstVisiblePosition());
		float y0 = a.getTop() + a.getHeight() / 2f, y1 = b.getTop() + b.getHeight() / 2f;
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0, 0));
		// Four equal steps: from y0 = 100 to y1 = 300, the moves land at 150, 200, 250 and 300.
		for (int i = 1; i <= 4; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, y0 + (y1 - y0) * i / 4, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y1, 0));
	}

	@Test
	public void u3_dragMovesARowAndADropInPlaceMovesNothing() {
		openUpNext(openPlayer(host, screens));
		// Row 3 (1011) dropped on row 1 goes to the front: 1011, 1008, 1009.
		drag(upNextList, 3, 1);
		AppHost.waitFor("moved up", 5000, () -> host.stub.getUpNext().equals(Arrays.asList(1011L, 1008L, 1009L)));
		showsQueue();
		// Row 1 (now 1011) dropped on row 2 lands after 1008: 1008, 1011, 1009.
		drag(upNextList, 1, 2);
		AppHost.waitFor("moved down", 5000, () -> host.stub.getUpNext().equals(Arrays.asList(1008L, 1011L, 1009L)));
		showsQueue();
		// The request log is cleared, so the check below sees only the requests caused by the drop
		// in place.
		host.stub.clearRequestLog();
		drag(upNextList, 2, 2);
		AppHost.waitFor("the rows back in place", 5000, () -> rows(upNextList).equals(expected()));
		// A row dropped on itself must send no move command to the library.
		for (String r : host.stub.getRequestLog()) assertFalse(r, r.contains("command=move"));
		assertEquals(Arrays.asList(1008L, 1011L, 1009L), host.stub.getUpNext());
	}

	@Test
	public void u4_historyShowsPlayedSongsNewestFirstAndItsMenu() {
		UpNextActivity up = openUpNext(openPlayer(host, screens)).get();
		up.findViewById(R.id.button_history).performClick();
		// History lists the songs played before the current one, newest first.
		AppHost.waitFor("history", 5000, () -> rows(upNextList).equals(Arrays.asList("[History]", "Iron & Ivy", "Don't Look Down")));
		// Row 2 is Don't Look Down (1015); Add to Up Next appends it after 1011.
		tap(upNextList, 2);
		choose(string(R.string.add_to_up_next));
		AppHost.waitFor("queued", 5000, () -> host.stub.getUpNext().equals(Arrays.asList(1008L, 1009L, 1011L, 1015L)));
		// Row 1 is Iron & Ivy (1005), the newest; playing it pushes Lantern Song onto the top of
		// the history.
		tap(upNextList, 1);
		choose(string(R.string.play_now));
		AppHost.waitFor("plays the newest", 5000, () -> host.stub.getCurrentTrackId() == 1005);
		AppHost.waitFor("history grows", 5000, () -> rows(upNextList).equals(Arrays.asList("[History]", "Lantern Song", "Iron & Ivy", "Don't Look Down")));
		up.findViewById(R.id.button_done).performClick();
		AppHost.waitFor("back to the queue", 5000, () -> rows(upNextList).get(0).equals("[Up Next]"));
	}

	@Test
	public void u5_addModeQueuesFromTheBrowserAndDoneReturnsToUpNext() {
		ActivityController<ErnisRemoteActivity> player = openPlayer(host, screens);
		ActivityController<UpNextActivity> up = openUpNext(player);
		up.get().findViewById(R.id.button_add).performClick();
		// The add button closes Up Next; the test finishes it by hand and brings the player back
		// to the front, where the player starts the browser.
		assertTrue(up.get().isFinishing());
		up.pause().stop().destroy();
		player.pause().stop().restart().start().resume();
		ActivityController<BrowseTabLayoutActivity> browser = follow(player.get(), BrowseTabLayoutActivity.class, screens);
		// The browser runs in add mode, so a tap on a track queues it instead of playing it.
		assertTrue(Global_Variables.getInstance().get_up_next_add_state());
		ActivityController<AlbumWahlActivity> tracks = openAlbum(browser.get(), screens, "9024750939512242480", "Quiet Engines", "Signal Path");
		// Row 3 of Signal Path appends 1012 to the queue, and the track list stays open for more
		// additions.
		tap(tracks.get().getListView(), 3);
		AppHost.waitFor("queued", 5000, () -> host.stub.getUpNext().equals(Arrays.asList(1008L, 1009L, 1011L, 1012L)));
		assertFalse(tracks.get().isFinishing());
		// Done ends add mode and finishes the list with a result code of the app's own, as the
		// next check shows.
		tracks.get().done_UpNextAddMode(null);
		assertEquals(1886417008, shadowOf(tracks.get()).getResultCode());
		assertFalse(Global_Variables.getInstance().get_up_next_add_state());
	}

	@Test
	public void g2_geniusFromThePlayerFillsUpNext() {
		ActivityController<ErnisRemoteActivity> player = openPlayer(host, screens);
		player.get().findViewById(R.id.image_Genius).performClick();
		confirm();
		// The Genius playlist screen is started from a worker thread, so awaitScreen polls for it
		// instead of following at once.
		ActivityController<PlaylistWahlActivity> genius = awaitScreen(player.get(), PlaylistWahlActivity.class, screens);
		// The screen is opened with the stub's Genius playlist id as a string extra.
		assertEquals(String.valueOf(host.stub.getData().genius.id), genius.get().getIntent().getStringExtra("Playlist"));
		// The stub's Genius songs, in this order, take the place of the three songs queued in
		// setup.
		AppHost.waitFor("Up Next holds the Genius songs", 5000,
				() -> host.stub.getUpNext().equals(Arrays.asList(1002L, 1003L, 1004L, 1005L, 1006L, 1007L, 1018L)));
		ListView l = genius.get().getListView();
		AppHost.waitFor("the Genius list", 10000, () -> rows(l).containsAll(Arrays.asList("Lantern Song", "Salt and Rope", "Sunlit Harbour")));
	}

	/** An album's track list, opened as the album list opens it. */
	static ActivityController<AlbumWahlActivity> openAlbum(Activity from, List<ActivityController<?>> screens, String albumId, String artist,
			String album) {
		// Carries the album id as EXTRA_TITLE, plus the artist and album names, the extras the
		// album list passes.
		Intent intent = new Intent(from, AlbumWahlActivity.class).putExtra(Intent.EXTRA_TITLE, albumId).putExtra("Artist", artist)
				.putExtra("Album", album);
		ActivityController<AlbumWahlActivity> tracks = Robolectric.buildActivity(AlbumWahlActivity.class, intent).setup();
		screens.add(tracks);
		// At least five rows must be drawn, so taps on positions up to 3 hit rows that are already
		// laid out.
		AppHost.waitFor("tracks", 10000, () -> tracks.get().getListView().getChildCount() >= 5);
		return tracks;
	}

	@Test
	public void u6_queueFromTheAddAllRowAndTheTrackMenu() {
		ActivityController<ErnisRemoteActivity> player = openPlayer(host, screens);
		ActivityController<AlbumWahlActivity> kit = openAlbum(player.get(), screens, "9024750939512242481", "Kit O'Hara", "Don't Look Down");
		// Row 1 of Don't Look Down is the add-all row: it appends the album's songs 1015 to 1017
		// and closes the list.
		tap(kit.get().getListView(), 1);
		AppHost.waitFor("album queued", 5000,
				() -> host.stub.getUpNext().equals(Arrays.asList(1008L, 1009L, 1011L, 1015L, 1016L, 1017L)));
		assertTrue(kit.get().isFinishing());
		ActivityController<AlbumWahlActivity> signal = openAlbum(player.get(), screens, "9024750939512242480", "Quiet Engines", "Signal Path");
		// menu opens the track menu for row 3 (1012) and picks Play as next, which puts the song
		// first in the queue.
		menu(signal.get().getListView(), 3, string(R.string.play_as_next));
		AppHost.waitFor("song queued first", 5000, () -> host.stub.getUpNext().get(0) == 1012L);
		// Queueing this way leaves Up Next marked active in the Global_Variables singleton.
		assertTrue(Global_Variables.getInstance().get_up_next_active_status());
	}

	@Test
	public void u7_playingWhileUpNextHasSongsKeepsOrClearsIt() {
		ActivityController<ErnisRemoteActivity> player = openPlayer(host, screens);
		assertTrue(Global_Variables.getInstance().get_up_next_active_status());
		ActivityController<AlbumWahlActivity> keep = openAlbum(player.get(), screens, "9024750939512242480", "Quiet Engines", "Signal Path");
		// Playing a track while Up Next holds songs asks whether to clear the queue; keeping it
		// plays 1011 and leaves the queue unchanged.
		tap(keep.get().getListView(), 2);
		choose(string(R.string.dont_clear_and_play));
		AppHost.waitFor("plays", 5000, () -> host.stub.getCurrentTrackId() == 1011);
		assertEquals(Arrays.asList(1008L, 1009L, 1011L), host.stub.getUpNext());
		assertEquals(Activity.RESULT_OK, shadowOf(keep.get()).getResultCode());
		ActivityController<AlbumWahlActivity> clear = openAlbum(player.get(), screens, "9024750939512242480", "Quiet Engines", "Signal Path");
		tap(clear.get().getListView(), 3);
		// Clearing plays row 3 (1012) and empties the queue; both choices end the list with
		// RESULT_OK.
		choose(string(R.string.clear_and_play));
		AppHost.waitFor("plays with Up Next cleared", 5000, () -> host.stub.getCurrentTrackId() == 1012 && host.stub.getUpNext().isEmpty());
		assertEquals(Activity.RESULT_OK, shadowOf(clear.get()).getResultCode());
	}
}
