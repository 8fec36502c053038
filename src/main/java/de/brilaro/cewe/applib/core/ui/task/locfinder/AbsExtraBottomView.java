/*
 * Shows a bottom-sheet panel with three parts: the selected store's address, an optional extra
 * view supplied by a subclass and loaded off the main thread, and an action button. The
 * constructor arranges these once, based on the device orientation and on hasExtraView().
 * onStoreSelected fills in the address and starts loading the extra view. It uses a selection
 * counter so that only the newest load is shown. openView and closeView drive the parent
 * BottomSheetBehavior, which must first be set with setParentBottomSheetBehavior, and they run the
 * registered open and close runnables.
 */
package de.brilaro.cewe.applib.core.ui.task.locfinder;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.lifecycle.ViewPleaseWait;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.utils.Compat;
import de.brilaro.cewe.applib.core.utils.UtilOrientation;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.model.StoreLocation;
import de.brilaro.core.concurrent.ThreadUtils;

import java.util.Locale;

import std.annotations.NotInMain;

/**
 * The constructor calls hasExtraView() and getButtonText(), and the inner ViewAddress calls
 * showCloseButton(). These calls happen before a subclass's own field initializers run, so their
 * results must not depend on subclass instance fields.
 */
public abstract class AbsExtraBottomView extends LinearLayout {
   private final UIController mController;
   private final XTCIService mXTCIService;
   private BottomSheetBehavior mParentBehavior;
   private View mExtraView;
   /**
    * Set only by openView and closeView. A sheet state change made any other way does not update
    * it.
    */
   private boolean mIsOpen = false;
   private Runnable mOnOpen, mOnClose;
   private StoreLocation mLastLocation = null;
   private ViewAddress mViewAddress;
   private FrameLayout mExtraViewContainer;
   private ViewPleaseWait mViewPleaseWait;
   private Button mActionButton;
   /**
    * The thread loading the extra view. Its previous value is passed to ThreadUtils.switchThread
    * on each new selection, which returns the thread used for the new load.
    */
   private Thread mCurrentViewThread;
   /**
    * Incremented on every selection that has an extra view. A finished load installs its view only
    * if its captured id still equals this value, so results from older selections are dropped.
    */
   private int mSelectionId;

   public AbsExtraBottomView(UIController controller, XTCIService xtciService) {
      super(controller.getContext());
      mController = controller;
      mXTCIService = xtciService;
      //TODO: theme
      setBackgroundColor(Color.WHITE);
      // Orientation is read only once. All sizes below are fixed from it and from the controller's
      // width and height at construction.
      boolean landscape = UtilOrientation.isDeviceInLandscapeMode(controller);
      //We want a different layout for landscape mode, where the 2 details (ViewAddress and ExtraView) are displayed
      //side by side. Therefore an outer layout is used in which the actual content is added according to
      //the current device mode. Only layoutParams and the order are changed.
      LinearLayout content = new LinearLayout(getContext());
      content.setGravity(Gravity.CENTER);
      content.setOrientation(landscape ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
      setOrientation(LinearLayout.VERTICAL);
      // An empty listener makes the panel clickable, so taps on its background are handled here
      // rather than going to views underneath.
      setOnClickListener(v -> {
      });
      setGravity(Gravity.CENTER);

      mViewAddress = new ViewAddress(getContext());
      mViewAddress.setId(Compat.generateViewId());
      int horPadding = UIProperties.dipToPix(20f);
      mViewAddress.setPadding(horPadding, 3 * UIProperties.GetPadding(), horPadding, UIProperties.GetPadding());
      mViewAddress.setGravity(Gravity.LEFT);

      // Example: in landscape with an extra view and a controller width of 1080, the width is 540
      // and the height wraps. In portrait without an extra view and a height of 1920, the width
      // fills the parent and the height is (int)(1920 / 2.4) = 800.
      RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(
            //In landscape with an extra view the ViewAddress takes HALF the width,
            //otherwise it takes the full width of the parent.
            !landscape || !hasExtraView() ? ViewGroup.LayoutParams.MATCH_PARENT : controller.getWidth() / 2,
            //In portrait without an extra view we want a fixed height, otherwise we want the actually needed height.
            !hasExtraView() && !landscape ? (int) (controller.getHeight() / 2.4) : LayoutParams.WRAP_CONTENT);
      //In portrait the ViewAddress is added first, in landscape it is added after the extra view.
      if (!landscape) {
         content.addView(mViewAddress, contentParams);
      }

      // The container and the wait view exist only when hasExtraView() is true. onStoreSelected
      // touches them only after checking hasExtraView() again, so that method must return the same
      // value every time.
      if (hasExtraView()) {
         if (!landscape) {
            View dividingLine = new View(getContext());
            //TODO: theme color
            dividingLine.setBackgroundColor(0xFFCCCCCC);
            content.addView(dividingLine, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, UIProperties.dipToPix(2f)));
         }
         mExtraViewContainer = new FrameLayout(getContext());
         // In portrait with a controller height of 1920, the container is 1920 / 4 = 480 pixels
         // high.
         content.addView(mExtraViewContainer, new ViewGroup.LayoutParams(
               //Full parent width in portrait, half the width in landscape
               !landscape ? LayoutParams.MATCH_PARENT : controller.getWidth() / 2,
               //Fixed height in portrait, otherwise the actually needed height
               !landscape ? controller.getHeight() / 4 : LayoutParams.WRAP_CONTENT));
         // The wait view stays in the container for good. Extra views are added beside it, and it
         // is shown or hidden through its visibility.
         mViewPleaseWait = new ViewPleaseWait(getContext());
         mExtraViewContainer.addView(mViewPleaseWait, new ViewGroup.LayoutParams(
               !landscape ? LayoutParams.MATCH_PARENT : controller.getWidth() / 2,
               !landscape ? controller.getHeight() / 4 : LayoutParams.WRAP_CONTENT));
      }

      if (landscape) {
         content.addView(mViewAddress, contentParams);
      }
      ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT);
      addView(content, params);

      LayoutInflater inflater = LayoutInflater.from(getContext());
      // Passing this as the parent with attachToRoot false gives the button layout params suited
      // to this layout without attaching it. It is added further down with its own params.
      mActionButton = (Button) inflater.inflate(R.layout.raised_navigation_button, this, false);
      // The listener is fetched at click time, so a subclass can change it. mLastLocation is null
      // until the first selection.
      mActionButton.setOnClickListener(v -> {
         ExtraViewButtonClickListener listener = getButtonClickListener();
         if (listener != null) {
            listener.onClick(v, mLastLocation);
         }
      });
      mActionButton.setText(getButtonText());
      // The button is 1/1.8 of the controller width, for example 1080 / 1.8 = 600 pixels.
      LinearLayout.LayoutParams actionButtonParams = new LinearLayout.LayoutParams((int) (controller.getWidth() / 1.8f),
            ViewGroup.LayoutParams.WRAP_CONTENT);
      actionButtonParams.setMargins(0, 0, 0, UIProperties.dipToPix(16f));
      addView(mActionButton, actionButtonParams);
   }

   public boolean isOpen() {
      return mIsOpen;
   }

   public void setParentBottomSheetBehavior(BottomSheetBehavior parentSheet) {
      this.mParentBehavior = parentSheet;
   }

   public BottomSheetBehavior getParentBottomSheetBehavior() {
      return this.mParentBehavior;
   }

   /**
    * Acts only when a parent behavior is set and the sheet is not already expanded, and returns
    * true only in that case. mIsOpen and the open runnable take effect as soon as the expanded
    * state is requested.
    */
   public boolean openView() {
      if (mParentBehavior != null && mParentBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED) {
         mParentBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
         mIsOpen = true;
         if (mOnOpen != null) {
            mOnOpen.run();
         }
         return true;
      }
      return false;
   }

   /**
    * Mirrors openView. It acts only when a parent behavior is set and the sheet is not already
    * collapsed.
    */
   public boolean closeView() {
      if (mParentBehavior != null && mParentBehavior.getState() != BottomSheetBehavior.STATE_COLLAPSED) {
         mParentBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
         mIsOpen = false;
         if (mOnClose != null) {
            mOnClose.run();
         }
         return true;
      }
      return false;
   }

   /**
    * register a runnable to be executed if the sheet is opened with {@link #openView()}.
    *
    * @param callback the runnable to be executed.
    */
   public void setOnOpenListener(Runnable callback) {
      mOnOpen = callback;
   }

   /**
    * register a runnable to be executed if the sheet is closed with {@link #closeView()}.
    *
    * @param callback the runnable to be executed.
    */
   public void setOnCloseListener(Runnable callback) {
      mOnClose = callback;
   }

   /**
    * Does nothing if the parent behavior has not been set yet, so call it after
    * setParentBottomSheetBehavior.
    */
   public void setBottomSheetCallback(BottomSheetBehavior.BottomSheetCallback callback) {
      if (mParentBehavior != null) {
         mParentBehavior.setBottomSheetCallback(callback);
      }
   }

   /**
    * Indicates whether there is an "Extra View" in this view. This should return true if {@link #getExtraStoreView(StoreLocation, XTCIService)}
    * provides a non-null {@link View}.
    */
   protected abstract boolean hasExtraView();

   /**
    * The View returned by this method is created in a background thread, meaning the {@link android.widget.TextView}s etc.
    * should be created and set up here.
    */
   @NotInMain
   protected abstract View getExtraStoreView(StoreLocation selectedLocation, XTCIService xtciService) throws InterruptedException;

   /**
    * The address is always updated. The extra view is reloaded only when hasExtraView() is true.
    * While it loads, the old extra view is removed and the wait view is shown.
    */
   public void onStoreSelected(StoreLocation location) {
      mLastLocation = location;
      mViewAddress.setModel(new de.brilaro.cewe.applib.core.ui.task.locfinder.ViewAddress.ViewAddressModel(mLastLocation));
      if (!hasExtraView()) {
         return;
      }
      mViewPleaseWait.setVisibility(VISIBLE);
      // Example: select store A (id 1), then store B (id 2) before A's load finishes. A's result
      // arrives with id 1, which is not 2, so it is dropped. The wait view stays visible until B's
      // result installs.
      final int selectionId = ++mSelectionId;
      if (mExtraView != null) {
         // Removing the old view right away keeps the previous store's details from showing while
         // the new ones load.
         mExtraViewContainer.removeView(mExtraView);
      }
      mCurrentViewThread = ThreadUtils.switchThread(mCurrentViewThread, () -> {
         try {
            View view = getExtraStoreView(location, mXTCIService);
            // Views are attached on the main thread. The id check and the install both run there.
            main.ran(() -> {
               if (selectionId != mSelectionId) {
                  return;
               }
               mViewPleaseWait.setVisibility(GONE);
               mExtraView = view;
               // A null result leaves the container empty with the wait view hidden.
               if (mExtraView != null) {
                  mExtraViewContainer.addView(view, new ViewGroup.LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT));
               }
            });
         } catch (InterruptedException ignored) {
         }
      });
   }

   public void setActionButtonEnabled(boolean enabled) {
      mActionButton.setEnabled(enabled);
   }

   /**
    * The width is forced to exactly the controller width, whatever the parent offers. The height
    * spec is passed through unchanged.
    */
   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      // Make sure the view is max screen width
      super.onMeasure(MeasureSpec.makeMeasureSpec(mController.getWidth(), MeasureSpec.EXACTLY), heightMeasureSpec);
   }

   public abstract String getButtonText();

   public abstract ExtraViewButtonClickListener getButtonClickListener();

   public abstract boolean showCloseButton();

   /**
    * Receives the clicked view and the last selected store. The store is null if nothing has been
    * selected yet.
    */
   public interface ExtraViewButtonClickListener {
      void onClick(View v, StoreLocation storeLocation);
   }

   /**
    * This inner class shadows the package-level ViewAddress. setModel therefore names the package
    * class's ViewAddressModel in full.
    */
   private class ViewAddress extends LinearLayout {
      private static final int DIP_PADDING = 8;
      private TextView mTitle;
      private TextView mName;
      private TextView mAddress;
      private TextView mDistance;

      public ViewAddress(Context context) {
         super(context);
         setOrientation(VERTICAL);
         setGravity(Gravity.CENTER);
         int padding = UIProperties.dipToPix((float) DIP_PADDING);
         setPadding(padding, padding, padding, padding);

         LinearLayout addressLayout = new LinearLayout(context);
         addressLayout.setId(Compat.generateViewId());
         addressLayout.setOrientation(VERTICAL);

         LinearLayout titleLayout = new LinearLayout(context);
         titleLayout.setId(Compat.generateViewId());
         titleLayout.setOrientation(HORIZONTAL);
         // The title takes weight 1 and the close icon takes weight 0, so the title takes the
         // spare width and pushes the icon to the right end.
         LinearLayout.LayoutParams params = new LayoutParams(
               LayoutParams.WRAP_CONTENT,
               LayoutParams.WRAP_CONTENT);
         params.weight = 1;
         mTitle = new TextView(context);
         mTitle.setText(R.string.st_tile_instantprint_store);
         mTitle.setTextAppearance(getContext(), R.style.TextAppearance_SmallGray);
         titleLayout.addView(mTitle, params);
         params = new LayoutParams(
               LayoutParams.WRAP_CONTENT,
               LayoutParams.WRAP_CONTENT);
         params.weight = 0;
         ImageView close = new ImageView(context);
         close.setImageResource(R.drawable.icon_close);
         close.setAdjustViewBounds(true);
         // The close icon calls the outer closeView, so it runs the same close runnable as a
         // programmatic close.
         close.setOnClickListener(v -> closeView());
         titleLayout.addView(close, params);
         // GONE rather than INVISIBLE, so the hidden icon takes no space in the title row.
         if (!showCloseButton()) {
            close.setVisibility(GONE);
         }
         addView(titleLayout);

         mName = new TextView(context);
         mName.setTextAppearance(getContext(), R.style.TextAppearance_SmallerMedium);
         mName.setTypeface(null, Typeface.BOLD);
         addressLayout.addView(mName);

         LinearLayout address = new LinearLayout(getContext());
         address.setGravity(Gravity.CENTER_VERTICAL);
         ImageView icon = new ImageView(getContext());
         icon.setImageResource(R.drawable.ic_map_marker_active);
         icon.setAdjustViewBounds(true);
         address.addView(icon);
         mAddress = new TextView(context);
         mAddress.setPadding(UIProperties.GetPadding(), 0, 0, 0);
         mAddress.setTextAppearance(getContext(), R.style.TextAppearance_SmallGray);
         address.addView(mAddress);
         addressLayout.addView(address);

         addView(addressLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
         mDistance = new TextView(getContext());
         mDistance.setTextAppearance(getContext(), R.style.TextAppearance_Small);
         mDistance.setTypeface(null, Typeface.BOLD);
         mDistance.setGravity(Gravity.RIGHT);
         addView(mDistance, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
         //TODO check usage of resource, please switch store view
         this.setBackgroundResource(R.drawable.maps_location_tile);
      }

      /**
       * The distance is formatted with one decimal in the default locale and then given a " km"
       * suffix. For example, 3.456 becomes "3.5 km", or "3,5 km" in a German locale.
       */
      public void setModel(de.brilaro.cewe.applib.core.ui.task.locfinder.ViewAddress.ViewAddressModel model) {
         mName.setText(UtilStoreLocation.getNameFromStore(model.getStoreLocation()));
         String address = UtilStoreLocation.getFlatAddressFromStore(model.getStoreLocation());
         mAddress.setText(address);
         mDistance.setText(String.format("%s km", String.format(Locale.getDefault(),
               "%.1f", model.getStoreLocation().getDistance().getValue())));
      }

   }

}
