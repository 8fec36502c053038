/*
 * Stateful image filter that runs the native V8 enhancement engine over RGBA bitmaps. The
 * constructor creates the only engine instance. prepare captures the settings and analyses a
 * downscaled reload of the origin image into a Precalc profile. run then applies the enhancement
 * to the given bitmap using that profile and the captured settings. prepare must therefore come
 * before run, and unprepare or finalization releases both the profile and the engine.
 */
package de.brilaro.athentech.perfectlyclear;

import PerfectlyClear.PFCParam;
import PerfectlyClear.V8;

import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.PixelFormat;
import com.brilaro.wdg.Scale;
import com.brilaro.wdg.filter.FilterContext;
import com.brilaro.wdg.filter.ImageFilterStateful;
import com.brilaro.wdg.filter.Template;

import de.brilaro.jkvc.SessionManager;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public class PerfectlyClearPro <Settings extends SettingsPerfectlyClearDefault> implements ImageFilterStateful<Settings> {
	public static final String ID = "PerfectlyClearPro";
	public static final String KEY_JKVC = "jkvcAlias";
	/**
	 * PM_RGBA_8888 is the only format offered, which matches the four bytes per pixel assumed in
	 * the row stride passed to the engine.
	 */
	private static Set<PixelFormat> SUPPORTED_FORMATS = EnumSet.of(PixelFormat.PM_RGBA_8888);
	/**
	 * Pixel format code passed to the native Calc and Apply calls; Precalc uses the same value, so
	 * profile and application agree.
	 */
	static final int PIXEL_FORMAT = 2;

	private V8 mPerfectlyClear = new V8();
	private Precalc mPrecalc;
	private ByteBuffer mEngine;
	/**
	 * One-element holder that carries the exposure strength into the parameter block and is read
	 * back into the settings afterwards.
	 */
	private int[] mTmp;
	private Settings mSettings;
	private String mJKVCAlias;

	public PerfectlyClearPro() {
		mEngine = mPerfectlyClear.CreateEngine();
	}

	@Override
	public List<Template<Settings>> getTemplates() {
		// Four named templates, each bound to a settings class: default, fixDark, fixTint and
		// beautify.
		final Template.TemplateBuilder templateBuilder = Template.create();
		templateBuilder.add("default", SettingsPerfectlyClearDefault.class);
		templateBuilder.add("fixDark", SettingsPerfectlyClearFixDark.class);
		templateBuilder.add("fixTint", SettingsPerfectlyClearFixTint.class);
		templateBuilder.add("beautify", SettingsPerfectlyClearBeautify.class);
		return templateBuilder.build();
	}

	@Override
	public void prepare(FilterContext<Settings> context, IBitmap fullIntentBitmap) {
		// A fresh holder is created on each prepare, so its value starts at 0.
		mTmp = new int[]{0};
		mSettings = context.getSettings();

		// validate if cache alias is valid
		mJKVCAlias = context.getSettings().cacheAlias().get();
		// An alias with no registered session provider is treated as absent and set to null.
		if ( mJKVCAlias != null ) {
			if ( !SessionManager.hasSessionProvider( mJKVCAlias ) ) {
				mJKVCAlias = null;
			}
		}

		// TODO: Is that really necessary?
		Scale calculationScale;
		Dimension originalDimension = context.getOrigin().getDimension();
		// Analysis runs on a reduced copy: if the shorter edge is above 1200 pixels it is scaled
		// to 1200, otherwise the original size is kept. Example: 1000x800 stays as is because 800
		// is not above 1200, while 4000x3000 is scaled because 3000 is.
		if ( Math.min( originalDimension.getWidth(), originalDimension.getHeight() ) > 1200 ) {
			calculationScale = Scale.scaleShortestEdgeTo( 1200 );
		} else {
			calculationScale = Scale.none();
		}
		Dimension scaledDimension = calculationScale.apply( originalDimension );
		// The profile is computed from the origin reloaded at the scaled size, not from the bitmap
		// passed to prepare.
		mPrecalc = Precalc.getPrecalc( context.getOrigin(), scaledDimension, calculationScale, mPerfectlyClear, mEngine );
	}

	@Override
	public void run(FilterContext<Settings> context, IBitmap bitmap) {
		// When disabled, the bitmap is left untouched; the settings used for applying are the ones
		// captured in prepare.
		if ( context.getSettings().enabled().get() ) {
			applyParam( mSettings, bitmap, mPrecalc );
		}
	}

	@Override
	public void unprepare() {
		// Both releases are guarded and the fields are nulled, so calling unprepare again, for
		// example from finalize, does nothing.
		if ( mPrecalc != null ) {
			mPrecalc.destroy( mPerfectlyClear );
			mPrecalc = null;
		}
		if ( mEngine != null ) {
			mPerfectlyClear.DestroyEngine( mEngine );
			mEngine = null;
		}
	}

	@Override
	public Set<PixelFormat> getSupportedFormats() {
		return SUPPORTED_FORMATS;
	}

	@Override
	public String getId() {
		return ID;
	}

	@Override
	public int getVersion() {
		return 0;
	}

	private int applyParam
		(
			Settings spcd,
			IBitmap fullIntentBitmap,
			Precalc precalc
		) {
		// With exposure enabled, the configured value is the strength. Otherwise the holder is set
		// to 0 and automatic strength selection is requested below.
		if (spcd.exposure().get().enabled().get()) {
			mTmp[0] = spcd.exposure().get().value().get();
		} else {
			mTmp[0] = 0;
		}

		// Ratio of the full bitmap width to the profile's analysis width, passed as fExpand; e.g.
		// 4000 / 1200 gives about 3.33.
		float calcFactor = (float) (fullIntentBitmap.getWidth()) / (float) (mPrecalc.getWidth());

		int result = -1;
		// The pixel buffer stays locked for the whole native call and is unlocked in finally, even
		// if the call throws.
		final ByteBuffer lockData = fullIntentBitmap.lockData();
		// Both buffers are reset to position 0 and full limit before the call. The cast to Buffer
		// binds to Buffer.clear, which also exists on older Java runtimes where ByteBuffer does
		// not override it.
		try {
			((Buffer) lockData).clear();
			final ByteBuffer data = precalc.getData();
			((Buffer) data).clear();

			// TODO: Hack: PFC requires RGBA, always
			int bpp = fullIntentBitmap.getPixelFormat().getBitsPerPixel() / 8;
			// Arguments are read from the settings in the order of the private overload's
			// parameters. The skin-tone values fill the core_bInfrared, fb_iSkinToningMode and
			// core_fInfrared slots, and the automatic-selection flag is the negation of exposure
			// enabled.
			result = applyParam
				(
					lockData,
					fullIntentBitmap.getWidth(),
					fullIntentBitmap.getHeight(),
					// TODO: Unclear about that
					bpp,
					data,
					calcFactor,
					!spcd.exposure().get().enabled().get(),
					mTmp,
					spcd.exposure().get().aggressiveMode().get().getValue(),
					spcd.exposure().get().maxAutoExposure().get(),
					spcd.tint().get().enabled().get(),
					spcd.tint().get().mode().get().getValue(),
					spcd.tint().get().value().get(),
					spcd.vibrancy().get().enabled().get(),
					spcd.vibrancy().get().value().get(),
					spcd.contrast().get().blackEnhance().get(),
					spcd.contrast().get().enabled().get(),
					spcd.contrast().get().mode().get().getValue(),
					spcd.contrast().get().value().get(),
					spcd.sharpen().get().enabled().get(),
					spcd.sharpen().get().value().get(),
					spcd.skinTone().get().enabled().get(),
					spcd.skinTone().get().version().get(),
					spcd.skinTone().get().value().get(),
					spcd.dcf().get().enabled().get(),
					spcd.dcf().get().mode().get().getValue(),
					spcd.lightDiffusion().get(),
					spcd.contrast().get().biasMode().get().getValue(),
					spcd.contrast().get().biasScale().get()
				);
			// In automatic mode the holder's value is written back into the exposure settings
			// after the call.
			if ( !spcd.exposure().get().enabled().get() ) {
				final SettingsPerfectlyClearDefault.Exposure exposure = spcd.exposure().get();
				exposure.value().set( mTmp[0] );
			}
		} finally {
			fullIntentBitmap.unlockData();
		}
		return result;
	}

	@Override
	protected void finalize() throws Throwable {
		// Releases native resources if unprepare was not called; super.finalize runs even if that
		// release throws.
		try {
			unprepare();
		} finally {
			super.finalize();
		}
	}

	private int applyParam(
		ByteBuffer bits, int iWidth, int iHeight, int pixelsize,
		ByteBuffer /* PFCProfile */ profile,
		float fExpand,

		boolean core_bUseAutomaticStrengthSelection,
		int[] iStrength,
		int g_psCurVersion_clippingModeInt,
		int core_iMaxStrength,

		boolean core_bAbnormalTintRemoval,
		int core_eTint,
		float core_fTintScale,

		boolean core_bVibrancy,
		int core_iVibrancy,
		int core_iBlackEnhancement,

		boolean core_bContrast,
		int core_eContrast,
		float core_iContrast,

		boolean core_bSharpen,
		float core_fSharpenScale,

		boolean core_bInfrared,
		int fb_iSkinToningMode,
		float core_fInfrared,

		boolean core_bDCF,
		int core_fDCF,

		boolean core_bLightDiffusion,

		int core_eBias,
		float core_fBiasScale
	) {

		// Only the core_ fields and fb_iSkinToningMode are copied from the arguments; the fb_ and
		// re_ stages are switched off.
		PFCParam param = new PFCParam();
		param.fb_bEnabled = false;
		param.re_bEnabled = false;

		param.core_bUseAutomaticStrengthSelection = core_bUseAutomaticStrengthSelection;
		param.core_iStrength = iStrength[0];
		param.core_iMaxStrength = core_iMaxStrength;

		param.core_bAbnormalTintRemoval = core_bAbnormalTintRemoval;
		param.core_eTint = core_eTint;
		param.core_fTintScale = core_fTintScale;

		param.core_bVibrancy = core_bVibrancy;
		param.core_iVibrancy = core_iVibrancy;
		param.core_iBlackEnhancement = core_iBlackEnhancement;

		param.core_bContrast = core_bContrast;
		param.core_eContrast = core_eContrast;
		// The float contrast is truncated toward zero, e.g. 12.7 becomes 12.
		param.core_iContrast = (int) core_iContrast;

		param.core_bSharpen = core_bSharpen;
		param.core_fSharpenScale = core_fSharpenScale;

		param.core_bInfrared = core_bInfrared;
		param.fb_iSkinToningMode = fb_iSkinToningMode;
		param.core_fInfrared = core_fInfrared;
		param.core_bDCF = core_bDCF;
		param.core_fDCF = core_fDCF;

		param.core_bLightDiffusion = core_bLightDiffusion;
		param.core_eBias = core_eBias;
		param.core_fBiasScale = core_fBiasScale;

		// Row stride is width times four bytes, e.g. 4000 pixels give 16000 bytes; the engine's
		// return code is passed back to the caller.
		return mPerfectlyClear.Apply(iWidth, iHeight, iWidth * 4, PIXEL_FORMAT, bits, mEngine, profile, param);
	}
}
