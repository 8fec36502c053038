/*
 * A scrollable vertical list of progress rows, one per Task or Future. Each row holds an optional
 * label, a progress bar and, for cancelable entries, a clear icon. Every add method funnels into
 * initRow, which tags the row with the task object so that removeTask can find it later. The bar
 * is horizontal and determinate only when the object can report progress and the caller did not
 * ask for indeterminate. Progress fractions are scaled to the bar's 0 to 100 range. For cancelable
 * entries, a tap anywhere on the row cancels the future or interrupts the task.
 */
package de.brilaro.android.core.ui.dialogs.androidstandard.progress;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import de.brilaro.android.core.R;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.DialogTaskProgress;
import de.brilaro.core.concurrent.FutureProgressCallback;
import de.brilaro.core.concurrent.ListenableFutureTask;
import de.brilaro.core.concurrent.ListenableProgressFuture;
import de.brilaro.core.lang.NotYetImplementedException;

import java.util.concurrent.Future;

import std.Optional;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.concurrent.TaskWithProgress;

public class ViewProgressTaskList extends ScrollView {
    LinearLayout        mContent;
    private DialogTaskProgress mParent;

    public ViewProgressTaskList(Context context) {
        super(context);
        mContent = new LinearLayout(context);
        mContent.setOrientation(LinearLayout.VERTICAL);
        addView(mContent, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setParentDialog(DialogTaskProgress dlg) {
        this.mParent = dlg;
    }

    public void removeTask(final Object task) {
        // Looks the row up by the task or future it shows; an unknown one is ignored.
        View prog = mContent.findViewWithTag(task);
        // findViewWithTag compares tags with equals and searches the row containers and their
        // children.
        if (prog != null)
            mContent.removeView(prog);
    }

    public void addTask(Optional<String> desc, int num, TaskType taskType, Task<?> task) {
        // isIndeterminate is false here, yet a plain Task still gets a spinner unless it is a
        // TaskWithProgress.
        initRow(desc, num, taskType, task, false);
    }

    public void addTaskWithProgress(Optional<String> desc, int num, TaskType taskType,
                                    TaskWithProgress<?, Float> task) {
        initRow(desc, num, taskType, task, false);
    }

    public void addTask(Optional<String> desc, int num, TaskType taskType, Future task) {
        // Plain futures always get an indeterminate spinner, since true is passed.
        initRow(desc, num, taskType, task, true);
    }

    public void addTaskWithProgress(Optional<String> desc, int num, TaskType taskType, ListenableProgressFuture future,boolean isIndeterminate) {
        initRow(desc, num, taskType, future, isIndeterminate);
    }

    private ProgressBar createProgressBarAndSetupHandler(Future task, TaskType taskType,
                                                         LinearLayout layout, boolean isIndeterminate) {
        ProgressBar ret;

        // Both conditions are needed: a ListenableFutureTask that reports no progress, or a caller
        // asking for indeterminate, gets the default spinner instead.
        if (!isIndeterminate && (task instanceof ListenableFutureTask &&
                ((ListenableFutureTask) task).hasProgress())) {
            ListenableFutureTask listenableFutureTask = (ListenableFutureTask) task;
            // The horizontal style gives a flat bar. The one-argument constructor in the else
            // branch gives the default spinning indicator.
            ret = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
            ret.setIndeterminate(false);
            ProgressBar finalProgBar1 = ret;
            listenableFutureTask.addCallbackProgress(new FutureProgressCallback() {
                @Override
                public void onProgressUpdate(Object progress) {
                    // A Float is taken as a fraction, so 0.37f becomes 37 on the bar's default max
                    // of 100. An Integer is used as it is, and any other type throws
                    // NotYetImplementedException from the callback.
                    if (progress instanceof Float) {
                        int newVal = (int) (((float) progress) * 100);
                        finalProgBar1.setProgress(newVal);
                    } else if (progress instanceof Integer) {
                        int newVal=(int) progress;
                        finalProgBar1.setProgress(newVal);
                    }
                    else{
                        throw new NotYetImplementedException();
                    }
                }

                @Override
                public void onFailure(Throwable error) {

                }

                @Override
                public void onSuccess(Object value) {

                }
            });

        } else {
            ret = new ProgressBar(getContext());
        }
        if (taskType == TaskType.CANCELABLE) {
            // The listener sits on the whole row, so a tap on the label or the bar cancels too.
            // cancel(true) allows a running future to be interrupted.
            layout.setOnClickListener(view -> task.cancel(true));
        }
        return ret;
    }

    private ProgressBar createProgressBarAndSetupHandler(Task task, TaskType taskType,
                                                         LinearLayout layout, boolean isIndeterminate) {
        ProgressBar ret;
        // Unlike the Future variant, there is no hasProgress check: any TaskWithProgress gets a
        // determinate bar unless indeterminate was requested.
        if (!isIndeterminate && task instanceof TaskWithProgress) {
            TaskWithProgress taskAsyncProgress = (TaskWithProgress) task;
            ret = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
            ret.setIndeterminate(false);
            ProgressBar finalProgBar = ret;
            // The consumer is registered with Exec.inMain(). A null progress leaves the bar
            // unchanged, and 0.5f sets it to 50.
            taskAsyncProgress.withProgress(
                    Exec.inMain(),
                    (TaskWithProgress.ProgressConsumer<Float>) (interruptable, progress) -> {
                        if (progress != null) {
                            int newVal = (int) (progress * 100);
                            finalProgBar.setProgress(newVal);
                        }
                    });
        } else {
            ret = new ProgressBar(getContext());
        }
        if (taskType == TaskType.CANCELABLE) {
            // Tasks are stopped with interrupt instead of Future.cancel.
            layout.setOnClickListener(view -> task.interrupt());
        }
        return ret;
    }

    private <T> void initRow(Optional<String> desc, int num, TaskType taskType, T
            concreteTaskObject, boolean isIndeterminate) {
        LinearLayout layout = new LinearLayout(getContext());
        // num becomes the row's view id, and nothing here checks that ids are unique.
        layout.setId(num);
        // The task or future is what removeTask searches for.
        layout.setTag(concreteTaskObject);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        // A weight sum of 1, together with the bar's weight of 1, gives the bar all the width the
        // label and icon leave.
        layout.setWeightSum(1);
        int padding = UIProperties.GetPadding();
        if (desc.isPresent()) {
            TextView text = new TextView(getContext());
            text.setText(desc.get());
            text.setPadding(padding, padding, padding, padding);
            LinearLayout.LayoutParams layoutParams =
                    new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams
                            .WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER_VERTICAL;
            layout.addView(text, layoutParams);

        }
        ProgressBar progressBar;
        // Task is tested first, so an object that is both a Task and a Future takes the Task path.
        // Anything that is neither throws IllegalArgumentException.
        if (concreteTaskObject instanceof Task) {
            progressBar = createProgressBarAndSetupHandler(((Task) concreteTaskObject),
                    taskType,
                    layout, isIndeterminate);
        } else if (concreteTaskObject instanceof Future) {
            progressBar = createProgressBarAndSetupHandler(((Future) concreteTaskObject), taskType,
                    layout, isIndeterminate);
        } else {
            throw new IllegalArgumentException();
        }
        progressBar.setPadding(padding, padding, padding, padding);
        LinearLayout.LayoutParams layoutParamsProg =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT);
        layoutParamsProg.gravity = Gravity.CENTER_VERTICAL;
        layoutParamsProg.weight = 1f;
        layout.addView(progressBar, layoutParamsProg);
        // The icon has no listener of its own. It relies on the row's click listener set in
        // createProgressBarAndSetupHandler.
        if (taskType == TaskType.CANCELABLE) {
            ImageView cancelIcon = new ImageView(getContext());
            cancelIcon.setPadding(padding, padding, padding, padding);
            cancelIcon.setImageResource(R.drawable.ic_clear_black);
            LinearLayout.LayoutParams layoutParamsCancel =
                    new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams
                            .WRAP_CONTENT);
            layoutParamsCancel.gravity = Gravity.CENTER_VERTICAL;
            layout.addView(cancelIcon, layoutParamsCancel);
        }
        LinearLayout.LayoutParams layoutParamsLayout = new LinearLayout.LayoutParams(LayoutParams
                .MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        // Rows are appended in call order, and this view never reorders them.
        mContent.addView(layout, layoutParamsLayout);

    }

    public enum TaskType {CANCELABLE, NOT_CANCELABLE}

}
