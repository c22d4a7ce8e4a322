/*
 * Shows a shared voting play list read from a remote music server and lets the user vote, unvote,
 * rate, play, remove and browse its songs. When the background service connects, a worker thread
 * reads the list's IDs and songs, fills parallel column lists, hands them to the adapter and
 * starts a low-priority update thread. Each turn, the update thread re-reads the list into the
 * *_updated lists and compares them with the adapter. On a change it copies them on the UI thread,
 * then recomputes the active position, the unvoted songs and the global voting list. AtomicBoolean
 * flags coordinate scrolling, row binding, removal and leaving with that thread, and two static
 * handlers refresh and scroll the list on the handler's thread.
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
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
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
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RatingBar.OnRatingBarChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.ZendeDor.Remote.Background_Service.BackendBinder;
import de.ZendeDor.Remote.Trial.R;
import de.ZendeDor.Remote.daap.Library;
import de.ZendeDor.Remote.daap.RequestHelper;
import de.ZendeDor.Remote.daap.Response;
import de.ZendeDor.Remote.daap.Session;

import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public class DJActivity extends BaseBrowseActivity implements OnScrollListener{

	/**
	 * Class.toString gives "class " plus the full class name, and that string tags every log line
	 * written here.
	 */
	public static final String TAG = DJActivity.class.toString();
	
	/**
	 * Null until the service connects, and null again after it disconnects, so each control
	 * handler checks it before sending anything.
	 */
	protected Session session;
	/**
	 * Built from the session in onServiceConnected and used by both loading threads for all list
	 * and play status reads.
	 */
	protected Library library;
	/**
	 * While index 0 is null, no list has been read, and the connection thread loads one only in
	 * that state. The update thread replaces the whole array when the list's persistent ID
	 * changes, and getactiveSongIDposition searches the persistent IDs for index 0.
	 */
	protected Long[] iTemID = new Long[3]; // 0 = Persistent ID for the DJ list - 1 = Database ID for the DJ list - 2 = Database ID for the DJ list of iTunes
	/**
	 * Filled by fillOutUnratedSongs with zero-vote songs after the last voted song; it holds song
	 * IDs when iTunes10 is set and persistent IDs otherwise, matching the two removal paths.
	 */
	protected List<Long> unratedSongs = new ArrayList<Long>();
	
	protected ImageView options_menu;
	/**
	 * Static so the static handlers can scroll it; set in onCreate.
	 */
	protected static ListView list;
	/**
	 * These overlay views exist only in the non-guest layout, so in guest mode they stay null and
	 * each use of them sits behind a dj_guest_mode check.
	 */
	protected RelativeLayout relative_layout_menu_dj_option_menu_background;
	protected RelativeLayout relative_layout_menu_dj_request_a_song;
	protected RelativeLayout relative_layout_menu_dj_remove_unvoted_songs;

	/**
	 * Found only in non-guest mode; getView and PlayStatusAsyncTask change their images and
	 * visibility only in that mode.
	 */
	protected ImageView controlPause, controlPrev, controlNext;
	/**
	 * One shared rating bar for the whole screen; ratingChangeSongID names the song it currently
	 * rates.
	 */
	protected RatingBar ratingBarSetting;
		
	/**
	 * Ends the update thread's loop; set on back, search, song request, removal and onDestroy.
	 */
	protected final AtomicBoolean destroyThread = new AtomicBoolean(false);
	/**
	 * True while the list scrolls; the update thread reads nothing while it is set.
	 */
	protected final AtomicBoolean scroll = new AtomicBoolean(false);
	/**
	 * While true, getView returns rows without binding any data to them.
	 */
	protected final AtomicBoolean background_update = new AtomicBoolean(false);
	/**
	 * True while getView runs; the update thread waits for it to clear before it copies new data
	 * into the adapter.
	 */
	protected final AtomicBoolean getview_is_active = new AtomicBoolean(false);
	
	protected String artist;
	/**
	 * Loading dialog from onCreate, dismissed by updateListView; the removal handler replaces it
	 * with its own dialog.
	 */
	private ProgressDialog progDailog;
	
	/** All informations for the list are in the response List */
	protected List<String> Title  = new ArrayList<String>();
	
	/**
	 * Title through Persist_ID are parallel lists with one song per index, filled only on the
	 * first load. setCompleteList hands these very objects to the adapter, so the adapter's later
	 * updateItem calls rewrite them in place.
	 */
	protected List<String> Artist  = new ArrayList<String>();
	
	protected List<String> Album  = new ArrayList<String>();
	
	protected List<String> AlbumID  = new ArrayList<String>();
	
	protected List<String> Length  = new ArrayList<String>();
	
	protected List<Long> Voting_Count  = new ArrayList<Long>();
	
	protected List<Long> My_Voting  = new ArrayList<Long>();
	
	protected List<Long> Rating_Count  = new ArrayList<Long>();
	
	protected List<Long> Song_ID  = new ArrayList<Long>();
	
	protected List<Long> Persist_ID  = new ArrayList<Long>();
	
	
	/**
	 * The *_updated lists are cleared and refilled on every update turn, then compared with the
	 * adapter and copied into it element by element, so the adapter never shares these objects.
	 */
	protected List<String> Title_updated  = new ArrayList<String>();
	
	protected List<String> Artist_updated  = new ArrayList<String>();
	
	protected List<String> Album_updated  = new ArrayList<String>();
	
	protected List<String> AlbumID_updated  = new ArrayList<String>();
	
	protected List<String> Length_updated  = new ArrayList<String>();
	
	protected List<Long> Voting_Count_updated  = new ArrayList<Long>();
	
	protected List<Long> My_Voting_updated  = new ArrayList<Long>();
	
	protected List<Long> Rating_Count_updated  = new ArrayList<Long>();
	
	protected List<Long> Song_ID_updated  = new ArrayList<Long>();
	
	protected List<Long> Persist_ID_updated  = new ArrayList<Long>();
	
	/**
	 * Song IDs of the rows with a nonzero my_voting value, passed on to Global_Variables.
	 */
	protected List<Long> Global_Voting_List = new ArrayList<Long>();
	
	/**
	 * Set during removal of unvoted songs; getView then returns rows without binding them.
	 */
	protected final AtomicBoolean delete_list = new AtomicBoolean(false);
	
	/** Response from the Remote */
	protected List<Response> response = new LinkedList<Response>();
	
	protected Bitmap blank;
	/**
	 * Cover cache keyed by song ID narrowed to int. Soft references may be cleared by the garbage
	 * collector, so a present key can still hold null, and getView then loads the cover again.
	 */
	protected Map<Integer, SoftReference<Bitmap>> memcache = new HashMap<Integer, SoftReference<Bitmap>>();
	/**
	 * Static so the static handlers can reach the adapter created in onCreate.
	 */
	protected static DJListAdapter visible_adapter;
	
	boolean first_time_started = true;
	/**
	 * Read from Global_Variables in onCreate; it decides which ID kind goes into unratedSongs and
	 * how songs are removed from the list.
	 */
	boolean iTunes10 = false;

	protected Background_Service background; // connected background service
	/**
	 * Compared with Constants.STATE_PLAYING to choose between the pause and play actions and
	 * images.
	 */
	protected int TrackPlayStatus; // play status, Constants.STATE_PLAYING = playing
	/**
	 * Matched against a row's song ID so that only the playing song gets the playing icon.
	 */
	protected int TrackPlaySongID; // Database ID of the current active song
	
	protected static SharedPreferences prefs;
	/**
	 * Taken from the layout_button_size_value preference in onCreate and used to pick the S, M or
	 * L image set for the control buttons.
	 */
	protected static int control_button_size = Constants.SMALL;  // Constants.SMALL, MEDIUM or LARGE
	
	/**
	 * Index of the row whose persistent ID equals iTemID[0], or 0 when none matches. It is null
	 * before the first load and during removal; getView binds nothing while it is null, and the
	 * update thread skips its reads.
	 */
	protected static Long activeSongIDposition = null;
	
	private long ratingChangeSongID;
	/**
	 * True only when the server's current song is the active row's song and its current playlist
	 * is the session's DJ playlist; the same value goes to Global_Variables.
	 */
	private boolean dj_is_active = false;
	protected final AtomicBoolean deleting_unrated_songs = new AtomicBoolean(false);
	protected final AtomicBoolean leaving_activty = new AtomicBoolean(false);
	
	/**
	 * Read from Global_Variables in onCreate; guest mode uses a layout without the control buttons
	 * or the options menu and hides the play controls.
	 */
	private boolean dj_guest_mode = false;
	
	/**
	 * Last play status read from the library; a tap on the current song uses it to choose between
	 * pause and play.
	 */
	protected static int LibraryReadPlayStatus = 0;
	
	/**
	 * getCount returns 0 until updateListView sets this, so no rows show before the first load.
	 */
	protected boolean search_is_done = false;
	
	/**
	 * Index just after the last voted song, from fillOutUnratedSongs; after a removal, onDestroy
	 * stores the row before it as the scroll position.
	 */
	private int first_unvoted_song_position = 0;
	/**
	 * Set once a removal has been sent and cleared again in onStart.
	 */
	private boolean deleting_unvoted_songs = false;
	/**
	 * Set after each play, vote, rate or remove action.
	 */
	protected final AtomicBoolean interruptSleep = new AtomicBoolean(false);
	// Set while the update thread waits for the answer to its update request.
	protected final AtomicBoolean update_request_waiting = new AtomicBoolean(false);
	
	/**
	 * While true, PlayStatusAsyncTask does not refresh the rows. It is set after the first load
	 * and on each detected change, and the control buttons clear it so that the next status task
	 * refreshes the rows.
	 */
	protected boolean dont_update_list = false;

	/**
	 * Each message refreshes the visible rows. updateListView removes pending messages of what -1
	 * before it sends one, so a burst of updates gives one refresh.
	 */
	public static Handler resultsUpdated = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			Log.w(TAG, "DJActivity: handleMessage");
			visible_adapter.notifyDataSetChanged();
		}
	};

	/**
	 * Scrolls the list to a start row once the first load is done.
	 */
	public static Handler startpositionSet = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			int startup_position ;
			
			// Saved by onDestroy of an earlier instance of this activity.
			startup_position = Global_Variables.getInstance().get_djlist_lastindex();
			
			// An index beyond the row count is ignored, and the list stays where it is.
			if(startup_position <= visible_adapter.getCount()){
				// Zero means no saved position, so the row above the active song goes to the top
				// instead. For example, an active position of 5 gives row 4, while an active
				// position of 0 or null gives row 0.
				if (startup_position == 0){
					if (activeSongIDposition == null){
						activeSongIDposition = (long) 0;
					}
					
					if (activeSongIDposition == 0){
						startup_position = 0;
					}
					else
					{
						startup_position = activeSongIDposition.intValue() - 1;
					}
				}
				list.setSelectionFromTop(startup_position, 0);
			}
		}
	};

	/**
	 * Our ServiceConnection to the background service; we will be notified here
	 * Asynchronously, when we are tied to it, as well as when that connection
	 * goes away.
	 */
	public ServiceConnection connection = new ServiceConnection() {
		// Runs on each bind from onStart; network reads are done on a new thread, and the play
		// status task runs after them.
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.w(TAG, "DJActivity: onServiceConnected");
			try {
				background = ((BackendBinder) service).getService();
				session = background.getSession(false);

				// Without a session nothing can be read, so the list stays empty and the loading
				// dialog stays up.
				if (session == null) {
					return;
				}
				library = new Library(session);
			
				new Thread() {
					public void run() 
					{
						Log.w(TAG, "DJActivity: run");
						if (library != null){
							
							// Loads only while no list ID is known, so a reconnect with a list
							// already read goes straight to the status task.
							if (iTemID[0] == null){
								iTemID = library.readItemIDForDJ();
								unratedSongs.clear();
								response = library.readDJList(iTemID[1]);

								// Kept for the tap on the current song, which picks pause or play
								// from it.
								LibraryReadPlayStatus = library.readPlayStatus();
								// Reset before the fill, which sets it again from the new
								// persistent IDs.
								activeSongIDposition = null;
								fill_DJList(response, false);
								// Sets search_is_done so getCount reports rows, posts a refresh
								// and dismisses the loading dialog.
								visible_adapter.updateListView();
									
								//Only for the first setup; now we have updates from the update Thread
								dont_update_list = true;
								
								// The scroll runs on the handler's thread, after the refresh
								// message posted just before it.
								startpositionSet.removeMessages(-1);
								startpositionSet.sendEmptyMessage(-1);

								// A Thread object can be started once only, so the update thread
								// starts here only while it is still in the NEW state; otherwise a
								// new Thread object replaces the field before it starts.
								if(DJListupdate_Thread.getState() == Thread.State.NEW){
									DJListupdate_Thread.setPriority(Thread.MIN_PRIORITY); 
									DJListupdate_Thread.start();
								}
								else{
									DJListupdate_Thread = new Thread();
									DJListupdate_Thread.setPriority(Thread.MIN_PRIORITY); 
									DJListupdate_Thread.start();
								}
							}
							// Refreshes the play button and, unless dont_update_list is set, the
							// rows.
							PlayStatusAsyncTask asyncStatus = new PlayStatusAsyncTask();
							asyncStatus.execute();
						}
					}
				}.start();
			}
			catch (Exception e) {
				Log.e(TAG, String.format("onServiceConnected:%s", e.getMessage()));
			}
		}
		
		// Only background and session are cleared; library keeps the session it was built from.
		public void onServiceDisconnected(ComponentName name) {
			Log.w(TAG, "DJActivity: onServiceDisconnected");
			background = null;
			session = null;
		}
	};	
	
	/**
	 * Polls the list until destroyThread is set. One turn reads the list and play state, decides
	 * whether anything shown changed, and if so copies the new data on the UI thread and
	 * recomputes the derived state. Each turn then pauses 200 ms and sends one update request.
	 */
	protected Thread DJListupdate_Thread = new Thread() {
		public void run() 
		{
			Long[] post_iTemID;
			// Starts at 1 and is replaced by the number in each update answer, which the next
			// request sends back.
			long revision = 1;
			long last_revision;
			int changed = 0;
			int updated_count;
			while (!destroyThread.get()) {
				Log.w(TAG, "DJActivity: DJListupdate_Thread");
				int TrackPlayStatus_turn;
				int TrackPlaySongID_turn;
				try {

					// Skipped before the first load, during removal (both leave the position null)
					// and while the list scrolls.
					if (activeSongIDposition != null && !scroll.get()){
						if (library != null){
							post_iTemID = library.readItemIDForDJ();
							
							// A null persistent ID means no list was found, so this turn reads
							// nothing more.
							if (post_iTemID[0] != null){
									
								response = library.readDJList(post_iTemID[1]);
								
								// The flags are checked again because leaving, removal or
								// scrolling may have started during the network reads.
								if (!leaving_activty.get() && !deleting_unrated_songs.get() && !scroll.get()){
								
									TrackPlayStatus_turn = ErnisRemoteActivity.get_PlayStatus();
									TrackPlaySongID_turn = ErnisRemoteActivity.get_CurrentPlaySongID();

									// When the play status or song differs from the last turn, the
									// library's play status is read again.
									if (TrackPlayStatus_turn != TrackPlayStatus || TrackPlaySongID_turn != TrackPlaySongID){
										library.readPlayStatus();
									}
									
									fill_DJList(response, true);
									
									updated_count = Title_updated.size();

									// Same row count, same list ID and an unchanged play state
									// lead to a row-by-row comparison; anything else counts as a
									// change at once. For example, 10 shown rows against 11
									// updated rows take the else branch, store the new play state
									// and start a status task.
									if (visible_adapter.getCount() == updated_count && post_iTemID[0].equals(iTemID[0]) && TrackPlayStatus_turn == TrackPlayStatus && TrackPlaySongID_turn == TrackPlaySongID){
										changed = 0;
										for(int i = 0; i < visible_adapter.getCount(); i++){

											long Persist_ID_turn = visible_adapter.getPersist_ID(i);
											long Voting_Count_turn = visible_adapter.getVoting_Count(i);
											long Rating_Count_turn = visible_adapter.getRating_Count(i);

											if (i < updated_count){
												long Persist_ID_updated_turn = Persist_ID_updated.get(i);
												long Voting_Count_updated_turn = Voting_Count_updated.get(i);
												long Rating_Count_updated_turn = Rating_Count_updated.get(i);

												// Only the persistent ID, vote count and rating are
												// compared, so a row that differs in other fields
												// alone is not copied.
												if (Persist_ID_turn != Persist_ID_updated_turn || Voting_Count_turn != Voting_Count_updated_turn || Rating_Count_turn != Rating_Count_updated_turn){
													changed = 1;
													dont_update_list = true;
												}
											}
										}
										
									}else{
										TrackPlayStatus = TrackPlayStatus_turn;
										TrackPlaySongID = TrackPlaySongID_turn;
										changed = 1;
										dont_update_list = true;
										PlayStatusAsyncTask asyncStatus = new PlayStatusAsyncTask();
										asyncStatus.execute();
									}

									// iTemID[0] must hold the new ID before
									// getactiveSongIDposition below runs, because that method
									// searches the list for iTemID[0]. All three IDs are taken,
									// since the first load may have found no DJ list at all.
									if (!post_iTemID[0].equals(iTemID[0])){
										changed = 1;
										dont_update_list = true;
										iTemID = post_iTemID;
									}

									// Each path above sets changed, so its value always comes from
									// this turn.
									if (changed == 1){
										
										Log.w(TAG, "DJActivity: DJListupdate_Thread: Something changed!");
										// Waits in 20 ms steps while a row is being bound.
										while (getview_is_active.get()){
											Thread.sleep(20);
										}
										
										// The adapter lists are rewritten on the UI thread, which
										// lays out the list and binds its rows, and the list view
										// is told at once. This thread waits for the copy.
										final CountDownLatch copied = new CountDownLatch(1);
										// The copy and the refresh run together on the UI thread,
										// so the list view is told about the new data at once.
										runOnUiThread(new Runnable() {
											public void run() {
												// While this is set, getView returns rows without
												// filling them, so no row reads a half-copied set of
												// lists. It is set on the UI thread, around the copy
												// alone, so no layout before the copy or after it
												// shows unfilled rows.
												background_update.set(true);
												visible_adapter.updateItemTitle(Title_updated);
												visible_adapter.updateItemArtist(Artist_updated);
												visible_adapter.updateItemAlbum(Album_updated);
												visible_adapter.updateItemAlbumID(AlbumID_updated);
												visible_adapter.updateItemLength(Length_updated);
												visible_adapter.updateItemVoting_Count(Voting_Count_updated);
												visible_adapter.updateItemMy_Voting(My_Voting_updated);
												visible_adapter.updateItemRating_Count(Rating_Count_updated);
												visible_adapter.updateItemSong_ID(Song_ID_updated);
												visible_adapter.updateItemPersist_ID(Persist_ID_updated);
												background_update.set(false);
												visible_adapter.notifyDataSetChanged();
												copied.countDown();
											}
										});
										// Blocks until the copy is done, so the reads of the
										// adapter's lists below see the new data; an interrupt
										// goes to the outer catch.
										copied.await();
										
										// Must follow the copy: getactiveSongIDposition reads song
										// IDs from the adapter at the found position and also
										// reads the play state from the server.
										activeSongIDposition = getactiveSongIDposition(Persist_ID_updated);
										// Song IDs are kept for iTunes10, where unvoted songs are
										// voted and unvoted; persistent IDs are kept otherwise,
										// where they are removed from the list by persistent ID.
										if (iTunes10){
											fillOutUnratedSongs(activeSongIDposition, Voting_Count_updated, Song_ID_updated);
										}
										else{
											fillOutUnratedSongs(activeSongIDposition, Voting_Count_updated, Persist_ID_updated);
										}
										// Reads my_voting and song IDs from the adapter, which now
										// holds the copied data.
										update_global_list_voting_count();
										visible_adapter.updateListView();
									}
								}
							}
						}
					}
					
					// Cleared at the end of every turn, whether or not a copy ran.
					background_update.set(false);
					
					try{
						// The request below sends the revision from the last answer.
						last_revision=revision;
						Thread.sleep(200);
						if (destroyThread.get()){break;}
						
						// Any failure of the update request is ignored. revision keeps its old
						// value, so the next turn repeats the same request.
						update_request_waiting.set(true);
						// Locale.US keeps the formatted revision in ASCII digits; on the first
						// turn it is 1.
						final Response state = RequestHelper.requestParsed(String.format(Locale.US, "%s/update?session-id=%s&revision-number=%d", session.getRequestBase(), session.sessionId, last_revision), false, 0);
						Log.d(TAG, "DJActivity: New Update!");	
						// The number taken from the answer becomes the revision sent on the next
						// turn.
						revision = state.getNested("mupd").getNumberLong("musr");
					}catch (final Exception ignored) {}
					update_request_waiting.set(false);

					// Leaves at once if destroy was set while the request was waiting.
					if (destroyThread.get()) break;
				}catch (final InterruptedException e){
					e.printStackTrace();
				}
			}	
		}	
	};	
	
	/**
	 * Fills the DJ list from the given responses, or the *_updated lists when
	 * update_variable is set.
	 */
	private void fill_DJList(List<Response> DJ_response, boolean update_variable) {
		
		Log.w(TAG, "DJActivity: fill_DJList");				
		
		if (!update_variable){
			
			// First load: appends to the first-load lists, then hands them to the adapter.
			for (int i = 0; i < DJ_response.size(); i++) {
				
				final Response song = DJ_response.get(i);
				
				// A failure while reading one song is printed, and the loop goes on with the next
				// song.
				try{
					Title.add(song.getString("minm"));
					Artist.add(song.getString("asar"));
					Album.add(song.getString("asal"));
					AlbumID.add(song.getNumberString("asai")); // album database ID
					Length.add(Response.convertTime(song.getNumberLong("astm")));
					
					// The voting counter is stored above the lower 16 bits
					Voting_Count.add(song.getNumberLong("ceJV") >> 16);
					My_Voting.add(song.getNumberLong("ceJC"));
					
					// The stored rating is on a 0 to 100 scale, and integer division maps it to 0
					// to 5 stars: 80 gives 4, and 70 gives 3.
					Rating_Count.add(song.getNumberLong("asur") / 20);
					Song_ID.add(song.getNumberLong("miid"));
					Persist_ID.add(song.getNumberLong("mcti"));
				}catch (final Exception ignored) {
					ignored.printStackTrace();	
				}
			}
			// Passes the lists by reference, so the adapter and these fields share the same
			// objects from here on.
			visible_adapter.setCompleteList(Title, Artist, Album, AlbumID, Length, Voting_Count, My_Voting, Rating_Count, Song_ID, Persist_ID);
						
			// Needs the adapter's lists set just above, because the lookup reads a song ID from
			// the adapter.
			activeSongIDposition = getactiveSongIDposition(Persist_ID);
			
			if (iTunes10){
				fillOutUnratedSongs(activeSongIDposition, Voting_Count, Song_ID);
			}
			else{
				fillOutUnratedSongs(activeSongIDposition, Voting_Count, Persist_ID);
			}
			update_global_list_voting_count();
		}
		else
		{	
			// Update path: only the *_updated lists change; the adapter is left as it is for the
			// caller to compare.
			Title_updated.clear();
			Artist_updated.clear();
			Album_updated.clear();
			AlbumID_updated.clear();
			Length_updated.clear();
			Voting_Count_updated.clear();
			My_Voting_updated.clear();
			Rating_Count_updated.clear();
			Song_ID_updated.clear();
			Persist_ID_updated.clear();
			
			for (int i = 0; i < DJ_response.size(); i++) {
				
				final Response song = DJ_response.get(i);
				
				try{
					Title_updated.add(song.getString("minm"));
					Artist_updated.add(song.getString("asar"));
					Album_updated.add(song.getString("asal"));
					AlbumID_updated.add(song.getNumberString("asai")); // album database ID
					Length_updated.add(Response.convertTime(song.getNumberLong("astm")));
					
					// The voting counter is stored above the lower 16 bits
					Voting_Count_updated.add(song.getNumberLong("ceJV") >> 16);
					My_Voting_updated.add(song.getNumberLong("ceJC"));
					
					Rating_Count_updated.add(song.getNumberLong("asur") / 20);
					Song_ID_updated.add(song.getNumberLong("miid"));
					Persist_ID_updated.add(song.getNumberLong("mcti"));
				}catch (final Exception ignored) {
					ignored.printStackTrace();	
				}
			}
		}
	}
	
	/**
	 * Rebuilds the list of song IDs the user has voted for from the adapter's my_voting and song
	 * ID lists, which must be filled first. For example, my_voting [0, 1, 0, 2] with song IDs [11,
	 * 12, 13, 14] gives [12, 14].
	 */
	private void update_global_list_voting_count() {
		Global_Variables temp_variables = Global_Variables.getInstance();
		Global_Voting_List.clear();
		for (int i = 0; i < visible_adapter.my_voting.size(); i++){
			if (visible_adapter.my_voting.get(i) != 0){
				Global_Voting_List.add(visible_adapter.song_ID.get(i));
			}
		}
		temp_variables.set_my_voting_count_list(Global_Voting_List);
	}

	/**
	 * Returns the index of the first entry equal to iTemID[0]; for example, iTemID[0] 500 in [300,
	 * 400, 500, 600] gives 2. On a match it also reads the play status, playlist and current song
	 * from the server to set dj_is_active. With no match, no library or no session, it returns 0
	 * and marks the DJ function inactive.
	 */
	private Long getactiveSongIDposition(List<Long> song_ID_list) {
		int list_size = song_ID_list.size();
		Long id_position = null;
		Global_Variables temp_dj_active_state = Global_Variables.getInstance();
		
        
		if (iTemID[0] != null){
			for (int j = 0; j < list_size; j++){
				if (song_ID_list.get(j).longValue() == iTemID[0].longValue()){
					id_position = (long) j;
					break;
				}
			}
		}

		if (id_position != null && library != null && session != null){
			// The song ID comes from the adapter at the found index, not from the list passed in,
			// so the adapter must already hold the matching data.
			long tempSongID = visible_adapter.getSong_ID(id_position.intValue());
			LibraryReadPlayStatus = library.readPlayStatus();
			long tempDJListPlaylist = library.readCurrentActivePlaylistID();
			long tempCurrentPlaySongID = library.readCurrentPlaySongID();
			
			// Active needs two matches: the server's current song is this row's song, and its
			// current playlist is the session's DJ playlist.
			if (tempCurrentPlaySongID == tempSongID){
				if (session.getDJPlaylistID() == tempDJListPlaylist){
					dj_is_active = true;
					temp_dj_active_state.set_dj_function_active_state(true);
				}
				else{
					dj_is_active = false;
					temp_dj_active_state.set_dj_function_active_state(false);
				}
			}
			else
			{
				dj_is_active = false;
				temp_dj_active_state.set_dj_function_active_state(false);
			}
		}
		else{
			id_position = (long) 0;
			dj_is_active = false;
			temp_dj_active_state.set_dj_function_active_state(false);
		}
		
		return id_position;
	}

	/**
	 * Scans the songs after the active one, finds the index just past the last voted song, and
	 * collects the zero-vote songs from there to the end. For example, an active position of 1
	 * with votes [0, 0, 2, 0, 1, 0, 0] moves first_unvoted to 3 and then to 5, and collects
	 * indices 5 and 6; index 3 has no votes but lies before a voted song, so it is kept.
	 */
	private void fillOutUnratedSongs(long song_position, List<Long> voting_count_list, List<Long> song_id_list) {
		int list_size = voting_count_list.size();
		
		// The active song itself is never a candidate.
		int position = (int) (song_position + 1);
		unratedSongs.clear();
		
		// First position after the last voted song
		int first_unvoted = position;
		// When the list has no songs after the active one, this loop does not run and
		// first_unvoted stays at song_position + 1.
		for (; position < list_size; position++){
			if (voting_count_list.get(position) != 0){
				first_unvoted = position + 1;
			}
		}
		first_unvoted_song_position = first_unvoted;
		
		for (; first_unvoted < list_size; first_unvoted++){
			if (voting_count_list.get(first_unvoted) == 0){
				unratedSongs.add(song_id_list.get(first_unvoted));
			}
		}
	}

	/**
	 * Reads the settings, picks the layout by guest mode, creates the adapter and shows the
	 * loading dialog. It then wires the rating bar, the control buttons, the menu and the row
	 * clicks; the list itself is loaded later, once the service connects in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.w(TAG, "DJActivity: onCreate");
		ErnisRemoteActivity.set_customResultCode(0);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// "MEDIUM" and "LARGE" give those sizes; any other value, including empty, gives SMALL.
		final String button_size_text = prefs.getString("layout_button_size_value", "SMALL");
		
		if (button_size_text != null) {
			if (button_size_text.length() != 0) {
				if (button_size_text.contentEquals("MEDIUM")) {
					control_button_size = Constants.MEDIUM;
				} else {
					if (button_size_text.contentEquals("LARGE")) {
						control_button_size = Constants.LARGE;
					} else {
						control_button_size = Constants.SMALL;
					}
				}
			} else {
				control_button_size = Constants.SMALL;
			}
		}
		
		// Both flags must be read before setContentView, because they choose the layout and the ID
		// kinds used later.
		Global_Variables cast_variables = Global_Variables.getInstance();
		iTunes10 = cast_variables.get_iTunes10();
		dj_guest_mode = cast_variables.get_dj_guest_mode();
		
		if (!dj_guest_mode){
			setContentView(R.layout.background_standard_list_control_play_options);
			
			relative_layout_menu_dj_option_menu_background = (RelativeLayout) findViewById(R.id.relative_layout_menu_dj_option_menu_background);
			relative_layout_menu_dj_request_a_song = (RelativeLayout) findViewById(R.id.relative_layout_menu_dj_request_a_song);
			relative_layout_menu_dj_remove_unvoted_songs = (RelativeLayout) findViewById(R.id.relative_layout_menu_dj_remove_unvoted_songs);
		}
		else
		{
			setContentView(R.layout.background_standard_list_dj_guest);
		}
		
		
		// The adapter is created before the service binds, since the loading threads use it.
		list = getListView();
		visible_adapter = new DJListAdapter(this);
		setListAdapter(visible_adapter);
		registerForContextMenu(getListView());

		// Cancelable, so the user can close it even if the service never delivers a session.
		progDailog = ProgressDialog.show(this, getString(R.string.loading_dj_list), getString(R.string.please_wait___), true);
		progDailog.setCancelable(true);
		
		ratingBarSetting = (RatingBar) findViewById(R.id.rating_bar_set);
		ratingBarSetting.setOnRatingBarChangeListener(new OnRatingBarChangeListener() {
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
				// fromUser keeps setRating calls made by code from sending a rating. Stars map to
				// 0 to 100, so 3.5 stars send 3.5 / 5 * 100 = 70, which reads back as 70 / 20 = 3
				// stars.
				if (fromUser && rating <= 5) {

					// The song is the one the rate menu item or a row's touch stored last.
					session.controlRating((long) (rating / 5 * 100), ratingChangeSongID);
					ratingBarSetting.setVisibility(View.INVISIBLE);
					interruptSleep.set(true);
				}
			}
		});
		
		if (!dj_guest_mode){
			controlPrev = (ImageView) findViewById(R.id.control_prev);
			controlPause = (ImageView) findViewById(R.id.control_pause);
			controlNext = (ImageView) findViewById(R.id.control_next);
			options_menu = (ImageView) findViewById(R.id.options_menu);
			
			// The images start in the play state; PlayStatusAsyncTask and getView swap in pause
			// while a song plays.
			if (control_button_size == Constants.MEDIUM) {
				controlPause.setImageResource(R.drawable.audio_m_play_btn);
				controlPrev.setImageResource(R.drawable.audio_m_previous);
				controlNext.setImageResource(R.drawable.audio_m_next);		
			}
			else
			{
				if (control_button_size == Constants.LARGE) {
					controlPause.setImageResource(R.drawable.audio_l_play_btn);
					controlPrev.setImageResource(R.drawable.audio_l_previous);
					controlNext.setImageResource(R.drawable.audio_l_next);		
				}
				else
				{
					controlPause.setImageResource(R.drawable.audio_s_play_btn);
					controlPrev.setImageResource(R.drawable.audio_s_previous);
					controlNext.setImageResource(R.drawable.audio_s_next);		
				}
			}
			
			// Previous and next both hide the rating bar, send the command and clear
			// dont_update_list, so the status task that follows refreshes the rows.
			controlPrev.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (session == null) {
						return;
					}

					ratingBarSetting.setVisibility(View.INVISIBLE);
					session.controlPrev();
					
					interruptSleep.set(true);
					dont_update_list = false;
					PlayStatusAsyncTask asyncStatus = new PlayStatusAsyncTask();
					asyncStatus.execute();
				}
			});
			
			controlNext.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (session == null) {
						return;
					}

					ratingBarSetting.setVisibility(View.INVISIBLE);
					session.controlNext();
					
					interruptSleep.set(true);
					dont_update_list = false;
					PlayStatusAsyncTask asyncStatus = new PlayStatusAsyncTask();
					asyncStatus.execute();
				}
			});
			
			// Pause and play share one button, chosen by the last known play status.
			controlPause.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (session == null) {
						return;
					}

					ratingBarSetting.setVisibility(View.INVISIBLE);

					// A playing track is paused and any other state sends play.
					if (session != null && TrackPlayStatus == Constants.STATE_PLAYING) {
						session.controlPause();
					} else {
						session.controlPlay();
					}
					
					interruptSleep.set(true);
					dont_update_list = false;
					PlayStatusAsyncTask asyncStatus = new PlayStatusAsyncTask();
					asyncStatus.execute();
				}
			});
			
			// Toggles the options overlay; a tap on its background also hides it.
			options_menu.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (relative_layout_menu_dj_option_menu_background.getVisibility() == RelativeLayout.VISIBLE ){
						relative_layout_menu_dj_option_menu_background.setVisibility(RelativeLayout.GONE);
					}
					else
					{
						relative_layout_menu_dj_option_menu_background.setVisibility(RelativeLayout.VISIBLE);
					}
				}
			});
			
			relative_layout_menu_dj_option_menu_background.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					relative_layout_menu_dj_option_menu_background.setVisibility(RelativeLayout.GONE);
				}
			});
			
			// Marks a song request in Global_Variables and leaves; onStart clears that mark when
			// this activity starts again.
			relative_layout_menu_dj_request_a_song.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					relative_layout_menu_dj_option_menu_background.setVisibility(RelativeLayout.GONE);
					
					// Mark the activity as leaving and stop the update thread before finishing
					leaving_activty.set(true);
					destroyThread.set(true);
				
					Global_Variables cast_variables = Global_Variables.getInstance();
					cast_variables.set_dj_request_state(true);
	
					// Call finish() - onDestroy() will be executed
					finish();
				}
			});
			
			// Removes the unvoted songs after the active one on a separate thread, then restarts
			// this activity so that it loads the list afresh.
			relative_layout_menu_dj_remove_unvoted_songs.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					relative_layout_menu_dj_option_menu_background.setVisibility(RelativeLayout.GONE);
					progDailog = ProgressDialog.show(DJActivity.this, getString(R.string.removing_unvoted_songs), getString(R.string.please_wait___), true);
					progDailog.setCancelable(true);
					
					new Thread() {
						public void run() 
						{
							Log.w(TAG, "DJActivity: Remove unvoted Songs: run()");
							// These flags stop the update thread's fills and refreshes and leave
							// getView's rows unbound while the removal runs.
							deleting_unrated_songs.set(true);
							activeSongIDposition = null;
							delete_list.set(true);
							background_update.set(true);
							destroyThread.set(true);
							
							// Waits until the update thread has ended or waits in its update
							// request, so no list refresh runs during the removal. A thread
							// that never started is not alive and is not waited for.
							while (DJListupdate_Thread.isAlive() && !update_request_waiting.get()){
								try {
									Thread.sleep(10);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							Log.w(TAG, "DJActivity: Remove unvoted Songs: DJListupdate_Thread stopped");
							// The count is taken once; the update thread, which rebuilds
							// unratedSongs, is not expected to run during the loops.
							int size_unratedSongs = unratedSongs.size();
							// With iTunes10, each song is voted and then unvoted, the same pair
							// the context menu's remove item sends; otherwise each is removed by
							// list database ID and persistent ID. Requests are spaced 10 ms apart.
							if (iTunes10){
								for (int i = 0; i < size_unratedSongs; i++){
									session.controlVoteDJSong(unratedSongs.get(i));
									try {
										Thread.sleep(10);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
								
								for (int i = 0; i < size_unratedSongs; i++){
									session.controlUnVoteDJSong(unratedSongs.get(i));
									try {
										Thread.sleep(10);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
							}
							else
							{
								for (int i = 0; i < size_unratedSongs; i++){
									String iTemID_string = iTemID[1].toString();
									String remove_Song_String = unratedSongs.get(i).toString();
									
									session.controlRemoveDJListSong(iTemID_string, remove_Song_String);
									try {
										Thread.sleep(10);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
							}
							// Tells onDestroy to save the scroll position from
							// first_unvoted_song_position instead of the first visible row.
							deleting_unvoted_songs = true;
							delete_list.set(false);

							progDailog.dismiss();
							deleting_unrated_songs.set(false);
							// Restarting with the same intent gives a new instance that binds and
							// loads the list again.
							Intent intent = getIntent();
							finish();
							startActivity(intent);
						}
					}.start();
				}
			});
		}
		
		// A tap while the rating bar shows only hides it. A tap on the current song toggles play
		// and pause, except in guest mode; any other row opens the context menu.
		getListView().setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
				try{
					if (ratingBarSetting.getVisibility() == View.VISIBLE) {
						ratingBarSetting.setVisibility(View.INVISIBLE);
					} else {
						final long song_ID = visible_adapter.getSong_ID(position);
						final Global_Variables temp_dj_active_state = Global_Variables.getInstance();
						final boolean dj_is_active = temp_dj_active_state.get_dj_function_active_state();
						
						// Current means the active position, the playing song ID and the DJ
						// function flag from Global_Variables all agree.
						if (position == activeSongIDposition && TrackPlaySongID == song_ID && dj_is_active){
							//This is the current Song. -> Toggle play / pause
							
							if (!dj_guest_mode){
								if (session != null && LibraryReadPlayStatus == Constants.STATE_PLAYING) {
									session.controlPause();
								} else {
									session.controlPlay();
								}
								
								interruptSleep.set(true);
							}
						}
						else
						{
							//This is not the current song; -> Show context menu for further decision
							openContextMenu(view);
						}
					}
				}catch (Exception e){
					Log.w(TAG, String.format("onCreate:%s", e.getMessage()));
				}
			}
		});
		
		getListView().setOnScrollListener(this);
	}
	
	/**
	 * Any state but SCROLL_STATE_IDLE pauses the update thread.
	 */
	public void onScrollStateChanged (AbsListView view, int scrollState){
		Log.w(TAG, "DJActivity: onScrollStateChanged");
		// getView also clears scroll when it throws, so the update thread does not stay paused
		// after a failed bind.
		if (scrollState == SCROLL_STATE_IDLE){
			//Not scrolling
			scroll.set(false);
		}else{
			//Scrolling set true
			scroll.set(true);
		}
		
	}
	
	@Override
	public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {}
	
	public void uImgClickHandler(View view) {
		
		Log.d("IMG CLICKED", "");		
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenuInfo menuInfo) {
		// The menu shown depends on the tapped row, guest mode, iTunes10 and the DJ state; each
		// item does its own work in its listener.
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        
		try{
			menu.setHeaderTitle(R.string.please_select);

			if (!dj_guest_mode){
				Global_Variables temp_dj_active_state = Global_Variables.getInstance();
				
				boolean dj_is_active	= temp_dj_active_state.get_dj_function_active_state();
				// Play as next is offered only while the DJ function is active.
				if (dj_is_active){
					
					menu.add(R.string.play_as_next).setOnMenuItemClickListener(new OnMenuItemClickListener() {
						public boolean onMenuItemClick(final MenuItem item) {
							session.controlDJSongPlayAsNext(visible_adapter.getSong_ID(info.position));
							interruptSleep.set(true);
							return true;
						}
					});
				}
				
				menu.add(R.string.play_now).setOnMenuItemClickListener(new OnMenuItemClickListener() {
					public boolean onMenuItemClick(final MenuItem item) {
						// Plays the song from the list whose database ID is held for iTunes and
						// marks the DJ function active, so previous and next are shown.
						long source_iTemID = iTemID[2];
						
						Global_Variables temp_dj_active_state = Global_Variables.getInstance();
						temp_dj_active_state.set_dj_function_active_state(true);
						controlPrev.setVisibility(RelativeLayout.VISIBLE);
						controlNext.setVisibility(RelativeLayout.VISIBLE);
						
						session.controlDJSongPlayNow(source_iTemID, visible_adapter.getSong_ID(info.position));
						interruptSleep.set(true);
						return true;
					}
				});
			}
			
			// Vote and unvote are offered for every row except the active one; my_voting 0 offers
			// vote and any other value offers unvote.
			if (activeSongIDposition != info.position){
				if (visible_adapter.my_voting.get(info.position) == 0){
					
					menu.add(R.string.vote_song).setOnMenuItemClickListener(new OnMenuItemClickListener() {
						public boolean onMenuItemClick(final MenuItem item) {
							
							// A refused vote shows the two-votes message and returns before
							// interruptSleep is set.
							if (session.controlVoteDJSong(visible_adapter.getSong_ID(info.position))){
								ImageView voting_and_playing_status = (ImageView) info.targetView.findViewById(R.id.voting_playing_status);
								voting_and_playing_status.setImageResource(R.drawable.herz_rot);
							}
							else{
								Toast temp = Toast.makeText(DJActivity.this, getString(R.string.two_votes_allowed), Toast.LENGTH_SHORT);
								temp.setGravity(Gravity.CENTER, 0, 0);
								temp.show();
								return true;
							}
							interruptSleep.set(true);
							return true;
						}
					});
			}
				else{
					menu.add(R.string.unvote_song).setOnMenuItemClickListener(new OnMenuItemClickListener() {
						public boolean onMenuItemClick(final MenuItem item) {

							ImageView voting_and_playing_status = (ImageView) info.targetView.findViewById(R.id.voting_playing_status);
							voting_and_playing_status.setImageResource(R.drawable.herz_grau);

							session.controlUnVoteDJSong(visible_adapter.getSong_ID(info.position));
							interruptSleep.set(true);
							return true;
						}
					});
				}
			}

			// Without iTunes10, remove is offered for every row and uses the list database ID and
			// persistent ID. With iTunes10, it is offered only for rows with no votes and is done
			// by a vote followed by an unvote.
			if (!dj_guest_mode){
				if (!iTunes10){
					menu.add(R.string.remove_from_list).setOnMenuItemClickListener(new OnMenuItemClickListener() {
						public boolean onMenuItemClick(final MenuItem item) {
							
							String iTemID_string = iTemID[1].toString();
							String remove_Song_String = visible_adapter.getPersist_ID(info.position).toString();
								
							session.controlRemoveDJListSong(iTemID_string, remove_Song_String);
							interruptSleep.set(true);
							return true;
						}
					});
				}
				else
				{
					if (visible_adapter.getVoting_Count(info.position) == 0){
						menu.add(R.string.remove_from_list).setOnMenuItemClickListener(new OnMenuItemClickListener() {
							public boolean onMenuItemClick(final MenuItem item) {
												// Read once: the vote moves the song up and the list refresh
												// then shows another song at this position.
												final long song_ID = visible_adapter.getSong_ID(info.position);
												new Thread() {
													public void run() 
													{
														try {

															// Two passes, vote then unvote, with 100 ms after
															// each, on a thread of its own so that the menu
															// returns at once.
															for (int i = 0; i < 2; i++){
																try {
																	if (i == 0){
																		session.controlVoteDJSong(song_ID);
																	}
																	else
																	{
																		session.controlUnVoteDJSong(song_ID);
																	}
																	Thread.sleep(100);
																} catch (final InterruptedException e) {
																	e.printStackTrace();
																}
															}
								
														} catch (final Exception e) {
															e.printStackTrace();
														}
													}
												}.start();
							
								return true;
							}
						});
					}
				}
			}
			
			// Presets the shared rating bar to the row's 0 to 5 value and shows it; its change
			// listener then sends the new rating.
			menu.add(R.string.rate_song).setOnMenuItemClickListener(new OnMenuItemClickListener() {
				public boolean onMenuItemClick(final MenuItem item) {
					try{
						long song_id = visible_adapter.getSong_ID(info.position);
						ratingChangeSongID = song_id;
						ratingBarSetting.setRating((float) visible_adapter.rating_count.get(info.position));
						ratingBarSetting.setVisibility(View.VISIBLE);
					}catch (final Exception ignored) {
						ignored.printStackTrace();
					}
					return true;
				}
			});
		
			// Opens the artist browser: ArtistActivity with OpenIt when getiTunes11 is true,
			// ArtistWahlActivity otherwise. The plain name and an encoded form are both passed.
			menu.add(R.string.browse_artist).setOnMenuItemClickListener(new OnMenuItemClickListener() {
					public boolean onMenuItemClick(final MenuItem item) {

							String artist = visible_adapter.getArtist(info.position).toString();

							if (artist != null) {
								try {
									if (artist.length() > 0) {
										Intent intent = null;
										
										if (ErnisRemoteActivity.getiTunes11()){
											intent = new Intent(DJActivity.this, ArtistActivity.class);
											intent.putExtra("OpenIt", "YES");
										}
										else{
											intent = new Intent(DJActivity.this, ArtistWahlActivity.class);
										}
										
										intent.putExtra("Artist_info", artist);
										// Spaces become %20 instead of +, and an encoded
										// apostrophe becomes %5C followed by a literal apostrophe;
										// for example, "It's Me" becomes "It%5C's%20Me".
										final String artist_encoded = URLEncoder.encode(artist, "UTF-8").replace("+",
												"%20").replace("%27", "%5C'");
										intent.putExtra("Artist", artist_encoded);
										startActivityForResult(intent, 1);
									}
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
							}
							return true;
					}
			});
		
			menu.add(R.string.browse_album).setOnMenuItemClickListener(new OnMenuItemClickListener() {
				public boolean onMenuItemClick(final MenuItem item) {
					final String artist = visible_adapter.getArtist(info.position).toString();
					final String album = visible_adapter.getAlbum(info.position).toString();
					final String albumID = visible_adapter.getAlbumID(info.position).toString();

					// Compilation albums are opened with an empty artist, others with the row's
					// artist.
					final boolean isAlbumCompilation = ErnisRemoteActivity.isAlbumACompilation(albumID);
					
					String artist_transport;
					if(isAlbumCompilation){
						artist_transport = "";
					}else{
						artist_transport = artist;
					}
					
					Intent intent = new Intent(DJActivity.this, AlbumWahlActivity.class);
					intent.putExtra(Intent.EXTRA_TITLE, albumID);
					intent.putExtra("Artist", artist_transport);
					intent.putExtra("Album", album);
					
					startActivity(intent);
					return true;
				}
			});
		
			// Cancel only closes the menu.
			menu.add(R.string.cancel).setOnMenuItemClickListener(new OnMenuItemClickListener() {
				public boolean onMenuItemClick(final MenuItem item) {
					return true;
				}
			});
	
		}catch (Exception e){
			Log.w(TAG, String.format("onCreateContextMenu:%s", e.getMessage()));
		}
	}
	
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// Each item's own click listener does the work, so nothing is left to do here.
		return true;
	}
	
	@Override
	public void onStart() {
		// Readies this instance for a new start: clears the leaving and request states, binds the
		// service, whose connection loads the list, and resets the removal mark.
		super.onStart();
		leaving_activty.set(false);
		Log.w(TAG, "DJActivity: onStart");
		Global_Variables cast_variables = Global_Variables.getInstance();
		cast_variables.set_dj_request_state(false);
		// Binds through the application context; onDestroy unbinds through the same context.
		getApplicationContext().bindService(new Intent(this, Background_Service.class), connection, Context.BIND_AUTO_CREATE);
		first_time_started = true;
		deleting_unvoted_songs = false;
	}
	
    protected void onResume(){
    	// Sets the window flags from the fullscreen preference before super.onResume; each branch
    	// adds one flag and clears the other.
    	if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("fullscreen", false)){
	    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    	}
    	else{
	    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
	    	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	}
    	
    	super.onResume();
    }
    
	@Override
	public void onStop() {
		super.onStop();
		Log.w(TAG, "DJActivity: onStop");
	}
	
	@Override
	protected void onDestroy() {
		// Saves where the list should scroll to, then stops the update thread and unbinds.
		super.onDestroy();
		Log.w(TAG, "Destroying DJActivity...");
		
		Global_Variables temporary_variables = Global_Variables.getInstance();
		
		// After a removal the row before the first unvoted song is saved; for example, 5 saves 4
		// and 0 saves 0. Saving 0 makes startpositionSet fall back to the active song.
		if (deleting_unvoted_songs){
			if (first_unvoted_song_position > 0){
				temporary_variables.set_djlist_lastindex(first_unvoted_song_position - 1);
			}
			else
			{
				temporary_variables.set_djlist_lastindex(0);
			}
		}
		else
		{
			temporary_variables.set_djlist_lastindex(list.getFirstVisiblePosition());
		}
		
		leaving_activty.set(true);
		// Stop the update thread, then unbind from the service
		destroyThread.set(true);
		// Unbinding does not wait for the update thread; the flags set above end its loop at its
		// next check.
		getApplicationContext().unbindService(connection);
	}
	
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {

		// Back first closes the options overlay, then the rating bar, and only then leaves.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			//Hide the option menu or the rating bar, otherwise leave the activity
			if (!dj_guest_mode){
				if (relative_layout_menu_dj_option_menu_background.getVisibility() == RelativeLayout.VISIBLE) {
					relative_layout_menu_dj_option_menu_background.setVisibility(RelativeLayout.GONE);
	            }
				else
				{
					if (ratingBarSetting.getVisibility() == RatingBar.VISIBLE) {
						ratingBarSetting.setVisibility(RatingBar.INVISIBLE);
					} else {						
						destroyThread.set(true);
						finish();
					}
				}
			}
			else
			{
				if (ratingBarSetting.getVisibility() == RatingBar.VISIBLE) {
					ratingBarSetting.setVisibility(RatingBar.INVISIBLE);
				} else {						
					destroyThread.set(true);
					finish();
				}
			}
		}
		
		// Leaves with a result code that asks the caller to jump to search.
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			ErnisRemoteActivity.set_customResultCode(Constants.JUMP_TO_SEARCH);
			destroyThread.set(true);
			finish();
		}
		
		// Volume keys change the server's volume in steps of 5 while the main remote activity
		// exists, and return true, which consumes the key so Android does not change the device
		// volume. Without a session they return false, and Android handles the key.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			if (session == null) {
				return false;
			}
			Global_Variables temp_ernisremoteactivity_destroyed = Global_Variables.getInstance();
			 if (temp_ernisremoteactivity_destroyed.get_ernisremoteactivity_isdestroyed() != true){
				ErnisRemoteActivity.incrementVolume(5);
			 }
			return true;
		}
		
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			if (session == null) {
				return false;
			}
			Global_Variables temp_ernisremoteactivity_destroyed = Global_Variables.getInstance();
			 if (temp_ernisremoteactivity_destroyed.get_ernisremoteactivity_isdestroyed() != true){
				ErnisRemoteActivity.incrementVolume(-5);
			 }
			return true;
		}

		return false;
	}

	/**
	 * Only logs; results from the artist browser need no handling here.
	 */
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		Log.w(TAG, "DJActivity: onActivityResult");
	}
	
	/**
	 * Same steps as the menu's request item: mark the request in Global_Variables, stop the update
	 * thread and leave.
	 */
	public void buttonRequestASong(View view) {
		leaving_activty.set(true);
		destroyThread.set(true);
		
		Global_Variables cast_variables = Global_Variables.getInstance();
		cast_variables.set_dj_request_state(true);
		
		finish();
	}

	/**
	 * Toggles the vote for one row's status icon. The song ID is fixed when the row is bound,
	 * while my_voting is read at the time of the click.
	 */
	class imageViewClickListener implements OnClickListener {
		long ItemID;
		int PositionID;

		public imageViewClickListener(long ItemIDEntered, int PositionIDEntered) {
			super();
			ItemID = ItemIDEntered;
			PositionID = PositionIDEntered;
		}

		public void onClick(View view) {
			if (visible_adapter.my_voting.get(PositionID) == 0){
				if (session == null) {
					return;
				}
				
				if (session.controlVoteDJSong(ItemID)){
					ImageView voting_and_playing_status = (ImageView) view.findViewById(R.id.voting_playing_status);
					voting_and_playing_status.setImageResource(R.drawable.herz_rot);
				}
				else{
					Toast temp = Toast.makeText(DJActivity.this, getString(R.string.two_votes_allowed), Toast.LENGTH_SHORT);
					temp.setGravity(Gravity.CENTER, 0, 0);
					temp.show();
					return;
				}
				
			}else { //Song is already voted: unvote it
				if (session == null) {
					return;
				}
				
				session.controlUnVoteDJSong(ItemID);
				
				ImageView voting_and_playing_status = (ImageView) view.findViewById(R.id.voting_playing_status);
				voting_and_playing_status.setImageResource(R.drawable.herz_grau);
			}
			interruptSleep.set(true);
		}
	}
	
	/**
	 * Opens the shared rating bar for a row's song when the finger lifts. Returning true for every
	 * event consumes the touch, so the row's own small rating bar never changes by touch.
	 */
	class ratingViewTouchListener implements OnTouchListener {
		Long rating;
		long trackID;
		
		public ratingViewTouchListener(Long Rating, long trackID_set){
			rating = Rating;
			trackID = trackID_set;
		}

		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				if (session == null) {
					return true;
				}

				ratingChangeSongID = trackID;
				
				ratingBarSetting.setRating((float) rating);
				ratingBarSetting.setVisibility(View.VISIBLE);
			}
			return true;
		}
	}

	/**
	 * Holds ten parallel column lists, one song per index. setCompleteList swaps in whole lists by
	 * reference, while the updateItem methods clear and refill the existing lists in place, which
	 * also rewrites any list shared with the activity.
	 */
	public class DJListAdapter extends BaseAdapter {
		protected Context context;
		protected LayoutInflater inflater;

		//ListAdapter complete list
		private List<String> title = new ArrayList<String>();
		private List<String> artist = new ArrayList<String>();
		private List<String> album = new ArrayList<String>();
		private List<String> album_ID = new ArrayList<String>();
		private List<String> length = new ArrayList<String>();
		private List<Long> voting_count = new ArrayList<Long>();
		private List<Long> my_voting = new ArrayList<Long>();
		public List<Long> rating_count = new ArrayList<Long>();
		private List<Long> song_ID = new ArrayList<Long>();
		private List<Long> persist_ID = new ArrayList<Long>();

		public DJListAdapter(final Context context) {
			this.context = context;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Reports no rows until updateListView has run once.
		 */
		public int getCount() {
			if (!search_is_done){
				return 0;
			}
			
			return title.size();
		}
		
		/**
		 * Takes the lists by reference without copying them.
		 */
		public void setCompleteList(List<String> title_new, List<String> artist_new, List<String> album_new,
				List<String> album_ID_new, List<String> length_new, List<Long> voting_count_new, List<Long> my_voting_new,
				List<Long> rating_count_new, List<Long> song_ID_new, List<Long> persist_ID_new){
			
    			title = title_new;
    			artist = artist_new;
    			album = album_new;
    			album_ID = album_ID_new;
    			length = length_new;
    			voting_count = voting_count_new;
    			my_voting = my_voting_new;
    			rating_count = rating_count_new;
    			song_ID = song_ID_new;
    			persist_ID = persist_ID_new;
		}
		
		/**
		 * Called from worker threads; the refresh itself runs on the handler's thread. Leaving and
		 * removal suppress the refresh, but the dialog is still dismissed.
		 */
		public void updateListView() {
			
			search_is_done = true;
			
			if (!leaving_activty.get() && !deleting_unrated_songs.get()){
				resultsUpdated.removeMessages(-1);
				resultsUpdated.sendEmptyMessage(-1);
			}

			if (progDailog != null){
				if (progDailog.isShowing()){
					progDailog.dismiss();
				}
			}
		}

		/**
		 * The getters index the lists directly, so a position outside the current size throws.
		 */
		public String getTitle(int pos) {
			return title.get(pos);
		}
		
		public String getArtist(int pos) {
			return artist.get(pos);
		}
		
		public String getAlbum(int pos) {
			return album.get(pos);
		}
		
		public String getAlbumID(int pos) {
			return album_ID.get(pos);
		}
		
		public String getLength(int pos) {
			return length.get(pos);
		}
		
		public Long getVoting_Count(int pos) {
			return voting_count.get(pos);
		}
		
		public Long getMy_Voting(int pos) {
			return my_voting.get(pos);
		}
		
		public Long getRating_Count(int pos) {
			return rating_count.get(pos);
		}
		
		public Long getSong_ID(int pos) {
			return song_ID.get(pos);
		}
		
		public Long getPersist_ID(int pos) {
			return persist_ID.get(pos);
		}

		/**
		 * Rows are read through the typed getters, so these two return fixed values.
		 */
		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}
		
		/**
		 * Copies element by element into the existing list; after setCompleteList that list is
		 * also one of the activity's first-load lists.
		 */
		public void updateItemTitle(List<String> incoming){
			int size = incoming.size();
			
			title.clear();

			for (int i = 0; i < size; i++){
				title.add(incoming.get(i));
			}
		}
		
		public void updateItemArtist(List<String> incoming){
			int size = incoming.size();
			
			artist.clear();

			for (int i = 0; i < size; i++){
				artist.add(incoming.get(i));
			}
		}
		
		public void updateItemAlbum(List<String> incoming){
			int size = incoming.size();
			
			album.clear();

			for (int i = 0; i < size; i++){
				album.add(incoming.get(i));
			}
		}
		
		public void updateItemAlbumID(List<String> incoming){
			int size = incoming.size();
			
			album_ID.clear();

			for (int i = 0; i < size; i++){
				album_ID.add(incoming.get(i));
			}
		}
		
		public void updateItemLength(List<String> incoming){
			int size = incoming.size();
			
			length.clear();

			for (int i = 0; i < size; i++){
				length.add(incoming.get(i));
			}
		}
		
		public void updateItemVoting_Count(List<Long> incoming){
			int size = incoming.size();
			
			voting_count.clear();

			for (int i = 0; i < size; i++){
				voting_count.add(incoming.get(i));
			}
		}
		
		public void updateItemMy_Voting(List<Long> incoming){
			int size = incoming.size();
			
			my_voting.clear();

			for (int i = 0; i < size; i++){
				my_voting.add(incoming.get(i));
			}
		}
		
		public void updateItemRating_Count(List<Long> incoming){
			int size = incoming.size();
			
			rating_count.clear();

			for (int i = 0; i < size; i++){
				rating_count.add(incoming.get(i));
			}
		}
		
		public void updateItemSong_ID(List<Long> incoming){
			int size = incoming.size();
			
			song_ID.clear();

			for (int i = 0; i < size; i++){
				song_ID.add(incoming.get(i));
			}
		}
		
		public void updateItemPersist_ID(List<Long> incoming){
			int size = incoming.size();
			
			persist_ID.clear();

			for (int i = 0; i < size; i++){
				persist_ID.add(incoming.get(i));
			}
		}

		/**
		 * Binds one row. The early returns leave a row unbound while the activity is leaving,
		 * before the first load, during removal or during a copy. Row colors mark played, active
		 * and coming songs; the vote count replaces the album when it is nonzero; and the cover
		 * comes from the cache or a background load.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			getview_is_active.set(true);
			Log.w(TAG, "DJActivity: getView");

			try {
				if (leaving_activty.get()){
					// While the activity is leaving, a fresh row is inflated and nothing is bound.
					view = inflater.inflate(R.layout.element_djtrack_for_listview, parent, false);
					getview_is_active.set(false);
					return view;
				}
				
				// Previous and next are shown while the DJ function is active and hidden when a
				// song plays outside it; in any other state they stay as they are.
				if (!dj_guest_mode){
					if (dj_is_active){
						controlPrev.setVisibility(RelativeLayout.VISIBLE);
						controlNext.setVisibility(RelativeLayout.VISIBLE);
					}
					else
					{
						if (TrackPlayStatus == Constants.STATE_PLAYING){
							controlPrev.setVisibility(RelativeLayout.INVISIBLE);
							controlNext.setVisibility(RelativeLayout.INVISIBLE);
						}
					}
				}
				
				if (convertView == null) {
					view = inflater.inflate(R.layout.element_djtrack_for_listview, parent, false);
				} else {
					view = convertView;
				}

				if (activeSongIDposition == null){
					getview_is_active.set(false);
					return view;
				}
				
				if (title.get(position) == null) {
					getview_is_active.set(false);
					return view;
				}
				
				if (delete_list.get()){
					getview_is_active.set(false);
					return view;
				}
				
				if (background_update.get()){
					getview_is_active.set(false);
					return view;
				}
				
				if (first_time_started){
					first_time_started = false;
				}
				
				list.setFastScrollEnabled(false);				
					
				// Rows before the active song use a grey background with dark text, the active row
				// a dark background with light text, and later rows a bright background.
				if (position < activeSongIDposition){
					view.findViewById(R.id.djtrack_for_listview).setBackgroundResource(R.drawable.holo_background_grey_button);
					((TextView) view.findViewById(R.id.title)).setTextColor(Color.rgb(4, 4, 4));

					
					((TextView) view.findViewById(R.id.artist)).setTextColor(Color.rgb(52, 52, 52));
					((TextView) view.findViewById(R.id.album)).setTextColor(Color.rgb(52, 52, 52));
					((TextView) view.findViewById(R.id.length)).setTextColor(Color.rgb(4, 4, 4));
					((TextView) view.findViewById(R.id.vote_count_text)).setTextColor(Color.rgb(52, 52, 52));
				}
				else
				{
					if (position == activeSongIDposition){
						
						ImageView voting_and_playing_status = (ImageView) view.findViewById(R.id.voting_playing_status);
						voting_and_playing_status.setImageResource(R.drawable.djtrack_is_not_playing);
						
						view.findViewById(R.id.djtrack_for_listview).setBackgroundResource(R.drawable.holo_background_dark_button);
						
						((TextView) view.findViewById(R.id.title)).setTextColor(Color.rgb(250, 250, 250));
						((TextView) view.findViewById(R.id.artist)).setTextColor(Color.rgb(208, 208, 208));
						((TextView) view.findViewById(R.id.album)).setTextColor(Color.rgb(208, 208, 208));
						((TextView) view.findViewById(R.id.length)).setTextColor(Color.rgb(250, 250, 250));
						((TextView) view.findViewById(R.id.vote_count_text)).setTextColor(Color.rgb(208, 208, 208));
					}
					else
					{
						view.findViewById(R.id.djtrack_for_listview).setBackgroundResource(R.drawable.holo_background_bright_button);
						((TextView) view.findViewById(R.id.title)).setTextColor(Color.rgb(4, 4, 4));
						
						((TextView) view.findViewById(R.id.artist)).setTextColor(Color.rgb(52, 52, 52));
						((TextView) view.findViewById(R.id.album)).setTextColor(Color.rgb(52, 52, 52));
						((TextView) view.findViewById(R.id.length)).setTextColor(Color.rgb(4, 4, 4));
						((TextView) view.findViewById(R.id.vote_count_text)).setTextColor(Color.rgb(52, 52, 52));
					}
				}
				
				((TextView) view.findViewById(R.id.title)).setText(title.get(position));
				((TextView) view.findViewById(R.id.artist)).setText(artist.get(position));
				((TextView) view.findViewById(R.id.album)).setText(album.get(position));
				((TextView) view.findViewById(R.id.length)).setText(length.get(position));
				
				((TextView) view.findViewById(R.id.title)).setSelected(true);
				((TextView) view.findViewById(R.id.artist)).setSelected(true);
				((TextView) view.findViewById(R.id.album)).setSelected(true);
				
				// With votes, the count and its word replace the album line: 1 uses the singular
				// string and 2 or more the plural. Rows other than the active one show a red heart
				// for their own vote and a grey one otherwise.
				if (voting_count.get(position) != 0){
					
					String vote_count_string;
					String voting_text;

					vote_count_string = voting_count.get(position).toString();

					if (voting_count.get(position) == 1){
						voting_text = getString(R.string.vote);
					}
					else
					{
						voting_text = getString(R.string.votes);
					}
					
					((TextView) view.findViewById(R.id.album)).setVisibility(TextView.INVISIBLE);
					((RelativeLayout) view.findViewById(R.id.vote_count_layout)).setVisibility(RelativeLayout.VISIBLE);
					((TextView) view.findViewById(R.id.vote_count)).setText(vote_count_string);
					((TextView) view.findViewById(R.id.vote_count_text)).setText(voting_text);
					
					if (position != activeSongIDposition){
						if (my_voting.get(position) != 0){
							ImageView voting_and_playing_status = (ImageView) view.findViewById(R.id.voting_playing_status);
							voting_and_playing_status.setImageResource(R.drawable.herz_rot);
						}
						else
						{
							ImageView voting_and_playing_status = (ImageView) view.findViewById(R.id.voting_playing_status);
							voting_and_playing_status.setImageResource(R.drawable.herz_grau);
						}	
					}
				}
				else
				{
					((TextView) view.findViewById(R.id.album)).setVisibility(TextView.VISIBLE);
					if (position != activeSongIDposition){
						ImageView voting_and_playing_status = (ImageView) view.findViewById(R.id.voting_playing_status);
						voting_and_playing_status.setImageResource(R.drawable.herz_grau);
						
						((RelativeLayout) view.findViewById(R.id.vote_count_layout)).setVisibility(RelativeLayout.INVISIBLE);
						((TextView) view.findViewById(R.id.vote_count)).setText("");			
						((TextView) view.findViewById(R.id.vote_count_text)).setText("");		
					}
					else
					{
						((RelativeLayout) view.findViewById(R.id.vote_count_layout)).setVisibility(RelativeLayout.INVISIBLE);
						((TextView) view.findViewById(R.id.vote_count)).setText("");			
						((TextView) view.findViewById(R.id.vote_count_text)).setText("");						
					}
				}
				
				// The row's rating bar shows the stored 0 to 5 value.
				final RatingBar rating = (RatingBar) view.findViewById(R.id.ratingBar);

				rating.setRating((float) rating_count.get(position));
				
				if(!dj_guest_mode){
					rating.setOnTouchListener(new ratingViewTouchListener(rating_count.get(position), song_ID.get(position)));
				}
				
				// Only the active row whose song is the one playing gets the playing or paused
				// icon, and the main play button is set to match.
				if (position == activeSongIDposition && TrackPlaySongID == song_ID.get(position)) {
					if (TrackPlayStatus == Constants.STATE_PLAYING) {
						ImageView voting_and_playing_status = (ImageView) view.findViewById(R.id.voting_playing_status);
						voting_and_playing_status.setImageResource(R.drawable.djtrack_is_playing);

						if (!dj_guest_mode){
							if (control_button_size == Constants.MEDIUM) {
								controlPause.setImageResource(R.drawable.audio_m_pause_btn);
							} else {
								if (control_button_size == Constants.LARGE) {
									controlPause.setImageResource(R.drawable.audio_l_pause_btn);
								} else {
									controlPause.setImageResource(R.drawable.audio_s_pause_btn);
								}
							}
						}
					} else {
						ImageView voting_and_playing_status = (ImageView) view.findViewById(R.id.voting_playing_status);
						voting_and_playing_status.setImageResource(R.drawable.djtrack_is_not_playing);
						
						if (!dj_guest_mode){
							if (control_button_size == Constants.MEDIUM) {
								controlPause.setImageResource(R.drawable.audio_m_play_btn);
							} else {
								if (control_button_size == Constants.LARGE) {
									controlPause.setImageResource(R.drawable.audio_l_play_btn);
								} else {
									controlPause.setImageResource(R.drawable.audio_s_play_btn);
								}
							}
						}
					}
				}
				
				// The active row's icon gets no vote listener here, so the vote listener stays on
				// rows other than the active one.
				if (position != activeSongIDposition){
					ImageView voting_and_playing_status = (ImageView) view.findViewById(R.id.voting_playing_status);
					voting_and_playing_status.setOnClickListener(new imageViewClickListener(song_ID.get(position), position));
				}
				
			    // The same int key is passed to LoadPhotoTask, which stores the loaded cover under
			    // it.
			    if (memcache.containsKey((int)(long) song_ID.get(position))){	
			    	final Bitmap cached = memcache.get((int)(long) song_ID.get(position)).get();
			    	if (cached != null){	    		   					  
			    		((ImageView) view.findViewById(R.id.track_cover)).setImageBitmap(cached);	
			    	}
			    	else{	
			    		((ImageView) view.findViewById(R.id.track_cover)).setImageResource(R.drawable.blank_cover_83x83);	
			    		new LoadPhotoTask().execute(position, (int)(long) song_ID.get(position));
			    	}
			    } 
			    else{
			    	((ImageView) view.findViewById(R.id.track_cover)).setImageResource(R.drawable.blank_cover_83x83);
					new LoadPhotoTask().execute(position, (int)(long) song_ID.get(position));
			    }

			}catch (Exception e){
				Log.w(TAG, String.format("getView:%s", e.getMessage()));
				// Clears scroll so that a failed bind does not keep the update thread paused.
				scroll.set(false);
			}
			
			getview_is_active.set(false);
			return view;
		}
	}
	
	/**
	 * Performs down loading and decoding of coverart data in background thread.
	 * Use a SoftReference cache to stop Android from garbage colleting our
	 * hard work.
	 */
	private class LoadPhotoTask extends AsyncTask<Object, Void, Object[]> {
		
		@Override
		public Object[] doInBackground(final Object... ids) {
			// Receives the row position and the int song key, and returns both with the bitmap so
			// onPostExecute can find the row.
			Log.w(TAG, "DJActivity: LoadPhotoTask:doInBackground");
			final Integer position = (Integer) ids[0];
			final Integer itemIDInteger = (Integer) ids[1];
			Bitmap bitmapPhoto = null;

			try {
				// A cache entry whose reference has been cleared yields null and leads to a new
				// download.
				if (memcache.containsKey(itemIDInteger)) {
					
					final SoftReference<Bitmap> softreference = memcache.get(itemIDInteger);
					bitmapPhoto = softreference.get();
				}

				if (bitmapPhoto != null) {
					Log.d(TAG, String.format(Locale.US, "MEMORY cache hit for %s", itemIDInteger.toString()));
				}
				else{
					
					if (!leaving_activty.get()){
						// No download starts while the activity is leaving; the cover is requested
						// at 83 by 83.
						byte[] data = RequestHelper.request(String.format(Locale.US, "%s/databases/%d/items/%d/extra_data/artwork?session-id=%s&mw=83&mh=83", session.getRequestBase(), session.databaseId, itemIDInteger, session.sessionId), false, 10000);
						bitmapPhoto = BitmapFactory.decodeByteArray(data, 0, data.length);
					}
				
					// A missing or undecodable cover, or a skipped download, falls back to the
					// empty cover image, which is cached as well so the row does not load it
					// again.
					if (bitmapPhoto == null){
						bitmapPhoto = BitmapFactory.decodeResource(getResources(), R.drawable.empty_cover_83x83);
					}
					
					
					// Replaces any cleared entry for this key.
					memcache.remove(itemIDInteger);
					memcache.put(itemIDInteger, new SoftReference<Bitmap>(bitmapPhoto));
				}

			}catch (Exception e) {
				Log.w(TAG, String.format("LoadPhotoTask:%s", e.getMessage()));
			}
			// If an exception occurred, the bitmap may still be null, and onPostExecute then does
			// nothing.
			return new Object[] { position, bitmapPhoto };
		}

		@Override
		protected void onPostExecute(final Object[] result) {
			// Runs on the UI thread; it sets the cover only if the row is still on screen.
			final Integer position = (Integer) result[0];
			final Bitmap bitmap = (Bitmap) result[1];
			
			Log.w(TAG, "DJActivity: LoadPhotoTask:onPostExecute");

			if (bitmap == null) {
				return;
			}
			
			try {
				
				// Make sure we are still visible.
				if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
					return;
				}

				// Obtain the correct view to update, via the position value. Note
				// the getChildAt indexes from zero.
				int itemIdxStart = position - list.getFirstVisiblePosition();
				// getChildAt counts from the first visible row, so position 12 with first visible
				// row 10 gives child 2.
				final View child = list.getChildAt(itemIdxStart);

				if (!leaving_activty.get()){
					// Set the thumbnail in the GUI.					
					((ImageView) child.findViewById(R.id.track_cover)).setImageBitmap(bitmap);
				}

			}
			catch (final Exception e){
				Log.d(TAG, String.format(Locale.US, "end:%s", e.getMessage()));
			}
		}
	}
	
	/**
	 * Reads the play state after a short pause and then sets the play or pause image on the UI
	 * thread.
	 */
	private class PlayStatusAsyncTask extends AsyncTask<Void, Integer, Void> {
		
		@Override
	    protected Void doInBackground(Void... unused) {
			
			// Waits 20 ms before reading the play state from the main remote activity.
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			TrackPlayStatus = ErnisRemoteActivity.get_PlayStatus();
			TrackPlaySongID = ErnisRemoteActivity.get_CurrentPlaySongID();
			
	        return(null);
	    }
		
	    /**
	     * The button image follows the play status and the button size setting; the rows are
	     * refreshed only while dont_update_list is false.
	     */
	    protected void onPostExecute(Void unused) {
			Log.w(TAG, "DJActivity: PlayStatusAsyncTask");

			if (!leaving_activty.get()){
				if (!dj_guest_mode){
					if (TrackPlayStatus == Constants.STATE_PLAYING){
						if (control_button_size == Constants.MEDIUM) {
							controlPause.setImageResource(R.drawable.audio_m_pause_btn);
						} 
						else 
						{
							if (control_button_size == Constants.LARGE){
								controlPause.setImageResource(R.drawable.audio_l_pause_btn);						
							}
							else
							{
								controlPause.setImageResource(R.drawable.audio_s_pause_btn);
							}
						}
					}
					else
					{
						if (control_button_size == Constants.MEDIUM) {
							controlPause.setImageResource(R.drawable.audio_m_play_btn);
						} 
						else 
						{
							if (control_button_size == Constants.LARGE){
								controlPause.setImageResource(R.drawable.audio_l_play_btn);						
							}
							else
							{
								controlPause.setImageResource(R.drawable.audio_s_play_btn);
							}
						}
					}
				}
				// The control buttons clear this flag, so a refresh follows their command; the
				// update thread sets it, and its own refresh covers the rows.
				if (!dont_update_list){
					visible_adapter.updateListView();
				}
			}
		}
	}
}
