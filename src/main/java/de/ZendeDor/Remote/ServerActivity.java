/*
 * Lists the libraries stored in PairingDatabase and lets the user connect to one, delete one, add
 * a new one, or lock the remembered one for DJ guest mode. Selecting a library writes its fields
 * into this activity's own launching intent, saves them under the last* preference keys and
 * returns the intent with SERVER_SELECTED_MODE. ServerAdapter keeps five parallel lists indexed by
 * list position. Each refresh clears them, refills them from a database cursor, then calls
 * updateList, which posts to the resultsUpdated handler. The last* values are read once in
 * onCreate and decide which row is drawn as connected and what the back key returns.
 */
package de.ZendeDor.Remote;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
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
import android.widget.TextView;

import de.ZendeDor.Remote.Trial.R;
import de.ZendeDor.Remote.daap.Session;
import de.ZendeDor.Remote.util.PairingDatabase;

import java.util.LinkedList;
import java.util.List;

// short description of this View: -----------------------------
//
// This activity presents the Connect to Server View.
// It lists the stored libraries and gives the user the opportunity to 
// connect to one of them.
//
// -------------------------------------------------------------

public class ServerActivity extends BaseBrowseActivity {

	public static final String TAG = ServerActivity.class.toString();
	
	protected Background_Service backend;
	protected Session session;
	
	// database stuff
	protected PairingDatabase pairdb;
	
	// List
	protected ServerAdapter adapter;
	protected ListView list;
	
	/**
	 * Copies of the last* preferences taken in onCreate. getView compares a row against
	 * lastlibrary, lastaddress and lastmacaddress, and the delete action nulls all four when it
	 * removes that same library.
	 */
	protected String lastaddress = null;
	protected String lastmacaddress = null;
	protected String lastdjguest = null;
	protected String lastlibrary = null;
	
	// buttons
	protected Button buttonLockLibraryForDJ;
	
	// shared preferences
	protected SharedPreferences prefs;
	
	// which activity started this one
	protected String intend_Called_From;
	
	/**
	 * getCount reports 0 until updateList sets this, so the list shows no rows before the cursor
	 * has been read in.
	 */
	protected boolean search_is_done = false;

	
	@Override
	public void onStart() {
		super.onStart();
	}

	
	/**
	 * The fullscreen preference is re-read on every resume, so a changed value takes effect on
	 * return. Each branch adds one flag and clears the opposite one, so both are never set
	 * together.
	 */
	@Override
	protected void onResume() {		
		// Set flags for full screen
		
		// Check Shared Preferences if fullscreen is wanted
		if (prefs.getBoolean("fullscreen", false)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		} else {
			getWindow().addFlags(	WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		
		// call the super
		super.onResume();
	}
	
	
	@Override
	public void onStop() {		
		super.onStop();
	}
	
	// refreshes the list when the adapter data has changed
	public Handler resultsUpdated = new Handler() {
		// updateList posts message -1 here. It runs on the looper of the thread that built the
		// activity, so notifyDataSetChanged reaches the ListView from that thread.
		@Override
		public void handleMessage(Message message) {	
			adapter.notifyDataSetChanged();
		}
	};
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		

		setContentView(R.layout.background_server_list);
		
		// get shared prefernces
		this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Read shared preferences to get information about last used library
		lastaddress = prefs.getString("lastaddress", null);
		// The key is "lastmacadr", not the field name. The click and context-menu handlers write
		// the same key.
		lastmacaddress = prefs.getString("lastmacadr", null);
		lastdjguest = prefs.getString("lastdjguest", null);
		lastlibrary = prefs.getString("lastlibrary", null);
		
		// get Button from layout
		buttonLockLibraryForDJ = (Button) findViewById(R.id.buttonLockLibraryForDJ);
		
		// getView compares this with "ErnisRemoteActivity". Only then is the remembered library
		// drawn with the connected layout.
		intend_Called_From = this.getIntent().getStringExtra("Called_From");
		
		// database holding the stored libraries
		pairdb = new PairingDatabase(this);
		
		// this displays the stored libraries
		this.list = getListView();
		
		// set adapter
		adapter = new ServerAdapter(this);			
		this.setListAdapter(adapter);
		
		registerForContextMenu(getListView());
		
		// Rows are appended in cursor order, so list position equals row index. With zero rows the
		// loop body never runs and the list stays empty.
		Cursor servercursor = pairdb.fetchAllServers();
		
		servercursor.getCount();
		
		servercursor.moveToFirst();
		for (int x = 0; x < servercursor.getCount(); x++) {
			// getColumnIndexOrThrow throws IllegalArgumentException if a column is absent. The
			// "guid" column becomes the adapter's ServerCode entry.
			String library = servercursor.getString(servercursor.getColumnIndexOrThrow("library"));
			String address = servercursor.getString(servercursor.getColumnIndexOrThrow("address"));
			String macadr = servercursor.getString(servercursor.getColumnIndexOrThrow("macadr"));
			String djguest = servercursor.getString(servercursor.getColumnIndexOrThrow("djguest"));
			String unlockcode = servercursor.getString(servercursor.getColumnIndexOrThrow("guid"));
			
			// add Server to Serverlist
			adapter.addServer(library, address, macadr, djguest, unlockcode);
			
			servercursor.moveToNext();
		}
		
		// close the cursor
		servercursor.close();
		
		// this will update the list
		this.adapter.updateList();
		
		registerForContextMenu(getListView());
		
		// Connect to the clicked entry in adapter.
		this.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() 
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int pos, long id) 
				{
					// pos indexes all five parallel adapter lists. The values go into the intent
					// that started this activity, so the caller reads them from the result data.
					getIntent().putExtra("Server_Name", adapter.ServerName.get(pos));
					getIntent().putExtra("Server_IP", adapter.ServerIP.get(pos));
					getIntent().putExtra("Server_MAC", adapter.ServerMAC.get(pos));
					getIntent().putExtra("Server_DJGUEST", adapter.ServerDJGUEST.get(pos));
					getIntent().putExtra("Server_Code", adapter.ServerCode.get(pos));
					
					// remember the selected library
  					SharedPreferences.Editor editor = prefs.edit();
  					// Only four fields are persisted. The code from "guid" is returned in the
  					// intent but never saved to preferences.
  					editor.putString("lastlibrary", adapter.ServerName.get(pos));
  					editor.putString("lastaddress", adapter.ServerIP.get(pos));
  					editor.putString("lastmacadr",adapter.ServerMAC.get(pos));
  					editor.putString("lastdjguest", adapter.ServerDJGUEST.get(pos));
  					// commit writes synchronously, so the new values are stored before finish
  					// runs.
  					editor.commit();
						
					ServerActivity.this.setResult(Constants.SERVER_SELECTED_MODE, getIntent());
					
					ServerActivity.this.finish();
				}  
			}
		);
		
	}
	
	
	
	/// --------------------------------
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Result ACTIVE_LIBRARY_DELETED is set only when no library is fully remembered. Otherwise the
		// activity finishes with whatever result was already set.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if((lastaddress == null) || (lastmacaddress == null) || (lastdjguest == null) || (lastlibrary == null))
			{
				this.setResult(Constants.ACTIVE_LIBRARY_DELETED);
			}	
			
			
			this.finish();
			return true;
		}
		// Other keys are reported as unhandled, and the superclass handling is not called.
		return false;
	}
	
	
	////////////////////////////////////////////////////////////////////////////////
	// Method: onActivityResult																				
	//																						
	// called when there is a Result from a called Activity
	//																						
	////////////////////////////////////////////////////////////////////////////////
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The request code is not checked. The returned extras come from the last* preference
		// keys, not from data, so whatever those keys hold now becomes the selection, and no
		// Server_Code is set on this path.
		if(resultCode == Constants.ADD_SERVER_MODE)
		{
			getIntent().putExtra("Server_Name", prefs.getString("lastlibrary", null));
			getIntent().putExtra("Server_IP", prefs.getString("lastaddress", null));
			getIntent().putExtra("Server_MAC", prefs.getString("lastmacadr", null));
			getIntent().putExtra("Server_DJGUEST", prefs.getString("lastdjguest", null));
			
			this.setResult(Constants.SERVER_SELECTED_MODE, getIntent());
			
			this.finish();			
		}	
	}
	
	
	//create context menu
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// info.position is the long-pressed row's adapter position. Both menu listeners capture it
		// to index the parallel lists.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		
		menu.setHeaderTitle(R.string.library_action);
		menu.add(R.string.connect_with_library)
        	.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            	@Override
            	public boolean onMenuItemClick(MenuItem item) {
            		
            		// Same steps as a normal row click: fill the intent, persist four fields,
            		// return SERVER_SELECTED_MODE and finish.
            		getIntent().putExtra("Server_Name", adapter.ServerName.get(info.position));
            		getIntent().putExtra("Server_IP", adapter.ServerIP.get(info.position));
            		getIntent().putExtra("Server_MAC", adapter.ServerMAC.get(info.position));
            		getIntent().putExtra("Server_DJGUEST", adapter.ServerDJGUEST.get(info.position));
            		getIntent().putExtra("Server_Code", adapter.ServerCode.get(info.position));
            		
            		SharedPreferences.Editor editor = prefs.edit();
            		editor.putString("lastlibrary", adapter.ServerName.get(info.position));
            		editor.putString("lastaddress", adapter.ServerIP.get(info.position));
            		editor.putString("lastmacadr",adapter.ServerMAC.get(info.position));
            		editor.putString("lastdjguest", adapter.ServerDJGUEST.get(info.position));
            		editor.commit();
            		
            		ServerActivity.this.setResult(Constants.SERVER_SELECTED_MODE, getIntent());
            		finish();
            		return true;
            	}
        	});	
		menu.add(R.string.delete_library)
        	.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            	@Override
            	public boolean onMenuItemClick(MenuItem item) {
            		
            		// The remembered selection is cleared only when all four values exist and the
            		// row matches by name and address. Writing null makes later getString calls
            		// return their defaults, so the back key will then return
            		// ACTIVE_LIBRARY_DELETED.
            		if((lastaddress != null) && (lastmacaddress != null) && 
            		   (lastdjguest != null) && (lastlibrary != null) &&
            		   adapter.ServerName.get(info.position).contentEquals(lastlibrary) && 
            		   adapter.ServerIP.get(info.position).contentEquals(lastaddress))
            		{
            			lastaddress = null;
            			lastmacaddress = null;
            			lastdjguest = null;
            			lastlibrary = null;  
            			
            			SharedPreferences.Editor editor = prefs.edit();
            			editor.putString("lastlibrary", lastlibrary);
            			editor.putString("lastaddress", lastaddress);
            			editor.putString("lastmacadr",lastmacaddress);
            			editor.putString("lastdjguest", lastdjguest);
            			editor.commit();
            		}    		
            		
            		// The database delete is keyed by library name alone.
            		pairdb.deleteLibrary(adapter.ServerName.get(info.position));
            		
            		// The list is rebuilt from scratch rather than removing one row, so the
            		// positions of the remaining rows again match cursor order.
            		adapter.deleteList();
            		
    				Cursor servercursor = pairdb.fetchAllServers();
    				servercursor.getCount();
    				servercursor.moveToFirst();
    				for (int x = 0; x < servercursor.getCount(); x++) {
    					String library = servercursor.getString(servercursor.getColumnIndexOrThrow("library"));
    					String address = servercursor.getString(servercursor.getColumnIndexOrThrow("address"));
    					String macadr = servercursor.getString(servercursor.getColumnIndexOrThrow("macadr"));
    					String djguest = servercursor.getString(servercursor.getColumnIndexOrThrow("djguest"));
    					String unlockcode = servercursor.getString(servercursor.getColumnIndexOrThrow("guid"));
    					// add Server to Serverlist
    					adapter.addServer(library, address, macadr, djguest, unlockcode);
    					servercursor.moveToNext();
    				}
    				// close the cursor
    				servercursor.close();
    				// this will update the list
    				adapter.updateList();
            		
            		// Returning true marks the item as handled.
            		return true;
            	}
        	});
      
      
	}
	
	
	/**
	 * Request code 1 is not examined in onActivityResult, which acts only on the result code
	 * ADD_SERVER_MODE.
	 */
	public void addLibrary(View v) {
		Intent intent = new Intent(this, LibraryActivity.class);
		intent.putExtra("Called_From", "ServerActivity");
		startActivityForResult(intent, 1);
	}
		
	public void lockLibraryForDJ(View v) {
		
		Global_Variables global_var = Global_Variables.getInstance();
		// The confirmation dialog opens only while global DJ guest mode is off. Otherwise the tap
		// does nothing.
		if (global_var.get_dj_guest_mode() != true)
		{
			this.showDialog(0);
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog dialog;

		switch(id) {
		case 0:			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			
			builder.setMessage(R.string.are_you_sure_)
			.setCancelable(false)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int id)
				{	
					// getView compares this string with "true" to show the DJ icon. The database
					// lock, the global flag and result ACTIVE_LIBRARY_LOCKED follow.
					lastdjguest = "true";
		
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("lastdjguest", lastdjguest);
					editor.commit();
					
					// The lock targets the remembered library, not a list row.
					pairdb.lockLibrary(lastlibrary);
					
					Global_Variables global_var = Global_Variables.getInstance();
					global_var.set_dj_guest_mode(true);
					// The caller receives ACTIVE_LIBRARY_LOCKED with no intent data.
					ServerActivity.this.setResult(Constants.ACTIVE_LIBRARY_LOCKED);
							
					ServerActivity.this.finish();
				}
			})
			.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
					// Declining only closes the dialog. No preference, database or global state
					// changes.
					dialog.cancel();
				}
			});
			dialog = builder.create();
			
		break;

		// Only id 0 is defined. Any other id yields no dialog.
		default: dialog = null;
		}

		return dialog;
	}
	
	// This adapter is used to show the List of iTunes Server you can have
	public class ServerAdapter extends BaseAdapter
	{
		protected Context context;
		protected LayoutInflater inflater;
		
		/**
		 * The same index in all five lists describes one library. addServer appends to each list
		 * and deleteList clears each, which keeps their lengths equal.
		 */
		protected List<String> ServerName = new LinkedList<String>();
		protected List<String> ServerIP = new LinkedList<String>();
		protected List<String> ServerMAC = new LinkedList<String>();
		protected List<String> ServerDJGUEST = new LinkedList<String>();
		protected List<String> ServerCode = new LinkedList<String>();
		
		public ServerAdapter(Context context) {
			this.context = context;
			this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		public void addServer(String name, String ip, String mac, String djguest, String code)
		{
			this.ServerName.add(name);
			this.ServerIP.add(ip);
			this.ServerMAC.add(mac);
			this.ServerDJGUEST.add(djguest);
			this.ServerCode.add(code);
		}
		
		public void deleteList()
		{
			this.ServerName.clear();
			this.ServerIP.clear();
			this.ServerMAC.clear();
			this.ServerDJGUEST.clear();
			this.ServerCode.clear();
		}
		
		// Important Method to initiate update of List
		public void updateList()
		{
			search_is_done = true;
			// Dropping an update not yet handled means repeated calls leave at most one pending
			// notification.
			resultsUpdated.removeMessages(-1);
			resultsUpdated.sendEmptyMessage(-1);
		}
		
		@Override
		public Object getItem(int position) {
			// The item is the library name alone. The other fields are read from the parallel
			// lists by position.
			return this.ServerName.get(position);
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
			// Before updateList has run, the ListView asks for no rows even if the lists already
			// hold entries.
			if (!search_is_done) {
				return 0;
			} else {
				return this.ServerName.size();
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View v;
			
			// A new view is inflated for each call. Its layout depends on the caller and on a
			// match with the remembered library.
			String currentname = this.ServerName.get(position);
			String currentip = this.ServerIP.get(position);
			String currentmac = this.ServerMAC.get(position);
			String currentdjguest = this.ServerDJGUEST.get(position);
			
			// Example: opened from "ErnisRemoteActivity" with a remembered name, address and MAC
			// equal to this row's values gives the connected layout. Any mismatch, a missing
			// value, or another caller gives the not-connected layout.
			if (intend_Called_From.contentEquals("ErnisRemoteActivity"))
			{			
				if ((lastlibrary != null) && (lastaddress != null) && (lastmacaddress != null))
					{
					
						if ((currentname.contentEquals(lastlibrary)) && (currentip.contentEquals(lastaddress)) && 
							(currentmac.contentEquals(lastmacaddress)))
						{
							v = this.inflater.inflate(R.layout.element_server_connected, parent, false);
							
							Global_Variables global_var = Global_Variables.getInstance();
							
							// The lock button's visibility changes only while a connected row is
							// drawn. It is hidden for iTunes 11 or 12, hidden when no DJ-guest
							// value is remembered, and shown only when one is remembered and
							// global DJ mode is off.
							if((global_var.get_iTunes11()) || (global_var.get_iTunes12())) buttonLockLibraryForDJ.setVisibility(View.GONE);
							else if (lastdjguest != null)
							{		
								if (global_var.get_dj_guest_mode() != true) buttonLockLibraryForDJ.setVisibility(View.VISIBLE);
								else buttonLockLibraryForDJ.setVisibility(View.GONE);
								
							}
							else
							{
								buttonLockLibraryForDJ.setVisibility(View.GONE);
							}
						}
					else
					{
						v = this.inflater.inflate(R.layout.element_server_not_connected, parent, false);
					}
				}
				else
				{
					v = this.inflater.inflate(R.layout.element_server_not_connected, parent, false);
				}
			}
			else
			{
				// get the Layout
				v = this.inflater.inflate(R.layout.element_server_not_connected, parent, false);
			}	
			
			// The DJ icon is used only when the stored value is exactly "true". Other rows keep
			// the layout's default icon.
			if(currentdjguest.contentEquals("true"))
			{
														
				ImageView server_icon = (ImageView) v.findViewById(R.id.server_icon);
				server_icon.setImageResource(R.drawable.itunes_dj_icon);
			}
			
			
			TextView server_name = (TextView) v.findViewById(R.id.server_name);
			server_name.setText(currentname);
			server_name.setSelected(true); 		// activate marquee

			TextView server_ip = (TextView) v.findViewById(R.id.server_ip);
			server_ip.setText(currentip);
			TextView server_mac = (TextView) v.findViewById(R.id.server_mac);
			server_mac.setText(currentmac);
			TextView server_unlockcode = (TextView) v.findViewById(R.id.server_code);
			// The code comes from the database "guid" column.
			server_unlockcode.setText(ServerCode.get(position));
			
			return v;
		}

		
	}
	
}
