package de.ZendeDor.Remote.daap;

import android.util.Log;

import de.ZendeDor.Remote.Global_Variables;
import de.ZendeDor.Remote.TagListener;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Reads the lists the screens show from the library of one session: albums, artists, genres,
 * playlists, tracks, search results, Up Next, the DJ list and the radio database.
 * Artist and genre arguments arrive URL-encoded with DAAP escaping and are inserted verbatim.
 * Nothing here throws: a read…(TagListener, …) member always ends with searchDone(), and a
 * member returning a list returns an empty one on failure.
 */
public class Library {

	/** The Constant TAG. */
	public static final String TAG = Library.class.toString();

	/** Read timeout of a list request in milliseconds. */
	private static final int TIMEOUT = 20000;

	/** Every list item is an mlit. */
	private static final Pattern MLIT = Pattern.compile("mlit");

	private static final String ALBUM_META = "dmap.itemname,dmap.itemid,dmap.persistentid,daap.songartist,daap.songalbumartist";
	private static final String TRACK_META = "dmap.itemname,dmap.itemid,daap.songartist,daap.songalbumartist,daap.songalbum,daap.songgenre,daap.songtime,daap.songtracknumber,daap.songdiscnumber,daap.songyear,daap.songuserrating";
	private static final String CONTAINER_META = "dmap.itemname,dmap.itemcount,dmap.itemid,dmap.persistentid,daap.baseplaylist,com.apple.itunes.special-playlist";
	private static final String PLAYLIST_META = CONTAINER_META + ",com.apple.itunes.smart-playlist,com.apple.itunes.saved-genius,dmap.parentcontainerid";
	private static final String DJ_CONTAINER_META = PLAYLIST_META + ",dmap.editcommandssupported,com.apple.itunes.jukebox-current";
	private static final String PLAYLIST_ITEM_META = "dmap.itemname,dmap.itemid,dmap.containeritemid,daap.songartist,daap.songalbum,daap.songalbumid,daap.songtime,daap.songuserrating";
	private static final String DJ_ITEM_META = PLAYLIST_ITEM_META + ",com.apple.itunes.jukebox-vote,com.apple.itunes.jukebox-client-vote,com.apple.itunes.jukebox-score";

	private final Session session;

	/** canp of the last readPlayStatus: database, playlist, container item and item id. */
	private volatile byte[] nowPlaying = null;

	/**
	 * Instantiates a new library.
	 *
	 * @param session the session
	 */
	public Library(Session session) {
		this.session = session;
	}

	// ---------------------------------------------------------------------------------------------
	// Albums, artists, genres, playlists

	/**
	 * Reads all albums. For SORT_BY_ARTIST the albums with an artist come first, those without
	 * (compilations) after them.
	 *
	 * @param sortKey SORT_BY_ALBUMNAME or SORT_BY_ARTIST
	 * @return the albums
	 */
	public List<Response> readAlbumsList(String sortKey) {
		boolean byArtist = "SORT_BY_ARTIST".equals(sortKey);
		List<Response> albums = list(albumGroups(byArtist ? "artist" : "album", "'daap.songalbum!:'") + "&include-sort-headers=1", false, false);
		if (!byArtist)
			return albums;
		// Stable split: albums with an artist keep their order in front, compilations follow.
		List<Response> sorted = new ArrayList<Response>();
		List<Response> compilations = new ArrayList<Response>();
		String artistTag = Global_Variables.getInstance().get_iTunes12() ? "asar" : "asaa";
		for (Response album : albums) {
			if (album.getString(artistTag).length() > 0)
				sorted.add(album);
			else
				compilations.add(album);
		}
		sorted.addAll(compilations);
		return sorted;
	}

	/**
	 * Reads all artists: groups with minm and asri from iTunes 11 on, flat mlit names before.
	 *
	 * @return the artists
	 */
	public List<Response> readArtists() {
		if (Global_Variables.getInstance().get_iTunes11())
			return list(db() + "/groups?meta=dmap.itemname,dmap.itemid,dmap.persistentid,daap.songartistid&type=music&group-type=artists&sort=album&include-sort-headers=1" + sid(), false, false);
		return list(db() + "/browse/artists?include-sort-headers=1" + sid(), true, true);
	}

	/**
	 * Reads all genres as flat mlit names.
	 *
	 * @return the genres
	 */
	public List<Response> readGenres() {
		return list(db() + "/browse/genres?include-sort-headers=1" + sid(), true, true);
	}

	/**
	 * Reads the playlists without the base playlist.
	 *
	 * @param includeEmpty also the playlists without items
	 * @return the playlists
	 */
	public List<Response> readPlaylists(boolean includeEmpty) {
		List<Response> playlists = new ArrayList<Response>();
		for (Response playlist : list(db() + "/containers?meta=" + PLAYLIST_META + sid(), false, false)) {
			if (playlist.getNumberLong("abpl") == 0 && (includeEmpty || playlist.getNumberLong("mimc") != 0))
				playlists.add(playlist);
		}
		return playlists;
	}

	// ---------------------------------------------------------------------------------------------
	// Tracks of albums and artists

	/**
	 * Reads the tracks of an album in track order.
	 *
	 * @param albumId the album id (decimal mper)
	 * @return the tracks
	 */
	public List<Response> readAlbumWahl(String albumId) {
		return list(tracks(TRACK_META, "album", "'daap.songalbumid:" + albumId + "'"), false, false);
	}

	/**
	 * Reads id and rating of the tracks of an album.
	 *
	 * @param albumId the album id (decimal mper)
	 * @return the tracks
	 */
	public List<Response> readAlbumWahlforRating(String albumId) {
		// dmap.itemname too: performSearchforResponse keeps only items with a minm.
		return list(tracks("dmap.itemname,dmap.itemid,daap.songuserrating", "album", "'daap.songalbumid:" + albumId + "'"), false, false);
	}

	/**
	 * Reads the albums of an artist.
	 *
	 * @param listener the listener
	 * @param artist the artist (URL-encoded)
	 */
	public void readSelectedArtists(TagListener listener, String artist) {
		search(albumGroups("album", "'daap.songartist:" + artist + "'"), listener, false, false);
	}

	/**
	 * Reads all tracks of an artist.
	 *
	 * @param listener the listener
	 * @param artist the artist (URL-encoded)
	 */
	public void readArtistAllAlbumWahl(TagListener listener, String artist) {
		search(tracks(TRACK_META, "album", "'daap.songartist:" + artist + "'"), listener, false, false);
	}

	/**
	 * Reads all tracks of an artist by artist id.
	 *
	 * @param listener the listener
	 * @param artistId the artist id (decimal asri)
	 */
	public void readArtistAllAlbumWahliTunes11(TagListener listener, String artistId) {
		search(tracks(TRACK_META, "album", "'daap.songartistid:" + artistId + "'"), listener, false, false);
	}

	/**
	 * Reads the tracks of an artist on one album.
	 *
	 * @param listener the listener
	 * @param albumId the album id (decimal mper)
	 * @param artist the artist (URL-encoded)
	 */
	public void readArtistAlbumWahl(TagListener listener, String albumId, String artist) {
		search(tracks(TRACK_META, "album", "('daap.songartist:" + artist + "'+'daap.songalbumid:" + albumId + "')"), listener, false, false);
	}

	/**
	 * Reads the tracks of an artist (by id) on one album.
	 *
	 * @param listener the listener
	 * @param albumId the album id (decimal mper)
	 * @param artistId the artist id (decimal asri)
	 */
	public void readArtistAlbumWahliTunes11(TagListener listener, String albumId, String artistId) {
		search(tracks(TRACK_META, "album", "('daap.songartistid:" + artistId + "'+'daap.songalbumid:" + albumId + "')"), listener, false, false);
	}

	// ---------------------------------------------------------------------------------------------
	// Genres

	/**
	 * Reads the artists of a genre: minm groups with iTunes 10, flat mlit names otherwise.
	 *
	 * @param listener the listener
	 * @param genre the genre (URL-encoded)
	 */
	public void readSelectedGenre(TagListener listener, String genre) {
		if (Global_Variables.getInstance().get_iTunes10())
			search(db() + "/groups?meta=dmap.itemname,dmap.itemid,dmap.persistentid&type=music&group-type=artists&sort=album&query='daap.songgenre:" + genre + "'" + sid(), listener, false, false);
		else
			search(db() + "/browse/artists?filter='daap.songgenre:" + genre + "'" + sid(), listener, true, false);
	}

	/**
	 * Reads the albums of a genre.
	 *
	 * @param listener the listener
	 * @param genre the genre (URL-encoded)
	 * @param sorting SORT_BY_ARTIST, SORT_BY_ALBUMNAME or SORT_BY_ARTIST_BETWEEN
	 */
	public void readAllGenreArtist(TagListener listener, String genre, String sorting) {
		search(albumGroups("SORT_BY_ALBUMNAME".equals(sorting) ? "album" : "artist", "'daap.songgenre:" + genre + "'"), listener, false, "SORT_BY_ARTIST_BETWEEN".equals(sorting));
	}

	/**
	 * Reads the albums of an artist in a genre.
	 *
	 * @param listener the listener
	 * @param artist the artist (URL-encoded)
	 * @param genre the genre (URL-encoded)
	 */
	public void readSelectedGenreArtist(TagListener listener, String artist, String genre) {
		search(albumGroups("album", "('daap.songartist:" + artist + "'+'daap.songgenre:" + genre + "')"), listener, false, false);
	}

	/**
	 * Reads all tracks of a genre.
	 *
	 * @param listener the listener
	 * @param genre the genre (URL-encoded)
	 */
	public void readSelectedGenreAllAlbum(TagListener listener, String genre) {
		search(tracks(TRACK_META, "album", "'daap.songgenre:" + genre + "'"), listener, false, false);
	}

	/**
	 * Reads all tracks of a genre (iTunes 11 and later).
	 *
	 * @param listener the listener
	 * @param genre the genre (URL-encoded)
	 */
	public void readSelectedGenreAllAlbumiTunes11(TagListener listener, String genre) {
		readSelectedGenreAllAlbum(listener, genre);
	}

	/**
	 * Reads all tracks of an artist in a genre.
	 *
	 * @param listener the listener
	 * @param artist the artist (URL-encoded)
	 * @param genre the genre (URL-encoded)
	 */
	public void readSelectedGenreArtistAllAlbum(TagListener listener, String artist, String genre) {
		search(tracks(TRACK_META, "album", "('daap.songartist:" + artist + "'+'daap.songgenre:" + genre + "')"), listener, false, false);
	}

	/**
	 * Reads the tracks of an album in a genre.
	 *
	 * @param listener the listener
	 * @param artist the artist (URL-encoded), empty for a compilation
	 * @param albumId the album id (decimal mper)
	 * @param genre the genre (URL-encoded)
	 */
	public void readSelectedGenreAlbum(TagListener listener, String artist, String albumId, String genre) {
		String query = "'daap.songalbumid:" + albumId + "'+'daap.songgenre:" + genre + "'";
		if (artist != null && artist.length() > 0)
			query = "'daap.songartist:" + artist + "'+" + query;
		search(tracks(TRACK_META, "album", "(" + query + ")"), listener, false, false);
	}

	// ---------------------------------------------------------------------------------------------
	// Playlists and radio

	/**
	 * Reads the tracks of a playlist.
	 *
	 * @param playlistId the playlist id (decimal miid)
	 * @param listener the listener
	 * @param sortOption SORT_BY_DEFAULT, SORT_BY_TITLE, SORT_BY_ALBUMNAME or SORT_BY_ARTIST
	 */
	public void readPlaylist(String playlistId, TagListener listener, String sortOption) {
		String sort = "physical";
		if ("SORT_BY_TITLE".equals(sortOption))
			sort = "name";
		else if ("SORT_BY_ALBUMNAME".equals(sortOption))
			sort = "album";
		else if ("SORT_BY_ARTIST".equals(sortOption))
			sort = "artist";
		search(db() + "/containers/" + playlistId + "/items?meta=" + PLAYLIST_ITEM_META + "&type=music&sort=" + sort + sid(), listener, false, false);
	}

	/**
	 * Reads the genres of the radio database without its base playlist.
	 *
	 * @param listener the listener
	 */
	public void readRadioGenreList(final TagListener listener) {
		search(session.getRequestBase() + "/databases/" + session.radioDatabaseId + "/containers?meta=" + CONTAINER_META + sid(), new TagListener() {
			public void foundTag(String tag, Response response) {
				if (response.getNumberLong("abpl") == 0)
					listener.foundTag(tag, response);
			}

			public void searchDone() {
				listener.searchDone();
			}
		}, false, false);
	}

	/**
	 * Reads the stations of a radio genre.
	 *
	 * @param listener the listener
	 * @param genreId the genre id (decimal miid)
	 */
	public void readRadioGenreSelected(TagListener listener, String genreId) {
		search(session.getRequestBase() + "/databases/" + session.radioDatabaseId + "/containers/" + genreId + "/items?meta=dmap.itemname,dmap.itemid,daap.songdescription&type=music" + sid(), listener, false, false);
	}

	// ---------------------------------------------------------------------------------------------
	// Search

	/**
	 * Searches artists by part of their name.
	 *
	 * @param text the raw search text
	 * @param start first index
	 * @param end last index (inclusive)
	 * @return flat mlit names
	 */
	public List<Response> readSearchArtist(String text, int start, int end) {
		return list(db() + "/browse/artists?include-sort-headers=1&filter='daap.songartist:*" + encode(text) + "*'&index=" + start + "-" + end + sid(), true, true);
	}

	/**
	 * Searches albums by part of their name.
	 *
	 * @param text the raw search text
	 * @param start first index
	 * @param end last index (inclusive)
	 * @return the albums
	 */
	public List<Response> readSearchAlbum(String text, int start, int end) {
		return list(albumGroups("album", "'daap.songalbum:*" + encode(text) + "*'") + "&include-sort-headers=1&index=" + start + "-" + end, false, false);
	}

	/**
	 * Searches tracks by part of their name.
	 *
	 * @param text the raw search text
	 * @param start first index
	 * @param end last index (inclusive)
	 * @return the tracks
	 */
	public List<Response> readSearchSong(String text, int start, int end) {
		return list(tracks("dmap.itemname,dmap.itemid,daap.songartist,daap.songalbum,daap.songtime,daap.songuserrating", "name", "'dmap.itemname:*" + encode(text) + "*'") + "&index=" + start + "-" + end, false, false);
	}

	// ---------------------------------------------------------------------------------------------
	// Up Next

	/**
	 * Reads Up Next: header items (ceQk) and track items (ceQn).
	 *
	 * @return the items
	 */
	public List<Response> readUpNext() {
		return list(session.getRequestBase() + "/ctrl-int/1/playqueue-contents?span=50" + sid(), false, true);
	}

	/**
	 * Reads the Up Next history: its header item (ceQk) and track items (ceQn).
	 *
	 * @return the items
	 */
	public List<Response> readUpNextHistory() {
		return list(session.getRequestBase() + "/ctrl-int/1/playqueue-contents?span=-50" + sid(), false, true);
	}

	/**
	 * Stores the song ids of the Up Next tracks in Global_Variables.
	 */
	public void readUpNextSongIDsList() {
		List<Long> ids = new ArrayList<Long>();
		for (Response item : readUpNext()) {
			byte[] spec = item.getRaw("ceQs");
			if (item.containsKey("ceQn") && spec != null && spec.length >= 16)
				ids.add(unsigned(spec, 12));
		}
		Global_Variables.getInstance().set_up_next_tracks_id_list(ids);
	}

	// ---------------------------------------------------------------------------------------------
	// iTunes DJ and play status

	/**
	 * Reads the ids of the DJ list.
	 *
	 * @return [0] current DJ container item (ceJI), [1] DJ container miid, [2] DJ container mper;
	 *         null where not found
	 */
	public Long[] readItemIDForDJ() {
		try {
			return ResponseParser.getIDfromDJList(RequestHelper.request(db() + "/containers?meta=" + DJ_CONTAINER_META + sid(), false, TIMEOUT), MLIT, false);
		} catch (Exception e) {
			Log.w(TAG, "readItemIDForDJ: " + e.getMessage());
			return new Long[3];
		}
	}

	/**
	 * Reads the songs of the DJ list with their votes.
	 *
	 * @param containerId the DJ container miid, may be null
	 * @return the songs
	 */
	public List<Response> readDJList(Long containerId) {
		if (containerId == null)
			return new LinkedList<Response>();
		return list(db() + "/containers/" + containerId + "/items?meta=" + DJ_ITEM_META + "&type=music&sort=physical" + sid(), false, false);
	}

	/**
	 * Reads the play status at once and keeps what plays for readCurrentActivePlaylistID and
	 * readCurrentPlaySongID.
	 *
	 * @return caps: 2 stopped, 3 paused, 4 playing; 0 when unknown
	 */
	public int readPlayStatus() {
		try {
			Response status = RequestHelper.requestParsed(session.getRequestBase() + "/ctrl-int/1/playstatusupdate?revision-number=1" + sid(), false, TIMEOUT).getNested("cmst");
			nowPlaying = status.getRaw("canp");
			return (int) status.getNumberLong("caps");
		} catch (Exception e) {
			Log.w(TAG, "readPlayStatus: " + e.getMessage());
			return 0;
		}
	}

	/**
	 * The playlist (container miid) playing at the last readPlayStatus.
	 *
	 * @return the playlist id, 0 when unknown
	 */
	public long readCurrentActivePlaylistID() {
		byte[] canp = nowPlaying;
		return canp != null && canp.length >= 16 ? unsigned(canp, 4) : 0;
	}

	/**
	 * The song (item miid) playing at the last readPlayStatus.
	 *
	 * @return the song id, 0 when unknown
	 */
	public long readCurrentPlaySongID() {
		byte[] canp = nowPlaying;
		return canp != null && canp.length >= 16 ? unsigned(canp, 12) : 0;
	}

	// ---------------------------------------------------------------------------------------------
	// Genius

	/**
	 * Seeds a Genius playlist with a track and refreshes the session's Genius ids.
	 *
	 * @param databaseId the database miid of the track
	 * @param trackId the track miid
	 * @return true when the library made the Genius playlist
	 */
	public boolean startGenius(long databaseId, long trackId) {
		return startGenius11(databaseId, trackId) != null;
	}

	/**
	 * Seeds a Genius playlist with a track and refreshes the session's Genius ids.
	 *
	 * @param databaseId the database miid of the track
	 * @param trackId the track miid
	 * @return the miid of the Genius playlist, null when the library refused the seed
	 */
	public Long startGenius11(long databaseId, long trackId) {
		try {
			String databasePersistentId = null;
			for (Response database : list(session.getRequestBase() + "/databases?session-id=" + session.sessionId, false, false)) {
				if (database.getNumberLong("miid") == databaseId)
					databasePersistentId = database.getNumberHex("mper");
			}
			if (databasePersistentId == null)
				return null;
			RequestHelper.request(session.getRequestBase() + "/ctrl-int/1/genius-seed?database-spec='dmap.persistentid:0x" + databasePersistentId
					+ "'&item-spec='dmap.itemid:0x" + Long.toHexString(trackId).toUpperCase(Locale.US) + "'" + sid(), false, TIMEOUT);
			session.readContainers();
			long geniusId = session.getGeniusPlaylistID();
			return geniusId != 0 ? Long.valueOf(geniusId) : null;
		} catch (Exception e) {
			Log.w(TAG, "startGenius: " + e.getMessage());
			return null;
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Helpers

	/** The database path: base + /databases/<db>. */
	private String db() {
		return session.getRequestBase() + "/databases/" + session.databaseId;
	}

	/** The session-id parameter that ends every request. */
	private String sid() {
		return "&session-id=" + session.sessionId;
	}

	/** The album groups request with the given sort and query. */
	private String albumGroups(String sort, String query) {
		return db() + "/groups?meta=" + ALBUM_META + "&type=music&group-type=albums&sort=" + sort + "&query=" + query + sid();
	}

	/** The items request of the base playlist with the given meta, sort and query. */
	private String tracks(String meta, String sort, String query) {
		String base = db();
		List<Long> playlists = session.getPlaylistIDs();
		if (playlists != null && playlists.size() > 0)
			base += "/containers/" + playlists.get(0);
		return base + "/items?meta=" + meta + "&type=music&sort=" + sort + "&query=" + query + sid();
	}

	/** Requests a list; empty on any failure. */
	private List<Response> list(String url, boolean flatMlit, boolean sortResults) {
		try {
			return ResponseParser.performSearchforResponse(RequestHelper.request(url, false, TIMEOUT), MLIT, flatMlit, sortResults);
		} catch (Exception e) {
			Log.w(TAG, "list: " + e.getMessage());
			return new LinkedList<Response>();
		}
	}

	/** Requests a list for a listener; searchDone() also on failure. */
	private void search(String url, TagListener listener, boolean flatMlit, boolean sortResults) {
		try {
			ResponseParser.performSearch(RequestHelper.request(url, false, TIMEOUT), listener, MLIT, flatMlit, sortResults);
		} catch (Exception e) {
			Log.w(TAG, "search: " + e.getMessage());
			listener.searchDone();
		}
	}

	/** Four bytes big-endian from offset as an unsigned number. */
	private static long unsigned(byte[] bytes, int offset) {
		return ((bytes[offset] & 0xffL) << 24) | ((bytes[offset + 1] & 0xff) << 16) | ((bytes[offset + 2] & 0xff) << 8) | (bytes[offset + 3] & 0xff);
	}

	/** Raw user text in DAAP escaping, as the screens encode artist and genre names. */
	private static String encode(String text) {
		try {
			return URLEncoder.encode(text, "UTF-8").replace("+", "%20").replace("%27", "%5C'");
		} catch (Exception e) {
			return "";
		}
	}
}
