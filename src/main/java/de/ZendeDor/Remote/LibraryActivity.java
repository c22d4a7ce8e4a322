/*
 * Binding Background_Service in onStart leads to onServiceConnected, which runs startProbe on a
 * new thread. startProbe opens the pairing socket, takes a multicast lock, browses for libraries
 * and registers this remote under the stored GUID. JmDNS callbacks post resolved entries to
 * resultsUpdated, so the adapter list is changed on the UI thread, while the pairing thread reads
 * that list and hands the chosen library to the service. A successful pairing sets the paired
 * flag, posts finishPaired and ends the activity with a result. onDestroy closes the socket and
 * stops the probe on another thread; the passcode is new for each onCreate, while the GUID is kept
 * in preferences.
 */
package de.ZendeDor.Remote;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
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
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import de.ZendeDor.Remote.Trial.R;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

/**
 * Lists the libraries found by mDNS on the Wi-Fi network and pairs with one of them. The screen
 * shows a 4-digit passcode and advertises this remote; the library the user types the passcode
 * into calls /pair on the pairing port. A matching code is answered with the pairing GUID and the
 * library is handed to Background_Service.
 */
public class LibraryActivity extends Activity implements ServiceListener
{
	public static final String TAG=LibraryActivity.class.toString();

	/**
	 * Service type browsed for libraries; serviceAdded, serviceResolved and handlePairRequest all
	 * work with entries of this type.
	 */
	public static final String TOUCH_ABLE_TYPE="_touch-able._tcp.local.";
	/**
	 * Type under which startProbe registers this remote, with the pairing socket's port.
	 */
	public static final String REMOTE_TYPE="_touch-remote._tcp.local.";
	/**
	 * Host name passed to JmDNS.create for this remote.
	 */
	public static final String HOSTNAME="ernisremote";
	public static final String DEVICE_TYPE="Android";

	// message codes for showToastHandler
	private static final int DISABLED=1;
	/**
	 * Chosen by checkWifiState when Wi-Fi is on but has no IPv4 address; showToastHandler shows
	 * the no-network text for any code other than DISABLED.
	 */
	private static final int NO_NETWORK=2;

	/**
	 * Non-null while a probe runs; the synchronized startProbe and stopProbe set and clear it, and
	 * onServiceConnected starts no second probe while it is set.
	 */
	private JmDNS zeroConf=null;
	/**
	 * Acquired in startProbe and released in stopProbe, so it is held only while a probe runs.
	 */
	private WifiManager.MulticastLock mLock=null;
	/**
	 * Set by startPairingServer; its local port is the one advertised. It stays open across probe
	 * restarts until stopPairingServer runs in onDestroy.
	 */
	private ServerSocket serverSocket=null;

	protected LibraryAdapter adapter;
	protected ListView list;
	protected TextView textSearchConnect;
	protected Button buttonRefresh;
	protected ProgressBar progressBar1;

	/**
	 * Set when the service binds and cleared on disconnect; handlePairRequest refuses every
	 * request while it is null.
	 */
	private Background_Service	backend;
	/**
	 * Set in onStop, onDestroy and on Back; the probe threads check it so no probe starts after
	 * the screen is left.
	 */
	protected final AtomicBoolean exitingActivity=new AtomicBoolean(false);
	/**
	 * Set before the 200 reply so only one request pairs; reset when storing the library fails, so
	 * a later request can try again.
	 */
	protected final AtomicBoolean paired=new AtomicBoolean(false);
	/**
	 * The "Called_From" extra read in onCreate; finishPaired compares it with "ServerActivity" to
	 * pick the result.
	 */
	private String intend_coming_from;
	// the 4 digits shown on the screen and the GUID this remote pairs with
	protected String passcode;
	/**
	 * Sixteen uppercase hex digits kept in preferences; used as the advertised instance name, the
	 * Pair TXT value, the start of the hashed code and the cmpg value.
	 */
	protected String pairing_guid;


	/**
	 * Posted with code 1 after a successful reply; hides the list and refresh button while the
	 * library is stored.
	 */
	public Handler showConnecting = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			textSearchConnect.setText(R.string.connecting___);
			buttonRefresh.setVisibility(View.INVISIBLE);
			progressBar1.setVisibility(View.VISIBLE);
			list.setVisibility(View.INVISIBLE);
		}
	};

	/**
	 * Shown when startProbe fails in onServiceConnected or when storing the library fails; the
	 * refresh button becomes visible so the user can retry.
	 */
	public Handler showError = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			textSearchConnect.setText(R.string.error);
			buttonRefresh.setVisibility(View.VISIBLE);
			progressBar1.setVisibility(View.INVISIBLE);
			list.setVisibility(View.INVISIBLE);
		}
	};

	/**
	 * Posted by buttonRefresh before the probe restarts; the list stays visible and startProbe
	 * clears it.
	 */
	public Handler showListProgressBar = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			textSearchConnect.setText(R.string.searching___);
			progressBar1.setVisibility(View.VISIBLE);
			list.setVisibility(View.VISIBLE);
		}
	};

	/**
	 * msg.obj holds a resolved ServiceInfo from serviceResolved; without one the list is cleared.
	 * The list is only changed here, on the UI thread.
	 */
	public Handler resultsUpdated = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.obj == null)
				adapter.known.clear();
			else if (!adapter.notifyFound((ServiceInfo) msg.obj))
				return;
			// Reached after a clear or a newly added entry; a duplicate returned above without a
			// redraw.
			adapter.notifyDataSetChanged();
		}
	};

	/**
	 * Runs on the UI thread once the library is stored. ServerActivity expects ADD_SERVER_MODE,
	 * every other caller RESULT_OK.
	 */
	public Handler finishPaired = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Name, address and MAC in that order, as built at the end of handlePairRequest.
			String[] lib = (String[]) msg.obj;
			if ("ServerActivity".equals(intend_coming_from)) {
				getIntent().putExtra("Server_Name", lib[0]);
				getIntent().putExtra("Server_IP", lib[1]);
				getIntent().putExtra("Server_MAC", lib[2]);
				getIntent().putExtra("Server_DJGUEST", "false");
				getIntent().putExtra("Server_Code", pairing_guid);
				setResult(Constants.ADD_SERVER_MODE, getIntent());
			} else
				setResult(RESULT_OK);
			finish();
		}
	};


	public class LibraryAdapter extends BaseAdapter
	{
		/**
		 * Changed only through resultsUpdated on the UI thread; handlePairRequest also iterates it
		 * from the pairing thread, inside a try.
		 */
		protected final LinkedList<ServiceInfo> known;
		protected LayoutInflater inflater;

		public LibraryAdapter(Context context){
			known = new LinkedList<ServiceInfo>();
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * @return true if no library with the same CtlN name is listed yet
		 */
		public boolean notifyFound(ServiceInfo info){
			// Names are compared ignoring case, so "Music" and "music" count as one library and
			// the first entry found stays listed.
			String name = libraryName(info);
			for ( ServiceInfo ss: known )
				if ( name.equalsIgnoreCase(libraryName(ss)) ) return false;
			known.add(info);
			return true;
		}

		public Object getItem(int pos){
			return known.get(pos);
		}

		public int getCount(){
			return known.size();
		}

		public View getView(int pos, View convertView, ViewGroup parent){
			View retval=convertView;
			if (null == retval) {
				retval = inflater.inflate(R.layout.element_library_found, parent, false);
			}
			// A failure while reading the entry, such as an empty address array, fills the row
			// with "Unknown" instead of ending the drawing of the list.
			try {
				ServiceInfo found=(ServiceInfo) this.getItem(pos);
				((TextView)retval.findViewById(R.id.library_name)).setText(libraryName(found));
				((TextView)retval.findViewById(R.id.library_name)).setSelected(true);
				((TextView)retval.findViewById(R.id.library_ip)).setText(found.getHostAddresses()[0]);
				((TextView)retval.findViewById(R.id.library_id)).setText(found.getPropertyString("DbId"));
			}
			catch (Exception e)
			{
				Log.d(TAG, String.format(Locale.US, "Problem getting ZeroConf information %s",e.getMessage()));
				((TextView)retval.findViewById(R.id.library_name)).setText("Unknown");
				((TextView)retval.findViewById(R.id.library_ip)).setText("Unknown");
				((TextView)retval.findViewById(R.id.library_id)).setText("Unknown");
			}
			return retval;
		}

		public boolean hasStableIds(){
			return true;
		}

		/**
		 * The position doubles as the id.
		 */
		public long getItemId(int pos){
			return pos;
		}

	} // end LibraryAdapter


	// The library name is the CtlN TXT property, the one ConnectServerActivity matches later.
	protected static String libraryName(ServiceInfo info) {
		// Falls back to the mDNS instance name when the entry has no CtlN property.
		String name = info.getPropertyString("CtlN");
		return name != null ? name : info.getName();
	}


	/**
	 * Starts browsing for libraries and advertises this remote on the pairing port. A running
	 * probe is stopped first. Called from background threads because JmDNS does network work.
	 */
	protected synchronized boolean startProbe() throws Exception {
		// The old lock is released and JmDNS closed before new ones are made; the lock is
		// reentrant, so calling the synchronized stopProbe here is allowed.
		if (zeroConf != null) stopProbe();
		// Code -1 with no object clears the list, so the list shows only entries found by this
		// probe.
		resultsUpdated.sendEmptyMessage(-1);
		WifiManager wifi=(WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// The Wi-Fi IPv4 address comes lowest byte first; zero means no address.
		int intaddr = wifi.getConnectionInfo().getIpAddress();
		if (intaddr == 0) {
			checkWifiState();
			return false;
		}
		// Example: intaddr 0x0201A8C0 yields the bytes C0, A8, 01, 02, which is 192.168.1.2.
		InetAddress addr= InetAddress.getByAddress(new byte[] {
				(byte)(intaddr & 0xff),
				(byte)((intaddr >> 8 ) & 0xff),
				(byte)((intaddr >> 16) & 0xff),
				(byte)((intaddr >> 24) & 0xff)});
		Log.d(TAG,String.format(Locale.US,"found intaddr=%d, addr=%s",intaddr,addr.toString()));
		// Runs before registering because the service record needs serverSocket's local port;
		// returns at once when the socket is already open.
		startPairingServer();
		mLock = wifi.createMulticastLock("ErnisRemote lock");
		// With reference counting each acquire needs one release; stopProbe releases once and
		// drops the lock.
		mLock.setReferenceCounted(true);
		mLock.acquire();
		// JmDNS is bound to the Wi-Fi address, so queries and announcements use that interface.
		zeroConf = JmDNS.create(addr,HOSTNAME);
		// Listener callbacks come on JmDNS threads, which is why they only post to handlers.
		zeroConf.addServiceListener(TOUCH_ABLE_TYPE, this);
		Map<String, String> txt = new HashMap<String, String>();
		txt.put("DvNm", Build.MODEL);
		txt.put("RemV", "10000");
		txt.put("DvTy", DEVICE_TYPE);
		txt.put("RemN", "Remote");
		txt.put("txtvers", "1");
		txt.put("Pair", pairing_guid);
		// Instance name is pairing_guid, port the pairing socket's port, weight and priority 0.
		zeroConf.registerService(ServiceInfo.create(REMOTE_TYPE, pairing_guid, serverSocket.getLocalPort(), 0, 0, txt));
		return true;
	}

	// Called if WiFi is not connecting or enabled
	public void checkWifiState ()
	{
		WifiManager wifi=(WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// Both branches finish with RESULT_CANCELED; Wi-Fi that is on and has an address leaves
		// the screen as it is.
		if (wifi.getWifiState() == WifiManager.WIFI_STATE_DISABLED)
		{  showToastHandler.removeMessages(DISABLED); showToastHandler.sendEmptyMessage(DISABLED); setResult(RESULT_CANCELED); finish(); }
		else if ( wifi.getConnectionInfo().getIpAddress() == 0 )
		{  showToastHandler.removeMessages(NO_NETWORK); showToastHandler.sendEmptyMessage(NO_NETWORK); setResult(RESULT_CANCELED); finish(); }
	}

	/**
	 * Closing JmDNS also withdraws the advertisement of this remote.
	 */
	protected synchronized void stopProbe()
	{
		// Each part is skipped when its field is already null, so running twice, from startProbe
		// and then onDestroy, does nothing the second time.
		if (zeroConf != null) {
			zeroConf.removeServiceListener(TOUCH_ABLE_TYPE, this);
			try {
				zeroConf.close();
			} catch (IOException ex) {
				Log.d(TAG, String.format(Locale.US, "ZeroConf Error: %s",ex.getMessage()));
			}
			// Cleared even when close threw, so the next startProbe makes a new instance.
			zeroConf = null;
		}
		if (mLock != null) {
			mLock.release();
			mLock = null;
		}
	}

	public void serviceAdded(ServiceEvent event){
		Log.w(TAG, String.format(Locale.US, "serviceAdded(event=\n%s\n)",event.toString()));
		// resolving is asynchronous; serviceResolved lists the library
		event.getDNS().requestServiceInfo(event.getType(), event.getName());
	}

	public void serviceRemoved(ServiceEvent event){
		Log.w(TAG, String.format(Locale.US, "serviceRemoved(event=\n%s\n)",event.toString()));
	}

	public void serviceResolved(ServiceEvent event){
		Log.w(TAG, String.format(Locale.US, "serviceResolved(event=\n%s\n)",event.toString()));
		// Entries without an address are dropped, since the row and pairing both use the first
		// host address.
		if (event.getInfo() != null && event.getInfo().getHostAddresses().length > 0)
			resultsUpdated.sendMessage(Message.obtain(resultsUpdated, -1, event.getInfo()));
	}


	/**
	 * Listens on the pairing port from Global_Variables; each connection is one /pair request.
	 */
	protected void startPairingServer() throws IOException {
		// A second call keeps the existing socket, so the port stays the one already advertised.
		if (serverSocket != null) return;
		final ServerSocket server = new ServerSocket();
		// Lets the pairing port be bound again right after an earlier socket on it was closed.
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(Global_Variables.getInstance().get_pairing_port()));
		serverSocket = server;
		new Thread() {
			@Override
			public void run() {
				// Ends once stopPairingServer closes the socket: accept then throws, the exception
				// is logged and isClosed stops the loop.
				while (!server.isClosed()) {
					try {
						Socket socket = server.accept();
						// Requests are handled one at a time on this thread, and each socket is
						// closed after the reply whether the handler threw or not.
						try {
							handlePairRequest(socket);
						} finally {
							socket.close();
						}
					} catch (Exception e) {
						Log.d(TAG, "pairing server: " + e.getMessage());
					}
				}
			}
		}.start();
	}

	protected void stopPairingServer() {
		try {
			if (serverSocket != null) serverSocket.close();
		} catch (IOException e) {
			Log.d(TAG, "pairing server: " + e.getMessage());
		}
		serverSocket = null;
	}

	/**
	 * Answers "GET /pair?pairingcode=...&servicename=..." with 200 and the cmpa block when the
	 * code matches the passcode, else with 404.
	 */
	protected void handlePairRequest(Socket socket) throws Exception {
		// ISO-8859-1 maps every byte to one char, so any request line can be read.
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
		String line = in.readLine();
		if (line == null) return;
		// Headers are read and dropped up to the blank line; no body is read.
		for (String h = in.readLine(); h != null && h.length() > 0; h = in.readLine()) {}
		Map<String, String> query = new HashMap<String, String>();
		String[] parts = line.split(" ");
		// Example: "GET /pair?pairingcode=AB12&servicename=X HTTP/1.1" splits into method, target
		// and version; substring(6) drops "/pair?". Pairs without a name before '=' are skipped,
		// and a repeated name keeps its last value.
		if (parts.length > 1 && parts[1].startsWith("/pair?")) {
			for (String pair : parts[1].substring(6).split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		String code = query.get("pairingcode");
		OutputStream out = socket.getOutputStream();
		// Refused when the code is missing, the service is not bound, pairing already succeeded or
		// the code differs from the hash; case is ignored.
		if (code == null || backend == null || paired.get() || !code.equalsIgnoreCase(expectedPairingCode())) {
			Log.w(TAG, "pairing refused: " + line);
			out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("ISO-8859-1"));
			out.flush();
			return;
		}
		// Since requests run one after another on the accept thread, every later request sees this
		// flag and is refused.
		paired.set(true);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// The GUID as a number may give 9 bytes with a leading zero sign byte, or fewer than 8;
		// dmap keeps the last 8 or pads zeros in front.
		body.write(dmap("cmpg", new BigInteger(pairing_guid, 16).toByteArray(), 8));
		body.write(dmap("cmnm", Build.MODEL.getBytes("UTF-8"), -1));
		body.write(dmap("cmty", DEVICE_TYPE.getBytes("UTF-8"), -1));
		// The three elements are wrapped in one cmpa element whose length is their sum.
		byte[] cmpa = dmap("cmpa", body.toByteArray(), -1);
		// Content-Length covers the whole cmpa element, including its 8 header bytes.
		out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/x-dmap-tagged\r\nContent-Length: "
				+ cmpa.length + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
		out.write(cmpa);
		out.flush();

		// Removing first keeps at most one pending message.
		showConnecting.removeMessages(1);
		showConnecting.sendEmptyMessage(1);
		// The library is taken from the mDNS entry named by servicename, else from the caller.
		String servicename = query.get("servicename");
		String address = socket.getInetAddress().getHostAddress();
		// Without servicename the library is named after the caller's IP address.
		String library = servicename != null ? servicename : address;
		ServiceInfo info = null;
		try {
			// An entry matches by instance name or DbId, ignoring case; the last match in the list
			// wins.
			for (ServiceInfo found : adapter.known)
				if (servicename != null && (servicename.equalsIgnoreCase(found.getName()) || servicename.equalsIgnoreCase(found.getPropertyString("DbId"))))
					info = found;
		} catch (Exception e) {
			Log.d(TAG, "library list: " + e.getMessage());
		}
		JmDNS dns = zeroConf;
		// a listed entry may lack its TXT record (CtlN) yet; then the library is resolved in full
		if ((info == null || info.getPropertyString("CtlN") == null) && servicename != null && dns != null) {
			// Waits up to 2000 ms; a null answer keeps the listed entry.
			ServiceInfo full = dns.getServiceInfo(TOUCH_ABLE_TYPE, servicename, 2000);
			if (full != null) info = full;
		}
		// Name and address then come from the mDNS entry, not from the request.
		if (info != null && info.getHostAddresses().length > 0) {
			library = libraryName(info);
			address = info.getHostAddresses()[0];
		}
		// The MAC is looked up with the bare IP, before the port is appended.
		String macadr = MacAddress.getMacFromArpCache(address);
		// stored as "host:port", the library's address for Session
		if (info != null && info.getHostAddresses().length > 0) address += ":" + info.getPort();
		if (macadr == null) macadr = "";
		Log.d(TAG, "paired with library=" + library + ", address=" + address);
		try {
			// The "false" argument matches the Server_DJGUEST extra that finishPaired puts for
			// ServerActivity.
			backend.setLibrary(address, macadr, "false", library, pairing_guid, true);
			finishPaired.sendMessage(Message.obtain(finishPaired, -1, new String[] {library, address, macadr}));
		} catch (Exception e) {
			Log.w(TAG, "setLibrary: " + e.getMessage());
			// A failure reopens pairing and shows the error screen with its refresh button.
			paired.set(false);
			showError.removeMessages(-1);
			showError.sendEmptyMessage(-1);
		}
	}

	// one DMAP element: 4-letter tag, 4-byte length, data (right-aligned to size when size > 0)
	protected static byte[] dmap(String tag, byte[] data, int size) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Example: tag "cmpg", 9 data bytes, size 8 writes the tag, length 00 00 00 08, then the
		// last 8 bytes; 7 data bytes with size 8 get one zero byte in front.
		int len = size > 0 ? size : data.length;
		out.write(tag.getBytes("ISO-8859-1"));
		// The length is written big-endian, highest byte first.
		out.write(new byte[] {(byte)(len >> 24), (byte)(len >> 16), (byte)(len >> 8), (byte)len});
		for (int i = len; i > data.length; i--) out.write(0);
		out.write(data, Math.max(0, data.length - len), Math.min(len, data.length));
		return out.toByteArray();
	}

	/**
	 * Uppercase hex MD5 of the Pair value followed by each passcode character and a zero byte.
	 */
	protected String expectedPairingCode() throws Exception {
		ByteArrayOutputStream in = new ByteArrayOutputStream();
		in.write(pairing_guid.getBytes("ISO-8859-1"));
		// Example: with passcode "1234" the bytes after the GUID are 31 00 32 00 33 00 34 00.
		for (int i = 0; i < passcode.length(); i++) {
			in.write(passcode.charAt(i));
			in.write(0);
		}
		byte[] md5 = MessageDigest.getInstance("MD5").digest(in.toByteArray());
		StringBuilder hex = new StringBuilder();
		// Each of the 16 digest bytes becomes two digits, so the code has 32 characters; negative
		// bytes print unsigned.
		for (byte b : md5) hex.append(String.format(Locale.US, "%02X", b));
		return hex.toString();
	}


	@Override
	public void onStart() {
		super.onStart();
		// Cleared so a probe can start again after the screen was stopped.
		exitingActivity.set(false);
		// Bound on the application context, the same context onStop unbinds from.
		getApplicationContext().bindService(
				new Intent(this, Background_Service.class), connection,
				Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onStop() {
		super.onStop();
		exitingActivity.set(true);
		getApplicationContext().unbindService(connection);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		exitingActivity.set(true);
		// The socket is closed here; stopProbe runs on its own thread because closing JmDNS does
		// network work.
		stopPairingServer();
		new Thread() {
			@Override
			public void run() {
				stopProbe();
			}
		}.start();
	}

	public ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName cname) {
			// With no service, handlePairRequest refuses all requests.
			backend = null;
		}

		@Override
		public void onServiceConnected(ComponentName cname, final IBinder binder) {
			try {
				backend = ((Background_Service.BackendBinder) binder).getService();
			} catch (Exception e) {
				Log.e(TAG, "onServiceConnected:" + e.getMessage());
			}
			// No probe starts without the service, nor when one already runs, as after a rebind in
			// onStart.
			if (backend == null || zeroConf != null)
				return;
			new Thread() {
				@Override
				public void run() {
					try {
						if (!exitingActivity.get()) startProbe();
					} catch (Exception e) {
						Log.d(TAG, String.format(Locale.US, "startProbe Error: %s", e.getMessage()));
						showError.removeMessages(-1);
						showError.sendEmptyMessage(-1);
					}
				}
			}.start();
		}
	}; // end connection


	public Handler showToastHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			// Any code other than DISABLED shows the no-network text.
			int text = msg.what == DISABLED ? R.string.wifi_is_disables : R.string.no_network;
			Toast toast = Toast.makeText(LibraryActivity.this, getString(text), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	};


	@Override
	public void onCreate(final Bundle ins)
	{
		super.onCreate(ins);
		setContentView(R.layout.background_libraries);

		// The GUID is made once and kept, so every library knows this remote by the same one.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		pairing_guid = prefs.getString("pairing_guid", null);
		if (pairing_guid == null) {
			// %016X always gives 16 digits with leading zeros, for example 255 gives
			// "00000000000000FF"; negative values print as their two's complement.
			pairing_guid = String.format(Locale.US, "%016X", new Random().nextLong());
			// commit writes at once, so the GUID is stored before any library sees it.
			prefs.edit().putString("pairing_guid", pairing_guid).commit();
		}
		// Zero-padded to four digits, so 7 shows as "0007".
		passcode = String.format(Locale.US, "%04d", new Random().nextInt(10000));

		adapter = new LibraryAdapter(this);
		list=(ListView)findViewById(android.R.id.list);
		list.setAdapter(adapter);

		textSearchConnect=(TextView)findViewById(R.id.textSearchConnect);
		buttonRefresh=(Button)findViewById(R.id.button_refresh);
		progressBar1=(ProgressBar)findViewById(R.id.progressBar1);
		((TextView)findViewById(R.id.passcode)).setText(passcode);

		textSearchConnect.setText(R.string.searching___);
		buttonRefresh.setVisibility(View.VISIBLE);
		progressBar1.setVisibility(View.VISIBLE);
		list.setVisibility(View.VISIBLE);

		// Null when no extra was given; finishPaired then returns RESULT_OK.
		intend_coming_from = getIntent().getStringExtra("Called_From");
	} // end onCreate


	@Override
	public boolean onKeyDown(int pKeyCode, KeyEvent pEvent) {
		// Setting the flag keeps a probe thread that has not yet started from calling startProbe.
		if (pKeyCode == KeyEvent.KEYCODE_BACK) {
			exitingActivity.set(true);
			setResult(RESULT_CANCELED);
			finish();
			return true;
		}
		return false;
	}

	@SuppressWarnings("unused")
	public void buttonRefresh (View v)
	{
		showListProgressBar.removeMessages(1);
		showListProgressBar.sendEmptyMessage(1);
		new Thread(){
			@Override
			public void run(){
				try
				{
					// Errors here are only logged; the progress bar stays as shown.
					if (!exitingActivity.get()) startProbe();
				}
				catch (Exception ex)
				{
					Log.d(TAG, String.format(Locale.US, "startProbe Error: %s",ex.getMessage()));
				}
			}
		}.start();
	}

} // end LibraryActivity
