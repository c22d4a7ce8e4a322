/*
 * Shows the radio genres of the connected library as a list and opens the station list of the
 * genre the user taps. onStart binds Background_Service, and onServiceConnected takes its session.
 * On the first connection only, it starts a thread that has Library read the genre list into
 * RadioAdapter, which keeps each response carrying "minm" through foundTag. searchDone then marks
 * the search finished and posts a refresh through the static resultsUpdated handler, which redraws
 * through the static adapter. When the genre screen reports cancel, random play or add-done, the
 * code is passed back to the caller and this screen closes too.
 */
package de.ZendeDor.Remote;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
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
import de.ZendeDor.Remote.daap.Library;
import de.ZendeDor.Remote.daap.Response;
import de.ZendeDor.Remote.daap.Session;

import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class RadioActivity extends BaseBrowseActivity {
	public static final String TAG = RadioActivity.class.toString();
    /**
     * Opened in onCreate and closed by searchDone or onDestroy, whichever comes first.
     */
    private ProgressDialog progDailog;
	/**
	 * Until this is true, getCount reports no rows, so the list stays empty while genres are still
	 * arriving.
	 */
	protected boolean search_is_done = false;
    protected Global_Variables global_variables;
	protected Bitmap blank;
	protected Background_Service backend;
	protected ListView list;
	protected Session session;
	protected Library library;
	protected SharedPreferences prefs;
    /**
     * Set when the screen is being left; getView then still inflates rows but leaves their text
     * unset. onStart clears it again.
     */
    protected final AtomicBoolean leaving_activty =
            new AtomicBoolean(false);
	/**
	 * Static so that the static handler can reach it; it points at the adapter of the most
	 * recently created instance.
	 */
	protected static RadioAdapter adapter;
	/**
	 * Created when the class loads; handleMessage only redraws the list, whatever the message
	 * holds.
	 */
	public static Handler resultsUpdated = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			adapter.notifyDataSetChanged();
		}
	};
	/**
	 * Row 0 is a fixed header and the other rows are the received genre responses; the adapter is
	 * also the listener that Library reports into.
	 */
	public class RadioAdapter extends BaseAdapter implements TagListener {
		protected Context context;
		protected LayoutInflater inflater;
		protected List<Response> results = new LinkedList<Response>();
		/**
		 * Makes the padding in searchDone happen at most once per adapter, even if searchDone runs
		 * again.
		 */
		boolean firsttime = true;
		public RadioAdapter(Context context) {
			this.context = context;
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public void foundTag(String name, Response value) {
			if(value == null)
			{
				return;
			}
			// Only responses that carry a name under "minm" become rows; all others are dropped.
			if (value.containsKey("minm")) {
				results.add(value);
			}
		}
		@Override
		public void searchDone() {
			// Runs on the reading thread. The padding and the done flag change what getCount
			// returns, so they change on the UI thread, right before the refresh.
			runOnUiThread(new Runnable() {
				public void run() {
					// Row 0 is the header and getItem() is shifted by one, so the last
					// result is added once more to keep every result visible.
					if(firsttime && !results.isEmpty())
					{
						firsttime = false;
						results.add(results.get(results.size() - 1));
					}
					search_is_done = true;
					// Also while the screen is left: its list would otherwise keep the old count.
					// Drops any refresh still queued, so a burst of updates leaves a single
					// pending refresh.
					resultsUpdated.removeMessages(-1);
					resultsUpdated.sendEmptyMessage(-1);
				}
			});
            if(progDailog != null && progDailog.isShowing())
            {
                progDailog.dismiss();
            }
		}

		@Override
		public Object getItem(int position) {
			// Position 1 reads results[0]; position 0 is the header, which getView builds without
			// calling this.
			return results.get(position - 1);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public int getCount() {
			// Example: three genres are padded to four results, so the count is 4: the header plus
			// rows 1 to 3 showing results 0 to 2. With no genres there is no padding, the count is
			// 0 and not even the header shows.
			if (!search_is_done) {
				return 0;
			}
			return results.size();
		}

		public int getCountforStart() {
			// The raw size, independent of search_is_done and including the padding entry.
			return results.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
            try {
            // Row 0 is the header
            if (position == 0) {
                // The header is inflated fresh on every call and never taken from a recycled view.
                convertView = inflater.inflate(R.layout.element_information_grey_center,
                        parent, false);
                if(!leaving_activty.get())
                {
                    TextView tv = (TextView) convertView.findViewById(R.id.information);
                    tv.setText("Radio Genres");
                    tv.setSelected(true);
                }

            } else {
                if (convertView == null) {
                    convertView = inflater.inflate(
                            R.layout.element_radio, parent, false);
                } else {
                    // A recycled view is reused only when its root id matches the row layout, so a
                    // recycled header view is replaced by a new row.
                    if (convertView.getId() != R.id.element_radio) {
                        convertView = inflater.inflate(
                                R.layout.element_radio, parent, false);
                    }
                }
                if(!leaving_activty.get())
                {
                    final String name = ((Response) getItem(position)).getString("minm");
                    TextView tv = (TextView) convertView.findViewById(R.id.radio);
                    tv.setText(name);
                    tv.setSelected(true);
                }
            }
            }catch(Exception e){
                // Any failure while building a row is only logged, and the view built so far is
                // returned.
                Log.d(TAG,String.format(Locale.US, "onCreate Error: %s", e.getMessage()));
            }
            return convertView;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		Log.w(TAG, "GenreWahlActivity: onActivityResult");
		// Each of these three result codes is handed on unchanged to the caller, and this screen
		// closes too, so the browse screens unwind together. Any other code leaves this screen
		// open.
		if (resultCode == Constants.CANCEL_REQUEST_MODE) {
            leaving_activty.set(true);
            setResult(Constants.CANCEL_REQUEST_MODE);
			finish();
		}
        if (resultCode == Constants.ALBUM_RANDOMPLAY) {
            leaving_activty.set(true);
            setResult(Constants.ALBUM_RANDOMPLAY);
            finish();
        }
        if (resultCode == Constants.DONE_ADD_MODE) {
            leaving_activty.set(true);
            setResult(Constants.DONE_ADD_MODE);
            finish();
        }
	}

	@Override
	public void onStart() {
		super.onStart();
        // onStop set the flag; the screen is visible again, so rows should be filled.
        leaving_activty.set(false);
		// Bound through the application context and unbound in onStop, so the binding follows the
		// screen's visibility.
		getApplicationContext().bindService(new Intent(this, Background_Service.class),
				connection, Context.BIND_AUTO_CREATE);
	}
	
	@Override
	protected void onResume() 
	{
		// The window flags are set before super.onResume; with "fullscreen" off the window is
		// forced out of fullscreen.
		if (prefs.getBoolean("fullscreen", false)) {
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		} else {
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		super.onResume();
	}
	

	@Override
	public void onStop() {
		super.onStop();
        // Set before unbinding, so rows drawn while the screen goes away stay blank.
        leaving_activty.set(true);
        getApplicationContext().unbindService(connection);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A loading dialog still showing would leak its window.
		if(progDailog != null && progDailog.isShowing())
		{
			progDailog.dismiss();
		}
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	finish();
        	return true;
        }
        else if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP))
        {
        	// Volume changes in steps of 5, and only while the main remote screen is not flagged
        	// destroyed. With a session the key is consumed either way; without one it is passed
        	// on to the system.
        	if(session  != null)
        	{
				if(!Global_Variables.getInstance().get_ernisremoteactivity_isdestroyed())
		        	ErnisRemoteActivity.incrementVolume(5);
        		return true;
        	}
            else
            {
                return false;
            }
        }
        else if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN))
        {
        	if(session  != null)
        	{
        		if(!Global_Variables.getInstance().get_ernisremoteactivity_isdestroyed())
        			ErnisRemoteActivity.incrementVolume(-5);
        		return true;
        	}
            else
            {
                return false;
            }
        }
        else {
            return false;
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
        global_variables = Global_Variables.getInstance();
        setContentView(R.layout.background_standard_list_radio);
        list = getListView();
        setListAdapter(adapter = new RadioAdapter(RadioActivity.this));
        // Indeterminate and cancelable by the user; otherwise it stays up until searchDone
        // dismisses it.
        progDailog = ProgressDialog.show(RadioActivity.this, getString(R.string.loading_radio_genres), getString(R.string.please_wait___), true);
        progDailog.setCancelable(true);
		registerForContextMenu(getListView());
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// Position 0 is the header row
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                try {
                if(session != null)
                {
                    // The header row carries no genre, so taps on it are ignored.
                    if(position != 0)
                    {
                        try {
                            Response response = (Response) adapter.getItem(position);
                            String Radiogenre = response.getString("minm");
                            String Radiogenre_id_hex = response.getNumberHex("miid");
                            String Radiogenre_id = response.getNumberString("miid");
                            if (Radiogenre != null && Radiogenre.length() > 0) {
                                Intent resultIntent = new Intent(RadioActivity.this, RadioGenreWahlActivity.class);
                                resultIntent.putExtra("Radio_Genre", Radiogenre);
                                // The genre goes both into the extras for the next screen and into
                                // Global_Variables: its name, the encoded name, and "miid" as a
                                // number string and as hex.
                                global_variables.set_last_radio_genre(Radiogenre);
                                // Example: "Rock 'n' Roll" encodes to "Rock+%27n%27+Roll" and then
                                // becomes "Rock%20%5C'n%5C'%20Roll", with spaces as %20 and each
                                // apostrophe as %5C followed by a literal apostrophe.
                                String url = URLEncoder.encode(Radiogenre, "UTF-8").replace("+", "%20").replace("%27", "%5C'");
                                resultIntent.putExtra("Radio_Genre_Unicode", url);
                                resultIntent.putExtra("Radio_Genre_ID", Radiogenre_id);
                                resultIntent.putExtra("Radio_Genre_ID_Hex", Radiogenre_id_hex);
                                global_variables.set_last_radio_genre_unicode(url);
                                global_variables.set_last_radio_genre_id(Radiogenre_id);
                                global_variables.set_last_radio_genre_id_hex(Radiogenre_id_hex);
                                // Request code 1; the outcome comes back through onActivityResult.
                                startActivityForResult(resultIntent, 1);
                            }
                        } catch (Exception e) {
                            Log.w(TAG, "onItemClick:" + e.getMessage());
                        }
                    }
                }
                }catch(Exception e){
                    Log.w(TAG, "onItemClick:" + e.getMessage());
                }
            }
       });
    }

    /**
     * Bound to a button; leaves DJ request mode and reports the cancel code so the caller can
     * close as well.
     */
    public void cancel_DJRequestMode(View v) {
        leaving_activty.set(true);
        global_variables.set_dj_request_state(false);
        setResult(Constants.CANCEL_REQUEST_MODE);
        finish();
    }
	/**
	 * Leaves up-next add mode and reports DONE_ADD_MODE, so the caller can close as well.
	 */
	public void done_UpNextAddMode(View v) {
        leaving_activty.set(true);
        global_variables.set_up_next_add_state(false);
        setResult(Constants.DONE_ADD_MODE);
        finish();
	}
	// Opens the radio favorites list
	public void buttonRadioFavorites(View view) {
		Intent resultIntent = new Intent(this, RadioFavoritesActivity.class);
		startActivityForResult(resultIntent, 1);
	}
	
    public ServiceConnection connection = new ServiceConnection() {
    	@Override
    	public void onServiceConnected(ComponentName name, IBinder service) 
    	{
    		try
    		{
                backend = ((Background_Service.BackendBinder) service).getService();
                session = backend.getSession(false);
            	// Without a session there is nothing to load, so searchDone runs at once to close
            	// the dialog. Since results is empty, the list shows no rows.
            	if( session == null)
            	{
                    adapter.searchDone();
            		return;
            	}
            	// Loads once, on the first connection (library is set when it starts), since this
            	// runs on every rebind after onStart.
            	if(library == null)
            	{
                    library = new Library(session);
                    // Reading runs off the UI thread; Library is given the adapter as its listener
                    // and ends with searchDone.
                    new Thread() {
                        public void run() {
                            if(library != null) {
                                library.readRadioGenreList(adapter);
                            }
                        }
                    }.start();
            	}
    		}catch(Exception e){
    			Log.e(TAG,"onServiceConnected:" + e.getMessage());
    		}
    	}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Cleared so that key handling and taps see no session until the next connection.
			backend = null;
			session = null;
		}
    };
}
