/*
 * Black, padded frame that hosts the settings editor for one effect. createContent reads the
 * filter id from the given FilterSettings, builds the matching AbsViewEffect subclass, wires it
 * through attach and swaps it in through switchView. attach installs a callback that forwards each
 * settings change to the IEffectBarGenericFrameLayout registered with setListener, then gives the
 * model to the view. setListener has to be called before the user can edit, because the forwarding
 * callback uses mListener without a null check.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.menubars.effects;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import com.brilaro.wdg.filter.FilterSettings;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.layouts.LayoutFrame;
import de.brilaro.android.views.colorpicker.RecentColorController;
import de.brilaro.cewe.applib.core.ui.task.editor.menubars.genui.AbsGenView;
import de.brilaro.cewe.wdyppm.v1.EffectType;

public class GenericFrameLayout extends LayoutFrame {

    /**
     * Receiver of edited settings; it is read only when the active editor reports a change.
     */
    private IEffectBarGenericFrameLayout mListener;
    /**
     * Handed only to the boost-up editor, so its colour picker shares the recent-colour history
     * owned by the caller.
     */
    private RecentColorController mRecentColorController;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public GenericFrameLayout(Context context, RecentColorController recentColorController) {
        super(context);
        mRecentColorController = recentColorController;
        setBackgroundColor(Color.BLACK);
        int mPadding = UIProperties.GetPadding();
        setPadding(mPadding, mPadding, mPadding, mPadding);
    }

    /**
     * Several ids share one editor. "Sepia" and "SepiaNew" both get ViewEffectSepia, the two
     * vignette types share ViewEffectVignette, and the three PerfectlyClear types share
     * ViewEffectPerfectClear. Every branch swaps the editor in with the same WRAP_CONTENT size.
     */
    public void createContent(FilterSettings filterSettings) {
        String effectType = filterSettings.filterId().get();

        AbsViewEffect absViewEffect;
        // Unlike getStrEffect, nothing here catches a failure from fromString, so an unparseable
        // id propagates to the caller.
        switch (EffectType.fromString(effectType)) {
            case BoostUp:
                absViewEffect = new ViewEffectBoostUp(getContext(), mRecentColorController);
                switchView(attach(absViewEffect, filterSettings), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT), false);
                break;
            case Grayscale:
                absViewEffect = new ViewEffectGrayscale(getContext());
                switchView(attach(absViewEffect, filterSettings), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT), false);
                break;
            case WeightedGrayscale:
                absViewEffect = new ViewEffectWeightedGrayscale(getContext());
                switchView(attach(absViewEffect, filterSettings), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT), false);
                break;
            case Hue:
                absViewEffect = new ViewEffectHue(getContext());
                switchView(attach(absViewEffect, filterSettings), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT), false);
                break;
            case SepiaNew:
                absViewEffect = new ViewEffectSepia(getContext());
                switchView(attach(absViewEffect, filterSettings), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT), false);
                break;
            case Sepia:
                absViewEffect = new ViewEffectSepia(getContext());
                switchView(attach(absViewEffect, filterSettings), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT), false);
                break;
            case SepiaACV:
                absViewEffect = new ViewEffectSepiaACV(getContext());
                switchView(attach(absViewEffect, filterSettings), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT), false);
                break;
            case TuneImage:
                absViewEffect = new ViewEffectTuneImage(getContext());
                switchView(attach(absViewEffect, filterSettings), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT), false);
                break;
            case VignetteNew:
                absViewEffect = new ViewEffectVignette(getContext());
                switchView(attach(absViewEffect, filterSettings), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT), false);
                break;
            case Vignette:
                absViewEffect = new ViewEffectVignette(getContext());
                switchView(attach(absViewEffect, filterSettings), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT), false);
                break;
            case WhiteBalance:
                absViewEffect = new ViewEffectWhiteBalance(getContext());
                switchView(attach(absViewEffect, filterSettings), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT), false);
                break;
            case PerfectlyClearDefault:
            case PerfectlyClearFixDark:
            case PerfectlyClearFixTint:
                absViewEffect = new ViewEffectPerfectClear(getContext());
                switchView(attach(absViewEffect, filterSettings), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT), false);
                break;
            case FilmStrip:
                absViewEffect = new ViewEffectFilmStrip(getContext());
                switchView(attach(absViewEffect, filterSettings), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT), false);
                break;
            default:
                // Types with no editor, such as the border types, end here. InternalError is an
                // Error, so a handler catching only Exception will not stop it.
                throw new InternalError("unsupported " + effectType);
        }
    }

    /**
     * The change listener is installed before setModel, so the view is fully wired when it
     * receives its model. The same view is returned so the call can be nested directly in
     * switchView.
     */
    private View attach(AbsViewEffect absViewEffect, FilterSettings filterSettings) {
        absViewEffect.setListenerSettingsChanged(new AbsGenView.ListenerSettingsChanged<FilterSettings>() {
            @Override
            public void onSettingsChanged(FilterSettings settings) {
                // The same settings object the editor reports is passed on; a NullPointerException
                // follows if setListener was never called.
                mListener.onChangeProperties(settings);
            }
        });
        absViewEffect.setModel(filterSettings);
        return absViewEffect;
    }

    public void setListener(IEffectBarGenericFrameLayout listener) {
        mListener = listener;
    }

    public interface IEffectBarGenericFrameLayout {

        public void onChangeFooterToSelectColor(View view);

        /**
         * Receives the editor's settings each time the active effect view reports a change.
         */
        public void onChangeProperties(FilterSettings filterSettings);

        public void onInvalidate();
    }
}
