package de.ZendeDor.Remote;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;

import de.ZendeDor.Remote.Trial.R;

public class SettingsActivity extends PreferenceActivity {
	
	protected String intend_Called_From;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.intend_Called_From = this.getIntent().getStringExtra("Called_From");
		
		addPreferencesFromResource(R.xml.settings);
		
		// set the resultcode to Zero.
		if(intend_Called_From != null)
		{
			// The caller's custom result code is reset to 0 on entry. It is set to COMING_FROM_SETTINGS
			// only when leaving by the back key. A missing Called_From extra leaves both untouched.
			if(intend_Called_From.contentEquals("ErnisRemoteActivity"))
			{
				if (ErnisRemoteActivity.getInstance() != null) ErnisRemoteActivity.set_customResultCode(0);
			}
			// when called from ConnectServerActivity
			else if (intend_Called_From.contentEquals("ConnectServerActivity"))
			{
				ConnectServerActivity.set_customResultCode(0);
			}
		}
		
		
		
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{	
			if(intend_Called_From != null)
			{
				if(intend_Called_From.contentEquals("ErnisRemoteActivity"))
				{
					if (ErnisRemoteActivity.getInstance() != null) 
					{
						// The caller's layout is refreshed before its result code is set. This is
						// skipped when no ErnisRemoteActivity instance exists.
						ErnisRemoteActivity.set_individual_Layout();
						ErnisRemoteActivity.set_customResultCode(Constants.COMING_FROM_SETTINGS);
					}
				}
				// when called from ConnectServerActivity
				else if (intend_Called_From.contentEquals("ConnectServerActivity"))
				{
					ConnectServerActivity.set_customResultCode(Constants.COMING_FROM_SETTINGS);
				}
			}
			
			this.finish();
			return true;
		}
		return false;
	}

}
