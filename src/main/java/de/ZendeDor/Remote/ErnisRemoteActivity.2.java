package de.ZendeDor.Remote;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import de.ZendeDor.Remote.Trial.R;
import de.ZendeDor.Remote.daap.Response;
import de.ZendeDor.Remote.daap.Session;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The player screen. Most state is static, so it outlives single activity instances and is shared
 * with other screens in the process.
 */
public class ErnisRemoteActivity extends Activity {

	public static final String TAG 							= ErnisRemoteActivity.class.toString();

	//	Statics
	protected static Background_Service backend;
	private static Global_Variables global_variables;
	protected static Session 	session;
	protected static de.ZendeDor.Remote.daap.Status 	status;
	protected static SharedPreferences prefs;

	protected RatingBar ratingBarIndicator;

	//	UI Components
	protected static TextView 				trackName;
	protected static TextView 				trackArtist;
	protected static TextView 				trackAlbum;
	protected TextView 						seekPosition,seekRemain;
	protected static SeekBar 				seekBarSongPosition;
	protected static SeekBar 			    seekBarVolume;
	protected static ImageView 				coverImage;
	protected static ImageView 				coverShadow;
	protected static RelativeLayout 		coverBackground;
	protected static ImageView 				album_detail_Image;
	protected static ImageView 				genius_button;
	protected static ImageView 				watch_list_Image;
	protected static ImageView 				dj_menu_button;
	protected static ImageView 				audio_repeat;
	protected static ImageView 				audio_shuffle;

	//	UI Helpers
	protected static boolean				dragging = false;
	protected static boolean				dragging_songtime = false;
	protected static boolean				dragging_volume_buttons = false;

	//	Dialog Helper
	private static boolean					automatic_reconnection = true;

	//	Misc
	protected static List<Response>			albumList_album = new LinkedList<Response>();
	/**
	 * Checked only by the volume, progress, playlist end and connection lost messages. Play state,
	 * track and cover updates run regardless.
	 */
	protected static final AtomicBoolean	leaving_activty = new AtomicBoolean(false);

	private static boolean					dj_guest_mode = false;


	//	Helper
	protected static final AtomicBoolean	album_playlist_etx_end = new AtomicBoolean(false);
	private static int 						current_volume = 100;
	protected static final AtomicBoolean 	dialog_cl_is_open = new AtomicBoolean(false);

	protected static boolean 				show_album_list_on_start = true;

	protected static boolean				showRemainingSongTime = true;

	protected static int					title_font_size = 0;
	protected static int					control_button_size = 0;

	protected static int					genius_btn_state = 0;
	/**
	 * Starts as 2, the plain playlist icon.
	 */
	protected static int					watchlist_btn_state = 2;

	private static boolean					iTunes11 = false;
	private static boolean					iTunes12 = false;
	private static boolean					up_next_active_status = false;


	private static boolean					radio_is_active = false;
	public static boolean					radio_genre_is_known = false;


	public static boolean					genius_active_for_itunes11 = false;

	public static boolean					blur_song_cover = false;


	/**
	 * Paired with dragging_volume_buttons for the 1500 ms volume lock.
	 */
	protected static long					lastSystemTimeForVolume = System.currentTimeMillis();

	public static boolean					show_notification_icon = true;
	public static boolean					show_lockscreen_control = true;

	private static String 					CurrentAlbumID = "";
	private static String 					CurrentAlbumText = "";
	private static Bitmap 					localCover	= null;	

	protected static Bitmap 				coverBitmapForWidget;


	//	Managing fields
	protected String		showingAlbumId = null;
	protected long			showingTrackId = 0L;
	protected Dialog		dialog;

	//	Pending Actions
	protected boolean		ignoreNextTick = false;

	protected boolean		first_time_started = true;
	protected boolean		second_time_started = false;

	private String AlbumArtistName = "";
	private int last_Progress = 0;

	protected boolean show_connection_lost = true;

	// Refreshes the player screen (volume, progress, play state, track, cover) from status messages
	protected Handler statusUpdate = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			Log.w(TAG, "ErnisRemoteActivity: statusUpdate");

			switch (msg.what) {
			case 9: // volume
			{
				if(!leaving_activty.get()) {
					Log.w(TAG, "ErnisRemoteActivity: statusUpdate: UPDATE_VOLUME");
					// Non-connected commands mean we won't have gotten any data
					if (status == null) {
						return;
					}

					// 1500ms delay for unlocking volume buttons
					if(dragging_volume_buttons && (System.currentTimeMillis() - lastSystemTimeForVolume >= 1500)) {
						dragging_volume_buttons = false;
					}

					if ((!dragging) && (!dragging_volume_buttons)) {
						current_volume = (int) status.getVolumeValue();
						seekBarVolume.setProgress(current_volume);
					}				
				}
				break;
			}

			case 2: // progress
			{
				if(!leaving_activty.get()) {
					Log.w(TAG, "ErnisRemoteActivity: statusUpdate: UPDATE_PROGRESS");
					// Non-connected commands mean we won't have gotten any data
					if (status == null) {
						return;
					}

					// Wait until we are connected... and then hide the busy dialogue
					if ((dialog != null) && dialog_cl_is_open.get() && status.getConnectedStatus()) {
						dialog.cancel();
					}

					// Swallows exactly one tick, including the seek bar update, then resumes
					// normally.
					if (ignoreNextTick) {
						ignoreNextTick = false;
						return;
					}

					if (!dragging_songtime) {
						// Progress is in seconds; convertTime is given milliseconds, so 95 s
						// becomes 95000.
						int progress = status.getProgress() * 1000;

						// Any play status except 3 redraws the time labels on every tick. Under 3
						// they are redrawn only when the position differs from the last drawn
						// value.
						if(status.getPlayStatus() != 3) {
							seekPosition.setText(Response.convertTime(progress));

							if (showRemainingSongTime) {
								seekRemain.setText("-"+Response.convertTime(status.getRemaining() * 1000));
							} else {
								seekRemain.setText(Response.convertTime(status.getProgressTotal() * 1000));
							}
							last_Progress = progress;
						} else {
							if(progress!=last_Progress) {
								seekPosition.setText(Response.convertTime(progress));

								if (showRemainingSongTime) {
									seekRemain.setText("-"+Response.convertTime(status.getRemaining() * 1000));
								} else {
									seekRemain.setText(Response.convertTime(status.getProgressTotal() * 1000));
								}
								last_Progress = progress;
							}
						}
						// The seek bar runs in seconds, matching the maximum set from
						// getProgressTotal in the track update.
						seekBarSongPosition.setProgress(status.getProgress());
					}
				}
				break;
			}

			case 3: // play state
			{
				Log.w(TAG, "ErnisRemoteActivity: statusUpdate: UPDATE_STATE");
				// Non-connected commands mean we won't have gotten any data
				if (status == null) {
					return;
				}

				if(prefs.getBoolean("remote_widget_exist", false)) {
					Intent intent = new Intent("de.ZendeDor.Remote.Trial.PLAYSTATUS");
					// Play status 4 is sent as "Play"; every other value is sent as "Pause".
					intent.putExtra("Status", (status.getPlayStatus() == 4)? "Play":"Pause");
					ErnisRemoteActivity.this.sendBroadcast(intent);		
				}

				updatePlayPauseButton();

				// Shuffle and repeat are hidden while DJ or radio mode is active. Values outside
				// the cases below leave the icon unchanged.
				if(global_variables.get_dj_function_active_state() || radio_is_active) {
					audio_shuffle.setVisibility(View.INVISIBLE);
					audio_repeat.setVisibility(View.INVISIBLE);
				}
				else {


					switch (status.getShuffle()) {
					case 1:
						// control_button_size 1 picks the m drawables, 2 the l drawables, and
						// anything else the s drawables.
						if(control_button_size == 1) audio_shuffle.setImageResource(R.drawable.audio_m_shuffle_on);
						else if(control_button_size == 2) audio_shuffle.setImageResource(R.drawable.audio_l_shuffle_on);
						else audio_shuffle.setImageResource(R.drawable.audio_s_shuffle_on);
						break;
					// No Shuffle
					case 0:
						if(control_button_size == 1) audio_shuffle.setImageResource(R.drawable.audio_m_shuffle_off);
						else if(control_button_size == 2) audio_shuffle.setImageResource(R.drawable.audio_l_shuffle_off);
						else audio_shuffle.setImageResource(R.drawable.audio_s_shuffle_off);

						break;
					}

					switch (status.getRepeat()) {
					// Repeat One
					case 1:
						if(control_button_size == 1) audio_repeat.setImageResource(R.drawable.audio_m_repeat_single);
						else if(control_button_size == 2) audio_repeat.setImageResource(R.drawable.audio_l_repeat_single);
						else audio_repeat.setImageResource(R.drawable.audio_s_repeat_single);
						break;
						// Repeat All
					case 2:
						if(control_button_size == 1) audio_repeat.setImageResource(R.drawable.audio_m_repeat_all);
						else if(control_button_size == 2) audio_repeat.setImageResource(R.drawable.audio_l_repeat_all);
						else audio_repeat.setImageResource(R.drawable.audio_s_repeat_all);
						break;
					// No Repeat
					case 0:
						if(control_button_size == 1) audio_repeat.setImageResource(R.drawable.audio_m_repeat_off);
						else if(control_button_size == 2) audio_repeat.setImageResource(R.drawable.audio_l_repeat_off);
						else audio_repeat.setImageResource(R.drawable.audio_s_repeat_off);
						break;
					}
					audio_shuffle.setVisibility(View.VISIBLE);
					audio_repeat.setVisibility(View.VISIBLE);
				}



				if(!dj_guest_mode) {
					if(status.isGeniusSelectable()) {
						if(iTunes11 && !genius_active_for_itunes11) {
							genius_button.setVisibility(View.INVISIBLE);
						}
						else {
							genius_button.setVisibility(View.VISIBLE);
						}
					}
					else {
						genius_button.setVisibility(View.INVISIBLE);
					}
				}
				else {
					// GONE removes the button from the layout in guest mode, while INVISIBLE
					// elsewhere keeps its space.
					genius_button.setVisibility(View.GONE);
				}


				if(iTunes11) {

					up_next_active_status = status.getupNextActiveStatus();
					global_variables.set_up_next_active_status(up_next_active_status);

					if(up_next_active_status) {
						watch_list_Image.setVisibility(View.VISIBLE);
						watchlist_btn_state = 3;

						if(control_button_size == 1) {
							dj_menu_button.setImageResource(R.drawable.audio_m_upnext_active_btn);
						}
						else if(control_button_size == 2) {
							dj_menu_button.setImageResource(R.drawable.audio_l_upnext_active_btn);
						}
						else {
							dj_menu_button.setImageResource(R.drawable.audio_s_upnext_active_btn);
						}

						// The watch list icon is sized by title_font_size, not
						// control_button_size.
						if(title_font_size == 1) {
							if(!radio_is_active)
								watch_list_Image.setImageResource(R.drawable.audio_m_pl_un_btn);
						}
						else if(title_font_size == 2) {
							if(!radio_is_active)
								watch_list_Image.setImageResource(R.drawable.audio_l_pl_un_btn);
						}
						else {
							if(!radio_is_active)
								watch_list_Image.setImageResource(R.drawable.audio_s_pl_un_btn);
						}
					}

					else {

						if(control_button_size == 1) {
							dj_menu_button.setImageResource(R.drawable.audio_m_upnext_btn);
						}
						else if(control_button_size == 2) {
							dj_menu_button.setImageResource(R.drawable.audio_l_upnext_btn);
						}
						else {
							dj_menu_button.setImageResource(R.drawable.audio_s_upnext_btn);
						}
					}
				}


				if(show_notification_icon) {
					backend.showNotification(false,false,0);		
				}

				if(show_lockscreen_control) {
					backend.UpdateLockScreen(false, false, 0);						
				}

				break;
			}
			case 4: // track
			{
				Log.w(TAG, "ErnisRemoteActivity: statusUpdate: UPDATE_TRACK");
				// Any missing session, status or metadata field drops the whole track update,
				// including radio detection.
				if (session == null) {
					return;
				}

				if (status == null) {
					return;
				}

				if (status.getTrackName() == null) {
					return;
				}
				if (status.getTrackArtist() == null) {
					return;
				}
				if (status.getTrackAlbum() == null) {
					return;
				}

				if (status.getAlbumId() == null) {
					return;
				}

				if (status.getTrackGenre() == null) {
					return;
				}

				List<Long> playlistIds = new ArrayList<>();

				//detect radio-mode 
				if(session.radioDatabaseId != 0) {
					if(status.getDatabaseId() == session.radioDatabaseId) {
						radio_is_active = true;
						seekPosition.setVisibility(View.INVISIBLE);
						seekRemain.setVisibility(View.INVISIBLE);
						seekBarSongPosition.setEnabled(false);
					}
					else {
						radio_is_active = false;
						seekPosition.setVisibility(View.VISIBLE);
						seekRemain.setVisibility(View.VISIBLE);
						seekBarSongPosition.setEnabled(true);
					}
				}

				trackName.setText(status.getTrackName());
				if(!radio_is_active) {
					trackArtist.setText(status.getTrackArtist());
				}
				else {
					if(radio_genre_is_known) {
						// With a known genre in radio mode, the artist line shows the genre in
						// brackets.
						trackArtist.setText("[" + global_variables.get_last_radio_genre() + "]");
					}
					else {
						trackArtist.setText(status.getTrackArtist());
					}
				}

				trackAlbum.setText(status.getTrackAlbum());
				CurrentAlbumText = status.getTrackAlbum();
				CurrentAlbumID = status.getAlbumId();


				if(prefs.getBoolean("remote_widget_exist", false)) {
					Intent intent = new Intent("de.ZendeDor.Remote.Trial.TITLE_ARTIST_ALBUM");
					intent.putExtra("Title", trackName.getText());
					intent.putExtra("Artist", trackArtist.getText());
					intent.putExtra("Album", trackAlbum.getText());
					ErnisRemoteActivity.this.sendBroadcast(intent);		
				}

				// Update Up Next View if it is open
				if(prefs.getBoolean("up_next_is_active", false)) {
					UpNextActivity.updateTrack();
				}

				// Replaces the empty list created above.
				playlistIds = session.getPlaylistIDs();
				long currentPlayListId = status.getPlaylistId();

				boolean current_iTunes_Playlist_found = false;

				// Check whether the current playlist is one of the known playlists
				for (int i = 0; i < playlistIds.size(); i++) {
					Long trackId = playlistIds.get(i);
					// The Long unboxes to long, so the ids are compared by value. Under iTunes11,
					// index 0 is treated as Up Next and does not count as found.
					if (trackId == currentPlayListId) {
						current_iTunes_Playlist_found = true;
						// No DJ-Button if we are in "Up Next"
						if(iTunes11 && i == 0) {
							current_iTunes_Playlist_found = false;
						}
						break;
					}
				}

				// Only the first track update after start marks the start as done and, if enabled,
				// opens the album list.
				if(first_time_started) {
					first_time_started = false;
					second_time_started = true;
					global_variables.set_first_time_started(false);

					if(show_album_list_on_start) {
						new FirstCallAsyncTask().execute();
					}
				}

				// Looks up the album artist in the cached album list. Null ids become "", so a
				// null only matches an empty mper. Any exception for one entry is logged and the
				// loop moves on.
				for (int i =0;i<albumList_album.size();i++)
				{
					try {
						Response playlistResponse = albumList_album.get(i);

						String mper = playlistResponse.getNumberString("mper");
						String albumId = status.getAlbumId();

						if(mper == null) mper = ""; 
						if(albumId == null) albumId = ""; 

						if(mper.contentEquals(albumId)) {
							// iTunes 12 reads the artist from "asar", other versions from "asaa".
							if(iTunes12) {
								//iTunes 12
								ErnisRemoteActivity.this.AlbumArtistName = playlistResponse.getString("asar");
							}
							else {
								//iTunes 11
								ErnisRemoteActivity.this.AlbumArtistName = playlistResponse.getString("asaa");
							}							
							break; //found -> break for-loop
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// The rating bar is hidden either way. Only non-radio tracks start
				// RatingAsyncTask.
				if(!radio_is_active) {
					ratingBarIndicator.setVisibility(View.INVISIBLE);
					new RatingAsyncTask().execute();
				}
				else {
					ratingBarIndicator.setVisibility(View.INVISIBLE);
				}



				/*** Start setting icon for DJ Button ***/

				if(dj_guest_mode) {
					watchlist_btn_state = 0;
					genius_btn_state = 0;
					global_variables.set_dj_function_active_state(true);
				}
				else {
					if(radio_is_active) {
						watch_list_Image.setVisibility(View.VISIBLE);
					}
					else {
						if(current_iTunes_Playlist_found) {
							watch_list_Image.setVisibility(View.VISIBLE);
							if(session.getDJPlaylistID() == currentPlayListId) {
								//dj-playlist
								watchlist_btn_state = 0;
								genius_btn_state = 0;
								global_variables.set_dj_function_active_state(true);
							}
							else if(session.getGeniusPlaylistID() == currentPlayListId) {
								// Under iTunes11 a genius playlist is shown as a plain playlist.
								if(iTunes11) {
									watchlist_btn_state = 2;
									genius_btn_state = 0;
									global_variables.set_dj_function_active_state(false);
									// No specific show for iTunes11
								}
								else {
									//genius-playlist
									watchlist_btn_state = 1;
									genius_btn_state = 1;
									global_variables.set_dj_function_active_state(false);
								}
							}
							else {
								//playlist
								watchlist_btn_state = 2;
								genius_btn_state = 0;
								global_variables.set_dj_function_active_state(false);
							} 
						}
						else {
							// For a playlist that is not found, Up Next under iTunes11 gets state
							// 3. Otherwise the watch list button is hidden and watchlist_btn_state
							// is left unchanged.
							if(iTunes11) {
								up_next_active_status = status.getupNextActiveStatus();
								global_variables.set_up_next_active_status(up_next_active_status);

								if(up_next_active_status) {
									watch_list_Image.setVisibility(View.VISIBLE);
									watchlist_btn_state = 3;
									genius_btn_state = 0;
									global_variables.set_dj_function_active_state(false);								
								}
								else {
									watch_list_Image.setVisibility(View.INVISIBLE);
									genius_btn_state = 0;
									global_variables.set_dj_function_active_state(false);
								}
							}
							else {
								watch_list_Image.setVisibility(View.INVISIBLE);
								genius_btn_state = 0;
								global_variables.set_dj_function_active_state(false);
							}
						}
					}
				}

				/*** Start setting icon for Genius Button ***/
				if(control_button_size == 1) {
					if(!radio_is_active) {
						if(genius_btn_state == 1) {
							genius_button.setImageResource(R.drawable.audio_m_genius_active);
						}
						else {
							genius_button.setImageResource(R.drawable.audio_m_genius_inactive);
						}
					}
				}
				else if(control_button_size == 2) {
					if(!radio_is_active) {
						if(genius_btn_state == 1) {
							genius_button.setImageResource(R.drawable.audio_l_genius_active);
						}
						else {
							genius_button.setImageResource(R.drawable.audio_l_genius_inactive);
						}	
					}
				}
				else {
					if(!radio_is_active) {
						if(genius_btn_state == 1) {
							genius_button.setImageResource(R.drawable.audio_s_genius_active);
						}
						else {
							genius_button.setImageResource(R.drawable.audio_s_genius_inactive);
						}
					}
				}
				/*** Start setting icon for WatchList Button***/

				if(title_font_size == 1) {
					if(!radio_is_active) {
						if(watchlist_btn_state == 0) {
							watch_list_Image.setImageResource(R.drawable.audio_m_pl_dj_btn);
						}
						else if(watchlist_btn_state == 1) {
							watch_list_Image.setImageResource(R.drawable.audio_m_pl_g_btn);
						}
						else if(watchlist_btn_state == 3) {
							watch_list_Image.setImageResource(R.drawable.audio_m_pl_un_btn);
						}
						else {
							watch_list_Image.setImageResource(R.drawable.audio_m_pl_pl_btn);
						}
					}
					else {
						watch_list_Image.setImageResource(R.drawable.audio_m_pl_r_btn);
					}
				}
				else if(title_font_size == 2) {
					if(!radio_is_active) {
						if(watchlist_btn_state == 0) {
							watch_list_Image.setImageResource(R.drawable.audio_l_pl_dj_btn);
						}
						else if(watchlist_btn_state == 1) {
							watch_list_Image.setImageResource(R.drawable.audio_l_pl_g_btn);
						}
						else if(watchlist_btn_state == 3) {
							watch_list_Image.setImageResource(R.drawable.audio_l_pl_un_btn);
						}						
						else {
							watch_list_Image.setImageResource(R.drawable.audio_l_pl_pl_btn);
						}
					}
					else {
						watch_list_Image.setImageResource(R.drawable.audio_l_pl_r_btn);
					}					
				}
				else {
					if(!radio_is_active) {
						if(watchlist_btn_state == 0) {
							watch_list_Image.setImageResource(R.drawable.audio_s_pl_dj_btn);
						}
						else if(watchlist_btn_state == 1) {
							watch_list_Image.setImageResource(R.drawable.audio_s_pl_g_btn);
						}
						else if(watchlist_btn_state == 3) {
							watch_list_Image.setImageResource(R.drawable.audio_s_pl_un_btn);
						}						
						else {
							watch_list_Image.setImageResource(R.drawable.audio_s_pl_pl_btn);
						}
					}
					else {
						watch_list_Image.setImageResource(R.drawable.audio_s_pl_r_btn);
					}	
				}


				if(!radio_is_active) {
					// Hide album detail button if we playing a track without an album
					String albumId = status.getAlbumId();
					if (albumId == null) {
						albumId = "";
					}

					// An album id of "-1" hides the button and also skips setMax, so the seek bar
					// keeps its previous maximum.
					if (albumId.contentEquals("-1")) {
						album_detail_Image.setVisibility(View.INVISIBLE);
					} else {
						album_detail_Image.setVisibility(View.VISIBLE);

						int totalSec = status.getProgressTotal();
						seekBarSongPosition.setMax(totalSec);
					}
				}
				else {
					if(radio_genre_is_known) {
						album_detail_Image.setVisibility(View.VISIBLE);
					}
					else {
						album_detail_Image.setVisibility(View.INVISIBLE);
					}
				}


				updatePlayPauseButton();

				if(show_notification_icon) {
					backend.showNotification(false,false,0);		
				}

				if(show_lockscreen_control) {
					backend.UpdateLockScreen(false, false, 0);						
				}

				// Repeated here because this update may have just changed the DJ state above.
				if(global_variables.get_dj_function_active_state() || radio_is_active) {
					audio_shuffle.setVisibility(View.INVISIBLE);
					audio_repeat.setVisibility(View.INVISIBLE);
				}
				else {
					switch (status.getShuffle()) {
					case 1:
						if(control_button_size == 1) audio_shuffle.setImageResource(R.drawable.audio_m_shuffle_on);
						else if(control_button_size == 2) audio_shuffle.setImageResource(R.drawable.audio_l_shuffle_on);
						else audio_shuffle.setImageResource(R.drawable.audio_s_shuffle_on);
						break;
					// No Shuffle
					case 0:
						if(control_button_size == 1) audio_shuffle.setImageResource(R.drawable.audio_m_shuffle_off);
						else if(control_button_size == 2) audio_shuffle.setImageResource(R.drawable.audio_l_shuffle_off);
						else audio_shuffle.setImageResource(R.drawable.audio_s_shuffle_off);

						break;
					}

					switch (status.getRepeat()) {
					// Repeat One
					case 1:
						if(control_button_size == 1) audio_repeat.setImageResource(R.drawable.audio_m_repeat_single);
						else if(control_button_size == 2) audio_repeat.setImageResource(R.drawable.audio_l_repeat_single);
						else audio_repeat.setImageResource(R.drawable.audio_s_repeat_single);
						break;
						// Repeat All
					case 2:
						if(control_button_size == 1) audio_repeat.setImageResource(R.drawable.audio_m_repeat_all);
						else if(control_button_size == 2) audio_repeat.setImageResource(R.drawable.audio_l_repeat_all);
						else audio_repeat.setImageResource(R.drawable.audio_s_repeat_all);
						break;
					// No Repeat
					case 0:
						if(control_button_size == 1) audio_repeat.setImageResource(R.drawable.audio_m_repeat_off);
						else if(control_button_size == 2) audio_repeat.setImageResource(R.drawable.audio_l_repeat_off);
						else audio_repeat.setImageResource(R.drawable.audio_s_repeat_off);
						break;
					}
					audio_shuffle.setVisibility(View.VISIBLE);
					audio_repeat.setVisibility(View.VISIBLE);
				}

				break;
			}

			case 5: // cover
			{
				Log.w(TAG, "ErnisRemoteActivity: statusUpdate: UPDATE_COVER");
				// Case 7 sets this flag after drawing the idle cover, so exactly one following
				// cover message is dropped and the flag is cleared again. A null status also
				// clears it.
				if (status == null || album_playlist_etx_end.get()) {
					album_playlist_etx_end.set(false);
					return;
				}

				if (status.getTrackName() == null) {
					return;
				}
				if (status.getTrackArtist() == null) {
					return;
				}
				if (status.getTrackAlbum() == null) {
					return;
				}

				// Don't show cover if all metadata are empty
				if(status.getTrackName().length() == 0
						&& status.getTrackArtist().length() == 0
						&& status.getTrackAlbum().length() == 0) {
					return;
				}

				// In this branch msg.what is 5, so show starts true; the second test only matters
				// if this block is reached with another message code.
				boolean show = msg.what == 5;
				// Also show if a new cover arrived for another album or track
				show = show || !((status.albumId == showingAlbumId
						&& status.trackId == showingTrackId) || status.coverEmpty);


				if (show) {
					try {
						showingAlbumId = status.albumId;
						showingTrackId = status.trackId;

						Bitmap.Config current_cover_config = status.getCoverConfig();

						if(current_cover_config != null) {
							// The copy uses the config reported by status and is immutable
							// (false). A null config counts as no cover, so the placeholder is
							// drawn.
							localCover = status.getCover().copy(current_cover_config, false);
						}
						else {
							localCover = null;
						}

						if (status.coverEmpty || localCover == null) {
							if(radio_is_active) {
								coverImage.setImageResource(R.drawable.radio_cover_500x500);
								coverBitmapForWidget = BitmapFactory.decodeResource(getResources(), R.drawable.radio_cover_150x150);
								coverBackground.setBackgroundResource(R.drawable.radio_cover_500x500_blur);
								coverShadow.setImageResource(R.drawable.cover_shadow);

								if(prefs.getBoolean("remote_widget_exist", false)) {
									Intent intent = new Intent("de.ZendeDor.Remote.Trial.COVER_RADIO");
									ErnisRemoteActivity.this.sendBroadcast(intent);		
								}
							}
							else {
								coverImage.setImageResource(R.drawable.empty_cover_500x500);
								coverBitmapForWidget = BitmapFactory.decodeResource(getResources(), R.drawable.empty_cover_150x150);
								coverBackground.setBackgroundResource(R.drawable.empty_cover_500x500_blur);
								coverShadow.setImageResource(R.drawable.cover_shadow);

								if(prefs.getBoolean("remote_widget_exist", false)) {
									Intent intent = new Intent("de.ZendeDor.Remote.Trial.COVER_NOCOVER");
									ErnisRemoteActivity.this.sendBroadcast(intent);		
								}
							} 							
						}
						else {

							// The blur path hands drawing to UpdateCoverAsyncTask, and this break
							// leaves the switch before the notification and lock screen updates
							// below.
							if(blur_song_cover) {
								new UpdateCoverAsyncTask().execute();
								break;
							}
							else {
								if(localCover == null) {
									localCover = BitmapFactory.decodeResource(getResources(), R.drawable.empty_cover_500x500);
								}

								coverImage.setImageBitmap(localCover);
								coverBackground.setBackgroundResource(R.drawable.remote_cover_500x500_blur);
								coverShadow.setImageResource(R.drawable.cover_shadow);
								// The widget keeps a 150x150 copy, while the broadcast carries a
								// separate 300x300 copy.
								coverBitmapForWidget = Bitmap.createScaledBitmap(localCover, 150, 150, true);

								if(prefs.getBoolean("remote_widget_exist", false)) {
									Intent intent = new Intent("de.ZendeDor.Remote.Trial.COVER");
									intent.putExtra("BitmapImage", Bitmap.createScaledBitmap(localCover, 300, 300, true));
									ErnisRemoteActivity.this.sendBroadcast(intent);		
								}

								// Update Up Next View if it is open
								if(prefs.getBoolean("up_next_is_active", false)) {
									UpNextActivity.updateCover();
								}

								updatePlayPauseButton();

								if(show_notification_icon) {
									backend.showNotification(true,false,0);		
								}

								if(show_lockscreen_control) {
									backend.UpdateLockScreen(true, false, 0);						
								}
								// Leaves the switch so the shared tail below runs only for the
								// empty or radio placeholder covers.
								break;
							}

						}

						// Update Up Next View if it is open
						if(prefs.getBoolean("up_next_is_active", false)) {
							UpNextActivity.updateCover();
						}

						updatePlayPauseButton();

						if(show_notification_icon) {
							backend.showNotification(true,false,0);		
						}

						if(show_lockscreen_control) {
							backend.UpdateLockScreen(true, false, 0);						
						}

					}
					catch(java.lang.OutOfMemoryError oom) {

						Toast toast = Toast.makeText(ErnisRemoteActivity.this, getString(R.string.error_out_off_memory), Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();

						Log.w(TAG,"Bitmap OOM2:" + oom.getMessage());					

					}									
				}
				break;
			}

			case 7: // album, playlist etc. ended
			{
				if(!leaving_activty.get()) {
					Log.w(TAG, "ErnisRemoteActivity: statusUpdate: UPDATE_ALBUM_PLAYLIST_ETC_END");
					// Non-connected commands mean we won't have gotten any data
					if (status == null) {
						return;
					}

					// Shows the idle cover once an album or playlist has ended.
					coverBackground.setBackgroundResource(R.drawable.remote_cover_500x500_blur);
					coverShadow.setImageResource(R.drawable.cover_shadow);
					coverImage.setImageResource(R.drawable.remote_cover_500x500);
					coverBitmapForWidget = BitmapFactory.decodeResource(getResources(), R.drawable.remote_cover_150x150);

					if(prefs.getBoolean("remote_widget_exist", false)) {
						Intent intent = new Intent("de.ZendeDor.Remote.Trial.COVER_IDLE");
						ErnisRemoteActivity.this.sendBroadcast(intent);		
					}

					updatePlayPauseButton();

					if(show_notification_icon) {
						backend.showNotification(true,false,0);		
					}

					if(show_lockscreen_control) {
						backend.UpdateLockScreen(true, false, 0);						
					}

					// Set last, so the next cover message (case 5) does not replace the idle cover
					// drawn above.
					album_playlist_etx_end.set(true);
				}
				break;
			}

			case 8: // connection lost
			{
				if(!leaving_activty.get()) {
					if(show_connection_lost) {
						if(automatic_reconnection) {
							// The reconnection dialog opens only if the activity is staying,
							// connection loss is to be shown, and automatic reconnection is on.
							showDialog(5);
						}
					}
				}
				break;
			}
			}
		}


	};

}
