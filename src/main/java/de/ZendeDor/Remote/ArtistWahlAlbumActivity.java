/*
 * Lists the tracks of one album of an artist, or every title of an artist, and sends play, vote,
 * rating, Genius and Up Next commands for them to the media server through a Session. onStart
 * binds to Background_Service. When the binding arrives, a worker thread has a Library read the
 * records into AlbumWahlAdapter, which collects them in foundTag and, in searchDone, pads them
 * with header rows and posts a redraw through the static resultsUpdated handler. A polling thread
 * then reads the play status and current song id every 200 ms and redraws when either changes, so
 * the playing row and the pause button follow the server. Taps and context menus branch on the DJ
 * request, DJ guest, DJ active, Up Next add and iTunes11 flags taken from Global_Variables. Most
 * commands that leave the screen set destroyThread and leaving_activty before finish().
 */
package de.ZendeDor.Remote;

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
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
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

public class ArtistWahlAlbumActivity extends BaseBrowseActivity implements OnScrollListener {

	/**
	 * Class.toString() prefixes the name with "class ", so every log line carries that full string
	 * as its tag.
	 */
	public static final String TAG = ArtistWahlAlbumActivity.class.toString();
	/**
	 * Read from Global_Variables in onCreate and read again on each list tap; while true, a tap
	 * toggles a DJ vote for the track instead of playing it.
	 */
	protected boolean dj_request_modus    = false;
	/**
	 * While true, a plain tap opens the DJ context menu instead of playing, the previous and next
	 * buttons are hidden, and rows whose id is in Global_Voting_List use the voted layouts.
	 */
	protected boolean dj_activ            = false;	
	/**
	 * Set when the service binding arrives and cleared on disconnect; the buttons, the volume keys
	 * and most taps return early while it is null.
	 */
	protected Session session;
	/**
	 * Created once per instance, on the first connection that finds the adapter empty; being
	 * non-null also gates the polling loop's server queries and the Genius menu items.
	 */
	protected Library library;     
	protected Background_Service backend;
    /**
     * Static size step for the transport buttons, set from the layout_button_size_value preference
     * in onCreate, so the last created instance decides it for all of them.
     */
    protected static int control_button_size = Constants.SMALL;
    /**
     * Selects the reader variants that identify the artist by id, the Up Next rows and menu items,
     * and the Up Next shading in getView.
     */
    protected static boolean iTunes11 = false;
	protected static SharedPreferences prefs;
	/**
	 * Singleton from Global_Variables.getInstance(); holds the mode flags, the voting list and the
	 * Up Next state that this screen reads and writes.
	 */
	protected static Global_Variables global_variables = null;
    
	/**
	 * Static copies of the intent extras, so a newer instance overwrites them for all. "YES" in
	 * intend_all_title means every title of the artist; onCreate turns null into "NO".
	 */
	protected static String intend_all_title   = null;
	protected static String intend_albumid     = null;
	protected static String intend_artist      = null;
	protected static String intend_artist_id   = null;

	/**
	 * Static because the static resultsUpdated handler redraws it; each onCreate replaces it with
	 * a fresh, empty adapter.
	 */
	protected static AlbumWahlAdapter adapter;  
	protected ListView list;
	protected Bitmap blank;
	
	/**
	 * Cover bitmaps keyed by song id, held through soft references so the VM may clear them under
	 * memory pressure. The map is synchronized because LoadPhotoTask writes it on a worker thread
	 * while getView reads it on the UI thread.
	 */
	protected Map<Integer, SoftReference<Bitmap>> memcache = Collections.synchronizedMap(new HashMap<Integer, SoftReference<Bitmap>>());
	/**
	 * Written by the loader thread, the polling thread and PlayStatusAsyncTask; read by getView to
	 * mark the playing row and by the pause button to pick pause or play.
	 */
	private int CurrentPlayStatus = 0;
	private int CurrentPlaySongID = 0;
	/**
	 * Replaced in onCreate by the list held in Global_Variables; a track whose miid appears here
	 * counts as voted, which chooses unvote over vote and the voted row layout.
	 */
	protected List<Long> Global_Voting_List = new ArrayList<Long>();
	/**
	 * Once true, the polling loop exits at its next check; nothing in this class sets it back to
	 * false.
	 */
	protected final AtomicBoolean destroyThread = new AtomicBoolean(false);
	/**
	 * True while the activity is stopped or finishing; it suppresses redraw messages, the button
	 * update, row data binding and cover downloads. onStart clears it.
	 */
	protected final AtomicBoolean leaving_activty = new AtomicBoolean(false);
	private boolean dj_guest_mode = false;
	protected RatingBar ratingBarSetting;

	protected boolean intend_allAlbums;
	
	/**
	 * True only when searchDone placed an "add to Up Next" row at position 1, that is for the
	 * iTunes11 all-titles list with more than one track; static, and reset in onCreate.
	 */
	protected static boolean add_to_upnext_possible = false;
    /**
     * True only when searchDone placed a "play randomly" row at position 1, that is outside
     * iTunes11 and the DJ request and guest modes, with more than one track.
     */
    protected boolean randomplay_possible           = false;
    
    /**
     * Star ratings 0 to 5, one per results entry in the same order, built once in searchDone; a
     * track row at position p reads index p - rate_posdec.
     */
    protected List<Long> rating_list = new LinkedList<Long>();
    /**
     * Index into rating_list and the song id that the overlay rating bar changes; both are set
     * whenever the bar is opened from a row touch or the rate menu item.
     */
    protected int rating_position    = 0;
    private long ratingChangeSongID;
    /**
     * Shown in onCreate and dismissed by searchDone once the read finishes or no session exists.
     */
    private ProgressDialog progDailog;
    

	protected ImageView controlPrev;
	protected ImageView controlPause;
	protected ImageView controlNext;	
	
    /**
     * From the pref_load_cover_for_artist preference; in the all-titles list it picks the layouts
     * with a cover and starts cover loads.
     */
    protected boolean image_cover    = true;
	/**
	 * getCount reports zero rows until the first searchDone sets this, so the list never sees
	 * half-read results.
	 */
	protected boolean search_is_done = false;
	/**
	 * Set while the list is moving; with lasttime it lets getView skip cover downloads during fast
	 * scrolling.
	 */
	protected boolean onScrolling    = false;
	protected long lasttime          = 0;
	/**
	 * Up Next add mode: a tap appends the track to Up Next instead of playing it, and onCreate
	 * uses its own layout without transport buttons.
	 */
	protected boolean up_next_add_state = false;
	/**
	 * Static handle used by the static showGeniusNegativeAnswer handler to build its toast;
	 * onCreate sets it to the newest instance.
	 */
	private static ArtistWahlAlbumActivity thisActivity = null;
	
	

	//Wartet darauf, dass der Service vollständig initialisiert ist und verbunden
	public ServiceConnection connection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			try
			{				
				// The binder is the service's BackendBinder, so the service object is reached
				// directly and its session taken; getSession may return null.
				backend = ((Background_Service.BackendBinder)service).getService();
				session = backend.getSession(false);
			
				// Without a session nothing is read, but searchDone still runs so the progress
				// dialog closes and the empty list is drawn.
				if (session == null) {
					adapter.searchDone();
					return;
				}
					// load library
					if (adapter.getCount() == 0) {
						
						// Reached only when the adapter has no rows; an adapter that already holds
						// rows is only refreshed. A rebind while the reader still reads (library is
						// set when it starts) starts no second one.
						if (library != null)
							return;
						library = new Library(session);
						
						
						// The reads run on a worker thread with the adapter passed in as listener;
						// records reach it through foundTag and the end of the read through
						// searchDone.
						new Thread() {
							@Override
							public void run() {
								// The play status and current song are read before the list fills,
								// so the first draw already marks the playing row.
								if (library != null) {
								    // Abfragen des aktuellen Status der Wiedergabe
									CurrentPlayStatus = ErnisRemoteActivity.get_PlayStatus();
									// Abfragen der aktuellen Song ID
									CurrentPlaySongID = ErnisRemoteActivity.get_CurrentPlaySongID();
									
									// "YES" reads every title of the artist, anything else one
									// album by intend_albumid; the iTunes11 variants name the
									// artist by id, the others by name. The null branch below
									// repeats the single-album reads.
									if (intend_all_title != null) {
									    if (intend_all_title.contentEquals("YES")) {
									    	
									    	if (iTunes11) {
									    		library.readArtistAllAlbumWahliTunes11(adapter,intend_artist_id);
									    	}
									    	else {
									    		library.readArtistAllAlbumWahl(adapter,intend_artist);
									    	}
									    }
									    else { 
									    	
									    	if (iTunes11) {
									    		
									    		library.readArtistAlbumWahliTunes11(adapter,intend_albumid,intend_artist_id);
									    	}
									    	else {
									    		
									    		library.readArtistAlbumWahl(adapter,intend_albumid,intend_artist);
									    	}
									    }
									}
									else { 
										
										if (iTunes11) {
											library.readArtistAlbumWahliTunes11(adapter,intend_albumid,intend_artist_id);
										}
										else {
											library.readArtistAlbumWahl(adapter,intend_albumid,intend_artist);
										}
									}
									
								
									
									// The Up Next id list is read only for iTunes11 servers, where
									// the Up Next rows and menu items exist.
									if (iTunes11) {
										library.readUpNextSongIDsList();										
									}
									
									
									// A Thread object can be started only once, so the field's
									// thread is started here only while it is still in the NEW
									// state.
									if (Playstaus_Thread.getState() == Thread.State.NEW) {
										Playstaus_Thread.start();
									}
									else {
										Playstaus_Thread = new Thread();								
										Playstaus_Thread.start();
									}
								}
							};
						}.start();
					}
					else {
						adapter.searchDone();
					}
			}
			catch (Exception e)
			{
			    Log.e(TAG, "onServiceConnected:" + e.getMessage());
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Clearing both makes the handlers that test session stop sending commands; library
			// stays set, so a later rebind starts no second reader.
			backend = null;
			session = null;
		}
	};
 // PlayStatusAbfrage
    private class PlayStatusAsyncTask extends AsyncTask<Void, Integer, Void> {
        /**
         * Waits 20 ms, then reads the status and song id into the shared fields off the UI thread;
         * onPostExecute then updates the button on the UI thread.
         */
        protected Void doInBackground(Void... param) {
        	Log.w(TAG, "PlayStatusAsyncTask: doInBackground");
        	
        	try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        	CurrentPlayStatus = ErnisRemoteActivity.get_PlayStatus();
			// Abfragen der aktuellen Song ID
			CurrentPlaySongID = ErnisRemoteActivity.get_CurrentPlaySongID();
            
            return null;
        }


		
		protected void onPostExecute(Void result) {
			Log.w(TAG, "PlayStatusAsyncTask: onPostExecute");
			
			// Once the activity is stopped or finishing, the button is left as it is.
			if (leaving_activty.get() == false) {
				//Setzen der Play Button
				if (dj_request_modus == false && (dj_guest_mode == false) && (up_next_add_state == false)) {
					// controlPause exists only in the control-play layout, which onCreate inflates
					// exactly when none of the three modes above is on. While playing it shows the
					// pause button; any other status shows play. The size step picks the medium,
					// large or small (any other) image.
					if (CurrentPlayStatus == Constants.STATE_PLAYING) {
						if (control_button_size == Constants.MEDIUM) {
							controlPause.setImageResource(R.drawable.audio_m_pause_btn);
							
						}
						else if (control_button_size == Constants.LARGE) {
							controlPause.setImageResource(R.drawable.audio_l_pause_btn);	
							
						}
						else {
							controlPause.setImageResource(R.drawable.audio_s_pause_btn);	
							
						}
					}
					else {
						if (control_button_size == Constants.MEDIUM) {
							controlPause.setImageResource(R.drawable.audio_m_play_btn);	
							
						}
						else if (control_button_size == Constants.LARGE) {
							controlPause.setImageResource(R.drawable.audio_l_play_btn);	
							
						}
						else {
							controlPause.setImageResource(R.drawable.audio_s_play_btn);	
							
						}
					}
				}
			}
		}
    }
    // Fragt zyklisch den Wiedergabestatus ab und aktualisiert bei Änderungen die Liste
  	protected Thread Playstaus_Thread = new Thread() { 
  		
  	        // Keeps the last seen status and song id and compares them after each 200 ms sleep.
  	        // Example: song 17 playing, then the server reports song 18; the ids differ, so the
  	        // list is redrawn (the playing row moves) and the pause button refreshed, and 18
  	        // becomes the new baseline.
  	        public void run() {
  	        	int lastCurrentPlayStatus = CurrentPlayStatus;
  	        	int lastCurrentPlaySongID = CurrentPlaySongID;
  	        	// One status task at start sets the pause button even if nothing changes later.
  	        	new PlayStatusAsyncTask().execute();
  	        		while(destroyThread.get() == false) {
  	        			Log.w(TAG, "ArtistWahlAlbumActivity: Playstaus_Thread");
  	        				try {
								Thread.sleep(200);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							// Checking again right after the sleep ends the loop without one more
							// server query once the activity is destroyed.
							if (destroyThread.get() == true) break;
  	        				// Until the loader thread has created library, the loop only sleeps.
  	        				if (library != null) {
  	        					
  	        					
  	        					
  	        					CurrentPlayStatus = ErnisRemoteActivity.get_PlayStatus();
  	        					CurrentPlaySongID = ErnisRemoteActivity.get_CurrentPlaySongID();
  	      					// Reload das Album, wenn änderungsnotwendig ist
  	      					if ((CurrentPlayStatus != lastCurrentPlayStatus) || (CurrentPlaySongID != lastCurrentPlaySongID)) {
  	      						// searchDone redraws the rows, which moves the current-play layout
  	      						// to the new song.
  	      						adapter.searchDone();
  	      						new PlayStatusAsyncTask().execute();	
  	      					} 
  	      					lastCurrentPlayStatus = CurrentPlayStatus;
  	      					lastCurrentPlaySongID = CurrentPlaySongID;
  	        				}
  	        			
  	        			if (destroyThread.get() == true) break;
  	        		}
					Log.w(TAG,
							"ArtistWahlAlbumActivity: Playstaus_Thread: Destroyed!");			
  	        }
  	    };
  	    

	
    //Wird gestartet wenn das Activity sichtbar wird
	@Override
	public void onStart() { 
		super.onStart();
		// Clearing the flag lets redraws and cover loads run again after a stop. Binding through
		// the application context matches the unbind in onStop, which uses the same context and
		// connection.
		leaving_activty.set(false);
		//Verbinden mit dem Background Service
		getApplicationContext().bindService(new Intent(this, Background_Service.class), connection, Context.BIND_AUTO_CREATE);				
	}
	
	//Wenn das Activity fokussiert wird.
	@Override
	protected void onResume() {
	    // Read on every resume, so a changed preference takes effect on return; each branch adds
	    // one window flag and clears its opposite.
	    boolean fullscreen = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("fullscreen", false);
	    if (fullscreen) {
	        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
	    } else {
	        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
	        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    }
	    
		super.onResume();
	}	
	//Wenn Activity nicht mehr sichtbar ist
	@Override
	public void onStop(){
		super.onStop();
		// From here redraw messages, the button update and cover downloads are skipped until
		// onStart runs again.
		leaving_activty.set(true);
		//Trennen vom Background Service
		getApplicationContext().unbindService(connection);
	}
	
	//Wenn das Activity zerstört wird
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends the polling loop at its next check; the thread is not joined.
		destroyThread.set(true);
		
	}
	/**
	 * Back hides the overlay rating bar if it is shown, otherwise stops the polling and finishes.
	 * The volume keys change the server volume by 5 through ErnisRemoteActivity and return true so
	 * the key is consumed; without a session they return false.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
		if (keyCode == KeyEvent.KEYCODE_BACK) 
	    {
			if (ratingBarSetting.getVisibility() == View.VISIBLE) {
				ratingBarSetting.setVisibility(View.INVISIBLE);
			}
			else {
		    	leaving_activty.set(true);
		        destroyThread.set(true);
		    	finish();
			}
        }
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			if (session == null)
				return false;
			// incrementVolume is static on ErnisRemoteActivity and is called only while
			// Global_Variables reports that activity as not destroyed; the key is consumed either
			// way.
			if (global_variables.get_ernisremoteactivity_isdestroyed() == false) {
				ErnisRemoteActivity.incrementVolume(5);
			}
  			return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			if (session == null)
				return false;
			if (global_variables.get_ernisremoteactivity_isdestroyed() == false) {
				ErnisRemoteActivity.incrementVolume(-5);
			}
  			return true;
        } 
		return false;	
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stored before anything else so the Genius error handler has an activity for its toast.
		thisActivity = this;
	   

        // Layout auslesen
  	  String control_button_size_value = "";
  	  // Kept in a static field because the context menu reads genius_active_for_itunes11 from it
  	  // later.
  	  prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
  	  // Maps the size preference to a size step; unknown or empty values fall back to SMALL.
  	  // The value is static and shared by all instances.
  	  control_button_size_value = prefs.getString("layout_button_size_value","SMALL");
  	  if (control_button_size_value != null) {
  		 if (control_button_size_value.length() != 0) {
  			 if (control_button_size_value.contentEquals("MEDIUM")) control_button_size = Constants.MEDIUM;
  			 else if (control_button_size_value.contentEquals("LARGE")) control_button_size = Constants.LARGE;
  			 else control_button_size = Constants.SMALL;
  		 }
  		 else {
  			 control_button_size = Constants.SMALL;
  		 }
  	  }
  	// Default true: without the preference, the all-titles list shows covers.
  	image_cover = prefs.getBoolean("pref_load_cover_for_artist", true);

	  // The mode flags are read once here; the tap handler reads dj_request_modus and dj_activ
	  // again on each tap, the others stay as read now.
	  global_variables = Global_Variables.getInstance();
	  iTunes11 = global_variables.get_iTunes11();
	  dj_request_modus = global_variables.get_dj_request_state();
	  up_next_add_state = global_variables.get_up_next_add_state();
	  dj_activ 		   = global_variables.get_dj_function_active_state();  	  
	  dj_guest_mode = global_variables.get_dj_guest_mode();
	  // DJ request mode, with or without guest, uses the request layout; guest mode alone uses the
	  // plain list; Up Next add mode its own layout; otherwise the layout with transport buttons.
	  // Only that last layout sets controlPrev, controlPause and controlNext, so the null checks
	  // below skip their listeners in the other modes.
	  if (dj_request_modus || dj_guest_mode) {
	  	  if (dj_guest_mode && (dj_request_modus == false)) {
	  		this.setContentView(R.layout.background_standard_list);
	  	  }
	  	  else {
	  	  	setContentView(R.layout.background_standard_list_dj_request);
	  	  }
	  }
	  else {
  	    if (up_next_add_state) {	    
  	    	setContentView(R.layout.background_standard_list_upnext_add_songs);
  	    	
	    } else {
	    	setContentView(R.layout.background_standard_list_control_play);
	    	this.controlPause = (ImageView) findViewById(R.id.control_pause);
	    	this.controlPrev = (ImageView) findViewById(R.id.control_prev);
	    	this.controlNext = (ImageView) findViewById(R.id.control_next);
	    	// The pause button starts with the play image; the first PlayStatusAsyncTask switches
	    	// it to pause if the server is playing.
	    	if (control_button_size == Constants.MEDIUM) { controlPause.setImageResource(R.drawable.audio_m_play_btn); }
	  	  else if (control_button_size == Constants.LARGE) { controlPause.setImageResource(R.drawable.audio_l_play_btn); }
	  	  else{ controlPause.setImageResource(R.drawable.audio_s_play_btn); }
		    // With the DJ function active, previous and next are hidden; the previous listener
		    // also sends nothing in that state.
		    if (dj_activ) { 
		  	  	controlPrev.setVisibility(View.INVISIBLE);
		    	controlNext.setVisibility(View.INVISIBLE); 
		  	  	}
		  	  else { 
		  		if (control_button_size == Constants.MEDIUM) { controlPrev.setImageResource(R.drawable.audio_m_previous); controlNext.setImageResource(R.drawable.audio_m_next); }
		  	  	else if (control_button_size == Constants.LARGE) { controlPrev.setImageResource(R.drawable.audio_l_previous); controlNext.setImageResource(R.drawable.audio_l_next); }
		  	  	else { controlPrev.setImageResource(R.drawable.audio_s_previous); controlNext.setImageResource(R.drawable.audio_s_next); }
		  	  }		    	    	    
	    }
	  }
	  // The voting list comes from Global_Variables, so votes made on other screens show here.
	  Global_Voting_List = global_variables.get_my_voting_count_list();
	    
	    list = getListView();
	    Intent intent  = getIntent(); // get Intent which we set from Previous Activity
	    // The extras name what to read: All_Title, AlbumID, Artist and Artist_ID; they land in the
	    // static intend fields that the reader thread, adapter and handlers use.
	    intend_all_title = intent.getStringExtra("All_Title");
	    intend_albumid= intent.getStringExtra("AlbumID");	    
	    intend_artist = intent.getStringExtra("Artist");
	    intend_artist_id = intent.getStringExtra("Artist_ID");	    	    
	 
	    registerForContextMenu(getListView());
	    // After this, later contentEquals calls on intend_all_title do not meet null; the dialog
	    // title then depends on the list kind.
	    if (intend_all_title == null) intend_all_title = "NO";
	    if (intend_all_title.contentEquals("YES"))
	    	progDailog = ProgressDialog.show(this, getString(R.string.loading_titles),
	        getString(R.string.please_wait___), true);	
	    else
	    	progDailog = ProgressDialog.show(this, getString(R.string.loading_album),
		    getString(R.string.please_wait___), true);	
		// Cancelable, so the user can close it with back; otherwise searchDone closes it.
		progDailog.setCancelable(true);
	      
	    // Row 0 is always a header and does nothing; position 1 may be the random-play or
	    // add-to-Up-Next row; track rows map to server indexes by subtracting the header rows.
	    getListView().setOnItemClickListener(new OnItemClickListener() {
	    	@Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                   // A tap while the overlay rating bar is shown only hides it, so a tap beside
                   // the bar does not also play a track.
                   try {
                	   if (ratingBarSetting.getVisibility() == View.VISIBLE) {
                		   ratingBarSetting.setVisibility(View.INVISIBLE);
                	   }
                	   else {
                	   // Read again on each tap, so a mode change made elsewhere applies without
                	   // rebuilding the screen.
                	   dj_request_modus = global_variables.get_dj_request_state();
           		       dj_activ 		= global_variables.get_dj_function_active_state();           		     
                	   if ((session == null) || (position == 0))  return;
                	   // The random-play row plays the album, or all albums of the artist, in
                	   // random order; with DJ active, dialog 0 first asks to stop the DJ
                	   // function.
                	   if (randomplay_possible  && (position == 1)) {
                       	   if (dj_activ == false) {
                       		//Send an "Randomly Play All Albums" and "Random Play Album Order" command to mediaserver
                       		   leaving_activty.set(true);
                       		   // Set before the command so the polling loop stops and no redraw
                       		   // follows while the activity finishes.
                       		   destroyThread.set(true);
                       		   if (intend_all_title == null) intend_all_title = "NO";
                    		   if (intend_all_title.contentEquals("YES")) {
                           		session.controlPlayArtistAllAlbumRandomly(intend_artist);
                           		setResult(Constants.ALBUM_RANDOMPLAY);
                           		finish();
                    		   }
                    		   else {
                    			session.controlPlayArtistAlbumRandomly(intend_artist,intend_albumid);
                       			setResult(Constants.ALBUM_RANDOMPLAY);
                           		finish();

                    		   }
                       	   }
                       	   else {
                       		// onCreateDialog builds dialog 0; its yes button clears the DJ active
                       		// state and then sends the same random-play command.
                       		showDialog(0);  
                       	   }
                       	   
                	   }
                	   else if (dj_request_modus) {

                		   // In request mode a tap toggles this track's DJ vote: it counts as
                		   // voted only when DJ is active and its miid is in Global_Voting_List. A
                		   // false result from controlVoteDJSong shows the two-votes message and
                		   // skips the redraw.
                		   Response track = (Response) adapter.getItem(position);
                           Long songID = track.getNumberLong("miid");                                       
                           String title  = track.getString("minm");
                           boolean vote = false;
                           if (dj_activ) {
                               for (int i = 0; i < Global_Voting_List.size(); i++) {
                            	   if (Global_Voting_List.get(i).longValue() == songID.longValue()) {                                 	   
                                 	  vote = true;
                                 	  break;
                                   }
                               }
                           }
                           if (vote == false) {
                        	   boolean set_vote = session.controlVoteDJSong(songID);
                        	   if (set_vote == false) {
                        			Toast toast = Toast.makeText(
                               				ArtistWahlAlbumActivity.this,
                               				getString(R.string.two_votes_allowed),
                               				Toast.LENGTH_SHORT);
                               		toast.setGravity(Gravity.CENTER, 0, 0);
                               		toast.show();
                               		return;
                        	   }
                              
                        	   Toast toast = Toast.makeText(
                    				ArtistWahlAlbumActivity.this,
                    				"'" + title + getString(R.string._added_to_dj_list),
                    				Toast.LENGTH_SHORT);
                    		   toast.setGravity(Gravity.CENTER, 0, 0);
                    		   toast.show();
                           }
                           else { 
                        	   session.controlUnVoteDJSong(songID);
                        	   
                        		Toast toast = Toast.makeText(
                        				ArtistWahlAlbumActivity.this,
                        				"'" + title + getString(R.string._removed_from_dj_list),
                        				Toast.LENGTH_SHORT);
                        		toast.setGravity(Gravity.CENTER, 0, 0);
                        		toast.show();
                           }
                               
                        // Redraw so the row can switch between the voted and plain layouts.
                        adapter.searchDone();
                           
                           
                   	}
                   	else {
                		// With DJ active, a plain tap opens the DJ context menu instead; with
                		// guest mode alone, a tap does nothing.
                		if (dj_activ == false) {

                			
                			if (dj_guest_mode == false) {
                				
                				if (intend_all_title == null) intend_all_title = "NO";

                				if (intend_all_title.contentEquals("YES")) {
                					// The server index is the row position minus the header rows.
                					// With the random row at 1 and the first track at 2, tapping
                					// position 5 sends index 3; without that row, position 5 sends
                					// 4.
                					if (randomplay_possible) {
                						leaving_activty.set(true);
                						destroyThread.set(true);         			
                						session.controlPlayArtistAllAlbum(intend_artist,(position-2));
                						setResult(RESULT_OK,new Intent());
                						finish();
                					}
                					else {
                						// No random row here; outside iTunes11 the single header
                						// row is subtracted and the server plays from that index.
                						if (global_variables.get_iTunes11() == false) {
                							leaving_activty.set(true);
                							destroyThread.set(true); 
                							
                							
                							session.controlPlayArtistAllAlbum(intend_artist,(position-1));
                							setResult(RESULT_OK,new Intent());	
                							finish();
                						}
                						else { // iTunes11 Funktion
                            				
                							// Row 1 of the iTunes11 all-titles list adds every
                							// title of the artist, by artist id, to Up Next and
                							// finishes.
                							if (add_to_upnext_possible && (position == 1)) {
                								leaving_activty.set(true);
                								destroyThread.set(true); 
                								
                								session.controlUpNextAddArtist(intend_artist_id);
                            					finish();
                							}
                							else {
                        						// In Up Next add mode a tap appends this track,
                        						// marks Up Next active and redraws; otherwise, if Up
                        						// Next is already active, the context menu offers
                        						// clearing choices, and only when it is not does the
                        						// tap start the artist from this track and finish.
                        						Response track = (Response) adapter.getItem(position);
                        						Long trackid = track.getNumberLong("miid");
                        						if (up_next_add_state)
                        						{ 
                        							session.controlUpNextAddSong(trackid);
                        							global_variables.set_up_next_active_status(true);
                            						adapter.searchDone();

                        						}
                        						else {
                        						
	                        						if (global_variables.get_up_next_active_status()) {
	                        	                		openContextMenu(view);
	                        	                	}                		
	                        						else {
	                        						
	                        							leaving_activty.set(true);
		                        						destroyThread.set(true);         			
		                        						session.controlPlayArtistAllAlbumiTunes11(trackid,intend_artist_id);
		                        						setResult(RESULT_OK,new Intent());
		                        						finish();
	                        						}
                        						}
                        					}
                            			}
                						
                					}
                				}
                				else {
                					if (randomplay_possible) {
                						leaving_activty.set(true);
                						destroyThread.set(true);         			
                						session.controlPlayArtistAlbum(intend_artist,intend_albumid,(position-2));
                						setResult(RESULT_OK,new Intent());
                						finish();
                					}
                					else {
                						if (global_variables.get_iTunes11() == false) {
                						
                						leaving_activty.set(true);
                						destroyThread.set(true);         			
                						session.controlPlayArtistAlbum(intend_artist,intend_albumid,(position-1));
                						setResult(RESULT_OK,new Intent());
                						finish();
                						}
                						else {
                   					
                							// searchDone sets add_to_upnext_possible for
                							// all-titles lists only; on an album it is false, so
                							// taps on row 1 are track taps.
                							if (add_to_upnext_possible && (position == 1)) {
                								leaving_activty.set(true);
                								destroyThread.set(true); 
                								session.controlUpNextAddAlbum(intend_albumid);
                            					finish();
                							}
                							else {
                        						Response track = (Response) adapter.getItem(position);
                        						Long trackid = track.getNumberLong("miid");
                        						// Same three-way choice as for the all-titles list,
                        						// but playing within the artist's album from this
                        						// track.
                        						if (up_next_add_state)
                        						{ 
                        							session.controlUpNextAddSong(trackid);
                        							global_variables.set_up_next_active_status(true);
                            						adapter.searchDone();

                        						}
                        						else {
                        							if (global_variables.get_up_next_active_status()) {
                        								openContextMenu(view);
                        							}
                        							else {
                        					
		                						leaving_activty.set(true);
		                						destroyThread.set(true);         			
		                						session.controlPlayArtistAlbumiTunes11(trackid,intend_artist_id);
		                						setResult(RESULT_OK,new Intent());
		                						finish();
                        							}
                        						}
                							}
                						}
                					}
                				}
                			}
                		}
                		else {
                			// DJ active and not in request mode: all choices come from the context
                			// menu built in onCreateContextMenu.
                			openContextMenu(view);
                		}
                	}
                   }
                 } catch(Exception e) {
   				  // Any exception, for example from a missing miid field, is logged and the tap is
   				  // dropped.
   				  Log.w(TAG, "onItemClick:" + e.getMessage());
                 }					             
            }
	      
		});
	    
	    // The extra-row flags belong to the new adapter's padding, which its first searchDone sets.
	    randomplay_possible = false;
	    add_to_upnext_possible = false;
	    // A fresh adapter starts with empty results, so getCount stays zero until searchDone.
	    adapter = new AlbumWahlAdapter(this);
	   
	    setListAdapter(adapter);
	    // The scroll listener feeds onScrolling, which getView uses to skip cover downloads while
	    // flinging.
	    getListView().setOnScrollListener(this);
	    
	    
	    // A single overlay rating bar serves all rows; row touches and the rate menu item set its
	    // value and target before showing it.
	    ratingBarSetting = (RatingBar) findViewById(R.id.rating_bar_set);
	    ratingBarSetting.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
   		 public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
   			// Only user changes send a rating; setRating calls made when opening the bar report
   			// fromUser as false and send nothing.
   			if(fromUser) {
   				if (rating <= 5) {
   				// Stars become a 0 to 100 percentage: 3.5 stars gives (3.5 / 5) * 100 = 70. The
   				// local list stores the truncated whole stars, 3 here, and the redraw shows that.
   				int rate = (int)((rating / 5.0f) * 100);
   				session.controlRating(rate, ratingChangeSongID);
   				ratingBarSetting.setVisibility(View.INVISIBLE);
   				rating_list.set(rating_position,(long)rating);
   				adapter.searchDone();
   				}
    	        }
   	      }
   	   });
	    
		//Previous Control
	    if (controlPrev != null) {
	    	// Sends previous only with DJ inactive, then a status task updates the pause button.
	    	controlPrev.setOnClickListener(new OnClickListener() {
	        	@Override
	        	public void onClick(View v) {

	        		if (session == null)  return;
	        		ratingBarSetting.setVisibility(View.INVISIBLE);
	        		if (dj_activ == false) {
	        			session.controlPrev ();
	        			
	        			new PlayStatusAsyncTask().execute();
	        		}
	        	}
	    	});
	    }
		//Next Control
	    if (controlNext != null) {
	    	// Next is sent even with DJ active, but onCreate hides the button in that state.
	    	controlNext.setOnClickListener(new OnClickListener() {
	        	@Override
	        	public void onClick(View v) {

	        		if (session == null)  return;
	        		ratingBarSetting.setVisibility(View.INVISIBLE);
	        		session.controlNext();
        			
	        		new PlayStatusAsyncTask().execute();
	        	}
	    	});
	    }
	    
		// Pause Control
	    if (controlPause != null)  {
	    controlPause.setOnClickListener(new OnClickListener() {	    
	    	@Override
	        public void onClick(View v) {  	

	    		if (session == null)  return;
	    		ratingBarSetting.setVisibility(View.INVISIBLE);
	    		if (session != null) {		        				    
				    // Chooses pause or play from the last polled status; the status task that
				    // follows updates the icon.
				    if (CurrentPlayStatus == Constants.STATE_PLAYING)
				    { session.controlPause(); }
				    else { session.controlPlay(); 	}
	    		}
	    		else { session.controlPlay(); }
            
	            new PlayStatusAsyncTask().execute();
	        }
		});
	    } 

	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		// Three menus: one for DJ active, one for iTunes11, one plain; each returns early on the
		// header row, and most items read the track through adapter.getItem(info.position).
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int dj_votes = 0;
		if (dj_activ) {
		  
				
			// Only the header row is excluded here; the DJ branch is reached only with dj_activ
			// true, and only in the other modes can position 1 hold a random-play or
			// add-to-Up-Next row.
			if ((info.position == 0) || !dj_activ) return;
			
            try {
                 Response track = (Response) adapter.getItem(info.position);
                 Long songID = track.getNumberLong("miid");   
                 // dj_votes becomes 1 when this track's miid is already in the voting list, which
                 // chooses unvote over vote further down.
                 for (int i = 0; i < Global_Voting_List.size(); i++) {
                 	if (Global_Voting_List.get(i).longValue() == songID.longValue()) {                                 	   
                 		dj_votes = 1;
                 		break;
                 	}
                 }

                  if (session == null) return; // lost our session so we can't replay anything
                  menu.setHeaderTitle(R.string.dj_active_mode);
                  // A DJ guest gets only vote or unvote and cancel; play as next, play now, stop
                  // DJ and rate are added for non-guests only.
                  if (dj_guest_mode == false) {
                  menu.add(R.string.play_as_next).setOnMenuItemClickListener(
                          new OnMenuItemClickListener() {
                              @Override
                              public boolean onMenuItemClick(MenuItem item) {
                            	  Response track = (Response) adapter.getItem(info.position);
                                  Long id = 0L;
                                  try {
                                         id = track.getNumberLong("miid");                                     
                                         
                                        session.controlDJSongPlayAsNext(id);

                                  } catch (Exception e) {                                  		
                                      e.printStackTrace();
                                  }                                                                

                                  return true;
                              }
                          });
                  

                  menu.add(R.string.play_now).setOnMenuItemClickListener(
                          new OnMenuItemClickListener() {
                              @Override
                              public boolean onMenuItemClick(MenuItem item) {
                            	  // Runs on a worker thread so the sleeps do not block the UI. The
                            	  // commands sent are play now, vote, a 100 ms pause, play now
                            	  // again, another 100 ms pause.
                            	  new Thread() {
									  @Override
									  public void run() {
                            	  Response track = (Response) adapter.getItem(info.position);
                                  Long id = 0L;
                                  try {
                                         id = track.getNumberLong("miid"); 
                                         // The same persistent id from the session goes into both
                                         // play-now calls.
                                         long persistentID = session.getDJPersistentID();
                                         session.controlDJSongPlayNow(persistentID,id);
                                         
                                         // verzögerte Wiedergabe des Liedes                                      
                                         int i = 0;
                                         while (i < 2) {
                                        	 try {
                                                 if (i == 0) {
                                                   session.controlVoteDJSong(id);
                                                 }                  
                                                 else {
                                                 session.controlDJSongPlayNow(persistentID,id);                  	
                                                 }
                                    	   Thread.sleep(100);
                                
                                    	   } catch (InterruptedException e) {
                                    	   e.printStackTrace();
                                    	   }
                                         i++;
                                          
                                         }	
                                        
                                  } catch (Exception e) {                                  		
                                      e.printStackTrace();
                                  }
                              	                                
								}
                              	}.start();
                                  
                                  return true;
                              }
                          });
                  }
                  
                  // One of vote or unvote is offered, depending on whether the track is already in
                  // the voting list.
                  if (dj_votes == 0) {
                  menu.add(R.string.vote_song).setOnMenuItemClickListener(
                          new OnMenuItemClickListener() {
                              @Override
                              public boolean onMenuItemClick(MenuItem item) {
                            	  Response track = (Response) adapter.getItem(info.position);
                                  Long id  = 0L;
                                  try {
                                         id = track.getNumberLong("miid");                            
                                         String title  = track.getString("minm");
                                         // A false result shows the two-votes message and leaves
                                         // the list as it is.
                                         boolean set_vote = session.controlVoteDJSong(id);
                                         if (set_vote == false) {
                                   			Toast toast = Toast.makeText(
                                      				ArtistWahlAlbumActivity.this,
                                      				getString(R.string.two_votes_allowed),
                                      				Toast.LENGTH_SHORT);
                                      		toast.setGravity(Gravity.CENTER, 0, 0);
                                      		toast.show();
                                      		return true;
                                         }
                                        
                                   		Toast toast = Toast.makeText(
                                   				ArtistWahlAlbumActivity.this,
                                   				"'" + title + getString(R.string._added_to_dj_list),
                                   				Toast.LENGTH_SHORT);
                                   		toast.setGravity(Gravity.CENTER, 0, 0);
                                   		toast.show();
                                   		adapter.searchDone();
                                  } catch (Exception e) {
                                      e.printStackTrace();
                                  }                                                                

                                  return true;
                              }
                          });
                 }
                 else {
                 menu.add(R.string.unvote_song).setOnMenuItemClickListener(
                          new OnMenuItemClickListener() {
                              @Override
                              public boolean onMenuItemClick(MenuItem item) {
                            	  Response track = (Response) adapter.getItem(info.position);
                                  Long id = 0L;
                                  try {
                                         id = track.getNumberLong("miid");                                          
                                         String title  = track.getString("minm");
                                         session.controlUnVoteDJSong(id);
                                           
                                         Toast toast = Toast.makeText(
                                            				ArtistWahlAlbumActivity.this,
                                            				"'" + title + getString(R.string._removed_from_dj_list),
                                            				Toast.LENGTH_SHORT);
                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                        toast.show();
                                            adapter.searchDone();
                                  } catch (Exception e) {
                                      e.printStackTrace();
                                  }                                                                

                                  return true;
                              }
                          }); 
                 }
                    if (dj_guest_mode == false) {
                // Clears the DJ active flag globally, then plays from this row with the same index
                // rule as a plain tap (position minus one or two header rows) and finishes.
                menu.add(R.string.stop_dj_and_play_song).setOnMenuItemClickListener(
                        new OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                          	  leaving_activty.set(true);
             	  	    	  destroyThread.set(true);
             	  	    	  global_variables.set_dj_function_active_state(false);
             	  	    	  
                          	  if (intend_all_title == null) intend_all_title = "NO";

                          	  if (intend_all_title.contentEquals("YES")) {
                          		  if (randomplay_possible)
                          			  session.controlPlayArtistAllAlbum(intend_artist,(info.position-2));
                          		  else
                          			  session.controlPlayArtistAllAlbum(intend_artist,(info.position-1));
                          		  
                          		  setResult(RESULT_OK,new Intent());
                          		  finish();							   
                          	  }
                          	  else {
                          		  if (randomplay_possible)
                          			  session.controlPlayArtistAlbum(intend_artist,intend_albumid,(info.position-2));
                          		  else
                          			session.controlPlayArtistAlbum(intend_artist,intend_albumid,(info.position-1));
                          		  setResult(RESULT_OK,new Intent());
                          		  finish();
                          	  } 
                          	  return true;
                              
                            }
                        });
                    }
                    if (dj_guest_mode == false) {
                // Opens the overlay bar with this row's stored stars; the bar's change listener
                // sends the new rating.
                menu.add(R.string.rate_song).setOnMenuItemClickListener(
                        new OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                          	  
                          	  try {
                          		Response track = (Response) adapter.getItem(info.position);                           
								Long SongID = track.getNumberLong("miid");	
                            	// With two header rows, position 4 reads rating_list[2], the third
                            	// track's stars.
                            	Long rating = rating_list.get(info.position-adapter.rate_posdec);
                            	rating_position = info.position-adapter.rate_posdec;
                            	ratingChangeSongID = SongID;
                            	// Rating anzeigen
                                ratingBarSetting.setRating((float)rating);
                              	ratingBarSetting.setVisibility(View.VISIBLE);
								
							} catch (Exception e1) {
								e1.printStackTrace();
							}
                                                                
                                  return true;
                              }
                          });
                    }
                menu.add(R.string.cancel).setOnMenuItemClickListener(
                        new OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                // Abort
                                return true;
                            }
                        });	
            } catch (Exception e) {        	 
				  Log.w(TAG, "onCreateContextMenu:" + e.getMessage());
            }                 
			
		}
		else if (iTunes11) { // iTunes11 Funktion
		
			// No menu for the add-to-Up-Next row or the header row; row 1 is a track when
			// add_to_upnext_possible is false.
			if ((add_to_upnext_possible == true) && (info.position == 1)) return;
			if (info.position == 0) return;							
			
					
			try {
			
					if (session == null) return; // lost our session so we can't replay anything
						
						// When Up Next is active, two extra items choose whether the current Up
						// Next is cleared before playing from this track.
						if (!global_variables.get_up_next_active_status()) {
							menu.setHeaderTitle(R.string.please_select___);
						}
						else {
							menu.setHeaderTitle(R.string.up_next_is_activ);
							// Both choices stop the polling, play from this track by artist id and
							// finish with RESULT_OK; only the session call differs.
							menu.add(R.string.dont_clear_and_play).setOnMenuItemClickListener(
									new OnMenuItemClickListener() {
										@Override
										public boolean onMenuItemClick(MenuItem item) {
											try {
				
											  leaving_activty.set(true);
											  destroyThread.set(true);         			
											  Long trackid = 0L;
											  Response track = (Response) adapter.getItem(info.position);
											  trackid = track.getNumberLong("miid"); 

			            					  session.controlPlayArtistiTunes11_DontClear(trackid,intend_artist_id);	
											  setResult(RESULT_OK,new Intent());
											  finish();
										
											} catch (Exception e) {
												e.printStackTrace();
											}

											return true;
										}
									});
							menu.add(R.string.clear_and_play).setOnMenuItemClickListener(
									new OnMenuItemClickListener() {
										@Override
										public boolean onMenuItemClick(MenuItem item) {
											try {
		
												leaving_activty.set(true);
												destroyThread.set(true);         			
												Long trackid = 0L;
												Response track = (Response) adapter.getItem(info.position);
												trackid = track.getNumberLong("miid"); 

		            					 		session.controlPlayArtistiTunes11_Clear(trackid,intend_artist_id);	
												setResult(RESULT_OK,new Intent());
												finish();
		                                    	
											} catch (Exception e) {
												e.printStackTrace();
											}                                                                

											return true;
										}
									});
						}
				
						// Puts the track right after the current one, marks Up Next active and
						// redraws; the screen stays open.
						menu.add(R.string.play_as_next).setOnMenuItemClickListener(
								new OnMenuItemClickListener() {
									@Override
									public boolean onMenuItemClick(MenuItem item) {
										try {
											Response track = (Response) adapter.getItem(info.position);
											Long trackid = track.getNumberLong("miid");
										
		                                   session.controlUpNextPlayNextTrack(trackid);
		                                   global_variables.set_up_next_active_status(true);
		                                   adapter.searchDone();
											
										} catch (Exception e) {
											e.printStackTrace();
										}                                                                
		
										return true;
									}
								});
						
						// Appends the track to Up Next, marks it active and redraws; the screen
						// stays open.
						menu.add(R.string.add_to_up_next).setOnMenuItemClickListener(
								new OnMenuItemClickListener() {
									@Override
									public boolean onMenuItemClick(MenuItem item) {
										try {
											Response track = (Response) adapter.getItem(info.position);
											Long trackid = track.getNumberLong("miid");
										
		                                	session.controlUpNextAddSong(trackid);
		                                	global_variables.set_up_next_active_status(true);
		                                	adapter.searchDone();
											
										} catch (Exception e) {
											e.printStackTrace();
										}                                                                
		
										return true;
									}
								});					
												 

						 if (ErnisRemoteActivity.get_isGeniusSelectable()) 
						  {   
							// Within this branch iTunes11 is true, so only the
							// genius_active_for_itunes11 preference decides whether the Genius
							// item appears.
							boolean genius_active = prefs.getBoolean("genius_active_for_itunes11",true);
				      	  		if ((iTunes11 == false) || (genius_active)) {
				      	  			menu.add(R.string.start_genius).setOnMenuItemClickListener(
					  					new OnMenuItemClickListener() {
					  						@Override
					  						public boolean onMenuItemClick(MenuItem item) {
					  							// Without a library nothing is sent; the item still
					  							// reports the click as handled.
					  							if (library == null) return true;
					  							new Thread() {
					  							  @Override
					  							  public void run() {
					  								try {
					  								Response track = (Response) adapter.getItem(info.position); 
					  								Long trackid = track.getNumberLong("miid"); 
					  								// A non-null id opens PlaylistWahlActivity for that
					  								// playlist with request code 1; null makes the
					  								// handler show the Genius error toast.
					  								Long PlaylistID = library.startGenius11(session.databaseId,trackid);
					  								if (PlaylistID != null) {
					  									Intent intent = new Intent(ArtistWahlAlbumActivity.this, PlaylistWahlActivity.class); 		
					  									intent.putExtra("Playlist", Long.toString(PlaylistID));
					  									intent.putExtra("Called_only_with_PlaylistID", "YES");
					  									startActivityForResult(intent, 1);
					  								}
					  								else { // Fehler Genius
					  									// The message goes through the handler rather than a
					  									// toast from the worker thread; removing a pending
					  									// one first keeps repeated failures to one toast.
					  									showGeniusNegativeAnswer.removeMessages(-1);
					  		  							showGeniusNegativeAnswer.sendEmptyMessage(-1);	
					  								}
													} catch (Exception e) {
													e.printStackTrace();
													}
					  							  }  
					  							}.start();
					  							return true;
			  								}
					  					});
					  			       }
						   }
						
						 
						  
				menu.add(R.string.rate_song).setOnMenuItemClickListener(
                        new OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                          	  
                          	  try {
                          		Response track = (Response) adapter.getItem(info.position);                           
								Long SongID = track.getNumberLong("miid");	
                            	Long rating = rating_list.get(info.position-adapter.rate_posdec);
                            	rating_position = info.position-adapter.rate_posdec;
                            	ratingChangeSongID = SongID;
                            	// Rating anzeigen
                                ratingBarSetting.setRating((float)rating);
                              	ratingBarSetting.setVisibility(View.VISIBLE);
								
							} catch (Exception e1) {
								e1.printStackTrace();
							}
                                                                
                                  return true;
                              }
                          });
				
				menu.add(R.string.cancel).setOnMenuItemClickListener(
						new OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem item) {
								// Abort
								return true;
							}
						});	
			
		}
		catch (Exception e) {
			
			Log.w(TAG, "onCreateContextMenu:" + e.getMessage());
			
		}
			
		}
		else {	
			// No menu for the random-play row, for a DJ guest, or for the header.
			if ((randomplay_possible == true) && (info.position == 1)) return;
		
			if (dj_guest_mode) return;
			if (info.position == 0) return;							
			
					
			try {
			
					if (session == null) return; // lost our session so we can't replay anything
							menu.setHeaderTitle(R.string.please_select___);						

						
						// Plays from this row with the same index rule as a plain tap and finishes
						// with RESULT_OK.
						menu.add(R.string.play_song).setOnMenuItemClickListener(
								new OnMenuItemClickListener() {
									@Override
									public boolean onMenuItemClick(MenuItem item) {
		                                
											 
											  leaving_activty.set(true);
											  destroyThread.set(true);         			

			                        		  if (intend_all_title == null) intend_all_title = "NO";

			                        		  if (intend_all_title.contentEquals("YES")) {
			                        			  if (randomplay_possible)
			                        				  session.controlPlayArtistAllAlbum(intend_artist,(info.position-2));
			                        			  else
			                        				  session.controlPlayArtistAllAlbum(intend_artist,(info.position-1));
			                        		  }
			                        		  else {
			                        			  if (randomplay_possible)
			                        				  session.controlPlayArtistAlbum(intend_artist,intend_albumid,(info.position-2));
			                        			  else
			                        				  session.controlPlayArtistAlbum(intend_artist,intend_albumid,(info.position-1));
			                        		  } 
											  setResult(RESULT_OK,new Intent());
											  finish();
		                                   return true;       		  
		               				}
								});
						
						// Same command sequence as the DJ play-now item (play now, vote, pause,
						// play now, pause), then finishes with RESULT_OK from the worker thread.
						menu.add(R.string.play_with_dj).setOnMenuItemClickListener(
								new OnMenuItemClickListener() {
									@Override
									public boolean onMenuItemClick(MenuItem item) {
		                                
											 new Thread() {
												  @Override
												  public void run() {
													  Response track = (Response) adapter.getItem(info.position);
				                                      Long id = 0L;
				                                      try {
				                                          id = track.getNumberLong("miid");    
				                                          long persistentID = session.getDJPersistentID();
				                                          session.controlDJSongPlayNow(persistentID,id);
				                                         
				                                         // verzögerte Wiedergabe des Liedes.                                      
				                                         int i = 0;
				                                         while (i < 2) {
				                                        	   try {
				                                                  if (i == 0) {
				                                                  session.controlVoteDJSong(id);
				                                                  }                  
				                                                  else {
				                                                  session.controlDJSongPlayNow(persistentID,id);                  	
				                                                   }
				                                        	   Thread.sleep(100);
				                                        	   } catch (InterruptedException e) {
				                                        	   e.printStackTrace();
				                                        	   }
				                                         i++;
				                                          
				                                         }	                                         
				                                         
				                                         setResult(RESULT_OK,new Intent());
				                                         finish();
				                                        
				                                    } catch (Exception e) {                                  		
				                                      e.printStackTrace();
				                                    } 
												  }
											 }.start();
											 return true;
		               				}
								});
						
						 if (ErnisRemoteActivity.get_isGeniusSelectable()) 
						  {   
							 
				  			menu.add(R.string.start_genius).setOnMenuItemClickListener(
				  					new OnMenuItemClickListener() {
				  						@Override
				  						public boolean onMenuItemClick(MenuItem item) {
				  							if (library == null) return true;
				  							new Thread() {
				  							  @Override
				  							  public void run() {	
				  								  try {
				  								Response track = (Response) adapter.getItem(info.position);                            	
				  								Long trackid = track.getNumberLong("miid"); 
				  								// startGenius reports success as a boolean; on
				  								// success the screen finishes with
				  								// START_GENIUS_FROM_EVERYWHERE so the caller can
				  								// react.
				  								if (library.startGenius(session.databaseId,trackid)) {
				  									leaving_activty.set(true);
				  	        						destroyThread.set(true);
				  									setResult(Constants.START_GENIUS_FROM_EVERYWHERE);
				  									finish();				  									
				  								}
				  								else { // Fehler Genius
				  									showGeniusNegativeAnswer.removeMessages(-1);
				  		  							showGeniusNegativeAnswer.sendEmptyMessage(-1);	
				  								}
				  								  } catch (Exception e) {
				  										e.printStackTrace();
				  										}
				  							  }
				  							}.start();
				  							
				  									return true;
				  								}
				  								
				  					});
				  			       
						   }
						 
						  
				// Same as the other rate items: opens the overlay bar with the stored stars at
				// position minus rate_posdec.
				menu.add(R.string.rate_song).setOnMenuItemClickListener(
                        new OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                          	  
                          	  try {
                          		Response track = (Response) adapter.getItem(info.position);                           
								Long SongID = track.getNumberLong("miid");	
                            	Long rating = rating_list.get(info.position-adapter.rate_posdec);
                            	rating_position = info.position-adapter.rate_posdec;
                            	ratingChangeSongID = SongID;
                            	// Rating anzeigen
                                ratingBarSetting.setRating((float)rating);
                              	ratingBarSetting.setVisibility(View.VISIBLE);
								
							} catch (Exception e1) {
								e1.printStackTrace();
							}
                                                                
                                  return true;
                              }
                          });	
				
				menu.add(R.string.cancel).setOnMenuItemClickListener(
						new OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem item) {
								// Abort
								return true;
							}
						});	
			
		}
		catch (Exception e) {
			
			Log.w(TAG, "onCreateContextMenu:" + e.getMessage());
			
		}
		}
	}
	
	@Override
    protected Dialog onCreateDialog(int id) {
        // Only id 0 exists: the question whether to stop the DJ function before random play; any
        // other id yields no dialog.
        switch (id) {
        case 0:
            return new AlertDialog.Builder(this)
                    .setMessage(R.string.stop_dj_)
                    .setCancelable(false)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        	  leaving_activty.set(true);
          	  	    	      destroyThread.set(true);   
          	  	    	      // The DJ active state is cleared before the random-play command,
          	  	    	      // matching the tap path with DJ inactive.
          	  	    	      global_variables.set_dj_function_active_state(false);
                        	  if (intend_all_title == null) intend_all_title = "NO";
                       		  if (intend_all_title.contentEquals("YES")) {
                        			//Send an "Randomly Play All Albums" and "Random Play Album Order" command to mediaserver
                       			  session.controlPlayArtistAllAlbumRandomly(intend_artist);
                          		  setResult(Constants.ALBUM_RANDOMPLAY);
                          		  finish();
                       		  }
                       		  else {
                       			  session.controlPlayArtistAlbumRandomly(intend_artist,intend_albumid);
                          		  setResult(Constants.ALBUM_RANDOMPLAY);
                          		  finish();
                       		  }

                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Cancelling leaves the DJ function and the list as they were.
                            dialog.cancel();
                        }
                    })
                    .create();
        default:
            return null;
        }
        
    }
	
	
	// Diese Funktion wird benutzt um die DJ Anfrage zu beenden
	  public void cancel_DJRequestMode(View view) {
			// Clears the request state globally and reports CANCEL_REQUEST_MODE, so the caller
			// learns that request mode has ended.
			leaving_activty.set(true);
			destroyThread.set(true);
			global_variables.set_dj_request_state(false);
      	  	setResult(Constants.CANCEL_REQUEST_MODE);
      	  	finish();
      	  	return;     	  
		  }
	  
	  /**
	   * Clears the Up Next add state globally and reports DONE_ADD_MODE to the caller.
	   */
	  public void done_UpNextAddMode(View view) {
			leaving_activty.set(true);
			destroyThread.set(true);
			global_variables.set_up_next_add_state(false);
      	  	setResult(Constants.DONE_ADD_MODE);
      	  	finish();
      	  	return;     	  
		  }
		// ReturnFromAlbum
		public void ReturnFromAlbum(View view) {
			// Leaves without a result code; both flags stop the polling and later redraws first.
			leaving_activty.set(true);
			destroyThread.set(true);
        	finish();
		}
	
	public void onScrollStateChanged (AbsListView view, int scrollState) {
		// The redraw on idle lets rows that got placeholders during a fling run getView again and
		// start their cover loads.
		if(scrollState == SCROLL_STATE_IDLE)
		{
			onScrolling = false;//set it to false when scrolling stopped for scroll indexer, otherwise only set it true;
			adapter.searchDone();
		}
		else
			onScrolling = true;
		
	}
	
    /** 
     * onScroll with empty implementations
     * needed for OnScrollListener
     **/
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		
	}

	
	/**
	 * Row 0 is a header; position 1 may be a random-play or add-to-Up-Next row; the rest are
	 * tracks. results holds the tracks in read order followed by one copy of the last track per
	 * header row, so its size equals the row count and getItem subtracts the header rows.
	 */
	public class AlbumWahlAdapter extends BaseAdapter implements TagListener {

	    /**
	     * The header padding may be added only once; later searchDone calls only redraw.
	     */
	    boolean firsttime = true;
	    
	    protected Context context;
	    protected LayoutInflater inflater;
	    /**
	     * Header rows before the first track: 1 with only the header, 2 with a random-play or
	     * add-to-Up-Next row.
	     */
	    public int rate_posdec = 1;
	    protected List<Response> results;
	    
	    /**
	     * The inflater comes from the passed context; results starts empty, so the list shows
	     * nothing until the first read ends.
	     */
	    public AlbumWahlAdapter(Context context) {
	        super();
	        
	        results        = new LinkedList<Response>();
	        this.context   = context;
	        inflater       = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }
	    
		@Override
		public void foundTag(String tag, Response record) {	
			
			if (record == null) return;
			
			// Only records with a track name ("minm") become rows; others are dropped.
			if (record.containsKey("minm")) results.add(record);
			
		}
	
		@Override
		public void searchDone() {
			// The padding and the count change on the UI thread only, so the list sees them with
			// the refresh.
			if (Looper.myLooper() != Looper.getMainLooper()) {
				runOnUiThread(new Runnable() {
					public void run() {
						searchDone();
					}
				});
				return;
			}
			//Beim ersten Durchlauf Platzhalter für die Kopfzeilen anfügen
			if (firsttime && (results.size() > 0)) { 
				firsttime = false;
				 if((dj_request_modus == false) && (dj_guest_mode == false)) {
					 // In DJ request or guest mode this block is skipped, so rate_posdec keeps 1
					 // and only the header copy is added.
					 rate_posdec = 1;
						   
				   if (results.size() > 1) {
					   // For iTunes11 only the all-titles list gets an extra row (add to Up Next);
					   // a single album gets only the header.
					   if (global_variables.get_iTunes11()) {
						   if (intend_all_title == null) intend_all_title = "NO";
						   if (intend_all_title.contentEquals("YES")) {
							   results.add(results.get(results.size()-1));
							   add_to_upnext_possible = true;
							   rate_posdec = 2;
						   }
						   else 
							   add_to_upnext_possible = false;
						   
							   randomplay_possible = false;
					   }
					   else {
							results.add(results.get(results.size()-1));
							randomplay_possible = true;
							add_to_upnext_possible = false;
							rate_posdec = 2;
					   }
				   }   
		        else {
		        		// A single track gets no extra row; both flags stay false.
		        		randomplay_possible = false;
		        		add_to_upnext_possible = false;
		        }
				 }
		        
		        // This copy stands for the header at position 0 and is added in every mode.
		        results.add(results.get(results.size()-1));
			}
			
			  // Built only while empty, so later redraws keep ratings changed through the overlay.
			  // "asur" runs 0 to 100 and integer division by 20 gives whole stars: 80 gives 4, 70
			  // gives 3.
			  if (rating_list.isEmpty()) {
				  for (int i = 0; i < results.size();i++)
				  {
					try {
						rating_list.add(results.get(i).getNumberLong("asur")/20);
					} catch (Exception e) {
						e.printStackTrace();
					}
				  }
			  }
			    
		    // From now on getCount reports all results, padding included.
		    search_is_done = true;
			if (leaving_activty.get() == false) {
			// The redraw goes through the handler. Removing a pending message first collapses a
			// burst of calls into one refresh.
			resultsUpdated.removeMessages(-1);
			resultsUpdated.sendEmptyMessage(-1);
			}
				
			// Closes the loading dialog on the first and every later call, whether or not rows
			// were found.
			if (progDailog != null) {
			if (progDailog.isShowing()) 
					progDailog.dismiss();
			}
		}
		   
	    /**
	     * Shifts by the number of header rows: with one header, row 1 is results[0]; with a
	     * random-play or add-to-Up-Next row as well, row 2 is results[0]. Rows 0 and 1 must not be
	     * passed in those cases.
	     */
	    public Object getItem(int position) {
	    	if ((randomplay_possible == false) && (add_to_upnext_possible == false))
	    		return results.get(position - 1);
	    	else
	    		return results.get(position - 2);
	    }

	    /**
	     * The id is the row position.
	     */
	    public long getItemId(int position) {
	        return position;
	    }

	    @Override
	    public boolean hasStableIds() {
	        return true;
	    }

	    public int getCount() {
	        // Zero until the first searchDone, even while foundTag is already adding records.
	        if (search_is_done == false) return 0;
	        return results.size();
	    }

	    /**
	     * Recycled views are reused only when their root id matches the layout a row needs, so
	     * plain, voted and current-play rows keep their own layouts; header rows are always
	     * inflated afresh. Any exception is logged and the unbound view returned.
	     */
	    public View getView(int position, View convertView, ViewGroup parent) {
	        View view = convertView;
	        try {
	        
	        if (intend_all_title == null) intend_all_title = "NO";
	        // The all-titles list shows artist and album per row and may show covers; the
	        // single-album list puts the album data in the header and a track number in each row.
	        if (intend_all_title.contentEquals("YES")) {
	        	
	        		if (position == 0) {
	        			// Kopfzeile "Alle Titel"
	        			return inflater.inflate(R.layout.element_genre_all_title, parent, false);
	                }
	        		if (randomplay_possible && (position == 1)) {
	        			// "RandomPlay"
	        			return inflater.inflate(R.layout.element_play_randomly, parent, false);
	        		}
	        		if (add_to_upnext_possible && (position == 1)) {
	        			// add to UpNext"
	        			return inflater.inflate(R.layout.element_add_to_upnext, parent, false);
	        		}
	        	     // While leaving, an empty row is returned without reading any data.
	        	     if(leaving_activty.get())
	                    	  return inflater.inflate(R.layout.element_albumwahl, parent, false);
	        		 	Response record = (Response) getItem(position);
	        		 	String title = record.getString("minm");
	        		 	String artist = record.getString("asar");
	        	        String subtitle = record.getString("asal");
	        	        String length = Response.convertTime(record.getNumberLong("astm"));
	        	        // rating_list index is the row position minus the header rows, for example
	        	        // row 2 with two headers reads index 0.
	        	        Long rating = rating_list.get(position-rate_posdec);
	        	        
	        	        // The id is cut to int here because memcache and LoadPhotoTask key covers
	        	        // by int.
	        	        int songID = (int)record.getNumberLong("miid");
	        	        list.setFastScrollEnabled(true);
	        	        // Pruefen of Titel ausgewaehlte wurde
	        	        int vote = 0;
	        	        // Votes count only with DJ active; then a track in the voting list uses
	        	        // the voted layout.
	        	        if (dj_activ) {
	        	        for (int i = 0; i < Global_Voting_List.size(); i++) {
	                      	// The Long element is unboxed against the primitive id, so values are
	                      	// compared, not references.
	                      	if (Global_Voting_List.get(i) == songID) {                                 	   
	                      		vote = 1;
	                           	 break;
	                        }
	        	        }
	        	        }
	        	        if (image_cover) { // Cover mit UI anzeigen
        	        	// The playing song gets the current-play layout with a playing or paused
        	        	// icon, taking precedence over the voted and plain layouts.
        	        	if (songID == CurrentPlaySongID ) {
	        	        	if (convertView == null) {
	        	        		view = 
	        	        			inflater.inflate(R.layout.element_playlist_item_for_listview_with_cover_currentplay, parent, false);
	        	        		}
	        	        	else {
	        	        		if (convertView.getId() != R.id.element_playlist_item_for_listview_with_cover_currentplay) {
	        	        			view = 
	        	        				inflater.inflate(R.layout.element_playlist_item_for_listview_with_cover_currentplay, parent, false);
	        	        		}
	        	        		else {
	        	        			view = convertView;
	        	        		}
	        	        	}
	        	        	// While playing, the current song's row shows the playing icon.
	        	        	if (CurrentPlayStatus == Constants.STATE_PLAYING) {
	        	        		((ImageView) view.findViewById(R.id.playStatusImage)).setImageResource(R.drawable.djtrack_is_playing);         			  
	        	        	}
	        	        	else {
	        	        		((ImageView) view.findViewById(R.id.playStatusImage)).setImageResource(R.drawable.djtrack_is_not_playing);
	        	        	}
                	}
	        	        else if (vote == 0) {
	        	        	if (convertView == null) {
            	        		view = 
            	        			inflater.inflate(R.layout.element_playlist_item_for_listview_with_cover, parent, false);
            	        		}
            	        	else {
            	        		if (convertView.getId() != R.id.element_playlist_item_for_listview_with_cover) {
            	        			view = 
            	        				inflater.inflate(R.layout.element_playlist_item_for_listview_with_cover, parent, false);
            	        		}
            	        		else {
            	        			view = convertView;
            	        		}
            	        	}
	        	        	if (iTunes11) // iTunes11 Funktion
							{
								// While adding to Up Next or with Up Next active, every plain row
								// gets the bright background, and rows whose id is in the Up Next
								// track list get light grey instead.
								if ((up_next_add_state)
										|| global_variables
												.get_up_next_active_status()) {
									
									view.findViewById(
											R.id.element_playlist_item_for_listview_with_cover)
											.setBackgroundResource(
													R.drawable.holo_background_bright_button);
									
									List<Long> up_next_list = global_variables
											.get_up_next_tracks_id_list();
									for (int i = 0; i < up_next_list.size(); i++) {
										if (songID == up_next_list.get(i)) {
											view.findViewById(
													R.id.element_playlist_item_for_listview_with_cover)
													.setBackgroundResource(
															R.drawable.holo_background_light_grey_button);
											break;
										}
									}
							   }   						
							}
	        	        }
	        	        else {
	        	        	if (convertView == null) {
	        	        		view = 
	        	        			inflater.inflate(R.layout.element_playlist_item_for_listview_with_cover_voted, parent, false);
	        	        		}
	        	        	else {
	        	        		if (convertView.getId() != R.id.element_playlist_item_for_listview_with_cover_voted) {
	        	        			view = 
	        	        				inflater.inflate(R.layout.element_playlist_item_for_listview_with_cover_voted, parent, false);
	        	        		}
	        	        		else {
	        	        			view = convertView;
	        	        		}
	        	              }	
                         }
	        	        }
	        	        else { // ohne Cover
        	        	if (songID == CurrentPlaySongID ) {
	        	        	if (convertView == null) {
	        	        		view = 
	        	        			inflater.inflate(R.layout.element_playlist_item_for_listview_without_cover_currentplay, parent, false);
	        	        		}
	        	        	else {
	        	        		if (convertView.getId() != R.id.element_playlist_item_for_listview_without_cover_currentplay) {
	        	        			view = 
	        	        				inflater.inflate(R.layout.element_playlist_item_for_listview_without_cover_currentplay, parent, false);
	        	        		}
	        	        		else {
	        	        			view = convertView;
	        	        		}
	        	        	}
	        	        	if (CurrentPlayStatus == Constants.STATE_PLAYING) {
	        	        		((ImageView) view.findViewById(R.id.playStatusImage)).setImageResource(R.drawable.djtrack_is_playing);         			  
	        	        	}
	        	        	else {
	        	        		((ImageView) view.findViewById(R.id.playStatusImage)).setImageResource(R.drawable.djtrack_is_not_playing);
	        	        	}
                	}
	        	        else if (vote == 0) {
	        	        	if (convertView == null) {
            	        		view = 
            	        			inflater.inflate(R.layout.element_playlist_item_for_listview_without_cover, parent, false);
            	        		}
            	        	else {
            	        		if (convertView.getId() != R.id.element_playlist_item_for_listview_without_cover) {
            	        			view = 
            	        				inflater.inflate(R.layout.element_playlist_item_for_listview_without_cover, parent, false);
            	        		}
            	        		else {
            	        			view = convertView;
            	        		}
            	        	}
	        	        	if (iTunes11) // iTunes11 Funktion
							{
								if ((up_next_add_state)
										|| global_variables
												.get_up_next_active_status()) {
									
									view.findViewById(
											R.id.element_playlist_item_for_listview_without_cover)
											.setBackgroundResource(
													R.drawable.holo_background_bright_button);
									
									List<Long> up_next_list = global_variables
											.get_up_next_tracks_id_list();
									for (int i = 0; i < up_next_list.size(); i++) {
										if (songID == up_next_list.get(i)) {
											view.findViewById(
													R.id.element_playlist_item_for_listview_without_cover)
													.setBackgroundResource(
															R.drawable.holo_background_light_grey_button);
											break;
										}
									}
							   }   						
							}
	        	        }
	        	        else {
	        	        	if (convertView == null) {
	        	        		view = 
	        	        			inflater.inflate(R.layout.element_playlist_item_for_listview_without_cover_voted, parent, false);
	        	        		}
	        	        	else {
	        	        		if (convertView.getId() != R.id.element_playlist_item_for_listview_without_cover_voted) {
	        	        			view = 
	        	        				inflater.inflate(R.layout.element_playlist_item_for_listview_without_cover_voted, parent, false);
	        	        		}
	        	        		else {
	        	        			view = convertView;
	        	        		}
	        	              }	
                         }
	        	        }

	                    // Set song title
                	 TextView albumTitle = (TextView) view.findViewById(R.id.title);
	                    albumTitle.setText(title);
	                    albumTitle.setSelected(true);

	                    // Set subtitle to artist + album
	                    TextView albumsubTitle = (TextView) view.findViewById(R.id.artist);
	                    albumsubTitle.setText(artist);
	                    albumsubTitle.setSelected(true);
	                    TextView albumsub2Title = (TextView) view.findViewById(R.id.album);
	                    albumsub2Title.setText(subtitle);
	                    albumsub2Title.setSelected(true);
	 
	                    // Set length
	                    ((TextView) view.findViewById(R.id.length)).setText(length);
	                    // Set rating
	                    RatingBar bar = (RatingBar)view.findViewById(R.id.ratingBar);
	            	            
	                    bar.setRating(rating);	                    
	                    
	                    // A DJ guest gets no touch listener, so the row bar does not open the
	                    // overlay.
	                    if (dj_guest_mode == false)
	                    bar.setOnTouchListener(new ratingViewTouchListener(rating,songID,position-rate_posdec));
	                    
	                    
	                    // Show album cover from cache if available, otherwise
	                    // start a new thread to load the image and return the
	                    // default
	                    if (image_cover) {
                	// Two getView calls less than 60 ms apart while scrolling count as fast
                	// scrolling: calls at 1000 ms and 1040 ms give 40, under 60, so only the
                	// cached cover or the blank one is shown and no download starts.
                	Long now = new Date().getTime();
	 				Long scrolling = now-lasttime;
	 				// Beim schnellen Scrollen (unter 60ms) nur Cache oder Platzhalter zeigen, nichts nachladen
	 				lasttime = now;
	 				if(onScrolling && (scrolling < 60))
	 				{

	 					SoftReference<Bitmap> cached = memcache.get(songID);
	 					if(cached != null) {
	 						// Reference could have disappeared so check for it
	 						Bitmap bitmap = cached.get();
	 						if (bitmap != null)
	 						((ImageView) view.findViewById(R.id.track_cover)).setImageBitmap(bitmap);
	 						else ((ImageView) view.findViewById(R.id.track_cover)).setImageResource(R.drawable.blank_cover_83x83);

	 					} else ((ImageView) view.findViewById(R.id.track_cover)).setImageResource(R.drawable.blank_cover_83x83);
	 					
	 				}
	 				else
	 				{
	 					SoftReference<Bitmap> cached = memcache.get(songID);
	 					if(cached != null) {
	 						// Reference could have disappeared so check for it
	 						Bitmap bitmap = cached.get();
	 						if (bitmap != null)
	 							((ImageView) view.findViewById(R.id.track_cover)).setImageBitmap(bitmap);
	 						else {
	 							((ImageView) view.findViewById(R.id.track_cover)).setImageResource(R.drawable.blank_cover_83x83);
		                        // The soft reference was cleared, so the placeholder is shown and
		                        // the cover loaded again.
		                        new LoadPhotoTask().execute(position, songID);

	 						}

	 					} else {
	 						((ImageView) view.findViewById(R.id.track_cover)).setImageResource(R.drawable.blank_cover_83x83);
	                        new LoadPhotoTask().execute(position, songID);
                    	}
	 				}
	        	        }
	        	        return view;
                }
	        else {
	        	// The album header shows name, artist, genre and year from the first track, plus
	        	// the album cover keyed by that track's id.
	        	if (position == 0) {
	        		// Album Information
	        		view = inflater.inflate(R.layout.element_album_information, parent, false);
	        		if (leaving_activty.get() == false) {
	        		Response record;
	        		// Both forms reach results[0]: getItem(1) with one header row, getItem(2) with
	        		// two.
	        		if((randomplay_possible == false) && (add_to_upnext_possible == false))
	        			record = (Response) getItem(position+1);
	        		else
	        			record = (Response) getItem(position+2);
                     
                     String albumname = record.getString("asal");
                     String interpret = record.getString("asar");
                     String genre     = record.getString("asgn");
                     Long year        = record.getNumberLong("asyr");                                
                     
            		TextView albumTitleinfo = (TextView) view.findViewById(R.id.title);
                     albumTitleinfo.setText(albumname);
            		TextView albumsubTitleinfo = (TextView) view.findViewById(R.id.artist);
                     albumsubTitleinfo.setText(interpret);
                     albumTitleinfo.setSelected(true);
                     albumsubTitleinfo.setSelected(true);                 
	                 ((TextView) view.findViewById(R.id.genre)).setText(genre);
	                 ((TextView) view.findViewById(R.id.year)).setText(year.toString());
                     int SongID = (int)record.getNumberLong("miid");
                     SoftReference<Bitmap> cached = memcache.get(SongID);
                     // A cached cover is set directly; a miss or cleared reference starts a 134 x
                     // 134 load for position 0.
                     if(cached != null) {
  						// Reference could have disappeared so check for it
  						Bitmap bitmap2 = cached.get();
  						if (bitmap2 !=  null)
  							((ImageView) view.findViewById(R.id.album_cover)).setImageBitmap(bitmap2);

  						else {
                         new LoadPhotoTask().execute(position, SongID);
                 
  						}
  					} 
  					else {
                         new LoadPhotoTask().execute(position, SongID); 
                 }
	        		}
	        		return view;
	        	}
	        	// The random-play and add-to-Up-Next rows are fixed layouts with no data.
	        	if (randomplay_possible && (position == 1)) {
	        		// "RandomPlay"
	        		return inflater.inflate(R.layout.element_play_randomly, parent, false);
	        	}
	        	if (add_to_upnext_possible && (position == 1)) {
	        		// add to UpNext"
	        		return inflater.inflate(R.layout.element_add_to_upnext, parent, false);
	        	}
        		if (leaving_activty.get())
                return inflater.inflate(R.layout.element_albumwahl, parent, false);
                Response record = (Response) getItem(position);
                String title = record.getString("minm");
                String length = Response.convertTime(record.getNumberLong("astm"));
                Long rating = rating_list.get(position-rate_posdec);
                
                // Kept as long here, so the comparisons below widen the int values.
                long songID = record.getNumberLong("miid");
                // The track number is set only on plain rows; the current-play and voted layouts
                // do not get it.
                String title_number = record.getNumberString("astn");        	      
                list.setFastScrollEnabled(true);
  	        // Pruefen of Titel ausgewaehlte wurde
  	        int vote = 0;
  	        if (dj_activ) {
  	        for (int i = 0; i < Global_Voting_List.size(); i++) {
                	if (Global_Voting_List.get(i) == songID) {                                 	   
                		vote = 1;
                     	 break;
                      }
  	        }
  	        }
  	        // songID is a long here, so the comparison widens the int current id.
  	        if (songID == CurrentPlaySongID) {
    	        	if (convertView == null) {
    	        		view = 
    	        			inflater.inflate(R.layout.element_albumwahl_currentplay, parent, false);
    	        		}
    	        	else {
    	        		if (convertView.getId() != R.id.element_albumwahl_currentplay) {
    	        			view = 
    	        				inflater.inflate(R.layout.element_albumwahl_currentplay, parent, false);
    	        		}
    	        		else {
    	        			view = convertView;
    	        		}
    	        	}
    	        	if (CurrentPlayStatus == Constants.STATE_PLAYING) {
    	        		((ImageView) view.findViewById(R.id.playStatusImage)).setImageResource(R.drawable.track_is_playing);         			  
    	        	}
    	        	else {
    	        		((ImageView) view.findViewById(R.id.playStatusImage)).setImageResource(R.drawable.track_is_not_playing);
    	        	}
    	        }
  	        else if (vote == 0) {
  	        if (convertView == null) {
	        		view = 
	        			inflater.inflate(R.layout.element_albumwahl, parent, false);
	        		}
	        	else {
	        		if (convertView.getId() != R.id.element_albumwahl) {
	        			view = 
	        				inflater.inflate(R.layout.element_albumwahl, parent, false);
	        		}
	        		else {
	        			view = convertView;
	        		}
	        	}
  	        // Same Up Next shading as in the all-titles rows: bright for all, light grey for
  	        // tracks already in Up Next.
  	        if (iTunes11) // iTunes11 Funktion
			{
				if ((up_next_add_state)
						|| (global_variables.get_up_next_active_status())) {
					
					view.findViewById(R.id.element_albumwahl).setBackgroundResource(
							R.drawable.holo_background_bright_button);
					
					List<Long> up_next_list = global_variables
							.get_up_next_tracks_id_list();
					for (int i = 0; i < up_next_list.size(); i++) {
						if (songID == up_next_list.get(i)) {
							view.findViewById(R.id.element_albumwahl)
									.setBackgroundResource(
											R.drawable.holo_background_light_grey_button);
							break;
						}
					}
			   }   						
			}
               // Track Nummer setzen
					TextView Titel_Number_view = (TextView) view
									.findViewById(R.id.titlenumber);
					Titel_Number_view.setText(title_number);
  	        }
  	        else {
  	        	if (convertView == null) {
	        		view = 
	        			inflater.inflate(R.layout.element_albumwahl_voted, parent, false);
	        		}
	        	else {
	        		if (convertView.getId() != R.id.element_albumwahl_voted) {
	        			view = 
	        				inflater.inflate(R.layout.element_albumwahl_voted, parent, false);
	        		}
	        		else {
	        			view = convertView;
	        		}
	              }	
             }

	                    // Set song title
                	 TextView albumTitle = (TextView) view.findViewById(R.id.album_title);
	                    albumTitle.setText(title);
	                    albumTitle.setSelected(true);

	                    // Voted, current-play and plain rows all show title, rating and length.
	                    RatingBar bar = (RatingBar)view.findViewById(R.id.ratingBar);
	                    bar.setRating(rating);
	                    
	                    
	                    if (dj_guest_mode == false)
		                    bar.setOnTouchListener(new ratingViewTouchListener(rating,songID,position-rate_posdec));	                    
	                    
	                    
	                    // Set length
	                    ((TextView) view.findViewById(R.id.length)).setText(length);
	         	}
	        }
	        catch ( Exception e) {
			// Any binding error is logged and the view returned as far as it was filled.
			Log.d(TAG, String.format(Locale.US, "onCreate Error: %s", e.getMessage()));
	        }
	        return view;
	    }
	    private class LoadPhotoTask extends AsyncTask<Object, Void, Object[]>
		{
			/**
			 * Takes the row position and the int song id. Reads the cover from memcache, else
			 * downloads it unless the activity is leaving, falls back to a bundled empty cover,
			 * and stores the result under the song id.
			 */
			public  Object[] doInBackground(Object... args)
			{
				int position = 0;
				int SongID = 0;
				Bitmap image = null;
				try {
			    position = (Integer)args[0];
				SongID = (Integer)args[1];
				
				
				
				// Checked again because several loads for the same song may be queued while
				// scrolling.
				SoftReference<Bitmap> cached = memcache.get(SongID);
				if(cached != null) {
                    // Reference could have disappeared so check for it
					image = cached.get();
                }
				
                if(image != null) {
                    Log.d(TAG, String.format(Locale.US, "MEMORY cache hit for %s", String.valueOf(SongID)));
				}
                else
                {

				   if (leaving_activty.get() == false) {
					   if (intend_all_title == null) intend_all_title = "NO";

					   // All-titles rows use 83 x 83 covers; the album header uses 134 x 134. The
					   // request uses the session's base, database id and session id.
					   if (intend_all_title.contentEquals("YES")) {
				
				String url = String.format(Locale.US, "%s/databases/%d/items/%d/extra_data/artwork?session-id=%s&mw=83&mh=83",
						session.getRequestBase(), session.databaseId,SongID,session.sessionId);
				byte b[] = RequestHelper.request(url,false,10000);					
										
				image = BitmapFactory.decodeByteArray(b, 0, b.length);
					   }
					   else {
						   
	
							String url = String.format(Locale.US, "%s/databases/%d/items/%d/extra_data/artwork?session-id=%s&mw=134&mh=134",
									session.getRequestBase(), session.databaseId,SongID,session.sessionId);
							byte b[] = RequestHelper.request(url,false,10000);
							
							image = BitmapFactory.decodeByteArray(b, 0, b.length);
					   }
				   }
				   
									
				  
			    // decodeByteArray returns null for data it cannot decode; the bundled empty cover
			    // of matching size is used then.
			    if (image == null) {
				
					   if (intend_all_title.contentEquals("YES")) {
				
			    image = BitmapFactory.decodeResource(ArtistWahlAlbumActivity.this.getResources(), R.drawable.empty_cover_83x83);
					   }
					   else {
				image = BitmapFactory.decodeResource(ArtistWahlAlbumActivity.this.getResources(), R.drawable.empty_cover_134x134);
					   }
			    
			    }
                
                // The new soft reference replaces any cleared one for this song.
                memcache.remove(SongID);
                memcache.put(SongID, new SoftReference<Bitmap>(image));
                }
			} catch (Exception e) {
				Log.w(TAG, "LoadPhotoTask:" + e.getMessage());
			}
				// The position goes back to the UI thread so the finished cover reaches the right
				// row, if it is still on screen.
				return new Object[] { position, image };
			}
			
			protected void onPostExecute(Object[] args)
			{
				int position = (Integer)args[0];
				Bitmap image = (Bitmap)args[1];
				
				// Nothing to show, for example after an exception before any image was made.
				if (image == null) return;
				try {
				// Ueberprufen, ob ListView Position() innerhalb unsere extrahierten Position([ 0...n-1]) liegt. 
				if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
                    return;
                  }

				
				final int wantedPosition   = position;
				final int firstPosition    = list.getFirstVisiblePosition();
				// The child index counts from the first visible row: position 12 with row 9 first
				// visible gives child 3.
				final int wantedChild      = wantedPosition - firstPosition;
				
				View view = list.getChildAt(wantedChild);
				
				
			    if (leaving_activty.get() == false) {
			     
			      if (intend_all_title == null) intend_all_title = "NO";
             		  // All-titles rows show the cover in track_cover; the single-album list loads
             		  // only for the header, which shows it in album_cover.
             		  if (intend_all_title.contentEquals("YES")) {
             			 ImageView image_view = (ImageView) view.findViewById(R.id.track_cover);
             			 image_view.setImageBitmap(image);				 
               		  }
               		  else {
               			 ImageView image_view = (ImageView) view.findViewById(R.id.album_cover);
               			 image_view.setImageBitmap(image);				 
               		  }
				            }
				} catch (Exception e) {
					Log.d(TAG, "end:" + e.getMessage());
				}
			}
		}
	}
	
	/**
	 * Carries the row's stars, song id and rating_list index, so a touch on the row bar opens the
	 * overlay for that track.
	 */
	class ratingViewTouchListener implements View.OnTouchListener {
		Long rating;
		long trackID;
		int position;
		public ratingViewTouchListener(Long rating, long trackID, int position) {
			this.rating = rating;
			this.trackID = trackID;
			this.position = position;
		}	
			public boolean onTouch(View v, MotionEvent event) {
			        // Only the finger lift opens the overlay; it sets the target index and song id
			        // first, and does nothing without a session.
			        if(event.getAction() == MotionEvent.ACTION_UP) {
			        	if (session == null)  return true;
			        	rating_position = position;
			        	ratingChangeSongID = trackID;
			        	// Rating anzeigen
			            ratingBarSetting.setRating((float)rating);
			          	ratingBarSetting.setVisibility(View.VISIBLE);
			        }
			        // Every touch is consumed, so the small bar in the row never changes its own
			        // value; changes go through the overlay only.
			        return true;
			    }	
	}  


  /**
   * Redraws the current static adapter; senders remove pending messages first, so a burst of
   * searchDone calls leads to one redraw.
   */
  public static Handler resultsUpdated = new Handler() {
	    public void handleMessage(Message msg) {
	        adapter.notifyDataSetChanged();
	    }
	};

	/**
	 * Shows the Genius error toast using thisActivity, the latest created instance.
	 */
	public static Handler showGeniusNegativeAnswer = new Handler() {
		public void handleMessage(Message msg) {
			Toast toast = Toast.makeText(thisActivity, 
					thisActivity.getString(R.string.error_genius), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	};
}
