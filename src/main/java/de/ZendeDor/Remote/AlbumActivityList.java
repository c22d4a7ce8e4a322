/*
 * Shows the remote library's albums as a scrolling list. It uses the album list that
 * ErnisRemoteActivity keeps, sorted by the "album_sorted_by" preference, and fills AlbumAdapter
 * through its foundTag/searchDone calls. If that list is not ready when the screen opens, a
 * progress dialog shows. Binding Background_Service then supplies the session, and a worker thread
 * polls until the list is ready. It then fills the adapter on the UI thread and restores the saved
 * scroll position. Cover images come from LoadPhotoTask, which tries a memory cache, then a file
 * on external storage, then the server. The leaving_activty flag, shared by all these paths, stops
 * refreshes, row filling and downloads once the screen is being left.
 */
package de.ZendeDor.Remote;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import de.ZendeDor.Remote.Trial.R;
import de.ZendeDor.Remote.daap.Library;
import de.ZendeDor.Remote.daap.RequestHelper;
import de.ZendeDor.Remote.daap.Response;
import de.ZendeDor.Remote.daap.Session;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class AlbumActivityList extends BaseBrowseActivity
{
    public static final String TAG = AlbumActivityList.class.toString();
	
	protected SharedPreferences prefs;
	protected Library library;
	protected Session session;
	protected AlbumAdapter adapter;
	protected Background_Service background;
	
	protected Bitmap blank;
	/**
	 * Cover bitmaps keyed by the album's miid value. Soft references let the garbage collector
	 * reclaim them under memory pressure, so a hit must still check for null. The map is
	 * synchronized because LoadPhotoTask reads and writes it on a worker thread while getView
	 * reads it on the UI thread.
	 */
	protected Map<Integer, SoftReference<Bitmap>> memcache = Collections.synchronizedMap(new HashMap<Integer, SoftReference<Bitmap>>());	
	
	protected boolean dj_request_modus = false;
	protected boolean dj_activ = false;
	/**
	 * One of SORT_BY_ALBUMNAME, SORT_BY_ARTIST or SORT_BY_ARTIST_BETWEEN. It selects which list
	 * get_albumList returns and drives the section letters and the text order of each row.
	 */
	private String sorting = "SORT_BY_ARTIST_BETWEEN";
    private boolean iTunes12 = false;
	
	/**
	 * Atomic because the loader thread and LoadPhotoTask read it off the UI thread. It is set true
	 * on every path that leaves this screen and cleared again in onStart.
	 */
	protected final AtomicBoolean leaving_activty = new AtomicBoolean(false);
	/**
	 * The list last taken from ErnisRemoteActivity; replaced each time the sorting changes.
	 */
	protected List<Response> response = new LinkedList<Response>();
	protected boolean list_is_available = false;
	/**
	 * Stays false until the first searchDone, and getCount reports zero rows while it is false.
	 */
	protected boolean search_is_done = false;
	/** Set when the loader thread starts, so a rebind while it waits starts no second one. */
	protected boolean loader_started = false;
	protected boolean up_next_add_state = false;

	private ProgressDialog progDailog;

	protected Button button_sort_by;
	protected Button button_list_type;
	protected ListView list;
	
	protected RelativeLayout relative_layout_menu_sorting_background;
	protected RelativeLayout relative_layout_menu_sorting_album;
	protected RadioButton radioButtonAlbum;	
	protected RelativeLayout relative_layout_menu_sorting_artist_compil_on_end;
	protected RadioButton radioButtonArtistCompilOnEnd;	
	protected RelativeLayout relative_layout_menu_sorting_artist_compil_beetween;
	protected RadioButton radioButtonArtistCompilBeetween;	
	
	/**
	 * Left empty when no "lastlibrary" preference exists; LoadPhotoTask then skips the file lookup
	 * and goes straight to the server.
	 */
	protected String sd_card_directory = "";
	protected boolean save_cover_on_sdcard = false;	
	
    /** Called when the activity is first created. */
    @Override
    public void  onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
		Log.w(TAG, "AlbumActivity: onCreate");
        
        // Resets the shared result code; every exit path below that needs one sets it again just
        // before finish.
        ErnisRemoteActivity.set_customResultCode(0);
        
		Global_Variables global_variables = Global_Variables.getInstance();	

        iTunes12 = global_variables.get_iTunes12();
		
		dj_request_modus = global_variables.get_dj_request_state();
		up_next_add_state = global_variables.get_up_next_add_state();
		dj_activ = global_variables.get_dj_function_active_state();
    	// fuer den Modus "dj_request" und "up_next_add" nutzen wir ein eigenes Layout 
    	// wo "cancel" und "done" Buttons fuer  den Request zusaetzlich angezeigt werden
		if (dj_request_modus)
			setContentView(R.layout.background_album_list_dj_request); // Schaltflaeche "Cancel" und "Done" fuer Request anzeigen
		else
		{
			if (up_next_add_state)
				setContentView(R.layout.background_album_list_upnext_add_songs); // Schaltflaeche "Cancel" und "Done" anzeigen
			else
				setContentView(R.layout.background_album_list); // Schaltflaeche "Cancel" und "Done" fuer Request NICHT anzeigen
		}

		button_sort_by = (Button) findViewById(R.id.button_sort_by);
		button_list_type = (Button) findViewById(R.id.button_list_type);
		button_list_type.setText(getString(R.string.grid_view));
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Read before the list is fetched, because get_albumList takes it as its argument.
		sorting = prefs.getString("album_sorted_by", "SORT_BY_ARTIST_BETWEEN");

		list = getListView();

		setListAdapter(adapter = new AlbumAdapter(this));
	    registerForContextMenu(getListView());	
		
		// When ErnisRemoteActivity already holds the list, the adapter is filled right here.
		// Otherwise the loader thread started in onServiceConnected fills it.
		list_is_available = ErnisRemoteActivity.get_albumListReady();
		if (list_is_available == false)
		{
			// ProgressDialog vom Hauptthread starten
			// Progress Dialogbox
			progDailog = ProgressDialog.show(this, getString(R.string.loading_album_list), getString(R.string.please_wait___), true);
			progDailog.setCancelable(true);
			// progressdialog wird im AlbumAdapter gestoppt
			// sobald die Liste vollstaendig geladen wurde
		}
		else
		{
			response = ErnisRemoteActivity.get_albumList(sorting);
			
			for (int i=0;i<response.size();i++)
			{
				// foundTag drops entries without a minm value, so the adapter can hold fewer rows
				// than the response has.
				adapter.foundTag("", response.get(i));
			}
			adapter.searchDone();
			int LastListIndex = global_variables.get_albumlist_lastindex();
         	// Restores the index saved in onDestroy. If the list has become shorter than that
         	// index, the old position is not restored.
         	if (LastListIndex <= adapter.getCount())
        		list.setSelectionFromTop(LastListIndex, 0);
		}
		
		String lastlibrarystring = prefs.getString("lastlibrary", null);		
		String external_storage_path = Environment.getExternalStorageDirectory().toString();

		if (lastlibrarystring != null && external_storage_path != null)
		{
			// For example, a lastlibrary value "Home" gives "<external storage>/Remote
			// iTunes/Home/Album Cover/". Covers are looked up there as AlbumCover_<id>.jpg.
			sd_card_directory = external_storage_path + "/Remote iTunes/" + lastlibrarystring + "/Album Cover/";
		}

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				try
				{
					// Set before the next activity starts, so cover loads still pending stop
					// touching the list; onStart clears it on return.
					leaving_activty.set(true);
					Log.w(TAG, "AlbumActivity: onItemClick Start");

					Response response = (Response) adapter.getItem(position);

					// The album's mper value travels as EXTRA_TITLE, with artist and album name as
					// extras, to AlbumWahlActivity.
					String number = response.getNumberString("mper");
					String album = response.getString("minm");
					String artist;
					if (iTunes12)
						artist = response.getString("asar"); // iTunes 12
					else
						artist = response.getString("asaa"); // iTunes 10

					Intent intent = new Intent(AlbumActivityList.this, AlbumWahlActivity.class);
					intent.putExtra(Intent.EXTRA_TITLE, number);
					intent.putExtra("Artist", artist);
					intent.putExtra("Album", album);
					// onActivityResult handles the returned result code without looking at this
					// request code.
					startActivityForResult(intent, 1);

					Log.w(TAG, "AlbumActivity: onItemClick End");
				}
				catch(Exception e)
				{
					Log.w(TAG, "onCreate:"+e.getMessage());
				}
			}
		});
		
        // Sorting Menu
		relative_layout_menu_sorting_background = (RelativeLayout) findViewById(R.id.relative_layout_menu_sorting_background);
	    relative_layout_menu_sorting_album = (RelativeLayout) findViewById(R.id.relative_layout_menu_sorting_album);
	    radioButtonAlbum = (RadioButton) findViewById(R.id.radioButtonAlbum);
	    relative_layout_menu_sorting_artist_compil_on_end = (RelativeLayout) findViewById(R.id.relative_layout_menu_sorting_artist_compil_on_end);
	    radioButtonArtistCompilOnEnd = (RadioButton) findViewById(R.id.radioButtonArtistCompilOnEnd);
	    relative_layout_menu_sorting_artist_compil_beetween = (RelativeLayout) findViewById(R.id.relative_layout_menu_sorting_artist_compil_beetween);
	    radioButtonArtistCompilBeetween = (RadioButton) findViewById(R.id.radioButtonArtistCompilBeetween);	    

	    radioButtonAlbum.setClickable(false);
	    radioButtonArtistCompilOnEnd.setClickable(false);
	    radioButtonArtistCompilBeetween.setClickable(false);								

	    // Sorting Menu Background  
	    relative_layout_menu_sorting_background.setOnClickListener( new View.OnClickListener()
		{
			public void onClick(View v)
			{				
				relative_layout_menu_sorting_background.setVisibility(View.GONE);
			}
		});

	    // Sorting Menu after Album Sorting selected
	    relative_layout_menu_sorting_album.setOnClickListener( new View.OnClickListener()
		{
			public void onClick(View v)
			{				
				// Re-reads the stored choice and does nothing but close the menu if album sorting
				// is already active. Otherwise it commits the new value, fetches the list in that
				// order, and refills the adapter from scratch. searchDone rebuilds the section
				// letters and posts the refresh.
				sorting = prefs.getString("album_sorted_by", "SORT_BY_ARTIST_BETWEEN");				
		    	if (sorting.contentEquals("SORT_BY_ALBUMNAME") == false)
		    	{
		    		radioButtonAlbum.setChecked(true);
		        	radioButtonArtistCompilOnEnd.setChecked(false);
		        	radioButtonArtistCompilBeetween.setChecked(false);		        			        	
                    					
					SharedPreferences.Editor edit = prefs.edit();
					edit.putString("album_sorted_by", "SORT_BY_ALBUMNAME");
					edit.commit();

					sorting = prefs.getString("album_sorted_by", "SORT_BY_ARTIST_BETWEEN");
					
        			response = ErnisRemoteActivity.get_albumList(sorting);
					adapter.deleteResults();
					for (int i=0;i<response.size();i++)
					{
						adapter.foundTag("", response.get(i));
					}
					if (response.size() > 0)
						adapter.searchDone();					
		    	}

				relative_layout_menu_sorting_background.setVisibility(View.GONE);				
			}
		});

	    // Sorting Menu after Compialtion Sorting after Album name selected
	    relative_layout_menu_sorting_artist_compil_on_end.setOnClickListener( new View.OnClickListener()
		{
			public void onClick(View v)
			{				
				// Same steps as the album-name handler, for SORT_BY_ARTIST.
				sorting = prefs.getString("album_sorted_by", "SORT_BY_ARTIST_BETWEEN");
		    	if (sorting.contentEquals("SORT_BY_ARTIST") == false)
		    	{
		    		radioButtonAlbum.setChecked(false);
		        	radioButtonArtistCompilOnEnd.setChecked(true);
		        	radioButtonArtistCompilBeetween.setChecked(false);		        			        	
                    					
					SharedPreferences.Editor edit = prefs.edit();
					edit.putString("album_sorted_by", "SORT_BY_ARTIST");
					edit.commit();

					sorting = prefs.getString("album_sorted_by", "SORT_BY_ARTIST_BETWEEN");

					response = ErnisRemoteActivity.get_albumList(sorting);
					adapter.deleteResults();
					for (int i=0;i<response.size();i++)
					{
						adapter.foundTag("", response.get(i));
					}
					if (response.size() > 0)
						adapter.searchDone();					
		    	}
				
				relative_layout_menu_sorting_background.setVisibility(View.GONE);				
			}
		});

	    // Sorting Menu after Compilation Sorting between Artists selected
	    relative_layout_menu_sorting_artist_compil_beetween.setOnClickListener( new View.OnClickListener()
		{
			public void onClick(View v)
			{				
				// Same steps as the album-name handler, for SORT_BY_ARTIST_BETWEEN, which is also
				// the default when no preference is stored.
				sorting = prefs.getString("album_sorted_by", "SORT_BY_ARTIST_BETWEEN");
		    	if (sorting.contentEquals("SORT_BY_ARTIST_BETWEEN") == false)
		    	{
		    		radioButtonAlbum.setChecked(false);
		        	radioButtonArtistCompilOnEnd.setChecked(false);
		        	radioButtonArtistCompilBeetween.setChecked(true);		        			        	
                    					
					SharedPreferences.Editor edit = prefs.edit();
					edit.putString("album_sorted_by", "SORT_BY_ARTIST_BETWEEN");
					edit.commit();

					sorting = prefs.getString("album_sorted_by", "SORT_BY_ARTIST_BETWEEN");

					response = ErnisRemoteActivity.get_albumList(sorting);
					adapter.deleteResults();
					for (int i=0;i<response.size();i++)
					{
						adapter.foundTag("", response.get(i));
					}
					if (response.size() > 0)
						adapter.searchDone();					
		    	}
				
				relative_layout_menu_sorting_background.setVisibility(View.GONE);				
			}
		});	    
	}
	
	/**
	 * Called again after every bind in onStart, so it decides from the adapter's state what still
	 * has to happen.
	 */
	public ServiceConnection connection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			Log.w(TAG, "AlbumActivity: onServiceConnected");

			try
			{
				background = ((Background_Service.BackendBinder) binder).getService();
				session = background.getSession(false);
			
				if (session == null)
				{
					// Without a session, searchDone still runs so the progress dialog closes and
					// getCount stops reporting zero.
					adapter.searchDone();
					return;
				}
			
				// Rows already present (filled in onCreate or on an earlier bind) only need
				// searchDone again. An empty adapter with the list not yet ready gets the loader
				// thread.
				if (adapter.getCount() == 0)
				{
					library = new Library(session);
					if (list_is_available == false && loader_started == false)
					{
						loader_started = true;
						// Start an additional Thread
						new Thread()
						{
							public void run()
							{
								boolean loading_triggered = false;								
								// Polls every 10 ms until ErnisRemoteActivity reports the album
								// list ready. If background loading on start is turned off in the
								// preferences, this thread triggers the load once itself.
								// Otherwise it only waits.
								while (ErnisRemoteActivity.get_albumListReady() == false)
								{
						         	if (loading_triggered == false) 
									{
										if (prefs.getBoolean("load_lists_on_start_in_background", true) == false)
										{
											ErnisRemoteActivity.load_albumList();
											loading_triggered = true;
										}
									}

									try
						            {
										Thread.sleep(10L);
						            }
						            catch (InterruptedException e)
						            {
						    			e.printStackTrace();
						            }							
								}
								
								// The rows are filled on the UI thread, so the list sees its count
								// change only with the refresh.
								runOnUiThread(new Runnable()
								{
									public void run()
									{
										response = ErnisRemoteActivity.get_albumList(sorting);
										for (int i=0;i<response.size();i++)
										{
											adapter.foundTag("", response.get(i));
										}
										if (response.size() > 0)
										{
											adapter.searchDone();

											// Queued after the rows exist so the restored index
											// falls within the list; removing a pending message
											// first keeps at most one queued.
											startpositionSet.removeMessages(-1);
											startpositionSet.sendEmptyMessage(-1);
										}
									}
								});
							}
						}.start();												
					}
				}
				else
					adapter.searchDone();
			}
			catch(Exception e)
			{
				Log.e(TAG, "onServiceConnected:"+e.getMessage());
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			Log.w(TAG, "AlbumActivity: onServiceDisconnected");
			background = null;
			session = null;
		}
	};

	/**
	 * Created while the activity is constructed, so its messages run on the UI thread, where
	 * notifyDataSetChanged must be called. The message code -1 is used both to remove and to send.
	 */
	public Handler resultsUpdated = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			Log.w(TAG, "AlbumActivity: handleMessage");
			adapter.notifyDataSetChanged();
		}
	};	
	
	/**
	 * Scrolls back to the index kept in Global_Variables. It runs only once the loader has filled
	 * the rows.
	 */
	public Handler startpositionSet = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			Global_Variables global_variables = Global_Variables.getInstance();
			int LastListIndex = global_variables.get_albumlist_lastindex();
        	if (LastListIndex <= adapter.getCount())
        		list.setSelectionFromTop(LastListIndex, 0);
		}
	};		
	
	@Override
	public void onStart()
	{
		super.onStart();
		Log.w(TAG, "AlbumActivity: onStart");
	    leaving_activty.set(false);
		
		if (prefs.getBoolean("save_cover_on_runtime", false) == true)
			save_cover_on_sdcard = true;
		else
			save_cover_on_sdcard = false;
		
		// Bound through the application context and unbound the same way in onStop, so each
		// onStart bind is paired with one unbind.
		getApplicationContext().bindService(new Intent(this, Background_Service.class), connection, Context.BIND_AUTO_CREATE);
	}	

	@Override
	protected void onResume()
	{
        // Runs on every resume, so a sort menu left open is closed and a fullscreen setting
        // changed elsewhere takes effect on return.
        if(relative_layout_menu_sorting_background.getVisibility()==View.VISIBLE)
        	relative_layout_menu_sorting_background.setVisibility(View.GONE);   
        
		// der Vollbildmodus wird gesetzt, wenn in der Preference "fullscreen" TRUE ist
        if (prefs.getBoolean("fullscreen", false))
        {        	        	
    		// Vollbildmodus setzen
    		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }
        else
        {
        	// Vollbildmodus entfernen
    		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
		super.onResume();
	}	
	
	@Override
	public void onStop()
	{
		super.onStop();
		Log.w(TAG, "AlbumActivity: onStop");
		leaving_activty.set(true);
		getApplicationContext().unbindService(connection);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();		
		
		Global_Variables global_variables = Global_Variables.getInstance();
		// Saves the first visible row; onCreate and startpositionSet read it back the next time
		// the list opens.
		global_variables.set_albumlist_lastindex(list.getFirstVisiblePosition());
	}
	
	@Override 
   public boolean onKeyDown(int keyCode, KeyEvent msg) 
   {
   	// Back first closes an open sort menu. Otherwise it clears DJ request and up-next-add mode and
   	// finishes. Returning true stops the default back handling from running as well.
   	if (keyCode == KeyEvent.KEYCODE_BACK)
    	{
    		// wenn der SortierungsMenu gerade sichtbar ist, dann ...
            if(relative_layout_menu_sorting_background.getVisibility()==View.VISIBLE)
            {
    			relative_layout_menu_sorting_background.setVisibility(View.GONE);
    		}
            else
            {
            	Global_Variables global_variables = Global_Variables.getInstance();
				if (global_variables.get_dj_request_state() == true)
					global_variables.set_dj_request_state(false);
				if (global_variables.get_up_next_add_state() == true)
					global_variables.set_up_next_add_state(false);
					
        		this.finish();
            }

    		return true;
    	}
    	else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
    	{
    		// Without a session the key is not consumed, so the system changes the device volume.
    		// With one, the volume changes in steps of 5 through ErnisRemoteActivity unless it has
    		// been destroyed. The key counts as handled either way.
    		if (session == null)
    		{
    			return false;
    		}

    		Global_Variables global_variables = Global_Variables.getInstance();
    		boolean main_activity_destroyed = global_variables.get_ernisremoteactivity_isdestroyed();
    		if (main_activity_destroyed == false)
    		{
        		ErnisRemoteActivity.incrementVolume(+5);
    		}
    		return true;
    	}
    	else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
    	{
    		if (session == null)
    		{
    			return false;
    		}

    		Global_Variables global_variables = Global_Variables.getInstance();
    		boolean main_activity_destroyed = global_variables.get_ernisremoteactivity_isdestroyed();
    		if (main_activity_destroyed == false)
    		{
        		ErnisRemoteActivity.incrementVolume(-5);
    		}
    		return true;
    	}
     	return false;
   }
    
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
   		Log.w(TAG, "AlbumActivity: onActivityResult");
		
		// result codes handed up from the sub activities close this list as well
		if (resultCode == Constants.CANCEL_REQUEST_MODE)
		{
			leaving_activty.set(true);
			ErnisRemoteActivity.set_customResultCode(Constants.CANCEL_REQUEST_MODE);
			this.finish();
		}
		else if (resultCode == Constants.ALBUM_RANDOMPLAY)
		{
			leaving_activty.set(true);
			ErnisRemoteActivity.set_customResultCode(Constants.ALBUM_RANDOMPLAY);
			this.finish();
		}
		else if (resultCode == Constants.DONE_ADD_MODE)			
		{
			leaving_activty.set(true);
			ErnisRemoteActivity.set_customResultCode(Constants.DONE_ADD_MODE);
			this.finish();
		}
		else if (resultCode == Constants.START_GENIUS_FROM_EVERYWHERE)
		{
			leaving_activty.set(true);
			ErnisRemoteActivity.set_customResultCode(Constants.START_GENIUS_FROM_EVERYWHERE);
			this.finish();
		}
		else
		{
			// Any other result, such as a plain return from AlbumWahlActivity or
			// CoverDownloadActivity, posts a refresh so the rows and covers are drawn again.
			resultsUpdated.removeMessages(-1);
			resultsUpdated.sendEmptyMessage(-1);
		}
	}

	/**
	 * Keeps the rows that have a minm value and feeds the ListView and its fast scroll. Each row
	 * is its own section, so section index and row index are the same number in both directions.
	 */
	public class AlbumAdapter extends BaseAdapter implements TagListener, SectionIndexer
	{
		protected Context context;
		protected LayoutInflater inflater;
		protected final List<Response> results = new LinkedList<Response>();
		protected String[] sections;

		public AlbumAdapter(Context context)
		{
			this.context = context;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public void foundTag(String name, Response tag)
		{
			// Null tags and tags without a minm value are skipped.
			if (tag == null)
				return;

			if (tag.containsKey("minm") == true)
				results.add(tag);
		}

		@Override
		public void searchDone()
		{
			// Builds one section letter per row from the artist, or from the album name when
			// sorting by album or when the artist is empty. For example, "The Beatles" becomes
			// "THE BEATLES": longer than 5 and starting with "THE ", so it gives "B". "ABBA" gives
			// "A". "THE X" is only 5 long and gives "T". An empty header gives "_".
			int count = results.size();
			sections = new String[count];
			Response item;
			// Albumname oder Artistenname; bei einem Fehler bleiben die Werte des vorigen Eintrags
			String album_name = "";
			String Artist = "";
			
			for (int i = 0; i < count; i++)
			{
				item = (Response) getItem(i);

				try
				{
				 	album_name = item.getString("minm");
				 	if (iTunes12)
    					Artist = item.getString("asar"); // iTunes 12
				 	else
    					Artist = item.getString("asaa"); // iTunes 10
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}				

				String SubLevelHeader;
				if (sorting.contentEquals("SORT_BY_ALBUMNAME") == false)
				{
					if (Artist.length() != 0)
						SubLevelHeader = Artist;
					else
						SubLevelHeader = album_name;
		    	}
				else
				{
					SubLevelHeader = album_name;
				}

				if (SubLevelHeader == null)
					SubLevelHeader = "";
				if (SubLevelHeader.length() == 0)
				{
					sections[i] = "_";
				}
				else
				{
					String upperHeader = SubLevelHeader.toUpperCase();
					// wenn Initial-Buchstabe 'The ' vorangestellt ist, dann wird der
					// dahinterstehende Buchstabe relevant, z.B. 'The Beatles'
					if (upperHeader.length() > 5)
					{
						if (upperHeader.startsWith("THE "))
						{
							sections[i] = upperHeader.substring(4, 5);
						}
						else
						{
							sections[i] = upperHeader.substring(0, 1);
						}
					}
					else
					{
						sections[i] = upperHeader.substring(0, 1);
					}
				}
			}
			
			// The refresh is skipped while the screen is being left; the progress dialog from
			// onCreate is dismissed in either case.
			search_is_done = true;
			if (leaving_activty.get() == false)
			{
				// The refresh is posted to the Handler; removing a pending one first keeps at most
				// one queued.
				resultsUpdated.removeMessages(-1);
				resultsUpdated.sendEmptyMessage(-1);
			}

			// Progress Dialog Description
			if(progDailog != null)
			{
				if (progDailog.isShowing() == true)
					progDailog.dismiss();
			}
		}

		public Object getItem(int index)
		{
			return results.get(index);
		}

		public long getItemId(int index)
		{
			return index;
		}

		public int getCount()
		{
			// Reports no rows before the first searchDone, so the ListView never asks for a
			// section array that does not exist yet.
			if (search_is_done == false)
				return 0;
			
			return results.size();
		}
		
		public void deleteResults()
		{
			results.clear();
		}

		public boolean hasStableIds()
		{
			return true;
		}

		public Object[] getSections()
		{
			return sections;
		}

		public int getPositionForSection(int section)
		{
			return section;
		}

		public int getSectionForPosition(int position)
		{
			return position;
		}

		public View getView(int position, View view, ViewGroup parent)
		{
			Log.w(TAG, "AlbumActivity: getView");
			try
			{
				// Fastscroll benutzen, wenn die Liste lang ist
				list.setFastScrollEnabled(true);
	
				// Reuses the recycled row view when the ListView passes one.
				if (view == null)
				{
					view = inflater.inflate(R.layout.element_album_for_listview, parent, false);
				}
	
				// While leaving, the view is returned unfilled.
				if (leaving_activty.get() == false)
				{
					Response result = (Response) getItem(position);
	
					String album_name = result.getString("minm");
					// Wenn Compilation, dann wird ein leerer String erwartet			
					String Artist;
					if (iTunes12)
    					Artist = result.getString("asar"); // iTunes 12
					else
    					Artist = result.getString("asaa"); // iTunes 10
	
					// An empty artist marks a compilation: only the compilation field gets the
					// album name. Otherwise the bold text is the album when sorting by album name
					// and the artist in both artist orders.
					if (Artist.length() != 0)
					{
						if (sorting.contentEquals("SORT_BY_ALBUMNAME") == true)
						{
							((TextView) view.findViewById(R.id.bold_text)).setText(album_name);
							((TextView) view.findViewById(R.id.normal_text)).setText(Artist);
			        		((TextView) view.findViewById(R.id.compilation)).setText("");
			        	}
						else
						{
							((TextView) view.findViewById(R.id.bold_text)).setText(Artist);
							((TextView) view.findViewById(R.id.normal_text)).setText(album_name);
			        		((TextView) view.findViewById(R.id.compilation)).setText("");
						}
					}
					else
					{
			        	((TextView) view.findViewById(R.id.bold_text)).setText("");
			        	((TextView) view.findViewById(R.id.normal_text)).setText("");
			        	((TextView) view.findViewById(R.id.compilation)).setText(album_name);
					}
					((TextView) view.findViewById(R.id.bold_text)).setSelected(true);
					((TextView) view.findViewById(R.id.normal_text)).setSelected(true);
					((TextView) view.findViewById(R.id.compilation)).setSelected(true);
					
					// The miid value, cut to int, is the cache key. A live cached bitmap is shown
					// at once. A missing entry or a cleared soft reference shows the blank cover
					// and starts a LoadPhotoTask with the row position and the id.
					int album_id = (int) result.getNumberLong("miid");
					SoftReference<Bitmap> cached = memcache.get(album_id);
					if (cached != null)
					{
						Bitmap bmp = cached.get();
						if (bmp != null)
							((ImageView) view.findViewById(R.id.image_albumcover)).setImageBitmap(bmp);
						else
						{
							((ImageView) view.findViewById(R.id.image_albumcover)).setImageResource(R.drawable.blank_cover_83x83);
							new LoadPhotoTask().execute(position, album_id);
						}
					}
					else
					{
						((ImageView) view.findViewById(R.id.image_albumcover)).setImageResource(R.drawable.blank_cover_83x83);
						new LoadPhotoTask().execute(position, album_id);
					}
				}
			}
			catch(Exception e)
			{
				Log.w(TAG, "getView:"+e.getMessage());
			}
	
			return view;
		}
	}

	/**
	 * Takes an Integer row position and an Integer album id. It returns both with the bitmap so
	 * the UI-thread step can find the row again.
	 */
	private class LoadPhotoTask extends AsyncTask<Object, Void, Object[]>
	{
		@Override
		public Object[] doInBackground(Object... params)
		{
			Integer pos = (Integer) params[0];
			Integer album_id = (Integer) params[1];
			Bitmap bmp = null;
			
			try
			{
				// A task started on a cache miss can still hit here if another task stored the
				// same cover in the meantime.
				SoftReference<Bitmap> cached = memcache.get(album_id);
				if (cached != null)
					bmp = cached.get();
				if (bmp != null)
				{
					Log.d(TAG, String.format(Locale.US, "MEMORY cache hit for %s", album_id.toString()));
				}
				else
				{
					boolean cover_not_available = false;
					if (sd_card_directory != null && sd_card_directory.length() > 0)
					{
						String filename = String.format(Locale.US, "AlbumCover_%d.jpg", album_id);
						File pic_file = new File(sd_card_directory, filename);
						if (pic_file.exists() == true)
							bmp = BitmapFactory.decodeFile(pic_file.getAbsolutePath());
					}
					
					// The server is asked only when no file was found and the screen is still
					// shown. The request asks for 83x83 artwork of this album group in the
					// session's database, with 10000 passed as the last argument to
					// RequestHelper.request.
					if (bmp == null && leaving_activty.get() == false)
					{
						String url = String.format(
								Locale.US,
								"%s/databases/%d/groups/%d/extra_data/artwork?session-id=%s&mw=83&mh=83&group-type=albums",
								session.getRequestBase(), session.databaseId, album_id, session.sessionId);
	
						byte[] pic_array = RequestHelper.request(url, false, 10000);
	
						bmp = BitmapFactory.decodeByteArray(pic_array, 0, pic_array.length);
					}
	
					// A failed decode falls back to the empty-cover resource. That placeholder is
					// not cached, so a later getView tries the download again.
					if (bmp == null)
					{
						bmp = BitmapFactory.decodeResource(getResources(),
								R.drawable.empty_cover_83x83);
						cover_not_available = true;
					}
	
					// wenn ein Fehler beim download aufgetreten ist, dann wird das "blank" image
					// nicht im Speicher abgespeichert
					if (cover_not_available == false)
					{
						// Covers read from the file or the server replace any older entry for this
						// id.
						memcache.remove(album_id);
						memcache.put(album_id, new SoftReference<Bitmap>(bmp));								
					}
				}
			}
			catch(Exception e)
			{
				// An exception, for example from a failed request, leaves the bitmap null, and
				// onPostExecute then does nothing.
				Log.w(TAG, "LoadPhotoTask:"+e.getMessage());
			}

			return new Object[]
			{ pos, bmp };
		}

		@Override
		protected void onPostExecute(Object[] results)
		{
			if (results == null)
				return;

			int position = (Integer) results[0];
			Bitmap bmp = (Bitmap) results[1];

			if (bmp == null)
				return;

			// pruefe ob das Bild noch sichtbar ist
			View row;
			try
			{
				// Rows scrolled out of view are skipped; getView starts a new load when they come
				// back.
				if (position < list.getFirstVisiblePosition() ||
	            	position > list.getLastVisiblePosition())
					return;
				
				// Maps the adapter position to a child index. Position 42 with row 40 first on
				// screen gives child 2.
				int wanted_child = position - list.getFirstVisiblePosition();
				if (leaving_activty.get() == false)
				{
					row = list.getChildAt(wanted_child);							
					((ImageView) row.findViewById(R.id.image_albumcover)).setImageBitmap(bmp);
				}
			}
			catch(Exception e)
			{
				Log.d(TAG, "end:"+e.getMessage());
			}
		}
	}
	
	// in modus "dj_request"
	public void cancel_DJRequestMode(View view)
	{
		leaving_activty.set(true);
		
		Global_Variables global_variables = Global_Variables.getInstance();
		global_variables.set_dj_request_state(false);
		
		ErnisRemoteActivity.set_customResultCode(Constants.CANCEL_REQUEST_MODE);
		this.finish();
	}

	// in modus "up_next_add"
	public void done_UpNextAddMode(View view)
	{
		leaving_activty.set(true);
		
		Global_Variables global_variables = Global_Variables.getInstance();
		global_variables.set_up_next_add_state(false);
		
		ErnisRemoteActivity.set_customResultCode(Constants.DONE_ADD_MODE);
		this.finish();
	}

	/**
	 * Toggles the sort menu. On opening, the radio buttons are set from the stored preference.
	 * They are not clickable, so a choice is made only through the three row layouts.
	 */
	public void buttonSortBy(View view)
	{
		if(relative_layout_menu_sorting_background.getVisibility()==View.VISIBLE)
        {
			relative_layout_menu_sorting_background.setVisibility(View.GONE);
		}
        else
        {
			sorting = prefs.getString("album_sorted_by", "SORT_BY_ARTIST_BETWEEN");
	    	if (sorting.contentEquals("SORT_BY_ALBUMNAME"))
	    	{
	    		radioButtonAlbum.setChecked(true);
	        	radioButtonArtistCompilOnEnd.setChecked(false);
	        	radioButtonArtistCompilBeetween.setChecked(false);
	    	}
	    	else if (sorting.contentEquals("SORT_BY_ARTIST"))
	    	{
	    		radioButtonAlbum.setChecked(false);
	        	radioButtonArtistCompilOnEnd.setChecked(true);
	        	radioButtonArtistCompilBeetween.setChecked(false);
	    	}
	    	else if (sorting.contentEquals("SORT_BY_ARTIST_BETWEEN"))
	    	{
	    		radioButtonAlbum.setChecked(false);
	        	radioButtonArtistCompilOnEnd.setChecked(false);
	        	radioButtonArtistCompilBeetween.setChecked(true);
	    	}
	    			
	    	relative_layout_menu_sorting_background.setVisibility(View.VISIBLE);
		}
	}	

	/**
	 * Stores the grid choice and finishes with RESTART_ALBUM_LIST_OR_GRID as the shared result
	 * code.
	 */
	public void buttonListType(View view)
	{
		leaving_activty.set(true);
		
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("album_list_view", false); // Cover grid view
		edit.commit();
		
		ErnisRemoteActivity.set_customResultCode(Constants.RESTART_ALBUM_LIST_OR_GRID);
    	finish();
	}	

	/**
	 * On return, onActivityResult takes its else branch and redraws the rows.
	 */
	public void buttonCoverSettings(View view)
	{
		leaving_activty.set(true);
		startActivityForResult(new Intent(AlbumActivityList.this, CoverDownloadActivity.class), 1);
	}		
	
	/**
	 * Items are added only when the iTunes11 flag is set and a session exists. Both up-next items
	 * send the album's mper value to the session and then mark up next as active in
	 * Global_Variables.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;		
		final Global_Variables global_variables = Global_Variables.getInstance();

		if (global_variables.get_iTunes11() == true)
		{		
			try
			{
				// Wenn keine Session besteht, dann kann "up next" nicht gestartet werden
				if (session == null)
					return;
				
				menu.setHeaderTitle(R.string.please_select___);

			    menu.add(R.string.play_as_next).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
				{
					@Override
					public boolean onMenuItemClick(MenuItem item)
					{
						try
						{
							// info is final and captured when the menu is built, so the click acts
							// on the row that was long-pressed.
							Response result = (Response) adapter.getItem(info.position);

							String album_id = result.getNumberString("mper");
							session.controlUpNextPlayNextAlbum(album_id);
							
							global_variables.set_up_next_active_status(true);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
						return true;
					}
				});
	
			    menu.add(R.string.add_to_up_next).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
			    {
				    @Override
				    public boolean onMenuItemClick(MenuItem item)
				    {
				    	try
						{
					        Response result = (Response) adapter.getItem(info.position);

					        String album_id = result.getNumberString("mper");
					        session.controlUpNextAddAlbum(album_id);
					        
					        global_variables.set_up_next_active_status(true);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
				        return true;
				    }
			    });
			    
			    menu.add(R.string.cancel).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
				{
					@Override
					public boolean onMenuItemClick(MenuItem item)
					{
						// Cancel only consumes the click.
						return true;
					}
				});
			}
			catch(Exception e)
			{
				Log.w(TAG, "onCreateContextMenu:"+e.getMessage());
			}
		}
	}	
}
