/*
 * Shows a vertical, scrollable list of buttons, one per developer action, in the order the Action
 * fields are declared. Each field initializer calls add, which builds a disabled button and
 * records it in mActions. The constructor then lays out every recorded button. A setAction... call
 * stores a Runnable and enables its button; passing null disables the button again. A click runs
 * whatever Runnable is stored at that moment.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.debug;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.cewefotowelt.ui.UIController;

/**
 * The developer screen: one button per developer action (open a screen, create a test project,
 * provoke errors); a button is enabled once its action is set.
 */
public class ViewBastel extends ScrollView {
	private final LinearLayout mList;
	/**
	 * Must stay declared above the Action fields: field initializers run in textual order, and add
	 * would otherwise meet a null list.
	 */
	private final java.util.List<Action> mActions = new java.util.ArrayList<>();

	/**
	 * These initializers run after super(...) and before the constructor body, so getContext()
	 * already works inside Action and every button exists when the constructor lays them out.
	 * Moving a field here moves its button on screen.
	 */
	private final Action mCrashFuture = add("Crash Future");
	private final Action mShowServiceDialog = add("Show Service Dialog");
	private final Action mWorkspace = add("Workspace");
	private final Action mAssistent = add("Assistent");
	private final Action mLocFinder = add("Loc Finder");
	private final Action mCart = add("Cart");
	private final Action mEditorPostcard = add("Editor Postcard");
	private final Action mEditorBook = add("Editor Book");
	private final Action mStartScreen = add("Start Screen");
	private final Action mOldStartScreen = add("Old Start Screen");
	private final Action mNewPostcard52 = add("New Postcard52");
	private final Action mNewPostcard53 = add("New Postcard53");
	private final Action mNewBook = add("New Book");
	private final Action mNewCalendar = add("New Calendar");
	private final Action mPriceList = add("Price List");
	private final Action mLicenses = add("Licenses");
	private final Action mExpressCheckout = add("Express Checkout");
	private final Action mWallDeco = add("Wall Deco");
	private final Action mPoster = add("Poster");
	private final Action mNewAdventCalendar = add("New Advent Calendar");
	private final Action mPrintCreative = add("Print Creative");
	private final Action mNewPhotoscreen = add("New Photoscreen");
	private final Action mGoToCardDesignChooser = add("Go To Card Design Chooser");
	private final Action mNewCard = add("New Card");
	private final Action mDrawingSettings = add("Drawing Settings");
	private final Action mLeakDetection = add("Leak Detection");
	private final Action mTestInternetDialog = add("Test Internet Dialog");
	private final Action mTestLocalChannelErrorDialog = add("Test Local Channel Error Dialog");

	public ViewBastel(UIController controller) {
		super(controller.getContext());
		// A ScrollView takes a single direct child, so all buttons go into this one list.
		mList = new LinearLayout(controller.getContext());
		mList.setOrientation(LinearLayout.VERTICAL);
		int pad = UIProperties.GetPadding();
		mList.setPadding(pad, pad, pad, pad);
		// LayoutParams here is the ScrollView's inherited one; WRAP_CONTENT height lets the list
		// grow past the screen so it can scroll.
		addView(mList, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		for (Action a : mActions) {
			mList.addView(a.button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
	}

	/**
	 * Called only from field initializers; recording each action in mActions lets the constructor
	 * add all buttons without naming every field.
	 */
	private Action add(String title) {
		Action a = new Action(title);
		mActions.add(a);
		return a;
	}

	/**
	 * Inner, not static, so the constructor can reach the outer view's getContext() for the
	 * button.
	 */
	private final class Action {
		final String title;
		final Button button;
		/**
		 * Null until set is called; read on each click, so a later set takes effect without
		 * rebinding the listener.
		 */
		Runnable action;

		Action(String title) {
			this.title = title;
			button = new Button(getContext());
			button.setText(title);
			button.setAllCaps(false);
			// Starts disabled so a button without an action cannot be pressed; set enables it.
			button.setEnabled(false);
			button.setOnClickListener((View v) -> {
				if (action != null) {
					action.run();
				}
			});
		}

		/**
		 * Null both clears the action and disables the button, so the enabled state always matches
		 * whether a Runnable is stored.
		 */
		void set(Runnable action) {
			this.action = action;
			button.setEnabled(action != null);
		}
	}

	/**
	 * This and each setter below forward to one Action; the view only shows and dispatches, the
	 * caller decides what runs.
	 */
	public void setActionCrashFuture(Runnable action) {
		mCrashFuture.set(action);
	}

	public void setActionShowServiceDialog(Runnable action) {
		mShowServiceDialog.set(action);
	}

	public void setActionWorkspace(Runnable action) {
		mWorkspace.set(action);
	}

	public void setActionAssistent(Runnable action) {
		mAssistent.set(action);
	}

	public void setActionLocFinder(Runnable action) {
		mLocFinder.set(action);
	}

	public void setActionCart(Runnable action) {
		mCart.set(action);
	}

	public void setActionEditorPostcard(Runnable action) {
		mEditorPostcard.set(action);
	}

	public void setActionEditorBook(Runnable action) {
		mEditorBook.set(action);
	}

	public void setActionStartScreen(Runnable action) {
		mStartScreen.set(action);
	}

	public void setActionOldStartScreen(Runnable action) {
		mOldStartScreen.set(action);
	}

	public void setActionNewPostcard52(Runnable action) {
		mNewPostcard52.set(action);
	}

	public void setActionNewPostcard53(Runnable action) {
		mNewPostcard53.set(action);
	}

	public void setActionNewBook(Runnable action) {
		mNewBook.set(action);
	}

	public void setActionNewCalendar(Runnable action) {
		mNewCalendar.set(action);
	}

	public void setActionPriceList(Runnable action) {
		mPriceList.set(action);
	}

	public void setActionLicenses(Runnable action) {
		mLicenses.set(action);
	}

	public void setActionExpressCheckout(Runnable action) {
		mExpressCheckout.set(action);
	}

	public void setActionWallDeco(Runnable action) {
		mWallDeco.set(action);
	}

	public void setActionPoster(Runnable action) {
		mPoster.set(action);
	}

	public void setActionNewAdventCalendar(Runnable action) {
		mNewAdventCalendar.set(action);
	}

	public void setActionPrintCreative(Runnable action) {
		mPrintCreative.set(action);
	}

	public void setActionNewPhotoscreen(Runnable action) {
		mNewPhotoscreen.set(action);
	}

	public void setActionGoToCardDesignChooser(Runnable action) {
		mGoToCardDesignChooser.set(action);
	}

	public void setActionNewCard(Runnable action) {
		mNewCard.set(action);
	}

	public void setActionDrawingSettings(Runnable action) {
		mDrawingSettings.set(action);
	}

	public void setActionLeakDetection(Runnable action) {
		mLeakDetection.set(action);
	}

	public void setActionTestInternetDialog(Runnable action) {
		mTestInternetDialog.set(action);
	}

	public void setActionTestLocalChannelErrorDialog(Runnable action) {
		mTestLocalChannelErrorDialog.set(action);
	}
}
