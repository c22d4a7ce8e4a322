package de.ZendeDor.Remote;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import de.ZendeDor.Remote.Trial.R;
import de.ZendeDor.Remote.daap.Session;
import de.ZendeDor.Remote.daap.Speaker;
import java.util.ArrayList;
import java.util.List;

/**
 * Remote control activity: playback and volume commands, widget broadcast helpers,
 * the connection-lost handler and the volume seek bar listener for the speakers.
 */
public class ErnisRemoteActivity extends Activity {

	protected static Session session;
	protected static Background_Service backend;
	protected static boolean dragging 							= false;
	protected static boolean dragging_volume_buttons 			= false;
	// Guest mode for DJ events
	private  static boolean dj_guest_mode 						= false;

	private static boolean activityIsRunning 					= false;
	private static int current_volume								= 100;
	
	// Whether the connected host is iTunes 11
	private static boolean iTunes11 							= false;

	protected static long lastSystemTimeForVolume				= System.currentTimeMillis();
		
	protected static SeekBar seekBarVolume;
	
	protected static SharedPreferences prefs;

	/**
	 * Shows the connection-lost message as a long toast centred on screen.
	 */
	public static Handler showConnectionLost = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			Toast t = Toast.makeText(thisActivity, thisActivity.getString(R.string.connection_lost), Toast.LENGTH_LONG);
			t.setGravity(Gravity.CENTER, 0, 0);
			t.show();

						
		}
	};
	
	
	
	
	protected static TextView trackName;
	protected static TextView trackArtist;
	protected static TextView trackAlbum;
	
	
	protected static de.ZendeDor.Remote.daap.Status status;

	protected static ListView speakerLV;
	protected static List<Speaker> SPEAKERS 					= new ArrayList<Speaker>();

	protected static ImageView controlPrev;
	protected static ImageView controlPause;
	protected static ImageView controlNext;
	
	/**
	 * Both arrays are indexed by speaker position. A speaker index of 20 or more throws.
	 */
	private static int[] rel_airplayvolumes						= new int[20];
	private static int[] abs_airplayvolumes 					= new int[20];
	// Radio specific features...
	private static boolean radio_is_active						= false;
	public static boolean radio_genre_is_known					= false;
	
	public static  boolean show_lockscreen_control 		= true;
	private static Bitmap localCover;

	public static void sendPLAYPAUSE() {
		
		// Not available in DJ guest mode
		if ((session == null) || (status == null) || dj_guest_mode)
			return;
		
		// 4 = playing
		if (status.getPlayStatus() == 4)
			session.controlPause();
		else 
			session.controlPlay();

	}
	
	public static void sendPREV() {
		
		// Not available in DJ guest mode
		if ((session == null) || (dj_guest_mode))
			return;
		
		radio_genre_is_known = false;
		session.controlPrev();

	}
	
	public static void sendNEXT() {

		// Not available in DJ guest mode
		if ((session == null) || (dj_guest_mode))
			return;

		set_radio_genre_is_known(false);
		session.controlNext();

	}
	
	public static String getCurrentTrackName () {
	    return ( trackName.getText().toString() );
	}
	
	public static String getCurrentTrackArtist () {
	    return ( trackArtist.getText().toString() );
	}
	
	public static Bitmap getTrackCoverERA() {
		return localCover;
	}
	
	public static boolean getiTunes11() {
		return iTunes11;
	}
	
	public static void set_radio_genre_is_known (boolean isknown) {
		radio_genre_is_known = isknown;
	}
	
	public static boolean get_radio_is_active () {
		return radio_is_active;
	}
	
	public static long getVoteCounter() {
		return prefs.getLong("pref_votingcounter", 0);
	}

	public static void incVoteCounter() {
		// A missing counter starts at 0. commit writes the new value synchronously.
		long voteCounter = prefs.getLong("pref_votingcounter", 0);
		voteCounter++;
		
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("pref_votingcounter", voteCounter);
		editor.commit();
    }
    
	public static void updateWidgetData() {
		// Runs on its own thread because it sleeps before reading the UI fields.
		Thread t = new Thread() {
			
			@Override
			public void run() {
				try {
					// Nothing is broadcast until both a session and a status exist.
					if ((session == null) || (status == null)) {
						return;
					}
					
					Thread.sleep(100);
					
					// Only broadcast if a widget exists
					if (prefs.getBoolean("remote_widget_exist", false) && (activityIsRunning == true))
						{

							
							Intent i7 = new Intent("de.ZendeDor.Remote.Trial.TITLE_ARTIST_ALBUM");
							i7.putExtra("Title",trackName.getText());
							i7.putExtra("Artist",trackArtist.getText());
							i7.putExtra("Album",trackAlbum.getText());
							thisActivity.sendBroadcast(i7);
									
							Intent i3 = new Intent("de.ZendeDor.Remote.Trial.COVER");
							// The cover broadcast is sent even without a bitmap. A present cover
							// is scaled to 300 x 300.
							if (localCover != null)
								i3.putExtra("BitmapImage", Bitmap.createScaledBitmap(localCover, 300, 300, true));
							thisActivity.sendBroadcast(i3);

							Intent i4 = new Intent("de.ZendeDor.Remote.Trial.PLAYSTATUS");
							// Any play status other than 4 is reported as Pause.
							i4.putExtra("Status",(status.getPlayStatus() == 4 ? "Play" : "Pause"));
							thisActivity.sendBroadcast(i4);
						}
				
				} catch (InterruptedException e) 
				{ e.printStackTrace(); }
			}
		};
		t.start();

	}
	
	// Whether the screen was on, as tracked by the ScreenReceiver
	public static boolean get_ScreenReceiver() {
		return ScreenReceiver.wasScreenOn;
	}


	private static ErnisRemoteActivity thisActivity;
    public static synchronized ErnisRemoteActivity getInstance() {
            return thisActivity;
    }
	
	private static void exit_with_connection_lost() {
			
    	// Drops any queued message -1 before sending a new one, so only one connection-lost toast
    	// is pending at a time.
    	showConnectionLost.removeMessages(-1);
    	showConnectionLost.sendEmptyMessage(-1);
    	// Ends the activity with RESULT_OK after the toast has been queued.
    	thisActivity.setResult(RESULT_OK);
    	thisActivity.finish();
	}
	
	public class VolumeSeekBarListener implements SeekBar.OnSeekBarChangeListener {
		
		private final Speaker speaker;
		/**
		 * Speaker id and index of the next loudest speaker, filled in by the scan in
		 * onProgressChanged.
		 */
		private long secondAMV_SpeakerID = 0;
		private int secondAMV_Position = 0;
		private int position;

		public VolumeSeekBarListener(Speaker speaker, int position) {
			super();
			this.speaker = speaker;
			this.position = position;

		}

		@Override
		public void onStartTrackingTouch(SeekBar arg0) {
			// Marks a drag in progress and records when the user last touched the volume.
			dragging = true;
			dragging_volume_buttons = true;
			lastSystemTimeForVolume = System.currentTimeMillis();
		}

		@Override
		public void onStopTrackingTouch(SeekBar arg0) {
			
			// Once the drag ends, the speaker list is reloaded from status and both arrays are
			// rebuilt from the reported relative volumes.
			Thread refreshUI = new Thread() {
				
				@Override
				public void run() {
					// refresh list
					
					SPEAKERS = status.getSpeakers();
					
					for (int i = 0; i < SPEAKERS.size(); i++) { 
						int rel = SPEAKERS.get(i).getRelativeVolume();
						// Absolute volume is the master scaled by the relative percentage. For
						// example, master 80 and relative 50 give 40.
						int abs = (current_volume * rel / 100);
						rel_airplayvolumes[i] = rel;
						abs_airplayvolumes[i] = abs;
					}
					
				}
			};
			refreshUI.start();	

			
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
							
			// Calls to setProgress from this listener also arrive here with fromUser false.
			// Returning early keeps those updates from moving other bars again.
			if (!fromUser) {
				return;
			}
			
			dragging_volume_buttons = true;
			lastSystemTimeForVolume = System.currentTimeMillis();
		
			// Position 0 is the master bar. Position n stands for SPEAKERS.get(n - 1), shown in
			// list row n.
			if (this.position == 0) {
				current_volume = seekBar.getProgress();
				seekBarVolume.setProgress(current_volume);
		
				for (int i = 0; i < SPEAKERS.size(); i++) {
									
					int rel = SPEAKERS.get(i).getRelativeVolume();
					int abs = (current_volume * rel / 100);
	
					// Speaker i sits in list row i + 1. Only rows that are currently visible have
					// a child view to update.
					if (i + 1 >= speakerLV.getFirstVisiblePosition()
					
							&& i + 1 <= speakerLV.getLastVisiblePosition()) {
						
						int vpos = (i + 1) - speakerLV
						.getFirstVisiblePosition();
		
						View v = speakerLV.getChildAt(vpos);
						SeekBar current = (SeekBar) v.findViewById(R.id.speakerVolumeBar);

						current.setProgress(abs);
					}
				}
						
				// Volume commands go to the network, so they run off the UI thread.
				Thread setAirplay = new Thread() {
					@Override
					public void run() {
						if (session != null)
							session.controlVolume(current_volume);
					}
				};
		
				setAirplay.start();
				
			} else if (seekBar.getProgress() < current_volume){
				
				// A relative volume of 100 means this speaker is the loudest and sets the master.
				// Lowering it means the next loudest speaker may have to take over as master.
				if ((rel_airplayvolumes[this.position - 1] == 100)) {
										
					// Scans every other speaker for the highest absolute volume and remembers its
					// id and index. If there is no other speaker, this stays 0.
					int secondAirplayMastervolume = 0;
					for (int i = 0; i < SPEAKERS.size(); i++) {
						if (i == this.position - 1)
							continue;
						int currentSpeakerVolume = abs_airplayvolumes[i];
						
						if (currentSpeakerVolume > secondAirplayMastervolume) {
							secondAirplayMastervolume = currentSpeakerVolume;
							secondAMV_SpeakerID = SPEAKERS.get(i).getId();
							secondAMV_Position = i;
						}
					}
					
					// The speaker is still at least as loud as all others, so the master follows
					// it down.
					if (seekBar.getProgress() >= secondAirplayMastervolume) {
						
						// refresh list
						abs_airplayvolumes[this.position - 1] = seekBar.getProgress();
						
						current_volume = abs_airplayvolumes[this.position - 1];
						seekBarVolume.setProgress(current_volume);
						
						
									// Row 0 of the list holds the master bar. It is updated only
									// while that row is visible.
									if (0 >= speakerLV
											.getFirstVisiblePosition()

											&& 0 <= speakerLV
													.getLastVisiblePosition()) {

										int vpos = 0 - speakerLV
												.getFirstVisiblePosition();

										View v = speakerLV.getChildAt(vpos);
										SeekBar current = (SeekBar) v
												.findViewById(R.id.speakerVolumeBar);

										current.setProgress(current_volume);
									}


						// und relative seekbars neu berechnen
						for (int i = 0; i < SPEAKERS.size(); i++) {
							// Guards against dividing by zero when the master is 0. For example,
							// absolute 40 with master 80 gives 50.
							if (current_volume > 0)
								rel_airplayvolumes[i] = abs_airplayvolumes[i]
										* 100 / current_volume;
						}
						Thread setAirplay = new Thread() {
							@Override
							public void run() {
								if (status != null)
									try {
										status.setAbsoluteVolume(speaker.getId(),
												abs_airplayvolumes[position -1]);
									} catch (Exception e) {
										e.printStackTrace();
									}
							}
						};

						setAirplay.start();

					} else {
						// refresh list
						current_volume = secondAirplayMastervolume;
						seekBarVolume.setProgress(current_volume);
						
						
									if (0 >= speakerLV
											.getFirstVisiblePosition()

											&& 0 <= speakerLV
													.getLastVisiblePosition()) {

										int vpos = 0 - speakerLV
												.getFirstVisiblePosition();

										View v = speakerLV.getChildAt(vpos);
										SeekBar current = (SeekBar) v
												.findViewById(R.id.speakerVolumeBar);

										current.setProgress(current_volume);
									}


						// und relative seekbars neu berechnen
						for (int i = 0; i < SPEAKERS.size(); i++) {
							if (current_volume > 0)
								rel_airplayvolumes[i] = abs_airplayvolumes[i]
										* 100 / current_volume;
						}
						
						// For example, progress 30 against a new master of 60 gives a relative
						// volume of 50.
						if (current_volume > 0)
							rel_airplayvolumes[this.position - 1] = seekBar.getProgress() *100/
																current_volume;												


						
						Thread setAirplay = new Thread() {
							@Override
							public void run() {
								if (status != null)
									try {
										status.setAbsoluteVolume(secondAMV_SpeakerID,
												abs_airplayvolumes[secondAMV_Position]);
										status.setRelativeVolume(speaker.getId(),
												rel_airplayvolumes[position - 1]);
									} catch (Exception e) {
										e.printStackTrace();
									}
							}
						};

						setAirplay.start();
						
					}
				} else {
					// set correct values to arrays 
					abs_airplayvolumes[this.position - 1] = seekBar.getProgress();
					// Stays 0 if the master is 0, because no ratio can be computed.
					rel_airplayvolumes[this.position - 1] = 0;
					
					if (current_volume > 0)
						rel_airplayvolumes[this.position - 1] = abs_airplayvolumes[this.position - 1] * 100 /
																	current_volume;
					
					Thread setAirplay = new Thread() {
						@Override
						public void run() {
							if (status != null)
								try {
									status.setRelativeVolume(speaker.getId(),
											rel_airplayvolumes[position - 1]);
								} catch (Exception e) {
									e.printStackTrace();
								}
						}
					};

					setAirplay.start();
					
				}

			} else  {
				// refresh list
				abs_airplayvolumes[this.position - 1] = seekBar.getProgress();
				// A speaker raised to or above the master becomes the new master at 100 percent.
				rel_airplayvolumes[this.position - 1] = 100;
				current_volume = abs_airplayvolumes[this.position - 1];
				seekBarVolume.setProgress(current_volume);
				
				
							if (0 >= speakerLV
									.getFirstVisiblePosition()

									&& 0 <= speakerLV
											.getLastVisiblePosition()) {

								int vpos = 0 - speakerLV
										.getFirstVisiblePosition();

								View v = speakerLV.getChildAt(vpos);
								SeekBar current = (SeekBar) v
										.findViewById(R.id.speakerVolumeBar);

								current.setProgress(current_volume);
							}

				// und relative seekbars neu berechnen
				for (int i = 0; i < SPEAKERS.size(); i++) {
					if (current_volume > 0)
						rel_airplayvolumes[i] = abs_airplayvolumes[i] * 100 /
																current_volume;
				}

				Thread setAirplay = new Thread() {
					@Override
					public void run() {
							if (status != null)
								try {
									status.setAbsoluteVolume(speaker.getId(),
											abs_airplayvolumes[position - 1]);
								} catch (Exception e) {
									e.printStackTrace();
								}
							
							
					}
				};

				setAirplay.start();
			}
		}
	}
	

	public static void updateNotificationFromOutside(int notify_id) {
		if ((status != null))
		{
			// backend is used only when status is set. The lock screen is updated only if
			// show_lockscreen_control is true.
			backend.showNotification(false, true, notify_id);
			if (show_lockscreen_control == true)
				backend.UpdateLockScreen(false, true, notify_id);
		}
	}
	

	public static boolean getTrial() {
		return (true);
	}

	public static void startErnisRemote() {
	}
}
