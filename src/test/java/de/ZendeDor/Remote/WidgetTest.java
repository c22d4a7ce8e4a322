/*
 * Tests the home screen widget through a shadow AppWidgetManager that acts as a launcher.
 * addWidget creates a widget, sets its height range, sends the enabled broadcast and builds the
 * widget service from the intent that broadcast started. The widget's views are then read through
 * the shadow's getViewFor while the player, the stub library and the service feed it. The tests
 * cover connecting and removal, track details and buttons, the size of cover updates, and the
 * layout chosen by height and rotation. stop destroys player and service only when they are set,
 * which is why tests that destroy the player set it to null.
 */
package de.ZendeDor.Remote;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import de.ZendeDor.Remote.Trial.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The home screen widget, hosted the way a launcher hosts it, fed by the player's broadcasts. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetTest.Launcher.class)
public class WidgetTest {

	/**
	 * The host's part Robolectric leaves out: an update by provider reaches each of its widgets, and a partial
	 * update merges into what a widget shows once it had a full one. It keeps the views last sent.
	 */
	@Implements(AppWidgetManager.class)
	public static class Launcher extends ShadowAppWidgetManager {
		/**
		 * Ids that have had a full update by provider; partial updates skip all others.
		 */
		final java.util.Set<Integer> full = new java.util.HashSet<>();
		/**
		 * The views last sent, full or partial; the cover test writes them to a parcel to measure
		 * the update.
		 */
		RemoteViews sent;

		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			for (int id : getAppWidgetIds(provider)) full.add(id);
			// Hands the views to the id-based update for every widget of the provider, and the
			// assignment records them as the last sent.
			updateAppWidget(getAppWidgetIds(provider), sent = views);
		}

		@Implementation
		protected void partiallyUpdateAppWidget(int[] ids, RemoteViews views) {
			sent = views;
			// reapply applies the partial update's actions onto the existing view, so the fields
			// it does not set keep what the full update showed.
			for (int id : ids) if (full.contains(id)) views.reapply(RuntimeEnvironment.getApplication(), getViewFor(id));
		}
	}

	Application app;
	AppHost host;
	ActivityController<ErnisRemoteActivity> player;
	ServiceController<RemoteWidgetService> service;
	int widget;

	@Before
	public void start() throws Exception {
		app = RuntimeEnvironment.getApplication();
		host = new AppHost(12, false);
	}

	@After
	public void stop() {
		if (player != null) player.destroy();
		if (service != null) service.destroy();
		host.stop();
	}

	Launcher launcher() {
		return (Launcher) shadowOf(AppWidgetManager.getInstance(app));
	}

	/** The user puts the widget on the home screen with the given height range (dp). */
	void addWidget(int minHeight, int maxHeight) {
		widget = launcher().createWidget(RemoteWidget.class, R.layout.widget_layout_big);
		// The height range is set before the enabled broadcast, so the service can see it when it
		// picks the first layout.
		AppWidgetManager.getInstance(app).updateAppWidgetOptions(widget, bundle(minHeight, maxHeight));
		broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
		Intent started;
		// Skips any other services started on enabling until it reaches the widget service's
		// intent.
		do started = shadowOf(app).getNextStartedService();
		while (!RemoteWidgetService.class.getName().equals(started.getComponent().getClassName()));
		// Robolectric does not run started services, so the service is built from its intent and
		// given a start command by hand.
		service = Robolectric.buildService(RemoteWidgetService.class, started).create().startCommand(0, 1);
	}

	void broadcast(Intent intent) {
		app.sendBroadcast(intent.setComponent(new ComponentName(app, RemoteWidget.class)));
		// Idling the main looper runs the receiver, and whatever it posts, before the test reads
		// the views.
		shadowOf(Looper.getMainLooper()).idle();
	}

	View view(int id) {
		return launcher().getViewFor(widget).findViewById(id);
	}

	String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	int image(int id) {
		// Gives the resource id the drawable was made from; a bitmap set directly has none, which
		// the cover checks read as 0 or less.
		return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void addedConnectedDisconnectedAndRemoved() {
		addWidget(60, 100);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("remote_widget_exist", false));
		assertEquals(View.VISIBLE, view(R.id.textView_Connection).getVisibility());

		// Not connected: a button or the widget itself opens the app.
		view(R.id.control_next).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// While not connected, the next button starts the start page in a new task, since the tap
		// comes from outside any activity.
		Intent app1 = shadowOf(app).getNextStartedActivity();
		assertEquals(ConnectServerActivity.class.getName(), app1.getComponent().getClassName());
		assertTrue((app1.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		view(R.id.widget_layout).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent app2 = shadowOf(app).getNextStartedActivity();
		assertEquals(ConnectServerActivity.class.getName(), app2.getComponent().getClassName());
		assertEquals("de.ZendeDor.Remote.Trial.START_REMOTE", app2.getAction());
		// No request reached the library, because while disconnected the buttons only open the
		// app.
		assertTrue(host.stub.getRequestLog().isEmpty());

		player = host.storeLibrary().startPlayer();
		// Starting the player connects, which hides the not-connected text and switches the next
		// button to its active icon.
		assertEquals(View.INVISIBLE, view(R.id.textView_Connection).getVisibility());
		assertEquals(R.drawable.audio_s_next_btn, image(R.id.control_next));
		player.destroy();
		player = null;
		// After the player is destroyed, the widget returns to its disconnected look with an
		// inactive next button.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, view(R.id.textView_Connection).getVisibility());
		assertEquals(R.drawable.audio_s_next_inactive, image(R.id.control_next));

		// One of two widgets removed: the other one stays served.
		broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("remote_widget_exist", false));
		// The last one removed.
		broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("remote_widget_exist", true));
		java.util.List<String> stopped = new java.util.ArrayList<>();
		// Drains the stopped-service queue until it returns null, so the order of the stops does
		// not matter.
		for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null;) stopped.add(i.getComponent().getClassName());
		assertTrue(stopped.contains(RemoteWidgetService.class.getName()));
	}

	@Test
	public void showsThePlayersTrackAndItsButtonsSteerTheLibrary() {
		player = host.storeLibrary().startPlayer();
		long first = host.stub.getData().tracks.get(0).id;
		host.stub.playTrack(first, 0);
		// Waits for the player's cover, so the widget added next has a cover to receive.
		AppHost.waitFor("cover", 10000, () -> ErnisRemoteActivity.getTrackCoverERA() != null);
		// Added while the player runs: the player hands it what it shows.
		addWidget(80, 120);
		AppHost.waitFor("track on the widget", 10000, () -> text(R.id.title).equals("Lantern Song"));
		assertEquals("The Copper Lanterns", text(R.id.artist));
		assertFalse(text(R.id.album).isEmpty());
		AppHost.waitFor("play state", 10000, () -> image(R.id.control_pause) == R.drawable.audio_s_pause_btn);
		// The player's cover (a bitmap, no placeholder resource), scaled for the widget.
		AppHost.waitFor("cover", 10000, () -> image(R.id.widget_cover) <= 0);
		assertEquals(300, ((BitmapDrawable) ((ImageView) view(R.id.widget_cover)).getDrawable()).getBitmap().getWidth());

		view(R.id.control_next).performClick();
		AppHost.waitFor("next", 10000, () -> host.stub.getCurrentTrackId() != first);
		view(R.id.control_prev).performClick();
		AppHost.waitFor("prev", 10000, () -> host.stub.getCurrentTrackId() == first);
		view(R.id.control_pause).performClick();
		AppHost.waitFor("paused", 10000, () -> host.stub.getPlayState() != 4);
		AppHost.waitFor("play icon", 10000, () -> image(R.id.control_pause) == R.drawable.audio_s_play_btn);
		// None of the button taps opened an activity, because the app was connected.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void eachCoverSendsAnUpdateOfTheSameSize() {
		addWidget(80, 120);
		// Three identical covers are sent, and the update each causes is written to a parcel;
		// equal sizes for the first and third show that the updates do not grow from one cover to
		// the next.
		int[] sizes = new int[3];
		for (int i = 0; i < 3; i++) {
			broadcast(new Intent("de.ZendeDor.Remote.Trial.COVER").putExtra("BitmapImage", Bitmap.createBitmap(300, 300, Bitmap.Config.RGB_565)));
			Parcel p = Parcel.obtain();
			launcher().sent.writeToParcel(p, 0);
			sizes[i] = p.dataSize();
			p.recycle();
		}
		assertEquals(sizes[0], sizes[2]);
		// The cover is a bitmap, not a resource, so no resource id is recorded for it.
		assertTrue(image(R.id.widget_cover) <= 0);
	}

	@Test
	public void theLayoutFollowsTheHeightAndTheRotation() {
		addWidget(50, 70);
		// A height range of 50 to 70 dp gives the medium layout, and 80 to 120 gives the big one.
		assertEquals(R.layout.widget_layout_medium, RemoteWidgetService.getRemoteView().getLayoutId());
		player = host.storeLibrary().startPlayer();
		host.stub.playTrack(host.stub.getData().tracks.get(0).id, 0);
		AppHost.waitFor("track on the widget", 10000, () -> text(R.id.title).equals("Lantern Song"));
		assertEquals(View.VISIBLE, view(R.id.artist).getVisibility());
		// The medium layout shows the artist but hides the album.
		assertEquals(View.GONE, view(R.id.album).getVisibility());

		// In landscape the service uses the small layout, which joins title and artist with " - "
		// in one view, hides the title view and keeps the play state and the connected look.
		RuntimeEnvironment.setQualifiers("land");
		// Robolectric does not pass the new configuration to the service, so
		// onConfigurationChanged is called directly and the looper is idled.
		service.get().onConfigurationChanged(app.getResources().getConfiguration());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.layout.widget_layout_small, RemoteWidgetService.getRemoteView().getLayoutId());
		assertEquals("Lantern Song - The Copper Lanterns", text(R.id.titleandartist));
		assertEquals(View.VISIBLE, view(R.id.titleandartist).getVisibility());
		assertEquals(View.GONE, view(R.id.title).getVisibility());
		assertEquals(R.drawable.audio_s_pause_btn, image(R.id.control_pause));
		assertEquals(View.INVISIBLE, view(R.id.textView_Connection).getVisibility());

		RuntimeEnvironment.setQualifiers("port");
		// Back in portrait with 80 to 120 dp, the big layout returns with the album visible.
		AppWidgetManager.getInstance(app).updateAppWidgetOptions(widget, bundle(80, 120));
		service.get().onConfigurationChanged(app.getResources().getConfiguration());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.layout.widget_layout_big, RemoteWidgetService.getRemoteView().getLayoutId());
		assertEquals(View.VISIBLE, view(R.id.album).getVisibility());
	}

	/**
	 * Only the minimum and maximum heights are set, the two values these tests vary.
	 */
	static Bundle bundle(int min, int max) {
		Bundle options = new Bundle();
		options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, min);
		options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, max);
		return options;
	}
}
