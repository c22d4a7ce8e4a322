/*
 * Shows the tracks of one album from a remote music library and lets the user play, queue, vote
 * for or rate them. onStart binds to Background_Service. Once it connects, a worker thread reads
 * the album through Library and fills AlbumWahlAdapter with an album header entry, an optional
 * action row and the tracks. That thread then starts a polling thread that keeps the current-track
 * highlight and the play button in step with ErnisRemoteActivity. Click and context-menu handlers
 * pick their action from mode flags taken from Global_Variables (DJ request, DJ guest, DJ active,
 * up-next add, iTunes11), send commands through Session and often finish with a result code.
 * Worker threads, AsyncTasks and the UI thread share the status fields, the rating list and two
 * AtomicBoolean flags that tell background work to stop touching the screen.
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
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RatingBar.OnRatingBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import de.ZendeDor.Remote.Trial.R;
import de.ZendeDor.Remote.daap.Library;
import de.ZendeDor.Remote.daap.RequestHelper;
import de.ZendeDor.Remote.daap.Response;
import de.ZendeDor.Remote.daap.Session;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The static fields (adapter, prefs, global_variables, control_button_size, iTunes11,
 * add_to_upnext_possible, thisActivity) are reassigned by each onCreate, so the static handlers
 * and any code reading them act on the most recently created instance.
 */
public class AlbumWahlActivity extends BaseBrowseActivity {

	public final static String TAG = AlbumWahlActivity.class.toString();
	protected static Global_Variables global_variables;
	protected Library library;
	protected Session session;
	protected boolean dj_request_modus = false;
	protected boolean dj_activ = false;
	protected ListView list;
	protected Background_Service backend;
	protected static AlbumWahlAdapter adapter;
	/**
	 * Album covers keyed by item id. Soft references let the garbage collector reclaim bitmaps, in
	 * which case get() returns null and the cover is fetched again. The map is synchronized
	 * because LoadPhotoTask writes it from a background thread while getView reads it on the UI
	 * thread.
	 */
	protected Map<Integer, SoftReference<Bitmap>> memcache = Collections.synchronizedMap(new HashMap<Integer, SoftReference<Bitmap>>());
	/**
	 * Play status and current song id are written by the loader thread, the polling thread and
	 * PlayStatusAsyncTask from ErnisRemoteActivity's values, and read on the UI thread to choose
	 * the pause icon and to highlight the playing row.
	 */
	private int CurrentPlayStatus = 0;
	private int CurrentPlaySongID = 0;
	/**
	 * Song ids this user has voted for, taken from Global_Variables in onCreate; a match gives a
	 * row the voted layout and turns a vote action into an unvote.
	 */
	protected List<Long> Global_Voting_List = new ArrayList<Long>();
	/**
	 * Set in onDestroy and before every finish; the polling thread loop ends when it sees true.
	 */
	protected final AtomicBoolean destroyThread = new AtomicBoolean(false);
	/**
	 * Set in onStop and before every finish, and cleared again in onStart. The loader thread,
	 * photo loading, searchDone and getView check it so they stop updating views of a screen that
	 * is going away.
	 */
	protected final AtomicBoolean leaving_activty = new AtomicBoolean(false);
	private boolean dj_guest_mode = false;
	private static AlbumWahlActivity thisActivity;

	/**
	 * Album entries as returned by readAlbumWahl; the adapter keeps its own list built from these.
	 */
	protected List<Response> response = new LinkedList<Response>();
	protected RatingBar ratingBarSetting;
	private ProgressDialog progDailog;
	protected final AtomicBoolean getViewActiv = new AtomicBoolean(false);
	protected boolean randomplay_possible = false;
	/**
	 * Star ratings from 0 to 5, indexed by list position like the adapter's results;
	 * rating_position is the index the rating bar writes back to after a change.
	 */
	protected List<Long> rating_list = new LinkedList<Long>();
	protected int rating_position = 0;

	protected static int control_button_size = Constants.SMALL;
	protected static SharedPreferences prefs;
	protected Bitmap blank;
	protected String intend_albumid;
	protected String intend_artist;
	protected String intend_album;
	protected boolean search_is_done = false;
	protected static boolean iTunes11 = false;
	protected boolean up_next_add_state = false;
	/**
	 * Static. onCreate clears it first, so DJ request and guest mode never keep the value left by
	 * an earlier instance.
	 */
	protected static boolean add_to_upnext_possible = false;
	/**
	 * The song id that the rating bar sends to the server on change; it is set together with
	 * rating_position by every rate-song menu item and by the row touch listener.
	 */
	private long ratingChangeSongID;
	protected ImageView controlPrev;
	protected ImageView controlNext;
	protected ImageView controlPause;

	/**
	 * searchDone posts its refresh here. Removing pending -1 messages before each send keeps at
	 * most one refresh queued. Being static, it refreshes the adapter of the most recently created
	 * instance.
	 */
	public static Handler resultsUpdated = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			adapter.notifyDataSetChanged();
		}
	};

	/**
	 * Genius worker threads post message -1 here instead of making the toast themselves. The toast
	 * uses thisActivity, which is the instance most recently created.
	 */
	public static Handler showGeniusNegativeAnswer = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Toast toast = Toast.makeText(thisActivity, thisActivity.getString(R.string.error_genius),
					Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	};
	
	@Override
	public void onStart() {
		// Leaving the flag false again lets photo loading and list refreshes resume after the
		// screen comes back from the background.
		super.onStart();
		Log.w(TAG, "AlbumWahlActivity: onStart");
		leaving_activty.set(false);

		/* Connect to the Background Backend Service. */
		getApplicationContext().bindService(new Intent(this, Background_Service.class), connection,
				Context.BIND_AUTO_CREATE);
	}
	
	@Override
	protected void onResume() {
		// Reading the preference on every resume makes a change made in settings apply when the
		// user returns. Adding one flag and clearing the other keeps the two window flags from
		// conflicting.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean is_fullscreen = prefs.getBoolean("fullscreen",false);
		if(is_fullscreen){
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		}else{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		super.onResume();
	}

	// -------------------------------------------------------------------

	@Override
	public void onStop() {
		super.onStop();
		Log.w(TAG, "AlbumWahlActivity: onStop");
		// The flag is raised before unbinding so that background work still running sees the
		// screen as leaving.
		leaving_activty.set(true);
		getApplicationContext().unbindService(connection);
	}

	// -------------------------------------------------------------------

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.w(TAG, "AlbumWahlActivity: onDestroy");
		// Stops the polling thread; the loop checks this flag after each 200 ms sleep.
		destroyThread.set(true);
	}

	/**
	 * Back first closes an open rating bar and leaves only on a second press. For BACK the method
	 * still falls through and returns false. Volume keys change the remote volume by 5 steps
	 * through ErnisRemoteActivity and return true so the device volume stays unchanged. Without a
	 * session they return false, and the system handles the key.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (ratingBarSetting.getVisibility() == View.VISIBLE) {
				ratingBarSetting.setVisibility(View.INVISIBLE);
			} else {
				leaving_activty.set(true);
				destroyThread.set(true);
				finish();
			}
		}
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			if (session == null)
				return false;
			if (global_variables.get_ernisremoteactivity_isdestroyed() == false)
				ErnisRemoteActivity.incrementVolume(5);
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			if (session == null)
				return false;
			if (global_variables.get_ernisremoteactivity_isdestroyed() == false)
				ErnisRemoteActivity.incrementVolume(-5);
			return true;
		}
		return false;
	}

	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		thisActivity=this;
		Log.w(TAG, "AlbumWahlActivity: onCreate");

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Any other value falls back to SMALL.
		String size_value = prefs.getString("layout_button_size_value", "SMALL");
		// Example: "LARGE" gives Constants.LARGE, while an empty or unknown string gives SMALL.
		// The chosen size selects the drawable set for all three control buttons.
		if (size_value != null)
			if (size_value.length() != 0)
				if (size_value.contentEquals("MEDIUM"))
					control_button_size = Constants.MEDIUM;
				else if (size_value.contentEquals("LARGE"))
					control_button_size = Constants.LARGE;
				else
					control_button_size = Constants.SMALL;
			else
				control_button_size = Constants.SMALL;

		// The mode flags are copied once here; the item click handler reads dj_request_modus and
		// dj_activ again so a change made elsewhere takes effect on the next tap.
		global_variables = Global_Variables.getInstance();
		iTunes11 = global_variables.get_iTunes11();
		dj_request_modus = global_variables.get_dj_request_state();
		up_next_add_state = global_variables.get_up_next_add_state();
		dj_activ = global_variables.get_dj_function_active_state();
		dj_guest_mode = global_variables.get_dj_guest_mode();
		// Layout choice: guest mode alone gets the plain list, request mode (with or without
		// guest) gets the request layout, and up-next add gets its own layout. Only the remaining
		// case inflates the play controls, so controlPrev, controlNext and controlPause stay null
		// everywhere else.
		if (dj_request_modus == true || dj_guest_mode == true) {
			if (dj_guest_mode == true && dj_request_modus == false) {
				setContentView(R.layout.background_standard_list);
			} else {
				setContentView(R.layout.background_standard_list_dj_request);
			}
		} else {
			if (up_next_add_state == true) {
				setContentView(R.layout.background_standard_list_upnext_add_songs);
			} else {
				setContentView(R.layout.background_standard_list_control_play);
				controlPause = (ImageView) findViewById(R.id.control_pause);
				controlPrev = (ImageView) findViewById(R.id.control_prev);
				controlNext = (ImageView) findViewById(R.id.control_next);
				// The pause control starts with the play icon; PlayStatusAsyncTask swaps it for
				// the pause icon once it learns that playback is running.
				if (control_button_size == Constants.MEDIUM)
					controlPause.setImageResource(R.drawable.audio_m_play_btn);
				else if (control_button_size == Constants.LARGE)
					controlPause.setImageResource(R.drawable.audio_l_play_btn);
				else
					controlPause.setImageResource(R.drawable.audio_s_play_btn);
				// While DJ mode is active, previous and next are hidden; their click listeners
				// also check dj_activ before sending anything.
				if (dj_activ == true) {
					controlPrev.setVisibility(View.INVISIBLE);
					controlNext.setVisibility(View.INVISIBLE);
				} else {
					if (control_button_size == Constants.MEDIUM) {
						controlPrev.setImageResource(R.drawable.audio_m_previous);
						controlNext.setImageResource(R.drawable.audio_m_next);
					} else if (control_button_size == Constants.LARGE) {
						controlPrev.setImageResource(R.drawable.audio_l_previous);
						controlNext.setImageResource(R.drawable.audio_l_next);
					} else {
						controlPrev.setImageResource(R.drawable.audio_s_previous);
						controlNext.setImageResource(R.drawable.audio_s_next);
					}
				}
			}
		}
		// The optional action row at list position 1 exists only outside request and guest mode.
		// iTunes11 servers get the add-to-up-next row, others get the random-play row.
		add_to_upnext_possible = false;
		if (dj_request_modus == false && dj_guest_mode == false) {
			if (!global_variables.get_iTunes11()) {
				randomplay_possible = true;
				add_to_upnext_possible = false;
			} else {
				randomplay_possible = false;
				add_to_upnext_possible = true;
			}
		}
		Global_Voting_List = global_variables.get_my_voting_count_list();
		this.list = getListView();
		// The adapter is also stored in the static field, which resultsUpdated and the loader
		// thread use.
		this.setListAdapter(adapter = new AlbumWahlAdapter(this));
		Intent i = getIntent();
		// The album id is passed to Session for playing and to Library for reading. An empty
		// artist marks a compilation and picks the compilation row layouts and the "various"
		// label.
		this.intend_albumid = i.getStringExtra(Intent.EXTRA_TITLE);
		this.intend_artist = i.getStringExtra("Artist");
		this.intend_album = i.getStringExtra("Album");
		Log.w(TAG, "1 " + intend_albumid);
		Log.w(TAG, "2 " + intend_artist);
		Log.w(TAG, "3 " + intend_album);
		registerForContextMenu(this.getListView());
		// The progress dialog stays up until searchDone dismisses it; it is cancelable so the user
		// can close it while loading.
		this.progDailog = ProgressDialog.show(this, this.getString(R.string.loading_album),
				this.getString(R.string.please_wait___), true);
		progDailog.setCancelable(true);

		ratingBarSetting = (RatingBar) findViewById(R.id.rating_bar_set);
		// Only user changes of at most 5 stars are sent. Example: 3.5 stars sends (long)(3.5 / 5 *
		// 100) = 70 to the server, while rating_list stores (long) 3.5 = 3 at rating_position.
		// searchDone then redraws the row.
		ratingBarSetting.setOnRatingBarChangeListener(new OnRatingBarChangeListener() {
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
				if (fromUser == true & rating <= 5) {
					if (session == null)
						return;
					session.controlRating((long) (rating / 5 * 100), ratingChangeSongID);
					ratingBarSetting.setVisibility(View.INVISIBLE);
					rating_list.set(rating_position, (long) rating);
					adapter.searchDone();
				}
			}
		});

		/* Buttons */
		if (this.controlPrev != null) {
			this.controlPrev.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (session == null)
						return;
					ratingBarSetting.setVisibility(View.INVISIBLE);
					if (dj_activ == false) {
						session.controlPrev();
						new PlayStatusAsyncTask().execute();
					}
				}
			});
		}
		if (this.controlNext != null) {
			this.controlNext.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (session == null)
						return;
					ratingBarSetting.setVisibility(View.INVISIBLE);
					if (dj_activ == false) {
						session.controlNext();
						new PlayStatusAsyncTask().execute();
					}
				}
			});
		}
		if (this.controlPause != null) {
			this.controlPause.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (session == null)
						return;
					ratingBarSetting.setVisibility(View.INVISIBLE);
					// Play or pause is chosen from the last polled status. PlayStatusAsyncTask
					// then reads the status again and updates the button icon.
					if (CurrentPlayStatus == Constants.STATE_PLAYING) {
						session.controlPause();
					} else {
						session.controlPlay();
					}
					new PlayStatusAsyncTask().execute();
				}
			});
		}

		/* *Liste* */
		this.getListView().setOnItemClickListener(new OnItemClickListener() {
			// Position 0 is the album header and is ignored. Position 1 can be the random-play or
			// add-to-up-next row, and later positions are tracks. An open rating bar is closed
			// first, and that tap does nothing else.
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					if (ratingBarSetting.getVisibility() == View.VISIBLE) {
						ratingBarSetting.setVisibility(View.INVISIBLE);
					} else {
						dj_request_modus = global_variables.get_dj_request_state();
						dj_activ = global_variables.get_dj_function_active_state();
						if (session == null || position == 0)
							return;
						// The random-play row starts the album shuffled and returns
						// ALBUM_RANDOMPLAY. In DJ mode it first asks, through dialog 0, whether to
						// stop DJ.
						if ((randomplay_possible == true) && (position == 1)) {
							if (dj_activ == false) {
								leaving_activty.set(true);
								destroyThread.set(true);
								session.controlPlayAlbumRandomly(intend_albumid);
								setResult(Constants.ALBUM_RANDOMPLAY);
								finish();
							} else {
								showDialog(0);
							}
						} else if (dj_request_modus == false) {
							if (dj_activ == false) {
								if (dj_guest_mode == false) {
									if (randomplay_possible == true) {
										leaving_activty.set(true);
										destroyThread.set(true);
										// With the random row, tracks start at position 2.
										// Example: position 2 plays album track 0 and position 5
										// plays track 3.
										session.controlPlayAlbum(intend_albumid, position - 2);
										setResult(RESULT_OK, new Intent());
										finish();
									} else {
										// On iTunes11, position 1 is the add-to-up-next row. A
										// track tap adds the song in up-next add mode, offers the
										// clear or don't-clear choice in the context menu when up
										// next is active, and otherwise plays the album from that
										// song.
										if (global_variables.get_iTunes11() == true) {
											if (add_to_upnext_possible == true && position == 1) {
												leaving_activty.set(true);
												destroyThread.set(true);
												session.controlUpNextAddAlbum(intend_albumid);
												finish();
											} else {
												Response row = (Response) adapter.getItem(position);
												Long songID = row.getNumberLong("miid");
												if (up_next_add_state == true) {
													session.controlUpNextAddSong(songID);
													global_variables.set_up_next_active_status(true);
													adapter.searchDone();
												} else if (global_variables.get_up_next_active_status() == true) {
													openContextMenu(view);
												} else {
													destroyThread.set(true);
													session.controlPlayAlbumiTunes11(songID, intend_albumid);
													setResult(RESULT_OK, new Intent());
													finish();
												}
											}
										} else {
											leaving_activty.set(true);
											destroyThread.set(true);
											// No action row is shown, as on a non-iTunes11 album
											// with a single track, so position 1 plays track 0.
											session.controlPlayAlbum(intend_albumid, position - 1);
											setResult(RESULT_OK, new Intent());
											finish();
										}
									}
								}
							} else {
								// With DJ active, a tap opens the DJ context menu instead of
								// playing.
								openContextMenu(view);
							}
						} else {
							// In DJ request mode a tap toggles the user's vote for the song. The
							// voted check runs only while DJ is active, so otherwise every tap
							// votes.
							Response row = (Response) adapter.getItem(position);
							Long songID = row.getNumberLong("miid");
							String songName = row.getString("minm");
							boolean vote = false;
							if (dj_activ == true)
								for (int i = 0; i < Global_Voting_List.size(); i++) {
									if (Global_Voting_List.get(i).longValue() == songID.longValue()) {
										vote = true;
										break;
									}
								}
							if (vote == false) {
								// A false result from controlVoteDJSong is reported as the
								// two-votes limit, and the list is not refreshed.
								if (session.controlVoteDJSong(songID) == false) {
									Toast toast = Toast.makeText(AlbumWahlActivity.this,
											getString(R.string.two_votes_allowed), Toast.LENGTH_SHORT);
									toast.setGravity(Gravity.CENTER, 0, 0);
									toast.show();
									return;
								} else {
									Toast toast = Toast.makeText(AlbumWahlActivity.this,
											"'" + songName + getString(R.string._added_to_dj_list), Toast.LENGTH_SHORT);
									toast.setGravity(Gravity.CENTER, 0, 0);
									toast.show();
								}
							} else {
								session.controlUnVoteDJSong(songID);
								Toast toast = Toast.makeText(AlbumWahlActivity.this,
										"'" + songName + getString(R.string._removed_from_dj_list), Toast.LENGTH_SHORT);
								toast.setGravity(Gravity.CENTER, 0, 0);
								toast.show();
							}
							// The refresh redraws rows so that voted songs switch layout.
							adapter.searchDone();
						}
					}
				} catch (Exception e) {
					Log.w(TAG, "onItemClick:" + e.getMessage());
				}
			}
		});
	}

	// *****////////////////////////////////////////////////////// Connection ////////////////////////////////////////////////////////*****//

	/**
	 * The connection for the service.
	 */
	public ServiceConnection connection = new ServiceConnection() {

		// --------------------------------------------------------------------------

		public void onServiceConnected(ComponentName name, IBinder binder) {

			/* Get a pointer to the service. */
			// (we use the local service binder.)
			try {

				Log.w(TAG, "AlbumWahlActivity: connection");

				// The service and this activity share a process, so the binder is the service's
				// local binder.
				backend = ((Background_Service.BackendBinder) binder).getService();

				/* Check if a session already exists. */
				session = backend.getSession(false);

				/* If no session could be acquired. */
				if (session == null) {

					/* End the search without results. */
					adapter.searchDone();

					return;
				}

				// getCount stays 0 until the first searchDone. A rebind after onStop/onStart
				// therefore reloads nothing once tracks are shown; it only refreshes. A rebind
				// while the loader still reads (library is set when it starts) starts no second one.
				if (adapter.getCount() == 0) {
					if (library != null)
						return;

					/* Create the appropriate library. */
					library = new Library(session);
					// The loader fills this screen's adapter, even after a newer screen has
					// replaced the static one.
					final AlbumWahlAdapter adapter = AlbumWahlActivity.adapter;
					new Thread() {
						@Override
						public void run() {
							Log.w(TAG, "AlbumWahlActivity: connection: Thread!");
							if (library == null)
								return;
							// The status is read before loading, so the first draw already
							// highlights the playing track.
							CurrentPlayStatus = ErnisRemoteActivity.get_PlayStatus();
							CurrentPlaySongID = ErnisRemoteActivity.get_CurrentPlaySongID();
							// A blocking read of the album's entries on this worker thread, not
							// the UI thread.
							response = library.readAlbumWahl(intend_albumid);
							if (response.size() > 0) {
								// The first entry is added once more as the album header row at
								// position 0; getView reads the header data from position 1.
								adapter.foundTag("", response.get(0));
								// A single-track album gets no random-play row, so its track sits
								// at position 1.
								if (randomplay_possible == true & response.size() == 1)
									randomplay_possible = false;
								// This is read as (size > 1 and random play) or add-to-up-next.
								// The extra copy fills position 1 whenever one of the two action
								// rows will be drawn, which keeps results aligned with list
								// positions.
								if (response.size() > 1 & randomplay_possible == true || add_to_upnext_possible == true) {
									adapter.foundTag("", response.get(0));
								}
							}
							// All tracks follow. Example: three tracks with random play give
							// results [t0, t0, t0, t1, t2] with positions 0 to 4.
							for (int i = 0; i < response.size(); i++) {
								adapter.foundTag("", response.get(i));
							}
							if (response.size() > 0) {
								// The up-next list is read only for iTunes11 servers, whose rows
								// are marked by up-next membership.
								if (iTunes11 == true) {
									library.readUpNextSongIDsList();
								}
								adapter.searchDone();
							}
							// The polling thread starts only if the screen is still in use when
							// loading ends.
							if (leaving_activty.get() == false) {
								if (Playstaus_Thread.getState() == Thread.State.NEW) {
									Playstaus_Thread.start();
								} else {
									Playstaus_Thread = new Thread();
									Playstaus_Thread.start();
								}
							}
						}
					}.start();

				}
				// -------------------------------------------------------------------------

				/* Results already loaded, just refresh. */
				else {

					adapter.searchDone();
				}
			} catch (Exception e) {
				Log.e(TAG, "onServiceConnected:" + e.getMessage());
			}
		}

		// --------------------------------------------------------------------------

		public void onServiceDisconnected(ComponentName name) {
			// Every handler checks session for null before use, so clearing it turns their actions
			// into no-ops until the service reconnects.
			backend = null;
			session = null;
		}
	};

	// *****////////////////////////////////////////////////////// Menu-Stuff ////////////////////////////////////////////////////////*****//
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		// There are three menu variants: DJ active, iTunes11, and the rest. Each one returns
		// without items for the header row, and the last two also for their action row, so no menu
		// opens there.
		final AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;

		if (dj_activ == true) {
			if (info.position == 0)
				return;
			if (dj_activ == true) {
				try {
					Response row = (Response) adapter.getItem(info.position);
					Long songID = row.getNumberLong("miid");
					boolean vote = false;
					if (dj_activ == true)
						for (int i = 0; i < Global_Voting_List.size(); i++)
							if (Global_Voting_List.get(i).longValue() == songID.longValue()) {
								vote = true;
								break;
							}
					if (session == null)
						return;

					// Guest users get only vote or unvote and cancel; the other DJ actions require
					// dj_guest_mode to be false.
					menu.setHeaderTitle(R.string.dj_active_mode);

					if (dj_guest_mode == false) {
						// Play song as next
						menu.add(R.string.play_as_next).setOnMenuItemClickListener(new OnMenuItemClickListener() {

							public boolean onMenuItemClick(MenuItem item) {
								Response row = (Response) adapter.getItem(info.position);
								Long songID = Long.valueOf(0);
								try {
									songID = row.getNumberLong("miid");
									session.controlDJSongPlayAsNext(songID);
								} catch (Exception e) {
									e.printStackTrace();
								}
								return true;
							}

						});
						// Play song now
						menu.add(R.string.play_now).setOnMenuItemClickListener(new OnMenuItemClickListener() {

							public boolean onMenuItemClick(MenuItem item) {
								// Play Now runs off the UI thread: it sends play-now for the song,
								// then a vote for it, then play-now again, with 100 ms pauses
								// between the later calls.
								Thread goToDJModeThread = new Thread() {
									public void run() {
										Response row = (Response) adapter.getItem(info.position);
										try {
											Long songID = row.getNumberLong("miid");
											long djID = session.getDJPersistentID();
											session.controlDJSongPlayNow(djID, songID);
											for (int i = 0; i < 2; i++) {
												try {
													if (i == 0)
														session.controlVoteDJSong(songID);
													else
														session.controlDJSongPlayNow(djID, songID);
													Thread.sleep(100);
												} catch (InterruptedException e) {
													e.printStackTrace();
												}
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								};
								goToDJModeThread.start();
								return true;
							}
						});
					}

					// The menu offers vote or unvote depending on whether the song is already in
					// Global_Voting_List.
					if (vote == false)
						menu.add(R.string.vote_song).setOnMenuItemClickListener(new OnMenuItemClickListener() {

							public boolean onMenuItemClick(MenuItem item) {
								Response row = (Response) adapter.getItem(info.position);
								Long songID = Long.valueOf(0);
								try {
									songID = row.getNumberLong("miid");
									String songName = row.getString("minm");
									if (session.controlVoteDJSong(songID) == false) {
										Toast toast = Toast.makeText(AlbumWahlActivity.this,
												getString(R.string.two_votes_allowed), Toast.LENGTH_SHORT);
										toast.setGravity(Gravity.CENTER, 0, 0);
										toast.show();
										return true;
									} else {
										Toast toast = Toast.makeText(AlbumWahlActivity.this,
												"'" + songName + getString(R.string._added_to_dj_list),
												Toast.LENGTH_SHORT);
										toast.setGravity(Gravity.CENTER, 0, 0);
										toast.show();
									}
									adapter.searchDone();
								} catch (Exception e) {
									e.printStackTrace();
								}
								return true;
							}

						});
					else
						menu.add(R.string.unvote_song).setOnMenuItemClickListener(new OnMenuItemClickListener() {

							public boolean onMenuItemClick(MenuItem item) {
								Response row = (Response) adapter.getItem(info.position);
								Long songID = Long.valueOf(0);
								try {
									songID = row.getNumberLong("miid");
									String songName = row.getString("minm");
									session.controlUnVoteDJSong(songID);
									Toast toast = Toast.makeText(AlbumWahlActivity.this,
											"'" + songName + getString(R.string._removed_from_dj_list),
											Toast.LENGTH_SHORT);
									toast.setGravity(Gravity.CENTER, 0, 0);
									toast.show();
									adapter.searchDone();
								} catch (Exception e) {
									e.printStackTrace();
								}
								return true;
							}

						});

					// Stop DJ Modus
					if (dj_guest_mode == false)
						menu.add(R.string.stop_dj_and_play_song).setOnMenuItemClickListener(
								new OnMenuItemClickListener() {

									// This item turns DJ off in Global_Variables and plays the
									// album from the chosen track, using the same position offset
									// as a tap (minus 2 with the random row, minus 1 without).
									public boolean onMenuItemClick(MenuItem item) {
										leaving_activty.set(true);
										destroyThread.set(true);
										global_variables.set_dj_function_active_state(false);
										if (randomplay_possible == true)
											session.controlPlayAlbum(intend_albumid, info.position - 2);
										else
											session.controlPlayAlbum(intend_albumid, info.position - 1);
										setResult(RESULT_OK, new Intent());
										finish();
										return true;
									}

								});

					// Rate song
					if (dj_guest_mode == false)
						menu.add(R.string.rate_song).setOnMenuItemClickListener(new OnMenuItemClickListener() {
							public boolean onMenuItemClick(MenuItem item) {
								try {
									Response row = (Response) adapter.getItem(info.position);
									Long songID = row.getNumberLong("miid");
									// The rating bar opens preset to the stored stars of this row,
									// and its listener writes to this position and song id.
									Long rating = rating_list.get(info.position);
									rating_position = info.position;
									ratingChangeSongID = songID;
									ratingBarSetting.setRating(rating);
									ratingBarSetting.setVisibility(View.VISIBLE);
								} catch (Exception e) {
									e.printStackTrace();
								}
								return true;
							}
						});
					menu.add(R.string.cancel).setOnMenuItemClickListener(new OnMenuItemClickListener() {
						public boolean onMenuItemClick(MenuItem item) {
							return true;
						}
					});

				} catch (Exception e) {
					Log.w(TAG, "onCreateContextMenu:" + e.getMessage());
				}
			}
		} else if (iTunes11 == true) {
			// Position 1 is the add-to-up-next row, which has no menu.
			if (add_to_upnext_possible == true && info.position == 1)
				return;
			if (info.position == 0)
				return;
			try {
				if (session == null)
					return;

				// While up next holds songs, the user chooses whether playing this album clears
				// the queue; both choices finish with RESULT_OK.
				if (global_variables.get_up_next_active_status() == true) {
					menu.setHeaderTitle(R.string.up_next_is_activ);
					menu.add(R.string.dont_clear_and_play).setOnMenuItemClickListener(new OnMenuItemClickListener() {

						public boolean onMenuItemClick(MenuItem item) {
							try {
								leaving_activty.set(true);
								destroyThread.set(true);
								Response row = (Response) adapter.getItem(info.position);
								Long songID = row.getNumberLong("miid");
								session.controlPlayAlbumiTunes11_DontClear(songID, intend_albumid);
								setResult(RESULT_OK, new Intent());
								finish();
							} catch (Exception e) {
								e.printStackTrace();
							}
							return true;
						}
					});

					menu.add(R.string.clear_and_play).setOnMenuItemClickListener(new OnMenuItemClickListener() {
						public boolean onMenuItemClick(MenuItem item) {
							try {
								leaving_activty.set(true);
								destroyThread.set(true);
								Response row = (Response) adapter.getItem(info.position);
								Long songID = row.getNumberLong("miid");
								session.controlPlayAlbumiTunes11_Clear(songID, intend_albumid);
								setResult(RESULT_OK, new Intent());
								finish();
							} catch (Exception e) {
								e.printStackTrace();
							}
							return true;
						}
					});
				} else {
					menu.setHeaderTitle(R.string.please_select___);
				}
				// Add song as next
				menu.add(R.string.play_as_next).setOnMenuItemClickListener(new OnMenuItemClickListener() {

					public boolean onMenuItemClick(MenuItem item) {
						try {
							Response row = (Response) adapter.getItem(info.position);
							Long songID = row.getNumberLong("miid");
							// Queues the song as the next track and marks up next active, so later
							// taps and menus offer the clear choice and rows show their up-next
							// background.
							session.controlUpNextPlayNextTrack(songID);
							global_variables.set_up_next_active_status(true);
							adapter.searchDone();
						} catch (Exception e) {
							e.printStackTrace();
						}
						return true;
					}
				});
				// Add song to up next
				menu.add(R.string.add_to_up_next).setOnMenuItemClickListener(new OnMenuItemClickListener() {

					public boolean onMenuItemClick(MenuItem item) {
						try {
							Response row = (Response) adapter.getItem(info.position);
							Long songID = row.getNumberLong("miid");
							session.controlUpNextAddSong(songID);
							global_variables.set_up_next_active_status(true);
							adapter.searchDone();
						} catch (Exception e) {
							e.printStackTrace();
						}
						return true;
					}
				});
				// start Genius
				if (ErnisRemoteActivity.get_isGeniusSelectable()) {
					// In this branch iTunes11 is true, so the preference, which defaults to true,
					// alone decides whether Genius is offered.
					Boolean it11_genius = prefs.getBoolean("genius_active_for_itunes11", true);
					if (iTunes11 == false || it11_genius == true) {
						menu.add(R.string.start_genius).setOnMenuItemClickListener(new OnMenuItemClickListener() {

							public boolean onMenuItemClick(MenuItem item) {
								if (library == null)
									return true;

								Thread startGeniusThread = new Thread() {
									public void run() {
										try {
											Response row = (Response) adapter.getItem(info.position);
											Long songID = row.getNumberLong("miid");
											// The iTunes11 Genius call returns a playlist id, or
											// null on failure. On success the playlist screen
											// opens for that id with request code 1, and this
											// screen stays open.
											Long geniusPlayListID = library.startGenius11(session.databaseId, songID);
											if (geniusPlayListID != null) {
												Intent i = new Intent(AlbumWahlActivity.this, PlaylistWahlActivity.class);
												i.putExtra("Playlist", Long.toString(geniusPlayListID));
												i.putExtra("Called_only_with_PlaylistID", "YES");
												startActivityForResult(i, 1);
											} else{
												// Removing pending -1 messages first keeps at most
												// one error toast queued.
												showGeniusNegativeAnswer.removeMessages(-1);
												showGeniusNegativeAnswer.sendEmptyMessage(-1);												 
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								};
								startGeniusThread.start();
								return true;
							}
						});
					}
				}
				// Rate song
				menu.add(R.string.rate_song).setOnMenuItemClickListener(new OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						try {
							Response row = (Response) adapter.getItem(info.position);
							Long songID = row.getNumberLong("miid");
							Long rating = rating_list.get(info.position);
							rating_position = info.position;
							ratingChangeSongID = songID;
							ratingBarSetting.setRating(rating);
							ratingBarSetting.setVisibility(View.VISIBLE);
						} catch (Exception e) {
							e.printStackTrace();
						}
						return true;
					}
				});
				menu.add(R.string.cancel).setOnMenuItemClickListener(new OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						return true;
					}
				});
			} catch (Exception e) {
				Log.w(TAG, "onCreateContextMenu:" + e.getMessage());
			}
		} else {
			// In the plain mode the random-play row and guest users get no menu.
			if (randomplay_possible == true && info.position == 1)
				return;
			if (dj_guest_mode == true)
				return;
			if (info.position == 0)
				return;
			try {
				if (session == null)
					return;

				menu.setHeaderTitle(R.string.please_select___);

				// Play Song
				menu.add(R.string.play_song).setOnMenuItemClickListener(new OnMenuItemClickListener() {

					public boolean onMenuItemClick(MenuItem item) {
						leaving_activty.set(true);
						destroyThread.set(true);
						// Same offset rule as a tap. Example: with the random row, position 3
						// plays track 1.
						if (randomplay_possible == true)
							session.controlPlayAlbum(intend_albumid, info.position - 2);
						else
							session.controlPlayAlbum(intend_albumid, info.position - 1);
						setResult(RESULT_OK, new Intent());
						finish();
						return true;
					}

				});

				// Play Song with DJ
				menu.add(R.string.play_with_dj).setOnMenuItemClickListener(new OnMenuItemClickListener() {

					public boolean onMenuItemClick(MenuItem item) {
						// Starts DJ mode with this song using the same play-now, vote, play-now
						// sequence as the DJ menu, then finishes from the worker thread with
						// RESULT_OK.
						Thread goToDJModeThread = new Thread() {
							public void run() {
								Response row = (Response) adapter.getItem(info.position);
								try {
									Long songID = row.getNumberLong("miid");
									long djID = session.getDJPersistentID();
									session.controlDJSongPlayNow(djID, songID);
									for (int i = 0; i < 2; i++) {
										try {
											if (i == 0)
												session.controlVoteDJSong(songID);
											else
												session.controlDJSongPlayNow(djID, songID);
											Thread.sleep(100);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}
									setResult(RESULT_OK, new Intent());
									finish();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						};
						goToDJModeThread.start();
						return true;
					}
				});
				// start Genius
				if (ErnisRemoteActivity.get_isGeniusSelectable()) {
					menu.add(R.string.start_genius).setOnMenuItemClickListener(new OnMenuItemClickListener() {

						public boolean onMenuItemClick(MenuItem item) {
							if (library == null)
								return true;
							Thread startGeniusThread = new Thread() {
								public void run() {
									try {
										Response row = (Response) adapter.getItem(info.position);
										Long songID = row.getNumberLong("miid");
										// The older Genius call only reports success; the caller
										// is told through START_GENIUS_FROM_EVERYWHERE and this
										// screen closes.
										boolean success = library.startGenius(session.databaseId, songID);
										if (success == true) {
											leaving_activty.set(true);
											destroyThread.set(true);
											setResult(Constants.START_GENIUS_FROM_EVERYWHERE);
											finish();
										} else{
											showGeniusNegativeAnswer.removeMessages(-1);
											showGeniusNegativeAnswer.sendEmptyMessage(-1);											
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							};
							startGeniusThread.start();
							return true;
						}
					});
				}
				// Rate song
				menu.add(R.string.rate_song).setOnMenuItemClickListener(new OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						try {
							Response row = (Response) adapter.getItem(info.position);
							Long songID = row.getNumberLong("miid");
							Long rating = rating_list.get(info.position);
							rating_position = info.position;
							ratingChangeSongID = songID;
							ratingBarSetting.setRating(rating);
							ratingBarSetting.setVisibility(View.VISIBLE);
						} catch (Exception e) {
							e.printStackTrace();
						}
						return true;
					}
				});

				menu.add(R.string.cancel).setOnMenuItemClickListener(new OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						return true;
					}
				});

			} catch (Exception e) {
				Log.w(TAG, "onCreateContextMenu:" + e.getMessage());
			}
		}
	}

	// *****////////////////////////////////////////////////////// Dialog-Stuff ////////////////////////////////////////////////////////*****//

	protected Dialog onCreateDialog(int id) {
		// Dialog 0 is the only one: it asks whether to stop DJ mode before the album is played
		// shuffled. "Yes" turns DJ off and finishes with ALBUM_RANDOMPLAY, and "no" just closes
		// it.
		Dialog dialog;
		AlertDialog.Builder builder;
		switch (id) {
		case 0:
			builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.stop_dj_).setCancelable(false)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							leaving_activty.set(true);
							destroyThread.set(true);
							global_variables.set_dj_function_active_state(false);
							session.controlPlayAlbumRandomly(intend_albumid);
							setResult(Constants.ALBUM_RANDOMPLAY);
							finish();
						}
					}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			dialog = builder.create();
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	// *****////////////////////////////////////////////////////// onClick ////////////////////////////////////////////////////////*****//
	public void cancel_DJRequestMode(View v) {
		leaving_activty.set(true);
		destroyThread.set(true);
		global_variables.set_dj_request_state(false);
		setResult(Constants.CANCEL_REQUEST_MODE);
		finish();
	}

	// *****////////////////////////////////////////////////////// onClick ////////////////////////////////////////////////////////*****//
	public void done_UpNextAddMode(View v) {
		leaving_activty.set(true);
		destroyThread.set(true);
		global_variables.set_up_next_add_state(false);
		setResult(Constants.DONE_ADD_MODE);
		finish();
	}

	// *****////////////////////////////////////////////////////// onClick ////////////////////////////////////////////////////////*****//
	public void ReturnFromAlbum(View v) {
		leaving_activty.set(true);
		destroyThread.set(true);
		finish();
	}

	// *****////////////////////////////////////////////////////// Play Status Thread ////////////////////////////////////////////////////////*****//

	protected Thread Playstaus_Thread = new Thread() {
		@Override
		public void run() {
			int lastPlayStatus = CurrentPlayStatus;
			int lastCurrentPlaySongID = CurrentPlaySongID;
			// An initial button update, so the icon matches the status even if nothing changes
			// later.
			new PlayStatusAsyncTask().execute();
			while (destroyThread.get() == false) {
				Log.w(TAG, "AlbumWahlActivity: Playstaus_Thread");
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (destroyThread.get() == true) {
					break;
				}
				// library stays null until the service connection starts loading, so nothing is
				// polled before that.
				if (library != null) {
					CurrentPlayStatus = ErnisRemoteActivity.get_PlayStatus();
					CurrentPlaySongID = ErnisRemoteActivity.get_CurrentPlaySongID();
					if (CurrentPlayStatus != lastPlayStatus || CurrentPlaySongID != lastCurrentPlaySongID) {
						adapter.searchDone();
						new PlayStatusAsyncTask().execute();
					}
					lastPlayStatus = CurrentPlayStatus;
					lastCurrentPlaySongID = CurrentPlaySongID;
				}
				if (destroyThread.get() == true)
					break;
			}
			Log.w(TAG, "AlbumWahlActivity: Playstaus_Thread: Destroyed!");
		}
	};

	// *****////////////////////////////////////////////////////// Load Photo ////////////////////////////////////////////////////////*****//

	private class LoadPhotoTask extends AsyncTask<Object, Void, Object[]> {

		@Override
		public Object[] doInBackground(Object... params) {

			/* Extract the method parameters. */
			Integer index = (Integer) params[0];
			Integer itemId = (Integer) params[1];

			/* Create the cover bitmap. */
			Bitmap cover = null;
			Log.w(TAG, "doInBackground");
			try {
				/* Try memory cache first. */
				SoftReference<Bitmap> cached = memcache.get(itemId);
				if (cached != null) {
					cover = cached.get();
				}

				/* If the cover exists in memory use it. */
				if (cover != null) {
					Log.d(TAG, String.format(Locale.US, "MEMORY cache hit for %s", itemId.toString()));
				} else {

					/* Fetch the data from the server. */
					byte[] content = null;
					// No request is made once the screen is leaving; the empty cover is used
					// instead.
					if (leaving_activty.get() == false) {
						// The artwork is requested at 134 by 134, the same size as the fallback
						// empty cover.
						content = RequestHelper
								.request(String.format(Locale.US,
										"%s/databases/%d/items/%d/extra_data/artwork?session-id=%s&mw=134&mh=134",
										session.getRequestBase(), session.databaseId, itemId,
										session.sessionId), false, 10000);
						String foundData = String.format(Locale.US, "%d", content.length);
						Log.w(TAG, "Bitmap: " + foundData);
						// Decoding can throw an Error such as OutOfMemoryError, which is caught so
						// that the empty cover is used instead.
						try {
							cover = BitmapFactory.decodeByteArray(content, 0, content.length);
						} catch (Error e) {
							Log.w(TAG, "Bitmap Error:" + e.getMessage());
						}
					}

					/* If no cover was set get an empty cover. */
					if (cover == null)
						cover=BitmapFactory.decodeResource(getResources(), R.drawable.empty_cover_134x134);

					/* Save it to the cache. */
					memcache.remove(itemId);
					memcache.put(itemId, new SoftReference<Bitmap>(cover));
				}
			} catch (Exception e) {
				Log.w(TAG, "LoadPhotoTask:" + e.getMessage());
			}
			// After an exception, cover may be null, and onPostExecute then draws nothing.
			return new Object[] { index, cover };
		}

		// *****////////////////////////////////////////////////////////////////////////////////////////////////////*****//

		@Override
		protected void onPostExecute(Object[] result) {
			if (result == null)
				return;
			int index = (Integer) result[0];
			Bitmap cover = (Bitmap) result[1];
			if (cover == null) {
				return;
			}

			try {
				/* If the current row is invalid or not our row. */
				if (index < list.getFirstVisiblePosition() || index > list.getLastVisiblePosition()) {
					return;
				}

				/* Reposition the index. */
				index -= list.getFirstVisiblePosition();

				/* Expose the cover loading. */
				if (leaving_activty.get() == false) {
					View row = list.getChildAt(index);
					ImageView view = (ImageView) row.findViewById(R.id.album_cover);
					view.setImageBitmap(cover);
				}
			} catch (Exception e) {
				Log.d(TAG, "end:" + e.getMessage());
			}
		}
	}

	// *****////////////////////////////////////////////////////// Adapter ////////////////////////////////////////////////////////*****//

	public class AlbumWahlAdapter extends BaseAdapter implements TagListener {

		protected LayoutInflater inflater;
		/**
		 * Index 0 is the album header, index 1 the duplicate for an action row when one is shown,
		 * and the tracks follow, so positions, results and rating_list line up.
		 */
		protected List<Response> results = new LinkedList<Response>();
		protected Context context;

		public AlbumWahlAdapter(Context context) {
			this.context = context;
			this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Entries without a "minm" value are dropped.
		 */
		public void foundTag(String parent, Response response) {
			if (response == null) {
				return;
			}
			if (response.containsKey("minm")) {
				this.results.add(response);
			}
		}

		/**
		 * Called from worker threads as well as the UI thread; it runs on the UI thread, so the
		 * list sees its count change only with the refresh.
		 */
		public void searchDone() {
			if (Looper.myLooper() != Looper.getMainLooper()) {
				runOnUiThread(new Runnable() {
					public void run() {
						searchDone();
					}
				});
				return;
			}

			// The list is filled only once, from the first call that has results. Each server
			// rating ("asur") is divided by 20; for example, 80 becomes 4 stars. Later changes go
			// through rating_list.set.
			if (rating_list.isEmpty()) {
				for (int i = 0; i < results.size(); i++) {
					try {
						rating_list.add(results.get(i).getNumberLong("asur") / 20);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			// Until this is set, getCount reports 0, so the list shows no rows while the loader is
			// still adding entries.
			search_is_done = true;

			/* Notify the UI of the results. */
			if (leaving_activty.get() == false) {
				resultsUpdated.removeMessages(-1);
				resultsUpdated.sendEmptyMessage(-1);
			}
			if (progDailog != null && progDailog.isShowing())
				progDailog.dismiss();
		}

		public Object getItem(int position) {
			return this.results.get(position);
		}

		/**
		 * Ids are the positions themselves, which stay stable because results only grow while
		 * loading.
		 */
		public long getItemId(int position) {
			return position;
		}

		public boolean hasStableIds() {
			return true;
		}

		public int getCount() {

			/* If no search has been done. */
			if (!search_is_done) {
				return 0;
			}

			/* Otherwise return the number of entries found. */
			return this.results.size();
		}

		/**
		 * Builds the header row, an action row, or a track row. Track rows reuse convertView only
		 * when its root id matches the layout wanted (current track, voted, or plain; compilation
		 * or not), and otherwise inflate a new one. Any exception is logged and the view built so
		 * far is returned.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;
			try {
				getViewActiv.set(true);
				Log.w(TAG, "getView");

				Response row;
				String title = "";
				String length = "";
				String compilation_artist = "";
				boolean vote = false;

				/* If this is the album view row. */
				if (position == 0) {
					// The header is inflated fresh every time and never reuses convertView.
					v = this.inflater.inflate(R.layout.element_album_information, parent, false);
					/* Load additional details about the album. */
					Response album = null;

					/* If we are still in the albums activity. */
					if (leaving_activty.get() == false) {

						/* Get a pointer to the album. */
						album = (Response) getItem(position + 1);

						/* Get the information we are looking for. */
						String genre = album.getString("asgn");
						Long year = album.getNumberLong("asyr");

						/* Get the row views. */
						TextView view = null;

						/* Set the album title. */
						view = (TextView) v.findViewById(R.id.title);
						view.setText(intend_album);

						/* Set the album artist. */
						view = (TextView) v.findViewById(R.id.artist);
						// An empty artist extra marks a compilation and shows the "various"
						// string.
						if (intend_artist.length() == 0)
							view.setText(R.string.various);
						else
							view.setText(intend_artist);
						view.setSelected(true);
						TextView tmp_view = (TextView) v.findViewById(R.id.title);
						tmp_view.setSelected(true);

						/* Set the album genre. */
						view = (TextView) v.findViewById(R.id.genre);
						view.setText(genre);

						/* Set the release year. */
						view = (TextView) v.findViewById(R.id.year);
						view.setText(year.toString());

						/* Get the cover image. */
						Integer index = Integer.valueOf((int)album.getNumberLong("miid"));

						/* See if the cover is cached. */
						SoftReference<Bitmap> cached = memcache.get(index);
						if (cached != null) {
							Bitmap cover = cached.get();

							/* If the cover is still in memory. */
							if (cover != null) {
								ImageView image = (ImageView) v.findViewById(R.id.album_cover);
								image.setImageBitmap(cover);
							} else {
								// Only the header row loads a cover, so LoadPhotoTask always
								// receives position 0.
								new LoadPhotoTask().execute(position, index);
							}
						} else {
							new LoadPhotoTask().execute(position, index);
						}
					}
				} else if ((randomplay_possible == true) && (position == 1)) {
					/* Random Play */
					v = this.inflater.inflate(R.layout.element_play_randomly, parent, false);
					getViewActiv.set(false);
					return v;
				} else if ((add_to_upnext_possible == true) && (position == 1)) {
					/* Add to UpNext */
					v = this.inflater.inflate(R.layout.element_add_to_upnext, parent, false);
					getViewActiv.set(false);
					return v;
				} else {
					// While leaving, an empty track layout is returned without reading any data.
					if (leaving_activty.get() == true) {
						v = this.inflater.inflate(R.layout.element_albumwahl, parent, false);
						getViewActiv.set(false);
						return v;
					}
					row = (Response) getItem(position);

					title = row.getString("minm");
					compilation_artist = row.getString("asar");
					length = Response.convertTime(row.getNumberLong("astm"));
					// The stars come from rating_list at the same position as the entry.
					Long rating = rating_list.get(position);

					/* Get the songID */
					long songID = row.getNumberLong("miid");
					
					String titlenumber = row.getNumberString("astn");
					
					// Voted rows are marked only while DJ is active.
					if (dj_activ == true) {
						for (int i = 0; i < Global_Voting_List.size(); i++) {
							if (Global_Voting_List.get(i).longValue() == songID) {
								vote = true;
								break;
							}
						}
					}
					// Compilations use the layouts with an artist field. The current song wins
					// over the voted state when choosing a layout.
					if (intend_artist.length() == 0) {
						if (CurrentPlaySongID == songID)
							if (convertView == null) {
								v = this.inflater.inflate(R.layout.element_albumwahl_compilation_currentplay, parent,
										false);
							} else {
								if (convertView.getId() == R.id.element_albumwahl_compilation_currentplay) {
									v = convertView;
								} else {
									v = this.inflater.inflate(R.layout.element_albumwahl_compilation_currentplay,
											parent, false);
								}
							}
						else if (vote == false)
							if (convertView == null) {
								v = this.inflater.inflate(R.layout.element_albumwahl_compilation, parent, false);
							} else {
								if (convertView.getId() == R.id.element_albumwahl_compilation) {
									v = convertView;
								} else {
									v = this.inflater.inflate(R.layout.element_albumwahl_compilation, parent, false);
								}
							}
						else if (convertView == null) {
							v = this.inflater.inflate(R.layout.element_albumwahl_compilation_voted, parent, false);
						} else {
							if (convertView.getId() == R.id.element_albumwahl_compilation_voted) {
								v = convertView;
							} else {
								v = this.inflater.inflate(R.layout.element_albumwahl_compilation_voted, parent, false);
							}
						}
						/* The current track shows its play status, an unvoted track its number. */
						if (CurrentPlaySongID == songID) {
							if (CurrentPlayStatus == Constants.STATE_PLAYING) {
								((ImageView) v.findViewById(R.id.playStatusImage))
										.setImageResource(R.drawable.track_is_playing);
							} else {
								((ImageView) v.findViewById(R.id.playStatusImage))
										.setImageResource(R.drawable.track_is_not_playing);
							}
						} else if (vote == false) {
							TextView tv = (TextView) v.findViewById(R.id.titlenumber);
							tv.setText(titlenumber);
							// In up-next contexts an unvoted row gets a bright background, or grey
							// when its song is already queued in up next.
							if (iTunes11 == true)
								if (up_next_add_state == true
										|| global_variables.get_up_next_active_status() == true) {
									v.findViewById(R.id.element_albumwahl_compilation).setBackgroundResource(
											R.drawable.holo_background_bright_button);
									List<Long> upnext_list = global_variables.get_up_next_tracks_id_list();
									for (int i = 0; i < upnext_list.size(); i++) {
										if (songID == upnext_list.get(i)) {
											v.findViewById(R.id.element_albumwahl_compilation)
													.setBackgroundResource(R.drawable.holo_background_light_grey_button);
											break;
										}
									}
								}
						}
						// The compilation layout shows each track's own artist next to its title.
						TextView name_view = (TextView) v.findViewById(R.id.compilation_title);
						name_view.setText(title);
						TextView album_view = (TextView) v.findViewById(R.id.compilation_artist);
						album_view.setText(compilation_artist);
						name_view.setSelected(true);
						album_view.setSelected(true);
					} else {
						if (CurrentPlaySongID == songID)
							if (convertView == null) {
								v = this.inflater.inflate(R.layout.element_albumwahl_currentplay, parent, false);
							} else {
								if (convertView.getId() == R.id.element_albumwahl_currentplay) {
									v = convertView;
								} else {
									v = this.inflater.inflate(R.layout.element_albumwahl_currentplay, parent, false);
								}
							}
						else if (vote == false)
							if (convertView == null) {
								v = this.inflater.inflate(R.layout.element_albumwahl, parent, false);
							} else {
								if (convertView.getId() == R.id.element_albumwahl) {
									v = convertView;
								} else {
									v = this.inflater.inflate(R.layout.element_albumwahl, parent, false);
								}
							}
						else if (convertView == null) {
							v = this.inflater.inflate(R.layout.element_albumwahl_voted, parent, false);
						} else {
							if (convertView.getId() == R.id.element_albumwahl_voted) {
								v = convertView;
							} else {
								v = this.inflater.inflate(R.layout.element_albumwahl_voted, parent, false);
							}
						}
						/* The current track shows its play status, an unvoted track its number. */
						if (CurrentPlaySongID == songID) {
							if (CurrentPlayStatus == Constants.STATE_PLAYING) {
								((ImageView) v.findViewById(R.id.playStatusImage))
										.setImageResource(R.drawable.track_is_playing);
							} else {
								((ImageView) v.findViewById(R.id.playStatusImage))
										.setImageResource(R.drawable.track_is_not_playing);
							}
						} else if (vote == false) {
							TextView tv = (TextView) v.findViewById(R.id.titlenumber);
							tv.setText(titlenumber);
							if (iTunes11 == true)
								if (up_next_add_state == true
										|| global_variables.get_up_next_active_status() == true) {
									v.findViewById(R.id.element_albumwahl).setBackgroundResource(
											R.drawable.holo_background_bright_button);
									List<Long> upnext_list = global_variables.get_up_next_tracks_id_list();
									for (int i = 0; i < upnext_list.size(); i++) {
										if (songID == upnext_list.get(i)) {
											v.findViewById(R.id.element_albumwahl)
													.setBackgroundResource(R.drawable.holo_background_light_grey_button);
											break;
										}
									}
								}
						}
						TextView name_view = (TextView) v.findViewById(R.id.album_title);
						name_view.setText(title);
						name_view.setSelected(true);
					}

					TextView length_view = (TextView) v.findViewById(R.id.length);
					length_view.setText(length);

					RatingBar rating_view = (RatingBar) v.findViewById(R.id.ratingBar);
					rating_view.setRating(rating);
					if (dj_guest_mode == false) {
						// A new touch listener is attached at each bind, so a reused view opens
						// the rating bar for its current position and song. Guest users cannot
						// rate.
						rating_view.setOnTouchListener(new ratingViewTouchListener(rating, songID, position));
					}
				}
			} catch (Exception e) {
				// The flag is cleared here and again below, so it is false after both paths.
				getViewActiv.set(false);
				Log.d(TAG, String.format(Locale.US, "ongetView Error: %s", e.getMessage()));
			}
			getViewActiv.set(false);
			return v;
		}

	}

	// *****////////////////////////////////////////////////////// ratingViewTouchListener
	// ////////////////////////////////////////////////////////*****//

	class ratingViewTouchListener implements OnTouchListener {
		Long rating;
		long trackID;
		int position;

		public ratingViewTouchListener(Long trackRating, long id, int pos) {
			rating = trackRating;
			trackID = id;
			position = pos;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				if (session == null)
					return true;
				rating_position = position;
				ratingChangeSongID = trackID;
				ratingBarSetting.setRating(rating);
				ratingBarSetting.setVisibility(View.VISIBLE);
			}
			// Returning true for every event consumes the touch, so the small bar in the row never
			// changes on its own.
			return true;
		}
	}
	
	// *****////////////////////////////////////////////////////// Play Status ////////////////////////////////////////////////////////*****//

	 private class PlayStatusAsyncTask extends AsyncTask<Void, Integer, Void> {

	 
	 @Override
	 protected Void doInBackground(Void... params) {
	 Log.w(TAG, "PlayStatusAsyncTask: doInBackground");
	 try {
	 Thread.sleep(20);
	 } catch (InterruptedException e) {
	 e.printStackTrace();
	 }
	 // Both values come from ErnisRemoteActivity's static getters, not from the server.
	 CurrentPlayStatus = ErnisRemoteActivity.get_PlayStatus();
	 CurrentPlaySongID = ErnisRemoteActivity.get_CurrentPlaySongID();
	 return null;
	 }
	 
	 @Override
	 protected void onPostExecute(Void result) {
	 Log.w(TAG, "PlayStatusAsyncTask: onPostExecute");
	  if (leaving_activty.get() == false) {
	  // The condition matches exactly the layout that has controlPause; in request, guest or
	  // up-next add mode that view is null and is not touched.
	  if (dj_request_modus == false & dj_guest_mode == false & up_next_add_state
	  == false) {
	  if (CurrentPlayStatus == Constants.STATE_PLAYING) {
	  if (control_button_size == Constants.MEDIUM)
	  controlPause
	  .setImageResource(R.drawable.audio_m_pause_btn);
	  else if (control_button_size == Constants.LARGE)
	  controlPause
	  .setImageResource(R.drawable.audio_l_pause_btn);
	  else
	  controlPause
	  .setImageResource(R.drawable.audio_s_pause_btn);
	  } else {
	  if (control_button_size == Constants.MEDIUM)
	  controlPause
	  .setImageResource(R.drawable.audio_m_play_btn);
	  else if (control_button_size == Constants.LARGE)
	  controlPause
	  .setImageResource(R.drawable.audio_l_play_btn);
	  else
	  controlPause
	  .setImageResource(R.drawable.audio_s_play_btn);
	  }
	  }
	  }
	 }
	 }
	 
}
