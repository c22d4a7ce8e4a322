/*
 * Shows the albums of one artist, named in the launching intent, as a list with two header rows
 * followed by album rows with covers. onStart binds to Background_Service; once a session arrives
 * and nothing has been collected yet, a new thread calls library.readSelectedArtists with the
 * shared static adapter. The adapter gathers responses in foundTag and publishes them in
 * searchDone through the static resultsUpdated Handler. Choosing a row, or finding exactly one
 * album, starts ArtistWahlAlbumActivity for a result, and four result codes are passed back up as
 * this activity finishes. Covers come from a soft-reference memory cache or from LoadPhotoTask,
 * while leaving_activty stops downloads and view updates once the activity is leaving.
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
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.ZendeDor.Remote.Trial.R;
import de.ZendeDor.Remote.daap.Library;
import de.ZendeDor.Remote.daap.RequestHelper;
import de.ZendeDor.Remote.daap.Response;
import de.ZendeDor.Remote.daap.Session;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class ArtistWahlActivity extends BaseBrowseActivity implements
		AbsListView.OnScrollListener {

	public static final String TAG = ArtistWahlActivity.class.toString();
	protected Background_Service backend;
	/**
	 * Static so the static resultsUpdated Handler can reach it; each onCreate replaces it with a
	 * new instance.
	 */
	protected static AlbumWahlAdapter adapter;
	protected Bitmap blank;
	protected Session session;
	protected static String intend_artist;
	protected static String intend_artist_id;
	protected static String intent_artist_info;
	protected ListView list;
	protected Library library;
	protected boolean dj_request_modus = false;
	protected boolean dj_activ = false;

	/**
	 * Covers keyed by album miid; soft references let the collector reclaim bitmaps under memory
	 * pressure. The map is synchronized because LoadPhotoTask writes it on a background thread
	 * while getView reads it on the UI thread.
	 */
	protected Map<Integer, SoftReference<Bitmap>> memcache = Collections.synchronizedMap(new HashMap<Integer, SoftReference<Bitmap>>());
	/**
	 * True once another activity is started or this one is finishing or stopped, and false again
	 * in onStart; checked before downloads and view updates.
	 */
	protected final AtomicBoolean leaving_activty = new AtomicBoolean(false);
	/**
	 * getCount reports 0 until searchDone has run at least once.
	 */
	protected boolean search_is_done = false;
	protected boolean onScrolling = false;
	/**
	 * Time of the previous album-row getView, used to detect rows being built in quick succession.
	 */
	protected long lasttime = 0L;
	protected boolean up_next_add_state = false;
	private ProgressDialog progDailog;

	private boolean iTunes12 = false;

	// - - - - - - - - - - - -
	// Service-Connection
	public ServiceConnection connection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) 
    	{
			try {
				backend = ((Background_Service.BackendBinder) service)
						.getService();
				// Without a session the list is closed out empty through searchDone in the else
				// branch.
				session = backend.getSession(false);
				if (session != null) {
					// Artists are read only while nothing has been collected yet, by one reader
					// thread (library is set when it starts). The read runs off the main thread
					// and reports back through foundTag() and searchDone().
					if (ArtistWahlActivity.adapter.getCountforStart() < 1 && library == null) {
						// Assigned before the thread starts, so a second connection while reading
						// cannot start another reader.
						library = new Library(session);

						Thread t = new Thread() {
							public void run() {
								if (library != null) {

									library.readSelectedArtists(
											ArtistWahlActivity.adapter,
											 ArtistWahlActivity.intend_artist);
								}
							}
						};
						t.start();
					} else if (ArtistWahlActivity.adapter.getCountforStart() == 1) {
						finish();
					}
				} else {
					// Empty results: search_is_done becomes true, getCount returns 0, and the
					// progress dialog is dismissed.
					ArtistWahlActivity.adapter.searchDone();
				}
			} catch (Exception e) {

				Log.e(TAG, "onServiceConnected:" + e.getMessage());
			}
		}

		public void onServiceDisconnected(ComponentName className) {

			
			// With session null, row clicks are ignored and the volume keys fall through to the
			// system.
			backend = null;
			session = null;
		}
	};


    @Override
     protected void onActivityResult(final int requestCode, final int resultCode,
             final Intent intent) {
         super.onActivityResult(requestCode, resultCode, intent);
  
         Log.w(TAG,"AlbumActivity: onActivityResult");

         
         // Each of these four codes from the album screen is forwarded to our caller and this
         // screen closes; any other code keeps it open.
         if (resultCode == Constants.CANCEL_REQUEST_MODE){
        	 leaving_activty.set(true);
        	 setResult(Constants.CANCEL_REQUEST_MODE);
        	 finish();
         }
         else if (resultCode == Constants.ALBUM_RANDOMPLAY){
        	 leaving_activty.set(true);
        	 setResult(Constants.ALBUM_RANDOMPLAY);
        	 finish();
         }
         else if (resultCode == Constants.DONE_ADD_MODE){
        	 leaving_activty.set(true);
        	 setResult(Constants.DONE_ADD_MODE);
        	 finish();
         }
         else if (resultCode == Constants.START_GENIUS_FROM_EVERYWHERE){
        	 leaving_activty.set(true);
        	 setResult(Constants.START_GENIUS_FROM_EVERYWHERE);
        	 finish();
         }

     }

	// - - - - - - - - - - - -
	// onStart
	public void onStart() {
		super.onStart();
		// Reset so covers load again after returning from the album screen. The binding uses the
		// application context, and onStop unbinds through that same context.
		leaving_activty.set(false);
		getApplicationContext()
				.bindService(
						new Intent(this, Background_Service.class),
						connection, BIND_AUTO_CREATE);
		
	
	}

	// --------------------------
	// onResume
	protected void onResume() {

		final SharedPreferences mPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Applied on every resume, so a changed preference takes effect when returning to this
		// screen.
		boolean full_screen = mPrefs.getBoolean("fullscreen", false);
		if (full_screen == true) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

		} else {
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		super.onResume();
	}

	// - - - - - - - - - - - -
	// onStop
	public void onStop() {
		super.onStop();
		
		leaving_activty.set(true);

		getApplicationContext().unbindService(connection);

	
	}

	// - - - - - - - - - - - -
	// onDestroy
	protected void onDestroy() {
		
		super.onDestroy();


	}

	// - - - - - - - - - - - -
	// Key down
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			finish();

			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {

			// Without a session the key is not consumed, so the system volume changes instead.
			if (session == null) {
				return false;
			} else {

				// The volume goes up by 5 only while the main remote activity is not flagged
				// destroyed, but the key is consumed either way.
				boolean destroyed = Global_Variables.getInstance()
						.get_ernisremoteactivity_isdestroyed();
				if (destroyed == false) {

					ErnisRemoteActivity.incrementVolume(5L);
				}
				return true;
			}
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {

			if (session == null) {
				return false;
			} else {

				boolean destroyed = Global_Variables.getInstance()
						.get_ernisremoteactivity_isdestroyed();
				if (destroyed == false) {

					ErnisRemoteActivity.incrementVolume(-5L);
				}
				return true;
			}

		} else {
			return false;

		}

	}

	// - - - - - - - - - - - -
	// On Create
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		iTunes12 = Global_Variables.getInstance().get_iTunes12();
		dj_request_modus = Global_Variables.getInstance()
				.get_dj_request_state();
		up_next_add_state = Global_Variables.getInstance()
				.get_up_next_add_state();
		dj_activ = Global_Variables.getInstance()
				.get_dj_function_active_state();
		
		// DJ request mode wins over up-next add mode when both are set.
		if (dj_request_modus == true) {
			setContentView(R.layout.background_standard_list_dj_request);
		} else {
			if (up_next_add_state == true) {
				setContentView(R.layout.background_standard_list_upnext_add_songs);
			} else {

				setContentView(R.layout.background_standard_list);
			}
		}
		list = getListView();
		 
		 // Replacing the static adapter also redirects resultsUpdated refreshes to this instance.
		 setListAdapter(adapter = new AlbumWahlAdapter(this));

		// Dismissed in searchDone once the read finishes or no session is available.
		progDailog = ProgressDialog.show(this,
				getString(R.string.loading_artist_album_list),
				getString(R.string.please_wait___), true);
		progDailog.setCancelable(true);

		Intent intent = getIntent();

		// Read here, before onStart binds the service and the reader thread uses intend_artist.
		intend_artist = intent.getStringExtra("Artist");
		intend_artist_id = intent.getStringExtra("Artist_ID");
		intent_artist_info = intent.getStringExtra("Artist_info");
		registerForContextMenu(getListView());
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> a, View v, int position,
					long id) {
				try {

					if (session == null) {
					} else {
						// Row 0 is the artist header and does nothing; row 1 opens all titles with
						// an empty AlbumID; other rows map to results[position - 2] and pass its
						// mper as AlbumID.
						if (position == 0) {
						} else if (position == 1) {
							leaving_activty.set(true);

							Intent albumIntent = new Intent(ArtistWahlActivity.this,
									ArtistWahlAlbumActivity.class);
							albumIntent.putExtra("All_Title", "YES");
							albumIntent.putExtra("AlbumID", "");
							albumIntent.putExtra("Artist", intend_artist);
							albumIntent.putExtra("Artist_ID", intend_artist_id);

							startActivityForResult(albumIntent, 1);
						} else {

							leaving_activty.set(true);

							String albumid = "";
							Response album = (Response) adapter.getItem(position);
							albumid = album.getNumberString("mper");

							Intent albumIntent = new Intent(ArtistWahlActivity.this,
									ArtistWahlAlbumActivity.class);
							albumIntent.putExtra("All_Title", "NO");
							albumIntent.putExtra("AlbumID", albumid);
							albumIntent.putExtra("Artist", intend_artist);
							albumIntent.putExtra("Artist_ID", intend_artist_id);

							startActivityForResult(albumIntent, 1);

						}
					}
				} catch (Exception e) {

					Log.w(TAG, "onItemClick:" + e.getMessage());
				}
			}
		});

		getListView().setOnScrollListener(this);

	}

	/**
	 * Clears the global DJ request state so later screens no longer use the DJ request layout.
	 */
	public void cancel_DJRequestMode(final View v) {
		leaving_activty.set(true);
		Global_Variables.getInstance().set_dj_request_state(false);
		setResult(Constants.CANCEL_REQUEST_MODE);
		finish();

	}
	
	/**
	 * Clears the global up-next add state and reports DONE_ADD_MODE to the caller.
	 */
	public void done_UpNextAddMode(final View v) {
		leaving_activty.set(true);
		Global_Variables.getInstance().set_up_next_add_state(false);
		setResult(Constants.DONE_ADD_MODE);
		finish();

	}

	/**
	 * We do not have to implement this method.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	/**
	 * When nothing happens, we want to restore the album covers if they were
	 * blanked out.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// At idle, searchDone refreshes the list so rows built with placeholders during scrolling
		// are rebuilt and their covers requested.
		switch (scrollState) {
		// When the system is flinging, stop loading new album covers
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			onScrolling = false;

			adapter.searchDone();

			break;
		default:

			onScrolling = true;
			break;
		}

	}

	private class LoadPhotoTask extends AsyncTask<Object, Void, Object[]> {
		@Override
		public Object[] doInBackground(Object... params) {
			// Parameters arrive as (row position, album miid), the order getView passes them.
			Integer position = (Integer) params[0];
			Integer id = (Integer) params[1];

			Bitmap bitmap = null;

			try {

				SoftReference<Bitmap> cached = memcache.get(id);
				if (cached != null) {
					bitmap = cached.get();
				}
				if (bitmap != null) {
					Log.d(TAG, String.format(Locale.US,
							"MEMORY cache hit for %s", id.toString()));
				} else {
					// While leaving, no request is made, so bitmap stays null and the empty cover
					// is returned.
					if (leaving_activty.get() == false) {

						byte[] artwork = null;

						// Asks for the album group's artwork at 83 by 83, for the current database
						// and session.
						String artwork_url = String
								.format(Locale.US,
										"%s/databases/%d/groups/%d/extra_data/artwork?session-id=%s&mw=83&mh=83&group-type=albums",
										session.getRequestBase(),
										session.databaseId, id,
										session.sessionId);

						artwork = RequestHelper.request(artwork_url, false,
								10000);

						bitmap = BitmapFactory.decodeByteArray(artwork, 0,
								artwork.length);

					}

					// A failed decode returns the empty-cover image without caching it, so a later
					// getView requests the cover again.
					if (bitmap == null) {
						bitmap = BitmapFactory.decodeResource(
								getResources(),
								R.drawable.empty_cover_83x83);

					} else {
						memcache.remove(id);
						memcache.put(id, new SoftReference<Bitmap>(bitmap));

					}
				}

			} catch (Exception e) {

				Log.w(TAG, "LoadPhotoTask:" + e.getMessage());
			}
			// The position travels with the bitmap so onPostExecute can find the row.
			return new Object[] { position, bitmap };
		}

		@Override
		protected void onPostExecute(Object[] result) {

			int position = ((Integer) result[0]).intValue();
			Bitmap bitmap = (Bitmap) result[1];
			if (bitmap == null) {

			} else {

				try {
					// Rows that scrolled out of view are skipped, because their views may now show
					// other albums.
					if (position < list.getFirstVisiblePosition()
							|| position > list.getLastVisiblePosition()) {
						return;
					}

					// Get the view for this position
					int location = position - list.getFirstVisiblePosition();
					View v = list.getChildAt(location);

					if (leaving_activty.get() == false) {

						// Update thumbnail
						final ImageView thumb = (ImageView) v
								.findViewById(R.id.image_albumcover);

						thumb.setImageBitmap(bitmap);

					}
				} catch (Exception e) {

					Log.d(TAG, "end:" + e.getMessage());
				}

			}

		}
	}

	/**
	 * results holds the album responses plus two padding entries, so the count covers the two
	 * header rows.
	 */
	public class AlbumWahlAdapter extends BaseAdapter implements TagListener {

		protected Context context;
		protected LayoutInflater inflater;
		protected List<Response> results = new LinkedList<Response>();
		boolean firsttime = true;

		/**
		 * Create a new AlbumWahlAdapter
		 * 
		 * @param context
		 *            We use the context to layout our views
		 */
		public AlbumWahlAdapter(Context context) {
			this.context = context;
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public void foundTag(String tag, Response response) {
			if (response == null)
				return;

			// Only responses with an mper are kept, since mper is the album id sent to the album
			// screen.
			if (response.containsKey("mper")) {
				this.results.add(response);
			}

		}

		@Override
		public void searchDone() {
			// The reader thread reports here; the rows and the count change on the UI thread
			// only, so the list sees them with the refresh.
			if (Looper.myLooper() != Looper.getMainLooper()) {
				runOnUiThread(new Runnable() {
					public void run() {
						searchDone();
					}
				});
				return;
			}

			// Exactly one album skips the list and opens that album's screen directly.
			if (results.size() == 1) {

				    try {
						if (session == null) {
						} else {
								
								leaving_activty.set(true);

								String albumid = "";
								Response album = results.get(0);
								albumid = album
										.getNumberString("mper");

								Intent albumIntent = new Intent(ArtistWahlActivity.this,
										ArtistWahlAlbumActivity.class);
								albumIntent.putExtra("All_Title", "NO");
								albumIntent.putExtra("AlbumID", albumid);
								albumIntent.putExtra("Artist", intend_artist);
								albumIntent.putExtra("Artist_ID", intend_artist_id);

								startActivityForResult(albumIntent, 1);

							}
					
					
					} catch (Exception e) {

						Log.w(TAG, "onItemClick:" + e.getMessage());
					}
			}

			// Three albums become five entries, so getCount is 5: rows 0 and 1 are headers and
			// rows 2 to 4 read results[0] to results[2]. The copies at the end are never read.
			// firsttime stops repeated calls, such as at each scroll idle, from padding again.
			if (firsttime == true && results.size() > 1) {

				firsttime = false;

				// pad the count by two for the header rows
				results.add(results.get(results.size() - 1));
				results.add(results.get(results.size() - 1));

			}

			search_is_done = true;
			if (leaving_activty.get() == false) {
				// The refresh goes through the Handler. Removing pending messages first collapses
				// repeated refreshes into one.
				resultsUpdated.removeMessages(-1);
				resultsUpdated.sendEmptyMessage(-1);
			}
			if (progDailog != null) {
				if (progDailog.isShowing()) {
					progDailog.dismiss();
				}
			}
		}

		/**
		 * Return the item for a position
		 */
		@Override
		public Object getItem(int position) {
			// Shifted by the two header rows; rows 0 and 1 never call this, as it would give a
			// negative index.
			return results.get(position - 2);
		}

		/**
		 * Return the stable ID for a position
		 */
		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * We always have stable IDs
		 */
		@Override
		public boolean hasStableIds() {
			return true;
		}

		/**
		 * Return the number of items in your data set
		 */
		public int getCount() {

			// One result yields no rows, because searchDone opens that album directly.
			if (search_is_done == false) {
				return 0;
			}
			if (results.size() == 1) {
				return 0;

			} else {
				return results.size();
			}
		}

		/**
		 * Number of results received so far.
		 */
		public int getCountforStart() {
			// Raw size including padding; onServiceConnected uses it to decide whether to read or
			// finish.
			return results.size();
		}

		/**
		 * Rows 0 and 1 are headers; the other rows show albums with their
		 * covers.
		 */
		public View getView(int position, View v, ViewGroup parent) {

			try {

				list.setFastScrollEnabled(true);
				
				if (position == 0) {
					v = inflater.inflate(R.layout.element_information_artist, parent, false);
					
					if (leaving_activty.get() == false) {
						// The artist info from the intent, shown in quotes.
						String Artist_text = "'"+intent_artist_info+"'";

						TextView text = (TextView) v
								.findViewById(R.id.information_artist);
						text.setText(Artist_text);
						text.setSelected(true);

					}

				} else if (position == 1) {

					v = inflater
							.inflate(
									R.layout.element_information_bright_center_44dp,
									parent, false);

					((TextView) v.findViewById(R.id.information))
							.setText(R.string.all_title);

				} else {

					// Header layouts can be recycled into album positions, so a view whose root id
					// is not the album row is inflated fresh.
					if (v == null) {

						v = inflater.inflate(
								R.layout.element_album_for_listview, parent,
								false);

					} else {

						if (v.getId() == R.id.element_album_for_listview) {

							// reuse the recycled view
						} else {
							v = inflater.inflate(
									R.layout.element_album_for_listview, parent,
									false);
						}
					}

					if (leaving_activty.get() == false) {
						Response album = (Response) getItem(position);

						String albumname = album.getString("minm");
						String artistname = "";
						
						// The artist key depends on the iTunes12 flag from the global state.
						if (iTunes12) {
							artistname = album.getString("asar");
						} else {
							artistname = album.getString("asaa");
						}

						// With no artist name, the album name appears only in the compilation
						// field.
						if (artistname.length() != 0) {

							TextView title = (TextView) v
									.findViewById(R.id.bold_text);
							title.setText(albumname);

							title.setSelected(true);

							TextView artist = (TextView) v
									.findViewById(R.id.normal_text);
							artist.setText(artistname);

							artist.setSelected(true);

							TextView comp = (TextView) v
									.findViewById(R.id.compilation);
							comp.setText("");

						} else {

							TextView title = (TextView) v
									.findViewById(R.id.bold_text);
							title.setText("");

							TextView artist = (TextView) v
									.findViewById(R.id.normal_text);
							artist.setText("");

							TextView comp = (TextView) v
									.findViewById(R.id.compilation);
							comp.setText(albumname);

							comp.setSelected(true);
						}

						// miid is the cover key for the cache and artwork request, while mper
						// identifies the album for navigation.
						int id = (int) album.getNumberLong("miid");

						Bitmap bitmap = null;

						long now = new Date().getTime();
						long diff = now - lasttime;
						lasttime = now;

						// During a scroll, rows built under 60 ms apart use only the cache: two
						// rows 20 ms apart start no downloads. The idle refresh then rebuilds them
						// with onScrolling false, and covers load.
						if (onScrolling == true && diff < 60) {
							// place holder
							SoftReference<Bitmap> cached = memcache.get(id);
							if (cached != null) {
								bitmap = cached.get();

								if (bitmap != null) {
									ImageView thumb = (ImageView) v
											.findViewById(R.id.image_albumcover);
									thumb.setImageBitmap(bitmap);
								} else {
									ImageView thumb = (ImageView) v
											.findViewById(R.id.image_albumcover);
									thumb.setImageResource(R.drawable.blank_cover_83x83);
								}

							} else {
								ImageView thumb = (ImageView) v
										.findViewById(R.id.image_albumcover);
								thumb.setImageResource(R.drawable.blank_cover_83x83);
							}

						} else {
							SoftReference<Bitmap> cached = memcache.get(id);
							if (cached != null) {
								bitmap = cached.get();

								if (bitmap != null) {
									ImageView thumb = (ImageView) v
											.findViewById(R.id.image_albumcover);
									thumb.setImageBitmap(bitmap);
								} else {
									ImageView thumb = (ImageView) v
											.findViewById(R.id.image_albumcover);
									thumb.setImageResource(R.drawable.blank_cover_83x83);
									// The cached reference was cleared, so a placeholder is shown
									// and the cover downloaded again.
									new LoadPhotoTask().execute(position, id);
								}

							} else {

								ImageView thumb = (ImageView) v
										.findViewById(R.id.image_albumcover);
								thumb.setImageResource(R.drawable.blank_cover_83x83);

								new LoadPhotoTask().execute(position, id);
							}
						}
					}
				}

			} catch (Exception e) {

				Log.d(TAG, String.format(Locale.US, "onCreate Error: %s", e
						.getMessage()));
			}

			return v;
		}
	}

	/**
	 * Each message refreshes whichever adapter onCreate last assigned; searchDone sends what -1.
	 */
	public static Handler resultsUpdated = new Handler() {
		public void handleMessage(Message msg) {

			adapter.notifyDataSetChanged();
		}
	};

}
