/*
 * Builds the music browser as a tab host whose tabs each launch their own activity: albums,
 * artists, genres, playlists and search, plus a More tab only when radio is available and neither
 * DJ request nor up-next add mode is on. The last selected tab tag is read from Global_Variables
 * before the tabs are built, then restored after they are added, and the change listener writes
 * every later selection back. Tab heights and padding are shrunk after all tabs exist. The
 * fullscreen preference is applied on each resume, and two click handlers leave DJ request or
 * up-next add mode by returning a result code.
 */
package de.ZendeDor.Remote;

import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import de.ZendeDor.Remote.Trial.R;

public class BrowseTabLayoutActivity extends TabActivity {
	
	public static final String TAG = BrowseTabLayoutActivity.class.toString();
	/**
	 * Static, so each new instance overwrites it in onCreate and the last created instance's host
	 * is the one kept.
	 */
	static TabHost tabHost;
	protected static SharedPreferences prefs;
	private String selected_list = "";
	protected boolean fullScreen = false;
	static Global_Variables global_variables;
	protected boolean dj_request_modus = false;
	protected boolean up_next_add_state = false;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
        //get Handle to global Variables
    	global_variables = Global_Variables.getInstance();
    	dj_request_modus = global_variables.get_dj_request_state();
        up_next_add_state = global_variables.get_up_next_add_state();
        
        setContentView(R.layout.table_layout);
               
        //get last selected tab from global variables
        selected_list = global_variables.get_selected_list();

	    // An empty saved tag falls back to Albums; in either mode the More tab is never added, so
	    // a saved "More" selection is also redirected to Albums rather than pointing at a missing
	    // tab.
	    if (selected_list.length() == 0) selected_list = getString(R.string.albums_capital);
	    else if ((dj_request_modus || up_next_add_state) && selected_list.contentEquals(getString(R.string.more_capital))) selected_list = getString(R.string.albums_capital);
	    
        tabHost = getTabHost();
        
		// Tab for Album
        TabSpec albumspec = tabHost.newTabSpec(getString(R.string.albums_capital));
        // setting Title and Icon for the Tab
        albumspec.setIndicator(getString(R.string.albums_capital));
        Intent albumIntent;
        // The album_list_view preference defaults to true, so only an explicit false opens the
        // grid activity instead of the list.
        if (prefs.getBoolean("album_list_view", true)) {
	        albumIntent = new Intent(this, AlbumActivityList.class);
	        albumspec.setContent(albumIntent);
        }
        else {
	        albumIntent = new Intent(this, AlbumActivityGrid.class);
	        albumspec.setContent(albumIntent);
        }

        // Tab for Artist
        TabSpec artistspec = tabHost.newTabSpec(getString(R.string.artists_capital));
        artistspec.setIndicator(getString(R.string.artists_capital));
        Intent artistsIntent = new Intent(this, ArtistActivity.class);
        artistspec.setContent(artistsIntent);
        
        // Tab for Genre
        TabSpec genrespec = tabHost.newTabSpec(getString(R.string.genres_capital));
        genrespec.setIndicator(getString(R.string.genres_capital));
        Intent genreIntent = new Intent(this, GenreActivity.class);
        genrespec.setContent(genreIntent);
        
        // Tab for Playlists
        TabSpec playlistspec = tabHost.newTabSpec(getString(R.string.playlists_capital));
        playlistspec.setIndicator(getString(R.string.playlists_capital));
        Intent playlistsIntent = new Intent(this, PlaylistsActivity.class);
        playlistspec.setContent(playlistsIntent);
        
        // Tab for Search
        TabSpec searchspec = tabHost.newTabSpec(getString(R.string.search_capital));
        searchspec.setIndicator(getString(R.string.search_capital));
        Intent searchIntent = new Intent(this, SearchActivity.class);
        searchspec.setContent(searchIntent);
        
        TabSpec morespec = tabHost.newTabSpec(getString(R.string.more_capital));
        morespec.setIndicator(getString(R.string.more_capital));
        Intent moreIntent = new Intent(this, MoreActivity.class);
        morespec.setContent(moreIntent);
        
        // Adding all TabSpec to TabHost
        tabHost.addTab(albumspec); // Adding album tab
        tabHost.addTab(artistspec); // Adding artist tab
        tabHost.addTab(genrespec); // Adding genre tab
        tabHost.addTab(playlistspec); // Adding playlist tab
        tabHost.addTab(searchspec); // Adding search tab
        // Added last, so in either mode the widget holds five tabs and otherwise six.
        if (ErnisRemoteActivity.radio_is_available && !dj_request_modus && !up_next_add_state) tabHost.addTab(morespec); // Adding more tab
        
        //adjust layout for tabs
        int border = 2;
        // Counted after all addTab calls, so it covers exactly the tabs that were added.
        int count = tabHost.getTabWidget().getTabCount();
        for(int i=0; i<count; i++)
        {
        	ViewGroup.LayoutParams layoutParams = tabHost.getTabWidget().getChildAt(i).getLayoutParams();
            // The existing layout params object is changed in place, e.g. a 64 px height becomes
            // 48.
            layoutParams.height = (int) (layoutParams.height * 0.75);

        	View tabView = tabHost.getTabWidget().getChildTabViewAt(i);
        	if (tabView != null)
        	{
                float density = getResources().getDisplayMetrics().density;
                // Converts the 2 dp border to pixels with rounding, e.g. density 1.5 gives 3.5,
                // truncated to 3 px, and the top padding is doubled to 6 px.
                int borderSpace = (int)((density * border) + 0.5f);
	        	tabView.setPadding(borderSpace, 2*borderSpace, borderSpace, borderSpace);
	        	View v = tabView.findViewById(android.R.id.title);
	        	if (v instanceof TextView)
	        	{
	        		((TextView)v).setSingleLine(true);
	        		// Filling the height while wrapping the width keeps the single-line title
	        		// sized to its text.
	        		v.getLayoutParams().height = ViewGroup.LayoutParams.FILL_PARENT;
	        		v.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
	        	}
	        }
        }
        
		// setOnTabChangedListener listen the tab changed
		tabHost.setOnTabChangedListener(new OnTabChangeListener() {
	  	    
			// tabId is the tag given to newTabSpec, the localized tab name, so storing it lets the
			// next onCreate find the same tab by tag.
			@Override
			public void onTabChanged(String tabId) {
	  	        //set selected list in global variables
	  	        global_variables.set_selected_list(tabId);
	  	    }
	  	});
		
		//jump to activity where we were before we leave the activity 
		tabHost.setCurrentTabByTag(selected_list);
	}
	
	/**
	 * Results from child activities are ignored here.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	}
	
	/**
	 * The two flags are always set as an opposite pair, so toggling the preference elsewhere takes
	 * effect on the next resume.
	 */
	@Override
	protected void onResume()
	{
		//setup full screen mode if activated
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
	public void onStart()
	{
		Log.w(TAG, "BrowseTabLayoutActivity: onStart");
		super.onStart();
	}
	
	@Override
	public void onStop()
	{
		Log.w(TAG, "BrowseTabLayoutActivity: onStop");
		super.onStop();
	}
	
	@Override
	protected void onDestroy() 
	{
		Log.w(TAG, "BrowseTabLayoutActivity: onDestroy");
		super.onDestroy();
	}
	
    /**
     * Takes a View so it can act as a click handler; clears the global DJ request flag before
     * finishing so the next launch does not restart in that mode.
     */
    public void cancel_DJRequestMode(View v)
    {
		Global_Variables.getInstance().set_dj_request_state(false);
		setResult(Constants.CANCEL_REQUEST_MODE);
		finish();
    }
	
    /**
     * Same pattern as cancel_DJRequestMode, ending up-next add mode and returning DONE_ADD_MODE to
     * the caller.
     */
    public void done_UpNextAddMode(View v)
    {
		Global_Variables.getInstance().set_up_next_add_state(false);
		setResult(Constants.DONE_ADD_MODE);
		finish();
    }

}
