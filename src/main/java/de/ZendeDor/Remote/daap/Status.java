package de.ZendeDor.Remote.daap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

import de.ZendeDor.Remote.Global_Variables;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * What the library plays now, kept current by the playstatusupdate long poll. Tells the
 * player's handler: 2 progress (every second while playing and after each answer), 3 play
 * state, 4 new track, 5 cover loaded, 7 nothing plays any more, 8 connection lost, 9 volume read.
 */
public class Status {

	public static final String TAG = Status.class.toString();

	private static final int TIMEOUT = 10000;
	private static final int COVER_SIZE = 600;

	/** Album id of the track whose cover was loaded last. */
	public String albumId = "";
	/** Track id of the track whose cover was loaded last. */
	public long trackId;
	/** True when the library had no cover for that track. */
	public boolean coverEmpty = true;

	private final Session session;
	private volatile Handler handler;
	volatile boolean destroyed;
	private final Object updateLock = new Object();

	private volatile long revision = 1;
	private volatile int playStatus, shuffle, repeat;
	private volatile long progressMs, totalMs, progressTime;
	private volatile String trackName = "", trackArtist = "", trackAlbum = "", trackGenre = "", currentAlbumId = "-1";
	private volatile byte[] nowPlaying;
	private volatile boolean geniusSelectable, visualizerExisting, visualizerOn, upNextActive;
	private volatile long volume;
	private volatile boolean connected, somethingHappen;
	private volatile Bitmap cover;
	private String trackKey;

	Status(Session session, Handler handler) {
		this.session = session;
		this.handler = handler;
		Thread poller = new Thread("daap-status-poll") {
			public void run() {
				poll();
			}
		};
		Thread ticker = new Thread("daap-status-tick") {
			public void run() {
				while (!destroyed) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						return;
					}
					if (playStatus == 4 && connected) send(2);
				}
			}
		};
		poller.setDaemon(true);
		ticker.setDaemon(true);
		poller.start();
		ticker.start();
	}

	/** Long poll: revision 1 answers at once, later revisions when something changed. */
	private void poll() {
		while (!destroyed) {
			try {
				Response response = RequestHelper.requestParsed(session.url("/ctrl-int/1/playstatusupdate?revision-number=" + revision), false, 0);
				if (destroyed) return;
				update(response);
			} catch (Exception e) {
				if (destroyed) return;
				Log.e(TAG, "status poll failed: " + e.getMessage());
				connected = false;
				send(8);
				return;
			}
		}
	}

	private void send(int what) {
		Handler h = handler;
		if (h != null) h.sendEmptyMessage(what);
	}

	private static long uint(byte[] bytes, int offset) {
		if (bytes == null || bytes.length < offset + 4) return 0;
		return ((bytes[offset] & 0xffL) << 24) | ((bytes[offset + 1] & 0xffL) << 16) | ((bytes[offset + 2] & 0xffL) << 8) | (bytes[offset + 3] & 0xffL);
	}

	private void update(Response response) {
		Response cmst = response.getNested("cmst");
		if (cmst == null) return;
		synchronized (updateLock) {
			revision = cmst.getNumberLong("cmsr");
			playStatus = (int) cmst.getNumberLong("caps");
			shuffle = (int) cmst.getNumberLong("cash");
			repeat = (int) cmst.getNumberLong("carp");
			visualizerOn = cmst.getNumberLong("cavs") != 0;
			visualizerExisting = cmst.getNumberLong("cave") != 0;
			geniusSelectable = cmst.getNumberLong("ceGS") != 0;
			upNextActive = cmst.getNumberLong("ceQu") != 0;
			totalMs = cmst.getNumberLong("cast");
			progressMs = cmst.containsKey("cant") ? totalMs - cmst.getNumberLong("cant") : 0;
			progressTime = System.currentTimeMillis();
			nowPlaying = cmst.getRaw("canp");
			trackName = cmst.getString("cann");
			trackArtist = cmst.getString("cana");
			trackAlbum = cmst.getString("canl");
			trackGenre = cmst.getString("cang");
			currentAlbumId = cmst.containsKey("asai") ? cmst.getNumberString("asai") : "-1";
			connected = true;
			somethingHappen = true;
			String key = String.format(Locale.US, "%d/%d/%s/%s/%s/%s", getPlaylistId(), getTrackId(), trackName, trackArtist, trackAlbum, currentAlbumId);
			boolean trackChanged = !key.equals(trackKey);
			trackKey = key;
			Global_Variables.getInstance().set_new_playstatusupdate(true);

			if (trackChanged) send(4);
			send(3);
			send(2);
			getVolume();
			send(9);
			if (trackChanged) {
				if (nowPlaying == null && playStatus == 2) {
					// The handler draws the idle cover on 7 and drops the 5 that follows.
					setCover(null);
					send(7);
				} else {
					setCover(readCover());
				}
				send(5);
			}
		}
	}

	private Bitmap readCover() {
		try {
			byte[] bytes = RequestHelper.request(session.url("/ctrl-int/1/nowplayingartwork?mw=" + COVER_SIZE + "&mh=" + COVER_SIZE), false, TIMEOUT);
			return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		} catch (Exception e) {
			// no artwork for this track
			return null;
		}
	}

	private void setCover(Bitmap bitmap) {
		cover = bitmap;
		coverEmpty = bitmap == null;
		albumId = currentAlbumId;
		trackId = getTrackId();
	}

	/** New target for the messages; null stops them. */
	public void updateHandler(Handler handler) {
		this.handler = handler;
	}

	/** Stops polling and ticking. */
	public void destroy() {
		destroyed = true;
		handler = null;
	}

	/** Asks for the current state without waiting; the answer arrives as messages. */
	public void fetchUpdate() {
		session.execute(new Runnable() {
			public void run() {
				if (destroyed) return;
				try {
					update(RequestHelper.requestParsed(session.url("/ctrl-int/1/playstatusupdate?revision-number=1"), false, TIMEOUT));
				} catch (Exception e) {
					Log.e(TAG, "status update failed: " + e.getMessage());
				}
			}
		});
	}

	/** 2 stopped, 3 paused, 4 playing. */
	public int getPlayStatus() {
		return playStatus;
	}

	public int getShuffle() {
		return shuffle;
	}

	/** 0 off, 1 repeat one, 2 repeat all. */
	public int getRepeat() {
		return repeat;
	}

	/** Position in seconds, running on while playing. */
	public int getProgress() {
		long ms = progressMs;
		if (playStatus == 4) ms += System.currentTimeMillis() - progressTime;
		return (int) (Math.max(0, Math.min(ms, totalMs)) / 1000);
	}

	/** Length of the track in seconds. */
	public int getProgressTotal() {
		return (int) (totalMs / 1000);
	}

	/** Seconds left. */
	public int getRemaining() {
		return getProgressTotal() - getProgress();
	}

	public String getTrackName() {
		return trackName;
	}

	public String getTrackArtist() {
		return trackArtist;
	}

	public String getTrackAlbum() {
		return trackAlbum;
	}

	public String getTrackGenre() {
		return trackGenre;
	}

	/** Album id (decimal), "-1" when there is none. */
	public String getAlbumId() {
		return currentAlbumId;
	}

	public long getDatabaseId() {
		return uint(nowPlaying, 0);
	}

	public long getPlaylistId() {
		return uint(nowPlaying, 4);
	}

	public long getContainerItemId() {
		return uint(nowPlaying, 8);
	}

	public long getTrackId() {
		return uint(nowPlaying, 12);
	}

	public long getRevision() {
		return revision;
	}

	/** True once after each status answer. */
	public boolean getSomethingHappen() {
		boolean happened = somethingHappen;
		somethingHappen = false;
		return happened;
	}

	/** True after a status answer, false after the connection was lost. */
	public boolean getConnectedStatus() {
		return connected;
	}

	public boolean isGeniusSelectable() {
		return geniusSelectable;
	}

	public boolean isVisualizerExisting() {
		return visualizerExisting;
	}

	public boolean isVisualizerOn() {
		return visualizerOn;
	}

	/** True while Up Next holds tracks. */
	public boolean getupNextActiveStatus() {
		return upNextActive;
	}

	/** Reads the master volume from the library (network). */
	public long getVolume() {
		try {
			Response cmgt = RequestHelper.requestParsed(session.url("/ctrl-int/1/getproperty?properties=dmcp.volume"), false, TIMEOUT).getNested("cmgt");
			if (cmgt != null) volume = cmgt.getNumberLong("cmvo");
		} catch (Exception e) {
			Log.e(TAG, "volume failed: " + e.getMessage());
		}
		return volume;
	}

	/** The master volume last read. */
	public long getVolumeValue() {
		return volume;
	}

	public Bitmap getCover() {
		return cover;
	}

	/** Config of the cover, null when there is none. */
	public Bitmap.Config getCoverConfig() {
		Bitmap bitmap = cover;
		return bitmap == null ? null : bitmap.getConfig();
	}

	/** The speakers of the library (network); empty when they cannot be read. */
	public List<Speaker> getSpeakers() {
		List<Speaker> speakers = new ArrayList<Speaker>();
		try {
			Response casp = RequestHelper.requestParsed(session.url("/ctrl-int/1/getspeakers"), false, TIMEOUT).getNested("casp");
			for (Response mdcl : casp.findArray("mdcl")) speakers.add(new Speaker(mdcl));
		} catch (Exception e) {
			Log.e(TAG, "getspeakers failed: " + e.getMessage());
		}
		return speakers;
	}

	private static String speakerId(long id) {
		return id == 0 ? "0" : "0x" + Long.toHexString(id).toUpperCase(Locale.US);
	}

	private void setProperty(String query) {
		try {
			RequestHelper.request(session.url("/ctrl-int/1/" + query), false, TIMEOUT);
		} catch (Exception e) {
			Log.e(TAG, query + " failed: " + e.getMessage());
		}
	}

	/** Makes the active speakers of the list the ones that play (network). */
	public void setSpeakers(List<Speaker> speakers) {
		StringBuilder ids = new StringBuilder();
		for (Speaker speaker : speakers) {
			if (!speaker.isActive()) continue;
			if (ids.length() > 0) ids.append(',');
			ids.append(speakerId(speaker.getId()));
		}
		setProperty("setspeakers?speaker-id=" + ids);
	}

	/** Sets a speaker's absolute volume; the master follows when needed (network). */
	public void setAbsoluteVolume(long speakerId, int volume) {
		setProperty("setproperty?dmcp.volume=" + volume + "&include-speaker-id=" + speakerId(speakerId));
	}

	/** Sets a speaker's volume relative to the master (network). */
	public void setRelativeVolume(long speakerId, int relativeVolume) {
		setProperty("setproperty?dmcp.volume=" + relativeVolume + "&speaker-id=" + speakerId(speakerId));
	}
}
