/*
 * Drives the album browser on Robolectric, opening it from the player and checking its tabs, the
 * album list and grid, an album's tracks and their actions against the library served by
 * host.stub. Each test first calls open with 10 or 12, which changes the album screen: with 10 its
 * second row shuffles the album, with 12 it adds the album to Up Next. Screens are reached by
 * clicks and by next, which takes the activity started by the one given, so the tests depend on
 * the order in which screens start and finish. Effects on host.stub happen off the main thread, so
 * they are awaited with waitFor rather than asserted at once.
 */
package de.ZendeDor.Remote;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.SeekBar;

import de.ZendeDor.Remote.Trial.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The albums tab and an album's tracks (jobs B1–B6, B13, V1) against the stand-in, opened the way the player opens it. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest extends BrowseScreens {

	@Test
	public void b1TheBrowserOpensTheLastTabAndHoldsEveryTab() throws Exception {
		// The browser opens on the albums tab. The artists tab is then chosen, the browser closed
		// and reopened through the player, and it must come back on artists.
		open(12);
		assertEquals(browser.getString(R.string.albums_capital), browser.getTabHost().getCurrentTabTag());
		browser.getTabHost().setCurrentTabByTag(browser.getString(R.string.artists_capital));
		closeBrowser();
		// The browser is reopened through the player's menu control, the way a user reaches it,
		// and next(player) picks up the activity that click started.
		player.findViewById(R.id.control_call_menu).performClick();
		browser = next(player);
		assertEquals(browser.getString(R.string.artists_capital), browser.getTabHost().getCurrentTabTag());
		// Each tab tag maps to its own activity class, so a wrong tag wiring fails here rather
		// than showing the wrong screen.
		assertTrue(tab(R.string.albums_capital) instanceof AlbumActivityList);
		assertTrue(tab(R.string.genres_capital) instanceof GenreActivity);
		assertTrue(tab(R.string.playlists_capital) instanceof PlaylistsActivity);
		assertTrue(tab(R.string.search_capital) instanceof SearchActivity);
		assertTrue(tab(R.string.more_capital) instanceof MoreActivity);
	}

	@Test
	public void b2b4AnAlbumOpensAndATrackOrTheShuffledAlbumPlays() throws Exception {
		// Both values run the same steps; only the action of row 1 and its outcome differ between
		// them.
		for (int v : new int[] {10, 12}) {
			open(v);
			Activity albums = tab(R.string.albums_capital);
			ListAdapter list = rows(albums, 6);
			assertEquals(6, list.getCount());
			// The album screen receives the album id as a decimal string in EXTRA_TITLE; the
			// expected value is the hex literal converted with Long.toString.
			Activity album = next(albums, list, "Blue Hours");
			assertEquals(Long.toString(0x7D3E5B2A1000012FL), album.getIntent().getStringExtra(Intent.EXTRA_TITLE));
			ListAdapter tracks = rows(album, 5);
			// header, the random (10) or add-to-Up-Next (12) row, then the tracks
			assertEquals(5, tracks.getCount());
			// Position 3 is the second track: 0 is the header, 1 the action row, and 2 to 4 are
			// tracks 1008, 1009 and 1010, so 1009 must start.
			click(album, 3);
			waitFor("track played", () -> host.stub.getCurrentTrackId() == 1009);
			// Playing a track closes the album screen with RESULT_OK, which sends the user back
			// towards the player.
			assertEquals(Activity.RESULT_OK, shadowOf(album).getResultCode());
			assertTrue(album.isFinishing());
			// The first screen has finished, so a fresh one is started from the same intent before
			// the action row is clicked.
			album = start(album.getIntent());
			rows(album, 5);
			click(album, 1);
			if (v == 10) {
				// Which of the three tracks plays first is random, so any id from 1008 to 1010
				// passes as long as shuffle is on.
				waitFor("album shuffled", () -> host.stub.getShuffle() == 1 && host.stub.getCurrentTrackId() >= 1008 && host.stub.getCurrentTrackId() <= 1010);
				// Shuffling ends the screen with its own result code rather than RESULT_OK; b13
				// follows what the albums screen does with it.
				assertEquals(-50529028, shadowOf(album).getResultCode());
			} else
				waitFor("album in Up Next", () -> host.stub.getUpNext().size() == 3);
			assertTrue(album.isFinishing());
		}
	}

	@Test
	public void b3AlbumsSortAndSwitchToTheGridWithItsSize() throws Exception {
		open(10);
		Activity albums = tab(R.string.albums_capital);
		ListAdapter list = rows(albums, 6);
		// The sort button opens a menu, and the item clicked next stores its choice under
		// album_sorted_by.
		albums.findViewById(R.id.button_sort_by).performClick();
		albums.findViewById(R.id.relative_layout_menu_sorting_album).performClick();
		assertEquals("SORT_BY_ALBUMNAME", prefs().getString("album_sorted_by", ""));
		List<String> byName = Arrays.asList("Blue Hours", "Don't Look Down", "Harbour Lights", "Iron & Ivy", "Signal Path", "Summer Sampler");
		// names reads the same adapter fetched before sorting, so the new order must reach it
		// without rows being called again.
		assertEquals(byName, names(list));
		albums.findViewById(R.id.button_sort_by).performClick();
		// Sorting by artist reorders the same adapter; only the two positions that this order
		// fixes are checked.
		albums.findViewById(R.id.relative_layout_menu_sorting_artist_compil_on_end).performClick();
		assertEquals("SORT_BY_ARTIST", prefs().getString("album_sorted_by", ""));
		assertEquals("Summer Sampler", names(list).get(5));
		assertEquals("Iron & Ivy", names(list).get(1));

		// Switching the list type stores false under album_list_view and finishes the albums
		// screen, since the tab has to be rebuilt with the grid.
		albums.findViewById(R.id.button_list_type).performClick();
		assertFalse(prefs().getBoolean("album_list_view", true));
		assertTrue(albums.isFinishing());
		// the tab host closes with its child; the player opens the browser again, now with the grid
		closeBrowser();
		browser = next(player);
		Activity grid = tab(R.string.albums_capital);
		assertTrue(grid instanceof AlbumActivityGrid);
		// The grid reads the stored artist sort, so Summer Sampler is still last before it is
		// sorted by name.
		ListAdapter cells = rows(grid, 6);
		assertEquals("Summer Sampler", names(cells).get(5));
		grid.findViewById(R.id.button_sort_by).performClick();
		grid.findViewById(R.id.relative_layout_menu_sorting_album).performClick();
		assertEquals(byName, names(cells));
		AbsListView view = (AbsListView) grid.findViewById(R.id.gridview);
		// The first cell's cover must come from the library, shown by a real bitmap and the logged
		// artwork request.
		waitFor("grid cover", () -> cover(view, 0) && logged("/groups/303/extra_data/artwork"));
		// Position 5 is the album without artwork, which keeps its placeholder.
		assertFalse(cover(view, 5));
		((AlbumActivityGrid) grid).buttonCoverSettings(null);
		Activity covers = next(grid);
		covers.findViewById(R.id.buttonChangeCoverSize).performClick();
		assertEquals(-1835887982, shadowOf(covers).getResultCode());
		// Robolectric does not pass one activity's result back to another, so the result of the
		// cover screen is handed to the grid here, and the grid then shows its size controls.
		shadowOf(grid).receiveResult(covers.getIntent(), -1835887982, null);
		SeekBar size = (SeekBar) grid.findViewById(R.id.seek_bar_cover_size);
		assertEquals(View.VISIBLE, grid.findViewById(R.id.cover_size_change).getVisibility());
		// setProgress alone does not fire onStopTrackingTouch, so the listener is called by hand;
		// the size is stored there, and progress 60 must end up as 100 in Cover_Size_Grid_View.
		size.setProgress(60);
		shadowOf(size).getOnSeekBarChangeListener().onStopTrackingTouch(size);
		assertEquals(100, prefs().getInt("Cover_Size_Grid_View", 0));
		// every cell laid out again takes the new size, not only the first
		idle();
		// Measuring and laying out again with the grid's own exact size makes it request its cells
		// from the adapter again, and they must all pick up the new size.
		view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.EXACTLY));
		view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
		// At least two cells are required, so the loop below checks more than the first one.
		assertTrue(view.getChildCount() > 1);
		for (int i = 0; i < view.getChildCount(); i++)
			assertEquals(AlbumActivityGrid.cover_Size_Grid_View, view.getChildAt(i).getLayoutParams().width);
	}

	@Test
	public void b3AlbumsLeftWhileTheListLoadsShowEachAlbumOnce() throws Exception {
		open(10);
		// The shared helper leaves the albums screen while its list loads, using the player's
		// album_list_loaded flag, and expects 6 albums in either the list or the grid screen.
		leftWhileTheListLoads(ErnisRemoteActivity.album_list_loaded, 6, AlbumActivityList.class, AlbumActivityGrid.class);
	}

	@Test
	public void b2AnAlbumLeftOrTurnedWhileItLoadsListsEachTrackOnce() throws Exception {
		open(10);
		// The intent carries the same extras the albums screen passes when an album is opened.
		Intent blueHours = new Intent(player, AlbumWahlActivity.class).putExtra(Intent.EXTRA_TITLE, Long.toString(0x7D3E5B2A1000012FL))
				.putExtra("Artist", "Mira Solano").putExtra("Album", "Blue Hours");
		// the stand-in answers under its lock, so holding it keeps the load waiting while the screen is left and shown again
		Activity album;
		synchronized (host.stub) {
			album = start(blueHours);
			idle();
			// Left and shown again while the load is blocked; the loads finish only after the lock
			// is released, and a second load must not add its tracks to the first.
			leaveAndReturn();
		}
		rows(album, 5);
		// settle lets any late result arrive before the count is checked again, so a duplicate
		// would show up as more than 5 rows.
		settle();
		assertEquals(5, rows(album, 5).getCount());
		// turned: the screen goes and a new one comes while the old one's load still runs
		synchronized (host.stub) {
			start(blueHours);
			idle();
			// The screen started last is destroyed as on rotation, and a new one starts while the
			// first load is still blocked.
			screens.get(screens.size() - 1).pause().stop().destroy();
			album = start(blueHours);
			idle();
		}
		rows(album, 5);
		settle();
		assertEquals(5, rows(album, 5).getCount());
	}

	@Test
	public void b5ALongPressedTrackIsRatedOrQueued() throws Exception {
		for (int v : new int[] {10, 12}) {
			open(v);
			Activity album = blueHours(tab(R.string.albums_capital));
			// A long press on position 2, track 1008, opens the context menu, and the rate item is
			// chosen.
			menu(album, 2, R.string.rate_song);
			RatingBar bar = (RatingBar) album.findViewById(R.id.rating_bar_set);
			assertEquals(View.VISIBLE, bar.getVisibility());
			// The bar opens showing 5.
			assertEquals(5f, bar.getRating(), 0.01f);
			// A user choice of 2 stars must reach the library as 40, so one star counts as 20 on
			// the library's scale.
			bar.getOnRatingBarChangeListener().onRatingChanged(bar, 2f, true);
			waitFor("rating stored", () -> host.stub.getRating(1008) == 40);
			// The bar hides once the rating is sent.
			assertEquals(View.INVISIBLE, bar.getVisibility());
			if (v == 12) {
				// Only with 12 does the menu offer Up Next; position 3 is track 1009, and it must
				// be the only queued id.
				menu(album, 3, R.string.add_to_up_next);
				waitFor("track queued", () -> host.stub.getUpNext().equals(Arrays.asList(1009L)));
			}
		}
	}

	@Test
	public void b6TheMiniPlayerSkipsAndThePlayingRowIsMarked() throws Exception {
		open(10);
		Activity album = blueHours(tab(R.string.albums_capital));
		// The track is started on the library's side, not through the app, so the mark has to
		// follow the library's state.
		host.stub.playTrack(1009, 0);
		ListView list = (ListView) album.findViewById(android.R.id.list);
		// header, random row, 1008, 1009, 1010
		waitFor("the playing row marked", () -> playing(list, 3));
		assertFalse(playing(list, 2));
		// The mini player's next control must move playback from 1009 to 1010 and move the mark
		// with it.
		album.findViewById(R.id.control_next).performClick();
		waitFor("next track", () -> host.stub.getCurrentTrackId() == 1010);
		waitFor("the mark moved", () -> playing(list, 4) && !playing(list, 3));
	}

	/**
	 * Builds a fresh row through the adapter with no view to reuse, so the result reflects what
	 * the adapter would show for that position right now, whether or not the row is laid out. A
	 * row is marked only when its playStatusImage holds the track_is_playing resource.
	 */
	static boolean playing(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		ImageView icon = (ImageView) row.findViewById(R.id.playStatusImage);
		return icon != null && icon.getDrawable() != null
				&& shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.track_is_playing;
	}

	@Test
	public void b13PlayingShuffledClosesTheBrowserToThePlayer() throws Exception {
		open(10);
		Activity albums = tab(R.string.albums_capital);
		Activity album = blueHours(albums);
		// Row 1 shuffles the album with 10, ending the album screen with the shuffle result code.
		click(album, 1);
		assertEquals(-50529028, shadowOf(album).getResultCode());
		// The result is delivered by hand; the albums screen must then finish and leave the same
		// code in the player's static customResultCode.
		shadowOf(albums).receiveResult(album.getIntent(), -50529028, null);
		assertTrue(albums.isFinishing());
		assertEquals(-50529028, ErnisRemoteActivity.customResultCode);
		// Closing the browser lets the player read the code and reset it to 0, starting no other
		// screen and staying open.
		closeBrowser();
		assertEquals(0, ErnisRemoteActivity.customResultCode);
		assertNull(shadowOf(player).getNextStartedActivity());
		assertFalse(player.isFinishing());
		waitFor("album shuffled", () -> host.stub.getShuffle() == 1);
	}

	@Test
	@Config(qualifiers = "h1200dp")
	public void v1AlbumRowsShowTheirCovers() throws Exception {
		open(12);
		Activity albums = tab(R.string.albums_capital);
		ListAdapter rows = rows(albums, 6);
		ListView list = (ListView) albums.findViewById(android.R.id.list);
		int withArt = row(rows, "Blue Hours"), without = row(rows, "Summer Sampler");
		waitFor("cover shown", () -> cover(list, withArt) && logged("/groups/303/extra_data/artwork"));
		assertFalse(cover(list, without));
		// A cover saved on the card, as the cover manager saves it, shows in the list opened again.
		int sampler = host.stub.getData().albums.stream().filter(a -> a.name.equals("Summer Sampler")).findFirst().get().id;
		File saved = new File(((AlbumActivityList) albums).sd_card_directory, "AlbumCover_" + sampler + ".jpg");
		saved.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(saved)) {
			// An 83×83 bitmap written as a JPEG is enough to give the album a cover of its own.
			Bitmap.createBitmap(83, 83, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		Activity again = tab(R.string.albums_capital);
		rows(again, 6);
		ListView savedList = (ListView) again.findViewById(android.R.id.list);
		// A cover read from the card counts as downloaded, so the row that had a placeholder must
		// now show a bitmap.
		waitFor("saved cover shown", () -> cover(savedList, without));
	}

	/** The row or cell shows a downloaded cover, not a placeholder from the resources. */
	static boolean cover(AbsListView list, int position) {
		// Child views are indexed from the first visible position, so position 7 with 3 scrolled
		// away is child 4; a row not laid out gives null and counts as no cover.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		Drawable d = row == null ? null : ((ImageView) row.findViewById(R.id.image_albumcover)).getDrawable();
		// Robolectric records the resource a drawable was created from; a bitmap built from
		// downloaded or saved data has no such id, which rules out placeholders.
		return d instanceof BitmapDrawable && shadowOf(d).getCreatedFromResId() <= 0;
	}
}
