/*
 * Starts the app and connects it to a stored or newly chosen library. When this activity is the
 * task root, onCreate checks a stored trial period and the pairing-port preference, then shows
 * either an expiry page or the start page with the last library. onStart starts and binds
 * Background_Service. Once bound, MyAsyncTask polls for a session for up to 90 seconds while a
 * helper thread sends a wake packet and may start an mDNS probe, whose serviceAdded callback
 * stores a new address when the same library name appears at another host:port. On success
 * ErnisRemoteActivity is launched, and results from the chooser, settings and library screens
 * return through onActivityResult; threads share state through static fields and AtomicBoolean
 * flags.
 */
package de.ZendeDor.Remote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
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
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import de.ZendeDor.Remote.Trial.R;
import de.ZendeDor.Remote.daap.Library;
import de.ZendeDor.Remote.daap.Session;
import de.ZendeDor.Remote.util.PairingDatabase;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

public class ConnectServerActivity extends Activity implements ServiceListener
{
	public static final String REMOTE_TYPE    = "_touch-remote._tcp.local.";
	/**
	 * mDNS service types that startProbe subscribes to; serviceAdded looks a name up under the
	 * first type and falls back to the second.
	 */
	public static final String TOUCH_ABLE_TYPE= "_touch-able._tcp.local.";
	public static final String DACP_TYPE      = "_dacp._tcp.local.";
	/**
	 * Host name that JmDNS.create announces for this device.
	 */
	public static final String HOSTNAME       = "ernisremote";

	/**
	 * Static, so the helper threads, the handlers and the service callbacks all see the same
	 * session, service and preferences. The session is reset to null in onCreate when this is the
	 * task root, and at the start of each connection attempt.
	 */
	protected static Session session;
	protected static Library library;
	protected static Background_Service backend;
	protected static Global_Variables global_variables;
	protected static SharedPreferences prefs;

	/**
	 * Dialog ids handled by onCreateDialog and passed to showDialog.
	 */
	private final static int SELECT_DJ_OR_FULL = 0;
	private final static int WELCOME_INFORMATION = 1;

	protected PairingDatabase pairdb;

	public static final String TAG = ConnectServerActivity.class.toString();
	private Dialog dialog;

	private final int publish_market = 0;
	public final boolean try_version = true;
	/**
	 * Set once a trial check finds the period over. After that, onStart neither checks again nor
	 * starts the service, and no start-page views exist.
	 */
	private boolean try_time_expired = false;
	
	/**
	 * True in the shown code, so onStart starts the service before binding, and the service
	 * outlives the binding released in onStop.
	 */
	protected boolean stayConnected = true;
	protected boolean fullScreen = true;

	protected static TextView connecting;
	protected TextView starting;

	/**
	 * Target of the current attempt. MyAsyncTask sets it, the helper thread reads it for the wake
	 * packet, and serviceAdded overwrites it when the library reappears at a new address. It is
	 * static because the static resultsUpdated handler reads it.
	 */
	private static String library_macadr, library_address;
	private String library_name;
	/**
	 * Extras from the server chooser's result. MyAsyncTask and the helper thread use them instead
	 * of the stored values while coming_from_select_server is set.
	 */
	private String selected_IP, selected_MAC, selected_Name, selected_DJGUEST, selected_Code;

	protected ProgressBar progressBar;

	protected LinearLayout Buttons;

	protected Button stopButton;
	protected Button tryAgainBotton;
	protected Button selectServerButton;

    protected Button button_settings;

	protected Button linkGooglePlay;
	protected TextView server_name;
	protected static TextView server_address, mac_address;
	protected SelectionAdapter selectionAdapter;
	/**
	 * Copies of the stored preferences lastaddress, lastmacadr, lastdjguest and lastlibrary; a
	 * null lastaddress means no library has been chosen yet.
	 */
	protected String lastaddress = null, lastmacaddress = null,  lastdjguest = null, lastlibrary = null;

	/**
	 * Set when a session is found and in onDestroy, cleared in onStart. While set, helper threads
	 * request no session and startProbe returns at once.
	 */
	protected final AtomicBoolean destroyThread = new AtomicBoolean(false);
	/**
	 * Ends the polling loop at its next 200 ms tick. It is set by the Stop button, the back key
	 * during an attempt, and onDestroy.
	 */
	protected final AtomicBoolean stop_pushed = new AtomicBoolean(false);
	/**
	 * Makes MyAsyncTask finish the activity and makes onPostExecute skip all view updates.
	 */
	protected final AtomicBoolean exit_remote = new AtomicBoolean(false);
	/**
	 * True while doInBackground runs. The back key uses it to choose between stopping the attempt
	 * and finishing the activity.
	 */
	protected final AtomicBoolean trytoconnect = new AtomicBoolean(false);

	/**
	 * True when this instance was not the task root and closed itself, so that its onDestroy
	 * leaves the shared service and the probe running.
	 */
	protected boolean dont_kill_notification = false;

	private static JmDNS zeroConf = null;
	private static WifiManager.MulticastLock mLock = null;
	/**
	 * Makes sure the probe is started at most once per attempt. onStart and buttonTryAgain clear
	 * it again.
	 */
	private static Boolean start_IP_Change_Detection = false;
    /**
     * Set when a server is picked in the chooser. The launch thread clears it after a successful
     * connection.
     */
    protected final AtomicBoolean coming_from_select_server = new AtomicBoolean(false);
    /**
     * After a RESULT_CANCELED return, stops the next onServiceConnected from starting an attempt
     * on its own; that callback then clears it.
     */
    protected final AtomicBoolean result_code_cancelled = new AtomicBoolean(false);
	/**
	 * Written by other classes through set_customResultCode. onActivityResult checks it for
	 * COMING_FROM_SETTINGS and resets it to 0 after every result.
	 */
	protected static int customResultCode = 0;

	/**
	 * Keeps at most one helper thread alive. The loop starts a new one on a tick only after the
	 * previous thread has cleared this flag at its end.
	 */
	protected final AtomicBoolean thread_in_asynctask_started = new AtomicBoolean(false);

	protected static boolean asyncTaskRunning = false;

    protected View view;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// A second instance above an existing task root closes at once and marks itself, so that
		// its onDestroy does not stop the service.
		if (!this.isTaskRoot()) {
			dont_kill_notification = true; 
			finish();
		} else {
			session = null;
			dont_kill_notification = false;

			prefs = PreferenceManager.getDefaultSharedPreferences(ConnectServerActivity.this);
			global_variables = Global_Variables.getInstance();
			global_variables.set_iTunes11(false);
			global_variables.set_get_iTunes_version(false);

			// A stored value of 1 to 5 characters is parsed; an empty or longer value falls back
			// to 1024. Anything outside 1024..65535 is saved back as "1024". For example, "80"
			// parses to 80, fails the range check and is replaced, while "123456" is never parsed.
			int pairport;
			String port = prefs.getString("pairing_port", "1024");
			if (port!=null && port.length() != 0 && port.length() < 6) {
				pairport = Integer.parseInt(port);
			} else pairport = 1024;
			if (pairport < 1024 || pairport > 65535 || port.length() >= 6) {
				port = "1024";
				pairport = 1024;
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("pairing_port", port);
				editor.commit();
			}
			global_variables.set_pairing_port(pairport);

			// The trial runs pref_trialtime ms from pref_firststart; the default is 2*60*60*1000 =
			// 7,200,000 ms, and a start of 0 means not set, so no check is made. Three hours after
			// the first start gives 10,800,000 > 7,200,000, so the trial has expired. A negative
			// difference, from a clock set before the first start, also counts, and the expiry is
			// saved so it stays.
			Date today = new Date();

			long today_ms = today.getTime();
			long firstrun_ms = prefs.getLong("pref_firststart", 0);
			long trialtime = prefs.getLong("pref_trialtime", 2*60*60*1000);
			boolean try_time_expired_before = prefs.getBoolean("trialtime_was_expired", false);

			if (firstrun_ms != 0 && ((today_ms - firstrun_ms) > trialtime || (today_ms - firstrun_ms) < 0 || try_time_expired_before)) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("trialtime_was_expired", true);
				editor.commit();
				try_time_expired = true;

				// The expiry page only offers the store link: the store-app URI is tried first,
				// and the web URL is used when no activity handles it. Then the activity closes.
				setContentView(R.layout.tryversion_endpage_google);

				linkGooglePlay = (Button) findViewById(R.id.buttonGooglePlay);
				linkGooglePlay.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						try {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=de.ZendeDor.Remote")));
						} catch (ActivityNotFoundException anfe) {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=de.ZendeDor.Remote")));
						}			
						finish();
					}
				});
			}

			if (!try_time_expired) { 


				setContentView(R.layout.startpage);

				pairdb = new PairingDatabase(this);

				connecting = (TextView) findViewById(R.id.connecting);
				progressBar = (ProgressBar) findViewById(R.id.progressBar1);
				Buttons = (LinearLayout) findViewById(R.id.linearLayoutButtons);

				stopButton = (Button) findViewById(R.id.button_stop);
				tryAgainBotton = (Button) findViewById(R.id.button_try_again);
				selectServerButton = (Button) findViewById(R.id.button_select_server);
				button_settings = (Button) findViewById(R.id.button_settings);

				lastaddress = prefs.getString("lastaddress", null);
				lastmacaddress = prefs.getString("lastmacadr", null);
				lastdjguest = prefs.getString("lastdjguest", null);
				lastlibrary = prefs.getString("lastlibrary", null);

				server_name = (TextView) findViewById(R.id.server_name);
				server_address = (TextView) findViewById(R.id.server_address);
				mac_address = (TextView) findViewById(R.id.mac_address);
				starting = (TextView) findViewById(R.id.starting);

				starting.setVisibility(TextView.INVISIBLE);

				// With a stored library, its name, address and MAC are shown, with the Stop button
				// for the attempt that the service binding will start. Without one, the page shows
				// the no-library state with the add and settings buttons.
				if (lastaddress != null) {
					server_name.setText(lastlibrary);
					server_name.setSelected(true);
					server_address.setText(lastaddress);
					mac_address.setText(lastmacaddress);
					stopButton.setVisibility(Button.VISIBLE);
				} else    {
					connecting.setText(R.string.no_library_);
					server_name.setVisibility(TextView.INVISIBLE);
					server_address.setVisibility(TextView.INVISIBLE);
					mac_address.setVisibility(TextView.INVISIBLE);
					Buttons.setVisibility(LinearLayout.VISIBLE);
		            button_settings.setVisibility(Button.VISIBLE);
					stopButton.setVisibility(Button.GONE);
					tryAgainBotton.setVisibility(Button.GONE);
					progressBar.setVisibility(ProgressBar.INVISIBLE);
				}

				selectServerButton.setClickable(true);
				selectServerButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// The chooser opens only when at least one paired server is stored; the
						// cursor is closed in both cases.
						Cursor cursor = pairdb.fetchAllServers();
						if (cursor.getCount() != 0) {

							Intent intent = new Intent(ConnectServerActivity.this, ServerActivity.class);
							intent.putExtra("Called_From", "ConnectServerActivity");	            
							startActivityForResult(intent, 1);
						} else {
							Toast toast = Toast.makeText(ConnectServerActivity.this, ConnectServerActivity.this.getString(R.string.library_list_is_empty), Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();				    	    
						}
						cursor.close();
					}
				});

				// The welcome dialog appears at most once per instance and only when no server is
				// paired; its OK button leads on to the selection dialog.
				if (pairdb != null && !called_one_time) {
					called_one_time = true;
					Cursor cursor = pairdb.fetchAllServers();
					if (cursor.getCount() == 0) {
						showDialog(WELCOME_INFORMATION);
					}
					cursor.close();				    
				}
			}
		}
		// Created on every path, because the SELECT_DJ_OR_FULL dialog uses it as its list.
		selectionAdapter = new SelectionAdapter(this);
	}

	public boolean called_one_time = false;

	@Override
	public void onStart() {
		super.onStart();	

		// Clearing these lets a new attempt run helper threads and start a probe again after an
		// earlier success or destroy.
		this.destroyThread.set(false);		
		start_IP_Change_Detection = false;

		// The trial is checked again at each start, so an expiry during use is caught, with the
		// same rules as in onCreate.
		if (!try_time_expired) {	
			Date today = new Date();

			long today_ms = today.getTime();
			long firstrun_ms = prefs.getLong("pref_firststart", 0);
			long trialtime = prefs.getLong("pref_trialtime", 2*60*60*1000);
			boolean try_time_expired_before = prefs.getBoolean("trialtime_was_expired", false);

			if (firstrun_ms != 0 && ((today_ms - firstrun_ms) > trialtime || (today_ms - firstrun_ms) < 0 || try_time_expired_before)) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("trialtime_was_expired", true);
				editor.commit();
				try_time_expired = true;

				setContentView(R.layout.tryversion_endpage_google);

				linkGooglePlay = (Button) findViewById(R.id.buttonGooglePlay);
				linkGooglePlay.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						try {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=de.ZendeDor.Remote")));
						} catch (ActivityNotFoundException anfe) {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=de.ZendeDor.Remote")));
						}
						finish();
					}
				});
			}

			if (!try_time_expired) {

				// Binding calls connection.onServiceConnected, which starts MyAsyncTask when a
				// last address is stored.
				Intent intent = new android.content.Intent(ConnectServerActivity.this, Background_Service.class);
				if (stayConnected) {   		
					startService(intent);
				} else {
					stopService(intent);
				}
				bindService(intent, connection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	@Override
	protected void onResume() {
		// Applied on every resume, so a change to the fullscreen setting takes effect when the
		// user returns from settings.
		if (prefs.getBoolean("fullscreen", false)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		} else {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);			
		}
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Releases the binding made in onStart. Exceptions are swallowed, which covers the
		// expired-trial case in which no binding was made.
		try {
			if (!stayConnected) {
				unbindService(connection);
			} else {
				unbindService(connection);
			}
		} catch (Exception e) {}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// During an attempt, the back key tells the loop to stop and the task to finish the
		// activity; otherwise the activity finishes at once. The key is consumed in both cases.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (trytoconnect.get()) {
				exit_remote.set(true);
				stop_pushed.set(true);
			} else {
				finish();
			}
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The flags stop the loop, any pending helper thread and any later probe start before the
		// service is stopped and the static references are dropped.
		if (!dont_kill_notification) {
			this.exit_remote.set(true);
			this.stop_pushed.set(true);
			this.destroyThread.set(true);
			if (start_IP_Change_Detection) {
				start_IP_Change_Detection = false;
			}
			// Closing the mDNS probe does network work, so it is done off the UI thread.
			new Thread() {
				public void run() {
					stopProbe();
				}
			}.start();
			try {
				stopService(new Intent(ConnectServerActivity.this, Background_Service.class));	
				if (session != null) session = null;
				backend = null;
			} catch (Exception e) {}
		}
	}

	/**
	 * Two-row list for the SELECT_DJ_OR_FULL dialog: row 0 opens LibraryActivity and row 1 opens
	 * LibraryActivityDJGuest, each for a result, and the row then cancels the dialog. Rows are
	 * inflated fresh on each call, and the recycled view is ignored.
	 */
	public class SelectionAdapter extends BaseAdapter {
		private final LayoutInflater inflater;

		public SelectionAdapter(Context context) {
			inflater = (LayoutInflater) context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public Object getItem(int position) {
			// Items carry no data; the item and its id are both just the position.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			try {
				if (position == 0) {
					view = inflater.inflate(R.layout.element_select_full, null);
					view.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Intent intent = new Intent(ConnectServerActivity.this, LibraryActivity.class);
							intent.putExtra("Called_From", "ConnectServerActivity");	            
							startActivityForResult(intent, 1);
							dialog.cancel();
						}
					}); 
				} else {
					view = inflater.inflate(R.layout.element_select_dj, null);
					view.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Intent intent = new Intent(ConnectServerActivity.this, LibraryActivityDJGuest.class);
							intent.putExtra("Called_From", "ConnectServerActivity");	            
							startActivityForResult(intent, 1);
							dialog.cancel();
						}
					});
				}
			} catch (RuntimeException e) {
				throw e;
			}

			return view;
		}

		@Override
		public int getCount() {
			return (2);
		}
	} 

	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

        switch (resultCode) {
        // Reloads the stored library and shows the connecting state with the Stop and Try Again
        // buttons.
        case RESULT_OK:
        	lastaddress = prefs.getString("lastaddress", null);
        	lastmacaddress = prefs.getString("lastmacadr", null);
        	lastdjguest = prefs.getString("lastdjguest", null);
        	lastlibrary = prefs.getString("lastlibrary", null);

        	if (lastaddress != null) {
        		connecting.setText(R.string.connecting___);
        		server_name.setText(lastlibrary);
        		server_name.setSelected(true);
        		server_name.setVisibility(TextView.VISIBLE);
        		server_address.setText(lastaddress);
        		server_address.setVisibility(TextView.VISIBLE);
        		mac_address.setText(lastmacaddress);
        		mac_address.setVisibility(TextView.VISIBLE);
        		starting.setVisibility(TextView.INVISIBLE);
        		stopButton.setVisibility(Button.VISIBLE);
        		Buttons.setVisibility(LinearLayout.INVISIBLE);
                button_settings.setVisibility(Button.INVISIBLE);
        		tryAgainBotton.setVisibility(Button.VISIBLE);
        		progressBar.setVisibility(ProgressBar.VISIBLE);
        	}
        	break;
        case RESULT_CANCELED:
            // Stops the next onServiceConnected from starting an attempt on its own.
            result_code_cancelled.set(true);
        	break;
        case Constants.CANCEL_REQUEST_MODE:
        	// Passes the cancel request on to this activity's caller and closes.
        	setResult(Constants.CANCEL_REQUEST_MODE);
        	finish();
        	break;
        //New library or server selected
        case Constants.SERVER_SELECTED_MODE:
        	
    		// Shows the picked server. An attempt starts here only when no library was stored,
    		// because onServiceConnected starts one only when lastaddress is stored.
    		selected_Name=data.getStringExtra("Server_Name");
    		selected_IP=data.getStringExtra("Server_IP");
    		selected_MAC=data.getStringExtra("Server_MAC");
    		selected_DJGUEST=data.getStringExtra("Server_DJGUEST");
    		selected_Code=data.getStringExtra("Server_Code");
        	
    		if (selected_IP != null) {
        		connecting.setText(R.string.connecting___);
        		server_name.setText(selected_Name);
        		server_name.setSelected(true);
        		server_name.setVisibility(TextView.VISIBLE);
        		server_address.setText(selected_IP);
        		server_address.setVisibility(TextView.VISIBLE);
        		mac_address.setText(selected_MAC);
        		mac_address.setVisibility(TextView.VISIBLE);
        		starting.setVisibility(TextView.INVISIBLE);
        		stopButton.setVisibility(Button.VISIBLE);
        		Buttons.setVisibility(LinearLayout.INVISIBLE);
                button_settings.setVisibility(Button.INVISIBLE);
        		tryAgainBotton.setVisibility(Button.VISIBLE);
        		progressBar.setVisibility(ProgressBar.VISIBLE);
        		coming_from_select_server.set(true);        		
        	}
    		
    		if (lastaddress == null) {
    			new MyAsyncTask().execute();
    		}
        	break;
        case Constants.ACTIVE_LIBRARY_DELETED:
            // The active library is gone, so the page returns to the no-library state with the add
            // and settings buttons.
            lastaddress = prefs.getString("lastaddress", null);
        	lastmacaddress = prefs.getString("lastmacadr", null);
        	lastdjguest = prefs.getString("lastdjguest", null);
        	lastlibrary = prefs.getString("lastlibrary", null);

        	connecting.setText(R.string.no_library_);
        	server_name.setVisibility(TextView.INVISIBLE);
        	server_address.setVisibility(TextView.INVISIBLE);
        	mac_address.setVisibility(TextView.INVISIBLE);
        	starting.setVisibility(TextView.INVISIBLE);
        	Buttons.setVisibility(LinearLayout.VISIBLE);
            button_settings.setVisibility(Button.VISIBLE);
        	stopButton.setVisibility(Button.INVISIBLE);
        	tryAgainBotton.setVisibility(Button.GONE);
        	progressBar.setVisibility(ProgressBar.INVISIBLE);
        	break;
        case Constants.ACTIVE_LIBRARY_LOCKED:
            lastaddress = prefs.getString("lastaddress", null);
        	lastmacaddress = prefs.getString("lastmacadr", null);
        	lastdjguest = prefs.getString("lastdjguest", null);
        	lastlibrary = prefs.getString("lastlibrary", null);

        	if (lastaddress != null) {
        		connecting.setText(R.string.connecting___);
        		server_name.setText(lastlibrary);
        		server_name.setSelected(true);
        		server_name.setVisibility(TextView.VISIBLE);
        		server_address.setText(lastaddress);
        		server_address.setVisibility(TextView.VISIBLE);
        		mac_address.setText(lastmacaddress);
        		mac_address.setVisibility(TextView.VISIBLE);
        		starting.setVisibility(TextView.INVISIBLE);
        		stopButton.setVisibility(Button.VISIBLE);
        		Buttons.setVisibility(LinearLayout.INVISIBLE);
                button_settings.setVisibility(Button.INVISIBLE);
        		tryAgainBotton.setVisibility(Button.VISIBLE);
        		progressBar.setVisibility(ProgressBar.VISIBLE);
        	}
        	break;
        }

        // On return from settings the pairing port is read again, with the same validation as in
        // onCreate.
        if (customResultCode==Constants.COMING_FROM_SETTINGS) {
        	customResultCode = 0;
        	int pairport;
			String port = prefs.getString("pairing_port", "1024");
			if (port!=null && port.length() != 0 && port.length() < 6) {
				pairport = Integer.parseInt(port);
			} else pairport = 1024;
			if (pairport < 1024 || pairport > 65535 || port.length() >= 6) {
				port = "1024";
				pairport = 1024;
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("pairing_port", port);
				editor.commit();
			}
			global_variables.set_pairing_port(pairport);
        } 

        customResultCode = 0;
	}

	/**
	 * The loop sees the flag within one 200 ms tick and ends; onPostExecute then shows the failure
	 * state if no session was found.
	 */
	public void buttonStop(View view) {
		stop_pushed.set(true);
	}

	/**
	 * Clears the stop flag and the probe flag before a new task starts, so that the new loop runs
	 * and can start a probe again.
	 */
	public void buttonTryAgain(View view) {
    	connecting.setText(R.string.connecting___);
		progressBar.setVisibility(ProgressBar.VISIBLE);
		Buttons.setVisibility(LinearLayout.INVISIBLE);
        button_settings.setVisibility(Button.INVISIBLE);
		stopButton.setVisibility(Button.VISIBLE);
		stop_pushed.set(false);
		start_IP_Change_Detection = false;
		new MyAsyncTask().execute();
	}

	public void buttonAddServer(View view) {
		showDialog(SELECT_DJ_OR_FULL);
	}

	public void buttonSettings(View view) {
		Intent intent = new Intent(ConnectServerActivity.this, SettingsActivity.class);
		intent.putExtra("Called_From", "ConnectServerActivity");	            
		startActivityForResult(intent, 1);
	}

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case SELECT_DJ_OR_FULL:
        	// The listener is null because each adapter row handles its own click. The dialog is
        	// kept in the field so that those rows can cancel it.
        	dialog = new AlertDialog.Builder(ConnectServerActivity.this).setAdapter(selectionAdapter, null).create();
        	break;
        case WELCOME_INFORMATION:
        	dialog = new AlertDialog.Builder(ConnectServerActivity.this)
            .setTitle(R.string.welcome)
    		.setMessage(R.string.welcome_information)
           .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
         	   public void onClick(DialogInterface dialog, int whichButton) {
         		  dialog.cancel();
         		  // The short delay lets the dialog close before the handler shows the library
         		  // chooser on the UI thread.
         		  new Thread() {
         			  public void run() {
         				  try { 
         					  sleep(50);
         				  } catch (InterruptedException e) { e.printStackTrace(); }
         				  // Removing pending messages first means repeated taps leave only one
         				  // queued request to show the dialog.
         				  showSelectDJFull.removeMessages(-1);
         				  showSelectDJFull.sendEmptyMessage(-1);
         			  }
         		  }.start();
         	   }
        	}).create();
        	break;
        default:
            dialog = null;
            break;
        }
        return dialog;
    }

	/**
	 * Runs showDialog on the thread the handler was created on, for the welcome dialog's
	 * background thread.
	 */
	public Handler showSelectDJFull = new Handler() {
		  public void handleMessage(Message msg) {  
			  showDialog(SELECT_DJ_OR_FULL);
		    }
	};

	/**
	 * Copies library_address and library_macadr, changed by serviceAdded on the mDNS callback
	 * thread, into the address views on the handler's thread.
	 */
	public static Handler resultsUpdated = new Handler() {
	    public void handleMessage(Message msg) {  
	    	server_address.setText(library_address);
	    	mac_address.setText(library_macadr);
	    }
	};

	/**
	 * Connection attempt: picks the target, then polls every 200 ms for a session from the service
	 * while helper threads do the slow work.
	 */
	private class MyAsyncTask extends AsyncTask<String, Integer, Void>
	{
		boolean dj_guest = false;
		@Override
		protected Void doInBackground(String... arg0)
		{
			asyncTaskRunning = true;
			trytoconnect.set(true);

			ConnectServerActivity.session = null;
			global_variables.set_get_iTunes_version(false);
			
			try 
			{ 
				// Any earlier session held by the service is cleared before the new attempt.
				if(backend != null) { backend.clearSession(); }
				// The target comes from the chooser's extras or the stored preferences; the guest
				// flag is set only for the exact string "true".
				if (coming_from_select_server.get()) {
        			library_name = selected_Name;
        			library_address = selected_IP;
        			library_macadr = selected_MAC;
        			if (selected_DJGUEST != null && selected_DJGUEST.contentEquals("true")) dj_guest = true;
				} else {		
        			library_name = prefs.getString("lastlibrary", null);
        			library_address = prefs.getString("lastaddress", null);
        			library_macadr = prefs.getString("lastmacadr", null);
        			if (prefs.getString("lastdjguest", "false").contentEquals("true")) dj_guest = true;
				}

				Date today = new Date();
				long starttime = today.getTime();
				long actualconnecttime;
				stop_pushed.set(false);
				// On each tick a helper thread is started if none is running; the loop ends after
				// 90 seconds, once a session exists, or when stop is pushed. For example, 90,000
				// ms at 200 ms per tick allows about 450 ticks.
				for (int pub = 0;;pub++) {
					Log.w(TAG, ConnectServerActivity.this.getLocalClassName() + ": MyAsyncTask: Running");

					if (!thread_in_asynctask_started.get()) {
						thread_in_asynctask_started.set(true);
						// Sends the wake packet, then asks the service for a session. If none
						// comes back, the probe is started once per attempt, so the address can be
						// updated if the library has moved.
						new Thread() {
							public void run() {
								if (!exit_remote.get() && !stop_pushed.get() && !destroyThread.get()) {
									WakeOnLan.sendMagicPacket(library_address, library_macadr);// Wake on Lan
									if(backend!=null && !exit_remote.get() && !stop_pushed.get() && !destroyThread.get()) {

										if (coming_from_select_server.get()) {
											// A session is requested only while none exists, so
											// one that has already been found is not replaced.
											if(session==null)session= backend.getSession(selected_IP, selected_MAC, selected_DJGUEST, selected_Name, selected_Code);
			        					} else { if (session==null) session = backend.getSession(true); }

										if (!start_IP_Change_Detection) {
											try {
												if (session==null) {
													start_IP_Change_Detection=true;
													startProbe();
												}
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									}
								}
								thread_in_asynctask_started.set(false);
							}
						}.start();
					}

					today = new Date();
					actualconnecttime = today.getTime();
					if ((actualconnecttime - starttime) < 90000 && session == null && !stop_pushed.get()) {
						Thread.sleep(200);
						publishProgress(pub);
						// progress counter cycles 0, 1, 2
						if (pub == 2) pub = -1;
						continue;
					} else {
						break;
					}
				}
				// When exit is requested, the activity is finished from the background thread, and
				// the task is cancelled if stop was also pushed.
				if (exit_remote.get()) finish();
				if (stop_pushed.get() && exit_remote.get()) cancel(true);
				// With a session found, the flag stops any helper thread that is still pending
				// from requesting another one (or starting the probe), and the probe is ended.
				if (session!=null) { destroyThread.set(true); stopProbe(); }
				stop_pushed.set(false);
				Thread.sleep(50);
				Log.w(TAG, ConnectServerActivity.this.getLocalClassName() + ": MyAsyncTask: Stopped");
			} catch (InterruptedException e) {
				// An interrupt ends the attempt like a timeout: the flag is cleared and the method
				// returns normally.
				trytoconnect.set(false);
				e.printStackTrace();
			}
			trytoconnect.set(false);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) //is called after doInBackground()
		{
			// After an exit request the views are left alone; only the running flag is cleared.
			if (!exit_remote.get()) {
				stopButton.setVisibility(Button.INVISIBLE);
				if (session == null) {
					connecting.setText(R.string.can_t_connect_to_);
					progressBar.setVisibility(ProgressBar.INVISIBLE);
					Buttons.setVisibility(LinearLayout.VISIBLE);
					button_settings.setVisibility(Button.VISIBLE);
				} else if (session.sessionId.length() < 0) {
					connecting.setText(R.string.can_t_get_a_session_from);
					progressBar.setVisibility(ProgressBar.INVISIBLE);
					Buttons.setVisibility(LinearLayout.VISIBLE);
					button_settings.setVisibility(Button.VISIBLE);
				} else {
					global_variables.set_get_iTunes_version(false);
					connecting = (TextView) findViewById(R.id.connecting);
					connecting.setText(R.string.connected_with_);
					starting = (TextView) findViewById(R.id.starting);
					starting.setVisibility(TextView.VISIBLE);

					// The 500 ms delay lets the connected text show. The thread then sets the
					// guest mode from the chooser or the stored flag, fetches server info, and
					// starts the remote screen.
					new Thread() {
						public void run() {
							try {
								sleep(500);
							} catch (InterruptedException e) { 
								e.printStackTrace();
							}
							global_variables.set_first_time_started(true);	
							if (coming_from_select_server.get()) {
								if (selected_DJGUEST.contentEquals("true")) {
									global_variables.set_dj_guest_mode(true);
								} else {
									global_variables.set_dj_guest_mode(false);
								}
							} else {						
								if (lastdjguest.contentEquals("true")) {
									global_variables.set_dj_guest_mode(true);
								} else {
									global_variables.set_dj_guest_mode(false);
								}
							}
							coming_from_select_server.set(false);
							global_variables.set_get_iTunes_version(false);
							session.getServerInfo(2000);
							Intent intent = new Intent(ConnectServerActivity.this, ErnisRemoteActivity.class);
							startActivityForResult(intent, 1);
						}
					}.start();
				}
			}
			asyncTaskRunning = false;
		} 

		@Override
		protected void onProgressUpdate(Integer... values) {
		}
	}

	public static void set_customResultCode(int code) {
		customResultCode = code;
	}

	/**
	 * On connect, hands the service the default preferences and starts an attempt when a last
	 * address is stored and the last result was not a cancel. It then clears the cancel flag, so
	 * later bindings start attempts again. Exceptions are swallowed.
	 */
	public ServiceConnection connection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder obj)
		{
			try {
				backend = ((Background_Service.BackendBinder)obj).getService();

				SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(ConnectServerActivity.this);
				backend.setPrefs(defaultPrefs);

				if (!ConnectServerActivity.this.result_code_cancelled.get() && prefs.getString("lastaddress", null) != null ) {
					new MyAsyncTask().execute();
				}
	            result_code_cancelled.set(false);
			} catch (Exception e) {}
		}

		public void onServiceDisconnected(ComponentName className)
		{
			// Helper threads check backend for null, so none asks for a session after a
			// disconnect.
			backend = null;
		}
	};

	/**
	 * Any earlier mDNS instance is shut down first, so only one JmDNS and one multicast lock are
	 * held at a time. Nothing is started once the attempt has ended with a session or the
	 * activity is destroyed.
	 */
	protected synchronized void startProbe() throws Exception {
		if (destroyThread.get()) return;
		if (zeroConf != null) {
			stopProbe();
		}
		WifiManager wifi = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		int intaddr = wifi.getConnectionInfo().getIpAddress();
		if (intaddr == 0)return;
		
		byte[] byteaddr = new byte[] {
				(byte)(intaddr & 0xff), 
				(byte)(intaddr >> 8 & 0xff), 
				(byte)(intaddr >> 16 & 0xff), 
				(byte)(intaddr >> 24 & 0xff)
		};
		InetAddress addr = InetAddress.getByAddress(byteaddr);

		Log.d(TAG, String.format(Locale.US, "found intaddr=%d, addr=%s", intaddr, addr.toString()));	
		// Wi-Fi normally filters out multicast, and mDNS replies need it. The lock stays held
		// until stopProbe releases it: at the next startProbe, on connecting, or at onDestroy.
		mLock = wifi.createMulticastLock("ErnisRemote lock");
		mLock.setReferenceCounted(true);
		mLock.acquire();
		// JmDNS is bound to this Wi-Fi address, and both listeners report to serviceAdded.
		zeroConf = JmDNS.create(addr, HOSTNAME);
		zeroConf.addServiceListener(TOUCH_ABLE_TYPE, this);
		zeroConf.addServiceListener(DACP_TYPE, this);
	}

	/**
	 * Synchronized with startProbe, so that one call cannot close the instance or lock while
	 * another is creating them. Listeners are removed before closing, and the lock is released
	 * whether or not the close succeeds.
	 */
	protected synchronized void stopProbe()
	{
		if (zeroConf!=null) {
			zeroConf.removeServiceListener(TOUCH_ABLE_TYPE, this);
			zeroConf.removeServiceListener(DACP_TYPE, this);
			try {
				zeroConf.close();
				zeroConf = null;
			} catch (IOException e) {
				Log.d(TAG, String.format(Locale.US, "ZeroConf Error: %s", e.getMessage()));
			}
		}
		if (mLock!=null) {
			mLock.release();
			mLock = null;
		}
	}

	@Override
	public void serviceAdded(ServiceEvent event) {
		Log.w(TAG, String.format(Locale.US, "serviceAdded(event=\n%s\n)", event.toString()));

		String name = event.getName();
		String ctln = null;
		try
		{	
			Log.d(TAG, String.format(Locale.US, "DNS Name: %s", name));
			ServiceInfo info = zeroConf.getServiceInfo(TOUCH_ABLE_TYPE, name);
			if(info == null) info = zeroConf.getServiceInfo(DACP_TYPE, name);
			ctln = info.getPropertyString("CtlN");
			if(ctln == null) ctln = info.getName();
			String[] addr = info.getHostAddresses();
			String found = addr[0] + ":" + info.getPort(); // as the library is stored: "host:port"

			if (ctln != null && addr[0] != null && library_name != null && library_address != null && ctln.contentEquals(library_name) && !found.contentEquals(library_address)) {
				selected_IP = found;
	            selected_MAC = MacAddress.getMacFromArpCache(addr[0]);
				library_address = selected_IP;
				if (selected_MAC !=null && selected_MAC.length() != 0) {
					library_macadr = selected_MAC;
				}
    			if (prefs != null) {
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("lastaddress", library_address);
					if (selected_MAC !=null && selected_MAC.length() != 0) {
						editor.putString("lastmacadr", library_macadr);
					}
					editor.commit();
    			}
				resultsUpdated.removeMessages(-1);
				resultsUpdated.sendEmptyMessage(-1);
			}

		} catch (Exception e) {
			Log.d(TAG, String.format(Locale.US, "Problem getting ZeroConf information %s", e.getMessage()));
		}
	}

	/**
	 * Removal and resolution events are ignored; only serviceAdded acts on the network.
	 */
	@Override
	public void serviceRemoved(ServiceEvent event) {
	}

	@Override
	public void serviceResolved(ServiceEvent event) {
	}

}
