package de.ZendeDor.Remote.daap;

import android.os.Handler;
import android.util.Log;

import de.ZendeDor.Remote.Global_Variables;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A logged-in session with one library: ids of its databases and playlists, and every control
 * request the screens send. Controls run on one worker thread in call order, so callers on the
 * UI thread never touch the network and sequences (clear, add, remove) keep their order.
 */
public class Session {

	public static final String TAG = Session.class.toString();

	private static final int TIMEOUT = 10000;

	private static final String CONTAINER_META = "dmap.itemname,dmap.itemcount,dmap.itemid,dmap.persistentid,"
			+ "daap.baseplaylist,com.apple.itunes.special-playlist,com.apple.itunes.smart-playlist,"
			+ "com.apple.itunes.saved-genius,dmap.parentcontainerid,dmap.editcommandssupported,"
			+ "com.apple.itunes.jukebox-current";

	/** Up Next parts for playqueue-edit clear: "main", "hist", "sub " as numbers. */
	private static final String UP_NEXT_MAIN = "0x6D61696E";
	private static final String UP_NEXT_HIST = "0x68697374";
	private static final String UP_NEXT_SUB = "0x73756220";

	/** Value of the session-id parameter. */
	public String sessionId;
	/** miid of the music database. */
	public long databaseId;
	/** miid of the Internet radio database, 0 when there is none. */
	public long radioDatabaseId;

	private final String requestBase;
	private long databasePersistentId;
	private List<Long> playlistIds = new ArrayList<Long>();
	private long djPlaylistId, djPersistentId;
	private long geniusPlaylistId, geniusPersistentId, geniusSpecialPlaylistNumber;
	private Status status;

	private final ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>());

	/**
	 * Logs in and reads the databases and playlists.
	 *
	 * @param host address of the library, "host" (port 3689) or "host:port"
	 * @param pairingGuid the GUID from pairing, or the DJ-guest code
	 * @throws Exception when the library cannot be reached or refuses the login
	 */
	public Session(String host, String pairingGuid) throws Exception {
		worker.allowCoreThreadTimeOut(true);
		requestBase = "http://" + (host.contains(":") ? host : host + ":3689");

		Response login = RequestHelper.requestParsed(requestBase + "/login?pairing-guid=0x" + pairingGuid, false, TIMEOUT).getNested("mlog");
		if (login == null || !login.containsKey("mlid")) throw new IOException("login refused");
		sessionId = login.getNumberString("mlid");

		Response avdb = RequestHelper.requestParsed(url("/databases"), false, TIMEOUT).getNested("avdb");
		for (Response db : avdb.getNested("mlcl").findArray("mlit")) {
			if (db.getNumberLong("mdbk") == 100) {
				radioDatabaseId = db.getNumberLong("miid");
			} else if (databaseId == 0) {
				databaseId = db.getNumberLong("miid");
				databasePersistentId = db.getNumberLong("mper");
			}
		}
		readContainers();
	}

	/**
	 * Reads the playlists of the music database: their ids (base playlist first), the iTunes DJ
	 * playlist and the Genius playlist (named "Genius").
	 */
	public synchronized void readContainers() throws Exception {
		Response aply = RequestHelper.requestParsed(url("/databases/" + databaseId + "/containers?meta=" + CONTAINER_META), false, TIMEOUT).getNested("aply");
		List<Long> ids = new ArrayList<Long>();
		long djId = 0, djPid = 0, geniusId = 0, geniusPid = 0, geniusNo = 0;
		for (Response container : aply.getNested("mlcl").findArray("mlit")) {
			long id = container.getNumberLong("miid");
			if (container.getNumberLong("abpl") != 0) ids.add(0, id);
			else ids.add(id);
			String name = container.getString("minm");
			if (name.equals("iTunes DJ")) {
				djId = id;
				djPid = container.getNumberLong("mper");
			} else if (name.equals("Genius")) {
				geniusId = id;
				geniusPid = container.getNumberLong("mper");
				geniusNo = container.getNumberLong("aePS");
			}
		}
		playlistIds = ids;
		djPlaylistId = djId;
		djPersistentId = djPid;
		geniusPlaylistId = geniusId;
		geniusPersistentId = geniusPid;
		geniusSpecialPlaylistNumber = geniusNo;
	}

	/** "http://host:port", without a trailing slash. */
	public String getRequestBase() {
		return requestBase;
	}

	/** The Status of this session, created (and its polling started) on the first call. */
	public synchronized Status singletonStatus(Handler handler) {
		if (status == null || status.destroyed) {
			status = new Status(this, handler);
		}
		return status;
	}

	/** Reads /server-info and sets the library version flags in Global_Variables. */
	public void getServerInfo(int timeout) {
		try {
			Response msrv = RequestHelper.requestParsed(requestBase + "/server-info", false, timeout).getNested("msrv");
			// daap.protocolversion 0xMMMMmmmm: minor 10 is iTunes 10, 11 iTunes 11, 12 and above iTunes 12
			long minor = msrv.getNumberLong("apro") & 0xFFFF;
			Global_Variables globalVariables = Global_Variables.getInstance();
			globalVariables.set_iTunes10(minor == 10);
			globalVariables.set_iTunes11(minor >= 11);
			globalVariables.set_iTunes12(minor >= 12);
			globalVariables.set_get_iTunes_version(true);
		} catch (Exception e) {
			Log.e(TAG, "server-info failed: " + e.getMessage());
		}
	}

	/** Stops the status polling and logs out. */
	public void logout() {
		Status current = status;
		if (current != null) current.destroy();
		send(url("/logout"));
	}

	public List<Long> getPlaylistIDs() {
		return new ArrayList<Long>(playlistIds);
	}

	public long getDJPlaylistID() {
		return djPlaylistId;
	}

	public long getDJPersistentID() {
		return djPersistentId;
	}

	public long getGeniusPlaylistID() {
		return geniusPlaylistId;
	}

	public long getGeniusPersistentID() {
		return geniusPersistentId;
	}

	public long getGeniusSpecialPlaylistNumber() {
		return geniusSpecialPlaylistNumber;
	}

	// ------------------------------------------------------------------ helpers

	/** Absolute url of path with the session-id parameter appended. */
	String url(String path) {
		return requestBase + path + (path.indexOf('?') < 0 ? "?" : "&") + "session-id=" + sessionId;
	}

	/** Runs r on the worker thread after everything queued before it. */
	void execute(Runnable r) {
		worker.execute(r);
	}

	private void send(final String url) {
		execute(new Runnable() {
			public void run() {
				try {
					RequestHelper.request(url, false, TIMEOUT);
				} catch (Exception e) {
					Log.e(TAG, "request failed: " + url + ": " + e.getMessage());
				}
			}
		});
	}

	private void ctrl(String command) {
		send(url("/ctrl-int/1/" + command));
	}

	private static String hex(long value) {
		return Long.toHexString(value).toUpperCase(Locale.US);
	}

	/** A filter term 'field:value'; value is inserted as given (already escaped). */
	private static String term(String field, String value) {
		return "'" + field + ":" + value + "'";
	}

	/** Terms joined with AND. */
	private static String and(String... terms) {
		StringBuilder sb = new StringBuilder("(");
		for (int i = 0; i < terms.length; i++) {
			if (i > 0) sb.append('+');
			sb.append(terms[i]);
		}
		return sb.append(')').toString();
	}

	/** User text escaped for a DAAP filter value. */
	private static String escape(String text) {
		try {
			return URLEncoder.encode(text, "UTF-8").replace("+", "%20").replace("%27", "%5C'");
		} catch (Exception e) {
			return text;
		}
	}

	private void cuePlay(String query, int index, String sort) {
		ctrl("cue?command=clear");
		ctrl("cue?command=play&query=" + query + "&index=" + index + "&sort=" + sort);
	}

	private void cueShuffle(String query) {
		ctrl("cue?command=clear");
		ctrl("cue?command=play&query=" + query + "&dacp.shufflestate=1&sort=album");
	}

	private String databaseSpec() {
		return "database-spec='dmap.persistentid:0x" + hex(databasePersistentId) + "'";
	}

	private void playspec(String containerPidHex, String itemSpec, boolean shuffle) {
		ctrl("playspec?" + databaseSpec() + "&container-spec='dmap.persistentid:0x" + containerPidHex + "'"
				+ (itemSpec == null ? "" : "&" + itemSpec) + (shuffle ? "&dacp.shufflestate=1" : ""));
	}

	private void queueAdd(String query, String options, int mode) {
		ctrl("playqueue-edit?command=add&query=" + query + options + "&mode=" + mode);
	}

	private void queueClear(String part) {
		ctrl("playqueue-edit?command=clear&mode=" + part);
	}

	private void queueSong(long songId, String filter, String sort) {
		queueAdd(term("dmap.itemid", Long.toString(songId)), (filter == null ? "" : "&queuefilter=" + filter) + "&sort=" + sort, 1);
	}

	private void queuePlaylistShuffled(String playlistId) {
		queueAdd(term("dmap.itemid", playlistId), "&query-modifier=containers", 2);
	}

	private void queuePlaylistItem(String containerItemId, String playlistId) {
		queueAdd(term("dmap.containeritemid", containerItemId), "&queuefilter=playlist:" + playlistId + "&sort=physical", 1);
	}

	// ------------------------------------------------------------------ transport and properties

	public void controlPlay() {
		ctrl("playpause");
	}

	public void controlPause() {
		ctrl("pause");
	}

	public void controlNext() {
		ctrl("nextitem");
	}

	public void controlPrev() {
		ctrl("previtem");
	}

	/** Seeks to the position given in seconds. */
	public void controlProgress(int seconds) {
		ctrl("setproperty?dacp.playingtime=" + (seconds * 1000L));
	}

	public void controlVolume(int volume) {
		ctrl("setproperty?dmcp.volume=" + volume);
	}

	public void controlShuffle(int state) {
		ctrl("setproperty?dacp.shufflestate=" + state);
	}

	/** 0 off, 1 repeat one, 2 repeat all. */
	public void controlRepeat(int state) {
		ctrl("setproperty?dacp.repeatstate=" + state);
	}

	public void controlVisualiser(boolean on) {
		ctrl("setproperty?dacp.visualizer=" + (on ? 1 : 0));
	}

	/** Rating 0..100 (stars times 20) of the track with the given miid. */
	public void controlRating(long rating, long trackId) {
		ctrl("setproperty?dacp.userrating=" + rating + "&" + databaseSpec() + "&item-spec='dmap.itemid:0x" + hex(trackId) + "'");
	}

	// ------------------------------------------------------------------ cue playback (index into the list shown)

	public void controlPlayAlbum(String albumId, int index) {
		cuePlay(term("daap.songalbumid", albumId), index, "album");
	}

	public void controlPlayArtistAlbum(String artist, String albumId, int index) {
		cuePlay(and(term("daap.songartist", artist), term("daap.songalbumid", albumId)), index, "album");
	}

	public void controlPlayArtistAllAlbum(String artist, int index) {
		cuePlay(term("daap.songartist", artist), index, "album");
	}

	public void controlPlayAlbumGenreAll_AllArtist(String genre, int index) {
		cuePlay(term("daap.songgenre", genre), index, "album");
	}

	public void controlPlayAlbumGenreAll_OneArtist(String artist, String genre, int index) {
		cuePlay(and(term("daap.songartist", artist), term("daap.songgenre", genre)), index, "album");
	}

	public void controlPlayAlbumGenreTitle(String artist, String genre, int index) {
		cuePlay(and(term("daap.songartist", artist), term("daap.songgenre", genre)), index, "album");
	}

	/** Plays the search result at index; text is the user's raw text. */
	public void controlPlaySearch(String text, int index) {
		cuePlay(term("dmap.itemname", "*" + escape(text) + "*"), index, "name");
	}

	// ------------------------------------------------------------------ shuffled cue playback

	public void controlPlayAlbumRandomly(String albumId) {
		cueShuffle(term("daap.songalbumid", albumId));
	}

	public void controlPlayArtistAlbumRandomly(String artist, String albumId) {
		cueShuffle(and(term("daap.songartist", artist), term("daap.songalbumid", albumId)));
	}

	public void controlPlayArtistAllAlbumRandomly(String artist) {
		cueShuffle(term("daap.songartist", artist));
	}

	/** artist may be empty (compilation). */
	public void controlPlayGenreAlbumRandomly(String artist, String albumId, String genre) {
		if (artist == null || artist.length() == 0) {
			cueShuffle(and(term("daap.songalbumid", albumId), term("daap.songgenre", genre)));
		} else {
			cueShuffle(and(term("daap.songalbumid", albumId), term("daap.songgenre", genre), term("daap.songartist", artist)));
		}
	}

	public void controlPlayGenreAllRandomly_AllArtist(String genre) {
		cueShuffle(term("daap.songgenre", genre));
	}

	public void controlPlayGenreAllRandomly_OneArtist(String artist, String genre) {
		cueShuffle(and(term("daap.songartist", artist), term("daap.songgenre", genre)));
	}

	// ------------------------------------------------------------------ playlists (playspec)

	/** Plays a playlist (persistent id, hex) from the item with the container item id (hex; may be null). */
	public void controlPlayPlaylist(String playlistPersistentIdHex, String containerItemIdHex) {
		playspec(playlistPersistentIdHex, containerItemIdHex == null ? null : "container-item-spec='dmap.containeritemid:0x" + containerItemIdHex + "'", false);
	}

	public void controlPlayPlaylistRandomly(String playlistPersistentIdHex) {
		playspec(playlistPersistentIdHex, null, true);
	}

	public void controlPlayPlaylistGenius(String playlistPersistentIdHex, String containerItemIdHex, long geniusNumber) {
		controlPlayPlaylist(playlistPersistentIdHex, containerItemIdHex);
	}

	public void controlPlayPlaylistGeniusRandomly(String playlistPersistentIdHex, long geniusNumber) {
		playspec(playlistPersistentIdHex, null, true);
	}

	// ------------------------------------------------------------------ play queue playback (iTunes 11 and later)

	public void controlPlayAlbumiTunes11(long songId, String albumId) {
		queueSong(songId, "album:" + albumId, "album");
	}

	public void controlPlayAlbumiTunes11_Clear(long songId, String albumId) {
		queueClear(UP_NEXT_MAIN);
		queueSong(songId, "album:" + albumId, "album");
	}

	/** Plays and keeps Up Next as it is. */
	public void controlPlayAlbumiTunes11_DontClear(long songId, String albumId) {
		queueSong(songId, "album:" + albumId, "album");
	}

	public void controlPlayArtistAllAlbumiTunes11(long songId, String artistId) {
		queueSong(songId, "artist:" + artistId, "album");
	}

	public void controlPlayArtistAlbumiTunes11(long songId, String artistId) {
		queueSong(songId, "artist:" + artistId, "album");
	}

	public void controlPlayArtistiTunes11_Clear(long songId, String artistId) {
		queueClear(UP_NEXT_MAIN);
		queueSong(songId, "artist:" + artistId, "album");
	}

	public void controlPlayArtistiTunes11_DontClear(long songId, String artistId) {
		queueSong(songId, "artist:" + artistId, "album");
	}

	public void controlPlayAlbumGenreiTunes11(long songId, String genre) {
		queueSong(songId, "genre:" + genre, "album");
	}

	public void controlPlayAlbumGenreAll_AllArtistiTunes11(long songId, String genre) {
		queueSong(songId, "genre:" + genre, "album");
	}

	public void controlPlayGenreiTunes11_Clear(long songId, String genre) {
		queueClear(UP_NEXT_MAIN);
		queueSong(songId, "genre:" + genre, "album");
	}

	public void controlPlayGenreiTunes11_DontClear(long songId, String genre) {
		queueSong(songId, "genre:" + genre, "album");
	}

	public void controlPlaySearchiTunes11(long songId) {
		queueSong(songId, null, "name");
	}

	/** Plays the playlist (decimal miid) shuffled. */
	public void controlPlayPlaylistRandomlyiTunes11(String playlistId) {
		queuePlaylistShuffled(playlistId);
	}

	public void controlPlayPlaylistRandomlyiTunes11Clear(String playlistId) {
		queueClear(UP_NEXT_MAIN);
		queuePlaylistShuffled(playlistId);
	}

	public void controlPlayPlaylistRandomlyiTunes11DontClear(String playlistId) {
		queuePlaylistShuffled(playlistId);
	}

	/** Plays the playlist (decimal miid) from the item with the container item id (decimal). */
	public void controlPlayPlaylistiTunes11_Clear(String containerItemId, String playlistId) {
		queueClear(UP_NEXT_MAIN);
		queuePlaylistItem(containerItemId, playlistId);
	}

	public void controlPlayPlaylistiTunes11_DontClear(String containerItemId, String playlistId) {
		queuePlaylistItem(containerItemId, playlistId);
	}

	// ------------------------------------------------------------------ Up Next edits (mode 0 append, 3 play next)

	public void controlUpNextAddSong(long songId) {
		queueAdd(term("dmap.itemid", Long.toString(songId)), "", 0);
	}

	public void controlUpNextPlayNextTrack(long songId) {
		queueAdd(term("dmap.itemid", Long.toString(songId)), "", 3);
	}

	public void controlUpNextAddAlbum(String albumId) {
		queueAdd(term("daap.songalbumid", albumId), "&sort=album", 0);
	}

	public void controlUpNextPlayNextAlbum(String albumId) {
		queueAdd(term("daap.songalbumid", albumId), "&sort=album", 3);
	}

	public void controlUpNextAddArtist(String artistId) {
		queueAdd(term("daap.songartistid", artistId), "&sort=album", 0);
	}

	public void controlUpNextPlayNextArtist(String artistId) {
		queueAdd(term("daap.songartistid", artistId), "&sort=album", 3);
	}

	public void controlUpNextAddGenre(String genre) {
		queueAdd(term("daap.songgenre", genre), "&sort=album", 0);
	}

	public void controlUpNextAddGenreAlbum(String albumId) {
		queueAdd(term("daap.songalbumid", albumId), "&sort=album", 0);
	}

	/** Queues the playlist (decimal miid) to play next. */
	public void controlUpNextPlayNextPlaylist(String playlistId) {
		queueAdd(term("dmap.itemid", playlistId), "&query-modifier=containers", 3);
	}

	/** Moves the Up Next entry from (1-based) to after position to (0 = right after what plays). */
	public void controlUpNextMoveTrack(int from, int to) {
		ctrl("playqueue-edit?command=move&edit-params='edit-param.move-pair:" + from + "," + to + "'");
	}

	/** Removes the Up Next entry at index (1-based). */
	public void controlDeleteTrackUpNext(int index) {
		ctrl("playqueue-edit?command=remove&items=" + index);
	}

	public void controlDeleteListUpNextMain() {
		queueClear(UP_NEXT_MAIN);
	}

	public void controlDeleteListUpNextSub() {
		queueClear(UP_NEXT_SUB);
	}

	public void controlDeleteListUpNextHist() {
		queueClear(UP_NEXT_HIST);
	}

	public void controlPlayUpNextTrack(int index) {
		ctrl("playqueue-edit?command=playnow&index=" + index);
	}

	public void controlPlayUpNextHistoryTrack(int index) {
		ctrl("playqueue-edit?command=playnow&index=" + index + "&mode=-1");
	}

	// ------------------------------------------------------------------ iTunes DJ

	/** Votes for a track; waits for the answer and returns false when the library refuses the vote. */
	public boolean controlVoteDJSong(long songId) {
		final String url = url("/ctrl-int/1/setproperty?com.apple.itunes.jukebox-vote=1&item-spec='dmap.itemid:0x" + hex(songId) + "'");
		try {
			return worker.submit(new Callable<Boolean>() {
				public Boolean call() {
					try {
						RequestHelper.request(url, false, TIMEOUT);
						return true;
					} catch (Exception e) {
						Log.e(TAG, "vote failed: " + e.getMessage());
						return false;
					}
				}
			}).get();
		} catch (Exception e) {
			return false;
		}
	}

	public void controlUnVoteDJSong(long songId) {
		ctrl("setproperty?com.apple.itunes.jukebox-vote=0&item-spec='dmap.itemid:0x" + hex(songId) + "'");
	}

	public void controlDJSongPlayAsNext(long songId) {
		send(url("/databases/" + databaseId + "/containers/" + djPlaylistId
				+ "/edit?action=move&edit-params='edit-param.move-pair:" + songId + ",0'"));
	}

	public void controlDJSongPlayNow(long djPersistentId, long songId) {
		playspec(hex(djPersistentId), "item-spec='dmap.itemid:0x" + hex(songId) + "'", false);
	}

	/** Removes an entry (decimal container item id) from the DJ playlist (decimal miid). */
	public void controlRemoveDJListSong(String containerId, String containerItemId) {
		send(url("/databases/" + databaseId + "/containers/" + containerId
				+ "/edit?action=remove&edit-params='dmap.containeritemid:" + containerItemId + "'"));
	}

	// ------------------------------------------------------------------ radio

	/** Plays a station; both ids are miids in hex. */
	public void controlPlayRadioStation(String genreIdHex, String stationIdHex) {
		ctrl("playspec?database-spec='dmap.itemid:0x" + hex(radioDatabaseId) + "'&container-spec='dmap.itemid:0x" + genreIdHex
				+ "'&item-spec='dmap.itemid:0x" + stationIdHex + "'");
	}
}
