/*
 * Builds a dialog around a caller-supplied content view, with an optional title, a row of buttons
 * and configurable scrolling, and shows it either as a popup attached to an anchor view or as a
 * regular Android dialog. Setters only record state in fields. create() then chooses the window
 * type and builds a ViewGroupButtons, whose constructor reads those fields once to assemble title,
 * header line, content, footer line and button bar. ViewGroupButtons measures and lays out these
 * pieces itself, so the content can never push the title or buttons off screen. onCreate must run
 * before create(), and every setter or button call must come before it, because later changes
 * never reach the assembled view.
 */
package de.brilaro.android.core.ui.dialogs.androidstandard;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import de.brilaro.android.core.R;
import de.brilaro.android.core.api.API;
import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.ContextContainer;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilder;
import de.brilaro.android.core.ui.dialogs.DialogBuilderContent;
import de.brilaro.android.core.ui.dialogs.DialogContent;
import de.brilaro.android.core.ui.dialogs.LocToAnchor;
import de.brilaro.android.core.utils.UtilOrientation;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.core.lang.RefObject;
import de.brilaro.core.math.Vec2i;

public class DefaultDialogBuilderContent extends AbsDefaultBuilder
		implements DialogBuilderContent, ContextContainer {
	/**
	 * Set only by onCreate. The popup path throws when it is still null at create().
	 */
	private Context mContext;
	private View mAnchor;
	/**
	 * Where an anchored popup appears. Only used when an anchor is set.
	 */
	private LocToAnchor mLocToAnchor = LocToAnchor.BELOW_ANCHOR;
	/**
	 * Padding applied to all four sides of both the content view and the title view.
	 */
	private int mContentPadding = UIProperties.GetPadding();
	/**
	 * Vertical scrolling is on by default. It must stay on while the title or buttons are put into
	 * the scroll view, which the setters below enforce.
	 */
	private boolean mScrollVerEnabled = true;
	private boolean mScrollHorEnabled = false;
	private boolean mTitleInScrollView = false;
	private boolean mButtonsInScrollView = false;
	/**
	 * Becomes true in onCreate. Only the dialog path reads it, for both back-key cancel and
	 * touch-outside cancel.
	 */
	private boolean mCancelable;

	private View mContentView;
	private TextRes mTitle;
	private LinearLayout mButtonBar;

	/**
	 * Optional sizing rules used in ViewGroupButtons.onMeasure. When null, the width is capped at
	 * 90% of the display.
	 */
	private SizeSpec mSizeSpec;
	/**
	 * Null means no gravity was given. Only FILL and FILL_HORIZONTAL change measuring.
	 */
	private Integer mGravity;

	/**
	 * Non-null once create() has run, which blocks a second create(). Button click handlers and
	 * dismiss listeners read it when they fire, so they pass the built dialog.
	 */
	private DialogContent mCreatedDialog;
	/**
	 * Set by the dialog's cancel listener and handed to dismiss listeners, so they can tell a
	 * cancel from a plain dismiss.
	 */
	private boolean mIsCanceled;

	/**
	 * Stores the context and resets cancelable to true, so calling it again after
	 * setCancelable(false) undoes that choice.
	 */
	@Override
	public void onCreate(Context context) {
		mContext = context;
		mCancelable = true;
	}

	@Override
	public Context getContext() {
		return mContext;
	}

	@Override
	public DefaultDialogBuilderContent setTitle(TextRes res) {
		mTitle = res;
		return this;
	}

	@Override
	public DefaultDialogBuilderContent setContentPadding(int padding) {
		mContentPadding = padding;
		return this;
	}

	@Override
	public DefaultDialogBuilderContent setTitle(CharSequence title) {
		return setTitle(TextRes.from(title));
	}

	@Override
	public DefaultDialogBuilderContent setTitle(int titleRes) {
		return setTitle(TextRes.from(titleRes));
	}

	/**
	 * Only the view reference is kept. Its padding is overwritten with mContentPadding when
	 * ViewGroupButtons is built.
	 */
	@Override
	public DialogBuilderContent setContent(View content) {
		mContentView = content;
		return this;
	}

	@Override
	public DialogBuilderContent setContent(View content, int gravity) {
		mContentView = content;
		mGravity = gravity;
		return this;
	}

	@Override
	public DialogBuilderContent setAnchor(View anchor) {
		mAnchor = anchor;
		return this;
	}

	@Override
	public DialogBuilderContent setAnchor(View anchor, LocToAnchor locToAnchor) {
		mAnchor = anchor;
		mLocToAnchor = locToAnchor;
		return this;
	}

	@Override
	public DialogBuilderContent setSizeSpec(SizeSpec sizeSpec) {
		mSizeSpec = sizeSpec;
		return this;
	}

	/**
	 * Picks the window type by whether an anchor was set. Both helpers assign mCreatedDialog
	 * themselves before returning, and the assignment here stores the same object. A second call
	 * throws instead of building another window around the same content view.
	 */
	@Override
	public DialogContent create() {
		if (mCreatedDialog != null) {
			throw new IllegalStateException("this dialog can be created only once");
		}

		if (mAnchor != null) {
			mCreatedDialog = createDlgWithAnchor();
		} else {
			mCreatedDialog = createDlgScrollable();
		}
		return mCreatedDialog;
	}

	/**
	 * Wraps a PopupWindow. Only the dismiss listener from AbsDefaultBuilder is wired, and
	 * cancelable does not affect it.
	 */
	private DialogContent createDlgWithAnchor() {
		mCreatedDialog = new de.brilaro.android.core.ui.dialogs.DialogContent() {
			private PopupWindow mDlg;

			{
				if (mContext == null) {
					throw new NullPointerException();
				}

				// The content view is built here, so the content view, title and buttons must all
				// be set before create().
				mDlg = new PopupWindow(mContext);
				mDlg.setContentView(new ViewGroupButtons(mContext));
				// Touchability, outside touches and focus are always enabled. Focus is what lets
				// the back key reach the key listener below.
				mDlg.setTouchable(true);
				// Wrap-content sizing lets the popup take the size that ViewGroupButtons.onMeasure
				// reports.
				mDlg.setWindowLayoutMode(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
				mDlg.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
				mDlg.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
				mDlg.setOutsideTouchable(true);
				// Uses the framework's light holo dialog frame as the popup background.
				mDlg.setBackgroundDrawable(mContext.getResources().getDrawable(android.R.drawable.dialog_holo_light_frame));
				// Focus is needed for the popup to take keys, so the back key reaches the key
				// listener below and soft input can open.
				mDlg.setFocusable(true);
				mDlg.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);

				// Consumes back-key events on the content view and dismisses the popup. Every
				// other key is left unhandled by returning false.
				mDlg.getContentView().setOnKeyListener(new View.OnKeyListener() {
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							mDlg.dismiss();
							return true;
						}
						return false;
					}
				});
				// Wired only if a dismiss listener existed on the builder at create() time. A
				// later setOnDismissListener on the result replaces it.
				if (mListenerOnDismiss != null) {
					mDlg.setOnDismissListener(new PopupWindow.OnDismissListener() {
						@Override
						public void onDismiss() {
							mListenerOnDismiss.onDismiss(mCreatedDialog, mIsCanceled);
						}
					});
				}


			}

			@Override
			public boolean isShowing() {
				return mDlg.isShowing();
			}

			@Override
			public DialogContent show() {
				// LEFT_OF_ANCHOR and RIGHT_OF_ANCHOR throw at show() time, not at create().
				switch (mLocToAnchor) {
					case BELOW_ANCHOR:
						// From API 23 the popup overlaps the anchor, so the popup's top edge lines
						// up with the anchor's top edge. The older branch gets the same placement
						// by shifting the drop-down up by the anchor's height.
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
							mDlg.setOverlapAnchor(true);
							mDlg.showAsDropDown(mAnchor);
						} else {
							mDlg.showAsDropDown(mAnchor, 0, -mAnchor.getHeight());
						}
						break;
					case ABOVE_ANCHOR:

						// Places the popup so its bottom-right corner meets the anchor's top-right
						// corner.
						int[] location = new int[2];
						// screen coordinates of the anchor
						mAnchor.getLocationOnScreen(location);
						View root = mAnchor.getRootView();

						// Gives the distance from the anchor's right edge to the root's right
						// edge, and from the anchor's top edge to the root's bottom edge. For
						// example, with a 1080x1920 root and a 200 px wide anchor at (600, 1000),
						// x = 1080 - 600 - 200 = 280 and y = 1920 - 1000 = 920. With BOTTOM|RIGHT
						// gravity the popup's right edge is then at 800 and its bottom edge at
						// 1000.
						int x = root.getWidth() - location[0] - mAnchor.getWidth();
						int y = root.getHeight() - location[1];

						mDlg.showAtLocation(mAnchor, Gravity.BOTTOM | Gravity.RIGHT, x, y);
						break;
					case LEFT_OF_ANCHOR:
					case RIGHT_OF_ANCHOR:
						throw new NotYetImplementedException();
				}
				return this;
			}

			@Override
			public DialogContent dismiss() {
				mDlg.dismiss();
				return this;
			}

			// Replaces any dismiss listener set at create() time, since a PopupWindow keeps only
			// one.
			@Override
			public void setOnDismissListener(final Dialog.ListenerOnDismiss listenerOnDismiss) {
				mDlg.setOnDismissListener(new PopupWindow.OnDismissListener() {
					@Override
					public void onDismiss() {
						listenerOnDismiss.onDismiss(mCreatedDialog, mIsCanceled);
					}
				});
			}

			// Has no effect when no title view was built, that is, when the builder had no
			// non-blank title.
			@Override
			public DialogContent setTitle(CharSequence title) {
				((ViewGroupButtons) mDlg.getContentView()).setTitle(title);
				return this;
			}

			@Override
			public DialogContent setTitle(int titleRes) {
				((ViewGroupButtons) mDlg.getContentView()).setTitle(titleRes);
				return this;
			}
		};
		return mCreatedDialog;
	}

	/**
	 * Wraps a framework Dialog whose whole window content is a ViewGroupButtons. This is used when
	 * no anchor is set.
	 */
	private DialogContent createDlgScrollable() {
		mCreatedDialog = new DialogContent() {
			private android.app.Dialog mDlg = new android.app.Dialog(mContext);
			private ViewGroupButtons mAssembledContentView;

			{

				// The no-title feature must be requested before setContentView. The dialog's own
				// title bar is dropped because ViewGroupButtons draws its own title.
				mDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);

				// Kept in a field so setTitle can reach the title view without casting the window
				// content.
				mAssembledContentView = new ViewGroupButtons(mContext);
				mDlg.setContentView(mAssembledContentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));

				// The same flag controls both the back-key cancel and the touch-outside cancel.
				mDlg.setCancelable(mCancelable);
				mDlg.setCanceledOnTouchOutside(mCancelable);
				// A cancel causes a dismiss afterwards, so this flag is already true when the
				// dismiss listener runs.
				mDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface d) {
						mIsCanceled = true;
					}
				});

				// fullscreen if there is not enough space for a status bar
				if (!UtilOrientation.isOrientationFittingForStatusBar(getContext())) {
					// Goes fullscreen when UtilOrientation says the current orientation does not
					// suit a status bar.
					mDlg.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}

				// take care that views respect a colored status bar (with SDK >= 21)
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					// The window must draw system bar backgrounds before a status bar color has
					// any effect.
					mDlg.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
					mDlg.getWindow().setStatusBarColor(fetchStatusbarColor());
				}
				// As in the popup path, this uses the builder's listener as it was at create()
				// time.
				if (mListenerOnDismiss != null) {
					mDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							mListenerOnDismiss.onDismiss(mCreatedDialog, mIsCanceled);
						}
					});
				}
				mDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						mIsCanceled = true;
					}
				});

				// Pans the window instead of resizing it when the keyboard opens, and keeps the
				// keyboard hidden when the dialog first appears.
				mDlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN |
						WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			}

			@Override
			public boolean isShowing() {
				return mDlg.isShowing();
			}

			// using primary dark color from theme for status bar
			@TargetApi(21)
			private int fetchStatusbarColor() {
				// Reads colorPrimaryDark from the theme. array.getColor falls back to 0 when the
				// attribute is missing, and the array is recycled afterwards.
				TypedValue value = new TypedValue();
				int attribute = value.data;
				TypedArray array = getContext().obtainStyledAttributes(attribute, new int[]{R.attr.colorPrimaryDark});
				int color = array.getColor(0, 0);
				array.recycle();
				return color;
			}


			@Override
			public DialogContent show() {
				mDlg.show();
				return this;
			}

			@Override
			public DialogContent dismiss() {
				mDlg.dismiss();
				return this;
			}

			// Replaces the listener set at create() time. A null argument is allowed, and the
			// dismiss is then simply ignored.
			@Override
			public void setOnDismissListener(final Dialog.ListenerOnDismiss<DialogContent> dismiss) {
				mDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						if (dismiss != null) {
							dismiss.onDismiss(mCreatedDialog, mIsCanceled);
						}
					}
				});
			}

			@Override
			public DialogContent setTitle(CharSequence title) {
				mAssembledContentView.setTitle(title);
				return this;
			}

			@Override
			public DialogContent setTitle(int titleRes) {
				mAssembledContentView.setTitle(titleRes);
				return this;
			}
		};
		return mCreatedDialog;
	}

	/**
	 * Only takes effect if called before create(), since the dialog copies the flag when it is
	 * built.
	 */
	@Override
	public DialogBuilder setCancelable(boolean set) {
		mCancelable = set;
		return this;
	}

	/**
	 * Adds a button whose click goes straight to the given view listener. The bar is created
	 * lazily on the first call, so a builder without buttons never gets a bar. Buttons added after
	 * create() are not shown, because the bar is read when the layout is assembled.
	 */
	@Override
	public DialogBuilderContent addButton(TextRes res, View.OnClickListener listener) {
		LinearLayout ll;


		if (mButtonBar == null) {
			ll = new LinearLayout(getContext(), null, R.attr.buttonBarStyle);
			mButtonBar = ll;
			mButtonBar.setOrientation(LinearLayout.HORIZONTAL);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				mButtonBar.setGravity(Gravity.RIGHT);
			}
		} else {
			ll = mButtonBar;
		}
		// Width of the divider drawn between buttons on pre-Lollipop devices.
		final int onePixel = UIProperties.dipToPix(1);

		android.widget.Button v = new AppCompatButton(mContext, null, android.R.attr.buttonBarButtonStyle);
		v.setText(res.getText(getContext()));
		v.setOnClickListener(listener);


		// From Lollipop on, buttons have a fixed 36dp height and 8dp padding on all sides.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			v.setHeight(UIProperties.dipToPix(36));
			v.setPadding(UIProperties.dipToPix(8), UIProperties.dipToPix(8), UIProperties.dipToPix(8), UIProperties.dipToPix(8));
		}

		LinearLayout.LayoutParams lp;
		// From Lollipop on, buttons wrap their text inside 8dp margins and sit right-aligned in
		// the bar. Before that, weight 1 splits the bar width equally among the buttons.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.setMargins(UIProperties.dipToPix(8), UIProperties.dipToPix(8), UIProperties.dipToPix(8), UIProperties.dipToPix(8));
		} else {
			lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		}

		// For every button after the first, Lollipop drops the left margin so neighbours are 8dp
		// apart instead of 16dp. Older versions instead put a 1px light grey divider in front of
		// the button.
		if (ll.getChildCount() > 0) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				lp.setMargins(UIProperties.dipToPix(0), UIProperties.dipToPix(8), UIProperties.dipToPix(8), UIProperties.dipToPix(8));
			} else {
				View divider = new View(getContext());
				divider.setBackgroundColor(Color.LTGRAY);
				ll.addView(divider, new ViewGroup.LayoutParams(onePixel, ViewGroup.LayoutParams.MATCH_PARENT));
			}

		}
		ll.addView(v, lp);

		return this;
	}

	@Override
	public DialogBuilderContent addButton(TextRes res, de.brilaro.android.core.ui.dialogs.OnClickListener listener) {

		return addButton(res, listener, null);
	}

	/**
	 * Like the other addButton, but the click calls the dialog listener with the created dialog.
	 * That dialog is read when the click happens, not when the button is added. If out is given,
	 * it receives the button before text and styling are applied.
	 */
	@Override
	public DialogBuilderContent addButton(TextRes res, de.brilaro.android.core.ui.dialogs.OnClickListener listener, RefObject<Button> out) {
		LinearLayout ll;


		if (mButtonBar == null) {
			ll = new LinearLayout(getContext(), null, R.attr.buttonBarStyle);
			mButtonBar = ll;
			mButtonBar.setOrientation(LinearLayout.HORIZONTAL);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				mButtonBar.setGravity(Gravity.RIGHT);
			}
		} else {
			ll = mButtonBar;
		}
		final int onePixel = UIProperties.dipToPix(1);

		android.widget.Button v = new AppCompatButton(mContext, null, android.R.attr.buttonBarButtonStyle);
		if (out != null) {
			out.set(v);
		}

		// Only API 21 and 22 get the fixed text color set here.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1 ) {
			v.setTextColor(Color.parseColor("#038B7D"));
		}

		v.setText(res.getText(getContext()));
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.onClick(mCreatedDialog);
			}
		});


		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			v.setHeight(UIProperties.dipToPix(36));
			v.setPadding(UIProperties.dipToPix(8), UIProperties.dipToPix(8), UIProperties.dipToPix(8), UIProperties.dipToPix(8));
		}

		LinearLayout.LayoutParams lp;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.setMargins(UIProperties.dipToPix(8), UIProperties.dipToPix(8), UIProperties.dipToPix(8), UIProperties.dipToPix(8));
		} else {
			lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		}

		if (ll.getChildCount() > 0) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				lp.setMargins(UIProperties.dipToPix(0), UIProperties.dipToPix(8), UIProperties.dipToPix(8), UIProperties.dipToPix(8));
			} else {
				View divider = new View(getContext());
				divider.setBackgroundColor(Color.LTGRAY);
				ll.addView(divider, new ViewGroup.LayoutParams(onePixel, ViewGroup.LayoutParams.MATCH_PARENT));
			}

		}
		ll.addView(v, lp);

		return this;
	}

	/**
	 * The OK, Cancel, Yes, No, Next and Back helpers below only supply a string resource for the
	 * label and delegate to addButton.
	 */
	@Override
	public DialogBuilderContent addButtonOk(de.brilaro.android.core.ui.dialogs.
													OnClickListener listener, RefObject<Button> out) {
		return addButton(TextRes.from(
				R.string.button_ok), listener, out);
	}

	@Override
	public DialogBuilderContent addButtonOk(de.brilaro.android.core.ui.dialogs.
													OnClickListener listener) {
		return addButton(TextRes.from(
				R.string.button_ok), listener);
	}

	@Override
	public DialogBuilderContent addButtonCancel(de.brilaro.android.core.ui.dialogs.
													    OnClickListener listener,
	                                            RefObject<Button> ref) {
		return addButton(TextRes.from(
				R.string.cancel), listener, ref);
	}

	@Override
	public DialogBuilderContent addButtonCancel(de.brilaro.android.core.ui.dialogs.
													    OnClickListener listener) {
		return addButton(TextRes.from(
				R.string.cancel), listener);
	}

	@Override
	public DialogBuilderContent addButtonYes(de.brilaro.android.core.ui.dialogs.
													 OnClickListener listener,
	                                         RefObject<Button> ref) {
		return addButton(TextRes.from(
				R.string.yes), listener, ref);
	}


	@Override
	public DialogBuilderContent addButtonNo(de.brilaro.android.core.ui.dialogs.
													OnClickListener listener,
	                                        RefObject<Button> ref) {
		return addButton(TextRes.from(
				R.string.no), listener, ref);
	}


	@Override
	public DialogBuilderContent addButtonNext(de.brilaro.android.core.ui.dialogs.
													  OnClickListener listener,
	                                          RefObject<Button> ref) {
		return addButton(TextRes.from(
				R.string.button_next), listener, ref);
	}


	@Override
	public DialogBuilderContent addButtonBack(de.brilaro.android.core.ui.dialogs.
													  OnClickListener listener,
	                                          RefObject<Button> ref) {
		return addButton(TextRes.from(
				R.string.button_back), listener, ref);
	}


	@Override
	public DialogBuilderContent addButtonYes(de.brilaro.android.core.ui.dialogs.
													 OnClickListener listener) {

		return addButton(TextRes.from(
				R.string.yes), listener, null);
	}


	@Override
	public DialogBuilderContent addButtonNo(de.brilaro.android.core.ui.dialogs.
													OnClickListener listener) {

		return addButton(TextRes.from(
				R.string.no), listener, null);
	}


	@Override
	public DialogBuilderContent addButtonNext(de.brilaro.android.core.ui.dialogs.
													  OnClickListener listener) {

		return addButton(TextRes.from(
				R.string.button_next), listener, null);
	}

	@Override
	public DialogBuilderContent addButtonBack(de.brilaro.android.core.ui.dialogs.
													  OnClickListener listener) {
		return addButton(TextRes.from(
				R.string.button_back), listener, null);
	}

	/**
	 * The flag is cleared before the checks. An exception therefore leaves vertical scrolling
	 * disabled, and a later attempt to put the title or buttons into the scroll view will also
	 * throw.
	 */
	@Override
	public DialogBuilderContent disableScrollView() {
		mScrollVerEnabled = false;
		if (mTitleInScrollView) {
			throw new
					IllegalStateException("Can't disable the scroll view, " +
					                              "while " +
					                              "putting " +
					                              "the " +
					                              "title " +
					                              "into " +
					                              "the " +
					                              "scroll " +
					                              "view" +
					                              ".");
		} else if (mButtonsInScrollView) {
			throw new IllegalStateException("Can't disable the scroll view, " +
					                                "while " +
					                                "putting " +
					                                "the " +
					                                "title " +
					                                "into " +
					                                "the " +
					                                "scroll " +
					                                "view" +
					                                ".");
		}
		return this;
	}

	/**
	 * Sets the flag before checking, so it stays set even when the exception is thrown.
	 */
	@Override
	public DialogBuilderContent putTitleIntoScrollView() {
		mTitleInScrollView = true;
		if (!mScrollVerEnabled) throw new IllegalStateException("Can't put the title into the scroll view, " +
				                                                        "while the scroll view is " +
				                                                        "disabled.");
		return this;
	}

	@Override
	public DialogBuilderContent putButtonsIntoScrollView() {
		mButtonsInScrollView = true;
		if (!mScrollVerEnabled) throw new IllegalStateException("Can't put the buttons into the scroll view, " +
				                                                        "while the scroll view is " +
				                                                        "disabled.");
		return this;
	}

	@Override
	public DialogBuilderContent enableScrollViewHorizontal() {
		mScrollHorEnabled = true;
		return this;
	}

	/**
	 * Lays out, top to bottom, the title, header line, content (or its scroll container), footer
	 * line and button bar, skipping any piece that does not exist. Its constructor reads the
	 * builder's fields, and onMeasure and onLayout handle only the pieces that were not put into
	 * the scroll view.
	 */
	private class ViewGroupButtons extends ViewGroup {
		/**
		 * 2dp before Lollipop and 1dp from Lollipop on. It is reserved in onMeasure whenever the
		 * title sits outside the scroll view.
		 */
		private final int mHeaderLineHeight;
		private final int mFooterLineHeight;
		/**
		 * The direct child holding the content. This is the ScrollView when vertical scrolling is
		 * on, otherwise the content view itself.
		 */
		private View mContentOrContainer;
		private View mViewHeaderLine;
		private View mViewFooterLine;
		private TextView mViewTitle;

		public ViewGroupButtons(Context context) {
			super(context);

			// create a thin line between title and content corresponding to the material design but within holo it is acceptable to be higher/darker
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				mHeaderLineHeight = UIProperties.dipToPix(2);
			} else {
				mHeaderLineHeight = UIProperties.dipToPix(1);
			}
			mFooterLineHeight = UIProperties.dipToPix(1);

			// The content view must have been set, otherwise this call throws. Its padding is
			// overwritten here.
			mContentView.setPadding(mContentPadding, mContentPadding, mContentPadding, mContentPadding);

			LinearLayout linearLayout = null;
			// A vertical LinearLayout inside the scroll view is needed only when the title or the
			// buttons scroll along with the content.
			if (mTitleInScrollView || mButtonsInScrollView) {
				linearLayout = new LinearLayout(mContext);
				linearLayout.setOrientation(LinearLayout.VERTICAL);
			}

			// Nesting is ScrollView, then an optional HorizontalScrollView, then an optional
			// LinearLayout, then the content. The 10dp minimum keeps the scroll view from
			// collapsing to zero height.
			if (mScrollVerEnabled) {
				ScrollView scrollView = new ScrollView(mContext);
				scrollView.setFocusable(true);
				scrollView.setMinimumHeight(UIProperties.dipToPix(10));

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					// hide header line, shown on scroll
					scrollView.getViewTreeObserver().addOnScrollChangedListener(() -> {
						// Shows the header line only while the content is scrolled away from the
						// top, so it works as a scroll cue on Lollipop and later.
						if (mContentOrContainer != null && mContentOrContainer instanceof ScrollView) {
							if (mContentOrContainer.getScrollY() != 0 && mViewHeaderLine != null) {
								mViewHeaderLine.setVisibility(VISIBLE);
							} else {
								if (mViewHeaderLine != null) {
									mViewHeaderLine.setVisibility(GONE);
								}
							}
						}
					});
				}

				if (linearLayout != null) {
					if (mScrollHorEnabled) {
						HorizontalScrollView horizontalScrollView = new HorizontalScrollView(mContext);
						horizontalScrollView.setFocusable(true);
						horizontalScrollView.setMinimumWidth(UIProperties.dipToPix(10));
						linearLayout.addView(mContentView);
						horizontalScrollView.addView(linearLayout);
						scrollView.addView(horizontalScrollView);
					} else {
						linearLayout.addView(mContentView);
						scrollView.addView(linearLayout);
					}
				} else {
					if (mScrollHorEnabled) {
						HorizontalScrollView horizontalScrollView = new HorizontalScrollView(mContext);
						horizontalScrollView.setFocusable(true);
						horizontalScrollView.setMinimumWidth(UIProperties.dipToPix(10));
						horizontalScrollView.addView(mContentView);
						scrollView.addView(horizontalScrollView);
					} else {
						scrollView.addView(mContentView);
					}
				}

				addView(scrollView);
				mContentOrContainer = scrollView;
			} else {
				addView(mContentView);
				mContentOrContainer = mContentView;
			}

			// A title is built only when its text is non-null and not blank. Otherwise mViewTitle
			// and mViewHeaderLine stay null and the title setters do nothing.
			if (mTitle != null && mTitle.getText(context) != null && !mTitle.getText(context).trim().isEmpty()) {

				mViewTitle = new TextView(mContext);
				mViewTitle.setGravity(android.view.Gravity.LEFT);

				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
					mViewTitle.setTextColor(Color.parseColor("#038B7D"));
				} else {
					mViewTitle.setTextColor(Color.BLACK);
					mViewTitle.setTypeface(null, Typeface.BOLD);
				}
				mViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
				mViewTitle.setPadding(mContentPadding, mContentPadding, mContentPadding, mContentPadding);
				mViewTitle.setText(mTitle.getText(mContext));

				mViewHeaderLine = new View(mContext);
				mViewHeaderLine.setPadding(0, 0, 0, mContentPadding);

				if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
					mViewHeaderLine.setBackgroundColor(Color.parseColor("#038B7D"));
				} else {
					mViewHeaderLine.setBackgroundColor(Color.LTGRAY);

					// Just after construction the scroll position is 0, so this normally starts
					// the line as GONE until the scroll listener shows it.
					if (mContentOrContainer != null && mContentOrContainer instanceof ScrollView && mContentOrContainer.getScrollY() != 0) {
						mViewHeaderLine.setVisibility(VISIBLE);
					} else {
						mViewHeaderLine.setVisibility(GONE);
					}
				}

				// Both views are inserted at index 0, header line first, so the resulting order is
				// title, header line, content.
				if (mTitleInScrollView) {
					linearLayout.addView(mViewHeaderLine, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mHeaderLineHeight));
					linearLayout.addView(mViewTitle, 0);
				} else {
					addView(mViewTitle);
					addView(mViewHeaderLine);
				}
			}

			// A bar with no buttons is not added. The footer line is added to the hierarchy only
			// before Lollipop.
			if (mButtonBar != null && mButtonBar.getChildCount() > 0) {
				mViewFooterLine = new View(mContext);
				mViewFooterLine.setBackgroundColor(Color.LTGRAY);

				if (mButtonsInScrollView) {
					if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
						linearLayout.addView(mViewFooterLine, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mFooterLineHeight));
					}

					linearLayout.addView(mButtonBar);
				} else {
					if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
						addView(mViewFooterLine);
					}

					addView(mButtonBar);
				}
			}
		}

		@TargetApi(13)
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Caps width and height at 90% of the display. For example, a 1080 px wide display
			// gives screenWidth = 972.
			final WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
			final Display display = wm.getDefaultDisplay();

			int screenWidth;
			int screenHeight;

			if (API.getSdkVersion() >= 13) {
				Point size = new Point();
				display.getSize(size);
				screenWidth = (int) (0.9f * size.x);
				screenHeight = (int) (0.9f * size.y);
			} else {
				screenWidth = (int) (0.9f * display.getWidth());
				screenHeight = (int) (0.9f * display.getHeight());
			}

			final int maxWidth;
			final int maxHeight;


			// A SizeSpec fully replaces the incoming specs. Without one, the width is capped at
			// 90% of the screen while the width mode and the height still come from the parent.
			if (mSizeSpec != null) {
				final Vec2i dim = mSizeSpec.getSpec(mContext, widthMeasureSpec, heightMeasureSpec);
				widthMeasureSpec = dim.x;
				heightMeasureSpec = dim.y;

				maxWidth = View.MeasureSpec.getSize(widthMeasureSpec);
				maxHeight = View.MeasureSpec.getSize(heightMeasureSpec);
			} else {
				maxWidth = screenWidth;
				maxHeight = View.MeasureSpec.getSize(heightMeasureSpec);
			}

			final int contentWidthMode = View.MeasureSpec.getMode(widthMeasureSpec);
			final int widthModeMax = View.MeasureSpec.getMode(widthMeasureSpec);
			final int heightModeMax = View.MeasureSpec.getMode(heightMeasureSpec);

			// An UNSPECIFIED mode means no limit. Otherwise the padding is subtracted from the
			// cap.
			final int maximumWidth = widthModeMax == View.MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : maxWidth - getPaddingLeft() - getPaddingRight();
			final int maximumHeight = heightModeMax == View.MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : maxHeight - getPaddingTop() - getPaddingBottom();

			int childWidthMeasureSpec;
			int childHeightMeasureSpec;
			// Children never get more height than maximumHeight. Their width is only exact when
			// the parent's width is exact.
			childWidthMeasureSpec = View.MeasureSpec.makeMeasureSpec(maximumWidth,
					contentWidthMode == View.MeasureSpec.EXACTLY ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST);
			childHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(maximumHeight, View.MeasureSpec.AT_MOST);

			// Measure title
			int occupiedByFix = 0;
			// These widths stay 0 when the title or buttons are missing or sit inside the scroll
			// view, so they do not affect the final width.
			int widthOfTitle = 0;
			int widthOfButtons = 0;
			if (mViewTitle != null && !mTitleInScrollView) {
				mViewTitle.measure(childWidthMeasureSpec, childHeightMeasureSpec);
				occupiedByFix += mViewTitle.getMeasuredHeight() + mHeaderLineHeight;
				widthOfTitle = mViewTitle.getMeasuredWidth();
			}

			if (mButtonBar != null && !mButtonsInScrollView) {
				mButtonBar.measure(childWidthMeasureSpec, childHeightMeasureSpec);
				widthOfButtons = mButtonBar.getMeasuredWidth();
				occupiedByFix += mButtonBar.getMeasuredHeight() + mFooterLineHeight;
			}

			// The content gets what remains after the fixed parts. For example, with maximumHeight
			// 1500, a 100 px title with a 1 px line and a 120 px bar with a 1 px line, the content
			// is limited to AT_MOST 1278.
			childHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(maximumHeight - occupiedByFix, View.MeasureSpec.AT_MOST);

			// With FILL or FILL_HORIZONTAL gravity the content is stretched to the width of the
			// widest fixed part. For example, content measured at 300 px under a 500 px button bar
			// is measured again with EXACTLY 500.
			if (mGravity != null && (mGravity == (Gravity.FILL) || mGravity == (Gravity.FILL_HORIZONTAL))) {
				if (contentWidthMode == View.MeasureSpec.EXACTLY) {
					childWidthMeasureSpec = View.MeasureSpec.makeMeasureSpec(maximumWidth, View.MeasureSpec.EXACTLY);
				} else {
					// we have to measure the content but also the title and the buttons row and the maximum of that will be our width
					childWidthMeasureSpec = View.MeasureSpec.makeMeasureSpec(maximumWidth, View.MeasureSpec.AT_MOST);

					// A trial measure is needed only when a title or button bar outside the scroll
					// view could be wider than the content.
					if ((mViewTitle != null && !mTitleInScrollView) || (mButtonBar != null && !mButtonsInScrollView)) {
						mContentOrContainer.measure(childWidthMeasureSpec, childHeightMeasureSpec);
						int reqWidth = mContentOrContainer.getMeasuredWidth();
						if (mViewTitle != null) {
							reqWidth = Math.max(reqWidth, mViewTitle.getMeasuredWidth());
						}
						if (mButtonBar != null) {
							reqWidth = Math.max(reqWidth, mButtonBar.getMeasuredWidth());
						}
						if (reqWidth > mContentOrContainer.getMeasuredWidth()) {
							childWidthMeasureSpec = View.MeasureSpec.makeMeasureSpec(reqWidth, View.MeasureSpec.EXACTLY);
						}
					}
				}
			} else {
				childWidthMeasureSpec = View.MeasureSpec.makeMeasureSpec(maximumWidth, View.MeasureSpec.AT_MOST);
			}

			// measure content
			mContentOrContainer.measure(childWidthMeasureSpec, childHeightMeasureSpec);
			// now we know how large our content actually is, so check min spec
			if (mSizeSpec != null) {
				// Raises the content to the SizeSpec minimums, capped at 90% of the screen. With
				// screenWidth 972 and content measured at 250 px, a minimum of 400 gives EXACTLY
				// 400, while a minimum of 1200 gives EXACTLY 972.
				Integer minWith = null;
				if (mSizeSpec.getContentMinWidth() != null && mSizeSpec.getContentMinWidth() > mContentOrContainer.getMeasuredWidth()
						&& mSizeSpec.getContentMinWidth() < screenWidth) {
					minWith = View.MeasureSpec.makeMeasureSpec(mSizeSpec.getContentMinWidth(), View.MeasureSpec.EXACTLY);
				} else if (mSizeSpec.getContentMinWidth() != null && mSizeSpec
						.getContentMinWidth() > mContentOrContainer.getMeasuredWidth()) {
					minWith = View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.EXACTLY);
				}

				Integer minHeight = null;
				if (mSizeSpec.getContentMinHeight() != null && mSizeSpec.getContentMinHeight() > mContentOrContainer.getMeasuredHeight()
						&& mSizeSpec.getContentMinHeight() < screenHeight) {
					minHeight = View.MeasureSpec.makeMeasureSpec(mSizeSpec.getContentMinHeight(), View.MeasureSpec.EXACTLY);
				} else if (mSizeSpec.getContentMinHeight() != null && mSizeSpec
						.getContentMinHeight() > mContentOrContainer.getMeasuredHeight()) {
					minHeight = View.MeasureSpec.makeMeasureSpec(screenHeight, View.MeasureSpec.EXACTLY);
				}

				// The content is measured a second time only when a minimum actually applied.
				if (minWith != null || minHeight != null) {
					mContentOrContainer.measure(minWith != null ? minWith : childWidthMeasureSpec, minHeight != null ? minHeight : childHeightMeasureSpec);
				}
			}


			// Height sums the content, the space reserved for the fixed parts and the padding.
			// Width is the widest of title, content and buttons, and padding is added only at
			// setMeasuredDimension.
			int totalHeight = mContentOrContainer.getMeasuredHeight() + occupiedByFix + getPaddingTop() + getPaddingBottom();
			int totalWidth = Math.max(Math.max(widthOfTitle, mContentOrContainer.getMeasuredWidth()), widthOfButtons);
			// measure title, buttons and lines again with the final width
			childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(totalWidth, MeasureSpec.EXACTLY);
			// Title, bar and lines are measured again at the final width so they span the whole
			// dialog. The lines get their fixed heights exactly.
			childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(maximumHeight, MeasureSpec.AT_MOST);
			if (mViewTitle != null && !mTitleInScrollView) {
				mViewTitle.measure(childWidthMeasureSpec, childHeightMeasureSpec);
			}

			if (mButtonBar != null && !mButtonsInScrollView) {
				mButtonBar.measure(childWidthMeasureSpec, childHeightMeasureSpec);
			}

			if (mViewHeaderLine != null && !mTitleInScrollView) {
				final int headerLineHeightMax = MeasureSpec.makeMeasureSpec(mHeaderLineHeight, MeasureSpec.EXACTLY);
				mViewHeaderLine.measure(childWidthMeasureSpec, headerLineHeightMax);
			}

			if (mViewFooterLine != null && !mButtonsInScrollView) {
				final int footerLineHeightMax = MeasureSpec.makeMeasureSpec(mFooterLineHeight, MeasureSpec.EXACTLY);
				mViewFooterLine.measure(childWidthMeasureSpec, footerLineHeightMax);
			}

			setMeasuredDimension(totalWidth + getPaddingLeft() + getPaddingRight(), totalHeight);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			// Stacks the children from the top padding down, in the same order onMeasure reserved
			// space for them.
			int left = getPaddingLeft();
			int top = getPaddingTop();

			if (mViewTitle != null && !mTitleInScrollView) {
				mViewTitle.layout(left, top, left + mViewTitle.getMeasuredWidth(), top + mViewTitle.getMeasuredHeight());
				top += mViewTitle.getMeasuredHeight();

				if (mViewHeaderLine != null) {
					mViewHeaderLine.layout(left, top, left + mViewHeaderLine.getMeasuredWidth(), top + mViewHeaderLine.getMeasuredHeight());
					top += mViewHeaderLine.getMeasuredHeight();
				}
			}

			// Centers the content horizontally. For example, a 600 px wide group with 500 px
			// content gives mid = 300 - 250 = 50.
			int mid = getMeasuredWidth() / 2 - mContentOrContainer.getMeasuredWidth() / 2;
			mContentOrContainer.layout(mid, top, mid + mContentOrContainer.getMeasuredWidth(), top + mContentOrContainer
					.getMeasuredHeight());
			top += mContentOrContainer.getMeasuredHeight();

			// The footer line and button bar start at x = 0 and span the width they were measured
			// with.
			if (mButtonBar != null && !mButtonsInScrollView) {
				mViewFooterLine.layout(0, top, mViewFooterLine.getMeasuredWidth(), top + mViewFooterLine.getMeasuredHeight());
				top += mViewFooterLine.getMeasuredHeight();

				mButtonBar.layout(0, top, mButtonBar.getMeasuredWidth(), top + mButtonBar.getMeasuredHeight());
			}
		}

		/**
		 * Does nothing when no title view was built during construction.
		 */
		public void setTitle(CharSequence title) {
			if (mViewTitle != null) {
				mViewTitle.setText(title);
			}
		}

		public void setTitle(int titleRes) {
			if (mViewTitle != null) {
				mViewTitle.setText(titleRes);
			}
		}
	}
}
