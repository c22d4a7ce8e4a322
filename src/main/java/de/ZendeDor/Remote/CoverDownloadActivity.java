/*
 * Manages a per-library cache of album cover JPEGs on external storage. onCreate takes the album
 * list from ErnisRemoteActivity, sets the progress bar maximum to its size and shows start or stop
 * from a global flag. Start spawns a thread that fetches each missing cover through the bound
 * service's session, writes it, and posts to updateCoverCountHandler, which recounts the files and
 * refreshes the static views. Stop only sets an interrupt flag that the thread checks after each
 * album. Views and handlers are static, so the thread updates whichever instance last ran
 * onCreate, while leaving_activty suppresses updates once it has stopped.
 */
package de.ZendeDor.Remote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import de.ZendeDor.Remote.Trial.R;
import de.ZendeDor.Remote.daap.RequestHelper;
import de.ZendeDor.Remote.daap.Response;
import de.ZendeDor.Remote.daap.Session;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class CoverDownloadActivity extends Activity
{
	public static final String TAG = CoverDownloadActivity.class.toString();
	private static final int DIALOG_ARE_YOU_SURE = 0;
	protected SharedPreferences prefs;
	protected List<Response> response = new LinkedList<Response>();
	protected TextView album_count_text;
	protected static int album_count;
	protected static CheckBox checkBoxSaveCover;
	protected static Button buttonStartDownload;
	protected static Button buttonStopDownload;
	protected static Button buttonChangeCoverSize;
	protected String intend_Called_From;
	protected static ProgressBar progressBarAlbumCount;
	protected static ProgressBar progressBarDownloadActive;
	protected static TextView album_cover_existing;
	protected static TextView download_count;
	protected static TextView album_download_count;
	/**
	 * Stays empty when no library was stored, and empty disables counting, downloading and
	 * deleting.
	 */
	protected static String sd_card_directory = "";
	protected static String cover_existing_text = "Cover existing";
	/**
	 * Set false in onStart and true in onStop; the count handler skips view updates while it is
	 * true.
	 */
	protected static final AtomicBoolean leaving_activty = new AtomicBoolean(false);
	protected static float scale = 1.0f;
	/**
	 * Replaced in onCreate with the scaled preference value; it is sent as both the width and
	 * height of each artwork request.
	 */
	protected static int cover_pixel_size = 124;
    protected Global_Variables global_variables;
    protected Session session;
    protected Background_Service backend;
	
    /**
     * Binding completes asynchronously, so session is null until here; a download started before
     * that fetches nothing, and a missing cover is simply not written.
     */
    public ServiceConnection connection = new ServiceConnection()
    {
    	@Override
    	public void onServiceConnected(ComponentName componentName, IBinder iBinder)
    	{
    		try
    		{
    			Log.w(TAG, "CoverDownloadActivity: connection");
    			backend = ((Background_Service.BackendBinder) iBinder).getService();
    			session = backend.getSession(false);
    		}
    		catch (Exception e)
    		{
    			Log.e(TAG, "onServiceConnected" + ":" + e.getMessage());
    		}
    	}

    	@Override
    	public void onServiceDisconnected(ComponentName componentName)
    	{
    		backend = null;
    		session = null;
    	}
    };
    
	@Override
	public void onCreate(Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);
		
		ErnisRemoteActivity.set_customResultCode(0);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
        //get Handle to global Variables
    	global_variables = Global_Variables.getInstance();
        
        // get the sizes of the screen
        scale = getResources().getDisplayMetrics().density;
        // The dp preference defaults to 83 and is converted to pixels with rounding, e.g. density
        // 2.0 gives 166.5, truncated to 166.
        cover_pixel_size = (int) (prefs.getInt("Cover_Size_Grid_View" , 83) * scale + 0.5f);
        
		setContentView(R.layout.cover_manager);
		
		cover_existing_text = getString(R.string.cover_existing);
		album_count_text = (TextView) findViewById(R.id.album_count);
		album_cover_existing = (TextView) findViewById(R.id.existing_cover);
		download_count = (TextView) findViewById(R.id.download_count);
		album_download_count = (TextView) findViewById(R.id.album_download_count);
		buttonChangeCoverSize = (Button) findViewById(R.id.buttonChangeCoverSize);
		buttonStartDownload = (Button) findViewById(R.id.buttonStartDownload);
		buttonStopDownload = (Button) findViewById(R.id.buttonStopDownload);
		checkBoxSaveCover = (CheckBox) findViewById(R.id.checkBoxSaveCover);
		progressBarAlbumCount = (ProgressBar) findViewById(R.id.progress_download);
		progressBarDownloadActive = (ProgressBar) findViewById(R.id.progressBarDownloadActive);
		
		intend_Called_From = getIntent().getStringExtra("Called_From");
		
		//enable change size button if start by GridView
		if (null != intend_Called_From &&
				intend_Called_From.contentEquals("GridView"))
		{
			buttonChangeCoverSize.setVisibility(View.VISIBLE);
		}
		
		// If the list is not ready, response stays the empty list from the field initializer, so
		// the download loop does nothing.
		if (false == ErnisRemoteActivity.get_albumListReady()) album_count = 0;
		else
		{
			response = ErnisRemoteActivity.get_albumList("SORT_BY_ARTIST_BETWEEN");
			album_count = response.size();
		}
		// Locale.US keeps the digits Western regardless of device locale.
		String count = String.format(Locale.US, "%d ", album_count);
		count += getString(R.string.albums_existing);

		album_count_text.setText(count);
		progressBarAlbumCount.setMax(album_count);
		String last_active_library = prefs.getString(Constants.PREF_LASTLIBRARY, null);
		String sd_card_home = Environment.getExternalStorageDirectory().toString();

		// Builds a path like <external storage>/Remote iTunes/<library>/Album Cover/.
		if (null != last_active_library && null != sd_card_home)
			sd_card_directory = sd_card_home + "/Remote iTunes/" +  last_active_library + "/Album Cover/";
		
		// The download thread can outlive this instance, so button state comes from the global
		// flag rather than from any field here.
		if (global_variables.get_cover_download_is_active())
		{
			buttonStartDownload.setVisibility(View.GONE);
			buttonStopDownload.setVisibility(View.VISIBLE);
			progressBarDownloadActive.setVisibility(View.VISIBLE);
		}
		else
		{
			buttonStartDownload.setVisibility(View.VISIBLE);
			buttonStopDownload.setVisibility(View.GONE);
			progressBarDownloadActive.setVisibility(ProgressBar.INVISIBLE);
		}
		
		if (prefs.getBoolean("save_cover_on_runtime", false))
		{
			checkBoxSaveCover.setChecked(true);
		}
		else
		{
			checkBoxSaveCover.setChecked(false);
		}
			
		// Each click commits the checkbox state straight to the save_cover_on_runtime preference.
		checkBoxSaveCover.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				// Perform action on clicks, depending on whether it's now checked
                if (((CheckBox) v).isChecked())
                {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("save_cover_on_runtime", true);
                    editor.commit();
                } 
                else
                {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("save_cover_on_runtime", false);
                    editor.commit();
                }
            }
		});
			
	    // Removing pending -1 messages before sending collapses queued refreshes into one.
	    updateCoverCountHandler.removeMessages(-1);
	    updateCoverCountHandler.sendEmptyMessage(-1);
    }

	@Override
	public void onStart()
	{
		super.onStart();
		leaving_activty.set(false);
		
		// Bound through the application context, and onStop must unbind through that same context.
		getApplicationContext().bindService(new Intent(this, Background_Service.class), connection, BIND_AUTO_CREATE);
	}

	@Override
	protected void onResume()
	{
		//setup full screen mode if activated
		if (prefs.getBoolean("fullscreen", false))
		{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		}
		else
		{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		
		super.onResume();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		leaving_activty.set(true);
		
		getApplicationContext().unbindService(connection);
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
	}
    
	/**
	 * Volume keys are consumed even when ErnisRemoteActivity is destroyed and nothing changes, so
	 * the system volume is not adjusted here; each press steps by 5.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent msg)
    {
		/* BACK  */
    	if(keyCode==KeyEvent.KEYCODE_BACK)
    	{
    		this.finish();
    		return true;
    	}
    	else if(keyCode==KeyEvent.KEYCODE_VOLUME_UP)
    	{
    		if (false == global_variables.get_ernisremoteactivity_isdestroyed()) 
    			ErnisRemoteActivity.incrementVolume(5L);
    		return true;
    	}
    	else if(keyCode==KeyEvent.KEYCODE_VOLUME_DOWN)
    	{
    		if (false == global_variables.get_ernisremoteactivity_isdestroyed()) 
    			ErnisRemoteActivity.incrementVolume(-5L);
    		return true;
    	}
    	
    	return false;
    }

	
    /**
     * Posting to this handler lets the download thread pass view updates to the handler's looper
     * thread instead of touching views itself.
     */
    public static Handler updateCoverCountHandler = new Handler()
	{
		@Override
	    public void handleMessage(Message msg)
	    {
			if (false == leaving_activty.get())
			{
		 	   int cover_count = 0;
		 	   if (null != sd_card_directory &&
		 			   sd_card_directory.length() > 0)
		 	   {
			 	    File file = new File(sd_card_directory);
		   
			 	    if (file != null)
			 	    {
				 		String list[] = file.list();
			 
				 		if (list != null)
				 		{
					 		for (int i = 0; i < list.length; i++)
					 		{
					 			// Counts any name containing ".jpg", e.g. AlbumCover_1.jpg,
					 			// AlbumCover_2.jpg and notes.txt give 2.
					 			if (list[i].contains(".jpg"))
									cover_count++;
					 		}
				 		}
			 	    }
		 	   }

			   String count2 = String.format(Locale.US, "%d ", cover_count);
			   count2 += cover_existing_text;
			   album_cover_existing.setText(count2);
			   download_count.setText(String.format(Locale.US, "%d", cover_count));
			   album_download_count.setText(String.format(Locale.US, "%d", album_count));
			   // The count is measured against the maximum set to album_count in onCreate.
			   progressBarAlbumCount.setProgress(cover_count);
			}
	    }
	};
	
	/**
	 * Only DIALOG_ARE_YOU_SURE is built; any other id yields null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) 
	{
	    switch (id) 
	    {
	        case DIALOG_ARE_YOU_SURE:
	        	
	        	return new AlertDialog.Builder(CoverDownloadActivity.this)
	        	.setMessage(R.string.are_you_sure_)
	        	.setCancelable(false)
	        	.setPositiveButton(R.string.yes, 
	        			new DialogInterface.OnClickListener()
	        	{
	        		@Override
	        		public void onClick(DialogInterface dialog, int whichButton)
	        		{
	        			// Deletion runs off the main thread; only plain files are removed, then
	        			// the folder itself, and the refresh afterwards reports 0 because the
	        			// missing folder lists as null.
	        			new Thread() 
	        			{
	        			     @Override
	        			     public void run() 
	        			     {
			        	 		//delete existing cover
			        	 		if (null != sd_card_directory &&
			        	 			sd_card_directory.length() > 0)
			        	 		{
				        	 	 	File dir = new File(sd_card_directory);
				        	 	 	
				        	 	 	// check if directory exists
				        	 	 	if (dir.exists())
				        	 	    {
					        	 		File[] files = dir.listFiles();
					        	 		if (files != null)
					        	 		{
						        	 		for (int i=0; i < files.length; i++)
						        	 		{
						        	 			if (false == files[i].isDirectory())
						        	 				files[i].delete();
						        	 		}
					        	 		}
				        	 	 	}
			        	 	 		
				        	 	 	dir.delete();
				        	 	 	updateCoverCountHandler.removeMessages(-1);
				        	 	 	updateCoverCountHandler.sendEmptyMessage(-1);
			        	 		}
        					}
	        			}.start();
	        		}       	 		
	        	})
	        	.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() 
	        	{
	        		@Override
	        		public void onClick(DialogInterface dialog, int whichButton)
	        		{
	        			/* User clicked No, close the dialog */
	        			dialog.cancel();
	        		}
	        	})
	        	.create();
	    }
	    return null;
	}

	/**
	 * Only shown when opened from the grid view; the caller receives CHANGE_ALBUM_COVER_SIZE.
	 */
	public void buttonChangeCoverSize(View v)
    {
		setResult(Constants.CHANGE_ALBUM_COVER_SIZE);
		finish();
    }

	/**
	 * The active flag is set before the thread starts, so delete is refused and a recreated screen
	 * shows Stop at once.
	 */
	public void buttonStartDownload(View v)
    {
		global_variables.set_cover_download_is_active(true);
		buttonStartDownload.setVisibility(View.GONE);
		buttonStopDownload.setVisibility(View.VISIBLE);
		progressBarDownloadActive.setVisibility(View.VISIBLE);
		Toast toast = Toast.makeText(this, getString(R.string.start_download_cover_hint), Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();		
		
		new Thread() 
		{
		     @Override
		     public void run() 
		     {
		    	 Global_Variables global_variables = Global_Variables.getInstance();
		    	// Clears any stop request left over so the new run is not cut off after its first
		    	// album.
		    	global_variables.set_interrupt_cover_download(false);
		 	    if (sd_card_directory != null &&
		 	    	sd_card_directory.length() > 0)
		 	    {
		 	    	File dir = new File(sd_card_directory);
		
		 	    	// check if directory exists
		 	    	if (!dir.exists())
		 	    	{
		 	    		dir.mkdirs();
		 	    	}

	    		for (int i=0; i < response.size(); i++)
	    		{
	    			try
	    			{
		    			String filename;	    			
		    			
		    			// The album id names the file and selects the artwork, e.g. miid 42 gives
		    			// AlbumCover_42.jpg.
		    			Integer miid = (int) response.get(i).getNumberLong("miid");
		    			filename = String.format(Locale.US, "AlbumCover_%d.jpg", miid);
		    			File file = new File(dir, filename);
				    	// Existing files are skipped, so a restarted run continues with the
				    	// missing covers only.
				    	if (false == file.exists())
				    	{
		    	  		    Bitmap image = null;
		    	  		    if (null != session)
		    	  		    {
		    	  		    	byte[] artwork = RequestHelper.request(String.format(Locale.US,
		    	  		                "%s/databases/%d/groups/%d/extra_data/artwork" + "?session-id=%s" + "&mw=%d&mh=%d" + "&group-type=albums",
		    	  		                session.getRequestBase(), session.databaseId, miid, session.sessionId, cover_pixel_size, cover_pixel_size), 
		    	  		                false,
		    	                      10000);
		    	  		    	// decodeByteArray returns null for data it cannot decode, and then
		    	  		    	// nothing is written for that album.
		    	  		    	image = BitmapFactory.decodeByteArray(artwork, 0, artwork.length);
		    	  		    }
			    			
			    				if (null != image)
				    				try (FileOutputStream out = new FileOutputStream(file))
				    				{
				 		    			// compress reports a failed write by returning false
				 		    			if (!image.compress(Bitmap.CompressFormat.JPEG, 95, out)) throw new IOException("cover not written: " + filename);
				 		    			out.flush();
				 		    		} 
			    					catch (Exception e)
			    					{
			    						e.printStackTrace();
			    						// A partly written file would be skipped as existing on later
			    						// runs, so it is removed and the album is fetched again.
			    						file.delete();
			    					}
				    	}
			    	
			    	// Refreshes the count after every album, including skipped ones.
			    	updateCoverCountHandler.removeMessages(-1);
		    	 	updateCoverCountHandler.sendEmptyMessage(-1);			    	 	

	    			// A short pause between albums.
	    			sleep(10);
	    			}
	    			catch (Exception e)
	    			{
	    	 	    	// A failed album still refreshes the count, and the loop moves on to the
	    	 	    	// next one.
	    	 	    	updateCoverCountHandler.removeMessages(-1);
	    	 	    	updateCoverCountHandler.sendEmptyMessage(-1);
	    	 	    	e.printStackTrace();
	    			}

	    	 	 	// Stop is checked only after each album, so the current album finishes first;
	    	 	 	// a failed album counts as finished.
	    	 	 	if (global_variables.get_interrupt_cover_download())
	    	 	 	{
	    	 	 		global_variables.set_interrupt_cover_download(false);
	    	 	 		break;
	    	 	 	}
	    		}
		 	    }
	    	    // Runs whether the loop finished or was stopped; the active flag is cleared after
	    	    // the button reset is posted.
	    	    downloadStoppedHandler.removeMessages(-1);
	    	    downloadStoppedHandler.sendEmptyMessage(-1);
	    	    global_variables.set_cover_download_is_active(false);
			}
		  }.start();
    }
    
	/**
	 * Only requests a stop; the thread ends after its current album.
	 */
	public void buttonStopDownload(View v)
    {
		global_variables.set_interrupt_cover_download(true);
    }
    
    public void buttonDeleteAllCover(View v)
    {
		// Refused while downloading, since the thread would keep writing into the folder being
		// emptied.
		if (global_variables.get_cover_download_is_active())
		{
			Toast toast = Toast.makeText(this, getString(R.string.please_stop_cover_download_before), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
    	else
    		showDialog(DIALOG_ARE_YOU_SURE);
    }

    /**
     * Restores the idle button state once the download thread ends.
     */
    public static Handler downloadStoppedHandler = new Handler()
	{
		@Override
	    public void handleMessage(Message msg)
	    {
	        buttonStartDownload.setVisibility(View.VISIBLE);
	        buttonStopDownload.setVisibility(View.GONE);
	        progressBarDownloadActive.setVisibility(ProgressBar.INVISIBLE);
	    }
	};
	
}
