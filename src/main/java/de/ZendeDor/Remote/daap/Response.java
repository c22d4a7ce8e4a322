package de.ZendeDor.Remote.daap;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One level of a parsed DMAP answer: tag to value, in wire order. A repeated tag keeps the bare
 * tag for its first occurrence and "tag[offset]" for the later ones (see ResponseParser). Values
 * are a nested Response (branch tags), a String, a byte[] (raw tags) or an unsigned BigInteger.
 */
public class Response extends LinkedHashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	/**
	 * The value as text. A missing or empty value gives "".
	 */
	public String getString(String tag) {
		Object value = get(tag);
		if (value == null) return "";
		String s = (value instanceof byte[]) ? new String((byte[]) value, StandardCharsets.UTF_8) : value.toString();
		return s.length() == 0 ? "" : s;
	}

	/** The number, or 0 when the tag is missing or not a number. */
	public long getNumberLong(String tag) {
		Object value = get(tag);
		return (value instanceof Number) ? ((Number) value).longValue() : 0;
	}

	/** The unsigned decimal text of the number, or null when the tag is missing. */
	public String getNumberString(String tag) {
		Object value = get(tag);
		return value == null ? null : value.toString();
	}

	/** The number as upper-case hex without "0x", or null when the tag is missing. */
	public String getNumberHex(String tag) {
		Object value = get(tag);
		if (value instanceof BigInteger) return ((BigInteger) value).toString(16).toUpperCase(Locale.US);
		return value == null ? null : value.toString();
	}

	/** The raw bytes of a raw tag, or null. */
	public byte[] getRaw(String tag) {
		Object value = get(tag);
		return (value instanceof byte[]) ? (byte[]) value : null;
	}

	/** The nested Response of a branch tag, or null. */
	public Response getNested(String tag) {
		Object value = get(tag);
		return (value instanceof Response) ? (Response) value : null;
	}

	/** All nested values stored under tag (first and repeated occurrences), in wire order. */
	public List<Response> findArray(String tag) {
		List<Response> list = new ArrayList<Response>();
		for (Map.Entry<String, Object> e : entrySet()) {
			String key = e.getKey();
			if ((key.equals(tag) || key.startsWith(tag + "[")) && e.getValue() instanceof Response) {
				list.add((Response) e.getValue());
			}
		}
		return list;
	}

	/** Milliseconds as "m:ss", or "h:mm:ss" from one hour on. */
	public static String convertTime(long ms) {
		long seconds = Math.max(ms, 0) / 1000;
		long hours = seconds / 3600;
		long minutes = (seconds / 60) % 60;
		if (hours > 0) return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
		return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}
}
