/*
 * Turns broadcasts into partial updates of the home-screen music widget. onUpdate starts
 * RemoteWidgetService, which builds the full views (the layout chosen by widget size, plus the
 * click intents). Each onReceive builds a fresh RemoteViews with the same layout, applies only one
 * action's changes, and merges them into every widget instance. Static fields keep the last title,
 * artist, album, play state and cover kind so that updateAfterRotation can redraw them after the
 * service rebuilds the layout. The connection state is kept in shared preferences under
 * "remote_widget_connected", and the button handlers read it back from there.
 */
package de.ZendeDor.Remote;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

import de.ZendeDor.Remote.Trial.R;

public class RemoteWidget extends AppWidgetProvider {
	/**
	 * Starts as paused, so the play icon shows until a PLAYSTATUS broadcast reports "Play".
	 */
	private static int PlayStatus=Constants.STATE_PAUSED;
	private static String local_Title="";
	private static String local_Artist="";
	private static String local_Album="";
	private static Bitmap cover;
	
	/**
	 * Records which cover image is showing so updateAfterRotation can redraw it; as an int field
	 * it starts at 0, which is COVER_IS_BLANK.
	 */
	private static int CoverType;
	private static final int COVER_IS_BLANK = 0;
	private static final int COVER_IS_ACTIVE = 1;
	private static final int COVER_IS_EMPTY = 2;
	private static final int COVER_IS_RADIO = 3;
	private static final int COVER_IS_REMOTE=4;
	
	
	
	/**
	 * Reassigned at the start of every onReceive; updateAfterRotation reads it and is only called
	 * from onReceive after that assignment.
	 */
	protected static SharedPreferences prefs;
	private static boolean widget_connected;
	/**
	 * Guards remoteConnected so it restyles the buttons once per connection; ENABLED,
	 * remoteNotConnected and updateAfterRotation clear it.
	 */
	private static boolean remoteConnected_called;
	
	/**
	 * These values must match the ones RemoteWidgetService.getWidgetSize returns.
	 */
	private static final int WIDGET_SIZE_SMALL = 1;
	private static final int WIDGET_SIZE_MEDIUM = 2;
	private static final int WIDGET_SIZE_BIG = 3; 

	//Update every time the widget is created or needs an update
	@Override
	   public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		//Start Service to update the onscreen widget and do the checking for orientation changes
		context.startService(new Intent(context, RemoteWidgetService.class));
	   }
	
	@Override
	public void onReceive(Context context, Intent intent) {
	    //a fresh set of views for this broadcast's changes alone, merged below into the widget's views and their click handlers
	    RemoteViews serviceView = RemoteWidgetService.getRemoteView();
	    // Falls back to the big layout when the service has not built views yet, which matches the
	    // service's starting size of 3.
	    RemoteViews remoteView = new RemoteViews(context.getPackageName(), serviceView==null ? R.layout.widget_layout_big : serviceView.getLayoutId()); //must be one of the layouts: small, medium or big
	    prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    SharedPreferences.Editor prefsEditor;
	    String action=intent.getAction();
	    // A null action becomes "" so the equals checks below cannot throw, and the broadcast
	    // falls through to super.onReceive.
	    if(action==null) action="";
	    if (action.equals(AppWidgetManager.ACTION_APPWIDGET_ENABLED)) {
	    	// Cleared so that the next CONNECTED or TITLE_ARTIST_ALBUM broadcast reapplies the
	    	// active button images.
	    	remoteConnected_called=false;
	    	prefs = PreferenceManager.getDefaultSharedPreferences(context);
			prefsEditor = prefs.edit();
		    prefsEditor.putBoolean("remote_widget_exist",true);
			prefsEditor.commit();
	    	ErnisRemoteActivity.updateWidgetData();
	    	updateLayout(context, remoteView);
	    }else if (action.equals(AppWidgetManager.ACTION_APPWIDGET_DISABLED)) {
	    	prefs = PreferenceManager.getDefaultSharedPreferences(context);
			prefsEditor = prefs.edit();
		    prefsEditor.putBoolean("remote_widget_exist",false);
			prefsEditor.commit();
			context.stopService(new Intent(context, RemoteWidgetService.class));
	    }else if (action.equals("de.ZendeDor.Remote.Trial.CONNECTED")) {
	    	prefsEditor = prefs.edit();
		    prefsEditor.putBoolean("remote_widget_connected",true);
			prefsEditor.commit();
			remoteConnected(context, remoteView);
			remoteView.setImageViewResource(R.id.widget_cover, R.drawable.remote_cover_durchsichtig_500x500);
	    }else if (action.equals("de.ZendeDor.Remote.Trial.NOT_CONNECTED")) {
	    	CoverType=COVER_IS_REMOTE;
			remoteView.setImageViewResource(R.id.widget_cover, R.drawable.remote_cover_durchsichtig_500x500);
			prefsEditor = prefs.edit();
		    prefsEditor.putBoolean("remote_widget_connected",false);
			prefsEditor.commit();
	    	remoteNotConnected(context, remoteView);
	    }else if (action.equals("de.ZendeDor.Remote.Trial.PLAYSTATUS")) {
	    	// Any value other than exactly "Play", including a missing extra, counts as paused.
	    	String Newstatus = intent.getStringExtra("Status");
			if(Newstatus==null) Newstatus="";
			if(Newstatus.contentEquals("Play")){
				PlayStatus=Constants.STATE_PLAYING;
				remoteView.setImageViewResource(R.id.control_pause, R.drawable.audio_s_pause_btn);
			}else{
				PlayStatus=Constants.STATE_PAUSED;
				remoteView.setImageViewResource(R.id.control_pause, R.drawable.audio_s_play_btn);
			}
	    }else if (action.equals("de.ZendeDor.Remote.Trial.PLAYPAUSE")) {
	    	// Read from preferences rather than kept only in the static field, so the state
	    	// outlives a restarted process.
	    	widget_connected = prefs.getBoolean("remote_widget_connected",false);
	    	if(widget_connected){
	    		ErnisRemoteActivity.sendPLAYPAUSE();
	    		// The icon is drawn from the last reported status, not a guessed toggle; it
	    		// changes only when the next PLAYSTATUS broadcast arrives.
	    		if(PlayStatus==Constants.STATE_PLAYING){
					remoteView.setImageViewResource(R.id.control_pause, R.drawable.audio_s_pause_btn);
				}else{
					remoteView.setImageViewResource(R.id.control_pause, R.drawable.audio_s_play_btn);
				}
	    	}else{
	    		startRemoteApp(remoteView, context);
	    	}
	    }else if (action.equals("de.ZendeDor.Remote.Trial.PREV")) {
	    	widget_connected = prefs.getBoolean("remote_widget_connected",false);
	    	if(widget_connected){
	    		ErnisRemoteActivity.sendPREV();
	    	}else{
	    		startRemoteApp(remoteView, context);
	    	}
	    }else if (action.equals("de.ZendeDor.Remote.Trial.NEXT")) {
	    	widget_connected = prefs.getBoolean("remote_widget_connected",false);
	    	if(widget_connected){
	    		ErnisRemoteActivity.sendNEXT();
	    	}else{
	    		startRemoteApp(remoteView, context);
	    	}
	    }else if (action.equals("de.ZendeDor.Remote.Trial.TITLE_ARTIST_ALBUM")) {
	    	// Track info only arrives while connected, so the connected look is applied first; the
	    	// guard keeps repeats from resetting the pause icon.
	    	remoteConnected(context, remoteView);
			local_Title =intent.getStringExtra("Title");
			local_Artist= intent.getStringExtra("Artist");
			local_Album= intent.getStringExtra("Album");
			remoteView.setTextViewText(R.id.title, local_Title);
			remoteView.setTextViewText(R.id.titleandartist, local_Title+" - "+local_Artist);
			remoteView.setTextViewText(R.id.artist, local_Artist);
			remoteView.setTextViewText(R.id.album, local_Album);
	    }else if(action.equals("de.ZendeDor.Remote.Trial.COVER")){
	    	// With no extras, cover keeps the previous bitmap, so the old cover is shown again; it
	    	// stays null only if none was ever received.
	    	Bundle extras = intent.getExtras();
			if(extras !=null)
			{
				cover = extras.getParcelable("BitmapImage");
				// RGB_565 stores 2 bytes per pixel, so a 500x500 cover takes 500,000 bytes; false
				// makes the copy immutable.
				cover = cover.copy(Bitmap.Config.RGB_565, false);
			} 
			if(cover !=null){
				CoverType=COVER_IS_ACTIVE;
				remoteView.setImageViewBitmap(R.id.widget_cover, cover);
			}else{
				CoverType=COVER_IS_BLANK;
				remoteView.setImageViewResource(R.id.widget_cover, R.drawable.blank_cover_500x500);
			}
	    }else if(action.equals("de.ZendeDor.Remote.Trial.COVER_NOCOVER")){
	    	CoverType=COVER_IS_EMPTY;
	    	remoteView.setImageViewResource(R.id.widget_cover, R.drawable.empty_cover_500x500);
	    }else if(action.equals("de.ZendeDor.Remote.Trial.COVER_RADIO")){
	    	CoverType=COVER_IS_RADIO;
	    	remoteView.setImageViewResource(R.id.widget_cover, R.drawable.radio_cover_500x500);
	    }else if(action.equals("de.ZendeDor.Remote.Trial.COVER_IDLE")){
	    	CoverType=COVER_IS_REMOTE;
			remoteView.setImageViewResource(R.id.widget_cover, R.drawable.remote_cover_durchsichtig_500x500);
		}else if(action.equals("de.ZendeDor.Remote.Trial.UPDATE_AFTER_ROTATION")){
			updateAfterRotation(context, remoteView);
	    }else{
	    	super.onReceive(context, intent);
	    }
		// A partial update merges only the changes made above into every instance, so the click
		// intents set by the service remain in place.
		ComponentName thisWidget = new ComponentName(context, RemoteWidget.class);
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(thisWidget), remoteView);
	}
	
	/**
	 * Without the guard, each call would reset the pause button to the play icon even while music
	 * is playing.
	 */
	private void remoteConnected(Context context, RemoteViews remoteView){
		if(!remoteConnected_called){
			remoteConnected_called=true;
			remoteView.setViewVisibility(R.id.textView_Connection, View.INVISIBLE);
			remoteView.setImageViewResource(R.id.control_pause, R.drawable.audio_s_play_btn);
			remoteView.setImageViewResource(R.id.control_prev, R.drawable.audio_s_previous_btn);
			remoteView.setImageViewResource(R.id.control_next, R.drawable.audio_s_next_btn);
			updateLayout(context, remoteView);
		}
	}
	/**
	 * Mirrors updateLayout but hides the text: INVISIBLE keeps a view's space and GONE removes it.
	 * It also shows the connection label and greys out all three buttons.
	 */
	private void remoteNotConnected(Context context, RemoteViews remoteView){
		remoteConnected_called=false;
		int widgetSize = RemoteWidgetService.getWidgetSize();
	    if (widgetSize == WIDGET_SIZE_BIG){
			remoteView.setViewVisibility(R.id.title, View.INVISIBLE);
			remoteView.setViewVisibility(R.id.titleandartist, View.GONE);
			remoteView.setViewVisibility(R.id.artist, View.INVISIBLE);
			remoteView.setViewVisibility(R.id.album, View.INVISIBLE);
		}else if (widgetSize == WIDGET_SIZE_MEDIUM){
			remoteView.setViewVisibility(R.id.title, View.INVISIBLE);
			remoteView.setViewVisibility(R.id.titleandartist, View.GONE);
			remoteView.setViewVisibility(R.id.artist, View.INVISIBLE);
			remoteView.setViewVisibility(R.id.album, View.GONE);
		}else{
			remoteView.setViewVisibility(R.id.title, View.GONE);
			remoteView.setViewVisibility(R.id.titleandartist, View.INVISIBLE);
			remoteView.setViewVisibility(R.id.artist, View.GONE);
			remoteView.setViewVisibility(R.id.album, View.GONE);
		}
		remoteView.setViewVisibility(R.id.textView_Connection, View.VISIBLE);
		remoteView.setImageViewResource(R.id.control_pause, R.drawable.audio_s_play_inactive);
		remoteView.setImageViewResource(R.id.control_prev, R.drawable.audio_s_previous_inactive);
		remoteView.setImageViewResource(R.id.control_next, R.drawable.audio_s_next_inactive);
	}
	
	/**
	 * An explicit component starts the connect screen; FLAG_ACTIVITY_NEW_TASK is required when
	 * starting an activity from a non-activity context such as a receiver.
	 */
	private void startRemoteApp(RemoteViews remoteView, Context context){
		Intent intent = new Intent().setClassName("de.ZendeDor.Remote.Trial", "de.ZendeDor.Remote.ConnectServerActivity");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	/**
	 * Acts only when connected; a disconnected widget keeps whatever the service's rebuild drew.
	 * Clearing the flag forces remoteConnected to restyle the buttons, and the play-status check
	 * below then overrides the play icon it sets.
	 */
	public void updateAfterRotation(Context context, RemoteViews remoteView){
		widget_connected = prefs.getBoolean("remote_widget_connected",false);
		if(widget_connected){
			remoteConnected_called=false;
			remoteConnected(context, remoteView);
			//update layout to new screenorientation for this service
			updateLayout(context, remoteView);
			//and update widget with backupped data
			remoteView.setTextViewText(R.id.title, local_Title);
			remoteView.setTextViewText(R.id.titleandartist, local_Title+" - "+local_Artist);
			remoteView.setTextViewText(R.id.artist, local_Artist);
			remoteView.setTextViewText(R.id.album, local_Album);
			if(PlayStatus==Constants.STATE_PLAYING){
				remoteView.setImageViewResource(R.id.control_pause, R.drawable.audio_s_pause_btn);
			}else{
				remoteView.setImageViewResource(R.id.control_pause, R.drawable.audio_s_play_btn);
			}
			// COVER_IS_ACTIVE with no bitmap left falls back to the blank cover and records
			// COVER_IS_BLANK, so later rotations skip the bitmap path.
			switch(CoverType){
				case COVER_IS_REMOTE:
					remoteView.setImageViewResource(R.id.widget_cover, R.drawable.remote_cover_durchsichtig_500x500);
					break;
				case COVER_IS_ACTIVE:
					if(cover !=null){
						remoteView.setImageViewBitmap(R.id.widget_cover, cover);
					}else{
						CoverType=COVER_IS_BLANK;
						remoteView.setImageViewResource(R.id.widget_cover, R.drawable.blank_cover_500x500);
					}
					break;
				case COVER_IS_EMPTY:
					remoteView.setImageViewResource(R.id.widget_cover, R.drawable.empty_cover_500x500);
					break;
				case COVER_IS_BLANK:
					remoteView.setImageViewResource(R.id.widget_cover, R.drawable.blank_cover_500x500);
					break;
				case COVER_IS_RADIO:
					remoteView.setImageViewResource(R.id.widget_cover, R.drawable.radio_cover_500x500);
					break;
				default:
					remoteView.setImageViewResource(R.id.widget_cover, R.drawable.remote_cover_durchsichtig_500x500);
					break;
			}
		}
	}
	
	//show the text views that fit the current widget size
	private void updateLayout(Context context, RemoteViews remoteView){
		// Reads the size last computed by the service's buildRemoteView. Big shows title, artist
		// and album separately, medium shows title and artist, and small shows only the combined
		// "title - artist" line.
		int widgetSize = RemoteWidgetService.getWidgetSize();
		if (widgetSize == WIDGET_SIZE_BIG){
			remoteView.setViewVisibility(R.id.title, View.VISIBLE);
			remoteView.setViewVisibility(R.id.titleandartist, View.GONE);
			remoteView.setViewVisibility(R.id.artist, View.VISIBLE);
			remoteView.setViewVisibility(R.id.album, View.VISIBLE);
		}else if (widgetSize == WIDGET_SIZE_MEDIUM){
			remoteView.setViewVisibility(R.id.title, View.VISIBLE);
			remoteView.setViewVisibility(R.id.titleandartist, View.GONE);
			remoteView.setViewVisibility(R.id.artist, View.VISIBLE);
			remoteView.setViewVisibility(R.id.album, View.GONE);
		}else{
			remoteView.setViewVisibility(R.id.title, View.GONE);
			remoteView.setViewVisibility(R.id.titleandartist, View.VISIBLE);
			remoteView.setViewVisibility(R.id.artist, View.GONE);
			remoteView.setViewVisibility(R.id.album, View.GONE);
		}
	}
	
}
