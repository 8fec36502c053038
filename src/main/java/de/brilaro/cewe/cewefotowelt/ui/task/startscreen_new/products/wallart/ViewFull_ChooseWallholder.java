/*
 * Full-screen wallholder step for wall-deco materials: a ViewChooseWallholder writes into the
 * shared WallDecoSelection and any choice enables Next. WALLHOLDER is the last entry of every
 * level list that contains it, so Next normally leads straight to the editor.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.wallart;

import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.UtilActionbar;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.wallart.views.ViewChooseWallholder;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewSelState;
import de.brilaro.cewe.resources.AddonCategory;

import std.Procedure;

public class ViewFull_ChooseWallholder extends AbsViewSelState<SelectionStateWallArt>
{

	private boolean mHasNextChoice;

	public ViewFull_ChooseWallholder(ViewContext viewContext, SelectionStateWallArt selectionState)
	{
		super(viewContext, selectionState);
		init();
	}

	private void init()
	{
		ViewChooseWallholder chooseWallholder = new ViewChooseWallholder(getContext(), getViewContext().getArticleProvider(), getState().getWallDecoSelection());
		addView(chooseWallholder);
		chooseWallholder.setOnChoice(new Procedure<AddonCategory>()
		{
			@Override
			public void apply(AddonCategory addonCategory)
			{
				// The reported value is ignored; any callback, even null, enables Next, and there
				// is no repeated-tap advance as on the aspect and size steps.
				mHasNextChoice = true;
				onApplyState();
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
