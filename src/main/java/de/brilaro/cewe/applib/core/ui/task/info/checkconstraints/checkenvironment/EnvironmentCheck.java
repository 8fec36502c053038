package de.brilaro.cewe.applib.core.ui.task.info.checkconstraints.checkenvironment;

import de.brilaro.android.core.ui.TextRes;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.info.checkconstraints.CheckConstraint;
import de.brilaro.cewe.applib.core.ui.task.info.checkconstraints.ConstraintValidator;

import java.util.ArrayList;
import java.util.List;

/**
 * Fills the generic validator with the app's environment checks and its result dialog texts. The
 * validator runs the constraints in list order, and the result table shows one row per constraint
 * in that same order.
 */
public class EnvironmentCheck extends ConstraintValidator {

	public EnvironmentCheck(UIController controller) {
		super(controller);
	}

	@Override
	protected TextRes getDialogTitle() {
		return TextRes.from(R.string.dialog_result_title);
	}

	@Override
	protected int getDialogDescription() {
		return R.string.dialog_result_text;
	}

	/**
	 * A new list with fresh constraint instances is built on every call. As a result, descriptions
	 * stored by one run's check() calls are not carried into the next run.
	 */
	@Override
	public List<CheckConstraint> getListConstraint() {
		List<CheckConstraint> listConstraint = new ArrayList<CheckConstraint>();

		listConstraint.add(new ConstraintOS(getContext()));
		// The minimum heap is 64 MB and the medium heap is 128 MB, with the large-heap limit
		// requested.
		listConstraint.add(new ConstraintRAM(getContext(), 64, 128, true));
		listConstraint.add(new ConstraintFreeExternalMemory(getContext(), 256));
		listConstraint.add(new ConstraintFreeInternalMemory(getContext(), 32));
		// The display passes unless its width is below 480 and its height is also below 320.
		listConstraint.add(new ConstraintDisplay(getContext(), 480, 320));

		return listConstraint;
	}
}
