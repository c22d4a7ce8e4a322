/*
 * Shows the music library's albums as a grid of cover tiles and passes a tapped album on to
 * AlbumWahlActivity. The album list comes from ErnisRemoteActivity in one of two ways: at once in
 * onCreate when it is ready, or through a loader thread that onServiceConnected starts and that
 * waits for the list. AlbumAdapter collects the entries through foundTag, and searchDone builds
 * one index letter per entry and posts a redraw through the resultsUpdated handler. Each cell's
 * cover comes from the soft-reference memcache, or a LoadPhotoTask fetches it from a file under
 * sd_card_directory or over the session. The code sets leaving_activty whenever the screen is
 * being left, which stops that work. Cover size, text size, text visibility and sort order are
 * kept in SharedPreferences, and changes are applied by rebuilding cells or refilling the adapter.
 */
package de.ZendeDor.Remote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import de.ZendeDor.Remote.Trial.R;
import de.ZendeDor.Remote.daap.Library;
import de.ZendeDor.Remote.daap.RequestHelper;
import de.ZendeDor.Remote.daap.Response;
import de.ZendeDor.Remote.daap.Session;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class AlbumActivityGrid extends Activity {
	public static final String TAG = AlbumActivityGrid.class.toString();

	// Gridview
	protected AlbumAdapter adapter;
	protected GridView list;
	
	// Gridview Cover Size
	protected static RelativeLayout relative_layout_cover_size_change;
	/**
	 * Column and cover width in pixels, shared with getView and LoadPhotoTask. onCreate replaces
	 * the initial value with the stored dp size times the display density, rounded by adding 0.5
	 * before the int cast: 83 dp at density 2.0 gives (int) 166.5 = 166 px.
	 */
	protected static int cover_Size_Grid_View = 133;
	
    protected static RelativeLayout relative_layout_text_size_change;
    protected static SeekBar seekBarCoverSize;
    protected static SeekBar seekBarTextSize;
    protected static TextView seek_cover_size;
    protected static TextView seek_text_size;
    protected static CheckBox albumTextCheckBox;
    /**
     * Text size in sp. Its seek bar shows it as progress plus 4, so the default of 7 sits at
     * progress 3.
     */
    protected static int text_Size_Grid_View = 7;
    protected static float scale = 1.0f;
    /**
     * When false, getView hides the three text views of every cell, and the row with the text-size
     * seek bar is hidden too.
     */
    protected static boolean albumTextVisibility;
        
    // Menü Sortierung
    protected Button button_sort_by;
    protected Button button_list_type;
    
	protected RadioButton radioButtonAlbum;
	protected RadioButton radioButtonArtistCompilOnEnd;
	protected RadioButton radioButtonArtistCompilBeetween;
	
	protected RelativeLayout relative_layout_menu_sorting_background;
	protected RelativeLayout relative_layout_menu_sorting_album;
	protected RelativeLayout relative_layout_menu_sorting_artist_compil_on_end;
    protected RelativeLayout relative_layout_menu_sorting_artist_compil_beetween;

    
    
	protected Background_Service background;
	protected Session session;

	/**
	 * The key is the album's "miid" value cast to int. getView reads the map on the UI thread and
	 * LoadPhotoTask reads and writes it on a worker thread, hence the synchronized wrapper. Soft
	 * references let the runtime reclaim bitmaps; the entry then stays but yields null, and the
	 * cover is loaded again.
	 */
	protected Map<Integer, SoftReference<Bitmap>> memcache = Collections.synchronizedMap(new HashMap<Integer, SoftReference<Bitmap>>());
	protected Bitmap blank;
	
	protected boolean dj_request_modus 		= false;
	protected boolean dj_activ				= false;
	/**
	 * Holds one of "SORT_BY_ALBUMNAME", "SORT_BY_ARTIST" or "SORT_BY_ARTIST_BETWEEN". It is passed
	 * to ErnisRemoteActivity.get_albumList to choose the order, and it also decides the index
	 * letters in searchDone and which name is bold in getView.
	 */
	private 	String sorting 				= "SORT_BY_ARTIST_BETWEEN";
	private		boolean iTunes12 			= false;
	/**
	 * Atomic because worker threads read it. It is true while leaving for another screen or while
	 * stopped, and it stops network cover downloads, cell binding and posted redraws. onStart sets
	 * it back to false.
	 */
	protected final AtomicBoolean leaving_activty = new AtomicBoolean(false);
	protected SharedPreferences prefs;
	
	protected  Library library;
	protected  List<Response> response = new LinkedList<Response>();
	protected boolean list_is_available = false;
	/**
	 * getCount reports 0 until searchDone sets this, so the grid stays empty while the adapter is
	 * being filled.
	 */
	protected boolean search_is_done = false;
	/** Set when the loader thread starts, so a rebind while it waits starts no second one. */
	protected boolean loader_started = false;
	
	protected boolean up_next_add_state = false;

	private static final int DIALOG_COVER = 1;
	
	protected String sd_card_directory = "";
	protected boolean save_cover_on_sdcard = false;
	
	private ProgressDialog progDailog;
	
	/**
	 * Makes the saved scroll position apply only once, whether it is reached from onCreate or from
	 * startpositionSet after loading.
	 */
	protected boolean start_position_is_set = false;
	
	//******************************************** onCreate ********************************************

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.w(TAG, "AlbumActivity: onCreate");
		// Clears the shared result code, so the caller sees 0 unless one of the exit paths below
		// sets its own code before finish().
		ErnisRemoteActivity.set_customResultCode(0);
		start_position_is_set = false;

		// Global Einstellungen einlesen
		Global_Variables global_variables = Global_Variables.getInstance();
		iTunes12 = global_variables.get_iTunes12();
		// When both dj_request_modus and up_next_add_state are set, the dj request layout is the
		// one chosen below.
		dj_request_modus = global_variables.get_dj_request_state();
		up_next_add_state = global_variables.get_up_next_add_state();
		dj_activ = global_variables.get_dj_function_active_state();
		
		// Layout je nach Modus (dj request / up next)
		if (dj_request_modus)
		  	setContentView(R.layout.background_album_grid_dj_request);
		else if (up_next_add_state)
			setContentView(R.layout.background_album_grid_upnext_add_songs);
		else
			setContentView(R.layout.background_album_grid);
		
	  	// Button für Liste und Sortieren
		button_sort_by = (Button) findViewById(R.id.button_sort_by);
		button_list_type = (Button) findViewById(R.id.button_list_type);
		button_list_type.setText(getString(R.string.list_view));
		
		// prefs einlesen
		prefs = PreferenceManager.getDefaultSharedPreferences(AlbumActivityGrid.this);
		// Wie gwollt Sortieren 
		sorting = prefs.getString("album_sorted_by", "SORT_BY_ARTIST_BETWEEN");
		
		// Bilder Adapter
		list = (GridView) findViewById(R.id.gridview);
		adapter = new AlbumAdapter(AlbumActivityGrid.this);
		list.setAdapter(adapter);
		registerForContextMenu(list);
		
		// Prüfen ob die Album Liste bereits eingelesen ist
		list_is_available = ErnisRemoteActivity.get_albumListReady();
		// Without a ready list, the grid starts empty behind a progress dialog. searchDone
		// dismisses the dialog once the loader started in onServiceConnected has filled the
		// adapter.
		if (!list_is_available) {
			// Fortschrittsanzeige
	        progDailog = ProgressDialog.show(AlbumActivityGrid.this, getString(R.string.loading_album_list), getString(R.string.please_wait___), true);
	        progDailog.setCancelable(true);
		} else {
			// The list is ready, so the adapter is filled here in the stored sort order and
			// searchDone makes the entries countable at once. Because list_is_available is true,
			// onServiceConnected starts no loader.
			response = ErnisRemoteActivity.get_albumList(sorting);
			for (int i = 0; i < response.size(); i++) {
				adapter.foundTag("", response.get(i));
			}	
			adapter.searchDone();
			// Zur letzen gespeicherten position des Album kacheln gehen
			int lastindex = global_variables.get_albumlist_kachel_lastindex();
			if( (lastindex <= adapter.getCount()) && (!start_position_is_set)) {
				start_position_is_set = true;
				list.requestFocusFromTouch();
        		list.setSelection(lastindex);
        	}
		}
		
		// Directory des sd_cards
		String current_music_library = prefs.getString("lastlibrary", null);
		// sd_card_directory stays empty when there is no "lastlibrary" preference, and
		// LoadPhotoTask then neither reads nor writes cover files.
		String sdcard_directory = Environment.getExternalStorageDirectory().toString();
		if ( (current_music_library != null) && (sdcard_directory != null) )
			sd_card_directory = (sdcard_directory + "/Remote iTunes/" +  current_music_library + "/Album Cover/");
		
		list.setOnItemClickListener(new OnItemClickListener() {
			// Aktion wenn einrag in der Liste gewählt wird
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Taps are ignored while the cover size panel is shown, so using its seek bars
				// cannot open an album.
				if (relative_layout_cover_size_change.getVisibility() != View.VISIBLE) {
					// Cover work is stopped before switching screens; onStart clears the flag
					// again when this screen comes back.
					try {
						// Bilder nicht mehr laden
						leaving_activty.set(true);
						Log.w(TAG, "AlbumActivity: onItemClick Start");
						// Response zum angeklickten position (einrag) der Liste holen
						Response album = (Response) adapter.getItem(position);
						String mper = album.getNumberString("mper");
						String minm = album.getString("minm");
						String artist = "";
						// The artist key depends on the iTunes12 flag, the same choice that
						// searchDone and getView make.
						if (iTunes12)
							artist = album.getString("asar");
						else
							artist = album.getString("asaa");
						
						// Intent für next view
						Intent intent = new Intent(AlbumActivityGrid.this, AlbumWahlActivity.class);						
						// packe PersistentID mit
						intent.putExtra(Intent.EXTRA_TITLE, mper);
						// The extras carry the "mper" number, the artist and the "minm" name. The
						// activity starts with request code 1, the same code buttonCoverSettings
						// uses, so onActivityResult tells the two apart by result code only.
						intent.putExtra("Artist", artist);
						intent.putExtra("Album", minm);
						// starte Activity
						startActivityForResult(intent, 1);
						Log.w(TAG, "AlbumActivity: onItemClick End");
					} catch (Exception e) {
						Log.w(TAG, "onCreate:"  + e.getMessage());
					}
				}
			}
		});
				
		// Cover Einstellungen wenn noch nicht  gesehen
		final boolean second_time_shown = prefs.getBoolean("Cover_Information_Shown", false);
        // The flag is stored before the dialog opens, so the hint appears on the first launch
        // only, even if the dialog is not closed normally.
        if (!second_time_shown)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("Cover_Information_Shown", true);
            editor.commit();
            showDialog(DIALOG_COVER);
        }
		
        
        //***********************************************************************************************
        
        // Menü Sortierung
        relative_layout_menu_sorting_background = (RelativeLayout) findViewById(R.id.relative_layout_menu_sorting_background);
        
        relative_layout_menu_sorting_album = (RelativeLayout) findViewById(R.id.relative_layout_menu_sorting_album);
        radioButtonAlbum = (RadioButton) findViewById(R.id.radioButtonAlbum);
        
        relative_layout_menu_sorting_artist_compil_on_end = (RelativeLayout) findViewById(R.id.relative_layout_menu_sorting_artist_compil_on_end);
        radioButtonArtistCompilOnEnd = (RadioButton) findViewById(R.id.radioButtonArtistCompilOnEnd);
        
        relative_layout_menu_sorting_artist_compil_beetween = (RelativeLayout) findViewById(R.id.relative_layout_menu_sorting_artist_compil_beetween);
        radioButtonArtistCompilBeetween = (RadioButton) findViewById(R.id.radioButtonArtistCompilBeetween);
        
        // The radio buttons only show the state. Taps go to the surrounding layouts, whose
        // listeners below change the order.
        radioButtonAlbum.setClickable(false);
        radioButtonArtistCompilOnEnd.setClickable(false);
        radioButtonArtistCompilBeetween.setClickable(false);
        
        
        // Header
        relative_layout_cover_size_change = (RelativeLayout) findViewById(R.id.cover_size_change);
        
        // Seekbar
        relative_layout_text_size_change =  (RelativeLayout) findViewById(R.id.cover_sc_rl3);
        seekBarCoverSize = (SeekBar) findViewById(R.id.seek_bar_cover_size);
        seekBarTextSize = (SeekBar) findViewById(R.id.seek_bar_cover_text_size);
        seek_cover_size = (TextView) findViewById(R.id.seek_cover_size);
        seek_text_size = (TextView) findViewById(R.id.seek_text_size);
        albumTextCheckBox = (CheckBox) findViewById(R.id.albumTextCheckBox);
			        
        // Größe anpassen
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        scale = metrics.density;
        // Stored in dp, with 83 dp used when nothing is stored.
        final int temp_cover_Size_Grid_View = prefs.getInt("Cover_Size_Grid_View", 83);
        cover_Size_Grid_View = (int) (temp_cover_Size_Grid_View * AlbumActivityGrid.scale + 0.5f);
        text_Size_Grid_View = prefs.getInt("Text_Size_Grid_View", 7);
        albumTextVisibility = prefs.getBoolean("Text_Size_Grid_View_Visible", true);
        // Einstellen 
        list.setColumnWidth(cover_Size_Grid_View);
        seek_cover_size.setText(String.format(Locale.US, "%ddp", temp_cover_Size_Grid_View));
        // The cover seek bar starts at 40 dp, so progress is the size minus 40: 83 dp sits at
        // progress 43.
        seekBarCoverSize.setProgress(temp_cover_Size_Grid_View - 40);
        seek_text_size.setText(String.format(Locale.US, "%dsp", text_Size_Grid_View));
        seekBarTextSize.setProgress(text_Size_Grid_View - 4);
        albumTextCheckBox.setChecked(albumTextVisibility);
        // Wenn Textanzeige sichtbar ist (SeekBar Textgröße)
        if (albumTextVisibility) {
        	relative_layout_text_size_change.setVisibility(View.VISIBLE);
        } else {
    		// Wenn Textanzeige nicht sichtbar ist (SeekBar Textgröße)
        	relative_layout_text_size_change.setVisibility(View.GONE);  
        }
        
        // CheckBox onClick
        albumTextCheckBox.setOnClickListener(new OnClickListener() {
			// Toggling the text stores the choice and calls updateAdapter, so the cells are drawn
			// again with or without their texts.
			@Override
			public void onClick(View v) {
				// Hole status der checkBox
				albumTextVisibility = albumTextCheckBox.isChecked();
				// Wenn Textanzeige sichtbar ist (SeekBar Textgröße)
				if (albumTextVisibility) {
		        	relative_layout_text_size_change.setVisibility(View.VISIBLE);
		        } else {
		    		// Wenn Textanzeige nicht sichtbar ist (SeekBar Textgröße)
		        	relative_layout_text_size_change.setVisibility(View.GONE);  
		        }
				// Speicher status der checkBox
				final SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("Text_Size_Grid_View_Visible", albumTextVisibility);
				editor.commit();
				// Bilder neu aufzubauen
				adapter.updateAdapter();
			}
		});
        
        
        // Gridview Einstellen
        seekBarCoverSize.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			// On release, the dp value (progress plus 40) is stored and updateAdapter rebuilds
			// cells at the new width. While dragging, onProgressChanged below only moves the
			// column width and the label.
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				final SharedPreferences.Editor editor = prefs.edit();
				cover_Size_Grid_View = (int) ((seekBar.getProgress() + 40) * AlbumActivityGrid.scale + 0.5f);
				editor.putInt("Cover_Size_Grid_View", (seekBar.getProgress() + 40));
				editor.commit();
				list.setColumnWidth(cover_Size_Grid_View);
				seek_cover_size.setText(String.format(Locale.US, "%ddp", seekBar.getProgress() + 40));
				adapter.updateAdapter();
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The fromUser check skips the setProgress calls made in onCreate and
				// onActivityResult, so those calls cause no resize.
				if (fromUser) {
					final int temp_progress = progress + 40;
					cover_Size_Grid_View = (int) (temp_progress * AlbumActivityGrid.scale + 0.5f);
					list.setColumnWidth(cover_Size_Grid_View);
					seek_cover_size.setText(String.format(Locale.US, "%ddp", temp_progress));
				}
			}
		});      
        
        seekBarTextSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				final SharedPreferences.Editor editor = prefs.edit();
				// Same offset as in onCreate: progress 3 gives 7 sp.
				text_Size_Grid_View = seekBar.getProgress() + 4;
				editor.putInt("Text_Size_Grid_View", text_Size_Grid_View);
				editor.commit();
				seek_text_size.setText(String.format(Locale.US, "%dsp", text_Size_Grid_View));
				adapter.updateAdapter();
		    }
		
		    @Override
		    public void onStartTrackingTouch(SeekBar seekBar) {}
		
		    @Override
		    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		    	// Unlike the cover bar, the text bar redraws the grid during the drag as well.
		    	if (fromUser) {
					text_Size_Grid_View = progress + 4;
					seek_text_size.setText(String.format(Locale.US, "%dsp", text_Size_Grid_View));
					adapter.updateAdapter();
				} 
		    }
		});
        
        
        // Sortieren
        relative_layout_menu_sorting_background.setOnClickListener(new OnClickListener() {
			// Tapping the dimmed background outside the options closes the sort menu without
			// changing the order.
			@Override
			public void onClick(View v) {
				// Background ausblenden
				relative_layout_menu_sorting_background.setVisibility(View.GONE);
			}
		});
        
        relative_layout_menu_sorting_album.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Aktuelle Sortierung holen
				sorting = prefs.getString("album_sorted_by", "SORT_BY_ARTIST_BETWEEN");
				// Nothing is refetched when the chosen order is already stored. Otherwise the
				// radio buttons are set, the order is saved, and the list is fetched again in that
				// order; the adapter is then cleared and refilled. searchDone rebuilds the index
				// letters and posts the redraw only when entries came back.
				if( ! sorting.contentEquals("SORT_BY_ALBUMNAME") ) {
					radioButtonAlbum.setChecked(true);
					radioButtonArtistCompilOnEnd.setChecked(false);
					radioButtonArtistCompilBeetween.setChecked(false);
					// Nach Alben sortieren
					final SharedPreferences.Editor editor = prefs.edit();
	    			editor.putString("album_sorted_by", "SORT_BY_ALBUMNAME");
	    			editor.commit();
	    			sorting = prefs.getString("album_sorted_by", "SORT_BY_ARTIST_BETWEEN");
	    			
	    			// Liste neu holen und alte Werte Löschen
	    	    	response = ErnisRemoteActivity.get_albumList(sorting);
	    	    	adapter.deleteResults();
	    	    	// Neue werte eintragen
	    	        for (int i = 0; i < response.size(); i++) {
	                	adapter.foundTag("", response.get(i));
	                }	    	        
	    	        if (response.size() > 0 ){
	    	        	adapter.searchDone();
	    	        }
				}
				// Background ausblenden
				relative_layout_menu_sorting_background.setVisibility(View.GONE);
			}
		});
        
        relative_layout_menu_sorting_artist_compil_on_end.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Aktuelle Sortierung holen
				sorting = prefs.getString("album_sorted_by", "SORT_BY_ARTIST_BETWEEN");
				// Same steps as the album option, for "SORT_BY_ARTIST".
				if( ! sorting.contentEquals("SORT_BY_ARTIST") ) {
					radioButtonAlbum.setChecked(false);
					radioButtonArtistCompilOnEnd.setChecked(true);
					radioButtonArtistCompilBeetween.setChecked(false);
					// Nach Interpret sortieren, Compilations am Ende
					final SharedPreferences.Editor editor = prefs.edit();
	    			editor.putString("album_sorted_by", "SORT_BY_ARTIST");
	    			editor.commit();
	    			sorting = prefs.getString("album_sorted_by", "SORT_BY_ARTIST_BETWEEN");
	    			
	    			// Liste neu holen und alte Werte Löschen
	    	    	response = ErnisRemoteActivity.get_albumList(sorting);
	    	    	adapter.deleteResults();
	    	    	// Neue werte eintragen
	    	        for (int i = 0; i < response.size(); i++) {
	                	adapter.foundTag("", response.get(i));
	                }
	    	        
	    	        if (response.size() > 0 ){
	    	        	adapter.searchDone();
	    	        }
				}
				// Background ausblenden
				relative_layout_menu_sorting_background.setVisibility(View.GONE);
			}
		});
        
        relative_layout_menu_sorting_artist_compil_beetween.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Aktuelle Sortierung holen
				sorting = prefs.getString("album_sorted_by", "SORT_BY_ARTIST_BETWEEN");
				// Same steps as the album option, for "SORT_BY_ARTIST_BETWEEN", which is also the
				// order used when none is stored.
				if( !sorting.contentEquals("SORT_BY_ARTIST_BETWEEN") ) {
					radioButtonAlbum.setChecked(false);
					radioButtonArtistCompilOnEnd.setChecked(false);
					radioButtonArtistCompilBeetween.setChecked(true);
					// Nach Interpret sortieren, Compilations dazwischen
					final SharedPreferences.Editor editor = prefs.edit();
	    			editor.putString("album_sorted_by", "SORT_BY_ARTIST_BETWEEN");
	    			editor.commit();
	    			sorting = prefs.getString("album_sorted_by", "SORT_BY_ARTIST_BETWEEN");
	    			
	    			// Liste neu holen und alte Werte Löschen
	    			response = ErnisRemoteActivity.get_albumList(sorting);
	    	    	adapter.deleteResults();
	    	    	// Neue werte eintragen
	    	        for (int i = 0; i < response.size(); i++) {
	                	adapter.foundTag("", response.get(i));
	                }	    	        
	    	        if (response.size() > 0 ){
	    	        	adapter.searchDone();
	    	        }
				}
				// Background ausblenden
				relative_layout_menu_sorting_background.setVisibility(View.GONE);
			}
		});
	}

	
    // Cover Information
    @Override
    protected Dialog onCreateDialog(int id) {
        // Answers showDialog(DIALOG_COVER) from onCreate; any other id gets no dialog.
        switch(id) {
        case DIALOG_COVER:
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.hint)
                    .setMessage(R.string.cover_information)
                    .setPositiveButton("OK", null)
                    .create();
        default:
            return null;
        }
    }
    
    //********************************************************************************************
    
	@Override
	public void onStart() {
		super.onStart();
		Log.w(TAG, "AlbumActivity: onStart");
		// Reset so that cover downloads and redraws run again after returning from a screen that
		// set the flag.
		leaving_activty.set(false);
		// Album Cover auf SDcard speichern
		if(prefs.getBoolean("save_cover_on_runtime", false))
			save_cover_on_sdcard = true;
		else
			save_cover_on_sdcard = false;
		
		Intent service_intent = new Intent(AlbumActivityGrid.this,
				Background_Service.class);
		// Bound with the application context; onStop unbinds the same connection through that
		// context. Loading continues in onServiceConnected.
		getApplicationContext().bindService(service_intent, connection,
				Context.BIND_AUTO_CREATE);
	}

	/**
	 * An open sort menu is closed whenever the screen comes back to the foreground.
	 */
	@Override
	protected void onResume() {
		// Wenn listor menü geöffnet ist
		if (relative_layout_menu_sorting_background.getVisibility() == View.VISIBLE)
			relative_layout_menu_sorting_background.setVisibility(View.GONE);
				
		// Prüfen ob vollbild
		if(prefs.getBoolean("fullscreen", false)) {
			// Adding one flag and clearing the opposite one makes a changed "fullscreen" setting
			// take effect on every resume.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }
		else {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		super.onResume();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		Log.w(TAG, "AlbumActivity: onStop");
		// The flag is set before unbinding, so no new cover download starts while the service is
		// unbound.
		leaving_activty.set(true);
		getApplicationContext().unbindService(connection);
	}

	// Wenn activity geschlossen wird
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Globale variable setzten
		Global_Variables global_variables = Global_Variables.getInstance();
		// Read back by onCreate and startpositionSet of the next instance, which scroll to the
		// same tile.
		global_variables.set_albumlist_kachel_lastindex(list.getFirstVisiblePosition()); // Kachel Pos setzten
	}


	// Back und Lautstärke Tasten
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Wenn Zurück gedrück wird
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Wenn listor menü geöffnet ist
			if (relative_layout_menu_sorting_background.getVisibility() == View.VISIBLE)
				relative_layout_menu_sorting_background.setVisibility(View.GONE);
			// Wenn cover resize angezeigt wird und zurück gedrück wird
			else if (relative_layout_cover_size_change.getVisibility() == View.VISIBLE)
				relative_layout_cover_size_change.setVisibility(View.GONE);
			// Sonst
			else {
				// Global Einstellungen einlesen
				Global_Variables global_variables = Global_Variables.getInstance();
				// Leaving with Back also ends dj request mode and up next add mode, so a later
				// onCreate picks the plain layout.
				if (global_variables.get_dj_request_state())
					global_variables.set_dj_request_state(false);
				if (global_variables.get_up_next_add_state())
					global_variables.set_up_next_add_state(false);
				finish();
			}
			// Back is always consumed: it closes the sort menu first, then the cover size panel,
			// and only after that the screen.
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			// Without a session the key is not consumed, so the system handles the volume itself.
			// With a session, a step of 5 goes to ErnisRemoteActivity unless that activity has
			// been destroyed.
			if (session == null)
				return false;
			if(!Global_Variables.getInstance().get_ernisremoteactivity_isdestroyed())
				ErnisRemoteActivity.incrementVolume(5);
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			if (session == null)
				return false;
			if(!Global_Variables.getInstance().get_ernisremoteactivity_isdestroyed())
				ErnisRemoteActivity.incrementVolume(-5);
			return true;
		} else
			return false;
	}

	// Wenn activity geschlossen wurde das pruefen was herauskam
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Each mode-ending result code stops cover work, is passed on through
		// set_customResultCode, and closes this screen too.
		Log.w(TAG, "AlbumActivity: onActivityResult");
		
		// Wenn entpfohlen wurde
		if (resultCode == Constants.CANCEL_REQUEST_MODE) {
			// Bilder nicht mehr laden
			leaving_activty.set(true);
			
			ErnisRemoteActivity.set_customResultCode(Constants.CANCEL_REQUEST_MODE);
			finish();
		// Wenn etwas geändern wurde 	
		} else if(resultCode == Constants.ALBUM_RANDOMPLAY) {
			// Bilder nicht mehr laden
			leaving_activty.set(true);
			
			ErnisRemoteActivity.set_customResultCode(Constants.ALBUM_RANDOMPLAY);
			finish();
		} else if (resultCode == Constants.DONE_ADD_MODE) {
			// Bilder nicht mehr laden
			leaving_activty.set(true);
			// Up Next ist Aktiv
			ErnisRemoteActivity.set_customResultCode(Constants.DONE_ADD_MODE);
			finish();
		} else if (resultCode == Constants.START_GENIUS_FROM_EVERYWHERE) {
			// Bilder nicht mehr laden
			leaving_activty.set(true);
			// dj request ist Aktiv
			ErnisRemoteActivity.set_customResultCode(Constants.START_GENIUS_FROM_EVERYWHERE);
			finish();
		// Zurück
		} else if (resultCode == RESULT_OK) {
			// Bilder nicht mehr laden
			leaving_activty.set(true);
			
			// RESULT_OK goes back to this activity's caller unchanged, together with the same
			// data.
			setResult(resultCode, data);
			finish();
		// Resize Cover //Wenn Coversettings geöffnet werden
		} else if (resultCode == Constants.CHANGE_ALBUM_COVER_SIZE) {
            // Cover anpassen	
			// Layout anzeigen
			relative_layout_cover_size_change.setVisibility(View.VISIBLE);
			// Werte anpassen
			cover_Size_Grid_View = (int) (prefs.getInt("Cover_Size_Grid_View", 83) * AlbumActivityGrid.scale + 0.5f);
			// The labels and seek bars are reloaded from the stored dp and sp values with the same
			// offsets as in onCreate. These setProgress calls are not from the user, so the
			// listeners ignore them.
			seek_cover_size.setText(String.format(Locale.US,"%ddp", prefs.getInt("Cover_Size_Grid_View", 83)));
			seekBarCoverSize.setProgress(prefs.getInt("Cover_Size_Grid_View", 83) - 40);
			text_Size_Grid_View = prefs.getInt("Text_Size_Grid_View", 7);
			seek_text_size.setText(String.format(Locale.US,"%dsp", text_Size_Grid_View));
			seekBarTextSize.setProgress( text_Size_Grid_View - 4);
			adapter.updateAdapter();
        // sonst neu laden
		} else {
			// Any other result only redraws the grid. Removing a pending -1 message first merges
			// several requests into one redraw.
			resultsUpdated.removeMessages(-1);
			resultsUpdated.sendEmptyMessage(-1);
		}	
	}

	// Setzten längerer Klick auf ein Eintrag erfolgt
	  @Override
	  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenuInfo menuInfo) {
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		final Global_Variables global_variables = Global_Variables.getInstance();
		// Items are added only when the iTunes11 flag is set and a session is connected; otherwise
		// the menu stays empty.
		if (global_variables.get_iTunes11()) {
			try {
				if (session == null)
					return;
				
				menu.setHeaderTitle(R.string.please_select___);
				
				// Als nächstes starten
				menu.add(R.string.play_as_next).setOnMenuItemClickListener(new OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						try {		
							// info.position was captured when the menu opened, so the action
							// applies to the tile that was long-pressed.
							Response album = (Response) adapter.getItem(info.position);
							final String mper = album.getNumberString("mper");
							session.controlUpNextPlayNextAlbum(mper);
							global_variables.set_up_next_active_status(true);
						} catch (final Exception e) {
								e.printStackTrace();
						}
						return true;
					}
				});
				
				// Zu up Next hinzufügen
				menu.add(R.string.add_to_up_next).setOnMenuItemClickListener(new OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						try {				
							Response album = (Response) adapter.getItem(info.position);
							final String mper = album.getNumberString("mper");
							session.controlUpNextAddAlbum(mper);
							global_variables.set_up_next_active_status(true);
						} catch (final Exception e) {
								e.printStackTrace();
						}
						return true;
					}
				});
			
				// Abbrechen
				menu.add(R.string.cancel).setOnMenuItemClickListener(new OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						return true;
					}
				});
			} catch (final Exception e) {
				Log.w(TAG, "onCreateContextMenu:"  + e.getMessage());
			}
		}
	  }

	  
	  //********************************************************************************************
      
      
      // Abbrechen dj request
  	  public void cancel_DJRequestMode(View target) {
  		// Bilder nicht mehr laden
		leaving_activty.set(true);
		// Global Einstellungen setzten
		Global_Variables global_variables = Global_Variables.getInstance();
  		// Clearing the global state makes a later onCreate choose another layout than the dj
  		// request one.
  		global_variables.set_dj_request_state(false);
  		ErnisRemoteActivity.set_customResultCode(Constants.CANCEL_REQUEST_MODE);
  		finish();
  	  }
  
  	  // Beenden upNext Add Mode
  	  public void done_UpNextAddMode(View target) {
  		// Bilder nicht mehr laden
		leaving_activty.set(true);
		// Global Einstellungen setzten
		Global_Variables global_variables = Global_Variables.getInstance();
  		global_variables.set_up_next_add_state(false);
  		ErnisRemoteActivity.set_customResultCode(Constants.DONE_ADD_MODE);
  		finish();
  	  }
	  
	  // Wenn buttonSortBy gedrückt wird
	  public void buttonSortBy(View target) {
		  // Wenn listor menü geöffnet ist
		  if (relative_layout_menu_sorting_background.getVisibility() == View.VISIBLE)
			  relative_layout_menu_sorting_background.setVisibility(View.GONE);
		  else {
			  // Aktuelle Sortierung holen
			  sorting = prefs.getString("album_sorted_by", "SORT_BY_ARTIST_BETWEEN");
			  // The radio buttons are synced from the stored order each time the menu opens, since
			  // they are not clickable themselves.
			  if( sorting.contentEquals("SORT_BY_ALBUMNAME") ) {
					radioButtonAlbum.setChecked(true);
					radioButtonArtistCompilOnEnd.setChecked(false);
					radioButtonArtistCompilBeetween.setChecked(false);
			  } else if( sorting.contentEquals("SORT_BY_ARTIST") ) {
					radioButtonAlbum.setChecked(false);
					radioButtonArtistCompilOnEnd.setChecked(true);
					radioButtonArtistCompilBeetween.setChecked(false);
			  } else if( sorting.contentEquals("SORT_BY_ARTIST_BETWEEN") ) {
				    radioButtonAlbum.setChecked(false);
					radioButtonArtistCompilOnEnd.setChecked(false); 
					radioButtonArtistCompilBeetween.setChecked(true);			  }
			  relative_layout_menu_sorting_background.setVisibility(View.VISIBLE);
		  }
		  
	  }
	  
	  // Wenn buttonListTupe geändert werden soll
	  public void buttonListType(View target) {
		// Bilder nicht mehr laden
		leaving_activty.set(true);
		// Listenansicht in den Einstellungen setzten
		final SharedPreferences.Editor editor = prefs.edit();
		// Before closing, the "album_list_view" preference is set to true and
		// RESTART_ALBUM_LIST_OR_GRID is passed on as the result code.
		editor.putBoolean("album_list_view", true);
		editor.commit();
  		ErnisRemoteActivity.set_customResultCode(Constants.RESTART_ALBUM_LIST_OR_GRID);
  		finish();
	  }
	  
	  // Cover settings ändern
	  public void buttonCoverSettings(View target)
	  {
		  // Bilder nicht mehr laden
		  leaving_activty.set(true);
		  // Cover work stops while CoverDownloadActivity runs. Its result comes back through
		  // onActivityResult with request code 1, the same code album taps use.
		  Intent intent = new Intent(AlbumActivityGrid.this,  CoverDownloadActivity.class);
		  intent.putExtra("Called_From", "GridView");
		  
		  // starte Activity
		  startActivityForResult(intent, 1);
	  }
	  
	  // Cover Size Einstellung ausblenden
	  public void buttonCoverSizeDone(View target)
	  {
		  relative_layout_cover_size_change.setVisibility(View.GONE);
	  }
	  
	  //********************************************************************************************

    // ServiceConnection vom Backend
	public ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			Log.w(TAG, "AlbumActivity: onServiceConnected");
			try {
				// The binder is cast to the service's own type to reach its session. When
				// getSession(false) gives null, searchDone still runs, so the progress dialog
				// closes and the grid shows whatever the adapter holds.
				background = ((Background_Service.BackendBinder) service).getService();
				session = background.getSession(false);
				if (session == null)
				{
					adapter.searchDone();
					return;
				}
				
				// The album list is loaded only when the adapter is still empty, by one loader
				// thread. A reconnect with items already present just calls searchDone() again.
				if (adapter.getCount() == 0) {
					library = new Library(session);
					// Wenn wichtigen listen noch nicht geladen sind
					if (!list_is_available && !loader_started) {
						loader_started = true;
						// Threat erstellen
						new Thread() {
							@Override
							public void run() {
								boolean force_load_album_list = false;
								// Polls every 10 ms until the list is ready. When the
								// "load_lists_on_start_in_background" preference is false, this
								// thread calls load_albumList itself, and force_load_album_list
								// keeps that to a single call.
								while (! ErnisRemoteActivity.get_albumListReady()) 
								{
									// Prüfen ob liste schon startet wurde
									if (!force_load_album_list) {
										// Wenn bei Programmstart gewollt ist
										boolean load_on_start_in_background = prefs.getBoolean("load_lists_on_start_in_background", true);
										if (! load_on_start_in_background) {
											// Liste forciert laden
											ErnisRemoteActivity.load_albumList();
											// Damit liste nur einmal gestartet wird
											force_load_album_list = true;
										}	
									}
									try {
										Thread.sleep(10);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
								// The adapter is filled on the UI thread, so the grid sees its count change
								// only with the refresh.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// The list is fetched in the sort order that is current
										// when the thread finishes waiting.
										response = ErnisRemoteActivity.get_albumList(sorting);

										for (int i = 0; i < response.size(); i++) {
											adapter.foundTag("", response.get(i));
										}

										// Nur wenn die Liste Einträge hat
										if (response.size() > 0 ) {
											// Only a nonempty list makes the entries countable,
											// dismisses the progress dialog and scrolls to the
											// saved tile.
											adapter.searchDone();

											// Map zum richtigen Inhalt scrollen
											startpositionSet.removeMessages(-1);
											startpositionSet.sendEmptyMessage(-1);
										}
									}
								});
							 }
						}.start();
					}
				} else
					adapter.searchDone();
			} catch (final Exception e) {
				Log.e(TAG, "onServiceConnected:"  + e.getMessage());
			}
		}
		
		@Override
		public void onServiceDisconnected(final ComponentName name) {
			Log.w(TAG, "AlbumActivity: onServiceDisconnected");
			// With these null, volume keys pass through and the context menu adds no items until
			// the next connection.
			background = null;
			session = null;
		}
	};

	// Liste geladen
    public Handler resultsUpdated = new Handler() {
		// This handler is created along with the activity on the UI thread, so messages posted by
		// searchDone and updateAdapter lead to notifyDataSetChanged on that thread.
		@Override
		public void handleMessage(Message m) {
			Log.w(TAG, "AlbumActivity: handleMessage");
			//Liste neu laden
			adapter.notifyDataSetChanged();
		}
	};
	
	// Map zum richtigen Inhalt scrollen
	public Handler startpositionSet = new Handler() {
		@Override
		public void handleMessage(Message m) {			
			// Zur letzen gespeicherten position des Album kacheln gehen
			Global_Variables global_variables = Global_Variables.getInstance();
			// A saved index above the current count is skipped, and the position is applied at
			// most once per instance.
			int lastindex = global_variables.get_albumlist_kachel_lastindex();
				
			// Prüfen ob letzte postion kleiner als adapter  count
			if( (lastindex <= adapter.getCount()) && (!start_position_is_set)) {
				start_position_is_set = true;
		        list.requestFocusFromTouch();
		        // Zur letzen position setzten
		        list.setSelection(lastindex);
			}
		}
	};
	
	
	//********************************************************************************************
	

	public class AlbumAdapter extends BaseAdapter implements TagListener, SectionIndexer {
		/**
		 * Adapter for the grid: foundTag collects entries, searchDone makes them visible with one
		 * index letter per entry, and getView builds the cells.
		 */
		protected Context context;
		protected LayoutInflater inflater;
		protected String[] sections;
		/**
		 * Set by updateAdapter so that the next cell built is inflated afresh.
		 */
		protected boolean updateConvertView = false;
	
		protected final List<Response> results = new LinkedList<Response>();
	
		public AlbumAdapter(Context context) {
			this.context = context;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
	
		@Override
		public void foundTag(String code, Response tag) {
			// Null entries and entries without a "minm" key are dropped; the code argument is not
			// consulted.
			if (tag == null)
				return;
			
			if (tag.containsKey("minm"))
				results.add(tag);
		}
	
		@Override
		public void searchDone() {
			// Builds one index letter per entry from the artist, or from the "minm" name when
			// sorting by album name or when the artist is empty. A text longer than five
			// characters that starts with "THE " is indexed by its fifth character: "The Beatles"
			// becomes "THE BEATLES" and gives "B", while "The X" has exactly five characters and
			// gives "T". An empty text gives "_".
			final int len = results.size();
			sections = new String[len];
			String name = "";
			String artist = "";
			Response album;
			
			for (int x = 0; x < len; x++) {
				album = (Response) getItem(x);
				try {
					name = album.getString("minm");
					if (iTunes12)
						artist = album.getString("asar");
					else
						artist = album.getString("asaa");
				} catch (final Exception e) {
					e.printStackTrace();
				}
	
				String search = null;
				if( (sorting.contentEquals("SORT_BY_ALBUMNAME")) || (artist.length() == 0) )
					search = name;
				else
					search = artist;
	
				if (search == null)
					search = "";
	
				if (search.length() == 0)
					sections[x] = "_";
				else {
					final String temp = search.toUpperCase();
					if (temp.length() > 5) {
						if (temp.startsWith("THE "))
							sections[x] = temp.substring(4, 5);
						else
							sections[x] = temp.substring(0, 1);
					} else
						sections[x] = temp.substring(0, 1);
				}
			}
			
			// getCount reports the entries only from this point on.
			search_is_done = true;
			// Liste neu laden
			if (!leaving_activty.get()) {
				resultsUpdated.removeMessages(-1);
				resultsUpdated.sendEmptyMessage(-1);
			}
			
			// Closes the progress dialog that onCreate showed, if it is still open.
			if (progDailog != null)	{
				if (progDailog.isShowing())
					progDailog.dismiss();
			}
		}
	
		@Override
		public Object getItem(int position) {
			return results.get(position);
		}
		
		@Override
		public int getCount() {
			// Zero until searchDone has run once, then the live size; after that, deleteResults
			// shows as an empty grid at the next redraw.
			if ( search_is_done)
				return results.size();
			return 0;
		}
		
		public void deleteResults() {
			// Only the entries are cleared; sections and search_is_done stay as they are until the
			// next searchDone.
			results.clear();
		}
		
		public void updateAdapter() {
			updateConvertView = true;
			// Liste neu laden
			if (!leaving_activty.get()) {
				resultsUpdated.removeMessages(-1);
				resultsUpdated.sendEmptyMessage(-1);
			}
		}
	
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public boolean hasStableIds() {
			// The ids are the positions that getItemId returns.
			return true;
		}
	
		@Override
		public Object[] getSections() {
			return sections;
		}
	
		@Override
		public int getPositionForSection(int section) {
			// With one section per entry, a section index and a position are the same number, so
			// both mappings return their argument.
			return section;
		}
	
		@Override
		public int getSectionForPosition(int position) {
			return position;
		}
		
		// Erstelet die Listen anzeige
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Log.w(TAG, "AlbumActivity: getView");
			try {
				// Fast scroll uses the letters from getSections.
				list.setFastScrollEnabled(true);
				
				// A cell is inflated again when none can be recycled, once after updateAdapter(),
				// or when the recycled cell still has an earlier cover size.
				if ( (convertView == null) || (updateConvertView) || (convertView.getLayoutParams().width != cover_Size_Grid_View) ) {
					// The flag is cleared on the first cell built, so updateAdapter forces one
					// fresh inflation; other recycled cells are reused when their width already
					// matches.
					updateConvertView = false;
					convertView = inflater.inflate(R.layout.element_album_for_gridview, parent,false);

					ImageView image = (ImageView) convertView.findViewById(R.id.image_albumcover);
					if (image != null) {
						
						// The cell and its cover are sized as a square at the current pixel width.
						convertView.getLayoutParams().width = cover_Size_Grid_View;
						image.getLayoutParams().height = cover_Size_Grid_View;
						image.getLayoutParams().width =  cover_Size_Grid_View;
							
					}
				}
	
				// While leaving, the cell is returned without text or cover, so no new download
				// starts.
				if (leaving_activty.get())
					return convertView;
				
				final Response r = (Response) getItem(position);
				String bold = "";
				String normal = "";
				String artist = "";
				String albumName = "";
				String compilationName = "";
				
				// Text wenn gewollt ist angeigen oder Nicht
				if (albumTextVisibility) {
					albumName = r.getString("minm");
					if (iTunes12)
						artist = r.getString("asar");
					else
						artist = r.getString("asaa");	
					
					TextView boldTextView = (TextView) convertView.findViewById(R.id.bold_text);
					TextView normalTextView = (TextView) convertView.findViewById(R.id.normal_text);
					TextView compilationTextView = (TextView) convertView.findViewById(R.id.compilation);
					
					boldTextView.setVisibility(View.VISIBLE);
					normalTextView.setVisibility(View.VISIBLE);
					compilationTextView.setVisibility(View.VISIBLE);
					// With an artist, the name used for sorting comes first in bold: the album
					// name when sorting by album name, otherwise the artist. Without an artist,
					// only the album name shows, in the compilation view.
					if(artist.length() != 0) {
						if(sorting.contentEquals("SORT_BY_ALBUMNAME")) {
							bold = albumName + " - ";
							normal = artist;
							compilationName = "";
		 				} else {
		 					bold = artist + " - ";
			 				normal = albumName;
			 				compilationName = "";
		 				}
					} else {
						bold = "";
		 				normal = "";
		 				compilationName = albumName;
					}
					boldTextView.setText(bold);
					normalTextView.setText(normal);
					compilationTextView.setText(compilationName);
					//Text größe anpassen
					boldTextView.setTextSize(text_Size_Grid_View);
					// setTextSize with a plain number uses sp, matching the label of the text seek
					// bar.
					normalTextView.setTextSize(text_Size_Grid_View);
					compilationTextView.setTextSize(text_Size_Grid_View);
				} else {
					TextView boldTextView = (TextView) convertView.findViewById(R.id.bold_text);
					TextView normalTextView = (TextView) convertView.findViewById(R.id.normal_text);
					TextView compilationTextView = (TextView) convertView.findViewById(R.id.compilation);
					
					boldTextView.setVisibility(View.GONE);
					normalTextView.setVisibility(View.GONE);
					compilationTextView.setVisibility(View.GONE);
				}
								
				
				// Cover
				long value = r.getNumberLong("miid");
				// The "miid" value is narrowed to int and serves as the cache key and as the
				// number in the cover file name.
				final Integer albumNumber = Integer.valueOf((int) value);
				
				final SoftReference<Bitmap> cached = memcache.get(albumNumber);
				// A missing entry and a reclaimed bitmap both show the blank placeholder and start
				// a LoadPhotoTask with this position and key. A live cached bitmap is set
				// directly.
				if (cached == null) {
					((ImageView) convertView.findViewById(R.id.image_albumcover)).setImageResource(R.drawable.blank_cover_100x100);
					new LoadPhotoTask().execute(Integer.valueOf(position), albumNumber);
				} else {
					final Bitmap map = cached.get();
					if (map != null) {
						((ImageView) convertView.findViewById(R.id.image_albumcover)).setImageBitmap(map);
					} else {
						((ImageView) convertView.findViewById(R.id.image_albumcover)).setImageResource(R.drawable.blank_cover_100x100);
						new LoadPhotoTask().execute(Integer.valueOf(position), albumNumber);
					}
				}
			} catch (final Exception e) {
				Log.w(TAG, "getView:"  + e.getMessage());
			}
	
			return convertView;
		}
	
	}
	
	// Cover für Grid View
	private class LoadPhotoTask extends AsyncTask<Object, Void, Object[]> {
		/**
		 * Runs on a worker thread and tries three sources in turn: the memory cache, a file
		 * AlbumCover_<number>.jpg in sd_card_directory, and a request over the session sized to
		 * cover_Size_Grid_View pixels in each direction. The request is skipped while leaving. An
		 * exception anywhere in this chain is logged and skips the fallback image, so a null
		 * bitmap is returned.
		 */
		@Override
		public Object[] doInBackground(final Object... params) {
			final Integer pos = (Integer) params[0];
			final Integer albumNumber = (Integer) params[1];

			Bitmap bitmap = null;
			try {
				final SoftReference<Bitmap> cached = memcache.get(albumNumber);
				if (cached != null)
					bitmap = cached.get();

				if (bitmap != null) {
					Log.d(TAG, String.format(Locale.US, "MEMORY cache hit for %s", albumNumber.toString()));
				} else {
					byte[] photo = null;
					boolean cover_defect = false;
					
					// Prüfen ob ablum cover in directory sdcard exestiert
					if (sd_card_directory != null) {
						if (sd_card_directory.length() > 0)
						{
							String file_name = String.format(Locale.US, "AlbumCover_%d.jpg", albumNumber);
							File local_file = new File (sd_card_directory, file_name);
							if (local_file.exists())
							{
								bitmap = BitmapFactory.decodeFile(local_file.getAbsolutePath());
							}
						}
					}
					
					// Cover neu herunter laden
					if (bitmap == null) {
						if (! leaving_activty.get()) {
							photo = RequestHelper.request(String.format(Locale.US, "%s/databases/%d/groups/%d/extra_data/artwork?session-id=%s&mw=%d&mh=%d&group-type=albums", session.getRequestBase(), 
									session.databaseId,
									albumNumber, session.sessionId, cover_Size_Grid_View, cover_Size_Grid_View), false, 10 * 1000);
							bitmap = BitmapFactory.decodeByteArray(photo, 0, photo.length);	
						}
					}
					
					// Standard bild laden
					if (bitmap == null) {
						// The built-in empty cover is returned for display but marked as defect.
						// It is therefore never written to the card or cached, and the next
						// getView for this album tries again.
						cover_defect = true;
						bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.empty_cover_134x134);
					}
					
					
						// Album Cover auf sdcard schreiben
					if (!cover_defect) {
						// Writing happens only when "save_cover_on_runtime" was on at onStart, the
						// directory is known, and no file for this album exists yet. The directory
						// is created on first use.
						if (save_cover_on_sdcard) {
							if (sd_card_directory != null)	{
								if (sd_card_directory.length() > 0) {
									File sdCardDirectory = new File(sd_card_directory);
									if (!sdCardDirectory.exists())
										sdCardDirectory.mkdirs();
									
									// Prüfen ob File exestiert 
									String file_name = String.format(Locale.US, "AlbumCover_%d.jpg", albumNumber);
									File file =new File(sdCardDirectory,file_name);
									if (! file.exists()) {
										// JPEG at quality 95; try-with-resources closes the stream
										// on failure as well.
										try (FileOutputStream out = new FileOutputStream(file)) {
											// compress reports a failed write by returning false
											if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out)) throw new IOException("cover not written: " + file_name);
											out.flush();
										} catch (Exception e) {
											e.printStackTrace();
											// A partly written file would be kept as existing, so it is removed.
											file.delete();
										}
									}
								}
							}	 
						}
					}
					
					// Nur echte Cover zwischenspeichern, nicht das Standard Bild
					if (!cover_defect) {
						// Also replaces an entry whose soft reference was cleared.
						memcache.remove(albumNumber);
						memcache.put(albumNumber, new SoftReference<Bitmap>(bitmap));
					}
				}
			} catch (Exception e) {
				Log.w(TAG, "LoadPhotoTask:"  + e.getMessage());
			}
	
			// The position travels with the bitmap so that onPostExecute can find the tile.
			return new Object[] { pos, bitmap };
		}
	
		@Override
		protected void onPostExecute(final Object[] result) {
			// Runs on the UI thread and sets the cover only while its position is still on screen.
			if (result == null)
				return;

			int start_item = (Integer) result[0];
			final Bitmap bitmap = (Bitmap) result[1];
			if (bitmap == null)
				return;

			try {
				// The adapter position is turned into a child index of the grid: with first
				// visible position 12 and item 15, child 3 gets the bitmap.
				final int first_visible_position = list.getFirstVisiblePosition();
				// Wenns Album nicht vissible Dann brauchen wir auch kein Cover setzten
				if (start_item < first_visible_position)
					return;
				if (start_item > list.getLastVisiblePosition())
					return;
				
				// start_item anpassen
				start_item -= first_visible_position;
			
				// Bestimmen der Cover Imageview ID
				if (!leaving_activty.get())
					((ImageView) list.getChildAt(start_item).findViewById(R.id.image_albumcover)).setImageBitmap(bitmap);

			} catch (final Exception e) {
				Log.d(TAG, "end:" + e.getMessage());
			}
		}
	}
}
