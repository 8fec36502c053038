/*
 * Holds the icon typeface loaded by init and turns hex code points into strings; init must run
 * before getMaterialIcons, which returns null until then.
 */
package de.brilaro.cewe.applib.core.utils;

import android.content.Context;
import android.graphics.Typeface;

public class MFont {
	private MFont() {
	}

	public static final String getIcon(String hexCode) {
		// Parses the text as a base-16 code point. Code points above 0xFFFF become a surrogate
		// pair, and non-hex text throws NumberFormatException.
		return new String(Character.toChars(Integer.parseInt(hexCode, 16)));
	}

	private static Typeface sMaterialIcons;

	public static void init(Context ctx) {
		sMaterialIcons = Typeface.createFromAsset(ctx.getAssets(), "fonts/MaterialIcons-Regular.ttf");
	}

	public static Typeface getMaterialIcons() {
		return sMaterialIcons;
	}

	public enum Icon {
		MORE_HORIZONTAL("e5d3"),
		REFRESH("e5d5"),
		CLOSE("e5cd"),
		ERROR("e000"),
		ERROR_OUTLINE("e001");

		final String mIcon;

		Icon(String hexUnicode) {
			mIcon = MFont.getIcon(hexUnicode);
		}

		public String asText() {
			return mIcon;

		}
	}
}
