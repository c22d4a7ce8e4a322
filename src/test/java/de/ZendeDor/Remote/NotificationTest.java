/*
 * Checks the ongoing notification and the media-session controls against a version 12 stub
 * library. LockScreen replaces MediaSession, so the test can read the metadata and playback state
 * the app reports and call the callback it registers, as a lock screen would; its fields are
 * static, so start clears them before each test. play opens the player on the first track, and the
 * tests then send notification actions, broadcast headset intents or call the callback, and check
 * the stub's request log and play state. Presses are spaced more than 50 ms apart, because a
 * repeat inside that window is dropped.
 */
package de.ZendeDor.Remote;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The ongoing notification and the lock-screen controls follow the player and steer the library. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NotificationTest.LockScreen.class)
public class NotificationTest {

	/** The host's lock screen: it shows what the app's media session reports and calls its callback. */
	@Implements(MediaSession.class)
	public static class LockScreen {
		static MediaSession.Callback callback;
		static MediaMetadata metadata;
		static PlaybackState state;

		@Implementation
		protected void setCallback(MediaSession.Callback c) {
			callback = c;
		}

		@Implementation
		protected void setMetadata(MediaMetadata m) {
			metadata = m;
		}

		@Implementation
		protected void setPlaybackState(PlaybackState s) {
			state = s;
		}

		@Implementation
		protected void release() {
			// Only the callback is cleared, which lets a test check that the session was released.
			callback = null;
		}
	}

	Application app;
	AppHost host;
	ActivityController<ErnisRemoteActivity> player;
	long first;

	@Before
	public void start() throws Exception {
		app = RuntimeEnvironment.getApplication();
		LockScreen.callback = null;
		LockScreen.metadata = null;
		LockScreen.state = null;
		// The library is stored and the player started only in play, after a test has written any
		// preferences it needs.
		host = new AppHost(12, false);
	}

	@After
	public void stop() {
		if (player != null) player.destroy();
		host.stop();
	}

	void play() {
		player = host.storeLibrary().startPlayer();
		// The id of the first track in the stub's data, which later waits compare against.
		first = host.stub.getData().tracks.get(0).id;
		host.stub.playTrack(first, 0);
	}

	Notification notification() {
		// The player's notification is looked up by id 1; null while none is posted.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
	}

	static String title(Notification n) {
		// Null-safe, so waits can poll before any notification exists.
		return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
	}

	static String lockTitle() {
		return LockScreen.metadata == null ? null : LockScreen.metadata.getString(MediaMetadata.METADATA_KEY_TITLE);
	}

	int requests(String command) {
		int n = 0;
		// Counts the logged control requests for one command by their path prefix.
		for (String r : host.stub.getRequestLog()) if (r.startsWith("/ctrl-int/1/" + command + "?")) n++;
		return n;
	}

	/** A press the receiver takes: more than 50 ms after the one before. */
	static void press(Intent intent) throws InterruptedException {
		Thread.sleep(60);
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		// Idling the main looper delivers the broadcast before press returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Intent headset(int action, int key) {
		return new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, key));
	}

	@Test
	public void notificationAndLockScreenFollowTheTrackAndThePlayState() throws Exception {
		play();
		AppHost.waitFor("notification", 10000, () -> "Lantern Song".equals(title(notification())));
		Notification n = notification();
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals("The Copper Lanterns", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
		// Action 1 is play/pause and reads Pause while the track plays.
		assertEquals("Pause", String.valueOf(n.actions[1].title));
		AppHost.waitFor("lock screen", 10000, () -> "Lantern Song".equals(lockTitle())
				&& LockScreen.state.getState() == PlaybackState.STATE_PLAYING);
		assertEquals("The Copper Lanterns", LockScreen.metadata.getString(MediaMetadata.METADATA_KEY_ARTIST));

		// The lock screen's pause and next buttons.
		LockScreen.callback.onPause();
		// Any play state other than 4 counts as paused here.
		AppHost.waitFor("paused", 10000, () -> host.stub.getPlayState() != 4);
		AppHost.waitFor("play button", 10000, () -> "Play".equals(String.valueOf(notification().actions[1].title))
				&& LockScreen.state.getState() == PlaybackState.STATE_PAUSED);
		LockScreen.callback.onSkipToNext();
		AppHost.waitFor("next", 10000, () -> host.stub.getCurrentTrackId() != first);
		String second = host.stub.getData().tracks.get(1).name;
		AppHost.waitFor("next on the notification", 10000, () -> second.equals(title(notification())) && second.equals(lockTitle()));
		LockScreen.callback.onSkipToPrevious();
		AppHost.waitFor("prev", 10000, () -> host.stub.getCurrentTrackId() == first);

		// Destroying the player must remove the notification and release the media session.
		player.destroy();
		player = null;
		assertNull(notification());
		assertNull(LockScreen.callback);
	}

	@Test
	public void notificationButtonsAndHeadsetButtonsSteerTheLibrary() throws Exception {
		play();
		AppHost.waitFor("notification", 10000, () -> "Lantern Song".equals(title(notification())));
		Notification n = notification();
		Thread.sleep(60);
		// Action 2 skips to the next track and action 0 to the previous one.
		n.actions[2].actionIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		AppHost.waitFor("next", 10000, () -> host.stub.getCurrentTrackId() != first);
		Thread.sleep(60);
		n.actions[0].actionIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		AppHost.waitFor("prev", 10000, () -> host.stub.getCurrentTrackId() == first);

		// A headset: only key presses (not releases) of its media keys count.
		press(headset(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT));
		press(headset(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
		AppHost.waitFor("headset next", 10000, () -> host.stub.getCurrentTrackId() != first);
		// Two next requests: one from the notification action and one from the headset press; the
		// key release added none.
		assertEquals(2, requests("nextitem"));
		Thread.sleep(60);
		// The headset hook key arriving through the session's callback toggles play and pause.
		LockScreen.callback.onMediaButtonEvent(headset(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
		AppHost.waitFor("headset pause", 10000, () -> host.stub.getPlayState() != 4);

		// A repeat within 50 ms is dropped (both reach the receiver one right after the other).
		Thread.sleep(60);
		// Sent back to back without a pause, so only the first of the two is taken.
		app.sendBroadcast(headset(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
		app.sendBroadcast(headset(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
		shadowOf(Looper.getMainLooper()).idle();
		press(headset(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
		AppHost.waitFor("next after the repeat", 10000, () -> requests("nextitem") == 3);
		// One previous request from the notification action and one from the repeated pair.
		assertEquals(2, requests("previtem"));

		// The first press in a process that the press itself starts: the receiver's class loads just then.
		ClassLoader parent = NotificationBroadcast.class.getClassLoader();
		String name = NotificationBroadcast.class.getName();
		byte[] code = parent.getResourceAsStream(name.replace('.', '/') + ".class").readAllBytes();
		// Defining the receiver class again in a fresh loader gives a separate class with its own
		// static fields, as when a process has just started, so this press acts as the first one.
		Class<?> loaded = new ClassLoader(parent) {
			Class<?> load() {
				return defineClass(name, code, 0, code.length);
			}
		}.load();
		((BroadcastReceiver) loaded.getConstructor().newInstance()).onReceive(app, headset(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
		// The freshly loaded receiver must still send a fourth next request.
		AppHost.waitFor("the first press", 10000, () -> requests("nextitem") == 4);
	}

	@Test
	public void switchedOffInTheSettingsNeitherIsShown() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("show_notification_icon", false)
				.putBoolean("show_lockscreen_control", false).commit();
		play();
		AppHost.waitFor("track", 10000, () -> ErnisRemoteActivity.getCurrentTrackName().equals("Lantern Song"));
		// Waits for the track name and cover, so the app has had its chance to post before the
		// checks that nothing was shown.
		AppHost.waitFor("cover", 10000, () -> ErnisRemoteActivity.getTrackCoverERA() != null);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(notification());
		assertNull(LockScreen.callback);
		assertNull(LockScreen.metadata);
	}
}
