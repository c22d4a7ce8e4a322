package de.ZendeDor.Remote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

public class NotificationBroadcast extends BroadcastReceiver {
    public NotificationBroadcast() {super();}
    
    /**
     * Starts at 0, so the first broadcast after the class loads is taken.
     */
    protected static long lastSystemTimeForNotification = 0;

    // Called when the BroadcastReceiver gets an Intent it's registering to receive
    // Block it if it starts faster than 50 milliseconds after the last call (we don't want Spam)
    // OR when the Intent has no action
    public void onReceive(Context context, Intent intent) {
    	long systemTimeBeforeNotification = System.currentTimeMillis();
    	
    	// Broadcasts less than 50 ms after the previous one, or with no action, are ignored.
    	if((systemTimeBeforeNotification - lastSystemTimeForNotification < 50) || (intent.getAction() == null))
    		;
    	else{    		
    		    		
    		final String action = intent.getAction() == null ? "" : intent.getAction();
    		
    		// Extract the action of the Intent to determine the action of the media button and decide what to do
    		if(action.contentEquals("android.intent.action.MEDIA_BUTTON")) {
    			KeyEvent key;
    			Bundle b = intent.getExtras();
        	    key = (KeyEvent) b.get(Intent.EXTRA_KEY_EVENT);
    			// Only key-down events are handled
    			if(key.getAction() != KeyEvent.ACTION_DOWN)
    				return;
    			else{
    				// Only next, previous and play/pause act. The headset hook toggles play/pause
    				// too, and all other keys are ignored.
    				switch(key.getKeyCode()) {
    				case KeyEvent.KEYCODE_MEDIA_NEXT:
    					ErnisRemoteActivity.sendNEXT();
    					break;
    				case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
    					ErnisRemoteActivity.sendPREV();
    					break;
    				case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
    				case KeyEvent.KEYCODE_HEADSETHOOK:
    					ErnisRemoteActivity.sendPLAYPAUSE();
    					break;
    				}
    			}
    		}
    		
    		else if(action.contentEquals("android.media.VOLUME_CHANGED_ACTION")) {
    			int newVolume=intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", 0);
    			int oldVolume=intent.getIntExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", 0); 
    		}
    		
    		// Buttons pressed in the notification
    		else if(action.contentEquals("de.ZendeDor.Remote.Trial.Notification.Prev"))
    			ErnisRemoteActivity.sendPREV();
    		
    		else if(action.contentEquals("de.ZendeDor.Remote.Trial.Notification.Play"))
    			ErnisRemoteActivity.sendPLAYPAUSE();
    			
    		else if(action.contentEquals("de.ZendeDor.Remote.Trial.Notification.Pause"))
    			ErnisRemoteActivity.sendPLAYPAUSE();
    			
    		else if(action.contentEquals("de.ZendeDor.Remote.Trial.Notification.Next"))
    			ErnisRemoteActivity.sendNEXT();
    		
    	}
    	// Runs for dropped broadcasts too, so a stream spaced under 50 ms stays blocked. With
    	// calls at 0, 30 and 60 ms, both later calls are dropped.
    	lastSystemTimeForNotification = systemTimeBeforeNotification;
    }
    
    public String ComponentName(){
    	return(this.getClass().getName());
    }
}
