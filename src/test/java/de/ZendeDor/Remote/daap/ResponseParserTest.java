/*
 * These tests build DMAP bytes by hand and check what ResponseParser makes of them. Each element
 * is a four-character tag, then a four-byte big-endian length, then the payload. tag nests
 * elements inside one another, while str and num encode leaf values. performParse is checked
 * through the Response getters: strings, unsigned numbers, hex, raw bytes, absent tags and
 * repeated tags. performSearch is checked through the TagListener callbacks, both plain and with
 * its last flag set to sort. A separate test checks Response.convertTime.
 */
package de.ZendeDor.Remote.daap;

import static org.junit.Assert.*;

import de.ZendeDor.Remote.TagListener;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ResponseParser decoding DMAP bytes into Response. */
@RunWith(RobolectricTestRunner.class)
public class ResponseParserTest {

	static byte[] tag(String name, byte[]... parts) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (byte[] p : parts) body.writeBytes(p);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(name.getBytes(StandardCharsets.US_ASCII));
		int n = body.size();
		// Length written big-endian, most significant byte first. For example, n = 300 gives 0, 0,
		// 1, 44.
		out.writeBytes(new byte[] { (byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n });
		out.writeBytes(body.toByteArray());
		return out.toByteArray();
	}

	static byte[] str(String name, String value) {
		return tag(name, value.getBytes(StandardCharsets.UTF_8));
	}

	static byte[] num(String name, long value, int size) {
		byte[] b = new byte[size];
		// Fills from the last byte up; only the low size bytes of value survive. For example, -1
		// with size 8 gives eight 0xFF bytes.
		for (int i = 0; i < size; i++) b[size - 1 - i] = (byte) (value >> (8 * i));
		return tag(name, b);
	}

	@Test
	public void nestedListsStringsNumbersRawsAndRepeatedTags() throws Exception {
		byte[] bytes = tag("cmst",
				num("mstt", 200, 4),
				str("cann", "Song \u00e4"),
				num("mper", -1L, 8),
				tag("canp", new byte[] { 1, 2, 3, 4 }),
				tag("mlcl",
						tag("mlit", str("minm", "First"), num("miid", 0x2A, 4)),
						tag("mlit", str("minm", "Second"), num("caps", 3, 1))));
		Response top = ResponseParser.performParse(bytes);
		Response cmst = top.getNested("cmst");
		assertEquals(200, cmst.getNumberLong("mstt"));
		assertEquals("Song \u00e4", cmst.getString("cann"));
		// The eight 0xFF bytes read as unsigned: 2^64 - 1 = 18446744073709551615, not -1.
		assertEquals("18446744073709551615", cmst.getNumberString("mper"));
		assertEquals("FFFFFFFFFFFFFFFF", cmst.getNumberHex("mper"));
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, cmst.getRaw("canp"));
		// A missing string tag yields the empty literal itself, while a missing number yields null
		// from getNumberString.
		assertSame("", cmst.getString("absent"));
		assertNull(cmst.getNumberString("absent"));

		Response list = cmst.getNested("mlcl");
		assertEquals(2, list.size());
		List<String> names = new ArrayList<String>();
		List<Long> ids = new ArrayList<Long>();
		List<Long> caps = new ArrayList<Long>();
		// Sorting the keys puts the bare "mlit" before the suffixed key, so "First" is read before
		// "Second". Repeated tags are kept as the bare tag plus six-digit bracketed copies.
		for (String key : new java.util.TreeSet<String>(list.keySet())) {
			assertTrue(key, key.equals("mlit") || key.matches("mlit\\[\\d{6}\\]"));
			Response item = (Response) list.get(key);
			names.add(item.getString("minm"));
			ids.add(item.getNumberLong("miid"));
			caps.add(item.getNumberLong("caps"));
		}
		assertEquals(List.of("First", "Second"), names);
		// A missing numeric tag reads as 0 from getNumberLong: Second has no miid and First has no
		// caps.
		assertEquals(List.of(42L, 0L), ids);
		assertEquals(List.of(0L, 3L), caps);
	}

	@Test
	public void searchReportsEachMatchingItemThenDone() throws Exception {
		byte[] bytes = tag("agal", num("mstt", 200, 4), tag("mlcl",
				tag("mlit", str("minm", "Album A"), str("asaa", "Artist A")),
				tag("mlit", str("minm", "Album B"), str("asaa", "Artist B"))));
		final List<String> found = new ArrayList<String>();
		final boolean[] done = { false };
		ResponseParser.performSearch(bytes, new TagListener() {
			public void foundTag(String tag, Response response) {
				found.add(response.getString("minm") + "/" + response.getString("asaa"));
			}

			public void searchDone() {
				done[0] = true;
			}
		}, Pattern.compile("mlit"), false, false);
		assertEquals(List.of("Album A/Artist A", "Album B/Artist B"), found);
		assertTrue(done[0]);
	}

	static byte[] album(String name, String artist) {
		return tag("mlit", str("minm", name), str("asaa", artist), str("asar", artist));
	}

	static List<String> sorted(byte[]... albums) throws Exception {
		final List<String> found = new ArrayList<String>();
		ResponseParser.performSearch(tag("agal", num("mstt", 200, 4), tag("mlcl", albums)), new TagListener() {
			public void foundTag(String tag, Response response) {
				found.add(response.getString("minm"));
			}

			public void searchDone() {
			}
		}, Pattern.compile("mlit"), false, true);
		return found;
	}

	@Test
	public void sortedSearchPutsAlbumsWithoutArtistByNameBetweenTheArtists() throws Exception {
		// no album without artist
		assertEquals(List.of("Alpha", "Beta"), sorted(album("Alpha", "Abba"), album("Beta", "The Zombies")));
		// An album with no artist is placed by its own name among the artists: "Moon" sorts before
		// the artist "Neil", and "Nirvana" sorts after it.
		assertEquals(List.of("Moon", "Alpha", "Nirvana"), sorted(album("Alpha", "Neil"), album("Moon", ""), album("Nirvana", "")));
		assertEquals(List.of("Moon", "Nirvana", "Alpha"), sorted(album("Alpha", "Zappa"), album("Moon", ""), album("Nirvana", "")));
		assertEquals(List.of("Moon", "Nirvana"), sorted(album("Moon", ""), album("Nirvana", "")));
	}

	@Test
	public void convertTimeFormatsMinutesAndHours() {
		// 185000 ms is 185 s, which is 3 minutes 5 seconds. 3661000 ms is 3661 s, which reaches
		// the hours form 1:01:01.
		assertEquals("3:05", Response.convertTime(185000));
		assertEquals("1:01:01", Response.convertTime(3661000L));
	}
}
