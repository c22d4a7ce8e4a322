package de.ZendeDor.Remote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import de.ZendeDor.Remote.Trial.R;
import de.ZendeDor.Remote.daap.Library;
import de.ZendeDor.Remote.daap.Session;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class ErnisRemoteActivity extends Activity {

	protected static Background_Service backend;
	private static Global_Variables global_variables;

	protected static Library library;

	private static BroadcastReceiver mReceiver;

	protected static SharedPreferences prefs;

	protected static RelativeLayout relative_layout_menu;
	protected static SeekBar seekBarVolume;
	protected static Session session;
	protected static ListView speakerLV;
	protected static SpeakersAdapter speakersAdapter;
	protected static de.ZendeDor.Remote.daap.Status status;

	public static final String TAG = ErnisRemoteActivity.class.toString();

	protected static boolean dragging = false;
	protected static boolean dragging_volume_buttons = false; // dragging Event with volume key
	private static boolean ask_before_exit = true; // dialog before Exit
	protected static final AtomicBoolean  leaving_activty = new AtomicBoolean(false);
	private static boolean dj_guest_mode = false;
	private static boolean activityIsRunning = false;


	private static int volume_request_counter = 5;
	// Volume
	private static int current_volume = 100;
	protected static final AtomicLong lastvolcovertime = new AtomicLong(0);
	protected static final AtomicBoolean  dialog_is_open = new AtomicBoolean(false);
	protected static final AtomicBoolean  dialog_cl_is_open = new AtomicBoolean(false);
	protected static int volume_key_incdec_value = 5;
	private static boolean iTunes11 = false;


	public static boolean  delete_upnext_list_on_genius = false;
	protected static long lastSystemTimeForVolume =  System.currentTimeMillis();



	/**
	 * Worker threads use this to show the Genius error toast; they remove pending messages first,
	 * so repeated failures queue only one toast.
	 */
	public static Handler showGeniusNegativeAnswer = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Toast toast = Toast.makeText(thisActivity,thisActivity.getString(R.string.error_genius) , Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	};

	protected Dialog dialog;
	protected RatingBar ratingBarSetting;
	private String lastAlbumID = "";
	protected final AtomicBoolean starting_dj_activty = new AtomicBoolean(false);
	protected boolean Avtivity_In_Backgroud = false;



	@Override
	public void onStart() {
		super.onStart();


		Log.w(TAG, "ErnisRemoteActivity: onStart");


		iTunes11 = global_variables.get_iTunes11();
		global_variables.set_ernisremoteactivity_isdestroyed(false);

		// Trial abfrage
		long trialtime = 0;
		long appstart = 0;
		long actualstart = 0;

		actualstart = new Date().getTime();
		appstart = prefs.getLong("pref_firststart", 0);
		// Without a stored value the span is 1000*60*60*2 = 7,200,000 ms, i.e. 2 hours. With the
		// first start at T, a start at T+7,200,001 ms ends the trial.
		trialtime = prefs.getLong("pref_trialtime", 1000 * 60 * 60 * 2); //derzeit nur 2 std
		boolean trialtime_was_expired = prefs.getBoolean("trialtime_was_expired", false);


		// On the very first start only the timestamp is recorded, and no trial check runs.
		if(appstart == 0){

			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong("pref_firststart", actualstart);
			editor.commit();

		}else{

			long trialintervall = actualstart - appstart;

			// The trial ends when the elapsed time exceeds the allowed span, or is negative (clock
			// set back before the stored first start), or was already marked expired. The flag is
			// stored, so moving the clock back later does not revive the trial.
			if (trialintervall > trialtime || trialintervall < 0 || trialtime_was_expired) { // testzeitraum vorbei , oder systemzeit ist zurueckgesetzt

				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("trialtime_was_expired", true);
				editor.commit();
				setResult(573785258);
				// finish() only requests closing, so the remaining steps of onStart still run on
				// this call.
				finish();
			}
		}



		leaving_activty.set(false);

		// When a DJ request or an Up Next add is pending, open the browse screen directly.
		if (global_variables.get_dj_request_state() || global_variables.get_up_next_add_state()) {


			Intent intent = new Intent(ErnisRemoteActivity.this,BrowseTabLayoutActivity.class);
			startActivityForResult(intent, 1);

		}

		// -1 means no volume was saved; otherwise restore the slider position stored in onStop.
		if(global_variables.get_last_volume() != -1){
			seekBarVolume.setProgress( global_variables.get_last_volume());

		}

		lastAlbumID ="";

		starting_dj_activty.set(false);

		// The service is both started and bound, so it keeps running after unbinding until
		// onDestroy stops it.
		Intent intent = new Intent(this, Background_Service.class);
		startService(intent);

		// Bound through the application context; onDestroy must unbind through the same context.
		getApplicationContext().bindService(intent, connection, Context.BIND_AUTO_CREATE);



	}

	@Override
	protected void onResume() {
		Avtivity_In_Backgroud = false;
		// One flag is added and the other cleared, so changing the preference takes effect on the
		// next resume.
		if (prefs.getBoolean("fullscreen", false)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

		} else {

			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		super.onResume();
		// status is null before a connection exists and after onDestroy.
		if (status != null)
			status.fetchUpdate();

	}

	public void onPause() {
		super.onPause();

		Avtivity_In_Backgroud = true;


	}


	@Override
	public void onStop() {
		super.onStop();

		Log.w(TAG, "ErnisRemoteActivity: onStop");

		global_variables.set_last_volume(seekBarVolume.getProgress());


	}



	/**
	 * Only the sign of i matters; the step is always volume_key_incdec_value. This runs on a new
	 * thread and does nothing without a session and status, or in DJ guest mode.
	 */
	public static void incrementVolume(final long i) {

		// Within 3 s of the last change the locally kept volume is used instead of the server value

		(new Thread() {
			public void run() {

				Log.w(TAG, "ErnisRemoteActivity: new incrementVolume Thread");

				volume_request_counter = 0;

				if (session != null && status != null && !dj_guest_mode) {
					dragging = true;
					dragging_volume_buttons = true;
					lastSystemTimeForVolume =  System.currentTimeMillis();
					try {

						long currtimemilli = new Date().getTime();
						long b = currtimemilli - lastvolcovertime.get();
						// The timestamp is updated on every press, so each press restarts the 3 s
						// window.
						lastvolcovertime.set(currtimemilli);

						// Presses within 3000 ms of the previous one step from the locally kept
						// volume rather than the server value, so quick repeats add up. Example:
						// server at 40, two quick presses give 45 then 50; a press after more than
						// 3 s rereads the server.
						if (b < 3000) {

							if (i < 0)
								current_volume = current_volume - volume_key_incdec_value;
							else
								current_volume = current_volume + volume_key_incdec_value;

							// Keep the volume within 0..100.
							if (current_volume < 0)
								current_volume = 0;
							if (current_volume > 100)
								current_volume = 100;
							// Dropping any pending message first leaves at most one queued toast
							// request.
							showVolumeToastHandler.removeMessages(-1);
							showVolumeToastHandler.sendEmptyMessage(-1);

						} else {

							current_volume = (int) status.getVolume();
							if (i < 0)
								current_volume = current_volume - volume_key_incdec_value;
							else
								current_volume = current_volume + volume_key_incdec_value;

							if (current_volume < 0)
								current_volume = 0;
							if (current_volume > 100)
								current_volume = 100;
							showVolumeToastHandler.removeMessages(-1);
							showVolumeToastHandler.sendEmptyMessage(-1);

						}



					} catch (Exception e) {
						// On failure the dragging flag is cleared, but dragging_volume_buttons
						// stays set.
						dragging = false;
						Log.e(TAG, "Speaker Exception:" + e.getMessage());
					}
				}
			}
		}).start();
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {

		// Back closes only the topmost layer, in this order: rating bar, menu, pending DJ request,
		// then exit.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (ratingBarSetting.getVisibility() == View.VISIBLE) {
				ratingBarSetting.setVisibility(View.INVISIBLE);

			} else if (relative_layout_menu.getVisibility() == View.VISIBLE) {

				relative_layout_menu.setVisibility(View.INVISIBLE);

			} else if (global_variables.get_dj_request_state()) {
				global_variables.set_dj_request_state(false);

				Intent intent = new Intent(ErnisRemoteActivity.this, DJActivity.class);

				startActivityForResult(intent, 1);


			} else {

				if (ask_before_exit) {
					showDialog(0);
				} else {
					// The same result code as the dialog's Yes button.
					setResult(-320017172);
					finish();
				}
			}

			return true;
		} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {

			global_variables.set_selected_list(getString(R.string.search));

			Intent intent = new Intent(ErnisRemoteActivity.this, BrowseTabLayoutActivity.class);

			startActivityForResult(intent, 1);

			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {

			// Key presses on the activity clear dialog_is_open; presses inside a dialog set it.
			dialog_is_open.set(false);
			dragging_volume_buttons = true;
			lastSystemTimeForVolume = System.currentTimeMillis();
			incrementVolume(5);
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {


			dialog_is_open.set(false);
			dragging_volume_buttons = true;
			lastSystemTimeForVolume = System.currentTimeMillis();
			incrementVolume(-5);
			return true;
		} else {
			return false;

		}
	}


	/**
	 * Ids: 0 exit, 1 speakers, 2 stop DJ and start Genius, 3 Genius notice, 4 clear Up Next and
	 * start Genius, 5 connection lost. Other ids yield null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		switch (id) {
		case 0:

			this.dialog = new AlertDialog.Builder(ErnisRemoteActivity.this)
			.setMessage(
					getString(R.string.are_you_sure_want_to_exit_))
					.setCancelable(false)
					.setPositiveButton(getString(R.string.yes),
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int id) {
							setResult(-320017172);
							finish();

						}
					})
					.setNegativeButton(getString(R.string.no),
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int id) {
							dialog.cancel();

						}
					}).create();


			break;
		case 1:

			// A managed dialog is built once per id, so this list view is created once and reused
			// while the dialog is kept.
			speakerLV = new ListView(ErnisRemoteActivity.this);
			speakerLV.setAdapter(speakersAdapter);

			this.dialog = new AlertDialog.Builder(ErnisRemoteActivity.this)
			.setIcon(R.drawable.airplay_menu_speaker_icon)
			.setTitle(R.string.speakers).setView(speakerLV).setPositiveButton("OK", null)
			.create();


			break;

		case 2:

			this.dialog = new AlertDialog.Builder(ErnisRemoteActivity.this)
			.setMessage(R.string.stop_dj_)
			.setCancelable(false)
			.setPositiveButton(getString(R.string.yes),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int id) {

					if (library != null && status != null && session != null) {
						(new Thread() {
							public void run() {
								// The Genius request runs off the UI thread; the follow-up screen
								// is also started from this thread.
								boolean geniusmodeishandled = library.startGenius(status.getDatabaseId(), status.getTrackId());
								if (geniusmodeishandled) {

									Global_Variables local_global_variables = Global_Variables.getInstance();
									local_global_variables.set_dj_function_active_state(false);

									Intent intent = new Intent(ErnisRemoteActivity.this,PlaylistWahlActivity.class);
									intent.putExtra("Playlist", Long.toString(session.getGeniusPlaylistID()));
									intent.putExtra("PlaylistTitle","Genius");
									// Uppercase hex with Locale.US, e.g. 255 becomes "FF".
									intent.putExtra("PlaylistPersistentId", String.format(Locale.US, "%X",
											session.getGeniusPersistentID() ));
									startActivityForResult(intent, 1);
								} else {

									showGeniusNegativeAnswer.removeMessages(-1);
									showGeniusNegativeAnswer.sendEmptyMessage(-1);
								}
							}
						}).start();
					}
				}
			})
			.setNegativeButton(getString(R.string.no),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int id) {
					dialog.cancel();


				}
			}).create();
			break;




		case 3:

			this.dialog = new AlertDialog.Builder(ErnisRemoteActivity.this)
			.setTitle(R.string.attention_)
			.setMessage(


					R.string.genius_information

					)

					.setPositiveButton(getString(R.string.ok),
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int id) {

							if (library != null && status != null && session != null) {
								(new Thread() {
									public void run() {
										Long geniusid = library.startGenius11(status.getDatabaseId(), status.getTrackId());
										if (geniusid != null) {


											try {
												// The Up Next list is rewritten only when this
												// option is set.
												if(delete_upnext_list_on_genius){


													// The short pauses space the three commands, which
													// run in this order: clear Up Next, queue the Genius
													// playlist, then delete track 1.
													Thread.sleep(20);
													session.controlDeleteListUpNextMain();
													Thread.sleep(50);
													session.controlUpNextPlayNextPlaylist(Long.toString(geniusid));
													Thread.sleep(50);												
													session.controlDeleteTrackUpNext(1);

												}

												Intent intent = new Intent(ErnisRemoteActivity.this,PlaylistWahlActivity.class);
												intent.putExtra("Playlist",Long.toString(geniusid));
												intent.putExtra("Called_only_with_PlaylistID", "YES");
												startActivityForResult(intent, 1);


											} catch (InterruptedException e) {
												e.printStackTrace();
											}


										} else {
											showGeniusNegativeAnswer.removeMessages(-1);
											showGeniusNegativeAnswer.sendEmptyMessage(-1);
										}
									}
								}).start();
								dialog.cancel();



							}


						}
					}).create();
			break;
		case 4:
			this.dialog = new AlertDialog.Builder(ErnisRemoteActivity.this)
			.setTitle(R.string.up_next_is_activ)
			.setMessage(R.string.clear_and_start_genius_)
			.setPositiveButton(getString(R.string.yes),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int id) {

					if (library != null && status != null && session != null) {
						(new Thread() {
							public void run() {
								Long geniusid = library.startGenius11(status.getDatabaseId(), status.getTrackId());
								if (geniusid != null) {


									try {
										Thread.sleep(20);
										session.controlDeleteListUpNextMain();
										Thread.sleep(50);
										session.controlUpNextPlayNextPlaylist(Long.toString(geniusid));
										Thread.sleep(50);												
										session.controlDeleteTrackUpNext(1);

										Intent intent = new Intent(ErnisRemoteActivity.this,PlaylistWahlActivity.class);
										intent.putExtra("Playlist",Long.toString(geniusid));
										intent.putExtra("Called_only_with_PlaylistID", "YES");
										startActivityForResult(intent, 1);



									} catch (InterruptedException e) {
										e.printStackTrace();
									}

								} else {
									showGeniusNegativeAnswer.removeMessages(-1);
									showGeniusNegativeAnswer.sendEmptyMessage(-1);
								}
							}
						}).start();
						dialog.cancel();



					}


				}
			}).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					dialog.cancel();


				}
			})

			.create();
			break;
		case 5:

			// Set when the dialog is built; either button clears it again.
			dialog_cl_is_open.set(true);
			this.dialog = new AlertDialog.Builder(ErnisRemoteActivity.this)
			.setTitle(R.string.connection_lost_)
			.setMessage(R.string.try_to_reconnect)
			.setPositiveButton(getString(R.string.yes),
					new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int id) {
					dialog_cl_is_open.set(false);

					exit_with_connection_lost();

				};
			}).setNegativeButton(getString(R.string.no),
					new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int id) {
					dialog_cl_is_open.set(false);
					dialog.cancel();

				};
			}).create();



			break;






		default:
			this.dialog = null;
		}
		// While any dialog is shown, the volume keys still change the volume instead of reaching
		// the dialog.
		if (this.dialog != null) {
			this.dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if(keyCode == KeyEvent.KEYCODE_VOLUME_UP ){

						dialog_is_open.set(true);
						incrementVolume(5);

						return true;
					}else if( keyCode == KeyEvent.KEYCODE_VOLUME_DOWN){

						dialog_is_open.set(true);
						incrementVolume(-5);

						return true;
					}else
						return false;
				}
			});

		}

		return this.dialog;

	}




	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.w(TAG, "Destroying ErnisRemote...");

		// Lock screen controls are reset only when the service reference exists.
		if(backend != null ){
			backend.reset_LockScreenControls();
		}


		stopService(new Intent(this, Background_Service.class));
		global_variables.set_interrupt_cover_download(true);



		if (status != null) {
			// The update handler is detached before destroy so no further updates reach this
			// activity.
			status.updateHandler(null);
			status.destroy();
			status = null;

		}


		// Must match the application context used for binding in onStart.
		getApplicationContext().unbindService(connection);

		Global_Variables local_global_variables = Global_Variables.getInstance();

		// List positions are reset so the next session starts at the top.
		local_global_variables.set_albumlist_lastindex(0);
		local_global_variables.set_artistlist_lastindex(0);
		local_global_variables.set_genre_lastindex(0);
		local_global_variables.set_playlistlist_lastindex(0);
		local_global_variables.set_djlist_lastindex(0);

		leaving_activty.set(true);
		activityIsRunning = false;





		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("remote_widget_connected", false);
		editor.commit();

		// The not-connected broadcast is sent only when a widget exists.
		if(prefs.getBoolean("remote_widget_exist", false))
			sendBroadcast(new Intent("de.ZendeDor.Remote.Trial.NOT_CONNECTED"));

		try {
			// Logout may throw, so it is wrapped in a try; the backend reference is cleared only
			// if logout succeeds.
			if (session != null) {
				session.logout();
				session = null;
			}

			backend = null;

		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
		unregisterReceiver(mReceiver);
		local_global_variables.set_ernisremoteactivity_isdestroyed(true);
		Log.w(TAG, "Destroyed ErnisRemote!");

	}
}
