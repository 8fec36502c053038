package de.brilaro.android.core.modules.activity;

import de.brilaro.android.core.app.IActivityModule;
import de.brilaro.android.core.ui.Futures;
import de.brilaro.core.concurrent.ListenableFuture;

/**
 * Activity module that watches futures started by other modules (shows their progress and errors as the view
 * options say) and reports their end to a task callback.
 */
@Deprecated
public interface IModFutureHandler extends IActivityModule {
    <E> Futures.TaskControl<E> handleFuture(ListenableFuture<E> future, Futures.ViewOptions options);
}
