/*
 * Checks the radio screens against the stub library's radio data: genres, a genre's stations,
 * playing a station, favourites, the player in radio mode and the case of a library without radio.
 * Each test calls start first, which stores the library and starts the player. Every screen opened
 * is collected in screens, and @After closes them along with the player and the host. rows and
 * layout lay a list out at a fixed size, so that its row views exist and their texts can be read.
 * openJazz walks More, then the radio genres, then Jazz for several tests, and busy stalls the
 * library by holding the stub's lock.
 */
package de.ZendeDor.Remote;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import de.ZendeDor.Remote.Trial.R;
import de.ZendeDor.Remote.util.RadioStationDatabase;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Radio against the stand-in's radio database: genres, stations, playing, favourites, radio mode. */
@RunWith(RobolectricTestRunner.class)
public class RadioTest {

	/**
	 * Static and set in start, so helpers and lambdas can reach the application.
	 */
	static Application app;
	AppHost host;
	ActivityController<ErnisRemoteActivity> player;
	/**
	 * Each screen opened is added here, so that stop can close all of them after the test.
	 */
	final List<ActivityController<?>> screens = new ArrayList<>();

	/**
	 * Only rows that layout actually creates are read. Rows without the given text view are
	 * skipped, which is why four genre entries give three names.
	 */
	static List<String> rows(ListView list, int textId) {
		List<String> texts = new ArrayList<>();
		layout(list);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = list.getChildAt(i).findViewById(textId);
			if (t != null) texts.add(t.getText().toString());
		}
		return texts;
	}

	/**
	 * Measures and lays out at exactly 480 by 800, so the view builds its children without a
	 * window.
	 */
	static void layout(View v) {
		v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 480, 800);
	}

	/**
	 * Must run first in each test, since stop uses player and host without checking them for null.
	 */
	void start(AppHost h) {
		app = RuntimeEnvironment.getApplication();
		host = h;
		player = host.storeLibrary().startPlayer();
	}

	@After
	public void stop() {
		AppHost.close(screens);
		player.destroy();
		host.stop();
	}

	/** The More screen's radio entry tapped, the radio genres it opens, then the genre Jazz and its stations. */
	RadioGenreWahlActivity openJazz() {
		ActivityController<MoreActivity> more = Robolectric.buildActivity(MoreActivity.class).setup();
		screens.add(more);
		// Clears earlier started intents, so the only one pending is from this tap.
		shadowOf(app).clearNextStartedActivities();
		shadowOf((GridView) more.get().findViewById(R.id.gridview)).performItemClick(0);
		RadioActivity radio = AppHost.follow(more.get(), RadioActivity.class, screens).get();
		ListView genres = radio.getListView();
		// Four entries: an unnamed row at position 0 and the three genres.
		AppHost.waitFor("genres", 10000, () -> genres.getAdapter().getCount() == 4);
		assertEquals(List.of("Jazz", "Electronica", "News & Talk"), rows(genres, R.id.radio));
		// Position 1 is Jazz, because position 0 is the unnamed row.
		shadowOf(genres).performItemClick(1);
		RadioGenreWahlActivity jazz = AppHost.follow(radio, RadioGenreWahlActivity.class, screens).get();
		AppHost.waitFor("stations", 10000, () -> jazz.getListView().getAdapter().getCount() == 3);
		return jazz;
	}

	@Test
	public void theMoreTabOpensTheGenresAndAGenresStations() throws Exception {
		start(new AppHost(12, false));
		ActivityController<BrowseTabLayoutActivity> tabs = Robolectric.buildActivity(BrowseTabLayoutActivity.class,
				new Intent(app, BrowseTabLayoutActivity.class)).setup();
		screens.add(tabs);
		assertNotNull(shadowOf(tabs.get().getTabHost()).getSpecByTag(app.getString(R.string.more_capital)));
		// The tab's content: the More screen.
		RadioGenreWahlActivity jazz = openJazz();
		// Hex 1F5 is 501, the same genre id that the album button sends in decimal later on.
		assertEquals("1F5", jazz.getIntent().getStringExtra("Radio_Genre_ID_Hex"));
		ListView stations = jazz.getListView();
		assertEquals(List.of("Blue Note Radio", "Swing Street"), rows(stations, R.id.radio));
		// The last genre opened is remembered in the Global_Variables singleton.
		assertEquals("Jazz", Global_Variables.getInstance().get_last_radio_genre());
	}

	/** The library answers nothing (its lock held) until release counts down. */
	void busy(CountDownLatch release) throws InterruptedException {
		// The caller waits on held until the thread owns the stub's monitor, so the library is
		// surely stalled when busy returns.
		CountDownLatch held = new CountDownLatch(1);
		new Thread(() -> {
			synchronized (host.stub) {
				held.countDown();
				try {
					// The monitor stays held until release counts down; an interrupt also ends the
					// wait and frees it.
					release.await();
				} catch (InterruptedException e) {
					// answers again
				}
			}
		}).start();
		held.await();
	}

	/** The genres screen left and back while it loads reads them once; closed while it loads, it takes its dialog along. */
	@Test
	public void theGenresScreenLoadsOnceAndClosesItsDialog() throws Exception {
		start(new AppHost(12, false));
		CountDownLatch release = new CountDownLatch(1);
		busy(release);
		host.stub.clearRequestLog();
		ActivityController<RadioActivity> again = Robolectric.buildActivity(RadioActivity.class).setup();
		screens.add(again);
		// The screen is left and shown again while its first load is still stalled.
		again.pause().stop().restart().resume();
		// The library stays stalled for a second while the screen goes through its restart.
		Thread.sleep(1000);
		release.countDown();
		ListView genres = again.get().getListView();
		AppHost.waitFor("genres", 10000, () -> genres.getAdapter().getCount() == 4);
		// One containers request in all shows that the restart did not start a second load.
		assertEquals(1, host.stub.getRequestLog().stream().filter(r -> r.startsWith("/databases/42/containers")).count());

		release = new CountDownLatch(1);
		busy(release);
		ActivityController<RadioActivity> radio = Robolectric.buildActivity(RadioActivity.class).setup();
		screens.add(radio);
		// Both the dialog's state while shown and its state after destroy are captured before the
		// library is released, so they reflect the time during loading.
		Dialog loading = ShadowDialog.getLatestDialog();
		boolean shown = loading.isShowing();
		radio.pause().stop().destroy();
		boolean left = loading.isShowing();
		release.countDown();
		assertTrue(shown);
		assertFalse(left);
	}

	@Test
	public void withoutRadioTheMoreTabIsMissing() throws Exception {
		File data = File.createTempFile("noradio", ".txt");
		List<String> lines = new ArrayList<>();
		// Keeps every line of the stub's data except those beginning with a radio keyword and a
		// space, so the library offers no radio.
		for (String l : Files.readAllLines(new File("stubs/dacpstub/library.txt").toPath()))
			if (!l.matches("(radio|radiobase|radiogenre|station) .*")) lines.add(l);
		Files.write(data.toPath(), lines);
		AppHost h = new AppHost(12, false);
		// The stub is restarted on the filtered file before start, so the player connects to a
		// library without radio.
		h.stub.stop();
		h.stub.dataFile(data.getPath()).start();
		start(h);
		assertFalse(ErnisRemoteActivity.radio_is_available);
		ActivityController<BrowseTabLayoutActivity> tabs = Robolectric.buildActivity(BrowseTabLayoutActivity.class,
				new Intent(app, BrowseTabLayoutActivity.class)).setup();
		screens.add(tabs);
		// The search tab is still there, while the More tab is left out.
		assertNotNull(shadowOf(tabs.get().getTabHost()).getSpecByTag(app.getString(R.string.search_capital)));
		assertNull(shadowOf(tabs.get().getTabHost()).getSpecByTag(app.getString(R.string.more_capital)));
		// The temp file is only deleted if every assertion above has passed.
		data.delete();
	}

	@Test
	public void aStationPlaysAndThePlayerShowsRadioMode() throws Exception {
		start(new AppHost(12, false));
		RadioGenreWahlActivity jazz = openJazz();
		ListView stations = jazz.getListView();
		// Position 1 is Blue Note Radio, track 601; the station screen finishes with RESULT_OK as
		// soon as it is tapped.
		shadowOf(stations).performItemClick(1);
		assertTrue(jazz.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(jazz).getResultCode());
		AppHost.waitFor("station plays", 10000, () -> host.stub.getCurrentTrackId() == 601);

		ErnisRemoteActivity p = player.get();
		TextView artist = p.findViewById(R.id.info_artist);
		// In radio mode the artist line shows the genre in brackets.
		AppHost.waitFor("radio mode", 10000, () -> artist.getText().toString().equals("[Jazz]"));
		assertEquals("Blue Note Radio", ((TextView) p.findViewById(R.id.info_title)).getText().toString());
		// Radio mode hides both times and shuffle and disables seeking.
		assertEquals(View.INVISIBLE, p.findViewById(R.id.seek_position).getVisibility());
		assertEquals(View.INVISIBLE, p.findViewById(R.id.seek_remain).getVisibility());
		assertFalse(p.findViewById(R.id.seek_bar_song_play).isEnabled());
		assertEquals(View.INVISIBLE, p.findViewById(R.id.control_shuffle).getVisibility());
		AppHost.waitFor("radio cover", 10000, () -> shadowOf(((android.widget.ImageView) p.findViewById(R.id.cover)).getDrawable())
				.getCreatedFromResId() == R.drawable.radio_cover_500x500);

		shadowOf(app).clearNextStartedActivities();
		p.findViewById(R.id.album_detail).performClick();
		Intent stationsAgain = shadowOf(app).getNextStartedActivity();
		assertEquals(RadioGenreWahlActivity.class.getName(), stationsAgain.getComponent().getClassName());
		// The album button opens the playing station's genre, with its id in decimal: 501, which
		// is hex 1F5.
		assertEquals("501", stationsAgain.getStringExtra("Radio_Genre_ID"));
		p.findViewById(R.id.watch_list).performClick();
		assertEquals(RadioActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// Next leaves the known genre: the artist line shows the station's own text, no album button.
		p.findViewById(R.id.control_next).performClick();
		AppHost.waitFor("next station", 10000, () -> artist.getText().toString().equals("Big band and swing"));
		assertEquals(View.INVISIBLE, p.findViewById(R.id.album_detail).getVisibility());
	}

	@Test
	public void favouritesAreAddedPlayedAndDeleted() throws Exception {
		start(new AppHost(12, false));
		RadioGenreWahlActivity jazz = openJazz();
		ListView stations = jazz.getListView();
		// Position 2, Swing Street, is only added; the screen stays open.
		AppHost.menu(stations, 2, app.getString(R.string.add_to_favorites));
		assertFalse(jazz.isFinishing());
		// Add and play plays Blue Note Radio, 601, and closes the screen, so two favourites are
		// stored.
		AppHost.menu(stations, 1, app.getString(R.string.add_to_favorites_and_play));
		AppHost.waitFor("station plays", 10000, () -> host.stub.getCurrentTrackId() == 601);
		assertTrue(jazz.isFinishing());
		assertEquals(2, new RadioStationDatabase(app).fetchAllRadioStations().getCount());

		// The button handler is called with a null view.
		jazz.buttonRadioFavorites(null);
		RadioFavoritesActivity favourites = AppHost.follow(jazz, RadioFavoritesActivity.class, screens).get();
		ListView list = favourites.getListView();
		// Favourites are listed in the order they were added, each with its genre.
		assertEquals(List.of("Swing Street", "Blue Note Radio"), rows(list, R.id.radio_station));
		assertEquals(List.of("Jazz", "Jazz"), rows(list, R.id.radio_genre));
		// Playing a favourite, Swing Street at 602, leaves the favourites screen open.
		shadowOf(list).performItemClick(0);
		AppHost.waitFor("favourite plays", 10000, () -> host.stub.getCurrentTrackId() == 602);
		assertFalse(favourites.isFinishing());

		AppHost.menu(list, 0, app.getString(R.string.delete));
		// The list updates as soon as a row is deleted; after the second delete the database is
		// empty too.
		assertEquals(List.of("Blue Note Radio"), rows(list, R.id.radio_station));
		AppHost.menu(list, 0, app.getString(R.string.delete));
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(0, new RadioStationDatabase(app).fetchAllRadioStations().getCount());
	}
}
