/*
 * Drives the remote-control screen for a music server. Binding to Background_Service yields a
 * Session, from which a Status and a Library are built, and the Status posts numbered messages to
 * statusUpdate, which redraws volume, position, play state, track, cover and the connection-lost
 * prompt. User input flows the other way: taps, seek-bar drags, cover swipes and hardware volume
 * keys mostly call Session control methods on short-lived threads, so the main thread does not
 * wait on the network. Sibling screens are started with request code 1, and their answers return
 * through onActivityResult, which checks the static customResultCode before the result code. The
 * speakers dialog shows a master row plus one row per speaker, and VolumeSeekBarListener keeps the
 * per-speaker relative and absolute volume arrays in step with the master volume as it sends
 * changes.
 */
package de.ZendeDor.Remote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import de.ZendeDor.Remote.Trial.R;
import de.ZendeDor.Remote.daap.Library;
import de.ZendeDor.Remote.daap.Response;
import de.ZendeDor.Remote.daap.Session;
import de.ZendeDor.Remote.daap.Speaker;
import de.ZendeDor.Remote.daap.Status;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The player screen: playback and volume commands, widget broadcasts, the connection-lost handler
 * and the speakers' volume bars. The connection (library, session, status), the loaded album lists
 * and the widgets are held in static fields, so every instance and every caller of the static
 * getters sees the same state and it outlives any single activity; onCreate rebuilds the widgets
 * each time. The views must be assigned before any message reaches a handler (else it throws a
 * NullPointerException), and set_individual_Layout needs prefs and every view field assigned.
 */
public class ErnisRemoteActivity extends Activity {
	
	/** Debug */
	public static final String TAG = ErnisRemoteActivity.class.toString();

	/** Application binding to the background server */
	protected static Background_Service backend;
	
	/** The current iTunes music library in server */
	protected static Library library;
	
	/** The current state of playback */
	protected static Status status;
	
	/** The current session with iTunes server */
	protected static Session session;
	
	/** The layout of cover image and the seekboxes and control area */
	protected static RelativeLayout coverBackground;
	
	/**
	 * Default shared preferences, assigned in onCreate. The static helpers set_individual_Layout,
	 * load_playlistList, getVoteCounter, incVoteCounter and updateWidgetData all read it, so they
	 * need the first onCreate to have run before they are called.
	 */
	protected static SharedPreferences prefs;
	
	/** Has the seekbar position been changed by user? */
	protected static boolean dragging = false;
	/**
	 * Set while the user holds the song-position bar. statusUpdate case 2 then leaves the bar and
	 * both time labels alone. The release thread clears it about 200 ms after it sends the chosen
	 * position.
	 */
	protected static boolean dragging_songtime = false;
	/**
	 * Set by the volume keys, the volume bar and the speaker bars, each time together with
	 * lastSystemTimeForVolume. While it is set, statusUpdate case 9 ignores the server volume.
	 * Case 9 clears it only after 1500 ms have passed since that time stamp, so a burst of presses
	 * keeps the local value in charge.
	 */
	protected static boolean dragging_volume_buttons = false;
	
	/**
	 * Most recently created instance, assigned in onCreate. The static handlers,
	 * exit_with_connection_lost, updateWidgetData and getInstance use it as their Context and
	 * activity.
	 */
	private static ErnisRemoteActivity thisActivity;
	
	public static final boolean try_version = true;
	
	/** stuff for the options menu */
	protected static RelativeLayout relative_layout_menu;
	/**
	 * Rows of the custom options overlay. Each row's click listener, set in onCreate, also hides
	 * relative_layout_menu after it acts.
	 */
	protected static RelativeLayout relative_layout_menu_visualizer;
	protected static RelativeLayout relative_layout_menu_music_list;
	protected static RelativeLayout relative_layout_menu_library_database;
	protected static RelativeLayout relative_layout_menu_settings;
	protected static RelativeLayout relative_layout_menu_un_dj;
	
	
	/**
	 * Image that toggles relative_layout_menu. onPrepareOptionsMenu toggles the same overlay when
	 * the platform asks to prepare the options menu.
	 */
	protected static ImageView options_menu;
	protected static ImageView image_menu_un_dj;
	protected static ImageView image_menu_visualizer;
	/**
	 * Set to "DJ" or "Up Next" from iTunes11 each time the overlay opens. The matching row then
	 * starts DJActivity or UpNextActivity.
	 */
	protected static TextView text_menu_un_dj;
	protected static TextView text_menu_visualizer;
	
	/** 
	 * do we ask user before exit?
	 */
	private static boolean ask_before_exit = true;
	
	/**
	 * Read from pref_automatic_reconnection. When it is false, a connection-lost message (case 8)
	 * shows no dialog at all.
	 */
	private static boolean automatic_reconnection = true;
	
	/**
	 * Albums sorted by album name. Filled by load_albumList or load_albumListForHandler, and
	 * searched by its mper key in statusUpdate case 4 and in isAlbumACompilation to find an album
	 * artist.
	 */
	protected static List<Response> albumList_album = new LinkedList<Response>();
	/**
	 * Artist-sorted albums with the albums that have no artist merged in by title. Built by
	 * sort_albumList from albumList_artistCEnd, and returned by get_albumList for a null or
	 * unrecognised key.
	 */
	protected static List<Response> albumList_artistCBetween = new LinkedList<Response>();
	/**
	 * Albums in the order the library returns for SORT_BY_ARTIST. It is the input that
	 * sort_albumList splits into artist and artist-less runs.
	 */
	protected static List<Response> albumList_artistCEnd = new LinkedList<Response>();
	/**
	 * The load methods replace each list with a new list instead of changing it in place, so a
	 * caller that already holds a list keeps the older contents.
	 */
	protected static List<Response> artistList = new LinkedList<Response>();
	protected static List<Response> genreList = new LinkedList<Response>();
	protected static List<Response> playlistList = new LinkedList<Response>();
	
	/**
	 * Set true in onDestroy and false in onStart. Most statusUpdate cases and the AsyncTask
	 * callbacks check it, so late messages stop touching the views of a screen that is closing.
	 */
	protected static final AtomicBoolean leaving_activty = new AtomicBoolean(false);
	
	/** 
	 * flags to indicate if album/artist/genre/playlist list is already loaded
	 */
	protected static final AtomicBoolean album_list_loaded = new AtomicBoolean(false);
	/**
	 * Each flag is false while its list is read and true afterwards. onCreate resets all four, so
	 * the next onServiceConnected reads the lists again.
	 */
	protected static final AtomicBoolean artist_list_loaded = new AtomicBoolean(false);
	protected static final AtomicBoolean genre_list_loaded = new AtomicBoolean(false);
	protected static final AtomicBoolean playlist_list_loaded = new AtomicBoolean(false);

	/** Custom result code for activity */
	protected static int customResultCode = 0;
	
	/** size of the seekbars, small by default */
	protected static String seek_bars = "SMALL";
	
	/** are swipe gestures enabled? */
	protected static boolean swiping_active = true;

	/** cached list of speakers */
	protected static List<Speaker> SPEAKERS = new ArrayList<Speaker>();
	
	/** flag if activity is running */
	private static boolean activityIsRunning = false;
	
	/**
	 * Set by message 7 after the idle cover is drawn. The next cover message (5) only clears it
	 * and returns, so the idle cover survives exactly one cover update.
	 */
	protected static final AtomicBoolean album_playlist_etc_end = new AtomicBoolean(false);
	
	/**
	 * Created when the class loads, so it is bound to that thread's looper. Genius worker threads
	 * post -1 here so the error toast is built on the handler's thread instead of the worker. It
	 * needs thisActivity to be set.
	 */
	public static Handler showGeniusNegativeAnswer = new Handler() {
		public void handleMessage(Message msg) {
			Toast toast = Toast.makeText(thisActivity,
					thisActivity.getString(R.string.error_genius),
					Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		};
	};
	/**
	 * Posted by exit_with_connection_lost just before the activity finishes. It takes its text and
	 * Context from thisActivity.
	 */
	public static Handler showConnectionLost = new Handler() {
		public void handleMessage(Message msg) {
			Toast toast = Toast.makeText(thisActivity,
					thisActivity.getString(R.string.connection_lost),
					Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		};
	};
	
	/** the view that shows the remote volume */
	protected static View volume;
	
	/**
	 * Bar inside the volume toast layout, inflated in onCreate. showVolumeToastHandler sets it to
	 * current_volume before it shows the toast.
	 */
	protected static ProgressBar volumeBar;
	/**
	 * Last dialog built by onCreateDialog. statusUpdate case 2 cancels it once the status reports
	 * a connection while dialog_cl_is_open is set.
	 */
	protected Dialog dialog;
	
	/** a toaster for showing updated volume */
	protected static Toast volumeToast;
	
	

	/** ControlInclude */
	protected static ImageView controlPause,
							   controlPrev,
							   controlNext,
                               coverShadow,
							   genius_button,
							   music_library_button,
							   dj_menu_button,
							   watch_list_Image,
							   audio_shuffle,
							   audio_repeat,
							   airplay_speaker,
							   album_detail_Image;
	
	/**
	 * Both sub-rows of the seek and control box are hidden in DJ guest mode, together with the
	 * volume bar.
	 */
	protected RelativeLayout seek_box_and_control_sub1_layout,
	 								seek_box_and_control_sub2_layout;
	protected static TextView trackName, trackArtist, trackAlbum;
	/**
	 * Elapsed time on the left. The right label shows either the remaining time with a leading "-"
	 * or the total time, as chosen by showRemainingSongTime.
	 */
	protected TextView seekPosition, seekRemain;
	/**
	 * The indicator shows the stored rating. The setting bar is revealed by a tap or the context
	 * menu, and it sends the new rating to the server.
	 */
	protected RatingBar ratingBarIndicator,ratingBarSetting;
	protected static SeekBar seekBarSongPosition;
	protected static SeekBar seekBarVolume;
    /**
     * Its bottom padding is spaceToBottom pixels. onCreate and set_individual_Layout both apply
     * it.
     */
    protected static RelativeLayout seekBoxAndControl ;
	
	/** convenient references to the current song*/
	protected static ImageView coverImage;
	
	/**
	 * Created in onCreateDialog for the speakers dialog. VolumeSeekBarListener reads its visible
	 * range to update rows in place, so it stays null until that dialog has been built once.
	 */
	protected static ListView speakerLV;
	/**
	 * Created at the end of onCreate. showVolumeToastHandler, the volume bar release and
	 * handlerForGetSpeakers message 3 all call notifyDataSetChanged on it.
	 */
	protected static SpeakersAdapter speakersAdapter;
	
	/**
	 * Visible only in DJ guest mode. A tap opens the browser with dj_request_state set, unless the
	 * overlay is open, in which case the tap only closes the overlay.
	 */
	protected Button requestSong_button;
	/**
	 * Album and track ids recorded when a cover is drawn in statusUpdate case 5.
	 */
	protected  String showingAlbumId = null;
	protected long showingTrackId = 0;
	protected boolean agreed=false;
	protected boolean fullScreen = false;
	/**
	 * Set whenever a position is sent while the song bar is dragged, or when the volume bar is
	 * released. The next progress message (2) is skipped and clears it, so the bar does not jump
	 * back to a position reported before the change reached the server.
	 */
	protected boolean ignoreNextTick = false;
	/**
	 * Copied from Global_Variables in onCreate. The first track message clears it here and in
	 * Global_Variables and may start FirstCallAsyncTask, so the album browser opens at most once
	 * per app start.
	 */
	protected boolean first_time_started = true;
	protected boolean second_time_started = false;
	
		
	/**
	 * Ids passed to showDialog and switched on in onCreateDialog. The values must stay distinct,
	 * because the platform caches one dialog per id.
	 */
	private static final int DIALOG_REALLY_EXIT_ID = 0;

	private static final int DIALOG_SPEAKERS = 1;

	private static final int DIALOG_STOP_DJ_ID = 2;

	private static final int DIALOG_GENIUS_INFORMATION = 3;
	
	private static final int DIALOG_CONNECTION_LOST = 5;

	private static final int DIALOG_UP_NEXT_IS_ACTIVE = 4;
	
	/**
	 * Which image the watch-list button shows: DJ, Genius, plain playlist or Up Next. statusUpdate
	 * case 4 sets it, and both that case and set_individual_Layout read it.
	 */
	private static final int WATCHLIST_STATE_DJ = 0;
	
	private static final int WATCHLIST_STATE_GENIUS= 1;

	private static final int WATCHLIST_STATE_PLAYLIST = 2;
		
	private static final int WATCHLIST_STATE_UPNEXT= 3;
	
	/**
	 * Whether the Genius button shows its active image. Only a Genius playlist on a server without
	 * iTunes11 sets the active state.
	 */
	private static final int GENIUS_STATE_INACTIVE= 0;
	
	private static final int GENIUS_STATE_ACTIVE= 1;
	
	/**
	 * Copied from Global_Variables in onCreate. In guest mode the seek rows, the volume bar and
	 * the Genius button are hidden, and the send methods, swipes and volume keys send nothing.
	 */
	private static boolean dj_guest_mode = false;
	
	/**
	 * Album artist of the album whose mper equals the current album id. It is looked up in
	 * albumList_album on each track message and passed to AlbumWahlActivity. If no album matches,
	 * it keeps its previous value.
	 */
	private String AlbumArtistName = "";
	
	/**
	 * Album id whose songs are held in songListFromAlbum. Setting it to "" forces RatingAsyncTask
	 * to read the list again, which onStart and a rating change both do.
	 */
	private String lastAlbumID= "";

	/**
	 * Songs of the current album, kept between RatingAsyncTask runs so that tracks on the same
	 * album reuse one server read.
	 */
	private List<Response> songListFromAlbum = new LinkedList<Response>();
	
	protected final AtomicBoolean starting_dj_activity = new AtomicBoolean(false);
	
    protected long cachedTime = -1;
    protected long cachedVolume = -1;

	/**
	 * Receives every touch on the cover image. Its GestureListener sets swiping, so the release
	 * that ends a fling does not also open the context menu.
	 */
	private final GestureDetector gestureDetector = new GestureDetector(new GestureListener());

	/**
	 * A fling counts as a swipe only when it moves more than 90 pixels horizontally and its
	 * horizontal speed exceeds 140 pixels per second, the unit GestureDetector reports.
	 */
	private static final int SWIPE_MIN_DISTANCE = 90;
	private static final int SWIPE_THRESHOLD_VELOCITY = 140;

	/**
	 * Set by GestureListener on a detected swipe and cleared by the cover's touch listener on the
	 * release that follows.
	 */
	private boolean swiping = false;

	/**
	 * Last position, in milliseconds, written to the time labels. While playback is paused the
	 * labels are redrawn only when the position differs from this value.
	 */
	private int last_Progress = 0;

	/**
	 * Volume change per key press. It is read from the volume_key_incdec_value preference, which
	 * must have one or two characters, and falls back to 5.
	 */
	protected static int volume_key_incdec_value = 5;

	/**
	 * Set true in onCreate. Together with automatic_reconnection it decides whether message 8
	 * opens the connection-lost dialog.
	 */
	protected boolean show_connection_lost = true;

	/**
	 * True between onPause and onResume. FirstCallAsyncTask does not open the album browser while
	 * it is true.
	 */
	protected boolean activity_in_background = false;

	public static final long CACHE_TIME = 10 * 1000;

	/**
	 * Bitmap kept for widgets. It is replaced on every real, fallback, radio or idle cover.
	 * onCreate starts it from a bundled empty-cover image.
	 */
	protected static Bitmap coverBitmapForWidget = null;

	/**
	 * ScreenReceiver registered in onCreate for the screen-on and screen-off broadcasts, and
	 * unregistered in onDestroy.
	 */
	private static BroadcastReceiver mReceiver;
	private static RemoteWidget remoteWidgetListener;

	/**
	 * Process-wide singleton, obtained in onCreate. Cross-screen state lives there: server flags,
	 * DJ and Up Next state, last volume, last genre and artist, and list scroll positions.
	 */
	private static Global_Variables global_variables;
    protected static boolean volume_seek_bar_visibility = true;
	/**
	 * Server flags copied from Global_Variables. iTunes11 switches the DJ features to Up Next and
	 * Genius to startGenius11. iTunes12 makes album-artist lookups read asar instead of asaa.
	 */
	private static boolean iTunes11 = false;
	private static boolean iTunes12 = false;
	/**
	 * Up Next state read from the status in cases 3 and 4 and copied to Global_Variables. It picks
	 * the DJ button image and the watch-list target.
	 */
	private static boolean up_next_active_status = false;
	/**
	 * True while the current track's database id equals the session's radio database id. It hides
	 * the time labels, disables seeking, hides shuffle and repeat, and swaps the watch-list and
	 * album button behaviour.
	 */
	private static boolean radio_is_active = false;
	/**
	 * Set in onServiceConnected from whether the session has a nonzero radio database id.
	 */
	public static boolean radio_is_available = false;

	/**
	 * Cleared whenever previous or next is sent. While it is true in radio mode, the artist line
	 * shows the last radio genre in brackets and the album button opens the radio genre screen.
	 */
	public static boolean radio_genre_is_known = false;
	public static boolean genius_active_for_itunes11 = false;
	public static boolean delete_upnext_list_on_genius = false;

    public static boolean agreed_genius_on_itunes_11 = false;
    
    /**
     * When true, onServiceConnected reads all four lists. When false, it reads only the album-name
     * list and leaves the loaded flags unset. A change of this setting makes onActivityResult
     * finish the screen.
     */
    public static boolean load_lists_on_start_in_background = false;
	/**
	 * When true, a cover message hands the work to UpdateCoverAsyncTask, which draws a blurred
	 * copy behind the cover.
	 */
	public static boolean blur_song_cover = false;
	/**
	 * Chooses whether the blurred background fills the whole controls view or only the cover area.
	 * onCreate binds coverBackground to one of the two accordingly.
	 */
	public static boolean use_complete_screen_for_blur_cover= true;
    
    /**
     * Time of the latest volume-key, volume-bar or speaker-bar action. statusUpdate case 9
     * measures its 1500 ms unlock delay from here.
     */
    protected static long lastSystemTimeForVolume = System.currentTimeMillis();
	
	public static boolean show_notification_icon = true;
	public static boolean show_lockscreen_control = true;
    
    /**
     * Time of the previous user move on the volume bar. A move sends the volume only when at least
     * 100 ms have passed since that previous move.
     */
    protected static long volume_onStartTrackingTouchTime = 0;
    /**
     * Time of the previous user move on the song bar. It is set to 0 when a drag starts, so the
     * first move of every drag sends a position at once.
     */
    protected static long songtime_onStartTrackingTouchTime = 0;
	/**
	 * Chooses text size 14, 18 or 21 for the three track lines. It also chooses the image set for
	 * the watch-list and album buttons.
	 */
	protected static int title_font_size = Constants.SMALL;
	/**
	 * Selects the drawable set: MEDIUM uses the _m_ images, LARGE the _l_ images, and any other
	 * value, including the default SMALL, the _s_ images.
	 */
	protected static int control_button_size = Constants.SMALL;
	/**
	 * Written in statusUpdate case 4 and read there and in set_individual_Layout to choose the
	 * Genius image.
	 */
	protected static int genius_btn_state = GENIUS_STATE_INACTIVE;
	protected static int watchlist_btn_state = WATCHLIST_STATE_PLAYLIST;
	/**
	 * Display density from onCreate. Padding in dp is converted to pixels as dp × scale + 0.5,
	 * truncated.
	 */
	protected static float scale = 1;

	/**
	 * Album id and title of the current track, set in statusUpdate case 4. The album button and
	 * the context menu pass them to AlbumWahlActivity, and an empty id disables both.
	 */
	private static String CurrentAlbumID = "";
	private static String CurrentAlbumText = "";
	/**
	 * Copy of the status cover in the status's bitmap config, or a bundled fallback image.
	 * getTrackCoverERA and updateWidgetData hand it out, and UpdateCoverAsyncTask blurs it.
	 */
	private static Bitmap localCover = null;
	
	/**
	 * Receives -1 from incrementVolume after it has set current_volume. On the handler's thread it
	 * draws the value into the toast (skipped while a dialog has focus), the volume bar and the
	 * speaker rows. It then sends the volume from a new thread, which clears dragging afterwards.
	 */
	public static Handler showVolumeToastHandler = new Handler() {
			public void handleMessage(Message msg) {

				volumeBar.setProgress(current_volume);
				volume.invalidate();

				if (!dialog_is_open.get()) {
						volumeToast.show();
				}		
				seekBarVolume.setProgress(current_volume);
				speakersAdapter.notifyDataSetChanged();
				 new Thread() {
						public void run() {
							if (session != null){
								session.controlVolume(current_volume);
								 dragging = false;
							}
							 
						}
					}.start();
			};
		};
	
	private static int volume_request_counter = 5;
	
	/**
	 * Master volume from 0 to 100, shared by the volume bar, the volume keys, the speaker rows and
	 * every volume send. incrementVolume clamps it to that range.
	 */
	private static int current_volume = 100;

	/**
	 * Per-speaker relative volume as a percentage of the master, and absolute volume as master ×
	 * relative / 100, both indexed by position in SPEAKERS with 20 slots. Example: master 80 and
	 * relative 50 give absolute 40. getView and VolumeSeekBarListener keep both arrays filled.
	 */
	private static int[] rel_airplayvolumes = new int[20];
	private static int[] abs_airplayvolumes = new int[20];


	protected static int temp_volume = 0;
	
	/**
	 * Time of the last volume-key step. incrementVolume compares against it to decide whether to
	 * trust current_volume or reread the server.
	 */
	protected static final AtomicLong  lastVolumeStepTime = new AtomicLong(0);
	
	/**
	 * Set when a volume key reaches a dialog's key listener. showVolumeToastHandler then skips the
	 * toast. Key presses handled by the activity itself clear it.
	 */
	protected static final AtomicBoolean dialog_is_open = new AtomicBoolean(false);
	/**
	 * True from the time the connection-lost dialog is built until either of its buttons is
	 * pressed.
	 */
	protected static final AtomicBoolean dialog_cl_is_open = new AtomicBoolean(false);
    /**
     * When true, FirstCallAsyncTask opens the album browser on the first track message if nothing
     * is playing.
     */
    protected static boolean show_album_list_on_start = true;

    /**
     * Bottom padding, in pixels, below the seek and control box. It is parsed from space_to_bottom
     * and kept between 0 and 100.
     */
    protected static int spaceToBottom = 2;
	/**
	 * Chooses whether the right-hand time label shows "-remaining" or the total length.
	 */
	protected static boolean showRemainingSongTime = true;

	/**
	 * binding to the background service: takes over its session, creates the status
	 * and library and loads the lists and speakers in background threads
	 */
	public ServiceConnection connection = new ServiceConnection() {
		// Runs on the main thread. If the service returns no session, only the backend, prefs, DJ
		// guest mode and lock-screen controls are set up, and nothing else happens until a later
		// bind.
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			try {
				backend = ((Background_Service.BackendBinder) binder).getService();
				SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(ErnisRemoteActivity.this);
				backend.setPrefs(defaultSharedPreferences);
				Log.w(TAG, "onServiceConnected bla bla bla");
				session = backend.getSession(false);
				backend.set_DJ_guest_mode(dj_guest_mode);
				backend.set_LockScreenControls();
				if (session != null) {
					// The radio is available only when the session reports a nonzero radio
					// database id.
					if (session.radioDatabaseId != 0L) {
						radio_is_available = true;
					} else {
						radio_is_available = false;
					}
					// The status is created once per onCreate, which clears it, and onDestroy
					// destroys it. A rebind after a later onStart therefore reuses the existing
					// status. Message 4 makes the handler draw the current track at once.
					if (status == null) {
						status = session.singletonStatus(statusUpdate);
						status.updateHandler(statusUpdate);
						statusUpdate.sendEmptyMessage(4);
					}
					// A new Library wraps the session on every bind. The list loaders below read
					// through it.
					library = new Library(session);
					// Lists are read on a worker thread only while at least one loaded flag is
					// still false. The final fetchUpdate asks the status for fresh data once the
					// reads are done.
					if (!album_list_loaded.get() || !artist_list_loaded.get()
							|| !genre_list_loaded.get()
							|| !playlist_list_loaded.get()) {
						new Thread() {
							public void run() {
								if (library != null) {
									if (load_lists_on_start_in_background) {
										load_albumList();
										load_artistList();
										load_genreList();
										load_playlistList();
									} else {
										load_albumListForHandler();
									}
									if (status != null) {
										status.fetchUpdate();
									}
								}
							}
						}.start();
					}
					// Speakers are read off the main thread. Message 1 shows the speaker button
					// when more than one speaker exists, and message 2 hides it. In guest mode the
					// button is left as it is.
					if (!dj_guest_mode) {
						new Thread() {
							public void run() {
								if (status != null) {
									SPEAKERS = status.getSpeakers();
									if (SPEAKERS.size() > 1) {
										handlerForGetSpeakers.removeMessages(1);
										handlerForGetSpeakers.sendEmptyMessage(1);
									} else {
										handlerForGetSpeakers.removeMessages(2);
										handlerForGetSpeakers.sendEmptyMessage(2);
									}
								}
							}
						}.start();
					}
				}
			} catch (Exception e) {
				// Any failure during binding is only logged, so the screen stays up without a
				// connection.
				Log.e(TAG, "onServiceConnected:" + e.getMessage());
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.w(TAG, "onServiceDisconnected");
			// Only the backend reference is cleared. The session, status and library stay as they
			// were until onDestroy.
			backend = null;
		}
	};

	// Refreshes the player screen (volume, progress, play state, track, cover) from status messages
	protected Handler statusUpdate = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			Log.w(TAG, "ErnisRemoteActivity: statusUpdate");

			// Codes other than 2, 3, 4, 5, 7, 8 and 9 change nothing. Cases 3, 4 and 5 run even
			// while leaving_activty is set.
			switch (msg.what) {
			case 9: // volume
			{
				if(!leaving_activty.get()) {
					Log.w(TAG, "ErnisRemoteActivity: statusUpdate: UPDATE_VOLUME");
					// Non-connected commands mean we won't have gotten any data
					if (status == null) {
						return;
					}

					// 1500ms delay for unlocking volume buttons
					if(dragging_volume_buttons && (System.currentTimeMillis() - lastSystemTimeForVolume >= 1500)) {
						dragging_volume_buttons = false;
					}

					// The server volume is taken only when neither the bar nor a recent button
					// press owns it, so a reply cannot overwrite a value the user is still
					// setting.
					if ((!dragging) && (!dragging_volume_buttons)) {
						current_volume = (int) status.getVolumeValue();
						seekBarVolume.setProgress(current_volume);
					}				
				}
				break;
			}

			case 2: // progress
			{
				if(!leaving_activty.get()) {
					Log.w(TAG, "ErnisRemoteActivity: statusUpdate: UPDATE_PROGRESS");
					// Non-connected commands mean we won't have gotten any data
					if (status == null) {
						return;
					}

					// Wait until we are connected... and then hide the busy dialogue
					if ((dialog != null) && dialog_cl_is_open.get() && status.getConnectedStatus()) {
						dialog.cancel();
					}

					if (ignoreNextTick) {
						ignoreNextTick = false;
						return;
					}

					if (!dragging_songtime) {
						// The status reports seconds. The labels take milliseconds and the bar
						// takes seconds. Example: 75 s gives 75000 ms and the label text for 1:15.
						int progress = status.getProgress() * 1000;

						// Any play status except paused redraws the time labels on every tick. While
						// paused they are redrawn only when the position differs from the last drawn
						// value.
						if(status.getPlayStatus() != Constants.STATE_PAUSED) {
							seekPosition.setText(Response.convertTime(progress));

							if (showRemainingSongTime) {
								// Remaining time is shown with a leading minus. Example: 240 s
								// left gives "-" followed by the text for 240000 ms.
								seekRemain.setText("-"+Response.convertTime(status.getRemaining() * 1000));
							} else {
								seekRemain.setText(Response.convertTime(status.getProgressTotal() * 1000));
							}
							last_Progress = progress;
						} else {
							if(progress!=last_Progress) {
								seekPosition.setText(Response.convertTime(progress));

								if (showRemainingSongTime) {
									seekRemain.setText("-"+Response.convertTime(status.getRemaining() * 1000));
								} else {
									seekRemain.setText(Response.convertTime(status.getProgressTotal() * 1000));
								}
								last_Progress = progress;
							}
						}
						seekBarSongPosition.setProgress(status.getProgress());
					}
				}
				break;
			}

			case 3: // play state
			{
				Log.w(TAG, "ErnisRemoteActivity: statusUpdate: UPDATE_STATE");
				// Non-connected commands mean we won't have gotten any data
				if (status == null) {
					return;
				}

				// Widget broadcasts are sent only when the preferences record that a widget
				// exists.
				if(prefs.getBoolean("remote_widget_exist", false)) {
					Intent intent = new Intent("de.ZendeDor.Remote.Trial.PLAYSTATUS");
					// Playing is sent as "Play"; every other value is sent as "Pause".
					intent.putExtra("Status", (status.getPlayStatus() == Constants.STATE_PLAYING)? "Play":"Pause");
					ErnisRemoteActivity.this.sendBroadcast(intent);		
				}

				updatePlayPauseButton();

				// While the DJ function is active or the radio plays, shuffle and repeat are
				// hidden and their images are left unchanged.
				if(global_variables.get_dj_function_active_state() || radio_is_active) {
					audio_shuffle.setVisibility(View.INVISIBLE);
					audio_repeat.setVisibility(View.INVISIBLE);
				}
				else {


					// Shuffle values other than 0 and 1, and repeat values other than 0, 1 and 2,
					// leave the images as they were but still make both buttons visible.
					switch (status.getShuffle()) {
					case 1:
						// control_button_size MEDIUM picks the m drawables, LARGE the l drawables, and
						// anything else the s drawables.
						if(control_button_size == Constants.MEDIUM) audio_shuffle.setImageResource(R.drawable.audio_m_shuffle_on);
						else if(control_button_size == Constants.LARGE) audio_shuffle.setImageResource(R.drawable.audio_l_shuffle_on);
						else audio_shuffle.setImageResource(R.drawable.audio_s_shuffle_on);
						break;
					// No Shuffle
					case 0:
						if(control_button_size == Constants.MEDIUM) audio_shuffle.setImageResource(R.drawable.audio_m_shuffle_off);
						else if(control_button_size == Constants.LARGE) audio_shuffle.setImageResource(R.drawable.audio_l_shuffle_off);
						else audio_shuffle.setImageResource(R.drawable.audio_s_shuffle_off);

						break;
					}

					switch (status.getRepeat()) {
					// Repeat One
					case 1:
						if(control_button_size == Constants.MEDIUM) audio_repeat.setImageResource(R.drawable.audio_m_repeat_single);
						else if(control_button_size == Constants.LARGE) audio_repeat.setImageResource(R.drawable.audio_l_repeat_single);
						else audio_repeat.setImageResource(R.drawable.audio_s_repeat_single);
						break;
						// Repeat All
					case 2:
						if(control_button_size == Constants.MEDIUM) audio_repeat.setImageResource(R.drawable.audio_m_repeat_all);
						else if(control_button_size == Constants.LARGE) audio_repeat.setImageResource(R.drawable.audio_l_repeat_all);
						else audio_repeat.setImageResource(R.drawable.audio_s_repeat_all);
						break;
					// No Repeat
					case 0:
						if(control_button_size == Constants.MEDIUM) audio_repeat.setImageResource(R.drawable.audio_m_repeat_off);
						else if(control_button_size == Constants.LARGE) audio_repeat.setImageResource(R.drawable.audio_l_repeat_off);
						else audio_repeat.setImageResource(R.drawable.audio_s_repeat_off);
						break;
					}
					audio_shuffle.setVisibility(View.VISIBLE);
					audio_repeat.setVisibility(View.VISIBLE);
				}



				// Outside guest mode, the Genius button needs a selectable Genius. With iTunes11
				// it also needs genius_active_for_itunes11. In guest mode it is removed from the
				// layout with GONE.
				if(!dj_guest_mode) {
					if(status.isGeniusSelectable()) {
						if(iTunes11 && !genius_active_for_itunes11) {
							genius_button.setVisibility(View.INVISIBLE);
						}
						else {
							genius_button.setVisibility(View.VISIBLE);
						}
					}
					else {
						genius_button.setVisibility(View.INVISIBLE);
					}
				}
				else {
					genius_button.setVisibility(View.GONE);
				}


				// Under iTunes11 the Up Next state also sets the DJ button's image. When Up Next
				// is active, it also makes the watch-list button visible in the Up Next state.
				if(iTunes11) {

					up_next_active_status = status.getupNextActiveStatus();
					global_variables.set_up_next_active_status(up_next_active_status);

					if(up_next_active_status) {
						watch_list_Image.setVisibility(View.VISIBLE);
						watchlist_btn_state = WATCHLIST_STATE_UPNEXT;

						if(control_button_size == Constants.MEDIUM) {
							dj_menu_button.setImageResource(R.drawable.audio_m_upnext_active_btn);
						}
						else if(control_button_size == Constants.LARGE) {
							dj_menu_button.setImageResource(R.drawable.audio_l_upnext_active_btn);
						}
						else {
							dj_menu_button.setImageResource(R.drawable.audio_s_upnext_active_btn);
						}

						// The watch-list image follows title_font_size, not control_button_size,
						// like every other watch-list image in this class.
						if(title_font_size == Constants.MEDIUM) {
							if(!radio_is_active)
								watch_list_Image.setImageResource(R.drawable.audio_m_pl_un_btn);
						}
						else if(title_font_size == Constants.LARGE) {
							if(!radio_is_active)
								watch_list_Image.setImageResource(R.drawable.audio_l_pl_un_btn);
						}
						else {
							if(!radio_is_active)
								watch_list_Image.setImageResource(R.drawable.audio_s_pl_un_btn);
						}
					}

					else {

						if(control_button_size == Constants.MEDIUM) {
							dj_menu_button.setImageResource(R.drawable.audio_m_upnext_btn);
						}
						else if(control_button_size == Constants.LARGE) {
							dj_menu_button.setImageResource(R.drawable.audio_l_upnext_btn);
						}
						else {
							dj_menu_button.setImageResource(R.drawable.audio_s_upnext_btn);
						}
					}
				}


				// The notification and lock-screen controls are refreshed with the new play state
				// when enabled.
				if(show_notification_icon) {
					backend.showNotification(false,false,0);		
				}

				if(show_lockscreen_control) {
					backend.UpdateLockScreen(false, false, 0);						
				}

				break;
			}
			case 4: // track
			{
				Log.w(TAG, "ErnisRemoteActivity: statusUpdate: UPDATE_TRACK");
				// Name, artist, album, album id and genre must all be non-null. Otherwise the
				// whole track update is skipped, including radio detection and the button states
				// below.
				if (session == null) {
					return;
				}

				if (status == null) {
					return;
				}

				if (status.getTrackName() == null) {
					return;
				}
				if (status.getTrackArtist() == null) {
					return;
				}
				if (status.getTrackAlbum() == null) {
					return;
				}

				if (status.getAlbumId() == null) {
					return;
				}

				if (status.getTrackGenre() == null) {
					return;
				}

				List<Long> playlistIds;

				//detect radio-mode 
				if(session.radioDatabaseId != 0) {
					if(status.getDatabaseId() == session.radioDatabaseId) {
						radio_is_active = true;
						seekPosition.setVisibility(View.INVISIBLE);
						seekRemain.setVisibility(View.INVISIBLE);
						seekBarSongPosition.setEnabled(false);
					}
					else {
						radio_is_active = false;
						seekPosition.setVisibility(View.VISIBLE);
						seekRemain.setVisibility(View.VISIBLE);
						seekBarSongPosition.setEnabled(true);
					}
				}

				// In radio mode with a known genre, the artist line shows that genre instead of
				// the track artist.
				trackName.setText(status.getTrackName());
				if(!radio_is_active) {
					trackArtist.setText(status.getTrackArtist());
				}
				else {
					if(radio_genre_is_known) {
						trackArtist.setText("[" + global_variables.get_last_radio_genre() + "]");
					}
					else {
						trackArtist.setText(status.getTrackArtist());
					}
				}

				trackAlbum.setText(status.getTrackAlbum());
				// Kept for the album button and the context menu, which need the id and title
				// after the labels may have changed.
				CurrentAlbumText = status.getTrackAlbum();
				CurrentAlbumID = status.getAlbumId();


				if(prefs.getBoolean("remote_widget_exist", false)) {
					Intent intent = new Intent("de.ZendeDor.Remote.Trial.TITLE_ARTIST_ALBUM");
					intent.putExtra("Title", trackName.getText());
					intent.putExtra("Artist", trackArtist.getText());
					intent.putExtra("Album", trackAlbum.getText());
					ErnisRemoteActivity.this.sendBroadcast(intent);		
				}

				// Update Up Next View if it is open
				if(prefs.getBoolean("up_next_is_active", false)) {
					UpNextActivity.updateTrack();
				}

				playlistIds = session.getPlaylistIDs();
				long currentPlayListId = status.getPlaylistId();

				// True when currentPlayListId is one of the session's playlist ids. Under iTunes11
				// a match at index 0 counts as not found.
				boolean current_iTunes_Playlist_found = false;

				// Check whether the current playlist is one of the known playlists
				for (int i = 0; i < playlistIds.size(); i++) {
					Long trackId = playlistIds.get(i);
					if (trackId == currentPlayListId) {
						current_iTunes_Playlist_found = true;
						// No DJ-Button if we are in "Up Next"
						if(iTunes11 && i == 0) {
							current_iTunes_Playlist_found = false;
						}
						break;
					}
				}

				// Only the first track message per app start gets here, because both this flag and
				// the Global_Variables copy are cleared.
				if(first_time_started) {
					first_time_started = false;
					second_time_started = true;
					global_variables.set_first_time_started(false);

					if(show_album_list_on_start) {
						new FirstCallAsyncTask().execute();
					}
				}

				// Takes the album artist from the first album whose mper equals the album id. Null
				// keys count as empty. A failing entry is printed and skipped.
				for (int i =0;i<albumList_album.size();i++)
				{
					try {
						Response albumResponse = albumList_album.get(i);

						String mper = albumResponse.getNumberString("mper");
						String albumId = status.getAlbumId();

						if(mper == null) mper = ""; 
						if(albumId == null) albumId = ""; 

						if(mper.contentEquals(albumId)) {
							if(iTunes12) {
								//iTunes 12
								ErnisRemoteActivity.this.AlbumArtistName = albumResponse.getString("asar");
							}
							else {
								//iTunes 11
								ErnisRemoteActivity.this.AlbumArtistName = albumResponse.getString("asaa");
							}							
							break; //found -> break for-loop
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// The indicator stays hidden until RatingAsyncTask has read the rating. In radio
				// mode it stays hidden.
				if(!radio_is_active) {
					ratingBarIndicator.setVisibility(View.INVISIBLE);
					new RatingAsyncTask().execute();
				}
				else {
					ratingBarIndicator.setVisibility(View.INVISIBLE);
				}



				/*** Start setting icon for DJ Button ***/

				if(dj_guest_mode) {
					watchlist_btn_state = WATCHLIST_STATE_DJ;
					genius_btn_state = GENIUS_STATE_INACTIVE;
					global_variables.set_dj_function_active_state(true);
				}
				else {
					if(radio_is_active) {
						watch_list_Image.setVisibility(View.VISIBLE);
					}
					else {
						if(current_iTunes_Playlist_found) {
							watch_list_Image.setVisibility(View.VISIBLE);
							// A playlist that was found is checked in order as the DJ playlist,
							// then the Genius playlist, then a plain playlist. Only a Genius
							// playlist without iTunes11 lights the Genius button.
							if(session.getDJPlaylistID() == currentPlayListId) {
								//dj-playlist
								watchlist_btn_state = WATCHLIST_STATE_DJ;
								genius_btn_state = GENIUS_STATE_INACTIVE;
								global_variables.set_dj_function_active_state(true);
							}
							else if(session.getGeniusPlaylistID() == currentPlayListId) {
								if(iTunes11) {
									watchlist_btn_state = WATCHLIST_STATE_PLAYLIST;
									genius_btn_state = GENIUS_STATE_INACTIVE;
									global_variables.set_dj_function_active_state(false);
									// No specific show for iTunes11
								}
								else {
									//genius-playlist
									watchlist_btn_state = WATCHLIST_STATE_GENIUS;
									genius_btn_state = GENIUS_STATE_ACTIVE;
									global_variables.set_dj_function_active_state(false);
								}
							}
							else {
								//playlist
								watchlist_btn_state = WATCHLIST_STATE_PLAYLIST;
								genius_btn_state = GENIUS_STATE_INACTIVE;
								global_variables.set_dj_function_active_state(false);
							} 
						}
						else {
							// For a playlist that is not found, Up Next under iTunes11 gets the
							// Up Next state. Otherwise the watch list button is hidden and watchlist_btn_state
							// is left unchanged.
							if(iTunes11) {
								up_next_active_status = status.getupNextActiveStatus();
								global_variables.set_up_next_active_status(up_next_active_status);

								if(up_next_active_status) {
									watch_list_Image.setVisibility(View.VISIBLE);
									watchlist_btn_state = WATCHLIST_STATE_UPNEXT;
									genius_btn_state = GENIUS_STATE_INACTIVE;
									global_variables.set_dj_function_active_state(false);								
								}
								else {
									watch_list_Image.setVisibility(View.INVISIBLE);
									genius_btn_state = GENIUS_STATE_INACTIVE;
									global_variables.set_dj_function_active_state(false);
								}
							}
							else {
								watch_list_Image.setVisibility(View.INVISIBLE);
								genius_btn_state = GENIUS_STATE_INACTIVE;
								global_variables.set_dj_function_active_state(false);
							}
						}
					}
				}

				/*** Start setting icon for Genius Button ***/
				if(control_button_size == Constants.MEDIUM) {
					if(!radio_is_active) {
						if(genius_btn_state == GENIUS_STATE_ACTIVE) {
							genius_button.setImageResource(R.drawable.audio_m_genius_active);
						}
						else {
							genius_button.setImageResource(R.drawable.audio_m_genius_inactive);
						}
					}
				}
				else if(control_button_size == Constants.LARGE) {
					if(!radio_is_active) {
						if(genius_btn_state == GENIUS_STATE_ACTIVE) {
							genius_button.setImageResource(R.drawable.audio_l_genius_active);
						}
						else {
							genius_button.setImageResource(R.drawable.audio_l_genius_inactive);
						}	
					}
				}
				else {
					if(!radio_is_active) {
						if(genius_btn_state == GENIUS_STATE_ACTIVE) {
							genius_button.setImageResource(R.drawable.audio_s_genius_active);
						}
						else {
							genius_button.setImageResource(R.drawable.audio_s_genius_inactive);
						}
					}
				}
				/*** Start setting icon for WatchList Button***/

				if(title_font_size == Constants.MEDIUM) {
					if(!radio_is_active) {
						if(watchlist_btn_state == WATCHLIST_STATE_DJ) {
							watch_list_Image.setImageResource(R.drawable.audio_m_pl_dj_btn);
						}
						else if(watchlist_btn_state == WATCHLIST_STATE_GENIUS) {
							watch_list_Image.setImageResource(R.drawable.audio_m_pl_g_btn);
						}
						else if(watchlist_btn_state == WATCHLIST_STATE_UPNEXT) {
							watch_list_Image.setImageResource(R.drawable.audio_m_pl_un_btn);
						}
						else {
							watch_list_Image.setImageResource(R.drawable.audio_m_pl_pl_btn);
						}
					}
					else {
						watch_list_Image.setImageResource(R.drawable.audio_m_pl_r_btn);
					}
				}
				else if(title_font_size == Constants.LARGE) {
					if(!radio_is_active) {
						if(watchlist_btn_state == WATCHLIST_STATE_DJ) {
							watch_list_Image.setImageResource(R.drawable.audio_l_pl_dj_btn);
						}
						else if(watchlist_btn_state == WATCHLIST_STATE_GENIUS) {
							watch_list_Image.setImageResource(R.drawable.audio_l_pl_g_btn);
						}
						else if(watchlist_btn_state == WATCHLIST_STATE_UPNEXT) {
							watch_list_Image.setImageResource(R.drawable.audio_l_pl_un_btn);
						}						
						else {
							watch_list_Image.setImageResource(R.drawable.audio_l_pl_pl_btn);
						}
					}
					else {
						watch_list_Image.setImageResource(R.drawable.audio_l_pl_r_btn);
					}					
				}
				else {
					if(!radio_is_active) {
						if(watchlist_btn_state == WATCHLIST_STATE_DJ) {
							watch_list_Image.setImageResource(R.drawable.audio_s_pl_dj_btn);
						}
						else if(watchlist_btn_state == WATCHLIST_STATE_GENIUS) {
							watch_list_Image.setImageResource(R.drawable.audio_s_pl_g_btn);
						}
						else if(watchlist_btn_state == WATCHLIST_STATE_UPNEXT) {
							watch_list_Image.setImageResource(R.drawable.audio_s_pl_un_btn);
						}						
						else {
							watch_list_Image.setImageResource(R.drawable.audio_s_pl_pl_btn);
						}
					}
					else {
						watch_list_Image.setImageResource(R.drawable.audio_s_pl_r_btn);
					}	
				}


				// The album id "-1" and a missing album are told apart only by the button's
				// visibility. Both fall through to setting the seek range.
				if(!radio_is_active) {
					// Hide album detail button if we playing a track without an album
					String albumId = status.getAlbumId();
					if (albumId == null) {
						albumId = "";
					}

					// An album id of "-1" hides the button; the seek bar takes the track's length
					// either way.
					if (albumId.contentEquals("-1")) {
						album_detail_Image.setVisibility(View.INVISIBLE);
					} else {
						album_detail_Image.setVisibility(View.VISIBLE);
					}
					// setMax takes seconds, matching the setProgress in case 2.
					int totalSec = status.getProgressTotal();
					seekBarSongPosition.setMax(totalSec);
				}
				else {
					// In radio mode the album button opens the genre screen, so it is shown only
					// when a genre is known.
					if(radio_genre_is_known) {
						album_detail_Image.setVisibility(View.VISIBLE);
					}
					else {
						album_detail_Image.setVisibility(View.INVISIBLE);
					}
				}


				// Called again after the track is drawn, so that the play button and the selected
				// state of the title lines match the new track.
				updatePlayPauseButton();

				if(show_notification_icon) {
					backend.showNotification(false,false,0);		
				}

				if(show_lockscreen_control) {
					backend.UpdateLockScreen(false, false, 0);						
				}

				// Repeats the shuffle and repeat drawing from case 3, because DJ and radio state
				// may have changed with this track.
				if(global_variables.get_dj_function_active_state() || radio_is_active) {
					audio_shuffle.setVisibility(View.INVISIBLE);
					audio_repeat.setVisibility(View.INVISIBLE);
				}
				else {
					switch (status.getShuffle()) {
					case 1:
						if(control_button_size == Constants.MEDIUM) audio_shuffle.setImageResource(R.drawable.audio_m_shuffle_on);
						else if(control_button_size == Constants.LARGE) audio_shuffle.setImageResource(R.drawable.audio_l_shuffle_on);
						else audio_shuffle.setImageResource(R.drawable.audio_s_shuffle_on);
						break;
					// No Shuffle
					case 0:
						if(control_button_size == Constants.MEDIUM) audio_shuffle.setImageResource(R.drawable.audio_m_shuffle_off);
						else if(control_button_size == Constants.LARGE) audio_shuffle.setImageResource(R.drawable.audio_l_shuffle_off);
						else audio_shuffle.setImageResource(R.drawable.audio_s_shuffle_off);

						break;
					}

					switch (status.getRepeat()) {
					// Repeat One
					case 1:
						if(control_button_size == Constants.MEDIUM) audio_repeat.setImageResource(R.drawable.audio_m_repeat_single);
						else if(control_button_size == Constants.LARGE) audio_repeat.setImageResource(R.drawable.audio_l_repeat_single);
						else audio_repeat.setImageResource(R.drawable.audio_s_repeat_single);
						break;
						// Repeat All
					case 2:
						if(control_button_size == Constants.MEDIUM) audio_repeat.setImageResource(R.drawable.audio_m_repeat_all);
						else if(control_button_size == Constants.LARGE) audio_repeat.setImageResource(R.drawable.audio_l_repeat_all);
						else audio_repeat.setImageResource(R.drawable.audio_s_repeat_all);
						break;
					// No Repeat
					case 0:
						if(control_button_size == Constants.MEDIUM) audio_repeat.setImageResource(R.drawable.audio_m_repeat_off);
						else if(control_button_size == Constants.LARGE) audio_repeat.setImageResource(R.drawable.audio_l_repeat_off);
						else audio_repeat.setImageResource(R.drawable.audio_s_repeat_off);
						break;
					}
					audio_shuffle.setVisibility(View.VISIBLE);
					audio_repeat.setVisibility(View.VISIBLE);
				}

				break;
			}

			case 5: // cover
			{
				Log.w(TAG, "ErnisRemoteActivity: statusUpdate: UPDATE_COVER");
				// A cover message that arrives right after an end-of-list message is swallowed
				// once, so the idle cover set by message 7 stays on screen.
				if (status == null || album_playlist_etc_end.get()) {
					album_playlist_etc_end.set(false);
					return;
				}

				if (status.getTrackName() == null) {
					return;
				}
				if (status.getTrackArtist() == null) {
					return;
				}
				if (status.getTrackAlbum() == null) {
					return;
				}

				// Don't show cover if all metadata are empty
				if(status.getTrackName().length() == 0
						&& status.getTrackArtist().length() == 0
						&& status.getTrackAlbum().length() == 0) {
					return;
				}

				boolean show = msg.what == 5;
				// Also show if a new cover arrived for another album or track
				show = show || !((status.albumId == showingAlbumId
						&& status.trackId == showingTrackId) || status.coverEmpty);


				if (show) {
					try {
						showingAlbumId = status.albumId;
						showingTrackId = status.trackId;

						// The cover is copied in the config reported by the status. A null config
						// means no copy, and the fallback images below are used.
						Bitmap.Config current_cover_config = status.getCoverConfig();

						if(current_cover_config != null) {
							localCover = status.getCover().copy(current_cover_config, false);
						}
						else {
							localCover = null;
						}

						// No usable cover shows the radio image in radio mode or the empty image
						// otherwise. The widget gets a matching cover-free broadcast instead of a
						// bitmap.
						if (status.coverEmpty || localCover == null) {
							if(radio_is_active) {
								coverImage.setImageResource(R.drawable.radio_cover_500x500);
								coverBitmapForWidget = BitmapFactory.decodeResource(getResources(), R.drawable.radio_cover_150x150);
								coverBackground.setBackgroundResource(R.drawable.radio_cover_500x500_blur);
								coverShadow.setImageResource(R.drawable.cover_shadow);

								if(prefs.getBoolean("remote_widget_exist", false)) {
									Intent intent = new Intent("de.ZendeDor.Remote.Trial.COVER_RADIO");
									ErnisRemoteActivity.this.sendBroadcast(intent);		
								}
							}
							else {
								coverImage.setImageResource(R.drawable.empty_cover_500x500);
								coverBitmapForWidget = BitmapFactory.decodeResource(getResources(), R.drawable.empty_cover_150x150);
								coverBackground.setBackgroundResource(R.drawable.empty_cover_500x500_blur);
								coverShadow.setImageResource(R.drawable.cover_shadow);

								if(prefs.getBoolean("remote_widget_exist", false)) {
									Intent intent = new Intent("de.ZendeDor.Remote.Trial.COVER_NOCOVER");
									ErnisRemoteActivity.this.sendBroadcast(intent);		
								}
							} 							
						}
						else {

							// With blurring on, UpdateCoverAsyncTask draws the cover and
							// background and does the widget, Up Next, play button, notification
							// and lock-screen work in its onPostExecute, so this case ends here.
							if(blur_song_cover) {
								new UpdateCoverAsyncTask().execute();
								break;
							}
							else {
								if(localCover == null) {
									localCover = BitmapFactory.decodeResource(getResources(), R.drawable.empty_cover_500x500);
								}

								coverImage.setImageBitmap(localCover);
								coverBackground.setBackgroundResource(R.drawable.remote_cover_500x500_blur);
								coverShadow.setImageResource(R.drawable.cover_shadow);
								// The widget copy kept here is 150 × 150 pixels. The bitmap sent
								// in the broadcast is 300 × 300.
								coverBitmapForWidget = Bitmap.createScaledBitmap(localCover, 150, 150, true);

								if(prefs.getBoolean("remote_widget_exist", false)) {
									Intent intent = new Intent("de.ZendeDor.Remote.Trial.COVER");
									intent.putExtra("BitmapImage", Bitmap.createScaledBitmap(localCover, 300, 300, true));
									ErnisRemoteActivity.this.sendBroadcast(intent);		
								}

								// Update Up Next View if it is open
								if(prefs.getBoolean("up_next_is_active", false)) {
									UpNextActivity.updateCover();
								}

								updatePlayPauseButton();

								if(show_notification_icon) {
									backend.showNotification(true,false,0);		
								}

								if(show_lockscreen_control) {
									backend.UpdateLockScreen(true, false, 0);						
								}
								break;
							}

						}

						// Update Up Next View if it is open
						if(prefs.getBoolean("up_next_is_active", false)) {
							UpNextActivity.updateCover();
						}

						updatePlayPauseButton();

						if(show_notification_icon) {
							backend.showNotification(true,false,0);		
						}

						if(show_lockscreen_control) {
							backend.UpdateLockScreen(true, false, 0);						
						}

					}
					catch(OutOfMemoryError oom) {

						// Running out of memory while copying or scaling the cover only shows a
						// toast and logs. The previous cover stays.
						Toast toast = Toast.makeText(ErnisRemoteActivity.this, getString(R.string.error_out_off_memory), Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();

						Log.w(TAG,"Bitmap OOM2:" + oom.getMessage());					

					}									
				}
				break;
			}

			case 7: // album, playlist etc. ended
			{
				if(!leaving_activty.get()) {
					Log.w(TAG, "ErnisRemoteActivity: statusUpdate: UPDATE_ALBUM_PLAYLIST_ETC_END");
					// Non-connected commands mean we won't have gotten any data
					if (status == null) {
						return;
					}

					// At the end of an album or playlist the bundled idle cover and its blurred
					// background replace the last cover, and widgets get the idle broadcast.
					coverBackground.setBackgroundResource(R.drawable.remote_cover_500x500_blur);
					coverShadow.setImageResource(R.drawable.cover_shadow);
					coverImage.setImageResource(R.drawable.remote_cover_500x500);
					coverBitmapForWidget = BitmapFactory.decodeResource(getResources(), R.drawable.remote_cover_150x150);

					if(prefs.getBoolean("remote_widget_exist", false)) {
						Intent intent = new Intent("de.ZendeDor.Remote.Trial.COVER_IDLE");
						ErnisRemoteActivity.this.sendBroadcast(intent);		
					}

					updatePlayPauseButton();

					if(show_notification_icon) {
						backend.showNotification(true,false,0);		
					}

					if(show_lockscreen_control) {
						backend.UpdateLockScreen(true, false, 0);						
					}

					album_playlist_etc_end.set(true);
				}
				break;
			}

			case 8: // connection lost
			{
				if(!leaving_activty.get()) {
					if(show_connection_lost) {
						// The connection-lost dialog opens only when both show_connection_lost and
						// automatic_reconnection are set.
						if(automatic_reconnection) {
							showDialog(DIALOG_CONNECTION_LOST);
						}
					}
				}
				break;
			}
			}
		}


	};

//handlers
	public Handler handlerForGetSpeakers = new Handler() {
		// Messages come from speaker-reading threads: 1 shows the speaker button, 2 hides it and 3
		// opens the speakers dialog.
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				airplay_speaker.setVisibility(View.VISIBLE);
			} else if (msg.what == 2) {
				airplay_speaker.setVisibility(View.INVISIBLE);
			} else if (msg.what == 3) {
				showDialog(DIALOG_SPEAKERS);
				// Refreshes the speaker list after requesting the speakers dialog.
				speakersAdapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * Posted by the shuffle click thread after it reads the status again: 1 draws shuffle off, 2
	 * draws it on, in the current button size.
	 */
	public Handler handlerShuffle = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				if(control_button_size == Constants.MEDIUM) {
					audio_shuffle.setImageResource(R.drawable.audio_m_shuffle_off);
				}
				else if(control_button_size == Constants.LARGE) {
					audio_shuffle.setImageResource(R.drawable.audio_l_shuffle_off);
				}
				else {
					audio_shuffle.setImageResource(R.drawable.audio_s_shuffle_off);
				}
			} else if (msg.what == 2) {
				if(control_button_size == Constants.MEDIUM) {
					audio_shuffle.setImageResource(R.drawable.audio_m_shuffle_on);
				}
				else if(control_button_size == Constants.LARGE) {
					audio_shuffle.setImageResource(R.drawable.audio_l_shuffle_on);
				}
				else {
					audio_shuffle.setImageResource(R.drawable.audio_s_shuffle_on);
				}
			} 
		}
	} ;
	
	/**
	 * Posted by the repeat click thread: 1 draws repeat all, 2 off and 3 single. That thread maps
	 * status 0 to 2, 1 to 3 and 2 to 1.
	 */
	public Handler handlerRepeat = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				if(control_button_size == Constants.MEDIUM) {
					audio_repeat.setImageResource(R.drawable.audio_m_repeat_all);
				}
				else if(control_button_size == Constants.LARGE) {
					audio_repeat.setImageResource(R.drawable.audio_l_repeat_all);
				}
				else {
					audio_repeat.setImageResource(R.drawable.audio_s_repeat_all);
				}
			} else if (msg.what == 2) {
				if(control_button_size == Constants.MEDIUM) {
					audio_repeat.setImageResource(R.drawable.audio_m_repeat_off);
				}
				else if(control_button_size == Constants.LARGE) {
					audio_repeat.setImageResource(R.drawable.audio_l_repeat_off);
				}
				else {
					audio_repeat.setImageResource(R.drawable.audio_s_repeat_off);
				}
			} else if (msg.what == 3) {
				if(control_button_size == Constants.MEDIUM) {
					audio_repeat.setImageResource(R.drawable.audio_m_repeat_single);
				}
				else if(control_button_size == Constants.LARGE) {
					audio_repeat.setImageResource(R.drawable.audio_l_repeat_single);
				}
				else {
					audio_repeat.setImageResource(R.drawable.audio_s_repeat_single);
				}
			} 
		}
	};


//common functions
	private void updatePlayPauseButton() {
		// Playing shows the pause image and clears the track labels' selected state. Any
		// other status shows the play image and selects them.
		if (status.getPlayStatus() == Constants.STATE_PLAYING) {
			if(control_button_size == Constants.MEDIUM) {
				controlPause.setImageResource(R.drawable.audio_m_pause_btn);
			}
			else if(control_button_size == Constants.LARGE) {
				controlPause.setImageResource(R.drawable.audio_l_pause_btn);
			}
			else {
				controlPause.setImageResource(R.drawable.audio_s_pause_btn);
			}

			trackName.setSelected(false);
			trackArtist.setSelected(false);
			trackAlbum.setSelected(false);
		} else {
			if(control_button_size == Constants.MEDIUM) {
				controlPause.setImageResource(R.drawable.audio_m_play_btn);
			}
			else if(control_button_size == Constants.LARGE) {
				controlPause.setImageResource(R.drawable.audio_l_play_btn);
			}
			else {
				controlPause.setImageResource(R.drawable.audio_s_play_btn);
			}

			trackName.setSelected(true);
			trackArtist.setSelected(true);
			trackAlbum.setSelected(true);						
		}
	}
	
	private BroadcastReceiver br_receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the whole screen in one pass: it clears connection state, reads preferences,
        // inflates the layout chosen by layout_seek_bars, finds views, styles buttons and wires
        // every listener. The service is bound later, in onStart.
        super.onCreate(savedInstanceState);
        // Clearing these lets onServiceConnected build a fresh Status for this instance, because
        // it only creates one while status is null.
        session = null;
        library = null;
        status = null;
        // register BroadcastReceiver
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        mReceiver = new ScreenReceiver();
        registerReceiver(mReceiver, filter);
        thisActivity = this;
        activityIsRunning = true;
        // Density is used by set_individual_Layout to turn dp padding into pixels.
        scale = getResources().getDisplayMetrics().density;
        Log.w(TAG,"ErnisRemoteActivity: onCreate");
        registerReceiver(br_receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Get the preferences
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        // remote_widget_connected stays true while this screen exists. onDestroy writes false and
        // sends NOT_CONNECTED when a widget exists.
        editor.putBoolean("remote_widget_connected", true);
        editor.commit();
        if (prefs.getBoolean("remote_widget_exist", false)) {
            sendBroadcast(new Intent("de.ZendeDor.Remote.Trial.CONNECTED"));
        }
        show_notification_icon = prefs.getBoolean("show_notification_icon", true);
        show_lockscreen_control = prefs.getBoolean("show_lockscreen_control", true);
        load_lists_on_start_in_background = prefs.getBoolean("load_lists_on_start_in_background", true);
        blur_song_cover = prefs.getBoolean("blur_song_cover", true);
        use_complete_screen_for_blur_cover = prefs.getBoolean("use_complete_screen_for_blur_cover", true);
        agreed_genius_on_itunes_11 = prefs.getBoolean("Genius_on_iTunes11", false);
        genius_active_for_itunes11 = prefs.getBoolean("genius_active_for_itunes11", true);
        delete_upnext_list_on_genius = prefs.getBoolean("delete_upnext_list_on_genius", true);
        ask_before_exit = prefs.getBoolean("pref_ask_before_exit", true);
        automatic_reconnection = prefs.getBoolean("pref_automatic_reconnection", true);
        swiping_active = prefs.getBoolean("pref_swipe_function", true);
        volume_seek_bar_visibility = prefs.getBoolean("show_volume_seek_bar", true);
        show_album_list_on_start = prefs.getBoolean("show_album_list_on_start", true);
        showRemainingSongTime = prefs.getBoolean("show_remaining_song_time", true);
        {
            // Values of one or two characters are parsed. Empty or longer values give 5. Example:
            // "10" gives 10, and "100" gives 5.
            String tvolume_key_incdec_value = prefs.getString("volume_key_incdec_value", "5");
            if (tvolume_key_incdec_value != null) {
                if (tvolume_key_incdec_value.length() != 0) {
                    if (tvolume_key_incdec_value.length() < 3) {
                        volume_key_incdec_value = Integer.parseInt(tvolume_key_incdec_value);
                    } else {
                        volume_key_incdec_value = 5;
                    }
                } else {
                    volume_key_incdec_value = 5;
                }
            } else {
                volume_key_incdec_value = 5;
            }
        }
        {
            // Up to three characters are parsed, then the value is bounded: above 100 becomes 100
            // and negative becomes 2. Example: "250" gives 100, "-5" gives 2, and "1000" gives 2
            // because it is too long.
            String tspaceToBottom = prefs.getString("space_to_bottom", "2");
            if (tspaceToBottom != null) {
                if (tspaceToBottom.length() != 0) {
                    if (tspaceToBottom.length() < 4) {
                        spaceToBottom = Integer.parseInt(tspaceToBottom);
                    } else {
                        spaceToBottom = 2;
                    }
                } else {
                    spaceToBottom = 2;
                }
            } else {
                spaceToBottom = 2;
            }
            if (spaceToBottom > 100) {
                spaceToBottom = 100;
            } else if (spaceToBottom < 0) {
                spaceToBottom = 2;
            }
        }
        global_variables = Global_Variables.getInstance();
        global_variables.set_ernisremoteactivity_isdestroyed(false);
        first_time_started = global_variables.get_first_time_started();
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // 11 mm converted to pixels for this display is stored as the cover size for other
        // screens.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 11, displayMetrics);
        global_variables.set_cover_size_px((int) px);
        customResultCode = 0;
        // All four lists count as not loaded, so the next bind reads them again.
        album_list_loaded.set(false);
        artist_list_loaded.set(false);
        genre_list_loaded.set(false);
        playlist_list_loaded.set(false);
        global_variables.set_selected_list(thisActivity.getString(R.string.albums_capital));
        global_variables.set_last_artist("");
        global_variables.set_last_genre("");
        global_variables.set_last_genre_unicode("");
        global_variables.set_last_search("");
        coverBitmapForWidget = BitmapFactory.decodeResource(getResources(), R.drawable.empty_cover_134x134);
        radio_is_active = false;
        iTunes11 = global_variables.get_iTunes11();
        iTunes12 = global_variables.get_iTunes12();
        dj_guest_mode = global_variables.get_dj_guest_mode();
        // Get the correct layout
        seek_bars = prefs.getString("layout_seek_bars", "MEDIUM");
        if (seek_bars == null) return;
        if (seek_bars.contentEquals("SMALL")) {
            setContentView(R.layout.act_control_small);
        } else if (seek_bars.contentEquals("LARGE")) {
            setContentView(R.layout.act_control_large);
        } else {
            setContentView(R.layout.act_control_medium);
        }
		/*
		 * Configure all of our callbacks
		 */
        trackName = findViewById(R.id.info_title);
        trackArtist = findViewById(R.id.info_artist);
        trackAlbum = findViewById(R.id.info_album);
        ratingBarIndicator = findViewById(R.id.rating_bar_indicator);
        ratingBarIndicator.setVisibility(View.INVISIBLE);
        ratingBarSetting = findViewById(R.id.rating_bar_set);
        coverImage = findViewById(R.id.cover);
        coverShadow = findViewById(R.id.cover_shadow);
        // The blurred background goes either behind the whole controls view or only behind the
        // cover area. Later background changes use whichever view was chosen.
        if (use_complete_screen_for_blur_cover) {
            coverBackground = findViewById(R.id.controlsview);
        } else {
            coverBackground = findViewById(R.id.cover_images);
        }
        // After the next line shorterSide holds the shorter screen side in either
        // orientation. Padding is only added when that side exceeds 400 px. For 1080 it is 1080/16
        // = 67 px on the cover and 1080/53 = 20 px on the shadow.
        int shorterSide = getResources().getDisplayMetrics().heightPixels;
        int width = getResources().getDisplayMetrics().widthPixels;
        if (shorterSide > width) shorterSide = width;
        if (shorterSide > 400) {
            int padInPx = shorterSide / 16;
            int shaPadInPx = shorterSide / 53;
            coverImage.setPadding(padInPx, padInPx, padInPx, padInPx);
            coverShadow.setPadding(shaPadInPx, shaPadInPx, shaPadInPx, shaPadInPx);
        }
		/* Start Seek_Bar Settings */
        seekBoxAndControl = findViewById(R.id.seek_box_and_control);
        // Two pixels on top and spaceToBottom pixels at the bottom. set_individual_Layout applies
        // the same padding again.
        seekBoxAndControl.setPadding(0, 2, 0, spaceToBottom);
        album_detail_Image = findViewById(R.id.album_detail);
        watch_list_Image = findViewById(R.id.watch_list);
        seekBarSongPosition = findViewById(R.id.seek_bar_song_play);
        seekPosition = findViewById(R.id.seek_position);
        seekRemain = findViewById(R.id.seek_remain);
        seekBarVolume = findViewById(R.id.seek_bar_volume);
        seek_box_and_control_sub1_layout = findViewById(R.id.seek_box_and_control_sub1);
        seek_box_and_control_sub2_layout = findViewById(R.id.seek_box_and_control_sub2);
        audio_shuffle = findViewById(R.id.control_shuffle);
        dj_menu_button = findViewById(R.id.control_dj);
        music_library_button = findViewById(R.id.control_call_menu);
        audio_repeat = findViewById(R.id.control_repeat);
        controlPrev = findViewById(R.id.control_prev);
        controlPause = findViewById(R.id.control_pause);
        controlNext = findViewById(R.id.control_next);
        requestSong_button = findViewById(R.id.button_requestSong);
        airplay_speaker = findViewById(R.id.image_Airplay);
        genius_button = findViewById(R.id.image_Genius);
        options_menu = findViewById(R.id.options_menu);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // The volume toast shows this inflated view. showVolumeToastHandler updates its bar before
        // each show.
        volume = inflater.inflate(R.layout.volume_toast, null, false);
        volumeBar = volume.findViewById(R.id.volume);
        volumeToast = new Toast(this);
        volumeToast.setDuration(Toast.LENGTH_SHORT);
        volumeToast.setGravity(Gravity.CENTER, 0, 0);
        volumeToast.setView(volume);
        // Must run after every button and text view above has been found, because it sets their
        // images, sizes and padding.
        set_individual_Layout();
        // Bundled idle images are shown until the first cover message arrives.
        coverBackground.setBackgroundResource(R.drawable.remote_cover_500x500_blur);
        coverShadow.setImageResource(R.drawable.cover_shadow);
        coverImage.setImageResource(R.drawable.remote_cover_500x500);
        relative_layout_menu = findViewById(R.id.relative_layout_menu);
        relative_layout_menu_visualizer = findViewById(R.id.relative_layout_menu_visualizer);
        image_menu_visualizer = findViewById(R.id.image_menu_visualizer);
        text_menu_visualizer = findViewById(R.id.text_menu_visualizer);
        relative_layout_menu_music_list = findViewById(R.id.relative_layout_menu_music_list);
        relative_layout_menu_un_dj = findViewById(R.id.relative_layout_menu_un_dj);
        image_menu_un_dj = findViewById(R.id.image_menu_un_dj);
        text_menu_un_dj = findViewById(R.id.text_menu_un_dj);
        relative_layout_menu_library_database = findViewById(R.id.relative_layout_menu_library_database);
        relative_layout_menu_settings = findViewById(R.id.relative_layout_menu_settings);
        show_connection_lost = true;
        // Each tap first asks the status for fresh data, then toggles the overlay. The visualizer
        // row appears only outside guest mode when the status reports a visualizer, and its label
        // offers the opposite of the current visualizer state.
        options_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (status != null) {
                    status.fetchUpdate();
                }
                if (relative_layout_menu.getVisibility() == View.INVISIBLE) {
                    if (!dj_guest_mode) {
                        if (status != null) {
                            if (status.isVisualizerExisting()) {
                                relative_layout_menu_visualizer.setVisibility(View.VISIBLE);
                                if (status.isVisualizerOn()) {
                                    image_menu_visualizer.setImageResource(R.drawable.ic_menu_visualizer_off);
                                    text_menu_visualizer.setText(R.string.visualizer_off);
                                } else {
                                    image_menu_visualizer.setImageResource(R.drawable.ic_menu_visualizer_on);
                                    text_menu_visualizer.setText(R.string.visualizer_on);
                                }
                            } else {
                                relative_layout_menu_visualizer.setVisibility(View.GONE);
                            }
                        } else {
                            relative_layout_menu_visualizer.setVisibility(View.GONE);
                        }
                    } else {
                        relative_layout_menu_visualizer.setVisibility(View.GONE);
                    }
                    if (!iTunes11) {
                        image_menu_un_dj.setImageResource(R.drawable.ic_menu_dj);
                        text_menu_un_dj.setText("DJ");
                    } else {
                        image_menu_un_dj.setImageResource(R.drawable.ic_menu_un);
                        text_menu_un_dj.setText("Up Next");
                    }
                    relative_layout_menu.setVisibility(View.VISIBLE);
                } else {
                    relative_layout_menu.setVisibility(View.INVISIBLE);
                }
            }
        });
        relative_layout_menu_visualizer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Toggles the server visualizer from the last known state. In guest mode or
                // without a connection the tap only closes the overlay.
                if (!dj_guest_mode && status != null && session != null) {
                    if (status.isVisualizerExisting()) {
                        if (status.isVisualizerOn()) {
                            session.controlVisualiser(false);
                        } else {
                            session.controlVisualiser(true);
                        }
                    }
                }
                relative_layout_menu.setVisibility(View.INVISIBLE);
            }
        });
        // Every overlay row starts its screen with request code 1, so the answer comes back
        // through onActivityResult.
        relative_layout_menu_music_list.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(ErnisRemoteActivity.this, BrowseTabLayoutActivity.class);
                startActivityForResult(i, 1);
                relative_layout_menu.setVisibility(View.INVISIBLE);
            }
        });
        relative_layout_menu_un_dj.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!iTunes11) {
                    Intent i = new Intent(ErnisRemoteActivity.this, DJActivity.class);
                    startActivityForResult(i, 1);
                } else {
                    Intent i = new Intent(ErnisRemoteActivity.this, UpNextActivity.class);
                    startActivityForResult(i, 1);
                }
                relative_layout_menu.setVisibility(View.INVISIBLE);
            }
        });
        relative_layout_menu_library_database.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(ErnisRemoteActivity.this, ServerActivity.class);
                i.putExtra("Called_From", "ErnisRemoteActivity");
                startActivityForResult(i, 1);
                relative_layout_menu.setVisibility(View.INVISIBLE);
            }
        });
        relative_layout_menu_settings.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(ErnisRemoteActivity.this, SettingsActivity.class);
                i.putExtra("Called_From", "ErnisRemoteActivity");
                startActivityForResult(i, 1);
                relative_layout_menu.setVisibility(View.INVISIBLE);
            }
        });
        if (dj_guest_mode) {
            seek_box_and_control_sub1_layout.setVisibility(View.GONE);
            seek_box_and_control_sub2_layout.setVisibility(View.GONE);
            seekBarVolume.setVisibility(View.GONE);
            requestSong_button.setVisibility(View.VISIBLE);
            // Sets dj_request_state before browsing. onStart then reopens the browser while the
            // request is pending, and the back key clears it and opens DJActivity.
            requestSong_button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (relative_layout_menu.getVisibility() == View.VISIBLE) {
                        relative_layout_menu.setVisibility(View.INVISIBLE);
                    } else {
                        global_variables.set_dj_request_state(true);
                        Intent i = new Intent(ErnisRemoteActivity.this, BrowseTabLayoutActivity.class);
                        startActivityForResult(i, 1);
                    }
                }
            });
        } else {
            seekBarSongPosition.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // On release the final position is sent from a worker thread. The status is then
                // read again after 200 ms and again 2 s later. dragging_songtime is cleared
                // between them, so the first refresh may move the bar again.
                public void onStopTrackingTouch(SeekBar seekBar) {
                    if (session == null) return;
                    final SeekBar mSeekbar = seekBar;
                    new Thread() {
                        public void run() {
                            if (session == null) return;
                            // Cleared so that the refresh after the seek is drawn and not skipped.
                            ignoreNextTick = false;
                            session.controlProgress(mSeekbar.getProgress());
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            dragging_songtime = false;
                            // The player may have closed (and cleared status) in the meantime.
                            if (status != null) status.fetchUpdate();
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if (status != null) status.fetchUpdate();
                        }
                    }.start();
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                    dragging_songtime = true;
                    // Reset our time...
                    songtime_onStartTrackingTouchTime = 0;
                }

                // While dragging, the labels follow the finger locally. The server gets a position
                // only when at least 300 ms have passed since the previous move. Example: moves at
                // T, T+100 and T+450 ms send at T (first move) and at T+450, since 350 ms passed
                // after T+100.
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        long nowTime = (new Date()).getTime();
                        long diff = nowTime - songtime_onStartTrackingTouchTime;
                        songtime_onStartTrackingTouchTime = nowTime;
                        final SeekBar mSeekbar = seekBar;
                        if (status == null) return;
                        seekPosition.setText(Response.convertTime(progress * 1000));
                        if (showRemainingSongTime) {
                            // Remaining time is the status total minus the bar position. When
                            // showRemainingSongTime is off, the right label keeps its last value
                            // during the drag.
                            seekRemain.setText("-" + Response.convertTime((status.getProgressTotal() - seekBar.getProgress()) * 1000));
                        }
                        if (diff >= 300) {
                            new Thread() {
                                public void run() {
                                    if (session != null) {
                                        // Ignore the next poll
                                        ignoreNextTick = true;
                                        session.controlProgress(mSeekbar.getProgress());
                                    }
                                }
                            }.start();
                        }
                    }
                }
            });
            // End of songtime
            if (volume_seek_bar_visibility) {
                seekBarVolume.setVisibility(View.VISIBLE);
            } else {
                seekBarVolume.setVisibility(View.GONE);
            }
            seekBarVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // Release sends the final value from a worker thread and refreshes the speaker
                // rows. dragging is cleared here, but dragging_volume_buttons waits for the 1500
                // ms unlock in case 9.
                public void onStopTrackingTouch(SeekBar seekBar) {
                    if (session == null) return;
                    current_volume = seekBar.getProgress();
                    new Thread() {
                        public void run() {
                            session.controlVolume(current_volume);
                        }
                    }.start();
                    speakersAdapter.notifyDataSetChanged();
                    // Ignore the next poll
                    ignoreNextTick = true;
                    dragging = false;
                }

                // Both flags keep the server volume out of case 9 for the length of the drag and
                // for 1500 ms after its start time.
                public void onStartTrackingTouch(SeekBar seekBar) {
                    dragging = true;
                    dragging_volume_buttons = true;
                    lastSystemTimeForVolume = System.currentTimeMillis();
                    // Reset our time...
                    volume_onStartTrackingTouchTime = (new Date()).getTime();
                }

                // Sends during the drag only when at least 100 ms have passed since the previous
                // move, so fast drags do not flood the server.
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        long nowTime = (new Date()).getTime();
                        long diff = nowTime - volume_onStartTrackingTouchTime;
                        volume_onStartTrackingTouchTime = nowTime;
                        if (diff >= 100) {
                            current_volume = seekBar.getProgress();
                            new Thread() {
                                public void run() {
                                    if (session != null) {
                                        session.controlVolume(current_volume);
                                    }
                                }
                            }.start();
                        }
                    }
                }
            });
            // On release the tap either closes the overlay or, with a session, reveals the setting
            // bar. Every event is consumed.
            ratingBarIndicator.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (relative_layout_menu.getVisibility() == View.VISIBLE) {
                            relative_layout_menu.setVisibility(View.INVISIBLE);
                        } else {
                            if (session == null) return true;
                            ratingBarSetting.setVisibility(View.VISIBLE);
                        }
                    }
                    return true;
                }
            });
            ratingBarSetting.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(RatingBar ratingBar, float ratings, boolean fromUser) {
                    // Stars from 0 to 5 are sent as 0 to 100. Example: 3.5 stars gives 70.
                    // lastAlbumID is cleared so that RatingAsyncTask reads the album's songs again
                    // and shows the stored value.
                    if (fromUser && (ratings <= 5.0f)) {
                        if (relative_layout_menu.getVisibility() == View.VISIBLE) {
                            relative_layout_menu.setVisibility(View.INVISIBLE);
                        } else {
                            if (session == null) return;
                            if (status == null) return;
                            session.controlRating((long) (ratings / 5.0f * 100.0f), status.getTrackId());
                            ratingBarSetting.setVisibility(View.INVISIBLE);
                            lastAlbumID = "";
                            new RatingAsyncTask().execute();
                        }
                    }
                }
            });
        }
        // Every event reaches the gesture detector first. On release without a fling, a tap hides
        // the rating bar when it is visible or else opens the context menu. A release that ends a
        // fling only clears swiping.
        coverImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (status != null) {
                        status.fetchUpdate();
                    }
                    if (relative_layout_menu.getVisibility() == View.VISIBLE) {
                        relative_layout_menu.setVisibility(View.INVISIBLE);
                    } else if (swiping == false) {
                        if (session == null) return true;
                        if (ratingBarSetting.getVisibility() == View.VISIBLE) {
                            ratingBarSetting.setVisibility(View.INVISIBLE);
                        } else {
                            // Show the context menu?
                            openContextMenu(view);
                        }
                    } else {
                        swiping = false;
                    }
                }
                return true;
            }
        });
        // In radio mode the button opens the genre screen with the last genre's name, encoded
        // name, id and hex id. Otherwise it opens the current album, but not when the album id is
        // empty.
        album_detail_Image.setOnClickListener(new ImageView.OnClickListener() {
            public void onClick(View v) {
                if (relative_layout_menu.getVisibility() == View.VISIBLE) {
                    relative_layout_menu.setVisibility(View.INVISIBLE);
                } else {
                    if (session == null) return;
                    if (status == null) return;
                    if (radio_is_active) {
                        if (radio_genre_is_known) {
                            Intent i = new Intent(ErnisRemoteActivity.this, RadioGenreWahlActivity.class);
                            i.putExtra("Radio_Genre", global_variables.get_last_radio_genre());
                            i.putExtra("Radio_Genre_Unicode", global_variables.get_last_radio_genre_unicode());
                            i.putExtra("Radio_Genre_ID", global_variables.get_last_radio_genre_id());
                            i.putExtra("Radio_Genre_ID_Hex", global_variables.get_last_radio_genre_id_hex());
                            startActivityForResult(i, 1);
                        }
                    } else {
                        if ((CurrentAlbumID == null) || (CurrentAlbumID.length() == 0)) return;
                        Intent intent = new Intent(ErnisRemoteActivity.this, AlbumWahlActivity.class);
                        intent.putExtra(Intent.EXTRA_TITLE, CurrentAlbumID);
                        intent.putExtra("Artist", AlbumArtistName);
                        intent.putExtra("Album", CurrentAlbumText);
                        startActivity(intent);
                    }
                }
            }
        });
        // The target is chosen in order: radio screen, DJ in guest mode, Up Next when active under
        // iTunes11, the DJ playlist, or else the current playlist. PlayID stays 0 when the status
        // playlist is not among the session's ids, and 0 is then passed on.
        watch_list_Image.setOnClickListener(new ImageView.OnClickListener() {
            public void onClick(View v) {
                if (relative_layout_menu.getVisibility() == View.VISIBLE) {
                    relative_layout_menu.setVisibility(View.INVISIBLE);
                } else {
                    if (session == null) return;
                    if (status == null) return;
                    if (radio_is_active) {
                        Intent i = new Intent(ErnisRemoteActivity.this, RadioActivity.class);
                        startActivityForResult(i, 1);
                    } else if (dj_guest_mode) {
                        Intent i = new Intent(ErnisRemoteActivity.this, DJActivity.class);
                        startActivityForResult(i, 1);
                    } else if (iTunes11 && up_next_active_status) {
                        Intent i = new Intent(ErnisRemoteActivity.this, UpNextActivity.class);
                        startActivityForResult(i, 1);
                    } else {
                        if (session.getDJPlaylistID() == status.getPlaylistId()) {
                            Intent i = new Intent(ErnisRemoteActivity.this, DJActivity.class);
                            startActivityForResult(i, 1);
                        } else {
                            List<Long> playlistIds = session.getPlaylistIDs();
                            long PlayID = 0;
                            long Compare = status.getPlaylistId();
                            for (int i = 0; i < playlistIds.size(); i++) {
                                if (playlistIds.get(i) == Compare) {
                                    PlayID = playlistIds.get(i);
                                    break;
                                }
                            }
                            Intent i = new Intent(ErnisRemoteActivity.this, PlaylistWahlActivity.class);
                            i.putExtra("Called_only_with_PlaylistID", "YES");
                            i.putExtra("Playlist", Long.toString(PlayID));
                            startActivityForResult(i, 1);
                        }
                    }
                }
            }
        });
        audio_shuffle.setOnClickListener(new ImageView.OnClickListener() {
            public void onClick(View v) {
                // While the DJ function is active the tap is ignored completely, even when the
                // overlay is open. The repeat button closes the overlay first.
                if (!global_variables.get_dj_function_active_state()) {
                    if (relative_layout_menu.getVisibility() == View.VISIBLE) {
                        relative_layout_menu.setVisibility(View.INVISIBLE);
                    } else {
                        if (session == null) return;
                        if (status == null) return;
                        status.fetchUpdate();
                        int shufflingState = status.getShuffle();
                        // Only shuffle values 0 and 1 are flipped. After 50 ms a thread reads the
                        // status again and posts the matching image to handlerShuffle.
                        switch (shufflingState) {
                            case 0:
                                session.controlShuffle(1);
                                break;
                            case 1:
                                session.controlShuffle(0);
                                break;
                            default:
                        }
                        new Thread() {
                            public void run() {
                                try {
                                    Thread.sleep(50);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                int shufflingState = status.getShuffle();
                                switch (shufflingState) {
                                    case 0:
                                        handlerShuffle.removeMessages(1);
                                        handlerShuffle.sendEmptyMessage(1);
                                        break;
                                    case 1:
                                        handlerShuffle.removeMessages(2);
                                        handlerShuffle.sendEmptyMessage(2);
                                        break;
                                    default:
                                }
                            }
                        }.start();
                    }
                }
            }
        });
        dj_menu_button.setOnClickListener(new ImageView.OnClickListener() {
            public void onClick(View v) {
                if (relative_layout_menu.getVisibility() == View.VISIBLE) {
                    relative_layout_menu.setVisibility(View.INVISIBLE);
                } else {
                    if (session == null) return;
                    if (iTunes11) {
                        Intent intent = new Intent(ErnisRemoteActivity.this, UpNextActivity.class);
                        startActivityForResult(intent, 1);
                    } else {
                        Intent intent = new Intent(ErnisRemoteActivity.this, DJActivity.class);
                        startActivityForResult(intent, 1);
                    }
                }
            }
        });
        music_library_button.setOnClickListener(new ImageView.OnClickListener() {
            public void onClick(View v) {
                if (relative_layout_menu.getVisibility() == View.VISIBLE) {
                    relative_layout_menu.setVisibility(View.INVISIBLE);
                } else {
                    Intent intent = new Intent(ErnisRemoteActivity.this, BrowseTabLayoutActivity.class);
                    startActivityForResult(intent, 1);
                }
            }
        });
        audio_repeat.setOnClickListener(new ImageView.OnClickListener() {
            public void onClick(View v) {
                if (relative_layout_menu.getVisibility() == View.VISIBLE) {
                    relative_layout_menu.setVisibility(View.INVISIBLE);
                } else if (!global_variables.get_dj_function_active_state()) {
                    if (session == null) return;
                    if (status == null) return;
                    status.fetchUpdate();
                    int repeatingState = status.getRepeat();
                    // Cycles off, one, all, off: 0 sends 1, 1 sends 2 and 2 sends 0. Other values
                    // send nothing.
                    switch (repeatingState) {
                        case 0:
                            session.controlRepeat(1);
                            break;
                        case 1:
                            session.controlRepeat(2);
                            break;
                        case 2:
                            session.controlRepeat(0);
                            break;
                        default:
                    }
                    new Thread() {
                        public void run() {
                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            int repeatingState = status.getRepeat();
                            switch (repeatingState) {
                                case 0:
                                    handlerRepeat.removeMessages(2);
                                    handlerRepeat.sendEmptyMessage(2);
                                    break;
                                case 1:
                                    handlerRepeat.removeMessages(3);
                                    handlerRepeat.sendEmptyMessage(3);
                                    break;
                                case 2:
                                    handlerRepeat.removeMessages(1);
                                    handlerRepeat.sendEmptyMessage(1);
                                    break;
                                default:
                            }
                        }
                    }.start();
                }
            }
        });
        controlPrev.setOnClickListener(new ImageView.OnClickListener() {
            public void onClick(View v) {
                if (relative_layout_menu.getVisibility() == View.VISIBLE) {
                    relative_layout_menu.setVisibility(View.INVISIBLE);
                } else {
                    if (session == null) return;
                    // Clearing the radio genre makes the next track show its own artist and hide
                    // the genre button until a genre is known again.
                    radio_genre_is_known = false;
                    session.controlPrev();
                }
            }
        });
        controlNext.setOnClickListener(new ImageView.OnClickListener() {
            public void onClick(View v) {
                if (relative_layout_menu.getVisibility() == View.VISIBLE) {
                    relative_layout_menu.setVisibility(View.INVISIBLE);
                } else {
                    if (session == null) return;
                    radio_genre_is_known = false;
                    session.controlNext();
                }
            }
        });
        controlPause.setOnClickListener(new ImageView.OnClickListener() {
            public void onClick(View v) {
                if (relative_layout_menu.getVisibility() == View.VISIBLE) {
                    relative_layout_menu.setVisibility(View.INVISIBLE);
                } else {
                    if (session == null) return;
                    if (status == null) return;
                    // Pause is sent only for the playing state. Every other state sends play.
                    if (status.getPlayStatus() == Constants.STATE_PLAYING) {
                        session.controlPause();
                    } else {
                        session.controlPlay();
                    }
                }
            }
        });
        airplay_speaker.setOnClickListener(new ImageView.OnClickListener() {
            public void onClick(View v) {
                if (relative_layout_menu.getVisibility() == View.VISIBLE) {
                    relative_layout_menu.setVisibility(View.INVISIBLE);
                } else {
                    if (session == null) return;
                    // Speakers are read again on each tap. More than one opens the dialog through
                    // message 3, otherwise the button is hidden through message 2.
                    new Thread() {
                        public void run() {
                            if (status != null) {
                                SPEAKERS = status.getSpeakers();
                                if (SPEAKERS.size() > 1) {
                                    handlerForGetSpeakers.removeMessages(3);
                                    handlerForGetSpeakers.sendEmptyMessage(3);
                                } else {
                                    handlerForGetSpeakers.removeMessages(2);
                                    handlerForGetSpeakers.sendEmptyMessage(2);
                                }
                            }
                        }
                    }.start();
                }
            }
        });
        genius_button.setOnClickListener(new ImageView.OnClickListener() {
            public void onClick(View v) {
                if (relative_layout_menu.getVisibility() == View.VISIBLE) {
                    relative_layout_menu.setVisibility(View.INVISIBLE);
                } else if (!global_variables.get_dj_function_active_state()) {
                    if (library == null) return;
                    if (status == null) return;
                    if (iTunes11) {
                        // On first use with iTunes11, the agreement is stored and the Genius notice is
                        // shown instead of starting Genius. Only a later tap runs it.
                        if (!agreed_genius_on_itunes_11) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("Genius_on_iTunes11", true);
                            editor.commit();
                            agreed_genius_on_itunes_11 = true;
                            showDialog(DIALOG_GENIUS_INFORMATION);
                        } else {
                            // When Up Next is active and the list is to be cleared, the Up Next dialog is
                            // shown instead and nothing is sent from here.
                            if (global_variables.get_up_next_active_status() && delete_upnext_list_on_genius) {
                                showDialog(DIALOG_UP_NEXT_IS_ACTIVE);
                            } else {
                                // With clear-on-Genius set, the Up Next list is cleared, the
                                // Genius playlist is queued to play next and the first Up Next
                                // entry is removed, with 20 and 50 ms pauses between the commands.
                                new Thread() {
                                    public void run() {
                                        Long GeniusPlaylistId = library.startGenius11(status.getDatabaseId(), status.getTrackId());
                                        if (GeniusPlaylistId != null) {
                                            try {
                                                if (delete_upnext_list_on_genius) {
                                                    Thread.sleep(20);
                                                    session.controlDeleteListUpNextMain();
                                                    Thread.sleep(50);
                                                    session.controlUpNextPlayNextPlaylist(Long.toString(GeniusPlaylistId));
                                                    Thread.sleep(50);
                                                    session.controlDeleteTrackUpNext(1);
                                                }
                                                Intent i = new Intent(ErnisRemoteActivity.this, PlaylistWahlActivity.class);
                                                i.putExtra("Playlist", Long.toString(GeniusPlaylistId));
                                                i.putExtra("Called_only_with_PlaylistID", "YES");
                                                startActivityForResult(i, 1);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                        } else {
                                            showGeniusNegativeAnswer.removeMessages(-1);
                                            showGeniusNegativeAnswer.sendEmptyMessage(-1);
                                        }
                                    }
                                }.start();
                            }
                        }
                    } else {
                        new Thread() {
                            public void run() {
                                if (library.startGenius(status.getDatabaseId(), status.getTrackId())) {
                                    Intent i = new Intent(ErnisRemoteActivity.this, PlaylistWahlActivity.class);
                                    i.putExtra("Playlist", Long.toString(session.getGeniusPlaylistID()));
                                    i.putExtra("PlaylistTitle", "Genius");
                                    // The persistent id is sent as uppercase hex. Example: 255
                                    // becomes "FF".
                                    i.putExtra("PlaylistPersistentId", String.format(Locale.US, "%X", session.getGeniusPersistentID()));
                                    startActivityForResult(i, 1);
                                } else {
                                    showGeniusNegativeAnswer.removeMessages(-1);
                                    showGeniusNegativeAnswer.sendEmptyMessage(-1);
                                }
                            }
                        }.start();
                    }
                } else {
                    // The stop-DJ dialog is shown when the DJ function is active.
                    showDialog(DIALOG_STOP_DJ_ID);
                }
            }
        });
        /* SpeakersAdapter begin */
        speakersAdapter = new SpeakersAdapter(this);
        /* SpeakersAdapter end */
        registerForContextMenu(coverImage);
    }
/* End of onCreate */



	@Override
	public void onStart() {
		// Runs each time the screen becomes visible. It checks the time limit, reopens browsing
		// for a pending DJ request or Up Next add, restores the saved volume, and starts and binds
		// the background service.
		super.onStart();


		Log.w(TAG, "ErnisRemoteActivity: onStart");


		iTunes11 = global_variables.get_iTunes11();
		global_variables.set_ernisremoteactivity_isdestroyed(false);

		// Trial abfrage
		long trialtime = 0;
		long appstart = 0;
		long actualstart = 0;

		actualstart = new Date().getTime();
		// pref_firststart holds the first start time in ms, 0 when none is stored yet. The allowed
		// span defaults to 2 h, which is 7,200,000 ms.
		appstart = prefs.getLong("pref_firststart", 0);
		trialtime = prefs.getLong("pref_trialtime", 1000 * 60 * 60 * 2); //derzeit nur 2 std
		boolean trialtime_was_expired = prefs.getBoolean("trialtime_was_expired", false);


		if(appstart == 0){

			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong("pref_firststart", actualstart);
			editor.commit();

		}else{

			long trialintervall = actualstart - appstart;

			// Example: first start at T, now T + 3 h gives an interval of 10,800,000 > 7,200,000,
			// so the expired flag is stored and the screen finishes with its fixed result code. A
			// clock set before the stored start gives a negative interval and the same outcome.
			// Once stored, the flag decides on its own.
			if (trialintervall > trialtime || trialintervall < 0 || trialtime_was_expired) { // testzeitraum vorbei , oder systemzeit ist zurueckgesetzt

				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("trialtime_was_expired", true);
				editor.commit();
				setResult(573785258);
				finish();
			}
		}



		leaving_activty.set(false);

		// A pending DJ request or Up Next add reopens the browser, so returning here continues the
		// selection.
		if (global_variables.get_dj_request_state() || global_variables.get_up_next_add_state()) {


			Intent intent = new Intent(ErnisRemoteActivity.this,BrowseTabLayoutActivity.class);
			startActivityForResult(intent, 1);

		}

		// -1 means that no volume was saved by onStop.
		if(global_variables.get_last_volume() != -1){
			seekBarVolume.setProgress( global_variables.get_last_volume());

		}

		// Forces the next RatingAsyncTask to read the album's songs again.
		lastAlbumID ="";

		starting_dj_activity.set(false);

		// startService keeps the service running beyond this binding, and onDestroy stops it.
		// Binding goes through the application context, and onDestroy unbinds through the same
		// context.
		Intent intent = new Intent(this, Background_Service.class);
		startService(intent);

		getApplicationContext().bindService(intent, connection, Context.BIND_AUTO_CREATE);



	}

	@Override
	protected void onResume() {
		activity_in_background = false;
		// The window flags are set before super.onResume. Afterwards the status is asked for fresh
		// data so the screen catches up with changes made while it was hidden.
		if (prefs.getBoolean("fullscreen", false)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

		} else {

			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		super.onResume();
		if (status != null)
			status.fetchUpdate();

	}

	public void onPause() {
		super.onPause();

		// Keeps FirstCallAsyncTask from opening the album browser while another screen is in
		// front.
		activity_in_background = true;


	}


	@Override
	public void onStop() {
		super.onStop();

		Log.w(TAG, "ErnisRemoteActivity: onStop");

		// The bar's value is saved so that the next onStart can show it before the server answers.
		global_variables.set_last_volume(seekBarVolume.getProgress());


	}



	/**
	 * Only the sign of direction matters; the step is always volume_key_incdec_value. This runs on a
	 * new thread and does nothing without a session and status, or in DJ guest mode.
	 */
	public static void incrementVolume(final long direction) {

		// Within 3 s of the last change the locally kept volume is used instead of the server value

		(new Thread() {
			public void run() {

				Log.w(TAG, "ErnisRemoteActivity: new incrementVolume Thread");

				volume_request_counter = 0;

				// The flags keep server volume out of case 9 while the key change is pending.
				// showVolumeToastHandler clears dragging after sending.
				if (session != null && status != null && !dj_guest_mode) {
					dragging = true;
					dragging_volume_buttons = true;
					lastSystemTimeForVolume =  System.currentTimeMillis();
					try {

						long currtimemilli = new Date().getTime();
						long sinceLastStep = currtimemilli - lastVolumeStepTime.get();
						lastVolumeStepTime.set(currtimemilli);

						// Example with step 5: volume 40 and up gives 45. A second press 1 s later
						// builds on 45 and gives 50. After more than 3 s the server value is read
						// again. Clamping turns 98 + 5 into 100 and 3 − 5 into 0.
						if (sinceLastStep < 3000) {

							if (direction < 0)
								current_volume = current_volume - volume_key_incdec_value;
							else
								current_volume = current_volume + volume_key_incdec_value;

							if (current_volume < 0)
								current_volume = 0;
							if (current_volume > 100)
								current_volume = 100;
							showVolumeToastHandler.removeMessages(-1);
							showVolumeToastHandler.sendEmptyMessage(-1);

						} else {

							current_volume = (int) status.getVolume();
							if (direction < 0)
								current_volume = current_volume - volume_key_incdec_value;
							else
								current_volume = current_volume + volume_key_incdec_value;

							if (current_volume < 0)
								current_volume = 0;
							if (current_volume > 100)
								current_volume = 100;
							showVolumeToastHandler.removeMessages(-1);
							showVolumeToastHandler.sendEmptyMessage(-1);

						}



					} catch (Exception e) {
						// A failure clears dragging but leaves dragging_volume_buttons for the
						// 1500 ms unlock in case 9.
						dragging = false;
						Log.e(TAG, "Speaker Exception:" + e.getMessage());
					}
				}
			}
		}).start();
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {

		// Back closes, in order, the rating bar, the overlay, then a pending DJ request (opening
		// DJActivity). Only after that does it ask to exit, or exit at once with
		// CANCEL_REQUEST_MODE when ask_before_exit is off.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (ratingBarSetting.getVisibility() == View.VISIBLE) {
				ratingBarSetting.setVisibility(View.INVISIBLE);

			} else if (relative_layout_menu.getVisibility() == View.VISIBLE) {

				relative_layout_menu.setVisibility(View.INVISIBLE);

			} else if (global_variables.get_dj_request_state()) {
				global_variables.set_dj_request_state(false);

				Intent intent = new Intent(ErnisRemoteActivity.this, DJActivity.class);

				startActivityForResult(intent, 1);


			} else {

				if (ask_before_exit) {
					showDialog(DIALOG_REALLY_EXIT_ID);
				} else {
					setResult(Constants.CANCEL_REQUEST_MODE);
					finish();
				}
			}

			return true;
		} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {

			// The search key opens the browser on its search list.
			global_variables.set_selected_list(getString(R.string.search));

			Intent intent = new Intent(ErnisRemoteActivity.this, BrowseTabLayoutActivity.class);

			startActivityForResult(intent, 1);

			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {

			// Key presses that reach the activity mean no dialog has focus, so the volume toast
			// may show.
			dialog_is_open.set(false);
			dragging_volume_buttons = true;
			lastSystemTimeForVolume = System.currentTimeMillis();
			incrementVolume(5);
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {


			dialog_is_open.set(false);
			dragging_volume_buttons = true;
			lastSystemTimeForVolume = System.currentTimeMillis();
			incrementVolume(-5);
			return true;
		} else {
			return false;

		}
	}


	@Override
	protected Dialog onCreateDialog(int id) {

		// The platform calls this once per id and keeps the dialog, so the speakers dialog reuses
		// its ListView and adapter. Later openings show new data only through
		// notifyDataSetChanged.
		switch (id) {
		case DIALOG_REALLY_EXIT_ID:

			this.dialog = new AlertDialog.Builder(ErnisRemoteActivity.this)
			.setMessage(
					getString(R.string.are_you_sure_want_to_exit_))
					.setCancelable(false)
					.setPositiveButton(getString(R.string.yes),
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int id) {
							setResult(Constants.CANCEL_REQUEST_MODE);
							finish();

						}
					})
					.setNegativeButton(getString(R.string.no),
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int id) {
							dialog.cancel();

						}
					}).create();


			break;
		case DIALOG_SPEAKERS:

			// The list view is kept in speakerLV so that the speaker listeners can find visible
			// rows.
			speakerLV = new ListView(ErnisRemoteActivity.this);
			speakerLV.setAdapter(speakersAdapter);

			this.dialog = new AlertDialog.Builder(ErnisRemoteActivity.this)
			.setIcon(R.drawable.airplay_menu_speaker_icon)
			.setTitle(R.string.speakers).setView(speakerLV).setPositiveButton("OK", null)
			.create();


			break;

		case DIALOG_STOP_DJ_ID:

			this.dialog = new AlertDialog.Builder(ErnisRemoteActivity.this)
			.setMessage(R.string.stop_dj_)
			.setCancelable(false)
			.setPositiveButton(getString(R.string.yes),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int id) {

					// Yes starts Genius on the current track. Success clears the DJ flag and opens
					// the Genius playlist, and failure posts the error toast.
					if (library != null && status != null && session != null) {
						(new Thread() {
							public void run() {
								boolean geniusmodeishandled = library.startGenius(status.getDatabaseId(), status.getTrackId());
								if (geniusmodeishandled) {

									global_variables.set_dj_function_active_state(false);

									Intent intent = new Intent(ErnisRemoteActivity.this,PlaylistWahlActivity.class);
									intent.putExtra("Playlist", Long.toString(session.getGeniusPlaylistID()));
									intent.putExtra("PlaylistTitle","Genius");
									intent.putExtra("PlaylistPersistentId", String.format(Locale.US, "%X",
											session.getGeniusPersistentID() ));
									startActivityForResult(intent, 1);
								} else {

									showGeniusNegativeAnswer.removeMessages(-1);
									showGeniusNegativeAnswer.sendEmptyMessage(-1);
								}
							}
						}).start();
					}
				}
			})
			.setNegativeButton(getString(R.string.no),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int id) {
					dialog.cancel();


				}
			}).create();
			break;




		case DIALOG_GENIUS_INFORMATION:

			this.dialog = new AlertDialog.Builder(ErnisRemoteActivity.this)
			.setTitle(R.string.attention_)
			.setMessage(


					R.string.genius_information

					)

					.setPositiveButton(getString(R.string.ok),
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int id) {

							// The agreement was already stored by the caller. OK starts Genius
							// through startGenius11 with the same Up Next sequence as the Genius
							// button.
							if (library != null && status != null && session != null) {
								(new Thread() {
									public void run() {
										Long geniusid = library.startGenius11(status.getDatabaseId(), status.getTrackId());
										if (geniusid != null) {


											try {
												if(delete_upnext_list_on_genius){


													Thread.sleep(20);
													session.controlDeleteListUpNextMain();
													Thread.sleep(50);
													session.controlUpNextPlayNextPlaylist(Long.toString(geniusid));
													Thread.sleep(50);												
													session.controlDeleteTrackUpNext(1);

												}

												Intent intent = new Intent(ErnisRemoteActivity.this,PlaylistWahlActivity.class);
												intent.putExtra("Playlist",Long.toString(geniusid));
												intent.putExtra("Called_only_with_PlaylistID", "YES");
												startActivityForResult(intent, 1);


											} catch (InterruptedException e) {
												e.printStackTrace();
											}


										} else {
											showGeniusNegativeAnswer.removeMessages(-1);
											showGeniusNegativeAnswer.sendEmptyMessage(-1);
										}
									}
								}).start();
								dialog.cancel();



							}


						}
					}).create();
			break;
		case DIALOG_UP_NEXT_IS_ACTIVE:
			this.dialog = new AlertDialog.Builder(ErnisRemoteActivity.this)
			.setTitle(R.string.up_next_is_activ)
			.setMessage(R.string.clear_and_start_genius_)
			.setPositiveButton(getString(R.string.yes),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int id) {

					// This dialog appears only when clear-on-Genius is set, so Yes clears Up Next
					// without checking that option again.
					if (library != null && status != null && session != null) {
						(new Thread() {
							public void run() {
								Long geniusid = library.startGenius11(status.getDatabaseId(), status.getTrackId());
								if (geniusid != null) {


									try {
										Thread.sleep(20);
										session.controlDeleteListUpNextMain();
										Thread.sleep(50);
										session.controlUpNextPlayNextPlaylist(Long.toString(geniusid));
										Thread.sleep(50);												
										session.controlDeleteTrackUpNext(1);

										Intent intent = new Intent(ErnisRemoteActivity.this,PlaylistWahlActivity.class);
										intent.putExtra("Playlist",Long.toString(geniusid));
										intent.putExtra("Called_only_with_PlaylistID", "YES");
										startActivityForResult(intent, 1);



									} catch (InterruptedException e) {
										e.printStackTrace();
									}

								} else {
									showGeniusNegativeAnswer.removeMessages(-1);
									showGeniusNegativeAnswer.sendEmptyMessage(-1);
								}
							}
						}).start();
						dialog.cancel();



					}


				}
			}).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					dialog.cancel();


				}
			})

			.create();
			break;
		case DIALOG_CONNECTION_LOST:

			// The flag is set when the dialog is built and cleared by either button. statusUpdate
			// case 2 cancels the dialog once the status reports a connection.
			dialog_cl_is_open.set(true);
			this.dialog = new AlertDialog.Builder(ErnisRemoteActivity.this)
			.setTitle(R.string.connection_lost_)
			.setMessage(R.string.try_to_reconnect)
			.setPositiveButton(getString(R.string.yes),
					new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int id) {
					dialog_cl_is_open.set(false);

					// Yes leaves this screen with RESULT_OK after the connection-lost toast. No
					// only closes the dialog.
					exit_with_connection_lost();

				};
			}).setNegativeButton(getString(R.string.no),
					new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int id) {
					dialog_cl_is_open.set(false);
					dialog.cancel();

				};
			}).create();



			break;






		default:
			this.dialog = null;
		}
		// Every dialog passes the volume keys to incrementVolume and marks dialog_is_open, so the
		// toast is not drawn over it. Other keys keep their usual handling.
		if (this.dialog != null) {
			this.dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if(keyCode == KeyEvent.KEYCODE_VOLUME_UP ){

						dialog_is_open.set(true);
						incrementVolume(5);

						return true;
					}else if( keyCode == KeyEvent.KEYCODE_VOLUME_DOWN){

						dialog_is_open.set(true);
						incrementVolume(-5);

						return true;
					}else
						return false;
				}
			});

		}

		return this.dialog;

	}




	@Override
	protected void onDestroy() {
		// Tears down in this order: lock-screen controls, service stop, cover download stop,
		// status, binding, list scroll positions, flags and widget state, session logout and
		// screen receiver.
		super.onDestroy();
		Log.w(TAG, "Destroying ErnisRemote...");

		if(backend != null ){
			backend.reset_LockScreenControls();
		}


		stopService(new Intent(this, Background_Service.class));
		global_variables.set_interrupt_cover_download(true);



		if (status != null) {
			// The status handler is detached before destroy so that no further messages reach this
			// screen.
			status.updateHandler(null);
			status.destroy();
			status = null;

		}


		getApplicationContext().unbindService(connection);

		global_variables.set_albumlist_lastindex(0);
		global_variables.set_artistlist_lastindex(0);
		global_variables.set_genre_lastindex(0);
		global_variables.set_playlistlist_lastindex(0);
		global_variables.set_djlist_lastindex(0);

		// From here on, most statusUpdate cases and the AsyncTask callbacks ignore late results.
		leaving_activty.set(true);
		activityIsRunning = false;





		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("remote_widget_connected", false);
		editor.commit();

		if(prefs.getBoolean("remote_widget_exist", false))
			sendBroadcast(new Intent("de.ZendeDor.Remote.Trial.NOT_CONNECTED"));

		try {
			if (session != null) {
				// Logout and clearing the backend are in one try, so a failed logout leaves the
				// backend set and is only logged.
				session.logout();
				session = null;
			}

			backend = null;

		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
		unregisterReceiver(mReceiver);
		global_variables.set_ernisremoteactivity_isdestroyed(true);
		Log.w(TAG, "Destroyed ErnisRemote!");

	}

	public static boolean get_leavingActivity() {
		return leaving_activty.get();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// customResultCode, set by child screens through set_customResultCode, is checked first.
		// Each branch resets it to 0 so it acts once. The random-play codes are only cleared, and
		// the result-code switch below then still runs.
		switch (customResultCode) {
			case Constants.DONE_ADD_MODE: //Up Next
				customResultCode = 0;
				startActivityForResult(new Intent(ErnisRemoteActivity.this, UpNextActivity.class), 1);
				return;
			case Constants.CANCEL_REQUEST_MODE: //DJ
				customResultCode = 0;
				startActivityForResult(new Intent(ErnisRemoteActivity.this, DJActivity.class), 1);
				return;
			case Constants.RESTART_ALBUM_LIST_OR_GRID: //Music
				customResultCode = 0;
				startActivityForResult(new Intent(ErnisRemoteActivity.this, BrowseTabLayoutActivity.class), 1);
				return;
			case Constants.JUMP_TO_SEARCH: //Suche
				customResultCode = 0;
				global_variables.set_selected_list(getString(R.string.search));
				startActivityForResult(new Intent(ErnisRemoteActivity.this, BrowseTabLayoutActivity.class), 1);
				return;
			case Constants.PLAYLIST_RANDOMPLAY:

			case Constants.ALBUM_RANDOMPLAY:
				customResultCode = 0;
				break;
			case Constants.START_GENIUS_FROM_EVERYWHERE: //Genius
				customResultCode = 0;
				Intent intent = new Intent(ErnisRemoteActivity.this, PlaylistWahlActivity.class);
				intent.putExtra("Playlist", Long.toString(session.getGeniusPlaylistID()));
				intent.putExtra("PlaylistTitle", "Genius");
				intent.putExtra(
						"PlaylistPersistentId",
						Long.toHexString(session.getGeniusPersistentID()).toUpperCase(Locale.US));
				startActivityForResult(intent, 1);
				return;
			case Constants.COMING_FROM_SETTINGS: //Settings
				show_notification_icon = prefs.getBoolean("show_notification_icon", true);
				show_lockscreen_control = prefs.getBoolean("show_lockscreen_control", true);
				// The service shows or removes the notification and lock-screen controls as now set.
				if (backend != null) {
					backend.showNotification(false, false, 0);
					backend.set_LockScreenControls();
				}
				customResultCode = 0;
				// After settings, changed layout, blur-area or background-loading preferences
				// close this screen. Other settings take effect in place.
				String help_seek_bars = prefs.getString("layout_seek_bars", "SMALL");
				if (help_seek_bars != null) {
					if (seek_bars != null) {
						if (!help_seek_bars.contentEquals(seek_bars)) {
							// A changed seek-bar layout, blur-cover or background-loading setting
							// closes this activity with RESULT_OK instead of applying
							// it in place.
							setResult(RESULT_OK, data);
							finish();
							return;
						}

						if (prefs.getBoolean("use_complete_screen_for_blur_cover", true) != use_complete_screen_for_blur_cover) {
							setResult(RESULT_OK, data);
							finish();
							return;
						}

						if (prefs.getBoolean("load_lists_on_start_in_background", true) != load_lists_on_start_in_background) {
							setResult(RESULT_OK, data);
							finish();
							return;
						}

						boolean pairing_port_is_ok = false;
						String help_pairing_port = prefs.getString("pairing_port", "1024");
						int port_value_int;
						// A port string of 1 to 5 characters is parsed. Values outside 1024 to
						// 65535 become 1024 and "1024" is written back. Example: "80" stores 1024,
						// and "8080" is kept.
						if (help_pairing_port == null || help_pairing_port.length() == 0 || help_pairing_port.length() >= 6) {
							port_value_int = 1024;
						} else {
							port_value_int = Integer.parseInt(help_pairing_port);
						}
						if (port_value_int < 1024 || port_value_int > 65535 || help_pairing_port.length() >= 6) {
							port_value_int = 1024;
						} else {
							pairing_port_is_ok = true;
						}
						if (!pairing_port_is_ok) {
							SharedPreferences.Editor prefsEditor = prefs.edit();
							prefsEditor.putString("pairing_port", "1024");
							prefsEditor.commit();
						}
						global_variables.set_pairing_port(port_value_int);
					}
				}
				return;
		}


		switch (resultCode) {
			// A new server, or a deleted or locked library, finishes this screen and passes the
			// result code and data up.
			case Constants.SERVER_SELECTED_MODE:

			case Constants.ACTIVE_LIBRARY_DELETED:

			case Constants.ACTIVE_LIBRARY_LOCKED:
				setResult(resultCode, data);
				finish();
				return;
			case Constants.CANCEL_REQUEST_MODE: //DJ
				startActivityForResult(new Intent(ErnisRemoteActivity.this, DJActivity.class), 1);
				return;
			case Constants.START_GENIUS_FROM_EVERYWHERE: //Genius
				customResultCode = 0;
				Intent intent = new Intent(ErnisRemoteActivity.this, PlaylistWahlActivity.class);
				intent.putExtra("Playlist", Long.toString(session.getGeniusPlaylistID()));
				intent.putExtra("PlaylistTitle", "Genius");
				intent.putExtra(
						"PlaylistPersistentId",
						Long.toHexString(session.getGeniusPersistentID()).toUpperCase(Locale.US));
				startActivityForResult(intent, 1);
				return;
			case Constants.DONE_ADD_MODE: //Up Next
				startActivityForResult(new Intent(ErnisRemoteActivity.this, UpNextActivity.class), 1);
				return;
			case Constants.JUMP_TO_SEARCH: //Suche
				global_variables.set_selected_list(getString(R.string.search));
				startActivityForResult(new Intent(ErnisRemoteActivity.this, BrowseTabLayoutActivity.class), 1);
				return;
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu contextmenu, View view, ContextMenu.ContextMenuInfo contextmenuinfo) {
		// Built each time the menu opens, and empty track data gives no items. Each item checks
		// session and status again when chosen, because the connection may have changed in the
		// meantime.
		if (status == null)
			return;

		if ((status.getTrackName().length() != 0) || (status.getTrackArtist().length() != 0)
				|| (status.getTrackAlbum().length() != 0)) {
			// Radio tracks offer only the radio favourites. Other tracks offer album, artist and
			// genre, and outside guest mode also Genius and rating.
			if (radio_is_active) {
				contextmenu.setHeaderTitle("Radio");
				contextmenu.add(R.string.browse_radio_favorites).setOnMenuItemClickListener(

						new MenuItem.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem item) {
								if (session == null || status == null) {
									return true;
								} else {
									Intent intent = new Intent(ErnisRemoteActivity.this, RadioFavoritesActivity.class);
									startActivityForResult(intent, 1);
								}

								return true;
							}
						});
			} else {
				contextmenu.setHeaderTitle(status.getTrackArtist() + " - " + status.getTrackName());
				contextmenu.add(R.string.browse_album).setOnMenuItemClickListener(

						new MenuItem.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem item) {
								if (session == null || status == null || CurrentAlbumID == null || CurrentAlbumID.length() == 0) {
									return true;
								}
								Intent intent = new Intent(ErnisRemoteActivity.this, AlbumWahlActivity.class);
								intent.putExtra(Intent.EXTRA_TITLE, CurrentAlbumID);
								intent.putExtra("Artist", AlbumArtistName);
								intent.putExtra("Album", CurrentAlbumText);

								startActivity(intent);

								return true;
							}
						});
				contextmenu.add(R.string.browse_artist).setOnMenuItemClickListener(

						new MenuItem.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem item) {
								String Artist;
								if (session == null || status == null) {
									return true;
								}
								Artist = status.getTrackArtist();

								if (Artist != null) {
									try {
										if (Artist.length() > 0) {
											Intent intent;
											if (iTunes11) {
												intent = new Intent(ErnisRemoteActivity.this, ArtistActivity.class);
												intent.putExtra("OpenIt", "YES");
											} else {
												intent = new Intent(ErnisRemoteActivity.this, ArtistWahlActivity.class);
											}
											intent.putExtra("Artist_info", Artist);
											global_variables.set_artist_info(Artist);
											// The artist is URL-encoded with spaces as %20 and
											// apostrophes as %5C'. Example: "Don't Stop" becomes
											// "Don%5C't%20Stop". The plain name is passed
											// separately as Artist_info.
											Artist = URLEncoder.encode(Artist, "UTF-8").replace("+", "%20").replace("%27", "%5C'");
											intent.putExtra("Artist", Artist);
											global_variables.set_last_artist(Artist);
											startActivityForResult(intent, 1);
										}
									} catch (UnsupportedEncodingException e) {
										e.printStackTrace();
									}
								}

								return true;
							}
						});

				contextmenu.add(R.string.browse_genre).setOnMenuItemClickListener(

						new MenuItem.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem item) {
								String Genre;
								try {
									if (session == null || status == null) {
										return true;
									}

									Genre = status.getTrackGenre();

									if (Genre != null) {
										// An empty genre shows a toast. Otherwise iTunes11 opens
										// the genre's albums for all artists and other servers
										// open the genre list, both with the name encoded as for
										// artists.
										if (Genre.length() > 0) {
											if (Genre != null) {
												if (Genre.length() > 0) {
													if (iTunes11) {
														Intent intent = new Intent(ErnisRemoteActivity.this, GenreArtistWahlActivity.class);
														String Genre_Unicode = URLEncoder.encode(Genre, "UTF-8").replace("+", "%20").replace("%27", "%5C'");

														intent.putExtra("All_Album", "YES");
														intent.putExtra("Artist", "");
														intent.putExtra("Artist_Unicode", "");
														intent.putExtra("Genre_Unicode", Genre_Unicode);

														global_variables.set_last_genre(Genre);
														global_variables.set_last_genre_unicode(Genre_Unicode);
														startActivityForResult(intent, 1);
													} else {
														Intent intent = new Intent(ErnisRemoteActivity.this, GenreWahlActivity.class);
														String Genre_Unicode = URLEncoder.encode(Genre, "UTF-8").replace("+", "%20").replace("%27", "%5C'");

														intent.putExtra("Genre", Genre);
														intent.putExtra("Genre_Unicode", Genre_Unicode);

														global_variables.set_last_genre(Genre);
														global_variables.set_last_genre_unicode(Genre_Unicode);
														startActivityForResult(intent, 1);
													}
												}
											}
										} else {
											Toast toast = Toast.makeText(ErnisRemoteActivity.this, getString(R.string.error_genre_empty), Toast.LENGTH_LONG);
											toast.setGravity(Gravity.CENTER, 0, 0);
											toast.show();
										}
									}
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}

								return true;
							}
						});

				if (!(dj_guest_mode) && session != null && status != null) {
					// Genius is offered when it is selectable, and under iTunes11 only when
					// genius_active_for_itunes11 is set.
					if (status.isGeniusSelectable() && (!(iTunes11) || genius_active_for_itunes11)) {
						contextmenu.add(R.string.start_genius).setOnMenuItemClickListener(

								new MenuItem.OnMenuItemClickListener() {
									@Override
									public boolean onMenuItemClick(MenuItem item) {

										// While the DJ function is active, Genius is not started
										// and the stop-DJ dialog is shown instead.
										if (!(global_variables.get_dj_function_active_state())) {

											if (library != null && status != null && status != null) {

												if (iTunes11) {
													// The first Genius request on iTunes 11 only stores
													// the agreement and shows the Genius notice. Genius starts on
													// the next selection.
													if (!agreed_genius_on_itunes_11) {
														SharedPreferences.Editor prefsEditor = prefs.edit();
														prefsEditor.putBoolean("Genius_on_iTunes11", true);
														prefsEditor.commit();
														agreed_genius_on_itunes_11 = true;
														showDialog(DIALOG_GENIUS_INFORMATION);
													} else {
														// With Up Next active and the clear-on-Genius option
														// on, the Up Next dialog is shown and this path starts
														// nothing.
														if (global_variables.get_up_next_active_status() && delete_upnext_list_on_genius) {
															showDialog(DIALOG_UP_NEXT_IS_ACTIVE);
														} else {
															new Thread() {
																public void run() {

																	Long playlistId = library.startGenius11(status.getDatabaseId(), status.getTrackId());
																	if (playlistId != null) {
																		try {
																			if (delete_upnext_list_on_genius) {
																				sleep(20);
																				session.controlDeleteListUpNextMain();
																				sleep(50);
																				session.controlUpNextPlayNextPlaylist(Long.toString(playlistId));
																				sleep(50);
																				session.controlDeleteTrackUpNext(1);
																			}

																			Intent intent = new Intent(ErnisRemoteActivity.this, PlaylistWahlActivity.class);
																			intent.putExtra("Playlist", Long.toString(playlistId));
																			intent.putExtra("Called_only_with_PlaylistID", "YES");
																			startActivityForResult(intent, 1);
																		} catch (InterruptedException e) {
																			e.printStackTrace();
																		}
																	} else {
																		showGeniusNegativeAnswer.removeMessages(-1);
																		showGeniusNegativeAnswer.sendEmptyMessage(-1);
																	}
																}
															}.start();
														}
													}
												} else {
													new Thread() {
														public void run() {
															if (library.startGenius(status.getDatabaseId(),
																	status.getTrackId())) {
																Intent intent = new Intent(ErnisRemoteActivity.this, PlaylistWahlActivity.class);
																intent.putExtra("Playlist", Long.toString(session.getGeniusPlaylistID()));
																intent.putExtra("PlaylistTitle", "Genius");
																intent.putExtra("PlaylistPersistentId", Long.toHexString(session.getGeniusPersistentID()).toUpperCase(Locale.US));
																startActivityForResult(intent, 1);
															} else {
																showGeniusNegativeAnswer.removeMessages(-1);
																showGeniusNegativeAnswer.sendEmptyMessage(-1);
															}
														}
													}.start();
												}
											}
											return true;
										} else {
											showDialog(DIALOG_STOP_DJ_ID);
											return true;
										}
									}
								});
					}
					contextmenu.add(R.string.rate_song).setOnMenuItemClickListener(

							new MenuItem.OnMenuItemClickListener() {
								@Override
								public boolean onMenuItemClick(MenuItem item) {
									// Only reveals the setting bar. The rating is sent by its
									// change listener.
									ratingBarSetting.setVisibility(View.VISIBLE);
									return true;
								}
							});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Mirrors the options_menu tap without its status refresh. It toggles the custom overlay
		// each time it is called.
		super.onPrepareOptionsMenu(menu);
		if (relative_layout_menu.getVisibility() == View.INVISIBLE) {
			if (!(dj_guest_mode) && status != null) {
				if (status.isVisualizerExisting()) {
					relative_layout_menu_visualizer.setVisibility(View.VISIBLE);
					if (status.isVisualizerOn()) {

						image_menu_visualizer.setImageResource(R.drawable.ic_menu_visualizer_off);

						text_menu_visualizer.setText(R.string.visualizer_off);
					} else {

						image_menu_visualizer.setImageResource(R.drawable.ic_menu_visualizer_on);
						text_menu_visualizer.setText(R.string.visualizer_on);
					}
				} else {

					relative_layout_menu_visualizer.setVisibility(View.GONE);
				}
			} else {
				relative_layout_menu_visualizer.setVisibility(View.GONE);
			}

			if (!(iTunes11)) {
				image_menu_un_dj.setImageResource(R.drawable.ic_menu_dj);
				text_menu_un_dj.setText("DJ");
			} else {
				image_menu_un_dj.setImageResource(R.drawable.ic_menu_un);
				text_menu_un_dj.setText("Up Next");
			}
			relative_layout_menu.setVisibility(View.VISIBLE);
		} else {
			relative_layout_menu.setVisibility(View.INVISIBLE);
		}
		return true;
	}

	public static int get_PlayStatus() {
		// The static getters fall back when disconnected: play status 0, nothing happened,
		// revision 1, ids 0 and Genius not selectable.
		if (session != null && status != null) {
			return status.getPlayStatus();
		} else {
			return 0;
		}
	}

	public static boolean get_SomethingHappen() {
		if (session != null && status != null) {
			return status.getSomethingHappen();
		} else {
			return false;
		}
	}

	public static long get_StatusRevision() {
		if (session != null && status != null) {
			return status.getRevision();
		} else {
			return 1;
		}
	}

	public static int get_CurrentPlaySongID() {
		if (session != null && status != null) {
			// The cast keeps the low 32 bits of the id.
			return (int) status.getTrackId();
		} else {
			return 0;
		}
	}

	public static int get_ContainerItemId() {
		if (session != null && status != null) {
			return (int) status.getContainerItemId();
		} else {
			return 0;
		}
	}

	public static boolean get_isGeniusSelectable() {
		if (session != null && status != null) {
			return status.isGeniusSelectable();
		} else {
			return false;
		}
	}

	public static boolean get_albumListReady() {
		return album_list_loaded.get();
	}

	public static boolean get_artistListReady() {
		return artist_list_loaded.get();
	}

	public static boolean get_genreListReady() {
		return genre_list_loaded.get();
	}

	public static boolean get_playlistListReady() {
		return playlist_list_loaded.get();
	}

	public static void load_albumList() {
		// Reads the name-sorted and artist-sorted lists, then derives the merged list. The flag is
		// false throughout, so readers see the lists as ready only after all three are assigned.
		if (library != null) {
			album_list_loaded.set(false);
			albumList_album = library.readAlbumsList("SORT_BY_ALBUMNAME");
			albumList_artistCEnd = library.readAlbumsList("SORT_BY_ARTIST");
			albumList_artistCBetween = sort_albumList(albumList_artistCEnd, "SORT_BY_ARTIST_BETWEEN");
			album_list_loaded.set(true);
		}
	}

	public static void load_albumListForHandler() {
		// Reads only the name list and leaves album_list_loaded unchanged, so a later
		// load_albumList still does its full read.
		if (library != null) {
			albumList_album = library.readAlbumsList("SORT_BY_ALBUMNAME");
		}
	}

	// read artistList
	public static void load_artistList() {

		if (library != null) {
			artist_list_loaded.set(false);
			artistList = library.readArtists();
			artist_list_loaded.set(true);
		}
	}

	// read genreList
	public static void load_genreList() {

		if (library != null) {
			genre_list_loaded.set(false);
			genreList = library.readGenres();
			genre_list_loaded.set(true);
		}
	}

	public static void set_customResultCode(int customResultCode) {
		ErnisRemoteActivity.customResultCode = customResultCode;
	}

	// album list
	// return the album list for the given sort order
	public static List<Response> get_albumList(String album_key) {
		// A null key, and any key other than the two named ones, returns the merged list.
		if (album_key == null)
			album_key = "SORT_BY_ARTIST_BETWEEN";

		// get List
		if (album_key.contentEquals("SORT_BY_ALBUMNAME")) {
			return albumList_album;
		} else if (album_key.contentEquals("SORT_BY_ARTIST")) {
			return albumList_artistCEnd;
		} else {
			return albumList_artistCBetween;
		}
	}

	// artist list
	public static List<Response> get_artistList() {
		return artistList;
	}

	// genre list
	public static List<Response> get_genreList() {
		return genreList;
	}

	// playlist list
	public static List<Response> get_playlistList() {
		return playlistList;
	}

	// read playlistList
	public static void load_playlistList() {

		if (library != null) {
			playlist_list_loaded.set(false);
			// pref_show_playlist_with_zero_items decides whether empty playlists are read.
			playlistList = library.readPlaylists(prefs.getBoolean("pref_show_playlist_with_zero_items", false));
			playlist_list_loaded.set(true);
		}
	}

	// is Album a compilation of different artists
	public static boolean isAlbumACompilation(String albumID) {
		// An album counts as a compilation when its album artist (asar under iTunes12, asaa
		// otherwise) is empty. The first entry whose mper matches decides. A null id or no match
		// gives false.
		boolean isCollection = false;
		int i, n;
		String mper = "", album_artist = "";

		if (albumID == null)
			return isCollection;

		n = albumList_album.size();

		for (i = 0; i < n; i++) {
			try {
				mper = albumList_album.get(i).getNumberString("mper");
				if (mper == null) {
					mper = "";
				}

				if (mper.contentEquals(albumID)) {
					if (iTunes12) {
						album_artist = albumList_album.get(i).getString("asar"); // daap.songartist
					} else {
						album_artist = albumList_album.get(i).getString("asaa"); // daap.songalbumartist
					}

					if (album_artist.length() == 0) {
						isCollection = true;
					} else {
						isCollection = false;
					}

					return isCollection;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return isCollection;
	}

	// return a sorted list of albums
	public static List<Response> sort_albumList(List<Response> albumlist, String sort_order) {
		// Reads the input as n1 entries with an artist followed by count_am entries without one,
		// as the SORT_BY_ARTIST list is laid out. It merges the two runs by comparing each artist
		// with the next artist-less title, ignoring case and a leading "THE ". Other sort orders,
		// and lists without both kinds of entry, come back as the same object.
		List<Response> res_List = albumlist;
		List<Response> eListParts = new LinkedList<Response>();

		if (sort_order.contentEquals("SORT_BY_ARTIST_BETWEEN")) {
			String eAlbum_temp = "";
			int i;
			int n1, kA, kZ;
			int n_entries;

			// 1. count entries with an empty artist entry
			int count_am = 0;
			n_entries = albumlist.size();
			for (i = 0; i < n_entries; i++) {
				try {
					if (iTunes12)
						eAlbum_temp = albumlist.get(i).getString("asar"); // daap.songartist
					else
						eAlbum_temp = albumlist.get(i).getString("asaa"); // daap.songalbumartist

				} catch (Exception e) {
					e.printStackTrace();
				}

				if (eAlbum_temp.length() == 0) {
					count_am++;
				}
			}

			// 2. proof data available
			if (n_entries > count_am) {

				// Example: artists Alpha and Zulu, artist-less Mix and Nova. Alpha is taken (MIX ≥
				// ALPHA), then Mix (MIX < ZULU). The artist-less cursor now sits on the last
				// index, so Zulu comes next and then Nova, giving Alpha, Mix, Zulu, Nova.
				n1 = n_entries - count_am; // = difference

				// if count_am is more than 0, then create list
				if ((count_am > 0) && (n1 > 0)) {
					// process albumlist

					kA = 0;
					kZ = n1;

					// Exactly n_entries items are emitted. Each cursor stops at the last index
					// instead of running past the end.
					for (i = 0; i < n_entries; i++) {
						String eCompare = null, eTitle = null;
						try {
							if (iTunes12)
								eCompare = albumlist.get(kA).getString("asar"); // daap.songartist
							else
								eCompare = albumlist.get(kA).getString("asaa"); // daap.songalbumartist

							if (eCompare == null)
								eCompare = "";
							eCompare = eCompare.toUpperCase(Locale.US);
						} catch (Exception e) {
							e.printStackTrace();
						}

						try {
							eTitle = albumlist.get(kZ).getString("minm"); // dmap.itemname
							if (eTitle == null)
								eTitle = "";
							eTitle = eTitle.toUpperCase(Locale.US);
						} catch (Exception e) {
							e.printStackTrace();
						}

						if (eCompare == null)
							eCompare = "";
						if (eTitle == null)
							eTitle = "";

						// exclude 'The' from comparison, for backward and
						// forward
						// sort order
						if (eCompare.startsWith("THE ")) {
							eCompare = eCompare.substring(4);
						}
						if (eTitle.startsWith("THE ")) {
							eTitle = eTitle.substring(4);
						}

						// check if starts with Numbers
						if (eTitle.startsWith("0") || eTitle.startsWith("1") || eTitle.startsWith("2")
								|| eTitle.startsWith("3") || eTitle.startsWith("4") || eTitle.startsWith("5")
								|| eTitle.startsWith("6") || eTitle.startsWith("7") || eTitle.startsWith("8")
								|| eTitle.startsWith("9")) {
							// Titles starting with a digit take from the artist run while it still
							// has entries (kA < n1), otherwise from the artist-less run.
							if (kA < n1) {
								// set AlbumObject
								eListParts.add(albumlist.get(kA));
								if (kA < n_entries - 1)
									kA++;
							} else {
								// set AlbumObject
								eListParts.add(albumlist.get(kZ));
								if (kZ < n_entries - 1)
									kZ++;
							}
						}
						// check if first letter is lower or higher than
						// alphabetic
						else if ((eCompare.length() != 0)
								&& ((eTitle.compareTo(eCompare) >= 0) || (kZ >= (n_entries - 1)))) {
							// set AlbumObject
							eListParts.add(albumlist.get(kA));
							if (kA < n_entries - 1)
								kA++;
						} else {
							// set AlbumObject
							eListParts.add(albumlist.get(kZ));
							kZ++;

							// stay at the last entry when the end of the list is reached
							if (kZ > (n_entries - 1))
								kZ = n_entries - 1;
						}
					}

					// reset albumlist for processing
					res_List = eListParts;
				}
			}
		}

		return res_List;
	}

	// get individual layout preferences
	public static void set_individual_Layout() {
		// Reads the layout preferences and applies them to views that already exist, so it needs
		// prefs and every view field set, as onCreate ensures. It also rereads several behaviour
		// preferences that onActivityResult relies on after settings.
		String settings_layout_value = "SMALL";

		// 1st, read preferences and update variables
		settings_layout_value = prefs.getString("layout_title_font_size_value", "SMALL");
		if (settings_layout_value != null) {
			if (settings_layout_value.length() != 0) {
				if (settings_layout_value.contentEquals("MEDIUM")) {
					title_font_size = Constants.MEDIUM;
				} else if (settings_layout_value.contentEquals("LARGE")) {
					title_font_size = Constants.LARGE;
				} else {
					title_font_size = Constants.SMALL;
				}
			} else {
				title_font_size = Constants.SMALL;
			}
		}

		settings_layout_value = prefs.getString("layout_button_size_value", "SMALL");
		if (settings_layout_value != null) {
			if (settings_layout_value.length() != 0) {
				if (settings_layout_value.contentEquals("MEDIUM")) {
					control_button_size = Constants.MEDIUM;
				} else if (settings_layout_value.contentEquals("LARGE")) {
					control_button_size = Constants.LARGE;
				} else {
					control_button_size = Constants.SMALL;
				}
			} else {
				control_button_size = Constants.SMALL;
			}
		}

		// 2nd, set layout values and sizes
		// Album Title 3 sizes: 14, 18, 21
		if (title_font_size == Constants.MEDIUM) {

			if (radio_is_active == true) {
				watch_list_Image.setImageResource(R.drawable.audio_m_pl_r_btn);
			} else {
				// watchlist or upnext list active
				if (watchlist_btn_state == WATCHLIST_STATE_DJ) {
					watch_list_Image.setImageResource(R.drawable.audio_m_pl_dj_btn);
				} else if (watchlist_btn_state == WATCHLIST_STATE_GENIUS) {
					watch_list_Image.setImageResource(R.drawable.audio_m_pl_g_btn);
				} else if (watchlist_btn_state == WATCHLIST_STATE_UPNEXT) {
					watch_list_Image.setImageResource(R.drawable.audio_m_pl_un_btn);
				} else {
					watch_list_Image.setImageResource(R.drawable.audio_m_pl_pl_btn);
				}
			}

			trackName.setTextSize(18);
			trackArtist.setTextSize(18);
			trackAlbum.setTextSize(18);
			album_detail_Image.setImageResource(R.drawable.audio_m_album_btn);

		} else if (title_font_size == Constants.LARGE) {

			if (radio_is_active == true) {
				watch_list_Image.setImageResource(R.drawable.audio_l_pl_r_btn);
			} else {
				// watchlist or upnext list active
				if (watchlist_btn_state == WATCHLIST_STATE_DJ) {
					watch_list_Image.setImageResource(R.drawable.audio_l_pl_dj_btn);
				} else if (watchlist_btn_state == WATCHLIST_STATE_GENIUS) {
					watch_list_Image.setImageResource(R.drawable.audio_l_pl_g_btn);
				} else if (watchlist_btn_state == WATCHLIST_STATE_UPNEXT) {
					watch_list_Image.setImageResource(R.drawable.audio_l_pl_un_btn);
				} else {
					watch_list_Image.setImageResource(R.drawable.audio_l_pl_pl_btn);
				}
			}

			trackName.setTextSize(21);
			trackArtist.setTextSize(21);
			trackAlbum.setTextSize(21);
			album_detail_Image.setImageResource(R.drawable.audio_l_album_btn);

		} else {

			if (radio_is_active == true) {
				watch_list_Image.setImageResource(R.drawable.audio_s_pl_r_btn);
			} else {
				// watchlist or upnext list active
				if (watchlist_btn_state == WATCHLIST_STATE_DJ) {
					watch_list_Image.setImageResource(R.drawable.audio_s_pl_dj_btn);
				} else if (watchlist_btn_state == WATCHLIST_STATE_GENIUS) {
					watch_list_Image.setImageResource(R.drawable.audio_s_pl_g_btn);
				} else if (watchlist_btn_state == WATCHLIST_STATE_UPNEXT) {
					watch_list_Image.setImageResource(R.drawable.audio_s_pl_un_btn);
				} else {
					watch_list_Image.setImageResource(R.drawable.audio_s_pl_pl_btn);
				}
			}

			trackName.setTextSize(14);
			trackArtist.setTextSize(14);
			trackAlbum.setTextSize(14);
			album_detail_Image.setImageResource(R.drawable.audio_s_album_btn);
		}

		// Buttons
		if (control_button_size == Constants.MEDIUM) {
			if (genius_btn_state == GENIUS_STATE_ACTIVE) {
				// switched on
				genius_button.setImageResource(R.drawable.audio_m_genius_active);
			} else {
				// switched off
				genius_button.setImageResource(R.drawable.audio_m_genius_inactive);
			}

			if (iTunes11 == true) {
				if (up_next_active_status == true) {
					dj_menu_button.setImageResource(R.drawable.audio_m_upnext_active_btn);
				} else {
					dj_menu_button.setImageResource(R.drawable.audio_m_upnext_btn);
				}
			} else {
				dj_menu_button.setImageResource(R.drawable.audio_m_dj_btn);
			}
			// Padding is given in dp and converted with rounding. Example: at density 1.5, 28 ×
			// 1.5 + 0.5 = 42.5, which becomes 42 px.
			dj_menu_button.setPadding(0, 0, (int) ((28 * scale) + 0.5f), 0);

			music_library_button.setImageResource(R.drawable.audio_m_library_btn);
			music_library_button.setPadding((int) ((27 * scale) + 0.5f), 0, 0, 0);
			airplay_speaker.setImageResource(R.drawable.audio_m_airplay_btn);
			// This method only hides the speaker button. handlerForGetSpeakers is what shows it.
			if (SPEAKERS.size() <= 1)
				airplay_speaker.setVisibility(View.INVISIBLE);

			// Without a status, the buttons show shuffle off, play and repeat off.
			if (status != null) {
				if (status.getShuffle() == 0) {
					// switched off
					audio_shuffle.setImageResource(R.drawable.audio_m_shuffle_off);
				} else {
					// switched on
					audio_shuffle.setImageResource(R.drawable.audio_m_shuffle_on);
				}

				// Only playing shows the pause image. Any other value shows the play image.
				if (status.getPlayStatus() == Constants.STATE_PLAYING) {
					// switched on -> play picture is active
					controlPause.setImageResource(R.drawable.audio_m_pause_btn);
				} else {
					// switched off
					controlPause.setImageResource(R.drawable.audio_m_play_btn);
				}

				if (status.getRepeat() == 2) {
					// repeat all
					audio_repeat.setImageResource(R.drawable.audio_m_repeat_all);
				} else if (status.getRepeat() == 1) {
					// repeat 1
					audio_repeat.setImageResource(R.drawable.audio_m_repeat_single);
				} else {
					// repeat off
					audio_repeat.setImageResource(R.drawable.audio_m_repeat_off);
				}
			} else {
				// status not set
				audio_shuffle.setImageResource(R.drawable.audio_m_shuffle_off);
				controlPause.setImageResource(R.drawable.audio_m_play_btn);
				audio_repeat.setImageResource(R.drawable.audio_m_repeat_off);
			}
			controlPrev.setImageResource(R.drawable.audio_m_previous_btn);
			controlNext.setImageResource(R.drawable.audio_m_next_btn);

		} else if (control_button_size == Constants.LARGE) {
			if (genius_btn_state == GENIUS_STATE_ACTIVE) {
				// switched on
				genius_button.setImageResource(R.drawable.audio_l_genius_active);
			} else {
				// switched off
				genius_button.setImageResource(R.drawable.audio_l_genius_inactive);
			}

			if (iTunes11 == true) {
				if (up_next_active_status == true) {
					dj_menu_button.setImageResource(R.drawable.audio_l_upnext_active_btn);
				} else {
					dj_menu_button.setImageResource(R.drawable.audio_l_upnext_btn);
				}
			} else {
				dj_menu_button.setImageResource(R.drawable.audio_l_dj_btn);
			}
			dj_menu_button.setPadding(0, 0, (int) ((34 * scale) + 0.5f), 0);

			music_library_button.setImageResource(R.drawable.audio_l_library_btn);
			music_library_button.setPadding((int) ((33 * scale) + 0.5f), 0, 0, 0);
			airplay_speaker.setImageResource(R.drawable.audio_l_airplay_btn);
			if (SPEAKERS.size() <= 1)
				airplay_speaker.setVisibility(View.INVISIBLE);

			if (status != null) {
				if (status.getShuffle() == 0) {
					// switched off
					audio_shuffle.setImageResource(R.drawable.audio_l_shuffle_off);
				} else {
					// switched on
					audio_shuffle.setImageResource(R.drawable.audio_l_shuffle_on);
				}

				if (status.getPlayStatus() == Constants.STATE_PLAYING) {
					// switched on -> play picture is active
					controlPause.setImageResource(R.drawable.audio_l_pause_btn);
				} else {
					// switched off
					controlPause.setImageResource(R.drawable.audio_l_play_btn);
				}

				if (status.getRepeat() == 2) {
					// repeat all
					audio_repeat.setImageResource(R.drawable.audio_l_repeat_all);
				} else if (status.getRepeat() == 1) {
					// repeat 1
					audio_repeat.setImageResource(R.drawable.audio_l_repeat_single);
				} else {
					// repeat off
					audio_repeat.setImageResource(R.drawable.audio_l_repeat_off);
				}
			} else {
				// status not set
				audio_shuffle.setImageResource(R.drawable.audio_l_shuffle_off);
				controlPause.setImageResource(R.drawable.audio_l_play_btn);
				audio_repeat.setImageResource(R.drawable.audio_l_repeat_off);
			}
			controlPrev.setImageResource(R.drawable.audio_l_previous_btn);
			controlNext.setImageResource(R.drawable.audio_l_next_btn);

		} else {
			// ======= SMALL =========
			if (genius_btn_state == GENIUS_STATE_ACTIVE) {
				// switched on
				genius_button.setImageResource(R.drawable.audio_s_genius_active);
			} else {
				// switched off
				genius_button.setImageResource(R.drawable.audio_s_genius_inactive);
			}

			if (iTunes11 == true) {
				if (up_next_active_status == true) {
					dj_menu_button.setImageResource(R.drawable.audio_s_upnext_active_btn);
				} else {
					dj_menu_button.setImageResource(R.drawable.audio_s_upnext_btn);
				}
			} else {
				dj_menu_button.setImageResource(R.drawable.audio_s_dj_btn);
			}
			dj_menu_button.setPadding(0, 0, (int) ((24 * scale) + 0.5f), 0);

			music_library_button.setImageResource(R.drawable.audio_s_library_btn);
			music_library_button.setPadding((int) ((23 * scale) + 0.5f), 0, 0, 0);

			airplay_speaker.setImageResource(R.drawable.audio_s_airplay_btn);
			if (SPEAKERS.size() <= 1)
				airplay_speaker.setVisibility(View.INVISIBLE);

			if (status != null) {
				if (status.getShuffle() == 0) {
					// switched off
					audio_shuffle.setImageResource(R.drawable.audio_s_shuffle_off);
				} else {
					// switched on
					audio_shuffle.setImageResource(R.drawable.audio_s_shuffle_on);
				}

				if (status.getPlayStatus() == Constants.STATE_PLAYING) {
					// switched on -> play picture is active
					controlPause.setImageResource(R.drawable.audio_s_pause_btn);
				} else {
					// switched off
					controlPause.setImageResource(R.drawable.audio_s_play_btn);
				}

				if (status.getRepeat() == 2) {
					// repeat all
					audio_repeat.setImageResource(R.drawable.audio_s_repeat_all);
				} else if (status.getRepeat() == 1) {
					// repeat 1
					audio_repeat.setImageResource(R.drawable.audio_s_repeat_single);
				} else {
					// repeat off
					audio_repeat.setImageResource(R.drawable.audio_s_repeat_off);
				}
			} else {
				// status not set
				audio_shuffle.setImageResource(R.drawable.audio_s_shuffle_off);
				controlPause.setImageResource(R.drawable.audio_s_play_btn);
				audio_repeat.setImageResource(R.drawable.audio_s_repeat_off);
			}
			controlPrev.setImageResource(R.drawable.audio_s_previous_btn);
			controlNext.setImageResource(R.drawable.audio_s_next_btn);
		}

		// other setings

		// Blur-Patch
		blur_song_cover = prefs.getBoolean("blur_song_cover", true);

		// iTunes 11 settings
		genius_active_for_itunes11 = prefs.getBoolean("genius_active_for_itunes11", true);
		delete_upnext_list_on_genius = prefs.getBoolean("delete_upnext_list_on_genius", true);

		ask_before_exit = prefs.getBoolean("pref_ask_before_exit", true);
		automatic_reconnection = prefs.getBoolean("pref_automatic_reconnection", true);
		show_album_list_on_start = prefs.getBoolean("show_album_list_on_start", true);
		swiping_active = prefs.getBoolean("pref_swipe_function", true);
		volume_seek_bar_visibility = prefs.getBoolean("show_volume_seek_bar", true);
		showRemainingSongTime = prefs.getBoolean("show_remaining_song_time", true);
		// Same parsing as in onCreate, so a changed step takes effect after the next call.
		settings_layout_value = prefs.getString("volume_key_incdec_value", "5");
		if (settings_layout_value != null) {
			if (settings_layout_value.length() != 0 && settings_layout_value.length() < 3) {
				volume_key_incdec_value = Integer.parseInt(settings_layout_value);
			} else {
				volume_key_incdec_value = 5;
			}
		} else {
			volume_key_incdec_value = 5;
		}

		settings_layout_value = prefs.getString("space_to_bottom", "2");
		if (settings_layout_value != null) {
			if (settings_layout_value.length() != 0 && settings_layout_value.length() < 4) {
				spaceToBottom = Integer.parseInt(settings_layout_value);
			} else {
				spaceToBottom = 2;
			}
		} else {
			spaceToBottom = 2;
		}
		if (spaceToBottom > 100) {
			spaceToBottom = 100;
		} else if (spaceToBottom < 0) {
			spaceToBottom = 2;
		}
		// Reapplies the possibly changed bottom padding straight away.
		seekBoxAndControl.setPadding(0, 2, 0, spaceToBottom);

		if (dj_guest_mode == false) {
			if (volume_seek_bar_visibility == true) {
				seekBarVolume.setVisibility(View.VISIBLE);
			} else {
				seekBarVolume.setVisibility(View.GONE);
			}
		}

		// Same Genius visibility rule as statusUpdate case 3. Without a status the button is
		// hidden.
		if (dj_guest_mode == false) {
			if (status != null) {
				if (status.isGeniusSelectable() == true) {
					if ((iTunes11 == true) && (genius_active_for_itunes11 == false)) {
						genius_button.setVisibility(View.INVISIBLE);
					} else {
						genius_button.setVisibility(View.VISIBLE);
					}
				} else {
					genius_button.setVisibility(View.INVISIBLE);
				}
			} else {
				genius_button.setVisibility(View.INVISIBLE);
			}
		} else {
			genius_button.setVisibility(View.GONE);
		}

	}

	public static void sendPLAYPAUSE() {
		
		// Not available in DJ guest mode
		if ((session == null) || (status == null) || dj_guest_mode)
			return;
		
		if (status.getPlayStatus() == Constants.STATE_PLAYING)
			session.controlPause();
		else 
			session.controlPlay();

	}
	
	public static void sendPREV() {
		
		// Not available in DJ guest mode
		if ((session == null) || (dj_guest_mode))
			return;
		
		// Clears the radio genre just as the on-screen button and the swipe do.
		radio_genre_is_known = false;
		session.controlPrev();

	}
	
	public static void sendNEXT() {

		// Not available in DJ guest mode
		if ((session == null) || (dj_guest_mode))
			return;

		set_radio_genre_is_known(false);
		session.controlNext();

	}
	
	public static String getCurrentTrackName () {
	    // Reads the label on screen, not the status, so the result is whatever the last track
	    // message drew.
	    return ( trackName.getText().toString() );
	}
	
	public static String getCurrentTrackArtist () {
	    return ( trackArtist.getText().toString() );
	}
	
	public static Bitmap getTrackCoverERA() {
		return localCover;
	}
	
	public static boolean getiTunes11() {
		return iTunes11;
	}
	
	public static void set_radio_genre_is_known (boolean isknown) {
		radio_genre_is_known = isknown;
	}
	
	public static boolean get_radio_is_active () {
		return radio_is_active;
	}
	
	public static long getVoteCounter() {
		// Count kept in pref_votingcounter, 0 when none is stored.
		return prefs.getLong("pref_votingcounter", 0);
	}

	public static void incVoteCounter() {
		// Adds one and commits synchronously.
		long voteCounter = prefs.getLong("pref_votingcounter", 0);
		voteCounter++;
		
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("pref_votingcounter", voteCounter);
		editor.commit();
    }
    
	public static void updateWidgetData() {
		// After a 100 ms pause on a new thread, it re-sends title, cover (300 px, left out when
		// there is no cover) and play state to widgets. It does so only while a widget exists and
		// an activity is running.
		Thread t = new Thread() {
			
			@Override
			public void run() {
				try {
					if ((session == null) || (status == null)) {
						return;
					}
					
					Thread.sleep(100);
					
					// Only broadcast if a widget exists
					if (prefs.getBoolean("remote_widget_exist", false) && (activityIsRunning == true))
						{

							
							Intent titleIntent = new Intent("de.ZendeDor.Remote.Trial.TITLE_ARTIST_ALBUM");
							titleIntent.putExtra("Title",trackName.getText());
							titleIntent.putExtra("Artist",trackArtist.getText());
							titleIntent.putExtra("Album",trackAlbum.getText());
							thisActivity.sendBroadcast(titleIntent);
									
							Intent coverIntent = new Intent("de.ZendeDor.Remote.Trial.COVER");
							if (localCover != null)
								coverIntent.putExtra("BitmapImage", Bitmap.createScaledBitmap(localCover, 300, 300, true));
							thisActivity.sendBroadcast(coverIntent);

							Intent statusIntent = new Intent("de.ZendeDor.Remote.Trial.PLAYSTATUS");
							// Any play status other than playing is reported as Pause.
							statusIntent.putExtra("Status",(status.getPlayStatus() == Constants.STATE_PLAYING ? "Play" : "Pause"));
							thisActivity.sendBroadcast(statusIntent);
						}
				
				} catch (InterruptedException e) 
				{ e.printStackTrace(); }
			}
		};
		t.start();

	}
	
	// Whether the screen was on, as tracked by the ScreenReceiver
	public static boolean get_ScreenReceiver() {
		// The flag belongs to ScreenReceiver and changes with each screen-on or screen-off
		// broadcast it gets.
		return ScreenReceiver.wasScreenOn;
	}
    public static synchronized ErnisRemoteActivity getInstance() {
            return thisActivity;
    }
	
	private static void exit_with_connection_lost() {
			
    	// Posts the toast and finishes the current instance with RESULT_OK. It needs thisActivity.
    	showConnectionLost.removeMessages(-1);
    	showConnectionLost.sendEmptyMessage(-1);
    	thisActivity.setResult(RESULT_OK);
    	thisActivity.finish();
	}
	
	/**
	 * Handles one row of the speakers dialog. Row 0 (null speaker) sets the master volume and
	 * rescales every visible speaker row. A speaker row that reaches the master becomes the
	 * master. A loudest speaker lowered below it either stays the master or hands that role to the
	 * next loudest, and any other lowered row only changes its own relative volume.
	 */
	public class VolumeSeekBarListener implements SeekBar.OnSeekBarChangeListener {
		
		private final Speaker speaker;
		/**
		 * Id and index of the loudest other speaker, found when a master speaker is lowered. They
		 * are sent from a later thread.
		 */
		private long secondAMV_SpeakerID = 0;
		private int secondAMV_Position = 0;
		private int position;

		public VolumeSeekBarListener(Speaker speaker, int position) {
			super();
			this.speaker = speaker;
			this.position = position;

		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			dragging = true;
			dragging_volume_buttons = true;
			lastSystemTimeForVolume = System.currentTimeMillis();
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			
			// After release, reads the speakers again on a worker thread and recomputes both
			// arrays from the current master. The rows themselves are not redrawn here.
			Thread refreshUI = new Thread() {
				
				@Override
				public void run() {
					// refresh list
					
					SPEAKERS = status.getSpeakers();
					
					for (int i = 0; i < SPEAKERS.size(); i++) { 
						int rel = SPEAKERS.get(i).getRelativeVolume();
						// Example: master 70 and relative 40 give 70 × 40 / 100 = 28.
						int abs = (current_volume * rel / 100);
						rel_airplayvolumes[i] = rel;
						abs_airplayvolumes[i] = abs;
					}
					
				}
			};
			refreshUI.start();	

			
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
							
			if (!fromUser) {
				return;
			}
			
			dragging_volume_buttons = true;
			lastSystemTimeForVolume = System.currentTimeMillis();
		
			// Master row: every visible speaker row gets master × relative / 100. Example: master
			// 60 and relative 50 set the row to 30. Row i + 1 is updated only while visible, and
			// getChildAt takes the index among visible children.
			if (this.position == 0) {
				current_volume = seekBar.getProgress();
				seekBarVolume.setProgress(current_volume);
		
				for (int i = 0; i < SPEAKERS.size(); i++) {
									
					int rel = SPEAKERS.get(i).getRelativeVolume();
					int abs = (current_volume * rel / 100);
	
					if (i + 1 >= speakerLV.getFirstVisiblePosition()
					
							&& i + 1 <= speakerLV.getLastVisiblePosition()) {
						
						int vpos = (i + 1) - speakerLV
						.getFirstVisiblePosition();
		
						View v = speakerLV.getChildAt(vpos);
						SeekBar current = (SeekBar) v.findViewById(R.id.speakerVolumeBar);

						current.setProgress(abs);
					}
				}
						
				Thread setAirplay = new Thread() {
					@Override
					public void run() {
						if (session != null)
							session.controlVolume(current_volume);
					}
				};
		
				setAirplay.start();
				
			} else if (seekBar.getProgress() < current_volume){
				
				// Only a speaker at 100 % relative can be setting the master, so only then is the
				// master moved.
				if ((rel_airplayvolumes[this.position - 1] == 100)) {
										
					int secondAirplayMastervolume = 0;
					for (int i = 0; i < SPEAKERS.size(); i++) {
						if (i == this.position - 1)
							continue;
						int currentSpeakerVolume = abs_airplayvolumes[i];
						
						if (currentSpeakerVolume > secondAirplayMastervolume) {
							secondAirplayMastervolume = currentSpeakerVolume;
							secondAMV_SpeakerID = SPEAKERS.get(i).getId();
							secondAMV_Position = i;
						}
					}
					
					// Still at least as loud as every other speaker, so it stays the master, the
					// master follows it down and all relatives are recomputed. Example: master 80,
					// this speaker to 60, others at 40 and 20 give master 60 and relatives 100, 66
					// and 33.
					if (seekBar.getProgress() >= secondAirplayMastervolume) {
						
						// refresh list
						abs_airplayvolumes[this.position - 1] = seekBar.getProgress();
						
						current_volume = abs_airplayvolumes[this.position - 1];
						seekBarVolume.setProgress(current_volume);
						
						
									// Row 0 is the master row, updated only while it is visible.
									if (0 >= speakerLV
											.getFirstVisiblePosition()

											&& 0 <= speakerLV
													.getLastVisiblePosition()) {

										int vpos = 0 - speakerLV
												.getFirstVisiblePosition();

										View v = speakerLV.getChildAt(vpos);
										SeekBar current = (SeekBar) v
												.findViewById(R.id.speakerVolumeBar);

										current.setProgress(current_volume);
									}


						// und relative seekbars neu berechnen
						for (int i = 0; i < SPEAKERS.size(); i++) {
							// Relatives are recomputed only while the master is above 0, which
							// avoids dividing by zero.
							if (current_volume > 0)
								rel_airplayvolumes[i] = abs_airplayvolumes[i]
										* 100 / current_volume;
						}
						Thread setAirplay = new Thread() {
							@Override
							public void run() {
								if (status != null)
									try {
										status.setAbsoluteVolume(speaker.getId(),
												abs_airplayvolumes[position -1]);
									} catch (Exception e) {
										e.printStackTrace();
									}
							}
						};

						setAirplay.start();

					} else {
						// refresh list
						current_volume = secondAirplayMastervolume;
						seekBarVolume.setProgress(current_volume);
						
						
									if (0 >= speakerLV
											.getFirstVisiblePosition()

											&& 0 <= speakerLV
													.getLastVisiblePosition()) {

										int vpos = 0 - speakerLV
												.getFirstVisiblePosition();

										View v = speakerLV.getChildAt(vpos);
										SeekBar current = (SeekBar) v
												.findViewById(R.id.speakerVolumeBar);

										current.setProgress(current_volume);
									}


						// und relative seekbars neu berechnen
						for (int i = 0; i < SPEAKERS.size(); i++) {
							if (current_volume > 0)
								rel_airplayvolumes[i] = abs_airplayvolumes[i]
										* 100 / current_volume;
						}
						
						if (current_volume > 0)
							rel_airplayvolumes[this.position - 1] = seekBar.getProgress() *100/
																current_volume;												


						
						Thread setAirplay = new Thread() {
							@Override
							public void run() {
								if (status != null)
									try {
										status.setAbsoluteVolume(secondAMV_SpeakerID,
												abs_airplayvolumes[secondAMV_Position]);
										status.setRelativeVolume(speaker.getId(),
												rel_airplayvolumes[position - 1]);
									} catch (Exception e) {
										e.printStackTrace();
									}
							}
						};

						setAirplay.start();
						
					}
				} else {
					// set correct values to arrays 
					abs_airplayvolumes[this.position - 1] = seekBar.getProgress();
					rel_airplayvolumes[this.position - 1] = 0;
					
					if (current_volume > 0)
						rel_airplayvolumes[this.position - 1] = abs_airplayvolumes[this.position - 1] * 100 /
																	current_volume;
					
					Thread setAirplay = new Thread() {
						@Override
						public void run() {
							if (status != null)
								try {
									status.setRelativeVolume(speaker.getId(),
											rel_airplayvolumes[position - 1]);
								} catch (Exception e) {
									e.printStackTrace();
								}
						}
					};

					setAirplay.start();
					
				}

			} else  {
				// refresh list
				abs_airplayvolumes[this.position - 1] = seekBar.getProgress();
				rel_airplayvolumes[this.position - 1] = 100;
				current_volume = abs_airplayvolumes[this.position - 1];
				seekBarVolume.setProgress(current_volume);
				
				
							if (0 >= speakerLV
									.getFirstVisiblePosition()

									&& 0 <= speakerLV
											.getLastVisiblePosition()) {

								int vpos = 0 - speakerLV
										.getFirstVisiblePosition();

								View v = speakerLV.getChildAt(vpos);
								SeekBar current = (SeekBar) v
										.findViewById(R.id.speakerVolumeBar);

								current.setProgress(current_volume);
							}

				// und relative seekbars neu berechnen
				for (int i = 0; i < SPEAKERS.size(); i++) {
					if (current_volume > 0)
						rel_airplayvolumes[i] = abs_airplayvolumes[i] * 100 /
																current_volume;
				}

				Thread setAirplay = new Thread() {
					@Override
					public void run() {
							if (status != null)
								try {
									status.setAbsoluteVolume(speaker.getId(),
											abs_airplayvolumes[position - 1]);
								} catch (Exception e) {
									e.printStackTrace();
								}
							
							
					}
				};

				setAirplay.start();
			}
		}
	}
	

	public static void updateNotificationFromOutside(int notify_id) {
		// Refreshes the notification for the given id, and the lock-screen controls when enabled,
		// only while a status exists.
		if ((status != null))
		{
			backend.showNotification(false, true, notify_id);
			if (show_lockscreen_control == true)
				backend.UpdateLockScreen(false, true, notify_id);
		}
	}
	

	public static boolean getTrial() {
		return (true);
	}

	public static void startErnisRemote() {
	}
	
	/**
	 * 
	 * this class holds the speaker-list information for the listview
	 *
	 */
	public class SpeakersAdapter extends BaseAdapter {
		
	    private final LayoutInflater inflater;
	    
	    public SpeakersAdapter(Context context) {
	        this.inflater = (LayoutInflater) context
	            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }
	    
	    @Override
	    public int getCount() {
	    	// A master row plus one row per speaker, but no rows at all for a single speaker or
	    	// none. Example: 3 speakers give 4 rows.
	    	if (SPEAKERS == null) return 0;
	    	if (SPEAKERS.size() > 1)
	    		return SPEAKERS.size() + 1;
	    	return 0;
	    }

	    @Override
	    public Object getItem(int position) {
	        // Row 0 is the master volume, which has no speaker.
	        return position == 0 ? null : SPEAKERS.get(position - 1);
	    }

	    @Override
	    public long getItemId(int position) {
	        return position;
	    }

	    public void setSpeakerActive(final boolean active, final Speaker speaker) {
			if (speaker == null) return;
			if (status == null) return;

			// The flag changes locally first. The list is redrawn at once, while the whole speaker
			// list is sent on a separate thread. A failed send is only logged, so the checkbox can
			// disagree with the server. The entry of SPEAKERS with the row's id is flagged, as a
			// volume change may have reloaded the list since the row was drawn.
			for (Speaker s : SPEAKERS) if (s.getId() == speaker.getId()) s.setActive(active);

			new Thread() {
				public void run() {
					try {
						status.setSpeakers(SPEAKERS);
					} catch (Exception e) {
						Log.e(TAG, "Speaker Exception:" + e.getMessage());
					}
				}
			}.start();
			this.notifyDataSetChanged();
		}

	    
	    @Override
	    public View getView(final int position, View convertView, ViewGroup parent) {
	        // Inflates a new row on every call, in the size chosen by seek_bars. Drawing a speaker
	        // row stores its relative and absolute volume in the shared arrays at position − 1, so
	        // the arrays match what the list last drew.
	        try {
	        View view;
	        
	        if (seek_bars == null) {
	        	view = this.inflater.inflate(R.layout.element_speaker_small, null);
	        }else if (seek_bars.contentEquals("MEDIUM")) {
	        	view = this.inflater.inflate(R.layout.element_speaker_medium, null);
	        }else if (seek_bars.contentEquals("LARGE")) {
	        	view = this.inflater.inflate(R.layout.element_speaker_large, null);
	        }else {
	        	view = this.inflater.inflate(R.layout.element_speaker_small, null);
			}
	        final CheckBox activeCheckBox = (CheckBox) view.findViewById(R.id.speakerActiveCheckBox);
	        final RelativeLayout subLayout1 = (RelativeLayout) view.findViewById(R.id.relativeLayoutSub1);
	        final TextView nameTextView = (TextView) view.findViewById(R.id.speakerNameTextView);
		    final SeekBar volumeBar = (SeekBar) view.findViewById(R.id.speakerVolumeBar);
		    final RelativeLayout subLayout2 = (RelativeLayout) view.findViewById(R.id.relativeLayoutSub2);
		    
		    final ImageView typeImageView = (ImageView) view.findViewById(R.id.imageAirplayType);
		    
		    // The master row hides the checkbox and type icon and shows current_volume on its bar.
		    if (position == 0) {
		    	//first element -> sum_volume
		    	
		    	view.findViewById(R.id.speaker_background).setBackgroundResource(R.color.holo_background_grey);
		    	
		    	activeCheckBox.setVisibility(View.INVISIBLE);
		    	
		    	nameTextView.setText(R.string.master_volume);
		    	
		    	typeImageView.setVisibility(View.INVISIBLE);
		    	
		    	volumeBar.setEnabled(true);
	    		volumeBar.setProgress(current_volume);
	    		volumeBar.setOnSeekBarChangeListener(new VolumeSeekBarListener(null, position));
	    		
	    		subLayout2.setVisibility(View.VISIBLE);
		    	
		    }else{
		    	
		    	view.findViewById(R.id.speaker_background).setBackgroundResource(R.color.holo_background_bright);

				final Speaker speaker = SPEAKERS.get(position -1);
		    	
		    	nameTextView.setText(speaker.getName());
			    
				
		    	activeCheckBox.setVisibility(View.VISIBLE);
		    	
		    	if (speaker.isLocalSpeaker()){
		    		typeImageView.setImageResource(R.drawable.airplay_monitor_icon);
		    	}else{
		    		typeImageView.setImageResource(R.drawable.airplay_speaker_icon);
		    	}
		    	
		    	activeCheckBox.setChecked(speaker.isActive());
		    	
		    	activeCheckBox.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Sends the new flag through setSpeakerActive, which updates SPEAKERS and
						// posts the whole list to the status.
						setSpeakerActive(activeCheckBox.isChecked(), speaker);
						notifyDataSetChanged();
					}
				});
			    
			    int rel_vol = speaker.getRelativeVolume();
		    	int abs_vol = (current_volume*rel_vol)/100;
		    	
		    	rel_airplayvolumes[position -1] = rel_vol;
		    	abs_airplayvolumes[position -1] = abs_vol;
			    
			    // Active rows drop the vertical-centering rule on the name block and show an
			    // enabled bar at the speaker's absolute volume. Inactive rows hide the bar area
			    // and set a disabled bar to 0.
			    if (speaker.isActive()) {
			    	
			    	typeImageView.setVisibility(View.VISIBLE);
			    	
			    	RelativeLayout.LayoutParams relParams = (RelativeLayout.LayoutParams)subLayout1.getLayoutParams();
			    	relParams.addRule(RelativeLayout.CENTER_VERTICAL, 0);
			    	subLayout1.setLayoutParams(relParams);
			    	
			    	subLayout2.setVisibility(View.VISIBLE);

			    	volumeBar.setEnabled(true);
		    		volumeBar.setProgress(abs_vol);
		    		volumeBar.setOnSeekBarChangeListener(new VolumeSeekBarListener(speaker, position));
				}
				else{
					
					typeImageView.setVisibility(View.VISIBLE);
					
					RelativeLayout.LayoutParams relParams = (RelativeLayout.LayoutParams)subLayout1.getLayoutParams();
			    	relParams.addRule(RelativeLayout.CENTER_VERTICAL, 1);
			    	subLayout1.setLayoutParams(relParams);
			    	
					subLayout2.setVisibility(View.GONE);

					volumeBar.setEnabled(false);
		    		volumeBar.setProgress(0);
					
				}
			    
		    }
		    
		    return view;
		    } catch (RuntimeException e) {
	            // Failures while drawing a row are logged and rethrown.
	            Log.e(TAG, "Error when rendering speaker item: ", e);
	            throw e;
	        }
	    }
	}
	
	
	
	
	/**
	 * 
	 * Detects a swipe to the left or to the right.
	 *
	 */
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		
		@Override
		public boolean onFling(MotionEvent evt1, MotionEvent evt2, final float velocityX, float velocityY) {
			
			// Start x minus end x, so a positive value is a right-to-left fling, which sends next,
			// and a negative one sends previous. Example: from x 300 to 150 at 500 px/s gives 150
			// > 90, so next is sent.
			float distanceX = evt1.getX() - evt2.getX();
			
			if (distanceX > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) { //right to left
				
				swiping = true;
				
                // A visible rating bar is closed instead, and the gesture still counts as a swipe,
                // so the release opens no menu.
                if (ratingBarSetting.getVisibility() == View.VISIBLE) {
                	ratingBarSetting.setVisibility(View.INVISIBLE);
                }else{
                	
					if (session == null) return false;

					// Disabled swipes and guest mode send nothing, but the gesture is still marked
					// as a swipe.
					if (ErnisRemoteActivity.swiping_active && !ErnisRemoteActivity.dj_guest_mode) {
						ErnisRemoteActivity.radio_genre_is_known = false;
						session.controlNext();
					}

                }
                
				return false;
				
			}else if (distanceX *(-1) > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) { //left to right
               
				swiping = true;
				
				if (ratingBarSetting.getVisibility() == View.VISIBLE) {
                	ratingBarSetting.setVisibility(View.INVISIBLE);
                }else{
                	
					if (session == null) return false;
					
					if (ErnisRemoteActivity.swiping_active && !ErnisRemoteActivity.dj_guest_mode) {
						ErnisRemoteActivity.radio_genre_is_known = false;
						session.controlPrev();
					}

                }
			}
			return false;
			

		}
		
		
	}
	
	
	private class UpdateCoverAsyncTask extends AsyncTask<Object, Void, Object> {


		@Override
		protected Object doInBackground(final Object... params) {
			Log.w(TAG, "ErnisRemoteActivity: FirstCallAsyncTask:doInBackground");
			
			try{
				
				if (status == null) return null;
				
				if (localCover == null) {
					localCover = BitmapFactory.decodeResource(ErnisRemoteActivity.this.getResources(),
							R.drawable.empty_cover_100x100);
				}


					Bitmap coverBitmapSmall = Bitmap.createScaledBitmap(localCover, 100, 100, true);

					coverBitmapSmall = ImageFilter.doBrightness(coverBitmapSmall, 30);

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
						coverBitmapSmall = ImageFilter.fastblur(coverBitmapSmall, 15); //simple blur
					} else {
						coverBitmapSmall = ImageFilter.fastblur(coverBitmapSmall, 15);
					}

					Drawable drawable = new BitmapDrawable(getResources(), coverBitmapSmall);


				return drawable;

			}catch (OutOfMemoryError e){
				//memmory error.
				return null;
			}
			
		}



		@Override
		protected void onPostExecute(Object result) {

			// The result is not applied once the screen is closing.
			if (result != null && !leaving_activty.get()) {

				Drawable drawable = (Drawable) result;

				if (localCover == null) {
					localCover = BitmapFactory.decodeResource(ErnisRemoteActivity.this.getResources(),
							R.drawable.empty_cover_500x500);
				}

				coverImage.setImageBitmap(localCover);


				coverBitmapForWidget = Bitmap.createScaledBitmap(localCover, 150, 150, true);

				// setBackground exists from API 16, and older versions use setBackgroundDrawable.
				if (Build.VERSION.SDK_INT >= 16) {
					coverBackground.setBackground(drawable);
				} else {
					coverBackground.setBackgroundDrawable(drawable);
				}

				coverShadow.setImageResource(R.drawable.cover_shadow);


				if (prefs.getBoolean("remote_widget_exist", false)) {
					Intent intent = new Intent("de.ZendeDor.Remote.Trial.COVER");
					intent.putExtra("BitmapImage", Bitmap.createScaledBitmap(localCover, 300, 300, true));
					ErnisRemoteActivity.this.sendBroadcast(intent);
				}

				if (prefs.getBoolean("up_next_is_active", false)) {
					UpNextActivity.updateCover();
				}

				updatePlayPauseButton();

				if (show_notification_icon) {
					backend.showNotification(true,false,0);
				}

				if (show_lockscreen_control) {
					backend.UpdateLockScreen(true,false,0);
				}

			} else if (status != null) {
				Toast toast = Toast.makeText(ErnisRemoteActivity.this, getString(R.string.error_out_off_memory),
						Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		}
	}
	
	
	private class RatingAsyncTask extends AsyncTask<String, Integer, Float> {


		@Override
		protected Float doInBackground(String... params) {
			
			float rating = 0f;
			
			if (session == null || status == null || library == null) {
				// Cancelling means onPostExecute does not run, so the indicator stays hidden.
				cancel(true);
				return rating;
			}
			
			String id = status.getAlbumId();

			if (id == null) id = "";

			final long currentID = status.getTrackId();


			if (!id.contentEquals(lastAlbumID)) { //prevent reading same list
				
				try {
					// A 100 ms pause precedes reading a new album's songs.
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				songListFromAlbum = library.readAlbumWahlforRating(id);
				lastAlbumID = id;
			}


			for (int i = 0; i <  songListFromAlbum.size(); i++) {

				try{
					Response response = songListFromAlbum.get(i);

					long testID = response.getNumberLong("miid");


					if (testID == currentID) { //Found the current song in this album.

						long asur = response.getNumberLong("asur");

						asur = asur/20;
						
						rating = asur;
						
						return rating;

					}
					

				} catch (Exception e) {
					e.printStackTrace();
				} 
			}


			return rating;
		}

		@Override
		protected void onPostExecute(Float result) {
			
			// The bars are left alone once the screen is closing.
			if (leaving_activty.get()) return;
			
			Log.w(TAG, "ErnisRemoteActivity: RatingAsyncTask:onPostExecute");
			
			ratingBarSetting.setRating(result);
			ratingBarIndicator.setRating(result);
			ratingBarIndicator.setVisibility(View.VISIBLE);

		}

		@Override
		protected void onProgressUpdate(Integer... values) {

		}
	}
	
	
	private class FirstCallAsyncTask extends AsyncTask<Void, Integer, Void> {


		@Override
		protected Void doInBackground(Void... params) {
			Log.w(TAG, "ErnisRemoteActivity: FirstCallAsyncTask:doInBackground");

			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			return null;
		}


		@Override
		protected void onPostExecute(Void result) {

			if (status == null) {

				return;
			}

			String nameTemp = status.getTrackName();

			if (nameTemp == null) nameTemp = "";

			String artistTemp = status.getTrackArtist();

			if (artistTemp == null) artistTemp = "";

			String albumTemp = status.getTrackAlbum();

			if (albumTemp == null) albumTemp = "";

			
			// The browser opens only when name, artist and album are all empty, the screen is not
			// closing, the option is set and the screen is in front.
			if (nameTemp.contentEquals("") && artistTemp.contentEquals("") && albumTemp.contentEquals("")) {

				Log.w(TAG, "ErnisRemoteActivity: FirstCallAsyncTask:onPostExecute");
				
				if (leaving_activty.get()) return;
				
				if (show_album_list_on_start) {
					if (!activity_in_background)
					startActivityForResult(new Intent(ErnisRemoteActivity.this, BrowseTabLayoutActivity.class), 1);
				}



			}


		}
	}
    
}
