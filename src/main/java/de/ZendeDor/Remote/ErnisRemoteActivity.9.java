package de.ZendeDor.Remote;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import de.ZendeDor.Remote.Trial.R;
import de.ZendeDor.Remote.daap.Library;
import de.ZendeDor.Remote.daap.Response;
import de.ZendeDor.Remote.daap.Session;
import de.ZendeDor.Remote.daap.Speaker;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class ErnisRemoteActivity extends Activity {
	
	protected static Session session;
	protected static de.ZendeDor.Remote.daap.Status status;
	protected static Library library;
	
	protected static Background_Service backend;
	protected static SharedPreferences prefs;

	protected static Bitmap coverBitmapForWidget;
	
	
	
	public static final String TAG = ErnisRemoteActivity.class.toString();
	
	
	/**
	 * This flag is shared across instances and is checked in onPostExecute so finished tasks do
	 * not touch views of an activity that is closing.
	 */
	protected static final AtomicBoolean leaving_activty = new AtomicBoolean(false);
	
	
	
	///Controls
	protected static TextView trackName;
	protected static TextView trackArtist;
	protected static TextView trackAlbum;
	

	
	protected static ImageView controlPrev;
	protected static ImageView controlNext;
	
	protected static RelativeLayout coverBackground;
	protected static ImageView coverImage;
	protected static ImageView coverShadow;
	
	protected RatingBar ratingBarSetting;
	protected RatingBar ratingBarIndicator;
	
	private String lastAlbumID = "";
	private List<Response> songListFromAlbum = new LinkedList<Response>();
	
	private boolean swiping = false;
	
	private static boolean dj_guest_mode = false;
	protected static String seek_bars = "SMALL";
	protected static boolean swiping_active = true;
	
	///////////////////////////
	
	protected static List<Speaker> SPEAKERS = new ArrayList<Speaker>();
	/**
	 * The master volume runs from 0 to 100. Speaker levels are scaled against it.
	 */
	private static int current_volume = 100;
	private static int[] rel_airplayvolumes = new int[20];
	private static int[] abs_airplayvolumes = new int[20];
	
	protected static boolean show_album_list_on_start = true;
	
	public static boolean radio_genre_is_known = false;
	
	public static boolean show_notification_icon = true;
	
	public static boolean show_lockscreen_control = true;
	
	private static Bitmap localCover = null;
	
	
	//////////////////////////
	
	protected boolean Avtivity_In_Backgroud = false;
	
	/**
	 * 
	 * this class holds the speaker-list information for the listview
	 *
	 */
	public class SpeakersAdapter extends BaseAdapter {
		
	    private final LayoutInflater inflater;
	    
	    public SpeakersAdapter(Context context) {
	        this.inflater = (LayoutInflater) context
	            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }
	    
	    @Override
	    public int getCount() {
	    	if (SPEAKERS == null) return 0;
	    	// Row 0 is the master volume and each speaker follows it, so two speakers give three
	    	// rows. With one speaker or none the list stays empty and no master row appears.
	    	if (SPEAKERS.size() > 1)
	    		return SPEAKERS.size() + 1;
	    	return 0;
	    }

	    @Override
	    public Object getItem(int position) {
	        return SPEAKERS.get(position);
	    }

	    @Override
	    public long getItemId(int position) {
	        return position;
	    }

	    public void setSpeakerActive(final boolean active, final Speaker speaker) {
			if (speaker == null) return;
			if (status == null) return;

			// The flag changes locally first. The list is redrawn at once, while the whole speaker
			// list is sent on a separate thread. A failed send is only logged, so the checkbox can
			// disagree with the server.
			speaker.setActive(active);

			new Thread() {
				public void run() {
					try {
						status.setSpeakers(SPEAKERS);
					} catch (Exception e) {
						Log.e(TAG, "Speaker Exception:" + e.getMessage());
					}
				}
			}.start();
			this.notifyDataSetChanged();
		}

	    
	    @Override
	    public View getView(final int position, View arg1, ViewGroup arg2) {
	        // A new view is inflated on every call and the recycled view is ignored, so no
	        // listener or layout rule carries over between rows.
	        try {
	        View view;
	        
	        // A null or unknown size setting falls back to the small layout.
	        if (ErnisRemoteActivity.this.seek_bars == null) {
	        	view = this.inflater.inflate(R.layout.element_speaker_small, null);
	        }else if (ErnisRemoteActivity.this.seek_bars.contentEquals("MEDIUM")) {
	        	view = this.inflater.inflate(R.layout.element_speaker_medium, null);
	        }else if (ErnisRemoteActivity.this.seek_bars.contentEquals("LARGE")) {
	        	view = this.inflater.inflate(R.layout.element_speaker_large, null);
	        }else {
	        	view = this.inflater.inflate(R.layout.element_speaker_small, null);
			}
	        final CheckBox activeCheckBox = (CheckBox) view.findViewById(R.id.speakerActiveCheckBox);
	        final RelativeLayout subLayout1 = (RelativeLayout) view.findViewById(R.id.relativeLayoutSub1);
	        final TextView nameTextView = (TextView) view.findViewById(R.id.speakerNameTextView);
		    final SeekBar volumeBar = (SeekBar) view.findViewById(R.id.speakerVolumeBar);
		    final RelativeLayout subLayout2 = (RelativeLayout) view.findViewById(R.id.relativeLayoutSub2);
		    
		    final ImageView typeImageView = (ImageView) view.findViewById(R.id.imageAirplayType);
		    
		    if (position == 0) {
		    	//first element -> sum_volume
		    	
		    	view.findViewById(R.id.speaker_background).setBackgroundResource(R.color.holo_background_grey);
		    	
		    	activeCheckBox.setVisibility(View.INVISIBLE);
		    	
		    	nameTextView.setText(R.string.master_volume);
		    	
		    	typeImageView.setVisibility(View.INVISIBLE);
		    	
		    	volumeBar.setEnabled(true);
	    		volumeBar.setProgress(current_volume);
	    		volumeBar.setOnSeekBarChangeListener(new VolumeSeekBarListener(null, position));
	    		
	    		subLayout2.setVisibility(View.VISIBLE);
		    	
		    }else{
		    	
		    	view.findViewById(R.id.speaker_background).setBackgroundResource(R.color.holo_background_bright);

				// Rows are shifted by one because row 0 is the master volume. Row 3 shows
				// SPEAKERS.get(2).
				final Speaker speaker = SPEAKERS.get(position -1);
		    	
		    	nameTextView.setText(speaker.getName());
			    
				
		    	activeCheckBox.setVisibility(View.VISIBLE);
		    	
		    	if (speaker.isLocalSpeaker()){
		    		typeImageView.setImageResource(R.drawable.airplay_monitor_icon);
		    	}else{
		    		typeImageView.setImageResource(R.drawable.airplay_speaker_icon);
		    	}
		    	
		    	activeCheckBox.setChecked(speaker.isActive());
		    	
		    	activeCheckBox.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						setSpeakerActive(activeCheckBox.isChecked(), speaker);
						notifyDataSetChanged();
					}
				});
			    
			    int rel_vol = speaker.getRelativeVolume();
		    	// Integer math turns the speaker's relative level into an absolute one. A master
		    	// of 80 at relative 50 gives 40, and 75 at 33 gives 24 because the remainder is
		    	// dropped.
		    	int abs_vol = (current_volume*rel_vol)/100;
		    	
		    	// The arrays hold 20 entries, so position - 1 must stay below 20. A higher index
		    	// throws, and the catch below logs the error and rethrows it.
		    	rel_airplayvolumes[position -1] = rel_vol;
		    	abs_airplayvolumes[position -1] = abs_vol;
			    
			    if (speaker.isActive()) {
			    	
			    	typeImageView.setVisibility(View.VISIBLE);
			    	
			    	RelativeLayout.LayoutParams relParams = (RelativeLayout.LayoutParams)subLayout1.getLayoutParams();
			    	// A value of 0 removes the vertical-centering rule so the name sits above the
			    	// visible volume bar.
			    	relParams.addRule(RelativeLayout.CENTER_VERTICAL, 0);
			    	subLayout1.setLayoutParams(relParams);
			    	
			    	subLayout2.setVisibility(View.VISIBLE);

			    	volumeBar.setEnabled(true);
		    		volumeBar.setProgress(abs_vol);
		    		volumeBar.setOnSeekBarChangeListener(new VolumeSeekBarListener(speaker, position));
				}
				else{
					
					typeImageView.setVisibility(View.VISIBLE);
					
					RelativeLayout.LayoutParams relParams = (RelativeLayout.LayoutParams)subLayout1.getLayoutParams();
			    	// With the volume bar GONE, the name row is centred vertically in the item
			    	// instead.
			    	relParams.addRule(RelativeLayout.CENTER_VERTICAL, 1);
			    	subLayout1.setLayoutParams(relParams);
			    	
					subLayout2.setVisibility(View.GONE);

					volumeBar.setEnabled(false);
		    		volumeBar.setProgress(0);
					
				}
			    
		    }
		    
		    return view;
		    } catch (RuntimeException e) {
	            Log.e(TAG, "Error when rendering speaker item: ", e);
	            throw e;
	        }
	    }
	}
	
	
	
	
	/**
	 * 
	 * Detects a swipe to the left or to the right.
	 *
	 */
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		
		@Override
		public boolean onFling(MotionEvent evt1, MotionEvent evt2, final float velocityX, float velocityY) {
			
			// A positive value means the finger moved left, and a negative one means it moved
			// right.
			float distanceX2 = evt1.getX() - evt2.getX();
			
			// A fling counts only beyond 90 px of horizontal travel and 140 px/s of horizontal
			// speed.
			if (distanceX2 > 90 && Math.abs(velocityX) > 140) { //right to left
				
				swiping = true;
				
                // While the rating editor is open, a swipe only closes it and does not change the
                // track.
                if (ratingBarSetting.getVisibility() == View.VISIBLE) {
                	ratingBarSetting.setVisibility(View.INVISIBLE);
                }else{
                	
					if (session == null) return false;

					if (ErnisRemoteActivity.swiping_active && !ErnisRemoteActivity.dj_guest_mode) {
						// The radio genre is cleared before the track changes so it is looked up
						// again for the new track.
						ErnisRemoteActivity.radio_genre_is_known = false;
						session.controlNext();
					}

                }
                
				// The method always returns false, so the fling is never consumed.
				return false;
				
			}else if (distanceX2 *(-1) > 90 && Math.abs(velocityX) > 140) { //left to right
               
				swiping = true;
				
				if (ratingBarSetting.getVisibility() == View.VISIBLE) {
                	ratingBarSetting.setVisibility(View.INVISIBLE);
                }else{
                	
					if (session == null) return false;
					
					if (ErnisRemoteActivity.swiping_active && !ErnisRemoteActivity.dj_guest_mode) {
						ErnisRemoteActivity.radio_genre_is_known = false;
						session.controlPrev();
					}

                }
			}
			return false;
			

		}
		
		
	}
	
	
	private class UpdateCoverAsyncTask extends AsyncTask<Object, Void, Object> {


		@Override
		protected Object doInBackground(final Object... params) {
			Log.w(TAG, "ErnisRemoteActivity: FirstCallAsyncTask:doInBackground");
			
			try{
				
				if (status == null) return null;
				
				if (ErnisRemoteActivity.this.localCover == null) {
					ErnisRemoteActivity.this.localCover = BitmapFactory.decodeResource(ErnisRemoteActivity.this.getResources(),
							R.drawable.empty_cover_100x100);
				}


					// The background is a 100x100 copy that is brightened by 30 and blurred with
					// radius 15. The sharp cover is set separately in onPostExecute.
					Bitmap coverBitmapSmall = Bitmap.createScaledBitmap(ErnisRemoteActivity.this.localCover, 100, 100, true);

					coverBitmapSmall = ImageFilter.doBrightness(coverBitmapSmall, 30);

					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
						coverBitmapSmall = ImageFilter.fastblur(coverBitmapSmall, 15); //simple blur
					} else {
						coverBitmapSmall = ImageFilter.fastblur(coverBitmapSmall, 15);
					}

					Drawable drawable = new BitmapDrawable(getResources(), coverBitmapSmall);


				return drawable;

			}catch (OutOfMemoryError e){
				//memmory error.
				return null;
			}
			
		}



		@Override
		protected void onPostExecute(Object result) {

			if (result != null) {

				Drawable drawable = (Drawable) result;

				if (ErnisRemoteActivity.this.localCover == null) {
					ErnisRemoteActivity.this.localCover = BitmapFactory.decodeResource(ErnisRemoteActivity.this.getResources(),
							R.drawable.empty_cover_500x500);
				}

				coverImage.setImageBitmap(ErnisRemoteActivity.this.localCover);


				coverBitmapForWidget = Bitmap.createScaledBitmap(ErnisRemoteActivity.this.localCover, 150, 150, true);

				// API level 16 added setBackground, and older levels need the deprecated setter.
				if (Build.VERSION.SDK_INT >= 16) {
					coverBackground.setBackground(drawable);
				} else {
					coverBackground.setBackgroundDrawable(drawable);
				}

				coverShadow.setImageResource(R.drawable.cover_shadow);


				// The widget receives its own 300x300 copy, and only when the preference says a
				// widget exists.
				if (prefs.getBoolean("remote_widget_exist", false)) {
					Intent intent = new Intent("de.ZendeDor.Remote.Trial.COVER");
					intent.putExtra("BitmapImage", Bitmap.createScaledBitmap(localCover, 300, 300, true));
					ErnisRemoteActivity.this.sendBroadcast(intent);
				}

				if (prefs.getBoolean("up_next_is_active", false)) {
					UpNextActivity.updateCover();
				}

				updatePlayPauseButton();

				if (show_notification_icon) {
					backend.showNotification(true,false,0);
				}

				if (show_lockscreen_control) {
					backend.UpdateLockScreen(true,false,0);
				}

			} else if (status != null) {
				Toast toast = Toast.makeText(ErnisRemoteActivity.this, getString(R.string.error_out_off_memory),
						Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		}
	}
	
	
	private class RatingAsyncTask extends AsyncTask<String, Integer, Float> {


		@Override
		protected Float doInBackground(String... params) {
			
			float rating = 0f;
			
			if (session == null || status == null || library == null) {
				// After cancel, AsyncTask calls onCancelled instead of onPostExecute, so the bars
				// keep their old rating.
				cancel(true);
				return rating;
			}
			
			String id = status.getAlbumId();

			if (id == null) id = "";

			final long currentID = status.getTrackId();


			// The album's track list is cached by album id and read again only when the album
			// changes. A null id becomes "", so it matches the initial lastAlbumID and the empty
			// list is kept.
			if (!id.contentEquals(lastAlbumID)) { //prevent reading same list
				
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				songListFromAlbum = library.readAlbumWahlforRating(id);
				lastAlbumID = id.toString();
			}


			for (int i = 0; i <  songListFromAlbum.size(); i++) {

				try{
					Response response = songListFromAlbum.get(i);

					Long testID = Long.valueOf(response.getNumberLong("miid"));


					// The boxed Long is unboxed here, so the ids are compared by value.
					if (testID == currentID) { //Found the current song in this album.

						long asur = response.getNumberLong("asur");

						// The track's rating is divided down to the five-star bar with integer
						// division. 80 gives 4 and 90 also gives 4.
						asur = asur/20;
						
						rating = asur;
						
						return rating;

					}
					

				} catch (Exception e) {
					// A faulty entry is skipped and the search goes on with the next one.
					e.printStackTrace();
				} 
			}


			return rating;
		}

		@Override
		protected void onPostExecute(Float result) {
			
			if (leaving_activty.get()) return;
			
			Log.w(TAG, "ErnisRemoteActivity: RatingAsyncTask:onPostExecute");
			
			ratingBarSetting.setRating(result);
			ratingBarIndicator.setRating(result);
			ratingBarIndicator.setVisibility(View.VISIBLE);

		}

		@Override
		protected void onProgressUpdate(Integer... values) {

		}
	}
	
	
	private class FirstCallAsyncTask extends AsyncTask<Void, Integer, Void> {


		@Override
		protected Void doInBackground(Void... params) {
			Log.w(TAG, "ErnisRemoteActivity: FirstCallAsyncTask:doInBackground");

			try {
				// This waits two seconds so the status can arrive before checking whether anything
				// is playing.
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			return null;
		}


		@Override
		protected void onPostExecute(Void result) {

			if (status == null) {

				return;
			}

			String nameTemp = status.getTrackName();

			if (nameTemp == null) nameTemp = "";

			String artistTemp = status.getTrackArtist();

			if (artistTemp == null) artistTemp = "";

			String albumTemp = status.getTrackAlbum();

			if (albumTemp == null) albumTemp = "";

			
			// Empty name, artist and album together mean nothing is playing. In that case the
			// browser opens with request code 1, unless the activity is closing, is in the
			// background, or the setting is off.
			if (nameTemp.contentEquals("") && artistTemp.contentEquals("") && albumTemp.contentEquals("")) {

				Log.w(TAG, "ErnisRemoteActivity: FirstCallAsyncTask:onPostExecute");
				
				if (leaving_activty.get()) return;
				
				if (show_album_list_on_start) {
					if (!Avtivity_In_Backgroud)
					startActivityForResult(new Intent(ErnisRemoteActivity.this, BrowseTabLayoutActivity.class), 1);
				}



			}


		}
	}

}
