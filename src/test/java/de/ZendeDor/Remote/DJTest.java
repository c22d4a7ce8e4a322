/*
 * Drives the DJ screens against a stub library on version 10 that admits guests: start logs in,
 * has the library play song 1001 from the DJ list and opens the player, and each test then walks
 * the screens from there, checking both what they show and what the stub records. The fields carry
 * state between the helpers: openDjList sets list, which showsDjList and row then read, so those
 * two need openDjList, or a test that sets list itself, first. Guest votes come from separate
 * sessions logged in with the guest code, and the opened screens are collected in screens so stop
 * can close them.
 */
package de.ZendeDor.Remote;

import static de.ZendeDor.Remote.UpNextTest.*;
import static de.ZendeDor.Remote.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import de.ZendeDor.Remote.Trial.R;
import de.ZendeDor.Remote.daap.RequestHelper;
import de.ZendeDor.Remote.daap.Session;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The DJ list of a version 10 library as its host sees it (jobs D1, D3-D6) and locking it for guests (C6). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class DJTest {
	AppHost host;
	Session session;
	final List<ActivityController<?>> screens = new ArrayList<>();
	ActivityController<ErnisRemoteActivity> player;
	/**
	 * Null until openDjList or a test assigns it; showsDjList and row both read it.
	 */
	ListView list;

	@Before
	public void start() throws Exception {
		host = new AppHost(10, false).storeLibrary();
		host.stub.setGuestsAllowed(true);
		session = host.service.get().getSession(true);
		// Starts song 1001 from the DJ list, the state every test here begins in; the wait below
		// makes sure the library reports it before the player opens.
		session.controlDJSongPlayNow(session.getDJPersistentID(), 1001);
		AppHost.waitFor("the DJ list plays", 5000, () -> host.stub.getCurrentTrackId() == 1001);
		player = openPlayer(host, screens);
	}

	@After
	public void stop() {
		AppHost.close(screens);
		host.stop();
	}

	void showsDjList() {
		// Waits until the rows match the titles of the stub's current DJ list in order, so it can
		// be called again after each change on the library side.
		shows("the DJ list", list, () -> names(host, host.stub.getDjList()));
	}

	ActivityController<DJActivity> openDjList() {
		// The DJ screen is reached from the player's DJ button, as a user reaches it, and list is
		// set before showsDjList reads it.
		player.get().findViewById(R.id.control_dj).performClick();
		ActivityController<DJActivity> dj = follow(player.get(), DJActivity.class, screens);
		list = dj.get().getListView();
		showsDjList();
		return dj;
	}

	int row(String title) {
		// Turns a shown row's index into an adapter position: with the first visible position at 2
		// and the title on the third shown child (index 2), the result is 4. A title not shown
		// gives the first visible position minus 1.
		return rows(list).indexOf(title) + list.getFirstVisiblePosition();
	}

	@Test
	public void d1_djListShowsVotesAndFollowsTheLibrary() throws Exception {
		// The play-now call in start has already turned the app's DJ mode on before any DJ screen
		// opens.
		assertTrue(Global_Variables.getInstance().get_dj_function_active_state());
		openDjList();
		// The setup order: Lantern Song 1001 (playing), Iron & Ivy 1005, Blue Hour 1008, Carrier
		// Wave 1011, Don't Look Down 1015, Sunlit Harbour 1018, Salt and Rope 1002.
		assertEquals(Arrays.asList("Lantern Song", "Iron & Ivy", "Blue Hour", "Carrier Wave", "Don't Look Down", "Sunlit Harbour",
				"Salt and Rope"), rows(list));
		Session guest = new Session(host.address(), "123456");
		// A guest vote on 1015 moves Don't Look Down up to just after the playing song, and its
		// row then shows one vote.
		assertTrue(guest.controlVoteDJSong(1015));
		showsDjList();
		assertEquals("Don't Look Down", rows(list).get(1));
		assertEquals("1", ((TextView) list.getChildAt(1).findViewById(R.id.vote_count)).getText().toString());
		// Two or more update requests show the screen polls again after the change came in, rather
		// than stopping after the first.
		AppHost.waitFor("update polls", 5000, () -> host.stub.getRequestLog().stream().filter(r -> r.startsWith("/update?session-id=")).count() >= 2);
	}

	@Test
	public void d3_hostPlaysNextRemovesRatesPlaysNowAndBrowses() throws Exception {
		// Another app read the play status once and went away without logging out: the list still refreshes.
		Session gone = new Session(host.address(), AppHost.GUID);
		// Reads the play status from revision 0 under a second session and leaves that session
		// open, so the DJ screen has to refresh with it still lingering on the library.
		RequestHelper.request(gone.getRequestBase() + "/ctrl-int/1/playstatusupdate?revision-number=0&session-id=" + gone.sessionId, false, 5000);
		DJActivity dj = openDjList().get();
		// Once the screen has settled (its update poll waits for the next change, its queued reads are done) and
		// shows that the song plays, its row pauses it; once the library's play status is read again, plays it again.
		AppHost.waitFor("the update poll", 5000, () -> host.stub.getRequestLog().stream().filter(r -> r.startsWith("/update?")).count() >= 2);
		CountDownLatch settled = new CountDownLatch(1);
		// A task on the serial executor runs only after the tasks queued before it, so a count of
		// 0 means the screen's earlier queued reads have finished.
		AsyncTask.SERIAL_EXECUTOR.execute(settled::countDown);
		ImageView pause = dj.findViewById(R.id.control_pause);
		AppHost.waitFor("shown playing", 5000,
				() -> settled.getCount() == 0 && shadowOf(pause.getDrawable()).getCreatedFromResId() == R.drawable.audio_s_pause_btn);
		// Tapping the playing song's row toggles play and pause.
		tap(list, row("Lantern Song"));
		// Both the library and the screen's last read play status must show 3 before the next tap,
		// or that tap would act on a stale state.
		AppHost.waitFor("paused", 5000, () -> host.stub.getPlayState() == 3 && DJActivity.LibraryReadPlayStatus == 3);
		tap(list, row("Lantern Song"));
		AppHost.waitFor("plays again", 5000, () -> host.stub.getPlayState() == 4);
		tap(list, row("Carrier Wave"));
		// Play as next moves 1011 to index 1, straight after the playing song.
		choose(string(R.string.play_as_next));
		AppHost.waitFor("played next", 5000, () -> host.stub.getDjList().get(1) == 1011);
		showsDjList();
		tap(list, row("Sunlit Harbour"));
		choose(string(R.string.remove_from_list));
		AppHost.waitFor("removed", 5000, () -> !host.stub.getDjList().contains(1018L));
		showsDjList();
		tap(list, row("Blue Hour"));
		choose(string(R.string.rate_song));
		RatingBar bar = dj.findViewById(R.id.rating_bar_set);
		assertEquals(View.VISIBLE, bar.getVisibility());
		// Calls the listener directly as a user change of 4 stars; the test expects the library to
		// store that as a rating of 80.
		bar.getOnRatingBarChangeListener().onRatingChanged(bar, 4, true);
		AppHost.waitFor("rated", 5000, () -> host.stub.getRating(1008) == 80);
		tap(list, row("Iron & Ivy"));
		choose(string(R.string.browse_artist));
		Intent artist = shadowOf(dj).getNextStartedActivity();
		assertEquals(ArtistWahlActivity.class.getName(), artist.getComponent().getClassName());
		// The artist name reaches the artist screen URL-encoded, spaces as %20.
		assertEquals("The%20Copper%20Lanterns", artist.getStringExtra("Artist"));
		tap(list, row("Iron & Ivy"));
		choose(string(R.string.play_now));
		// Play now makes 1005 both the current track and the head of the DJ list.
		AppHost.waitFor("plays now", 5000, () -> host.stub.getCurrentTrackId() == 1005 && host.stub.getDjList().get(0) == 1005);
		showsDjList();
	}

	@Test
	public void d4_removesTheUnvotedSongsAfterTheLastVote() throws Exception {
		Session guest = new Session(host.address(), "123456");
		// Votes on 1005 and 1008 only, leaving 1011, 1015, 1018 and 1002 unvoted.
		assertTrue(guest.controlVoteDJSong(1005) && guest.controlVoteDJSong(1008));
		ActivityController<DJActivity> dj = openDjList();
		// The voted songs already follow the playing song 1001, so the opened list keeps the setup
		// order.
		assertEquals(Arrays.asList(1001L, 1005L, 1008L, 1011L, 1015L, 1018L, 1002L), host.stub.getDjList());
		dj.get().findViewById(R.id.options_menu).performClick();
		dj.get().findViewById(R.id.relative_layout_menu_dj_remove_unvoted_songs).performClick();
		// Removing the unvoted songs ends in the screen starting a new copy of itself and
		// finishing.
		AppHost.waitFor("restarted", 10000, () -> shadowOf(dj.get()).peekNextStartedActivity() != null);
		assertTrue(dj.get().isFinishing());
		// All four unvoted songs leave; each removal makes room for the next library song.
		AppHost.waitFor("removed", 5000,
				() -> host.stub.getDjList().equals(Arrays.asList(1001L, 1005L, 1008L, 1003L, 1004L, 1006L, 1007L)));
		dj.pause().stop().destroy();
		// 2 matches the index of 1008, the last voted song in the list that remains; the next line
		// builds the new DJ screen from the intent the old one started.
		assertEquals(2, Global_Variables.getInstance().get_djlist_lastindex());
		list = follow(dj.get(), DJActivity.class, screens).get().getListView();
		showsDjList();
	}

	@Test
	public void d4_removingBeforeTheListHasLoadedRestartsIt() {
		// The connection is gone, so the list never loads and its update thread never starts.
		host.service.get().clearSession();
		player.get().findViewById(R.id.control_dj).performClick();
		ActivityController<DJActivity> dj = follow(player.get(), DJActivity.class, screens);
		dj.get().findViewById(R.id.options_menu).performClick();
		dj.get().findViewById(R.id.relative_layout_menu_dj_remove_unvoted_songs).performClick();
		// The restart still happens though the list never loaded.
		AppHost.waitFor("restarted", 5000, () -> shadowOf(dj.get()).peekNextStartedActivity() != null);
	}

	@Test
	public void d1_aDjListTurnedOnLaterIsShown() throws Exception {
		// The screen opens while the library is on version 11; the wait makes sure its update poll
		// is running before the switch back to 10.
		host.stub.version(11);
		player.get().findViewById(R.id.control_dj).performClick();
		list = follow(player.get(), DJActivity.class, screens).get().getListView();
		AppHost.waitFor("the update poll", 5000, () -> host.stub.getRequestLog().stream().anyMatch(r -> r.startsWith("/update?")));
		host.stub.version(10);
		// A guest vote changes the library, so the pending poll returns and the screen must now
		// show the DJ list.
		assertTrue(new Session(host.address(), "123456").controlVoteDJSong(1015));
		showsDjList();
	}

	@Test
	public void d5_requestModeVotesFromTheBrowserAndCancelReturnsToTheDjList() {
		// an album screen opened before on a version 11 library offered its add-to-Up-Next row
		Global_Variables.getInstance().set_iTunes11(true);
		Robolectric.buildActivity(AlbumWahlActivity.class).create().destroy();
		Global_Variables.getInstance().set_iTunes11(false);
		ActivityController<DJActivity> dj = openDjList();
		dj.get().findViewById(R.id.options_menu).performClick();
		dj.get().findViewById(R.id.relative_layout_menu_dj_request_a_song).performClick();
		// Request mode finishes the DJ screen and sets the request state the browse screens read.
		assertTrue(dj.get().isFinishing());
		assertTrue(Global_Variables.getInstance().get_dj_request_state());
		dj.pause().stop().destroy();
		// Cycles the player through stop and restart so it acts on the request state; the browse
		// intent it starts is kept to hand a result back to it later.
		player.pause().stop().restart().start().resume();
		Intent browse = shadowOf(player.get()).peekNextStartedActivity();
		follow(player.get(), BrowseTabLayoutActivity.class, screens);
		ActivityController<AlbumWahlActivity> tracks = openAlbum(player.get());
		ListView l = tracks.get().getListView();
		// Row 2 of Signal Path is 1012, Phase Shift; in request mode a tap votes it, and it lands
		// at index 1, after the playing song.
		tap(l, 2);
		AppHost.waitFor("voted", 5000, () -> host.stub.getVotes(1012) == 1);
		assertEquals("'Phase Shift" + string(R.string._added_to_dj_list), ShadowToast.getTextOfLatestToast());
		assertEquals(1012L, (long) host.stub.getDjList().get(1));
		// Cancelling clears the request state and sets a result code; the player, given that code
		// for the browse intent, opens the DJ screen again.
		tracks.get().cancel_DJRequestMode(null);
		assertEquals(-320017172, shadowOf(tracks.get()).getResultCode());
		assertFalse(Global_Variables.getInstance().get_dj_request_state());
		shadowOf(player.get()).receiveResult(browse, -320017172, null);
		follow(player.get(), DJActivity.class, screens);
	}

	/** The album Signal Path, opened as the album list opens it. */
	ActivityController<AlbumWahlActivity> openAlbum(android.app.Activity from) {
		return UpNextTest.openAlbum(from, screens, "9024750939512242480", "Quiet Engines", "Signal Path");
	}

	@Test
	public void d6_stopDjAndPlayInsteadThenPlayWithDj() {
		ActivityController<AlbumWahlActivity> tracks = openAlbum(player.get());
		tap(tracks.get().getListView(), 1);
		// Playing an album track needs a confirmation; the screen then sets the result code
		// checked below, and DJ mode ends.
		confirm();
		assertEquals(-50529028, shadowOf(tracks.get()).getResultCode());
		AppHost.waitFor("the album plays", 5000, () -> host.stub.getCurrentTrackId() >= 1011 && host.stub.getCurrentTrackId() <= 1014);
		assertFalse(Global_Variables.getInstance().get_dj_function_active_state());
		ActivityController<AlbumWahlActivity> again = openAlbum(player.get());
		// Play with DJ on row 4 makes 1013 both the current track and the head of the DJ list, and
		// the album screen finishes with RESULT_OK.
		menu(again.get().getListView(), 4, string(R.string.play_with_dj));
		AppHost.waitFor("plays with DJ", 5000, () -> again.get().isFinishing());
		assertEquals(android.app.Activity.RESULT_OK, shadowOf(again.get()).getResultCode());
		assertEquals(1013, host.stub.getCurrentTrackId());
		assertEquals(1013L, (long) host.stub.getDjList().get(0));
	}

	@Test
	public void c6_lockingTheLibraryForDjGuests() {
		player.get().findViewById(R.id.options_menu).performClick();
		// The options menu's library database entry opens the server screen.
		player.get().findViewById(R.id.relative_layout_menu_library_database).performClick();
		ActivityController<ServerActivity> servers = follow(player.get(), ServerActivity.class, screens);
		Intent open = servers.get().getIntent();
		View lock = servers.get().findViewById(R.id.buttonLockLibraryForDJ);
		// The lock button may appear only after the screen has settled, so it is waited for.
		AppHost.waitFor("lock button", 5000, () -> lock.getVisibility() == View.VISIBLE);
		lock.performClick();
		confirm();
		assertEquals(875836468, shadowOf(servers.get()).getResultCode());
		assertEquals("true", android.preference.PreferenceManager.getDefaultSharedPreferences(servers.get())
				.getString(Constants.PREF_LASTDJGUEST, null));
		assertTrue(Global_Variables.getInstance().get_dj_guest_mode());
		// Handed the server screen's result code, the player finishes with the same code.
		shadowOf(player.get()).receiveResult(open, 875836468, null);
		assertTrue(player.get().isFinishing());
		assertEquals(875836468, shadowOf(player.get()).getResultCode());
	}
}
