/*
 * A dimmed overlay that blocks touches and shows a spinner or a horizontal progress bar while
 * file-picker work runs. Every loading job has a tag. enabledLoading records the tag and posts a
 * runnable that shows the overlay, either immediately or after 300 ms. disableLoading drops the
 * tag and cancels that job's pending runnables, and the overlay fades out only once no tags
 * remain. enabledLoadingTimeout also schedules an automatic disable after mTimeOut. The per-tag
 * runnable maps let a cancelled runnable that still fires see it is no longer wanted.
 */
package de.brilaro.android.filepicker;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.layouts.LayoutFrame;
import de.brilaro.core.log.Log;

import java.util.HashMap;
import java.util.HashSet;

class ViewFilePickerLoading extends LayoutFrame implements IFilePickerLoadingViewControl
{
   private static boolean DEBUG = false;

   private ProgressBar                  mProgressBar;
   private TextView                     mTextView;
   /**
    * Tracks whether mProgressBar is currently the spinner; changeProgressBar compares against it
    * to avoid rebuilding the bar.
    */
   private boolean                      mIsIndeterminate=true;
   /**
    * Holds show runnables that are posted but not yet run; the entry is removed when the runnable
    * runs or is cancelled.
    */
   private HashMap<String, Runnable>    mRunEnable=new HashMap<>();
   private HashMap<String, Runnable>    mRunDisableTimeout=new HashMap<>();
   /**
    * The active tags; loading counts as enabled while this set is non-empty.
    */
   private HashSet<String>              mTags=new HashSet<>();
   /**
    * The auto-disable delay in milliseconds, 25 seconds.
    */
   private long                         mTimeOut=25000;
   private LinearLayout                 mMainLayout;



   public ViewFilePickerLoading(Context context)
   {
      super(context);
      mMainLayout=new LinearLayout(context);
      mMainLayout.setOrientation(LinearLayout.VERTICAL);
      mMainLayout.setGravity(Gravity.CENTER);
      mProgressBar=new ProgressBar(context);
      mProgressBar.setIndeterminate(true);
      mMainLayout.addView(mProgressBar);
      mTextView=new TextView(context);
      mTextView.setTextColor(Color.WHITE);
      mTextView.setGravity(Gravity.CENTER_HORIZONTAL);
      mTextView.setVisibility(GONE);
      mMainLayout.addView(mTextView);
      addView(mMainLayout);
      setGravity(Gravity.CENTER);
      // ARGB with alpha 0xAA (170 of 255), which is black at roughly two-thirds opacity.
      setBackgroundColor(0xAA000000);
      setVisibility(GONE);
   }

   /**
    * Returning true without calling super means that, while visible, neither the overlay's
    * children nor anything beneath it receives touches.
    */
   @Override
   public boolean dispatchTouchEvent(MotionEvent ev)
   {
      // consumes every touch event
      return true;
   }

   /**
    * Enables a load view for the file picker
    *
    * @param delayed is <code>true</code> the loading view gets shown after 300 milliseconds
    */
   @Override
   public void enabledLoading(String tag, boolean isIndeterminate, boolean delayed)
   {
      // A tag may be active only once, so callers must disable it before enabling it again.
      if (mTags.contains(tag)){
         throw new IllegalStateException("Can't enable Loading, coz tag \"" + tag + "\"has been already enabled");
      }
      if (DEBUG)
      {
         Log.d(getClass(), "### enabledLoading: " + tag);
      }
      mTags.add(tag);
      Runnable runnable=new Runnable()
      {
         @Override
         public void run()
         {
            // A runnable that was cancelled after being queued finds its entry gone and does
            // nothing.
            if(!mRunEnable.containsKey(tag))
               return;
            if (DEBUG)
            {
               Log.d(ViewFilePickerLoading.this.getClass(), "### runnable is enabeling: " + tag);
            }
            ViewFilePickerLoading.this.setVisibility(VISIBLE);
            changeProgressBar(isIndeterminate);
            mRunEnable.remove(tag);
         }
      };
      mRunEnable.put(tag, runnable);
      if (delayed)
      {
         // With the delay, a job disabled within 300 ms never shows the overlay, because
         // _disableLoading removes the pending runnable.
         postDelayed(runnable, 300);
      }
      else
      {
         UIProperties.postIfNeeded(runnable);
      }
   }

   @Override
   public void enabledLoadingTimeout(String tag, boolean isIndeterminate, boolean delayed)
   {
      // Only a tag that was enabled with a timeout is reset here: its old timeout is cancelled and
      // it is disabled, so enabledLoading below won't throw. A tag enabled without a timeout still
      // makes it throw.
      if(mRunDisableTimeout.containsKey(tag))
      {
         removeCallbacks(mRunDisableTimeout.get(tag));
         mRunDisableTimeout.remove(tag);
         disableLoading(tag);
      }
      Runnable run=new Runnable()
      {
         @Override
         public void run()
         {
            if(!mRunDisableTimeout.containsKey(tag))
               return;
            // Calls _disableLoading directly, since the tag is known to be active.
            _disableLoading(tag);
            mRunDisableTimeout.remove(tag);
         }
      };
      mRunDisableTimeout.put(tag,run);
      // The timeout is posted before enabling and counts from this call, even when showing is
      // delayed by 300 ms.
      postDelayed(run, mTimeOut);
      enabledLoading(tag, isIndeterminate, delayed);
   }

   /**
    * Disables the load view for the file picker
    */
   @Override
   public void disableLoading(String tag)
   {
      // An unknown tag, such as one already disabled, only logs a warning.
      if (!mTags.contains(tag))
      {
         Log.w(getClass(), "Tag \"" + tag + "\" does not exist");
         return;
      }
      _disableLoading(tag);
   }

   public void _disableLoading(String tag){
      mTags.remove(tag);
      if (DEBUG)
      {
         Log.d(getClass(), "### disableLoading: " + tag);
      }
      if (mRunDisableTimeout.containsKey(tag))
      {
         removeCallbacks(mRunDisableTimeout.get(tag));
         mRunDisableTimeout.remove(tag);
      }
      if(mRunEnable.containsKey(tag))
      {
         removeCallbacks(mRunEnable.get(tag));
         mRunEnable.remove(tag);
      }
      // Other jobs are still loading, so the overlay stays visible and the progress is not reset.
      if(!mTags.isEmpty())
      {
         Log.e(getClass(), "disableLoading: Tags are not empty!: " + tag + " remaining tags are: " + mTags.toString());
         return;
      }

      if(mTextView!=null)
         mTextView.setText("");
      if(mProgressBar!=null)
         mProgressBar.setProgress(0);
      // Reached with the overlay hidden if it was never shown, for example when disabled within
      // the 300 ms delay; no fade is needed then.
      if (ViewFilePickerLoading.this.getVisibility() != VISIBLE)
      {
         return;
      }
      if (DEBUG)
      {
         Log.d(getClass(), "### disabeling: " + tag);
      }
      // The fade from opaque to transparent is attached before switching to GONE, so it plays as
      // the view disappears.
      AlphaAnimation anim=new AlphaAnimation(1, 0);
      UIProperties.SetDefaultSettingsAnimation(anim);
      ViewFilePickerLoading.this.setAnimation(anim);
      ViewFilePickerLoading.this.setVisibility(GONE);
   }

   /**
    * Sets the progress for the progress bar.
    * A progress of -1 or >= 1 makes the prog-bar indeterminate
    */
   @Override
   public void setProgress(String tag, float progression, int sizeOfList)
   {
      if (!mTags.contains(tag))
      {
         Log.e(getClass(), "Tag \"" + tag + "\" does not exist");
         return;
      }
      // -1 or any value of 1 or more switches to the spinner. 0.42 shows the horizontal bar at 42
      // of 100, and the truncating cast turns 0.999 into 99.
      if (progression == -1 || progression >= 1.f)
      {
         if (!mIsIndeterminate)
         {
            changeProgressBar(true);
         }
      }
      else
      {
         if (mIsIndeterminate)
         {
            changeProgressBar(false);
         }
         mProgressBar.setProgress((int) (progression * 100.f));
      }
      if (mTextView != null)
         mTextView.setText(getContext().getString(R.string.file_picker_loading_dto_progress, sizeOfList));
   }

   @Override
   public boolean isLoadingEnabled()
   {
      return !mTags.isEmpty();
   }

   @Override
   public boolean isLoadingEnabled(String tag)
   {
      return mTags.contains(tag);
   }

   /**
    * The bar is replaced rather than toggled because its style can only be set at construction.
    * Index 0 keeps it above the text, which is shown only in determinate mode.
    */
   private void changeProgressBar(boolean isIndeterminate)
   {
      if(isIndeterminate == mIsIndeterminate)
         return;
      mMainLayout.removeView(mProgressBar);
      if (isIndeterminate)
      {
         mProgressBar = new ProgressBar(ViewFilePickerLoading.this.getContext(), null, android.R.attr.progressBarStyle);
         mMainLayout.addView(mProgressBar, 0);
         mIsIndeterminate=true;
         mTextView.setVisibility(GONE);
      }
      else
      {
         mProgressBar = new ProgressBar(ViewFilePickerLoading.this.getContext(), null, android.R.attr.progressBarStyleHorizontal);
         mProgressBar.setMax(100);
         mProgressBar.setProgress(0);
         mMainLayout.addView(mProgressBar, 0);
         mIsIndeterminate=false;
         mTextView.setVisibility(VISIBLE);
      }
      mProgressBar.setIndeterminate(mIsIndeterminate);
   }


}
