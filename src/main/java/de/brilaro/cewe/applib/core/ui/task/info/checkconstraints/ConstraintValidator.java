package de.brilaro.cewe.applib.core.ui.task.info.checkconstraints;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.androidstandard.progress.ViewProgressTaskList;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.info.checkconstraints.CheckConstraint.CheckResult;

import java.util.ArrayList;
import java.util.List;

import std.Optional;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.Task;

/**
 * You can use this class to create, execute and manage complete check task's and display their results in one dialog.
 * 
 */
public abstract class ConstraintValidator {

	private UIController mController;

	public ConstraintValidator(UIController controller) {
		mController = controller;
	}

	/**
	 * Gets the context.
	 * 
	 * @return the context
	 */
	protected Context getContext() {
		return mController.getContext();
	}

	protected UIController getController() {
		return mController;
	}

	/**
	 * Overwrite this method to supply your constraints
	 * 
	 * @return the list constraint
	 */
	protected abstract List<CheckConstraint> getListConstraint();

	/**
	 * Overwrite this method to supply a string for the dialog description
	 * 
	 * @return the dialog description
	 */
	protected abstract int getDialogDescription();

	/**
	 * Overwrite this method to supply a string for the dialog title
	 * 
	 * @return the dialog title
	 */
	protected abstract TextRes getDialogTitle();

	/**
	 * Runs all checks in the background while a non-cancelable progress dialog is shown. After validation you can use the result.
	 * 
	 * @param list
	 *            the list
	 * @return the task
	 */
	protected Task<List<CheckConstraintResult>> validate(final List<CheckConstraint> list) {
		// Each constraint is checked in list order on a background thread, and every check() runs
		// before its getTitle() and getDescription(). Implementations here set their description
		// inside check(), so this order must be kept. An empty list yields an empty result list.
		Task<List<CheckConstraintResult>> task = Task.create(Exec.inBackground(), () -> {
			List<CheckConstraintResult> listResult = new ArrayList<CheckConstraintResult>();
			CheckConstraintResult result;
			for (CheckConstraint constraint : list) {
				result = new CheckConstraintResult();
				result.setResult(constraint.check());
				result.setTitle(constraint.getTitle());
				result.setDescription(constraint.getDescription());
				listResult.add(result);
			}
			return Result.ok(listResult);
		});

		// The progress dialog cannot be cancelled, so the user waits until every check has
		// returned.
		ViewProgressTaskList.TaskType type = ViewProgressTaskList.TaskType.NOT_CANCELABLE;

		// The task is handed to the dialog before it is returned, so callers attach their handlers
		// to the same task the dialog is tracking.
		Dlg.showTask(getContext(), Optional.some("Service-Test wird durchgeführt"), type, task);
		return task;

	}

	/**
	 * Execute the check task, shows the progress of the validation (with given blockmessage) and display the result (with given dialog title).
	 */
	public void executeCheck() {

		preExecute(new Runnable() {

					@Override
					public void run() {
						// The result dialog is built on the main thread because it creates views.
						// The list of constraints is fetched again on every call to executeCheck.
						validate(getListConstraint()).whenDone(Exec.inMain(), result -> {
							showValidationResultDialog(result.get());
							// The dialog is the only consumer, so nothing is passed on to later
							// stages.
							return Result.none();
						});

					}
				});
	}

	/**
	 * Do something in the main thread before validation. Here you can show a little splash screen and tips or anything like that. If you don't
	 * want to show anything you have to call {@link Runnable#run()}
	 * 
	 * @param validation
	 *            the validation that will be started
	 */
	protected void preExecute(Runnable validation) {
		// By default validation starts at once. An override that never runs the Runnable skips
		// both the checks and the result dialog.
		validation.run();
	}

	/**
	 * Show validation result dialog of the given results.
	 * 
	 * @param listResult
	 *            the list result
	 */
	protected void showValidationResultDialog(List<CheckConstraintResult> listResult) {
		Dlg.buildContent(getContext())
			.setContent(getViewEnvResult(listResult))
			.setTitle(getDialogTitle())
			.addButtonOk(instance -> instance.dismiss())
			.create()
			.show();
	}

	/**
	 * Gets the viewlayout for environment check result.
	 * 
	 * @return View Environment Check Result
	 */
	@SuppressLint("RtlHardcoded")
	private View getViewEnvResult(List<CheckConstraintResult> listResult) {
		ScrollView scrollView = new ScrollView(getContext());
		LinearLayout layoutMain = new LinearLayout(getContext());
		layoutMain.setOrientation(LinearLayout.VERTICAL);
		// The value dp is one density-independent pixel. Used as table padding on the grey
		// background, it leaves a thin border around the rows.
		int padding = UIProperties.GetPadding();
		int margin = UIProperties.GetMargin();
		int dp = UIProperties.dipToPix(1);
		layoutMain.setPadding(padding, padding, padding, padding);

		TextView textDescription = new TextView(getContext());
		textDescription.setText(getDialogDescription());
		textDescription.setPadding(0, padding, 0, padding);
		layoutMain.addView(textDescription);

		TableLayout tableResult = new TableLayout(getContext()); // could also be a ListView or GridView
		tableResult.setBackgroundColor(Color.rgb(92, 92, 92));
		tableResult.setPadding(dp, dp, dp, dp);
		layoutMain.addView(tableResult, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		TableRow row;
		ImageView img;
		TextView text;
		int count = 0;
		for (CheckConstraintResult result : listResult) {
			row = new TableRow(getContext());
			row.setGravity(Gravity.LEFT);
			// Rows alternate between white and light grey, starting with white for the first
			// result.
			if (count++ % 2 == 0) {
				row.setBackgroundColor(Color.WHITE);
			} else {
				row.setBackgroundColor(Color.rgb(235, 235, 235));
			}

			text = new TextView(getContext());
			text.setText(result.getTitle());
			text.setPadding(margin, 0, 0, 0);
			if (!UIProperties.IsScreenTablet()) {
				text.setTextSize(12);
			}
			row.addView(text);

			img = new ImageView(getContext());
			// A result that matches none of these four values, such as null, leaves the image view
			// empty.
			if (result.getResult() == CheckResult.OK) {
				img.setImageResource(R.drawable.icon_ok);
			} else if (result.getResult() == CheckResult.PROBLEM) {
				img.setImageResource(R.drawable.icon_problem);
			} else if (result.getResult() == CheckResult.WARNING) {
				img.setImageResource(R.drawable.icon_warning);
			} else if (result.getResult() == CheckResult.FATAL) {
				img.setImageResource(R.drawable.icon_fatal);
			}
			img.setPadding(padding, 0, padding, 0);
			row.addView(img);

			text = new TextView(getContext());
			// SPANNABLE keeps any spans that a constraint put into its description.
			text.setText(result.getDescription(), TextView.BufferType.SPANNABLE);
			text.setPadding(0, 0, margin, 0);
			if (!UIProperties.IsScreenTablet()) {
				text.setTextSize(12);
			}
			row.addView(text);

			tableResult.addView(row);
		}
		scrollView.addView(layoutMain);
		return scrollView;
	}
}
