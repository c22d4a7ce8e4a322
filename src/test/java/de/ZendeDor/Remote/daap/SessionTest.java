/*
 * These tests drive Session against a running library server. Each test gets a fresh AppHost, and
 * login pairs the GUID with host.stub before opening the Session and starting the status poll.
 * Status messages reach the main-looper Handler, which records each msg.what. Status fields change
 * asynchronously, so tests wait with AppHost.waitFor instead of asserting at once. Each test that
 * starts a Status destroys it at the end.
 */
package de.ZendeDor.Remote.daap;

import static org.junit.Assert.*;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import de.ZendeDor.Remote.AppHost;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The daap client against the stand-in library: login, controls, the status long poll, speakers. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

	AppHost host;
	Session session;
	/**
	 * Synchronized because the handler adds codes while waitFor conditions read the list.
	 */
	final List<Integer> messages = Collections.synchronizedList(new ArrayList<Integer>());
	final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			messages.add(msg.what);
		}
	};

	@Before
	public void start() throws Exception {
		host = new AppHost(12, false);
	}

	@After
	public void stop() {
		host.stop();
	}

	/** Logs in with the paired GUID and starts the status poll. */
	Status login() throws Exception {
		host.stub.addPairedGuid(AppHost.GUID);
		session = new Session(host.address(), AppHost.GUID);
		// Pairing must come before the Session is built, because the constructor already logs in.
		return session.singletonStatus(handler);
	}

	@Test
	public void loginIsRefusedForAnUnknownGuid() {
		try {
			// The constructor logs in, so a GUID that was never paired must make it throw.
			new Session(host.address(), "FEDCBA9876543210");
			fail("login accepted");
		} catch (Exception expected) {
		}
	}

	@Test
	public void controlsChangeTheLibraryAndStatusReportsThem() throws Exception {
		Status status = login();
		long first = host.stub.getData().tracks.get(0).id;
		host.stub.playTrack(first, 0);
		// the poll sets the fields before it sends the track message, so both are waited for
		AppHost.waitFor("track and its message", 5000, () -> status.getTrackId() == first && status.getPlayStatus() == 4 && messages.contains(4));

		session.controlPause();
		// Only checks that playback is no longer 4, not which state the server chose.
		AppHost.waitFor("pause", 5000, () -> status.getPlayStatus() != 4);
		session.controlNext();
		AppHost.waitFor("next", 5000, () -> status.getTrackId() != first);
		// The status must name the track the server actually moved to.
		assertEquals(host.stub.getCurrentTrackId(), status.getTrackId());
		session.controlVolume(30);
		AppHost.waitFor("volume", 5000, () -> host.stub.getVolume() == 30 && status.getVolume() == 30);
		session.controlShuffle(1);
		session.controlRepeat(2);
		AppHost.waitFor("shuffle and repeat", 5000, () -> status.getShuffle() == 1 && status.getRepeat() == 2);
		session.controlRating(80, status.getTrackId());
		AppHost.waitFor("rating", 5000, () -> host.stub.getRating(status.getTrackId()) == 80);
		session.controlProgress(42);
		// Checked as a range, since the track keeps playing between the seek and the check.
		AppHost.waitFor("seek", 5000, () -> status.getProgress() >= 42 && status.getProgress() < 50);
		status.destroy();
	}

	@Test
	public void aDeadServerSendsConnectionLost() throws Exception {
		Status status = login();
		AppHost.waitFor("first status", 5000, () -> messages.contains(3));
		host.stub.stop();
		// The longer wait leaves time for the poll to notice the server is gone and send 8.
		AppHost.waitFor("connection lost", 10000, () -> messages.contains(8));
		status.destroy();
	}

	@Test
	public void speakersAreListedAndSwitched() throws Exception {
		Status status = login();
		List<Speaker> speakers = status.getSpeakers();
		assertEquals(3, speakers.size());
		// Inverts every speaker, so the request must both switch some on and switch others off.
		for (Speaker s : speakers) s.setActive(!s.isActive());
		status.setSpeakers(speakers);
		List<Long> wanted = new ArrayList<Long>();
		for (Speaker s : speakers) if (s.isActive()) wanted.add(s.getId());
		// wanted keeps the order getSpeakers listed the speakers in; the equality check also needs
		// the server to report active speakers in that order.
		AppHost.waitFor("speakers", 5000, () -> new ArrayList<Long>(host.stub.getActiveSpeakers()).equals(wanted));
		status.destroy();
	}
}
