package de.ZendeDor.Remote;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;

import de.ZendeDor.Remote.Trial.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** Artists, genres, playlists and search (jobs B7–B12, S1–S3) against the stand-in, opened the way the player opens it. */
@RunWith(RobolectricTestRunner.class)
public class BrowseListsTest extends BrowseScreens {

	@Test
	public void b7b8AnArtistsAlbumsAndAllItsTitlesPlay() throws Exception {
		for (int v : new int[] {10, 12}) {
			open(v);
			Activity artists = tab(R.string.artists_capital);
			Activity artist = next(artists, rows(artists, 4), "The Copper Lanterns");
			assertEquals("The%20Copper%20Lanterns", artist.getIntent().getStringExtra("Artist"));
			ListAdapter albums = rows(artist, 5);
			// header, all titles, the three albums
			assertEquals(5, albums.getCount());
			Activity album = next(artist, albums, "Iron & Ivy");
			assertEquals("NO", album.getIntent().getStringExtra("All_Title"));
			// on 12 an album of the artist has no add row; left and shown again, its rows stay in place
			rows(album, v == 10 ? 5 : 4);
			leaveAndReturn();
			click(album, v == 10 ? 4 : 3);
			waitFor("album track played", () -> host.stub.getCurrentTrackId() == 1007);
			Intent allIntent = allTitles(artist);
			Activity all = start(allIntent);
			ListAdapter titles = rows(all, 10);
			assertEquals(10, titles.getCount());
			click(all, 3);
			waitFor("second title played", () -> host.stub.getCurrentTrackId() == 1002);
			assertEquals(Activity.RESULT_OK, shadowOf(all).getResultCode());
			all = start(allIntent);
			rows(all, 10);
			click(all, 1);
			if (v == 10) {
				waitFor("all titles shuffled", () -> host.stub.getShuffle() == 1);
				assertEquals(-50529028, shadowOf(all).getResultCode());
			} else
				waitFor("all titles in Up Next", () -> host.stub.getUpNext().size() == 8);
		}
	}

	@Test
	public void b7ArtistsLeftWhileTheListLoadsShowEachArtistOnce() throws Exception {
		open(12);
		leftWhileTheListLoads(ErnisRemoteActivity.artist_list_loaded, 4, ArtistActivity.class);
	}

	/** The all-titles row's intent, which asks for all titles. */
	static Intent allTitles(Activity from) {
		click(from, 1);
		Intent all = shadowOf(from).getNextStartedActivity();
		assertEquals("YES", all.getStringExtra("All_Title"));
		return all;
	}

	@Test
	public void b9b10GenresArtistsAlbumsAndTheGenresAllRowsPlay() throws Exception {
		Intent allOf10 = null;
		for (int v : new int[] {10, 12}) {
			open(v);
			Activity genres = tab(R.string.genres_capital);
			ListAdapter list = rows(genres, 3);
			assertEquals(3, list.getCount());
			click(genres, row(list, "Electronic"));
			assertEquals("Electronic", Global_Variables.getInstance().get_last_genre());
			Activity albums, genre = null;
			if (v == 10) {
				genre = next(genres);
				assertTrue(genre instanceof GenreWahlActivity);
				ListAdapter artists = rows(genre, 4);
				// header, all albums, Kit O'Hara, Quiet Engines
				assertEquals(4, artists.getCount());
				// one artist's albums: an album opened there leaves the all-titles row to that artist
				Activity engines = next(genre, artists, "Quiet Engines");
				click(engines, row(rows(engines, 4), "Summer Sampler"));
				assertNotNull(shadowOf(engines).getNextStartedActivity());
				assertEquals("Quiet%20Engines", allTitles(engines).getStringExtra("Artist_Unicode"));
				click(genre, 1);
				albums = next(genre);
			} else
				albums = next(genres);
			assertTrue(albums instanceof GenreArtistWahlActivity);
			assertEquals("YES", albums.getIntent().getStringExtra("All_Album"));
			ListAdapter rows = rows(albums, 5);
			// header, all titles, Don't Look Down, Signal Path, Summer Sampler
			assertEquals(5, rows.getCount());
			Activity album = next(albums, rows, "Signal Path");
			assertEquals("NO", album.getIntent().getStringExtra("All_Title"));
			// header, random or add row, four tracks
			assertEquals(6, rows(album, 6).getCount());
			click(album, 3);
			waitFor("the album's second track played", () -> host.stub.getCurrentTrackId() == 1012);
			Intent allIntent = allTitles(albums);
			if (v == 10) allOf10 = allIntent;
			Activity all = start(allIntent);
			rows(all, 10);
			// header, random or add row, 8 tracks
			assertEquals(10, rows(all, 10).getCount());
			click(all, 1);
			if (v == 10) {
				waitFor("genre shuffled", () -> host.stub.getShuffle() == 1 && host.stub.getCurrentTrackId() >= 1011);
				assertEquals(-50529028, shadowOf(all).getResultCode());
				// the code goes up the chain to the tab, which leaves it for the player
				shadowOf(albums).receiveResult(allIntent, -50529028, null);
				assertEquals(-50529028, shadowOf(albums).getResultCode());
				shadowOf(genre).receiveResult(albums.getIntent(), -50529028, null);
				assertEquals(-50529028, shadowOf(genre).getResultCode());
				shadowOf(genres).receiveResult(genre.getIntent(), -50529028, null);
				assertTrue(albums.isFinishing() && genre.isFinishing() && genres.isFinishing());
				assertEquals(-50529028, ErnisRemoteActivity.customResultCode);
			} else
				waitFor("genre in Up Next", () -> host.stub.getUpNext().size() == 8);
		}
		// A DJ request (as the DJ list's request menu sets it) after that list with its Up Next row:
		// header and 8 tracks, row 1 votes for the first.
		open(10);
		Global_Variables.getInstance().set_dj_request_state(true);
		Activity request = start(allOf10);
		assertEquals(9, rows(request, 9).getCount());
		click(request, 1);
		waitFor("first title voted", () -> host.stub.getVotes(1015) == 1);
		Global_Variables.getInstance().set_dj_request_state(false);
	}

	@Test
	public void b11b12APlaylistPlaysShuffledAndSorted() throws Exception {
		Activity playlist = null;
		for (int v : new int[] {10, 12}) {
			open(v);
			Activity playlists = tab(R.string.playlists_capital);
			playlist = next(playlists, rows(playlists, 2), "Road Trip");
			assertEquals("102", playlist.getIntent().getStringExtra("Playlist"));
			ListAdapter tracks = rows(playlist, 8);
			// header, random row, six tracks
			assertEquals(8, tracks.getCount());
			click(playlist, 3);
			waitFor("second playlist track played", () -> host.stub.getCurrentTrackId() == 1004);
			assertEquals(Activity.RESULT_OK, shadowOf(playlist).getResultCode());
			playlist = start(playlist.getIntent());
			rows(playlist, 8);
			click(playlist, 1);
			waitFor("playlist shuffled", () -> host.stub.getShuffle() == 1);
			assertEquals(-33686019, shadowOf(playlist).getResultCode());
			shadowOf(playlists).receiveResult(playlist.getIntent(), -33686019, null);
			assertTrue(playlists.isFinishing());
			assertEquals(-33686019, ErnisRemoteActivity.customResultCode);
		}
		playlist = start(playlist.getIntent());
		rows(playlist, 8);
		playlist.findViewById(R.id.options_menu).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		MenuItem title = popup.getMenu().getItem(2);
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(title);
		assertEquals("SORT_BY_TITLE", prefs().getString("playlists_sorted_by", ""));
		Activity sorted = next(playlist);
		ListAdapter tracks = rows(sorted, 8);
		assertEquals("Rooftop Radio", text(tracks, 5, "minm"));
		assertTrue(logged("/containers/102/items") && logged("sort=name"));
	}

	@Test
	public void s1s2s3SearchShowsThreeSectionsOpensAndPlays() throws Exception {
		for (int v : new int[] {10, 12}) {
			open(v);
			ShadowToast.reset();
			SearchActivity search = tab(R.string.search_capital);
			((EditText) search.findViewById(R.id.editTextSearch)).setText("ha");
			// headers for artists, albums, songs: Kit O'Hara; Harbour Lights; Heat Haze, Phase Shift, Sunlit Harbour
			ListAdapter list = rows(search, 8);
			assertEquals(8, list.getCount());
			assertTrue(logged("daap.songartist:*ha*") && logged("daap.songalbum:*ha*") && logged("dmap.itemname:*ha*"));
			click(search, 1);
			Activity artist = next(search);
			assertEquals(v == 10 ? ArtistWahlActivity.class : ArtistActivity.class, artist.getClass());
			assertEquals("Kit%20O%5C'Hara", artist.getIntent().getStringExtra("Artist"));
			if (v == 10) {
				// Her one album opens by itself once the artist's albums are read; taken here, not as the search's next screen.
				waitFor("the artist's one album", () -> shadowOf(artist).peekNextStartedActivity() != null);
				assertEquals(ArtistWahlAlbumActivity.class.getName(), shadowOf(artist).getNextStartedActivity().getComponent().getClassName());
			}
			click(search, 3);
			Activity album = next(search);
			assertEquals(AlbumWahlActivity.class, album.getClass());
			assertEquals(Long.toString(0x7D3E5B2A1000012DL), album.getIntent().getStringExtra(Intent.EXTRA_TITLE));
			click(search, 5);
			waitFor("song from search played", () -> host.stub.getCurrentTrackId() == 1020);
			assertFalse(search.isFinishing());
			if (v == 12) {
				menu(search, 7, R.string.add_to_up_next);
				waitFor("song from search queued", () -> host.stub.getUpNext().equals(Arrays.asList(1018L)));
			}
			// the search tab opened again shows the last search
			Activity again = start(search.getIntent());
			assertEquals(8, rows(again, 8).getCount());
			assertEquals("ha", ((EditText) again.findViewById(R.id.editTextSearch)).getText().toString());
			// the list is told of a new search in the same step: a layout (touch mode entered) after any step meets no changed count
			ListView shown = search.getListView();
			shadowOf(shown).populateItems();
			((EditText) search.findViewById(R.id.editTextSearch)).setText("qxzv");
			ShadowLooper main = shadowOf(Looper.getMainLooper());
			long end = System.currentTimeMillis() + 10000;
			while (shown.getCount() != 0) {
				assertTrue("the list emptied", System.currentTimeMillis() < end);
				if (main.isIdle()) Thread.sleep(20);
				else {
					main.runOneTask();
					shown.onTouchModeChanged(true);
				}
			}
			waitFor("nothing found", () -> ShadowToast.getTextOfLatestToast() != null
					&& ShadowToast.getTextOfLatestToast().contains(search.getString(R.string.no_items_found_)));
			assertEquals(0, list.getCount());
		}
	}
}
