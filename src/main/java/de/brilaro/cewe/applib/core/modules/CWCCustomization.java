/*
 * Wraps the customization entries of the shared configuration map: the partner group and its
 * developer override, the stored referral and its source, and boolean switches for screen
 * orientation, the editor and debugging. Every getter and setter goes through getEntry on the key
 * constants, so values live in the map passed to the constructor and are written only when that
 * map is committed elsewhere. String getters route through str, which turns blank values into
 * null, so callers test only for null. The orientation lock is the one exception: it is a volatile
 * in-memory flag that is never put in the map.
 */
package de.brilaro.cewe.applib.core.modules;

import org.slf4j.LoggerFactory;

import de.brilaro.cewe.app.AbsCWConfigAbstraction;
import de.brilaro.cewe.applib.core.modules.cref.CREF_Type;
import de.brilaro.cewe.xtci.CREF;
import de.brilaro.core.collections.TypedMap;

/**
 * The customization part of the configuration: the partner group the app runs for, the partner
 * referral (CREF) and switches of the screen and editor.
 */
public class CWCCustomization extends AbsCWConfigAbstraction {
	/**
	 * Each key constant is both the entry name in the map and the name declared with its default
	 * in getDeclaredFields.
	 */
	public static final String CUST_KEYACCOUNT_GROUP = "CUST_KEYACCOUNT_GROUP";
	public static final String CUST_OVERRIDE_KEYACCOUNT_GROUP = "CUST_OVERRIDE_KEYACCOUNT_GROUP";
	public static final String CUST_CREF = "CUST_CREF";
	public static final String CUST_CREF_TYPE = "CUST_CREF_TYPE";
	public static final String CUST_UTM_KEYACCOUNT = "CUST_UTM_KEYACCOUNT";
	public static final String CUST_TELEKOM_DEVICE = "CUST_TELEKOM_DEVICE";
	public static final String CUST_FANCY_STORYBOARD = "CUST_FANCY_STORYBOARD";
	public static final String CUST_SCREEN_ROTATABLE = "CUST_SCREEN_ROTATABLE";
	public static final String CUST_FIXED_HORIZONTAL = "CUST_FIXED_HORIZONTAL";
	public static final String CUST_FIXED_VERTICAL = "CUST_FIXED_VERTICAL";
	public static final String CUST_FULFILLMENT_PREVIEW = "CUST_FULFILLMENT_PREVIEW";
	public static final String CUST_TEST_VERSION_CHECK = "CUST_TEST_VERSION_CHECK";
	public static final String CUST_DEBUG_OMNITURE_FILTER = "CUST_DEBUG_OMNITURE_FILTER";

	/** set while the editor locks the orientation (drawing); not stored */
	private volatile boolean mOrientationLocked;

	public CWCCustomization(TypedMap map) {
		super(map);
	}

	@Override
	protected Field[] getDeclaredFields() {
		// Defaults are given as strings; null means no value, which str reports as null, so for
		// example getOverrideKeyaccountGroupId returns null until a developer sets one, while the
		// partner group starts as "multicustomer".
		return new Field[]{
				new Field(CUST_KEYACCOUNT_GROUP, "multicustomer", String.class, "the partner group the app runs for (see raw/customizations)"),
				new Field(CUST_OVERRIDE_KEYACCOUNT_GROUP, null, String.class, "developer override of the partner group; empty for none"),
				new Field(CUST_CREF, null, String.class, "partner referral (CREF url) the app was installed with"),
				new Field(CUST_CREF_TYPE, null, String.class, "where the referral came from"),
				new Field(CUST_UTM_KEYACCOUNT, null, Integer.class, "keyaccount named by the referral"),
				new Field(CUST_TELEKOM_DEVICE, "false", boolean.class, "true on devices with the partner's preinstallation"),
				new Field(CUST_FANCY_STORYBOARD, "false", boolean.class, "animated storyboard in the editor"),
				new Field(CUST_SCREEN_ROTATABLE, "true", boolean.class, "screens follow the device rotation"),
				new Field(CUST_FIXED_HORIZONTAL, "false", boolean.class, "screens stay in landscape"),
				new Field(CUST_FIXED_VERTICAL, "false", boolean.class, "screens stay in portrait"),
				new Field(CUST_FULFILLMENT_PREVIEW, "false", boolean.class, "show the rendered production files before the upload"),
				new Field(CUST_TEST_VERSION_CHECK, "false", boolean.class, "the store version check reads the test file"),
				new Field(CUST_DEBUG_OMNITURE_FILTER, "false", boolean.class, "load the debug filter rules of the web analytics"),
		};
	}

	@Override
	public String getAbstractionName() {
		return "CUSTOMIZATION";
	}

	/**
	 * Passes false as the fallback to getBoolean, which is what a key is expected to yield when it
	 * has no usable value.
	 */
	private boolean bool(String key) {
		return getEntry(key).getBoolean(false);
	}

	/**
	 * Whitespace-only counts as absent: "  " gives null, but " abc " is returned as stored,
	 * untrimmed.
	 */
	private String str(String key) {
		String v = getEntry(key).getDerivedValue();
		return v == null || v.trim().isEmpty() ? null : v;
	}

	public String getKeyaccountGroup() {
		return str(CUST_KEYACCOUNT_GROUP);
	}

	/**
	 * Writes the same key getKeyaccountGroup reads; the override key is separate and left
	 * untouched.
	 */
	public void setKeyaccountGroupId(String id) {
		getEntry(CUST_KEYACCOUNT_GROUP).setString(id);
	}

	public String getOverrideKeyaccountGroupId() {
		return str(CUST_OVERRIDE_KEYACCOUNT_GROUP);
	}

	/**
	 * @return the stored referral; null if there is none or it can't be read
	 */
	public CREF getCREF() {
		// A blank or missing entry returns null before parsing, so only a non-blank value that
		// CREF.fromString rejects reaches the warning, which logs the raw text; callers get null
		// either way.
		String s = str(CUST_CREF);
		if (s == null) {
			return null;
		}
		try {
			return CREF.fromString(s);
		} catch (IllegalArgumentException e) {
			LoggerFactory.getLogger(CWCCustomization.class).warn("stored CREF unreadable: {}", s);
			return null;
		}
	}

	public void setCREF(String cref) {
		getEntry(CUST_CREF).setString(cref);
	}

	/**
	 * valueOf needs the exact, case-sensitive constant name as written by setCREFType; an unknown
	 * name gives null with no log, unlike getCREF.
	 */
	public CREF_Type getCREFType() {
		String s = str(CUST_CREF_TYPE);
		if (s == null) {
			return null;
		}
		try {
			return CREF_Type.valueOf(s);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	public void setCREFType(CREF_Type type) {
		// Storing name() keeps the round trip with valueOf in getCREFType exact; a null type
		// stores null, which reads back as null.
		getEntry(CUST_CREF_TYPE).setString(type == null ? null : type.name());
	}

	public void setUTMKeyaccount(Integer keyaccount) {
		getEntry(CUST_UTM_KEYACCOUNT).setInteger(keyaccount);
	}

	public boolean isTelekomDevice() {
		return bool(CUST_TELEKOM_DEVICE);
	}

	public void setTelekomDevice(boolean telekom) {
		getEntry(CUST_TELEKOM_DEVICE).setBoolean(telekom);
	}

	public boolean isFancyStoryboardEnabled() {
		return bool(CUST_FANCY_STORYBOARD);
	}

	public void setFancyStoryboardEnabled(boolean enabled) {
		getEntry(CUST_FANCY_STORYBOARD).setBoolean(enabled);
	}

	/**
	 * Defaults to true, unlike the other switches here, so screens rotate unless the entry is set
	 * to false.
	 */
	public boolean isScreenRotatable() {
		return bool(CUST_SCREEN_ROTATABLE);
	}

	public void setScreenRotatable(boolean rotatable) {
		getEntry(CUST_SCREEN_ROTATABLE).setBoolean(rotatable);
	}

	public boolean isFixedHorizontal() {
		return bool(CUST_FIXED_HORIZONTAL);
	}

	/**
	 * The two fixed-orientation flags are independent entries; nothing here stops both from being
	 * true.
	 */
	public boolean isFixedVertical() {
		return bool(CUST_FIXED_VERTICAL);
	}

	/**
	 * @return true while the orientation is locked (e.g. during drawing)
	 */
	public boolean isLockedOrientation() {
		// The lock is not nested: one unlockOrientation clears it no matter how many
		// lockOrientation calls came before, and a new instance always starts unlocked.
		return mOrientationLocked;
	}

	public void lockOrientation() {
		mOrientationLocked = true;
	}

	public void unlockOrientation() {
		mOrientationLocked = false;
	}

	public boolean isFulFillmentPreviewEnabled() {
		return bool(CUST_FULFILLMENT_PREVIEW);
	}

	public void setFulFillmentPreviewEnabled(boolean enabled) {
		getEntry(CUST_FULFILLMENT_PREVIEW).setBoolean(enabled);
	}

	public boolean isUseTestVersionCheck() {
		return bool(CUST_TEST_VERSION_CHECK);
	}

	public void setUseTestVersionCheck(boolean test) {
		getEntry(CUST_TEST_VERSION_CHECK).setBoolean(test);
	}

	public boolean doDebugOmnitureFilter() {
		return bool(CUST_DEBUG_OMNITURE_FILTER);
	}

	public void setDebugOmnitureFilter(boolean debug) {
		getEntry(CUST_DEBUG_OMNITURE_FILTER).setBoolean(debug);
	}
}
