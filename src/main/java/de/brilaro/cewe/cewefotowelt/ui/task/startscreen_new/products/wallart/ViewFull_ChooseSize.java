/*
 * Full-screen size step, built like the aspect step: a ViewChooseSize writes into the shared
 * WallDecoSelection, a chosen size enables Next, and repeating the same size advances. It can also
 * be the final step, in which case moving on opens the editor with the finished selection.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.wallart;

import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.UtilActionbar;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.wallart.views.ViewChooseSize;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewSelState;
import de.brilaro.cewe.resources.ArticleCategory;

import std.Procedure;

public class ViewFull_ChooseSize extends AbsViewSelState<SelectionStateWallArt>
{

	private boolean mHasNextChoice;

	public ViewFull_ChooseSize(ViewContext viewContext, SelectionStateWallArt selectionState)
	{
		super(viewContext, selectionState);
		init();
	}

	private void init()
	{
		ViewChooseSize chooseSize = new ViewChooseSize(getContext(), getViewContext().getArticleProvider(), getState().getWallDecoSelection());
		addView(chooseSize);
		chooseSize.setOnChoice(new Procedure<ArticleCategory>()
		{
			ArticleCategory lastChoice = chooseSize.getSelection();

			@Override
			public void apply(ArticleCategory articleCategory)
			{
				mHasNextChoice = articleCategory != null;
				onApplyState();
				// A repeated tap advances only when a further level exists; on the last level the
				// Next button is the only way into the editor.
				if(mHasNextChoice && articleCategory == lastChoice)
				{
					// The level list is recomputed here, so it reflects what the size choice wrote
					// into the deco selection, such as an article id that makes WALLHOLDER
					// available.
					if(getState().nextChoice() != null)
					{
						switchToNextChoice();
					}
				}
				lastChoice = articleCategory;
			}
		});
	}

	@Override
	protected void onApplyState()
	{
		super.onApplyState();
		UtilActionbar.configureWithTitle(getViewContext(), false, getState().getActionBarTitle(getViewContext()), () -> {

			if(mHasNextChoice)
			{
				getViewContext().getActionbarConfigurator().showNext(item -> switchToNextChoice());
			}

		}, this::onClickBackButton);
	}

	@Override
	public void switchToNextChoice()
	{
		// last step: open the editor
		if(getState().nextChoice() == null)
		{
			super.switchToNextChoice();
			UtilWallArt.goToEditor(getContext(), getState().getWallDecoSelection());
		}
		else
		{
			super.switchToNextChoice();
		}
	}

	@Override
	public void setup()
	{
		removeAllViews();
		init();
	}
}
