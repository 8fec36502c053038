/*
 * Holds one set of image-correction parameters (tint, exposure, strength, aggressiveness,
 * governor, contrast, vibrancy, black enhancement, sharpening, bias, skin tone, DCF and light
 * diffusion) as mutable fields, plus a display name. Callers either set raw values through the
 * plain setters or use the *Value setters, which map a 0–1 fraction linearly onto each parameter's
 * MIN..MAX range and clamp it; the *Value getters map back. Four preset methods overwrite every
 * parameter and the name, and isPreset* compares the current values against lazily built static
 * instances of those presets through equalsPresets. asProperties exports the parameters to a
 * Properties list, and clone/copy duplicate the parameters but not the name.
 */
package de.brilaro.cewe.mcfwdyV47;

import de.brilaro.cewe.wdyppm.v20141215.Properties;

import java.io.Serializable;
import java.util.Arrays;

public class PerfectlyClearSettings implements Serializable, Cloneable, ImageWorkerSettings {
	private static final long serialVersionUID = -5448480088832747523L;

	// generic image processor ID for Perfectly Clear Products
	public static final int IMAGEPROCESSOR_PERFECTLYCLEARPRO = 746282074;

	// Bias Correction
	public static final int I_BIAS_MIN = 0;
	public static final int I_BIAS_MAX = 3;
	public static final float F_BIAS_MIN = 0.0f;
	public static final float F_BIAS_MAX = 1.0f;

	// ASS
	public static final int I_STRENGTH_MIN = 0;
	/**
	 * Used by setStrengthValue and getStrengthValue; a fraction of 0.5 becomes round(150 * 0.5) =
	 * 75.
	 */
	public static final int I_STRENGTH_MAX = 150;
	public static final int I_AGGRESSIVE_MIN = 0;
	public static final int I_AGGRESSIVE_MAX = 2;
	public static final int I_GOVERNOR_MIN = 0;
	public static final int I_GOVERNOR_MAX = 200;

	// Contrast
	public static final float F_CONTRAST_MIN = 0.0f;
	public static final float F_CONTRAST_MAX = 1.0f;

	// Vibrancy
	public static final int I_VIBRANCY_MIN = 0;
	/**
	 * Integer range for the vibrancy fraction; 0.1 maps to round(49 * 0.1) = round(4.9) = 5, the
	 * value the default preset uses.
	 */
	public static final int I_VIBRANCY_MAX = 49;
	public static final int I_BLACK_ENHANCEMENT_MIN = 0;
	public static final int I_BLACK_ENHANCEMENT_MAX = 25;

	// Sharpening
	public static final float F_SHARPEN_MIN = 0.0f;
	/**
	 * A sharpen fraction of 0.25 is stored as 0.5, and any fraction above 1 is clamped to 2.0.
	 */
	public static final float F_SHARPEN_MAX = 2.0f;

	// Tint
	public static final int I_TINT_METHOD_MIN = 0;
	public static final int I_TINT_METHOD_MAX = 3;
	public static final float F_TINT_SCALE_MIN = 0.0f;
	/**
	 * The tint range extends past 1, so the stored fTintScale and its 0–1 fraction differ: 0.9
	 * reads back as 0.6.
	 */
	public static final float F_TINT_SCALE_MAX = 1.5f;

	// Skin Tone
	public static final float F_SKIN_TONE_SCALE_MIN = 0.0f;
	public static final float F_SKIN_TONE_SCALE_MAX = 1.0f;

	/**
	 * Each is created on the first call to its isPreset* method and then shared by all instances;
	 * after that it is only read, through equalsPresets.
	 */
	private static PerfectlyClearSettings PRESETDEFAULT, PRESETFIXDARK, PRESETFIXTINT, PRESETBEAUTIFY;

	protected boolean bTint;// 0 for off, 1 for on
	protected int iTintMethod;
	protected float fTintScale; // 0-1.5

	protected boolean bExposure; // 1 for on
	protected boolean bASS; // 0 for off, 1 for on
	/**
	 * Only index 0 is ever read or written here, while equals and hashCode use the whole array's
	 * contents.
	 */
	protected int[] iStrength = new int[1]; // 0 to 150
	protected int iAggressive; // 0-2
	protected int iGovernor; // 0-200
	protected boolean bContrast; // 0 for off, 1 for on
	protected int iContrastMode;
	protected float fContrast; // 0-1
	protected boolean bVibrancy;
	protected int iVibrancy; // 0-49
	protected int iBlackEnhance;
	protected boolean bSharpen;
	protected float fSharpen; // 0-2
	protected int iBias;
	protected float fBias;
	protected boolean bSkinToneCorr;
	protected int iSkinToneVersion = 0;
	protected float fSkinToneScale;
	protected boolean bDCF = false;
	protected int iDCFMode;
	protected boolean bLightDiffusion; // off by default

	/**
	 * Set only by the preset methods and returned by getName; it takes no part in equals, hashCode
	 * or toString, and copy leaves it unchanged.
	 */
	private String mName = "no name";

	/**
	 * Resets the parameters to the default preset.
	 */
	public void resetParams() {
		// Also renames the settings to "Default", since the preset sets the name too.
		setPresetDefault();
	}

	/**
	 * Returns the current settings as a list of properties.
	 */
	public Properties asProperties() {
		// A new list is built on each call, so changing it does not affect these settings.
		Properties mProperties = new Properties();

		mProperties.addBoolean("bTint", bTint);
		mProperties.addInt("iTintMethod", iTintMethod);
		mProperties.addFloat("fTintScale", fTintScale);

		mProperties.addBoolean("bExposure", bExposure);

		mProperties.addBoolean("bAss", bASS);
		// Only the first array element is exported, so iStrength must hold at least one element.
		mProperties.addInt("iStrength", iStrength[0]);
		mProperties.addInt("iAggressive", iAggressive);
		mProperties.addInt("iGovernor", iGovernor);

		mProperties.addBoolean("bContrast", bContrast);
		mProperties.addFloat("fContrast", fContrast);
		mProperties.addInt("iContrastMode", iContrastMode);

		mProperties.addInt("iBias", iBias);
		mProperties.addFloat("fBias", fBias);

		mProperties.addBoolean("bVibrancy", bVibrancy);
		mProperties.addInt("iVibrancy", iVibrancy);
		mProperties.addInt("iBlackEnhance", iBlackEnhance);

		mProperties.addBoolean("bSharpen", bSharpen);
		mProperties.addFloat("fSharpen", fSharpen);

		mProperties.addBoolean("bSkinToneCorr", bSkinToneCorr);
		mProperties.addInt("iSkinToneVersion", iSkinToneVersion);
		mProperties.addFloat("fSkinToneScale", fSkinToneScale);

		mProperties.addBoolean("bLightDiffusion", bLightDiffusion);

		mProperties.addBoolean("bDCF", bDCF);
		mProperties.addInt("iDCFMode", iDCFMode);
		// Always exported as 0, whatever preset is active.
		mProperties.addFloat("preDefined", 0f);

		// main filter properties, added at the end of the list
		mProperties.addFloat("exposure", 0.0f, bExposure);
		// These entries pass the matching enabled flag as a third argument; vibrancy is widened
		// from int to float, so a vibrancy of 5 becomes 5.0f, and exposure always carries the
		// value 0.0 with only its flag varying.
		mProperties.addFloat("contrast", fContrast, bContrast);
		mProperties.addFloat("vibrancy", iVibrancy, bVibrancy);
		mProperties.addFloat("sharpen", fSharpen, bSharpen);
		mProperties.addFloat("tint", fTintScale, bTint);

		return mProperties;
	}

	public boolean isPresetDefault() {
		// The static preset is built on first use only.
		if ( PRESETDEFAULT == null ) {
			PRESETDEFAULT = new PerfectlyClearSettings();
			PRESETDEFAULT.setPresetDefault();
		}

		// equalsPresets rather than equals is used, so strength is ignored whenever bASS is on.
		return equalsPresets(PRESETDEFAULT);
	}

	public boolean isPresetFixDark() {
		if ( PRESETFIXDARK == null ) {
			PRESETFIXDARK = new PerfectlyClearSettings();
			PRESETFIXDARK.setPresetFixDark();
		}

		return equalsPresets(PRESETFIXDARK);
	}

	public boolean isPresetFixTint() {
		if ( PRESETFIXTINT == null ) {
			PRESETFIXTINT = new PerfectlyClearSettings();
			PRESETFIXTINT.setPresetFixTint();
		}

		return equalsPresets(PRESETFIXTINT);
	}

	public boolean isPresetBeautify() {
		if ( PRESETBEAUTIFY == null ) {
			PRESETBEAUTIFY = new PerfectlyClearSettings();
			PRESETBEAUTIFY.setPresetBeautify();
		}

		return equalsPresets(PRESETBEAUTIFY);
	}

	/**
	 * Overwrites every parameter and the name and returns this so calls can be chained, as in new
	 * PerfectlyClearSettings().setPresetDefault().
	 */
	public PerfectlyClearSettings setPresetDefault() {
		bTint = false;
		iTintMethod = 3;
		fTintScale = 0.5f;

		bExposure = true;

		bASS = true;
		iStrength[0] = 0;
		iAggressive = 1;
		iGovernor = 100;

		bContrast = true;
		fContrast = 0.93f;
		iContrastMode = 0;

		iBias = 0;
		fBias = 0.5f;

		bVibrancy = true;
		iVibrancy = 5;
		iBlackEnhance = 12;

		bSharpen = true;
		fSharpen = 0.5f;

		bSkinToneCorr = true;
		iSkinToneVersion = 0;
		fSkinToneScale = 0.9f;

		bLightDiffusion = false;

		bDCF = false;
		iDCFMode = 0;

		mName = "Default";

		return this;
	}

	/**
	 * Differs from the default in aggressiveness 2, governor 125, contrast switched off (value
	 * 0.5), vibrancy 1 and sharpen 0.4.
	 */
	public PerfectlyClearSettings setPresetFixDark() {
		bTint = false;
		iTintMethod = 3;
		fTintScale = 0.5f;

		bExposure = true;

		bASS = true;
		iStrength[0] = 0;
		iAggressive = 2;
		iGovernor = 125;

		bContrast = false;
		fContrast = 0.5f;
		iContrastMode = 0;

		iBias = 0;
		fBias = 0.5f;

		bVibrancy = true;
		iVibrancy = 1;
		iBlackEnhance = 12;

		bSharpen = true;
		fSharpen = 0.4f;

		bSkinToneCorr = true;
		iSkinToneVersion = 0;
		fSkinToneScale = 0.9f;

		bLightDiffusion = false;

		bDCF = false;
		iDCFMode=0;

		mName = "Fix Dark";

		return this;
	}

	/**
	 * Differs from the default in tint switched on at 0.9, contrast 0.9, vibrancy 1 and skin-tone
	 * correction switched off with scale 0.
	 */
	public PerfectlyClearSettings setPresetFixTint() {
		bTint = true;
		iTintMethod = 3;
		fTintScale = 0.9f;

		bExposure = true;

		bASS = true;
		iStrength[0] = 0;
		iAggressive = 1;
		iGovernor = 100;

		bContrast = true;
		fContrast = 0.9f;
		iContrastMode = 0;

		iBias = 0;
		fBias = 0.5f;

		bVibrancy = true;
		iVibrancy = 1;
		iBlackEnhance = 12;

		bSharpen = true;
		fSharpen = 0.5f;

		bSkinToneCorr = false;
		iSkinToneVersion = 0;
		fSkinToneScale = 0.0f;

		bLightDiffusion = false;

		bDCF = false;
		iDCFMode = 0;

		mName = "Fix Tint";

		return this;
	}

	/**
	 * Differs from the default in tint scale 0, aggressiveness 0, governor 70, contrast 0.9,
	 * vibrancy 2 and sharpen 0.3.
	 */
	public PerfectlyClearSettings setPresetBeautify() {
		bTint = false;
		iTintMethod = 3;
		fTintScale = 0.0f;

		bExposure = true;

		bASS = true;
		iStrength[0] = 0;
		iAggressive = 0;
		iGovernor = 70;

		bContrast = true;
		fContrast = 0.9f;
		iContrastMode = 0;

		iBias = 0;
		fBias = 0.5f;

		bVibrancy = true;
		iVibrancy = 2;
		iBlackEnhance = 12;

		bSharpen = true;
		fSharpen = 0.3f;

		bSkinToneCorr = true;
		iSkinToneVersion = 0;
		fSkinToneScale = 0.9f;

		bLightDiffusion = false;

		bDCF = false;
		iDCFMode = 0;

		mName = "Beautify";

		return this;
	}

	/**
	 * Copies every parameter but not mName. Strength is written into this object's own array
	 * rather than taking over the other one's reference, so the two objects never share strength
	 * storage; both arrays need at least one element and pSettings must be non-null.
	 */
	public void copy(PerfectlyClearSettings pSettings) {

		bExposure = pSettings.bExposure;

		// ASS
		bASS = pSettings.bASS;
		iAggressive = pSettings.iAggressive;
		iStrength[0] = pSettings.iStrength[0];
		iGovernor = pSettings.iGovernor;

		// CONTRAST
		bContrast = pSettings.bContrast;
		fContrast = pSettings.fContrast;
		iContrastMode = pSettings.iContrastMode;

		// Vibrancy
		bVibrancy = pSettings.bVibrancy;
		iVibrancy = pSettings.iVibrancy;
		iBlackEnhance = pSettings.iBlackEnhance;

		// Sharpen
		bSharpen = pSettings.bSharpen;
		fSharpen = pSettings.fSharpen;

		// Tint
		bTint = pSettings.bTint;
		iTintMethod = pSettings.iTintMethod;
		fTintScale = pSettings.fTintScale;

		// Skin Tone
		bSkinToneCorr = pSettings.bSkinToneCorr;
		fSkinToneScale = pSettings.fSkinToneScale;
		iSkinToneVersion = pSettings.iSkinToneVersion;

		// Bias Correction
		iBias = pSettings.iBias;
		fBias = pSettings.fBias;

		// DCF
		bDCF = pSettings.bDCF;
		iDCFMode = pSettings.iDCFMode;

		// Light Diffusion
		bLightDiffusion = pSettings.bLightDiffusion;

	}

	@Override
	public PerfectlyClearSettings clone() {
		// Builds a fresh instance instead of calling super.clone, so the copy keeps the name "no
		// name" and gets its own strength array.
		PerfectlyClearSettings lExi2Settings = new PerfectlyClearSettings();
		lExi2Settings.copy(this);

		return lExi2Settings;
	}

	private float scale(float min, float max, float fraction) {
		// Maps a fraction linearly into min..max and clamps the result; for contrast 0.93 stays
		// 0.93, and for sharpen a fraction of 1.2 gives 2.4, clamped to 2.0.
		return Math.min(max, Math.max(min, (max - min) * fraction + min));
	}

	private int scale(int min, int max, float fraction) {
		// Rounds after scaling and before clamping; for strength a fraction of 0.5 gives
		// round(75.0) = 75, and a negative fraction clamps to 0.
		return Math.min(max, Math.max(min, Math.round((max - min) * fraction) + min));
	}

	public void setStrengthValue(float strength) {
		iStrength[0] = scale(I_STRENGTH_MIN, I_STRENGTH_MAX, strength);
	}

	public void setContrastValue(float contrast) {
		fContrast = scale(F_CONTRAST_MIN, F_CONTRAST_MAX, contrast);
	}

	public void setVibrancyValue(float vibrancy) {
		iVibrancy = scale(I_VIBRANCY_MIN, I_VIBRANCY_MAX, vibrancy);
	}

	public void setSharpenValue(float sharpen) {
		fSharpen = scale(F_SHARPEN_MIN, F_SHARPEN_MAX, sharpen);
	}

	public void setTintScaleValue(float tint) {
		fTintScale = scale(F_TINT_SCALE_MIN, F_TINT_SCALE_MAX, tint);
	}

	public void setSkinToneScaleValue(float tone) {
		fSkinToneScale = scale(F_SKIN_TONE_SCALE_MIN, F_SKIN_TONE_SCALE_MAX, tone);
	}

	private float unScale(float min, float max, float value) {
		// The inverse of scale without clamping, so a value set outside the range through a raw
		// setter yields a fraction outside 0..1; fSharpen 0.5 gives 0.25.
		return (value - min) / (max - min);
	}

	private float unScale(int min, int max, int value) {
		// The cast to float avoids integer division; vibrancy 5 gives 5 / 49 ≈ 0.102, so setting
		// 0.1 and reading it back does not return exactly 0.1 because of the rounding in scale.
		return ((float) (value - min)) / (max - min);
	}

	public float getStrengthValue() {
		return unScale(I_STRENGTH_MIN, I_STRENGTH_MAX, iStrength[0]);
	}

	public float getContrastValue() {
		return unScale(F_CONTRAST_MIN, F_CONTRAST_MAX, fContrast);
	}

	public float getVibrancyValue() {
		return unScale(I_VIBRANCY_MIN, I_VIBRANCY_MAX, iVibrancy);
	}

	public float getSharpenValue() {
		return unScale(F_SHARPEN_MIN, F_SHARPEN_MAX, fSharpen);
	}

	public float getTintScaleValue() {
		return unScale(F_TINT_SCALE_MIN, F_TINT_SCALE_MAX, fTintScale);
	}

	public float getSkinToneScaleValue() {
		return unScale(F_SKIN_TONE_SCALE_MIN, F_SKIN_TONE_SCALE_MAX, fSkinToneScale);
	}

	@Override
	public int hashCode() {
		// Combines the same fields that equals compares and leaves out mName, so objects that
		// differ only in name have equal hashes; 1231 and 1237 are the values Boolean.hashCode
		// uses for true and false.
		final int prime = 31;
		int result = 1;
		result = prime * result + (bExposure ? 1231 : 1237);
		result = prime * result + (bASS ? 1231 : 1237);
		result = prime * result + (bContrast ? 1231 : 1237);
		result = prime * result + (bDCF ? 1231 : 1237);
		result = prime * result + (bLightDiffusion ? 1231 : 1237);
		result = prime * result + (bSharpen ? 1231 : 1237);
		result = prime * result + (bSkinToneCorr ? 1231 : 1237);
		result = prime * result + (bTint ? 1231 : 1237);
		result = prime * result + (bVibrancy ? 1231 : 1237);
		// Hashing the float bits keeps this consistent with the bit comparison in equals.
		result = prime * result + Float.floatToIntBits(fBias);
		result = prime * result + Float.floatToIntBits(fContrast);
		result = prime * result + Float.floatToIntBits(fSharpen);
		result = prime * result + Float.floatToIntBits(fSkinToneScale);
		result = prime * result + Float.floatToIntBits(fTintScale);
		result = prime * result + iAggressive;
		result = prime * result + iBias;
		result = prime * result + iBlackEnhance;
		result = prime * result + iContrastMode;
		result = prime * result + iDCFMode;
		result = prime * result + iGovernor;
		result = prime * result + iSkinToneVersion;
		result = prime * result + Arrays.hashCode(iStrength);
		result = prime * result + iTintMethod;
		result = prime * result + iVibrancy;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if ( this == obj )
			return true;
		if ( obj == null )
			return false;
		// Comparing exact classes means a subclass instance is never equal to a base instance.
		if ( !getClass().equals(obj.getClass()) )
			return false;
		PerfectlyClearSettings other = (PerfectlyClearSettings) obj;
		if ( bExposure != other.bExposure )
			return false;
		if ( bASS != other.bASS )
			return false;
		if ( bContrast != other.bContrast )
			return false;
		if ( bDCF != other.bDCF )
			return false;
		if ( bLightDiffusion != other.bLightDiffusion )
			return false;
		if ( bSharpen != other.bSharpen )
			return false;
		if ( bSkinToneCorr != other.bSkinToneCorr )
			return false;
		if ( bTint != other.bTint )
			return false;
		if ( bVibrancy != other.bVibrancy )
			return false;
		// Bit comparison treats NaN as equal to NaN and 0.0 as different from -0.0, unlike ==.
		if ( Float.floatToIntBits(fBias) != Float.floatToIntBits(other.fBias) )
			return false;
		if ( Float.floatToIntBits(fContrast) != Float.floatToIntBits(other.fContrast) )
			return false;
		if ( Float.floatToIntBits(fSharpen) != Float.floatToIntBits(other.fSharpen) )
			return false;
		if ( Float.floatToIntBits(fSkinToneScale) != Float.floatToIntBits(other.fSkinToneScale) )
			return false;
		if ( Float.floatToIntBits(fTintScale) != Float.floatToIntBits(other.fTintScale) )
			return false;
		if ( iAggressive != other.iAggressive )
			return false;
		if ( iBias != other.iBias )
			return false;
		if ( iBlackEnhance != other.iBlackEnhance )
			return false;
		if ( iContrastMode != other.iContrastMode )
			return false;
		if ( iDCFMode != other.iDCFMode )
			return false;
		if ( iGovernor != other.iGovernor )
			return false;
		if ( iSkinToneVersion != other.iSkinToneVersion )
			return false;
		if ( !Arrays.equals(iStrength, other.iStrength) )
			return false;
		if ( iTintMethod != other.iTintMethod )
			return false;
		if ( iVibrancy != other.iVibrancy )
			return false;
		return true;
	}

	/**
	 * Compares the same fields as equals but skips the class check and compares strength only when
	 * bASS is off; bASS has already been compared by then, so both sides agree on whether strength
	 * counts. All four presets store strength 0.
	 */
	public boolean equalsPresets(Object obj) {
		if ( this == obj )
			return true;
		if ( obj == null )
			return false;

		// The cast is unchecked, so an argument that is not a PerfectlyClearSettings throws
		// ClassCastException instead of returning false.
		PerfectlyClearSettings other = (PerfectlyClearSettings) obj;

		if ( bExposure != other.bExposure )
			return false;
		if ( bASS != other.bASS )
			return false;
		if ( bContrast != other.bContrast )
			return false;
		if ( bDCF != other.bDCF )
			return false;
		if ( bLightDiffusion != other.bLightDiffusion )
			return false;
		if ( bSharpen != other.bSharpen )
			return false;
		if ( bSkinToneCorr != other.bSkinToneCorr )
			return false;
		if ( bTint != other.bTint )
			return false;
		if ( bVibrancy != other.bVibrancy )
			return false;
		if ( Float.floatToIntBits(fBias) != Float.floatToIntBits(other.fBias) )
			return false;
		if ( Float.floatToIntBits(fContrast) != Float.floatToIntBits(other.fContrast) )
			return false;
		if ( Float.floatToIntBits(fSharpen) != Float.floatToIntBits(other.fSharpen) )
			return false;
		if ( Float.floatToIntBits(fSkinToneScale) != Float.floatToIntBits(other.fSkinToneScale) )
			return false;
		if ( Float.floatToIntBits(fTintScale) != Float.floatToIntBits(other.fTintScale) )
			return false;
		if ( iAggressive != other.iAggressive )
			return false;
		if ( iBias != other.iBias )
			return false;
		if ( iBlackEnhance != other.iBlackEnhance )
			return false;
		if ( iContrastMode != other.iContrastMode )
			return false;
		if ( iDCFMode != other.iDCFMode )
			return false;
		if ( iGovernor != other.iGovernor )
			return false;
		if ( iSkinToneVersion != other.iSkinToneVersion )
			return false;
		// strength only matters when ASS is off
		if ( !bASS )
			if ( !Arrays.equals(iStrength, other.iStrength) )
				return false;

		if ( iTintMethod != other.iTintMethod )
			return false;
		if ( iVibrancy != other.iVibrancy )
			return false;
		return true;
	}

	public boolean isbTint() {
		return bTint;
	}

	public void setbTint(boolean bTint) {
		this.bTint = bTint;
	}

	public int getiTintMethod() {
		return iTintMethod;
	}

	public void setiTintMethod(int iTintMethod) {
		this.iTintMethod = iTintMethod;
	}

	public float getfTintScale() {
		return fTintScale;
	}

	/**
	 * The plain setters store values unchecked, unlike setTintScaleValue, which clamps to 0–1.5.
	 */
	public void setfTintScale(float fTintScale) {
		this.fTintScale = fTintScale;
	}

	public boolean isbVibrancy() {
		return bVibrancy;
	}

	public void setbVibrancy(boolean bVibrancy) {
		this.bVibrancy = bVibrancy;
	}

	public int getiVibrancy() {
		return iVibrancy;
	}

	public void setiVibrancy(int iVibrancy) {
		this.iVibrancy = iVibrancy;
	}

	public boolean isbASS() {
		return bASS;
	}

	public void setbASS(boolean bASS) {
		this.bASS = bASS;
	}

	/**
	 * Returns the live array, so writes through it change these settings directly.
	 */
	public int[] getiStrength() {
		return iStrength;
	}

	/**
	 * Replaces the array reference, so the caller's array becomes shared; it needs at least one
	 * element because other methods read and write index 0.
	 */
	public void setiStrength(int[] iStrength) {
		this.iStrength = iStrength;
	}

	public int getiAggressive() {
		return iAggressive;
	}

	public void setiAggressive(int iAggressive) {
		this.iAggressive = iAggressive;
	}

	public int getiGovernor() {
		return iGovernor;
	}

	public void setiGovernor(int iGovernor) {
		this.iGovernor = iGovernor;
	}

	public boolean isbContrast() {
		return bContrast;
	}

	public void setbContrast(boolean bContrast) {
		this.bContrast = bContrast;
	}

	public int getiContrastMode() {
		return iContrastMode;
	}

	public void setiContrastMode(int iContrastMode) {
		this.iContrastMode = iContrastMode;
	}

	public float getfContrast() {
		return fContrast;
	}

	public void setfContrast(float fContrast) {
		this.fContrast = fContrast;
	}

	public int getiBlackEnhance() {
		return iBlackEnhance;
	}

	public void setiBlackEnhance(int iBlackEnhance) {
		this.iBlackEnhance = iBlackEnhance;
	}

	public int getiBias() {
		return iBias;
	}

	public void setiBias(int iBias) {
		this.iBias = iBias;
	}

	public float getfBias() {
		return fBias;
	}

	public void setfBias(float fBias) {
		this.fBias = fBias;
	}

	public boolean isbSharpen() {
		return bSharpen;
	}

	public void setbSharpen(boolean bSharpen) {
		this.bSharpen = bSharpen;
	}

	public float getfSharpen() {
		return fSharpen;
	}

	public void setfSharpen(float fSharpen) {
		this.fSharpen = fSharpen;
	}

	public boolean isbSkinToneCorr() {
		return bSkinToneCorr;
	}

	public void setbSkinToneCorr(boolean bSkinToneCorr) {
		this.bSkinToneCorr = bSkinToneCorr;
	}

	public int getiSkinToneVersion() {
		return iSkinToneVersion;
	}

	public void setiSkinToneVersion(int iSkinToneVersion) {
		this.iSkinToneVersion = iSkinToneVersion;
	}

	public float getfSkinToneScale() {
		return fSkinToneScale;
	}

	public void setfSkinToneScale(float fSkinToneScale) {
		this.fSkinToneScale = fSkinToneScale;
	}

	public boolean isbDCF() {
		return bDCF;
	}

	public void setbDCF(boolean bDCF) {
		this.bDCF = bDCF;
	}

	public int getiDCFMode() {
		return iDCFMode;
	}

	public void setiDCFMode(int iDCFMode) {
		this.iDCFMode = iDCFMode;
	}

	public boolean isbLightDiffusion() {
		return bLightDiffusion;
	}

	public void setbLightDiffusion(boolean bLightDiffusion) {
		this.bLightDiffusion = bLightDiffusion;
	}

	public boolean isbExposure() {
		return bExposure;
	}

	public void setbExposure(boolean bExposure) {
		this.bExposure = bExposure;
	}

	@Override
	public String toString() {
		// The name is not included in this output.
		return "PerfectlyClearSettings [bExposure=" + bExposure + ", bTint=" + bTint + ", iTintMethod=" + iTintMethod + ", fTintScale=" + fTintScale + ", bVibrancy=" + bVibrancy
				+ ", iVibrancy=" + iVibrancy + ", bASS=" + bASS + ", iStrength=" + Arrays.toString(iStrength) + ", iAggressive=" + iAggressive + ", iGovernor=" + iGovernor + ", bContrast="
				+ bContrast + ", iContrastMode=" + iContrastMode + ", fContrast=" + fContrast + ", iBlackEnhance=" + iBlackEnhance + ", iBias=" + iBias + ", fBias=" + fBias + ", bSharpen="
				+ bSharpen + ", fSharpen=" + fSharpen + ", bSkinToneCorr=" + bSkinToneCorr + ", iSkinToneVersion=" + iSkinToneVersion + ", fSkinToneScale=" + fSkinToneScale + ", bDCF="
				+ bDCF + ", iDCFMode=" + iDCFMode + ", bLightDiffusion=" + bLightDiffusion + "]";
	}

	@Override
	public String getName() {
		return mName;
	}

	@Override
	public ImageWorkerSettings copy() {
		return clone();
	}


}
