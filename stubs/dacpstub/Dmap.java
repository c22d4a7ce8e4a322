package dacpstub;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/** DMAP encoding (4-byte tag, 4-byte big-endian length, payload), reading one value back, and the generated artwork. */
final class Dmap {
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	Dmap raw(String tag, byte[] value) {
		out.writeBytes(tag.getBytes(StandardCharsets.US_ASCII));
		out.writeBytes(ByteBuffer.allocate(4).putInt(value.length).array());
		out.writeBytes(value);
		return this;
	}

	Dmap str(String tag, String value) {
		return raw(tag, value.getBytes(StandardCharsets.UTF_8));
	}

	/** A number of 1, 2, 4 or 8 bytes. */
	Dmap num(String tag, int width, long value) {
		byte[] b = new byte[width];
		for (int i = width - 1; i >= 0; i--, value >>>= 8) b[i] = (byte) value;
		return raw(tag, b);
	}

	/** A container holding what {@code inner} encoded. */
	Dmap box(String tag, Dmap inner) {
		return raw(tag, inner.bytes());
	}

	byte[] bytes() {
		return out.toByteArray();
	}

	/** The 8-byte value of {@code tag} at the top level or inside a cmpa container; null if there is none. */
	static Long find(byte[] b, int from, int to, String tag) {
		for (int i = from; i + 8 <= to;) {
			String t = new String(b, i, 4, StandardCharsets.US_ASCII);
			int n = ByteBuffer.wrap(b, i + 4, 4).getInt(), start = i + 8;
			if (n < 0 || start + n > to) return null;
			if (t.equals(tag) && n == 8) return ByteBuffer.wrap(b, start, 8).getLong();
			if (t.equals("cmpa")) {
				Long v = find(b, start, start + n, tag);
				if (v != null) return v;
			}
			i = start + n;
		}
		return null;
	}

	/** A PNG of w x h pixels in one colour (0xRRGGBB). */
	static byte[] png(int w, int h, int rgb) {
		byte[] rows = new byte[h * (w * 3 + 1)];
		for (int y = 0, p = 0; y < h; y++) {
			rows[p++] = 0;
			for (int x = 0; x < w; x++) {
				rows[p++] = (byte) (rgb >> 16);
				rows[p++] = (byte) (rgb >> 8);
				rows[p++] = (byte) rgb;
			}
		}
		Deflater z = new Deflater();
		z.setInput(rows);
		z.finish();
		ByteArrayOutputStream packed = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		while (!z.finished()) packed.write(buf, 0, z.deflate(buf));
		z.end();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
		chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).array());
		chunk(png, "IDAT", packed.toByteArray());
		chunk(png, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream png, String type, byte[] data) {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		png.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
		png.writeBytes(t);
		png.writeBytes(data);
		png.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}
}
