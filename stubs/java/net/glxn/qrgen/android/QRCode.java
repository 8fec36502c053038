// Stand-in for QRGen android (net.glxn.qrgen:android, not served by the registries): called members only.
// The QR code itself is encoded by ZXing (com.google.zxing:core), as QRGen does.
package net.glxn.qrgen.android;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/** Builder for the QR code bitmap of a text. */
public class QRCode {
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
		mWidth = width;
		mHeight = height;
		return this;
	}

	public Bitmap bitmap() {
		BitMatrix matrix;
		try {
			matrix = new QRCodeWriter().encode(mText, BarcodeFormat.QR_CODE, mWidth, mHeight);
		} catch (WriterException e) {
			throw new IllegalArgumentException(e);
		}
		Bitmap bitmap = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
		for (int y = 0; y < matrix.getHeight(); y++) {
			for (int x = 0; x < matrix.getWidth(); x++) {
				bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
			}
		}
		return bitmap;
	}
}
