/*
 * Runs the app once under Robolectric against AppHost's stub library with discovery on. It
 * resolves the launcher activity, clicks through the welcome dialog and the library chooser, and
 * pairs by sending the on-screen passcode from another thread. It then returns the pairing result
 * to the start page and follows it into the player. Robolectric does not start the activities the
 * app asks for, so each next screen is built by hand from the intent the previous one sent, after
 * the earlier one is paused and stopped. screenshot saves each step as a PNG, with any dialog
 * drawn over a dimmed screen.
 */
package de.ZendeDor.Remote;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import de.ZendeDor.Remote.Trial.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The README's start command (mvn -B test -Dtest=StartApp): the host's part in one run of the app. It starts the
 * stand-in library with discovery, gives the device Wi-Fi 127.0.0.1, starts the app from its launcher intent and
 * goes the way a new user goes: welcome, add library, pairing with the passcode on screen, connect, the player.
 * Each screen is written to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		AppHost host = new AppHost(12, true);
		// A track is set playing before the app starts, so the player has a title to show at the
		// end.
		long track = host.stub.getData().tracks.get(0).id;
		host.stub.playTrack(track, 0);
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Resolving the launcher intent through the package manager checks that the manifest makes
		// ConnectServerActivity the entry point, rather than assuming it.
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
		launch.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		assertEquals(ConnectServerActivity.class.getName(), info.activityInfo.name);
		ActivityController<ConnectServerActivity> start = Robolectric.buildActivity(ConnectServerActivity.class, launch).setup();
		ConnectServerActivity home = start.get();
		AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
		screenshot(home, welcome, "1-welcome");
		welcome.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The chooser is a new dialog, so the wait ends once the latest dialog differs from the
		// welcome one.
		AppHost.waitFor("library chooser", 15000, () -> ShadowAlertDialog.getLatestAlertDialog() != welcome);
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		screenshot(home, chooser, "2-add-library");
		ListView rows = chooser.getListView();
		// The adapter builds row 0 afresh and clicks it; this must be the row that adds a library,
		// since the next step expects a started LibraryActivity.
		rows.getAdapter().getView(0, null, rows).performClick();

		Intent add = shadowOf(home).getNextStartedActivityForResult().intent;
		start.pause().stop();
		ActivityController<LibraryActivity> pairing = Robolectric.buildActivity(LibraryActivity.class, add).setup();
		LibraryActivity lib = pairing.get();
		AppHost.waitFor("the stand-in listed", 60000, () -> lib.adapter.getCount() > 0);
		screenshot(lib, null, "3-pairing");
		String passcode = ((TextView) lib.findViewById(R.id.passcode)).getText().toString();
		// pair runs on its own thread while the main thread polls for LibraryActivity to finish,
		// so the library side and the app side of pairing can proceed together.
		new Thread(() -> {
			try {
				host.stub.pair(passcode);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}).start();
		AppHost.waitFor("paired", 60000, lib::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(lib).getResultCode());
		pairing.pause().stop().destroy();

		// returnTo delivers RESULT_OK for the add intent to the start page, which then connects
		// and starts the player.
		AppHost.returnTo(start, add, Activity.RESULT_OK, null);
		screenshot(home, null, "4-connecting");
		Intent play = AppHost.playerStarted(home);
		start.pause().stop();
		ActivityController<ErnisRemoteActivity> player = Robolectric.buildActivity(ErnisRemoteActivity.class, play).setup();
		String title = host.stub.getData().tracks.get(0).name;
		TextView shown = (TextView) player.get().findViewById(R.id.info_title);
		AppHost.waitFor("the track on the player", 60000, () -> title.equals(shown.getText().toString()));
		screenshot(player.get(), null, "5-player");
		player.pause().stop().destroy();
		start.destroy();
		host.stop();
	}

	/** The activity's screen with the dialog (if any) drawn centred over it. */
	static void screenshot(Activity activity, Dialog dialog, String name) throws Exception {
		// AppHost.screenshot writes the activity alone and returns the file; when there is a
		// dialog, that file is overwritten with the composite built below.
		File file = AppHost.screenshot(activity, name);
		if (dialog == null) return;
		// The canvas is 480 by 800; the dialog is measured 440 wide, which leaves 20 pixels on
		// each side, matching the translate below.
		Bitmap screen = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(screen);
		activity.getWindow().getDecorView().draw(canvas);
		// Alpha 128 black is a half-transparent dim over the activity, like the shade behind a
		// dialog.
		canvas.drawARGB(128, 0, 0, 0);
		View root = dialog.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(440, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
		root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
		// Centres the dialog vertically: a dialog 300 high is drawn from y = (800 - 300) / 2 =
		// 250.
		canvas.translate(20, (800 - root.getMeasuredHeight()) / 2f);
		root.draw(canvas);
		try (FileOutputStream out = new FileOutputStream(file)) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
