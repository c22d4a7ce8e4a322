/*
 * Shows the radio stations of one genre, named by the launching intent's extras, and starts
 * playback of the station the user picks. onCreate builds the list and a progress dialog, and
 * onStart binds the background service. On connect, a worker thread reads the genre's stations
 * into RadioAdapter through its foundTag and searchDone callbacks, then starts a polling thread.
 * That thread keeps the highlighted now-playing row current until destroyThread is set. Taps,
 * context-menu items and the DJ confirmation dialogs play the station over the session, can store
 * it as a favourite, record the genre and finish with RESULT_OK.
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
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.ZendeDor.Remote.Trial.R;
import de.ZendeDor.Remote.daap.Library;
import de.ZendeDor.Remote.daap.Response;
import de.ZendeDor.Remote.daap.Session;
import de.ZendeDor.Remote.util.RadioStationDatabase;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class RadioGenreWahlActivity extends BaseBrowseActivity {
	public static final String TAG = RadioGenreWahlActivity.class.toString();
	protected SharedPreferences prefs;
	protected Background_Service backend;
	protected Session session;
	protected Library library;
	/**
	 * Background threads (the loader and the poll thread) refresh the list by sending message -1
	 * here instead of touching the adapter themselves; the handler just calls notifyDataSetChanged
	 * on the current static adapter.
	 */
	public static Handler resultsUpdated;
	/**
	 * Once set, the adapter stops filling rows and searchDone stops posting refreshes, so nothing
	 * is drawn while the screen is finishing or stopped.
	 */
	protected final AtomicBoolean leaving_activty=new AtomicBoolean(false);
	protected boolean search_is_done=false;
	/**
	 * Holds the station picked before a DJ confirmation dialog opens, because the cached dialog's
	 * listener reads it only when Yes is pressed.
	 */
	protected String radio_station_id_hex_for_dialog="";
	protected String radio_station_for_dialog="";
	private ProgressDialog progDailog;
	protected static RadioAdapter adapter;
	/**
	 * Filled from the intent extras in each onCreate and shared by all instances, so the newest
	 * instance's genre wins.
	 */
	protected static String intend_radio_genre;
	protected static String intend_radio_genre_unicode;
	protected static String intend_radio_genre_id;
	protected static String intend_radio_genre_id_hex;
	/**
	 * Ends the Playstaus_Thread loop; it is checked before and after each 200 ms sleep.
	 */
	protected final AtomicBoolean destroyThread=new AtomicBoolean(false);
	protected Bitmap blank;
	protected Global_Variables global_variables;
	protected RadioStationDatabase radioStationDB;
	protected ListView list;

	//---------Play Status-------------------------------------------------
	private int CurrentPlayStatus=0;
	//---------Play ID------------------------------------------------------------
	private int CurrentContainerItemId=0;

	static {
		resultsUpdated = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				adapter.notifyDataSetChanged();
			}
		};
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		Log.w(TAG, "GenreWahlActivity: onActivityResult");
		if(resultCode == Constants.CANCEL_REQUEST_MODE){
			leaving_activty.set(true);
			destroyThread.set(true);
			setResult(Constants.CANCEL_REQUEST_MODE);
			finish();
			return;
		}else if(resultCode == Constants.ALBUM_RANDOMPLAY){
			leaving_activty.set(true);
			destroyThread.set(true);
			setResult(Constants.ALBUM_RANDOMPLAY);
			finish();
			return;
		}else if(resultCode == Constants.DONE_ADD_MODE){
			leaving_activty.set(true);
			destroyThread.set(true);
			setResult(Constants.DONE_ADD_MODE);
			finish();
			return;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Cleared here because onStop set it; without this a restarted screen would keep drawing
		// blank rows.
		leaving_activty.set(false);
		//Bind to the background service
		getApplicationContext().bindService(new Intent(this,Background_Service.class), connection,Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onResume() {
		// The flags are set on every resume so a preference change made on another screen takes
		// effect on return.
		if(prefs.getBoolean("fullscreen", false)){
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		}else{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
		leaving_activty.set(true);
		getApplicationContext().unbindService(connection);
	}

	public ServiceConnection connection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			//Reference to the Service!!
			try {
				// With no session the spinner is closed at once and the list stays empty.
				RadioGenreWahlActivity.this.backend = ((Background_Service.BackendBinder) service).getService();
	
				RadioGenreWahlActivity.this.session = RadioGenreWahlActivity.this.backend.getSession(false);
				if (RadioGenreWahlActivity.this.session == null) {
					adapter.searchDone();
					return;
				}
	
				// getCount is 0 until searchDone has run, so a rebind after a finished load skips
				// the reload and only refreshes rows.
				if (adapter.getCount() == 0) {
					RadioGenreWahlActivity.this.library = new Library(RadioGenreWahlActivity.this.session);
					// The read runs off the UI thread; the adapter is passed as the listener that
					// collects the station responses.
					new Thread() {
						@Override
						public void run() {
							if (RadioGenreWahlActivity.this.library != null){
								RadioGenreWahlActivity.this.library.readRadioGenreSelected(adapter, intend_radio_genre_id);
						      
								// The play state is taken after loading so the first drawn rows
								// already mark the current station.
								RadioGenreWahlActivity.this.CurrentPlayStatus=ErnisRemoteActivity.get_PlayStatus();
						    	RadioGenreWahlActivity.this.CurrentContainerItemId=ErnisRemoteActivity.get_ContainerItemId();
							}
							// The poll thread is started only after the load, so polling begins
							// once the list exists; a thread that has already run cannot be
							// started twice, so a new Thread object is used in that case.
							if(!RadioGenreWahlActivity.this.leaving_activty.get()){
								if(Playstaus_Thread.getState()== State.NEW){
							    	Playstaus_Thread.start();
							    }else{
							    	Playstaus_Thread=new Thread();
							    	Playstaus_Thread.start();
							    }
							}
						}
					}.start();
				} 
		    	else adapter.searchDone();
	      	}catch (Exception e) {
						Log.e(TAG, "onServiceConnected:"+e.getMessage());
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			RadioGenreWahlActivity.this.backend = null;
			RadioGenreWahlActivity.this.session = null;
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		destroyThread.set(true);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	destroyThread.set(true);
			finish();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			if (session == null) {
				return false;
			} else {
				// The key is consumed even when the main screen is destroyed and no volume change
				// is made.
				if (!Global_Variables.getInstance().get_ernisremoteactivity_isdestroyed())ErnisRemoteActivity.incrementVolume(5);
				return true;
			}
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			if (session == null) {
				return false;
			} else {
				if (!Global_Variables.getInstance().get_ernisremoteactivity_isdestroyed())ErnisRemoteActivity.incrementVolume(-5);
				return true;
			}
		}
		return false;
	}
      
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		radioStationDB=new RadioStationDatabase(this);
		global_variables=Global_Variables.getInstance();
		setContentView(R.layout.background_standard_list_radio);
		list=getListView();
		// The adapter is stored in a static field so the static handler and the threads reach the
		// instance built last.
		adapter = new RadioAdapter(this);
		setListAdapter(adapter);
		intend_radio_genre=getIntent().getStringExtra("Radio_Genre");
		intend_radio_genre_unicode=getIntent().getStringExtra("Radio_Genre_Unicode");
		intend_radio_genre_id=getIntent().getStringExtra("Radio_Genre_ID");
		intend_radio_genre_id_hex=getIntent().getStringExtra("Radio_Genre_ID_Hex");
		
		// The spinner can be cancelled by the user; otherwise searchDone closes it when loading
		// ends.
		progDailog = ProgressDialog.show(this, getString(R.string.loading_radio_stations), getString(R.string.please_wait___), true);
		progDailog.setCancelable(true);
		
		registerForContextMenu(getListView());
		getListView().setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View view,	int position, long id) {
		    	try{
			    	if(session==null) return;
			    	// Row 0 is the genre header and has no station behind it.
			    	if(position==0) return;
			    	
			    	try{
				    	Response response = (Response) adapter.getItem(position);
				    	String radio_station_id_hex=response.getNumberHex("miid");
				    	// Entries without a "miid" hex value cannot be played and are ignored.
				    	if((radio_station_id_hex==null)||radio_station_id_hex.length()<=0) return;
				    	
				    	// While the DJ function is on, playing needs confirmation first, so the
				    	// station id is kept for the dialog listener.
				    	if(global_variables.get_dj_function_active_state()){
				    		radio_station_id_hex_for_dialog=radio_station_id_hex;
				    		showDialog(Constants.STOP_DJ_ID);//dj_function_stop?
				    	}else{
				    		leaving_activty.set(true);
				    		destroyThread.set(true);
				    		// Plays the station inside the current genre, remembers the genre as
				    		// the last one chosen, then returns RESULT_OK.
				    		session.controlPlayRadioStation(intend_radio_genre_id_hex, radio_station_id_hex);
				    		global_variables.set_selected_last_radio_genre(intend_radio_genre);
				    		ErnisRemoteActivity.set_radio_genre_is_known(true);
				    		setResult(RESULT_OK,new Intent());
					    	finish();
				    	}
			    	}catch(Exception e){
			    		Log.w(TAG, "onItemClick:"+e.getMessage());
			    	}
		    	}catch(Exception e){
		    		Log.w(TAG, "onItemClick:"+e.getMessage());
		    	}
			}
		});
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, final View view,ContextMenuInfo menuInfo) {
		// The position is captured as final here because the menu listeners run later, after the
		// menu closes.
		final AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
		//info.position gives the click location
		menu.setHeaderTitle(R.string.please_select);
		MenuItem play_now = menu.add(R.string.play_now);
		play_now.setOnMenuItemClickListener(new OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				try{
			    	if(session==null) return true;
			    	if(info.position==0) return true;
			    	
			    	try{
				    	Response response = (Response) adapter.getItem(info.position);
				    	String radio_station_id_hex=response.getNumberHex("miid");
				    	if((radio_station_id_hex==null)||radio_station_id_hex.length()<=0) return true;
				    	
				    	if(global_variables.get_dj_function_active_state()){
				    		radio_station_id_hex_for_dialog=radio_station_id_hex;
				    		showDialog(Constants.STOP_DJ_ID);//dj_function_stop?
				    	}else{
				    		leaving_activty.set(true);
				    		destroyThread.set(true);
				    		session.controlPlayRadioStation(intend_radio_genre_id_hex, radio_station_id_hex);
				    		global_variables.set_selected_last_radio_genre(intend_radio_genre);
				    		ErnisRemoteActivity.set_radio_genre_is_known(true);
				    		setResult(RESULT_OK,new Intent());
					    	finish();
				    	}
			    	}catch(Exception e){
			    		Log.w(TAG, "onItemClick:"+e.getMessage());
			    	}
		    	}catch(Exception e){
		    		Log.w(TAG, "onItemClick:"+e.getMessage());
		    	}
              	return true;
			}
		});
		MenuItem add_to_favorites = menu.add(R.string.add_to_favorites);
	    add_to_favorites.setOnMenuItemClickListener(new OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
		    	// Adding a favourite does not need a session; it only writes the station name,
		    	// genre and ids to the local database and keeps the screen open.
		    	if(info.position==0)return true;
		    	try{
			    	Response response = (Response) adapter.getItem(info.position);
					String radio_station_id_hex=response.getNumberHex("miid");
					String radio_station=response.getString("minm");
					if((radio_station_id_hex!=null)&&radio_station_id_hex.length()>0){
						radioStationDB.insertRadioStation(radio_station, intend_radio_genre, radio_station_id_hex,intend_radio_genre_id,intend_radio_genre_id_hex);
					}
		    	}catch(Exception e){
		    		Log.w(TAG, "onItemClick:"+e.getMessage());
		    	}
	      		return true;
			}
		});
		MenuItem add_to_favorites_and_play = menu.add(R.string.add_to_favorites_and_play);
	    add_to_favorites_and_play.setOnMenuItemClickListener(new OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				try{
			    	if(session==null) return true;
			    	if(info.position==0) return true;
			    	
			    	try{
				    	Response response = (Response) adapter.getItem(info.position);
				    	String radio_station_id_hex=response.getNumberHex("miid");
				    	String radio_station=response.getString("minm");
				    	if((radio_station_id_hex==null)||radio_station_id_hex.length()<=0) return true;
				    	
				    	if(global_variables.get_dj_function_active_state()){
				    		radio_station_for_dialog=radio_station;
				    		radio_station_id_hex_for_dialog=radio_station_id_hex;
				    		// This dialog is used instead of STOP_DJ_ID so the confirmed play also stores the
				    		// favorite. The station name is saved for that.
				    		showDialog(Constants.STOP_DJ_ADD_FAVORITE_ID);//dj_function_stop?
				    	}else{
				    		leaving_activty.set(true);
				    		destroyThread.set(true);
				    		session.controlPlayRadioStation(intend_radio_genre_id_hex, radio_station_id_hex);
				    		global_variables.set_selected_last_radio_genre(intend_radio_genre);
				    		radioStationDB.insertRadioStation(radio_station, intend_radio_genre, radio_station_id_hex,intend_radio_genre_id,intend_radio_genre_id_hex);
				    		ErnisRemoteActivity.set_radio_genre_is_known(true);
				    		setResult(RESULT_OK,new Intent());
					    	finish();
				    	}
			    	}catch(Exception e){
			    		Log.w(TAG, "onItemClick:"+e.getMessage());
			    	}
		    	}catch(Exception e){
		    		Log.w(TAG, "onItemClick:"+e.getMessage());
		    	}
              	return true;
			}
		});
	}
		
	@Override
	protected Dialog onCreateDialog(int id) {
        // The Activity caches each dialog by id and calls this only once per id, so both Yes
        // listeners read the station fields at click time rather than capturing them. Yes turns
        // the DJ function off before playing; No only closes the dialog and leaves it on.
        switch (id) {
        case Constants.STOP_DJ_ID:
            return new AlertDialog.Builder(this).setMessage(R.string.stop_dj_).setCancelable(false).setPositiveButton(R.string.yes,  new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    	leaving_activty.set(true);
                    	destroyThread.set(true);
                    	global_variables.set_dj_function_active_state(false);
            			session.controlPlayRadioStation(intend_radio_genre_id_hex, radio_station_id_hex_for_dialog);
            			global_variables.set_selected_last_radio_genre(intend_radio_genre);
                    	ErnisRemoteActivity.set_radio_genre_is_known(true);
                    	setResult(RESULT_OK,new Intent());
                    	finish();
                    }
                })
            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                         dialog.cancel();
                    }
                }).create();
        // Same as STOP_DJ_ID, but the station is also stored as a favorite, using the name saved by
        // the "add and play" item.
        case Constants.STOP_DJ_ADD_FAVORITE_ID:
            return new AlertDialog.Builder(this).setMessage(R.string.stop_dj_).setCancelable(false).setPositiveButton(R.string.yes,  new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    	leaving_activty.set(true);
                    	destroyThread.set(true);
                    	global_variables.set_dj_function_active_state(false);
            			session.controlPlayRadioStation(intend_radio_genre_id_hex, radio_station_id_hex_for_dialog);
           				radioStationDB.insertRadioStation(radio_station_for_dialog, intend_radio_genre, radio_station_id_hex_for_dialog,intend_radio_genre_id,intend_radio_genre_id_hex);
			    		global_variables.set_selected_last_radio_genre(intend_radio_genre);
			    		ErnisRemoteActivity.set_radio_genre_is_known(true);
			    		setResult(RESULT_OK,new Intent());
				    	finish();
                    }
                })
            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).create();
        
        default:
            return null;
        }
    }
	
	/**
	 * Leaves the DJ request mode and returns CANCEL_REQUEST_MODE so the caller can close too, as
	 * onActivityResult does here for children.
	 */
	public void cancel_DJRequestMode(View view){
		leaving_activty.set(true);
		destroyThread.set(true);
		global_variables.set_dj_request_state(false);
		setResult(Constants.CANCEL_REQUEST_MODE);
		finish();
		return;
	}
	
	/**
	 * Leaves the up-next add mode and returns DONE_ADD_MODE to the caller.
	 */
	public void done_UpNextAddMode(View view){
		leaving_activty.set(true);
		destroyThread.set(true);
		global_variables.set_up_next_add_state(false);
		setResult(Constants.DONE_ADD_MODE);
		finish();
		return;
	}
	
	public void buttonRadioFavorites(View view){
		Intent favoritesIntent = new Intent(this,RadioFavoritesActivity.class);
		// Its result returns through onActivityResult, where a cancel or done code also closes
		// this screen.
		startActivityForResult(favoritesIntent, 1);
	}

	
	/**
	 * Row 0 is a header showing the genre name and row n shows results[n-1]. Example: three
	 * stations become four entries after searchDone, getCount is 4, rows 1 to 3 show entries 0 to
	 * 2, and the copy at index 3 is never drawn.
	 */
	public class RadioAdapter extends BaseAdapter implements 
																		TagListener {
		/**
		 * Makes the padding copy in searchDone happen once, although the poll thread calls
		 * searchDone again on every play-state change.
		 */
		boolean firsttime=true;
		protected List<Response> results = new LinkedList<Response>();
		protected LayoutInflater inflater;
		protected Context context;

		public RadioAdapter(Context context) {
			this.context = context;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		}
		public void foundTag(String name, Response r) {
			// Only responses carrying a "minm" name are listed; others are dropped.
			if (r != null) {
				if (r.containsKey("minm")){
					results.add(r);
				}

			}
		}

		public void searchDone() {
			// position 0 is the header row, so one extra entry makes the last station reachable
			if(firsttime){
				firsttime=false;
				if(!results.isEmpty()){
					results.add(results.get(results.size()-1));
				}
			}
			// Setting this makes getCount report the list size; before that the list view sees no
			// rows.
			search_is_done=true;
			if(!leaving_activty.get()){
				// Removing queued -1 messages first merges fast repeated calls into one refresh.
				resultsUpdated.removeMessages(-1);
				resultsUpdated.sendEmptyMessage(-1);
			}

			// The first call closes the spinner; later calls from the poll thread find it already
			// closed.
			if(progDailog!=null&&progDailog.isShowing())progDailog.dismiss();

		}

		public Object getItem(int position) {
			return results.get(position-1);
		}

		public long getItemId(int position) {
			return position;
		}

		public int getCount() {
			if(!search_is_done){
				return 0;
			}else{
				return results.size();
			}
		}

		public int getCountforStart() {
			return results.size();
		}

		
		public View getView(int position, View convertView, ViewGroup parent) {

      	try{
			View v;
			// The header is rebuilt each time and never reuses convertView.
			if(position==0){
				v=inflater.inflate(R.layout.element_information_grey_center, parent, false);
				if((!leaving_activty.get())&&intend_radio_genre!=null){
    				TextView text_field=(TextView) v.findViewById(R.id.information);
    				text_field.setText(intend_radio_genre);
    				text_field.setSelected(true);
				}	
			}else{
				if(!leaving_activty.get()){
		      		Response response = (Response) getItem(position);
					long station_id = response.getNumberLong("miid");
	            	// The playing station gets its own layout with a play status icon; a recycled
	            	// view is reused only when its root id shows it came from the same layout,
	            	// otherwise a fresh one is inflated.
	            	if(CurrentContainerItemId==station_id){
		                	if (convertView == null) {
		                		v = inflater.inflate(R.layout.element_radio_active_station, parent, false);
		        			}else{
		        				if(convertView.getId()==R.id.element_radio_active_station){
		        					v=convertView;
		        				}else{
		        					v = inflater.inflate(R.layout.element_radio_active_station, parent, false);
		        				}          			
		        			}
		                	// Only STATE_PLAYING shows the playing icon. Any other value shows the
		                	// not-playing one.
		                	if(CurrentPlayStatus==Constants.STATE_PLAYING)((ImageView)v.findViewById(R.id.playStatusImage)).setImageResource(R.drawable.track_is_playing);
		                	else ((ImageView)v.findViewById(R.id.playStatusImage)).setImageResource(R.drawable.track_is_not_playing);
	            	}else{
	      		      	if (convertView == null) {
	           				v = inflater.inflate(R.layout.element_radio, parent, false);
	       				}else{
	       					if(convertView.getId()==R.id.element_radio){
	       						v=convertView;
	       					}else{
	       						v = inflater.inflate(R.layout.element_radio, parent, false);
	       					}        			
	       				}
	            	}
	            	String station_name = response.getString("minm");
					TextView text_field=(TextView) v.findViewById(R.id.radio);
					text_field.setText(station_name);
					text_field.setSelected(true);
				}else{
		      		    // While leaving, an empty station row is returned without reading the
		      		    // response.
		      		    v = inflater.inflate(R.layout.element_radio, parent, false);
				}
			}
			return v;
			
		}catch (Exception ex) 
    	{	
    		Log.d(TAG, String.format(Locale.US, "onCreate Error: %s", ex.getMessage()));
    		// Any failure while building a row still yields an empty station row, so the list does
    		// not crash.
    		return inflater.inflate(R.layout.element_radio, parent, false);
    	}
		
		}
		@Override
		public boolean hasStableIds() {
			// Ids equal positions, so they stay stable only while the list is not changed after
			// loading.
			return true;
		}
	}
	    
	/**
	 * Polls the play state shared by ErnisRemoteActivity every 200 ms once the library exists.
	 * When the status or playing item changes, searchDone posts a refresh so the active-station
	 * row moves. It exits within about one sleep after destroyThread is set.
	 */
	protected Thread Playstaus_Thread=new Thread(){
		@Override
		public void run() {
    		int oldPlayStatus=CurrentPlayStatus;
    		int oldContainerItemId=CurrentContainerItemId;
    		while(!destroyThread.get()){
    			Log.w(TAG, "AlbumWahlActivity: Playstaus_Thread");
    			try {
    				Thread.sleep(200);
    			} catch (InterruptedException e) {e.printStackTrace();}
    			if(destroyThread.get())break;
    			if(library!=null) {
    				CurrentPlayStatus=ErnisRemoteActivity.get_PlayStatus();
    				CurrentContainerItemId=ErnisRemoteActivity.get_ContainerItemId();
    				// Comparing with the previous poll redraws only on a change, not on every
    				// tick.
    				if(CurrentPlayStatus!=oldPlayStatus||CurrentContainerItemId!=oldContainerItemId) adapter.searchDone();
    				oldPlayStatus=CurrentPlayStatus;
    				oldContainerItemId=CurrentContainerItemId;
    			}
    			if(destroyThread.get()) break;
    		}
			Log.w(TAG, "AlbumWahlActivity: Playstaus_Thread: Destroyed!");
	    	return;
	    }
	};
}
