/*
 * Dropdown row that shows a filter option's display name in its title. Each setItem call starts a
 * new background thread, which interrupts the previous setter thread and waits for it to finish.
 * Only then does it post the title change to the main thread. Because each thread posts only after
 * the earlier one has ended, title updates reach the main thread in the order the calls were made,
 * and the last call's name is set last.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.dndbars.layout_filter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import butterknife.BindView;
import butterknife.ButterKnife;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.Interrupt;

public class ViewDesignStyleDropdownItem extends FrameLayout {

    FilterOption mMeta;
    @BindView(R.id.spinner_adapter_design_styles_item_title)
    TextView mTitle;
    /**
     * The most recent setter thread, which the next setItem call waits for.
     */
    Thread mSetter;
    ViewGroup mMainLayout;

    public ViewDesignStyleDropdownItem(@NonNull Context context) {

        super(context);

        // Inflated without a parent and then added as a child of this frame.
        mMainLayout = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.spinner_adapter_design_styles_item, null);

        ButterKnife.bind(this, mMainLayout);

        addView(mMainLayout);

    }

    public void setItem(FilterOption meta) {

        // Captured before mSetter is replaced, so the new thread can wait on exactly this one.
        Thread previous = mSetter;
        if (previous != null) {
            previous.interrupt();
        }

        mMeta = meta;
        mSetter = Forked.fork(() -> {
            try {

                // wait until the previous setter has finished
                if (previous != null) {
                    previous.interrupt();
                    boolean interrupted = false;
                    // The join is retried until the previous thread has really ended. Any
                    // interrupts during the wait are noted and restored afterwards, so that
                    // Interrupt.check still sees them.
                    while (previous.isAlive()) {
                        try {
                            previous.join();
                        } catch (InterruptedException e) {
                            interrupted = true;
                        }
                    }
                    if (interrupted) {
                        Thread.currentThread().interrupt();
                    }
                }

                Interrupt.check();

                // The text change is posted because the TextView may only be touched on the main
                // thread.
                new Handler(Looper.getMainLooper()).post(() -> {
                    mTitle.setText(meta.getDisplayName());

                });

            } catch (InterruptedException e) {
                // superseded by a newer item
            }
        });

    }

}
