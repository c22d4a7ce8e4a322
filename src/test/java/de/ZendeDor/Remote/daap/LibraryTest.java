/*
 * These tests check the lists Library reads through a Session obtained from the AppHost service.
 * Before each test, an AppHost is built with storeLibrary, server info is read once, and a fresh
 * Library is wrapped around that session; after each test the host is stopped. Reads that take a
 * TagListener report into a Found, and done checks that searchDone came exactly once. The other
 * reads return lists, which names and ids flatten for comparison. version switches the server's
 * reported version and rereads server info, so later reads follow that version's request shape.
 */
package de.ZendeDor.Remote.daap;

import static org.junit.Assert.*;

import de.ZendeDor.Remote.AppHost;
import de.ZendeDor.Remote.TagListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The lists the screens read, from the stand-in through the Session of the app's Background_Service. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

	AppHost host;
	Session session;
	Library library;

	/** Collects what a read…(TagListener, …) member reports. */
	static class Found implements TagListener {
		/**
		 * Filled in arrival order, so assertions on items also check the order the parser reported
		 * them in.
		 */
		final List<Response> items = new ArrayList<Response>();
		int done;

		public void foundTag(String tag, Response response) {
			// An item arriving after searchDone fails the test here, inside the listener, rather
			// than passing unseen.
			assertEquals("no item after searchDone", 0, done);
			items.add(response);
		}

		public void searchDone() {
			// Counted rather than flagged, so done() can tell a missing searchDone (0) from a
			// doubled one (2).
			done++;
		}
	}

	@Before
	public void start() throws Exception {
		host = new AppHost(12, false).storeLibrary();
		session = host.service.get().getSession(true);
		assertNotNull(session);
		session.getServerInfo(2000);
		library = new Library(session);
	}

	@After
	public void stop() {
		host.stop();
	}

	/** The app's library versions: what ConnectServerActivity reads after login. */
	void version(int v) {
		host.stub.version(v);
		// Without this re-read, the session would keep the version it learned in start().
		session.getServerInfo(2000);
	}

	static List<String> names(List<Response> l) {
		List<String> names = new ArrayList<String>();
		// Items that carry an mlit value give it as their name; all others give their minm.
		for (Response r : l) names.add(r.containsKey("mlit") ? r.getString("mlit") : r.getString("minm"));
		return names;
	}

	static List<Long> ids(List<Response> l) {
		List<Long> ids = new ArrayList<Long>();
		for (Response r : l) ids.add(r.getNumberLong("miid"));
		return ids;
	}

	/**
	 * Boxes each long, so the result is a List<Long> that compares equal to ids(List<Response>). A
	 * list built from int literals would hold Integers and never match.
	 */
	static List<Long> ids(long... ids) {
		List<Long> l = new ArrayList<Long>();
		for (long id : ids) l.add(id);
		return l;
	}

	Found done(Found f) {
		assertEquals("searchDone once", 1, f.done);
		return f;
	}

	@Test
	public void aGenresArtistsAreOnlyThatGenresOnEachVersion() {
		// Both versions must give the same artists, so both request shapes are exercised.
		for (int v : new int[] {10, 12}) {
			version(v);
			Found f = new Found();
			library.readSelectedGenre(f, "Electronic");
			assertEquals("version " + v, Arrays.asList("Kit O'Hara", "Quiet Engines"), names(done(f).items));
		}
		// Runs after the loop, so at version 12.
		assertEquals(Arrays.asList("Electronic", "Jazz", "Rock"), names(library.readGenres()));
	}

	@Test
	public void anArtistsAlbumsAndTracksAreThatArtistsInTrackOrder() {
		// Passed already percent-encoded, the form these read methods take the artist in.
		String artist = "The%20Copper%20Lanterns";
		Found albums = new Found();
		library.readSelectedArtists(albums, artist);
		assertEquals(Arrays.asList("Harbour Lights", "Iron & Ivy", "Summer Sampler"), names(done(albums).items));

		Found all = new Found();
		library.readArtistAllAlbumWahl(all, artist);
		assertEquals(ids(1001, 1002, 1003, 1004, 1005, 1006, 1007, 1018), ids(done(all).items));

		Found one = new Found();
		// Index 1 of the asserted album order is "Iron & Ivy", so its mper selects tracks 1005 to
		// 1007.
		library.readArtistAlbumWahl(one, albums.items.get(1).getNumberString("mper"), artist);
		assertEquals(ids(1005, 1006, 1007), ids(done(one).items));

		// Up Next era: by the artist id the artist list gives.
		Response lanterns = null;
		// Keeps the last match. If no artist matches, lanterns stays null and the next line
		// throws.
		for (Response r : library.readArtists()) if (r.getString("minm").equals("The Copper Lanterns")) lanterns = r;
		Found byId = new Found();
		library.readArtistAllAlbumWahliTunes11(byId, lanterns.getNumberString("asri"));
		// The artist-id read must return exactly the tracks the artist-name read returned, in the
		// same order.
		assertEquals(ids(all.items), ids(done(byId).items));
		assertEquals(ids(1001, 1002, 1003, 1004), ids(library.readAlbumWahl(albums.items.get(0).getNumberString("mper"))));
	}

	@Test
	public void searchFindsByPartOfANameAndNothingForAStringNoItemHas() {
		// Matching ignores case and accepts apostrophes: "LANTERN" finds "The Copper Lanterns",
		// and "o'h" finds "Kit O'Hara".
		assertEquals(Arrays.asList("The Copper Lanterns"), names(library.readSearchArtist("LANTERN", 0, 9)));
		assertEquals(Arrays.asList("Kit O'Hara"), names(library.readSearchArtist("o'h", 0, 9)));
		assertEquals(Arrays.asList("Blue Hours"), names(library.readSearchAlbum("hour", 0, 9)));
		assertEquals(Arrays.asList("Warm Rain"), names(library.readSearchSong("rain", 0, 9)));
		assertTrue(library.readSearchArtist("qxzv", 0, 9).isEmpty());
		assertTrue(library.readSearchAlbum("qxzv", 0, 9).isEmpty());
		assertTrue(library.readSearchSong("qxzv", 0, 9).isEmpty());
	}

	@Test
	public void rangesReturnJustThatSlice() {
		List<String> songs = names(library.readSearchSong("e", 0, 99));
		assertTrue(songs.size() > 5);
		// Both range ends are included. (2, 4) gives items 2, 3 and 4, which is subList(2, 5). The
		// size check above keeps that subList in bounds.
		assertEquals(songs.subList(2, 5), names(library.readSearchSong("e", 2, 4)));
		List<String> artists = names(library.readSearchArtist("a", 0, 99));
		// Equal ends give a single item: (1, 1) returns only index 1.
		assertEquals(artists.subList(1, 2), names(library.readSearchArtist("a", 1, 1)));
	}

	@Test
	public void aCompilationAlbumIsToldApart() {
		for (int v : new int[] {10, 12}) {
			version(v);
			// Version 12 leaves the album artist in asar, version 10 in asaa.
			String artistTag = v == 12 ? "asar" : "asaa";
			List<Response> byArtist = library.readAlbumsList("SORT_BY_ARTIST");
			assertEquals(6, byArtist.size());
			Response last = byArtist.get(5);
			assertEquals("Summer Sampler", last.getString("minm"));
			// Sorted by artist, the compilation comes last and is the only album with an empty
			// artist.
			assertEquals("", last.getString(artistTag));
			for (Response r : byArtist.subList(0, 5)) assertFalse(r.getString(artistTag).isEmpty());
			// A compilation's tracks in a genre: no artist in the query.
			Found f = new Found();
			// The artist argument is empty, so only the album's mper and the genre narrow the
			// query.
			library.readSelectedGenreAlbum(f, "", last.getNumberString("mper"), "Jazz");
			assertEquals(ids(1019), ids(done(f).items));
		}
	}

	@Test
	public void anEmptyResultEndsInSearchDoneWithNoItems() {
		Found genre = new Found();
		library.readSelectedGenre(genre, "Polka");
		assertTrue(done(genre).items.isEmpty());
		Found playlist = new Found();
		library.readPlaylist("104", playlist, "SORT_BY_DEFAULT");
		assertTrue(done(playlist).items.isEmpty());
		// Checked before the stop, because requests that fail afterwards are not meant to count.
		assertTrue(host.stub.getUnknownRequests().isEmpty());
		host.stub.stop();
		Found failed = new Found();
		// With the server stopped, the listener still gets exactly one searchDone and no items.
		library.readArtistAllAlbumWahl(failed, "Mira%20Solano");
		assertTrue(done(failed).items.isEmpty());
		// A list-returning read also gives an empty list instead of throwing when the server is
		// gone.
		assertTrue(library.readArtists().isEmpty());
	}
}
