package de.ZendeDor.Remote;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.RemoteViews;

import de.ZendeDor.Remote.Trial.R;

public class RemoteWidgetService extends Service {

	private static  RemoteViews remoteView;
	private static RemoteWidgetService thisService;
	private static int screenMinHeightInDp = 100;
	private static int screenMaxHeightInDp = 100;
	private static int widgetSize = 3;

	private static final int WIDGET_SIZE_SMALL = 1;
	private static final int WIDGET_SIZE_MEDIUM = 2;
	private static final int WIDGET_SIZE_BIG = 3; 

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		thisService = this;
		remoteView = buildRemoteView(this);
		pushUpdate(remoteView);
	}


	public  Handler updateWidgetHandler = new Handler() {	
		@Override
		public void handleMessage(Message msg) {
			remoteView = buildRemoteView(thisService);  
			pushUpdate(remoteView);  
		}  
	};

	public RemoteViews buildRemoteView(Context context){
		 //Build the RemoteViews and start setting it up with OnClick events...
		 ComponentName thisWidget = new ComponentName(this, RemoteWidget.class);
		 AppWidgetManager manager = AppWidgetManager.getInstance(this);
		 
		 //START DETERMINE SYSTEM VERSION
		 int currentapiVersion = Build.VERSION.SDK_INT;
		 
		 //START DETERMINE WIDGET SIZE
		 //because this callback isn't always called for different screen sizes, we have to dismiss a call from AppWidgetHost and
		 //restart it with some delay to get the right widget size
		 int[] widgetArray = manager.getAppWidgetIds(thisWidget);
		 if(widgetArray.length>0){
			 if(currentapiVersion >= 16){
				 Bundle myOptionsBundle = manager.getAppWidgetOptions(widgetArray[0]);
				 screenMinHeightInDp = myOptionsBundle.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
				 screenMaxHeightInDp= myOptionsBundle.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
			 }else{
				 screenMinHeightInDp=60;
				 screenMaxHeightInDp=100;
			 }
		 }else{
			 screenMinHeightInDp=60;
			 screenMaxHeightInDp=100;
		 }
		 if(screenMinHeightInDp < 40 || screenMaxHeightInDp < 40){
			 //fall back to default heights and rebuild the widget after a short delay
			 (new Thread() {
			     public void run() {
			         try
			         { //wait a moment
			               Thread.sleep(1500);
			               updateWidgetHandler.removeMessages(-1);
			               updateWidgetHandler.sendEmptyMessage(-1);
			         } catch (InterruptedException e){
			              e.printStackTrace();
			         }
			     }
			 }).start();
			 screenMinHeightInDp=60;
			 screenMaxHeightInDp=100;
		 }
		 //END OF DETERMINE WIDGET SIZE
		 
		 
		 
		 //BEGIN OF DETERMINE WHICH LAYOUT
				//For API Level 13 it's very easy to determine the current width/height in dp neutral pixels
				//Here we check the dp sizes and take always the smallest widget size which fits
				 if(currentapiVersion >= 13){
					 Configuration config = context.getResources().getConfiguration();
					 if (config != null) {
						 if (config.screenWidthDp > config.screenHeightDp) {
						      // landscape mode so get the optimized measure for minHeightInDp
							 if(screenMinHeightInDp <= 56){
								 widgetSize=WIDGET_SIZE_SMALL;
							 }else if(screenMinHeightInDp > 56 && screenMinHeightInDp <78){
								 widgetSize=WIDGET_SIZE_MEDIUM;
							 }else{
							 	widgetSize = WIDGET_SIZE_BIG;
							 }
						 } 
						 else 
						 { 
						      // portrait mode so get the optimized measure for maxHeightInDp
							 if(screenMaxHeightInDp <= 56){
								 widgetSize=WIDGET_SIZE_SMALL;
							 }else if(screenMaxHeightInDp > 56 && screenMaxHeightInDp <78){
								 widgetSize=WIDGET_SIZE_MEDIUM;
							 }else{
								 widgetSize = WIDGET_SIZE_BIG;
							 }
						 }
					}
				 }else{
					//older API levels give no reliable size information, so use the big layout
					widgetSize = WIDGET_SIZE_BIG;
				 }
				 int layoutID=0;
				 switch(widgetSize){  
					 	case 0:
					 		layoutID=R.layout.widget_layout_small;
					 		break;
					 	case WIDGET_SIZE_SMALL:  
					 		layoutID=R.layout.widget_layout_small;
						break;  
					 	case WIDGET_SIZE_MEDIUM:  
						 		layoutID=R.layout.widget_layout_medium;
						break;  
					 	case WIDGET_SIZE_BIG:  
						 		layoutID=R.layout.widget_layout_big;
						break;
					 	default:  
					 		layoutID=R.layout.widget_layout_small;
						break;  
				 }  
				//END OF DETERMINE WHICH LAYOUT
				 
				RemoteViews remoteView = new RemoteViews(context.getPackageName(), layoutID);
				
				//START Onlick PendingIntent
				// Create an Intent to launch RemoteActivity
				Intent startRemoteAct = new Intent(this, ConnectServerActivity.class);
				startRemoteAct.setAction("de.ZendeDor.Remote.Trial.START_REMOTE");
				PendingIntent pendingActivity = PendingIntent.getActivity(this, 0, startRemoteAct, PendingIntent.FLAG_UPDATE_CURRENT);
				// Attach an on-click listener to the icon ...
				remoteView.setOnClickPendingIntent(R.id.widget_layout, pendingActivity);
				
				// Create an Intent to announce play/pause
				Intent playpause = new Intent(this, RemoteWidget.class);
				playpause.setAction("de.ZendeDor.Remote.Trial.PLAYPAUSE");
				PendingIntent pendingPlayPause = PendingIntent.getBroadcast(this, 0, playpause, PendingIntent.FLAG_UPDATE_CURRENT);
				// Attach an on-click listener to the play button ...
				remoteView.setOnClickPendingIntent(R.id.control_pause, pendingPlayPause);
				
				// Create an Intent to announce prev
				Intent prev = new Intent(this, RemoteWidget.class);
				prev.setAction("de.ZendeDor.Remote.Trial.PREV");
				PendingIntent pendingPrev = PendingIntent.getBroadcast(this, 0, prev, PendingIntent.FLAG_UPDATE_CURRENT);
						// Attach an on-click listener to the prev button ...
						remoteView.setOnClickPendingIntent(R.id.control_prev, pendingPrev);
						
				// Create an Intent to announce next
				Intent next = new Intent(this, RemoteWidget.class);
				next.setAction("de.ZendeDor.Remote.Trial.NEXT");
				PendingIntent pendingNext = PendingIntent.getBroadcast(this, 0, next, PendingIntent.FLAG_UPDATE_CURRENT);
						// Attach an on-click listener to the next button ...
						remoteView.setOnClickPendingIntent(R.id.control_next, pendingNext);
						
			//END Onlick PendingIntent
						
				return remoteView;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		 remoteView = buildRemoteView(this);
		 pushUpdate(remoteView);
		 Intent Update = new Intent();
		 Update.setAction("de.ZendeDor.Remote.Trial.UPDATE_AFTER_ROTATION");  
		 sendBroadcast(Update);
	}

	private void pushUpdate(RemoteViews remoteView) {
		ComponentName myWidget = new ComponentName(this, RemoteWidget.class);
		 AppWidgetManager manager = AppWidgetManager.getInstance(this);
		manager.updateAppWidget(myWidget, remoteView);
	}
	
	public static RemoteViews getRemoteView(){
		return remoteView;
	}
	
	public static int getWidgetSize(){
		return widgetSize;
	}
	
	
}
