/*
 * Wraps a native Skia typeface handle and exposes its style and localized family names through the
 * ITypeface interface. A stream or file is read fully into a Java byte array, copied into native
 * memory and decoded into a handle; the test flag skips decoding and builds an instance with
 * handle 0. The constructor asks the handle for style and family names only when the caller does
 * not supply them. The handle stays usable until destroy, called directly or from finalize,
 * releases it, after which getSkTypeface and getFamilyNames throw. Fallback matches for a
 * character are cached per native pointer, so each handle gets one wrapper.
 */
package com.brilaro.wdg.skia;

import com.brilaro.wdg.DecodingException;
import com.brilaro.wdg.FontStyle;
import com.brilaro.wdg.ITypeface;
import com.brilaro.wdg.MemoryManager;
import com.brilaro.wdg.Pointer;
import com.brilaro.wdg.internal.Native;

import de.brilaro.core.log.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Android API compatible typeface
 */
public class Typeface implements ITypeface {
	/**
	 * Native handle; it is 0 for instances built in test mode.
	 */
	private final long mSkTypeface;
	private final FontStyle mFontStyle;
	private final Map<Locale, String> mFamilyNames;
	private String mDefaultFamilyName;
	private boolean mDestroyed;
	/**
	 * Maps native handles returned by fallback matching to their wrapper; every access
	 * synchronizes on the map itself.
	 */
	private static HashMap<Long, Typeface> mPointerCache;

	static {
		Native.ensure();
		mPointerCache = new HashMap<>();
	}

	protected Typeface(long skTypeface, String defaultFamilyName, FontStyle fontStyle) {
		mSkTypeface = skTypeface;

		if (fontStyle != null) {
			mFontStyle = fontStyle;
		} else {
			// Without a supplied style, each axis is read from the native handle and mapped
			// through getByValue.
			FontStyle.Width width = FontStyle.Width.getByValue(nativeGetWidth(mSkTypeface));
			FontStyle.Weight weight = FontStyle.Weight.getByValue(nativeGetWeight(mSkTypeface));
			FontStyle.Slant slant = FontStyle.Slant.getByValue(nativeGetSlant(mSkTypeface));
			mFontStyle = new FontStyle(weight, width, slant);
		}

		if (defaultFamilyName == null) {
			mFamilyNames = Collections.unmodifiableMap(buildFamilyNames());
			// The lookup uses the language only, so a name stored for Locale("de","DE") does not
			// match a German default locale. The fallback chain is default language, then English,
			// then any entry.
			mDefaultFamilyName = mFamilyNames.get(new Locale(Locale.getDefault().getLanguage()));
			if (mDefaultFamilyName == null) {
				mDefaultFamilyName = mFamilyNames.get(new Locale("en"));
			}

			if (mDefaultFamilyName == null) {
				if (mFamilyNames.size() > 0) {
					// HashMap iteration order is unspecified, so the name picked here is
					// arbitrary; with no names at all the default stays null.
					mDefaultFamilyName = mFamilyNames.values().iterator().next();
				}
			}
		} else {
			// A supplied name becomes the only entry, filed under English.
			mFamilyNames = new HashMap<>(1);
			mFamilyNames.put(new Locale("en"), defaultFamilyName);
			mDefaultFamilyName = defaultFamilyName;
		}

	}

	static public Typeface blubTest() {
		return new Typeface(nativeCreateTest(), null, null);
	}

	@Override
	public FontStyle getFontStyle() {
		return mFontStyle;
	}

	static public Typeface createFromStream(InputStream inputStream) throws DecodingException {
		return createFromStream(inputStream, null, null, false);
	}

	/**
	 * @param SKIA_TEST_ONLY if true, familyName must be set and the data will never be decoded
	 */
	protected static Typeface createFromStream(InputStream inputStream, String familyName
			, FontStyle fontStyle, boolean SKIA_TEST_ONLY) throws DecodingException {
		Util.OpenByteArrayOutputStream buffer = new Util.OpenByteArrayOutputStream();

		try {
			Util.transfer(inputStream, buffer);
		} catch (IOException e) {
			throw new DecodingException(e);
		}

		// The backing array may be longer than the data, so size() bounds the part passed on for
		// decoding.
		return createFromBuffer(buffer.getBackingBuffer(), 0, buffer.size(), familyName, fontStyle, SKIA_TEST_ONLY);
	}

	static public Typeface createFromFile(File file) throws DecodingException {
		try {
			FileInputStream inputStream = new FileInputStream(file);
			try {
				return createFromStream(inputStream);
			} finally {
				inputStream.close();
			}
		} catch (IOException e) {
			throw new DecodingException(e);
		}
	}

	static public Typeface createFromBuffer(byte[] buffer) {
		return createFromBuffer(buffer, 0, buffer.length);
	}

	static public Typeface createFromBuffer(byte[] data, int offset, int length) {
		return createFromBuffer(data, offset, length, null, null, false);
	}

	/**
	 * @param SKIA_TEST_ONLY if true, familyName must be set and the data will never be read
	 */
	protected static Typeface createFromBuffer(byte[] data, int offset, int length, String familyName
			, FontStyle fontStyle, boolean SKIA_TEST_ONLY) {

		if (SKIA_TEST_ONLY) {
			return new Typeface(0, familyName, fontStyle);
		}

		if (data == null) {
			throw new IllegalArgumentException();
		}

		// The Java bytes are copied into native memory for decoding, and the copy is freed in
		// finally whether decoding succeeds or throws.
		Pointer pointer = MemoryManager.malloc(length);
		try {
			ByteBuffer byteBuffer = pointer.asByteBuffer();
			byteBuffer.put(data, offset, length);
			long skTypeface = nativeCreateFromBuffer(pointer.getAddress(), pointer.getLength());
			if (skTypeface == 0) {
				// DecodingException is thrown here without a throws clause, so it is unchecked.
				throw new DecodingException("failed to decode font from stream");
			}
			return new Typeface(skTypeface, familyName, fontStyle);
		} finally {
			MemoryManager.free(pointer);
		}
	}

	long getSkTypeface() {
		checkState();
		return mSkTypeface;
	}

	private void checkState() {
		if (mDestroyed) {
			throw new IllegalStateException("already destroyed");
		}
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			destroy();
		} finally {
			super.finalize();
		}
	}

	public boolean isDestroyed() {
		return mDestroyed;
	}

	/**
	 * The method is synchronized and returns early once flagged, so a direct call and the
	 * finalizer cannot both release the same handle.
	 */
	public synchronized void destroy() {
		if (mDestroyed) {
			return;
		}

		if (SkiaGraphics.getInstance().logDestroy()) {
			Log.d(getClass(), String.format("Destroying %d", mSkTypeface));
		}

		mDestroyed = true;
		nativeDestroy(mSkTypeface);
	}

	@Override
	public Map<Locale, String> getFamilyNames() {
		checkState();
		return mFamilyNames;
	}

	@Override
	public String getFamilyName() {
		return mDefaultFamilyName;
	}

	private Map<Locale, String> buildFamilyNames() {
		HashMap<Locale, String> res = new HashMap<>();
		String[] familyNames = nativeGetFamilyNames(mSkTypeface);
		// pairs of (family name, locale name)
		for (int i = 0; i + 1 < familyNames.length; i += 2) {
			String familyName = familyNames[i];
			String localeName = familyNames[i + 1];
			res.put(buildLocale(localeName), familyName);
		}
		return res;
	}

	private Locale buildLocale(String localeName) {
		if (localeName == null) {
			return new Locale("en");
		}

		// The string is split on a literal hyphen and parts past the second are dropped. Input
		// such as "-" splits into no parts and falls through to English.
		String sv[] = localeName.split(Pattern.quote("-"));
		if (sv.length == 1) {
			return new Locale(sv[0]);
		} else if (sv.length >= 2) {
			return new Locale(sv[0], sv[1]);
		}

		return new Locale("en");
	}

	/**
	 * Get the closest fallback matching for the specified FontStyle and character.
	 * Returns null if no fallback could be matched.
	 *
	 * @param fontStyle the requested style
	 * @param utf16BE   the character to match
	 * @return the matching typeface or null
	 */
	static Typeface fallbackMatchStyleCharacter(FontStyle fontStyle, int utf16BE) {

		long skTypeface = nativeFallbackMatchFamilyStyleCharacter(new SkFontStyle(fontStyle).getSkFontStyle(), utf16BE);
		if (skTypeface == 0) {
			return null;
		}

		// Holding the cache lock across lookup and insert keeps two threads from creating separate
		// wrappers for one handle.
		synchronized (mPointerCache) {
			Typeface cached = mPointerCache.get(skTypeface);
			if (cached != null) {
				// reuse the already known instance for this native pointer
				return cached;
			}
			// Built only on a miss, so no second instance's finalizer destroys the cached handle.
			Typeface res = new Typeface(skTypeface, null, null);
			mPointerCache.put(skTypeface, res);
			return res;
		}
	}

	private static native long nativeCreateTest();

	private static native void nativeDestroy(long skFontStyle);

	private static native int nativeGetWidth(long skFontStyle);

	private static native int nativeGetWeight(long skFontStyle);

	private static native int nativeGetSlant(long skFontStyle);

	private static native long nativeCreateFromBuffer(long pointer, long length);

	private static native long nativeCreateFromStream(byte[] buffer, InputStream inputStream);

	private static native long nativeCreateFromFile(String path);

	private static native String[] nativeGetFamilyNames(long SkFontStyle);

	private static native long nativeFallbackMatchFamilyStyleCharacter(long skFontStyle, int utf16BE);
}
