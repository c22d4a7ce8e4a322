/*
 * Opens the settings screen as the start page would open it and checks that three preference keys
 * exist. It then presses Back and checks that the screen finishes and that ConnectServerActivity's
 * static customResultCode holds a fixed value.
 */
package de.ZendeDor.Remote;

import static org.junit.Assert.*;

import android.content.Intent;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The settings screen opens with every setting and hands its result code back to the start page. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	@Test
	public void opensWithTheSettingsAndBackSetsTheCallersResultCode() {
		// The Called_From extra names the caller, and the result code checked at the end is the
		// one expected when it names ConnectServerActivity.
		Intent intent = new Intent().putExtra("Called_From", "ConnectServerActivity");
		ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
		PreferenceActivity settings = c.get();
		for (String key : new String[] { "fullscreen", "blur_song_cover", "genius_active_for_itunes11" })
			assertNotNull(key, settings.findPreference(key));
		// onKeyDown returning true means the settings screen handled Back itself and did not leave
		// it to the default handling.
		assertTrue(settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(settings.isFinishing());
		assertEquals(1616928864, ConnectServerActivity.customResultCode);
	}
}
