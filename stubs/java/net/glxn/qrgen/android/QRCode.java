// Stand-in for QRGen android (net.glxn.qrgen:android, not served by the registries): called members only.
// The bitmap shows three finder squares and a module pattern derived from the text; it is not a
// scannable QR code (no Reed-Solomon encoder here).
package net.glxn.qrgen.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Builder for a QR-like bitmap of a text. */
public class QRCode {
	private static final int MODULES = 25;
	private final String mText;
	private int mWidth = 125;
	private int mHeight = 125;

	private QRCode(String text) {
		mText = text == null ? "" : text;
	}

	public static QRCode from(String text) {
		return new QRCode(text);
	}

	public QRCode withSize(int width, int height) {
		mWidth = Math.max(1, width);
		mHeight = Math.max(1, height);
		return this;
	}

	public Bitmap bitmap() {
		boolean[][] modules = modules();
		Bitmap bitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		int quiet = 2;
		float cw = mWidth / (float) (MODULES + 2 * quiet);
		float ch = mHeight / (float) (MODULES + 2 * quiet);
		for (int y = 0; y < MODULES; y++) {
			for (int x = 0; x < MODULES; x++) {
				if (modules[y][x]) {
					canvas.drawRect((x + quiet) * cw, (y + quiet) * ch, (x + quiet + 1) * cw, (y + quiet + 1) * ch, paint);
				}
			}
		}
		return bitmap;
	}

	private boolean[][] modules() {
		boolean[][] m = new boolean[MODULES][MODULES];
		byte[] bits = digest(mText);
		int bit = 0;
		for (int y = 0; y < MODULES; y++) {
			for (int x = 0; x < MODULES; x++) {
				if (inFinder(x, y)) {
					m[y][x] = finderModule(x, y);
				} else {
					int b = bits[(bit / 8) % bits.length];
					m[y][x] = ((b >> (bit % 8)) & 1) != 0;
					bit++;
				}
			}
		}
		return m;
	}

	private static boolean inFinder(int x, int y) {
		return (x < 8 && y < 8) || (x >= MODULES - 8 && y < 8) || (x < 8 && y >= MODULES - 8);
	}

	private static boolean finderModule(int x, int y) {
		int fx = x >= MODULES - 8 ? x - (MODULES - 7) : x;
		int fy = y >= MODULES - 8 ? y - (MODULES - 7) : y;
		if (fx < 0 || fy < 0 || fx > 6 || fy > 6) {
			return false; // separator
		}
		int d = Math.max(Math.abs(fx - 3), Math.abs(fy - 3));
		return d != 2;
	}

	private static byte[] digest(String text) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] out = new byte[0];
			byte[] seed = text.getBytes(StandardCharsets.UTF_8);
			for (int i = 0; out.length < 80; i++) {
				md.update(seed);
				md.update((byte) i);
				byte[] h = md.digest();
				byte[] n = new byte[out.length + h.length];
				System.arraycopy(out, 0, n, 0, out.length);
				System.arraycopy(h, 0, n, out.length, h.length);
				out = n;
			}
			return out;
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
