/*
 * A small stand-in for the desktop music library that the app remote-controls. The real library is a desktop
 * program that can't be had here; this one was written from the app's callers (its daap classes) and the
 * public DACP/DMAP protocol. It serves the small library in library.txt (beside this file) over HTTP on a
 * loopback port and computes every DMAP answer from that data and from its state: what plays and where, volume,
 * shuffle, repeat, ratings, visualizer, speakers, the Up Next queue and its history, the DJ list with votes, the
 * Genius list. It advertises itself over JmDNS on 127.0.0.1 and pairs with the app as the desktop program's user
 * would (pair(passcode)). Tests start it in-process (start, stop, getPort and the getters below); main starts it
 * alone. Every request is logged; requests it does not know get an HTTP error and are also kept apart.
 */
package dacpstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import dacpstub.StubData.Album;
import dacpstub.StubData.Artist;
import dacpstub.StubData.Container;
import dacpstub.StubData.Entry;
import dacpstub.StubData.Speaker;
import dacpstub.StubData.Track;

public class LibraryStub {
	private static final String TOUCH_ABLE = "_touch-able._tcp.local.", JUKEBOX = "_remote-jukebox._tcp.local.",
			TOUCH_REMOTE = "_touch-remote._tcp.local.";
	/** How long a long poll (playstatusupdate, update) waits for a change before it answers with the same revision. */
	private static final long POLL_MS = 60000;
	private static final Pattern CTRL = Pattern.compile("/ctrl-int/1/([\\w-]+)"), DB = Pattern.compile("/databases/(\\d+)/(.+)"),
			RANGE = Pattern.compile("(\\d+)(?:-(\\d*))?");
	private static final ThreadFactory DAEMON = r -> {
		Thread t = new Thread(r, "library-stand-in");
		t.setDaemon(true);
		return t;
	};
	/** Item fields by meta name: DMAP tag and width in bytes (s = string). dmap.itemkind, itemid, itemname always come. */
	private static final String[][] META = {{"dmap.persistentid", "mper", "8"}, {"dmap.containeritemid", "mcti", "4"},
			{"daap.songartist", "asar", "s"}, {"daap.songalbumartist", "asaa", "s"}, {"daap.songalbum", "asal", "s"},
			{"daap.songalbumid", "asai", "8"}, {"daap.songartistid", "asri", "8"}, {"daap.songgenre", "asgn", "s"},
			{"daap.songtime", "astm", "4"}, {"daap.songtracknumber", "astn", "2"}, {"daap.songdiscnumber", "asdn", "2"},
			{"daap.songyear", "asyr", "2"}, {"daap.songuserrating", "asur", "1"}, {"daap.songdescription", "asdt", "s"},
			{"com.apple.itunes.jukebox-vote", "ceJV", "4"}, {"com.apple.itunes.jukebox-client-vote", "ceJC", "1"},
			{"com.apple.itunes.jukebox-score", "ceJS", "2"}};

	// Options.
	private int port, version = 12;
	private String name, guestCode = "123456", dataFile;
	private boolean guests, discovery = true, albumIds = true;

	private StubData data;
	private HttpServer server;
	private ScheduledExecutorService ticker;
	private JmDNS mdns;
	private ServiceInfo jukeboxInfo;
	private boolean stopped;
	private final List<String> log = new ArrayList<>(), unknown = new ArrayList<>();
	private final Set<String> paired = new LinkedHashSet<>();
	/** Session id to "is a DJ guest". */
	private final Map<String, Boolean> sessions = new HashMap<>();
	/** Counts from a first id drawn at each start, as a real library's ids differ after a restart. */
	private int nextSession = 1001 + new Random().nextInt(1000000), djSize, djFill, djMcti;
	private long rev = 2, dbRev = 2;
	/** Session id to the revision its play-status long poll last held (until it polls again, after an answer too). */
	private final Map<String, Long> statusPolls = new HashMap<>();
	/** Session id to when its last play-status long poll was answered, until it polls again. */
	private final Map<String, Long> statusAnswered = new HashMap<>();

	// Play state. The context is the list being played (ctx in play order, ctxPlain in list order); cur is the
	// entry playing, from the context at ctxPos or from Up Next.
	private int state = 2, volume = 50, shuffle, repeat, visualizer;
	private Entry cur;
	private boolean curFromQueue, geniusReady;
	private long posMs, startedAt;
	private List<Entry> ctx = new ArrayList<>(), ctxPlain = ctx;
	private int ctxPos = -1;
	private Container ctxContainer;
	private String ctxName = "";
	private final List<Entry> upNext = new ArrayList<>(), history = new ArrayList<>();

	/** An HTTP error answer. */
	private static final class HttpError extends RuntimeException {
		final int code;
		final boolean unknown;

		HttpError(int code, String message) {
			this(code, message, false);
		}

		HttpError(int code, String message, boolean unknown) {
			super(message);
			this.code = code;
			this.unknown = unknown;
		}
	}

	/** The query parameters; keys decoded, values kept raw (see get/raw). */
	private static final class Params {
		final Map<String, String> raw = new LinkedHashMap<>();

		Params(String query) {
			if (query == null) return;
			for (String kv : query.split("&")) {
				int i = kv.indexOf('=');
				raw.put(Query.decode(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : kv.substring(i + 1));
			}
		}

		String get(String key) {
			String v = raw.get(key);
			return v == null ? null : Query.decode(v);
		}

		long num(String key, long otherwise) {
			String v = get(key);
			return v == null ? otherwise : Query.num(v);
		}
	}

	// ---------------------------------------------------------------- options, start, stop

	public LibraryStub port(int port) {
		this.port = port;
		return this;
	}

	public LibraryStub name(String name) {
		this.name = name;
		return this;
	}

	/** The library version it reports: 10 = DJ era, 11 or 12 = Up Next era. */
	public synchronized LibraryStub version(int version) {
		this.version = version;
		return this;
	}

	public LibraryStub guests(boolean allowed) {
		setGuestsAllowed(allowed);
		return this;
	}

	public LibraryStub guestCode(String code) {
		guestCode = code;
		return this;
	}

	public LibraryStub dataFile(String file) {
		dataFile = file;
		return this;
	}

	/** Off: no JmDNS (no advertisement, no pairing by passcode). */
	public LibraryStub discovery(boolean on) {
		discovery = on;
		return this;
	}

	public synchronized LibraryStub start() throws IOException {
		data = StubData.load(dataFile);
		if (name == null) name = data.name;
		djSize = data.dj.entries.size();
		djMcti = data.dj.id * 1000 + djSize;
		ctxContainer = data.base;
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		server = HttpServer.create(new InetSocketAddress(loopback, port), 50);
		server.setExecutor(Executors.newCachedThreadPool(DAEMON));
		server.createContext("/", this::handle);
		server.start();
		port = server.getAddress().getPort();
		ticker = Executors.newSingleThreadScheduledExecutor(DAEMON);
		ticker.scheduleAtFixedRate(this::tick, 250, 250, TimeUnit.MILLISECONDS);
		if (discovery) {
			mdns = JmDNS.create(loopback, "library-stand-in");
			Map<String, String> txt = new HashMap<>();
			txt.put("CtlN", name);
			txt.put("DbId", serviceName());
			txt.put("txtvers", "1");
			mdns.registerService(ServiceInfo.create(TOUCH_ABLE, serviceName(), port, 0, 0, txt));
			setGuestsAllowed(guests);
		}
		return this;
	}

	public void stop() {
		synchronized (this) {
			stopped = true;
			notifyAll();
		}
		server.stop(0);
		ticker.shutdownNow();
		((ExecutorService) server.getExecutor()).shutdownNow();
		if (mdns != null) {
			try {
				mdns.close();
			} catch (IOException e) {
				// closing anyway
			}
		}
	}

	public int getPort() {
		return port;
	}

	public String getName() {
		return name;
	}

	public synchronized int getVersion() {
		return version;
	}

	/** Off: the play status names no album id (asai) for the track playing, as for a track without an album. */
	public synchronized void setAlbumIdsSent(boolean sent) {
		albumIds = sent;
	}

	/** While guests are allowed, the DJ-guest code logs in and _remote-jukebox._tcp is advertised. */
	public synchronized void setGuestsAllowed(boolean allowed) {
		guests = allowed;
		if (mdns == null) return;
		try {
			if (allowed && jukeboxInfo == null) {
				Map<String, String> txt = new HashMap<>();
				txt.put("msg", name);
				txt.put("DbId", serviceName());
				jukeboxInfo = ServiceInfo.create(JUKEBOX, name, port, 0, 0, txt);
				mdns.registerService(jukeboxInfo);
			} else if (!allowed && jukeboxInfo != null) {
				mdns.unregisterService(jukeboxInfo);
				jukeboxInfo = null;
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The database persistent id as 16 hex digits: the service name and TXT DbId. */
	private String serviceName() {
		return String.format("%016X", data.dbPid);
	}

	// ---------------------------------------------------------------- pairing

	/**
	 * Pairs as the desktop program's user does after typing the passcode the app shows: finds the app's
	 * _touch-remote._tcp service (on a loopback address), calls its /pair with the pairing code and from then on
	 * accepts the pairing GUID the app answered (returned as 16 hex digits). Throws when no remote is found
	 * within 15 s or the remote refuses.
	 */
	public String pair(String passcode) throws IOException {
		if (mdns == null) throw new IOException("discovery is off");
		long end = System.currentTimeMillis() + 15000;
		IOException refused = null;
		while (System.currentTimeMillis() < end) {
			for (ServiceInfo s : mdns.list(TOUCH_REMOTE, 1500)) {
				String pairId = s.getPropertyString("Pair");
				if (pairId == null) continue;
				for (InetAddress a : s.getInet4Addresses()) {
					if (!a.isLoopbackAddress()) continue;
					try {
						String guid = pairWith(a, s.getPort(), pairId, passcode);
						addPairedGuid(guid);
						return guid;
					} catch (IOException e) {
						refused = e;
					}
				}
			}
			if (refused != null) throw refused;
		}
		throw new IOException("no " + TOUCH_REMOTE + " service found on loopback");
	}

	private String pairWith(InetAddress a, int remotePort, String pairId, String passcode) throws IOException {
		URL url = new URL("http://" + a.getHostAddress() + ":" + remotePort + "/pair?pairingcode="
				+ pairingCode(pairId, passcode) + "&servicename=" + serviceName());
		HttpURLConnection c = (HttpURLConnection) url.openConnection();
		c.setConnectTimeout(5000);
		c.setReadTimeout(10000);
		try {
			if (c.getResponseCode() != 200) throw new IOException("pairing refused: HTTP " + c.getResponseCode());
			byte[] body = c.getInputStream().readAllBytes();
			Long guid = Dmap.find(body, 0, body.length, "cmpg");
			if (guid == null) throw new IOException("pairing answer without cmpg");
			return String.format("%016X", guid);
		} finally {
			c.disconnect();
		}
	}

	/** The public protocol's pairing code: uppercase hex MD5 of Pair, then each passcode character and a zero byte. */
	public static String pairingCode(String pair, String passcode) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(pair.getBytes(StandardCharsets.US_ASCII));
			for (char c : passcode.toCharArray()) md5.update(new byte[] {(byte) c, 0});
			StringBuilder s = new StringBuilder();
			for (byte b : md5.digest()) s.append(String.format("%02X", b & 0xff));
			return s.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Accepts this pairing GUID (hex, 0x optional) at login from now on. */
	public synchronized void addPairedGuid(String guid) {
		paired.add(guid(guid));
	}

	public synchronized Set<String> getPairedGuids() {
		return new LinkedHashSet<>(paired);
	}

	private static String guid(String hex) {
		try {
			return String.format("%016X", Query.num(hex.startsWith("0x") || hex.startsWith("0X") ? hex : "0x" + hex));
		} catch (NumberFormatException e) {
			return hex;
		}
	}

	// ---------------------------------------------------------------- what tests read

	/** Every request so far, as path?query (query as sent). */
	public List<String> getRequestLog() {
		synchronized (log) {
			return new ArrayList<>(log);
		}
	}

	public void clearRequestLog() {
		synchronized (log) {
			log.clear();
			unknown.clear();
		}
	}

	/** The requests it did not know (answered 404). */
	public List<String> getUnknownRequests() {
		synchronized (log) {
			return new ArrayList<>(unknown);
		}
	}

	public StubData getData() {
		return data;
	}

	/** 2 stopped, 3 paused, 4 playing. */
	public synchronized int getPlayState() {
		return cur == null ? 2 : state;
	}

	/** The item id playing (a track or a radio station), 0 when nothing plays. */
	public synchronized long getCurrentTrackId() {
		return cur == null ? 0 : cur.track.id;
	}

	public synchronized long getPositionMs() {
		return position();
	}

	public synchronized int getVolume() {
		return volume;
	}

	public synchronized int getShuffle() {
		return shuffle;
	}

	public synchronized int getRepeat() {
		return repeat;
	}

	public synchronized boolean isVisualizerOn() {
		return visualizer == 1;
	}

	public synchronized int getRating(long trackId) {
		return track(trackId).rating;
	}

	public synchronized List<Long> getUpNext() {
		return ids(upNext);
	}

	public synchronized List<Long> getHistory() {
		return ids(history);
	}

	/** The DJ list's track ids in order (the song playing first while the DJ list plays). */
	public synchronized List<Long> getDjList() {
		return ids(data.dj.entries);
	}

	public synchronized int getVotes(long trackId) {
		Entry e = djEntry(trackId);
		return e == null ? 0 : e.voters.size();
	}

	public synchronized List<Long> getActiveSpeakers() {
		List<Long> l = new ArrayList<>();
		for (Speaker s : data.speakers) if (s.active) l.add(s.id);
		return l;
	}

	/** A speaker's volume relative to the master volume. */
	public synchronized int getSpeakerVolume(long speakerId) {
		return speaker(speakerId).volume;
	}

	/** The play status revision (cmsr). */
	public synchronized long getRevision() {
		return rev;
	}

	/** Plays the track's album from that track, at the given position. */
	public synchronized void playTrack(long trackId, long positionMs) {
		Track t = track(trackId);
		List<Entry> album = new ArrayList<>();
		for (Entry e : data.base.entries) if (e.track.album == t.album) album.add(e);
		sort(album, "album");
		int i = 0;
		while (album.get(i).track != t) i++;
		startContext(data.base, album, i, t.album.name, false);
		posMs = positionMs;
		changed();
	}

	/** The colour (0xRRGGBB) of the generated artwork of an album (by its group id). */
	public static int artworkColour(long albumGroupId) {
		return (int) ((albumGroupId * 0x9E3779B97F4A7C15L) >>> 40) & 0xFFFFFF;
	}

	private static List<Long> ids(List<Entry> l) {
		List<Long> ids = new ArrayList<>();
		for (Entry e : l) ids.add((long) e.track.id);
		return ids;
	}

	// ---------------------------------------------------------------- HTTP

	private void handle(HttpExchange ex) throws IOException {
		URI uri = ex.getRequestURI();
		String path = uri.getRawPath(), query = uri.getRawQuery(), line = query == null ? path : path + "?" + query;
		synchronized (log) {
			log.add(line);
		}
		int code = 200;
		byte[] body = null;
		String type = "application/x-dmap-tagged";
		try {
			Object answer;
			synchronized (this) {
				answer = dispatch(path, new Params(query));
			}
			if (answer instanceof Dmap) body = ((Dmap) answer).bytes();
			else if (answer instanceof byte[]) {
				body = (byte[]) answer;
				type = "image/png";
			} else code = 204;
		} catch (HttpError e) {
			code = e.code;
			if (e.unknown) {
				synchronized (log) {
					unknown.add(line);
				}
			}
		} catch (IllegalArgumentException | IndexOutOfBoundsException e) {
			code = 400;
		} catch (RuntimeException e) {
			e.printStackTrace();
			code = 500;
		}
		ex.getResponseHeaders().add("DAAP-Server", "library-stand-in/1.0");
		ex.getResponseHeaders().add("Content-Type", type);
		ex.sendResponseHeaders(code, body == null ? -1 : body.length);
		if (body != null) ex.getResponseBody().write(body);
		ex.close();
	}

	private static HttpError unknown() {
		return new HttpError(404, "unknown request", true);
	}

	private Object dispatch(String path, Params p) throws IOException {
		switch (path) {
		case "/server-info":
			int v = 0x00030000 | version;
			return new Dmap().box("msrv", new Dmap().num("mstt", 4, 200).num("mpro", 4, 0x0002000A).num("apro", 4, v)
					.num("aeSV", 4, v).str("minm", name).num("mslr", 1, 1).num("mstm", 4, 1800).num("msal", 1, 1)
					.num("msup", 1, 1).num("mspi", 1, 1).num("msex", 1, 1).num("msbr", 1, 1).num("msqy", 1, 1)
					.num("msix", 1, 1).num("msdc", 4, 2));
		case "/login":
			return login(p);
		default:
			break;
		}
		String sid = p.get("session-id");
		Boolean guest = sid == null ? null : sessions.get(sid);
		if (guest == null) throw new HttpError(403, "no such session");
		switch (path) {
		case "/logout":
			sessions.remove(sid);
			statusPolls.remove(sid);
			statusAnswered.remove(sid);
			return null;
		case "/update":
			long n = p.num("revision-number", 0);
			// Answered once every play-status long poll has come back with the current revision: the DJ list,
			// woken here, compares the player's status.
			await(() -> dbRev != n && statusPolls.values().stream().allMatch(r -> r == rev));
			return new Dmap().box("mupd", new Dmap().num("mstt", 4, 200).num("musr", 4, dbRev));
		case "/databases":
			Dmap dbs = new Dmap().box("mlit", new Dmap().num("miid", 4, data.dbId).num("mper", 8, data.dbPid).str("minm", name)
					.num("mimc", 4, data.base.entries.size()).num("mctc", 4, containers(false).size()).num("mdbk", 4, 1));
			// A library file without radio records has no radio database.
			if (data.radioBase == null) return new Dmap().box("avdb", list(1, 1, dbs));
			dbs.box("mlit", new Dmap().num("miid", 4, data.radioDbId).num("mper", 8, data.radioDbPid).str("minm", data.radioName)
					.num("mimc", 4, data.radioBase.entries.size()).num("mctc", 4, containers(true).size()).num("mdbk", 4, 100));
			return new Dmap().box("avdb", list(2, 2, dbs));
		default:
			break;
		}
		Matcher m = CTRL.matcher(path);
		if (m.matches()) return ctrl(m.group(1), p, sid, guest);
		m = DB.matcher(path);
		if (!m.matches()) throw unknown();
		long db = Long.parseLong(m.group(1));
		if (db != data.dbId && db != data.radioDbId) throw new HttpError(404, "no database " + db);
		return database(db == data.radioDbId, m.group(2).split("/"), p, sid, guest);
	}

	/** mstt, muty, mtco, mrco and an mlcl holding the items. */
	private static Dmap list(int total, int returned, Dmap items) {
		return new Dmap().num("mstt", 4, 200).num("muty", 1, 0).num("mtco", 4, total).num("mrco", 4, returned).box("mlcl", items);
	}

	private Dmap login(Params p) {
		String g = p.get("pairing-guid");
		boolean guest = false;
		if (g == null || !paired.contains(guid(g))) {
			if (!guests || g == null || !g.replaceFirst("^0[xX]", "").equalsIgnoreCase(guestCode)) throw new HttpError(503, "not paired");
			guest = true;
		}
		String sid = String.valueOf(nextSession++);
		sessions.put(sid, guest);
		return new Dmap().box("mlog", new Dmap().num("mstt", 4, 200).num("mlid", 4, Long.parseLong(sid)));
	}

	private synchronized void dropStatusPoll(String sid, long answeredAt) {
		if (statusAnswered.remove(sid, answeredAt)) {
			statusPolls.remove(sid);
			notifyAll();
		}
	}

	/** Holds a long poll until done is true, POLL_MS passed or the stand-in stops (then the connection drops). */
	private void await(BooleanSupplier done) throws IOException {
		long end = System.currentTimeMillis() + POLL_MS;
		while (!stopped && !done.getAsBoolean()) {
			long left = end - System.currentTimeMillis();
			if (left <= 0) break;
			try {
				wait(left);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
		}
		if (stopped) throw new IOException("stopped");
	}

	// ---------------------------------------------------------------- databases

	private Object database(boolean radio, String[] s, Params p, String sid, boolean guest) {
		Container base = radio ? data.radioBase : data.base;
		boolean art = s.length >= 4 && s[s.length - 2].equals("extra_data") && s[s.length - 1].equals("artwork");
		switch (s[0]) {
		case "containers":
			if (s.length == 1) return containerList(radio);
			Container c = container(radio, Long.parseLong(s[1]));
			if (s.length == 3 && s[2].equals("items")) return items("apso", c.entries, p, sid);
			if (s.length == 3 && s[2].equals("edit")) {
				if (guest) throw new HttpError(403, "guests can't edit");
				edit(c, p);
				return null;
			}
			break;
		case "items":
			if (s.length == 1) return items("adbs", base.entries, p, sid);
			if (s.length == 4 && art) return artwork(track(Long.parseLong(s[1])), p);
			break;
		case "groups":
			if (radio) break;
			if (s.length == 1) return groups(p);
			if (s.length == 4 && art) {
				if ("artists".equals(p.get("group-type"))) throw new HttpError(404, "no artist artwork");
				for (Album a : data.albums) if (a.id == Long.parseLong(s[1])) return artwork(a, p);
				throw new HttpError(404, "no album group " + s[1]);
			}
			break;
		case "browse":
			if (!radio && s.length == 2) return browse(s[1], p);
			break;
		default:
			break;
		}
		throw unknown();
	}

	private List<Container> containers(boolean radio) {
		List<Container> l = new ArrayList<>();
		if (radio) {
			l.add(data.radioBase);
			l.addAll(data.radioGenres);
			return l;
		}
		l.add(data.base);
		if (version <= 10) l.add(data.dj);
		l.addAll(data.playlists);
		if (geniusReady) l.add(data.genius);
		return l;
	}

	private Container container(boolean radio, long id) {
		for (Container c : containers(radio)) if (c.id == id) return c;
		throw new HttpError(404, "no container " + id);
	}

	private Dmap containerList(boolean radio) {
		List<Container> cs = containers(radio);
		Dmap items = new Dmap();
		for (Container c : cs) {
			// miid and mper before minm, ceJI after it: the app finds the DJ list's ids around its name.
			Dmap d = new Dmap().num("miid", 4, c.id).num("mper", 8, c.pid).str("minm", c.name).num("mimc", 4, c.entries.size());
			if (c == data.base || c == data.radioBase) d.num("abpl", 1, 1);
			if (c == data.genius) d.num("aePS", 1, 12).num("aeSG", 1, 1);
			d.num("mpco", 4, 0);
			if (c == data.dj) d.num("aePS", 1, 2).num("ceJI", 4, djActive() ? c.entries.get(0).mcti : 0);
			items.box("mlit", d);
		}
		return new Dmap().box("aply", list(cs.size(), cs.size(), items));
	}

	private Object field(Entry e, String f, String sid) {
		Track t = e.track;
		Album a = t.album;
		boolean dj = e.container == data.dj.id;
		switch (f) {
		case "dmap.itemid":
			return (long) t.id;
		case "dmap.itemname":
			return t.name;
		case "dmap.persistentid":
			return t.pid;
		case "dmap.containeritemid":
			return (long) e.mcti;
		case "daap.songartist":
			return t.artist;
		case "daap.songalbumartist":
			return a == null ? "" : a.artist;
		case "daap.songalbum":
			return a == null ? "" : a.name;
		case "daap.songgenre":
			return t.genre;
		case "daap.songdescription":
			return t.description;
		default:
			break;
		}
		if (a == null) return null;
		switch (f) {
		case "daap.songalbumid":
			return a.pid;
		case "daap.songartistid":
			return t.artistRef.pid;
		case "daap.songtime":
			return (long) t.timeMs;
		case "daap.songtracknumber":
			return (long) t.number;
		case "daap.songdiscnumber":
			return 1L;
		case "daap.songyear":
			return (long) a.year;
		case "daap.songuserrating":
			return (long) t.rating;
		case "com.apple.itunes.jukebox-vote":
			return dj ? (long) e.voters.size() << 16 : null;
		case "com.apple.itunes.jukebox-client-vote":
			return dj ? (e.voters.contains(sid) ? 1L : 0L) : null;
		case "com.apple.itunes.jukebox-score":
			return dj ? (long) e.voters.size() : null;
		default:
			return null;
		}
	}

	private List<Entry> filter(List<Entry> l, String rawQuery, String sid) {
		Predicate<Query.Fields> q = Query.parse(rawQuery);
		List<Entry> out = new ArrayList<>();
		for (Entry e : l) if (q.test(f -> field(e, f, sid))) out.add(e);
		return out;
	}

	private static String key(String s) {
		s = s.toLowerCase(Locale.ROOT);
		return s.startsWith("the ") ? s.substring(4) : s;
	}

	private static String albumName(Entry e) {
		return e.track.album == null ? "" : e.track.album.name;
	}

	/** Sorts by album (then track number), artist (then album, track number) or name; physical keeps the order. */
	private static void sort(List<Entry> l, String sort) {
		if (sort == null || sort.equals("physical")) return;
		Comparator<Entry> byAlbum = Comparator.comparing((Entry e) -> key(albumName(e))).thenComparingInt(e -> e.track.number);
		switch (sort) {
		case "name":
			l.sort(Comparator.comparing(e -> key(e.track.name)));
			break;
		case "album":
			l.sort(byAlbum);
			break;
		case "artist":
			l.sort(Comparator.comparing((Entry e) -> key(e.track.artist)).thenComparing(byAlbum));
			break;
		default:
			throw new HttpError(400, "unknown sort " + sort);
		}
	}

	/** The index=a-b slice (both ends included; "a" alone is one item, "a-" runs to the end). */
	private static <T> List<T> range(List<T> l, String index) {
		if (index == null) return l;
		Matcher m = RANGE.matcher(index);
		if (!m.matches()) throw new HttpError(400, "bad index " + index);
		int a = Integer.parseInt(m.group(1));
		int b = m.group(2) == null ? a : m.group(2).isEmpty() ? l.size() - 1 : Math.min(Integer.parseInt(m.group(2)), l.size() - 1);
		return a > b ? new ArrayList<>() : new ArrayList<>(l.subList(a, b + 1));
	}

	/** The sort headers: for each run of names with the same initial, the initial, first index and count. */
	private static Dmap headers(List<String> names) {
		Dmap h = new Dmap();
		for (int i = 0, j; i < names.size(); i = j) {
			char c = initial(names.get(i));
			for (j = i + 1; j < names.size() && initial(names.get(j)) == c;) j++;
			h.box("mlit", new Dmap().num("mshc", 2, c).num("mshi", 4, i).num("mshn", 4, j - i));
		}
		return h;
	}

	private static char initial(String name) {
		String k = key(name);
		char c = k.isEmpty() ? '#' : Character.toUpperCase(k.charAt(0));
		return Character.isLetter(c) ? c : '#';
	}

	private static Set<String> meta(Params p) {
		String m = p.get("meta");
		return m == null || m.equals("all") ? null : new HashSet<>(Arrays.asList(m.split(",")));
	}

	private Dmap item(Entry e, Set<String> meta, String sid) {
		Dmap d = new Dmap().num("mikd", 1, 2).num("miid", 4, e.track.id).str("minm", e.track.name);
		for (String[] m : META) {
			if (meta != null && !meta.contains(m[0])) continue;
			Object v = field(e, m[0], sid);
			if (v instanceof String) d.str(m[1], (String) v);
			else if (v != null) d.num(m[1], Integer.parseInt(m[2]), (Long) v);
		}
		return d;
	}

	private Dmap items(String tag, List<Entry> all, Params p, String sid) {
		List<Entry> l = filter(all, p.raw.get("query"), sid);
		String sort = p.get("sort");
		sort(l, sort);
		int total = l.size();
		l = range(l, p.get("index"));
		Set<String> meta = meta(p);
		Dmap items = new Dmap();
		List<String> names = new ArrayList<>();
		for (Entry e : l) {
			items.box("mlit", item(e, meta, sid));
			names.add("album".equals(sort) ? albumName(e) : "artist".equals(sort) ? e.track.artist : e.track.name);
		}
		Dmap d = list(total, l.size(), items);
		if ("1".equals(p.get("include-sort-headers"))) d.box("mshl", headers(names));
		return new Dmap().box(tag, d);
	}

	private Dmap groups(Params p) {
		String type = p.get("group-type");
		List<Entry> tracks = filter(data.base.entries, p.raw.get("query"), null);
		Map<Object, List<Entry>> groups = new LinkedHashMap<>();
		boolean albums = "albums".equals(type);
		if (!albums && !"artists".equals(type)) throw new HttpError(400, "group-type " + type);
		for (Entry e : tracks) groups.computeIfAbsent(albums ? e.track.album : e.track.artistRef, k -> new ArrayList<>()).add(e);
		List<Object> keys = new ArrayList<>(groups.keySet());
		boolean byArtist = "artist".equals(p.get("sort"));
		Function<Object, String> name = g -> albums ? ((Album) g).name : ((Artist) g).name;
		if (albums && byArtist) {
			// Albums with an album artist first, by artist; then the compilations, by name.
			keys.sort(Comparator.comparing((Object g) -> ((Album) g).artist.isEmpty()).thenComparing(g -> key(((Album) g).artist))
					.thenComparing(g -> key(name.apply(g))));
		} else keys.sort(Comparator.comparing(g -> key(name.apply(g))));
		int total = keys.size();
		keys = range(keys, p.get("index"));
		Dmap items = new Dmap();
		List<String> names = new ArrayList<>();
		for (Object g : keys) {
			List<Entry> es = groups.get(g);
			if (albums) {
				Album a = (Album) g;
				items.box("mlit", new Dmap().num("miid", 4, a.id).num("mper", 8, a.pid).str("minm", a.name).str("asaa", a.artist)
						.str("asar", a.artist).num("asco", 1, a.artist.isEmpty() ? 1 : 0).num("asyr", 2, a.year).num("mimc", 4, es.size()));
				names.add(byArtist && !a.artist.isEmpty() ? a.artist : a.name);
			} else {
				Artist a = (Artist) g;
				long albumCount = es.stream().map(e -> e.track.album).distinct().count();
				items.box("mlit", new Dmap().num("miid", 4, a.id).num("mper", 8, a.pid).str("minm", a.name).num("asri", 8, a.pid)
						.num("agac", 4, albumCount).num("mimc", 4, es.size()));
				names.add(a.name);
			}
		}
		Dmap d = list(total, keys.size(), items);
		if ("1".equals(p.get("include-sort-headers"))) d.box("mshl", headers(names));
		return new Dmap().box(albums ? "agal" : "agar", d);
	}

	private Dmap browse(String what, Params p) {
		Function<Track, String> value;
		String tag;
		switch (what) {
		case "artists":
			value = t -> t.artist;
			tag = "abar";
			break;
		case "genres":
			value = t -> t.genre;
			tag = "abgn";
			break;
		default:
			throw unknown();
		}
		List<String> names = new ArrayList<>();
		for (Entry e : filter(data.base.entries, p.raw.get("filter"), null)) {
			String v = value.apply(e.track);
			if (!v.isEmpty() && !names.contains(v)) names.add(v);
		}
		names.sort(Comparator.comparing(LibraryStub::key));
		int total = names.size();
		names = range(names, p.get("index"));
		Dmap items = new Dmap();
		for (String n : names) items.str("mlit", n);
		Dmap d = new Dmap().num("mstt", 4, 200).num("muty", 1, 0).num("mtco", 4, total).num("mrco", 4, names.size()).box(tag, items);
		if ("1".equals(p.get("include-sort-headers"))) d.box("mshl", headers(names));
		return new Dmap().box("abro", d);
	}

	private Track track(long id) {
		Track t = data.byId.get((int) id);
		if (t == null) throw new HttpError(404, "no item " + id);
		return t;
	}

	private byte[] artwork(Track t, Params p) {
		if (t.album == null) throw new HttpError(404, "no artwork");
		return artwork(t.album, p);
	}

	private byte[] artwork(Album a, Params p) {
		if (!a.art) throw new HttpError(404, "no artwork");
		int w = (int) Math.max(1, Math.min(1024, p.num("mw", 100))), h = (int) Math.max(1, Math.min(1024, p.num("mh", 100)));
		return Dmap.png(w, h, artworkColour(a.id));
	}

	/** Container edits of the DJ list: remove, move (edit-param.move-pair:item,position). */
	private void edit(Container c, Params p) {
		if (c != data.dj) throw new HttpError(403, "only the DJ list can be edited");
		String[] param = spec(p.get("edit-params"));
		List<Entry> dj = data.dj.entries;
		int first = djActive() ? 1 : 0;
		switch (String.valueOf(p.get("action"))) {
		case "remove":
			for (String id : param[1].split(",")) {
				Entry e = null;
				for (Entry x : dj) if (x.mcti == Query.num(id)) e = x;
				if (e == null || dj.indexOf(e) < first) throw new HttpError(404, "no DJ item " + id);
				dj.remove(e);
			}
			break;
		case "move": {
			String[] pair = param[1].split(",");
			long id = Query.num(pair[0]);
			Entry e = null;
			for (Entry x : dj) if (x.mcti == id || (e == null && x.track.id == id)) e = x;
			if (e != null && dj.indexOf(e) < first) throw new HttpError(403, "the song playing can't move");
			if (e == null) e = new Entry(track(id), data.dj.id, ++djMcti);
			dj.remove(e);
			dj.add(Math.min(first + Integer.parseInt(pair[1].trim()), dj.size()), e);
			break;
		}
		default:
			throw new HttpError(400, "unknown action " + p.get("action"));
		}
		djRefill();
		libChanged();
		changed();
	}

	// ---------------------------------------------------------------- ctrl-int/1

	private Object ctrl(String cmd, Params p, String sid, boolean guest) throws IOException {
		if (guest && !cmd.equals("playstatusupdate") && !cmd.equals("getproperty") && !cmd.equals("nowplayingartwork")
				&& !cmd.equals("getspeakers") && !(cmd.equals("setproperty") && p.raw.containsKey("com.apple.itunes.jukebox-vote")
				&& p.raw.keySet().stream().allMatch(k -> k.matches("session-id|item-spec|database-spec|com\\.apple\\.itunes\\.jukebox-vote"))))
			throw new HttpError(403, "not for DJ guests");
		switch (cmd) {
		case "playstatusupdate":
			long n = p.num("revision-number", 0);
			// Revision 1 asks for the status at once; any other is a long poll, whose revision /update waits for.
			if (n != 1) {
				statusPolls.put(sid, n);
				statusAnswered.remove(sid);
				notifyAll();
			}
			await(() -> rev != n);
			if (n != 1) {
				// A session that doesn't poll again within 2 s of the answer (its app went away) isn't waited for.
				long at = System.nanoTime();
				statusAnswered.put(sid, at);
				ticker.schedule(() -> dropStatusPoll(sid, at), 2, TimeUnit.SECONDS);
			}
			return status();
		case "pause":
			pause();
			return null;
		case "playpause":
			if (cur != null && state == 4) pause();
			else play();
			return null;
		case "nextitem":
			if (cur != null) next();
			return null;
		case "previtem":
			prev();
			return null;
		case "getproperty":
			return getProperty(p);
		case "setproperty":
			setProperty(p, sid);
			return null;
		case "getspeakers":
			Dmap speakers = new Dmap().num("mstt", 4, 200);
			for (Speaker s : data.speakers) {
				Dmap d = new Dmap();
				if (s.active) d.num("caia", 1, 1);
				speakers.box("mdcl", d.str("minm", s.name).num("msma", 8, s.id).num("cmvo", 4, s.volume));
			}
			return new Dmap().box("casp", speakers);
		case "setspeakers":
			setSpeakers(p);
			return null;
		case "cue":
			return cue(p);
		case "playspec":
			playspec(p);
			return null;
		case "playqueue-contents":
			upNextEra();
			return queue(p);
		case "playqueue-edit":
			upNextEra();
			return queueEdit(p);
		case "genius-seed":
			return genius(p);
		case "nowplayingartwork":
			if (cur == null) throw new HttpError(404, "nothing plays");
			return artwork(cur.track, p);
		default:
			throw unknown();
		}
	}

	private void upNextEra() {
		if (version < 11) throw new HttpError(404, "no Up Next before version 11");
	}

	private Dmap status() {
		Dmap d = new Dmap().num("mstt", 4, 200).num("cmsr", 4, rev).num("caps", 1, getPlayState()).num("cash", 1, shuffle)
				.num("carp", 1, repeat).num("cafs", 1, 0).num("cavs", 1, visualizer).num("cavc", 1, 1).num("caas", 4, 2)
				.num("caar", 4, 6).num("cafe", 1, 0).num("cave", 1, 1).num("ceGS", 1, cur != null && cur.track.album != null ? 1 : 0);
		if (version >= 11) d.num("ceQu", 1, upNext.isEmpty() ? 0 : 1);
		if (cur != null) {
			Track t = cur.track;
			d.raw("canp", canp(cur)).str("cann", t.name);
			if (t.album == null) d.str("cana", t.description).str("canl", t.genre).str("cang", t.genre);
			else {
				d.str("cana", t.artist).str("canl", t.album.name).str("cang", t.genre);
				if (albumIds) d.num("asai", 8, t.album.pid);
				d.num("cmmk", 4, 1).num("cant", 4, t.timeMs - position()).num("cast", 4, t.timeMs);
			}
		}
		return new Dmap().box("cmst", d.num("casu", 1, 1));
	}

	/** Database id, container id, container item id, item id. */
	private byte[] canp(Entry e) {
		return ByteBuffer.allocate(16).putInt(e.track.album == null ? data.radioDbId : data.dbId).putInt(e.container)
				.putInt(e.mcti).putInt(e.track.id).array();
	}

	private Dmap getProperty(Params p) {
		String props = p.get("properties");
		if (props == null) throw new HttpError(400, "no properties");
		Dmap d = new Dmap().num("mstt", 4, 200);
		for (String k : props.split(",")) {
			switch (k) {
			case "dmcp.volume":
				d.num("cmvo", 4, volume);
				break;
			default:
				throw new HttpError(400, "unknown property " + k);
			}
		}
		return new Dmap().box("cmgt", d);
	}

	private void setProperty(Params p, String sid) {
		boolean any = false;
		for (String k : p.raw.keySet()) {
			String v = p.get(k);
			switch (k) {
			case "session-id":
			case "database-spec":
			case "item-spec":
			case "speaker-id":
			case "include-speaker-id":
				continue;
			case "dmcp.volume":
				setVolume(p, (int) Math.max(0, Math.min(100, Math.round(Double.parseDouble(v)))));
				break;
			case "dacp.playingtime":
				if (cur == null) throw new HttpError(400, "nothing plays");
				posMs = Math.max(0, Math.min(cur.track.timeMs, Long.parseLong(v)));
				startedAt = System.currentTimeMillis();
				break;
			case "dacp.shufflestate":
				setShuffle(flag(v, 1));
				break;
			case "dacp.repeatstate":
				repeat = flag(v, 2);
				break;
			case "dacp.visualizer":
				visualizer = flag(v, 1);
				break;
			case "dacp.userrating":
				itemOrCurrent(p).rating = flag(v, 100);
				libChanged();
				break;
			case "com.apple.itunes.jukebox-vote":
				vote(itemOrCurrent(p).id, flag(v, 1) == 1, sid);
				break;
			default:
				throw new HttpError(400, "unknown property " + k);
			}
			any = true;
		}
		if (!any) throw new HttpError(400, "no property");
		changed();
	}

	private static int flag(String v, int max) {
		int n = Integer.parseInt(v.trim());
		if (n < 0 || n > max) throw new HttpError(400, "value out of range: " + v);
		return n;
	}

	/** The track item-spec names, else the one playing. */
	private Track itemOrCurrent(Params p) {
		String[] s = spec(p.get("item-spec"));
		if (s != null) return track(Query.num(s[1]));
		if (cur == null) throw new HttpError(400, "no item-spec and nothing plays");
		return cur.track;
	}

	/** 'field:value' (quotes optional) as {field, value}; null for null. */
	private static String[] spec(String s) {
		if (s == null) return null;
		s = s.replace("'", "");
		int i = s.indexOf(':');
		if (i < 0) throw new HttpError(400, "bad spec " + s);
		return new String[] {s.substring(0, i), s.substring(i + 1)};
	}

	/** Whether a database or container spec names this id / persistent id. */
	private static boolean names(String[] spec, long id, long pid) {
		return spec[0].equals("dmap.persistentid") ? Query.num(spec[1]) == pid : Query.num(spec[1]) == id;
	}

	/** Master volume; with include-speaker-id the absolute volume of that speaker, with speaker-id its relative volume. */
	private void setVolume(Params p, int v) {
		String rel = p.get("speaker-id"), abs = p.get("include-speaker-id");
		if (rel != null) speaker(Query.num(rel)).volume = v;
		else if (abs != null) {
			Speaker s = speaker(Query.num(abs));
			if (v > volume) {
				for (Speaker o : data.speakers) if (o != s) o.volume = o.volume * volume / v;
				volume = v;
				s.volume = 100;
			} else s.volume = volume == 0 ? 0 : v * 100 / volume;
		} else volume = v;
	}

	private Speaker speaker(long id) {
		for (Speaker s : data.speakers) if (s.id == id) return s;
		throw new HttpError(400, "no speaker " + id);
	}

	private void setSpeakers(Params p) {
		String ids = p.get("speaker-id");
		if (ids == null || ids.isBlank()) throw new HttpError(400, "no speaker-id");
		Set<Speaker> on = new HashSet<>();
		for (String id : ids.split(",")) on.add(speaker(Query.num(id)));
		for (Speaker s : data.speakers) s.active = on.contains(s);
		changed();
	}

	// ---------------------------------------------------------------- playing

	private void changed() {
		rev++;
		notifyAll();
	}

	private void libChanged() {
		dbRev++;
		notifyAll();
	}

	/** What plays, or whether it plays, changed: a waiting /update answers too (the DJ list re-reads the play status). */
	private void playChanged() {
		dbRev++;
		changed();
	}

	private long position() {
		if (cur == null) return 0;
		long p = state == 4 ? posMs + System.currentTimeMillis() - startedAt : posMs;
		return cur.track.timeMs > 0 ? Math.min(p, cur.track.timeMs) : p;
	}

	/** Ends the track that reached its end (repeat one plays it again). */
	private synchronized void tick() {
		if (cur != null && state == 4 && cur.track.timeMs > 0 && position() >= cur.track.timeMs) {
			if (repeat == 1) {
				posMs = 0;
				startedAt = System.currentTimeMillis();
				changed();
			} else next();
		}
	}

	private boolean djActive() {
		return version <= 10 && ctxContainer == data.dj && cur != null && !data.dj.entries.isEmpty() && data.dj.entries.get(0) == cur;
	}

	private void playEntry(Entry e, boolean fromQueue) {
		if (cur != null && version >= 11) history.add(cur);
		cur = e;
		curFromQueue = fromQueue;
		posMs = 0;
		startedAt = System.currentTimeMillis();
		state = 4;
		playChanged();
	}

	private void play() {
		if (cur == null) {
			if (!upNext.isEmpty() || ctxPos + 1 < ctx.size()) next();
			else startContext(data.base, new ArrayList<>(data.base.entries), 0, data.base.name, false);
		} else if (state != 4) {
			state = 4;
			startedAt = System.currentTimeMillis();
			playChanged();
		}
	}

	private void pause() {
		if (cur != null && state == 4) {
			posMs = position();
			state = 3;
			playChanged();
		}
	}

	/** Stops: nothing plays any more. */
	private void end() {
		if (cur != null && version >= 11) history.add(cur);
		cur = null;
		state = 2;
		posMs = 0;
		playChanged();
	}

	private void next() {
		if (djActive()) {
			data.dj.entries.remove(0);
			if (data.dj.entries.isEmpty()) end();
			else playEntry(data.dj.entries.get(0), false);
			djRefill();
			libChanged();
		} else if (!upNext.isEmpty()) playEntry(upNext.remove(0), true);
		else if (ctxPos + 1 < ctx.size()) playEntry(ctx.get(++ctxPos), false);
		else if (repeat == 2 && !ctx.isEmpty()) playEntry(ctx.get(ctxPos = 0), false);
		else end();
	}

	/** Back to the previous track of the context, or to the start of this one after 3 s or where there is none. */
	private void prev() {
		if (cur == null) return;
		if (position() > 3000 || djActive() || curFromQueue || ctxPos <= 0) {
			posMs = 0;
			startedAt = System.currentTimeMillis();
			changed();
		} else playEntry(ctx.get(--ctxPos), false);
	}

	/** Plays a list: from index start, or (start -1) from the first of a shuffled order. */
	private void startContext(Container c, List<Entry> plain, int start, String name, boolean shuffled) {
		if (plain.isEmpty()) throw new HttpError(404, "nothing to play");
		if (start >= plain.size()) throw new HttpError(400, "index " + start + " past " + plain.size() + " items");
		if (djActive()) {
			data.dj.entries.remove(0);
			djRefill();
			libChanged();
		}
		if (shuffled) shuffle = 1;
		ctxContainer = c;
		ctxName = name;
		ctxPlain = plain;
		Entry first = start < 0 ? null : plain.get(start);
		ctx = order(first);
		ctxPos = first == null ? 0 : ctx.indexOf(first);
		playEntry(ctx.get(ctxPos), false);
	}

	/** The play order: the list itself, or shuffled (seeded by the revision) with {@code first} first. */
	private List<Entry> order(Entry first) {
		if (shuffle == 0) return ctxPlain;
		List<Entry> l = new ArrayList<>(ctxPlain);
		Collections.shuffle(l, new Random(rev));
		if (first != null) {
			l.remove(first);
			l.add(0, first);
		}
		return l;
	}

	private void setShuffle(int s) {
		if (s == shuffle) return;
		shuffle = s;
		Entry here = ctxPos >= 0 && ctxPos < ctx.size() ? ctx.get(ctxPos) : null;
		ctx = order(here);
		ctxPos = here == null ? -1 : ctx.indexOf(here);
	}

	/** A name for a played list: its album, artist or genre when all its tracks share one. */
	private static String contextName(List<Entry> l) {
		String[] names = {albumName(l.get(0)), l.get(0).track.artist, l.get(0).track.genre};
		for (String n : names) if (l.stream().allMatch(e -> n.equals(albumName(e)) || n.equals(e.track.artist) || n.equals(e.track.genre))) return n;
		return "Library";
	}

	private Dmap cue(Params p) {
		String cmd = String.valueOf(p.get("command"));
		if (cmd.equals("clear")) {
			ctx = ctxPlain = new ArrayList<>();
			ctxPos = -1;
			return null;
		}
		if (!cmd.equals("play")) throw new HttpError(400, "unknown cue command " + cmd);
		List<Entry> l = filter(data.base.entries, p.raw.get("query"), null);
		sort(l, p.get("sort"));
		if (l.isEmpty()) throw new HttpError(404, "no track matches");
		boolean shuffled = "1".equals(p.get("dacp.shufflestate"));
		startContext(data.base, l, (int) p.num("index", shuffled ? -1 : 0), contextName(l), shuffled);
		return new Dmap().box("cacr", new Dmap().num("mstt", 4, 200).num("miid", 4, cur.track.id));
	}

	private void playspec(Params p) {
		String[] db = spec(p.get("database-spec")), cs = spec(p.get("container-spec"));
		if (db == null || cs == null) throw new HttpError(400, "playspec needs database-spec and container-spec");
		boolean radio = names(db, data.radioDbId, data.radioDbPid);
		if (!radio && !names(db, data.dbId, data.dbPid)) throw new HttpError(404, "no database " + db[1]);
		Container c = null;
		for (Container x : containers(radio)) if (names(cs, x.id, x.pid)) c = x;
		if (c == null) throw new HttpError(404, "no container " + cs[1]);
		String[] ci = spec(p.get("container-item-spec")), it = spec(p.get("item-spec"));
		int start = -1;
		for (int i = 0; i < c.entries.size(); i++) {
			Entry e = c.entries.get(i);
			if (ci != null && e.mcti == Query.num(ci[1]) || ci == null && it != null && e.track.id == Query.num(it[1])) start = i;
		}
		if (c == data.dj) {
			Entry e = start >= 0 ? c.entries.get(start) : it != null ? new Entry(track(Query.num(it[1])), c.id, ++djMcti) : c.entries.get(0);
			if (djActive() && c.entries.get(0) != e) c.entries.remove(0);
			c.entries.remove(e);
			c.entries.add(0, e);
			ctxContainer = c;
			ctxName = c.name;
			ctx = ctxPlain = new ArrayList<>();
			ctxPos = -1;
			playEntry(e, false);
			djRefill();
			libChanged();
			return;
		}
		if (start < 0 && (ci != null || it != null)) throw new HttpError(404, "no such item in " + c.name);
		boolean shuffled = "1".equals(p.get("dacp.shufflestate"));
		startContext(c, new ArrayList<>(c.entries), start < 0 && !shuffled ? 0 : start, c.name, shuffled);
	}

	// ---------------------------------------------------------------- DJ list, Genius

	private Entry djEntry(long trackId) {
		for (Entry e : data.dj.entries) if (e.track.id == trackId) return e;
		return null;
	}

	/** Keeps djSize songs waiting in the DJ list, adding library tracks in turn. */
	private void djRefill() {
		List<Entry> dj = data.dj.entries, base = data.base.entries;
		int want = djSize + (djActive() ? 1 : 0);
		for (int n = 0; dj.size() < want && n < base.size(); n++) {
			Track t = base.get(djFill++ % base.size()).track;
			if (djEntry(t.id) == null) dj.add(new Entry(t, data.dj.id, ++djMcti));
		}
	}

	/**
	 * A vote (a song not in the DJ list joins it); each DJ guest holds at most two votes on waiting songs. In
	 * version 10 a waiting song whose last vote is taken back leaves the list.
	 */
	private void vote(long trackId, boolean on, String sid) {
		if (version > 10) throw new HttpError(404, "no DJ list after version 10");
		List<Entry> dj = data.dj.entries, waiting = dj.subList(djActive() ? 1 : 0, dj.size());
		Entry e = djEntry(trackId);
		if (on) {
			if (e != null && !waiting.contains(e)) throw new HttpError(403, "the song plays already");
			if (e != null && e.voters.contains(sid)) throw new HttpError(403, "voted already");
			if (sessions.get(sid) && waiting.stream().filter(x -> x.voters.contains(sid)).count() >= 2) throw new HttpError(403, "two votes allowed");
			if (e == null) dj.add(e = new Entry(track(trackId), data.dj.id, ++djMcti));
			e.voters.add(sid);
		} else if (e != null && e.voters.remove(sid) && e.voters.isEmpty() && version == 10 && waiting.contains(e)) {
			dj.remove(e);
			djRefill();
		}
		waiting = dj.subList(djActive() ? 1 : 0, dj.size());
		waiting.sort(Comparator.comparingInt(x -> -x.voters.size()));
		libChanged();
	}

	/**
	 * A Genius list from a seed track: the seed, then the tracks sharing its genre or artist. A seed with fewer than
	 * four such tracks is refused (too few related songs), the list kept as it was.
	 */
	private Dmap genius(Params p) {
		Track seed = itemOrCurrent(p);
		if (seed.album == null) throw new HttpError(404, "no Genius for radio");
		List<Track> related = new ArrayList<>();
		for (Track t : data.tracks) if (t != seed && (t.genre.equals(seed.genre) || t.artist.equals(seed.artist))) related.add(t);
		if (related.size() < 4) throw new HttpError(404, "too few related songs");
		Container g = data.genius;
		g.entries.clear();
		g.add(seed);
		for (Track t : related) g.add(t);
		geniusReady = true;
		libChanged();
		changed();
		return new Dmap().box("cacr", new Dmap().num("mstt", 4, 200).num("miid", 4, g.id));
	}

	// ---------------------------------------------------------------- Up Next

	/** The waiting rest of the context (the "sub" part after Up Next's "main" part). */
	private List<Entry> rest() {
		return ctx.subList(Math.min(ctxPos + 1, ctx.size()), ctx.size());
	}

	private Dmap queue(Params p) {
		int span = (int) p.num("span", 50);
		Dmap heads = new Dmap();
		List<Entry> shown;
		if (span < 0) {
			shown = history.subList(Math.max(0, history.size() + span), history.size());
			heads.box("mlit", queueHead("hist", 0, shown.size(), "History", ""));
		} else {
			List<Entry> all = new ArrayList<>(upNext);
			all.addAll(rest());
			if (!upNext.isEmpty()) heads.box("mlit", queueHead("main", 0, upNext.size(), "Up Next", ""));
			if (!rest().isEmpty()) heads.box("mlit", queueHead("sub", upNext.size(), rest().size(), "Playing from", ctxName));
			shown = all.subList(0, Math.min(span, all.size()));
		}
		Dmap items = new Dmap().box("ceQS", heads);
		for (Entry e : shown) {
			Track t = e.track;
			items.box("mlit", new Dmap().raw("ceQs", ByteBuffer.allocate(16).putInt(t.album == null ? data.radioDbId : data.dbId)
					.putInt(e.container).putInt(0).putInt(t.id).array()).str("ceQn", t.name).str("ceQr", t.artist)
					.str("ceQa", albumName(e)).str("ceQg", t.genre).num("asai", 8, t.album == null ? 0 : t.album.pid)
					.num("cmmk", 4, 1).num("astm", 4, t.timeMs));
		}
		return new Dmap().box("ceQR", new Dmap().num("mstt", 4, 200).num("mtco", 4, shown.size()).num("mrco", 4, shown.size())
				.num("ceQu", 1, upNext.isEmpty() ? 0 : 1).box("mlcl", items).num("apsm", 1, shuffle).num("aprm", 1, repeat));
	}

	private static Dmap queueHead(String kind, int start, int count, String title, String subtitle) {
		return new Dmap().str("ceQk", kind).num("ceQi", 4, start).num("ceQm", 4, count).str("ceQl", title).str("ceQh", subtitle);
	}

	private Object queueEdit(Params p) {
		String cmd = String.valueOf(p.get("command"));
		switch (cmd) {
		case "add":
			return queueAdd(p);
		case "move": {
			String[] pair = spec(p.get("edit-params"))[1].split(",");
			int from = Integer.parseInt(pair[0].trim()), to = Integer.parseInt(pair[1].trim());
			Entry e = takeQueued(from);
			// to = 0: right after the song playing; else after the to-th waiting song of the list as it was.
			if (to >= from) to--;
			if (to <= upNext.size()) upNext.add(to, e);
			else {
				List<Entry> r = rest();
				r.add(Math.min(to - upNext.size(), r.size()), e);
			}
			break;
		}
		case "remove":
			takeQueued((int) p.num("items", 0));
			break;
		case "clear":
			String mode = String.valueOf(p.get("mode"));
			if (mode.startsWith("0x")) mode = new String(ByteBuffer.allocate(4).putInt((int) Query.num(mode)).array(), StandardCharsets.US_ASCII);
			switch (mode.trim()) {
			case "main":
				upNext.clear();
				break;
			case "hist":
				history.clear();
				break;
			case "sub":
				rest().clear();
				break;
			default:
				throw new HttpError(400, "unknown clear mode " + mode);
			}
			break;
		case "playnow":
			int i = (int) p.num("index", 0);
			if ("-1".equals(p.get("mode"))) {
				if (i < 1 || i > history.size()) throw new HttpError(400, "no history item " + i);
				// Counted from the song played last.
				playEntry(history.get(history.size() - i), true);
			} else if (i >= 1 && i <= upNext.size()) {
				upNext.subList(0, i - 1).clear();
				playEntry(upNext.remove(0), true);
			} else {
				int j = ctxPos + i - upNext.size();
				if (i < 1 || j >= ctx.size()) throw new HttpError(400, "no Up Next item " + i);
				ctxPos = j;
				playEntry(ctx.get(j), false);
			}
			return null;
		default:
			throw new HttpError(400, "unknown playqueue-edit command " + cmd);
		}
		changed();
		return null;
	}

	/** Takes the i-th (from 1) waiting song out: Up Next first, then the rest of the context. */
	private Entry takeQueued(int i) {
		if (i >= 1 && i <= upNext.size()) return upNext.remove(i - 1);
		List<Entry> r = rest();
		if (i < 1 || i - upNext.size() > r.size()) throw new HttpError(400, "no Up Next item " + i);
		return r.remove(i - upNext.size() - 1);
	}

	/**
	 * command=add: mode 1 plays (from the track the query names within the queuefilter list), 2 plays shuffled,
	 * 0 appends to Up Next, 3 puts first in Up Next. query-modifier=containers: the query names a playlist.
	 */
	private Dmap queueAdd(Params p) {
		String query = p.raw.get("query"), qf = p.get("queuefilter");
		Container c = data.base;
		List<Entry> l;
		String name;
		int start = 0;
		if ("containers".equals(p.get("query-modifier"))) {
			Predicate<Query.Fields> q = Query.parse(query);
			c = null;
			for (Container x : containers(false)) {
				Container y = x;
				if (q.test(f -> f.equals("dmap.itemid") ? (Object) (long) y.id : f.equals("dmap.persistentid") ? (Object) y.pid
						: f.equals("dmap.itemname") ? y.name : null)) c = x;
			}
			if (c == null) throw new HttpError(404, "no playlist matches");
			l = new ArrayList<>(c.entries);
			name = c.name;
		} else if (qf != null) {
			int i = qf.indexOf(':');
			String kind = qf.substring(0, Math.max(i, 0)), v = qf.substring(i + 1).replace("\\'", "'");
			l = new ArrayList<>();
			name = v;
			if (kind.equals("playlist")) {
				c = container(false, Query.num(v));
				l.addAll(c.entries);
				name = c.name;
			} else {
				for (Entry e : data.base.entries) {
					Track t = e.track;
					if (kind.equals("album") ? t.album.pid == Query.num(v) : kind.equals("artist") ? t.artistRef.pid == Query.num(v)
							: kind.equals("genre") && t.genre.equalsIgnoreCase(v)) l.add(e);
				}
				if (!l.isEmpty()) name = kind.equals("album") ? albumName(l.get(0)) : kind.equals("artist") ? l.get(0).track.artist : v;
				else if (!kind.matches("album|artist|genre")) throw new HttpError(400, "unknown queuefilter " + qf);
			}
			sort(l, p.get("sort"));
			List<Entry> hit = filter(l, query, null);
			if (hit.isEmpty()) throw new HttpError(404, "no track matches");
			start = l.indexOf(hit.get(0));
		} else {
			l = filter(data.base.entries, query, null);
			sort(l, p.get("sort"));
			name = l.isEmpty() ? "" : contextName(l);
		}
		if (l.isEmpty()) throw new HttpError(404, "nothing to add");
		switch ((int) p.num("mode", 0)) {
		case 0:
			upNext.addAll(l.subList(start, l.size()));
			break;
		case 1:
			startContext(c, l, start, name, false);
			break;
		case 2:
			startContext(c, l, -1, name, true);
			break;
		case 3:
			upNext.addAll(0, l.subList(start, l.size()));
			break;
		default:
			throw new HttpError(400, "unknown mode " + p.get("mode"));
		}
		changed();
		return new Dmap().box("cacr", new Dmap().num("mstt", 4, 200).num("miid", 4, l.get(start).track.id));
	}

	// ---------------------------------------------------------------- standalone

	/**
	 * Starts the stand-in alone. Options as key=value arguments (or system properties stub.KEY): port (default
	 * 3689, 0 = a free one), name, version (10, 11 or 12; default 12), guests (true/false), guest-code (default
	 * 123456), data (library file), discovery (true/false). Then reads commands: "pair PASSCODE", "guid HEX",
	 * "quit".
	 */
	public static void main(String[] args) throws Exception {
		Map<String, String> o = new HashMap<>();
		for (String k : new String[] {"port", "name", "version", "guests", "guest-code", "data", "discovery"}) {
			if (System.getProperty("stub." + k) != null) o.put(k, System.getProperty("stub." + k));
		}
		for (String a : args) {
			int i = a.indexOf('=');
			if (i < 0) throw new IllegalArgumentException("expected key=value: " + a);
			o.put(a.substring(0, i).replaceFirst("^--", ""), a.substring(i + 1));
		}
		LibraryStub s = new LibraryStub().port(Integer.parseInt(o.getOrDefault("port", "3689"))).name(o.get("name"))
				.version(Integer.parseInt(o.getOrDefault("version", "12"))).guests(Boolean.parseBoolean(o.get("guests")))
				.guestCode(o.getOrDefault("guest-code", "123456")).dataFile(o.get("data"))
				.discovery(!"false".equals(o.get("discovery"))).start();
		System.out.println("Library stand-in \"" + s.name + "\" (version " + s.version + ") on http://127.0.0.1:" + s.port
				+ "; commands: pair PASSCODE, guid HEX, quit");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null;) {
			String[] w = line.trim().split("\\s+");
			try {
				if (w[0].equals("quit")) {
					s.stop();
					return;
				} else if (w[0].equals("pair") && w.length == 2) System.out.println("paired: " + s.pair(w[1]));
				else if (w[0].equals("guid") && w.length == 2) s.addPairedGuid(w[1]);
				else if (!w[0].isEmpty()) System.out.println("commands: pair PASSCODE, guid HEX, quit");
			} catch (IOException e) {
				System.out.println("failed: " + e.getMessage());
			}
		}
		Thread.currentThread().join();
	}
}
