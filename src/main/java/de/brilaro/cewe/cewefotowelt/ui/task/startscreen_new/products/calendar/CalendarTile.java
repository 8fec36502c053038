/*
 * Start-screen tile for the calendar selection state. initContent returns an article tile at once
 * and fills it on a worker thread from the option selected last: image, optional title and
 * subtitle, the lowest price over the articles matching the choices made, and an info action.
 * switchToNextChoice advances the state. Once no further choice exists, it resolves the choices to
 * exactly one article and either opens the advent-calendar editor or sets the calendar assistant
 * as the next forward step. Detaching interrupts the worker.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.calendar;

import android.view.View;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.adventcalendar.CWProjectAdventCalendar;
import de.brilaro.cewe.applib.calendar.ui.task.assistent.UIS_AssistentStyleCAL;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.model.UtilProductInfo;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.UtilSelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewSelStateTile;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateChoicePage;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewTileArticle;
import de.brilaro.cewe.cewefotowelt.ui.task.util.UtilProject;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.ThreadUtils;

import java.util.List;

public class CalendarTile extends AbsViewSelStateTile<SelectionStateCalendar> {
	/**
	 * Worker thread, passed back into ThreadUtils.switchThread on each initContent call and
	 * replaced by its result; interrupted on detach.
	 */
	Thread mInit;

	public CalendarTile(ViewContext ctx, SelectionStateCalendar state,
						ViewSelStateChoicePage.ListenerSwitchToNextState sti,
						SelectionStateCalendar.Option selected) {
		super(ctx, state, sti);
	}


	@Override
	protected synchronized View initContent() {
		final ViewTileArticle tileArticle = new ViewTileArticle(getContext());
		mInit = ThreadUtils.switchThread(mInit, () -> {
			try {
				final SelectionStateCalendar.Option selectedOption = getState().getOptionSelectedLast();

				tileArticle.setImage(selectedOption.image);

				// A resource id of 0 means absent, so each option's title, subtitle and info text
				// are optional.
				if (selectedOption.title != 0) {
					tileArticle.setTitle(getContext().getResources().getString(selectedOption.title));
				}
				if (selectedOption.subtext != 0) {
					tileArticle.setSubtitle(getContext().getResources().getString(selectedOption.subtext));
				}
				if (selectedOption.showPrice) {
					final ArticleProvider provider = AbsApplicationCewe.getCeweResources(getContext()).getArticleProvider();
					// The price shown is the lowest over every article whose categories match
					// mChoicesMade.
					final List<Integer> list = provider.getArticlesByCategories(getState().mChoicesMade);
					tileArticle.setPrice(UtilProductInfo.getLowestPrice(list, provider, getContext()));
				}
				if (selectedOption.infoText != 0 || selectedOption.useSubProductInfo) {
					// Tapping info forks a thread that builds the info view and sets its state,
					// then shows it as a dialog through main.runLater; an interrupt while showing
					// is ignored.
					tileArticle.setInfoAction(() -> Forked.fork(() -> {
						ViewProductInfoCalendar viewProductInfoCalendar = new ViewProductInfoCalendar(getContext());
						viewProductInfoCalendar.setState(getState());
						main.runLater(() -> {
							try {
								viewProductInfoCalendar.showAsDialog(getViewContext());
							} catch (InterruptedException e1) {
								//abort
							}
						});
					}));
				}


			} catch (InterruptedException e) {
				//abort
			}
		});
		return tileArticle;
	}


	@Override
	protected void onDetachedFromWindow() {
		if (mInit != null) {
			mInit.interrupt();
		}
		super.onDetachedFromWindow();
	}

	@Override
	public void switchToNextChoice() {
		// A true result means another choice was opened; false means the choices are complete.
		if (UtilSelectionState.switchToNextChoice(getViewContext(), getState())) {
			//fine, load the next selection dialog
		} else {
			//oh, this is the final choice -> do not open a dialog but instead call the callback
			final ArticleCategory[] categories = getState().mChoicesMade;
			final ArticleProvider ap = getViewContext().getArticleProvider();
			final List<Integer> articles = ap.getArticlesByCategories(categories);
			// The completed choices must identify exactly one article; zero or several throw
			// IllegalStateException.
			if (articles.size() != 1) {
				throw new IllegalStateException("num of articles != 1");
			}

			final int articleId = articles.get(0);

			//TODO introduce a product caregory
			if (categories[0] == ArticleCategory.AdventCalendar) {
				UtilProject.goToEditor(CWProjectAdventCalendar.class,
						getContext(),
						"clicking on advent calendar",
						(c, n) -> c.initEmpty(articleId, n, UtilWDYPPM.Orientation.DEFAULT));
			} else {
				final UIController controller = de.brilaro.cewe.cewefotowelt.ui.UIController.getInstance(getContext());
				// Registers a supplier that builds UIS_AssistentStyleCAL for articleId with the
				// app's own controller instance.
				UIController.getInstance(getContext()).setGoingForward(() -> {
					UIS_AssistentStyleCAL handler = new UIS_AssistentStyleCAL(controller, articleId);
					return handler;
				});
			}
		}


	}
}
