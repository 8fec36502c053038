/*
 * Full-page step of the photo selection in which the user picks a size through an embedded
 * ViewChooseSize. Each choice updates whether a further step is possible and reapplies the state,
 * so the action bar shows the Next action only when something is chosen. When the selection state
 * has no further choice, advancing opens the editor for the chosen format.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photos;

import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.UtilActionbar;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.wallart.views.ViewChooseSize;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewSelState;
import de.brilaro.cewe.resources.ArticleCategory;

import std.Procedure;

public class ViewFull_PhotoChooseSize extends AbsViewSelState<SelectionStatePhotos> {
	/**
	 * True while the chooser holds a non-null choice, and read when the action bar is rebuilt.
	 */
	private boolean mHasNextChoice;

	public ViewFull_PhotoChooseSize(ViewContext viewContext, SelectionStatePhotos state) {
		super(viewContext, state);
		init();
	}

	private void init() {
		ViewChooseSize viewChooseSize = new ViewChooseSize(getContext(), getViewContext().getArticleProvider(), getState().getWallDecoSelection());
		addView(viewChooseSize);
		viewChooseSize.setOnChoice(new Procedure<ArticleCategory>() {
			ArticleCategory lastChoice = viewChooseSize.getSelection();
			@Override public void apply(ArticleCategory choice) {
				// A null choice clears the flag, and reapplying the state then rebuilds the action
				// bar without Next.
				mHasNextChoice = choice != null;
				onApplyState();
				lastChoice = choice;
			}
		});
	}

	@Override protected void onApplyState() {
		super.onApplyState();
		UtilActionbar.configureWithTitle(getViewContext(), false, getState().getActionBarTitle(getViewContext()), () -> {
			if(mHasNextChoice) {
				getViewContext().getActionbarConfigurator().showNext((item) -> switchToNextChoice());
			}
		}, this::onClickBackButton);
	}

	@Override public void switchToNextChoice() {
		if(getState().nextChoice() == null) {
			super.switchToNextChoice();
			// The editor is opened after the superclass has advanced, using the format's category
			// and the state's wall deco selection.
			UtilPhoto.goToEditor(getContext(), getState().getFormat().getArticleCategory(), getState().getWallDecoSelection());
		} else {
			super.switchToNextChoice();
		}
	}

	/**
	 * Rebuilds the chooser from the current state by discarding the old child views.
	 */
	@Override public void setup() {
		removeAllViews();
		init();
	}
}
