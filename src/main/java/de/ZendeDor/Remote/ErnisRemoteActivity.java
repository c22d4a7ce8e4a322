package de.ZendeDor.Remote;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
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
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class ErnisRemoteActivity extends Activity {
	
	/** Debug */
	public static final String TAG = ErnisRemoteActivity.class.toString();

	/** Application binding to the background server */
	protected static Background_Service backend;
	
	/** The current iTunes music library in server */
	protected static Library library;
	
	/** The current state of playback */
	protected static de.ZendeDor.Remote.daap.Status status;
	
	/** The current session with iTunes server */
	protected static Session session;
	
	/** The layout of cover image and the seekboxes and control area */
	protected static RelativeLayout coverBackground;
	
	protected static SharedPreferences prefs;
	
	/** Has the seekbar position been changed by user? */
	protected static boolean dragging = false;
	protected static boolean dragging_songtime = false;
	protected static boolean dragging_volume_buttons = false;
	
	private static ErnisRemoteActivity thisActivity;
	
	public static final boolean try_version = true;
	
	/** stuff for the options menu */
	protected static RelativeLayout relative_layout_menu;
	protected static RelativeLayout relative_layout_menu_visualizer;
	protected static RelativeLayout relative_layout_menu_music_list;
	protected static RelativeLayout relative_layout_menu_library_database;
	protected static RelativeLayout relative_layout_menu_settings;
	protected static RelativeLayout relative_layout_menu_un_dj;
	
	
	protected static ImageView options_menu;
	protected static ImageView image_menu_un_dj;
	protected static ImageView image_menu_visualizer;
	protected static TextView text_menu_un_dj;
	protected static TextView text_menu_visualizer;
	
	/** 
	 * do we ask user before exit?
	 */
	private static boolean ask_before_exit = true;
	
	private static boolean automatic_reconnection = true;
	
	protected static List<Response> albumList_album = new LinkedList<Response>();
	protected static List<Response> albumList_artistCBeetween = new LinkedList<Response>();
	protected static List<Response> albumList_artistCEnd = new LinkedList<Response>();
	protected static List<Response> artistList = new LinkedList<Response>();
	protected static List<Response> genreList = new LinkedList<Response>();
	protected static List<Response> playlistList = new LinkedList<Response>();
	
	protected static final AtomicBoolean leaving_activty = new AtomicBoolean(false);
	
	/** 
	 * flags to indicate if album/artist/genre/playlist list is already loaded
	 */
	protected static final AtomicBoolean album_list_loaded = new AtomicBoolean(false);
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
	
	protected static final AtomicBoolean album_playlist_etx_end = new AtomicBoolean(false);
	
	/**
	 * Both toast handlers read the static thisActivity for the context and string, so it must be
	 * set before any message is sent to them.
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
	
	protected static ProgressBar volumeBar;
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
	
	protected RelativeLayout seek_box_and_control_sub1_layout,
	 								seek_box_and_control_sub2_layout;
	protected static TextView trackName, trackArtist, trackAlbum;
	protected TextView seekPosition, seekRemain;
	protected RatingBar ratingBarIndicator,ratingBarSetting;
	protected static SeekBar seekBarSongPosition;
	protected static SeekBar seekBarVolume;
    protected static RelativeLayout seekBoxAndControl ;
	
	/** convenient references to the current song*/
	protected static ImageView coverImage;
	
	protected static ListView speakerLV;
	protected static SpeakersAdapter speakersAdapter;
	
	protected Button requestSong_button;
	protected  String showingAlbumId = null;
	protected long showingTrackId = 0;
	protected boolean agreed=false;
	protected boolean fullScreen = false;
	protected boolean ignoreNextTick = false;
	protected boolean first_time_started = true;
	protected boolean second_time_started = false;
	
		
	/**
	 * Dialog ids share one id space and must stay distinct; the numbers are not in declaration
	 * order.
	 */
	private static final int DIALOG_REALLY_EXIT_ID = 0;

	private static final int DIALOG_SPEAKERS = 1;

	private static final int DIALOG_STOP_DJ_ID = 2;

	private static final int DIALOG_GENIUS_INFORMATION = 3;
	
	private static final int DIALOG_CONNECTION_LOST = 5;

	private static final int DIALOG_UP_NEXT_IS_ACTIVE = 4;
	
	/**
	 * Watchlist button states, held in watchlist_btn_state.
	 */
	private static final int WATCHLIST_STATE_DJ = 0;
	
	private static final int WATCHLIST_STATE_GENIUS= 1;

	private static final int WATCHLIST_STATE_PLAYLIST = 2;
		
	private static final int WATCHLIST_STATE_UPNEXT= 3;
	
	private static final int GENIUS_STATE_INACTIVE= 0;
	
	private static final int GENIUS_STATE_ACTIVE= 1;
	
	private static boolean dj_guest_mode = false;
	
	private String AlbumArtistName = "";
	
	private String lastAlbumID= "";

	private List<Response> songListFromAlbum = new LinkedList<Response>();
	
	protected final AtomicBoolean starting_dj_activty = new AtomicBoolean(false);
	
    protected long cachedTime = -1;
    protected long cachedVolume = -1;

	/**
	 * Built per activity instance as a field initializer, before onCreate.
	 */
	private final GestureDetector gdt = new GestureDetector(new GestureListener());

	private static final int SWIPE_MIN_DISTANCE = 90;
	private static final int SWIPE_THRESHOLD_VELOCITY = 140;

	private boolean swiping = false;

	private int last_Progress = 0;

	protected static int volume_key_incdec_value = 5;

	protected boolean show_connection_lost = true;

	protected boolean Avtivity_In_Backgroud = false;

	/**
	 * 10 * 1000 = 10000 ms, ten seconds.
	 */
	public static final long CACHE_TIME = 10 * 1000;

	protected static Bitmap coverBitmapForWidget = null;

	private static BroadcastReceiver mReceiver;
	private static RemoteWidget remoteWidgetListener;

	private static Global_Variables global_variables;
    protected static boolean volume_seek_bar_visibility = true;
	private static boolean iTunes11 = false;
	private static boolean iTunes12 = false;
	private static boolean up_next_active_status = false;
	private static boolean radio_is_active = false;
	public static boolean radio_is_available = false;

	public static boolean radio_genre_is_known = false;
	public static boolean genius_active_for_itunes11 = false;
	public static boolean delete_upnext_list_on_genius = false;

    public static boolean agreed_genius_on_itunes_11 = false;
    
    public static boolean load_lists_on_start_in_background = false;
	public static boolean blur_song_cover = false;
	public static boolean use_complete_screen_for_blur_cover= true;
    
    /**
     * Set once when the class is loaded, not per activity instance.
     */
    protected static long lastSystemTimeForVolume = System.currentTimeMillis();
	
	public static boolean show_notification_icon = true;
	public static boolean show_lockscreen_control = true;
    
    protected static long volume_onStartTrackingTouchTime = 0;
    protected static long songtime_onStartTrackingTouchTime = 0;
	protected static int title_font_size = 0;
	protected static int control_button_size = 0;
	protected static int genius_btn_state = 0;
	/**
	 * The watchlist button starts in the playlist state.
	 */
	protected static int watchlist_btn_state = WATCHLIST_STATE_PLAYLIST;
	protected static float scale = 1;

	private static String CurrentAlbumID = "";
	private static String CurrentAlbumText = "";
	private static Bitmap localCover = null;
	
	/**
	 * Runs on the thread whose looper the handler was created with. It pushes current_volume into
	 * the bar, seekbar and speaker list, then sends it to the server on a new thread so the
	 * network call stays off that thread. The volume toast is skipped while a dialog is open.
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
							// With no session the value is not sent and dragging stays set.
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
	 * Starts at 100 until a volume is set.
	 */
	private static int current_volume = 100;

	/**
	 * Both arrays have a fixed length of 20.
	 */
	private static int[] rel_airplayvolumes = new int[20];
	private static int[] abs_airplayvolumes = new int[20];


	protected static int temp_volume = 0;
	
	protected static final AtomicLong  lastvolcovertime = new AtomicLong(0);
	
	protected static final AtomicBoolean dialog_is_open = new AtomicBoolean(false);
	protected static final AtomicBoolean dialog_cl_is_open = new AtomicBoolean(false);
    protected static boolean show_album_list_on_start = true;

    protected static int spaceToBottom = 2;
	protected static boolean showRemainingSongTime = true;

	/**
	 * binding to the background service: takes over its session, creates the status
	 * and library and loads the lists and speakers in background threads
	 */
	public ServiceConnection connection = new ServiceConnection() {
		// Status is created only while the static status is null, so a reconnect keeps the
		// existing status and its handler. Library is rebuilt on every connect.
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
					if (session.radioDatabaseId != 0L) {
						radio_is_available = true;
					} else {
						radio_is_available = false;
					}
					if (status == null) {
						status = session.singletonStatus(statusUpdate);
						status.updateHandler(statusUpdate);
						statusUpdate.sendEmptyMessage(4);
					}
					library = new Library(session);
					// Loading runs only if at least one list is not yet loaded. It runs off the
					// main thread because it talks to the server.
					if (!album_list_loaded.get() || !artist_list_loaded.get()
							|| !genre_list_loaded.get()
							|| !playlist_list_loaded.get()) {
						new Thread() {
							public void run() {
								// Library is static and is read again inside the thread, so a null
								// at that moment skips loading.
								if (library != null) {
									// With background loading off, only the album list is loaded
									// here.
									if (load_lists_on_start_in_background) {
										load_albumList();
										load_artistList();
										load_genreList();
										load_playlistList();
									} else {
										load_albumListForHandler();
									}
									// The status update is fetched after the list loading above
									// has returned.
									if (status != null) {
										status.fetchUpdate();
									}
								}
							}
						}.start();
					}
					// Speakers are not fetched in DJ guest mode.
					if (!dj_guest_mode) {
						new Thread() {
							public void run() {
								if (status != null) {
									SPEAKERS = status.getSpeakers();
									// More than one speaker sends message 1, otherwise message 2.
									// Removing the pending message first keeps at most one of each
									// queued.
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
				Log.e(TAG, "onServiceConnected:" + e.getMessage());
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.w(TAG, "onServiceDisconnected");
			// Only the service reference is dropped; session, status and library keep their last
			// values.
			backend = null;
		}
	};
    
}
