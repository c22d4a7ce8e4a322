/*
 * Discovers remote jukebox services on the local Wi-Fi through JmDNS and lets the user pick one,
 * which is handed to the bound Background_Service via setLibrary before the screen finishes with a
 * result chosen by the caller named in the "Called_From" extra. onStart binds the service, and
 * onServiceConnected starts a worker thread that runs startProbe and then refreshes the list once
 * a second until onStop or the back key sets the exit flags, after which it stops its own probe.
 * serviceAdded asks JmDNS to resolve each found service, and serviceResolved posts the result to
 * resultsUpdated, which adds it to the adapter on the UI thread. The views, strings and UI
 * handlers are static and shared, so onCreate must assign them before any handler gets a message.
 */
package de.ZendeDor.Remote;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import de.ZendeDor.Remote.Trial.R;

import java.io.IOException;
import java.net.InetAddress;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

public class LibraryActivityDJGuest extends Activity implements ServiceListener
{
	public static final String TAG=LibraryActivityDJGuest.class.toString();

	/**
	 * Service type browsed by startProbe's addServiceListener; only services of this type reach
	 * serviceAdded.
	 */
	public static final String REMOTE_JUKEBOX_TYPE="_remote-jukebox._tcp.local.";
	public static final String TOUCH_ABLE_TYPE="_touch-able._tcp.local.";
	/**
	 * Milliseconds serviceResolved waits before posting a resolved service to resultsUpdated.
	 */
	public static final int DELAY=500;
	public static final int DONE=3;
	/**
	 * Host name given to JmDNS.create for this device's own mDNS responder.
	 */
	public static final String HOSTNAME="ernisremote";
	/**
	 * The one JmDNS instance shared by every instance of this screen, or null when no probe runs;
	 * startProbe sets it and stopProbe clears it, both under the class lock.
	 */
	private static JmDNS zeroConf=null;
	/**
	 * Acquired in startProbe right after JmDNS.create and released and nulled in stopProbe.
	 */
	private static WifiManager.MulticastLock mLock=null;
	// The probe this screen started last; its loop ends that one alone, not one a newer screen started.
	private JmDNS probe=null;

	// message codes for showToastHandler
	private static final int DISABLED=1;
	private static final int NO_NETWORK=2;

	/**
	 * The views below are assigned in onCreate, and the static handlers dereference them on each
	 * message.
	 */
	protected static LibraryAdapter adapter;
	protected static ListView list;
	protected static TextView textSearchConnect;
	/**
	 * Loaded from string resources in onCreate and shown by the handlers.
	 */
	protected static String searching = "";
	protected static String connecting = "";
	protected static String error = "";
	protected static Button buttonRefresh;
	protected static ProgressBar progressBar1;
	/**
	 * Read from preferences in onCreate (default true); when true, onItemClick skips the Wi-Fi
	 * hardware address and sends a random id.
	 */
	protected static boolean use_random_for_dj_guest_id = true;



	/**
	 * Switches to the connecting state: text set, progress shown, refresh button and list hidden;
	 * sent from onActivityResult.
	 */
	public static Handler showConnecting = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			textSearchConnect.setText(connecting);
			buttonRefresh.setVisibility(View.INVISIBLE);
			progressBar1.setVisibility(View.VISIBLE);
			list.setVisibility(View.INVISIBLE);
		}
	};

	/**
	 * Only redraws the list; senders remove a pending what=1 first so at most one redraw waits in
	 * the queue.
	 */
	public static Handler showResults = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			adapter.notifyDataSetChanged();
		}
	};

	/**
	 * Error state with the refresh button shown so the user can start a new search; sent when the
	 * connect thread throws.
	 */
	public static Handler showError = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			textSearchConnect.setText(error);
			buttonRefresh.setVisibility(View.VISIBLE);
			progressBar1.setVisibility(View.INVISIBLE);
			list.setVisibility(View.INVISIBLE);
		}
	};

	/**
	 * Sent by buttonRefresh before restarting the probe; it leaves the refresh button's visibility
	 * as it is.
	 */
	public static Handler showListProgressBar=new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			textSearchConnect.setText(searching);
			progressBar1.setVisibility(View.VISIBLE);
			list.setVisibility(View.VISIBLE);
		}
	};

	/**
	 * msg.obj holds the resolved ServiceInfo from serviceResolved; without one the list is
	 * cleared. The list is only changed here, on the UI thread. The adapter is only redrawn when
	 * the list was cleared or notifyFound added a new entry.
	 */
	public static Handler resultsUpdated = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// startProbe and buttonRefresh send an empty message (what -1), whose obj is null, to
			// clear the list before a new search.
			if (msg.obj == null)
			{
				adapter.known.clear();
				adapter.notifyDataSetChanged();
			}
			else if (adapter.notifyFound((ServiceInfo) msg.obj))
			{
				adapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * Set on the worker thread in onServiceConnected and nulled on disconnect; onItemClick ignores
	 * taps while it is null.
	 */
	private Background_Service	backend;
	/**
	 * Both flags are set together by onStop and the back key and cleared by onStart; the worker
	 * thread reads them each second, hence AtomicBoolean.
	 */
	protected final AtomicBoolean exitingActivity=new AtomicBoolean(false);
	protected final AtomicBoolean destroyThread=new AtomicBoolean(false);
	/**
	 * Value of the "Called_From" extra; onActivityResult picks the result it returns by matching
	 * it.
	 */
	private String intent_coming_from;


	/**
	 * Backs the ListView with resolved services in the order they were found; the list is changed
	 * only by resultsUpdated on the UI thread.
	 */
	public class LibraryAdapter extends BaseAdapter
	{
		protected final LinkedList<ServiceInfo> known;
		protected Context context;
		protected LayoutInflater inflater;

		public LibraryAdapter(Context context){
			known = new LinkedList<ServiceInfo>();
			this.context = context;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Notify that a service has been discovered and resolved
		 * 
		 * @param info
		 * @return true if pass in service isn't already present
		 */
		public boolean notifyFound(ServiceInfo info){
			// Two services count as duplicates when their "msg" property (or name, if there is
			// none) matches ignoring case, so only the first one with a given label is listed.
			// Errors are logged and give false.
			boolean retVal=false;
			try
			{
				Log.d(TAG, String.format(Locale.US, "DNS Name: %s", info.getName()));


				if (info != null){

					// Same label rule as getView, so the duplicate check compares exactly the text
					// a row shows.
					String msg = info.getPropertyString("msg");
					if ( msg==null ) msg = info.getName();
					for ( ServiceInfo ss: known )
					{
						String knownmsg = ss.getPropertyString("msg");
						if ( knownmsg==null ) knownmsg = ss.getName();
							if ( msg.equalsIgnoreCase(knownmsg) )
							{
								Log.w(TAG, "Already have DatabaseId loaded = "+msg);
								return false;
							}
					}   

					// Reached only when no listed service has the same label; contains then guards
					// against the very same object being added twice.
					if ( ! known.contains(info)){
						known.add(info);
						retVal=true;
						
					}

				}
			}
			catch (Exception ex)
			{
				Log.d(TAG, String.format(Locale.US, "Problem getting ZeroConf information %s",ex.getMessage()));
			}
			return retVal;
		}

		public Object getItem(int pos){
			return known.get(pos);
		}

		public int getCount(){
			return known.size();
		}

		/**
		 * Reuses convertView when given and inflates a row only when it is null.
		 */
		public View getView(int pos, View convertView, ViewGroup parent){
			View retval=convertView;
			if (null == retval) {
				retval = inflater.inflate(R.layout.element_library_found, parent, false);
			}
			try {
				ServiceInfo found=(ServiceInfo) this.getItem(pos);
				String title = found.getPropertyString("msg");
				if (title==null) title = found.getName();


				// Only the first host address is shown and later sent on click; an empty array
				// throws and the row falls back to "Unknown".
				String ip = found.getHostAddresses()[0];
				String id = found.getPropertyString("DbId"); // get DbId;

				Log.d(TAG, String.format(Locale.US, "ZeroConf Server: %s", found.getServer()));
				Log.d(TAG, String.format(Locale.US, "ZeroConf Port: %s", found.getPort()));
				Log.d(TAG, String.format(Locale.US, "ZeroConf Title: %s", title));
				Log.d(TAG, String.format(Locale.US, "ZeroConf Library: %s", ip));


				((TextView)retval.findViewById(R.id.library_name)).setText(title);
				((TextView)retval.findViewById(R.id.library_name)).setSelected(true);
				((TextView)retval.findViewById(R.id.library_ip)).setText(ip);
				((TextView)retval.findViewById(R.id.library_id)).setText(id);
			}
			catch (Exception e)
			{
				// Any failure while filling the row sets all three fields to "Unknown", and
				// onItemClick then sends those strings.
				Log.d(TAG, String.format(Locale.US, "Problem getting ZeroConf information %s",e.getMessage()));
				((TextView)retval.findViewById(R.id.library_name)).setText("Unknown");
				((TextView)retval.findViewById(R.id.library_ip)).setText("Unknown");
				((TextView)retval.findViewById(R.id.library_id)).setText("Unknown");
			}
			return retval;
		}   // end getView
		// Non-Javadoc: Mark us as always having stable IDs (aka, that item ids
		// don't change)
		public boolean hasStableIds(){
			return true;
		} // end hasStableIds

		// Non-Javadoc: item id is its position
		public long getItemId(int pos){
			return pos;
		} // end getItemId

	} // end LibraryAdapter

	
	

	/**
	 * Any running probe is stopped first, so only one JmDNS instance and one multicast lock exist
	 * at a time. This is called from background threads because JmDNS.create does network work.
	 * The probe is shared by every screen, so it is started and stopped under the class's lock.
	 */
	protected boolean startProbe() throws Exception {
		// The class lock covers the whole restart, so two threads, such as the worker thread and a
		// refresh, cannot create two JmDNS instances.
		synchronized (LibraryActivityDJGuest.class) {
			// stopProbe closes the earlier instance and releases its multicast lock before a new
			// one is made.
			if (zeroConf != null) stopProbe();
			// Clears the list and redraws, so results from an earlier probe do not mix with the
			// new ones.
			resultsUpdated.sendEmptyMessage(-1);
			showResults.removeMessages(1);
			showResults.sendEmptyMessage(1);
			WifiManager wifi=(WifiManager)this.getSystemService(Context.WIFI_SERVICE);
			int intaddr = wifi.getConnectionInfo().getIpAddress(); 
				
			if( intaddr != 0) {
				InetAddress addr= InetAddress.getByAddress(new byte[] {
						(byte)(intaddr & 0xff),
						(byte)((intaddr >> 8 ) & 0xff),
						(byte)((intaddr >> 16) & 0xff),
						(byte)((intaddr >> 24) & 0xff)});
				Log.d(TAG,String.format(Locale.US,"found intaddr=%d, addr=%s",intaddr,addr.toString()));
				// Android Wi-Fi drops multicast packets unless a multicast lock is held, so mDNS
				// replies would never arrive. Each acquire here is matched by one release in
				// stopProbe; it follows JmDNS.create, so a failed create holds no lock.
				mLock = wifi.createMulticastLock("ErnisRemote lock");
				// Reference counted, so each acquire needs its own release, which stopProbe does
				// once.
				mLock.setReferenceCounted(true);
				// probe records which instance this screen made, so its worker loop can later tell
				// it apart from one started by a newer screen.
				probe = zeroConf = JmDNS.create(addr,HOSTNAME);
				mLock.acquire();
				// From here JmDNS calls serviceAdded on its own threads for each service of
				// REMOTE_JUKEBOX_TYPE it finds.
				zeroConf.addServiceListener(REMOTE_JUKEBOX_TYPE, this); 
				return true;
			}
			else 
				checkWifiState();
			// With no IP address no probe starts; checkWifiState shows a toast and finishes the
			// screen, and the worker thread skips its loop.
			return false;
		}
	}

	// Called if WiFi is not connecting or enabled
	public	void
	checkWifiState ()
	{
		// A disabled Wi-Fi is checked before a missing address, so only one toast is shown;
		// pending toasts of the same kind are removed first and the screen finishes with
		// RESULT_CANCELED.
		WifiManager wifi=(WifiManager)this.getSystemService(Context.WIFI_SERVICE);
		int intaddr = wifi.getConnectionInfo().getIpAddress(); 
		if (wifi.getWifiState() == WifiManager.WIFI_STATE_DISABLED)
		{  showToastHandler.removeMessages(DISABLED); showToastHandler.sendEmptyMessage(DISABLED); setResult(RESULT_CANCELED); finish(); }
		else


		if ( intaddr == 0 )
		{  showToastHandler.removeMessages(NO_NETWORK); showToastHandler.sendEmptyMessage(NO_NETWORK); setResult(RESULT_CANCELED); finish(); }
	}





	/**
	 * Expects a running probe: both callers check that zeroConf is not null before calling.
	 */
	protected void stopProbe() 
	{
		synchronized (LibraryActivityDJGuest.class) {
			zeroConf.removeServiceListener(REMOTE_JUKEBOX_TYPE, this);
			try 
			{
				zeroConf.close();
				zeroConf = null;
			} 
			catch (IOException ex) 
			{
			   Log.d(TAG, String.format
					 (Locale.US, "ZeroConf Error: %s",ex.getMessage()));
			}
			mLock.release();
			mLock=null;

		}
	}

	/**
	 * Returns null whenever no probe is running.
	 */
	public static JmDNS getZeroConf() {
		return zeroConf;
	}

	public void serviceAdded(ServiceEvent event){
		Log.w(TAG, String.format(Locale.US,
				"serviceAdded(event=\n%s\n)",event.toString()));
		// Resolving is asynchronous, off the UI thread; serviceResolved lists the service.
		event.getDNS().requestServiceInfo(event.getType(), event.getName());
	}

	/**
	 * Only logs, so a removed service stays listed until the list is next cleared.
	 */
	public void serviceRemoved(ServiceEvent event){
		Log.w(TAG, String.format(Locale.US,
				"serviceRemoved(event=\n%s\n)",event.toString()));
	}

	public void serviceResolved(ServiceEvent event){
		Log.w(TAG, String.format(Locale.US, 
				"serviceResolved(event=\n%s\n)",event.toString()));
		// The entry is added 500 ms later on the handler's thread.
		resultsUpdated.sendMessageDelayed(Message.obtain(resultsUpdated,-1,event.getInfo()),DELAY);
	}
	

	/**
	 * Flags are reset before binding so the worker thread started on connect runs its loop; the
	 * application context is used, and onStop unbinds with it.
	 */
	@Override
	public void onStart() {
		super.onStart();
		exitingActivity.set(false);
		destroyThread.set(false);
		getApplicationContext().bindService(
				new Intent(this, Background_Service.class), connection,
				Context.BIND_AUTO_CREATE);
	}


	/**
	 * Setting both flags makes the worker loop end within about a second and stop this screen's
	 * probe.
	 */
	@Override
	public void onStop() {
		super.onStop();
		exitingActivity.set(true);
		destroyThread.set(true);
		getApplicationContext().unbindService(connection);

	}

	public ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName cname) {
			backend = null;
		}

		@Override
		public void onServiceConnected(ComponentName cname, IBinder binder) {
			// The whole probe lifetime, from startProbe to stopProbe, runs on this thread, off the
			// UI thread.
			new Thread() {
				@Override
				public void run() {

					backend = ((Background_Service.BackendBinder) binder).getService();

					if (backend == null)
						return;

					try {
						if(!exitingActivity.get()){
							// When startProbe returns false the loop is skipped and the code goes
							// straight to the stop check.
							if( startProbe() )
							  while(true) {
							    // One tick a second: the list is redrawn each tick and an exit
							    // request is seen within one tick.
							    Thread.sleep(1000);
							    if (exitingActivity.get()) break;
							    if (destroyThread.get()) break;
							    showResults.removeMessages(1);
							    showResults.sendEmptyMessage(1);
							  }
							// This screen's probe and its multicast lock end with the loop, once the
							// screen has stopped; onStart binds again and a new probe starts. A probe
							// that a screen opened since has started stays.
							synchronized (LibraryActivityDJGuest.class) {
								// Compares with the instance this screen started, so a probe from
								// a newer screen or a refresh that replaced it is left running.
								if (probe != null && zeroConf == probe) stopProbe();
							}
						}
					} catch (Exception e) {
						Log.d(TAG, String.format(Locale.US, "onCreate Error: %s",
								e.getMessage()));

					}
				}
			}.start();

		}
	}; // end connection


	/**
	 * Not static, because the toasts need this activity as their context.
	 */
	public Handler showToastHandler = new Handler() 
	{
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == DISABLED) {
				Toast toast = Toast.makeText(LibraryActivityDJGuest.this, getString(R.string.wifi_is_disables), Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			} else if (msg.what == NO_NETWORK) {
				Toast toast = Toast.makeText(LibraryActivityDJGuest.this, getString(R.string.no_network), Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			} 
		}
	};

	
	
    @Override
	protected void onActivityResult(final int request_Code, final int result_Code, final Intent data)
	{
		// Also used directly by onItemClick, which passes RESULT_OK as both request and result
		// code; a cancelled result changes nothing.
		if (result_Code == RESULT_CANCELED) return;

				showConnecting.removeMessages(1); 
				showConnecting.sendEmptyMessage(1); 

				final String address = data.getStringExtra("address");
				final String macadr = data.getStringExtra("macadr");
				final String djguest = data.getStringExtra("djguest");
				final String library = data.getStringExtra("library");
				// The same fixed code is passed to setLibrary and returned in every branch below.
				final String code = "123456";

				Log.d(TAG, "onActivityResult with address=" + address
					  + ", library=" + library + ", code=" + code + " and resultcode="+result_Code);


				// setLibrary runs off the UI thread; only the UI updates go through the handlers.
				new Thread(){
				@Override
				public void run() 
				{
				  try {

					// ONLY CONNECT 
					if ( intent_coming_from.contentEquals("ConnectServerActivity") ) 
					{
						backend.setLibrary(address,macadr, djguest, library, code, false); 
						setResult(RESULT_OK);
						finish();
					}

					// WITHOUT PASSING VALUES BACK TO CALLING INTENT
					else

					if ( intent_coming_from.contentEquals("ErnisRemoteActivity") ) 
					{
						backend.setLibrary(address,macadr, djguest, library, code, false); 
						setResult(RESULT_OK);
						finish();
					}

					// WITH PASSING VALUES BACK TO CALLING INTENT
					else

					if ( intent_coming_from.contentEquals("ServerActivity") )   
					{
						backend.setLibrary(address,macadr, djguest, library, code, false); 
						getIntent().putExtra("Server_Name", library);
						getIntent().putExtra("Server_IP", address);
						getIntent().putExtra("Server_MAC", macadr);
						getIntent().putExtra("Server_DJGUEST", djguest);
						getIntent().putExtra("Server_Code", code);
						// Only this caller gets the chosen server back, as extras on the
						// activity's own intent with result code Constants.ADD_SERVER_MODE.
						setResult(Constants.ADD_SERVER_MODE, getIntent());
						finish();

					}
				  }
				  catch (Exception e) {
					  	Log.w(TAG, "onActivityResult: Exception");
						// Any exception from setLibrary or the result calls switches the screen to
						// the error state.
						showError.removeMessages(-1); 
						showError.sendEmptyMessage(-1);
				   }
				}
			  }.start();
	  
		
	}



    
    
    /**
     * Views, strings and the adapter are assigned before anything can post to the static handlers.
     */
    @Override
    public void onCreate(final Bundle ins)
    {
        super.onCreate(ins);
        setContentView(R.layout.background_dj_guest_libraries);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        use_random_for_dj_guest_id = prefs.getBoolean("use_random_for_dj_guest_id", true);

        adapter = new LibraryAdapter(this);

        list=(ListView)findViewById(android.R.id.list);
        list.setAdapter(adapter);

        textSearchConnect=(TextView)findViewById(R.id.textSearchConnect);
        buttonRefresh=(Button)findViewById(R.id.button_refresh);
        progressBar1=(ProgressBar)findViewById(R.id.progressBar1);




        connecting = getString(R.string.connecting___);
        searching = getString(R.string.searching___);
        error = getString(R.string.error);
        
        
        
        textSearchConnect.setText(searching);
        buttonRefresh.setVisibility(View.VISIBLE);
        progressBar1.setVisibility(View.VISIBLE);
        list.setVisibility(View.VISIBLE);
        
        
        // Null when the extra is missing; onActivityResult then fails and shows the error state.
        intent_coming_from = getIntent().getStringExtra("Called_From");

        
        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
	        @Override
	        public void onItemClick(AdapterView<?> av, View view, int pos, long ID)
	        {
	            if (backend == null)
	            	return;
	
	    	    // IP and name are read from the row's views, so they are exactly what getView
	    	    // displayed, including "Unknown".
	    	    String library_ip = ((TextView)view.findViewById(R.id.library_ip)).getText().toString();
	
	    	    String mac_adr = null;
	    	    if (!use_random_for_dj_guest_id) {
			    	WifiManager wManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			    	WifiInfo wInfo = wManager.getConnectionInfo();
			    	// Can return null, which falls through to the random id below.
			    	mac_adr = wInfo.getMacAddress();
				}
				// no hardware address available: use a random hex id instead
				if (mac_adr == null) {
	    	        Random rand = new Random();
	    	        // Twelve hex digits from nextInt(0xf), each 0 through e, for example
	    	        // "3a07e1c9b2d4".
	    	        mac_adr = String.format(Locale.US, "%x%x%x%x%x%x%x%x%x%x%x%x",
							rand.nextInt(0xf),
							rand.nextInt(0xf),
							rand.nextInt(0xf),
							rand.nextInt(0xf),
							rand.nextInt(0xf),
							rand.nextInt(0xf),
							rand.nextInt(0xf),
							rand.nextInt(0xf),
							rand.nextInt(0xf),
							rand.nextInt(0xf),
							rand.nextInt(0xf),
							rand.nextInt(0xf)
					);
				}
	    	    
	    	    String library = ((TextView)view.findViewById(R.id.library_name)).getText().toString();
	    	    String djguest = "true";
	
	    	    Intent returnIntent = new Intent();
	   		    returnIntent.putExtra("address",library_ip);
	   		    returnIntent.putExtra("macadr",mac_adr);
	   		    returnIntent.putExtra("djguest",djguest);
	   		    returnIntent.putExtra("library",library);

	   		    // Hands the chosen library to the same path that handles a returned result.
	   		    onActivityResult(RESULT_OK, RESULT_OK, returnIntent);

        	}

        });

        
    } // end onCreate
    

    @Override
    public boolean onKeyDown(int pKeyCode, KeyEvent pEvent) {
    	
        // Back sets both exit flags before finishing, so the worker loop stops its probe.
        switch (pKeyCode) {
        	case KeyEvent.KEYCODE_BACK:
	    		exitingActivity.set(true);
	    		destroyThread.set(true);
	    		setResult(RESULT_CANCELED);
	    		finish();
            	return true;
        }
		// Other keys are not consumed.
		return false;
    }    
    
	@SuppressWarnings("unused")
	public void buttonRefresh (View v)
	{
	 	// Runs on a new thread because startProbe does network work; startProbe also updates
	 	// probe, so the running worker loop later stops the new instance.
	 	new Thread(){
				@Override
				public void run(){
					try
					{
						if (!exitingActivity.get())
						{
		   	                  resultsUpdated.sendEmptyMessage(-1);
		    	              showResults.removeMessages(1);
		    	              showResults.sendEmptyMessage(1);
		    	              showListProgressBar.removeMessages(1);
		    	              showListProgressBar.sendEmptyMessage(1);
		    	              LibraryActivityDJGuest.this.startProbe();
						}
					}
					catch (Exception ex)
					{
						Log.d(TAG, String.format
								(Locale.US, "onCreate Error: %s",ex.getMessage()));
					}
				}
		}.start();
	
	}
    

    
} // end LibraryActivityDJGuest
