/*
 * Shows the library's genres in a list, taken from a genre list that ErnisRemoteActivity loads and
 * caches. If that list is ready in onCreate, the adapter is filled at once. Otherwise, once the
 * service binds, a worker thread polls until the list is ready and then fills the adapter.
 * Handlers bring the refresh and the scroll restore back to the UI thread. The shared
 * leaving_activty flag stops the thread and the UI updates once the screen stops or finishes.
 * Result codes from deeper screens and the two mode buttons are passed to ErnisRemoteActivity as
 * its custom result code before this screen finishes.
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.ZendeDor.Remote.Trial.R;
import de.ZendeDor.Remote.daap.Response;
import de.ZendeDor.Remote.daap.Session;

import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The Genres tab: all genres of the library from ErnisRemoteActivity's preloaded genre list. A tap
 * opens the genre's artists (before iTunes 11) or all its albums (iTunes 11 and later).
 */
public class GenreActivity extends BaseBrowseActivity {
	public static final String TAG = GenreActivity.class.toString();
    /**
     * Copied from Global_Variables in onCreate; openGenre reads it to choose which screen a genre
     * opens.
     */
    protected static boolean iTunes11 = false;

    protected ListView list;
    protected GenreAdapter adapter;
    protected SharedPreferences prefs;
    protected Session session;
    protected Background_Service backend;

    protected boolean dj_request_modus = false;
    protected boolean up_next_add_state = false;
    /**
     * Read by the worker thread, the adapter and the handlers: set true in onStop and before every
     * finish, and false again in onStart, so work that is still running stops touching the list.
     */
    protected final AtomicBoolean leaving_activty = new AtomicBoolean(false);
    protected List<Response> response = new LinkedList<Response>();

    /**
     * True when ErnisRemoteActivity's genre list was already loaded at onCreate; the worker thread
     * is then never started.
     */
    protected boolean list_is_available = false;
    /**
     * Set only by searchDone; until then getCount reports 0, so a half-filled results list is
     * never shown.
     */
    protected boolean search_is_done = false;

	Global_Variables global_variables;

    private ProgressDialog progDailog;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        Log.w(TAG, "GenreActivity: onActivityResult");
        // These result codes are copied into ErnisRemoteActivity and this screen finishes too, so
        // the whole chain of screens unwinds with the same code.
        if (resultCode == Constants.CANCEL_REQUEST_MODE || resultCode == Constants.ALBUM_RANDOMPLAY || resultCode == Constants.DONE_ADD_MODE || resultCode == Constants.START_GENIUS_FROM_EVERYWHERE) {
        	// Set before finish so the loader thread and the pending handlers leave the list alone
        	// while the screen goes away.
        	leaving_activty.set(true);
          	ErnisRemoteActivity.set_customResultCode (resultCode);
          	finish();
        }else if (resultCode == 0) {
        	// back from the genre: it is not reopened on the next visit
        	global_variables.set_last_genre("");
        	global_variables.set_last_genre_unicode("");
        }
    }


    @Override
    public void onStart()
    {
        super.onStart();
        leaving_activty.set(false);
        // The binding uses the application context and is paired with the unbind in onStop; the
        // connection's onServiceConnected starts the loading.
        getApplicationContext().bindService(new Intent(this, Background_Service.class),connection,Context.BIND_AUTO_CREATE);
    }


    @Override
    protected void onResume()
    {
        // The fullscreen preference is read on every resume, so a change made in the settings
        // shows when the user comes back.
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
        // Saved as the first visible row; startpositionSet scrolls back to it when the screen is
        // next filled.
        global_variables.set_genre_lastindex (list.getFirstVisiblePosition());
    }


	public boolean onKeyDown(int whichKey, KeyEvent keyevent)
	{
		if (whichKey == KeyEvent.KEYCODE_BACK)
		{
			// Back leaves DJ-request and up-next-add mode, so the screens opened next use the
			// normal layout.
			if (global_variables.get_dj_request_state())
				global_variables.set_dj_request_state(false);
			if (global_variables.get_up_next_add_state())
				global_variables.set_up_next_add_state(false);
			finish();
			return true;
		}
        else if (whichKey == KeyEvent.KEYCODE_VOLUME_UP || whichKey == KeyEvent.KEYCODE_VOLUME_DOWN)
        {
            // Without a session the key is not consumed and the system handles the volume.
            if (session==null) return false;
            // The key is consumed even when the player screen is gone, so the device volume does
            // not change; each press moves the library volume by 5.
            if (!global_variables.get_ernisremoteactivity_isdestroyed())
            	ErnisRemoteActivity.incrementVolume(whichKey == KeyEvent.KEYCODE_VOLUME_UP ? 5 : -5);
            return true;
        }
		return false;
	}


    @Override
    public void onCreate(Bundle state)
    {
        super.onCreate(state);
        // Cleared at the start so an earlier result code is not passed on by mistake.
        ErnisRemoteActivity.set_customResultCode (0);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
   		global_variables = Global_Variables.getInstance();
   		iTunes11 = global_variables.get_iTunes11();
    	dj_request_modus = global_variables.get_dj_request_state();
		up_next_add_state = global_variables.get_up_next_add_state();

        // DJ-request mode takes precedence over up-next-add mode when choosing the layout.
        if (dj_request_modus)
        	setContentView(R.layout.background_standard_list_dj_request);
        else if (up_next_add_state)
    		setContentView(R.layout.background_standard_list_upnext_add_songs);
        else
        	setContentView(R.layout.background_standard_list);
        this.list = getListView();
        this.adapter = new GenreAdapter(this);
        setListAdapter(this.adapter);

        // If the list was already loaded, the adapter is filled right away. Otherwise a cancelable
        // progress dialog shows until onServiceConnected finishes loading.
        list_is_available = ErnisRemoteActivity.get_genreListReady();
        if (!list_is_available){
            progDailog = ProgressDialog.show(this, getString(R.string.genres_capital), getString(R.string.please_wait___), true);
            progDailog.setCancelable(true);
        }
        else{
        	response = ErnisRemoteActivity.get_genreList();
	        for (int i=0; i<response.size(); i++){
		            adapter.foundTag("", response.get(i));
	        }
	        adapter.searchDone();
	        // Called directly because onCreate already runs on the UI thread; the message argument
	        // is not used.
	        startpositionSet.handleMessage(null);
        }

        getListView().setOnItemClickListener
        (
        	new AdapterView.OnItemClickListener()
        	{
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    String genre = genreName((Response)adapter.getItem(position));
                    // Rows without a name are ignored.
                    if (genre == null || genre.length() <= 0)
                        return;
                    openGenre(genre);
                }
            }
        );
    }


    // Flat browse entries carry the name in "mlit", others in "minm".
    protected static String genreName(Response result)
    {
        // Returns null for a null entry; the caller and foundTag treat null like an empty name.
        if (result == null) return null;
        return result.containsKey("mlit") ? result.getString("mlit") : result.getString("minm");
    }


    /**
     * Opens the genre the same way the player's cover menu does and keeps it as the last genre.
     */
    protected void openGenre(String genre)
    {
        try
        {
            // "Guns N' Roses" becomes "Guns%20N%5C'%20Roses".
            String genre_unicode = URLEncoder.encode(genre,"UTF-8").replace("+", "%20").replace("%27", "%5C'");
            // The request code 1 brings the child's result code back to onActivityResult, which
            // unwinds or clears the last genre.
            Intent intent;
            // iTunes 11 and later open the genre's albums for all artists, so Artist and
            // Artist_Unicode are passed empty.
            if (iTunes11) {
                intent = new Intent(GenreActivity.this, GenreArtistWahlActivity.class);
                intent.putExtra("All_Album", "YES");
                intent.putExtra("Artist", "");
                intent.putExtra("Artist_Unicode", "");
                intent.putExtra("Genre_Unicode", genre_unicode);
            } else {
                intent = new Intent(GenreActivity.this, GenreWahlActivity.class);
                intent.putExtra("Genre", genre);
                intent.putExtra("Genre_Unicode", genre_unicode);
            }
            // Kept so startpositionSet can reopen this genre if the screen is created again before
            // the user comes back from it.
            global_variables.set_last_genre(genre);
            global_variables.set_last_genre_unicode(genre_unicode);
            startActivityForResult(intent,1);
        }
        catch(Exception e)
        {
            // An encoding failure only logs, and no screen opens.
            Log.w(TAG, "openGenre:" + e.getMessage());
        }
    }


    public ServiceConnection connection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            try
            {
                backend = ((Background_Service.BackendBinder)service).getService();
                // getSession(false) never connects, so this screen only uses a session that
                // already exists.
                session = backend.getSession(false);
                if (session==null)
                {
                    // With no session, searchDone still runs, so the progress dialog goes away and
                    // the list stays empty.
                    adapter.searchDone();
                    return;
                }
                // A rebind after onStop/onStart finds the adapter already filled.
                if (adapter.getCount() == 0 && !list_is_available)
                    (new Thread(){
                        public void run()
                        {
                        	// The load is requested at most once; when lists load in the
                        	// background at start, this thread only waits.
                        	boolean load_started = false;
                            // wait until the genre list is loaded; start loading here if it is not loaded in the background
                            while(!ErnisRemoteActivity.get_genreListReady()){
                            	if(!load_started){
                                	if(!prefs.getBoolean("load_lists_on_start_in_background", true)){
                                    	ErnisRemoteActivity.load_genreList();
                                    	load_started = true;
                                	}
                            	}
                                // Checked every 10 ms, so the thread ends soon after onStop or
                                // finish instead of polling forever.
                                if (leaving_activty.get()) return;
                                try {
                                    Thread.sleep(10);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Runs on the worker thread; only the refresh and the scroll restore
                            // are handed to the UI thread.
                            response = ErnisRemoteActivity.get_genreList();
                            for (int i=0; i<response.size(); i++){
        		                adapter.foundTag("", response.get(i));
                            }
	                    	adapter.searchDone();
	                        // Removing the pending message first leaves at most one restore
	                        // queued.
	                        startpositionSet.removeMessages(-1);
	                        startpositionSet.sendEmptyMessage(-1);
                        }
                    }).start();
            }catch(Exception e)
            {
                Log.e(TAG, "onServiceConnected:" + e.getMessage());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // After a disconnect, volume keys fall back to the system until the next bind.
            backend = null;
            session = null;
        }
    };


    /**
     * Receives entries through foundTag, holds them in results, and shows each genre name in an
     * element_artist row.
     */
    public class GenreAdapter extends BaseAdapter implements TagListener
    {
        protected List<Response> results = new LinkedList<Response>();
        protected LayoutInflater inflater;

        public GenreAdapter(Context context)
        {
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void foundTag(String container, Response result)
        {
            // Empty names and the "mshc" sort headers of flat lists are skipped.
            String data = genreName(result);
            // For example an entry with mlit "mshc..." or an empty name never becomes a row.
            if(data!=null && data.length()>0 && !data.startsWith("mshc"))
            	results.add(result);
        }

        public void searchDone()
        {
            // Set before the refresh is posted, so notifyDataSetChanged already sees the full
            // count.
            search_is_done = true;
            if(!leaving_activty.get())
            {
            	resultsUpdated.removeMessages(-1);
                resultsUpdated.sendEmptyMessage(-1);
            }
            // Dismisses the progress dialog that onCreate shows when the list was not yet loaded.
            if(progDailog!=null && progDailog.isShowing()) progDailog.dismiss();
        }

        public Object getItem(int position)
        {
            return results.get(position);
        }

        public long getItemId(int position)
        {
            // The row position is the id, which hasStableIds reports as stable.
            return position;
        }

        public int getCount()
        {
            // Until searchDone has run, the list reports no rows.
            if(!search_is_done)
                return 0;
            else
                return results.size();
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            try
            {
                // Reuses a recycled row when the list offers one and inflates a new row only when
                // none is offered.
                if(convertView == null)
                    convertView = inflater.inflate(R.layout.element_artist, parent, false);
                // A leaving screen leaves the recycled row's old text unchanged.
                if(!leaving_activty.get())
                {
		            ((TextView)convertView.findViewById(R.id.artist)).setText(genreName((Response)getItem(position)));
		            ((TextView)convertView.findViewById(R.id.artist)).setSelected(true);
                }
            }
            catch(Exception e)
            {
                Log.w(TAG, "getView:" + e.getMessage());
            }
			return convertView;
        }

        public boolean hasStableIds()
        {
            return true;
        }
    }


    /**
     * Created on the UI thread with the activity, so notifyDataSetChanged runs there even when the
     * worker thread posts the message.
     */
    public Handler resultsUpdated = new Handler()
    {
        public void handleMessage(Message msg)
        {
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * On the UI thread once the adapter is filled: restores the scroll position and reopens the
     * last genre, if one was kept.
     */
    public Handler startpositionSet = new Handler()
    {
        public void handleMessage(Message msg)
        {
    		// An index above the row count is skipped, so a position saved from a longer list is
    		// not applied.
    		int index = global_variables.get_genre_lastindex ();
    		if (index<=adapter.getCount())
    			list.setSelectionFromTop(index, 0);
    		String last_genre = global_variables.get_last_genre();
    		// The last genre is cleared when the user comes back from it with result 0, so only a
    		// genre that was left open is reopened here.
    		if (last_genre.length() > 0 && !leaving_activty.get())
    			openGenre(last_genre);
        }
    };


    /**
     * This takes a View so it can serve as a click handler.
     */
    public void cancel_DJRequestMode(View v){
    	// Like cancel_DJRequestMode below, it stops background work, clears the mode flag and
    	// passes the code to ErnisRemoteActivity before finishing.
    	leaving_activty.set(true);
    	global_variables.set_dj_request_state(false);
       	ErnisRemoteActivity.set_customResultCode (Constants.CANCEL_REQUEST_MODE);
       	finish();
    }


 	public void done_UpNextAddMode(View v){
    	leaving_activty.set(true);
    	global_variables.set_up_next_add_state(false);
       	ErnisRemoteActivity.set_customResultCode (Constants.DONE_ADD_MODE);
       	finish();
    }

}
