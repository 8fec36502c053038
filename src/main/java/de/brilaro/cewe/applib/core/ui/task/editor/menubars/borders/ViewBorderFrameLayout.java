/*
 * Black, padded container that hosts the editor for a single border. createContent asks
 * ViewBorderFactory for the type, builds the matching view, binds it to the given BorderSettings
 * and swaps it in. Changes reported by that view are forwarded to the listener's
 * onChangeProperties, so setListener has to be called before any edit reaches attach's callback.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.menubars.borders;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.layouts.LayoutFrame;
import de.brilaro.android.views.colorpicker.RecentColorController;
import de.brilaro.cewe.applib.core.ui.task.editor.menubars.genui.AbsGenView;
import de.brilaro.cewe.wdyppm.v1.border.BorderSettings;

public class ViewBorderFrameLayout extends LayoutFrame {
     private final ViewMenuBorder.MenuButtons     mMenuButtons;
     private final RecentColorController          mRecentColors;
     private ViewBorderFrameLayoutListener        mListener;

     @TargetApi (Build.VERSION_CODES.HONEYCOMB)
     public ViewBorderFrameLayout (Context context, ViewMenuBorder.MenuButtons menuButtons,  RecentColorController mRecentColorController ) {
          super(context);

          mMenuButtons = menuButtons;
          mRecentColors = mRecentColorController;
          setBackgroundColor(Color.BLACK);

          int padding = UIProperties.GetPadding();
          setPadding(padding, padding, padding, padding);

     }

     public void setListener (ViewBorderFrameLayoutListener listener) { mListener = listener; }

     public void createContent(BorderSettings borderSettings) {
          String borderId = borderSettings.borderId().get();
          View view;
          // Unrecognised ids never reach the default branch, because getType has already thrown
          // InternalError for them.
          switch (ViewBorderFactory.getType(borderSettings)) {
               case BORDER_COLOR_STROKE:
                    view = attach(new ViewBorderColorStroke(getContext(), mMenuButtons, mRecentColors), borderSettings);
                    break;
               default:
                    throw new InternalError("unsupported " + borderId);
          }

          // Replaces whatever border editor was shown before with the new view.
          switchView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT), false);
     }

     private View attach (AbsGenView<BorderSettings> view, BorderSettings BorderSettings) {
          // The listener is registered before setModel, so any change the view dispatches while
          // binding the model is already forwarded.
          view.setListenerSettingsChanged(new AbsGenView.ListenerSettingsChanged<BorderSettings>() {
               @Override
               public void onSettingsChanged (BorderSettings adjustBorderSettings) {
                    mListener.onChangeProperties(adjustBorderSettings);
               }
          });

          view.setModel(BorderSettings);
          return view;
     }

     /**
      * Of these callbacks, only onChangeProperties is called by this class.
      */
     public interface ViewBorderFrameLayoutListener {
          void onInvalidate ();

          void onChangeProperties(BorderSettings borderSettings);

          void onChangeFooterToSelectColor(View view);
     }
}
