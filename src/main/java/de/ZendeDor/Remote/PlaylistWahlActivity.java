/*
 * Shows the tracks of one playlist from a remote music library and lets the user play, rate, vote
 * for or queue them, depending on the mode flags copied from Global_Variables. onStart binds
 * Background_Service, and onServiceConnected takes its Session and builds a Library once. A worker
 * thread then hands TracksAdapter, a TagListener whose foundTag collects responses, to
 * library.readPlaylist and afterwards starts Playstaus_Thread. That thread polls
 * ErnisRemoteActivity every 200 ms and, when the play status or current song changes, redraws the
 * list and updates the pause button through PlayStatusAsyncTask. Redraws reach the UI through the
 * static resultsUpdated handler, and covers come from LoadPhotoTask through a soft-reference
 * cache. The leaving_activty and destroyThread flags are set before leaving so that background
 * work stops touching views.
 */
package de.ZendeDor.Remote;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import de.ZendeDor.Remote.Trial.R;
import de.ZendeDor.Remote.daap.Library;
import de.ZendeDor.Remote.daap.RequestHelper;
import de.ZendeDor.Remote.daap.Response;
import de.ZendeDor.Remote.daap.Session;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressLint("NewApi")
public class PlaylistWahlActivity extends BaseBrowseActivity implements AbsListView.OnScrollListener{
	public static final String TAG = PlaylistWahlActivity.class.toString();
	/**
	 * Taken from Background_Service on connect and cleared on disconnect; most control paths
	 * return early while it is null, so the screen stays inert without a connection.
	 */
	protected Session session;
	/**
	 * Created on the first service connection only; a non-null value marks that the playlist load
	 * has begun, and the Genius menu items do nothing while it is null.
	 */
	protected Library library;
	/**
	 * Shown in onCreate and dismissed by searchDone, either once results arrive or when the
	 * service has no session.
	 */
	public ProgressDialog progDailog;
	/**
	 * This instance's adapter. searchDone hands it to the static resultsUpdated handler with its
	 * refresh message.
	 */
	protected TracksAdapter adapter;
	/**
	 * Static, so the size read in the most recent onCreate applies to every instance; MEDIUM and
	 * LARGE pick the m_ and l_ drawables, anything else the s_ ones.
	 */
	protected static int control_button_size = Constants.SMALL;
	/**
	 * Shared state read in onCreate and at click time: the DJ, guest and Up Next flags, the vote
	 * list and the Up Next track ids.
	 */
	protected Global_Variables global_variables;
	/**
	 * From pref_load_cover_in_playlists; chooses the row layouts with or without a cover and
	 * whether covers are loaded at all.
	 */
	protected boolean image_cover = true;
	/**
	 * Cover cache keyed by the song id read from miid. Soft references let the garbage collector
	 * drop bitmaps under memory pressure, so a hit still needs a null check on get(). The map is
	 * synchronized because LoadPhotoTask writes it on a worker thread while getView reads it on
	 * the UI thread.
	 */
	protected Map<Integer, SoftReference<Bitmap>> memcache = Collections.synchronizedMap(new HashMap<Integer, SoftReference<Bitmap>>());
	/**
	 * The large rating bar laid over the list; showing it arms a pending rating for
	 * ratingChangeSongID at rating_position, and the back key or a tap on a row hides it again.
	 */
	protected RatingBar ratingBarSetting;
	/**
	 * Song id the next user change on ratingBarSetting is sent for; set by the rate menu items and
	 * by touches on a row's small rating bar.
	 */
	private long ratingChangeSongID;
	/**
	 * Only STATE_PLAYING counts as playing in this class; any other value counts as paused.
	 */
	private int CurrentPlayStatus = 0;
	/**
	 * Song id reported as current by ErnisRemoteActivity; getView compares each row's id with it
	 * to pick the current-play layout and the status icon.
	 */
	private int CurrentPlaySongID = 0;
	/**
	 * Last instance that ran onCreate; the static showGeniusNegativeAnswer handler and the sort
	 * popup use it for strings and as the toast context.
	 */
	private static PlaylistWahlActivity thisActivity;
	/**
	 * Request mode: a tap on a track toggles a vote for it instead of playing it.
	 */
	protected boolean dj_request_modus = false;
	/**
	 * When set, previous and next are hidden, taps on tracks open the DJ context menu, and rows
	 * the user voted for use the voted layouts.
	 */
	protected boolean dj_activ = false;
	/**
	 * Ids the user voted for; onCreate replaces this empty list with the one held by
	 * Global_Variables, and the checks compare by long value with each row's miid.
	 */
	protected List <Long> Global_Voting_List = new ArrayList<Long>();
	/**
	 * Ends Playstaus_Thread, which checks it before and after each 200 ms sleep; set in onDestroy,
	 * on back and before each finish that leaves on a user choice.
	 */
	protected final AtomicBoolean destroyThread = new AtomicBoolean(false);
	/**
	 * While set, searchDone posts no redraw, getView returns plain rows, covers are neither
	 * fetched nor applied and PlayStatusAsyncTask leaves the button alone; onStart clears it
	 * again.
	 */
	protected final AtomicBoolean leaving_activty = new AtomicBoolean(false);
	/**
	 * Guest mode: taps on tracks do nothing and the context menus offer neither play, stop nor
	 * rating entries.
	 */
	private boolean dj_guest_mode = false;
	/**
	 * Set by searchDone when a random-play row takes list position 1, which moves every track one
	 * position further down.
	 */
	protected boolean randomplay_possible = false;
	/**
	 * Whole-star ratings by results index, filled once by searchDone; a row's position minus
	 * adapter.rate_posdec gives its index.
	 */
	protected List <Long> rating_list = new LinkedList<Long>();
	/**
	 * Index into rating_list that the next user change on ratingBarSetting overwrites.
	 */
	protected int rating_position = 0;
	/**
	 * getCount reports 0 until the first searchDone, so no rows appear while the playlist is still
	 * loading.
	 */
	boolean search_is_done = false;
	/**
	 * True during touch scrolls and flings; getView then starts cover downloads only when binds
	 * are at least 60 ms apart.
	 */
	protected boolean onScrolling = false;
	/**
	 * Time in milliseconds of the previous cover-bearing bind; its gap to the current bind serves
	 * as the scroll-speed test.
	 */
	protected long lasttime = 0;
	/**
	 * Playlist id from the Playlist extra; readPlaylist, the playlist lookup and the iTunes11
	 * random-play calls use it.
	 */
	protected String intent_playlistId;
	/**
	 * From the extras, or found in the shared playlist list when only an id was given; the
	 * non-iTunes11 play commands use it.
	 */
	protected String intent_playlistPersistentId;
	/**
	 * Shown in the header row at position 0.
	 */
	protected String intent_playlisttitle;
	protected Background_Service backend;
	protected ListView list;
	protected SharedPreferences prefs;
	protected ImageView controlPause,controlPrev,controlNext;
	protected ImageView options_menu;
	protected Bitmap blank;
	/**
	 * Sort key stored under playlists_sorted_by; passed to readPlaylist and compared in the popup
	 * to decide whether a restart is needed.
	 */
	protected String playlist_sorting_option;
	/**
	 * Static, copied from Global_Variables in onCreate; selects the iTunes11 commands, the Up Next
	 * menus and the extra Up Next read after the playlist.
	 */
	protected static boolean iTunes11 = false;
	/**
	 * Add mode: each tapped track is appended to Up Next and the list stays open until
	 * done_UpNextAddMode.
	 */
	protected boolean up_next_add_state = false;
	protected String intent_Genius;
	/**
	 * Set when the Genius extra contains YES; plays then go through the Genius commands with the
	 * session's Genius playlist number.
	 */
	protected boolean genius_list = false;
	protected String intent_Called_only_with_PlaylistID;
	/**
	 * Set by the Called_only_with_PlaylistID extra; the loader then finds the persistent id and
	 * title by matching miid.
	 */
	protected boolean called_only_with_id = false;
	protected String intent_play_first_song;
	/**
	 * Set by the Play_first_song extra; only acted on together with the id-only lookup.
	 */
	protected boolean play_first_song = false;

    /**
     * A no-argument Handler binds to the Looper of the thread that initializes this class, and
     * this one tells the adapter carried in msg.obj to redraw. searchDone posts to it from worker
     * threads, so the redraw itself runs on the handler's thread. Messages use what -1 with the
     * adapter as obj, which lets one adapter's pending redraws be removed on their own.
     */
    @SuppressLint("HandlerLeak")
	public static Handler resultsUpdated = new Handler(){
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	public void handleMessage(Message msg){
        ((TracksAdapter) msg.obj).notifyDataSetChanged();
	}
    };
    /**
     * Shows the Genius error toast on the handler's thread; Genius worker threads remove any
     * pending message -1 before sending one, so quick repeated failures show a single toast.
     */
    public static Handler showGeniusNegativeAnswer = new Handler(){
        @SuppressLint("NewApi")
        @SuppressWarnings("deprecation")
        public void handleMessage(Message msg){
            Toast toast = Toast.makeText(thisActivity, thisActivity.getString(R.string.error_genius), Toast.LENGTH_LONG); 
    		toast.setGravity(Gravity.CENTER, 0, 0);
    		toast.show();}
        };



/**
 * Bound in onStart and unbound in onStop through the application context, so every start of the
 * activity leads to another onServiceConnected call.
 */
public ServiceConnection connection = new ServiceConnection() {
	
	public void onServiceConnected(ComponentName className, IBinder service) {
		try {
		backend = ((Background_Service.BackendBinder) service)
				.getService();
		// With no session nothing is read; searchDone then ends the loading state with an empty
		// list so the dialog goes away.
		session = backend.getSession(false);
		
		if (session == null) {
			adapter.searchDone();
			return;
		}
		
		// Loads on the first connection only; library is set when the load starts.
		if (library == null) {

			library = new Library(session);
			
        	// Without a Playlist extra nothing is read and the loading dialog stays until the user
        	// cancels it.
        	if (intent_playlistId!=null && intent_playlistId.length()>0){
            	// The reads are network work, so they run off the UI thread; the adapter reports
            	// back through resultsUpdated.
            	new Thread(){
            		public void run (){
    			if (library!=null) {
    				// Seeds the status before any row is drawn so the current song is marked on
    				// the first pass.
    				CurrentPlayStatus = ErnisRemoteActivity.get_PlayStatus();
    				CurrentPlaySongID = ErnisRemoteActivity.get_CurrentPlaySongID();
    				// Opened with only a playlist id: the persistent id and title are taken from
    				// the playlist entry whose miid is the given id.
    				if (called_only_with_id == true) {
    					Log.w(TAG, "PlaylistWahlActivity: find out Name & perID");
    											// Reloaded before the search; the Genius menu item
    											// opens this screen with the id of a playlist it has
    											// just created.
    											ErnisRemoteActivity.load_playlistList();
    					List<Response> playlistList = ErnisRemoteActivity.get_playlistList();
    						for (int i = 0; i< playlistList.size(); i++) {
    							try {
    							// Ids are compared as strings; a response whose fields can't be
    							// read is skipped through the catch and the search goes on.
    							String child_miid = playlistList.get(i).getNumberString("miid");
    							if (child_miid!=null && child_miid.equals(intent_playlistId)) {
    								intent_playlistPersistentId = playlistList.get(i).getNumberHex("mper");
    								intent_playlisttitle = playlistList.get(i).getString("minm");
    								// With Play_first_song set, playback starts right after the
    								// match, using the mcti value read from the first entry of the
    								// playlist list.
    								if (play_first_song){
        								String trackPersistentId = playlistList.get(0).getNumberHex("mcti");
       									    session.controlPlayPlaylist(intent_playlistPersistentId, trackPersistentId);}	
    								break;
    							}
    							} catch (Exception e) {e.printStackTrace();}
    						}
    				}
    				Log.w(TAG, "PlaylistWahlActivity: before readPlaylist");
    				// The adapter is passed as the TagListener; the status thread starts only
    				// after this call returns.
    				library.readPlaylist(intent_playlistId, adapter,playlist_sorting_option);
    				// Only with iTunes11 are the Up Next song ids read as well; getView tints rows
    				// by them.
    				if (iTunes11 == true) { library.readUpNextSongIDsList(); }
    				Log.w(TAG, "PlaylistWahlActivity: after readPlaylist");
    				// A Thread object can be started only once, hence the state check before
    				// start.
    				if (Playstaus_Thread.getState() == Thread.State.NEW) {
    					Playstaus_Thread.start();
    				} else {
    					Playstaus_Thread = new Thread();	
    					Playstaus_Thread.start();
    				}
    				
    			}
            		}
            	}.start();
            }
		} else {	
			// On later connections the playlist is already loaded, so searchDone only redraws the
			// existing rows.
			adapter.searchDone();
			return;
		}
		
		} catch (Exception e) {
			Log.e(TAG, "onServiceConnected:"+e.getMessage());
		}
	}

	// Called when the connection with the service disconnects unexpectedly
	public void onServiceDisconnected(ComponentName className) {
		// Clearing session makes the control handlers return early until the next connection.
		backend = null;
		session = null;
	}
};

/**
 * Polls the play status every 200 ms until destroyThread is set. The local copies hold the last
 * seen values, so only a change triggers a redraw and a button update: going from song 17 to song
 * 18 redraws once, then nothing until the next change.
 */
protected Thread Playstaus_Thread = new Thread(){
	@SuppressLint("NewApi")
	public void run (){
		int mylocalPlayStatus = CurrentPlayStatus;
		int mylocalCurrentPlaySongID = CurrentPlaySongID;
		// Sets the pause button once at start, before any change can be seen.
		new PlayStatusAsyncTask().execute();
		while(!destroyThread.get()) {
			Log.w(TAG, "PlaylistWahlActivity: Playstaus_Thread");
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			// Checked after the sleep too, so a flag set during the sleep ends the loop without a
			// further status read.
			if (destroyThread.get() == true)  {break;}
			
			if (library != null){
				CurrentPlayStatus = ErnisRemoteActivity.get_PlayStatus();
				CurrentPlaySongID = ErnisRemoteActivity.get_CurrentPlaySongID();
				// The non-short-circuit | evaluates both comparisons; a change in either one
				// counts.
				if (CurrentPlayStatus != mylocalPlayStatus | CurrentPlaySongID != mylocalCurrentPlaySongID){
				adapter.searchDone();
				new PlayStatusAsyncTask().execute();
				}
				mylocalPlayStatus = CurrentPlayStatus;
				mylocalCurrentPlaySongID = CurrentPlaySongID;
				}
			
			if (destroyThread.get() == true)  {break;}
		}
		Log.w(TAG, "PlaylistWahlActivity: Playstaus_Thread: Destroyed!");
	}
};

/**
 * Reads the status off the UI thread after a 20 ms pause, then in onPostExecute sets controlPause
 * in the chosen size: a pause image while playing, a play image otherwise.
 */
private class PlayStatusAsyncTask extends AsyncTask<Void, Integer, Void> {
	
	protected Void doInBackground(Void... params) {
		Log.w(TAG, "PlayStatusAsyncTask: doInBackground");
		try {Thread.sleep(20);} catch (InterruptedException e) {e.printStackTrace();}
		CurrentPlayStatus = ErnisRemoteActivity.get_PlayStatus();
		CurrentPlaySongID = ErnisRemoteActivity.get_CurrentPlaySongID();
		return null;
	}
	
    protected void onPostExecute(Void result) {
    	Log.w(TAG, "PlayStatusAsyncTask: onPostExecute");
    	if (leaving_activty.get() == false){
    		// In request, guest and Up Next add modes onCreate loads layouts without the controls
    		// and never assigns controlPause, so the button is left alone.
    		if (dj_request_modus == true || dj_guest_mode == true || up_next_add_state == true) {
    			/* nothing */
    		} else {
		if (CurrentPlayStatus == Constants.STATE_PLAYING){	   
			/* play */
			if (control_button_size == Constants.MEDIUM){
				controlPause.setImageResource(R.drawable.audio_m_pause_btn);
			} else if (control_button_size == Constants.LARGE){
				controlPause.setImageResource(R.drawable.audio_l_pause_btn);
			} else {
				controlPause.setImageResource(R.drawable.audio_s_pause_btn);
			}
		} else {
			/* pause */
			if (control_button_size == Constants.MEDIUM){
				controlPause.setImageResource(R.drawable.audio_m_play_btn);
			} else if (control_button_size == Constants.LARGE){
				controlPause.setImageResource(R.drawable.audio_l_play_btn); 
			} else {
				controlPause.setImageResource(R.drawable.audio_s_play_btn);
			}
			}
    		}
    	}
    }
}

/**
 * BIND_AUTO_CREATE creates the service if needed; the binder arrives in
 * connection.onServiceConnected.
 */
public void onStart() {
	super.onStart();
    // Cleared so that a restarted activity draws full rows and accepts covers again.
    leaving_activty.set(false);
	getApplicationContext().bindService(new Intent(this,
			Background_Service.class), connection, Context.BIND_AUTO_CREATE);
}

/**
 * Window flags follow the fullscreen preference on every resume, so a changed setting applies on
 * return; they are set before super.onResume.
 */
@SuppressWarnings("deprecation")
@Override
protected void onResume(){
	if (prefs.getBoolean("fullscreen", false) == true){
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
	} else {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
	super.onResume();
}

/**
 * Marks the activity as leaving before unbinding so pending redraws and cover tasks stop touching
 * views; the poll thread keeps running until destroyThread is set.
 */
public void onStop() {
	super.onStop();
	Log.w(TAG, "PlaylistWahlActivity: onStop");
	leaving_activty.set(true);
	getApplicationContext().unbindService(connection);
}

@Override
@TargetApi(Build.VERSION_CODES.FROYO)
protected void onDestroy() {
	super.onDestroy();
	Log.w(TAG, "PlaylistWahlActivity: onDestroy");
	// Playstaus_Thread stops at its next check, within about 200 ms.
	destroyThread.set(true);
}

/**
 * Back first closes an open rating bar and only a second press leaves; false is then returned.
 * Volume keys change the remote volume by 5 per press through ErnisRemoteActivity; without a
 * session false lets the system handle the key.
 */
@Override
public boolean onKeyDown(int keyCode, KeyEvent event) {
	switch (keyCode) {
	case KeyEvent.KEYCODE_BACK:
		if (ratingBarSetting.getVisibility() == View.VISIBLE){
			ratingBarSetting.setVisibility(View.INVISIBLE);
		} else{
		destroyThread.set(true);
		finish();
		}
		break;
	case KeyEvent.KEYCODE_VOLUME_UP:
		if (session == null) {
			return false;
		}
		// Used only while Global_Variables reports that activity as not destroyed; the key is
		// consumed either way.
		if (global_variables.get_ernisremoteactivity_isdestroyed() == false){
			ErnisRemoteActivity.incrementVolume(5);
		}
		return true;
	case KeyEvent.KEYCODE_VOLUME_DOWN:
		if (session == null) {
			return false;
		}
		if (global_variables.get_ernisremoteactivity_isdestroyed() == false){
			ErnisRemoteActivity.incrementVolume(-5);
		}
		return true;
	}

	return false;
}

@SuppressLint({ "Recycle", "NewApi" })
@SuppressWarnings("deprecation")
@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// Stored first so the static handlers and the popup can reach this instance.
	thisActivity = this;
	Log.w(TAG, "PlaylistWahlActivity: onCreate");
	//load preferences
    prefs = PreferenceManager.getDefaultSharedPreferences(this);
	image_cover= prefs.getBoolean ("pref_load_cover_in_playlists", true);
	// An empty or unknown value counts as SMALL.
	String button_size =prefs.getString("layout_button_size_value", "SMALL");
	if (button_size != null){
	if (button_size.length() != 0){
	if (button_size.contentEquals("MEDIUM")){
		control_button_size = Constants.MEDIUM;
	} else if (button_size.contentEquals("LARGE")){
		control_button_size = Constants.LARGE;
	} else {
		control_button_size = Constants.SMALL;}
	} else {
		control_button_size = Constants.SMALL;}
	}
	// Read once here for the load; the popup reads it again before it is shown.
	playlist_sorting_option = prefs.getString ("playlists_sorted_by", "SORT_BY_DEFAULT");	
	global_variables = Global_Variables.getInstance();
	// Mode flags are copied once; the branches below and the list behaviour follow these copies,
	// while the Up Next active status is read live at each use.
	iTunes11 = global_variables.get_iTunes11();
	dj_request_modus = global_variables.get_dj_request_state();
	up_next_add_state = global_variables.get_up_next_add_state();
	dj_activ = global_variables.get_dj_function_active_state();
	dj_guest_mode = global_variables.get_dj_guest_mode();
	intent_Genius = getIntent().getStringExtra("Genius");
	if (intent_Genius!=null && intent_Genius.contains("YES")){ genius_list = true; }
	
	// Guest without request mode gets the plain list, request mode the DJ request list, Up Next
	// add mode its own list, and every other case the list with play controls and an options
	// button.
	if (dj_request_modus == true || dj_guest_mode == true) {
		if (dj_guest_mode == true && dj_request_modus == false) {setContentView(R.layout.background_standard_list);} else {
	  	setContentView(R.layout.background_standard_list_dj_request);
	}} else {
        if(up_next_add_state == true) {
            setContentView(R.layout.background_standard_list_upnext_add_songs);
        } else {
        	/* check if genius list and no itunes11 */
        	if (genius_list == true && iTunes11 == false){
    		setContentView(R.layout.background_standard_list_control_play_options);
        	options_menu = (ImageView) findViewById (R.id.options_menu);
        	options_menu.setOnClickListener(new View.OnClickListener() {
        		public void onClick(View v) {showDialog(1);}
        		});
        	} else {
    		setContentView(R.layout.background_standard_list_control_play_options);
        	options_menu = (ImageView) findViewById (R.id.options_menu);
        	options_menu.setOnClickListener(new View.OnClickListener() {
        		@SuppressLint("NewApi")
				@Override
				public void onClick(View v) {
            		// The popup marks the active sort among items 1 to 4 and leaves item 0
            		// untouched; an unknown stored value returns before the popup is shown.
            		PopupMenu popup_menu = new PopupMenu(v.getContext(), v);
        		    MenuInflater inflater = popup_menu.getMenuInflater();
        		    inflater.inflate(R.menu.popup_menu, popup_menu.getMenu());
        		    playlist_sorting_option = prefs.getString ("playlists_sorted_by", "SORT_BY_DEFAULT");
        		    if (playlist_sorting_option == null) {playlist_sorting_option = "SORT_BY_DEFAULT";}
        		    if (playlist_sorting_option.equals("SORT_BY_DEFAULT")){
        		    	popup_menu.getMenu().getItem(1).setChecked(true);
        		    	popup_menu.getMenu().getItem(2).setChecked(false);
        		    	popup_menu.getMenu().getItem(3).setChecked(false);
        		    	popup_menu.getMenu().getItem(4).setChecked(false);
        		    } else if (playlist_sorting_option.equals("SORT_BY_TITLE")){
        		    	popup_menu.getMenu().getItem(1).setChecked(false);
        		    	popup_menu.getMenu().getItem(2).setChecked(true);
        		    	popup_menu.getMenu().getItem(3).setChecked(false);
        		    	popup_menu.getMenu().getItem(4).setChecked(false);
        		    } else if (playlist_sorting_option.equals("SORT_BY_ALBUMNAME")){
        		    	popup_menu.getMenu().getItem(1).setChecked(false);
        		    	popup_menu.getMenu().getItem(2).setChecked(false);
        		    	popup_menu.getMenu().getItem(3).setChecked(true);
        		    	popup_menu.getMenu().getItem(4).setChecked(false);
        		    } else if (playlist_sorting_option.equals("SORT_BY_ARTIST")){
            		    popup_menu.getMenu().getItem(1).setChecked(false);
            		    popup_menu.getMenu().getItem(2).setChecked(false);
            		    popup_menu.getMenu().getItem(3).setChecked(false);
            		    popup_menu.getMenu().getItem(4).setChecked(true);
            	    } else {return;}
                    popup_menu.setOnMenuItemClickListener (new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                        	  // The clicked item is matched by its localized title, not by id; a
                        	  // title matching none of the four sorts changes nothing.
                        	  String choosing = item.getTitle().toString();
                        	  if (choosing == null){
                        		  	choosing = thisActivity.getString(R.string.default_);
                        	  }
                        	  String item_content = "SORT_BY_DEFAULT";
                        	  if (choosing.equals(thisActivity.getString(R.string.default_))){
                        		  item_content = "SORT_BY_DEFAULT"; } else if (choosing.equals(thisActivity.getString(R.string.title))){
                          		  item_content = "SORT_BY_TITLE"; } else if (choosing.equals(thisActivity.getString(R.string.album))){
                            	  item_content = "SORT_BY_ALBUMNAME"; } else if(choosing.equals(thisActivity.getString(R.string.artist))){
                              	  item_content = "SORT_BY_ARTIST"; }   else {return true;}
                              // The choice is saved even when unchanged; only a different sort
                              // restarts the activity with the same intent, which reloads the
                              // playlist in the new order.
                              prefs.edit().putString("playlists_sorted_by",item_content).commit();
                              if(item_content.equals(playlist_sorting_option) == false) {playlist_sorting_option = item_content;
                              	Intent intent = getIntent(); finish(); startActivity(intent); }
                              return true;
                          }
                    });
                    popup_menu.show();
        	      }
        	});
            /* END if genius*/
        	}
    	    // These buttons exist only in the control layout; in the other modes they stay null,
    	    // which the listener setup below checks.
    	    controlPause = (ImageView) findViewById(R.id.control_pause);
    	    controlPrev = (ImageView) findViewById(R.id.control_prev);
    	    controlNext = (ImageView) findViewById(R.id.control_next);
    	    	if (control_button_size == Constants.MEDIUM){
    	    		controlPause.setImageResource(R.drawable.audio_m_play_btn);
    	    	} else if (control_button_size == Constants.LARGE){
    	    		controlPause.setImageResource(R.drawable.audio_l_play_btn);
    	    	} else {
    	    		controlPause.setImageResource(R.drawable.audio_s_play_btn);
    	    	}
    	    // With the DJ function active, previous and next are hidden instead of getting images.
    	    if (dj_activ == true) {controlPrev.setVisibility(View.INVISIBLE); controlNext.setVisibility(View.INVISIBLE);} else {
    	    	if (control_button_size == Constants.MEDIUM){
    	    		controlPrev.setImageResource(R.drawable.audio_m_previous);
    	    		controlNext.setImageResource(R.drawable.audio_m_next);
    	    	} else if (control_button_size == Constants.LARGE){
    	    		controlPrev.setImageResource(R.drawable.audio_l_previous);
    	    		controlNext.setImageResource(R.drawable.audio_l_next);
    	    	} else {
    	    		controlPrev.setImageResource(R.drawable.audio_s_previous);
    	    		controlNext.setImageResource(R.drawable.audio_s_next);
    	    	} 
    	    }
    	}
	}
	// Takes the list object Global_Variables holds, so getView and the vote checks see its current
	// ids.
	Global_Voting_List = global_variables.get_my_voting_count_list();
	/* Add ListAdapter */
	list = getListView();
	adapter = new TracksAdapter(this);
	setListAdapter(adapter);
	//Create ProgressDialog
	progDailog = ProgressDialog.show(this, this.getString(R.string.loading_playlist), this.getString(R.string.please_wait___), true);
	progDailog.setCancelable(true);
	intent_Called_only_with_PlaylistID = getIntent().getStringExtra("Called_only_with_PlaylistID");
	if (intent_Called_only_with_PlaylistID!=null && intent_Called_only_with_PlaylistID.contains("YES")) {
		called_only_with_id = true;
	}
    intent_play_first_song = getIntent().getStringExtra("Play_first_song");
    if (intent_play_first_song!=null && intent_play_first_song.contains("YES")) {play_first_song = true;}
	// Title and persistent id may be absent when only the id was given; the loader then fills
	// them.
	intent_playlistId = getIntent().getStringExtra("Playlist");
	intent_playlisttitle = getIntent().getStringExtra("PlaylistTitle");
	intent_playlistPersistentId = getIntent().getStringExtra("PlaylistPersistentId");
	/* Set The Rating */
	ratingBarSetting = (RatingBar) findViewById(R.id.rating_bar_set);
	// Only user changes act. The 0 to 5 star value becomes 0 to 100 for controlRating, so 3.5
	// stars sends 70, while rating_list keeps the truncated 3, which the row shows. setRating
	// calls from the rate menus report fromUser false and send nothing.
	ratingBarSetting.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
		public void onRatingChanged(RatingBar ratingBar,float rating, boolean fromUser) {
		if (fromUser == true){
		if (rating>5){} else {
		if (session == null) {
		} else {
			session.controlRating((long)((rating/5)*100),ratingChangeSongID);		
			ratingBarSetting.setVisibility(View.INVISIBLE);
			/* Set New rating to adapter and call refresh */
			rating_list.set(rating_position, (long)rating);
            adapter.searchDone();}}}}});
	//Register a context menu to be shown for the given view (multiple views can show the context menu)
	registerForContextMenu(getListView());
	/* set controller button listeners */
	if (controlPrev != null) {
	// Previous is sent only with the DJ function off, the same case in which the button is
	// visible.
	controlPrev.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			if (session == null) return;
				ratingBarSetting.setVisibility(View.INVISIBLE);
			if (dj_activ == false){
				session.controlPrev();
        new PlayStatusAsyncTask().execute();}
		}
		});}
	if (controlNext != null) {
	// Next is sent in every mode that shows the button.
	controlNext.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			if (session == null) return;
			    ratingBarSetting.setVisibility(View.INVISIBLE);
			    session.controlNext();
           new PlayStatusAsyncTask().execute();
		}
		});}
	if (controlPause != null) {
	// Pause or play follows the last polled status; each press schedules a status read so the icon
	// updates without waiting for the poll thread.
	controlPause.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			if (session == null) return;
			    ratingBarSetting.setVisibility(View.INVISIBLE);
                if (session != null && CurrentPlayStatus == Constants.STATE_PLAYING){
                session.controlPause();;}
                else {session.controlPlay();}
                new PlayStatusAsyncTask().execute();
		}
		});}
			
	// Position 0 is the header and position 1 the random-play row when randomplay_possible. For
	// tracks, the first matching mode decides: request mode votes, DJ active opens the menu, guest
	// ignores, iTunes11 with Up Next adds or opens the menu, and otherwise the playlist plays from
	// the tapped track and the activity finishes.
	getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent , View view , int position , long id) {
			try{
	        //close ratingview if is open
			if (ratingBarSetting.getVisibility() == View.VISIBLE){ratingBarSetting.setVisibility(View.INVISIBLE); return;}
			if (session == null) {
				return;
			}
			if (position == 0) {
				return;
			} else if (randomplay_possible == true && position == 1){
				if (dj_activ == false){
					if (genius_list == true && iTunes11 == false){
		            	session.controlPlayPlaylistGeniusRandomly(intent_playlistPersistentId,session.getGeniusSpecialPlaylistNumber());
		            } else if (iTunes11 == true){
		            	if (global_variables.get_up_next_active_status() == true){
		            		openContextMenu(view);
		            		return;
		            	}else {
		            		// Flags go up before the command and finish so the poll thread and the
		            		// adapter stop touching views of a closing activity.
		            		leaving_activty.set(true);
                            destroyThread.set(true);
		            		session.controlPlayPlaylistRandomlyiTunes11(intent_playlistId);
		            		setResult(Constants.PLAYLIST_RANDOMPLAY);
	    	        		finish();return;} 
		            } 
		            	else {
                            leaving_activty.set(true);
                            destroyThread.set(true);
		            		session.controlPlayPlaylistRandomly(intent_playlistPersistentId);
		            		setResult(Constants.PLAYLIST_RANDOMPLAY);
	    	        		finish();return;}
				}
				else {showDialog(0);return;}
			} else if (dj_request_modus == true){
				/* Voting Modus */
				Response parentResponse = (Response) adapter.getItem(position);
				Long songID = parentResponse.getNumberLong("miid");
				String songTitle = parentResponse.getString("minm");
				boolean voted = false;
			      if (dj_activ == true){
			    	  for (int i = 0; i < Global_Voting_List.size(); i++) {
			    	  if (Global_Voting_List.get(i).longValue() == songID.longValue()) {voted = true; break;}}
			      }
			    if(voted == false) {
			        if (session.controlVoteDJSong(songID) == false) {Toast toast = Toast.makeText(PlaylistWahlActivity.this,PlaylistWahlActivity.this.getString(R.string.two_votes_allowed), Toast.LENGTH_SHORT); toast.setGravity(Gravity.CENTER, 0, 0); toast.show(); return;}
			        else{ Toast toast = Toast.makeText(PlaylistWahlActivity.this,  "'" + songTitle + PlaylistWahlActivity.this.getString(R.string._added_to_dj_list), Toast.LENGTH_SHORT); toast.setGravity(Gravity.CENTER, 0, 0); toast.setGravity(Gravity.CENTER, 0, 0); toast.show();}
			    } else {
                   session.controlUnVoteDJSong(songID);
      			   Toast toast = Toast.makeText(PlaylistWahlActivity.this, "'" + songTitle + PlaylistWahlActivity.this.getString(R.string._removed_from_dj_list), Toast.LENGTH_SHORT); toast.setGravity(Gravity.CENTER, 0, 0); toast.show();
			    }
			    adapter.searchDone();
			}  else if (dj_activ == true){
				/* Show Menu */
				openContextMenu(view);
			} else if (dj_guest_mode == true){
				return;
			} else if (iTunes11 == true && global_variables.get_up_next_active_status() == true){
				if(up_next_add_state == true) {
					Response parentResponse = (Response) adapter.getItem(position);
					Long songID = parentResponse.getNumberLong("miid");
					session.controlUpNextAddSong(songID);
					// Marks Up Next active so later taps and menus take the Up Next branches.
					global_variables.set_up_next_active_status(true);
					adapter.searchDone();
				} else {
					/* show Menu */
					openContextMenu(view);
				}
			} else if (iTunes11 == true && up_next_add_state == true){
					Response parentResponse = (Response) adapter.getItem(position);
					Long songID = parentResponse.getNumberLong("miid");
					session.controlUpNextAddSong(songID);
					global_variables.set_up_next_active_status(true);
					adapter.searchDone();
			} else {
				// Playback restarts from the tapped track by its mcti value and RESULT_OK goes
				// back to the caller.
				leaving_activty.set(true);
                destroyThread.set(true);
				Response parentResponse = (Response) adapter.getItem(position);
				String currentTrackPersistentId = parentResponse.getNumberHex("mcti");
	            if (genius_list == true && iTunes11 == false){
	            	session.controlPlayPlaylistGenius(intent_playlistPersistentId, currentTrackPersistentId,session.getGeniusSpecialPlaylistNumber());
	            } else {
	            	session.controlPlayPlaylist(intent_playlistPersistentId, currentTrackPersistentId);
	            }
	    		Intent myIntent = new Intent();
	    		setResult(Activity.RESULT_OK, myIntent);
	    		finish();
			}} catch (Exception e) {
				Log.w(TAG, "onItemClick:"+e.getMessage());
			}
		}
	});
	
	getListView().setOnScrollListener(this);
	}

/**
 * Builds one of three menus: DJ active, iTunes11, or the plain one. Each item re-reads its row
 * through adapter.getItem(info.position) when chosen, and the rate items only open
 * ratingBarSetting preset from rating_list, leaving the rating change to its listener.
 */
@Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
  if (dj_activ == true){
    if (info.position == 0) {
    	return;
    } else if (dj_activ == false){
    	return;
    } else {
    	
		try {
		Response parentResponse = (Response) adapter.getItem(info.position);
		Long songID = parentResponse.getNumberLong("miid");
		   // Decides whether the menu offers vote or unvote for this song.
		   boolean voted = false;
			if (dj_activ == true){
					 for (int i = 0; i < Global_Voting_List.size(); i++) {
					 if (Global_Voting_List.get(i).longValue() == songID.longValue()) {voted = true; break;}}
			}
		if (session == null) return;
		menu.setHeaderTitle(R.string.dj_active_mode);
		if (dj_guest_mode == false){
		menu.add(R.string.play_as_next).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				Response parentResponse = (Response) adapter.getItem(info.position);
				Long songID = (long) 0;
				try{
				songID = parentResponse.getNumberLong("miid");
				session.controlDJSongPlayAsNext(songID);} catch (Exception e) {e.printStackTrace();}
				return true;
			}
		});
		menu.add(R.string.play_now).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
	            // Off the UI thread the song is sent to play now, then voted for, then sent to
	            // play now again, with a 100 ms pause after each of the last two steps.
	            new Thread() { public void run() {
				Response parentResponse = (Response) adapter.getItem(info.position);
				try{
				Long songID = parentResponse.getNumberLong("miid");
				long playlistID = session.getDJPersistentID();
				session.controlDJSongPlayNow(playlistID,songID); for (int i = 0; i < 2 ; i++){
				try {if (i == 0) {session.controlVoteDJSong(songID);} else {session.controlDJSongPlayNow(playlistID,songID);} Thread.sleep(100); } catch (InterruptedException e) {e.printStackTrace();}}} catch (Exception e) {e.printStackTrace();}
	            }}.start();
				return true;
			}
		});
		}
		if (voted == false){
			menu.add(R.string.vote_song).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					Response parentResponse = (Response) adapter.getItem(info.position);
					Long songID = (long) 0;
					try {
					songID = parentResponse.getNumberLong("miid");
					String songTitle = parentResponse.getString("minm");
					if (session.controlVoteDJSong(songID) == false) {Toast toast = Toast.makeText(PlaylistWahlActivity.this, PlaylistWahlActivity.this.getString(R.string.two_votes_allowed), Toast.LENGTH_SHORT); toast.setGravity(Gravity.CENTER, 0, 0); toast.show(); return true;}
					else{ Toast toast = Toast.makeText(PlaylistWahlActivity.this, "'" + songTitle + PlaylistWahlActivity.this.getString(R.string._added_to_dj_list), Toast.LENGTH_SHORT); toast.setGravity(Gravity.CENTER, 0, 0); toast.setGravity(Gravity.CENTER, 0, 0); toast.show();}
					adapter.searchDone();
				} catch (Exception e) {e.printStackTrace();}
					return true;
				}
			});
		} else {
			menu.add(R.string.unvote_song).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					Response parentResponse = (Response) adapter.getItem(info.position);
					Long songID = (long) 0;
					try {
					songID = parentResponse.getNumberLong("miid");
					String songTitle = parentResponse.getString("minm");
					session.controlUnVoteDJSong(songID);
					Toast toast = Toast.makeText(PlaylistWahlActivity.this, "'" + songTitle + PlaylistWahlActivity.this.getString(R.string._removed_from_dj_list), Toast.LENGTH_SHORT); toast.setGravity(Gravity.CENTER, 0, 0); toast.show();
					adapter.searchDone();
				} catch (Exception e) {e.printStackTrace();}
					return true;
				}
			});
		}
		if (dj_guest_mode == false){
		menu.add(R.string.stop_dj_and_play_song).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				// Turns the DJ function off in Global_Variables before playing the playlist from
				// this track.
				global_variables.set_dj_function_active_state(false);
				Response parentResponse = (Response) adapter.getItem(info.position);
				try {
					leaving_activty.set(true);
                    destroyThread.set(true);
					String currentTrackPersistentId = parentResponse.getNumberHex("mcti");
		            if (genius_list == true && iTunes11 == false){
		            	session.controlPlayPlaylistGenius(intent_playlistPersistentId, currentTrackPersistentId,session.getGeniusSpecialPlaylistNumber());
		            }  else  {
		            	session.controlPlayPlaylist(intent_playlistPersistentId, currentTrackPersistentId);
		            }
		    		Intent myIntent = new Intent();
		    		setResult(Activity.RESULT_OK, myIntent);
		    		finish();
		    		return true;
				} catch (Exception e) {e.printStackTrace(); return true;}
			}
		});
		}
		if (dj_guest_mode == false){
		menu.add(R.string.rate_song).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				try {
				Response parentResponse = (Response) adapter.getItem(info.position);
				Long songID = parentResponse.getNumberLong("miid");
				/* Show Rating */
				Long current_rating = rating_list.get(info.position-(adapter.rate_posdec));
				rating_position = info.position-(adapter.rate_posdec);
				ratingChangeSongID = songID;
	    		ratingBarSetting.setRating(current_rating);
	    		ratingBarSetting.setVisibility(View.VISIBLE);
				} catch (Exception e) {e.printStackTrace();}
				return true;
			}
		});}
		menu.add(R.string.cancel).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
			return true;
			}
		});} catch (Exception e) {Log.w(TAG, "onCreateContextMenu:"+e.getMessage());
		}}
  } else if (iTunes11 == true){
	    if (info.position == 0) {
	    	return;
		} else {
			  try {
					if (session == null) return; 
				      // Position 1 gets entries only while Up Next is active: random play that
				      // keeps or clears Up Next, plus cancel.
				      if (info.position == 1){
				    	  if (global_variables.get_up_next_active_status() == true){ 
				    	  menu.setHeaderTitle(R.string.up_next_is_activ);
				    	  menu.add(R.string.dont_clear_and_play).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					  			public boolean onMenuItemClick(MenuItem item) {
					  				try {
                                        leaving_activty.set(true);
                                        destroyThread.set(true);
				  					session.controlPlayPlaylistRandomlyiTunes11DontClear(intent_playlistId);
						    		Intent myIntent = new Intent();
						    		setResult(Activity.RESULT_OK, myIntent);
						    		finish();
				        		} catch (Exception e) {e.printStackTrace();}
					  				return true;
					  			}
					      });
				    	  menu.add(R.string.clear_and_play).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					  			public boolean onMenuItemClick(MenuItem item) {
					  				try {
                                        leaving_activty.set(true);
                                        destroyThread.set(true);
				  					session.controlPlayPlaylistRandomlyiTunes11Clear(intent_playlistId);
							   		Intent myIntent = new Intent();
							    	setResult(Activity.RESULT_OK, myIntent);
							    	finish();
				        		} catch (Exception e) {e.printStackTrace();}
					  				return true;
					  			}
					       });
				    	  menu.add(R.string.cancel).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
							  			public boolean onMenuItemClick(MenuItem item) {
									 		return true;}});
				    	  }
				      } else {
				    	  if (global_variables.get_up_next_active_status() == true){ 
				    	  menu.setHeaderTitle(R.string.up_next_is_activ);
				    	  menu.add(R.string.dont_clear_and_play).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					  			public boolean onMenuItemClick(MenuItem item) {
					  				try {
                                        leaving_activty.set(true);
                                        destroyThread.set(true);
					  				Response parentResponse = (Response) adapter.getItem(info.position);
						    		// These iTunes11 calls take mcti as a number string, where the
						    		// non-iTunes11 calls use getNumberHex.
						    		String persis_id = parentResponse.getNumberString("mcti");
					  				session.controlPlayPlaylistiTunes11_DontClear(persis_id,intent_playlistId);
							    	Intent myIntent = new Intent();
							    	setResult(Activity.RESULT_OK, myIntent);
							    	finish();
						    	} catch (Exception e) {e.printStackTrace();}
					  				return true;
					  			}
					    });
				    	menu.add(R.string.clear_and_play).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
		  			public boolean onMenuItemClick(MenuItem item) {
		  				try {
                            leaving_activty.set(true);
                            destroyThread.set(true);
		  				Response parentResponse = (Response) adapter.getItem(info.position);
			    		String persis_id = parentResponse.getNumberString("mcti");
		  				session.controlPlayPlaylistiTunes11_Clear(persis_id,intent_playlistId);
			    		Intent myIntent = new Intent();
			    		setResult(Activity.RESULT_OK, myIntent);
			    		finish();
	        		} catch (Exception e) {e.printStackTrace();}
		  				return true;
		  			}
		        });
				    	  } else {
						    menu.setHeaderTitle(R.string.please_select___);}
				      menu.add(R.string.play_as_next).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				  			public boolean onMenuItemClick(MenuItem item) {
				  				try{
				  				Response parentResponse = (Response) adapter.getItem(info.position);
				  				Long songID = parentResponse.getNumberLong("miid");
				  				session.controlUpNextPlayNextTrack(songID);
				  				global_variables.set_up_next_active_status(true);
				  				adapter.searchDone();
				  				} catch (Exception e) {e.printStackTrace();}
				  				return true;
				  			}
				      });
					  menu.add(R.string.add_to_up_next).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				  			public boolean onMenuItemClick(MenuItem item) {
				  				try{
				  				Response parentResponse = (Response) adapter.getItem(info.position);
				  				Long songID = parentResponse.getNumberLong("miid");
				  				session.controlUpNextAddSong(songID);
				  				global_variables.set_up_next_active_status(true);
				  				adapter.searchDone();
				  			} catch (Exception e) {e.printStackTrace();}
				  				return true;
				  			}
				      });
				      // Genius appears only when ErnisRemoteActivity allows it and, since iTunes11
				      // holds in this branch, when genius_active_for_itunes11 is on.
				      if (ErnisRemoteActivity.get_isGeniusSelectable() != false) {
				    	  boolean is_active_genius_for_itunes = prefs.getBoolean("genius_active_for_itunes11", true);
				    	  if (iTunes11 == false || is_active_genius_for_itunes == true){
					      menu.add(R.string.start_genius).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					  			public boolean onMenuItemClick(MenuItem item) {
					  				if (library==null) return true;
					  	            // startGenius11 runs off the UI thread; a non-null id opens a
					  	            // new instance of this activity with only that id, whose
					  	            // loader then looks up the name, while null posts the error
					  	            // toast.
					  	            new Thread() { public void run() {
					  				try{
					  				Response parentResponse = (Response) adapter.getItem(info.position);
					  				Long songID = parentResponse.getNumberLong("miid");
					  				Long playlistID_new ;
					  				playlistID_new = library.startGenius11(session.databaseId, songID);
					  					if (playlistID_new != null) {
					  				    	Intent intent = new Intent(PlaylistWahlActivity.this, PlaylistWahlActivity.class);
					  				    	intent.putExtra("Playlist", Long.toString(playlistID_new));
					  				    	intent.putExtra("Called_only_with_PlaylistID", "YES");
					  				    	startActivityForResult(intent,1);
					  					} else {
					  						showGeniusNegativeAnswer.removeMessages(-1);
					  						showGeniusNegativeAnswer.sendEmptyMessage(-1);
					  					}
					  				} catch (Exception e) {e.printStackTrace();}
					  	            }}.start();
					  				return true;
					  			}
					  	});
				    	  }
				    }
			     menu.add(R.string.rate_song).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			  			public boolean onMenuItemClick(MenuItem item) {
			  				try {
			  				Response parentResponse = (Response) adapter.getItem(info.position);
			  				Long songID = parentResponse.getNumberLong("miid");
			  				/* Show Rating */
			  				Long current_rating = rating_list.get(info.position-(adapter.rate_posdec));
			  				rating_position = info.position-(adapter.rate_posdec);
			  				ratingChangeSongID = songID;
			  				ratingBarSetting.setRating(current_rating);
			  				ratingBarSetting.setVisibility(View.VISIBLE);
			  				} catch (Exception e) {e.printStackTrace();}
			  				return true;
			  			}
			  	});

					menu.add(R.string.cancel).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					  			public boolean onMenuItemClick(MenuItem item) {
							 		return true;
					  			}
					});
				   }} catch (Exception e) {Log.w(TAG, "onCreateContextMenu:"+e.getMessage());}

		   }
    
    } else {
    // No menu for the random row, for guests or for the header.
    if (randomplay_possible == true && info.position == 1){	
    	return;
    } else if (dj_guest_mode == true) {
    	return;
    } else if (info.position == 0) {
    	return;
    }  else {

		  try {
				if (session == null) return; 
				menu.setHeaderTitle(R.string.please_select___);
				// Genius lists use the Genius play command here whether or not iTunes11 is set.
				menu.add(R.string.play_song).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						try {
                            leaving_activty.set(true);
                            destroyThread.set(true);
					Response parentResponse = (Response) adapter.getItem(info.position);
					String currentTrackPersistentId = parentResponse.getNumberHex("mcti");
		            if (genius_list == true){
		            	session.controlPlayPlaylistGenius(intent_playlistPersistentId, currentTrackPersistentId,session.getGeniusSpecialPlaylistNumber());
		            } else {
		            	session.controlPlayPlaylist(intent_playlistPersistentId, currentTrackPersistentId);
		            }
		    		Intent myIntent = new Intent();
		    		setResult(Activity.RESULT_OK, myIntent);
		    		finish();
	        		} catch (Exception e) {e.printStackTrace();}
				return true;
					}
			});
				menu.add(R.string.play_with_dj).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
			            // Sends play now, vote and play now again with 100 ms pauses, setting the
			            // result and finishing from the worker thread.
			            new Thread() { public void run() {
						Response parentResponse = (Response) adapter.getItem(info.position);
						try{
						Long songID = parentResponse.getNumberLong("miid");
						long playlistID = session.getDJPersistentID();
						session.controlDJSongPlayNow(playlistID,songID); for (int i = 0; i < 2 ; i++){
						try {if (i == 0) {session.controlVoteDJSong(songID);} else {session.controlDJSongPlayNow(playlistID,songID);} Thread.sleep(100); } catch (InterruptedException e) {e.printStackTrace();}
        	    		Intent myIntent = new Intent();
        	    		setResult(Activity.RESULT_OK, myIntent);
        	    		finish();
						}} catch (Exception e) {e.printStackTrace();}
			            }}.start();
						return true;
					}
			});
				    if (ErnisRemoteActivity.get_isGeniusSelectable() != false) {
				      menu.add(R.string.start_genius).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				  			public boolean onMenuItemClick(MenuItem item) {
				  				
				  				if (library==null) return true;
				  	            new Thread() { public void run() {
				  				try{
				  				Response parentResponse = (Response) adapter.getItem(info.position);
				  				Long songID = parentResponse.getNumberLong("miid");
				  				Log.w(TAG, "PlaylistWahlActivity: startGenius");
				  				// On success the activity closes with START_GENIUS_FROM_EVERYWHERE
				  				// for the caller to act on; failure posts the error toast.
				  				if (library.startGenius(session.databaseId, songID) == true) {
                                    leaving_activty.set(true);
                                    destroyThread.set(true);
				  					setResult(Constants.START_GENIUS_FROM_EVERYWHERE);
				  					finish(); 
				  				} else {
				  					showGeniusNegativeAnswer.removeMessages(-1);
				  					showGeniusNegativeAnswer.sendEmptyMessage(-1);
				  				}
				  				} catch (Exception e) {e.printStackTrace();}
				  	            }}.start();
				  				return true;
				  			}
				  	    });}
				menu.add(R.string.rate_song).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						try {
						Response parentResponse = (Response) adapter.getItem(info.position);
						Long songID = parentResponse.getNumberLong("miid");
						/* Show Rating */
						Long current_rating = rating_list.get(info.position-(adapter.rate_posdec));
						rating_position = info.position-(adapter.rate_posdec);
						ratingChangeSongID = songID;
			    		ratingBarSetting.setRating(current_rating);
			    		ratingBarSetting.setVisibility(View.VISIBLE);
						} catch (Exception e) {e.printStackTrace();}
						return true;
					}
				});
				menu.add(R.string.cancel).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				  			public boolean onMenuItemClick(MenuItem item) {
						 		return true;
				  			}
				});} catch (Exception e) {Log.w(TAG, "onCreateContextMenu:"+e.getMessage());
				}}
    }
}

/**
 * Dialog 0 confirms stopping the DJ function and starting random play; dialog 1 confirms a Genius
 * refresh from the playing track. Both are non-cancelable, so only their buttons close them.
 */
@Override
@Deprecated
protected Dialog onCreateDialog(int id) {
	Dialog dialog = null;
	switch(id) {		
	case 0:
		AlertDialog.Builder stop_dj_builder = new AlertDialog.Builder(this);
		stop_dj_builder.setMessage(R.string.stop_dj_)
		.setCancelable(false)
		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if (session == null) {
					return;
				}
                leaving_activty.set(true);
                destroyThread.set(true);
				// The DJ function is switched off in Global_Variables before the random-play
				// command is sent.
				global_variables.set_dj_function_active_state(false);
            	if (genius_list == true && iTunes11 == false){
	            	session.controlPlayPlaylistGeniusRandomly(intent_playlistPersistentId,session.getGeniusSpecialPlaylistNumber());
            	} else {
            		session.controlPlayPlaylistRandomly(intent_playlistPersistentId);
            	}
	    		setResult(Constants.PLAYLIST_RANDOMPLAY);
	    		finish();
			}
		})
		.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		dialog = stop_dj_builder.create();
		break;
	case 1:
		AlertDialog.Builder refresh_genius_builder = new AlertDialog.Builder(this);
		refresh_genius_builder.setMessage(R.string.refresh_)
		.setCancelable(false)
		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if (library!=null) {
    				new Thread(){
    					public void run (){
    						// Stops polling, starts Genius for the database and track in
    						// ErnisRemoteActivity.status, then restarts this activity with its own
    						// intent so the list is read again.
    						destroyThread.set(true);
					library.startGenius(ErnisRemoteActivity.status.getDatabaseId(), ErnisRemoteActivity.status.getTrackId());
					Intent intent = getIntent();
					finish(); 
					startActivity(intent);
    					}}.start();
				}
			}
		})
		.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		dialog = refresh_genius_builder.create();
		break;
	default:
		dialog = null;
	}
	return dialog;
}

/**
 * Leaves DJ request mode by clearing the shared flag and returning CANCEL_REQUEST_MODE; the View
 * parameter fits a layout click handler.
 */
public void cancel_DJRequestMode(View v) {
    leaving_activty.set(true);
    destroyThread.set(true);
	global_variables.set_dj_request_state(false);
	setResult(Constants.CANCEL_REQUEST_MODE);
    finish();	
}

/**
 * Leaves Up Next add mode by clearing the shared flag and returning DONE_ADD_MODE to the caller.
 */
public void done_UpNextAddMode(View v) {
    leaving_activty.set(true);
    destroyThread.set(true);
	global_variables.set_up_next_add_state(false);
	setResult(Constants.DONE_ADD_MODE);
	finish();
}

/**
 * Touch scrolls and flings limit cover loading; reaching idle redraws the list so the visible rows
 * fetch their missing covers.
 */
public void onScrollStateChanged(AbsListView view, int scrollState) {
	   switch (scrollState) {
	  case SCROLL_STATE_FLING:
	     onScrolling =true; 
	    break;
	  case SCROLL_STATE_IDLE:
	     onScrolling =false; 
	     adapter.searchDone();
	    break;
	  case SCROLL_STATE_TOUCH_SCROLL:
	         onScrolling =true; 
	      break;
	  default:
	    break;
	  }      
}

/**
 * Required by OnScrollListener; nothing is tracked per scroll step.
 */
public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
}

/**
 * Maps list positions to playlist responses: position 0 is a header, position 1 may be a
 * random-play row, and track rows follow. searchDone pads results at the end so that getCount,
 * which is results.size(), also covers these extra rows.
 */
public class TracksAdapter extends BaseAdapter implements TagListener {
	protected List<Response> results = new LinkedList<Response>();
	protected Context context;
	protected LayoutInflater inflater;
	
	public TracksAdapter(Context c) {
		context = c;
		inflater = (LayoutInflater) context
		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Padding runs only on the first searchDone that sees results; later calls only redraw.
	 */
	boolean firsttime = true;
	
	/**
	 * Called for each response handed to the listener; those without minm are dropped.
	 */
	public void foundTag(String tag, Response data) {
		if (data.containsKey("minm")) {
			results.add(data);
		}
	}
	/* offset between list position and rating index */
	public int rate_posdec = 1;
	/**
	 * With 10 tracks outside the DJ and add modes, one copy of the last track plus one more are
	 * appended, so results holds 12, getCount is 12, positions 2 to 11 map to indices 0 to 9 and
	 * rate_posdec is 2. With one track only one copy is added and no random row appears. Empty
	 * results add nothing.
	 */
	public void searchDone() {
		Log.w(TAG, "PlaylistWahlActivity: searchDone");
		if (firsttime && results.size()>0) {
		firsttime = false;
		if (dj_request_modus == true || dj_guest_mode == true) {/* nothing */} else {
		rate_posdec = 1;
		if (results.size()>1) {
		if (up_next_add_state == true){/* Do Nothing */}else {
		results.add(results.get(results.size()-1)); 
		randomplay_possible = true;
		rate_posdec = 2;
		}}
		}
		/* add one at the end only for rate buttons */
		results.add(results.get(results.size()-1));
		}
		// Built once from every entry, padding copies included, so a results index is also a
		// rating_list index; asur divided by 20 gives whole stars, so 80 gives 4 and 50 gives 2.
		if (rating_list.isEmpty()){
			for (int i = 0; i < results.size(); i++) {
				try {
					rating_list.add(results.get(i).getNumberLong("asur")/20);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// Set before the redraw is posted so getCount returns the real size when the list redraws.
		search_is_done = true;
		if (leaving_activty.get()==false){
		// Removing this adapter's pending messages first merges bursts of refreshes into one.
		resultsUpdated.removeMessages(-1, this);
		resultsUpdated.sendMessage(resultsUpdated.obtainMessage(-1, this));
		}
		if (progDailog != null && progDailog.isShowing()){
			progDailog.dismiss();
		}
	}
	
	/**
	 * Ids are the positions themselves.
	 */
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Shifts past the header and, when present, the random row; for those positions the index is
	 * negative and the get throws, so callers return before asking for them.
	 */
	public Object getItem(int position) {
		if (randomplay_possible == true){
			return results.get(position - 2);
		} else {
			return results.get(position - 1);
		}
	}
	
	public boolean hasStableIds() {
		return true;
	}
	
	public int getCount() {
		if (!search_is_done) {
			return 0;
		} else {
			return results.size();
		}
	}

	/**
	 * Builds a header, random-play or track row. Track rows pick one of six layouts by cover
	 * preference and by whether the song is current, voted or plain, and reuse convertView only
	 * when its root id names that same layout.
	 */
	@SuppressLint("NewApi")
	public View getView(int position, View convertView, ViewGroup parent) {
		Log.w(TAG, "PlaylistWahlActivity: getView");
		try{		
			if (position == 0) {
				convertView = inflater.inflate(R.layout.element_playlist_information, parent, false);
				// While leaving, the header is returned without its title.
				if (leaving_activty.get()== false){
				TextView name = (TextView) convertView
						.findViewById(R.id.title);
				name.setText(intent_playlisttitle);
				}
				return convertView;
			}
			
			if (randomplay_possible == true && position == 1)
			{
				return inflater.inflate(R.layout.element_play_randomly, parent, false);
			}
			
		    /* Leaving the activity: return a plain item */
			if (leaving_activty.get() == true){
				// A plain row without data keeps a closing activity from reading responses or
				// starting cover tasks.
				return inflater.inflate(R.layout.element_playlist_item_for_listview_without_cover, parent, false);
			}
			
			Response parentResponse = (Response) getItem(position);
			
			String title = parentResponse.getString("minm");
			String artist = parentResponse.getString("asar");
			String album = parentResponse.getString("asal");
			String length = Response.convertTime(parentResponse.getNumberLong("astm"));
			
			// Position minus rate_posdec gives the index; position 4 with a random row reads index
			// 2.
			Long current_rating = rating_list.get(position-(rate_posdec));
			
			int songID = (int)parentResponse.getNumberLong("miid");
			boolean voted = false;
			list.setFastScrollEnabled(true);
			// Votes count only with the DJ function active; the Long from the list is unboxed to
			// compare with the int id.
			if (dj_activ == true){
			      for (int i = 0; i < Global_Voting_List.size(); i++) {
			  	  if (Global_Voting_List.get(i) == songID) {voted = true; break;}}
			}
			if (image_cover == true){
				if (songID == CurrentPlaySongID){
					if (convertView == null)
					convertView = inflater.inflate(R.layout.element_playlist_item_for_listview_with_cover_currentplay, parent, false);
					else if (convertView.getId() != R.id.element_playlist_item_for_listview_with_cover_currentplay){
						convertView = inflater.inflate(R.layout.element_playlist_item_for_listview_with_cover_currentplay, parent, false);}
				} else if (voted == false) {
					if (convertView == null)
					convertView = inflater.inflate(R.layout.element_playlist_item_for_listview_with_cover, parent, false);
					else if (convertView.getId() != R.id.element_playlist_item_for_listview_with_cover){
						convertView = inflater.inflate(R.layout.element_playlist_item_for_listview_with_cover, parent, false);}
				} else {
					if (convertView == null)
					convertView = inflater.inflate(R.layout.element_playlist_item_for_listview_with_cover_voted, parent, false);
					else if (convertView.getId() != R.id.element_playlist_item_for_listview_with_cover_voted){
						convertView = inflater.inflate(R.layout.element_playlist_item_for_listview_with_cover_voted, parent, false);}
					}}
			else {
				if (songID == CurrentPlaySongID){
					if (convertView == null)
					convertView = inflater.inflate(R.layout.element_playlist_item_for_listview_without_cover_currentplay, parent, false);
					else if (convertView.getId() != R.id.element_playlist_item_for_listview_without_cover_currentplay){
						convertView = inflater.inflate(R.layout.element_playlist_item_for_listview_without_cover_currentplay, parent, false);}
			} else if (voted == false) {
					if (convertView == null)
					convertView = inflater.inflate(R.layout.element_playlist_item_for_listview_without_cover, parent, false);
					else if (convertView.getId() != R.id.element_playlist_item_for_listview_without_cover){
						convertView = inflater.inflate(R.layout.element_playlist_item_for_listview_without_cover, parent, false);}
				}else {
					if (convertView == null)
					convertView = inflater.inflate(R.layout.element_playlist_item_for_listview_without_cover_voted, parent, false);
					else if (convertView.getId() != R.id.element_playlist_item_for_listview_without_cover_voted){
						convertView = inflater.inflate(R.layout.element_playlist_item_for_listview_without_cover_voted, parent, false);}
			}}
			
			/* Up Next colors, only for normal rows */
			if (songID != CurrentPlaySongID && voted == false && iTunes11 == true && (up_next_add_state == true || global_variables.get_up_next_active_status() == true)){
				if (image_cover == true){
				convertView.findViewById(R.id.element_playlist_item_for_listview_with_cover).
				setBackgroundResource(R.drawable.holo_background_bright_button);
				List<Long> upNextList = global_variables.get_up_next_tracks_id_list();
				for (int i = 0; i < upNextList.size(); i++) {
				if (songID == upNextList.get(i)){
					convertView.findViewById(R.id.element_playlist_item_for_listview_with_cover).
					setBackgroundResource(R.drawable.holo_background_light_grey_button);
					break;
				}}
				} else {
				convertView.findViewById(R.id.element_playlist_item_for_listview_without_cover).
				setBackgroundResource(R.drawable.holo_background_bright_button);
				List<Long> upNextList = global_variables.get_up_next_tracks_id_list();
				for (int i = 0; i < upNextList.size(); i++) {
				if (songID == upNextList.get(i)){
					convertView.findViewById(R.id.element_playlist_item_for_listview_without_cover).
					setBackgroundResource(R.drawable.holo_background_light_grey_button);
					break;
				}}
				}
			}
			/* END */
			
			/* Play status icon, only for the current song */
			if (songID == CurrentPlaySongID){
			if (CurrentPlayStatus == Constants.STATE_PLAYING) {
			((ImageView) convertView
					.findViewById(R.id.playStatusImage)).setImageResource(R.drawable.djtrack_is_playing);}
			else {
			((ImageView) convertView
					.findViewById(R.id.playStatusImage)).setImageResource(R.drawable.djtrack_is_not_playing);}
			}
			/* END */
			
			TextView name = (TextView) convertView
					.findViewById(R.id.title);
			name.setText(title);
			name.setSelected(true);

			TextView artistView = (TextView) convertView.findViewById(R.id.artist);
			artistView.setText(artist);
			artistView.setSelected(true);
			
			TextView albumView = (TextView) convertView.findViewById(R.id.album);
			albumView.setText(album);
			albumView.setSelected(true);
			
			TextView lengthView = (TextView) convertView.findViewById(R.id.length);
			lengthView.setText(length);
			
			RatingBar ratingView = (RatingBar)convertView.findViewById(R.id.ratingBar);
			ratingView.setRating(current_rating);
			if(dj_guest_mode == false){
			// Each bind gives the small bar a new listener holding this row's rating, id and
			// rating index.
			ratingView.setOnTouchListener(new ratingViewTouchListener(current_rating,songID, position-(rate_posdec)));
			}
			 
			// During a scroll, binds less than 60 ms apart show cached or blank covers and start
			// no download: binds 20 ms apart skip the download, binds 80 ms apart start it.
			if (image_cover == true){
			/* loading cover */
			long current = new Date().getTime();
			long tdif =current - lasttime;
			lasttime=current;
			// Read once: a cover task may replace the entry between two reads.
			SoftReference<Bitmap> cached = memcache.get(songID);
			/* no cover download while scrolling fast */
			if (onScrolling == false || tdif >= 60){
			if (cached != null){
			Bitmap cachedImage = cached.get();
			if (cachedImage!=null){
				((ImageView) convertView.findViewById(R.id.track_cover)).setImageBitmap(cachedImage);
			} else {
				((ImageView) convertView.findViewById(R.id.track_cover)).setImageResource(R.drawable.blank_cover_83x83);
				// A cleared soft reference shows the blank cover and fetches the image again.
				new LoadPhotoTask().execute(position,songID);}
			}
			/* show blank cover */
			else {
				((ImageView) convertView.findViewById(R.id.track_cover)).setImageResource(R.drawable.blank_cover_83x83);
				new LoadPhotoTask().execute(position,songID);
				}
			} else {
			if (cached != null){
				Bitmap cachedImage = cached.get();
				if (cachedImage!=null){
					((ImageView) convertView.findViewById(R.id.track_cover)).setImageBitmap(cachedImage);
				} 
				else {
					((ImageView) convertView.findViewById(R.id.track_cover)).setImageResource(R.drawable.blank_cover_83x83);
					}
			} else {
				((ImageView) convertView.findViewById(R.id.track_cover)).setImageResource(R.drawable.blank_cover_83x83);
			}
			}
			}
		} catch (Exception e) {
			// Any failure while binding is logged and the row is returned as far as it was filled.
			Log.d(TAG, String.format(Locale.US, "onCreate Error: %s", e
					.getMessage()));
		}
		return convertView;
	}
}

/**
 * When a touch ends, opens the large rating bar for the row it was made for, preset to that row's
 * rating. Returning true consumes every touch, so the small bar in the row never changes by
 * itself.
 */
class ratingViewTouchListener implements View.OnTouchListener {
	Long current_rating = (long) 0;
	long songID = 0;
	int pos = 0;
	
	public ratingViewTouchListener(Long rating, long songid, int curr_pos) {
		current_rating = rating;
		songID = songid;
		pos = curr_pos;
	}

	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (session == null) {
			} else {
				/* Save Settings */
				rating_position = pos;
				ratingChangeSongID = songID;
	    		ratingBarSetting.setRating(current_rating);
	    		ratingBarSetting.setVisibility(View.VISIBLE);
			}
		}
		return true;
	}
}

// Load album artwork
private class LoadPhotoTask extends AsyncTask<Object, Void, Object[]> {
	/**
	 * Takes the list position and the song id, both boxed as Integer, and returns the position
	 * with the bitmap. The cache is checked again because another task may have filled it
	 * meanwhile; otherwise the 83 by 83 artwork is requested using the session's request base,
	 * database id and session id.
	 */
	@Override
	public Object[] doInBackground(Object... args) {
		Integer position = (Integer) args[0];
		Integer id = (Integer) args[1];
		Bitmap bitmap = null;
		try {
			// Check to see if we have the image in memory, reading the entry once
			SoftReference<Bitmap> cached = memcache.get(id);
			if (cached != null) {
				bitmap = cached.get();
			}
			if (bitmap != null) {
				Log.d(TAG,
						String.format(Locale.US, "MEMORY cache hit for %s",
								id.toString()));
			} else {
				// Download image from URI
				if (leaving_activty.get() == false){
				String uri = String
						.format(
								Locale.US,
								"%s/databases/%d/items/%d/extra_data/artwork?session-id=%s&mw=83&mh=83",
								session.getRequestBase(),
								session.databaseId, id,
								session.sessionId);
				// Blocks this worker thread, not the UI thread.
				byte[] data = RequestHelper.request(uri, false, 10000);
				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);}
				// A download skipped while leaving caches nothing, so the cover loads later.
				else return new Object[] {position, null};
                // Undecodable data falls back to the empty cover. It is cached too, so the track
                // is not requested again while the soft reference lives.
                if (bitmap == null) {
                    bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.empty_cover_83x83);
                }

				// Put the image in memory cache
				memcache.remove(id);
				// Replaces any earlier, possibly cleared, reference for this id.
				memcache.put(id, new SoftReference<Bitmap>(bitmap));
			}
		} catch (Exception e) {
			Log.w(TAG, "LoadPhotoTask:"+e.getMessage());
		}
		// If an exception came before a bitmap was set, the bitmap is null and onPostExecute does
		// nothing.
		Object[] result = new Object[2];
		result[0] = position;
		result[1] = bitmap;
		return result;
	}

	/**
	 * Applies the bitmap only while its position is still on screen; the child index is the
	 * position minus the first visible one, so position 12 with first visible 9 is child 3.
	 * Positions scrolled away get the cached image on their next bind.
	 */
	@Override
	protected void onPostExecute(Object[] args) {
		int position = (Integer) args[0];
		Bitmap bitmap = (Bitmap) args[1];

		if (bitmap != null) {
			try {
				// Check to see if this image is still needed
				if (position < list.getFirstVisiblePosition()
						|| position > list.getLastVisiblePosition()) {
					return;
				}
				int wantedPosition = position
						- list.getFirstVisiblePosition();
				View v = list.getChildAt(wantedPosition);

				// Update the view
				if (leaving_activty.get() == false){
				((ImageView) v.findViewById(R.id.track_cover))
						.setImageBitmap(bitmap);
				}
			} catch (Exception e) {
				Log.d(TAG, "end:"+e.getMessage());
			}
		}
	}
}
}
