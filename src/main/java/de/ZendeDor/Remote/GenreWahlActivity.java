/*
 * Lists the artists of one genre, taken from the "Genre" and "Genre_Unicode" intent extras, and
 * opens GenreArtistWahlActivity for a tapped artist or for all albums of the genre. onStart binds
 * Background_Service; once it connects with a session, a new thread calls
 * Library.readSelectedGenre with the inner adapter as its listener, whose foundTag collects
 * matching responses and whose searchDone ends the load. searchDone builds fast-scroll sections,
 * opens the only artist directly when just one was found, then on the UI thread marks the search
 * done and posts to the static resultsUpdated handler, which refreshes the static adapter. Two
 * header rows precede the artists, so list positions are result indexes plus two. Certain result
 * codes from child screens are passed on by finishing with the same code.
 */
package de.ZendeDor.Remote;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import de.ZendeDor.Remote.Trial.R;
import de.ZendeDor.Remote.daap.Library;
import de.ZendeDor.Remote.daap.Response;
import de.ZendeDor.Remote.daap.Session;

import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class GenreWahlActivity extends BaseBrowseActivity
{
	public static final String TAG = GenreWahlActivity.class.toString();

	protected Session session;
	/**
	 * Copied from Global_Variables in onCreate; the request flag picks the layout.
	 */
	protected boolean dj_request_modus = false;
	protected boolean dj_activ = false;
	protected Global_Variables global_variables;
	/**
	 * Atomic because searchDone sets it from the loading thread while getView reads it on the UI
	 * thread.
	 */
	protected final AtomicBoolean leaving_activty = new AtomicBoolean(false);
	protected Background_Service backend;
	protected SharedPreferences prefs;
	/**
	 * Static so the static resultsUpdated handler can reach it; each onCreate replaces it with
	 * that screen's adapter.
	 */
	protected static GenreWahlAdapter adapter;
	private ProgressDialog progDailog;
	/**
	 * Chooses the response key that holds the artist name: minm when true, mlit otherwise; read
	 * from Global_Variables in onCreate.
	 */
	private boolean iTunes10 = true;
	/**
	 * Stays false until searchDone's UI-thread step runs, keeping getCount at 0 so no row is drawn
	 * while loading.
	 */
	protected boolean search_is_done = false;
	/**
	 * Non-null once loading has started, which stops a later reconnect from starting a second
	 * load.
	 */
	protected Library library;
	protected Bitmap blank;
	protected ListView list;
	/**
	 * Plain genre name for the header row; the encoded form below goes to the library query and
	 * the child screen.
	 */
	protected String intend_genre;
	protected String intend_genre_unicode;
	protected boolean up_next_add_state = false;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		Log.w(TAG, "GenreWahlActivity: onActivityResult");

		// Each of these four codes finishes this screen too and hands the same code to its own
		// caller, so the code travels up through every screen started for a result.
		if (resultCode == Constants.CANCEL_REQUEST_MODE)
		{
			leaving_activty.set(true);
			setResult(Constants.CANCEL_REQUEST_MODE);
			finish();
		}
		else if (resultCode == Constants.ALBUM_RANDOMPLAY)
		{
			leaving_activty.set(true);
			setResult(Constants.ALBUM_RANDOMPLAY);
			finish();
		}
		else if (resultCode == Constants.DONE_ADD_MODE)
		{
			leaving_activty.set(true);
			setResult(Constants.DONE_ADD_MODE);
			finish();
		}
		else if (resultCode == Constants.START_GENIUS_FROM_EVERYWHERE)
		{
			leaving_activty.set(true);
			setResult(Constants.START_GENIUS_FROM_EVERYWHERE);
			finish();
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Cleared here because it is set whenever a child screen starts or this screen finishes.
		// While it is set, row text binding is skipped.
		leaving_activty.set(false);

		this.getApplicationContext().bindService(new Intent(this, Background_Service.class), this.connection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onResume()
	{
		// Rechecked on every resume so a change to the fullscreen preference takes effect on
		// return; each branch adds one flag and clears its opposite.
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
	public void onStop()
	{
		super.onStop();

		leaving_activty.set(true);

		// Unbinds through the application context, matching the bind in onStart.
		this.getApplicationContext().unbindService(this.connection);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent evt)
	{
		// Back only finishes, with no result code set.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();
			return true;
		}

		boolean handled = false;

		// With a session, volume keys step the remote volume by 5 through ErnisRemoteActivity and
		// are consumed even when that activity is destroyed; without a session they return false
		// so the system handles them.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
		{
			if (session == null)
			{
				return handled;
			}
			else
			{
				boolean destroyed = Global_Variables.getInstance().get_ernisremoteactivity_isdestroyed();

				if (!destroyed)
				{
					ErnisRemoteActivity.incrementVolume(5L);
				}
				return true;
			}
		}
		else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
		{
			if (session == null)
			{
				handled = false;
			}
			else
			{
				boolean destroyed = Global_Variables.getInstance().get_ernisremoteactivity_isdestroyed();

				if (!destroyed)
				{
					ErnisRemoteActivity.incrementVolume(-5L);
				}
				return true;
			}
		}
		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		global_variables = Global_Variables.getInstance();
		// Mode flags are read once here; DJ request mode wins over up-next add mode when both are
		// set, because it is checked first.
		dj_request_modus = global_variables.get_dj_request_state();
		up_next_add_state = global_variables.get_up_next_add_state();
		dj_activ = global_variables.get_dj_function_active_state();

		if (dj_request_modus == true)
		{
			setContentView(R.layout.background_standard_list_dj_request);
		}
		else if (up_next_add_state == true)
		{
			setContentView(R.layout.background_standard_list_upnext_add_songs);
		}
		else
		{
			setContentView(R.layout.background_standard_list);
		}

		iTunes10 = global_variables.get_iTunes10();

		list = getListView();

		adapter = new GenreWahlAdapter(GenreWahlActivity.this);
		setListAdapter(adapter);

		// Dismissed by searchDone; cancelable, so Back can close it while loading runs.
		this.progDailog = ProgressDialog.show(this, getString(R.string.loading_selected_genre), getString(R.string.please_wait___), true);
		this.progDailog.setCancelable(true);

		Intent intent = getIntent();
		intend_genre = intent.getStringExtra("Genre");
		intend_genre_unicode = intent.getStringExtra("Genre_Unicode");

		this.registerForContextMenu(this.getListView());

		this.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
			{
				try
				{
					// Taps do nothing until the service has supplied a session.
					if (session != null)
					{
						if (pos == 0)
						{
							// Information
						}
						else
						{
							// The all-albums row passes an empty artist and All_Album YES, and
							// does nothing when the encoded genre is null or empty.
							if (pos == 1)
							{
								// All Albums

								leaving_activty.set(true);

								if (intend_genre_unicode != null && intend_genre_unicode.length() > 0)
								{
									Intent intent = new Intent(GenreWahlActivity.this, GenreArtistWahlActivity.class);
									intent.putExtra("All_Album", "YES");
									intent.putExtra("Artist", "");
									intent.putExtra("Artist_Unicode", "");
									intent.putExtra("Genre_Unicode", intend_genre_unicode);
									startActivityForResult(intent, 1);
								}
							}
							else
							{
								leaving_activty.set(true);

								// getItem subtracts the two header rows, so tapping row 2 gives
								// the first result.
								Response response = (Response) adapter.getItem(pos);
								String artist = null;

								if (iTunes10)
								{
									artist = response.getString("minm");
								}
								else
								{
									artist = response.getString("mlit");
								}

								if (artist != null && artist.length() > 0)
								{
									Intent intent = new Intent(GenreWahlActivity.this, GenreArtistWahlActivity.class);

									// Form encoding turns spaces into +, which becomes %20, and
									// the apostrophe code %27 becomes %5C' ; for example Bob's
									// Band encodes to Bob%27s+Band and ends as Bob%5C's%20Band.
									String unicode = URLEncoder.encode(artist, "UTF-8");
									unicode = unicode.replace("+", "%20");
									unicode = unicode.replace("%27", "%5C'");

									intent.putExtra("All_Album", "NO");
									intent.putExtra("Artist", artist);
									intent.putExtra("Artist_Unicode", unicode);
									intent.putExtra("Genre_Unicode", intend_genre_unicode);
									startActivityForResult(intent, 1);
								}
							}
						}
					}
				}
				catch (Exception ex)
				{
					Log.w(TAG, "onItemClick:" + ex.getMessage());
				}
			}
		});
	}

	/**
	 * Clears the global DJ request flag so later reads see it off, and finishes with
	 * CANCEL_REQUEST_MODE, which onActivityResult in this class passes on in the same way.
	 */
	public void cancel_DJRequestMode(View view)
	{
		leaving_activty.set(true);

		global_variables.set_dj_request_state(false);
		setResult(Constants.CANCEL_REQUEST_MODE);
		finish();
	}

	/**
	 * Clears the global up-next add flag and finishes with DONE_ADD_MODE, mirroring
	 * cancel_DJRequestMode.
	 */
	public void done_UpNextAddMode(View view)
	{
		leaving_activty.set(true);

		global_variables.set_up_next_add_state(false);
		setResult(Constants.DONE_ADD_MODE);
		finish();
	}

	/**
	 * One handler for all instances; it refreshes only the adapter currently in the static field,
	 * the one created last. searchDone posts message -1 here.
	 */
	public static Handler resultsUpdated = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			adapter.notifyDataSetChanged();
		}
	};

	public ServiceConnection connection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			try
			{
				backend = ((Background_Service.BackendBinder) service).getService();
				// getSession(false) may return null; then nothing loads until a later connection
				// brings a session.
				session = backend.getSession(false);

				if (session == null)
				{
					return;
				}

				// This is the raw result count. Loading starts once, on the first connection
				// (library is set when it starts). A count of 1 means the only artist was already
				// opened automatically, so coming back here closes the screen.
				int count = adapter.getCountforStart();

				if (count < 1 && library == null)
				{

					library = new Library(session);

					// The load runs off the UI thread, so the adapter's callbacks must not touch
					// views directly.
					new Thread()
					{
						public void run()
						{
							if (library != null)
							{
								library.readSelectedGenre(adapter, intend_genre_unicode);
							}
						}
					}.start();
				}
				else if (count == 1)
				{
					finish();
				}
			}
			catch (Exception ex)
			{
				Log.e(TAG, "onServiceConnected:" + ex.getMessage());
			}
		}

		// Clearing session makes taps and volume keys do nothing until the service reconnects.
		public void onServiceDisconnected(ComponentName className)
		{
			backend = null;
			session = null;
		}
	};

	/**
	 * Holds the artist responses and supplies the two header rows, the artist rows and the
	 * fast-scroll sections.
	 */
	public class GenreWahlAdapter extends BaseAdapter implements TagListener, SectionIndexer
	{
		/**
		 * Filled by foundTag while loading; after searchDone it also holds two copies of the last
		 * entry, so its size equals the row count with both headers.
		 */
		protected List<Response> results = new LinkedList<Response>();
		protected Context context;
		protected LayoutInflater inflater;
		protected String[] sections;
		/**
		 * Makes the padding happen once, even if searchDone runs again.
		 */
		boolean firsttime = true;

		public GenreWahlAdapter(Context context)
		{
			this.context = context;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public boolean hasStableIds()
		{
			return true;
		}

		@Override
		public Object getItem(int position)
		{
			// Rows 0 and 1 are headers, so row n maps to results index n - 2; positions 0 and 1
			// give an invalid index here.
			position = position - 2;
			return results.get(position);
		}

		@Override
		public long getItemId(int id)
		{
			return id;
		}

		@Override
		public int getCount()
		{
			// Returns 0 while loading and when exactly one artist was found, since that artist is
			// opened directly; otherwise the padded size, e.g. 3 artists padded to 5 give rows 0
			// to 4, two headers and three artists.
			if (search_is_done == false)
			{
				return 0;
			}
			else if (results.size() == 1)
			{
				return 0;
			}
			else
			{
				return results.size();
			}
		}

		/**
		 * Raw size without the loading and single-result checks, for onServiceConnected.
		 */
		public int getCountforStart()
		{
			return results.size();
		}

		public void foundTag(String tag, Response response)
		{
			if (response == null)
			{
				return;
			}

			// In iTunes10 mode a response counts if it has a minm key; otherwise its mlit value
			// must be non-empty and not start with mshc.
			if (iTunes10)
			{
				if (response.containsKey("minm"))
				{
					results.add(response);
				}
			}
			else
			{
				try
				{
					if (response.containsKey("mlit"))
					{
						String temp = response.getString("mlit");

						if (temp != null && temp.length() > 0)
						{
							if (!temp.startsWith("mshc"))
							{
								results.add(response);
							}
						}
					}
				}
				catch (Exception ex)
				{
					Log.w(TAG, "foundTag:" + ex.getMessage());
				}
			}
		}

		public void searchDone()
		{
			String temp = "";

			int size = results.size();
			// One section per position, indexed like rows; rows 0 and 1 get empty section names.
			sections = new String[size];
			if (size > 0)
				sections[0] = "";

			if (results.size() > 1)
			{
				sections[1] = "";

				// Runs before the padding, so getItem(i) reads results index i - 2. A section is
				// the first letter of the upper-cased name, an underscore for an empty name, or
				// the fifth character when a name longer than five starts with THE, so The Band
				// gives B while The X gives T.
				for (int i = 2; i < size; i++)
				{
					Response response = (Response) getItem(i);

					try
					{
						if (iTunes10)
						{
							temp = response.getString("minm");
						}
						else
						{
							temp = response.getString("mlit");
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

					// A failed or missing lookup leaves temp as it was; null counts as an empty
					// name.
					if (temp == null)
					{
						temp = "";
					}

					if (temp.length() == 0)
					{
						sections[i] = "_";
					}
					else
					{
						temp = temp.toUpperCase();

						if (temp.length() > 5)
						{
							if (temp.startsWith("THE "))
							{
								sections[i] = temp.substring(4, 5);
							}
							else
							{
								sections[i] = temp.substring(0, 1);
							}
						}
						else
						{
							sections[i] = temp.substring(0, 1);
						}
					}
				}
			}

			// A single artist skips this list: it is opened at once and getCount keeps showing no
			// rows.
			if (results.size() == 1)
			{
				try
				{
					if (session != null)
					{
						leaving_activty.set(true);

						Response response = results.get(0);
						String artist = null;

						if (iTunes10)
						{
							artist = response.getString("minm");
						}
						else
						{
							artist = response.getString("mlit");
						}

						if (artist != null && artist.length() > 0)
						{
							Intent intent = new Intent(GenreWahlActivity.this, GenreArtistWahlActivity.class);

							String unicode = URLEncoder.encode(artist, "UTF-8");
							unicode = unicode.replace("+", "%20");
							unicode = unicode.replace("%27", "%5C'");

							intent.putExtra("All_Album", "NO");
							intent.putExtra("Artist", artist);
							intent.putExtra("Artist_Unicode", unicode);
							intent.putExtra("Genre_Unicode", intend_genre_unicode);
							startActivityForResult(intent, 1);
						}
					}
				}
				catch (Exception ex)
				{
					Log.w(TAG, "onItemClick:" + ex.getMessage());
				}
			}

			// searchDone runs on the loading thread. The padding and the done flag change what
			// getCount returns, so they change on the UI thread, right before the refresh.
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					if (firsttime == true)
					{
						if (results.size() > 1)
						{
							firsttime = false;

							// Two copies of the last result bring the size to n + 2, matching the
							// n artists plus the two header rows that getItem offsets.
							results.add(results.get(results.size() - 1));
							results.add(results.get(results.size() - 1));
						}
					}

					search_is_done = true;

					// Also while the screen is left: its list would otherwise keep the old count.
					// Removing the pending message first collapses repeated refreshes into one.
					resultsUpdated.removeMessages(-1);
					resultsUpdated.sendEmptyMessage(-1);
				}
			});

			// Dismissed whether or not any artist was found.
			if (progDailog != null && progDailog.isShowing())
			{
				progDailog.dismiss();
			}
		}

		@Override
		public View getView(int position, View v, ViewGroup parent)
		{
			try
			{
				// Header rows are inflated fresh on every call, so a recycled view is never reused
				// for them.
				if (position == 0)
				{
					v = inflater.inflate(R.layout.element_information_grey_center, parent, false);

					if (!leaving_activty.get())
					{
						TextView header = (TextView) v.findViewById(R.id.information);
						header.setText(intend_genre);
						header.setSelected(true);
					}
				}
				else if (position == 1)
				{
					v = inflater.inflate(R.layout.element_information_bright_center_44dp, parent, false);

					TextView header = (TextView) v.findViewById(R.id.information);
					header.setText(R.string.all_album);
				}
				else
				{
					// An artist row reuses the recycled view only when its id is
					// element_genre_wahl; a header view passed in is replaced.
					if (v == null)
					{
						v = inflater.inflate(R.layout.element_genre_wahl, parent, false);
					}
					else if (v.getId() != R.id.element_genre_wahl)
					{
						v = inflater.inflate(R.layout.element_genre_wahl, parent, false);

					}

					// While leaving, artist rows are returned without text.
					if (!leaving_activty.get())
					{
						Response response = null;
						String artist = null;

						response = (Response) getItem(position);

						if (iTunes10)
						{
							artist = response.getString("minm");
						}
						else
						{
							artist = response.getString("mlit");
						}

						TextView textview = (TextView) v.findViewById(R.id.artist_title);
						textview.setText(artist);
						textview.setSelected(true);
					}
				}
			}
			catch (Exception ex)
			{
				Log.d(TAG, String.format(Locale.US, "onCreate Error: %s", ex.getMessage()));
			}

			return v;
		}

		@Override
		public Object[] getSections()
		{
			return sections;
		}

		@Override
		public int getPositionForSection(int sec)
		{
			// Sections are one per position, so section and position indexes are the same.
			return sec;
		}

		@Override
		public int getSectionForPosition(int pos)
		{
			return pos;
		}
	}
}
