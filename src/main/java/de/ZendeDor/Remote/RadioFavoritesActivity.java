/*
 * Lists the radio stations saved in RadioStationDatabase and plays one on the connected session
 * when it is tapped or picked from the context menu, which can also delete it. onCreate copies
 * every stored row into five parallel lists in RadioStationAdapter and posts a refresh through
 * resultsUpdated. Once the Background_Service binding delivers a session, a polling thread checks
 * the current track name every 200 ms and refreshes the list when it changes. After that refresh,
 * the row whose station name matches is drawn with the highlighted layout. destroyThread is
 * cleared in onStart and set in onDestroy, which ends that thread.
 */
package de.ZendeDor.Remote;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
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
import android.widget.TextView;

import de.ZendeDor.Remote.Trial.R;
import de.ZendeDor.Remote.daap.Session;
import de.ZendeDor.Remote.util.RadioStationDatabase;

import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class RadioFavoritesActivity extends BaseBrowseActivity {
	public static final String TAG = RadioFavoritesActivity.class.toString();
	protected Background_Service backend;
	protected ListView list;
	protected Session session;
	protected SharedPreferences prefs;
	/**
	 * Until this is true, getCount reports no rows; updateList sets it.
	 */
	protected boolean search_is_done = false;
	protected RadioStationDatabase radioStationDB;
    /**
     * Polled by Playstaus_Thread before and after each sleep; setting it ends the loop within
     * about one 200 ms sleep.
     */
    protected final AtomicBoolean destroyThread =
            new AtomicBoolean(false);

	// Name of the currently playing radio station
    private static String CurrentRadioStation = "";

    
	protected RadioStationAdapter adapter;
	/**
	 * Five lists indexed alike: entry i of each list belongs to the same saved station, so they
	 * change only together, through addRadioStation and deleteList.
	 */
	public class RadioStationAdapter extends BaseAdapter {
		protected Context context;
		protected LayoutInflater inflater;
        protected List<String> RadioStation = new LinkedList<String>();
        protected List<String> RadioStation_ID_HEX = new LinkedList<String>();
        protected List<String> RadioGenre = new LinkedList<String>();
        protected List<String> RadioGenre_ID = new LinkedList<String>();
        protected List<String> RadioGenre_ID_HEX = new LinkedList<String>();
		
		public RadioStationAdapter(Context context) {
			this.context = context;
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		public void addRadioStation(String station,String Station_ID_HEX,
                                    String radiogenre,String radiogenre_id,
                                    String radiogenre_id_hex){
			RadioStation.add(station);
			RadioStation_ID_HEX.add(Station_ID_HEX);
			RadioGenre.add(radiogenre);
			RadioGenre_ID.add(radiogenre_id);
			RadioGenre_ID_HEX.add(radiogenre_id_hex);
		}
		public void deleteList()
		{
	        RadioStation.clear();
	        RadioStation_ID_HEX.clear();
	        RadioGenre.clear();
	        RadioGenre_ID.clear();
	        RadioGenre_ID_HEX.clear();
		}
		public void updateList(){
			// Also called from the polling thread. Only a message is posted there, and the redraw
			// happens in resultsUpdated on the thread that created the handler. Queued refreshes
			// are dropped first, so at most one stays pending.
			search_is_done = true;
			resultsUpdated.removeMessages(-1);
			resultsUpdated.sendEmptyMessage(-1);
		}
		
		@Override
		public Object getItem(int position) {
			return RadioStation.get(position);
		}
		public String getRadioStation(int position) {
			return RadioStation.get(position);
		}
		public String getRadioStation_ID_HEX(int position) {
			return RadioStation_ID_HEX.get(position);
		}
		public String getRadioGenre(int position) {
			return RadioGenre.get(position);
		}
		public String getRadioGenre_ID(int position) {
			return RadioGenre_ID.get(position);
		}
		public String getRadioGenre_ID_HEX(int position) {
			return RadioGenre_ID_HEX.get(position);
		}
		
		@Override
		public int getCount() {
			if (!search_is_done) {
				return 0;
			}
			return RadioStation.size();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Positions map straight to list indices; this list has no header row.
			final String RadioStationValue = RadioStation.get(position);
			final String RadioGenreValue = RadioGenre.get(position);

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.element_radio_favorite_station, parent, false);
			} else {
				// A recycled view is reused only when its root id matches the station row layout.
				if(convertView.getId() != R.id.element_radio_favorite_station)
				{
					convertView = inflater.inflate(R.layout.element_radio_favorite_station, parent, false);
				}
			}
			// While radio plays and the names match, for example current track "Jazz FM" and
			// station "Jazz FM", the row is rebuilt from the active layout. That layout is
			// inflated fresh and never taken from a recycled view.
			if(ErnisRemoteActivity.get_radio_is_active()) {
                if (CurrentRadioStation != null) {
                    if (CurrentRadioStation.contentEquals(RadioStationValue)) {
                        convertView = inflater.inflate(R.layout.element_radio_favorite_station_active, parent, false);
                    }
                }
            }
			TextView tv = (TextView)convertView.findViewById(R.id.radio_station);
			tv.setText(RadioStationValue);
			tv.setSelected(true);
			tv = (TextView)convertView.findViewById(R.id.radio_genre);
			tv.setText(RadioGenreValue);
			tv.setSelected(true);
			return convertView;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public boolean hasStableIds() {
			return true;
		}
	}
	@Override
	public void onStart() {
		super.onStart();
        // Cleared so that a new polling thread can run after the screen comes back.
        destroyThread.set(false);
		getApplicationContext().bindService(new Intent(this, Background_Service.class),
				connection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onResume() {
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
        // Unbinding leaves the polling thread running; only onDestroy stops it.
        getApplicationContext().unbindService(connection);
	}
    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyThread.set(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.background_radio_favorites_list);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		Global_Variables global_variables =
				Global_Variables.getInstance();
		boolean dj_guest_mode = global_variables.get_dj_guest_mode();

		radioStationDB = new RadioStationDatabase(this);

		list = getListView();

		setListAdapter(adapter = new RadioStationAdapter(RadioFavoritesActivity.this));
		
		registerForContextMenu(getListView());
		
		// Moves to the first row and then reads exactly getCount rows; an empty table gives no
		// iterations and an empty list.
		Cursor c = radioStationDB.fetchAllRadioStations();
		c.moveToFirst();
		for(int index = 0; index < c.getCount(); index++) {
	    	String name = c.getString(c.getColumnIndexOrThrow(RadioStationDatabase.FIELD_STATION));
	    	String name_hex = c.getString(c.getColumnIndexOrThrow(RadioStationDatabase.FIELD_STATION_ID_HEX));
	    	String genre = c.getString(c.getColumnIndexOrThrow(RadioStationDatabase.FIELD_GENRE));
	    	String genre_id = c.getString(c.getColumnIndexOrThrow(RadioStationDatabase.FIELD_GENRE_ID));
	    	String genre_hex = c.getString(c.getColumnIndexOrThrow(RadioStationDatabase.FIELD_GENRE_ID_HEX));
	        adapter.addRadioStation(name,name_hex,genre,genre_id,genre_hex);
	    	
		    c.moveToNext();
		}
		c.close();

		// Marks loading as done and posts a refresh; until now getCount returned 0.
		adapter.updateList();
		registerForContextMenu(getListView());
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
            	// Without a session, taps do nothing.
            	if(session != null)
            	{
                    try {
                            Global_Variables global_variables = Global_Variables.getInstance();
                            String radio_station_id_hex = adapter.getRadioStation_ID_HEX(position);
                            String radio_genre = adapter.getRadioGenre(position);
                            String radio_genre_id = adapter.getRadioGenre_ID(position);
                            String radio_genre_id_hex = adapter.getRadioGenre_ID_HEX(position);
                            try{
                                // The station is started by its genre's hex id and its own hex id.
                                // The genre values are then stored in Global_Variables only if
                                // that call returned without an exception.
                                session.controlPlayRadioStation(radio_genre_id_hex, radio_station_id_hex);
                                global_variables.set_selected_last_radio_genre(radio_genre);
                                global_variables.set_last_radio_genre(radio_genre);
                                // The same encoding as on the genre screen: spaces become %20, and
                                // each apostrophe becomes %5C followed by an apostrophe.
                                String url = URLEncoder.encode(radio_genre,"UTF-8");
                                url = url.replace("+", "%20");
                                url = url.replace("%27", "%5C'");
                                global_variables.set_last_radio_genre_unicode(url);
                                global_variables.set_last_radio_genre_id(radio_genre_id);
                                global_variables.set_last_radio_genre_id_hex(radio_genre_id_hex);
                                // Tells the main remote screen that the playing genre is known.
                                ErnisRemoteActivity.set_radio_genre_is_known(true);
                            }catch (Exception e) {
                                Log.w(TAG, "onItemClick:" + e.getMessage());
                            }
                    }catch(Exception e){
                        Log.w(TAG, "onItemClick:" + e.getMessage());
                    }
            	}
            }
        });
    }

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every other key, volume keys included, returns false and is passed on to the system.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	finish();
        	return true;
        }
        else {
        	return false;
        }
    }
    
    /**
     * An instance handler created on the UI thread while the activity is constructed, so
     * notifyDataSetChanged runs on that thread.
     */
    public Handler resultsUpdated = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			adapter.notifyDataSetChanged();
		}
	};
	
	
	
    protected Thread Playstaus_Thread = new Thread() {
		public void run() {
			String oldSongName = "";
			// Seeds the last known name, so that the first polls refresh only on an actual change.
			CurrentRadioStation = ErnisRemoteActivity.getCurrentTrackName();
			oldSongName = CurrentRadioStation;
			for (;;) {
                if(destroyThread.get()) {
                    break;
                }
            	Log.w(TAG, "AlbumWahlActivity: Playstaus_Thread");
	            try {
					Thread.sleep(200);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
                if(destroyThread.get()) {
                    break;
                }
        			
				oldSongName = CurrentRadioStation;
				CurrentRadioStation = ErnisRemoteActivity.getCurrentTrackName();
				// A refresh is posted only when the name changes: "A" followed by "B" posts one
				// refresh, and later polls that still read "B" post none.
				if(CurrentRadioStation != null) {
	    			if(!CurrentRadioStation.contentEquals(oldSongName)) {
	    				adapter.updateList();
	    			}
				}
				oldSongName = CurrentRadioStation;
                if(destroyThread.get()) {
                    break;
                }
			}
			Log.w(TAG, "AlbumWahlActivity: Playstaus_Thread: Destroyed!");
			return;
		}
	};
	
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
    	// info.position is the long-pressed row; both menu items use it directly as the list
    	// index.
    	final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        menu.setHeaderTitle(R.string.please_select);
        MenuItem play_now = menu.add(R.string.play_now);
        play_now.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if(session != null)
				{
					try {

						Global_Variables global_variables = Global_Variables.getInstance();
						String radio_station_id_hex = adapter.getRadioStation_ID_HEX(info.position);
						String radio_genre = adapter.getRadioGenre(info.position);
						String radio_genre_id = adapter.getRadioGenre_ID(info.position);
						String radio_genre_id_hex = adapter.getRadioGenre_ID_HEX(info.position);

						// Same play request as a tap; the genre is stored only if this call does
						// not throw.
						session.controlPlayRadioStation(radio_genre_id_hex, radio_station_id_hex);

						global_variables.set_selected_last_radio_genre(radio_genre);
						global_variables.set_last_radio_genre(radio_genre);
						String url = URLEncoder.encode(radio_genre,"UTF-8");
						url = url.replace("+", "%20");
						url = url.replace("%27", "%5C'");
						global_variables.set_last_radio_genre_unicode(url);
						global_variables.set_last_radio_genre_id(radio_genre_id);
						global_variables.set_last_radio_genre_id_hex(radio_genre_id_hex);
						ErnisRemoteActivity.set_radio_genre_is_known(true);
					} catch (Exception e) {
						Log.w(TAG, "onCreateContextMenu:" + e.getMessage());
					}
				}
				return true;
			}
		});
        MenuItem delete = menu.add(R.string.delete);
        delete.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
		        
		        // Removes the station by its name, then clears the lists and reads the whole table
		        // again, so that the five lists mirror what the database now holds.
		        radioStationDB.deleteRadioStation(
		        		adapter.RadioStation.get(info.position));		        
		        adapter.deleteList();
		        
				Cursor c = radioStationDB.fetchAllRadioStations();
				c.moveToFirst();
				for(int index = 0; index < c.getCount(); index++) {
			    	String name = c.getString(c.getColumnIndexOrThrow(RadioStationDatabase.FIELD_STATION));
			    	String name_hex = c.getString(c.getColumnIndexOrThrow(RadioStationDatabase.FIELD_STATION_ID_HEX));
			    	String genre = c.getString(c.getColumnIndexOrThrow(RadioStationDatabase.FIELD_GENRE));
			    	String genre_id = c.getString(c.getColumnIndexOrThrow(RadioStationDatabase.FIELD_GENRE_ID));
			    	String genre_hex = c.getString(c.getColumnIndexOrThrow(RadioStationDatabase.FIELD_GENRE_ID_HEX));
			        adapter.addRadioStation(name,name_hex,genre,genre_id,genre_hex);
			    	
				    c.moveToNext();
				}
				c.close();
				adapter.updateList();
				return true;
			}
		});
    }
	
	
    public ServiceConnection connection = new ServiceConnection() {
    	@Override
    	public void onServiceConnected(ComponentName name, IBinder service) 
    	{
    		try 
    		{
                backend = ((Background_Service.BackendBinder) service).getService();
                session = backend.getSession(false);
            	// A Thread can be started only once, so the polling thread is started here only
            	// while it is still NEW. A rebind after onStart does not restart its loop.
            	if(Playstaus_Thread.getState() == Thread.State.NEW)
            	{
            		Playstaus_Thread.start();
            	}
            	else
            	{
            		Playstaus_Thread = new Thread();
            		Playstaus_Thread.start();
            	}
    		}catch(Exception e){
    			Log.e(TAG,"onServiceConnected:" + e.getMessage());
    		}
    	}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Cleared so that taps and menu picks do nothing until the next connection.
			backend = null;
			session = null;
		}
    };
}
