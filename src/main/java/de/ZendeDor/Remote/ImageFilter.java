package de.ZendeDor.Remote;

import android.graphics.Bitmap;

/**
 * Filters for the blurred cover background of the player screen. Both return a new bitmap and
 * leave the given one unchanged.
 */
public class ImageFilter {

	/**
	 * Adds value to the red, green and blue part of every pixel, clamped to 0..255. Alpha stays.
	 */
	public static Bitmap doBrightness(Bitmap src, int value) {
		int width = src.getWidth();
		int height = src.getHeight();
		int[] pixels = new int[width * height];
		src.getPixels(pixels, 0, width, 0, 0, width, height);
		for (int i = 0; i < pixels.length; i++) {
			int p = pixels[i];
			int r = clamp(((p >> 16) & 0xff) + value);
			int g = clamp(((p >> 8) & 0xff) + value);
			int b = clamp((p & 0xff) + value);
			pixels[i] = (p & 0xff000000) | (r << 16) | (g << 8) | b;
		}
		Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		out.setPixels(pixels, 0, width, 0, 0, width, height);
		return out;
	}

	/**
	 * Blurs with three passes of a box filter of radius r = max(radius / 3, 1) over the rows and
	 * then the columns, which comes close to a gaussian blur reaching about radius pixels. Pixels
	 * beyond the border repeat the edge pixel. A radius below 1 returns an unblurred copy.
	 */
	public static Bitmap fastblur(Bitmap src, int radius) {
		int width = src.getWidth();
		int height = src.getHeight();
		int[] pixels = new int[width * height];
		src.getPixels(pixels, 0, width, 0, 0, width, height);
		int r = Math.max(radius / 3, 1);
		if (radius >= 1) {
			int[] tmp = new int[pixels.length];
			for (int pass = 0; pass < 3; pass++) {
				boxBlur(pixels, tmp, width, height, r, 1, width);
				boxBlur(tmp, pixels, height, width, r, width, 1);
			}
		}
		Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		out.setPixels(pixels, 0, width, 0, 0, width, height);
		return out;
	}

	/**
	 * One box filter pass along lines of length len; step is the distance between neighbours in a
	 * line and lineStep the distance between the starts of two lines. Reads in, writes out.
	 */
	private static void boxBlur(int[] in, int[] out, int len, int lines, int r, int step, int lineStep) {
		int div = 2 * r + 1;
		for (int line = 0; line < lines; line++) {
			int start = line * lineStep;
			int a = 0, red = 0, green = 0, blue = 0;
			for (int i = -r; i <= r; i++) {
				int p = in[start + Math.min(Math.max(i, 0), len - 1) * step];
				a += p >>> 24; red += (p >> 16) & 0xff; green += (p >> 8) & 0xff; blue += p & 0xff;
			}
			for (int i = 0; i < len; i++) {
				out[start + i * step] = ((a / div) << 24) | ((red / div) << 16) | ((green / div) << 8) | (blue / div);
				int pOut = in[start + Math.max(i - r, 0) * step];
				int pIn = in[start + Math.min(i + r + 1, len - 1) * step];
				a += (pIn >>> 24) - (pOut >>> 24);
				red += ((pIn >> 16) & 0xff) - ((pOut >> 16) & 0xff);
				green += ((pIn >> 8) & 0xff) - ((pOut >> 8) & 0xff);
				blue += (pIn & 0xff) - (pOut & 0xff);
			}
		}
	}

	private static int clamp(int v) {
		return v < 0 ? 0 : (v > 255 ? 255 : v);
	}
}
