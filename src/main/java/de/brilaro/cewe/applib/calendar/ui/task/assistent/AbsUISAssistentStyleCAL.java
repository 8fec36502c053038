/*
 * Base for a calendar style-picker step of the assistant. Subclasses supply the style list and the
 * caption and drawable lookups for each style; this class turns them into sorted, renumbered tiles
 * with one item preselected. The constructor adds a full-size image viewer over the step, and
 * createContentView then builds the vertical options view from getStyles. Back presses reach the
 * image viewer before the assistant. Measuring and layout place that viewer over the step,
 * starting half a toolbar height down.
 */
package de.brilaro.cewe.applib.calendar.ui.task.assistent;

import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.filepicker.ExpandedImageView;
import de.brilaro.cewe.applib.calendar.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.assistent.AbsUISAssistent;
import de.brilaro.cewe.applib.core.ui.task.assistent.AbsViewProjectOptions;
import de.brilaro.cewe.applib.core.ui.task.assistent.ViewKey;
import de.brilaro.cewe.applib.core.ui.task.assistent.ViewProjectOptionsVertical;
import de.brilaro.cewe.applib.core.ui.task.assistent.model.InfoAssistent;
import de.brilaro.cewe.resources.Item;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;

import org.slf4j.LoggerFactory;

public abstract class AbsUISAssistentStyleCAL extends
		AbsUISAssistent<UIController<?>, WDYActivity> {

	private int mPadding = UIProperties.dipToPix(100, 75, 50); // base size for
																// the height of
																// the key view
	private ViewKey mViewKey;
	/**
	 * Created in the constructor. It gets the first chance at back presses and is placed over the
	 * content on every layout pass.
	 */
	protected ExpandedImageView mExpandedImageView;
	protected AbsViewProjectOptions mViewProjectOptions;

	public AbsUISAssistentStyleCAL(UIController ctrl, InfoAssistent settings)
			throws SwitchingException {
		super(ctrl, settings, false);
		setBackgroundColor(-10197916, false);

		int padding = UIProperties.dipToPix(50, 25);
		int background = R.drawable.default_structured_background;
		mExpandedImageView = new ExpandedImageView(mController);
		// The bottom padding is twice the other sides: with a padding value p, the image insets
		// are p, p, p and 2p.
		mExpandedImageView.setImagePadding(padding, padding, padding,
				padding * 2);
		// Tapping does not close the viewer; back presses reach it through goBack instead.
		mExpandedImageView.setClickToCloseEnabled(false);
		mExpandedImageView.setActionButtonVisibility(View.VISIBLE);
		mExpandedImageView.setColorActionButton(de.brilaro.cewe.applib.core.R.color.cd_main);
		mExpandedImageView.setBackgroundResource(background);
		mExpandedImageView
				.setIconActionButton(de.brilaro.cewe.applib.core.R.drawable.ic_navigate_next_white_48dp);

		addView(mExpandedImageView);
	}

	@Override
	protected void createContentView() {
		mViewProjectOptions = new ViewProjectOptionsVertical((UIController<?>)mController, ViewGroup.LayoutParams.MATCH_PARENT,
				mController.getWidth(), mController.getHeight()) {

			@Override
			protected View getHeader() {
                TextView txv = new TextView(getContext());
                txv.setText(R.string.assistant_calendar_multicolor_text);
                txv.setGravity(Gravity.CENTER_HORIZONTAL);
                txv.setTextColor(getContext().getResources().getColor(R.color.fg_80));
                int padding = (int) getContext().getResources().getDimension(R.dimen.defaultPadding);
                txv.setPadding(padding,padding,padding,padding);
				return txv;
			}

		};
		// Tiles come from getStyles, which has already marked one item as selected; taps on a tile
		// are forwarded to nextView.
		mViewProjectOptions.setInformationTiles(getStyles(),
				isSingleRow(), null);
		mViewProjectOptions.setListernerAssistent(view -> nextView(view));
		setContentView(mViewProjectOptions);
	}

	@Override
	protected boolean goBack() {
		// The image viewer may consume the back press first, and only when it declines does the
		// assistant navigate back.
		if (mExpandedImageView != null && mExpandedImageView.onBackButtonPress()) {
			return true;
		}
		return super.goBack();
	}

	protected abstract int getStyleResIdImage(final String styleId);

	protected abstract int getStyleResIdCaption(final String styleId);

	protected abstract Future<Drawable> getStyleDrawable(final String styleId);

	protected abstract boolean isSingleRow();

	@Override
	protected boolean isPriceInformationVisible() {
		return false;
	}

	@Override
	public boolean dispatchBackButtonClick() {
		// Hardware back follows the same order as goBack.
		return goBack();
	}

	protected abstract List<Item> getList() throws Exception;

	protected List<AssistentItem> getStyles() {
		List<AssistentItem> assistentesItems = new ArrayList<>();

		try {
			// An exception from getList or from any lookup ends the loop. Items built so far are
			// kept and are still sorted and selected below.
			List<Item> list = getList();
			for (Item item : list) {
				String id = item.getId();

				AssistentItem as = new AssistentItem();

				int rsc = getStyleResIdCaption(id);
				// A caption resource id of 0 means the style has no caption, so it is shown as an
				// empty string.
				if (rsc == 0) {
					as.setCaption("");
				} else {
					as.setCaption(mContext.getString(rsc));
				}

				as.setId(item.getId());
				as.setOrder(item.getViewOrder());
				as.setSelectionOrder(item.getSelectOrder());
				as.setDrawableResource(0);
				// getStyleDrawable is called twice, so the small and big images are separate
				// futures for the same style.
				as.setSmallDrawable(getStyleDrawable(id));
				as.setBigDrawable(getStyleDrawable(id));
				as.setIsMulticolor(true);
				assistentesItems.add(as);
			}
		} catch (Exception ex) {
			LoggerFactory.getLogger(getClass()).warn(
					"failed to get styles", ex);
		}

		Collections.sort(assistentesItems, new AssistentItemComparator());
		// Selection order is renumbered 0..n-1 in comparator order, replacing each Item's own
		// select order; for example, three sorted items get 0, 1 and 2.
		for (int i = 0; i < assistentesItems.size(); i++) {
			assistentesItems.get(i).setSelectionOrder(i);
		}
		selectedBestCandidate(assistentesItems);
		return assistentesItems;
	}

	protected void selectedBestCandidate(List<AssistentItem> assistentesItems) {
		List<AssistentItem> copyItems = new ArrayList<>(assistentesItems);
		// Sorting a copy by the renumbered selection order keeps the caller's list untouched; the
		// small indices make the subtraction comparator exact.
		Collections.sort(copyItems, (lhs, rhs) -> lhs.getSelectionOrder()-rhs.getSelectionOrder());

		for (int i = 0; i < copyItems.size(); i++) {
			AssistentItem item = copyItems.get(i);

			// Without a preferred style from the settings, the loop stops and the first item is
			// chosen below.
			if (mSettings.getStyle() == null) {
				// no best candidate from outside found
				break;
			}
			if (item.getId().equals(mSettings.getStyle())) {
				// best candidate found
				item.setSelected(true);
				return;
			}
		}
		// Reached when no style matched or none was preset. For example, preset "B" over A, B, C
		// selects B, while preset "X" selects A. An empty list leaves nothing selected.
		if (!copyItems.isEmpty()) {
			copyItems.get(0).setSelected(true);
		}
	}

	@Override
	public String getName() {
		return "Assistent style";
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		if (mViewKey != null)
			mViewKey.measure(
					widthMeasureSpec,
					View.MeasureSpec.makeMeasureSpec((int) (mPadding / 1.5),
							View.MeasureSpec.EXACTLY));

		// The image viewer receives the same measure specs as this view, so it can cover the whole
		// step.
		mExpandedImageView.measure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		if (mViewKey != null)
			mViewKey.layout(l, mController.getHeight()
					- mViewKey.getMeasuredHeight(), r, mController.getHeight());

		mExpandedImageView.layout(0, (mController.getActionbarConfigurator()
				.getToolbarHeight() / 2), r, b);// offset toolbarheight to
												// ensure backbutton of image
												// viewer is shown under toolbar
	}

}
