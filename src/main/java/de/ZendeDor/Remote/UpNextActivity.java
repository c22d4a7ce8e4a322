/*
 * Shows the remote player's up-next queue and its history as one list, with transport buttons, the
 * current track, and context menus that send queue commands through a Session. After
 * Background_Service is bound, a one-off thread reads both lists through Library, fills the base
 * lists and starts a polling thread. The poller re-reads the lists into staging copies and copies
 * them into TracksAdapter on the UI thread only when something differs from what is shown. Each
 * user command sets updateListManually, sends the command and runs UpdateListManuallyAsyncTask,
 * which re-reads and copies the same way while the poller holds off. Rows are mapped to track
 * indices around up to two header rows, with history shown in reverse, and covers come from a
 * soft-reference cache or LoadPhotoTask. Drag callbacks reorder the adapter locally during a drag,
 * send one move command on drop, and set the rate at which a scroll thread steps the list.
 */
package de.ZendeDor.Remote;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.ZendeDor.Remote.Trial.R;
import de.ZendeDor.Remote.daap.Library;
import de.ZendeDor.Remote.daap.RequestHelper;
import de.ZendeDor.Remote.daap.Response;
import de.ZendeDor.Remote.daap.Session;

import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Several views, the adapter and the activity itself sit in static fields so the static handlers
 * and updateCover/updateTrack can reach the most recently created instance; each onCreate
 * overwrites them.
 */
public class UpNextActivity extends BaseBrowseActivity implements AbsListView.OnScrollListener {
	public final static String TAG = UpNextActivity.class.toString();

	// UI Elements
	protected static TracksAdapter visible_adapter;
	protected Button button_Add, button_Edit, button_Done, button_History;
	protected ImageView controlPrev, controlPause, controlNext;
	/**
	 * Static, so it keeps the size chosen by an earlier instance when the preference read in
	 * onCreate is null; it picks the small, medium or large drawable set for the three control
	 * buttons.
	 */
	protected static int control_button_size = Constants.SMALL;
	protected static ImageView playStatusImage, coverImage;
	protected static TextView trackName, trackArtist;
	/**
	 * Cover bitmaps keyed by song id. Soft references let the runtime reclaim bitmaps under memory
	 * pressure; a cleared reference reads back as null and is handled like a miss, so getView
	 * shows a blank cover and may start LoadPhotoTask again.
	 */
	protected Map<Integer, SoftReference<Bitmap>> memcache = new HashMap<Integer, SoftReference<Bitmap>>();
	/**
	 * Set when the activity is finishing or destroyed; the polling thread checks it between 50 ms
	 * waits and the scroll thread after each scrollSleepTime sleep, and both leave their loops.
	 */
	protected final AtomicBoolean destroyThread = new AtomicBoolean(false);
	/**
	 * True while the activity is going away (back, Add, destroy) and reset in onStart; it
	 * suppresses list refreshes, cover downloads, play-status icon updates and full row binding.
	 */
	protected final AtomicBoolean leaving_activty = new AtomicBoolean(false);
	/**
	 * Stays false until the first updateListView call, so getCount reports 0 rows before data has
	 * loaded.
	 */
	boolean search_is_done = false;
	/**
	 * True in any non-idle scroll state; the poller skips its read and waits in short slices,
	 * UpdateListManuallyAsyncTask skips its copy, and getView limits cover loading.
	 */
	protected boolean onScrolling = false;
	public ProgressDialog progDailog;
	/**
	 * Time in ms of the previous cover bind; getView compares against it to tell fast scrolling
	 * (binds under 60 ms apart) from slow.
	 */
	protected long lasttime = 0;
	/**
	 * When true, rebound track rows show their delete icon; buttonEdit sets it and buttonDone
	 * clears it.
	 */
	protected boolean edit_Mode = false;
	protected boolean allAlbums;
	/**
	 * Set by each user command before it is sent and cleared at the end of
	 * UpdateListManuallyAsyncTask; while set, the poller skips reading and restarts its wait
	 * countdown, so it does not copy a read that predates the command.
	 */
	protected final AtomicBoolean updateListManually = new AtomicBoolean(false);
	/**
	 * Raised while the adapter's lists are being rewritten; getView leaves text and cover of track
	 * rows unbound while it is set.
	 */
	protected final AtomicBoolean background_update = new AtomicBoolean(false);
	/**
	 * True during a drag (set through moveStatus); both refresh paths skip copying fresh data into
	 * the adapter so the dragged row keeps its place.
	 */
	protected final AtomicBoolean moving_track = new AtomicBoolean(false);
	/**
	 * True while getView runs; code that rewrites or moves adapter lists waits for it to clear
	 * first.
	 */
	protected final AtomicBoolean getview_is_active = new AtomicBoolean(false);
	/**
	 * Set while OnMovingItem reorders; getView then returns a plain placeholder row instead of
	 * reading lists that are mid-move.
	 */
	protected final AtomicBoolean move_track_in_adapter = new AtomicBoolean(false);
	/**
	 * Results read by UpdateListManuallyAsyncTask on its worker thread and consumed in its
	 * onPostExecute.
	 */
	protected List<Response> man_response_history = new LinkedList<Response>();
	protected List<Response> man_response = new LinkedList<Response>();

	// Buttons in upnext-list
	class imageViewClickListener implements View.OnClickListener {
		/**
		 * 0-based index of the track in the up-next list, as computed by getView after skipping
		 * header rows.
		 */
		int position;

		public imageViewClickListener(int pos) {
			position = pos;
		}

		@Override
		public void onClick(View view) {
			if (session == null) {
				return;
			}
			updateListManually.set(true);
			// The server command takes a 1-based position, so index 0 deletes the first queued
			// track.
			session.controlDeleteTrackUpNext(position + 1);
			new UpdateListManuallyAsyncTask().execute();
		}
	}

	/**
	 * The three row listeners back the delete button on the main, sub and history header rows;
	 * each clears its section and then refreshes like the other commands.
	 */
	class delete_main_rowClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			if (session == null) {
				return;
			}
			updateListManually.set(true);
			session.controlDeleteListUpNextMain();
			new UpdateListManuallyAsyncTask().execute();
		}
	}

	class delete_sub_rowClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			if (session == null) {
				return;
			}
			updateListManually.set(true);
			session.controlDeleteListUpNextSub();
			new UpdateListManuallyAsyncTask().execute();
		}
	}

	class delete_hist_rowClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			if (session == null) {
				return;
			}
			updateListManually.set(true);
			session.controlDeleteListUpNextHist();
			new UpdateListManuallyAsyncTask().execute();
		}
	}

	// Header for up_next list
	protected List<Response> response = new LinkedList<Response>();
	/**
	 * Base lists for the up-next tracks, index-aligned so entry i of each describes one track.
	 * After fill_UpNextList runs outside history mode, the adapter holds these very objects, so
	 * its updateItem calls rewrite them and the context menu's lookups see what is displayed.
	 */
	protected List<String> Title = new ArrayList<String>();
	protected List<String> Artist = new ArrayList<String>();
	protected List<String> Album = new ArrayList<String>();
	protected List<String> Album_ID = new ArrayList<String>();
	protected List<Long> Song_ID = new ArrayList<Long>();
	/**
	 * Staging copies filled by fill_UpNextList(..., true); the poller compares them with what is
	 * shown, and they are copied into the adapter only when an update is applied.
	 */
	protected List<String> Title_updated = new ArrayList<String>();
	protected List<String> Artist_updated = new ArrayList<String>();
	protected List<String> Album_updated = new ArrayList<String>();
	protected List<String> Album_ID_updated = new ArrayList<String>();
	protected List<Long> Song_ID_updated = new ArrayList<Long>();
	/**
	 * Header state: the flag says the response had a main or sub header entry, the count comes
	 * from that entry, and the two strings are the bold and normal texts of the header row.
	 * main_row_count also fixes where the sub header appears among the tracks.
	 */
	protected boolean main_row = false;
	protected boolean sub_row = false;
	protected int main_row_count = 0;
	protected int sub_row_count = 0;
	protected String main_row_ceQl = "";
	protected String main_row_ceQh = "";
	protected String sub_row_ceQl = "";
	protected String sub_row_ceQh = "";
	/**
	 * Staged header state, reset and refilled on every update read and compared field by field
	 * with the live values by the poller.
	 */
	protected boolean main_row_updated = false;
	protected boolean sub_row_updated = false;
	protected int main_row_count_updated = 0;
	protected int sub_row_count_updated = 0;
	protected String main_row_ceQl_updated = "";
	protected String main_row_ceQh_updated = "";
	protected String sub_row_ceQl_updated = "";
	protected String sub_row_ceQh_updated = "";

	// Header for up_next_save list
	protected final AtomicBoolean history_mode = new AtomicBoolean(false);
	/**
	 * History tracks in the order the server returns them; the history view shows them mirrored.
	 * These objects reach the adapter only when buttonHistory calls setCompleteList.
	 */
	protected List<String> Hist_Title = new ArrayList<String>();
	protected List<String> Hist_Artist = new ArrayList<String>();
	protected List<String> Hist_Album = new ArrayList<String>();
	protected List<String> Hist_Album_ID = new ArrayList<String>();
	protected List<Long> Hist_Song_ID = new ArrayList<Long>();
	/**
	 * Staging copies for the history, filled by fill_UpNextListHistory(..., true) and copied into
	 * the adapter with the queue lists.
	 */
	protected List<String> Hist_Title_updated = new ArrayList<String>();
	protected List<String> Hist_Artist_updated = new ArrayList<String>();
	protected List<String> Hist_Album_updated = new ArrayList<String>();
	protected List<String> Hist_Album_ID_updated = new ArrayList<String>();
	protected List<Long> Hist_Song_ID_updated = new ArrayList<Long>();
	/**
	 * The history view has at most one header row, taken from an entry whose key text contains
	 * hist.
	 */
	protected boolean Hist_main_row = false;
	protected int Hist_main_row_count = 0;
	protected String Hist_main_row_ceQl = "";
	protected String Hist_main_row_ceQh = "";
	protected boolean Hist_main_row_updated = false;
	protected int Hist_main_row_count_updated = 0;
	protected String Hist_main_row_ceQl_updated = "";
	protected String Hist_main_row_ceQh_updated = "";

	// Storing App-Preferences and check if Status was changed
	protected SharedPreferences prefs;

	/**
	 * Last play status and playing song id read from ErnisRemoteActivity; the poller compares
	 * fresh values with them to decide on a refresh, and the pause button reads the status to
	 * choose pause or play.
	 */
	protected int TrackPlayStatus, TrackPlaySongID;
	protected Background_Service backend;
	/**
	 * Null until the service connection delivers one and again after a disconnect; command
	 * handlers return early while it is null.
	 */
	protected Session session;
	protected Library library;
	/**
	 * The ListView from the layout; LoadPhotoTask uses its visible range to find the row for a
	 * finished cover.
	 */
	protected ListView list;
	protected Bitmap blank;
	/**
	 * Most recently created instance, used by the static scroll handler and checked by updateCover
	 * and updateTrack.
	 */
	private static UpNextActivity thisActivity;

	// Refreshes the visible list
	public static Handler resultsUpdated = new Handler() {
		// Refreshes the adapter on the handler's thread; updateListView and moveItem remove any
		// pending message before posting, so a burst of changes collapses into one refresh.
		public void handleMessage(Message msg) {
			visible_adapter.notifyDataSetChanged();
		}
	};

	// About dragndroplistview
	//   motion speed and direction
	protected static int scrollValue = 0;//0=nomotion, 1=down, -1=up
	//   speedfactor
	protected static int scrollSleepTime = 400; //Sleepperiod in ms
	//   motion thread
	public static Handler scrollListHandler = new Handler() {
		// Moves the selection by scrollValue rows from the first visible row: with scrollValue 1
		// and first visible row 7, row 8 is selected; with 0 the first visible row is reselected.
		public void handleMessage(Message msg) {
			int firstpos = thisActivity.getListView().getFirstVisiblePosition();
			thisActivity.getListView().setSelection(firstpos + scrollValue);
		}
	};
	//   position of moving row for updating list if new data available
	protected int main_row_count_start_value_for_moving = 0;

	/**
	 * Reads the button-size preference, inflates the layout, shows the current track, wires the
	 * adapter and drag listeners, opens a progress dialog and installs click handlers; loading
	 * starts later in onServiceConnected, after onStart binds the service.
	 */
	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		thisActivity = this;
		destroyThread.set(false);
		Log.w(TAG, "UpNextActivity: onCreate");
		// Get application preferences
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		//UI-Elements
		String button_size_text = prefs.getString("layout_button_size_value", "SMALL");
		// A null preference leaves the static size from an earlier instance unchanged. Empty or
		// unknown text falls back to the small size.
		if (button_size_text != null) {
			if (button_size_text.length() != 0) {
				if (button_size_text.contentEquals("MEDIUM")) {
					control_button_size = Constants.MEDIUM;
				} else if (button_size_text.contentEquals("LARGE")) {
					control_button_size = Constants.LARGE;
				} else {
					control_button_size = Constants.SMALL;
				}
			} else {
				control_button_size = Constants.SMALL;
			}
		}
		// Must come before the findViewById calls below, which look up views in this layout.
		setContentView(R.layout.background_standard_list_upnext_control_play);
		coverImage = (ImageView)findViewById(R.id.track_cover);
		trackName = (TextView)findViewById(R.id.title);
		trackArtist = (TextView)findViewById(R.id.artist);
		playStatusImage = (ImageView)findViewById(R.id.playStatusImage);
		// Show current track or radio
		if (!ErnisRemoteActivity.get_radio_is_active()) {
				// Outside radio mode the current cover, title and artist come from
				// ErnisRemoteActivity; the text views are marked selected, as a TextView needs for
				// marquee scrolling.
				coverImage.setImageBitmap(ErnisRemoteActivity.getTrackCoverERA());
				trackName.setText(ErnisRemoteActivity.getCurrentTrackName());
				trackArtist.setText(ErnisRemoteActivity.getCurrentTrackArtist());
				trackName.setSelected(true);
				trackArtist.setSelected(true);
		} else {
				// In radio mode a fixed radio cover is shown and the artist line is left empty.
				coverImage.setImageResource(R.drawable.radio_cover_100x100);
				trackName.setText(ErnisRemoteActivity.getCurrentTrackName());
				trackArtist.setText("");
		}
		button_Add = (Button)findViewById(R.id.button_add);
		button_Edit = (Button)findViewById(R.id.button_edit);
		button_History = (Button)findViewById(R.id.button_history);
		button_Done = (Button)findViewById(R.id.button_done);
		list = getListView();
		// A new adapter replaces the static one, so the static refresh handler notifies this
		// instance's adapter.
		visible_adapter	= new TracksAdapter(this);
		setListAdapter(visible_adapter);
		// Set method for DragNDropListView
		if (list instanceof DragNDropListView) {
			((DragNDropListView) list).setDragListener(mDragListener);
			((DragNDropListView) list).setPositionListener(mPositionListener);
			((DragNDropListView) list).setEnableDisable(true);
			//ScrollingborderinPixel --> DragListener Interface
			Bitmap slider_bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dragndrop_slider);
			// The right-border width passed to the list is one and a half slider widths,
			// truncated: a 40 px slider gives 60 and a 41 px slider gives 61.
			int pixel = (int)(slider_bitmap.getWidth() * 1.5);
			((DragNDropListView) list).setPixelToRightBorder(pixel);
		}
		//Background Operations
		progDailog = ProgressDialog.show(this,getString(R.string.loading_upnext),getString(R.string.please_wait___), true);
		// Back can dismiss the dialog; otherwise it stays up until updateListView dismisses it
		// after the first load.
		progDailog.setCancelable(true);
		// Both long presses and the openContextMenu calls below end in onCreateContextMenu.
		registerForContextMenu(getListView());
		// Check buttonsize
		controlPrev = (ImageView)findViewById(R.id.control_prev);
		controlPause = (ImageView)findViewById(R.id.control_pause);
		controlNext = (ImageView)findViewById(R.id.control_next);
		// Play, previous and next icons come from the drawable set for the chosen size;
		// PlayStatusAsyncTask later swaps the middle icon between play and pause from the same
		// set.
		if (control_button_size == Constants.MEDIUM) {
			controlPause.setImageResource(R.drawable.audio_m_play_btn);
			controlPrev.setImageResource(R.drawable.audio_m_previous);
			controlNext.setImageResource(R.drawable.audio_m_next);
		} else if (control_button_size == Constants.LARGE) {
			controlPause.setImageResource(R.drawable.audio_l_play_btn);
			controlPrev.setImageResource(R.drawable.audio_l_previous);
			controlNext.setImageResource(R.drawable.audio_l_next);
		} else {
			controlPause.setImageResource(R.drawable.audio_s_play_btn);
			controlPrev.setImageResource(R.drawable.audio_s_previous);
			controlNext.setImageResource(R.drawable.audio_s_next);
		}
		// Each transport button flags a manual update so the poller holds off, sends its command,
		// then re-reads queue and history with UpdateListManuallyAsyncTask.
		controlPrev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (session == null) {
					return;
				}
				updateListManually.set(true);
				session.controlPrev();
				new UpdateListManuallyAsyncTask().execute();
			}
		});
		controlNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (session == null) {
					return;
				}
				updateListManually.set(true);
				session.controlNext();
				new UpdateListManuallyAsyncTask().execute();
			}
		});
		controlPause.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (session == null) {
					return;
				}
				// STATE_PLAYING is the state PlayStatusAsyncTask shows as playing, so this button
				// sends pause. Any other status sends play.
				if (session != null && TrackPlayStatus == Constants.STATE_PLAYING) {
					session.controlPause();
				} else {
					session.controlPlay();
				}
				updateListManually.set(true);
				new UpdateListManuallyAsyncTask().execute();
			}
		});
		// OnItemClick-Methods
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// Row 0 never opens a menu. In history mode every other row opens the context menu; in
			// the main list the sub header row is also ignored.
			@Override
			public void onItemClick(AdapterView<?> listView, View view, final int position, long id) {
				try {
					if (session == null) {
						return;
					}
					if (position != 0) {
						if (history_mode.get()) {
							//history
							openContextMenu(view);
						} else {
							// Example: with a main header of 3 tracks and a sub header, row 4
							// gives checked_position 3, which equals main_row_count, so the tap on
							// the sub header is dropped.
							int checked_position = position;
							if ((main_row && main_row_count > 0) || (sub_row && sub_row_count > 0)) {
								checked_position--;
							}
							if (sub_row && sub_row_count > 0 && main_row) {
								if (checked_position == main_row_count) return;
							}
							openContextMenu(view);
						}
					}
				} catch (Exception e) {
					Log.w(TAG,"onItemClick:" + e.getMessage());
				}
			}
		});
		//For loading covers while scrolling
		getListView().setOnScrollListener(this);
	}

	// Context menus --------------
	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
		// Builds one of two menus for the tapped row. The row is mapped to a track index the way
		// getView maps it, and each item captures that index or song id in final locals for its
		// click handler.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		if (history_mode.get()) {
			//history
			if (info.position != 0) {
				try {
					if (session == null) {
						return;
					}
					int checked_position = info.position;
					if (Hist_main_row && Hist_main_row_count > 0) {
						checked_position--;
					}
					// History rows are shown in reverse storage order, so the displayed index is
					// mirrored: with 5 history tracks and a header, row 1 gives checked 0 and
					// SongID_position 4, the last stored entry.
					final int SongID_position = (Hist_Song_ID.size() - 1 - checked_position);
					final int songID = (int)Hist_Song_ID.get(SongID_position).longValue();
					menu.setHeaderTitle(R.string.please_select___);
					// Displayed 0-based index; play-now sends it plus one, so the first displayed
					// history row is position 1.
					final int abs_position = checked_position;

					menu.add(R.string.play_now).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							updateListManually.set(true);
							session.controlPlayUpNextHistoryTrack(abs_position + 1);
							new UpdateListManuallyAsyncTask().execute();
							return true;
						}
					});

					// Queue operations from history name the track by song id, not by position.
					menu.add(R.string.play_as_next).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							updateListManually.set(true);
							session.controlUpNextPlayNextTrack(songID);
							new UpdateListManuallyAsyncTask().execute();
							return true;
						}
					});

					menu.add(R.string.add_to_up_next).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							updateListManually.set(true);
							session.controlUpNextAddSong(songID);
							new UpdateListManuallyAsyncTask().execute();
							return true;
						}
					});

					// Opens artist browsing when the row's artist is non-empty; a flag from
					// ErnisRemoteActivity chooses between ArtistActivity, which is also given
					// OpenIt=YES, and ArtistWahlActivity.
					menu.add(R.string.browse_artist).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							String ArtistName = Hist_Artist.get(SongID_position);
							if (ArtistName != null) {
								try {
									if (ArtistName.length() > 0) {
										Intent intent;
										if (ErnisRemoteActivity.getiTunes11()) {
											intent = new Intent(UpNextActivity.this, ArtistActivity.class);
											intent.putExtra("OpenIt","YES");
										} else {
											intent = new Intent(UpNextActivity.this, ArtistWahlActivity.class);
										}
										intent.putExtra("Artist_info",ArtistName);
										// The artist is URL-encoded in UTF-8, then + becomes %20
										// and an encoded apostrophe becomes %5C' (backslash,
										// apostrophe): A B'C turns into A%20B%5C'C.
										intent.putExtra("Artist",URLEncoder.encode(ArtistName, "UTF-8").replace("+", "%20").replace("%27","%5C'"));
										startActivityForResult(intent, 1);
									}
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
							}
							return true;
						}
					});

					// Opens the album only when id, artist and album name are all non-null; for an
					// album that ErnisRemoteActivity reports as a compilation, the artist is sent
					// empty.
					menu.add(R.string.browse_album).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							String AlbumID = Hist_Album_ID.get(SongID_position);
							String ArtistName = Hist_Artist.get(SongID_position);
							String AlbumName = Hist_Album.get(SongID_position);
							if (AlbumID != null && ArtistName != null && AlbumName != null) {
								//compilation
								boolean isCompilation = false;
								if (ErnisRemoteActivity.isAlbumACompilation(AlbumID)) {
									isCompilation = true;
								}
								if (isCompilation) {
									ArtistName = "";
								}
								Intent intent = new Intent(UpNextActivity.this, AlbumWahlActivity.class);
								// The album id travels in the EXTRA_TITLE extra, with artist and
								// album names in extras of their own.
								intent.putExtra(Intent.EXTRA_TITLE,AlbumID);
								intent.putExtra("Artist",ArtistName);
								intent.putExtra("Album",AlbumName);
								startActivity(intent);
							}
							return true;
						}
					});

					// Cancel only closes the menu.
					menu.add(R.string.cancel).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							return true;
						}
					});
				} catch (Exception e) {
					// An exception while building, such as an index out of range, is logged and
					// leaves the menu with the items added so far.
					Log.w(TAG,"onCreateContextMenu:" + e.getMessage());
				}
			}
		} else {
			//list
			if (info.position != 0) {
				try {
					if (session == null) {
						return;
					}
					// Main-list mapping: skip the top header, ignore the sub header row, then skip
					// it for rows below. Example: a main header with 3 tracks plus a sub header;
					// row 5 gives 4, which is above 3 and becomes track index 3.
					int checked_position = info.position;
					if ((main_row && main_row_count > 0) || (sub_row && sub_row_count > 0)) {
						checked_position--;
					}
					if (sub_row && sub_row_count > 0 && main_row) {
						if (checked_position == main_row_count) return;
					}
					if (sub_row && sub_row_count > 0 && main_row) {
						if (checked_position > main_row_count) {
							checked_position--;
						}
					}
					menu.setHeaderTitle(R.string.please_select___);
					final int abs_position = checked_position;

					menu.add(R.string.play_now).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							updateListManually.set(true);
							// The server position is 1-based, so index 0 plays the first queued
							// track.
							session.controlPlayUpNextTrack(abs_position + 1);
							new UpdateListManuallyAsyncTask().execute();
							return true;
						}
					});

					menu.add(R.string.play_as_next).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							updateListManually.set(true);
							// Play-as-next is sent as a move from the track's 1-based position to
							// target 0.
							session.controlUpNextMoveTrack(abs_position + 1,0);
							new UpdateListManuallyAsyncTask().execute();
							return true;
						}
					});

					menu.add(R.string.browse_artist).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							// Artist, Album and Album_ID are the lists the adapter displays
							// (shared through setCompleteList), so abs_position indexes the same
							// track the row shows.
							String ArtistName = Artist.get(abs_position);
							if (ArtistName != null) {
								try {
									if (ArtistName.length() > 0) {
										Intent intent;
										if (ErnisRemoteActivity.getiTunes11()) {
											intent = new Intent(UpNextActivity.this, ArtistActivity.class);
											intent.putExtra("OpenIt","YES");
										} else {
											intent = new Intent(UpNextActivity.this, ArtistWahlActivity.class);
										}
										intent.putExtra("Artist_info",ArtistName);
										intent.putExtra("Artist",URLEncoder.encode(ArtistName, "UTF-8").replace("+", "%20").replace("%27","%5C'"));
										startActivityForResult(intent, 1);
									}
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
							}
							return true;
						}
					});

					menu.add(R.string.browse_album).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							String AlbumID = Album_ID.get(abs_position);
							String ArtistName = Artist.get(abs_position);
							String AlbumName = Album.get(abs_position);
							if (AlbumID != null && ArtistName != null && AlbumName != null) {
								//compilation
								boolean isCompilation = false;
								if (ErnisRemoteActivity.isAlbumACompilation(AlbumID)) {
									isCompilation = true;
								}
								if (isCompilation) {
									ArtistName = "";
								}
								Intent intent = new Intent(UpNextActivity.this, AlbumWahlActivity.class);
								intent.putExtra(Intent.EXTRA_TITLE,AlbumID);
								intent.putExtra("Artist",ArtistName);
								intent.putExtra("Album",AlbumName);
								startActivity(intent);
							}
							return true;
						}
					});

					menu.add(R.string.cancel).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							return true;
						}
					});
				} catch (Exception e) {
					Log.w(TAG,"onCreateContextMenu:" + e.getMessage());
				}
			}
		}
	}

	/**
	 * Returning true after the base call lets the options menu show whatever the base class added.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}

	//All Buttons for up_next-Page

	public void buttonAdd(View view) {
		// Stops both threads, sets the global add-state flag and finishes.
		leaving_activty.set(true);
		destroyThread.set(true);
		Global_Variables gloVar = Global_Variables.getInstance();
		gloVar.set_up_next_add_state(true);
		finish();
	}

	public void buttonEdit(View view) {
		// Only the delete icons change; updateListView triggers the rebind that shows them.
		edit_Mode = true;
		button_Add.setVisibility(View.INVISIBLE);
		button_Edit.setVisibility(View.GONE);
		button_Done.setVisibility(View.VISIBLE);
		button_History.setVisibility(View.INVISIBLE);
		visible_adapter.updateListView();
	}

	public void buttonHistory(View view) {
		// history_mode must be set before setCompleteList, which stores the passed lists in the
		// history slots only in history mode; drag-and-drop is switched off, and getView hides the
		// drag handle on history rows.
		history_mode.set(true);
		((DragNDropListView)this.list).setEnableDisable(false);
		button_Add.setVisibility(View.INVISIBLE);
		button_Edit.setVisibility(View.GONE);
		button_Done.setVisibility(View.VISIBLE);
		button_History.setVisibility(View.INVISIBLE);
		visible_adapter.setCompleteList(Hist_Title, Hist_Artist, Hist_Album, Hist_Album_ID, Hist_Song_ID);
		visible_adapter.updateListView();
	}

	public void buttonDone(View view) {
		edit_Mode = false;
		button_Add.setVisibility(View.VISIBLE);
		button_Edit.setVisibility(View.VISIBLE);
		button_Done.setVisibility(View.GONE);
		button_History.setVisibility(View.VISIBLE);
		if (history_mode.get()) {
			// Clearing history_mode first makes setCompleteList store the lists in the main-list
			// slots.
			history_mode.set(false);
			((DragNDropListView)this.list).setEnableDisable(true);
			visible_adapter.setCompleteList(Title, Artist, Album, Album_ID, Song_ID);
		}
		visible_adapter.updateListView();
	}

	// Apply fullscreen preference
	@Override
	protected void onResume() {
		// Window flags are set before super.onResume; one flag is added and the opposite one
		// cleared, so a changed preference takes effect on the next resume.
		if (prefs.getBoolean("fullscreen", false)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		} else {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		super.onResume();
	}

	public void onStart() {
		super.onStart();
		// Clears the leaving and moving flags left from a previous stop, records in preferences
		// that up-next is active, and binds the service; the connection callback loads the data.
		leaving_activty.set(false);
		moving_track.set(false);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("up_next_is_active", true);
		editor.commit();
		// Binding goes through the application context, and onDestroy unbinds through the same
		// context, since Android requires a connection to be unbound from the context that bound
		// it.
		getApplicationContext().bindService(new Intent(this, Background_Service.class), connection, Context.BIND_AUTO_CREATE);
	}

	public void onStop() {
		super.onStop();
	}

	protected void onDestroy() {
		// Flags the threads to stop, marks up-next inactive in preferences and unbinds the
		// service.
		super.onDestroy();
		leaving_activty.set(true);
		moving_track.set(false);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("up_next_is_active", false);
		editor.commit();
		destroyThread.set(true);
		getApplicationContext().unbindService(connection);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back flags leaving and finishes, then falls through to return false. The volume keys
		// change the volume by 5 up or down through ErnisRemoteActivity when it still exists and
		// consume the key; without a session they return false and the system handles them.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			leaving_activty.set(true);
			destroyThread.set(true);
			finish();
		}
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			if (session == null) {
				return false;
			}
			if (!Global_Variables.getInstance().get_ernisremoteactivity_isdestroyed()) {
				ErnisRemoteActivity.incrementVolume(5L);
			}
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			if (session == null) {
				return false;
			}
			if (!Global_Variables.getInstance().get_ernisremoteactivity_isdestroyed()) {
				ErnisRemoteActivity.incrementVolume(-5L);
			}
			return true;
		}
		return false;
	}

	public ServiceConnection connection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className,
										IBinder service) {
			try{
				backend = (((Background_Service.BackendBinder)service).getService());
				// With no session nothing loads, and the progress dialog stays until the user
				// cancels it.
				session = backend.getSession(false);
				if (session == null) {
					return;
				}
				library = new Library(session);
				// The reads and the thread starts run on this worker thread, not on the callback's
				// thread.
				Thread thread = new Thread() {
					@Override
					public void run() {
						if (library != null) {
							response = library.readUpNext();
							// false appends into the base lists and hands them to the adapter.
							fill_UpNextList(response, false);
							response = library.readUpNextHistory();
							fill_UpNextListHistory(response, false);
							// First display: this sets search_is_done and dismisses the progress
							// dialog.
							visible_adapter.updateListView();
							// A Thread can be started only once, so the field thread is started
							// only while still NEW; otherwise a new Thread object takes its place
							// before start.
							if (UpNextListupdate_Thread.getState() == Thread.State.NEW) {
								UpNextListupdate_Thread.setPriority(MIN_PRIORITY);
								UpNextListupdate_Thread.start();
							} else {
								UpNextListupdate_Thread = new Thread();
								UpNextListupdate_Thread.setPriority(MIN_PRIORITY);
								UpNextListupdate_Thread.start();
							}
							if (UpNextListScroll_Thread.getState() == Thread.State.NEW) {
								UpNextListScroll_Thread.setPriority(MIN_PRIORITY);
								UpNextListScroll_Thread.start();
							} else {
								UpNextListScroll_Thread = new Thread();
								UpNextListScroll_Thread.setPriority(MIN_PRIORITY);
								UpNextListScroll_Thread.start();
							}
							new PlayStatusAsyncTask().execute();
						}
					}
				};
				thread.start();
			}catch(Exception e) {
				Log.e(TAG, "onServiceConnected:" + e.getMessage());
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			// Later commands see a null session and return early.
			backend = null;
			session = null;
		}
	};

	/**
	 * Reads play status and song id on a worker thread after a 20 ms pause, then sets the status
	 * image and the play/pause icon on the UI thread from the drawable set for the current size.
	 */
	private class PlayStatusAsyncTask extends AsyncTask<Void, Integer, Void> {
		// automatically done on worker thread (separate from UI thread)
		protected Void doInBackground(Void... args) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			//are you still playing
			TrackPlayStatus = ErnisRemoteActivity.get_PlayStatus();
			TrackPlaySongID = ErnisRemoteActivity.get_CurrentPlaySongID();
			return null;
		}


		@Override
		protected void onPostExecute(final Void unused) {
			Log.w(TAG, "UpNextActivity: PlayStatusAsyncTask");
			if (!leaving_activty.get()) {
				//pause
				if (TrackPlayStatus == Constants.STATE_PLAYING) {
						// While playing the middle button shows pause, otherwise play, matching
						// the choice made in the pause button's listener.
						playStatusImage.setImageResource(R.drawable.track_is_playing);
						if (control_button_size == Constants.MEDIUM) {
							controlPause.setImageResource(R.drawable.audio_m_pause_btn);
						} else if (control_button_size == Constants.LARGE) {
							controlPause.setImageResource(R.drawable.audio_l_pause_btn);
						} else {
							controlPause.setImageResource(R.drawable.audio_s_pause_btn);
						}
				} else {
					playStatusImage.setImageResource(R.drawable.track_is_not_playing);
					if (control_button_size == Constants.MEDIUM) {
						controlPause.setImageResource(R.drawable.audio_m_play_btn);
					} else if (control_button_size == Constants.LARGE) {
						controlPause.setImageResource(R.drawable.audio_l_play_btn);
					} else {
						controlPause.setImageResource(R.drawable.audio_s_play_btn);
					}
				}
			}
		}
	}
	
	/**
	 * Refresh after a user command: reads history and queue on a worker thread, then, unless
	 * scrolling, dragging or leaving, stages them, copies staged lists and headers into the live
	 * state on the UI thread and redraws. It clears updateListManually at the end, which releases
	 * the poller.
	 */
	private class UpdateListManuallyAsyncTask extends AsyncTask<Void, Integer, Void> {

		// automatically done on worker thread (separate from UI thread)
		protected Void doInBackground(Void... args) {
			try {
				Thread.sleep(20);
				// Each read replaces the previous result list.
				man_response_history = library.readUpNextHistory();
				man_response = library.readUpNext();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}


		@Override
		protected void onPostExecute(final Void unused) {
			Log.w(TAG, "UpNextActivity: UpdateListManuallyAsyncTask");
			if (!leaving_activty.get()) {
				try{
					// Skipped while scrolling or dragging; the data is then left to the poller's
					// next pass.
					if (!onScrolling && library != null && !moving_track.get()) {
						fill_UpNextListHistory(man_response_history, true);
						fill_UpNextList(man_response, true);
						TrackPlayStatus = ErnisRemoteActivity.get_PlayStatus();
						TrackPlaySongID = ErnisRemoteActivity.get_CurrentPlaySongID();
						new PlayStatusAsyncTask().execute();
						// update UI...
						while (getview_is_active.get()) {
							Thread.sleep(20);
						}
						// background_update brackets the copy, so a getView running in between
						// leaves track rows unbound instead of reading lists mid-rewrite.
						background_update.set(true);
						visible_adapter.updateItemTitle(Title_updated);
						visible_adapter.updateItemArtist(Artist_updated);
						visible_adapter.updateItemAlbum(Album_updated);
						visible_adapter.updateItemAlbum_ID(Album_ID_updated);
						visible_adapter.updateItemSong_ID(Song_ID_updated);
						// Header fields are copied with the lists so that row mapping and data
						// match.
						main_row = main_row_updated;
						main_row_count = main_row_count_updated;
						main_row_ceQl = main_row_ceQl_updated;
						main_row_ceQh = main_row_ceQh_updated;
						sub_row = sub_row_updated;
						sub_row_count = sub_row_count_updated;
						sub_row_ceQl = sub_row_ceQl_updated;
						sub_row_ceQh = sub_row_ceQh_updated;
						visible_adapter.updateItemHistTitle(Hist_Title_updated);
						visible_adapter.updateItemHistArtist(Hist_Artist_updated);
						visible_adapter.updateItemHistAlbum(Hist_Album_updated);
						visible_adapter.updateItemHistAlbum_ID(Hist_Album_ID_updated);
						visible_adapter.updateItemHistSong_ID(Hist_Song_ID_updated);
						Hist_main_row = Hist_main_row_updated;
						Hist_main_row_count = Hist_main_row_count_updated;
						Hist_main_row_ceQl = Hist_main_row_ceQl_updated;
						Hist_main_row_ceQh = Hist_main_row_ceQh_updated;
						background_update.set(false);
						visible_adapter.updateListView();
					}
					background_update.set(false);
				}catch(InterruptedException e) {
					background_update.set(false);
					updateListManually.set(false);
					e.printStackTrace();
				}
			}
			// Releases the poller, which restarts its wait countdown while this flag is set.
			updateListManually.set(false);
		}
	}

	/**
	 * Polling loop: about every six seconds it re-reads queue and history, and when anything
	 * differs from what is shown it copies the staged data in on the UI thread and redraws. While
	 * the list scrolls it waits until scrolling stops and then half a second.
	 */
	protected Thread UpNextListupdate_Thread = new Thread() {

		public void run() {
			while(!destroyThread.get()) {
				Log.w(TAG, "UpNextActivity: UpNextListupdate_Thread");
				try{
					// Read up-next-data
					if (!onScrolling && library != null && !moving_track.get() && !updateListManually.get()) {
						response = library.readUpNext();
						// State is checked again after the read, since scrolling, a drag or a
						// command may have started meanwhile.
						if (!leaving_activty.get() && !onScrolling && !moving_track.get() && !updateListManually.get()) {
							// Fill up-next lists
							fill_UpNextList(response, true);
							response = library.readUpNextHistory();
							if (!moving_track.get() && !updateListManually.get()) {
								fill_UpNextListHistory(response, true);
								// Maybe nothing changed: check PlayStatus
								int new_TrackPlayStatus = ErnisRemoteActivity.get_PlayStatus();
								int new_TrackPlaySongID = ErnisRemoteActivity.get_CurrentPlaySongID();
								boolean something_changed = false;
								// Count of staged tracks against the count the adapter shows, and
								// the same for history.
								int countforUpdate = Title_updated.size();
								int countforUpdate_act = visible_adapter.getCountforUpdate();
								int Hist_countforUpdate = Hist_Title_updated.size();
								int Hist_countforUpdate_act = visible_adapter.getHistCountforUpdate();
								// Any difference in counts, play status, playing song or header
								// fields counts as a change; the new play status is then stored
								// and its icons redrawn.
								if (countforUpdate_act == countforUpdate
										&& Hist_countforUpdate_act == Hist_countforUpdate
										&& new_TrackPlayStatus == TrackPlayStatus
										&& new_TrackPlaySongID == TrackPlaySongID
										&& main_row == main_row_updated
										&& main_row_count == main_row_count_updated
										&& main_row_ceQl.contentEquals(main_row_ceQl_updated)
										&& main_row_ceQh.contentEquals(main_row_ceQh_updated)
										&& sub_row == sub_row_updated
										&& sub_row_count == sub_row_count_updated
										&& sub_row_ceQl.contentEquals(sub_row_ceQl_updated)
										&& sub_row_ceQh.contentEquals(sub_row_ceQh_updated)
										&& Hist_main_row == Hist_main_row_updated
										&& Hist_main_row_count == Hist_main_row_count_updated
										&& Hist_main_row_ceQl.contentEquals(Hist_main_row_ceQl_updated)
										&& Hist_main_row_ceQh.contentEquals(Hist_main_row_ceQh_updated)) {
									// Same headers and play status: compare the song ids
									for (int x=0; x<countforUpdate_act; x++) {
										// With equal counts the song ids are compared in order, so
										// a reorder of the same tracks counts as a change too.
										// History ids are not compared.
										if (visible_adapter.getSong_ID(x).longValue() != Song_ID_updated.get(x).longValue()) {
											something_changed = true;
											break;
										}
									}
								} else {
									TrackPlayStatus = new_TrackPlayStatus;
									TrackPlaySongID = new_TrackPlaySongID;
									new PlayStatusAsyncTask().execute();
									something_changed = true;
								}
								if (something_changed) {
									Log.w(TAG, "UpNextActivity: UpNextListupdate_Thread: Something changed!");
									// update UI...
									while (getview_is_active.get()) {
										Thread.sleep(20);
									}
									// The lists and rows are rewritten on the UI thread, which lays
									// out the list and binds its rows, and the list view is told at
									// once. This thread waits for the copy. The flag is set there,
									// around the copy alone, so no layout shows unfilled rows.
									final CountDownLatch copied = new CountDownLatch(1);
									runOnUiThread(new Runnable() {
										public void run() {
											background_update.set(true);
											visible_adapter.updateItemTitle(Title_updated);
											visible_adapter.updateItemArtist(Artist_updated);
											visible_adapter.updateItemAlbum(Album_updated);
											visible_adapter.updateItemAlbum_ID(Album_ID_updated);
											visible_adapter.updateItemSong_ID(Song_ID_updated);
											main_row = main_row_updated;
											main_row_count = main_row_count_updated;
											main_row_ceQl = main_row_ceQl_updated;
											main_row_ceQh = main_row_ceQh_updated;
											sub_row = sub_row_updated;
											sub_row_count = sub_row_count_updated;
											sub_row_ceQl = sub_row_ceQl_updated;
											sub_row_ceQh = sub_row_ceQh_updated;
											visible_adapter.updateItemHistTitle(Hist_Title_updated);
											visible_adapter.updateItemHistArtist(Hist_Artist_updated);
											visible_adapter.updateItemHistAlbum(Hist_Album_updated);
											visible_adapter.updateItemHistAlbum_ID(Hist_Album_ID_updated);
											visible_adapter.updateItemHistSong_ID(Hist_Song_ID_updated);
											Hist_main_row = Hist_main_row_updated;
											Hist_main_row_count = Hist_main_row_count_updated;
											Hist_main_row_ceQl = Hist_main_row_ceQl_updated;
											Hist_main_row_ceQh = Hist_main_row_ceQh_updated;
											background_update.set(false);
											visible_adapter.notifyDataSetChanged();
											copied.countDown();
										}
									});
									copied.await();
									// After the copy the list is redrawn unless a drag began
									// meanwhile.
									if (!moving_track.get()) {
										visible_adapter.updateListView();
									}
								}
							}
						}
					}
					background_update.set(false);
					// Wait phase: 121 slices of 50 ms, about 6 s, ended early by destroyThread or
					// by a play-status notice from Global_Variables, whose flag is consumed here.
					int repeat = 121;
					if (!onScrolling) {
						Global_Variables gloVar = Global_Variables.getInstance();
						for (int i=0; i<repeat; i++) {
							if (destroyThread.get()) break;
							if ((gloVar != null) && (gloVar.get_new_playstatusupdate())) {
								gloVar.set_new_playstatusupdate(false);
								break;
							}
							// A pending manual update restarts the countdown, so the next poll
							// comes about 6 s after that update finishes.
							if (updateListManually.get()) {
								i = 0;
							}
							Thread.sleep(50);
						}
					} else {
						// While scrolling it waits 10 slices (121 / 12 in integer division), 500
						// ms, restarting as long as scrolling or a manual update continues.
						for (int i=0; i<(repeat / 12); i++) {
							if (onScrolling || updateListManually.get()) {
								i = 0;
							}
							if (destroyThread.get()) break;
							Thread.sleep(50);
						}
					}
					if (destroyThread.get()) break;
				}catch(InterruptedException e) {
					background_update.set(false);
					e.printStackTrace();
				}
			}

		}
	};

	/**
	 * While scrollValue is non-zero, posts one scroll message every scrollSleepTime ms, replacing
	 * any still pending; it stops once destroyThread is set.
	 */
	protected Thread UpNextListScroll_Thread = new Thread() {
		public void run() {
			while(true) {
				Log.w(TAG, "UpNextActivity: UpNextListScroll_Thread");
				if (destroyThread.get()) break;
				try {
						if (scrollValue != 0) {
							scrollListHandler.removeMessages(-1);
							scrollListHandler.sendEmptyMessage(-1);
						}
						sleep(scrollSleepTime);
						if (destroyThread.get()) break;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

		}
	};

	/**
	 * Parses a queue response. Entries with a ceQn key are tracks and entries with a ceQk key are
	 * headers. With for_Update false it appends to the base lists and header fields and hands the
	 * lists to the adapter; with true it resets and refills only the staging copies.
	 */
	private void fill_UpNextList(List<Response> response, boolean for_Update){
		Log.w(TAG, "UpNextActivity: fill_UpNextList");
		// Base lists are appended to without clearing; only the first load in onServiceConnected
		// uses this branch.
		if (!for_Update) {
			//UpdateItemList
			for(int n = 0; n < response.size(); n++) {
				Response resp = response.get(n);
				try {
					if (resp.containsKey("ceQn")) {
						Title.add(resp.getString("ceQn"));
						Artist.add(resp.getString("ceQr"));
						Album.add(resp.getString("ceQa"));
						Album_ID.add(resp.getNumberString("asai"));
						byte[] ceQs_bytes = resp.getRaw("ceQs");
						long song_id = 0;
						if (ceQs_bytes != null) {
							// The song id is bytes 12 to 15 of the raw ceQs value, most
							// significant first: bytes 00 00 01 02 give 258. The value is built in
							// int arithmetic before widening, so a byte 12 of 0x80 or more gives a
							// negative id; a missing value leaves 0.
							song_id = ((ceQs_bytes[12] & 0xff) << 24 |
									(ceQs_bytes[13] & 0xff) << 16 |
									(ceQs_bytes[14] & 0xff) << 8 |
									(ceQs_bytes[15] & 0xff));
						}
						Song_ID.add(Long.valueOf(song_id));
					} else if (resp.containsKey("ceQk")) {
						// Header entries: a key text containing main fills the main header and one
						// containing sub fills the sub header; other texts are ignored.
						String item_id = resp.getString("ceQk");
						if (item_id != null) {
							if (item_id.contains("main")) {
								main_row = true;
								main_row_ceQl = resp.getString("ceQl");
								main_row_ceQh = resp.getString("ceQh");
								main_row_count = (int)resp.getNumberLong("ceQm");
							} else if (item_id.contains("sub")) {
								sub_row = true;
								sub_row_ceQl = resp.getString("ceQl");
								sub_row_ceQh = resp.getString("ceQh");
								sub_row_count = (int)resp.getNumberLong("ceQm");
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Outside history mode the adapter now holds these same list objects.
			visible_adapter.setCompleteList(Title,Artist,Album,Album_ID,Song_ID);
		} else {
			//UpdateItemList_Updated
			Title_updated.clear();
			// Staging state is reset before each parse, so entries missing from this response do
			// not carry over from the last one.
			Artist_updated.clear();
			Album_updated.clear();
			Album_ID_updated.clear();
			Song_ID_updated.clear();
			main_row_updated = false;
			sub_row_updated = false;
			main_row_count_updated = 0;
			sub_row_count_updated = 0;
			main_row_ceQl_updated = "";
			main_row_ceQh_updated = "";
			sub_row_ceQl_updated = "";
			sub_row_ceQh_updated = "";
			for(int n = 0; n < response.size(); n++) {
				Response resp = response.get(n);
				try {
					if (resp.containsKey("ceQn")) {
						Title_updated.add(resp.getString("ceQn"));
						Artist_updated.add(resp.getString("ceQr"));
						Album_updated.add(resp.getString("ceQa"));
						Album_ID_updated.add(resp.getNumberString("asai"));
						byte[] ceQs_bytes = resp.getRaw("ceQs");
						long song_id = 0;
						if (ceQs_bytes != null) {
							song_id = ((ceQs_bytes[12] & 0xff) << 24 |
									(ceQs_bytes[13] & 0xff) << 16 |
									(ceQs_bytes[14] & 0xff) << 8 |
									(ceQs_bytes[15] & 0xff));
						}
						Song_ID_updated.add(Long.valueOf(song_id));
					} else if (resp.containsKey("ceQk")) {
						String item_id = resp.getString("ceQk");
						if (item_id != null) {
							if (item_id.contains("main")) {
								main_row_updated = true;
								main_row_ceQl_updated = resp.getString("ceQl");
								main_row_ceQh_updated = resp.getString("ceQh");
								main_row_count_updated = (int)resp.getNumberLong("ceQm");
							} else if (item_id.contains("sub")) {
								sub_row_updated = true;
								sub_row_ceQl_updated = resp.getString("ceQl");
								sub_row_ceQh_updated = resp.getString("ceQh");
								sub_row_count_updated = (int)resp.getNumberLong("ceQm");
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Same parsing for the history response; only a key text containing hist makes a header. The
	 * first-load branch does not touch the adapter; buttonHistory hands these lists over later.
	 */
	private void fill_UpNextListHistory(List<Response> response, boolean for_Update){
		Log.w(TAG, "UpNextActivity: fill_UpNextListHistory");
		if (!for_Update) {
			for(int n = 0; n < response.size(); n++) {
				Response resp = response.get(n);
				try {
					if (resp.containsKey("ceQn")) {
						Hist_Title.add(resp.getString("ceQn"));
						Hist_Artist.add(resp.getString("ceQr"));
						Hist_Album.add(resp.getString("ceQa"));
						Hist_Album_ID.add(resp.getNumberString("asai"));
						byte[] ceQs_bytes = resp.getRaw("ceQs");
						long song_id = 0;
						if (ceQs_bytes != null) {
							song_id = ((ceQs_bytes[12] & 0xff) << 24 |
									(ceQs_bytes[13] & 0xff) << 16 |
									(ceQs_bytes[14] & 0xff) << 8 |
									(ceQs_bytes[15] & 0xff));
						}
						Hist_Song_ID.add(Long.valueOf(song_id));
					} else if (resp.containsKey("ceQk")) {
						String item_id = resp.getString("ceQk");
						if (item_id != null) {
							if (item_id.contains("hist")) {
								Hist_main_row = true;
								Hist_main_row_ceQl = resp.getString("ceQl");
								Hist_main_row_ceQh = resp.getString("ceQh");
								Hist_main_row_count = (int)resp.getNumberLong("ceQm");
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			// Reset as in fill_UpNextList before refilling.
			Hist_Title_updated.clear();
			Hist_Artist_updated.clear();
			Hist_Album_updated.clear();
			Hist_Album_ID_updated.clear();
			Hist_Song_ID_updated.clear();
			Hist_main_row_updated = false;
			Hist_main_row_count_updated = 0;
			Hist_main_row_ceQl_updated = "";
			Hist_main_row_ceQh_updated = "";
			for(int n = 0; n < response.size(); n++) {
				Response resp = response.get(n);
				try {
					if (resp.containsKey("ceQn")) {
						Hist_Title_updated.add(resp.getString("ceQn"));
						Hist_Artist_updated.add(resp.getString("ceQr"));
						Hist_Album_updated.add(resp.getString("ceQa"));
						Hist_Album_ID_updated.add(resp.getNumberString("asai"));
						byte[] ceQs_bytes = resp.getRaw("ceQs");
						long song_id = 0;
						if (ceQs_bytes != null) {
							song_id = ((ceQs_bytes[12] & 0xff) << 24 |
									(ceQs_bytes[13] & 0xff) << 16 |
									(ceQs_bytes[14] & 0xff) << 8 |
									(ceQs_bytes[15] & 0xff));
						}
						Hist_Song_ID_updated.add(Long.valueOf(song_id));
					} else if (resp.containsKey("ceQk")) {
						String item_id = resp.getString("ceQk");
						if (item_id != null) {
							if (item_id.contains("hist")) {
								Hist_main_row_updated = true;
								Hist_main_row_ceQl_updated = resp.getString("ceQl");
								Hist_main_row_ceQh_updated = resp.getString("ceQh");
								Hist_main_row_count_updated = (int)resp.getNumberLong("ceQm");
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Only id 0 builds a dialog, a yes/no question; other ids yield null.
	 */
	@Override
	protected Dialog onCreateDialog(int id){
		switch(id) {
		case 0:
			return new AlertDialog.Builder(this)
			.setMessage(R.string.stop_dj_)
			.setCancelable(false)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if (session == null) {
						//do nothing
					}
				}
			})
			.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface	dialog, int id) {
					dialog.cancel();
				}
			}).create();
		}
		return null;
	}

	/**
	 * Scrolling is tracked through the state changes in onScrollStateChanged instead.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {}

	/**
	 * Idle ends scrolling and redraws unless a drag is active, so rows bound with blank covers
	 * during a fling are rebound and can load their covers; every other state marks scrolling.
	 */
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch(scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE :
				onScrolling = false; 
				if (!moving_track.get()) {
					visible_adapter.updateListView();
				}
				break;
			default : onScrolling = true;	
		}
	}

	/**
	 * Static entry that refreshes the latest instance's cover; it does nothing without an instance
	 * or view, or in radio mode.
	 */
	public static void updateCover() {
		if  (thisActivity != null){
			if (coverImage != null) {
				if (!ErnisRemoteActivity.get_radio_is_active()) {
					Bitmap coverT = ErnisRemoteActivity.getTrackCoverERA();
					coverImage.setImageBitmap(coverT);
				}
			}
		}
	}

	/**
	 * Static entry that refreshes the latest instance's title and artist once the views exist.
	 */
	public static void updateTrack() {
		if (thisActivity != null) {
			if (trackName != null && trackArtist != null) {
				if (trackName != null) {
					trackName.setText(ErnisRemoteActivity.getCurrentTrackName());
					trackArtist.setText(ErnisRemoteActivity.getCurrentTrackArtist());
					trackName.setSelected(true);
					trackArtist.setSelected(true);
				}
			}
		}
	}

	/**
	 * Loads one cover; the arguments are the list position and the song id. The worker returns a
	 * cached bitmap or downloads the 83 by 83 artwork, falls back to the empty-cover resource and
	 * caches the result; onPostExecute puts it into the row if that position is still visible.
	 */
	private class LoadPhotoTask extends AsyncTask<Object, Void, Object[]> {
		@Override
		public Object[] doInBackground(Object... args) {
			Bitmap photo = null;
			Integer position = (Integer) args[0];
			Integer song = (Integer) args[1];
			try {
				if (memcache.containsKey(song)) {
					SoftReference<Bitmap> ref = memcache.get(song);
					photo = ref.get();
				}
				if (photo != null) {
					// photo was already in the memory cache
					Log.d(TAG, String.format(Locale.US, "MEMORY cache hit for %s", song.toString()));
				} else {
					// read photo, store in cache
					if (!leaving_activty.get()) {
						byte[] data = RequestHelper.request(String.format(Locale.US, "%s/databases/%d/items/%d/extra_data/artwork?session-id=%s&mw=83&mh=83", session.getRequestBase(), session.databaseId, song, session.sessionId), false, 10000);
						photo = BitmapFactory.decodeByteArray(data, 0, data.length);
					}
					// A failed decode, or a request skipped while leaving, falls back to the empty
					// cover, which is cached too, so later binds hit the cache and request
					// nothing.
					if(photo == null) {
						photo = BitmapFactory.decodeResource(getResources(),R.drawable.empty_cover_83x83);
					}
					memcache.remove(song);
					memcache.put(song,new SoftReference<Bitmap>(photo));
				}
			} catch (Exception e) {
				// An exception from the request leaves photo null and nothing cached;
				// onPostExecute then does nothing.
				Log.w(TAG,"LoadPhotoTask:" + e.getMessage());
			}
			return new Object[] {position, photo};
		}

		@Override
		protected void onPostExecute(Object[] args) {
			Integer position = (Integer)args[0];
			Bitmap cover = (Bitmap)args[1];
			if (cover == null) return;
			try {
				// make sure we still need to update this view
				if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition())
					return;
	
				// Converts the list position to a child index: with first visible 10 and position
				// 12, child 2 is updated.
				position = position - list.getFirstVisiblePosition();
	
				View v = list.getChildAt(position);
				if(leaving_activty.get()) return;
				ImageView cov = (ImageView) v.findViewById(R.id.track_cover);
	
				cov.setImageBitmap(cover);
			} catch (Exception e) {
				Log.d(TAG, "end:" + e.getMessage());
			}
		}
	}

	/**
	 * Adapter over the main track lists and the history lists, switched by history_mode. It
	 * inserts header rows before and among the tracks, mirrors history order, reuses rows of the
	 * cover layout, and coordinates with the refresh code through getview_is_active,
	 * background_update and move_track_in_adapter.
	 */
	public class TracksAdapter extends BaseAdapter {
		private List<String> title = new ArrayList<String>();
		private List<String> artist = new ArrayList<String>();
		private List<String> album = new ArrayList<String>();
		private List<String> album_ID = new ArrayList<String>();
		private List<Long> song_ID = new ArrayList<Long>();
		private List<String> Hist_title = new ArrayList<String>();
		private List<String> Hist_artist = new ArrayList<String>();
		private List<String> Hist_album = new ArrayList<String>();
		private List<String> Hist_album_ID = new ArrayList<String>();
		private List<Long> Hist_song_ID = new ArrayList<Long>();
		protected LayoutInflater inflater;
		protected Context context;

		public TracksAdapter(Context context) {
			super();
			this.context = context;
			this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Tracks plus header rows: a main header of 3, a sub header of 2 and 5 tracks give 7;
		 * history mode has one header row at most. The count is 0 before the first load.
		 */
		public int getCount() {
			if (!search_is_done) {
				return 0;
			}
			int number_rows = 0;
			if (history_mode.get()) {
				if (Hist_main_row && Hist_main_row_count > 0) number_rows++;
				return number_rows + Hist_title.size();
			} else {
				if (main_row && main_row_count > 0) number_rows++;
				if (sub_row && sub_row_count > 0) number_rows++;
				return number_rows + title.size();
			}
		}

		/**
		 * Counts without header rows, for the poller's comparison with the staged lists.
		 */
		public int getCountforUpdate() {
			return title.size();
		}

		public int getHistCountforUpdate() {
			return Hist_title.size();
		}

		/**
		 * Stores the given list objects themselves, not copies: in the history slots in history
		 * mode and in the main slots otherwise.
		 */
		public void setCompleteList(List<String> i_title, List<String> i_artist, List<String> i_album, List<String> i_album_id, List<Long> i_song_id) {
			if (history_mode.get()) {
				Hist_title = i_title;
				Hist_artist = i_artist;
				Hist_album = i_album;
				Hist_album_ID = i_album_id;
				Hist_song_ID = i_song_id;
			} else {
				title = i_title;
				artist = i_artist;
				album = i_album;
				album_ID = i_album_id;
				song_ID = i_song_id;
			}
		}

		/**
		 * Marks data as loaded, posts a refresh unless leaving, and dismisses the loading dialog
		 * if it is still showing.
		 */
		public void updateListView() {
			search_is_done = true;
			if (!leaving_activty.get()) {
				resultsUpdated.removeMessages(-1);
				resultsUpdated.sendEmptyMessage(-1);
			}
			if (progDailog != null) {
				if (progDailog.isShowing()) {
					progDailog.dismiss();
				}
			}
		}

		public String getTitle(int position) {
			return title.get(position);	
		}

		public String getArtist(int position) {
			return artist.get(position);	
		}

		public String getAlbum(int position) {
			return album.get(position);		
		}

		public String getAlbum_ID(int position) {
			return album_ID.get(position);
		}

		public Long getSong_ID(int position) {
			return song_ID.get(position);
		}

		public String getHistTitle(int position) {
			return Hist_title.get(position);	
		}

		public String getHistArtist(int position) {
			return Hist_artist.get(position);	
		}

		public String getHistAlbum(int position) {
			return Hist_album.get(position);		
		}

		public String getHistAlbum_ID(int position) {
			return Hist_album_ID.get(position);
		}

		public Long getHistSong_ID(int position) {
			return Hist_song_ID.get(position);
		}

		/**
		 * The updateItem methods clear the adapter's list and copy the source into it in place,
		 * which also rewrites any activity list shared through setCompleteList.
		 */
		public void updateItemTitle(List<String> i_title) {
			title.clear();
			for (int i = 0; i<i_title.size(); i++) title.add(i_title.get(i));
		}

		public void updateItemArtist(List<String> i_artist) {
			artist.clear();
			for (int i = 0; i<i_artist.size(); i++) artist.add(i_artist.get(i));
		}

		public void updateItemAlbum(List<String> i_album) {
			album.clear();
			for (int i = 0; i<i_album.size(); i++) album.add(i_album.get(i));
		}

		public void updateItemAlbum_ID(List<String> i_album_ID) {
			album_ID.clear();
			for (int i = 0; i<i_album_ID.size(); i++) album_ID.add(i_album_ID.get(i));
		}

		public void updateItemSong_ID(List<Long> i_song_ID) {
			song_ID.clear();
			for (int i = 0; i<i_song_ID.size(); i++) song_ID.add(i_song_ID.get(i));
		}

		public void updateItemHistTitle(List<String> i_Hist_title) {
			Hist_title.clear();
			for (int i = 0; i<i_Hist_title.size(); i++) Hist_title.add(i_Hist_title.get(i));
		}

		public void updateItemHistArtist(List<String> i_Hist_artist) {
			Hist_artist.clear();
			for (int i = 0; i<i_Hist_artist.size(); i++) Hist_artist.add(i_Hist_artist.get(i));
		}

		public void updateItemHistAlbum(List<String> i_Hist_album) {
			Hist_album.clear();
			for (int i = 0; i<i_Hist_album.size(); i++) Hist_album.add(i_Hist_album.get(i));
		}

		public void updateItemHistAlbum_ID(List<String> i_Hist_album_ID) {
			Hist_album_ID.clear();
			for (int i = 0; i<i_Hist_album_ID.size(); i++) Hist_album_ID.add(i_Hist_album_ID.get(i));
		}

		public void updateItemHistSong_ID(List<Long> i_Hist_song_ID) {
			Hist_song_ID.clear();
			for (int i = 0; i<i_Hist_song_ID.size(); i++) Hist_song_ID.add(i_Hist_song_ID.get(i));
		}
		
		/**
		 * Removes the entry at one index from each of the five index-aligned main lists.
		 */
		public void removeItemsOnPosition(int position) {
			title.remove(position);
			artist.remove(position);
			album.remove(position);
			album_ID.remove(position);
			song_ID.remove(position);
		}

		public void removeHistItemsOnPosition(int position) {
			Hist_title.remove(position);
			Hist_artist.remove(position);
			Hist_album.remove(position);
			Hist_album_ID.remove(position);
			Hist_song_ID.remove(position);
		}

		/**
		 * Moves one track in the five main lists only when both indices are in range, then posts a
		 * refresh unless leaving. Example: titles A B C D with moveItem(0, 2) become B C A D.
		 */
		public void moveItem(int fromPosition, int toPosition) {
			if(fromPosition >= 0 && fromPosition <= title.size() - 1 && toPosition >= 0 && toPosition <= title.size() - 1) {
				String s_temp = title.get(fromPosition);
				title.remove(fromPosition);
				title.add(toPosition, s_temp);

				s_temp = artist.get(fromPosition);
				artist.remove(fromPosition);
				artist.add(toPosition, s_temp);

				s_temp = album.get(fromPosition);
				album.remove(fromPosition);
				album.add(toPosition, s_temp);

				s_temp = album_ID.get(fromPosition);
				album_ID.remove(fromPosition);
				album_ID.add(toPosition, s_temp);

				Long temp = song_ID.get(fromPosition);
				song_ID.remove(fromPosition);
				song_ID.add(toPosition, temp);
				if (!leaving_activty.get()) {
					resultsUpdated.removeMessages(-1);
					resultsUpdated.sendEmptyMessage(-1);
				}
			}
		}

		/**
		 * Rows are bound from the lists directly, so item and id are not used.
		 */
		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Binds one row. Position 0 can be a header; other positions are mapped to track indices
		 * around headers, history is mirrored, and covers come from the cache or LoadPhotoTask.
		 * getview_is_active is raised for the call and lowered on each exit, including errors.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			try {
				getview_is_active.set(true);
				Log.w(TAG, "UpNextActivity: getView");
				// While leaving or while the adapter is being reordered, the row is a simple
				// layout without cover and no list is read.
				if (!leaving_activty.get() && !move_track_in_adapter.get()) {
					// History
					int actual_position = position;
					if (history_mode.get()) {
						// History header row, freshly inflated each time, with the bold and normal
						// texts and a delete button that clears the history.
						if (position == 0 && Hist_main_row && (Hist_main_row_count > 0)) {
							//Show text above
							row = inflater.inflate(R.layout.element_upnext_item_main_sub_row, parent, false);
							TextView text_bold = (TextView)row.findViewById(R.id.text_bold);
							TextView text_normal = (TextView)row.findViewById(R.id.text_normal);
							Button delete_btn = (Button)row.findViewById(R.id.button_delete);
							if (Hist_main_row) {
								text_bold.setText(Hist_main_row_ceQl);
								text_normal.setText(Hist_main_row_ceQh);
								text_normal.setSelected(true);
								delete_btn.setClickable(true);
								delete_btn.setOnClickListener(new delete_hist_rowClickListener());
							}
						} else {
							if (Hist_main_row && Hist_main_row_count > 0) {
								actual_position--;
							}
							// Mirror into storage order: with 5 history tracks and a header,
							// position 1 maps to index 4 and position 5 to index 0.
							actual_position = (Hist_title.size() - 1 - actual_position);
							list.setFastScrollEnabled(true);
							if (convertView == null) {
								row = inflater.inflate(R.layout.element_upnext_item_for_listview_with_cover, parent, false);
							} else {
								// A recycled view is reused only when its id is the cover layout's
								// root; any other view is replaced by a fresh inflate.
								switch (convertView.getId()) {
								case R.id.element_upnext_item_for_listview_with_cover:
									break;
								default:
									row = inflater.inflate(R.layout.element_upnext_item_for_listview_with_cover, parent, false);
									break;
								}
							}
							if (Hist_title.get(actual_position) != null) {
								// While lists are being rewritten, text and cover stay unbound;
								// the redraw after the copy binds them.
								if(!background_update.get()) {
									ImageView delete_btn = (ImageView)row.findViewById(R.id.track_delete);
									delete_btn.setVisibility(View.GONE);
									ImageView btn = (ImageView)row.findViewById(R.id.dragndrop_slider);
									btn.setVisibility(View.GONE);
									TextView text_lib_title = (TextView)row.findViewById(R.id.title);
			   						text_lib_title.setText(Hist_title.get(actual_position));
			   						text_lib_title.setSelected(true);
									TextView artist = (TextView)row.findViewById(R.id.artist);
									artist.setText(Hist_artist.get(actual_position));
									artist.setSelected(true);
									TextView text_track_album = (TextView)row.findViewById(R.id.album);
									text_track_album.setText(Hist_album.get(actual_position));
									text_track_album.setSelected(true);
									// Binds under 60 ms apart while scrolling count as fast
									// scrolling: only cached covers are shown and no download
									// starts.
									Date date = new Date();
									long timestamp = date.getTime();
									long diff = timestamp - lasttime;
									lasttime = timestamp;
									int song_id = (int)Hist_song_ID.get(actual_position).longValue();
									if (onScrolling && (diff < 60)) {
										// while scrolling fast: we don't want the app to kill itself loading stuff 
										if (memcache.containsKey(song_id)) {
											Bitmap photo = memcache.get(song_id).get();
											if (photo != null) {
												((ImageView) row.findViewById(R.id.track_cover)).setImageBitmap(photo);
											} else {
												((ImageView) row.findViewById(R.id.track_cover)).setImageResource(R.drawable.blank_cover_83x83);
											}
										} else {
											((ImageView) row.findViewById(R.id.track_cover)).setImageResource(R.drawable.blank_cover_83x83);
										}
									} else {
										// load image from cache if it exists, otherwise start a new thread to load the image
										if (memcache.containsKey(song_id)) {
											Bitmap photo = memcache.get(song_id).get();
											if (photo != null) {
												((ImageView) row.findViewById(R.id.track_cover)).setImageBitmap(photo);
											} else {
												((ImageView) row.findViewById(R.id.track_cover)).setImageResource(R.drawable.blank_cover_83x83);
												// The raw list position, not the track index, is
												// passed so LoadPhotoTask can find the visible
												// child; a reclaimed cache entry is reloaded like a
												// missing one.
												new LoadPhotoTask().execute(Integer.valueOf(position), Integer.valueOf(song_id));
											}
										} else {
											((ImageView) row.findViewById(R.id.track_cover)).setImageResource(R.drawable.blank_cover_83x83);
											new LoadPhotoTask().execute(Integer.valueOf(position), Integer.valueOf(song_id));
										}
									}
								}
							}
						}
					} else {
						//List
						if (position == 0 && ((main_row && (main_row_count > 0)) || (sub_row && sub_row_count > 0))) {
							//Show text above
							row = inflater.inflate(R.layout.element_upnext_item_main_sub_row, parent, false);
							TextView text_bold = (TextView)row.findViewById(R.id.text_bold);
							TextView text_normal = (TextView)row.findViewById(R.id.text_normal);
							Button delete_btn = (Button)row.findViewById(R.id.button_delete);
							// The top header is the main header when main_row is set, otherwise
							// the sub header; each delete button clears its own section.
							if (main_row) {
								text_bold.setText(main_row_ceQl);
								text_normal.setText(main_row_ceQh);
								text_normal.setSelected(true);
								delete_btn.setClickable(true);
								delete_btn.setOnClickListener(new delete_main_rowClickListener());
							} else {
								text_bold.setText(sub_row_ceQl);
								text_normal.setText(sub_row_ceQh);
								text_normal.setSelected(true);
								delete_btn.setClickable(true);
								delete_btn.setOnClickListener(new delete_sub_rowClickListener());
							}
						} else {
							//Show list
							if ((main_row && (main_row_count > 0)) || (sub_row && sub_row_count > 0)) {
								actual_position--;
							}
							// With both headers, the sub header sits at track index
							// main_row_count: with 3 main tracks, position 4 shows it.
							if (sub_row && sub_row_count > 0 && main_row) {
								//Show text above
								if (actual_position == main_row_count) {
									row = inflater.inflate(R.layout.element_upnext_item_main_sub_row, parent, false);
									TextView text_bold = (TextView)row.findViewById(R.id.text_bold);
									TextView text_normal = (TextView)row.findViewById(R.id.text_normal);
									Button delete_btn = (Button)row.findViewById(R.id.button_delete);
									text_bold.setText(sub_row_ceQl);
									text_normal.setText(sub_row_ceQh);
									text_normal.setSelected(true);
									delete_btn.setClickable(true);
									delete_btn.setOnClickListener(new delete_sub_rowClickListener());
									// Lowered here because this path returns before the common
									// reset.
									getview_is_active.set(false);
									return row;
								}
							}

							// Rows below the sub header shift up by one: with 3 main tracks,
							// position 5 becomes index 3.
							if (sub_row && sub_row_count > 0 && main_row) {
								if (actual_position > main_row_count) {
									actual_position--;
								}
							}
							list.setFastScrollEnabled(true);
							if (convertView == null) {
								row = inflater.inflate(R.layout.element_upnext_item_for_listview_with_cover, parent, false);
							} else {
								switch (convertView.getId()) {
								case R.id.element_upnext_item_for_listview_with_cover:
									break;
								default:
									row = inflater.inflate(R.layout.element_upnext_item_for_listview_with_cover, parent, false);
									break;
								}
							}
							// The background is reset on each bind, undoing the tint onStartDrag
							// put on a dragged row if the view is recycled.
							row.findViewById(R.id.element_upnext_item_for_listview_with_cover).setBackgroundResource(R.drawable.holo_background_bright_button);
							ImageView delete_btn = (ImageView)row.findViewById(R.id.track_delete);
							ImageView btn = (ImageView)row.findViewById(R.id.dragndrop_slider);
							btn.setVisibility(View.VISIBLE);
							if (edit_Mode) {
								delete_btn.setVisibility(View.VISIBLE);
								// The listener keeps this bind's track index; a recycled row gets
								// a new listener on its next bind.
								delete_btn.setOnClickListener(new imageViewClickListener(actual_position));
							} else {
								delete_btn.setVisibility(View.GONE);
							}
							if (title.get(actual_position) != null) {
								if(!background_update.get()) {
									TextView text_lib_title = (TextView)row.findViewById(R.id.title);
			   						text_lib_title.setText(title.get(actual_position));
			   						text_lib_title.setSelected(true);
									TextView text_track_artist = (TextView)row.findViewById(R.id.artist);
									text_track_artist.setText(artist.get(actual_position));
									text_track_artist.setSelected(true);
									TextView text_track_album = (TextView)row.findViewById(R.id.album);
									text_track_album.setText(album.get(actual_position));
									text_track_album.setSelected(true);
									Date date = new Date();
									long timestamp = date.getTime();
									long diff = timestamp - lasttime;
									lasttime = timestamp;
									int song_id = (int)song_ID.get(actual_position).longValue();
									if (onScrolling && (diff < 60)) {
										// while scrolling fast: we don't want the app to kill itself loading stuff 
										if (memcache.containsKey(song_id)) {
											Bitmap photo = memcache.get(song_id).get();
											if (photo != null) {
												((ImageView) row.findViewById(R.id.track_cover)).setImageBitmap(photo);
											} else {
												((ImageView) row.findViewById(R.id.track_cover)).setImageResource(R.drawable.blank_cover_83x83);
											}
										} else {
											((ImageView) row.findViewById(R.id.track_cover)).setImageResource(R.drawable.blank_cover_83x83);
										}
									} else {
										// load image from cache if it exists, otherwise start a new thread to load the image
										if (memcache.containsKey(song_id)) {
											Bitmap photo = memcache.get(song_id).get();
											if (photo != null) {
												((ImageView) row.findViewById(R.id.track_cover)).setImageBitmap(photo);
											} else {
												((ImageView) row.findViewById(R.id.track_cover)).setImageResource(R.drawable.blank_cover_83x83);
												new LoadPhotoTask().execute(Integer.valueOf(position), Integer.valueOf(song_id));
											}
										} else {
											((ImageView) row.findViewById(R.id.track_cover)).setImageResource(R.drawable.blank_cover_83x83);
											new LoadPhotoTask().execute(Integer.valueOf(position), Integer.valueOf(song_id));
										}
									}
								}
							}
						}
					}
				} else {
					// Leaving or moving: simple row without cover
					row = inflater.inflate(R.layout.element_playlist_item_for_listview_without_cover, parent, false);
				}
				getview_is_active.set(false);
			} catch (Exception e) {
				getview_is_active.set(false);
				Log.d(TAG, String.format(Locale.US, "onCreate Error: %s", e.getMessage()));
			}
			return row;
		}
	}

	// Listener for auto scrolling and moving rows while dragging
	private PositionListener mPositionListener = new PositionListener() {
		// Sets auto-scroll from a signed value: positive scrolls down with that sleep and negative
		// scrolls up with its magnitude, so -150 means up every 150 ms. Zero restores 400 ms,
		// stops, and sends one last message that reselects the first visible row.
		public void setScrollingSleepTime(int value) {
			ListAdapter adapter = getListAdapter();
			if (adapter instanceof TracksAdapter) {
				if (value > 0) {
					scrollSleepTime = value;
					scrollValue = 1;
				} else if (value < 0) {
					scrollSleepTime = value * -1;
					scrollValue = -1;
				} else {
					scrollSleepTime = 400;
					scrollValue = 0;
					scrollListHandler.removeMessages(-1);
					scrollListHandler.sendEmptyMessage(-1);
				}
			}
		}

		// Reorders the adapter during a drag: it blocks getView with move_track_in_adapter, waits
		// for any getView in progress, adjusts the positions for the sub header and moves the
		// item.
		public void OnMovingItem(int pos_start, int pos_stop) {
			ListAdapter adapter = getListAdapter();
			if (adapter instanceof TracksAdapter) {
				move_track_in_adapter.set(true);
				while (getview_is_active.get()) {
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// With a sub header, crossing it changes the main section's size. Example:
				// main_row_count 3, moving from 5 to 2 gives start 4, count 4 and moveItem(4, 2);
				// moving from 1 to 5 gives stop 4, count 2 and moveItem(1, 4).
				if (sub_row) {
					if ((pos_start > main_row_count) && (pos_stop <= main_row_count)) {
						// From bottom to top
						if (pos_start > main_row_count) pos_start--;
						main_row_count++;
					} else if ((pos_start <= (main_row_count - 1)) && (pos_stop >= main_row_count)) {
						// From top to bottom
						if (pos_stop >= main_row_count) pos_stop--;
						main_row_count--;
					} else {
						if (pos_start > main_row_count) pos_start--;
						if (pos_stop >= main_row_count) pos_stop--;
					}
				}
				((TracksAdapter)adapter).moveItem(pos_start,pos_stop);
				move_track_in_adapter.set(false);

			}
		}

		// Called by the list as a drag starts and ends; both refresh paths skip their copies while
		// it is true.
		public void moveStatus(boolean moving) {
			moving_track.set(moving);
		}

		// Sends the one move command on drop. Positions are adjusted with the main count captured
		// at drag start, and drops next to the sub header that move nothing only trigger a
		// refresh. Without a sub header, 3 to 1 sends move(3, 0), 1 to 3 sends move(1, 3), and
		// equal positions send nothing.
		public void moveItemFinally(int pos_start, int pos_stop) {
			int pos_start_actual = pos_start;
			int pos_stop_actual = pos_stop;
			
			// Example with captured count 3: from 2 to 6 the stop drops to 5 and move(2, 5) is
			// sent; from 2 to 4 the stop drops to 3 and move(2, 3) is sent; from 3 to 4 only
			// refreshes.
			if (sub_row) {
					if (pos_start <= main_row_count_start_value_for_moving) {
						//Moved down to moved up
						if (pos_stop_actual > main_row_count_start_value_for_moving) {
							//But dropped at inactive position
							if (pos_stop_actual == (main_row_count_start_value_for_moving + 1) && (pos_stop_actual - pos_start_actual) <= 1) {
								updateListManually.set(true);
								new UpdateListManuallyAsyncTask().execute();
								return;
							}
							pos_stop_actual--;
						}
					} else {
						//Moved up to moved down
						if (pos_stop_actual == (main_row_count_start_value_for_moving + 1)) {
							//Dropped at last active upper position
							if ((pos_start_actual - pos_stop) <= 1) {
								updateListManually.set(true);
								new UpdateListManuallyAsyncTask().execute();
								return;
							}
						} else if (pos_stop_actual > (main_row_count_start_value_for_moving + 1)) {
							//Dropped under inactive bottom position
							pos_stop_actual--;
						}
						pos_start_actual--;
					}
			}
			// Both positions must be at least 1 here; when moving up, the stop is decremented
			// before sending.
			if (pos_start_actual >= 1 && pos_stop_actual >= 1) {
				//Real position for upnext-move-command (here position and controlposition are the same --> 0-based)
				if (pos_start_actual > pos_stop_actual) {
					pos_stop_actual--;
					updateListManually.set(true);
					session.controlUpNextMoveTrack(pos_start_actual,pos_stop_actual);
					new UpdateListManuallyAsyncTask().execute();
				} else if (pos_start_actual < pos_stop_actual) {
					updateListManually.set(true);
					session.controlUpNextMoveTrack(pos_start_actual,pos_stop_actual);
					new UpdateListManuallyAsyncTask().execute();
				}
			}
		}

		// Lets the list read the current main section size during a drag.
		public int getMain_row_count() {
			return main_row_count;
		}
	};
	
	// Listener for start and end of dragging a row
	private DragListener mDragListener = new DragListener() {
		// Captures the main count at drag start, because OnMovingItem changes main_row_count while
		// dragging and moveItemFinally needs the original; the dragged row is tinted.
		public void onStartDrag(View itemView) {
			if (itemView != null) {
				main_row_count_start_value_for_moving = main_row_count;
				itemView.setBackgroundColor(getResources().getColor(R.color.holo_background_light_grey_half_transparent));
			}
		}

		// Restores the row background, stops auto-scroll with a 300 ms sleep and sends one
		// message, which reselects the first visible row.
		public void onStopDrag(View itemView) {
			if (itemView != null) {
				itemView.setBackgroundResource(R.drawable.holo_background_bright_button);
				scrollSleepTime = 300;
				scrollValue = 0;
				scrollListHandler.removeMessages(-1);
				scrollListHandler.sendEmptyMessage(-1);
			}
		}
	};
	
}
