/*
 * Shows the tracks of one genre from a remote music library, either all of the genre's titles, one
 * artist's titles in it, or one album, and turns taps, long presses and the control bar into
 * playback, Up Next, DJ voting and rating commands sent through the Session. On start the activity
 * binds Background_Service. The first connection builds a Library and, on a background thread,
 * passes the nested adapter to the matching read call as its TagListener, then starts a polling
 * thread that checks play status every 200 ms. The adapter collects track Responses and pads its
 * list in searchDone, so row 0 is a header and row 1 may be a random-play or add-to-Up-Next row;
 * the list is then redrawn through a static Handler. Background threads share state with the UI
 * through the leaving_activty and destroyThread flags, the current-play fields, the rating list
 * and the soft-reference cover cache that LoadPhotoTask fills, and most exits set both flags
 * before calling finish.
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
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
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
import android.widget.RatingBar.OnRatingBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import de.ZendeDor.Remote.Trial.R;
import de.ZendeDor.Remote.daap.Library;
import de.ZendeDor.Remote.daap.RequestHelper;
import de.ZendeDor.Remote.daap.Response;
import de.ZendeDor.Remote.daap.Session;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Activity for the genre track list; it also listens to scroll state so cover downloads can wait
 * while the list is flung.
 */
public class GenreArtistAlbumActivity extends BaseBrowseActivity implements OnScrollListener {

	public static final String TAG = GenreArtistAlbumActivity.class.toString();
	
	protected SharedPreferences prefs;
	/**
	 * With All_Title "YES", the value "YES" here selects every artist of the genre and anything
	 * else selects the one artist in intend_artist_unicode; null is replaced by "NO" before any
	 * comparison.
	 */
	protected String  intend_all_album;
	/**
	 * Artist and genre keys come from the Intent extras and are passed unchanged to Library reads
	 * and Session play calls.
	 */
	protected String  intend_artist_unicode;
	protected String  intend_genre_unicode;
	/**
	 * "YES" selects the flat title list of the genre; any other value, including the "NO" set for
	 * null in onCreate, selects the album view for intend_albumid.
	 */
	protected String  intend_all_title;
	/**
	 * When true, a tap votes for or unvotes a song instead of playing it; the click handler reads
	 * it again from Global_Variables on every tap.
	 */
	protected boolean dj_request_modus = false;
	/**
	 * Set when the DJ function is running; it hides prev/next, sends taps to the context menu and
	 * marks voted rows.
	 */
	protected boolean dj_activ = false;
	protected Library library;
	protected String  intend_albumid;
	protected ListView list;
	
	private ProgressDialog progDailog;
	/**
	 * Static so the static resultsUpdated Handler can reach it; each new instance of this activity
	 * replaces it in onCreate.
	 */
	protected static GenreArtistAlbumAdapter adapter;
	/**
	 * Kept only so the static showGeniusNegativeAnswer Handler has a Context for its toast.
	 */
	private static GenreArtistAlbumActivity thisActivity;
	//Image
	protected Bitmap blank;
	//MemCache
	protected Map<Integer, SoftReference<Bitmap>> memcache=new HashMap<Integer, SoftReference<Bitmap>>();
	
	/**
	 * Written by PlayStatusAsyncTask, the polling thread and the library-read thread, and read on
	 * the UI thread by getView and the pause button; compared with Constants.STATE_PLAYING.
	 */
	private int  CurrentPlayStatus	= 0;
	/**
	 * Track id of the song the server is playing; a list row whose miid matches it gets the
	 * current-play layout.
	 */
	private int  CurrentPlaySongID 	= 0;
	
	/**
	 * Song ids this user has voted for; a row whose id is in this list counts as voted, so taps
	 * and menus offer unvote instead of vote.
	 */
	protected List<Long> 		Global_Voting_List = new ArrayList<Long>();
	//Threads
	protected final AtomicBoolean destroyThread 	= new AtomicBoolean(false);
	/**
	 * While set, getView returns empty rows, covers are not downloaded, redraw messages are not
	 * posted and the pause image is not updated; onStop sets it and onStart clears it.
	 */
	protected final AtomicBoolean leaving_activty 	= new AtomicBoolean(false);
	
	private  boolean dj_guest_mode = false;
	protected boolean image_cover  = true;
	
	/**
	 * Set by searchDone for non-iTunes11 servers with more than one track: row 1 is then the
	 * random-play row and tracks start at row 2.
	 */
	protected boolean randomplay_possible = false;
	/**
	 * Star values from 0 to 5, one per entry of the adapter's results in the same order, so a
	 * row's rating sits at position minus rate_posdec.
	 */
	protected List<Long> rating_list = new LinkedList<Long>();
	/**
	 * Track that the next change of ratingBarSetting rates; set just before the bar is shown.
	 */
	private long ratingChangeSongID;
	/**
	 * Index into rating_list that receives the new stars once the user changes ratingBarSetting.
	 */
	protected int  rating_position=0;
	
	protected boolean album_is_a_compilation = false;
	/**
	 * getCount reports zero rows until this is set, so nothing is drawn while the read is still
	 * filling results.
	 */
	protected boolean search_is_done   = false;
	
	/**
	 * Static and read by PlayStatusAsyncTask to pick small, medium or large play and pause images.
	 */
	protected static int control_button_size = Constants.SMALL;

	protected Global_Variables global_variables;
	protected boolean up_next_add_state = false;
	protected static boolean iTunes11  = false;
	/**
	 * Set by searchDone for iTunes11 servers with more than one track: row 1 is then the
	 * add-to-Up-Next row and tracks start at row 2.
	 */
	protected boolean add_to_upnext_possible = false;
	protected Background_Service backend;
	protected Session session;
	/**
	 * One popup rating bar for the whole list; the row RatingBars only open it and never change a
	 * rating themselves.
	 */
	protected RatingBar ratingBarSetting;
    // Controls - As ImageView
	protected ImageView controlPause;
	protected ImageView controlPrev;
	protected ImageView controlNext;
	
	/**
	 * True from the start of a scroll until the list is idle again; getView then avoids starting
	 * cover downloads.
	 */
	protected boolean onScrolling = false;
	
	/**
	 * Time of the previous cover lookup in getView, used to measure how fast rows are being
	 * requested.
	 */
	protected  long lasttime = 0;


	@Override
	public void onStart()
	{
		super.onStart();
		
		leaving_activty.set(false);
		
		// Binding goes through the application context, and onStop unbinds through the same
		// context. The session arrives only later, in onServiceConnected, so every handler checks
		// session for null.
		getApplicationContext().bindService(new Intent(this, Background_Service.class), connection, Context.BIND_AUTO_CREATE);      
	}

	@Override
	protected void onResume() {

		// Applied before super.onResume on every resume, so a changed preference takes effect on
		// return. Each branch adds one flag and clears the other, because adding a flag never
		// removes its opposite.
		if (prefs.getBoolean("fullscreen", false))
		{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);			
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);	
		}
		else
		{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		super.onResume();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		
		// Set before unbinding so background work stops touching views while the activity is
		// hidden.
		leaving_activty.set(true);
		
		getApplicationContext().unbindService(this.connection);	
    }
		
	@Override
	protected void onDestroy() {
		
		super.onDestroy();
		// Stops the polling loop; it exits after its next 200 ms sleep.
		destroyThread.set(true);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// A visible rating bar is closed first. Only a second Back press marks the activity as
		// leaving and finishes it; the method still returns false.
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
		  if (ratingBarSetting.getVisibility() == View.VISIBLE)
			  ratingBarSetting.setVisibility(View.INVISIBLE);
		  else
		  {
			leaving_activty.set(true);
			destroyThread.set(true);
			finish();
		  }
		} 
		// Returning true consumes the key, so the phone's own volume stays as it is and the change
		// goes to the remote side in steps of 5.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) 
		{
			// With no session the key is not handled here, and the system changes the local volume
			// instead.
			if (session == null) return false;
			if (!global_variables.get_ernisremoteactivity_isdestroyed()) ErnisRemoteActivity.incrementVolume(5);
			return true;
		} 
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) 
		{
			if (session == null) return false;
			if (!global_variables.get_ernisremoteactivity_isdestroyed()) ErnisRemoteActivity.incrementVolume(-5);
			return true;
		} 	
		return false;
	}
		 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
	
		// Written on every create, so the Genius error toast always uses the newest instance.
		thisActivity=this;
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this); 
		// Cover thumbnails in the flat title list are shown only when this preference is true,
		// which is its default.
		image_cover = prefs.getBoolean("pref_load_cover_in_genre", true);
		
		// Any value other than MEDIUM or LARGE, including empty, gives SMALL. The value is static
		// and shared with PlayStatusAsyncTask.
		String button_size = prefs.getString("layout_button_size_value", "SMALL");
		if (button_size != null)
		{
			if (button_size.length()==0)
				control_button_size = Constants.SMALL;
			else if (button_size.contentEquals("MEDIUM"))
				control_button_size = Constants.MEDIUM;
			else if (button_size.contentEquals("LARGE"))
				control_button_size = Constants.LARGE;
			else
				control_button_size = Constants.SMALL;
		}
		
		// These mode flags are read once here; only the click handler reads the DJ flags again
		// later.
		global_variables = Global_Variables.getInstance();
		iTunes11   = global_variables.get_iTunes11();
		dj_request_modus = global_variables.get_dj_request_state();
		up_next_add_state = global_variables.get_up_next_add_state();
		dj_activ = global_variables.get_dj_function_active_state();
		dj_guest_mode = global_variables.get_dj_guest_mode();
		
		// The layout follows the mode. DJ request mode gets the request layout even in guest mode,
		// guest mode alone gets the plain list, Up Next add mode gets its own layout, and only the
		// remaining case gets the playback control bar.
		if (dj_request_modus || dj_guest_mode)
		{
			if (dj_guest_mode && !dj_request_modus)
			{
				setContentView(R.layout.background_standard_list);
			}
			else
			{
				setContentView(R.layout.background_standard_list_dj_request);
			}
		}
		else
		{
			if (up_next_add_state)
			{
				setContentView(R.layout.background_standard_list_upnext_add_songs);	
			}
			else
			{
				setContentView(R.layout.background_standard_list_control_play);	
				// These three views exist only in this layout, so in the other modes they stay
				// null and their listeners below are not attached.
				controlPause	= ((ImageView)findViewById(R.id.control_pause));
				controlPrev	    = ((ImageView)findViewById(R.id.control_prev));
				controlNext	    = ((ImageView)findViewById(R.id.control_next));
				if (control_button_size == Constants.MEDIUM)
					controlPause.setImageResource(R.drawable.audio_m_play_btn);
				else	if (control_button_size == Constants.LARGE)
					controlPause.setImageResource(R.drawable.audio_l_play_btn);
				else
					controlPause.setImageResource(R.drawable.audio_s_play_btn);
				
				// Prev and next are hidden while the DJ runs, so only play/pause stays usable.
				if (dj_activ)
				{
					controlPrev.setVisibility(View.INVISIBLE);
					controlNext.setVisibility(View.INVISIBLE);
				}
				else
				{
					if (control_button_size == Constants.MEDIUM)
					{
						controlPrev.setImageResource(R.drawable.audio_m_previous);
						controlNext.setImageResource(R.drawable.audio_m_next);
					}
					else	if (control_button_size == Constants.LARGE)
					{
						controlPrev.setImageResource(R.drawable.audio_l_previous);
						controlNext.setImageResource(R.drawable.audio_l_next);
					}
					else
					{
						controlPrev.setImageResource(R.drawable.audio_s_previous);
						controlNext.setImageResource(R.drawable.audio_s_next);
					}
				}
			}
		}
		
    	// The list from Global_Variables replaces the empty list created with the field.
    	Global_Voting_List = global_variables.get_my_voting_count_list();      		
        
		list = getListView();
        
        // Extras that choose both what is read in onServiceConnected and which play command each
        // tap sends.
        intend_all_title   = getIntent().getStringExtra("All_Title");	
    	intend_all_album   = getIntent().getStringExtra("All_Album");
		intend_artist_unicode = getIntent().getStringExtra("Artist_Unicode");
		intend_genre_unicode= getIntent().getStringExtra("Genre_Unicode");
		intend_albumid  	= getIntent().getStringExtra("AlbumID");
	
		// Compilation albums use the compilation row layout, which shows each track's artist.
		album_is_a_compilation = ErnisRemoteActivity.isAlbumACompilation(intend_albumid);
		     
        // Any value other than "YES" then means album view.
        if (intend_all_title == null)
    		intend_all_title = "NO";
        
        // Only the title differs between the two dialogs; searchDone dismisses the dialog once the
        // read has finished.
        if (intend_all_title.contentEquals("YES"))
        	progDailog= ProgressDialog.show(this, getString(R.string.loading_titles), getString(R.string.please_wait___), true);
        else
        	progDailog= ProgressDialog.show(this, getString(R.string.loading_album),  getString(R.string.please_wait___), true);
        
        // Cancelable so the user can close the dialog on a slow read; the list fills in later
        // anyway.
        progDailog.setCancelable(true);
        
        // Needed for the openContextMenu calls in the click handler and for long presses.
        registerForContextMenu(this.getListView());
        
		// Row 0 is always the header and does nothing. Row 1 may be the random-play or Up Next
		// row. Every other row is a track whose action depends on the DJ, request, guest and Up
		// Next modes.
		this.getListView().setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> l, View v, int position, long id) {
				
				try
				{
					// While the rating popup is open, a tap anywhere only closes it.
					if (ratingBarSetting.getVisibility() == View.VISIBLE)
						ratingBarSetting.setVisibility(View.INVISIBLE);
					else
					{
						// Read again because these flags can change in other screens while this
						// one stays open.
						dj_request_modus=global_variables.get_dj_request_state();
						dj_activ=global_variables.get_dj_function_active_state();
		        	
						if (session == null)
							return;

						if (position==0)
							return;

						// The random-play row. With the DJ running the stop-DJ dialog (id 0) is
						// shown instead, and it starts the same random play once confirmed.
						if (randomplay_possible && position==1)
						{
						    if (intend_all_title == null)
						    	intend_all_title = "NO";
	
	        				// For the title list, all artists or one artist play randomly;
	        				// otherwise the album plays randomly. The result code tells the caller
	        				// that random play started.
	        				if (intend_all_title.contentEquals("YES"))
	        				{
	               			  	if (!dj_activ)
	            				{
	               			  		leaving_activty.set(true);
	            					destroyThread.set(true);

	               			  		if (intend_all_album == null)
							    		intend_all_album = "NO";
								    	
	        						if (intend_all_title.contentEquals("YES"))
	        						{
	        							if (intend_all_album.contentEquals("YES"))
	        						    {
	        	        					session.controlPlayGenreAllRandomly_AllArtist(intend_genre_unicode);
	        	        					setResult(Constants.ALBUM_RANDOMPLAY);
	        	        					finish();
	        							}
	        	        				else
	        	        				{
	        	        					session.controlPlayGenreAllRandomly_OneArtist(intend_artist_unicode, intend_genre_unicode);
	        	        					setResult(Constants.ALBUM_RANDOMPLAY);
	        	        					finish();
	        	        				}
	        						}
	        						else
	        						{
	        				    	   session.controlPlayGenreAlbumRandomly(intend_artist_unicode, intend_albumid, intend_genre_unicode);
	            				       setResult(Constants.ALBUM_RANDOMPLAY);
	            				       finish();
	        						}
	               			  	}
	        				    else
	        				    	showDialog(0);
	                		}
	        				else if (!dj_activ)
	        				{
	        					leaving_activty.set(true);
	    						destroyThread.set(true);

			        			session.controlPlayGenreAlbumRandomly(intend_artist_unicode, intend_albumid, intend_genre_unicode);
	            				setResult(Constants.ALBUM_RANDOMPLAY);	
	            				finish();
	        				}
			        		else
			        		{
			        			showDialog(0);
			        		}
	        				return;
		        		}
		        			
		        		// Outside DJ request mode a tap plays the song, or opens the DJ menu when
		        		// the DJ runs.
		        		if (!dj_request_modus)
		        		{
		        			if (!dj_activ)
		        			{
		        				// Guests can only vote, so taps are ignored here.
		        				if (dj_guest_mode)
		        					return;
		        				
		        				if (intend_all_title == null)
							    	intend_all_title = "NO";

							    if (intend_all_album == null)
							    	intend_all_album = "NO";
							    	
        						if (intend_all_title.contentEquals("YES"))
        						{
        							if (intend_all_album.contentEquals("YES"))
        						    {
        								// --------- Play Genre All
        								if (randomplay_possible)
        								{
	                				    	leaving_activty.set(true);
    										destroyThread.set(true);

        								  	// The random-play row takes position 1, so the index
        								  	// is two less than the row: row 2 starts the genre at
        								  	// track 0.
        								  	session.controlPlayAlbumGenreAll_AllArtist(intend_genre_unicode, position-2);
	        	        					setResult(RESULT_OK, new Intent());
	        	        					finish();
        								}
        								else if (iTunes11)
        								{
        								     // Row 1 in iTunes11 mode adds the whole genre to Up
        								     // Next and closes the screen without a result.
        								     if (add_to_upnext_possible && position==1)
                							 {
	        								    leaving_activty.set(true);
	        									destroyThread.set(true);
	        	        						session.controlUpNextAddGenre(intend_genre_unicode);
	        	        						finish();
                							 }
        								     else
        								     {
         								    	 // getItem subtracts the same offset, so the song id
         								    	 // belongs to the tapped row.
         								    	 final Long songID = ((Response) adapter.getItem(position)).getNumberLong("miid");
         								    	 // In add mode the song goes to Up Next, the Up Next
         								    	 // state is marked active and the list is redrawn so
         								    	 // the row gets its Up Next background.
         								    	 if (up_next_add_state)
         								    	 {
         								    		 session.controlUpNextAddSong(songID);
         								    		 global_variables.set_up_next_active_status(true);
         								    		 adapter.searchDone();
         								    	 }
         								    	 else if (global_variables.get_up_next_active_status())
         								    	 {
         								    		 // With Up Next already active the context menu asks
         								    		 // whether to clear it before playing.
         								    		 openContextMenu(v);
         								    	 }
        								    	 else
        								    	 {
        								    		 leaving_activty.set(true);
     		        								 destroyThread.set(true);
        		        	        					
	     		        								// iTunes11 plays by song id inside the genre, so no
	     		        								// row offset is needed.
	     		        								session.controlPlayAlbumGenreAll_AllArtistiTunes11(songID, intend_genre_unicode);
		        	        							setResult(RESULT_OK, new Intent());
		        	        							finish();
        								    	 }
        								     }
        								}
        								else
        								{
    										leaving_activty.set(true);
    										destroyThread.set(true);
        									
        									// Without an action row only the header comes before
        									// the tracks: row 1 is track 0.
        									session.controlPlayAlbumGenreAll_AllArtist(intend_genre_unicode,position-1);
        	        						setResult(RESULT_OK, new Intent());
        	        						finish();
        								}
        						    }
        						    else
        						    {
        						    	// --------- Play Genre Artist All
        						    	// The up-next row has no action for one artist's titles.
        						    	if (add_to_upnext_possible && position==1)
        						    		return;
        						       	// The offset is 2 when either action row is present,
        						       	// otherwise 1.
        						       	if (randomplay_possible || add_to_upnext_possible)
        								   session.controlPlayAlbumGenreAll_OneArtist(intend_artist_unicode, intend_genre_unicode, position-2);
        						       	else
        						    	   session.controlPlayAlbumGenreAll_OneArtist(intend_artist_unicode, intend_genre_unicode, position-1);
										
        						       	leaving_activty.set(true);
    		        					destroyThread.set(true);
        						       	
        						       	setResult(RESULT_OK, new Intent());
        						    	finish();
        						   }
        						}
        						else
        					    {
        							// --------- Play Genre Album
    						    	if (randomplay_possible)
    						    	{
    						    		leaving_activty.set(true);
	     		        				destroyThread.set(true);
	     		        				
        								// Row 2 is track 0 of the album, because of the
        								// random-play row at position 1.
        								session.controlPlayAlbum(intend_albumid, position-2);
        								setResult(RESULT_OK, new Intent());
                						finish();
    						    	}
        							else if (iTunes11)
            						{
        								// Row 1 here adds the whole album to Up Next.
        								if (add_to_upnext_possible && position==1)
           							    {
        									leaving_activty.set(true);
        									destroyThread.set(true);

        									session.controlUpNextAddAlbum(intend_albumid);
        	        						finish();

           							    }
        								else
        								{
                				    	    final Long songID = ((Response) adapter.getItem(position)).getNumberLong("miid");
                					    	 if (up_next_add_state)
                					    	 {
                					    		 session.controlUpNextAddSong(songID);
                					    		 global_variables.set_up_next_active_status(true);
                					    		 adapter.searchDone();
                					    	 }
                					    	 else if (global_variables.get_up_next_active_status())
                					    	 {
                					    		 openContextMenu(v);
                					    	 }
            					    	     else
            					    	     {
            					    	    	 leaving_activty.set(true);
	     		        							 destroyThread.set(true);
	     		        							
    	        									 session.controlPlayAlbumGenreiTunes11(songID, intend_genre_unicode);
	        	        							 setResult(RESULT_OK, new Intent());
	        	        							 finish();	
            					    	     }
        								}
        							}
        							else
        							{
        								leaving_activty.set(true);
	     		        				destroyThread.set(true);
	     		        				
        								// Album play without an action row (for example a single
        								// track) sends artist and genre with the zero-based index
        								// of the tapped title.
        								session.controlPlayAlbumGenreTitle(intend_artist_unicode, intend_genre_unicode, position-1);
                						setResult(RESULT_OK, new Intent());
                						finish();
        							}
        					    }
        		        	}
		        			else
		        			{
		        				// With the DJ running, taps open the DJ context menu built in
		        				// onCreateContextMenu.
		        				openContextMenu(v);
		        			}
		        		}
		        		else
		        		{
		        			// DJ request mode: a tap toggles the vote for the tapped song.
		        			final Response response=(Response) adapter.getItem(position);
		        				
		        			final Long songID = response.getNumberLong("miid");
		        			final String name = response.getString("minm");
					        int res    = 0;
					    
				    		// The voted check runs only while the DJ runs; otherwise res stays 0
				    		// and the tap always votes.
				    		if (dj_activ)
				    	    {
					    	    for (int i=0; i < Global_Voting_List.size(); i++) 
					    	    {
					    	    	if (Global_Voting_List.get(i).longValue() == songID.longValue()) 
					    	    	{
					    	    		res = 1;
					    	    		break;
					    	    	}
					    	    }
				    	    }
				    		
				    		if (res==0)
				    		{
				    			// A false result shows the limit toast and returns early, so the
				    			// list is not redrawn.
				    			boolean vote_ok = session.controlVoteDJSong(songID);
					    	    if (!vote_ok)
					    	    {
					    	    	 Toast toast = Toast.makeText(GenreArtistAlbumActivity.this, getString(R.string.two_votes_allowed), Toast.LENGTH_SHORT); 
					    		     toast.setGravity(Gravity.CENTER, 0, 0);
					    		     toast.show();
					    		     return;
					    	    }
					    	    else
					    	    {				
					    	    	Toast toast = Toast.makeText(GenreArtistAlbumActivity.this, "'" + name + getString(R.string._added_to_dj_list), Toast.LENGTH_SHORT);
					    	    	toast.setGravity(Gravity.CENTER, 0, 0);
					    	    	toast.show();
					    	    }
					    	}
					    	else
					    	{
					    		session.controlUnVoteDJSong(songID);
					    		Toast toast = Toast.makeText(GenreArtistAlbumActivity.this, "'" + name + getString(R.string._removed_from_dj_list), Toast.LENGTH_SHORT);
				    	    	toast.setGravity(Gravity.CENTER, 0, 0);
				    	    	toast.show();
					    	}
					    	
					    	// Redraws the rows so a voted song switches layout.
					    	adapter.searchDone();	
		        		}
					}
				}
				catch(Exception e)
				{
					// Any failure, such as a missing key in a Response, is only logged and the tap
					// is dropped.
					Log.w(TAG,"onItemClick:"+e.getMessage());
				}
			}
		});
		  
		// Created here and read into later by the thread started in onServiceConnected.
		adapter=new GenreArtistAlbumAdapter(this);
        setListAdapter(adapter);
        getListView().setOnScrollListener(this);

        // The popup bar that sends a rating to the server; the rows and the Rate menu items open
        // it.
        ratingBarSetting = (RatingBar) findViewById(R.id.rating_bar_set);
        ratingBarSetting.setOnRatingBarChangeListener(new OnRatingBarChangeListener()
        {
			public void onRatingChanged(RatingBar ratingBar, float rating,  boolean fromUser)
            {
            	// Only user changes count; setRating calls made before the bar is shown also reach
            	// this listener, but they are ignored here.
            	if (fromUser)
            	{
            		if (rating<=5)
            		{
	            		// Stars become a 0 to 100 value: 3 stars gives (3/5)*100 = 60, sent for
	            		// ratingChangeSongID.
	            		session.controlRating((long)((rating/5)*100),ratingChangeSongID);
	            		ratingBarSetting.setVisibility(View.INVISIBLE);
	            		// The local copy is updated so the row shows the new stars at the next
	            		// redraw without reading again.
	            		rating_list.set(rating_position,(long)rating);
	            		adapter.searchDone(); 
            		  }
            	}
             }
        });
        
        // Only the control-bar layout has these buttons, so the null checks skip the listeners in
        // the other modes.
        if (controlPrev!= null)
			controlPrev.setOnClickListener(new ImageView.OnClickListener() { 
			@Override
			public void onClick(View v) {
		
				if (session == null)
	        		return;

				ratingBarSetting.setVisibility(View.INVISIBLE);
				
				// Prev is sent only while the DJ is off, since the DJ chooses the order.
				if (!dj_activ)
				{
					session.controlPrev();
					new PlayStatusAsyncTask().execute();
				}
			}		
		});
		if (controlNext!= null)
			controlNext.setOnClickListener(new ImageView.OnClickListener() { 
			@Override
			public void onClick(View v) {
			
				if (session == null)
	        		return;

				ratingBarSetting.setVisibility(View.INVISIBLE);
				
				// Next is sent even while the DJ runs; the button is hidden then, though.
				session.controlNext();
				new PlayStatusAsyncTask().execute();
			}		
		});
			
		if (controlPause!= null)
		{
			controlPause.setOnClickListener(new ImageView.OnClickListener() { 
			@Override
			public void onClick(View v) {
			
				if (session == null)
	        		return;

				ratingBarSetting.setVisibility(View.INVISIBLE);
				
				// Playing sends pause and any other status sends play; the button image follows
				// once the status is read again.
				if ((session != null) && (CurrentPlayStatus == Constants.STATE_PLAYING))
					session.controlPause();
				else
					session.controlPlay();
				
				// Reads the play status again after a short delay so the button image matches the
				// server.
				new PlayStatusAsyncTask().execute();	
				
			  }
			});
		}
	}
    
	 @Override
	 public void onCreateContextMenu(final ContextMenu menu, View v, ContextMenuInfo menuInfo) {
	
	   if (dj_activ) 
	   {
		 // Row 0 is the header, so no items are added.
		 if (((AdapterView.AdapterContextMenuInfo)menuInfo).position ==0) 
	     {
		 }
	     else if (dj_activ)
	     {	
	    	try
			{
	    		int res = 0;
	    		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		    
	    		final Long songID = ((Response) adapter.getItem(info.position)).getNumberLong("miid");
		    		
	    		if (dj_activ)
	    	    { 		    		
	    	    	// Decides below whether the menu offers vote or unvote.
	    	    	for (int i=0; i < Global_Voting_List.size(); i++) 
	    		    {
	    		    	if (Global_Voting_List.get(i).longValue() == songID.longValue()) 
	    		    	{
	    		    		res = 1;
	    		    		break;
	    		    	}
	    		    }
	    	    }
		    		
	    		// Returns before any item is added when the service is not connected.
	    		if (session == null)
					return;
	    		    		
				menu.setHeaderTitle(R.string.dj_active_mode);
				
				if (!dj_guest_mode)
				{
					// Guests get only vote, unvote and cancel; the other DJ items are added only
					// for the host.
					MenuItem dj_add_as_next = menu.add(R.string.play_as_next);
					dj_add_as_next.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
				
							Response response=(Response) adapter.getItem(info.position);			
				    		Long songID = Long.valueOf(0);
				    		
							try {
								songID = response.getNumberLong("miid");
								session.controlDJSongPlayAsNext(songID);
							} catch (Exception e) {
								e.printStackTrace();
							}
							return true;
						}
					});
				
					MenuItem dj_add_as_now = menu.add(R.string.play_now);
					dj_add_as_now.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							
							// Runs off the UI thread because it makes several blocking server
							// calls and sleeps between them.
							Thread t = new Thread() {
							    public void run() {
										
									Response response=(Response) adapter.getItem(info.position);			
								    try {
							    		final Long songID = response.getNumberLong("miid");
								    	long pos_id = session.getDJPersistentID();
										
										session.controlDJSongPlayNow(pos_id,songID);
										int j = 0;
										// Two more steps, 100 ms apart: j = 0 votes for the song
										// and j = 1 sends play-now again with the same id.
										while(j < 2)
										{
											try 
											{
												if (j == 0)
													session.controlVoteDJSong(songID);
												else
													session.controlDJSongPlayNow(pos_id,songID);
												j += 1;
												Thread.sleep(100);
						    				} catch (InterruptedException e) {
												e.printStackTrace();
											}
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
							    }
							};
		 
							t.start();
							return true;
						}
					});
				}
				
				// res is 1 when the song is already in the voting list, so the menu shows unvote
				// instead of vote.
				if (res == 0)
				{
					MenuItem vote_song = menu.add(R.string.vote_song);
					vote_song.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
					
							Response response=(Response) adapter.getItem(info.position);			
							Long songID = Long.valueOf(0);
								
							try {
								songID = response.getNumberLong("miid");
								String name = response.getString("minm");
								// A false vote result shows the limit toast and leaves the list as
								// it is.
								if (!session.controlVoteDJSong(songID))
								{
									 Toast toast = Toast.makeText(GenreArtistAlbumActivity.this, getString(R.string.two_votes_allowed), Toast.LENGTH_SHORT); 
									 toast.setGravity(Gravity.CENTER, 0, 0);
									 toast.show();
								}
								else
								{
									Toast toast = Toast.makeText(GenreArtistAlbumActivity.this, "'"+name+getString(R.string._added_to_dj_list), Toast.LENGTH_SHORT); 
									toast.setGravity(Gravity.CENTER, 0, 0);
									toast.setGravity(Gravity.CENTER, 0, 0);
									toast.show();
									
									adapter.searchDone();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							return true;
						}
					});
				}
				else
				{
					MenuItem dj_unvote_song = menu.add(R.string.unvote_song);
					dj_unvote_song.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
					
							Response response=(Response) adapter.getItem(info.position);			
							Long songID = Long.valueOf(0);
								
							try {
								songID = response.getNumberLong("miid");
								String name = response.getString("minm");
								session.controlUnVoteDJSong(songID);
								Toast toast = Toast.makeText(GenreArtistAlbumActivity.this, "'"+name+getString(R.string._removed_from_dj_list), Toast.LENGTH_SHORT); 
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
				
				if (!dj_guest_mode)
				{
					// Turns the DJ off and plays the tapped track with normal play commands, then
					// closes the screen.
					MenuItem dj_stop_dj_and_send_play_song = menu.add(R.string.stop_dj_and_play_song);
					dj_stop_dj_and_send_play_song.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
					
							leaving_activty.set(true);
							destroyThread.set(true);

							// Stored in Global_Variables so other screens see that the DJ has
							// stopped.
							global_variables.set_dj_function_active_state(false);
						    if (intend_all_title == null)
						    	intend_all_title = "NO";
						    	
						    if (intend_all_album == null)
						    	intend_all_album = "NO";
						    	
    						if (intend_all_title.contentEquals("YES"))
    						{
    							if (intend_all_album.contentEquals("YES"))
    						    {
			     		        	// Same offset rule as taps: 2 with an action row, 1 without.
			     		        	if (randomplay_possible || add_to_upnext_possible)
	        			        		session.controlPlayAlbumGenreAll_AllArtist(intend_genre_unicode, info.position-2);
	        						else
	        			        		session.controlPlayAlbumGenreAll_AllArtist(intend_genre_unicode, info.position-1);
			     		        	setResult(RESULT_OK, new Intent());
			    					finish();
    						    }
    						    else
    						    {
    								if (randomplay_possible || add_to_upnext_possible)
    									session.controlPlayAlbumGenreAll_OneArtist(intend_artist_unicode, intend_genre_unicode, info.position-2);
								    else
								    	session.controlPlayAlbumGenreAll_OneArtist(intend_artist_unicode, intend_genre_unicode, info.position-1);
							       	setResult(RESULT_OK, new Intent());
							    	finish();   						    	
    						    }
    						}
    						else
						    {
    							if (randomplay_possible || add_to_upnext_possible)
		     		        	  session.controlPlayAlbum(intend_albumid, info.position-2);
							    else
								  session.controlPlayAlbum(intend_albumid, info.position-1);
			     		        
				    		    setResult(RESULT_OK, new Intent());
    							finish();
						    }

							return true;
						}
					});
				}
				
				if (!dj_guest_mode)
				{
					// Opens the shared rating bar preset with this row's stored stars.
					MenuItem dj_rate_song = menu.add(R.string.rate_song);		
					dj_rate_song.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							
							try {
								Response response=(Response) adapter.getItem(info.position);			
					    		Long songID = response.getNumberLong("miid");
								// With rate_posdec 2, row 3 reads rating_list[1], the second
								// track.
								Long rating = rating_list.get(info.position-adapter.rate_posdec);
								rating_position = info.position-adapter.rate_posdec;	
								
								ratingChangeSongID = songID;
								ratingBarSetting.setRating( rating.floatValue());
								ratingBarSetting.setVisibility(View.VISIBLE);
							} catch (Exception e) {
								e.printStackTrace();
							}
							return true;
						}
					});
				}
		
				// Returning true just closes the menu.
				MenuItem dj_cancel = menu.add(R.string.cancel);
				dj_cancel.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						return true;
					}
				});
			}
	    	catch (Exception e)
	    	{
			   Log.w(TAG,"onCreateContextMenu:"+e.getMessage());
	    	} 
	     }
	   } 
	   else if (iTunes11)
	   {    
		   // iTunes11 menu: no menu on row 0 or on the Up Next row.
		   if (add_to_upnext_possible && ((AdapterView.AdapterContextMenuInfo)menuInfo).position==1)
		   {
		   }
		   else if (((AdapterView.AdapterContextMenuInfo)menuInfo).position ==0)
		   {
		   }
		   else
		   {	
			   try
			   {  
				   final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			    		
				   if (session == null)
					   return;
			   
				   // Only when Up Next already holds songs does the menu ask whether to keep or
				   // clear it before playing.
				   if (global_variables.get_up_next_active_status())
				   {
					   menu.setHeaderTitle(R.string.up_next_is_activ);
					   MenuItem iTunes11_dont_clear_and_play = menu.add(R.string.dont_clear_and_play);
					   iTunes11_dont_clear_and_play.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							try { 
								leaving_activty.set(true);
								destroyThread.set(true);

								final Long songID = ((Response) adapter.getItem(info.position)).getNumberLong("miid");
								    
								// Plays within the genre while keeping the Up Next queue; the item
								// below clears it first.
								session.controlPlayGenreiTunes11_DontClear(songID, intend_genre_unicode);
								setResult(RESULT_OK, new Intent());
								finish();
							} catch (Exception e) {
								e.printStackTrace();
							}
							return true;
						}
					});
				   MenuItem iTunes11_clear_and_play = menu.add(R.string.clear_and_play);
				   iTunes11_clear_and_play.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						try { 
							leaving_activty.set(true);
							destroyThread.set(true);
							
							final Long songID = ((Response) adapter.getItem(info.position)).getNumberLong("miid");
						    
							session.controlPlayGenreiTunes11_Clear(songID, intend_genre_unicode);
							setResult(RESULT_OK, new Intent());
							finish();
						} catch (Exception e) {
							e.printStackTrace();
						}
						return true;
					}
				});
			   }
			   else
				   menu.setHeaderTitle(R.string.please_select___);
			   
			   // Puts the song right after the current track in Up Next and marks Up Next as
			   // active.
			   MenuItem iTunes11_play_next = menu.add(R.string.play_as_next);
			   iTunes11_play_next.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					try { 
						final Long songID = ((Response) adapter.getItem(info.position)).getNumberLong("miid");
						
						session.controlUpNextPlayNextTrack(songID);
						global_variables.set_up_next_active_status(true);
					    adapter.searchDone();
					} catch (Exception e) {
						e.printStackTrace();
					}
					return true;
				}
			});
			   // Appends the song to Up Next and redraws so the row gets its Up Next background.
			   MenuItem iTunes11_add_up_next = menu.add(R.string.add_to_up_next);
			   iTunes11_add_up_next.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					try { 
						final Long songID = ((Response) adapter.getItem(info.position)).getNumberLong("miid");	
						
						session.controlUpNextAddSong(songID);
						global_variables.set_up_next_active_status(true);
					    adapter.searchDone();
					} catch (Exception e) {
						e.printStackTrace();
					}
					return true;
				}
			});
			   // Genius is offered only when ErnisRemoteActivity reports it usable and the
			   // iTunes11 Genius preference, default true, allows it.
			   if (ErnisRemoteActivity.get_isGeniusSelectable()) 
			   {		  
				    boolean GeniusForiTunes11 = prefs.getBoolean("genius_active_for_itunes11", true );
					if (!iTunes11 || GeniusForiTunes11)
					{
						MenuItem iTunes11_start_genius = menu.add(R.string.start_genius);	
						iTunes11_start_genius.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
						  // Without a Library there is nothing to start Genius with, so the tap is
						  // ignored.
						  if (library == null)
							  return true;
		
						  Thread t = new Thread() {
						    public void run() 
						    {
								try {
									Response response=(Response) adapter.getItem(info.position);			
					    	    	Long trackID = response.getNumberLong("miid");
									
					    	    	// Runs on its own thread because it is a server call; a
					    	    	// non-null result is the id of the Genius playlist.
					    	    	Long pl_id = library.startGenius11(session.databaseId,trackID);
					    	    	if (pl_id != null)
					    	    	{	
							    	    // Opens the Genius playlist by id with request code 1;
							    	    // this screen stays open underneath.
							    	    Intent newIntent = new Intent(GenreArtistAlbumActivity.this,PlaylistWahlActivity.class);
							    	    newIntent.putExtra("Playlist",Long.toString(pl_id));            	    
							    	    newIntent.putExtra("Called_only_with_PlaylistID", "YES");            	    
							    	    startActivityForResult(newIntent, 1);
					    	    	}
					    	    	else
									{
										// Toasts cannot be shown from this worker thread, so the
										// message goes through the Handler; clearing pending
										// messages first keeps repeated failures from stacking
										// toasts.
										showGeniusNegativeAnswer.removeMessages(-1);
										showGeniusNegativeAnswer.sendEmptyMessage(-1);
									}
								} catch (Exception e) 
								{
									e.printStackTrace();
								}
							}
						  };
				    		 
						  t.start();
						  return true;
					  }
					 });
					}
			   }
			   // Same rating flow as in the DJ menu, with the same rate_posdec offset.
			   MenuItem iTunes11_rate_song = menu.add(R.string.rate_song);		
			   iTunes11_rate_song.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						
						try {
							Response response=(Response) adapter.getItem(info.position);			
				    		Long songID = response.getNumberLong("miid");
							Long rating = rating_list.get(info.position-adapter.rate_posdec);
							rating_position = info.position-adapter.rate_posdec;
							
							ratingChangeSongID = songID;
							ratingBarSetting.setRating( rating.floatValue());
							ratingBarSetting.setVisibility(View.VISIBLE); 
						} catch (Exception e) {
							e.printStackTrace();
						}
						return true;
					}
				});
			   MenuItem iTunes11_cancel = menu.add(R.string.cancel);
			   iTunes11_cancel.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
							return true;
					}
				});
		   
			   }
			   catch (Exception e)
		       {
				   Log.w(TAG,"onCreateContextMenu:"+e.getMessage());
		       }
		   }
	   }
	   else
	   {
		   // Plain menu for non-iTunes11 servers: no menu on the random-play row, in guest mode or
		   // on the header.
		   if (randomplay_possible && ((AdapterView.AdapterContextMenuInfo)menuInfo).position==1)
		   {
		   }
		   else if (dj_guest_mode)
		   {
		   }
		   else if (((AdapterView.AdapterContextMenuInfo)menuInfo).position ==0)
		   {
	 	   }
	 	   else
		   {	 
		   	try
			{
		    	final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		    	
		    	if (session == null)
					return;
		    	
				menu.setHeaderTitle(R.string.please_select___);
			
				// Plays from the tapped track onward, using the same offset rule as a tap.
				MenuItem play_now = menu.add(R.string.play_song);
				play_now.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						leaving_activty.set(true);
						destroyThread.set(true);

						if (intend_all_title == null)
					    	intend_all_title = "NO";
					    	
					    if (intend_all_album == null)
					    	intend_all_album = "NO";
					    	
						if (intend_all_title.contentEquals("YES"))
						{
							if (intend_all_album.contentEquals("YES"))
						    {
		     		        	// Only the random-play row can shift tracks in this menu, so only
		     		        	// randomplay_possible selects the offset of 2.
		     		        	if (randomplay_possible)
       			        		  session.controlPlayAlbumGenreAll_AllArtist(intend_genre_unicode, info.position-2);
       							else
       			        		  session.controlPlayAlbumGenreAll_AllArtist(intend_genre_unicode, info.position-1);
						    }
						    else
					        {
		     		        	if (randomplay_possible)
       			        	  session.controlPlayAlbumGenreAll_OneArtist(intend_artist_unicode, intend_genre_unicode, info.position-2);
       							else
       			        	  session.controlPlayAlbumGenreAll_OneArtist(intend_artist_unicode, intend_genre_unicode, info.position-1);

      						}
						}
						else
					    {
		     		        	if (randomplay_possible)
     			        	  session.controlPlayAlbum(intend_albumid, info.position-2);
     							else
     			        	  session.controlPlayAlbum(intend_albumid, info.position-1);
		     		        
     					}
									
						setResult(RESULT_OK, new Intent());
						finish();
						
						return true;
					}
				});
				
				MenuItem play_now_with_dj = menu.add(R.string.play_with_dj);
				play_now_with_dj.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
					
						// Starts the song through the DJ: play-now, then a vote, then play-now
						// again, 100 ms apart. setResult and finish run on this worker thread, and
						// without the leaving flags.
						Thread t = new Thread() {
						    public void run() 
						    {
								Response response=(Response) adapter.getItem(info.position);
								try {
									Long songID = response.getNumberLong("miid");
									long pos_id = session.getDJPersistentID();
								
									session.controlDJSongPlayNow(pos_id,songID);
									int j = 0;
									while(j < 2)
									{
										try 
										{
											if (j == 0)
												session.controlVoteDJSong(songID);
											else
												session.controlDJSongPlayNow(pos_id,songID);
											j += 1;
											Thread.sleep(100);
					    				} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}
									setResult(RESULT_OK, new Intent());
									finish();
								} catch (Exception e) 
								{
									e.printStackTrace();
								}
							}
						};

								 
						t.start();
						
						return true;
					}
				});
				
				 // Genius item, shown only when ErnisRemoteActivity reports Genius usable.
				 if (ErnisRemoteActivity.get_isGeniusSelectable()) 
				 {	  
					MenuItem start_genius = menu.add(R.string.start_genius);	
					start_genius.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
					  if (library == null)
						  return true;
					  
					  Thread t = new Thread() {
					    public void run() 
					    {
							try {
								Response response=(Response) adapter.getItem(info.position);			
								Long songID = response.getNumberLong("miid");
								// On success the caller is told through the result code to show
								// Genius; on failure a toast comes through the Handler.
								if (library.startGenius(session.databaseId,songID))
								{

									leaving_activty.set(true);
									destroyThread.set(true);

									setResult(Constants.START_GENIUS_FROM_EVERYWHERE);
									finish();
								}
								else
								{
									showGeniusNegativeAnswer.removeMessages(-1);
									showGeniusNegativeAnswer.sendEmptyMessage(-1);
								}
							} catch (Exception e) 
							{
								e.printStackTrace();
							}
						}
					  };
			    		 
					  t.start();
					  return true;
				  }
				 });
				 }
				
			   // Opens the shared rating bar with this track's stored stars.
			   MenuItem rate_song = menu.add(R.string.rate_song);		
			   rate_song.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						
						try {
							Response response=(Response) adapter.getItem(info.position);			
				    		Long songID = response.getNumberLong("miid");
							Long rating = rating_list.get(info.position-adapter.rate_posdec);
							rating_position = info.position-adapter.rate_posdec;
							
							ratingChangeSongID = songID;
							ratingBarSetting.setRating( rating.floatValue());
							ratingBarSetting.setVisibility(View.VISIBLE); 
						} catch (Exception e) {
							e.printStackTrace();
						}
						return true;
					}
				});
		 
				 MenuItem cancel = menu.add(R.string.cancel);
				 cancel.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						return true;
					}
				});
			}
			catch (Exception e)
	        {
				Log.w(TAG,"onCreateContextMenu:"+e.getMessage());
		    }
		  }	
	    }
	 }
	 
	 @Override	   
	 protected Dialog onCreateDialog(int id) {
	       switch (id) {
	       case 0:
	           // Not cancelable, so only Yes or No closes it.
	           return new AlertDialog.Builder(this)
	               .setMessage(R.string.stop_dj_)
	               .setCancelable(false)
	               .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
				       	leaving_activty.set(true);
				   		destroyThread.set(true);

				   		// The DJ is switched off first, so the random play command below is not
				   		// overridden by the DJ.
				   		global_variables.set_dj_function_active_state(false);
				   		if (intend_all_title == null)
					    	intend_all_title = "NO";
					    	
					    if (intend_all_album == null)
					    	intend_all_album = "NO";
					    	
						if (intend_all_title.contentEquals("YES"))
						{
							if (intend_all_album.contentEquals("YES"))
						    {
		     		        	// The same three random-play choices as the random-play row, sent
		     		        	// once the DJ is off.
		     		        	session.controlPlayGenreAllRandomly_AllArtist(intend_genre_unicode);
		     		        	setResult(Constants.ALBUM_RANDOMPLAY);
		    					finish();
						    }
						    else
							{
								session.controlPlayGenreAllRandomly_OneArtist(intend_artist_unicode, intend_genre_unicode);
						    	setResult(Constants.ALBUM_RANDOMPLAY);
						    	finish();
						    }
						}
						else
						{
							session.controlPlayGenreAlbumRandomly(intend_artist_unicode, intend_albumid, intend_genre_unicode);
		     		        setResult(Constants.ALBUM_RANDOMPLAY);	
	            			finish();
						}
	                }
	               })
	               .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                        // No leaves the DJ running and the screen open.
	                        dialog.cancel();
	                   }
	               }).create();
	       }
	       
	       return null;
	       
       }
	 
    /**
     * List adapter and TagListener in one: the Library read hands it track Responses, and it maps
     * list rows to them, padding its list so header and action rows fit in the count.
     */
    public class GenreArtistAlbumAdapter extends BaseAdapter implements TagListener
   {
 	   	protected Context context;
        protected LayoutInflater inflater;
        /**
         * Track Responses in read order, plus one or two copies of the last one added by the first
         * searchDone.
         */
        protected List<Response> results=new LinkedList<Response>();
 		/**
 		 * Makes sure the padding and the choice of action row happen only once, however often
 		 * searchDone runs.
 		 */
 		boolean firsttime=true;
 		/**
 		 * Distance from a track row to its index in results and rating_list: 1 with only the
 		 * header, 2 with an action row.
 		 */
 		public 	int	rate_posdec=1;
        
 		public GenreArtistAlbumAdapter(Context context) 
        {
    	    this.context = context;
    	    this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
     
 		/**
 		 * Null Responses are ignored, and only entries with a track name key (minm) are kept.
 		 */
 		public void foundTag(String tag, Response response) 
 		{
 			if (response == null)
 				return;
			 
			if (response.containsKey("minm")) {
				results.add(response);
			}
 		}
		
 		/**
 		 * Runs at the end of the read and again for every redraw request (scroll stop, status
 		 * change, votes, Up Next changes). Only the first run with results pads the list; later
 		 * runs just post a redraw.
 		 */
 		public void searchDone() 
 		{	
 			// An empty read skips the padding, so getCount stays 0 and no header row is drawn.
 			if (firsttime && results.size()>0)
 			{
	 			firsttime=false;
	 			
	 			// In DJ request or guest mode no action row is shown, so only the header pad below
	 			// is added and rate_posdec stays 1.
	 			if (dj_request_modus || dj_guest_mode)
	 			{
	 			}
	 			else
	 			{	
	 				rate_posdec=1;
	 				
	 				// A single track gets no action row; random play or adding one song as a group
	 				// adds nothing.
	 				if(results.size()>1)
	 				{
	 					if(global_variables.get_iTunes11())
	 					{
	 						// Which action row appears is decided once: the up-next row for
	 						// iTunes11 servers, the random-play row otherwise. Both flags also
	 						// steer the click handler, the context menu and getItem.
	 						add_to_upnext_possible=true;
	 						randomplay_possible = false;
	 					}
	 					else
	 					{
	 						add_to_upnext_possible=false;
	 						randomplay_possible = true;
	 					}
	 					
	 					// Adds one slot for the action row. The copy is never shown as a track,
	 					// because getItem subtracts 2.
	 					results.add(results.get(results.size()-1));
	 					rate_posdec=2;
	 				}
	 				else
	 				{
 						randomplay_possible = false;
 						add_to_upnext_possible=false;
	 				}
	 			}
	 			
	 			// Adds one slot for the header. With 3 tracks and an action row, results grows to
	 			// 5, so rows 0 and 1 are header and action, and rows 2 to 4 map to results 0 to 2.
	 			results.add(results.get(results.size()-1));
 			}
 		
 	 		// Built once, over all results including the padding copies, so rating_list indices
 	 		// match results indices.
 	 		if (rating_list.isEmpty())
   	    	{
	   		    for (int i=0; i < results.size(); i++) 
	   		    {   
	   		    	try
	   		    	{
	   		    		// Server ratings are 0 to 100 and stars are 0 to 5: 80/20 = 4. Integer
	   		    		// division drops the remainder, so 70 gives 3.
	   		    		rating_list.add(results.get(i).getNumberLong("asur")/20);
	   		    	}
	   		    	catch(Exception e)
	   		    	{
	   		    		e.printStackTrace();
	   		    	}
	   		    }
   	    	}
	 		
			search_is_done = true;
			// While the activity is leaving, no redraw is posted, so views are not touched during
			// shutdown.
			if (!leaving_activty.get())
			{
	 			// Removing any pending message first merges bursts of calls into one
	 			// notifyDataSetChanged.
	 			resultsUpdated.removeMessages(-1);
	 			resultsUpdated.sendEmptyMessage(-1);
			}
			
			// The progress dialog from onCreate closes with the first completed read, even when it
			// returned nothing.
			if (progDailog != null && progDailog.isShowing())
				progDailog.dismiss();	
 		}			
    
 		/**
 		 * Converts a list row to a results index: with an action row, row 2 gives results[0];
 		 * without one, row 1 gives results[0]. Rows 0 and 1 are not tracks, so callers must not
 		 * pass them.
 		 */
 		public Object getItem(int position) 
 		{
    		if (!randomplay_possible && !add_to_upnext_possible)
				return(results.get(position-1));
    		else
    			return(results.get(position-2));
    	}

    	public long getItemId(int position) 
    	{
    		// The row number is the id; no shown code depends on it being stable across reads.
    		return(position);
    	}

        public boolean hasStableIds() 
        {
        	return(true);
        }
        
        
        public int getCount() 
        {
         // Zero until the read finished, so the list never asks for rows from a half-filled
         // results list.
         if (!search_is_done)
             return(0);
         else
        	 return(results.size());
        }
        
        /**
         * Has three row sets: the flat title list, compilation albums and normal albums. Each
         * shows a header at row 0, an optional action row at 1, then tracks laid out as
         * current-play, voted or normal. A recycled view is reused only when its root id matches
         * the wanted layout.
         */
        public View getView(int position, View convertView, ViewGroup parent) 
        {     	
   		 	View row = convertView;
   		 	try
   		 	{	
   		 		// Guards against a null title extra; onCreate already replaced null with "NO".
   		 		if (intend_all_title == null)
   		 			intend_all_title = "NO";
   		 			
   		 		if (intend_all_title.contentEquals("YES"))
   		 		{	
   		 			// Header of the flat title list; it uses no data, so it is built fresh every
   		 			// time.
   		 			if (position==0)
   		 			{
   		 				row = inflater.inflate(R.layout.element_genre_all_title, parent, false);
   		 				return row;
   		 			}
   		 				
   		 			if (randomplay_possible && position == 1)
   		 			{
   		 				row = inflater.inflate(R.layout.element_play_randomly, parent, false);	
   		 				return row;
   		 			}
   		 			
   		 			if (add_to_upnext_possible && position == 1)
   		 			{
   		 				row = inflater.inflate(R.layout.element_add_to_upnext, parent, false);	
   		 				return row;
   		 			}
   		 			
   		 			// While leaving, an empty row is returned without touching the results or
   		 			// starting downloads.
   		 			if (leaving_activty.get())
   		 			{
      		 			row = inflater.inflate(R.layout.element_albumwahl, parent, false);
   		 				return row;
   		 			}
   		 			
   		 			final Response response=(Response) getItem(position);
            	
   		 			final String 	title  = response.getString("minm");
   		 			final String 	artist = response.getString("asar");
   		 			final String 	album  = response.getString("asal");
   		 			final String 	length = Response.convertTime(response.getNumberLong("astm"));
   		 			// The row's stars, read with the same offset that getItem uses for the track.
   		 			final Long 		rating = rating_list.get(position-rate_posdec);
   		 			final int 		id     = (int) response.getNumberLong("miid"); 
 
   		 			int res = 0;
   		 			// Enables the fast-scroll thumb; it is set on each track row drawn.
   		 			list.setFastScrollEnabled(true);
   		 			// Only while the DJ runs is a song in this user's voting list drawn in the
   		 			// voted layout.
   		 			if (dj_activ)
   		 			{	   	
   		 				for (int i=0; i < Global_Voting_List.size(); i++) 
   		 				{
					    	if (Global_Voting_List.get(i) == id) 
					    	{
					    		res = 1;
					    		break;
					    	}
   		 				}
   		 			}
   		 			if (image_cover)
        	   	    {
   		 				// The current song gets the layout with a play-state icon showing whether
   		 				// it is playing or paused.
   		 				if (id == CurrentPlaySongID)
   		 				{
   		 					// A recycled row with another root id is swapped for a fresh one, so
   		 					// findViewById below finds the views of this layout.
   		 					if (convertView == null)
   		 					{
   		 						row = inflater.inflate(R.layout.element_playlist_item_for_listview_with_cover_currentplay, parent, false);
   		 					}
   		 					else if (convertView.getId() != R.id.element_playlist_item_for_listview_with_cover_currentplay)
   		 					{
   		 						row = inflater.inflate(R.layout.element_playlist_item_for_listview_with_cover_currentplay, parent, false);
   		 					}
   		 					
   		 					if (CurrentPlayStatus == Constants.STATE_PLAYING)
                   				((ImageView) row.findViewById(R.id.playStatusImage)).setImageResource(R.drawable.djtrack_is_playing); 
                      	    else 
                      	    	((ImageView) row.findViewById(R.id.playStatusImage)).setImageResource(R.drawable.djtrack_is_not_playing);
   		 				}
   		 				else if (res==0)
   		 				{
   		 					if (convertView == null)
   		 					{
   		 						row = inflater.inflate(R.layout.element_playlist_item_for_listview_with_cover, parent, false);
   		 					}
   		 					else if (convertView.getId() != R.id.element_playlist_item_for_listview_with_cover)
   		 					{
   		 						row = inflater.inflate(R.layout.element_playlist_item_for_listview_with_cover, parent, false);
   		 					}
   		 					
   		 					// In iTunes11 Up Next modes every normal row gets the bright
   		 					// background, and songs already in Up Next get light grey instead.
   		 					if (iTunes11 && (up_next_add_state || global_variables.get_up_next_active_status()))
    						{
        	    	   			row.findViewById(R.id.element_playlist_item_for_listview_with_cover).setBackgroundResource(R.drawable.holo_background_bright_button);
          		   			
        	     		   		// This local list hides the ListView field of the same name only
        	     		   		// inside this block.
        	     		   		final List<Long> list = global_variables.get_up_next_tracks_id_list();
        	     		   		for (int i=0; i < list.size();i++)
        	     		   		{
        	     		   			if (id == list.get(i))
        	     		   			{
        	     		   				row.findViewById(R.id.element_playlist_item_for_listview_with_cover).setBackgroundResource(R.drawable.holo_background_light_grey_button);
          		   		   				break;
        	     		   			}
        	     		   		}
        	     		   	}
   		 				}
   		 				else
   		 				{
    		 				//voted
   		 					if (convertView == null)
   		 					{
   		 						row = inflater.inflate(R.layout.element_playlist_item_for_listview_with_cover_voted, parent, false);
   		 					}
   		 					else if (convertView.getId() != R.id.element_playlist_item_for_listview_with_cover_voted)
   		 					{
   		 						row = inflater.inflate(R.layout.element_playlist_item_for_listview_with_cover_voted, parent, false);
   		 					}
   		 				}
   		 			}
   		 			else
        	   	    {
   		 				if (id == CurrentPlaySongID)
   		 				{
   		 					if (convertView == null)
   		 					{
   		 						row = inflater.inflate(R.layout.element_playlist_item_for_listview_without_cover_currentplay, parent, false);
   		 					}
   		 					else if (convertView.getId() != R.id.element_playlist_item_for_listview_without_cover_currentplay)
   		 					{
   		 						row = inflater.inflate(R.layout.element_playlist_item_for_listview_without_cover_currentplay, parent, false);
   		 					}
   		 					
   		 					if (CurrentPlayStatus == Constants.STATE_PLAYING)
                      	    	((ImageView) row.findViewById(R.id.playStatusImage)).setImageResource(R.drawable.djtrack_is_playing); 
                      	    else 
                      	    	((ImageView) row.findViewById(R.id.playStatusImage)).setImageResource(R.drawable.djtrack_is_not_playing); 
   		 				}
   		 				else if (res==0)
   		 				{
   		 					if (convertView == null)
   		 					{
   		 						row = inflater.inflate(R.layout.element_playlist_item_for_listview_without_cover, parent, false);
   		 					}
   		 					else if (convertView.getId() != R.id.element_playlist_item_for_listview_without_cover)
   		 					{
   		 						row = inflater.inflate(R.layout.element_playlist_item_for_listview_without_cover, parent, false);
   		 					}
   		 					
   		 					if (iTunes11 && (up_next_add_state || global_variables.get_up_next_active_status()))
   							{
   		 						row.findViewById(R.id.element_playlist_item_for_listview_without_cover).setBackgroundResource(R.drawable.holo_background_bright_button);
     		   			
   		 						final List<Long> list = global_variables.get_up_next_tracks_id_list();
   		 						for (int i=0; i < list.size();i++)
   		 						{
   		 							if (id == list.get(i))
   		 							{
   		 								row.findViewById(R.id.element_playlist_item_for_listview_without_cover).setBackgroundResource(R.drawable.holo_background_light_grey_button);
     		   							break;
   		 							}
   		 						}
   		 					}
   		 				}
   		 				else
   		 				{
    		 				//voted
   		 					if (convertView == null)
   		 					{
   		 						row = inflater.inflate(R.layout.element_playlist_item_for_listview_without_cover_voted, parent, false);
   		 					}
   		 					else if (convertView.getId() != R.id.element_playlist_item_for_listview_without_cover_voted)
   		 					{
   		 						row = inflater.inflate(R.layout.element_playlist_item_for_listview_without_cover_voted, parent, false);
   		 					}
   		 				}
   		 			}	
   		   	   
   		 			final TextView titleView = (TextView) row.findViewById(R.id.title);
   		 			titleView.setText(title);
   		 			titleView.setSelected(true);
   		 			final TextView artistView = (TextView) row.findViewById(R.id.artist);
   		 			artistView.setText(artist);
   		 			artistView.setSelected(true);
   		 			final TextView albumView = (TextView) row.findViewById(R.id.album);
   		 			albumView.setText(album);
   		 			albumView.setSelected(true);
    		   	    
   		 			((TextView) row.findViewById(R.id.length)).setText(length);
   		 										
   		 			RatingBar ratingView = (RatingBar) row.findViewById(R.id.ratingBar);	 			
   		 			ratingView.setRating(rating);
    		   	
   		 			if (!dj_guest_mode)
   		 				ratingView.setOnTouchListener(new ratingViewTouchListener(rating,id,position-rate_posdec));	
   		 			
        	    	if (image_cover)
        	    	{
        	    		final ImageView image = (ImageView) row.findViewById(R.id.track_cover);                                 

        	    		// Measures the time since the previous cover lookup; a gap under 60 ms
        	    		// while scrolling counts as a fast scroll.
        	    		final long thisTime = (new Date()).getTime();
                   	
        	    		final long diff = thisTime-lasttime;
        	    		lasttime = thisTime;

        	    		// while scrolling fast only cached covers are shown
        	    		if (onScrolling && diff < 60) 
        	    		{ 
        	    			// A cached bitmap is shown at once; otherwise a blank cover, and the
        	    			// download waits until the scroll stops and searchDone redraws the
        	    			// list.
        	    			if (memcache.containsKey(id)) 
        	    			{
        	    				final Bitmap bitmap = memcache.get(id).get();
        	    				if (bitmap != null) 
        	    				{
        	    					image.setImageBitmap(bitmap);
        	    				}
        	    				else
        	    				{
                                       image.setImageResource(R.drawable.blank_cover_83x83);
        	    				}
        	    			}
        	    			else
    	   	    			{
                               image.setImageResource(R.drawable.blank_cover_83x83);
    	   	    			}
        	    		} 
        	    		else 
        	    		{
        	    			// Not scrolling fast: a cached bitmap is used, otherwise a blank cover
        	    			// is shown and a download starts for this row.
        	    			if (memcache.containsKey(id)) 
        	    			{
        	    				final Bitmap bitmap = memcache.get(id).get();
        	    				if (bitmap != null) 
        	    				{
        	    					image.setImageBitmap(bitmap);
        	    				}
        	    				else
        	    				{
                                    image.setImageResource(R.drawable.blank_cover_83x83);
        	    					// The cached bitmap was dropped by the garbage collector, so
        	    					// it is fetched again.
        	    					new LoadPhotoTask().execute(position, id);
        	    				}
        	    			}
        	    			else
    	   	    			{
                               image.setImageResource(R.drawable.blank_cover_83x83);
    	    					new LoadPhotoTask().execute(position, id);	   	    				
    	   	    			}
        	    		}
        	    	}
   		 		}	
   		 		else if (album_is_a_compilation)
   		 		{
   		 			// Album header filled from the first track: album name, artist, genre, year
   		 			// and cover.
   		 			if (position==0)
   		 			{
   		 				row = inflater.inflate(R.layout.element_album_information, parent, false);
   		 				if (!leaving_activty.get())
   		 				{
	   		 				TextView albumTitle = (TextView) row.findViewById(R.id.title);
	   		 				Response response;
	   		 				// Both offsets lead to results[0]: getItem(1) without an action row
	   		 				// and getItem(2) with one.
	   		 				if (!randomplay_possible && !add_to_upnext_possible)
	   		 					response=(Response) getItem(position+1);
	   		 				else
	   		 					response=(Response) getItem(position+2);
	
	   		 				String album   = response.getString("asal");
	   		 				String artist  = response.getString("asar");
	   		 				String genre   = response.getString("asgn");
	   		 				Long   year    = response.getNumberLong("asyr");
	   		 				
	   		 				albumTitle.setText(album);
	
	   		 				final TextView albumArtist = (TextView) row.findViewById(R.id.artist);
	
	   		 				if (album_is_a_compilation)
	   		 				{
	   		 					// Compilations show the "various" text instead of the first
	   		 					// track's artist.
	   		 					albumArtist.setText(R.string.various);
	   		 				}
	   		 				else
	   		 				{
	   		 					albumArtist.setText(artist);
	   		 				}				
	       			
	   		 				albumTitle.setSelected(true);
	   		 				albumArtist.setSelected(true);
	
	   		 				((TextView) row.findViewById(R.id.genre)).setText(genre);
	   		 				((TextView) row.findViewById(R.id.year)).setText(year.toString());
	   		 										
	   		 				// The cover is looked up by the first track's id and loaded into
	   		 				// album_cover at the larger size.
	   		 				final int id = (int) response.getNumberLong("miid");
	   		   			
	   		 				if (memcache.containsKey(id)) 
	   		 				{
	   		 					Bitmap bitmap = memcache.get(id).get();
	   		 					if (bitmap != null) 
	   		 					{
	   		 						((ImageView) row.findViewById(R.id.album_cover)).setImageBitmap(bitmap);
	   		 					}
	   		 					else
	   		 					{
	   		 						// The download writes into album_cover because All_Title is
	   		 						// not "YES" in this view.
	   		 						new LoadPhotoTask().execute(position, id);
	   		 					}
	   		 				}
	   		 				else
	   		 				{
	   		 					new LoadPhotoTask().execute(position, id);
	   		 				}
   		 				}
      		 		
   		 				return row;
   		 			}
   		 			if (randomplay_possible && position==1)
   		 			{
   		 				row = inflater.inflate(R.layout.element_play_randomly, parent, false);	
   		 				return row;
   		 			}
   		 			if (add_to_upnext_possible && position == 1)
   		 			{
   		 				row = inflater.inflate(R.layout.element_add_to_upnext, parent, false);	
   		 				return row;
   		 			}
   		 			if (leaving_activty.get())
   		 			{
      		 			row = inflater.inflate(R.layout.element_albumwahl, parent, false);
   		 				return row;
   		 			}
   		 			
   		 			// Compilation tracks show each track's own artist next to the title.
   		 			final Response response=(Response) getItem(position);
            	
   		 			final String 	title  		 = response.getString("minm");
   		 			final String 	artist 		 = response.getString("asar");   		 			
   		 			final String	length 		 = Response.convertTime(response.getNumberLong("astm"));
   		 			final Long 		rating 		 = rating_list.get(position-rate_posdec);
   		 			final long      id     		 = response.getNumberLong("miid");
   		 			// The track number is set only in the normal layout; the current-play and
   		 			// voted layouts do not get it.
   		 			final String    track_number = response.getNumberString("astn"); 

   		 			list.setFastScrollEnabled(true);
   		 			int res = 0;
   		 			if (dj_activ)
   		 			{
   		 				for (int i=0; i < Global_Voting_List.size(); i++) 
   		 				{
					    	if (Global_Voting_List.get(i) == id) 
					    	{
					    		res = 1;
					    		break;
					    	}
   		 				}
   		 			}
   		 			
   		 			// The current song gets the current-play compilation layout with the play or
   		 			// paused icon.
   		 			if (CurrentPlaySongID == id)
   		 			{	
   		 				if (convertView == null)
   		 				{
   		 					row = inflater.inflate(R.layout.element_albumwahl_compilation_currentplay, parent, false);
   		 				}
   		 				else if (convertView.getId() != R.id.element_albumwahl_compilation_currentplay)
   		 				{
   		 					row = inflater.inflate(R.layout.element_albumwahl_compilation_currentplay, parent, false);
   		 				}
   		 	   
   		 				if (CurrentPlayStatus == Constants.STATE_PLAYING)
   		 					((ImageView) row.findViewById(R.id.playStatusImage)).setImageResource(R.drawable.track_is_playing); 	
   		 				else
   		 					((ImageView) row.findViewById(R.id.playStatusImage)).setImageResource(R.drawable.track_is_not_playing);
   		 			}
   		 			else if (res==0)
   		 			{
   		 				if (convertView == null)
   		 				{
   		 					row = inflater.inflate(R.layout.element_albumwahl_compilation, parent, false);
   		 				}
   		 				else if (convertView.getId() != R.id.element_albumwahl_compilation)
   		 				{
   		 					row = inflater.inflate(R.layout.element_albumwahl_compilation, parent, false);
   		 				}
   		 				
   		 				// Same Up Next marking as in the title list: bright for rows not in Up
   		 				// Next, light grey for rows in it.
   		 				if (iTunes11 && (up_next_add_state || global_variables.get_up_next_active_status()))
   						{
   		 					row.findViewById(R.id.element_albumwahl_compilation).setBackgroundResource(R.drawable.holo_background_bright_button);
     		   			
   		 					final List<Long> list = global_variables.get_up_next_tracks_id_list();
   		 					for (int i=0; i < list.size();i++)
   		 					{
   		 						if (id == list.get(i))
   		 						{
   		 							row.findViewById(R.id.element_albumwahl_compilation).setBackgroundResource(R.drawable.holo_background_light_grey_button);
     		   						break;
   		 						}
   		 					}
   		 				}
   		 				
   		 				((TextView) row.findViewById(R.id.titlenumber)).setText(track_number);
   		 			}
   		 			else
   		 			{
   		 				if (convertView == null)
   		 				{
   		 					row = inflater.inflate(R.layout.element_albumwahl_compilation_voted, parent, false);
   		 				}
   		 				else if (convertView.getId() != R.id.element_albumwahl_compilation_voted)
   		 				{
   		 					row = inflater.inflate(R.layout.element_albumwahl_compilation_voted, parent, false);
   		 				}
   		 			}
   		   			
   		 			// These views exist in all three compilation layouts, so they are filled after
   		 			// the layout choice.
   		 			final TextView compilationTitle = (TextView) row.findViewById(R.id.compilation_title);
   		 			compilationTitle.setText(title);
   		 			final TextView compilationArtist = (TextView) row.findViewById(R.id.compilation_artist);
   		 			compilationArtist.setText(artist);
   		 			compilationTitle.setSelected(true);
   		 			compilationArtist.setSelected(true);
   		   			
   		 			((TextView) row.findViewById(R.id.length)).setText(length);
   		 																		
   		 			RatingBar ratingView = (RatingBar) row.findViewById(R.id.ratingBar);    		   	    	
   		 			ratingView.setRating(rating);
   		   		
   		 			// In guest mode the row bar gets no listener, so guests cannot open the rating
   		 			// popup.
   		 			if (!dj_guest_mode)
   		 				ratingView.setOnTouchListener(new ratingViewTouchListener(rating,id,position-rate_posdec));
   		   		}
   		   		else
   		   		{
   		   			// Normal album: the same header, action rows and layouts as compilations, but
   		   			// without a per-track artist.
   		   			if (position==0)
   		   			{
   		   				row = inflater.inflate(R.layout.element_album_information, parent, false);
   		   				if (!leaving_activty.get())
   		   				{
	   		   				TextView albumTitle = (TextView) row.findViewById(R.id.title);
	   		   				Response response;
	   		   				if (!randomplay_possible && !add_to_upnext_possible)
	   		   					response=(Response) getItem(position+1);
	   		   				else
	   		   					response=(Response) getItem(position+2);
	
	   		   				String album   = response.getString("asal");
	   		   				String artist  = response.getString("asar");
	   		   				String genre   = response.getString("asgn");
	   		   				Long   year    = response.getNumberLong("asyr");
	   		   				
	   		   				albumTitle.setText(album);
	
	   		   				final TextView albumArtist = (TextView) row.findViewById(R.id.artist);
	
	   		   				if (album_is_a_compilation)
	   		   				{
	   		   					albumArtist.setText(R.string.various);
	   		   				}
	   		   				else
	   		   				{
	   		   					albumArtist.setText(artist);
	   		   				}				
	       			
	   		   				albumTitle.setSelected(true);
	   		   				albumArtist.setSelected(true);
	
	   		   				((TextView) row.findViewById(R.id.genre)).setText(genre);
	   		   				((TextView) row.findViewById(R.id.year)).setText(year.toString());
	   		   										
	   		   				// The header cover uses the first track's id, so the album cover is
	   		   				// cached under that track id.
	   		   				final int id = (int) response.getNumberLong("miid");
	   		   			
	   		   				if (memcache.containsKey(id)) 
	   		   				{
	   		   					Bitmap bitmap = memcache.get(id).get();
	   		   					if (bitmap != null) 
	   		   					{
	   		   						((ImageView) row.findViewById(R.id.album_cover)).setImageBitmap(bitmap);
	   		   					}
	   		   					else
	   		   					{
	   		   						new LoadPhotoTask().execute(position, id);
	   		   					}
	   		   				}
	   		   				else
	   		   				{
	   		   					new LoadPhotoTask().execute(position, id);
	   		   				}
   		   				}
      		 		
   		   				return row;
   		   			}
   		   			if (randomplay_possible && position==1)
   		   			{
   		   				row = inflater.inflate(R.layout.element_play_randomly, parent, false);	
   		   				return row;
   		   			}
   		   			if (add_to_upnext_possible && position == 1)
   		 			{
   		 				row = inflater.inflate(R.layout.element_add_to_upnext, parent, false);	
   		 				return row;
   		 			}
   		   			if (leaving_activty.get())
   		   			{
   		   			   	row = inflater.inflate(R.layout.element_albumwahl, parent, false);
   		   				return row;
   		   			}
   		   			
   		   			final Response response=(Response) getItem(position);
        	   	    	final String 	title  = response.getString("minm");
        	   	    	final String 	length = Response.convertTime(response.getNumberLong("astm"));
            	   	    
        	   	    	final Long 		rating = rating_list.get(position-rate_posdec);
        	   	    	final long 		id     = response.getNumberLong("miid");
          	   	    	final String    track_number = response.getNumberString("astn"); 
                   
            	   	    int res = 0;
            	   	    list.setFastScrollEnabled(true);
            	   	    if (dj_activ)
            	   	    {	   	    	
    	       	   	    	for (int i=0; i < Global_Voting_List.size(); i++) 
    	       	   	    	{
    		  	    	    	if (Global_Voting_List.get(i) == id) 
    		  	    	    	{
    		  	    	    		res = 1;
    		  	    	    		break;
    		  	    	    	}
    		  	    	    }
    				    }
                   
    	    	    	// Order of checks: current song first, then voted, then the normal layout
    	    	    	// with its Up Next marking.
    	    	    	if (CurrentPlaySongID == id)
   	       	   	    	{	
        	    	    	if (convertView == null)
        	    	    	{
        	    	    		row = inflater.inflate(R.layout.element_albumwahl_currentplay, parent, false);
        	    	    	}
        	    	    	else if (convertView.getId() != R.id.element_albumwahl_currentplay)
        	    	    	{
       	    	    			row = inflater.inflate(R.layout.element_albumwahl_currentplay, parent, false);
        	    	    	}
        	    	    	
    	    	    		if (CurrentPlayStatus == Constants.STATE_PLAYING)
    	    	    			((ImageView) row.findViewById(R.id.playStatusImage)).setImageResource(R.drawable.track_is_playing); 	
    	    	    		else
    	    	    			((ImageView) row.findViewById(R.id.playStatusImage)).setImageResource(R.drawable.track_is_not_playing);
       	    	    	}
    	    	 		else if (res != 0)
    	    	 		{
    	    	 			//voted
    	    	 			if (convertView == null)
    	    	    		{
    	    	    			// Voted rows use their own layout and show no track number.
    	    	    			row = inflater.inflate(R.layout.element_albumwahl_voted, parent, false);
       	    	    	    }
       	    	    	   	else if (convertView.getId() != R.id.element_albumwahl_voted)
       	    	    	   	{
       	    	    	    	row = inflater.inflate(R.layout.element_albumwahl_voted, parent, false);
       	    	    	   	}
    	    	    	}
    	     	   		else
      	    	   		{
        	    	    	if (convertView == null)
        	    	    	{
        	    	    		row = inflater.inflate(R.layout.element_albumwahl, parent, false);
        	    	    	}
        	    	    	else if (convertView.getId() != R.id.element_albumwahl)
        	    	    	{
       	    	    			row = inflater.inflate(R.layout.element_albumwahl, parent, false);
        	    	    	}
        	    	    	
        	    	    	// Up Next marking for album rows, as in the other two views.
        	    	    	if (iTunes11 && (up_next_add_state || global_variables.get_up_next_active_status()))
    						{
    	    	    			row.findViewById(R.id.element_albumwahl).setBackgroundResource(R.drawable.holo_background_bright_button);
      		   			
    	     		   			final List<Long> list = global_variables.get_up_next_tracks_id_list();
    	     		   			for (int i=0; i < list.size();i++)
    	     		   			{
    	     		   				if (id == list.get(i))
    	     		   				{
    	     		   					row.findViewById(R.id.element_albumwahl).setBackgroundResource(R.drawable.holo_background_light_grey_button);
      		   		   					break;
    	     		   				}
    	     		   			}
    	     		   		}
        	    	    	
        	    	    	((TextView) row.findViewById(R.id.titlenumber)).setText(track_number);
    	    	    	}
            	    	
    	    	    	// The title goes into album_title here, not title as in the flat list.
    	    	    	final TextView albumTitle = (TextView) row.findViewById(R.id.album_title);
    	    	    	albumTitle.setText(title);
    	    	    	albumTitle.setSelected(true);
            	    	
        	    	   	((TextView) row.findViewById(R.id.length)).setText(length);

        	    		RatingBar ratingView = (RatingBar)    row.findViewById(R.id.ratingBar);    		   	    	
        	    		ratingView.setRating(rating);
           	  
        	    		if (!dj_guest_mode)
        	    			ratingView.setOnTouchListener(new ratingViewTouchListener(rating,id,position-rate_posdec));
   		   		}
   		 	}
   		 	catch (Exception e)
   		 	{
   		 		// Failures, such as a missing key or a view missing from a recycled row, are
   		 		// logged, and the row is returned as far as it was built.
   		 		Log.d(TAG, String.format(Locale.US, "onCreate Error: %s", e.getMessage()));
   		 	}
   		 
   		 	// May be the unchanged convertView or null when the try block failed before setting
   		 	// row.
   		 	return row;
       }	
    }
        
   /**
    * Opens the shared rating bar for one row; it keeps the row's stars, track id and rating_list
    * index from the time the row was drawn.
    */
   class ratingViewTouchListener implements OnTouchListener
   {
	   Long 			rating;
	   long 			trackID;
	   int  			position;
    
	   public ratingViewTouchListener(final Long r, final long id, final int p)
	   { 
		   rating = r;
		   trackID= id;
		   position = p; 
	   }
    
	   @Override
	   public boolean onTouch(View v, MotionEvent event) 
	   {
		    // Acts only on the finger-up event, so a single tap opens the popup once.
		    if (event.getAction() == MotionEvent.ACTION_UP )
		    {
		       if (session == null)
	        		return true;

		       // Tells the popup listener which rating_list entry and track to update.
		       rating_position = position;
		       ratingChangeSongID = trackID;
	           ratingBarSetting.setRating(rating.floatValue());
	           ratingBarSetting.setVisibility(View.VISIBLE);
		    }
		   // Consumes every touch, so the small row bar never changes its own value.
		   return true;
	   }
    }
   
   /**
    * Fetches one cover on a worker thread, caches it and puts it into the row if that row is still
    * on screen.
    */
   private class LoadPhotoTask extends AsyncTask<Object, Void, Object[]> 
   {
	   @Override
	   public Object[] doInBackground(Object... params) 
	   {
		   // Parameters are the list row and the track id, as given by getView.
		   final Integer position  = (Integer) params[0];
		   final Integer id = (Integer) params[1];
		   Bitmap bitmap = null;
           try 
           {
               // The cache is checked again, because another task may have loaded the same id
               // meanwhile.
               if (memcache.containsKey(id))
           	   {
            	   bitmap = memcache.get(id).get();
               }
               
               if (bitmap != null) 
               {
                   // Bitmap found in memory cache
                   Log.d(TAG, String.format(Locale.US, "MEMORY cache hit for %s", id.toString()));
               }
               else 
               {
            	    // No network request while leaving, so the placeholder below is cached
            	    // instead.
            	    if (!leaving_activty.get())
            	    {
                	   if (intend_all_title == null)
                   	        intend_all_title = "NO";
                   		            	
                   	   if (intend_all_title.contentEquals("YES"))
                   	   {
                   		    // The flat title list asks the server for an 83 by 83 thumbnail of the
                   		    // track's artwork in this session; 10000 is the timeout given to
                   		    // RequestHelper.
                   		    final byte[] b = RequestHelper.request(String
                               .format(Locale.US,
                                   "%s/databases/%d/items/%d/extra_data/artwork?session-id=%s&mw=83&mh=83",
                                   session.getRequestBase(), session.databaseId, id,
                                   session.sessionId), false, 10000);

                   		   // decodeByteArray returns null for data it cannot decode, which leads
                   		   // to the placeholder below.
                   		   bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);	
                   	   }
                   	   else
                   	   {
                   		    // The album header asks for a larger 134 by 134 cover.
                   		    final byte[] b = RequestHelper.request(String
                               .format(Locale.US,
                                   "%s/databases/%d/items/%d/extra_data/artwork?session-id=%s&mw=134&mh=134",
                                   session.getRequestBase(), session.databaseId, id,
                                   session.sessionId), false, 10000);

                   		   bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);	
                   	   }
            	    }
               		
                   // No Bitmap found
                   if (bitmap == null)
                   {
                	   // The placeholder size matches the requested cover, so missing artwork is
                	   // not fetched again.
                	   if (intend_all_title.contentEquals("YES"))
                	   {
                		   	bitmap = BitmapFactory.decodeResource(getResources(),
            					R.drawable.empty_cover_83x83);
                	   }
                	   else
                	   {
                		    bitmap = BitmapFactory.decodeResource(getResources(),
                				R.drawable.empty_cover_134x134);
                	   }
                   }
                   // Replaces any cleared entry with the new bitmap.
                   memcache.remove(id);
                   
                   memcache.put(id, new SoftReference<Bitmap>(bitmap));
               }
           }
           catch (Exception e) 
           {
        	   Log.w(TAG,"LoadPhotoTask:"+e.getMessage());
           }

           // The row position goes with the bitmap, so onPostExecute can find the view.
           return new Object[] { position, bitmap };
       }

	   @Override
       protected void onPostExecute(Object[] result) 
	   {
           // Runs on the UI thread, so the ImageView can be changed here.
           final int position = (Integer) result[0];
           final Bitmap bitmap = (Bitmap) result[1];
           
           // Nothing is shown when the task failed before a bitmap was set.
           if (bitmap == null) 
           {
        	   return;
           }
           
    	   try 
    	   {
    		   // If the row scrolled out of view, its view now belongs to another row; the bitmap
    		   // stays in the cache for the next draw.
    		   if ((position< list.getFirstVisiblePosition()) || (position> list.getLastVisiblePosition()))
        	   {
        		 return;
        	   }
    		   
    		   // Child views are counted from the first visible row: row 12 with row 10 first
    		   // visible is child 2.
    		   final int correctPosition = position - list.getFirstVisiblePosition();
    		   
               final View child = list.getChildAt(correctPosition);
               // While leaving, the view is not changed.
               if (!leaving_activty.get())
               {
    	           if (intend_all_title == null)
               	        intend_all_title = "NO";
               		            	
               	   // Title-list rows hold track_cover and the album header holds album_cover.
               	   if (intend_all_title.contentEquals("YES"))
               	   {
               		   ((ImageView) child.findViewById(R.id.track_cover)).setImageBitmap(bitmap);
               	   }
               	   else
               	   {
	               	   ((ImageView) child.findViewById(R.id.album_cover)).setImageBitmap(bitmap);
             	   }
               }
           } 
           catch (Exception e) 
           {
        	   // For example, a child without the expected ImageView; the failure is only logged.
        	   Log.d(TAG, "end:" + e.getMessage());
           }
       }
   }
   
	/**
	 * Takes the clicked View, like a layout onClick handler. Ends DJ request mode for all screens
	 * and reports it to the caller through the result code.
	 */
	public void cancel_DJRequestMode(View v)
	{
		leaving_activty.set(true);
		destroyThread.set(true);

		global_variables.set_dj_request_state(false);
		
		setResult(Constants.CANCEL_REQUEST_MODE);
		finish();			
	}
	
	/**
	 * Takes the clicked View. Ends Up Next add mode for all screens and reports it through the
	 * result code.
	 */
	public void done_UpNextAddMode(View v)
	{
		leaving_activty.set(true);
		destroyThread.set(true);

		global_variables.set_up_next_add_state(false);
		
		setResult(Constants.DONE_ADD_MODE);
		finish();	
	}
	
	/**
	 * Takes the clicked View and closes the screen without a result.
	 */
	public void ReturnFromAlbum(View v)
	{
		leaving_activty.set(true);
		destroyThread.set(true);

		finish();	
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) 
	{
		// When the list stops, a redraw through searchDone lets getView start the cover downloads
		// it skipped while scrolling.
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) 
		{
			onScrolling = false;		
			adapter.searchDone();
		} 
		else 
		{
			onScrolling = true;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
		int visibleItemCount, int totalItemCount) 
	{
		
	}

	/**
	 * Static so searchDone can request a redraw from any thread; the data change is announced from
	 * this Handler's thread.
	 */
	public static Handler resultsUpdated=new Handler() 
   {
	   public void handleMessage(Message msg) 
	   {
		adapter.notifyDataSetChanged();
	   }
   };
   
   /**
    * Shows the Genius error from the worker threads of the Genius menu items, using the newest
    * activity as Context.
    */
   public static Handler showGeniusNegativeAnswer=new Handler() 
   {
	   public void handleMessage(Message msg) 
	   {
   	    	Toast toast = Toast.makeText(thisActivity, thisActivity.getString(R.string.error_genius), Toast.LENGTH_LONG); 
   	    	toast.setGravity(Gravity.CENTER, 0, 0);
   	    	toast.show();
	   }
   };
   
   /**
    * Reads play status and song id from ErnisRemoteActivity after a 20 ms pause, then updates the
    * play/pause image on the UI thread.
    */
   private class PlayStatusAsyncTask extends AsyncTask<Void, Integer, Void>
   {
	   @Override
	   protected Void doInBackground(Void... params)
	   {
			  Log.w(TAG, "PlayStatusAsyncTask: doInBackground");
	   		try {
				// The short pause gives a just-sent command time to be reflected before the status
				// is read.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
	   		
	   		CurrentPlayStatus	= ErnisRemoteActivity.get_PlayStatus();
		    CurrentPlaySongID 	= ErnisRemoteActivity.get_CurrentPlaySongID();
		    
		    return null;
	   }

       @Override
       protected void onPostExecute(Void result) 
       {
		   Log.w(TAG, "PlayStatusAsyncTask: onPostExecute");
		   // Skipped while leaving and in modes without the control bar, where controlPause is
		   // null.
		   if (leaving_activty.get()) return;
		   if (dj_request_modus || dj_guest_mode|| up_next_add_state) return;
		   
	   	   // Playing shows the pause image and any other status shows play. This matches the
	   	   // button handler, where playing sends pause.
	   	   if (CurrentPlayStatus == Constants.STATE_PLAYING) 
	   	   {
	   	   	   	// The pause image matches the button size chosen from the preference in onCreate.
	   	   	   	if (control_button_size == Constants.MEDIUM)
	 				controlPause.setImageResource(R.drawable.audio_m_pause_btn);
	 			else	if (control_button_size == Constants.LARGE)
	 				controlPause.setImageResource(R.drawable.audio_l_pause_btn);
	 			else
	 				controlPause.setImageResource(R.drawable.audio_s_pause_btn);
	   	   	}
	        else 
	        {
	        	if (control_button_size == Constants.MEDIUM)
	 				controlPause.setImageResource(R.drawable.audio_m_play_btn);
	 			else	if (control_button_size == Constants.LARGE)
	 				controlPause.setImageResource(R.drawable.audio_l_play_btn);
	 			else
	 				controlPause.setImageResource(R.drawable.audio_s_play_btn);	        	
	        }
       }
   }
  
   /**
    * Service binding callbacks; they set backend and session and start the first read.
    */
   public ServiceConnection connection = new ServiceConnection() 
   {
       public void onServiceConnected(ComponentName className, IBinder service) 
       {
           // Called when the connection with the service has been established.
    	   try
    	   {
    	       // The binder comes from Background_Service, whose getService gives the running
    	       // service.
    	       backend = ((Background_Service.BackendBinder) service).getService();
              
    	       // With false passed, the session may be null, for example when no server is
    	       // connected.
    	       session = backend.getSession(false);
	            
	            // Without a session, searchDone still runs, so the progress dialog closes on an
	            // empty list.
	            if (session == null) 
	            {
	            	adapter.searchDone();  	        	  
	                return;
            	}

	            // The library is read only on the first connection (library is set when the read
	            // starts). After a stop and restart the rows are kept and, once read, only redrawn.
	            if (library == null)
		        {
	                // The Library is set before the thread starts, so a reconnection while the
	                // read is running does not start a second read.
	                library=new Library(session);
	            
		            // The read runs off the UI thread; the adapter collects the results through
		            // its TagListener methods.
		            new Thread() {
		     	        public void run() 
		     	        {	        		     	        	
		     	        	if (library != null)
		     	        	{	
		     	        		// Reads the play state first, so the first rows drawn already mark
		     	        		// the current song.
		     	        		CurrentPlayStatus	= ErnisRemoteActivity.get_PlayStatus();
		     	        		CurrentPlaySongID 	= ErnisRemoteActivity.get_CurrentPlaySongID();
		     	        		
		     	        		 // All titles with all artists uses the iTunes11 read on iTunes11
		     	        		 // servers. All titles of one artist and the album view have one
		     	        		 // read each.
		     	        		 if ((intend_all_album != null) && (intend_all_title != null)) 	                    
		     	                {
		     	        			 if (intend_all_title.contentEquals("YES"))
		     	        			 {
		     	        				 if (intend_all_album.contentEquals("YES"))
		     	        			     {
		     	        					if (iTunes11)
			     		        			  library.readSelectedGenreAllAlbumiTunes11(adapter, intend_genre_unicode);    
		     			        		    else
		     			        		      library.readSelectedGenreAllAlbum(adapter, intend_genre_unicode);    
		     	        			     }
		     	        				 else
		     	        				  library.readSelectedGenreArtistAllAlbum(adapter, intend_artist_unicode, intend_genre_unicode);    
		     	        			 }
		     	        			 else
		     	        			 {
		     	        				 library.readSelectedGenreAlbum(adapter, intend_artist_unicode,intend_albumid,  intend_genre_unicode);
		     	        			 }
		     	        		 }
		     	        		 else
		     	        		 {
		     	        			 // Missing extras fall back to the album read.
		     	        			 library.readSelectedGenreAlbum(adapter, intend_artist_unicode,intend_albumid,  intend_genre_unicode);
		     	        		 }
		     	        		 
		     	        		// Get Up Next song IDs
		     	        		if (iTunes11)
		     	        			library.readUpNextSongIDsList();
		     	        		//Start PlayStatus Thread
		     	        		if (Playstaus_Thread.getState()==Thread.State.NEW)
		     	          		{
		     	        			// A Thread can be started only once, so the state is checked
		     	        			// before starting it.
		     	        			Playstaus_Thread.start();
		     	          		}
		     	          		else
		     	          		{
		     	          			Playstaus_Thread = new Thread();
		     	          			Playstaus_Thread.start();
		     	          		}
		     	        	}
		            }   
		     	   }.start();
		        }
		        else if (search_is_done)
		        {
		        	// On a reconnection with the rows already read, they are only redrawn.
		        	adapter.searchDone();
		        }
    	   }
    	   catch(Exception e)
    	   {
      		   Log.e(TAG,"onServiceConnected:"+e.getMessage());
      	   }
	   }
	   
       public void onServiceDisconnected(ComponentName className) 
       {
           // Cleared so the handlers, which all check session for null, stop sending commands
           // until the next connection.
           backend = null;
           session = null;
       }
   };
   
   /**
    * Polls ErnisRemoteActivity every 200 ms and redraws the list and the play/pause image when the
    * play status or the current song changes.
    */
   protected Thread Playstaus_Thread = new Thread(){
   	public void run() {
   		
   		// The values at start serve as the baseline, so the first change after start is detected.
   		int lastPlayStatus = CurrentPlayStatus;
   		int lastPlaySongID = CurrentPlaySongID;
   		   		
   		// Sets the play/pause image once at start, before any change is seen.
   		new PlayStatusAsyncTask().execute();	
   		
   		// destroyThread is checked both here and after the sleep, so the loop ends within one 200
   		// ms interval once it is set.
   		while (!destroyThread.get())
   		{
   			Log.w(TAG, "ArtistWahlAlbumActivity: Playstaus_Thread");
   			try {
   				Thread.sleep(200);
   			} catch (InterruptedException e) {
   				e.printStackTrace();
   			}
   			if (destroyThread.get())
   				 break;
   			// Reads the status only while a Library exists, that is, after the service connected.
   			if (library != null)
     	        {	
    	        		CurrentPlayStatus	= ErnisRemoteActivity.get_PlayStatus();
    	        		CurrentPlaySongID 	= ErnisRemoteActivity.get_CurrentPlaySongID();

   	        		// A changed status or song redraws the rows, so the current-play layout moves,
   	        		// and updates the button image.
   	        		if ((lastPlayStatus != CurrentPlayStatus) || (lastPlaySongID != CurrentPlaySongID))
    	        		{
   	        			adapter.searchDone();
    	        			new PlayStatusAsyncTask().execute();	
    	        		}
    	        		// The baseline is updated every time, so each change is handled once.
    	        		lastPlayStatus = CurrentPlayStatus;
    	        		lastPlaySongID = CurrentPlaySongID;
   	        	}
   		}
        // Logged once the loop has ended after destroyThread was set.
        Log.w(TAG, "ArtistWahlAlbumActivity: Playstaus_Thread: Destroyed!");
   	}
   };
}
