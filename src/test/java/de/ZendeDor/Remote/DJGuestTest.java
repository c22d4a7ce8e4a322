package de.ZendeDor.Remote;

import static de.ZendeDor.Remote.AppHost.*;
import static de.ZendeDor.Remote.UpNextTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import dacpstub.LibraryStub;
import de.ZendeDor.Remote.Trial.R;
import de.ZendeDor.Remote.daap.Session;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * A DJ guest (jobs C9, D7, D2): finds the library on _remote-jukebox._tcp, joins with the guest code, gets the guest
 * player and votes in the DJ list. The guest stores the library's address without a port, so the stand-in answers on
 * the library port 3689 (the test JVM has a network namespace of its own).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class DJGuestTest {
	AppHost host;
	final List<ActivityController<?>> screens = new ArrayList<>();

	@After
	public void stop() {
		AppHost.close(screens);
		host.stop();
		// A run that fails before the guest search has stopped leaves its mDNS probe open.
		if (LibraryActivityDJGuest.getZeroConf() != null) {
			try {
				LibraryActivityDJGuest.getZeroConf().close();
			} catch (java.io.IOException e) {
				throw new AssertionError(e);
			}
		}
	}

	static int image(View row) {
		return shadowOf(((ImageView) row.findViewById(R.id.voting_playing_status)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void aGuestFindsTheJukeboxJoinsGetsTheGuestPlayerAndVotes() throws Exception {
		LibraryStub stub = new LibraryStub().port(3689).version(10).guests(true).start();
		stub.addPairedGuid(AppHost.GUID);
		Session owner = new Session("127.0.0.1", AppHost.GUID);
		owner.controlDJSongPlayNow(owner.getDJPersistentID(), 1001);
		host = new AppHost(stub);
		Application app = RuntimeEnvironment.getApplication();

		// C9: the start page's chooser opens the guest search; turned once its probe runs, the new screen probes anew.
		Intent chooser = new Intent(app, LibraryActivityDJGuest.class).putExtra("Called_From", "ConnectServerActivity");
		ActivityController<LibraryActivityDJGuest> turned = Robolectric.buildActivity(LibraryActivityDJGuest.class, chooser).setup();
		screens.add(turned);
		AppHost.waitFor("the first probe", 10000, () -> LibraryActivityDJGuest.getZeroConf() != null);
		turned.pause().stop().destroy();
		ActivityController<LibraryActivityDJGuest> search = Robolectric.buildActivity(LibraryActivityDJGuest.class, chooser).setup();
		screens.add(search);
		ListView found = search.get().findViewById(android.R.id.list);
		// The app lists the service 500 ms after JmDNS resolves it: the main looper's clock runs along.
		AppHost.waitFor("the jukebox", 20000, () -> {
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			return found.getChildCount() == 1;
		});
		// The turned screen's loop, which looks once a second, has ended by now and left the new screen's probe running.
		BrowseScreens.settle();
		assertNotNull(LibraryActivityDJGuest.getZeroConf());
		assertEquals(stub.getName(), ((TextView) found.getChildAt(0).findViewById(R.id.library_name)).getText().toString());
		tap(found, 0);
		AppHost.waitFor("joined", 10000, () -> search.get().isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(search.get()).getResultCode());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		assertEquals("true", prefs.getString(Constants.PREF_LASTDJGUEST, null));
		assertEquals("127.0.0.1", prefs.getString(Constants.PREF_LASTADDR, null));
		search.pause().stop().destroy();
		// The search ends its mDNS probe, and with it the multicast lock, once it has stopped.
		AppHost.waitFor("the probe ended", 10000, () -> LibraryActivityDJGuest.getZeroConf() == null);

		// D7: the connection logs in with the guest code; the player offers only the request button.
		Session guest = host.service.get().getSession(true);
		assertNotNull("guest login", guest);
		ActivityController<ErnisRemoteActivity> player = openPlayer(host, screens);
		ErnisRemoteActivity p = player.get();
		assertEquals(View.VISIBLE, p.findViewById(R.id.button_requestSong).getVisibility());
		for (int id : new int[] {R.id.seek_bar_volume, R.id.seek_bar_song_play, R.id.seek_position, R.id.seek_remain, R.id.control_pause,
				R.id.image_Genius, R.id.image_Airplay}) {
			assertFalse(p.getResources().getResourceEntryName(id), p.findViewById(id).isShown());
		}
		assertTrue(p.findViewById(R.id.album_detail).isShown() && p.findViewById(R.id.watch_list).isShown());
		// The stars show the rating but take no touch.
		long t = SystemClock.uptimeMillis();
		View stars = p.findViewById(R.id.rating_bar_indicator);
		stars.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		stars.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		assertNotEquals(View.VISIBLE, p.findViewById(R.id.rating_bar_set).getVisibility());
		p.findViewById(R.id.button_requestSong).performClick();
		assertTrue(Global_Variables.getInstance().get_dj_request_state());
		assertEquals(BrowseTabLayoutActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
		Global_Variables.getInstance().set_dj_request_state(false);

		// D2: the guest's DJ list; two votes, a third refused, one taken back.
		p.findViewById(R.id.watch_list).performClick();
		DJActivity dj = follow(p, DJActivity.class, screens).get();
		ListView list = dj.getListView();
		// the rows are waited for by their titles: a layout during the list's background copy shows them unfilled
		shows("the DJ list", list, () -> names(host, host.stub.getDjList()));
		assertEquals(7, rows(list).size());
		vote(list, "Blue Hour", 1008, 1);
		vote(list, "Carrier Wave", 1011, 1);
		View third = shownRow(list, "Sunlit Harbour");
		third.findViewById(R.id.voting_playing_status).performClick();
		assertEquals(dj.getString(R.string.two_votes_allowed), ShadowToast.getTextOfLatestToast());
		assertEquals(0, host.stub.getVotes(1018));
		assertEquals(R.drawable.herz_grau, image(third));
		View back = shownRow(list, "Carrier Wave");
		back.findViewById(R.id.voting_playing_status).performClick();
		assertEquals(R.drawable.herz_grau, image(back));
		AppHost.waitFor("unvoted", 5000, () -> !host.stub.getDjList().contains(1011L));
		AppHost.waitFor("the new order", 10000, () -> !rows(list).contains("Carrier Wave") && rows(list).get(1).equals("Blue Hour"));
	}

	/** The row that shows the title, once the list shows it filled. */
	static View shownRow(ListView list, String title) {
		AppHost.waitFor(title, 10000, () -> rows(list).contains(title));
		return list.getChildAt(rows(list).indexOf(title));
	}

	/** Taps the heart of a song; it turns red, the library counts the vote and the list shows it. */
	void vote(ListView list, String title, long id, int votes) {
		View row = shownRow(list, title);
		row.findViewById(R.id.voting_playing_status).performClick();
		assertEquals(R.drawable.herz_rot, image(row));
		assertEquals(votes, host.stub.getVotes(id));
		AppHost.waitFor("the vote shown", 10000, () -> {
			int i = rows(list).indexOf(title);
			return i > 0 && "1".contentEquals(((TextView) list.getChildAt(i).findViewById(R.id.vote_count)).getText())
					&& image(list.getChildAt(i)) == R.drawable.herz_rot;
		});
	}
}
