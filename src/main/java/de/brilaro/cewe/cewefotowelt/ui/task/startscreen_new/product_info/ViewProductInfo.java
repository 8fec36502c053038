package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.product_info;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.fullscreendialog.FullscreenDialog;
import de.brilaro.android.views.scrollviews.FixedScrollView;
import de.brilaro.cewe.applib.core.ui.dialog.UtilDialog;
import de.brilaro.cewe.applib.core.ui.task.startscreen.views.viewproduct.SubProductInfo;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.UIS_MainStart;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.DisclaimerConfig;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewChoicePageLayout;
import de.brilaro.core.concurrent.SimpleCondition;

/**
 * Acts as a dismissable information window which shows product information.
 * Consists of a View which can be shown standalone or as popup dialog.
 **/
public abstract class ViewProductInfo extends FrameLayout
{
	/**
	 * Signalled once the background inflation has assigned every view field. Every setter awaits
	 * it before touching those fields, so they must not be called on the thread that runs
	 * asyncViewInit or they may wait forever.
	 */
	protected SimpleCondition mLoaded = new SimpleCondition();

	protected ViewGroup mMainLayout;
	protected FixedScrollView mContentScrollView;
	protected TextView mTitle;
	protected TextView mSubtitle;
	protected TextView mPrice;
	protected ViewGroup mSubProductInfos;
	protected TextView mTeaser;
	protected TextView mMainText;
	protected ViewGroup mMainTextFrame;
	protected ViewGroup mFooterFrame;
	protected ViewGroup mTeaserFrame;
	protected FullscreenDialog mDialog;
	/**
	 * Shared by all instances, so only one product info dialog can be open across the whole
	 * process.
	 */
	static boolean sInstanceIsOpen;
	/**
	 * Holds the bundle of the last dialog that closed itself; reopenDialog consumes it.
	 */
	public static Bundle sSavedDialog;
	protected TextView mPriceDisclaimer;
	Handler mMainHandler;
	Enum mReconstructionArgs;
	ReconstructionMethod mReconstructionMethod;

	/**
	 * Reconstruction method used for restoring the calling state
	 *
	 */
	public interface ReconstructionMethod<EnumType>
	{
		void reconstruct(ViewContext vc, EnumType reconstructionArgs) throws Exception;
	}

	protected TextView mDeliveryText;
	protected ViewGroup mDeliveryTextFrame;
	protected TextView mCategoriesText;
	protected ViewGroup mCategoriesTextFrame;

	public ViewProductInfo(@NonNull final Context context)
	{
		this(context, null);
	}

	public ViewProductInfo(@NonNull final Context context, @Nullable AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public ViewProductInfo(@NonNull final Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);

		// Inflation and view lookups run off the main thread. Only attaching the layout is posted
		// to the main thread, because the view hierarchy may only be changed there.
		UIController.asyncViewInit(() ->
		{
			mMainLayout = (ViewGroup) LayoutInflater.from(getContext())
					.inflate(R.layout.view_product_info, null);

			mContentScrollView = (FixedScrollView) mMainLayout.findViewById(R.id.content_scrollview);

			mTitle = (TextView) mMainLayout.findViewById(R.id.title);
			mSubtitle = (TextView) mMainLayout.findViewById(R.id.subtitle);
			mPrice = (TextView) mMainLayout.findViewById(R.id.price);
			mSubProductInfos = (ViewGroup) mMainLayout.findViewById(R.id.subproduct_infos);
			mTeaser = (TextView) mMainLayout.findViewById(R.id.teaser);
			mMainText = (TextView) mMainLayout.findViewById(R.id.main_text);
			mMainTextFrame = (ViewGroup) mMainLayout.findViewById(R.id.main_text_frame);
			mTeaserFrame = (ViewGroup) mMainLayout.findViewById(R.id.teaser_frame);

			mPriceDisclaimer = (TextView) mMainLayout.findViewById(R.id.price_disclaimer);

			mDeliveryText = (TextView) mMainLayout.findViewById(R.id.delivery_text);
			mDeliveryTextFrame = (ViewGroup) mMainLayout.findViewById(R.id.delivery_text_frame);
			mCategoriesText = (TextView) mMainLayout.findViewById(R.id.categories_text);
			mCategoriesTextFrame = (ViewGroup) mMainLayout.findViewById(R.id.categories_text_frame);

			mFooterFrame = (ViewGroup) mMainLayout.findViewById(R.id.footer_frame);

			mContentScrollView.setClipToPadding(false);
			LinearLayout linearlayout = (LinearLayout) mMainLayout.findViewById(R.id.content_layout);
			// Example: a disclaimer padding of 8 px gives a bottom padding of 24 px.
			int bottomPadding = context.getResources().getDimensionPixelSize(R.dimen.disclaimer_padding_vertical) * 3;
			linearlayout.setPadding(linearlayout.getPaddingLeft(), linearlayout.getPaddingTop(),
					linearlayout.getPaddingRight(), bottomPadding);
			post(() ->
			{
				mPriceDisclaimer.setBackgroundColor(context.getResources().getColor(R.color.disclaimer_background_light));
				mPriceDisclaimer.setTextColor(Color.BLACK);
				addView(mMainLayout);
			});
			// Signalled right after the attach is posted, not after it has run, so a waiter may
			// see mMainLayout not yet added as a child.
			mLoaded.signal();
		});
	}

	public ViewGroup getFooterFrame() throws InterruptedException
	{
		mLoaded.await();
		return mFooterFrame;
	}

	public void addToSubProductInfos(View view, LinearLayout.LayoutParams layoutParams) throws InterruptedException
	{
		mLoaded.await();
		post(() ->
		{
			mSubProductInfos.addView(view, layoutParams);
		});
	}

	public void addSubProductInfo(SubProductInfo mSubProductInfo, boolean addDivider) throws InterruptedException
	{
		ViewSubProductInfo viewSubProductInfo = new ViewSubProductInfo(getContext());
		viewSubProductInfo.setSubProductInfo(mSubProductInfo);
		addToSubProductInfos(viewSubProductInfo, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		if(addDivider)
		{
			View dividerView = new View(getContext());
			addToSubProductInfos(dividerView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) getContext().getResources().getDimension(R.dimen.subproduct_info_separator_height)));
		}
	}

	public void setTitle(String title) throws InterruptedException
	{
		mLoaded.await();
		post(() ->
		{
			mTitle.setText(title);
		});
	}

	public void setSubtitle(String subtitle) throws InterruptedException
	{
		mLoaded.await();
		post(() ->
		{
			mSubtitle.setText(subtitle);
		});
	}

	public void setPrice(String price) throws InterruptedException
	{
		mLoaded.await();
		post(() ->
		{
			mPrice.setText(price);
		});
	}

	public void setMainText(String text) throws InterruptedException
	{
		mLoaded.await();
		post(() ->
		{
			// A null text hides the whole frame, label included; any non-null text, even an empty
			// one, shows it.
			if(text == null)
			{
				mMainTextFrame.setVisibility(View.GONE);
			}
			else
			{
				mMainTextFrame.setVisibility(View.VISIBLE);
				mMainText.setText(text);
			}
		});
	}

	public void setCategoriesText(String text) throws InterruptedException
	{
		mLoaded.await();
		post(() ->
		{
			if(text == null)
			{
				mCategoriesTextFrame.setVisibility(View.GONE);
			}
			else
			{
				mCategoriesTextFrame.setVisibility(View.VISIBLE);
				mCategoriesText.setText(text);
			}
		});
	}

	public void setTeaserText(String text) throws InterruptedException
	{
		mLoaded.await();
		post(() ->
		{
			if(text == null)
			{
				mTeaserFrame.setVisibility(View.GONE);
			}
			else
			{
				mTeaserFrame.setVisibility(View.VISIBLE);
				mTeaser.setText(text);
			}
		});
	}

	public void setDeliveryText(String text) throws InterruptedException
	{
		mLoaded.await();
		post(() ->
		{
			if(text == null)
			{
				mDeliveryTextFrame.setVisibility(View.GONE);
			}
			else
			{
				mDeliveryTextFrame.setVisibility(View.VISIBLE);
				mDeliveryText.setText(text);
			}
		});
	}

	public void setDisclaimerConfig(DisclaimerConfig dc) throws InterruptedException
	{
		mLoaded.await();
		ViewChoicePageLayout.setDisclaimerConfig(mPriceDisclaimer, dc);
		// The 100 ms delay lets the disclaimer be measured with its new content before the scroll
		// padding is matched to its height.
		main.runDelayed(this::updatePadding, 100);
	}

	/**
	 * Overrides View.post so that work reaches the main looper even before the view is attached to
	 * a window.
	 */
	public boolean post(Runnable r)
	{
		return postDelayed(r, 0);
	}

	public boolean postDelayed(Runnable r, long delay)
	{
		if(mMainHandler == null)
		{
			mMainHandler = new Handler(Looper.getMainLooper());
		}
		return mMainHandler.postDelayed(r, delay);
	}

	/**
	 * This saves the current instance of this view as a bundle so that it can be reconstructed to a View using
	 * restoreInstance at a later or another point.
	 */
	public static Bundle saveInstanceBundle(ViewProductInfo viewProductInfo)
	{
		Bundle savedInstance = new Bundle();
		// The class name is stored so that restoreInstance can rebuild the concrete subclass. That
		// subclass needs a public constructor taking a single Context.
		savedInstance.putString("__class", viewProductInfo.getClass().getName());
		savedInstance.putParcelable("__state", viewProductInfo.onSaveInstanceState());
		return savedInstance;
	}

	/**
	 * Creates a View from the bundle created by saveInstanceBundle(ViewProductInfo).
	 *
	 * @param savedInstance A bundle previously created by a call to saveInstanceBundle(ViewProductInfo).
	 * @return A new instance of the View class at time of the creation of the bundle, restored to its original state.
	 */
	public static View restoreInstance(Bundle savedInstance, Context context)
	{
		try
		{
			String className = savedInstance.getString("__class");

			// Any reflection failure, such as a missing class or constructor, is rethrown
			// unchecked.
			ViewProductInfo viewProductInfo = (ViewProductInfo) Class.forName(className).getConstructor(Context.class).newInstance(context);
			Parcelable parcelable = savedInstance.getParcelable("__state");
			viewProductInfo.onRestoreInstanceState(parcelable);
			return viewProductInfo;
		}
		catch(Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Saves an enumtype to the given bundle, so that one can later restore the enumtype by calling getEnum(bundle,
	 * key) on the bundle.
	 *
	 * @param savedInstance the bundle into which the enumtype should be saved
	 * @param key           the key for saving and restoring this enumtype
	 * @param value         the value to save, can be null
	 */
	public static void putEnum(Bundle savedInstance, String key, Enum value)
	{
		if(value == null)
		{
			return;
		}
		savedInstance.putString(key + "_class", value.getClass().getName());
		// Only the ordinal is stored, so reordering the enum constants changes which constant is
		// restored.
		savedInstance.putInt(key + "_ord", value.ordinal());
	}

	/**
	 * Restores an enumtype previously saved to a bundle via putEnum(bundle, key, enum).
	 *
	 * @param savedInstance the bundle containing the enumtype
	 * @param key           the key by which the bundle was saved
	 * @return the restored enumtype or null if no enumtype was saved under the key
	 */
	public static Enum getEnum(Bundle savedInstance, String key)
	{
		try
		{
			String className = savedInstance.getString(key + "_class");
			if(className == null)
			{
				return null;
			}
			Class enumClass = Class.forName(className);
			Object o = enumClass.getMethod("values").invoke(enumClass);
			Enum[] enums = (Enum[]) o;

			// An ordinal past the end of values() throws here and is wrapped in a
			// RuntimeException.
			return enums[savedInstance.getInt(key + "_ord")];
		}
		catch(Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	@Nullable
	@Override
	protected Bundle onSaveInstanceState()
	{
		Bundle savedInstance = new Bundle();
		savedInstance.putParcelable("super", super.onSaveInstanceState());
		// Only the enum arguments are saved. The reconstruction method itself is not saved, so a
		// fresh instance built by restoreInstance has a null method and skips reconstruction.
		putEnum(savedInstance, "enum", mReconstructionArgs);
		return savedInstance;
	}

	/**
	 * Sets the reconstruction method used for restoring this view
	 *
	 * @param method the reconstruction method
	 * @param args   the arguments passed to the reconstruction method
	 * @param <X>    an enum type for saving the arguments
	 */
	public <X> void setReconstructionMethod(ReconstructionMethod<X> method, Enum args)
	{
		mReconstructionArgs = args;
		mReconstructionMethod = method;
	}

	protected void reconstructFrom(Bundle savedState)
	{
		try
		{
			UIS_MainStart uis_mainStart = UIS_MainStart.getInstance();
			if(uis_mainStart != null && mReconstructionMethod != null)
			{
				mReconstructionMethod.reconstruct(uis_mainStart.getViewContext(), getEnum(savedState, "enum"));
			}
		}
		catch(Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onRestoreInstanceState(Parcelable state)
	{
		Bundle savedState = ((Bundle) state);
		super.onRestoreInstanceState(savedState.getParcelable("super"));
		// Restoring always reopens the view as a dialog. This needs UIS_MainStart.getInstance() to
		// be non-null, otherwise it throws a NullPointerException.
		reconstructFrom(savedState);
		try
		{
			showAsDialog(UIS_MainStart.getInstance().getViewContext());
		}
		catch(InterruptedException ignored)
		{
		}
	}

	/**
	 * Shows this ViewProductInfo instance inside a fullscreen dialog. Only one instance is shown at a time.
	 *
	 * @param viewContext the viewcontext instance for this view, required by the fullscreen dialog
	 */
	public void showAsDialog(ViewContext viewContext) throws InterruptedException
	{
		mLoaded.await();
		// Checked and set off the main thread without synchronization, on the same shared flag as
		// every other instance.
		if(sInstanceIsOpen)
		{
			return;
		}
		sInstanceIsOpen = true;

		main.runNow(() ->
		{
			UIController uiController = (UIController) UIController.getInstance(viewContext.getContext());
			mDialog = UtilDialog.createFullscreen(uiController, this, viewContext.getContext().getString(R.string.st_tile_title_pip))
					.setNextButtonListener(dialog -> dialog.dismiss()).create();

			mDialog.setOnDismissListener(new Dialog.ListenerOnDismiss()
			{
				@Override
				public void onDismiss(Dialog dialog, boolean byUser)
				{
					// keep the state only when the dialog closed itself, so it can be reopened later
					if(FullscreenDialog.isAutoClosing(mDialog))
					{
						sSavedDialog = saveInstanceBundle(ViewProductInfo.this);
					}
					else
					{
						sSavedDialog = null;
					}
					sInstanceIsOpen = false;
				}
			});
			mDialog.show();
		});
	}

	/**
	 * if saved state exists, restores it as a fullscreen dialog
	 *
	 * @param context the context used to create the restored view
	 */
	public static void reopenDialog(Context context)
	{
		if(sSavedDialog != null)
		{
			// The restored view shows itself as a dialog from onRestoreInstanceState, so the
			// returned view is not needed here. The bundle is cleared so it reopens only once.
			restoreInstance(sSavedDialog, context);
			sSavedDialog = null;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if(mPriceDisclaimer != null && mContentScrollView != null)
		{
			updatePadding();
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
	}

	private void updatePadding()
	{
		// Pads the bottom of the scroll view by the disclaimer height so the last content is not
		// hidden under it. Padding is set only when it changes, to avoid a needless relayout on
		// every measure pass.
		int priceDisclaimerHeight = mPriceDisclaimer.getMeasuredHeight();
		if(mContentScrollView.getPaddingBottom() != priceDisclaimerHeight)
		{
			mContentScrollView.setPadding(mContentScrollView.getPaddingLeft(),
					mContentScrollView.getPaddingTop(), mContentScrollView.getPaddingRight(),
					priceDisclaimerHeight);
		}
	}
}
