/*
 * Shows the albums of a chosen genre, or of one artist within it, read from the DAAP library of a
 * remote music server, and opens the album screen for a tapped row. onStart binds to
 * Background_Service; when it connects with a session and nothing has been read yet, a background
 * thread reads the library into the adapter. The adapter keeps each non-null result that has a
 * "minm" value through foundTag, then in searchDone builds a section letter per row, pads the list
 * and posts a refresh through the static handler. Two header rows sit above the albums, so list
 * position p shows result p - 2. Covers come from a soft-reference memory cache or from
 * LoadPhotoTask downloads, which are held back during fast scrolling.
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import de.ZendeDor.Remote.Trial.R;
import de.ZendeDor.Remote.daap.Library;
import de.ZendeDor.Remote.daap.RequestHelper;
import de.ZendeDor.Remote.daap.Response;
import de.ZendeDor.Remote.daap.Session;

import java.lang.ref.SoftReference;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements OnScrollListener so the scroll state can hold back cover downloads in getView and
 * re-run searchDone when scrolling stops.
 */
public class GenreArtistWahlActivity extends BaseBrowseActivity implements AbsListView.OnScrollListener {
	public static final String TAG = GenreArtistWahlActivity.class.toString();

	/**
	 * Static, like adapter, so searchDone can post a refresh. It redraws whichever adapter
	 * onCreate created last.
	 */
	public static Handler resultsUpdated = new Handler() {
		public void handleMessage(final Message msg) {
			adapter.notifyDataSetChanged();
		}
	};

	/**
	 * Replaced on every onCreate; the handler and the service callback reach the list data through
	 * this field.
	 */
	protected static GenreArtistWahlAdapter adapter;

	protected Background_Service backend;
	protected ListView list;
	protected Session session;
	protected Library library;
	protected String intend_all_album;
	protected String intend_genre_unicode;
	protected String intend_artist_unicode;
	protected String intend_artist;
	protected Bitmap blank;

	private ProgressDialog progDailog;

	protected boolean dj_request_modus = false;
	protected boolean dj_activ = false;
	protected Global_Variables global_variables;

	/**
	 * Maps album id to downloaded cover. Soft references let the garbage collector drop bitmaps
	 * under memory pressure, after which getView requests them again. The map is synchronized
	 * because LoadPhotoTask writes it off the UI thread while getView reads it.
	 */
	protected Map<Integer, SoftReference<Bitmap>> memcache = Collections.synchronizedMap(new HashMap<Integer, SoftReference<Bitmap>>());

	/**
	 * Set whenever the screen starts a child or finishes, and cleared in onStart. Downloads,
	 * header text and cover updates check it, so work that ends late does nothing.
	 */
	protected final AtomicBoolean leaving_activty = new AtomicBoolean(false);

	protected SharedPreferences prefs;

	/**
	 * getCount reports 0 until searchDone first runs, so the list stays empty while results still
	 * arrive.
	 */
	protected boolean search_is_done = false;
	protected boolean onScrolling = false;
	/**
	 * lasttime holds when getView last bound an album row; with onScrolling it tells fast
	 * scrolling apart.
	 */
	protected long lasttime = 0;

	protected boolean up_next_add_state = false;

	/**
	 * Chooses the artist tag used for rows, section letters and the artist passed on a tap: "asar"
	 * when set, otherwise "asaa".
	 */
	private boolean iTunes12 = false;

	/**
	 * Takes the list position and album id and returns them as {pos, bitmap}. The bitmap is null
	 * when the screen was left before the download or the request threw, and onPostExecute then
	 * does nothing.
	 */
	private class LoadPhotoTask extends AsyncTask<Object, Void, Object[]> {
		@Override
		public Object[] doInBackground(final Object... args) {
			final Integer pos = (Integer) args[0];
			final Integer albumid = (Integer) args[1];

			Bitmap bitmap = null;
			try {
				// check cache before; read once, as a task may replace the entry meanwhile
				final SoftReference<Bitmap> cached = memcache.get(albumid);
				if (cached != null)
					bitmap = cached.get();

				if (bitmap != null) {
					Log.d(TAG, String.format(Locale.US, "MEMORY cache hit for %s", albumid.toString()));
				} else {
					if (!leaving_activty.get()) {
						// load it!
						final byte[] data = RequestHelper.request(String.format(Locale.US,
								"%s/databases/%d/groups/%d/extra_data/artwork?" + "session-id=%s&" + "mw=83" + "&mh=83"
										+ "&group-type=albums",
								session.getRequestBase(), session.databaseId, albumid, session.sessionId), false, 10000);

						// decode bitmap
						bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
					} else
						// Left before the download: nothing is cached, so the cover is requested
						// when the row shows again.
						return new Object[] { pos, null };
					// If the downloaded data can't be decoded, the placeholder is cached under this
					// album id, so it is not requested again while that entry lives.
					if (bitmap == null)
						bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.empty_cover_83x83);

					memcache.remove(albumid);
					memcache.put(albumid, new SoftReference<Bitmap>(bitmap));
				}
			} catch (Exception e) {
				Log.w(TAG, "LoadPhotoTask:" + e.getMessage());
			}
			// return it
			return new Object[] { pos, bitmap };
		}

		@Override
		protected void onPostExecute(final Object[] result) {
			final int pos = (Integer) result[0];
			final Bitmap bitmap = (Bitmap) result[1];
			if (bitmap == null)
				return;
			try {
				// Only a row still on screen gets the image, because an off-screen row's view may
				// be recycled for another album.
				if (pos < list.getFirstVisiblePosition())
					return;
				if (pos > list.getLastVisiblePosition())
					return;

				// getChildAt counts from the first visible row: with row 5 first visible, position
				// 7 is child 2.
				final int vpos = pos - list.getFirstVisiblePosition();
				final View v = list.getChildAt(vpos);

				if (!leaving_activty.get())
					((ImageView) v.findViewById(R.id.image_albumcover)).setImageBitmap(bitmap);
			} catch (final Exception e) {
				Log.d(TAG, "end:" + e.getMessage());
			}
		}

	}

	/**
	 * Serves both as the listener the library fills and as the list's adapter. results holds the
	 * albums, plus two padding copies after the first searchDone so the count covers the header
	 * rows.
	 */
	public class GenreArtistWahlAdapter extends BaseAdapter implements TagListener, SectionIndexer {
		protected List<Response> results = new LinkedList<Response>();
		protected Context context;
		protected LayoutInflater inflater;
		protected String[] sections;
		boolean firsttime = true;

		public GenreArtistWahlAdapter(final Context context) {
			this.context = context;
			inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public void foundTag(final String name, final Response result) {
			if (result == null)
				return;
			if (!result.containsKey("minm"))
				return;
			results.add(result);
		}

		// list positions 0 and 1 are header rows
		@Override
		public Object getItem(final int pos) {
			return results.get(pos - 2);
		}

		@Override
		public long getItemId(final int pos) {
			return pos;
		}

		@Override
		public int getCount() {
			if (!search_is_done)
				return 0;
			if (results.size() == 1)
				return 0;
			return results.size();
		}

		/**
		 * Raw size including padding. onServiceConnected uses it to tell an unread list (0) from
		 * the single-album case (1).
		 */
		public int getCountforStart() {
			return results.size();
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public Object[] getSections() {
			return sections;
		}

		@Override
		public int getPositionForSection(final int section) {
			return section;
		}

		@Override
		public int getSectionForPosition(final int position) {
			return position;
		}

		@Override
		public View getView(final int pos, final View view, final ViewGroup parent) {
			View v = view;
			// construct the item view, use a recycled one if possible
			try {
				if (pos == 0) {
					v = inflater.inflate(R.layout.element_information_grey_center, parent, false);
					if (!leaving_activty.get()) {
						String header = "";
						// The header shows the "various" string when all albums of the genre are
						// listed, otherwise the artist from the intent.
						if (intend_all_album == null)
							header = intend_artist;
						else if (intend_all_album.contentEquals("YES"))
							header = getString(R.string.various);
						else
							header = intend_artist;

						final TextView tv = (TextView) v.findViewById(R.id.information);
						tv.setText(header);
						tv.setSelected(true);
					}
				} else if (pos == 1) {
					v = inflater.inflate(R.layout.element_information_bright_center_44dp, parent, false);
					((TextView) v.findViewById(R.id.information)).setText(R.string.all_title);
				} else {
					if (v == null) {
						v = inflater.inflate(R.layout.element_album_for_listview, parent, false);
					} else {
						// a recycled view may come from a header row with a
						// different layout, so check its ID before reusing it
						if (v.getId() != R.id.element_album_for_listview) {
							v = inflater.inflate(R.layout.element_album_for_listview, parent, false);
						}
					}
					if (!leaving_activty.get()) {
						final Response result = (Response) getItem(pos);

						String name = result.getString("minm");

						String artist;
						if (iTunes12) {
							artist = result.getString("asar");
						} else {
							artist = result.getString("asaa");
						}

						// With an empty artist the name moves to the compilation field and the
						// other two fields are cleared. A recycled row may still hold old text, so
						// every field is set in both branches.
						if (artist.length() != 0) {
							TextView tvName = (TextView) v.findViewById(R.id.bold_text);
							tvName.setText(name);
							tvName.setSelected(true);
							tvName = (TextView) v.findViewById(R.id.normal_text);
							tvName.setText(artist);
							tvName.setSelected(true);
							tvName = (TextView) v.findViewById(R.id.compilation);
							tvName.setText("");
						} else {
							TextView tvName = (TextView) v.findViewById(R.id.bold_text);
							tvName.setText("");
							tvName = (TextView) v.findViewById(R.id.normal_text);
							tvName.setText("");
							tvName = (TextView) v.findViewById(R.id.compilation);
							tvName.setText(name);
							tvName.setSelected(true);
						}

						// The gap since the previous album row was bound detects fast scrolling.
						// During a fling rows bind perhaps 20 ms apart, below the 60 ms limit, so
						// only a cached cover or the blank is shown and no download starts.
						final int albumid = (int) result.getNumberLong("miid");
						final long thistime = new Date().getTime();
						final long diff = thistime - lasttime;
						lasttime = thistime;
						final SoftReference<Bitmap> cached = memcache.get(albumid);

						if (onScrolling && diff < 60) {
							if (cached != null) {
								// check cache
								final Bitmap b = cached.get();
								if (b != null)
									((ImageView) v.findViewById(R.id.image_albumcover)).setImageBitmap(b);
								else
									((ImageView) v.findViewById(R.id.image_albumcover))
											.setImageResource(R.drawable.blank_cover_83x83);
							} else {
								((ImageView) v.findViewById(R.id.image_albumcover))
										.setImageResource(R.drawable.blank_cover_83x83);
							}
						} else {
							// When not scrolling fast, a cover that is missing or already
							// collected is requested, and the blank shows until LoadPhotoTask
							// fills the row.
							if (cached != null) {
								// check cache
								final Bitmap b = cached.get();
								if (b != null) {
									((ImageView) v.findViewById(R.id.image_albumcover)).setImageBitmap(b);
								} else {
									// load photo for it
									((ImageView) v.findViewById(R.id.image_albumcover))
											.setImageResource(R.drawable.blank_cover_83x83);
									final LoadPhotoTask t = new LoadPhotoTask();
									t.execute(pos, albumid);
								}
							} else {
								((ImageView) v.findViewById(R.id.image_albumcover))
										.setImageResource(R.drawable.blank_cover_83x83);
								// load photo for it
								final LoadPhotoTask t = new LoadPhotoTask();
								t.execute(pos, albumid);
							}
						}
					}
				}
			} catch (final Exception e) {
				Log.d(TAG, String.format(Locale.US, "onCreate Error: %s", e.getMessage()));
			}
			return v;
		}

		@Override
		public void searchDone() {

			final int count = results.size();
			// Holds one section letter per list position; the two header rows get empty strings.
			sections = new String[count];
			if (count > 0)
				sections[0] = "";
			if (results.size() > 1) {
				sections[1] = "";
				String section = "";
				// Position i takes its letter from result i - 2.
				for (int i = 2; i < count; i++) {

					final Response r = (Response) getItem(i);
					try {

						// Letters follow the preference: the album name for SORT_BY_ALBUMNAME,
						// otherwise the artist tag.
						if (sorting == null)
							sorting = "SORT_BY_ARTIST";

						if (sorting.contentEquals("SORT_BY_ALBUMNAME"))
							section = r.getString("minm");
						else {
							if (iTunes12) {
								section = r.getString("asar");
							} else {
								section = r.getString("asaa");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (section == null)
						section = "";
					// An empty value gives "_". A leading "THE " is skipped only when the text is
					// longer than five characters, so "THE BAND" gives "B" while "THE X" gives
					// "T".
					if (section.length() == 0)
						sections[i] = "_";
					else {
						section = section.toUpperCase();
						if (section.length() > 5) {
							if (section.startsWith("THE ")) {
								sections[i] = section.substring(4, 5);
							} else {
								sections[i] = section.substring(0, 1);
							}
						} else {
							sections[i] = section.substring(0, 1);
						}
					}
				}
			}

			// With exactly one album the screen opens it at once, passing the intent's artist and
			// genre, and only when an artist was given. leaving_activty is set first, so no
			// refresh is posted below.
			if (results.size() == 1) {
				try {
					// start GenreArtistAlbumActivity
					if (session != null) {
						leaving_activty.set(true);
						final String albumid = results.get(0).getNumberString("mper");
						if (intend_artist != null) {
							final Intent intent = new Intent(GenreArtistWahlActivity.this,
									GenreArtistAlbumActivity.class);

							intent.putExtra("Artist_Unicode", intend_artist_unicode);
							intent.putExtra("Genre_Unicode", intend_genre_unicode);
							intent.putExtra("AlbumID", albumid);
							startActivityForResult(intent, 1);
						}
					}
				} catch (final Exception e) {
					Log.w(TAG, "onItemClick:" + e.getMessage());
				}
			}
			// Two copies of the last result are appended once so the count includes the two header
			// rows; firsttime stops later calls from padding again.
			if (firsttime && results.size() > 1) {
				firsttime = false;
				results.add(results.get(results.size() - 1));
				results.add(results.get(results.size() - 1));
			}

			search_is_done = true;
			// Removing pending -1 messages before sending keeps at most one refresh waiting.
			if (!leaving_activty.get()) {
				resultsUpdated.removeMessages(-1);
				resultsUpdated.sendEmptyMessage(-1);
			}

			// Closes the dialog opened in onCreate once results are in.
			if (progDailog != null && progDailog.isShowing()) {
				progDailog.dismiss();
			}

		}

	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		Log.w(TAG, "GenreArtistWahlActivity: onActivityResult");
		// These four codes close this screen too and pass the same code on to its caller; any
		// other code keeps the list open.
		if (resultCode == Constants.CANCEL_REQUEST_MODE) {
			leaving_activty.set(true);
			setResult(Constants.CANCEL_REQUEST_MODE);
			finish();
		} else if (resultCode == Constants.ALBUM_RANDOMPLAY) {
			leaving_activty.set(true);
			setResult(Constants.ALBUM_RANDOMPLAY);
			finish();
		} else if (resultCode == Constants.DONE_ADD_MODE) {
			leaving_activty.set(true);
			setResult(Constants.DONE_ADD_MODE);
			finish();
		} else if (resultCode == Constants.START_GENIUS_FROM_EVERYWHERE) {
			leaving_activty.set(true);
			setResult(Constants.START_GENIUS_FROM_EVERYWHERE);
			finish();
		}
	}

	public ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {

			try {
				backend = ((Background_Service.BackendBinder) service).getService();
				session = backend.getSession(false);
				// Without a session nothing is read and the list stays empty.
				if (session == null)
					return;
				// onStart binds on every start, but the library is read only once (library is set
				// when the read starts), so returning from a child screen keeps the loaded list.
				if (adapter.getCountforStart() < 1 && library == null) {
					library = new Library(session);

					new Thread() {
						@Override
						public void run() {
							if (library != null) {
								// A missing All_Album extra counts as "NO". The read then uses the
								// artist and genre; with "YES" it reads all artists of the genre
								// in the chosen sort order.
								if (intend_all_album == null)
									intend_all_album = "NO";
								if (intend_all_album.contentEquals("YES"))
									library.readAllGenreArtist(adapter, intend_genre_unicode, sorting);
								else {
									library.readSelectedGenreArtist(adapter, intend_artist_unicode, intend_genre_unicode);
								}
							}
						}
					}.start();
				} else if (adapter.getCountforStart() == 1)
					finish();
			} catch (final Exception e) {
				Log.e(TAG, "onServiceConnected:" + e.getMessage());
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			// Cleared so key, click and menu handlers see no session and do nothing.
			backend = null;
			session = null;
		}
	};

	@Override
	public void onStart() {
		super.onStart();
		// Each start clears leaving_activty and binds again. onStop unbinds the same connection
		// through the application context, so bind and unbind stay paired.
		leaving_activty.set(false);
		getApplicationContext().bindService(new Intent(this, Background_Service.class), connection, BIND_AUTO_CREATE);

	}

	@Override
	protected void onResume() {
		// Each branch sets one flag and clears the other, so a changed preference takes effect
		// when the screen comes back.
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
		leaving_activty.set(true);
		getApplicationContext().unbindService(connection);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Back closes this screen. Volume keys send steps of 5 only while ErnisRemoteActivity is
		// not destroyed, but are consumed either way once a session exists. Without a session, and
		// for other keys, the method returns false.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			if (session == null)
				return false;

			if (!global_variables.get_ernisremoteactivity_isdestroyed())
				ErnisRemoteActivity.incrementVolume(5L);

			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			if (session == null)
				return false;

			if (!global_variables.get_ernisremoteactivity_isdestroyed())
				ErnisRemoteActivity.incrementVolume(-5L);

			return true;
		}
		return false;

	}

	/**
	 * Read from preferences in onCreate and used by searchDone and the all-artists read;
	 * searchDone sets the default again if it is null.
	 */
	private String sorting = "SORT_BY_ARTIST";

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		sorting = prefs.getString("genre_all_albums_sorted_by", "SORT_BY_ARTIST");

		global_variables = Global_Variables.getInstance();

		iTunes12 = global_variables.get_iTunes12();

		dj_request_modus = global_variables.get_dj_request_state();
		up_next_add_state = global_variables.get_up_next_add_state();
		dj_activ = global_variables.get_dj_function_active_state();

		// DJ request mode takes priority over up-next add mode when choosing the layout.
		if (dj_request_modus)
			setContentView(R.layout.background_standard_list_dj_request);
		else if (up_next_add_state)
			setContentView(R.layout.background_standard_list_upnext_add_songs);
		else
			setContentView(R.layout.background_standard_list);

		list = getListView();

		adapter = new GenreArtistWahlAdapter(this);
		setListAdapter(adapter);

		intend_all_album = getIntent().getStringExtra("All_Album");
		intend_genre_unicode = getIntent().getStringExtra("Genre_Unicode");
		intend_artist_unicode = getIntent().getStringExtra("Artist_Unicode");
		intend_artist = getIntent().getStringExtra("Artist");

		// Cancelable; searchDone dismisses it when the read ends.
		progDailog = ProgressDialog.show(this, getString(R.string.loading_album_list), getString(R.string.please_wait___), true);
		progDailog.setCancelable(true);
		
		registerForContextMenu(getListView());

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> adapterView, final View view, final int pos, final long id) {
				try {

					if (session == null) {
						return;
					}

					// Row 0 does nothing. Row 1 opens every title of the genre with an empty
					// AlbumID, and only when a non-empty genre was given.
					if (pos == 0)
						return;

					if (pos == 1) {
						leaving_activty.set(true);
						if (intend_genre_unicode != null && intend_genre_unicode.length() > 0) {
							final Intent intent = new Intent(GenreArtistWahlActivity.this,
									GenreArtistAlbumActivity.class);
							intent.putExtra("All_Title", "YES");
							intent.putExtra("All_Album", intend_all_album);
							intent.putExtra("Artist_Unicode", intend_artist_unicode);
							intent.putExtra("Genre_Unicode", intend_genre_unicode);
							intent.putExtra("AlbumID", "");
							startActivityForResult(intent, 1);
						}
						return;
					}

					leaving_activty.set(true);
					final Response r = (Response) adapter.getItem(pos);
					final String albumid = r.getNumberString("mper");
					// The album's own artist, kept apart from the intent's, which the all-titles row
					// still passes on.
					String artist_unicode;

					if (iTunes12) {
						artist_unicode = r.getString("asar");
					} else {
						artist_unicode = r.getString("asaa");
					}

					// Spaces become %20 and an apostrophe becomes a backslash-escaped quote: "It's
					// Me" turns into "It%27s+Me" and then "It%5C's%20Me".
					artist_unicode = URLEncoder.encode(artist_unicode, "UTF-8");
					artist_unicode = artist_unicode.replace("+", "%20");
					artist_unicode = artist_unicode.replace("%27", "%5C'");

					if (artist_unicode != null) {
						final Intent intent = new Intent(GenreArtistWahlActivity.this, GenreArtistAlbumActivity.class);

						intent.putExtra("All_Title", "NO");
						intent.putExtra("All_Album", intend_all_album);
						intent.putExtra("Artist_Unicode", artist_unicode);
						intent.putExtra("Genre_Unicode", intend_genre_unicode);
						intent.putExtra("AlbumID", albumid);
						startActivityForResult(intent, 1);
					}

				} catch (final Exception e) {
					Log.w(TAG, "onItemClick:" + e.getMessage());
				}
			}
		});

		getListView().setOnScrollListener(this);

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{

		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		// Only offered when the iTunes11 flag is set, a session exists and the row is an album
		// (position 2 and up). Both actions send the album's "mper" id and mark up-next as active.
		if (global_variables.get_iTunes11()) {

			try {
				if (session == null)
					return;

				if (info.position < 2)
					return;

				menu.setHeaderTitle(R.string.please_select___);

				MenuItem play_as_next = menu.add(R.string.play_as_next);
				play_as_next.setOnMenuItemClickListener(
						new MenuItem.OnMenuItemClickListener() {

							@Override
							public boolean onMenuItemClick(MenuItem item)
							{

								try {
									final Response r = (Response) adapter.getItem(info.position);
									final String id = r.getNumberString("mper");
									session.controlUpNextPlayNextAlbum(id);
									global_variables.set_up_next_active_status(true);
								} catch (Exception e) {
									e.printStackTrace();
								}

								return true;
							}
						});

				MenuItem add_to_up_next = menu.add(R.string.add_to_up_next);
				add_to_up_next.setOnMenuItemClickListener(
						new MenuItem.OnMenuItemClickListener() {

							@Override
							public boolean onMenuItemClick(MenuItem item)
							{

								try {
									final Response r = (Response) adapter.getItem(info.position);
									final String id = r.getNumberString("mper");
									session.controlUpNextAddGenreAlbum(id);
									global_variables.set_up_next_active_status(true);
								} catch (Exception e) {
									e.printStackTrace();
								}

								return true;
							}
						});

				// Consuming the click just closes the menu.
				MenuItem cancel = menu.add(R.string.cancel);
				cancel.setOnMenuItemClickListener(
						new MenuItem.OnMenuItemClickListener() {

							@Override
							public boolean onMenuItemClick(MenuItem item)
							{
								return true;
							}
						});

			} catch (final Exception e) {
				Log.w(TAG, "onCreateContextMenu:" + e.getMessage());
			}
		}
	}

	/**
	 * Takes a View, the signature Android uses for click handlers. It clears the global DJ request
	 * state and returns CANCEL_REQUEST_MODE to the caller.
	 */
	public void cancel_DJRequestMode(final View view) {
		leaving_activty.set(true);
		global_variables.set_dj_request_state(false);
		setResult(Constants.CANCEL_REQUEST_MODE);
		finish();

	}

	/**
	 * Clears the global up-next add state and returns DONE_ADD_MODE to the caller.
	 */
	public void done_UpNextAddMode(final View view) {
		leaving_activty.set(true);
		global_variables.set_up_next_add_state(false);
		setResult(Constants.DONE_ADD_MODE);
		finish();

	}

	public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount,
			final int totalItemCount) {

	}

	public void onScrollStateChanged(final AbsListView view, final int scrollState) {
		// When scrolling stops, searchDone's refresh rebinds the visible rows with onScrolling
		// false, so covers skipped during the fling are requested.
		if (scrollState == SCROLL_STATE_IDLE) {
			onScrolling = false;
			adapter.searchDone();
		} else {
			onScrolling = true;
		}
	}

}
