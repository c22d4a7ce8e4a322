/*
 * Shows the remote library's artists as a scrolling list and opens ArtistWahlActivity for the
 * artist the user picks. onCreate picks a layout from the global DJ-request and up-next-add states
 * and builds the adapter. If ErnisRemoteActivity already holds the artist list, the adapter is
 * filled at once; otherwise a progress dialog shows, and once the background service binds, a
 * thread polls until the list is ready and fills the rows on the UI thread. searchDone then builds
 * the section letters, posts a refresh, dismisses the dialog and may reopen a requested or
 * last-chosen artist. Result codes from the child screen are handed to ErnisRemoteActivity before
 * this screen finishes, and leaving_activty stops refreshes and row binding while the screen is
 * going away.
 */
package de.ZendeDor.Remote;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import de.ZendeDor.Remote.Trial.R;
import de.ZendeDor.Remote.daap.Library;
import de.ZendeDor.Remote.daap.Response;
import de.ZendeDor.Remote.daap.Session;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class ArtistActivity extends BaseBrowseActivity {
	public static final String TAG = ArtistActivity.class.toString();
    /**
     * Static, so every instance shares it; when true, rows are read from "minm" with ids from
     * "asri", otherwise only the name under "mlit" is used.
     */
    protected static boolean iTunes11 = false;
    /**
     * The "OpenIt" and "Artist_info" extras: when OpenIt contains "YES", searchDone opens the
     * named artist directly, and onActivityResult finishes this screen once that child returns.
     */
    protected static String intend_OpenIt = "";
    protected static String intend_artist_info = "";
    
    protected ListView list;
    protected Library library;
    protected ArtistsAdapter adapter;
    protected SharedPreferences prefs;
    protected Session session;
    protected Background_Service backend;
    
    /**
     * Snapshots of the global state, taken in onCreate; the two mode flags choose the layout.
     */
    protected boolean dj_request_modus = false;
    protected boolean dj_activ = false;
    /**
     * The URL-encoded name and id of the last clicked artist, read from the global state so a new
     * list load can reopen that artist.
     */
    protected String last_artist = "";
    protected String last_artist_id = "";
    protected boolean show_last_artist = false;
    /**
     * Set true on stop and on every path that finishes the screen, and reset in onStart; while
     * true, searchDone posts no refresh and getView leaves rows unbound.
     */
    protected final AtomicBoolean leaving_activty = new AtomicBoolean(false);
    protected List<Response> response = new LinkedList<Response>();

    /**
     * Whether the list was ready when onCreate ran; if so, no progress dialog is shown and no
     * loader thread is started.
     */
    protected boolean list_is_available = false;
    /**
     * Read by the adapter's getCount, so the list reports rows only after searchDone has run.
     */
    protected boolean search_is_done = false;
    /** Set when the loader thread starts, so a rebind while it waits starts no second one. */
    protected boolean loader_started = false;
    
	Global_Variables global_variables; 
    
    /**
     * Exists only when the list was not ready at onCreate; searchDone dismisses it.
     */
    private ProgressDialog progDailog;
    
    protected boolean up_next_add_state = false;

    /**
     * Handles results from ArtistWahlActivity, which is always started with request code 1. Four
     * of the codes mark the screen as leaving, pass the code on to ErnisRemoteActivity and finish,
     * so the code travels back down the stack. RESULT_CANCELED clears the remembered artist, so
     * the next list load does not reopen it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) 
    {
        super.onActivityResult(requestCode, resultCode, data);
        Log.w(TAG, "AlbumActivity: onActivityResult");
        if (resultCode == Constants.CANCEL_REQUEST_MODE) {
        	leaving_activty.set(true);
          	ErnisRemoteActivity.set_customResultCode (Constants.CANCEL_REQUEST_MODE);
          	finish();
        }else if (resultCode == Constants.ALBUM_RANDOMPLAY) {
        	leaving_activty.set(true);
           	ErnisRemoteActivity.set_customResultCode (Constants.ALBUM_RANDOMPLAY);
           	finish();
        }else if (resultCode == Constants.DONE_ADD_MODE) {
        	leaving_activty.set(true);
           	ErnisRemoteActivity.set_customResultCode (Constants.DONE_ADD_MODE);
           	finish();
        }else if (resultCode == RESULT_CANCELED) {
        	global_variables.set_artist_info("");
        	global_variables.set_last_artist("");
        	global_variables.set_last_artist_id("");
        }else if (resultCode == Constants.START_GENIUS_FROM_EVERYWHERE) {
        	leaving_activty.set(true);
           	ErnisRemoteActivity.set_customResultCode (Constants.START_GENIUS_FROM_EVERYWHERE);
           	finish();
        }
        // When the screen was opened only to jump to one artist (OpenIt "YES"), it closes after
        // that child returns, whatever the result code.
        if (iTunes11){
           	if (intend_OpenIt != null){
           		if (intend_OpenIt.contains("YES")){
           			leaving_activty.set(true);
           			finish();
           		}
        	}
        }
       
    }    


    @Override
    public void onStart()
    {
        super.onStart();
        leaving_activty.set(false);
        // Binding through the application context triggers connection.onServiceConnected; onStop
        // unbinds with the same context.
        getApplicationContext().bindService(new Intent(this, Background_Service.class),connection,Context.BIND_AUTO_CREATE);
    }
    
    
    @Override
    protected void onResume()
    {
        // Each branch adds one flag and clears the other, so the two fullscreen flags are never
        // set together.
        if (prefs.getBoolean("fullscreen",false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        super.onResume();
    }

    
    @Override
    public void onStop()
    {
        super.onStop();
        leaving_activty.set(true);
        getApplicationContext().unbindService(connection);
    }
 
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Saves the scroll position that onCreate or startpositionSet restores the next time the
        // list opens.
        global_variables.set_artistlist_lastindex (list.getFirstVisiblePosition());
    }
  
    
	public boolean onKeyDown(int whichKey, KeyEvent keyevent)
	{
		// Back clears the DJ-request and up-next-add modes so later screens do not open in them.
		if (whichKey == KeyEvent.KEYCODE_BACK)
		{
			if (global_variables.get_dj_request_state())
				global_variables.set_dj_request_state(false);
			if (global_variables.get_up_next_add_state())
				global_variables.set_up_next_add_state(false);
			finish();
			return true;
		}
        else if (whichKey == KeyEvent.KEYCODE_VOLUME_UP) 
        {
            // With no session the key is not consumed, so the default handling applies.
            if (session==null) return false;
            // The volume goes up or down by 5 through ErnisRemoteActivity, and only while that
            // activity is alive; the key is consumed either way, so the system volume does not
            // change.
            if (!global_variables.get_ernisremoteactivity_isdestroyed())
            	ErnisRemoteActivity.incrementVolume(5);
            return true;
        	
        } 
        else if (whichKey == KeyEvent.KEYCODE_VOLUME_DOWN) 
        {
            if (session==null) return false;
            if (!global_variables.get_ernisremoteactivity_isdestroyed())
            	ErnisRemoteActivity.incrementVolume(-5);
            return true;
        }
		return false;
	}
	
	
    @Override
    public void onCreate(Bundle state) 
    {
        super.onCreate(state);
        // Resets the shared result code so that a stale code from an earlier visit is not passed
        // on.
        ErnisRemoteActivity.set_customResultCode (0);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
		show_last_artist = prefs.getBoolean("show_last_artist", true);
   		global_variables = Global_Variables.getInstance();
   		iTunes11 = global_variables.get_iTunes11();
    	dj_request_modus = global_variables.get_dj_request_state(); 
		up_next_add_state = global_variables.get_up_next_add_state();
    	dj_activ = global_variables.get_dj_function_active_state(); 
        last_artist = global_variables.get_last_artist();
        last_artist_id = global_variables.get_last_artist_id();
        
        // The global state is read above before this point, because the layout depends on the
        // DJ-request and up-next-add modes.
        if (dj_request_modus)
        	setContentView(R.layout.background_standard_list_dj_request);
        else if (up_next_add_state)
    		setContentView(R.layout.background_standard_list_upnext_add_songs);
        else	
        	setContentView(R.layout.background_standard_list);
        this.list = getListView();
        this.adapter = new ArtistsAdapter(this);
        setListAdapter(this.adapter);
        registerForContextMenu(getListView());
        if (iTunes11){
        	intend_OpenIt = getIntent().getStringExtra("OpenIt");
        	intend_artist_info = getIntent().getStringExtra("Artist_info");
        }

        list_is_available = ErnisRemoteActivity.get_artistListReady();
        if (!list_is_available){
            progDailog = ProgressDialog.show(this, getString(R.string.loading_artist_list), getString(R.string.please_wait___), true);
            progDailog.setCancelable(true);
        }
        else{
        	// Fast path: the list is already loaded, so the rows are filled and searchDone runs
        	// here, without waiting for the service.
        	response = ErnisRemoteActivity.get_artistList();
	        for (int i=0; i<response.size(); i++){
		            adapter.foundTag("", response.get(i));
	        }
	        adapter.searchDone();
    		int index = global_variables.get_artistlist_lastindex ();
    		if (index<=adapter.getCount())
    			list.setSelectionFromTop(index, 0);
        }
        
        getListView().setOnItemClickListener
        (
        	new AdapterView.OnItemClickListener()
        	{
                public void onItemClick
                (
                	AdapterView<?> parent,
                	View view,
                	int position,
                	long id
                )
                {
                    try
                    {
                        Response result = (Response)adapter.getItem(position);
                        String s_artist = "";
                        String s_artist_id = "";
                        // In iTunes11 mode the name comes from "minm" and the id from "asri";
                        // otherwise the name comes from "mlit" and the id stays empty.
                        if (iTunes11) {
                        	s_artist = result.getString("minm");
                        	s_artist_id = result.getNumberString("asri");
                        }
                        else
                        	s_artist = result.getString("mlit");
                        // Rows with no name do nothing.
                        if (s_artist == null || s_artist.length() <= 0)
                            return;

                        Intent intent = new Intent(ArtistActivity.this, ArtistWahlActivity.class);
                        
                        // The readable name goes out as Artist_info and into the global state; the
                        // encoded form below goes out as Artist.
                        intent.putExtra("Artist_info", s_artist);
                        global_variables.set_artist_info(s_artist);
                        // Spaces become "%20" instead of "+", and an encoded apostrophe becomes a
                        // backslash-escaped one: "Guns N' Roses" encodes to "Guns+N%27+Roses",
                        // then "Guns%20N%27%20Roses", then "Guns%20N%5C'%20Roses".
                        s_artist = URLEncoder.encode(s_artist,"UTF-8").replace("+", "%20");
                        s_artist = s_artist.replace("%27", "%5C'") ;
                        intent.putExtra("Artist", s_artist);
                        intent.putExtra("Artist_ID", s_artist_id);
                        // Storing the encoded name and id lets searchDone reopen this artist on a
                        // later visit.
                        global_variables.set_last_artist(s_artist);
                        global_variables.set_last_artist_id(s_artist_id);
                        startActivityForResult(intent,1);
                    }
                    catch(Exception e)
                    {
                        Log.w(TAG, "onItemClick:" + e.getMessage());
                    }
                }
            }
        );
    }

	 
	 /**
	  * Offers the up-next actions only in iTunes11 mode (read from the global state) and only with
	  * a live session. Each action sends the pressed row's "asri" id to the session and marks
	  * up-next as active; Cancel just closes the menu.
	  */
	 public void onCreateContextMenu(ContextMenu menu, final View v, ContextMenu.ContextMenuInfo menuInfo) {
		 final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		 if (global_variables.get_iTunes11()){
			try{
		    	 if (session==null) return;
		           menu.setHeaderTitle(R.string.please_select___);
	                   menu.add(R.string.play_as_next).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
	                    	public boolean onMenuItemClick(MenuItem item) {
		               		   String artist_id = "";
	                    		try {
	                    			artist_id = ((Response) adapter.getItem(info.position)).getNumberString("asri");
	              				    session.controlUpNextPlayNextArtist(artist_id);
	              				    global_variables.set_up_next_active_status(Boolean.TRUE);
	            			    } catch (Exception e1) {
	            			    	e1.printStackTrace();
	            			    }
		                        return true;
	                        }
	                    });
	                    menu.add(R.string.add_to_up_next).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
	                    	public boolean onMenuItemClick(MenuItem item) {
		               		   String artist_id = "";
	                    		try {
	                    			artist_id = ((Response) adapter.getItem(info.position)).getNumberString("asri");
				              		session.controlUpNextAddArtist(artist_id);
	              				    global_variables.set_up_next_active_status(Boolean.TRUE);
	            			    } catch (Exception e1) {
	            			    	e1.printStackTrace();
	            				}
		                        return true;
	                        }
	                    });
		           menu.add(R.string.cancel).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
	                	public boolean onMenuItemClick(MenuItem item) {
	                        return true;
	                    }
	                });
			    } catch (Exception e) {
                    Log.w(TAG, "onCreateContextMenu:" + e.getMessage());
			    }
		 }
	 }

	 
    /**
     * Gets the session from the bound service and, when needed, starts the thread that waits for
     * the artist list.
     */
    public ServiceConnection connection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            try
            {
                backend = ((Background_Service.BackendBinder)service).getService();
                session = backend.getSession(false);
                // Without a session, searchDone still runs on whatever the adapter holds, so the
                // dialog closes and the list counts as done.
                if (session==null)
                {
                    adapter.searchDone();
                    return;
                }
                // A rebind after onStop/onStart finds the adapter already filled, or the loader
                // thread started, so the loader thread is not created again.
                if (adapter.getCount() == 0)
                {
                    library = new Library(session);
                    
            		// Only when the list was not ready at onCreate; loader_started stops a rebind
            		// from starting a second thread.
            		if(!list_is_available && !loader_started){
                    loader_started = true;
                    (new Thread(){
                        public void run()
                        {
                        	// Ensures this thread calls load_artistList at most once.
                        	boolean load_started = false;
                            // wait until the artist list is loaded; start loading here if it is not loaded in the background
                            while(!ErnisRemoteActivity.get_artistListReady()){
                            	if(!load_started){
                                	// With background loading on (the default), the list is loaded
                                	// elsewhere and this thread only waits; otherwise the thread
                                	// starts the load itself.
                                	boolean loading_liste_inBackground = prefs.getBoolean("load_lists_on_start_in_background", true);
                                	if(!loading_liste_inBackground){
                                    	ErnisRemoteActivity.load_artistList();
                                    	load_started = true;
                                	}
                            	}
                                try {
                                    // Polls every 10 ms until ErnisRemoteActivity reports the list
                                    // ready.
                                    Thread.sleep(10);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            // The rows are filled on the UI thread, so the list sees its count
                            // change only with the refresh.
                            runOnUiThread(new Runnable(){
                                public void run()
                                {
                                    response = ErnisRemoteActivity.get_artistList();
                                    for (int i=0; i<response.size(); i++){
                                        adapter.foundTag("", response.get(i));
                                    }
                                    // On an empty list searchDone is not called, so the dialog
                                    // stays up and getCount stays 0.
                                    if (response.size()>0){
                                        adapter.searchDone();
                                        // Queued after the refresh that searchDone posts, so the
                                        // saved position is applied once the rows are in the list.
                                        startpositionSet.removeMessages(-1);
                                        startpositionSet.sendEmptyMessage(-1);
                                    }
                                }
                            });
                        }
                    }).start();
            		}
                }
            }catch(Exception e)
            {
                Log.e(TAG, "onServiceConnected:" + e.getMessage());
            }
           
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Clearing the session makes the key and context-menu handlers skip their work until
            // the next bind.
            backend = null;
            session = null;
        }
    };
    
    
    /**
     * Holds the artist rows. Each row accepted by foundTag adds one entry to results and one to
     * sort_keys, and searchDone builds one section letter per row. Sections map to positions one
     * to one, so the fast-scroll index shows each row's letter.
     */
    public class ArtistsAdapter extends BaseAdapter implements TagListener, SectionIndexer
    {
        protected List<Response> results = new LinkedList<Response>();
        public List<String> sort_keys = new ArrayList<String>();
        protected Context context;
        protected LayoutInflater inflater;
        protected String[] sections;
        
        public ArtistsAdapter(Context context)
        {
            this.context = context;
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * The container argument is ignored. Only rows with a non-empty name not starting with
         * "mshc" are kept.
         */
        public void foundTag(String container, Response result)
        {
            if(result==null)
                return;
            try
            {    
                if (iTunes11){
                	if (result.containsKey("minm")){
                		String data = result.getString("minm");
                        // Entries that are empty or start with "mshc" are skipped, so results and
                        // sort_keys stay the same length.
                        if(data!=null && data.length()>0 && !data.startsWith("mshc")){
                        	results.add(result);
                        	// The sort key drops every "The " and is upper-cased with the US
                        	// locale: "The Beatles" gives "BEATLES", and "Into The Wild" gives
                        	// "INTO WILD".
                        	sort_keys.add(data.replaceAll("The ","").toUpperCase(Locale.US));
                        }
                    }
                        
                }
                else
                    if (result.containsKey("mlit")){
                        String data = result.getString("mlit");
                        if(data!=null && data.length()>0 && !data.startsWith("mshc")){
	                        results.add(result);
	                        sort_keys.add(data.replaceAll("The ","").toUpperCase(Locale.US));
                        }
                    }
                
            }catch(Exception e)
            {
                Log.w(TAG, "foundTag:" + e.getMessage());
            }
        }

        /**
         * Builds the section letters, marks the list as searched, posts a refresh, closes the
         * dialog, and may open an artist screen.
         */
        public void searchDone()
        {
        	int count = results.size();
        	sections = new String[count];
        	String candidate = "";
            for(int x=0; x<count; x++){
            	Response row = (Response)getItem(x);
            	try {
                    if (iTunes11)
                    	candidate = row.getString("minm");
                    else
                    	candidate = row.getString("mlit");
                    
				} catch (Exception e) {
					e.printStackTrace();
				}
            	
            	// A missing or empty name gets the section "_".
            	if (candidate == null) candidate = "";
            	if (candidate.length() == 0)
            		sections[x] = "_";
            	else{
	            	candidate = candidate.toUpperCase();
	            	// Names longer than five characters that start with "THE " use their fifth
	            	// character: "The Who" gives "W", while "THE X", with only five characters,
	            	// gives "T".
	            	if (candidate.length()>5){
		            	if (candidate.startsWith("THE "))
		            		sections[x] = candidate.substring(4,5);
		            	else
		            		sections[x] = candidate.substring(0,1);	
	            	}else
	            		sections[x] = candidate.substring(0,1);
            	}	
            }
            
            // From here on getCount reports results.size().
            search_is_done = true;
            try
            {
                if(!leaving_activty.get())
                {
                	// The refresh goes through the handler. Removing the pending message first keeps
                	// at most one refresh queued.
                	resultsUpdated.removeMessages(-1);
                    resultsUpdated.sendEmptyMessage(-1);
                }
            }
            catch(Exception e)
            {
                Log.w(TAG, "searchDone:" + e.getMessage());
            }
            
            if(progDailog!=null && progDailog.isShowing()) progDailog.dismiss();
            
            // Rereads the extras, so the jump works even when the list was filled after onCreate.
            if (iTunes11){
               	intend_OpenIt = getIntent().getStringExtra("OpenIt");
               	intend_artist_info = getIntent().getStringExtra("Artist_info");
            	if (intend_OpenIt!=null){
            		if (intend_OpenIt.contains("YES")){
            			String name = "";
            			String artist_ID = "";
            			int end = adapter.getCount();
            			// Opens the first row whose "minm" matches Artist_info exactly, encoded as
            			// in the click handler; an exception on any row ends the search.
            			for(int i=0; i<end; i++) {
            				try {
            					Response response = (Response)adapter.getItem(i);
								name = response.getString("minm");
                                if (name.contentEquals(intend_artist_info)) {
                                	artist_ID = response.getNumberString("asri");
                                	Intent intent = new Intent(ArtistActivity.this, ArtistWahlActivity.class);
									intent.putExtra("Artist_info", intend_artist_info);
	                                intend_artist_info = URLEncoder.encode(intend_artist_info,"UTF-8").replace("+", "%20");
	                                intend_artist_info = intend_artist_info.replace("%27", "%5C'") ;
		                            
		                            intent.putExtra("Artist", intend_artist_info);
		                            intent.putExtra("Artist_ID", artist_ID);
		                            global_variables.set_last_artist(intend_artist_info);
		                            global_variables.set_last_artist_id(artist_ID);
		                            startActivityForResult(intent,1);
		                            break;
                                }
							} catch (Exception e) {
								e.printStackTrace();
								return;
							}
            			}
            		}
            	}else{ 
            		// Otherwise it reopens the last clicked artist, but only when both its name
            		// and id are stored and the "show_last_artist" preference (on by default)
            		// allows it.
            		if (last_artist.length()==0 || last_artist_id.length()==0){
            			return;
            		}
            		if (!show_last_artist)
            			return;
            	    // The readable name was stored at click time, while last_artist holds the
            	    // encoded form.
            	    String send_artist_info = global_variables.get_artist_info();
                	Intent intent = new Intent(ArtistActivity.this, ArtistWahlActivity.class);
                    intent.putExtra("Artist", last_artist);
                    intent.putExtra("Artist_ID", last_artist_id);
                    intent.putExtra("Artist_info", send_artist_info);
                    startActivityForResult(intent,1);
            	}
            }else{ 
        		// Without iTunes11 no id was stored, so only the name is needed and an empty
        		// Artist_ID is sent.
        		if (last_artist.length()==0 || !show_last_artist)
        			return;
        	    String send_artist_info = global_variables.get_artist_info();
            	Intent intent = new Intent(ArtistActivity.this, ArtistWahlActivity.class);
                intent.putExtra("Artist", last_artist);
                intent.putExtra("Artist_ID", "");
                intent.putExtra("Artist_info", send_artist_info);
                startActivityForResult(intent,1);
        	}
        }

        /**
         * results is a LinkedList, so each lookup walks the list up to position.
         */
        public Object getItem(int position)
        {
            return results.get(position);
        }

        public long getItemId(int position)
        {
            return position;
        }

        public int getCount()
        {
            // Until searchDone has run, the list reports no rows, even though results may already
            // hold entries.
            if(!search_is_done)
                return 0;
            else
                return results.size();
        }
        
        /**
         * Clears results only; sort_keys and sections keep their old entries.
         */
        public void deleteResults(){
            results.clear();
        }
        
        public View getView(int position, View convertView, ViewGroup parent)
        {
            try
            {
                // A recycled row view is reused; a new one is inflated only when none is passed
                // in.
                if(convertView == null)
                    convertView = inflater.inflate(R.layout.element_artist, parent, false);
                // While leaving, the row is returned without setting its text.
                if(!leaving_activty.get())
                {
		            Response res = (Response)getItem(position);
		        	String text = "";
		        	if (iTunes11){
		        		text = res.getString("minm");
		        	}
		        	else
		                text = res.getString("mlit");
		            ((TextView)convertView.findViewById(R.id.artist)).setText(text);
		            ((TextView)convertView.findViewById(R.id.artist)).setSelected(true);
                }
                return convertView;
            }
            catch(Exception e)
            {
                Log.w(TAG, "getView:" + e.getMessage());
            }
			return convertView;


        }

        /**
         * Ids are positions, so they stay stable only while the rows do not change.
         */
        public boolean hasStableIds()
        {
            return true;
        }

        public Object[] getSections() {
			return sections;
		}

		@Override
		public int getPositionForSection(int section) {
			return section;
		}

		@Override
		public int getSectionForPosition(int position) {
			return position;
		}
    }
    
    
    /**
     * Created on the UI thread with the activity, so the refresh that searchDone posts runs on
     * that thread.
     */
    public Handler resultsUpdated = new Handler()
    {
        public void handleMessage(Message msg)
        {
            adapter.notifyDataSetChanged();
        }
    };
    
    public Handler startpositionSet = new Handler()
    {
        public void handleMessage(Message msg)
        {
    		// Restores the position saved in onDestroy, once the loader thread has filled the
    		// list.
    		int index = global_variables.get_artistlist_lastindex ();
    		if (index<=adapter.getCount())
    			list.setSelectionFromTop(index, 0);
        }
    };
    
    
    /**
     * Takes a View so it can serve as a button's click handler; it leaves DJ-request mode and
     * sends CANCEL_REQUEST_MODE back before finishing.
     */
    public void cancel_DJRequestMode(View v){
    	leaving_activty.set(true);
    	global_variables.set_dj_request_state(false);
       	ErnisRemoteActivity.set_customResultCode (Constants.CANCEL_REQUEST_MODE);
       	finish();
    }
    
    
 	/**
 	 * The same for up-next-add mode, sending DONE_ADD_MODE instead.
 	 */
 	public void done_UpNextAddMode(View v){
    	leaving_activty.set(true);
    	global_variables.set_up_next_add_state(false);
       	ErnisRemoteActivity.set_customResultCode (Constants.DONE_ADD_MODE);
       	finish();
    }
 	
}
