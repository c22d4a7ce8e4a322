/*
 * Shows a one-cell grid menu whose Radio entry opens RadioActivity for a result, then maps the
 * returned code onto the static custom result code on ErnisRemoteActivity before closing. Back and
 * volume keys are intercepted. Back clears the DJ-request and up-next-add flags held in the
 * Global_Variables singleton. Volume keys change volume through ErnisRemoteActivity while it is
 * not marked destroyed. onCreate must run first, since onResume reads prefs and key handling reads
 * global_variables, both assigned there.
 */
package de.ZendeDor.Remote;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import de.ZendeDor.Remote.Trial.R;

public class MoreActivity extends Activity{
	public final static String TAG = MoreActivity.class.toString();
	
	 // Our preferences
		protected SharedPreferences prefs;
	
	protected static boolean iTunes11 = false;
	

	/**
	 * This method is called if a child activity returns a result
	 * 
	 * @param requestCode the code the child activity was started with
	 * @param resultCode the result of the child activity
	 * @param data the data which the intent brought with him back
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	Log.w(TAG, "AlbumActivity: onActivityResult");

    	// The three custom codes are copied to ErnisRemoteActivity and this screen closes, so the
    	// parent reads them from there. RESULT_CANCELED keeps this menu open. Any other code goes
    	// to this activity's own caller, with data, via setResult. For example, RadioActivity
    	// returning DONE_ADD_MODE sets that code on ErnisRemoteActivity and finishes here.
    	if(resultCode == Constants.CANCEL_REQUEST_MODE){
    		// Hand the custom result code on to the main activity
    		ErnisRemoteActivity.set_customResultCode(Constants.CANCEL_REQUEST_MODE);
    		finish();
    	}
    	
    	else if(resultCode == Constants.ALBUM_RANDOMPLAY){
    		ErnisRemoteActivity.set_customResultCode(Constants.ALBUM_RANDOMPLAY);
    		finish();
    	}
    	else if(resultCode == Constants.DONE_ADD_MODE){
    		ErnisRemoteActivity.set_customResultCode(Constants.DONE_ADD_MODE);
    		finish();
    	}
    	
    	else if (resultCode == Activity.RESULT_CANCELED) {
    		//return when no Data
    	} 
    	
    	else {
    		//pass the Result to our Parent
    		setResult(resultCode, data);
    		finish();
    	}
	}
	
	  ////////////////////////////////////////////
	 /* Overwriting Android Activity-Stuff */
	////////////////////////////////////////////
	
	@Override
	public void onStart(){
		super.onStart();
	}
	@Override
	protected void onResume() {
		// Full screen?
		if (prefs.getBoolean("fullscreen", false)) {
			// Each branch sets one flag and clears the opposite one, so flipping the preference
			// between resumes switches the mode instead of leaving both flags set. The flags are
			// applied before super.onResume.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		} else {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		super.onResume();
	}
	@Override
	public void onStop(){
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Clearing both modes here means that leaving by Back does not leave DJ-request or
    	// up-next-add mode active. Returning true consumes the key.
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		if(global_variables.get_dj_request_state() == true){
    			global_variables.set_dj_request_state(false);
    		}
    		if(global_variables.get_up_next_add_state() == true){
    			global_variables.set_up_next_add_state(false);
    		}
    		finish();
			return true;
    	}
        else if(keyCode == KeyEvent.KEYCODE_VOLUME_UP){
        	// The key is consumed even when ErnisRemoteActivity is marked destroyed, so in that
        	// case nothing changes the volume. Each press moves it by 5.
        	if(global_variables.get_ernisremoteactivity_isdestroyed() == false){
        		ErnisRemoteActivity.incrementVolume(5L);
        	}
        	return true;
        }
        else if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN){
        	if(global_variables.get_ernisremoteactivity_isdestroyed() == false){
        		ErnisRemoteActivity.incrementVolume(-5L);
        	}
        	return true;
        }
    	// Other keys return false without calling super.onKeyDown, reporting them as unhandled
    	// here.
    	return false;
    }
	Global_Variables global_variables;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Starts this screen with code 0, so only a code set during this screen's life is passed
		// back.
		ErnisRemoteActivity.set_customResultCode(0);
		// Load our preferences
		prefs = PreferenceManager.getDefaultSharedPreferences(MoreActivity.this);
		global_variables = Global_Variables.getInstance();
		// And set up our window appearance
		setContentView(R.layout.background_standard_grid_list);
        // Find our grid view
        GridView gridView = (GridView) findViewById(R.id.gridview);
        
        // And set its adapter to our new ImageAdapter
        gridView.setAdapter(new ImageAdapter(this));        
        
        // Only position 0 reacts. Request code 1 is not checked in onActivityResult, which looks
        // only at resultCode.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                if(position==0){
               	 	Intent radio = new Intent(MoreActivity.this, RadioActivity.class);
               	 	startActivityForResult(radio, 1);
                }
            }
        });        
	}
	
    
    /**
     * The View parameter lets this serve as a click handler. It leaves DJ-request mode and reports
     * CANCEL_REQUEST_MODE to the main activity.
     */
    public void cancel_DJRequestMode(View v){
    	global_variables.set_dj_request_state(false);
    	ErnisRemoteActivity.set_customResultCode(Constants.CANCEL_REQUEST_MODE);
		finish();
    }
    /**
     * Same pattern as cancel_DJRequestMode, but for up-next-add mode with DONE_ADD_MODE.
     */
    public void done_UpNextAddMode(View v){
    	global_variables.set_up_next_add_state(false);
    	ErnisRemoteActivity.set_customResultCode(Constants.DONE_ADD_MODE);
    	finish();
    }
    
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {

    }
	
	
	/**
	 * Backs the grid with a fixed count of 1, so getView is only asked for position 0. getItem and
	 * getItemId return placeholders that the click listener does not use.
	 */
	public class ImageAdapter extends BaseAdapter {
		private Context mContext;
		
		public ImageAdapter(Context c) {
			mContext = c;
			
			inflater = (LayoutInflater) mContext.getSystemService
		      (Context.LAYOUT_INFLATER_SERVICE);
		}
		
		public int getCount() {
			return 1;
		}
		
		public Object getItem(int position) {
			return null;
		}
		
		public long getItemId(int position) {
			return 0;
		}
		protected LayoutInflater inflater;
		public View getView(int position, View convertView, ViewGroup parent) {
	        View v = convertView;  
	        
	        // A recycled convertView is reused and only a null one is inflated. Image and text are
	        // still set on every call, so a reused cell never shows stale content.
	        if (v == null) {    
	            v = inflater.inflate(R.layout.element_more_button, parent, false);
	        }
	        
	        ImageView image = (ImageView) v.findViewById(R.id.buttonImage);
	        TextView text = (TextView) v.findViewById(R.id.buttonText);
	        
	        // A position without a case would keep the layout's defaults, but with getCount
	        // returning 1 only case 0 is reached.
	        switch(position) {
	            case 0:
	                image.setImageResource(R.drawable.button_for_more_radio);
	                text.setText("Radio");
	                text.setSelected(true);
	                break;
	        }
	        
	        return v;           
	    }   	
	}
}
