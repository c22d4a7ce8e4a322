/*
 * Shared int and string constants: codes handed to setResult, such as CANCEL_REQUEST_MODE,
 * DONE_ADD_MODE and CHANGE_ALBUM_COVER_SIZE, along with preference and intent extra key names,
 * size levels and the trial length.
 */
package de.ZendeDor.Remote;

public class Constants
{
	/**
	 * Codes are told apart only by value, so a new code needs a value not already used in this
	 * list.
	 */
	public static final int PLAYLIST_RANDOMPLAY = -33686019;
	public static final int ALBUM_RANDOMPLAY = -50529028;
	public static final int REFRESH_GENIUS = 1;
	public static final int CHANGE_ALBUM_COVER_SIZE = -1835887982;
	public static final int RESTART_ALBUM_LIST_OR_GRID = -1852730991;
	public static final int ADD_SERVER_MODE = 320017171;
	public static final int SERVER_SELECTED_MODE = 303174162;
	public static final int CANCEL_REQUEST_MODE = -320017172;
	public static final int COMING_FROM_SETTINGS = 1616928864;
	public static final int STOP_DJ_ID = 0;
	public static final int STOP_DJ_ADD_FAVORITE_ID = 2;
	public static final int STATE_PAUSED = 3;
	public static final int STATE_PLAYING = 4;
	public static final int ACTIVE_LIBRARY_DELETED = 572662306;
	public static final int TRIAL_TIME_ENDED = 573785258;
	public static final int ACTIVE_LIBRARY_LOCKED = 875836468;
	public static final int START_GENIUS_FROM_EVERYWHERE = -1869574000;	
	public static final int CANCEL_RADIO_STATIONS = -2139062144;
	public static final int JUMP_TO_SEARCH = 1397969747;
	public static final int DONE_ADD_MODE = 1886417008;
	public static final int PLAYLIST_SORTED_BY = -1819044973;
	
	/**
	 * Three distinct values, declared out of numeric order (1 comes last).
	 */
	public static final int GOOGLE = 0;
	public static final int AMAZON = 2;
	public static final int ANDROIDPIT = 1;
	/**
	 * The PREF_ strings are key names; CoverDownloadActivity reads PREF_LASTLIBRARY from the
	 * default preferences to name its cover folder.
	 */
	public static final String PREFS = "ernisremote";
	public static final String PREF_LASTADDR = "lastaddress";
	public static final String PREF_LASTDJGUEST = "lastdjguest";
	public static final String PREF_LASTMACADR = "lastmacadr";
	public static final String PREF_LASTLIBRARY = "lastlibrary";
	/**
	 * Sender and receiver of an intent must use the same extra key string.
	 */
	public static final String EXTRA_SERVER = "server";
	public static final String EXTRA_ADDRESS = "address";
	public static final String EXTRA_MACADR = "macadr";
	public static final String EXTRA_DJGUEST = "djguest";
	public static final String EXTRA_LIBRARY = "library";
	public static final String EXTRA_CODE = "code";
	
	/**
	 * Ordered levels from 0 to 2.
	 */
	public static final int SMALL = 0;
	public static final int MEDIUM = 1;
	public static final int LARGE = 2;

	public static final int TRIAL_TIME = 7200000; //2 hours in milli secs
}
