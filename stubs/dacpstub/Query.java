package dacpstub;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * The DACP query and filter syntax, read from the still URL-encoded text: terms 'field:value' and
 * 'field!:value', '(...)', '+' for and; inside a value a leading or trailing
 * '*' is a wildcard (so *x* is "contains"), a backslash escapes the next character (\' is a quote) and a
 * literal '+' is a space. Strings compare without case, numbers (decimal or 0x hex) by value.
 */
final class Query {
	/** The fields of one item: the value of a field name (String or Long), null when the item has no such field. */
	interface Fields extends Function<String, Object> {
	}

	private final byte[] b;
	private final boolean[] literal;
	private int n, p;

	private Query(String raw) {
		byte[] s = raw.getBytes(StandardCharsets.UTF_8);
		b = new byte[s.length];
		literal = new boolean[s.length];
		for (int i = 0; i < s.length; i++) {
			if (s[i] == '%' && i + 2 < s.length && hex(s[i + 1]) >= 0 && hex(s[i + 2]) >= 0) {
				b[n++] = (byte) (hex(s[i + 1]) * 16 + hex(s[i + 2]));
				i += 2;
			} else {
				literal[n] = true;
				b[n++] = s[i];
			}
		}
	}

	private static int hex(byte c) {
		return Character.digit(c, 16);
	}

	/** Percent-decodes (UTF-8); a '+' stays a '+'. */
	static String decode(String raw) {
		Query q = new Query(raw);
		return new String(q.b, 0, q.n, StandardCharsets.UTF_8);
	}

	/** Decimal (unsigned, or negative with '-') or 0x-prefixed hex. */
	static long num(String v) {
		v = v.trim();
		if (v.startsWith("-")) return Long.parseLong(v);
		return v.startsWith("0x") || v.startsWith("0X") ? Long.parseUnsignedLong(v.substring(2), 16) : Long.parseUnsignedLong(v);
	}

	/** The filter of a raw (URL-encoded) query; an absent or empty query matches everything. */
	static Predicate<Fields> parse(String raw) {
		if (raw == null || raw.isEmpty()) return f -> true;
		Query q = new Query(raw);
		Predicate<Fields> e = q.and();
		if (q.more()) throw q.error("the end");
		return e;
	}

	private boolean more() {
		while (p < n && b[p] == ' ') p++;
		return p < n;
	}

	private boolean at(char c) {
		if (more() && b[p] == c) {
			p++;
			return true;
		}
		return false;
	}

	private IllegalArgumentException error(String expected) {
		return new IllegalArgumentException("query: expected " + expected + " at " + p + " in " + new String(b, 0, n, StandardCharsets.UTF_8));
	}

	private Predicate<Fields> and() {
		Predicate<Fields> e = unary();
		while (at('+')) e = e.and(unary());
		return e;
	}

	private Predicate<Fields> unary() {
		if (at('(')) {
			Predicate<Fields> e = and();
			if (!at(')')) throw error("')'");
			return e;
		}
		if (!at('\'')) throw error("a quoted term");
		byte[] v = new byte[n];
		boolean[] escaped = new boolean[n];
		int len = 0, colon = -1;
		while (true) {
			if (p >= n) throw error("a closing quote");
			byte c = b[p++];
			boolean esc = false;
			if (c == '\\' && p < n) {
				c = b[p++];
				esc = true;
			} else if (c == '\'') {
				break;
			} else if (c == '+' && literal[p - 1]) {
				c = ' ';
			}
			if (c == ':' && !esc && colon < 0) colon = len;
			escaped[len] = esc;
			v[len++] = c;
		}
		if (colon < 0) throw error("field:value");
		String field = new String(v, 0, colon, StandardCharsets.UTF_8);
		boolean not = field.endsWith("!");
		if (not) field = field.substring(0, field.length() - 1);
		int s = colon + 1, e = len;
		boolean pre = s < e && v[s] == '*' && !escaped[s], suf = e - 1 > s && v[e - 1] == '*' && !escaped[e - 1];
		String value = new String(v, pre ? s + 1 : s, (suf ? e - 1 : e) - (pre ? s + 1 : s), StandardCharsets.UTF_8);
		String name = field;
		Predicate<Fields> term = f -> matches(f.apply(name), value, pre, suf);
		return not ? term.negate() : term;
	}

	private static boolean matches(Object actual, String value, boolean pre, boolean suf) {
		if (actual == null) return false;
		if (actual instanceof Long && !pre && !suf) {
			try {
				return (Long) actual == num(value);
			} catch (NumberFormatException e) {
				return false;
			}
		}
		String a = (actual instanceof Long ? Long.toUnsignedString((Long) actual) : (String) actual).toLowerCase(Locale.ROOT);
		String v = value.toLowerCase(Locale.ROOT);
		return pre && suf ? a.contains(v) : pre ? a.endsWith(v) : suf ? a.startsWith(v) : a.equals(v);
	}
}
