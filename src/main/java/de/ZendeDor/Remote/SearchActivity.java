/*
 * Runs a three-part library search (artists, albums, songs) as the user types and shows the
 * results in one sectioned list, each non-empty section led by a header row with its count.
 * onStart binds Background_Service, and onServiceConnected supplies the session and library, which
 * every search and control call needs; it may also rerun the saved last search. Mode flags copied
 * from Global_Variables in onCreate decide the layout and what a row tap or a long-press menu
 * does: play, queue, vote or rate. Worker threads fill the raw response lists, and fillSearchList
 * copies them into the parallel lists that SearchAdapter reads, on the UI thread. A polling thread
 * redraws rows when the play state changes, and LoadPhotoTask fetches covers into a soft-reference
 * cache. The atomic flags destroyThread and leaving_activty stop that background work once the
 * screen is left.
 */
package de.ZendeDor.Remote;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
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
import android.text.Editable;
import android.text.TextWatcher;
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
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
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

import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class SearchActivity extends BaseBrowseActivity implements AbsListView.OnScrollListener {
	
	/**
	 * Static so that the static resultsUpdated handler can reach it; each onCreate replaces it
	 * with a new adapter for the newest instance.
	 */
	protected static SearchAdapter adapter;
	/**
	 * Copied from global_variables in onCreate. When true, the request layout is used and a song
	 * tap toggles a vote instead of playing.
	 */
	protected boolean dj_request_modus=false;
	protected boolean dj_activ=false;
	/**
	 * Values for UINumber; mUpdateResults reads UINumber when it runs to decide which UI action to
	 * take.
	 */
	public static final int NO_ITEMS_FOUND = 0;
	public static final int PARTY_TIME = 1;
	public static final int INSERT_LAST_TEXT = 2;
	
    /**
     * Raw search responses. The worker threads replace these lists whole, and getView never reads
     * them directly; fillSearchList derives the lists below from them.
     */
    protected List<Response> resp_Artist = new LinkedList<Response>();
    protected List<Response> resp_Album= new LinkedList<Response>();
    protected List<Response> resp_Song= new LinkedList<Response>();
   
    /**
     * Parallel lists: entry i of each Song_* list describes the same song, and the same holds for
     * the Album_* lists.
     */
    protected List<String> Artist_Titles=new ArrayList<String>();
	protected List<String> Album_Titles=new ArrayList<String>();
	protected List<String> Album_Artist=new ArrayList<String>();
	protected List<Long> Album_IDs=new ArrayList<Long>();
	protected List<String> Song_Titles=new ArrayList<String>();
	protected List<String> Song_Artist=new ArrayList<String>();
	protected List<String> Song_Album=new ArrayList<String>();
	protected List<String> Song_Time=new ArrayList<String>();
	/**
	 * Ratings in stars from 0 to 5, the server value divided by 20, so 80 becomes 4.
	 */
	protected List<Long> Song_Rating=new ArrayList<Long>();
	protected List<Long> Song_IDs=new ArrayList<Long>();
 	protected Bitmap blank;
	/**
	 * Covers keyed by an album id or a song id cast to int, so both kinds of id share one key
	 * space. Soft references let the runtime drop bitmaps under memory pressure.
	 */
	protected Map<Integer, SoftReference<Bitmap>> memcache = Collections.synchronizedMap(new HashMap<Integer, SoftReference<Bitmap>>());
	/**
	 * Context for the static showGeniusNegativeAnswer handler, which has no activity of its own.
	 */
	protected static SearchActivity thisActivity;
	protected ListView list;
	/**
	 * Replaced in onCreate from the "searchmax" preference minus one, and passed with 0 to each
	 * readSearch call.
	 */
	protected int max_search=10;
    /**
     * Ids of songs the user has voted for. A match marks a row as voted and makes the DJ menu
     * offer unvote instead of vote.
     */
    protected List<Long> Global_Voting_List= new ArrayList<Long>();
    /**
     * From the "show_last_search" preference; decides whether onServiceConnected reruns the saved
     * search.
     */
    private boolean last_search=true;
    /**
     * The last query that was run, never null after onCreate. A debounced edit whose text equals
     * it is not searched again.
     */
    private String Last_Search_String="";
    private EditText edittext;
    /**
     * Written by the polling thread and by the reconnect search, and read by getView and the DJ
     * menu to find the row of the playing song.
     */
    private int CurrentPlayStatus=0;
    private int CurrentPlaySongID=0;
    protected Background_Service backend;
    protected Session session;
    protected Library library;
    protected SharedPreferences prefs;
    public static final String TAG=SearchActivity.class.toString();
	/**
	 * destroyThread ends the polling loop; leaving_activty stops list refreshes, cover downloads
	 * and result delivery. onStart sets both back to false.
	 */
	protected final AtomicBoolean destroyThread= new AtomicBoolean(false);
	protected final AtomicBoolean leaving_activty= new AtomicBoolean(false);
	private boolean dj_guest_mode=false;
	/**
	 * A single field, so of two posts made close together, both runs see the value set last.
	 */
	private int UINumber=0;
	protected RatingBar ratingBarSetting;
	Global_Variables global_variables;
	/**
	 * Index into Song_Rating of the song being rated; it is always set together with
	 * ratingChangeSongID before the rating bar is shown.
	 */
	protected int rating_position=0;
	/**
	 * getCount reports 0 rows until updateListView first sets this.
	 */
	protected boolean search_is_done=false;
	protected boolean up_next_add_state=false;
	protected long lastSystemTime;
	
	/**
	 * The list height from the first layout, or 0 before it; disappearKeyboard measures shrinkage
	 * against it.
	 */
	protected int listHeight=0;
	/**
	 * Chooses which response tag supplies an album's artist, both on album tap and in
	 * fillSearchList.
	 */
	private boolean iTunes12=false;
	/**
	 * Lets any thread ask for a redraw of the current adapter. updateListView removes pending
	 * messages before sending, so a burst of requests becomes one refresh.
	 */
	public static Handler resultsUpdated = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        		adapter.notifyDataSetChanged();
        }
	};
	/**
	 * Worker threads post here so the error toast is shown from a Handler rather than made on the
	 * worker thread.
	 */
	public static Handler showGeniusNegativeAnswer = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        		Toast toast = Toast.makeText(thisActivity, thisActivity.getString(R.string.error_genius), Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show(); 
        }
	};
	
    /**
     * A child screen that returns CANCEL_REQUEST_MODE or ALBUM_RANDOMPLAY closes this screen too:
     * the same code is handed to ErnisRemoteActivity and the polling thread is told to stop.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent intent){
        super.onActivityResult(requestCode, resultCode, intent);
        Log.w(TAG, "SearchActivity: onActivityResult");
        if (resultCode == Constants.CANCEL_REQUEST_MODE){
        		ErnisRemoteActivity.set_customResultCode(Constants.CANCEL_REQUEST_MODE);
           	destroyThread.set(true);
        		finish();	
        }else if (resultCode == Constants.ALBUM_RANDOMPLAY){
        		ErnisRemoteActivity.set_customResultCode(Constants.ALBUM_RANDOMPLAY);
           	destroyThread.set(true);
        		finish();	
        }
    }
    
    /**
     * Binding on every start, paired with unbinding in onStop, gives a fresh onServiceConnected
     * after each return to this screen. The flags are reset first so that work started by the
     * connection is not dropped at once.
     */
    @Override
	public void onStart(){
		super.onStart();
		Log.w(TAG, "SearchActivity: onStart");
		leaving_activty.set(false);
		destroyThread.set(false);
		this.getApplicationContext().bindService(new Intent(this, Background_Service.class), connection, Context.BIND_AUTO_CREATE);
	}
    
    /**
     * Runs on every resume so that a changed fullscreen setting applies on return. Each branch
     * adds one flag and clears the other, because the two flags exclude each other.
     */
    @Override
	protected void onResume(){
		if (prefs.getBoolean("fullscreen", false)==true){
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		}else{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		super.onResume();
	}
	
	public void onPause() {
		super.onPause();
		disappearKeyboard();	
	}
	
	/**
	 * Setting leaving_activty before unbinding stops downloads and refreshes that the unbound
	 * session could no longer serve.
	 */
	@Override
	public void onStop() {
		super.onStop();
		Log.w(TAG, "SearchActivity: onStop");
		leaving_activty.set(true);
		this.getApplicationContext().unbindService(connection);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.w(TAG, "SearchActivity: onDestroy");
		destroyThread.set(true);
	}
	/**
	 * A visible rating bar takes the first back press only. Otherwise the DJ request and up-next
	 * add modes are cleared globally before finishing, so the next screen does not open in them.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (ratingBarSetting.getVisibility()==View.VISIBLE){
				ratingBarSetting.setVisibility(View.INVISIBLE);
			return true;		
			}
			if (global_variables.get_dj_request_state()){
				global_variables.set_dj_request_state(false);
			}
			if (global_variables.get_up_next_add_state()){
				global_variables.set_up_next_add_state(false);
			}
			leaving_activty.set(true);
			destroyThread.set(true);
			finish();		
		}
		// Volume keys change the remote volume in steps of 5 while ErnisRemoteActivity is alive.
		// Without a session, false is returned and the system handles the key.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP){
			if (session==null){
				return false;
			}
			if ((global_variables.get_ernisremoteactivity_isdestroyed()==false)){
				ErnisRemoteActivity.incrementVolume(5L);
			}
			return true;
			
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN){
			if (session==null){
				return false;
			}
			if ((global_variables.get_ernisremoteactivity_isdestroyed()==false)){
				ErnisRemoteActivity.incrementVolume(-5L);
				
			}
			return true;
			
		}
		return false;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        thisActivity=this;
        ErnisRemoteActivity.set_customResultCode(0);
        Log.w(TAG, "SearchActivity: onCreate");
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The preference is stored as a string. "15" gives max_search 14, and an empty string also
        // gives 14. A non-numeric value makes Integer.parseInt throw.
        String search_res=prefs.getString("searchmax", "15");
        if (search_res!=null){
        		if (search_res.length()!=0){
            max_search=Integer.parseInt(search_res)-1;
        		}else{
        			max_search=14;
        		}
        }else{
        		max_search=14;
        }
        last_search=prefs.getBoolean("show_last_search", true);
		  global_variables=Global_Variables.getInstance();
		  iTunes12=global_variables.get_iTunes12();
		  dj_request_modus=global_variables.get_dj_request_state();
		  up_next_add_state=global_variables.get_up_next_add_state();
		  dj_activ=global_variables.get_dj_function_active_state();
		  dj_guest_mode=global_variables.get_dj_guest_mode();
		  
		  // Layout priority: DJ request mode first, then up-next add mode, then the standard list.
		  if (dj_request_modus==true){
			  setContentView(R.layout.background_standard_list_search_dj_request);
		  }else if (up_next_add_state==true){
			  setContentView(R.layout.background_standard_list_search_upnext_add_songs);
		  }else{
		  
        setContentView(R.layout.background_standard_list_search);
		  }
		  
		  Global_Voting_List=global_variables.get_my_voting_count_list();
        
        Last_Search_String=global_variables.get_last_search();
        if (Last_Search_String==null){
        		Last_Search_String="";
        }
        adapter = new SearchAdapter(this);
        setListAdapter(adapter);    
        list = getListView();
        
        list.setOnScrollListener(this);
        // The listener removes itself, so listHeight is recorded once, from the first completed
        // layout.
        list.getViewTreeObserver().addOnGlobalLayoutListener(
                new  ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        list.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        listHeight = list.getHeight();
                    }
                 });
       
        
        ratingBarSetting=(RatingBar) findViewById(R.id.rating_bar_set);
       
        // Only changes made by the user are sent. Stars become a percentage: 3.5 stars send
        // (3.5/5)*100 = 70, while the local list keeps the truncated value 3.
        ratingBarSetting.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {               
            public void onRatingChanged(RatingBar ratingBar, float rating_new, boolean fromUser) {
                if(fromUser){
                	if (rating_new<=5){
                	if (session==null){
                		return;
                	}
                	session.controlRating((long) ((rating_new/5)*100), ratingChangeSongID);
                	ratingBarSetting.setVisibility(View.INVISIBLE);
                	Song_Rating.set(rating_position,(long)rating_new);
                	adapter.updateListView();
                	}
                }
            }
        });
        
        
       
        
        edittext = (EditText) findViewById(R.id.editTextSearch);
        // Debounce: every edit cancels the pending timer and schedules a new one 700 ms out, so
        // only the last edit of a burst searches. A new Timer is needed each time because a
        // cancelled Timer accepts no more tasks.
        edittext.addTextChangedListener(new TextWatcher() {

            private Timer timer=new Timer();
            private final long DELAY = 700; //Millisekunden
            @Override
            public void afterTextChanged(Editable s) {
            	 
                timer.cancel();
 
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                    	Log.w(TAG, "SearchActivity: find 'xxx' Start");
                    	 // Reads the text when the timer fires, not when it was scheduled, so the
                    	 // latest text is searched.
                    	 Editable s = edittext.getText();
                    	 if (s.length()>0){

                    		 if (library!=null){
                    			 String value=s.toString();
                    			 if (value==null){
                    				 value="";
                    			 }
                    			 // Skips text equal to the last query. This also stops the
                    			 // INSERT_LAST_TEXT append in mUpdateResults from running the
                    			 // restored search a second time.
                    			 if (s.length()>0 && value.contentEquals(Last_Search_String)==false){
	             		
                    				 // Saved globally so that a reopened search screen can restore
                    				 // it.
                    				 global_variables.set_last_search(value);
                    				 Last_Search_String=value;
                    				 if (Last_Search_String==null){
                    					 
	             				   Last_Search_String="";  
                    				 }else{
                    					 if (Last_Search_String.length()>0){
                    						 // This one fixed phrase is not searched. Instead it
                    						 // stores 24*60*60*1000 = 86,400,000 ms as
                    						 // "pref_trialtime", clears the saved search, posts
                    						 // PARTY_TIME to mUpdateResults and closes the screen.
                    						 if (Last_Search_String.contentEquals("viel spass auf unserer party 20102012")){
                    							 destroyThread.set(true);
                    							 Last_Search_String="";
                    							 global_variables.set_last_search(Last_Search_String);
                    							 //24h Testzeit verlängern
                    							 SharedPreferences.Editor editor = prefs.edit();
                    							 editor.putLong("pref_trialtime", (24*60*60*1000));
                    							 editor.commit(); 
                    							 UINumber=PARTY_TIME;
    	                					    mHandler.post(mUpdateResults);
    	                					    finish();
                    						 }else{
                    							 resp_Artist.clear();
                    							 resp_Album.clear();
                    							 resp_Song.clear();
                    							 // The three searches run one after another on the
                    							 // timer thread, and each replaces its list. The
                    							 // displayed rows change only once fillSearchList
                    							 // runs.
                    							 resp_Artist = library.readSearchArtist(Last_Search_String, 0, max_search); 
                    							 resp_Album= library.readSearchAlbum(Last_Search_String,0, max_search); 
                    							 resp_Song = library.readSearchSong(Last_Search_String,0, max_search);
                    						 
                    							 if (leaving_activty.get()==false){
                    							 // The lists that getView reads are refilled on the UI thread.
                    							 runOnUiThread(new Runnable() { public void run() { fillSearchList(); } });
                    							 // A polling thread that ended (after a back press or a
                    							 // child screen) is run again in a new thread.
                    							 if (Playstaus_Thread.getState()== Thread.State.NEW){
             	                					Playstaus_Thread.start();
             	                				}else if (!Playstaus_Thread.isAlive()){
             	                					Playstaus_Thread= new Thread(Playstaus_Body);
             	                					Playstaus_Thread.start();
             	                				}
                    							 }
                    						 }
							  
                    					 }
                    				 }
                    			 }
                    			 Log.w(TAG, "SearchActivity: find 'xxx' End!");
                    		 }
                    	 }else{
                    		 // Clearing the field forgets the saved query but leaves the current
                    		 // results on screen.
                    		 global_variables.set_last_search("");
                    		 Last_Search_String="";
                    	 }
                       
                    }
                }, DELAY);
            
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });    
        
       
        
        // Enter toggles the soft keyboard. Returning false still lets the EditText process the
        // key.
        edittext.setOnKeyListener(new View.OnKeyListener() {
        	  @Override
        	  public boolean onKey(View v, int keyCode, KeyEvent event) {
        	    if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
        	      switch (keyCode)
        	      {
        	      case KeyEvent.KEYCODE_ENTER:
        	        InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        	        mgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,0);
        	        
        	        return false;
        	      }
        	    }
        	    return false;
        	  }
        	});
        edittext.clearFocus();
        edittext.setSelected(false);
        
         
        
        registerForContextMenu(getListView());
        
       
        // Maps a position to a section using the start indexes that getCount last computed. Header
        // rows match no branch. Example: 2 artists, 3 albums and 4 songs give the artist header at
        // 0, artists at 1 to 2, the album header at 3, albums at 4 to 6, the song header at 7 and
        // songs at 8 to 11. Position 9 is then Song_IDs.get(9-7-1) = Song_IDs.get(1).
        getListView().setOnItemClickListener(new OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				if (session==null) {
					return;
				}
				if (ratingBarSetting.getVisibility()==View.VISIBLE){
					ratingBarSetting.setVisibility(View.INVISIBLE);
					return;
				}
				
				if ((position>adapter.index_pos_artist && position<adapter.index_pos_album && Artist_Titles.size()!=0)){
					// Position minus 1 is valid because getCount always starts the artist section
					// at 0 when it exists.
					String name_artist = Artist_Titles.get(position-1);
					
					try {
						Intent intent;
						if (global_variables.get_iTunes11()){
							intent = new Intent(SearchActivity.this,ArtistActivity.class);
							intent.putExtra("OpenIt", "YES");
						}else{
							intent = new Intent(SearchActivity.this,ArtistWahlActivity.class);
						}
						intent.putExtra("Artist_info",name_artist);
						global_variables.set_artist_info(name_artist);
						// Spaces become %20 instead of "+", and each encoded apostrophe gets an
						// encoded backslash before it: "It's Me" encodes to "It%27s+Me", which
						// ends as "It%5C's%20Me".
						String artist = URLEncoder.encode(name_artist, "UTF-8").replace("+", "%20").replace("%27", "%5C'");
						intent.putExtra("Artist",artist);
						global_variables.set_last_artist(artist);         
						startActivityForResult(intent,1);            		
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} 
				} else if (position > adapter.index_pos_album && position < adapter.index_pos_song && Album_Titles.size()!=0){
					int pos=position-adapter.index_pos_album-1;
					try {
						Response resp = resp_Album.get(pos);
						// Album data is read from the raw response at the same index, not from
						// Album_IDs.
						String album_id=resp.getNumberString("mper");
						String album_title=resp.getString("minm");
						String name_artist ="";
						if (iTunes12){
							name_artist=resp.getString("asar");
						}else{
							name_artist=resp.getString("asaa");
						}
						Intent intent = new Intent(SearchActivity.this,AlbumWahlActivity.class); 
						intent.putExtra(Intent.EXTRA_TITLE,album_id);
						intent.putExtra("Artist",name_artist);
						intent.putExtra("Album",album_title);
						startActivityForResult(intent,1);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if(position>adapter.index_pos_song && Song_Titles.size()!=0){
					
					// Outside request mode: an active DJ opens the menu. Otherwise, if the user is
					// not a DJ guest, a tap with the iTunes11 flag adds the song to Up Next in add
					// mode, opens the menu while Up Next is active, or plays by id. Without the
					// flag it plays by search text and row index.
					disappearKeyboard();
					int pos= position-adapter.index_pos_song-1;
					Long songID = Song_IDs.get(pos);
					String titel = Song_Titles.get(pos);
				    boolean mark = false;
					if (dj_request_modus==false){
						if (dj_activ){
			    				openContextMenu(v);	
			    				return;
			    			}else{		    		
			    				try {
			    					if (dj_guest_mode==false){
			    					if (global_variables.get_iTunes11()){
			    						if (up_next_add_state){
			    							session.controlUpNextAddSong(songID);
			    							global_variables.set_up_next_active_status(true);
			    							adapter.updateListView();
			    						}else{
			    							if (global_variables.get_up_next_active_status()){
			    								openContextMenu(v);
			    							}else{
			    								session.controlPlaySearchiTunes11(songID);
			    							}
			    						}
			    						
			    					}else{
			    						Editable edittext_text = edittext.getText();
			    						session.controlPlaySearch(edittext_text.toString(),pos);	
			    					}
			    				}
			    				
			    				} catch (Exception e) {
			    					e.printStackTrace();
			    				}
			    			}
					}else{
						if (dj_activ){
							for ( int i = 0; i < Global_Voting_List.size(); i++) {
								long votingsong = Global_Voting_List.get(i);
								
								if (votingsong==songID){
									mark=true;
									break;
								}
							}
						}
						if (mark==false){
							if (session.controlVoteDJSong(songID)==false){
								Toast toast = Toast.makeText(SearchActivity.this, getString(R.string.two_votes_allowed), Toast.LENGTH_SHORT);
	    						toast.setGravity(Gravity.CENTER, 0, 0);
	    						toast.show(); 	
	    						return;
							}
							Toast toast = Toast.makeText(SearchActivity.this, "'"+ titel+getString(R.string._added_to_dj_list), Toast.LENGTH_SHORT);
    						toast.setGravity(Gravity.CENTER, 0, 0);
    						toast.setGravity(Gravity.CENTER, 0, 0);
    						toast.show();
						}else{
							session.controlUnVoteDJSong(songID);
							 Toast toast = Toast.makeText(SearchActivity.this, "'"+ titel+getString(R.string._removed_from_dj_list), Toast.LENGTH_SHORT);
	    						toast.setGravity(Gravity.CENTER, 0, 0);
	    						toast.show();
						}
						adapter.updateListView();
					}
				}
			}});
	}
    
	/**
	 * Polls ErnisRemoteActivity every 200 ms and redraws the list only when the play status or
	 * song id differs from the last values seen. It starts from the current fields, so the first
	 * pass redraws only on a change. destroyThread is checked before each poll and after each
	 * sleep.
	 */
	protected Thread Playstaus_Thread=new Thread(){
		public void run() {
			int localPlayStatus=CurrentPlayStatus;
			int localPlaySongID=CurrentPlaySongID;
			do{
				
				Log.w(TAG, "SearchActivity: Playstaus_Thread");
				if (destroyThread.get() ){
					return;
				}
				CurrentPlayStatus=ErnisRemoteActivity.get_PlayStatus();
				CurrentPlaySongID=ErnisRemoteActivity.get_CurrentPlaySongID();
				if (CurrentPlayStatus!=localPlayStatus || CurrentPlaySongID!=localPlaySongID){
					
					adapter.updateListView();
					localPlayStatus=CurrentPlayStatus;
					localPlaySongID=CurrentPlaySongID;
				}
				try {
					sleep(200L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}while(destroyThread.get() ==false);
		}
	};
	// The polling body for the restarts: a thread that has run drops the Runnable it was given.
	private final Runnable Playstaus_Body=Playstaus_Thread;
	
	/**
	 * The song that the rating bar's listener sends controlRating for; set by the rate menu items
	 * and by ratingViewTouchListener.
	 */
	private long ratingChangeSongID;
	/**
	 * Builds the long-press menu in one of three ways: DJ active, the iTunes11 flag, or neither.
	 * In DJ mode, artist and album rows get no menu.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
		if (dj_activ==true){
			if (info.position>adapter.index_pos_artist && info.position<adapter.index_pos_album && Artist_Titles.size()!=0){
				return;
			}else if (info.position > adapter.index_pos_album && info.position < adapter.index_pos_song && Album_Titles.size()!=0){
				return;
			}
			// Position 0 is always the first section's header. On the song header pos is -1, so
			// the get throws and the catch logs it; no items are added then.
			if (info.position!=0 && dj_activ==true){
				try {
					int pos=info.position-adapter.index_pos_song-1;
					Long songID = Song_IDs.get(pos);
					final int index=pos;
					boolean mark=false;
					if (dj_activ){
						for ( int i = 0; i < Global_Voting_List.size(); i++) {
							long votingsong = Global_Voting_List.get(i);
							if (votingsong==songID){
								mark=true;
								break;
							}
						}
					}
					
					
					if (session==null) {
						return;
					}  
					
					menu.setHeaderTitle(R.string.dj_active_mode);
					final Long Song_ID=songID;
					// The Long is unboxed and compared with the int id, so the playing song gets
					// only the stop-DJ, rate and cancel items.
					if (Song_ID!=CurrentPlaySongID){
						if (dj_guest_mode==false){
						menu.add(R.string.play_as_next).setOnMenuItemClickListener(new OnMenuItemClickListener() {					
							@Override
							public boolean onMenuItemClick(MenuItem item) {
								try {
									session.controlDJSongPlayAsNext(Song_ID);
								} catch (Exception e) {
									e.printStackTrace();
								}
								return true;
							}
						});
	
						menu.add(R.string.play_now).setOnMenuItemClickListener(new OnMenuItemClickListener() {
							
							@Override
							public boolean onMenuItemClick(MenuItem item) {
								// Runs on a worker thread: play now, then vote, then play now
								// again, with a 100 ms pause after the vote and after the second
								// play.
								new Thread() {
									@Override
									public void run() {
										try {
											long djPersistentID = session.getDJPersistentID();
											session.controlDJSongPlayNow( djPersistentID, Song_ID);
											for (int i=0; i<2; i++){
												try {
													if (i==0){
														session.controlVoteDJSong(Song_ID);
													}else{
														session.controlDJSongPlayNow( djPersistentID, Song_ID);
													}
													sleep(100);
												} catch (InterruptedException e) {
													e.printStackTrace();
												}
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
						if (mark==false){
							menu.add(R.string.vote_song).setOnMenuItemClickListener(new OnMenuItemClickListener() {
								
								@Override
								public boolean onMenuItemClick(MenuItem item) {
			    					String titel = Song_Titles.get(index);
									try {
										if (session.controlVoteDJSong(Song_ID)==false){
											Toast toast = Toast.makeText(SearchActivity.this, getString(R.string.two_votes_allowed), Toast.LENGTH_SHORT);
				    						toast.setGravity(Gravity.CENTER, 0, 0);
				    						toast.show(); 	
				    						return true;
										}
										
										Toast toast = Toast.makeText(SearchActivity.this, "'"+ titel+getString(R.string._added_to_dj_list), Toast.LENGTH_SHORT);
			    						toast.setGravity(Gravity.CENTER, 0, 0);
			    						toast.setGravity(Gravity.CENTER, 0, 0);
			    						toast.show();
										adapter.updateListView();
									} catch (Exception e) {

										e.printStackTrace();
									}									

									return true;
								}
							});
						}else{
							menu.add(R.string.unvote_song).setOnMenuItemClickListener(new OnMenuItemClickListener() {
								
								@Override
								public boolean onMenuItemClick(MenuItem item) {
									String titel = Song_Titles.get(index);
									try {
										session.controlUnVoteDJSong(Song_ID);
										Toast toast = Toast.makeText(SearchActivity.this, "'"+ titel+getString(R.string._removed_from_dj_list), Toast.LENGTH_SHORT);
			    						toast.setGravity(Gravity.CENTER, 0, 0);
			    						toast.show();
										adapter.updateListView();
									} catch (Exception e) {

										e.printStackTrace();
									}									
									
									return true;
								}
							});	
						}
					}
					if (dj_guest_mode==false){
					menu.add(R.string.stop_dj_and_play_song).setOnMenuItemClickListener(new OnMenuItemClickListener() {
						
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							
							// DJ mode is switched off globally before the song is played by search
							// text and row index.
							global_variables.set_dj_function_active_state(false);
							try {
								Editable edittext_text = edittext.getText();
								session.controlPlaySearch(edittext_text.toString(),index);
							} catch (Exception e) {
								e.printStackTrace();
							}
							return true;
						}
					});
					}
					if (dj_guest_mode==false){
					menu.add(R.string.rate_song).setOnMenuItemClickListener(new OnMenuItemClickListener() {
						
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							
							// Opens the shared rating bar preset to the song's stored stars; the
							// rating listener sends the change and records it.
							try {
								long songID =Song_IDs.get(index);
								rating_position=index;
								ratingChangeSongID=songID;
								ratingBarSetting.setRating(Song_Rating.get(index));
								ratingBarSetting.setVisibility(View.VISIBLE);

							} catch (Exception e) {
								e.printStackTrace();
							}
							
							
							return true;
						}
					});
					}
					menu.add(R.string.cancel).setOnMenuItemClickListener(new OnMenuItemClickListener() {
						
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							
							return true;
						}
					});
					
					
							
				} catch (Exception e) {
					Log.w(TAG, "onCreateContextMenu:"+e.getMessage());
				}
			}
			
		}else{
			// The iTunes11-flag menu: album rows can be queued next or added to Up Next by the
			// album id from the response; song rows get the same choices by song id, plus genius,
			// rate and cancel.
			if (global_variables.get_iTunes11()){
				if (session==null) {
					return;
				}  
				if (info.position>adapter.index_pos_artist && info.position<adapter.index_pos_album && Artist_Titles.size()!=0){

				}else if (info.position > adapter.index_pos_album && info.position < adapter.index_pos_song && Album_Titles.size()!=0){
		    		try {
					menu.setHeaderTitle(R.string.please_select___);
					menu.add(R.string.play_as_next).setOnMenuItemClickListener(new OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							try {
								// The index is worked out when the item is clicked, from the info
								// captured when the menu was built.
								int pos=info.position-adapter.index_pos_album-1;
								String album_id= resp_Album.get(pos).getNumberString("mper");
								session.controlUpNextPlayNextAlbum(album_id);
								global_variables.set_up_next_active_status(true);
							} catch (Exception e) {
								e.printStackTrace();
							}
							return true;
						}
					});
					menu.add(R.string.add_to_up_next).setOnMenuItemClickListener(new OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							try {
								int pos=info.position-adapter.index_pos_album-1;
								String album_id= resp_Album.get(pos).getNumberString("mper");
								session.controlUpNextAddAlbum(album_id);
								global_variables.set_up_next_active_status(true);
							} catch (Exception e) {
								e.printStackTrace();
							}
							return true;
						}
					});
					menu.add(R.string.cancel).setOnMenuItemClickListener(new OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							
							return true;
						}
					});
					
					
					
				} catch (Exception e) {
					e.printStackTrace();
				}
					
				} else if(info.position>adapter.index_pos_song && Song_Titles.size()!=0){
					if (global_variables.get_up_next_active_status()){
						// The header tells whether Up Next is already active.
						menu.setHeaderTitle(R.string.up_next_is_activ);
					}else{
						menu.setHeaderTitle(R.string.please_select___);
					}
					menu.add(R.string.play_as_next).setOnMenuItemClickListener(new OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							try {
								int pos= info.position-adapter.index_pos_song-1;
								Long songID = Song_IDs.get(pos);
								session.controlUpNextPlayNextTrack(songID);
								global_variables.set_up_next_active_status(true);
								adapter.updateListView();
							} catch (Exception e) {
								e.printStackTrace();
							}
							return true;
						}
					});
					menu.add(R.string.add_to_up_next).setOnMenuItemClickListener(new OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							try {
								int pos= info.position-adapter.index_pos_song-1;
								Long songID = Song_IDs.get(pos);
								session.controlUpNextAddSong(songID);
								global_variables.set_up_next_active_status(true);
								adapter.updateListView();
							} catch (Exception e) {
								e.printStackTrace();
							}
							return true;
						}
					});
					if (ErnisRemoteActivity.get_isGeniusSelectable()==true){
						boolean active=prefs.getBoolean("genius_active_for_itunes11", true);
						// The iTunes11 flag was read as true to enter this branch, so the
						// "genius_active_for_itunes11" preference decides unless the flag changed
						// in between.
						if (global_variables.get_iTunes11()==false || active==true){
    					menu.add(R.string.start_genius).setOnMenuItemClickListener(new OnMenuItemClickListener() {

    						@Override
    						public boolean onMenuItemClick(MenuItem item) {
    							if (library==null){
    								return true;
    							}
    							new Thread() {
    								@Override
    								public void run() {
    									try {
    										int pos= info.position-adapter.index_pos_song-1;
    										long id = Song_IDs.get(pos);
    										// A null playlist id sends the error toast through the
    										// handler, because this code runs on a worker thread.
    										// Otherwise the resulting playlist opens.
    										Long playlistId = library.startGenius11(session.databaseId, id);
    										if (playlistId!=null){
    											Intent intent = new Intent(SearchActivity.this, PlaylistWahlActivity.class);
    											intent.putExtra("Playlist",Long.toString(playlistId));
    											intent.putExtra("Called_only_with_PlaylistID","YES" );
    											startActivityForResult(intent,1);	
    										}else{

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
					menu.add(R.string.rate_song).setOnMenuItemClickListener(new OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							
							try {
								int songindex = info.position-adapter.index_pos_song-1;
								long songID =Song_IDs.get(songindex);
								rating_position=songindex;
								ratingChangeSongID=songID;
								ratingBarSetting.setRating(Song_Rating.get(songindex));
								ratingBarSetting.setVisibility(View.VISIBLE);

							} catch (Exception e) {
								e.printStackTrace();
							}
							
							
							return true;
						}
					});
					menu.add(R.string.cancel).setOnMenuItemClickListener(new OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							
							return true;
						}
					});
			
			}
			}else{
				// Without the iTunes11 flag, only song rows get a menu, and DJ guests get none.
				if (session==null) {
					return;
				} 
				if (dj_guest_mode==false){
				if (info.position>adapter.index_pos_artist && info.position<adapter.index_pos_album && Artist_Titles.size()!=0){

				}else if (info.position > adapter.index_pos_album && info.position < adapter.index_pos_song && Album_Titles.size()!=0){

				} else if(info.position>adapter.index_pos_song && Song_Titles.size()!=0){

				menu.setHeaderTitle(R.string.please_select___);

				menu.add(R.string.play_song).setOnMenuItemClickListener(new OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						int pos= info.position-adapter.index_pos_song-1;
						Editable edittext_text = edittext.getText();
						session.controlPlaySearch(edittext_text.toString(),pos);
							return true;
					}
				});
				
				// Same play, vote, play sequence as the DJ play-now item; afterwards this screen
				// returns RESULT_OK and closes.
				menu.add(R.string.play_with_dj).setOnMenuItemClickListener(new OnMenuItemClickListener() {
					
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						
						new Thread() {
							@Override
							public void run() {
								try {
									int pos= info.position-adapter.index_pos_song-1;
									long songID =Song_IDs.get(pos);
									long djPersistentID = session.getDJPersistentID();
									session.controlDJSongPlayNow( djPersistentID, songID);
									for (int i=0; i<2; i++){
										try {
											if (i==0){
												session.controlVoteDJSong(songID);
											}else{
												session.controlDJSongPlayNow( djPersistentID, songID);
											}
											sleep(100);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}
									setResult(Activity.RESULT_OK, new Intent());
									finish();
								} catch (Exception e) {
									e.printStackTrace();
								}								
							}
						}.start();
						
						return true;
					}
				});
				if (ErnisRemoteActivity.get_isGeniusSelectable()==true){
					menu.add(R.string.start_genius).setOnMenuItemClickListener(new OnMenuItemClickListener() {
						
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							if (library==null){
								return true;
							}
							new Thread() {
								@Override
								public void run() {
									try {
										int pos= info.position-adapter.index_pos_song-1;
										long id = Song_IDs.get(pos);
										// On success, this screen stops its work and returns
										// START_GENIUS_FROM_EVERYWHERE. On failure, the error
										// toast is posted.
										if (library.startGenius(session.databaseId, id)){
											leaving_activty.set(true);
											destroyThread.set(true);
											setResult(Constants.START_GENIUS_FROM_EVERYWHERE);
											finish();
										}else{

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
				menu.add(R.string.rate_song).setOnMenuItemClickListener(new OnMenuItemClickListener() {
					
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						
						try {
							int songindex = info.position-adapter.index_pos_song-1;
							long songID =Song_IDs.get(songindex);
							rating_position=songindex;
							ratingChangeSongID=songID;
							ratingBarSetting.setRating(Song_Rating.get(songindex));
							ratingBarSetting.setVisibility(View.VISIBLE);

						} catch (Exception e) {
							e.printStackTrace();
						}
						
						
						return true;
					}
				});
				
				menu.add(R.string.cancel).setOnMenuItemClickListener(new OnMenuItemClickListener() {
					
					@Override
					public boolean onMenuItemClick(MenuItem item) {

						return true;
					}
				});
			
			}
			}
		}
		
	}
	
	}
	/**
	 * Each connection builds a new Library from the session. A null session leaves library unset,
	 * and every search checks for that, so typing then does nothing.
	 */
	public ServiceConnection connection = new ServiceConnection() {
       
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			try{
				Log.w(TAG, "SearchActivity: connection");
        		backend = ((Background_Service.BackendBinder) service).getService();
        		session = backend.getSession(false);
				if (session == null ){
					return;
				}
			library = new Library(session);
			// Rows are already shown after a return from a child screen, so the search is not
			// rerun there.
			if (adapter.getCount()>0){
				return;
			}
				if (Last_Search_String==null){
					Last_Search_String="";  
				}
				
				// Reruns the saved search on a worker thread. It first posts INSERT_LAST_TEXT so
				// the saved text appears in the field; the debounced search this triggers finds
				// the text equal to Last_Search_String and skips it.
				if (last_search==true && Last_Search_String.length()!=0){	
					new Thread() {
	                 	@Override
	                 	public void run() {
	                 		if (library!=null){
	                 			UINumber=INSERT_LAST_TEXT;
	                 			mHandler.post(mUpdateResults);
	     						if (Last_Search_String==null){
	     							Last_Search_String="";
	     						}
	     						if (Last_Search_String.length()>0 ){
	     							
	     							resp_Artist.clear();
	     							resp_Album.clear();
	     							resp_Song.clear();

	     							resp_Artist = library.readSearchArtist(Last_Search_String,0, max_search); 
	     							resp_Album= library.readSearchAlbum(Last_Search_String,0, max_search); 
	     							resp_Song = library.readSearchSong(Last_Search_String,0, max_search); 
	     							
	     							// The play state is read before filling so that the first draw
	     							// already marks the playing song.
	     							CurrentPlayStatus=ErnisRemoteActivity.get_PlayStatus();
	     							CurrentPlaySongID=ErnisRemoteActivity.get_CurrentPlaySongID();

	     							if (leaving_activty.get()==false){
	     							// The lists that getView reads are refilled on the UI thread.
	     							runOnUiThread(new Runnable() { public void run() { fillSearchList(); } });
	     							if (Playstaus_Thread.getState()== Thread.State.NEW){
		                					Playstaus_Thread.start();
		                				}else if (!Playstaus_Thread.isAlive()){
		                					Playstaus_Thread= new Thread(Playstaus_Body);
		                					Playstaus_Thread.start();
		                				}
	     							}
	     						}
	     						// With the iTunes11 flag, the Up Next ids are read as well, on
	     						// this thread, whether or not a search ran.
	     						if (global_variables.get_iTunes11()==true){
	     							library.readUpNextSongIDsList();
	     						}
	     						
	                 		}
	                 		
	                 	}
	         		}.start();
				}else{
					if (global_variables.get_iTunes11()==true){
					new Thread() {
	                 	@Override
	                 	public void run() {
	                 		if (library!=null){
	     					library.readUpNextSongIDsList();
	                 		}
	                 	}
	         		}.start();
				}
				}
				Log.w(TAG, "SearchActivity: connection finished");
			
			}catch (Exception e) {
				Log.e(TAG,"onServiceConnected:"+ e.getMessage());
			}
			
        }
		// Only backend and session are cleared; library keeps the object it was built with.
		public void onServiceDisconnected(ComponentName className) {
			backend = null;
			session =null;
		}
	};
	/**
	 * Rebuilds every parallel list from the latest responses, on the UI thread, which getView reads
	 * them on. The Song_* lists are indexed together by song position, as are the Album_* lists.
	 */
	private void fillSearchList() {
		Artist_Titles.clear();
		Album_Titles.clear();
		Album_Artist.clear();
		Album_IDs.clear();
		Song_Titles.clear();
		Song_Artist.clear();
		Song_Album.clear();
		Song_Time.clear();
		Song_Rating.clear();
		Song_IDs.clear();
		for (int i = 0; i < resp_Artist.size(); i++) {
			try {
				Artist_Titles.add(resp_Artist.get(i).getString("mlit"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		for (int i = 0; i < resp_Album.size(); i++) {
			try {
				Album_Titles.add(resp_Album.get(i).getString("minm"));
				if (iTunes12){
					Album_Artist.add(resp_Album.get(i).getString("asar"));	
				}else{
					Album_Artist.add(resp_Album.get(i).getString("asaa"));	
				}
				Album_IDs.add(resp_Album.get(i).getNumberLong("miid"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		for (int i = 0; i < resp_Song.size(); i++) {
			try {
				Song_Titles.add(resp_Song.get(i).getString("minm"));
				Song_Artist.add(resp_Song.get(i).getString("asar"));
				Song_Album.add(resp_Song.get(i).getString("asal"));
				Song_Time.add(Response.convertTime(resp_Song.get(i).getNumberLong("astm")));
				// Integer division by 20: a stored 70 gives 3 stars.
				Song_Rating.add(resp_Song.get(i).getNumberLong("asur")/20);
				Song_IDs.add(resp_Song.get(i).getNumberLong("miid"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// updateListView sets search_is_done, so getCount stops reporting 0 rows.
		adapter.updateListView();
		// The list is told in the same step, so a layout before updateListView's message meets
		// no changed count.
		((BaseAdapter) getListAdapter()).notifyDataSetChanged();
		// With all three lists empty, the no-results toast is posted; the list then shows no rows.
		if (resp_Artist.size()==0 && resp_Album.size()==0 && resp_Song.size()==0){
			UINumber=NO_ITEMS_FOUND;
			mHandler.post(mUpdateResults);
		}
	}
	
	
	/**
	 * Takes a View, as a click handler does. It leaves DJ request mode globally and returns
	 * CANCEL_REQUEST_MODE through ErnisRemoteActivity.
	 */
	public void cancel_DJRequestMode(View v){
		leaving_activty.set(true);
		destroyThread.set(true);
		global_variables.set_dj_request_state(false);
		ErnisRemoteActivity.set_customResultCode(Constants.CANCEL_REQUEST_MODE);
		finish();
	}
	
	/**
	 * Leaves up-next add mode globally and returns DONE_ADD_MODE through ErnisRemoteActivity.
	 */
	public void done_UpNextAddMode(View v){
		leaving_activty.set(true);
		destroyThread.set(true);
		global_variables.set_up_next_add_state(false);
		ErnisRemoteActivity.set_customResultCode(Constants.DONE_ADD_MODE);
		finish();
	}

	/**
	 * Takes a row position, an id and an album flag, in that order. It returns the position with a
	 * bitmap, or with null when nothing should be drawn.
	 */
	private class LoadPhotoTask extends AsyncTask<Object, Void, Object[]> {
		@Override
		protected Object[] doInBackground(Object... params) {
			Integer mPosition = (Integer)params[0];
	        Integer mID = (Integer)params[1];
	        boolean mAlbum = (Boolean)params[2];
	        Bitmap bitmap = null;
	        try {
			
	        // Soft references can be cleared under memory pressure. A present key with a null
	        // bitmap is treated as a miss and fetched again. The entry is read once, as another
	        // task may replace it meanwhile.
	        SoftReference<Bitmap> cached = memcache.get(mID);
	        if (cached != null) {
                bitmap = cached.get();
	        }
	        
	        
            if (bitmap != null) { 
                Log.d(TAG, String.format(Locale.US, "MEMORY cache hit for %s", mID.toString()));
            } else {
         	   byte[] data ;
         	   // No request is made after leaving.
         	   if (leaving_activty.get()==false){
         	   if (mAlbum){
         		   // Album covers are requested through the groups path with group-type=albums,
         		   // and song covers through the items path. Both use the session's base, database
         		   // id and session id.
         		   data = RequestHelper.request(String.format(Locale.US, "%s/databases/%d/groups/%d/extra_data/artwork?session-id=%s&mw=83&mh=83&group-type=albums",
							session.getRequestBase(), session.databaseId, mID, session.sessionId), false, 10000);
         		   // A failed request or a null data array throws into the catch below. The bitmap
         		   // stays null and nothing is cached, so the next getView tries again.
         		   bitmap =  BitmapFactory.decodeByteArray(data, 0, data.length);
         	   }else{
         		   data = RequestHelper.request(String.format(Locale.US, "%s/databases/%d/items/%d/extra_data/artwork?session-id=%s&mw=83&mh=83",
         				   session.getRequestBase(), session.databaseId, mID, session.sessionId), false, 10000);
         		   bitmap =  BitmapFactory.decodeByteArray(data, 0, data.length);
         	   }
         	   }else{
         		   // Left before the download: nothing is cached, so the cover loads later.
         		   return new Object[] {mPosition, null};
         	   }

                // An undecodable download caches the placeholder, so the same id is not
                // requested again while the reference lives.
                if (bitmap == null) {
             	   bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.empty_cover_83x83);
                }
                memcache.remove(mID);
                memcache.put(mID, new SoftReference<Bitmap>(bitmap));
        }
	        }catch (Exception e) {
	        	Log.w(TAG,"LoadPhotoTask:"+e.getMessage());
			}
			return new Object[] {mPosition, bitmap};
	    }
	    
		

		@Override
	    protected void onPostExecute(Object[] result) {
			int mPosition = (Integer)result[0];
			Bitmap bitmap = (Bitmap)result[1];
			
		    if (bitmap==null){
		    	return;
		    }
		    try {
		    	// Only rows still on screen are updated. Example: with the first visible position
		    	// 10, position 12 is child 2.
		    	if (mPosition < list.getFirstVisiblePosition() || mPosition > list.getLastVisiblePosition()){
		    		return;
		    	}
		    	
		    	int childPosition = mPosition - list.getFirstVisiblePosition();
		    	View v =list.getChildAt(childPosition);
		    	if (leaving_activty.get()==false){
		    	ImageView view = ((ImageView)v.findViewById(R.id.track_cover));
		    	view.setImageBitmap(bitmap);
		    	}
		    }catch (Exception e) {
		    	Log.d(TAG, "end:" + e.getMessage());
			}

	    }
	}


	 
	
	/**
	 * Lays out up to three sections, each a header row followed by its items. getCount computes
	 * the section starts as a side effect, and getView and the click handlers depend on those
	 * values.
	 */
	public class SearchAdapter extends BaseAdapter{
		
		protected LayoutInflater inflater;
		protected Context context;
		public SearchAdapter(Context context){
			this.context=context;
			inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		int index_pos_artist=0;
		int index_pos_album=0;
		int index_pos_song=0;
		
		/**
		 * Callable from any thread: the redraw itself happens in the resultsUpdated handler.
		 * Nothing is sent once the screen is being left.
		 */
		public void updateListView() {
			search_is_done=true;
			if (leaving_activty.get()==false){
				resultsUpdated.removeMessages(-1);
				resultsUpdated.sendEmptyMessage(-1);
			}
		}  

		/**
		 * Rows carry no objects of their own; the position is the item and, below, the id.
		 */
		public Object getItem(int position) {
			return position;
		}

		public int getCount() {
			if (search_is_done==false){
				return 0;
			}
			index_pos_artist=0;
			index_pos_album=0;
			index_pos_song=0;
			int count=0;
			
			// Each non-empty section adds its size plus one header. Empty sections take no rows,
			// and their start equals the next section's start.
			if (Artist_Titles.size()!=0){
				index_pos_artist=count;
				count=count+(Artist_Titles.size()+1);
				index_pos_album=count;
			}
			if (Album_Titles.size()!=0){
				index_pos_album=count;
				count=count+(Album_Titles.size()+1);
				index_pos_song=count;
			}
			if (Song_Titles.size()!=0){
				index_pos_song=count;
				count=count+(Song_Titles.size()+1);
			}
			return count ;
		}

		public long getItemId(int position) { return position; }
		public boolean hasStableIds() { return true; }
		
		/**
		 * Header rows are inflated fresh every time. Item rows reuse convertView only when its
		 * root id matches the row type needed, so a header or other row is never filled as the
		 * wrong type.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			try{
				Log.w(TAG, "SearchActivity: getView");
				if (leaving_activty.get()==true){
					// After leaving, a plain information row is returned so no list or cover is
					// touched.
					return inflater.inflate(R.layout.element_information_dark, parent, false);	
				}
				if (position>=index_pos_artist && position<index_pos_album && Artist_Titles.size()!=0){

					int pos=position-index_pos_artist;
					if (pos==0){
						
						convertView = inflater.inflate(R.layout.element_information_dark, parent, false);
						((TextView)convertView.findViewById(R.id.information)).setText(String.format(Locale.US, getString(R.string.artists)+ " (%d)", Artist_Titles.size()));
					}else{
						pos= position-index_pos_artist-1;
						if (convertView==null){
							convertView = inflater.inflate(R.layout.element_searchresult_artist, parent, false);

						}else if (convertView.getId()!=R.id.element_searchresult_artist){
							convertView = inflater.inflate(R.layout.element_searchresult_artist, parent, false);
						}
						TextView artistView = (TextView)convertView.findViewById(R.id.artist);
						artistView.setText(Artist_Titles.get(pos));
						artistView.setSelected(true);
						
					}
				} else if (position>=index_pos_album && position<index_pos_song && Album_Titles.size()!=0){
					int pos=position-index_pos_album;
					if (pos==0){
						
						convertView = inflater.inflate(R.layout.element_information_dark, parent, false);
						((TextView)convertView.findViewById(R.id.information)).setText(String.format(Locale.US, getString(R.string.albums)+ " (%d)", Album_Titles.size()));
					}else{
						pos= position-index_pos_album-1;
						if (convertView==null){
							convertView = inflater.inflate(R.layout.element_searchresult_album, parent, false);
						}else if (convertView.getId()!=R.id.element_searchresult_album){
							convertView = inflater.inflate(R.layout.element_searchresult_album, parent, false);
							
						}
							
						
							// An album with an empty artist shows its title in the compilation
							// field and blanks the artist and album fields.
							if (Album_Artist.get(pos).length()!=0){
								TextView artistView = (TextView)convertView.findViewById(R.id.artist);
								artistView.setText(Album_Artist.get(pos));
								artistView.setSelected(true);
								TextView albumView = (TextView)convertView.findViewById(R.id.album);
								albumView.setText(Album_Titles.get(pos)); 
								albumView.setSelected(true);
								((TextView)convertView.findViewById(R.id.compilation)).setText("");
							}else{
								((TextView)convertView.findViewById(R.id.artist)).setText("");
								((TextView)convertView.findViewById(R.id.album)).setText(""); 
								TextView compilationView = (TextView)convertView.findViewById(R.id.compilation);
								compilationView.setText(Album_Titles.get(pos)); 
								compilationView.setSelected(true);
							}
						
					    // The same int key is used for the lookup here and for the put in
					    // LoadPhotoTask.
					    int mID = (int) Album_IDs.get(pos).longValue();
					    	
					    SoftReference<Bitmap> cached = memcache.get(mID);
					    if (cached != null) {
							Bitmap bitmap = cached.get();
							
							if (bitmap != null) {
								((ImageView)convertView.findViewById(R.id.track_cover)).setImageBitmap(bitmap);
							} else {
								new LoadPhotoTask().execute(position,mID,true);
							}
						} else {
							new LoadPhotoTask().execute(position, mID, true);  
						}
					    
					}
				} else if (position>=index_pos_song && Song_Titles.size()!=0){
				
					int pos=position-index_pos_song;
					if (pos==0){
						
						convertView = inflater.inflate(R.layout.element_information_dark, parent, false);
						((TextView)convertView.findViewById(R.id.information)).setText(String.format(Locale.US, getString(R.string.songs)+ " (%d)", Song_Titles.size()));
					}else{
						pos= position-index_pos_song-1;
						// Cast to int to match the cache keys and CurrentPlaySongID.
						int songID = (int) Song_IDs.get(pos).longValue();
						boolean marked=false;
						if (dj_activ){
						for ( int k = 0; k < Global_Voting_List.size(); k++) {
							long votingsong = Global_Voting_List.get(k);
							
							if (Song_IDs.get(pos).longValue()==votingsong){
								marked=true;
								break;
							}
						}
						}
						// Row type priority: the playing song, then a voted song, then a plain
						// song.
						if (songID==CurrentPlaySongID){
						if (convertView==null){
							convertView = inflater.inflate(R.layout.element_searchresult_song_currentplay, parent, false);
						}else if (convertView.getId()!=R.id.element_searchresult_song_currentplay){
							convertView = inflater.inflate(R.layout.element_searchresult_song_currentplay, parent, false);
						}
						// only the currently playing row shows the play status
						if (CurrentPlayStatus==Constants.STATE_PLAYING){
							ImageView img = (ImageView)convertView.findViewById(R.id.playStatusImage);
							img.setImageResource(R.drawable.djtrack_is_playing);
						}else{
							ImageView img = (ImageView)convertView.findViewById(R.id.playStatusImage);
							img.setImageResource(R.drawable.djtrack_is_not_playing);	
						}
						
						}else {
							if (marked==true){
								if (convertView==null){
									convertView = inflater.inflate(R.layout.element_searchresult_song_voted, parent, false);
								}else if (convertView.getId()!=R.id.element_searchresult_song_voted){
									convertView = inflater.inflate(R.layout.element_searchresult_song_voted, parent, false);
								}
								
							}else{
								if (convertView==null){
									convertView = inflater.inflate(R.layout.element_searchresult_song, parent, false);
									
								}else if (convertView.getId()!=R.id.element_searchresult_song){
									convertView = inflater.inflate(R.layout.element_searchresult_song, parent, false);
								}
								// songs already in Up Next get a grey background
								if (global_variables.get_iTunes11()==true){
									if (up_next_add_state==true || global_variables.get_up_next_active_status()){
									// The bright background is set first because a reused row may
									// still carry the grey one from another song.
									convertView.findViewById(R.id.element_searchresult_song).setBackgroundResource(R.drawable.holo_background_bright_button);
									List<Long> global_up_next_id_List=global_variables.get_up_next_tracks_id_list();
									for ( int i = 0; i < global_up_next_id_List.size(); i++) {
										long upNextId = global_up_next_id_List.get(i);

										if (songID==upNextId){
											convertView.findViewById(R.id.element_searchresult_song).setBackgroundResource(R.drawable.holo_background_light_grey_button);
											break;
										}
									}
									}
								}
								
							}

						}
						TextView titleView = (TextView)convertView.findViewById(R.id.title);
						titleView.setText(Song_Titles.get(pos));
						titleView.setSelected(true);
						TextView artistView = (TextView)convertView.findViewById(R.id.artist);
						artistView.setText(Song_Artist.get(pos));
						artistView.setSelected(true);
						TextView albumView = (TextView)convertView.findViewById(R.id.album);
						albumView.setText(Song_Album.get(pos));
						albumView.setSelected(true);
						((TextView)convertView.findViewById(R.id.length)).setText(Song_Time.get(pos));
						
						RatingBar songRatingBar = (RatingBar)convertView.findViewById(R.id.ratingBar);
						songRatingBar.setRating(Song_Rating.get(pos));
						if (dj_guest_mode==false){
							// A new listener per bind, so a reused row targets the song now shown
							// in it.
							songRatingBar.setOnTouchListener(new ratingViewTouchListener(Song_Rating.get(pos),songID,pos));
						}
						    
						    // A present key whose bitmap was cleared counts as a miss, and the
						    // cover is fetched again.
						    SoftReference<Bitmap> cached = memcache.get(songID);
						    if (cached != null) {
								Bitmap bitmap = cached.get();
								
								if (bitmap != null) {
									ImageView coverView = (ImageView)convertView.findViewById(R.id.track_cover);
									coverView.setImageBitmap(bitmap);
								} else {
									new LoadPhotoTask().execute(position, songID, false);
								}
							} else {
								new LoadPhotoTask().execute(position, songID,false);  
							}
						
					}
				}
			}catch (Exception e) {
				Log.w(TAG, "getView:"+e.getMessage());
			}
			return convertView;
		}
	}
	
    /**
     * toggleSoftInput toggles, so it is called only when the keyboard looks open. Before the first
     * layout, a list shorter than the root view by over 25% counts as open. After it, a shrink of
     * over 15% does: with listHeight 1000, a height of 800 (200 > 150) hides the keyboard.
     */
    private void disappearKeyboard(){
    	if (listHeight==0){
    		int totalHeight=list.getRootView().getHeight();
    		listHeight=list.getHeight();
    		if (totalHeight-listHeight> 0.25*totalHeight){
    			InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    			mgr.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS,0);       
    		}
    	}else{
    		int currentListHeight=list.getHeight();
    		if (listHeight-currentListHeight> 0.15*listHeight){
    			InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    			mgr.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS,0); 	
    		}
    	}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Starting a finger scroll hides the keyboard.
		if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
			disappearKeyboard();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
	}
	
	/**
	 * On finger lift, opens the screen's shared rating bar preset to the row's rating. Every touch
	 * returns true, so the small bar in the row never changes itself.
	 */
	class ratingViewTouchListener implements View.OnTouchListener {
		
	    Long rating;
	    long trackID;
	    int position;   
	    
	    public ratingViewTouchListener(Long rating, long trackID, int position) {
	        this.rating=rating;
	        this.trackID=trackID;
	        this.position=position;
	    }

	    @Override
	    public boolean onTouch(View v, MotionEvent event) {
	    		if(event.getAction()== MotionEvent.ACTION_UP){
	    		if (session==null){
	    			return true;
	    		}
	    		rating_position=position;
	    		ratingChangeSongID=trackID;
	    		ratingBarSetting.setRating(rating);
	    		ratingBarSetting.setVisibility(View.VISIBLE);
	    		}
	        return true;
	    }
	}
	
	/**
	 * Created during activity construction, so its posts run on the UI thread.
	 */
	final Handler mHandler = new Handler();
	/**
	 * Reads UINumber when it runs, not when it was posted.
	 */
	final Runnable mUpdateResults = new Runnable() {
        public void run() {
        	if (UINumber==NO_ITEMS_FOUND){
        		Toast toast = Toast.makeText(SearchActivity.this, getString(R.string.no_items_found_), Toast.LENGTH_SHORT); 
        		toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show(); 
        	}else if (UINumber==PARTY_TIME){
				
				Toast toast = Toast.makeText(SearchActivity.this, "24h Testzeit aktiviert ;-)", Toast.LENGTH_LONG); 
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show(); 
				
        	}else if (UINumber==INSERT_LAST_TEXT){
        		EditText inputText = (EditText) findViewById(R.id.editTextSearch);
                // Appending fires the TextWatcher, whose debounced run skips the text because it
                // equals Last_Search_String.
                inputText.append(Last_Search_String);
        	}
        }
    };	
}
