package de.ZendeDor.Remote;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import de.ZendeDor.Remote.Trial.R;
import de.ZendeDor.Remote.util.RadioStationDatabase;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Radio against the stand-in's radio database: genres, stations, playing, favourites, radio mode. */
@RunWith(RobolectricTestRunner.class)
public class RadioTest {

	static Application app;
	AppHost host;
	ActivityController<ErnisRemoteActivity> player;
	final List<ActivityController<?>> screens = new ArrayList<>();

	/** The player as the start page opens it: connected to the stored library, server info read. */
	static ActivityController<ErnisRemoteActivity> startPlayer(AppHost host) {
		app = RuntimeEnvironment.getApplication();
		host.storeLibrary();
		host.service.get().getSession(true).getServerInfo(2000);
		ActivityController<ErnisRemoteActivity> c = Robolectric.buildActivity(ErnisRemoteActivity.class,
				new Intent(app, ErnisRemoteActivity.class)).setup();
		AppHost.waitFor("player connected", 10000, () -> ErnisRemoteActivity.library != null && ErnisRemoteActivity.status != null);
		return c;
	}

	/** The activity the app started last, which the test then runs as Android would. */
	@SuppressWarnings("unchecked")
	<T extends Activity> T open(Class<T> cls) {
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		ActivityController<T> c = Robolectric.buildActivity(cls, next).setup();
		screens.add(c);
		return c.get();
	}

	static List<String> rows(ListView list, int textId) {
		List<String> texts = new ArrayList<>();
		layout(list);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = list.getChildAt(i).findViewById(textId);
			if (t != null) texts.add(t.getText().toString());
		}
		return texts;
	}

	static void layout(View v) {
		v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 480, 800);
	}

	/** Long-presses a row and picks the entry with that title from the context menu. */
	static void menu(ListView list, int position, String title) {
		layout(list);
		assertTrue(list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		Adapter items = shadowOf(dialog).getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (items.getItem(i).toString().equals(title)) {
				shadowOf(dialog).clickOnItem(i);
				shadowOf(android.os.Looper.getMainLooper()).idle();
				return;
			}
		}
		fail("no menu entry " + title);
	}

	void start(AppHost h) {
		host = h;
		player = startPlayer(host);
	}

	@After
	public void stop() {
		for (ActivityController<?> c : screens) c.pause().stop().destroy();
		player.destroy();
		host.stop();
	}

	/** Taps the More screen's radio entry. */
	static void tapRadio(MoreActivity more) {
		shadowOf(app).clearNextStartedActivities();
		shadowOf((GridView) more.findViewById(R.id.gridview)).performItemClick(0);
	}

	/** The radio genres the More screen opened, then the genre Jazz. */
	RadioGenreWahlActivity openJazz() {
		ListView genres = open(RadioActivity.class).getListView();
		AppHost.waitFor("genres", 10000, () -> genres.getAdapter().getCount() == 4);
		assertEquals(List.of("Jazz", "Electronica", "News & Talk"), rows(genres, R.id.radio));
		shadowOf(genres).performItemClick(1);
		return open(RadioGenreWahlActivity.class);
	}

	@Test
	public void theMoreTabOpensTheGenresAndAGenresStations() throws Exception {
		start(new AppHost(12, false));
		ActivityController<BrowseTabLayoutActivity> tabs = Robolectric.buildActivity(BrowseTabLayoutActivity.class,
				new Intent(app, BrowseTabLayoutActivity.class)).setup();
		screens.add(tabs);
		assertNotNull(shadowOf(tabs.get().getTabHost()).getSpecByTag(app.getString(R.string.more_capital)));
		// The tab's content: the More screen.
		ActivityController<MoreActivity> more = Robolectric.buildActivity(MoreActivity.class).setup();
		screens.add(more);
		tapRadio(more.get());
		RadioGenreWahlActivity jazz = openJazz();
		assertEquals("1F5", jazz.getIntent().getStringExtra("Radio_Genre_ID_Hex"));
		ListView stations = jazz.getListView();
		AppHost.waitFor("stations", 10000, () -> stations.getAdapter().getCount() == 3);
		assertEquals(List.of("Blue Note Radio", "Swing Street"), rows(stations, R.id.radio));
		assertEquals("Jazz", Global_Variables.getInstance().get_last_radio_genre());
	}

	@Test
	public void withoutRadioTheMoreTabIsMissing() throws Exception {
		File data = File.createTempFile("noradio", ".txt");
		List<String> lines = new ArrayList<>();
		for (String l : Files.readAllLines(new File("stubs/dacpstub/library.txt").toPath()))
			if (!l.matches("(radio|radiobase|radiogenre|station) .*")) lines.add(l);
		Files.write(data.toPath(), lines);
		AppHost h = new AppHost(12, false);
		h.stub.stop();
		h.stub.dataFile(data.getPath()).start();
		start(h);
		assertFalse(ErnisRemoteActivity.radio_is_available);
		ActivityController<BrowseTabLayoutActivity> tabs = Robolectric.buildActivity(BrowseTabLayoutActivity.class,
				new Intent(app, BrowseTabLayoutActivity.class)).setup();
		screens.add(tabs);
		assertNotNull(shadowOf(tabs.get().getTabHost()).getSpecByTag(app.getString(R.string.search_capital)));
		assertNull(shadowOf(tabs.get().getTabHost()).getSpecByTag(app.getString(R.string.more_capital)));
		data.delete();
	}

	@Test
	public void aStationPlaysAndThePlayerShowsRadioMode() throws Exception {
		start(new AppHost(12, false));
		ActivityController<MoreActivity> more = Robolectric.buildActivity(MoreActivity.class).setup();
		screens.add(more);
		tapRadio(more.get());
		RadioGenreWahlActivity jazz = openJazz();
		ListView stations = jazz.getListView();
		AppHost.waitFor("stations", 10000, () -> stations.getAdapter().getCount() == 3);
		shadowOf(stations).performItemClick(1);
		assertTrue(jazz.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(jazz).getResultCode());
		AppHost.waitFor("station plays", 10000, () -> host.stub.getCurrentTrackId() == 601);

		ErnisRemoteActivity p = player.get();
		TextView artist = p.findViewById(R.id.info_artist);
		AppHost.waitFor("radio mode", 10000, () -> artist.getText().toString().equals("[Jazz]"));
		assertEquals("Blue Note Radio", ((TextView) p.findViewById(R.id.info_title)).getText().toString());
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
		ActivityController<MoreActivity> more = Robolectric.buildActivity(MoreActivity.class).setup();
		screens.add(more);
		tapRadio(more.get());
		RadioGenreWahlActivity jazz = openJazz();
		ListView stations = jazz.getListView();
		AppHost.waitFor("stations", 10000, () -> stations.getAdapter().getCount() == 3);
		menu(stations, 2, app.getString(R.string.add_to_favorites));
		assertFalse(jazz.isFinishing());
		menu(stations, 1, app.getString(R.string.add_to_favorites_and_play));
		AppHost.waitFor("station plays", 10000, () -> host.stub.getCurrentTrackId() == 601);
		assertTrue(jazz.isFinishing());
		assertEquals(2, new RadioStationDatabase(app).fetchAllRadioStations().getCount());

		jazz.buttonRadioFavorites(null);
		RadioFavoritesActivity favourites = open(RadioFavoritesActivity.class);
		ListView list = favourites.getListView();
		assertEquals(List.of("Swing Street", "Blue Note Radio"), rows(list, R.id.radio_station));
		assertEquals(List.of("Jazz", "Jazz"), rows(list, R.id.radio_genre));
		shadowOf(list).performItemClick(0);
		AppHost.waitFor("favourite plays", 10000, () -> host.stub.getCurrentTrackId() == 602);
		assertFalse(favourites.isFinishing());

		menu(list, 0, app.getString(R.string.delete));
		assertEquals(List.of("Blue Note Radio"), rows(list, R.id.radio_station));
		menu(list, 0, app.getString(R.string.delete));
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(0, new RadioStationDatabase(app).fetchAllRadioStations().getCount());
	}
}
