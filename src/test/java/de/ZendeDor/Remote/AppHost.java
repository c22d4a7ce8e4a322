package de.ZendeDor.Remote;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;

import dacpstub.LibraryStub;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The host's part in a run of the app: what Android and the desktop library do around it. It starts
 * the stand-in library on a free loopback port, gives the device the Wi-Fi address 127.0.0.1, lets
 * bindService reach the app's own Background_Service, and stores a library the way the app stores it.
 */
public class AppHost {

	public static final String GUID = "0123456789ABCDEF";

	public final LibraryStub stub;
	public final ServiceController<Background_Service> service;

	public AppHost(int version, boolean discovery) throws Exception {
		stub = new LibraryStub().port(0).version(version).discovery(discovery).start();
		setWifi();
		service = Robolectric.buildService(Background_Service.class).create();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, Background_Service.class), service.get().onBind(null));
	}

	public static void setWifi() {
		Context app = RuntimeEnvironment.getApplication();
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		try {
			shadowOf(info).setInetAddress(java.net.InetAddress.getByName("127.0.0.1"));
		} catch (java.net.UnknownHostException e) {
			throw new AssertionError(e);
		}
		shadowOf(wifi).setConnectionInfo(info);
		wifi.setWifiEnabled(true);
	}

	public String address() {
		return "127.0.0.1:" + stub.getPort();
	}

	/** A library paired before, as the app stores it after pairing. */
	public AppHost storeLibrary() {
		stub.addPairedGuid(GUID);
		service.get().setLibrary(address(), "", "false", stub.getName(), GUID, false);
		return this;
	}

	public void stop() {
		service.get().clearSession();
		service.destroy();
		stub.stop();
	}

	/** Runs the main looper until the condition holds, or fails after the timeout. */
	public static void waitFor(String what, long millis, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Writes a picture of the activity's screen to target/screens/NAME.png. */
	public static File screenshot(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
