package de.ZendeDor.Remote;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;

import de.ZendeDor.Remote.Trial.R;
import de.ZendeDor.Remote.daap.Response;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The music browser (jobs B1–B13, S1–S3, V1) against the stand-in, opened the way the player opens it. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

	AppHost host;
	final List<ActivityController<? extends Activity>> screens = new ArrayList<ActivityController<? extends Activity>>();
	ErnisRemoteActivity player;
	BrowseTabLayoutActivity browser;

	@After
	public void stop() {
		close();
	}

	void close() {
		for (int i = screens.size() - 1; i >= 0; i--) screens.get(i).pause().stop().destroy();
		screens.clear();
		if (host != null) host.stop();
		host = null;
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * Connects as ConnectServerActivity does (library version v), starts the player, waits for its
	 * background loader to fill the lists and opens the browser with the player's library button.
	 */
	void open(int v) throws Exception {
		close();
		host = new AppHost(v, false).storeLibrary();
		// what a fresh start of the app holds
		Global_Variables g = Global_Variables.getInstance();
		g.set_up_next_active_status(false);
		g.set_last_genre("");
		g.set_last_search("");
		g.set_last_artist("");
		prefs().edit().putBoolean("show_album_list_on_start", false).commit();
		host.service.get().getSession(true).getServerInfo(2000);
		Application app = RuntimeEnvironment.getApplication();
		player = start(new Intent(app, ErnisRemoteActivity.class));
		AppHost.waitFor("the player's lists", 20000, () -> ErnisRemoteActivity.get_albumListReady() && ErnisRemoteActivity.get_artistListReady()
				&& ErnisRemoteActivity.get_genreListReady() && ErnisRemoteActivity.get_playlistListReady());
		player.findViewById(R.id.control_call_menu).performClick();
		browser = next(player);
		host.stub.clearRequestLog();
	}

	@SuppressWarnings("unchecked")
	<T extends Activity> T start(Intent intent) throws Exception {
		Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		screens.add(c);
		return c.get();
	}

	/** The screen the given one started last. */
	<T extends Activity> T next(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started by " + from, intent);
		return start(intent);
	}

	/** A tab's screen, started with the tab's intent. */
	<T extends Activity> T tab(int tag) throws Exception {
		TabHost tabs = browser.getTabHost();
		TabHost.TabSpec spec = shadowOf(tabs).getSpecByTag(browser.getString(tag));
		return start(shadowOf(spec).getContentAsIntent());
	}

	/** The rows of a list screen once they are there. */
	static ListAdapter rows(Activity a, int atLeast) {
		View found = a.findViewById(android.R.id.list);
		android.widget.AbsListView list = (android.widget.AbsListView) (found != null ? found : a.findViewById(R.id.gridview));
		try {
		AppHost.waitFor("rows of " + a, 20000, () -> list.getAdapter() != null && list.getAdapter().getCount() >= atLeast);
		} catch (AssertionError e) { throw new AssertionError(e.getMessage() + " count " + list.getAdapter().getCount() + " ver " + Global_Variables.getInstance().get_iTunes11()); }
		return (ListAdapter) list.getAdapter();
	}

	static void click(Activity a, int position) {
		ListView list = (ListView) a.findViewById(android.R.id.list);
		list.performItemClick(null, position, position);
	}

	static String text(ListAdapter rows, int position, String tag) {
		return ((Response) rows.getItem(position)).getString(tag);
	}

	void waitFor(String what, java.util.function.BooleanSupplier condition) {
		try {
		AppHost.waitFor(what, 10000, condition);
		} catch (AssertionError e) { List<String> l = host.stub.getRequestLog(); throw new AssertionError(e.getMessage() + " v" + host.stub.getVersion() + " cur " + host.stub.getCurrentTrackId() + " " + l.subList(Math.max(0, l.size() - 6), l.size())); }
	}

	boolean logged(String part) {
		for (String r : host.stub.getRequestLog()) if (r.contains(part)) return true;
		return false;
	}

	@Test
	public void b1TheBrowserOpensTheLastTabAndHoldsEveryTab() throws Exception {
		open(12);
		assertEquals(browser.getString(R.string.albums_capital), browser.getTabHost().getCurrentTabTag());
		browser.getTabHost().setCurrentTabByTag(browser.getString(R.string.artists_capital));
		browser.finish();
		shadowOf(player).receiveResult(browser.getIntent(), Activity.RESULT_CANCELED, null);
		player.findViewById(R.id.control_call_menu).performClick();
		browser = next(player);
		assertEquals(browser.getString(R.string.artists_capital), browser.getTabHost().getCurrentTabTag());
		assertTrue(tab(R.string.albums_capital) instanceof AlbumActivityList);
		assertTrue(tab(R.string.genres_capital) instanceof GenreActivity);
		assertTrue(tab(R.string.playlists_capital) instanceof PlaylistsActivity);
		assertTrue(tab(R.string.search_capital) instanceof SearchActivity);
		assertTrue(tab(R.string.more_capital) instanceof MoreActivity);
	}

	@Test
	public void b2b4AnAlbumOpensAndATrackOrTheShuffledAlbumPlays() throws Exception {
		for (int v : new int[] {10, 12}) {
			open(v);
			Activity albums = tab(R.string.albums_capital);
			ListAdapter list = rows(albums, 6);
			assertEquals(6, list.getCount());
			int k = 0;
			while (!text(list, k, "minm").equals("Blue Hours")) k++;
			click(albums, k);
			Activity album = next(albums);
			assertEquals(Long.toString(0x7D3E5B2A1000012FL), album.getIntent().getStringExtra(Intent.EXTRA_TITLE));
			ListAdapter tracks = rows(album, 5);
			// header, the random (10) or add-to-Up-Next (12) row, then the tracks
			assertEquals(5, tracks.getCount());
			click(album, 3);
			waitFor("track played", () -> host.stub.getCurrentTrackId() == 1009);
			assertEquals(Activity.RESULT_OK, shadowOf(album).getResultCode());
			assertTrue(album.isFinishing());
			album = start(album.getIntent());
			rows(album, 5);
			click(album, 1);
			if (v == 10) {
				waitFor("album shuffled", () -> host.stub.getShuffle() == 1 && host.stub.getCurrentTrackId() >= 1008 && host.stub.getCurrentTrackId() <= 1010);
				assertEquals(-50529028, shadowOf(album).getResultCode());
			} else
				waitFor("album in Up Next", () -> host.stub.getUpNext().size() == 3);
			assertTrue(album.isFinishing());
		}
	}

	/** The row whose name (minm or a flat mlit) is the given one. */
	static int row(ListAdapter rows, String name) {
		for (int i = 0; i < rows.getCount(); i++) {
			Object o;
			try {
				o = rows.getItem(i);
			} catch (IndexOutOfBoundsException header) {
				continue;
			}
			if (o instanceof Response && (name.equals(((Response) o).getString("minm")) || name.equals(((Response) o).getString("mlit"))))
				return i;
		}
		throw new AssertionError(name + " not listed");
	}

	static List<String> names(ListAdapter rows) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < rows.getCount(); i++) names.add(((Response) rows.getItem(i)).getString("minm"));
		return names;
	}

	@Test
	public void b3AlbumsSortAndSwitchToTheGridWithItsSize() throws Exception {
		open(10);
		Activity albums = tab(R.string.albums_capital);
		ListAdapter list = rows(albums, 6);
		albums.findViewById(R.id.button_sort_by).performClick();
		albums.findViewById(R.id.relative_layout_menu_sorting_album).performClick();
		assertEquals("SORT_BY_ALBUMNAME", prefs().getString("album_sorted_by", ""));
		assertEquals(java.util.Arrays.asList("Blue Hours", "Don't Look Down", "Harbour Lights", "Iron & Ivy", "Signal Path", "Summer Sampler"), names(list));
		albums.findViewById(R.id.button_sort_by).performClick();
		albums.findViewById(R.id.relative_layout_menu_sorting_artist_compil_on_end).performClick();
		assertEquals("SORT_BY_ARTIST", prefs().getString("album_sorted_by", ""));
		assertEquals("Summer Sampler", names(list).get(5));
		assertEquals("Iron & Ivy", names(list).get(1));

		albums.findViewById(R.id.button_list_type).performClick();
		assertFalse(prefs().getBoolean("album_list_view", true));
		assertTrue(albums.isFinishing());
		// the tab host closes with its child; the player opens the browser again, now with the grid
		browser.finish();
		shadowOf(player).receiveResult(browser.getIntent(), Activity.RESULT_CANCELED, null);
		browser = next(player);
		Activity grid = tab(R.string.albums_capital);
		assertTrue(grid instanceof AlbumActivityGrid);
		rows(grid, 6);
		((AlbumActivityGrid) grid).buttonCoverSettings(null);
		Activity covers = next(grid);
		covers.findViewById(R.id.buttonChangeCoverSize).performClick();
		assertEquals(-1835887982, shadowOf(covers).getResultCode());
		shadowOf(grid).receiveResult(covers.getIntent(), -1835887982, null);
		android.widget.SeekBar size = (android.widget.SeekBar) grid.findViewById(R.id.seek_bar_cover_size);
		assertEquals(View.VISIBLE, grid.findViewById(R.id.cover_size_change).getVisibility());
		size.setProgress(60);
		shadowOf(size).getOnSeekBarChangeListener().onStopTrackingTouch(size);
		assertEquals(100, prefs().getInt("Cover_Size_Grid_View", 0));
	}

	@Test
	public void b7b8AnArtistsAlbumsAndAllItsTitlesPlay() throws Exception {
		for (int v : new int[] {10, 12}) {
			open(v);
			Activity artists = tab(R.string.artists_capital);
			ListAdapter list = rows(artists, 4);
			click(artists, row(list, "The Copper Lanterns"));
			Activity artist = next(artists);
			assertEquals("The%20Copper%20Lanterns", artist.getIntent().getStringExtra("Artist"));
			ListAdapter albums = rows(artist, 5);
			// header, all titles, the three albums
			assertEquals(5, albums.getCount());
			click(artist, row(albums, "Iron & Ivy"));
			Activity album = next(artist);
			assertEquals("NO", album.getIntent().getStringExtra("All_Title"));
			// on 12 an album of the artist has no add row
			rows(album, v == 10 ? 5 : 4);
			click(album, v == 10 ? 4 : 3);
			waitFor("album track played", () -> host.stub.getCurrentTrackId() == 1007);
			click(artist, 1);
			Intent allIntent = shadowOf(artist).getNextStartedActivity();
			assertEquals("YES", allIntent.getStringExtra("All_Title"));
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
	public void b9b10GenresArtistsAlbumsAndTheGenresAllRowsPlay() throws Exception {
		for (int v : new int[] {10, 12}) {
			open(v);
			Activity genres = tab(R.string.genres_capital);
			ListAdapter list = rows(genres, 3);
			assertEquals(3, list.getCount());
			click(genres, row(list, "Electronic"));
			assertEquals("Electronic", Global_Variables.getInstance().get_last_genre());
			Activity albums;
			if (v == 10) {
				Activity genre = next(genres);
				assertTrue(genre instanceof GenreWahlActivity);
				ListAdapter artists = rows(genre, 4);
				// header, all albums, Kit O'Hara, Quiet Engines
				assertEquals(4, artists.getCount());
				click(genre, 1);
				albums = next(genre);
			} else
				albums = next(genres);
			assertTrue(albums instanceof GenreArtistWahlActivity);
			assertEquals("YES", albums.getIntent().getStringExtra("All_Album"));
			ListAdapter rows = rows(albums, 5);
			// header, all titles, Don't Look Down, Signal Path, Summer Sampler
			assertEquals(5, rows.getCount());
			click(albums, row(rows, "Signal Path"));
			Activity album = next(albums);
			assertEquals("NO", album.getIntent().getStringExtra("All_Title"));
			// header, random or add row, four tracks
			assertEquals(6, rows(album, 6).getCount());
			click(album, 3);
			waitFor("the album's second track played", () -> host.stub.getCurrentTrackId() == 1012);
			click(albums, 1);
			Intent allIntent = shadowOf(albums).getNextStartedActivity();
			assertEquals("YES", allIntent.getStringExtra("All_Title"));
			Activity all = start(allIntent);
			rows(all, 10);
			// header, random or add row, 8 tracks
			assertEquals(10, rows(all, 10).getCount());
			click(all, 1);
			if (v == 10) {
				waitFor("genre shuffled", () -> host.stub.getShuffle() == 1 && host.stub.getCurrentTrackId() >= 1011);
				assertEquals(-50529028, shadowOf(all).getResultCode());
			} else
				waitFor("genre in Up Next", () -> host.stub.getUpNext().size() == 8);
		}
	}

	@Test
	public void b11b12APlaylistPlaysShuffledAndSorted() throws Exception {
		Activity playlist = null;
		for (int v : new int[] {10, 12}) {
			open(v);
			Activity playlists = tab(R.string.playlists_capital);
			ListAdapter list = rows(playlists, 2);
			click(playlists, row(list, "Road Trip"));
			playlist = next(playlists);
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
		}
		playlist = start(playlist.getIntent());
		rows(playlist, 8);
		playlist.findViewById(R.id.options_menu).performClick();
		android.widget.PopupMenu popup = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
		android.view.MenuItem title = popup.getMenu().getItem(2);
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
			org.robolectric.shadows.ShadowToast.reset();
			SearchActivity search = tab(R.string.search_capital);
			((android.widget.EditText) search.findViewById(R.id.editTextSearch)).setText("ha");
			// headers for artists, albums, songs: Kit O'Hara; Harbour Lights; Heat Haze, Phase Shift, Sunlit Harbour
			ListAdapter list = rows(search, 8);
			assertEquals(8, list.getCount());
			assertTrue(logged("daap.songartist:*ha*") && logged("daap.songalbum:*ha*") && logged("dmap.itemname:*ha*"));
			click(search, 1);
			Activity artist = next(search);
			assertEquals(v == 10 ? ArtistWahlActivity.class : ArtistActivity.class, artist.getClass());
			assertEquals("Kit%20O%5C'Hara", artist.getIntent().getStringExtra("Artist"));
			click(search, 3);
			Activity album = next(search);
			assertEquals(Long.toString(0x7D3E5B2A1000012DL), album.getIntent().getStringExtra(Intent.EXTRA_TITLE));
			click(search, 5);
			waitFor("song from search played", () -> host.stub.getCurrentTrackId() == 1020);
			assertFalse(search.isFinishing());
			((android.widget.EditText) search.findViewById(R.id.editTextSearch)).setText("qxzv");
			waitFor("nothing found", () -> org.robolectric.shadows.ShadowToast.getTextOfLatestToast() != null
					&& org.robolectric.shadows.ShadowToast.getTextOfLatestToast().contains(search.getString(R.string.no_items_found_)));
			assertEquals(0, list.getCount());
		}
	}

	/** Blue Hours (1008–1010) from the albums tab. */
	Activity blueHours(Activity albums) throws Exception {
		ListAdapter list = rows(albums, 6);
		click(albums, row(list, "Blue Hours"));
		Activity album = next(albums);
		rows(album, 5);
		return album;
	}

	@Test
	public void b5ALongPressedTrackIsRatedAndPlayed() throws Exception {
		open(10);
		Activity album = blueHours(tab(R.string.albums_capital));
		ListView list = (ListView) album.findViewById(android.R.id.list);
		shadowOf(list).populateItems();
		album.openContextMenu(list.getChildAt(2));
		android.app.AlertDialog menu = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = menu.getListView().getAdapter();
		int rate = -1;
		for (int i = 0; i < items.getCount(); i++)
			if (album.getString(R.string.rate_song).equals(((android.view.MenuItem) items.getItem(i)).getTitle().toString())) rate = i;
		assertTrue(rate >= 0);
		menu.getListView().performItemClick(null, rate, rate);
		android.widget.RatingBar bar = (android.widget.RatingBar) album.findViewById(R.id.rating_bar_set);
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals(5f, bar.getRating(), 0.01f);
		bar.getOnRatingBarChangeListener().onRatingChanged(bar, 2f, true);
		waitFor("rating stored", () -> host.stub.getRating(1008) == 40);
		assertEquals(View.INVISIBLE, bar.getVisibility());
	}

	@Test
	public void b6TheMiniPlayerSkipsAndThePlayingRowIsMarked() throws Exception {
		open(10);
		Activity album = blueHours(tab(R.string.albums_capital));
		host.stub.playTrack(1009, 0);
		ListView list = (ListView) album.findViewById(android.R.id.list);
		// header, random row, 1008, 1009, 1010
		waitFor("the playing row marked", () -> playing(list, 3));
		assertFalse(playing(list, 2));
		album.findViewById(R.id.control_next).performClick();
		waitFor("next track", () -> host.stub.getCurrentTrackId() == 1010);
		waitFor("the mark moved", () -> playing(list, 4) && !playing(list, 3));
	}

	static boolean playing(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		android.widget.ImageView icon = (android.widget.ImageView) row.findViewById(R.id.playStatusImage);
		return icon != null && icon.getDrawable() != null
				&& shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.track_is_playing;
	}

	@Test
	public void b13PlayingShuffledClosesTheBrowserToThePlayer() throws Exception {
		open(10);
		Activity albums = tab(R.string.albums_capital);
		Activity album = blueHours(albums);
		click(album, 1);
		assertEquals(-50529028, shadowOf(album).getResultCode());
		shadowOf(albums).receiveResult(album.getIntent(), -50529028, null);
		assertTrue(albums.isFinishing());
		assertEquals(-50529028, ErnisRemoteActivity.customResultCode);
		browser.finish();
		shadowOf(player).receiveResult(browser.getIntent(), Activity.RESULT_CANCELED, null);
		assertEquals(0, ErnisRemoteActivity.customResultCode);
		assertNull(shadowOf(player).getNextStartedActivity());
		assertFalse(player.isFinishing());
		waitFor("album shuffled", () -> host.stub.getShuffle() == 1);
	}

	@Test
	public void v1AlbumRowsShowTheirCovers() throws Exception {
		open(12);
		Activity albums = tab(R.string.albums_capital);
		ListAdapter rows = rows(albums, 6);
		ListView list = (ListView) albums.findViewById(android.R.id.list);
		int withArt = row(rows, "Blue Hours"), without = row(rows, "Summer Sampler");
		waitFor("cover shown", () -> cover(list, withArt) && logged("/groups/303/extra_data/artwork"));
		assertFalse(cover(list, without));
	}

	static boolean cover(ListView list, int position) {
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		return row != null && ((android.widget.ImageView) row.findViewById(R.id.image_albumcover)).getDrawable() instanceof android.graphics.drawable.BitmapDrawable
				&& shadowOf(((android.widget.ImageView) row.findViewById(R.id.image_albumcover)).getDrawable()).getCreatedFromResId() != R.drawable.blank_cover_83x83;
	}
}
