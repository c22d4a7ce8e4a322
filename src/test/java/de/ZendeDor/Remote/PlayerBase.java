package de.ZendeDor.Remote;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import de.ZendeDor.Remote.Trial.R;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The player tests' start: the start page connects to a stored library of the stand-in and opens the player. */
abstract class PlayerBase {

	AppHost host;
	ActivityController<ConnectServerActivity> start;
	ActivityController<ErnisRemoteActivity> player;
	ErnisRemoteActivity era;
	final long first = 1001;

	/** The start page connects to the stored library and opens the player, which shows the playing track. */
	ErnisRemoteActivity open(int version) throws Exception {
		host = new AppHost(version, false).storeLibrary();
		host.stub.playTrack(first, 95000);
		start = Robolectric.buildActivity(ConnectServerActivity.class).setup();
		return showPlayer(AppHost.playerStarted(start.get()));
	}

	/** The start page goes behind the player it started, which shows the playing track. */
	ErnisRemoteActivity showPlayer(Intent intent) {
		start.pause().stop();
		player = Robolectric.buildActivity(ErnisRemoteActivity.class, intent).setup();
		era = player.get();
		AppHost.waitFor("track shown", 60000, () -> "Lantern Song".equals(text(R.id.info_title)));
		return era;
	}

	@After
	public void stop() {
		if (player != null && !era.isDestroyed()) player.pause().stop().destroy();
		if (start != null) start.destroy();
		if (host != null) host.stop();
	}

	String text(int id) {
		return ((TextView) era.findViewById(id)).getText().toString();
	}

	void click(int id) {
		era.findViewById(id).performClick();
	}

	Intent started() {
		AppHost.waitFor("a screen started", 30000, () -> shadowOf(era).peekNextStartedActivity() != null);
		return shadowOf(era).getNextStartedActivity();
	}
}
