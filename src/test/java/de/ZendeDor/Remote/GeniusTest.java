/*
 * Checks Genius on a stub library that plays track 1012, Phase Shift: each test opens the player,
 * starts Genius from the player, a track list or a playlist, and compares the screen that opens
 * with the Genius entries the stub now holds. genius reads those entries straight from the stub's
 * data, and showsGenius checks the opened screen's intent, that the expected seed heads the stub's
 * list, and waits for the rows to appear. The version 12 test stops the first stub and starts a
 * second one built from an edited copy of the library data file.
 */
package de.ZendeDor.Remote;

import static de.ZendeDor.Remote.UpNextTest.*;
import static de.ZendeDor.Remote.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import de.ZendeDor.Remote.Trial.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Genius on a version 10 library (jobs G1, G3, G4): from the player, from a track list and its refresh, and a seed the library refuses. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class GeniusTest {
	AppHost host;
	final List<ActivityController<?>> screens = new ArrayList<>();
	ActivityController<ErnisRemoteActivity> player;

	@Before
	public void start() throws Exception {
		host = new AppHost(10, false).storeLibrary();
		// With 1012 playing from position 0, Genius from the player is seeded by Phase Shift.
		host.stub.playTrack(1012, 0);
	}

	@After
	public void stop() {
		AppHost.close(screens);
		host.stop();
	}

	List<String> genius() {
		List<String> l = new ArrayList<>();
		// Reads the stub's Genius entries in order, so the first name is the seed of the latest
		// Genius request.
		for (dacpstub.StubData.Entry e : host.stub.getData().genius.entries) l.add(e.track.name);
		return l;
	}

	/** The Genius playlist the player opens shows the library's Genius list, seeded by the song given. */
	void showsGenius(ActivityController<PlaylistWahlActivity> screen, String seed) {
		Intent i = screen.get().getIntent();
		assertEquals("Genius", i.getStringExtra("PlaylistTitle"));
		// The playlist extra must be the stub's Genius list id as a string.
		assertEquals(String.valueOf(host.stub.getData().genius.id), i.getStringExtra("Playlist"));
		assertEquals(seed, genius().get(0));
		ListView l = screen.get().getListView();
		// Waits until every Genius title is among the shown rows; their order isn't checked here.
		AppHost.waitFor("the Genius list", 10000, () -> rows(l).containsAll(genius()));
	}

	@Test
	public void g1_geniusFromThePlayer() {
		player = openPlayer(host, screens);
		View genius = player.get().findViewById(R.id.image_Genius);
		// On version 10 the player shows its Genius button.
		assertEquals(View.VISIBLE, genius.getVisibility());
		genius.performClick();
		showsGenius(awaitScreen(player.get(), PlaylistWahlActivity.class, screens), "Phase Shift");
		assertEquals(Arrays.asList("Phase Shift", "Carrier Wave", "Static Bloom", "Dead Reckoning", "Don't Look Down", "Paper Kites",
				"Rooftop Radio", "Heat Haze"), genius());
	}

	@Test
	public void g3_geniusFromATrackListAndASeedTheLibraryRefuses() {
		player = openPlayer(host, screens);
		player.get().findViewById(R.id.control_call_menu).performClick();
		// The browse intent is kept so the album screen's result can be handed back to the player.
		Intent browse = shadowOf(player.get()).getNextStartedActivity();
		ActivityController<AlbumWahlActivity> tracks = openAlbum(player.get(), screens, "9024750939512242477", "The Copper Lanterns", "Harbour Lights");
		// Row 3 of Harbour Lights is Salt and Rope, which becomes the seed checked below.
		menu(tracks.get().getListView(), 3, string(R.string.start_genius));
		AppHost.waitFor("Genius made", 10000, () -> tracks.get().isFinishing());
		assertEquals(-1869574000, shadowOf(tracks.get()).getResultCode());
		// The player, given the album screen's result code for the browse intent, opens the Genius
		// playlist.
		shadowOf(player.get()).receiveResult(browse, -1869574000, null);
		showsGenius(follow(player.get(), PlaylistWahlActivity.class, screens), "Salt and Rope");

		// Blue Hour has too few related songs for Genius.
		ActivityController<AlbumWahlActivity> jazz = openAlbum(player.get(), screens, "9024750939512242479", "Mira Solano", "Blue Hours");
		menu(jazz.get().getListView(), 2, string(R.string.start_genius));
		// A refused seed shows the error toast, the album screen stays open and the stub's Genius
		// list keeps its earlier seed.
		AppHost.waitFor("the refusal", 10000, () -> jazz.get().getString(R.string.error_genius).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(jazz.get().isFinishing());
		assertEquals("Salt and Rope", genius().get(0));
	}

	@Test
	public void g4_refreshingTheGeniusPlaylistSeedsItWithWhatPlays() throws Exception {
		// Starts Genius straight on the library, before any screen opens, so the playlist already
		// exists and is seeded by Salt and Rope.
		assertTrue(new de.ZendeDor.Remote.daap.Library(host.service.get().getSession(true)).startGenius(41, 1002));
		player = openPlayer(host, screens);
		ActivityController<PlaylistWahlActivity> genius = openPlaylist("Genius");
		showsGenius(genius, "Salt and Rope");
		genius.get().findViewById(R.id.options_menu).performClick();
		confirm();
		// The screen finishes, then starts itself again, from its own thread.
		AppHost.waitFor("refreshed", 10000, () -> shadowOf(genius.get()).peekNextStartedActivity() != null);
		assertTrue(genius.get().isFinishing());
		// Refreshing reseeds Genius with Phase Shift, the track that plays, not the old seed.
		assertEquals("Phase Shift", genius().get(0));
		Intent again = shadowOf(genius.get()).getNextStartedActivity();
		assertEquals(PlaylistWahlActivity.class.getName(), again.getComponent().getClassName());
		// The restarted screen is flagged as the Genius playlist by its extra.
		assertEquals("YES", again.getStringExtra("Genius"));
	}

	/** On version 12 Genius from a playlist opens a second playlist screen by the new list's id alone; the first stays usable. */
	@Test
	public void g3_geniusFromAPlaylistOnVersion12() throws Exception {
		// The Genius list's id 10 is part of Road Trip's id 102.
		java.io.File data = java.io.File.createTempFile("genius", ".txt");
		List<String> lines = new ArrayList<>();
		for (String l : java.nio.file.Files.readAllLines(new java.io.File("stubs/dacpstub/library.txt").toPath()))
			lines.add(l.startsWith("genius") ? l.replace("| 106 |", "| 10 |") : l);
		java.nio.file.Files.write(data.toPath(), lines);
		// The first stub stops before the second one starts.
		host.stop();
		host = new AppHost(new dacpstub.LibraryStub().port(0).version(12).dataFile(data.getPath()).start()).storeLibrary();
		host.stub.playTrack(1012, 0);
		player = openPlayer(host, screens);
		ActivityController<PlaylistWahlActivity> trip = openPlaylist("Road Trip");
		ListView t = trip.get().getListView();
		AppHost.waitFor("Road Trip", 10000, () -> rows(t).contains("Lantern Song"));
		menu(t, 2, string(R.string.start_genius));
		ActivityController<PlaylistWahlActivity> genius = awaitScreen(trip.get(), PlaylistWahlActivity.class, screens);
		ListView g = genius.get().getListView();
		AppHost.waitFor("the Genius list", 10000, () -> rows(g).containsAll(genius()));
		// The Genius screen's first row carries the title Genius.
		assertEquals("Genius", ((android.widget.TextView) g.getChildAt(0).findViewById(R.id.title)).getText().toString());
		trip.pause().stop();
		genius.pause().stop().destroy();
		// Road Trip stays stopped while the Genius screen is destroyed, then resumes and must
		// still play the row tapped.
		trip.restart().resume();
		tap(t, 3);
		AppHost.waitFor("Road Trip's second track", 10000, () -> host.stub.getCurrentTrackId() == 1004);
		data.delete();
	}

	/** The playlists screen opened from the player, and the named playlist from it. */
	ActivityController<PlaylistWahlActivity> openPlaylist(String name) {
		ActivityController<PlaylistsActivity> playlists = Robolectric.buildActivity(PlaylistsActivity.class,
				new Intent(player.get(), PlaylistsActivity.class)).setup();
		screens.add(playlists);
		ListView l = playlists.get().getListView();
		// Playlist names are read from each row's artist field.
		AppHost.waitFor("playlists", 10000, () -> artists(l).contains(name));
		tap(l, artists(l).indexOf(name));
		return follow(playlists.get(), PlaylistWahlActivity.class, screens);
	}

	static List<String> artists(ListView l) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < l.getChildCount(); i++) {
			android.widget.TextView t = l.getChildAt(i).findViewById(R.id.artist);
			// Rows without an artist field count as an empty name, so indices stay those of the
			// child views.
			names.add(t == null ? "" : t.getText().toString());
		}
		return names;
	}
}
