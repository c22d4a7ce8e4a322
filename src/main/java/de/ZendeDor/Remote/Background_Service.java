package de.ZendeDor.Remote;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import de.ZendeDor.Remote.daap.Session;
import de.ZendeDor.Remote.util.PairingDatabase;

/**
 * The service every screen binds to. It holds the one Session to the connected library for as
 * long as the service lives, stores chosen libraries, and shows the player's ongoing notification
 * and lock-screen controls. ConnectServerActivity and the player also start it, so it outlives
 * the screens in between.
 */
public class Background_Service extends Service {

	private static final String TAG = "Background_Service";
	private static final int NOTIFICATION_ID = 1;
	private static final String CHANNEL_ID = "playback";
	private static final int PENDING_FLAGS = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

	public class BackendBinder extends Binder {
		public Background_Service getService() {
			return Background_Service.this;
		}
	}

	private final IBinder binder = new BackendBinder();
	private final Object connectLock = new Object();
	private volatile Session session;
	private SharedPreferences prefs;
	private PairingDatabase pairdb;
	private boolean dj_guest_mode = false;
	private MediaSession mediaSession;
	private Bitmap cover;

	@Override
	public void onCreate() {
		super.onCreate();
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		pairdb = new PairingDatabase(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		reset_LockScreenControls();
		session = null;
		super.onDestroy();
	}

	public void setPrefs(SharedPreferences p) {
		if (p != null) prefs = p;
	}

	/**
	 * With connect false: the current session, or null; never connects. With connect true and no
	 * current session: logs in to the last library (prefs lastaddress, lastlibrary) with its
	 * pairing GUID from the PairingDatabase. Blocks while logging in; null on failure.
	 */
	public Session getSession(boolean connect) {
		if (session != null || !connect) return session;
		String address = prefs.getString(Constants.PREF_LASTADDR, null);
		if (address == null) return null;
		return connect(address, pairdb.lookupGuid(prefs.getString(Constants.PREF_LASTLIBRARY, null), address));
	}

	/**
	 * Like getSession(true), for a library chosen in ServerActivity. A null code is looked up in
	 * the PairingDatabase by name, then by address. mac and djguest are not needed to log in.
	 */
	public Session getSession(String ip, String mac, String djguest, String name, String code) {
		if (session != null) return session;
		if (ip == null) return null;
		return connect(ip, code != null ? code : pairdb.lookupGuid(name, ip));
	}

	private Session connect(String address, String guid) {
		if (guid == null) return null;
		synchronized (connectLock) {
			if (session == null) {
				try {
					session = new Session(address, guid);
				} catch (Exception e) {
					Log.w(TAG, "connect: " + e.getMessage());
				}
			}
			return session;
		}
	}

	/** Drops the current session (without logging out), so the next getSession(true) logs in anew. */
	public void clearSession() {
		session = null;
	}

	/**
	 * Stores the library in the PairingDatabase (replacing a row of the same name) and as the last
	 * library in the preferences; both are written before this returns. With connect true the
	 * current session is dropped, so the next getSession(true) logs in to this library.
	 */
	public void setLibrary(String address, String macadr, String djguest, String library, String code, boolean connect) {
		pairdb.insertLibrary(library, address, macadr, djguest, code);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(Constants.PREF_LASTLIBRARY, library);
		editor.putString(Constants.PREF_LASTADDR, address);
		editor.putString(Constants.PREF_LASTMACADR, macadr);
		editor.putString(Constants.PREF_LASTDJGUEST, djguest);
		editor.commit();
		if (connect) clearSession();
	}

	/** In DJ guest mode the notification and the lock screen offer no transport controls. */
	public void set_DJ_guest_mode(boolean on) {
		dj_guest_mode = on;
	}

	/**
	 * Shows or updates the ongoing notification with title, artist and cover of the player and
	 * Prev, Play or Pause, and Next buttons that NotificationBroadcast receives. coverChanged
	 * re-reads the cover. With fromOutside, a non-zero state (Constants.STATE_PLAYING or
	 * STATE_PAUSED) is shown instead of the player's play status. Removes the notification when
	 * the setting show_notification_icon is off.
	 */
	public void showNotification(boolean coverChanged, boolean fromOutside, int state) {
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (!prefs.getBoolean("show_notification_icon", true)) {
			nm.cancel(NOTIFICATION_ID);
			return;
		}
		if (coverChanged || cover == null) readCover();
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getApplicationInfo().loadLabel(getPackageManager()), NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(this, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(this);
		}
		Intent open = new Intent(this, ConnectServerActivity.class).setAction(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		builder.setSmallIcon(android.R.drawable.ic_media_play).setContentTitle(trackText(true))
				.setContentText(trackText(false)).setLargeIcon(cover).setOngoing(true).setShowWhen(false)
				.setContentIntent(PendingIntent.getActivity(this, 0, open, PENDING_FLAGS));
		Notification.MediaStyle style = new Notification.MediaStyle();
		if (!dj_guest_mode) {
			boolean playing = isPlaying(fromOutside, state);
			builder.addAction(android.R.drawable.ic_media_previous, "Prev", notificationIntent("Prev"));
			builder.addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
					playing ? "Pause" : "Play", notificationIntent(playing ? "Pause" : "Play"));
			builder.addAction(android.R.drawable.ic_media_next, "Next", notificationIntent("Next"));
			style.setShowActionsInCompactView(0, 1, 2);
		}
		if (mediaSession != null) style.setMediaSession(mediaSession.getSessionToken());
		builder.setStyle(style);
		nm.notify(NOTIFICATION_ID, builder.build());
	}

	/**
	 * Updates the lock-screen controls made by set_LockScreenControls: title, artist, cover and
	 * play state, arguments as in showNotification. Removes them when the setting
	 * show_lockscreen_control is off.
	 */
	public void UpdateLockScreen(boolean coverChanged, boolean fromOutside, int state) {
		if (!prefs.getBoolean("show_lockscreen_control", true)) {
			releaseMediaSession();
			return;
		}
		if (mediaSession == null) return;
		if (coverChanged || cover == null) readCover();
		mediaSession.setMetadata(new MediaMetadata.Builder()
				.putString(MediaMetadata.METADATA_KEY_TITLE, trackText(true))
				.putString(MediaMetadata.METADATA_KEY_ARTIST, trackText(false))
				.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, cover).build());
		mediaSession.setPlaybackState(new PlaybackState.Builder()
				.setState(isPlaying(fromOutside, state) ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED,
						PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1f)
				.setActions(dj_guest_mode ? 0 : PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
						| PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_SKIP_TO_NEXT
						| PlaybackState.ACTION_SKIP_TO_PREVIOUS).build());
	}

	/**
	 * Creates the lock-screen media controls (a MediaSession) unless the setting
	 * show_lockscreen_control is off. Media buttons go to NotificationBroadcast, the lock screen's
	 * buttons to the player. Called on every connect of the player; does nothing when they exist.
	 */
	public void set_LockScreenControls() {
		if (!prefs.getBoolean("show_lockscreen_control", true)) {
			releaseMediaSession();
			return;
		}
		if (mediaSession != null) return;
		try {
			mediaSession = new MediaSession(this, TAG);
			mediaSession.setCallback(new MediaSession.Callback() {
				@Override
				public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
					new NotificationBroadcast().onReceive(Background_Service.this, mediaButtonIntent);
					return true;
				}

				@Override
				public void onPlay() {
					ErnisRemoteActivity.sendPLAYPAUSE();
				}

				@Override
				public void onPause() {
					ErnisRemoteActivity.sendPLAYPAUSE();
				}

				@Override
				public void onSkipToNext() {
					ErnisRemoteActivity.sendNEXT();
				}

				@Override
				public void onSkipToPrevious() {
					ErnisRemoteActivity.sendPREV();
				}
			});
			mediaSession.setActive(true);
		} catch (Exception e) {
			Log.w(TAG, "set_LockScreenControls: " + e.getMessage());
			mediaSession = null;
		}
	}

	/** Removes the lock-screen controls and the notification. */
	public void reset_LockScreenControls() {
		releaseMediaSession();
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
		cover = null;
	}

	private void releaseMediaSession() {
		if (mediaSession != null) {
			mediaSession.setActive(false);
			mediaSession.release();
			mediaSession = null;
		}
	}

	private PendingIntent notificationIntent(String button) {
		Intent intent = new Intent("de.ZendeDor.Remote.Trial.Notification." + button).setClass(this, NotificationBroadcast.class);
		return PendingIntent.getBroadcast(this, 0, intent, PENDING_FLAGS);
	}

	private void readCover() {
		Bitmap c = ErnisRemoteActivity.getTrackCoverERA();
		cover = c == null ? null : Bitmap.createScaledBitmap(c, 300, 300, true);
	}

	private static boolean isPlaying(boolean fromOutside, int state) {
		if (fromOutside && state != 0) return state == Constants.STATE_PLAYING;
		return ErnisRemoteActivity.get_PlayStatus() == Constants.STATE_PLAYING;
	}

	/** Title (or artist) shown by the player; "" while it shows none. */
	private static String trackText(boolean title) {
		try {
			return title ? ErnisRemoteActivity.getCurrentTrackName() : ErnisRemoteActivity.getCurrentTrackArtist();
		} catch (Exception e) {
			return "";
		}
	}
}
