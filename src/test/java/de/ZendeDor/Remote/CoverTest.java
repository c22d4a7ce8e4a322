/*
 * Runs the cover manager and the player against an AppHost with native graphics, so saved JPEG
 * files and drawn bitmaps have real pixels to compare. Each test starts the player on a stored
 * library first; openManager also waits for the player's album list before building
 * CoverDownloadActivity. stop destroys the manager if one was made, then the player and the host,
 * so every test must start the player. whileDownloading holds the stub's lock to hold a download
 * at its first artwork request, and colours are compared with assertSimilar against
 * LibraryStub.artworkColour of each album.
 */
package de.ZendeDor.Remote;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import dacpstub.LibraryStub;
import dacpstub.StubData;
import de.ZendeDor.Remote.Trial.R;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The cover manager's downloads into the app's cover folder, and the player's now-playing cover. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CoverTest {

	Application app;
	AppHost host;
	ActivityController<ErnisRemoteActivity> player;
	ActivityController<CoverDownloadActivity> manager;

	@Before
	public void start() throws Exception {
		app = RuntimeEnvironment.getApplication();
		host = new AppHost(12, false);
	}

	@After
	public void stop() {
		if (manager != null) manager.pause().stop().destroy();
		player.destroy();
		host.stop();
	}

	/** The cover manager as the album list (or with Called_From=GridView the album grid) opens it. */
	CoverDownloadActivity openManager(String from) {
		player = host.storeLibrary().startPlayer();
		AppHost.waitFor("album list", 10000, ErnisRemoteActivity::get_albumListReady);
		Intent intent = new Intent(app, CoverDownloadActivity.class);
		if (from != null) intent.putExtra("Called_From", from);
		manager = Robolectric.buildActivity(CoverDownloadActivity.class, intent).setup();
		return manager.get();
	}

	File folder() {
		// The app's cover folder of the library: <external storage>/<app folder>/<library>/Album Cover
		File f = new File(CoverDownloadActivity.sd_card_directory);
		// The path must be the library's folder named Album Cover, three levels below external
		// storage.
		assertEquals("Album Cover", f.getName());
		assertEquals(host.stub.getName(), f.getParentFile().getName());
		assertEquals(Environment.getExternalStorageDirectory(), f.getParentFile().getParentFile().getParentFile());
		return f;
	}

	static byte[] bytes(File f) {
		try {
			return java.nio.file.Files.readAllBytes(f.toPath());
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	int files() {
		String[] names = folder().list();
		// The folder is gone after all covers are deleted, and list then returns null, counted as
		// 0 files.
		return names == null ? 0 : names.length;
	}

	String text(int id) {
		return ((TextView) manager.get().findViewById(id)).getText().toString();
	}

	/** Starts a download while the library can't answer yet, so it is still running inside. */
	void whileDownloading(Runnable inside) {
		// Clearing the log first means only requests from this download can end the wait below.
		host.stub.clearRequestLog();
		synchronized (host.stub) {
			manager.get().findViewById(R.id.buttonStartDownload).performClick();
			long end = System.currentTimeMillis() + 10000;
			// The artwork request is logged while its answer waits for the lock held here, so the
			// download is known to be running when inside is called.
			while (host.stub.getRequestLog().stream().noneMatch(r -> r.contains("/extra_data/artwork"))) {
				assertTrue("no cover request", System.currentTimeMillis() < end);
				Thread.yield();
			}
			assertEquals(View.VISIBLE, manager.get().findViewById(R.id.buttonStopDownload).getVisibility());
			inside.run();
		}
	}

	/** The button "delete all covers". */
	static void deleteAll(CoverDownloadActivity cm) {
		java.util.ArrayList<View> found = new java.util.ArrayList<>();
		// The button is found by its visible text, and exactly one view may match.
		cm.getWindow().getDecorView().findViewsWithText(found, cm.getString(R.string.delete_all_covers), View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, found.size());
		found.get(0).performClick();
	}

	void waitForTheEnd() {
		// The end needs both the start button back and the global download flag cleared, since
		// either can change before the other.
		AppHost.waitFor("download end", 10000, () -> manager.get().findViewById(R.id.buttonStartDownload).getVisibility() == View.VISIBLE
				&& !Global_Variables.getInstance().get_cover_download_is_active());
	}

	@Test
	public void downloadsEveryAlbumsCoverStopsOnRequestAndShowsTheCounts() {
		// A stored grid size of 60 determines the size of the saved covers.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("Cover_Size_Grid_View", 60).commit();
		CoverDownloadActivity cm = openManager(null);
		assertTrue(text(R.id.album_count).startsWith("6 "));
		assertTrue(text(R.id.existing_cover).startsWith("0 "));
		// Opened without Called_From, the manager hides the cover-size button.
		assertEquals(View.GONE, cm.findViewById(R.id.buttonChangeCoverSize).getVisibility());

		whileDownloading(() -> cm.findViewById(R.id.buttonStopDownload).performClick());
		waitForTheEnd();
		// The stop came while the first request was blocked; that one cover is still saved, and no
		// other album's is.
		assertEquals(1, files());

		cm.findViewById(R.id.buttonStartDownload).performClick();
		waitForTheEnd();
		// Every album with artwork (the compilation has none), each as AlbumCover_<id>.jpg.
		assertEquals(5, files());
		assertTrue(text(R.id.existing_cover).startsWith("5 "));
		assertEquals("5", text(R.id.download_count));
		// Covers are saved at the grid size in pixels: 60 dp times the density, rounded, e.g. 60
		// at density 1 and 90 at 1.5.
		int size = (int) (60 * app.getResources().getDisplayMetrics().density + 0.5f);
		for (StubData.Album a : host.stub.getData().albums) {
			File f = new File(folder(), "AlbumCover_" + a.id + ".jpg");
			// A file exists exactly for the albums that have art.
			assertEquals(a.art, f.exists());
			if (!a.art) continue;
			Bitmap b = BitmapFactory.decodeByteArray(bytes(f), 0, (int) f.length());
			assertEquals(size, b.getWidth());
			assertSimilar(LibraryStub.artworkColour(a.id), b.getPixel(size / 2, size / 2));
		}

		CheckBox save = cm.findViewById(R.id.checkBoxSaveCover);
		save.performClick();
		// The default passed is the opposite of the box, so a missing preference fails, and a
		// stored one must match the new state.
		assertEquals(save.isChecked(), PreferenceManager.getDefaultSharedPreferences(app).getBoolean("save_cover_on_runtime", !save.isChecked()));
	}

	@Test
	public void stopEndsADownloadWhoseRequestsFail() throws Exception {
		// every album without artwork, so each cover request is refused
		File data = File.createTempFile("noart", ".txt");
		java.util.List<String> lines = new java.util.ArrayList<>();
		// Album lines ending in | art are rewritten to | none, and the stub is restarted on that
		// file.
		for (String l : java.nio.file.Files.readAllLines(new File("stubs/dacpstub/library.txt").toPath()))
			lines.add(l.startsWith("album") ? l.replaceAll("\\| art$", "| none") : l);
		java.nio.file.Files.write(data.toPath(), lines);
		host.stub.stop();
		host.stub.dataFile(data.getPath()).start();
		CoverDownloadActivity cm = openManager(null);
		whileDownloading(() -> cm.findViewById(R.id.buttonStopDownload).performClick());
		waitForTheEnd();
		// Even with each request failing, Stop must end the run after the one blocked request.
		assertEquals(1, host.stub.getRequestLog().stream().filter(r -> r.contains("/extra_data/artwork")).count());
		data.delete();
	}

	@Test
	public void deletesAllCoversButNotWhileADownloadRuns() {
		CoverDownloadActivity cm = openManager("GridView");
		whileDownloading(() -> {
			deleteAll(cm);
			// During a download, delete is refused with a toast, and the files are kept.
			assertEquals(app.getString(R.string.please_stop_cover_download_before), ShadowToast.getTextOfLatestToast());
		});
		waitForTheEnd();
		assertEquals(5, files());

		deleteAll(cm);
		// The deletion waits for a confirmation dialog before anything is removed.
		AppHost.confirm();
		AppHost.waitFor("covers deleted", 10000, () -> !folder().exists() && text(R.id.existing_cover).startsWith("0 "));

		// From the album grid the manager also leads to the cover size.
		cm.findViewById(R.id.buttonChangeCoverSize).performClick();
		assertTrue(cm.isFinishing());
		assertEquals(Constants.CHANGE_ALBUM_COVER_SIZE, shadowOf(cm).getResultCode());
	}

	@Test
	public void thePlayerShowsTheCoverOnItsBlurredBrightenedCopy() {
		player = host.storeLibrary().startPlayer();
		StubData.Track t = host.stub.getData().tracks.get(0);
		host.stub.playTrack(t.id, 0);
		ErnisRemoteActivity p = player.get();
		int colour = LibraryStub.artworkColour(t.album.id);
		// The wait ends when the controls background becomes a bitmap 100 px wide, the width of
		// the blurred copy.
		AppHost.waitFor("blurred background", 10000, () -> background(p).getWidth() == 100);
		Bitmap cover = ((BitmapDrawable) ((ImageView) p.findViewById(R.id.cover)).getDrawable()).getBitmap();
		assertSimilar(colour, cover.getPixel(cover.getWidth() / 2, cover.getHeight() / 2));
		Bitmap background = background(p);
		// The copy is brightened by 30 per channel, capped at 255; e.g. 240 becomes 255 and 100
		// becomes 130.
		int bright = Color.rgb(Math.min(255, Color.red(colour) + 30), Math.min(255, Color.green(colour) + 30),
				Math.min(255, Color.blue(colour) + 30));
		// Pixel (50, 50) is the centre of the 100 px copy.
		assertSimilar(bright, background.getPixel(50, 50));
	}

	@Test
	public void thePlayerTracksTheScreenGoingOffAndOn() {
		player = host.storeLibrary().startPlayer();
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		// Sent broadcasts are delivered only when the main looper runs, so it is idled before the
		// static flag is read.
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		assertFalse(ErnisRemoteActivity.get_ScreenReceiver());
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		assertTrue(ErnisRemoteActivity.get_ScreenReceiver());
	}

	static Bitmap background(ErnisRemoteActivity p) {
		return ((BitmapDrawable) p.findViewById(R.id.controlsview).getBackground()).getBitmap();
	}

	/** Equal colours, up to what JPEG and scaling change. */
	static void assertSimilar(int expected, int actual) {
		// Each of red, green and blue may differ by at most 6 while alpha is ignored, and a
		// failure prints both colours as six hex digits.
		assertTrue(String.format("%06X vs %06X", expected & 0xFFFFFF, actual & 0xFFFFFF),
				Math.abs(Color.red(expected) - Color.red(actual)) <= 6 && Math.abs(Color.green(expected) - Color.green(actual)) <= 6
						&& Math.abs(Color.blue(expected) - Color.blue(actual)) <= 6);
	}
}
