/*
 * Base class for editor menu bars that tracks visibility in mVisible, switches the view's
 * visibility and enabled state, and calls the subclass hooks onShow and onHide. A
 * ViewMenuBarListener can take over showing: show passes it a RunnableOnce that finishes the show,
 * and if the listener returns true it must run that itself; otherwise show runs it at once. While
 * disabled, both touch methods return false; while enabled, onTouchEvent consumes every touch that
 * reaches it.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.menubars;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;

import com.brilaro.wdg.IGraphics;

import de.brilaro.android.core.concurrent.RunnableOnce;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.layouts.LayoutFrame;
import de.brilaro.android.views.ViewIconTextFixedWidth;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.wdg.android.AndroidGraphics;

public abstract class ViewMenuBar extends LayoutFrame {

     public static interface ViewMenuBarListener {
          boolean onShow (RunnableOnce onShowDoneHandler);

          void onHide ();
     }

     protected boolean                    mVisible = false;
     protected IGraphics                  mGraphics;
     private ViewMenuBarListener mListener;

     public ViewMenuBar (Context context) {
          super(context);
          mGraphics = AndroidGraphics.getInstance();
          setBackgroundResource(R.drawable.icons_pb_view_basic);

          int padding = UIProperties.GetPadding();
          setPadding(padding, padding, padding, padding);

     }

     protected boolean show (final RunnableOnce onShowDoneHandler) {
          // Returns false when already visible, and true when the show was either finished or
          // handed to the listener.
          if (mVisible) return false;

          RunnableOnce runnableOnce = new RunnableOnce() {
               @Override
               protected void runOnce () {
                    mVisible = true;
                    setVisibility(View.VISIBLE);
                    onShow();
                    //Animation
                    clearAnimation();
                    // Removes any fade-out left over from hide before the bar becomes enabled
                    // again.
                    setAnimation(null);
                    setEnabled(true);

                    if (onShowDoneHandler != null) onShowDoneHandler.run();
               }
          };

          if (mListener != null) {
               // A true return means the listener will run runnableOnce later; until then mVisible
               // stays false and the bar stays as it was.
               if (mListener.onShow(runnableOnce)) return true;
          }
          runnableOnce.run();

          return true;
     }

     protected abstract void onShow ();

     protected abstract void onHide ();

     @Override
     public boolean onTouchEvent (MotionEvent e) {
          if (!isEnabled()) return false;
          // Returning true whatever the superclass did keeps touches from falling through to views
          // behind the bar.
          super.onTouchEvent(e);
          return true;
     }

     @Override
     public boolean dispatchTouchEvent (MotionEvent ev) {
          if (!isEnabled()) return false;
          return super.dispatchTouchEvent(ev);
     }

     public void hide (boolean animationYesNo) {
          if (!mVisible) return;

          // State is cleared and the listener notified before the view goes GONE; with
          // animationYesNo the alpha fade starts only after that.
          mVisible = false;
          setEnabled(false);
          if (mListener != null) mListener.onHide();
          setVisibility(View.GONE);
          if (animationYesNo) {
               AlphaAnimation aaAlphaAnimation = new AlphaAnimation(1f, 0f);
               UIProperties.SetDefaultSettingsAnimation(aaAlphaAnimation);
               startAnimation(aaAlphaAnimation);
          }
          onHide();
     }

     public boolean isVisible () { return mVisible; }

     public void setListener (ViewMenuBarListener listener) { mListener = listener; }

     protected final ViewIconTextFixedWidth createButton(int iconResId, int contentDescriptionResId) {
          return UtilMenuBar.createButton(getContext(), iconResId, contentDescriptionResId, 2);
     }
}
