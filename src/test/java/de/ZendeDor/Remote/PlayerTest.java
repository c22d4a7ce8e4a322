/*
 * Checks the player screen's controls against the stub library. Each test opens the player on API
 * version 12 through PlayerBase and the track set up there, changes something on the screen, and
 * waits until the stub, and where shown the player's static status, reflect it. The checks go
 * through waits because commands reach the library, and their results reach the screen,
 * asynchronously. slide imitates a user's drag on a SeekBar.
 */
package de.ZendeDor.Remote;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RatingBar;
import android.widget.SeekBar;

import de.ZendeDor.Remote.Trial.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The player screen's controls against the stand-in: play/pause, previous/next and swipe, shuffle, repeat, seek, volume, rating. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest extends PlayerBase {

	@Test
	public void showsThePlayingTrackAndPlayPauseSteersIt() throws Exception {
		open(12);
		assertEquals("The Copper Lanterns", text(R.id.info_artist));
		assertEquals("Harbour Lights", text(R.id.info_album));
		// The track starts at 95000 ms, 1:35, so the position begins with "1:3". It is 185 s long,
		// which leaves about 90 s, so the remaining time starts with "-1:".
		AppHost.waitFor("time", 15000, () -> text(R.id.seek_position).startsWith("1:3") && text(R.id.seek_remain).startsWith("-1:"));
		click(R.id.control_pause);
		// Play state 4 counts as playing here; pausing must take both the library and the player's
		// status away from it.
		AppHost.waitFor("paused", 15000, () -> host.stub.getPlayState() != 4 && ErnisRemoteActivity.get_PlayStatus() != 4);
		click(R.id.control_pause);
		AppHost.waitFor("playing", 15000, () -> host.stub.getPlayState() == 4 && ErnisRemoteActivity.get_PlayStatus() == 4);
	}

	@Test
	public void prevNextButtonsAndSwipeChangeTheTrack() throws Exception {
		open(12);
		click(R.id.control_next);
		AppHost.waitFor("next", 15000, () -> host.stub.getCurrentTrackId() == 1002 && "Salt and Rope".equals(text(R.id.info_title)));
		click(R.id.control_prev);
		AppHost.waitFor("prev", 15000, () -> host.stub.getCurrentTrackId() == 1001);
		View cover = era.findViewById(R.id.cover);
		long t = SystemClock.uptimeMillis();
		// A drag from x 400 to 150 at the same height, over 40 ms, swipes right to left and moves
		// to the next track.
		cover.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 300, 0));
		cover.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 300, 300, 0));
		cover.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 150, 300, 0));
		AppHost.waitFor("swipe to next", 15000, () -> host.stub.getCurrentTrackId() == 1002);
	}

	@Test
	public void shuffleTogglesAndRepeatCycles() throws Exception {
		open(12);
		click(R.id.control_shuffle);
		AppHost.waitFor("shuffle on", 15000, () -> host.stub.getShuffle() == 1);
		// Repeat cycles 0, 1, 2, 0 on the library. Before each click, the status must show the
		// value before want, (want + 2) % 3: 0 for want 1, 1 for want 2 and 2 for want 0. That way
		// every click starts from a known state.
		for (int want : new int[] { 1, 2, 0 }) {
			AppHost.waitFor("status", 15000, () -> ErnisRemoteActivity.status.getRepeat() == (want + 2) % 3);
			click(R.id.control_repeat);
			AppHost.waitFor("repeat " + want, 15000, () -> host.stub.getRepeat() == want);
		}
	}

	/** The user drags the bar to the given value. */
	void slide(int id, int progress) {
		// Start, setProgress and stop follow the order of a real drag, so the player can act when
		// tracking stops.
		SeekBar bar = era.findViewById(id);
		SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
		l.onStartTrackingTouch(bar);
		bar.setProgress(progress);
		l.onStopTrackingTouch(bar);
	}

	@Test
	public void seekBarSetsThePlayingTime() throws Exception {
		open(12);
		slide(R.id.seek_bar_song_play, 150);
		// 150 s is the target; the upper bound of 160 leaves room for the time the track plays on
		// before the check.
		AppHost.waitFor("seek", 15000, () -> host.stub.getPositionMs() / 1000 >= 150 && host.stub.getPositionMs() / 1000 < 160);
	}

	@Test
	public void aTrackWithoutAnAlbumSetsTheSeekBarToItsLength() throws Exception {
		open(12);
		SeekBar bar = era.findViewById(R.id.seek_bar_song_play);
		// The bar counts seconds, so the first track's 3:05 is 185.
		AppHost.waitFor("3:05", 15000, () -> bar.getMax() == 185);
		// The next track arrives without album ids; its bar must still get its own length, 252 s.
		host.stub.setAlbumIdsSent(false);
		click(R.id.control_next);
		AppHost.waitFor("next", 15000, () -> "Salt and Rope".equals(text(R.id.info_title)));
		assertEquals(252, bar.getMax());
	}

	@Test
	public void volumeFollowsTheBarAndTheKeys() throws Exception {
		open(12);
		slide(R.id.seek_bar_volume, 30);
		AppHost.waitFor("volume by bar", 15000, () -> host.stub.getVolume() == 30);
		AppHost.waitFor("status volume", 15000, () -> ErnisRemoteActivity.status.getVolume() == 30);
		era.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		// Each volume key moves the volume by 5: from 30 up to 35 and back down to 30.
		AppHost.waitFor("volume up", 15000, () -> host.stub.getVolume() == 35);
		era.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		AppHost.waitFor("volume down", 15000, () -> host.stub.getVolume() == 30);
	}

	@Test
	public void ratingTheSongSetsItsRating() throws Exception {
		open(12);
		View indicator = era.findViewById(R.id.rating_bar_indicator);
		long t = SystemClock.uptimeMillis();
		// Releasing a touch on the rating indicator shows the rating bar for setting a rating.
		indicator.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
		RatingBar set = era.findViewById(R.id.rating_bar_set);
		assertEquals(View.VISIBLE, set.getVisibility());
		// 3.5 stars reach the library as 70, twenty per star, and the rating bar is hidden again
		// afterwards.
		set.getOnRatingBarChangeListener().onRatingChanged(set, 3.5f, true);
		AppHost.waitFor("rating", 15000, () -> host.stub.getRating(first) == 70);
		assertEquals(View.INVISIBLE, set.getVisibility());
	}
}
