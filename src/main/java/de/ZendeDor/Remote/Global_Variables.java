/*
 * Holds the state that the screens and the daap classes share for as long as the process lives, in
 * one instance reached through getInstance. Every field is volatile and has a plain getter and
 * setter without checks, so a value written on one thread is seen by the others, but no compound
 * read-and-write is atomic. GenreActivity, for example, writes the first visible genre row in
 * onDestroy and reads it back when the list is filled again. It also keeps the last genre opened
 * and reopens it until the user comes back from it with result 0.
 */
package de.ZendeDor.Remote;

import java.util.ArrayList;
import java.util.List;

/**
 * State shared by the screens and the daap classes for as long as the process lives: list
 * positions, the last choices in the browse screens, mode flags and the library version.
 * Strings start empty and lists start empty, never null.
 */
public class Global_Variables {

	/**
	 * Created once when the class loads; the private constructor keeps any other instance from
	 * being made.
	 */
	private static final Global_Variables instance = new Global_Variables();

	public static Global_Variables getInstance() {
		return instance;
	}

	private Global_Variables() {}

	/**
	 * Each lastindex field holds the first visible row of one browse list, saved when its screen
	 * is destroyed and used to scroll back on the next visit; all of them start at row 0.
	 */
	private volatile int albumlist_lastindex = 0;
	private volatile int albumlist_kachel_lastindex = 0;
	private volatile int artistlist_lastindex = 0;
	private volatile int genre_lastindex = 0;
	private volatile int playlistlist_lastindex = 0;
	private volatile int djlist_lastindex = 0;
	/** -1 means no volume was saved. */
	private volatile int last_volume = -1;
	/**
	 * Only a setter is offered here, so other classes can store this value but not read it back
	 * through this class.
	 */
	private volatile int cover_size_px = 0;
	/** Port of the pairing server (pref pairing_port, validated by ConnectServerActivity and ErnisRemoteActivity). */
	private volatile int pairing_port = 1024;
	private volatile String artist_info = "";
	private volatile String last_artist = "";
	private volatile String last_artist_id = "";
	/**
	 * The genre name as shown, set when a genre is opened and set to "" when the user comes back
	 * from it, which stops GenreActivity from reopening it.
	 */
	private volatile String last_genre = "";
	/**
	 * The same genre in URL-encoded form, with %20 for spaces and %5C' for apostrophes, written
	 * together with last_genre.
	 */
	private volatile String last_genre_unicode = "";
	private volatile String last_search = "";
	private volatile String selected_list = "";
	private volatile String last_radio_genre = "";
	private volatile String last_radio_genre_unicode = "";
	private volatile String last_radio_genre_id = "";
	private volatile String last_radio_genre_id_hex = "";
	/**
	 * Like cover_size_px, this field is only written through this class.
	 */
	private volatile String selected_last_radio_genre = "";
	private volatile boolean cover_download_is_active = false;
	private volatile boolean interrupt_cover_download = false;
	private volatile boolean dj_function_active_state = false;
	private volatile boolean dj_guest_mode = false;
	/**
	 * While true, GenreActivity uses the DJ-request layout, which takes precedence over the
	 * up-next-add layout; the back key sets it false again.
	 */
	private volatile boolean dj_request_state = false;
	private volatile boolean up_next_active_status = false;
	/**
	 * While true and no DJ request is active, GenreActivity uses the layout for adding songs to Up
	 * Next; the back key sets it false again.
	 */
	private volatile boolean up_next_add_state = false;
	/** True until the player screen runs and again once it is destroyed. */
	private volatile boolean ernisremoteactivity_isdestroyed = true;
	/**
	 * Starts true for each new process, since the instance lives only as long as the process.
	 */
	private volatile boolean first_time_started = true;
	private volatile boolean iTunes10 = false;
	/**
	 * GenreActivity reads this once in onCreate: when it is true, a genre opens its albums instead
	 * of its artists.
	 */
	private volatile boolean iTunes11 = false;
	private volatile boolean iTunes12 = false;
	/** Whether the library version (iTunes10/11/12) has been read for the current session. */
	private volatile boolean get_iTunes_version = false;
	/** Set when a play status update arrived; the Up Next screen reads and clears it. */
	private volatile boolean new_playstatusupdate = false;
	/**
	 * Volatile covers only the list reference, so a list swapped in by the setter is seen by other
	 * threads, but changes made inside the list are not covered.
	 */
	private volatile List<Long> my_voting_count_list = new ArrayList<Long>();
	/** Ids of the tracks in Up Next, filled by the library. */
	private volatile List<Long> up_next_tracks_id_list = new ArrayList<Long>();

	public int get_albumlist_lastindex() { return albumlist_lastindex; }
	public void set_albumlist_lastindex(int value) { albumlist_lastindex = value; }
	public int get_albumlist_kachel_lastindex() { return albumlist_kachel_lastindex; }
	public void set_albumlist_kachel_lastindex(int value) { albumlist_kachel_lastindex = value; }
	public int get_artistlist_lastindex() { return artistlist_lastindex; }
	public void set_artistlist_lastindex(int value) { artistlist_lastindex = value; }
	public int get_genre_lastindex() { return genre_lastindex; }
	public void set_genre_lastindex(int value) { genre_lastindex = value; }
	public int get_playlistlist_lastindex() { return playlistlist_lastindex; }
	public void set_playlistlist_lastindex(int value) { playlistlist_lastindex = value; }
	public int get_djlist_lastindex() { return djlist_lastindex; }
	public void set_djlist_lastindex(int value) { djlist_lastindex = value; }
	public int get_last_volume() { return last_volume; }
	public void set_last_volume(int value) { last_volume = value; }
	public void set_cover_size_px(int value) { cover_size_px = value; }
	public int get_pairing_port() { return pairing_port; }
	public void set_pairing_port(int value) { pairing_port = value; }
	public String get_artist_info() { return artist_info; }
	public void set_artist_info(String value) { artist_info = value; }
	public String get_last_artist() { return last_artist; }
	public void set_last_artist(String value) { last_artist = value; }
	public String get_last_artist_id() { return last_artist_id; }
	public void set_last_artist_id(String value) { last_artist_id = value; }
	public String get_last_genre() { return last_genre; }
	public void set_last_genre(String value) { last_genre = value; }
	public void set_last_genre_unicode(String value) { last_genre_unicode = value; }
	public String get_last_search() { return last_search; }
	public void set_last_search(String value) { last_search = value; }
	public String get_selected_list() { return selected_list; }
	public void set_selected_list(String value) { selected_list = value; }
	public String get_last_radio_genre() { return last_radio_genre; }
	public void set_last_radio_genre(String value) { last_radio_genre = value; }
	public String get_last_radio_genre_unicode() { return last_radio_genre_unicode; }
	public void set_last_radio_genre_unicode(String value) { last_radio_genre_unicode = value; }
	public String get_last_radio_genre_id() { return last_radio_genre_id; }
	public void set_last_radio_genre_id(String value) { last_radio_genre_id = value; }
	public String get_last_radio_genre_id_hex() { return last_radio_genre_id_hex; }
	public void set_last_radio_genre_id_hex(String value) { last_radio_genre_id_hex = value; }
	public void set_selected_last_radio_genre(String value) { selected_last_radio_genre = value; }
	public boolean get_cover_download_is_active() { return cover_download_is_active; }
	public void set_cover_download_is_active(boolean value) { cover_download_is_active = value; }
	public boolean get_interrupt_cover_download() { return interrupt_cover_download; }
	public void set_interrupt_cover_download(boolean value) { interrupt_cover_download = value; }
	public boolean get_dj_function_active_state() { return dj_function_active_state; }
	public void set_dj_function_active_state(boolean value) { dj_function_active_state = value; }
	public boolean get_dj_guest_mode() { return dj_guest_mode; }
	public void set_dj_guest_mode(boolean value) { dj_guest_mode = value; }
	public boolean get_dj_request_state() { return dj_request_state; }
	public void set_dj_request_state(boolean value) { dj_request_state = value; }
	public boolean get_up_next_active_status() { return up_next_active_status; }
	public void set_up_next_active_status(boolean value) { up_next_active_status = value; }
	public boolean get_up_next_add_state() { return up_next_add_state; }
	public void set_up_next_add_state(boolean value) { up_next_add_state = value; }
	public boolean get_ernisremoteactivity_isdestroyed() { return ernisremoteactivity_isdestroyed; }
	public void set_ernisremoteactivity_isdestroyed(boolean value) { ernisremoteactivity_isdestroyed = value; }
	public boolean get_first_time_started() { return first_time_started; }
	public void set_first_time_started(boolean value) { first_time_started = value; }
	public boolean get_iTunes10() { return iTunes10; }
	public void set_iTunes10(boolean value) { iTunes10 = value; }
	public boolean get_iTunes11() { return iTunes11; }
	public void set_iTunes11(boolean value) { iTunes11 = value; }
	public boolean get_iTunes12() { return iTunes12; }
	public void set_iTunes12(boolean value) { iTunes12 = value; }
	public void set_get_iTunes_version(boolean value) { get_iTunes_version = value; }
	public boolean get_new_playstatusupdate() { return new_playstatusupdate; }
	public void set_new_playstatusupdate(boolean value) { new_playstatusupdate = value; }
	public List<Long> get_my_voting_count_list() { return my_voting_count_list; }
	/**
	 * Every setter stores its value as given, so these lists stay non-null only while callers pass
	 * lists that are not null.
	 */
	public void set_my_voting_count_list(List<Long> value) { my_voting_count_list = value; }
	public List<Long> get_up_next_tracks_id_list() { return up_next_tracks_id_list; }
	public void set_up_next_tracks_id_list(List<Long> value) { up_next_tracks_id_list = value; }
}
