/*
 * Full-screen aspect step: embeds a ViewChooseAspect bound to the state's WallDecoSelection and,
 * on each choice, rebuilds the action bar so a Next button appears once an aspect is chosen.
 * Picking the aspect that is already selected a second time advances at once.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.wallart;

import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.UtilActionbar;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.wallart.views.ViewChooseAspect;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewSelState;
import de.brilaro.cewe.resources.ArticleCategory;

import std.Procedure;

public class ViewFull_ChooseAspect extends AbsViewSelState<SelectionStateWallArt>
{

	/**
	 * True after a non-null aspect was reported; read by the action bar callback to decide whether
	 * to show Next.
	 */
	private boolean mHasNextChoice;

	public ViewFull_ChooseAspect(ViewContext viewContext, SelectionStateWallArt selectionState)
	{
		super(viewContext, selectionState);
		init();
	}

	private void init()
	{
		ViewChooseAspect chooseAspect = new ViewChooseAspect(getContext(), getViewContext().getArticleProvider(), getState().getWallDecoSelection());
		addView(chooseAspect);
		chooseAspect.setOnChoice(new Procedure<ArticleCategory>()
		{
			// Seeded with the current selection, so tapping the aspect that was already selected
			// when the view opened advances on the first tap.
			ArticleCategory lastChoice = chooseAspect.getSelection();

			@Override
			public void apply(ArticleCategory articleCategory)
			{
				mHasNextChoice = articleCategory != null;
				onApplyState();
				// choosing the same aspect twice moves on to the next step
				if(mHasNextChoice && articleCategory == lastChoice)
				{
					switchToNextChoice();
				}
				lastChoice = articleCategory;
			}
		});
	}

	@Override
	protected void onApplyState()
	{
		super.onApplyState();
		// Rebuilt after every choice, so clearing the aspect (null) also removes the Next button.
		UtilActionbar.configureWithTitle(getViewContext(), false, getState().getActionBarTitle(getViewContext()), () -> {

			if(mHasNextChoice)
			{
				getViewContext().getActionbarConfigurator().showNext(item -> switchToNextChoice());
			}

		}, this::onClickBackButton);
	}

	@Override
	public void setup()
	{
		// Rebuilding re-seeds lastChoice from the current selection; mHasNextChoice keeps its
		// value.
		removeAllViews();
		init();
	}


}
