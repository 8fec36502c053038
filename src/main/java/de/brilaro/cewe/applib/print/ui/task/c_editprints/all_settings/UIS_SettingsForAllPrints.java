/*
 * Screen state that shows the shared print settings view for a prints project. The constructor
 * registers the project, builds the view and loads the available formats off the main thread,
 * choosing the format source by project type. When the user confirms, a second background task
 * reads the chosen settings from the view. It writes them as the project's last used defaults and
 * onto every print, saves the project and moves forward to the next screen. The view is the only
 * state the two tasks share.
 */
package de.brilaro.cewe.applib.print.ui.task.c_editprints.all_settings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.List;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.print.R;
import de.brilaro.cewe.applib.print.model.PrintType;
import de.brilaro.cewe.applib.print.util.UtilPrintTypes;
import de.brilaro.cewe.prints.CWProjectAbstractPrints;
import de.brilaro.cewe.prints.CWProjectXTCIPrints;
import de.brilaro.cewe.prints.model.LastUsedSettings;
import de.brilaro.cewe.prints.model.Print;
import de.brilaro.cewe.prints.model.PrintCollection;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.core.concurrent.Forked;

/**
 * Lets the user choose format, aspect ratio and copies once for all prints of the project (after
 * picking the photos); "next" applies them to every print, keeps them as the project's defaults
 * and opens the print list.
 */
public class UIS_SettingsForAllPrints extends AbsUIS<UIController<?>, WDYActivity> {
	private static final Logger LOG = LoggerFactory.getLogger(UIS_SettingsForAllPrints.class);

	private final CWProjectAbstractPrints mProject;
	private final ViewSettingsForAllPhotos mView;

	public UIS_SettingsForAllPrints(UIController<?> controller, CWProjectAbstractPrints project) throws SwitchingException {
		super(controller, UIS_SettingsForAllPrints.class.getSimpleName());
		mProject = project;
		AbsActivityCewe.setWorkingProject(getContext(), project);
		getActionbarConfigurator().setTitle(R.string.uis_settings_for_all_prints_title);

		mView = new ViewSettingsForAllPhotos(getContext());
		mView.setOnClickNext(this::applyAndContinue);
		addView(mView);

		// The formats are loaded in the background: CWProjectXTCIPrints projects read their
		// formats without the project, while other projects read them from the project itself.
		Forked.fork(() -> {
			try {
				List<PrintType> formats = project instanceof CWProjectXTCIPrints
						? UtilPrintTypes.getXTCIPrintFormats(getContext())
						: UtilPrintTypes.getDfmPrintFormats(getContext(), project);
				mView.setData(project, formats);
			} catch (InterruptedException e) {
				// Restores the interrupt flag so the running thread still sees the cancellation.
				Thread.currentThread().interrupt();
			} catch (Exception e) {
				// On any other failure the view gets no data, and the error is only logged.
				LOG.error("print formats not available", e);
			}
		});
	}

	public CWProjectAbstractPrints getProject() {
		return mProject;
	}

	private void applyAndContinue() {
		// All steps run in one background task, in order: read, write, save, switch. The save
		// finishes before the switch starts.
		Forked.fork(() -> {
			try {
				ViewEditPrintSettings.Data data = mView.getData();
				// Without data or a format there is nothing to apply, so the click is ignored and
				// the screen stays.
				if (data == null || data.format == null) {
					return;
				}
				PrintCollection prints = mProject.getModel().get();
				LastUsedSettings settings = prints.lastUsedSettings().get();
				// The same three values go into the defaults and into every print, overwriting
				// each print's own settings.
				settings.defaultArticleId().set(data.format.getId());
				settings.defaultAspectRatio().set(data.aspectRatio);
				settings.defaultQuantity().set(data.quantity);
				for (Print print : prints.prints()) {
					print.articleId().set(data.format.getId());
					print.aspectRatio().set(data.aspectRatio);
					print.quantity().set(data.quantity);
				}
				// The save comes after all prints are changed, so the stored project holds the
				// applied values.
				mProject.save(CWProject.SafeKind.Auto);
				ProjectSpecifics.switchToUIS(UIStates.UIDirection.Forward, getController(),
						"settings applied to all prints", mProject, false);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
	}

	@Override
	public boolean dispatchBackButtonClick() {
		// The view is told first; the return value still comes from the base class.
		mView.onPressedBack();
		return super.dispatchBackButtonClick();
	}
}
