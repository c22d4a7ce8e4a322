package dacpstub;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The stand-in library's data, read from library.txt (its format is described at the top of that file).
 * Ratings, the DJ list and the Genius list change while the stand-in runs (guarded by the LibraryStub).
 */
public final class StubData {
	private static final long TRACK_PID = 0x7A1D000000000000L, STATION_PID = 0x7A2D000000000000L;

	public static final class Artist {
		public final int id;
		public final long pid;
		public final String name;

		Artist(int id, long pid, String name) {
			this.id = id;
			this.pid = pid;
			this.name = name;
		}
	}

	public static final class Album {
		public final int id, year;
		public final long pid;
		public final String name, artist;
		public final boolean art;

		Album(int id, long pid, String name, String artist, int year, boolean art) {
			this.id = id;
			this.pid = pid;
			this.name = name;
			this.artist = artist;
			this.year = year;
			this.art = art;
		}
	}

	/** A track, or a radio station (album and artistRef null, time 0). */
	public static final class Track {
		public final int id, number, timeMs;
		public final long pid;
		public final Album album;
		public final Artist artistRef;
		public final String name, artist, genre, description;
		public int rating;

		Track(int id, long pid, Album album, Artist artistRef, int number, String name, String artist, String genre,
				int timeMs, String description) {
			this.id = id;
			this.pid = pid;
			this.album = album;
			this.artistRef = artistRef;
			this.number = number;
			this.name = name;
			this.artist = artist;
			this.genre = genre;
			this.timeMs = timeMs;
			this.description = description;
		}
	}

	/** A track in a container, with its container item id; in the DJ list also the sessions that voted for it. */
	public static final class Entry {
		public final Track track;
		public final int container, mcti;
		final Set<String> voters = new LinkedHashSet<>();

		Entry(Track track, int container, int mcti) {
			this.track = track;
			this.container = container;
			this.mcti = mcti;
		}
	}

	public static final class Container {
		public final int id;
		public final long pid;
		public final String name;
		public final List<Entry> entries = new ArrayList<>();

		Container(int id, long pid, String name) {
			this.id = id;
			this.pid = pid;
			this.name = name;
		}

		void add(Track t) {
			entries.add(new Entry(t, id, id * 1000 + entries.size() + 1));
		}
	}

	public static final class Speaker {
		public final long id;
		public final String name;
		public int volume;
		public boolean active;

		Speaker(long id, String name, int volume, boolean active) {
			this.id = id;
			this.name = name;
			this.volume = volume;
			this.active = active;
		}
	}

	public String name, radioName;
	public int dbId, radioDbId;
	public long dbPid, radioDbPid;
	public Container base, dj, genius, radioBase;
	public final List<Container> playlists = new ArrayList<>(), radioGenres = new ArrayList<>();
	public final List<Artist> artists = new ArrayList<>();
	public final List<Album> albums = new ArrayList<>();
	public final List<Track> tracks = new ArrayList<>();
	public final List<Speaker> speakers = new ArrayList<>();
	final Map<Integer, Track> byId = new HashMap<>();

	/** Reads the given file, else the file the system property stub.data names, else stubs/dacpstub/library.txt. */
	static StubData load(String file) throws IOException {
		if (file == null) file = System.getProperty("stub.data");
		if (file != null) {
			try (InputStream in = Files.newInputStream(Paths.get(file))) {
				return read(in);
			}
		}
		InputStream res = StubData.class.getResourceAsStream("library.txt");
		if (res != null) {
			try (InputStream in = res) {
				return read(in);
			}
		}
		for (Path d = Paths.get("").toAbsolutePath(); d != null; d = d.getParent()) {
			Path f = d.resolve("stubs/dacpstub/library.txt");
			if (Files.exists(f)) {
				try (InputStream in = Files.newInputStream(f)) {
					return read(in);
				}
			}
		}
		throw new FileNotFoundException("stubs/dacpstub/library.txt");
	}

	static StubData read(InputStream in) throws IOException {
		StubData d = new StubData();
		Map<Integer, Album> albums = new HashMap<>();
		Map<String, Artist> artists = new HashMap<>();
		Map<Integer, Container> containers = new HashMap<>();
		Map<Container, String> lists = new HashMap<>();
		BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		int n = 0;
		for (String line; (line = r.readLine()) != null;) {
			n++;
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) continue;
			String[] f = line.split("\\s*\\|\\s*", -1);
			try {
				switch (f[0]) {
				case "database":
					d.dbId = num(f[1]);
					d.dbPid = hex(f[2]);
					d.name = f[3];
					break;
				case "radio":
					d.radioDbId = num(f[1]);
					d.radioDbPid = hex(f[2]);
					d.radioName = f[3];
					break;
				case "base":
				case "dj":
				case "genius":
				case "playlist":
				case "radiobase":
				case "radiogenre":
					Container c = new Container(num(f[1]), hex(f[2]), f[3]);
					containers.put(c.id, c);
					if (f.length > 4) lists.put(c, f[4]);
					if (f[0].equals("base")) d.base = c;
					else if (f[0].equals("dj")) d.dj = c;
					else if (f[0].equals("genius")) d.genius = c;
					else if (f[0].equals("playlist")) d.playlists.add(c);
					else if (f[0].equals("radiobase")) d.radioBase = c;
					else d.radioGenres.add(c);
					break;
				case "artist":
					Artist a = new Artist(num(f[1]), hex(f[2]), f[3]);
					d.artists.add(a);
					artists.put(a.name, a);
					break;
				case "album":
					Album al = new Album(num(f[1]), hex(f[2]), f[3], f[4], num(f[5]), f[6].equals("art"));
					d.albums.add(al);
					albums.put(al.id, al);
					break;
				case "track": {
					int id = num(f[1]);
					Album album = albums.get(num(f[2]));
					Artist artist = artists.get(f[5]);
					if (album == null || artist == null) throw new IllegalArgumentException("unknown album or artist");
					String[] time = f[7].split(":");
					Track t = new Track(id, TRACK_PID | id, album, artist, num(f[3]), f[4], f[5], f[6],
							(num(time[0]) * 60 + num(time[1])) * 1000, null);
					t.rating = num(f[8]);
					d.tracks.add(t);
					d.byId.put(id, t);
					d.base.add(t);
					break;
				}
				case "station": {
					int id = num(f[1]);
					Container g = containers.get(num(f[2]));
					Track t = new Track(id, STATION_PID | id, null, null, 0, f[3], "", g.name, 0, f[4]);
					d.byId.put(id, t);
					g.add(t);
					d.radioBase.add(t);
					break;
				}
				case "speaker":
					d.speakers.add(new Speaker(hex(f[1]), f[2], num(f[3]), f[4].equals("1")));
					break;
				default:
					throw new IllegalArgumentException("unknown record " + f[0]);
				}
			} catch (RuntimeException e) {
				throw new IOException("library.txt line " + n + ": " + e, e);
			}
		}
		for (Map.Entry<Container, String> l : lists.entrySet()) {
			for (String id : l.getValue().split(",")) {
				if (id.isBlank()) continue;
				Track t = d.byId.get(num(id.trim()));
				if (t == null) throw new IOException("library.txt: " + l.getKey().name + " names unknown track " + id);
				l.getKey().add(t);
			}
		}
		return d;
	}

	private static int num(String s) {
		return Integer.parseInt(s);
	}

	private static long hex(String s) {
		return Long.parseUnsignedLong(s, 16);
	}
}
