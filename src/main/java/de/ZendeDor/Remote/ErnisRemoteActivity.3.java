package de.ZendeDor.Remote;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.ZendeDor.Remote.Trial.R;

/**
 * Everything this activity's handlers draw on is static, so the views must be assigned before any
 * message reaches a handler; otherwise the handler throws a NullPointerException.
 */
public class ErnisRemoteActivity extends Activity {
	protected static de.ZendeDor.Remote.daap.Status status;

	/**
	 * Selects the drawable set: 1 uses the _m_ images, 2 the _l_ images, and any other value,
	 * including the default 0, the _s_ images.
	 */
	protected static int control_button_size = 0;
	
	//layout control views
	protected static ImageView airplay_speaker;
	protected static ImageView controlPause;
	protected static ImageView audio_shuffle;
	protected static ImageView audio_repeat;

	protected static TextView trackName;
	protected static TextView trackArtist;
	protected static TextView trackAlbum;

	protected static SpeakersAdapter speakersAdapter;

//handlers
	public Handler handlerForGetSpeakers = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				airplay_speaker.setVisibility(View.VISIBLE);
			} else if (msg.what == 2) {
				// INVISIBLE keeps the icon's layout space, so the controls do not shift.
				airplay_speaker.setVisibility(View.INVISIBLE);
			} else if (msg.what == 3) {
				showDialog(1);
				// Refreshes the speaker list after requesting dialog 1.
				speakersAdapter.notifyDataSetChanged();
			}
		}
	};

	public Handler handlerShuffle = new Handler() {
		public void handleMessage(Message msg) {
			// Code 1 shows shuffle off and code 2 shows it on.
			if (msg.what == 1) {
				if(control_button_size == 1) {
					audio_shuffle.setImageResource(R.drawable.audio_m_shuffle_off);
				}
				else if(control_button_size == 2) {
					audio_shuffle.setImageResource(R.drawable.audio_l_shuffle_off);
				}
				else {
					audio_shuffle.setImageResource(R.drawable.audio_s_shuffle_off);
				}
			} else if (msg.what == 2) {
				if(control_button_size == 1) {
					audio_shuffle.setImageResource(R.drawable.audio_m_shuffle_on);
				}
				else if(control_button_size == 2) {
					audio_shuffle.setImageResource(R.drawable.audio_l_shuffle_on);
				}
				else {
					audio_shuffle.setImageResource(R.drawable.audio_s_shuffle_on);
				}
			} 
		}
	} ;
	
	public Handler handlerRepeat = new Handler() {
		public void handleMessage(Message msg) {
			// Code 1 shows repeat all, 2 repeat off and 3 repeat single.
			if (msg.what == 1) {
				if(control_button_size == 1) {
					audio_repeat.setImageResource(R.drawable.audio_m_repeat_all);
				}
				else if(control_button_size == 2) {
					audio_repeat.setImageResource(R.drawable.audio_l_repeat_all);
				}
				else {
					audio_repeat.setImageResource(R.drawable.audio_s_repeat_all);
				}
			} else if (msg.what == 2) {
				if(control_button_size == 1) {
					audio_repeat.setImageResource(R.drawable.audio_m_repeat_off);
				}
				else if(control_button_size == 2) {
					audio_repeat.setImageResource(R.drawable.audio_l_repeat_off);
				}
				else {
					audio_repeat.setImageResource(R.drawable.audio_s_repeat_off);
				}
			} else if (msg.what == 3) {
				if(control_button_size == 1) {
					audio_repeat.setImageResource(R.drawable.audio_m_repeat_single);
				}
				else if(control_button_size == 2) {
					audio_repeat.setImageResource(R.drawable.audio_l_repeat_single);
				}
				else {
					audio_repeat.setImageResource(R.drawable.audio_s_repeat_single);
				}
			} 
		}
	};


//common functions
	private void updatePlayPauseButton() {
		// Play status 4 shows the pause image and clears the track labels' selected state. Any
		// other status shows the play image and selects them.
		if (status.getPlayStatus() == 4) {
			if(control_button_size == 1) {
				controlPause.setImageResource(R.drawable.audio_m_pause_btn);
			}
			else if(control_button_size == 2) {
				controlPause.setImageResource(R.drawable.audio_l_pause_btn);
			}
			else {
				controlPause.setImageResource(R.drawable.audio_s_pause_btn);
			}

			trackName.setSelected(false);
			trackArtist.setSelected(false);
			trackAlbum.setSelected(false);
		} else {
			if(control_button_size == 1) {
				controlPause.setImageResource(R.drawable.audio_m_play_btn);
			}
			else if(control_button_size == 2) {
				controlPause.setImageResource(R.drawable.audio_l_play_btn);
			}
			else {
				controlPause.setImageResource(R.drawable.audio_s_play_btn);
			}

			trackName.setSelected(true);
			trackArtist.setSelected(true);
			trackAlbum.setSelected(true);						
		}
	}
	
	private BroadcastReceiver br_receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	};
}
