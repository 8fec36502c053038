/*
 * Turns a load failure for an Id into an IErrorHandler that shows the user a recovery route, and
 * runs that recovery when handleError is called. build classifies the Throwable once:
 * out-of-memory first, then by DSErr type, then a generic fallback. It returns a handler with a
 * matching icon. The DSErr handlers call tryFixDSError, which sends each error type to a
 * dialog-driven routine for retry, login, account reactivation or a search for alternative data.
 * Each routine completes a settable Task<DTO>, and reloads go through recurseOnNewErrorIfAny,
 * which sends any new error back into tryFixDSError. A builder builds only once, and its login
 * handler uses the builder's loading state to block overlapping calls.
 */
package de.brilaro.android.sourcemanager;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.OnClickListener;
import de.brilaro.android.sourcemanager.dslinker.DSLinkerDialogBuilder;
import de.brilaro.core.concurrent.FutureCallback;
import de.brilaro.core.lang.Objects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import std.Err;
import std.Function;
import std.Lang;
import std.Optional;
import std.Result;
import std.annotations.NotInMain;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Id;
import std.datasource.implementations.DataSourceCache;

/**
 * ErrHandlerBuilder provides an android compatible implementation of the IErrHandlerBuilder interface.
 */
public class ErrHandlerBuilder implements IErrHandlerBuilder {

    /**
     * Static hook shared by every builder. fixMissingEntry calls it with the id list just before
     * the linker dialog opens; when it is null nothing is called.
     */
    public static Function<Void, List<Id>>dtoLinkerCallback;
    /**
     * Marks whether a login flow started by the login handler is still running, so that
     * overlapping handleError calls can be ignored.
     */
    private enum STATE{
        LOADING,
        NOT_LOADING
    }
    /**
     * Volatile because it is written from handleError, from task completion callbacks and from
     * dialog button callbacks.
     */
    private volatile STATE           state = STATE.NOT_LOADING;
    /**
     * Set by the first build call; a second call throws, so each builder yields exactly one
     * handler.
     */
    private          boolean         mIsAlreadyBuilt;
    private final    ContextProvider mContextProvider;
    private final    ErrHandlerSettings mSettings;

    /**
     * Creates an ErrHandlerBuilder with default settings
     */
    public ErrHandlerBuilder(ContextProvider contextProvider) {
        // The default settings have the alternative-path search turned on.
        this(contextProvider, new ErrHandlerSettings());
    }
    /**
     * Creates an ErrHandlerBuilder with customizable settings
     */
    public ErrHandlerBuilder(ContextProvider contextProvider, ErrHandlerSettings settings) {
        mIsAlreadyBuilt = false;
        mContextProvider = contextProvider;
        mSettings = settings;
    }

    /**
     * Builds ErrHandler based on error type
     */
    @Override
    public Optional<IErrorHandler> build(Id failedId, Throwable err) {
        if(mIsAlreadyBuilt) {
            throw new IllegalStateException("Can't build twice!");
        }
        mIsAlreadyBuilt = true;

        // Out-of-memory is looked for anywhere in the cause trace, and before the DSErr rules, so
        // an OOM wrapped inside a DSErr still gets the OOM dialog instead of a recovery attempt.
        if(Objects.traceContains(err,OutOfMemoryError.class))
            return Optional.<IErrorHandler>some(createErrHandlerOOM(failedId,err));

        // Each rule pairs the DSErr class with one DSErrType. The unmatched entry wraps the
        // original throwable in a Failed AsyncErr for the generic dialog. Types with no rule here,
        // such as AccountExpired, reach the generic handler, which never calls tryFixDSError. Both
        // denial types get the login handler, and ChannelError and ServiceUnavailable share the
        // network icon.
        return Optional.some(Lang.matchTrace(err,
                Lang.<IErrorHandler>unmatched(t-> createErrHandlerUnknown(failedId, new AsyncErr(AsyncErr.AsyncErrType.Failed, err))),
                Lang.<IErrorHandler, DSErr, DSErr.DSErrType>is(DSErr.class, DSErr.DSErrType.ChannelError,
                        (e) -> createErrHandler(e, failedId, R.drawable.closed_network)),
                Lang.<IErrorHandler, DSErr, DSErr.DSErrType>is(DSErr.class, DSErr.DSErrType.NoData,
                        (e) -> createErrHandler(e, failedId, R.drawable.ic_broken_image_white_36dp)),
                Lang.<IErrorHandler, DSErr, DSErr.DSErrType>is(DSErr.class, DSErr.DSErrType.ResourceNotFound,
                        (e) -> createErrHandler(e, failedId, R.drawable.ic_search_white_48dp)),
                Lang.<IErrorHandler, DSErr, DSErr.DSErrType>is(DSErr.class, DSErr.DSErrType.ServiceUnavailable,
                        (e) -> createErrHandler(e, failedId, R.drawable.closed_network)),
                Lang.<IErrorHandler, DSErr, DSErr.DSErrType>is(DSErr.class, DSErr.DSErrType.AuthenticationDenied,
                        (e) -> createErrHandlerLogin(e, failedId)),
                Lang.<IErrorHandler, DSErr, DSErr.DSErrType>is(DSErr.class, DSErr.DSErrType.PermissionDenied,
                        (e) -> createErrHandlerLogin(e, failedId))
        ));
    }

    /**
     * Memory exhaustion gets no recovery attempt: the handler only shows a message and then
     * reports failure.
     */
    private IErrorHandler createErrHandlerOOM(Id failedId, Throwable e) {
        return new IErrorHandler() {
            @Override
            public int getIcoResId() {
                return R.drawable.ic_broken_image_white_36dp;
            }

            @Override
            public void handleError(@Nullable OnHandleErrorListener listener) {
                // onStart is reported before the dialog shows and onFailed only after it is
                // dismissed, so the listener always receives the two in that order.
                if(listener != null) listener.onStart(failedId);
                Dlg.buildMessage(mContextProvider.getContext())
                        .setMessage(R.string.out_of_memory)
                        .setOnDismissListener((dialog,cancel) -> {
                            if(listener != null) {
                                listener.onFailed(failedId, new Err<>(Void.class, e));
                            }
                        })
                        .addButtonOk(new OnClickListener() {
                            @Override
                            public void onClick(Dialog dialog) {
                                // Dismissing fires the dismiss listener above, so the OK button
                                // and any other way of closing both end in onFailed.
                                dialog.dismiss();
                            }
                        })
                        .create().show();
            }
        };
    }
    /**
     * Builds an {@link IErrorHandler} in case no other rule is set
     */
    private IErrorHandler createErrHandlerUnknown(Id failedId, Err err) {
        return new IErrorHandler() {
            @Override
            public int getIcoResId() {
                return R.drawable.ic_broken_image_white_36dp;
            }

            @Override
            public void handleError(@Nullable OnHandleErrorListener listener) {
                if(listener != null) listener.onStart(failedId);

                // The same err is passed to onFailed however the dialog is closed; this handler
                // never reports success.
                Dlg.fixShowError(mContextProvider.getContext(), err, Optional.some(new DefaultSourceNameProvider()))
                        .setOnDismissListener((dialog, isCanceled) -> {
                            if(listener != null) listener.onFailed(failedId, err);
                        });
            }
        };
    }

    /**
     * Builds an {@link IErrorHandler} for errors asking for Login to the associated source
     */
    @NonNull
    private IErrorHandler createErrHandlerLogin(Err err, Id failedId) {
        // If no source is found, this falls back to the generic error handler.
        final Optional<ISourceManager.ISource> src =
                SourceManager.get().guessSourceByDataSourceId(failedId.getDataSourceId());
        if(!src.isPresent()) {
            return createErrHandlerUnknown(failedId, err);
        }

        // src is captured here and used for the icon and for the title and text of the
        // not-logged-in dialog.
        return new IErrorHandler() {
            @Override
            public int getIcoResId() {
                return src.get().getResIdIcon();
            }

            @Override
            public void handleError(@Nullable OnHandleErrorListener listener) {
                // A call made while a login flow is running returns without any listener callback.
                // Every exit path below sets state back to NOT_LOADING.
                if(state == STATE.LOADING) {
                    return;
                }

                state = STATE.LOADING;
                // The source is looked up again when handling starts. If none is found, the
                // handler reports Failed and releases the guard.
                final Optional<ISourceManager.ISource> source =
                        SM.get().guessSourceByDataSourceId(failedId.getDataSourceId());
                if(!source.isPresent()) {
                    if(listener!=null)
                        listener.onFailed(failedId, new AsyncErr(AsyncErr.AsyncErrType.Failed, "Can't find source!"));
                    state = STATE.NOT_LOADING;
                    return;
                }

                /* check for connectivity issues before asking for a new login */
                source.get().isOnline(mContextProvider,true)
                        .whenDone(Exec.inMain(), ret -> {
                            // ret is the result of the connectivity check. An error ends the flow
                            // with that error; true means online, so login is tried at once; false
                            // asks the user first.
                            if(!ret.isOk()) {
                                if(listener!=null)
                                    listener.onFailed(failedId, ret.getErr());
                                state = STATE.NOT_LOADING;
                                return Result.none();
                            }

                            if(ret.get()) {
                                if(listener!=null)
                                    mContextProvider.post(() -> listener.onStart(failedId));

                                /* source indicates that we are online, so connectivity issues are not
                                 * the problem here, so go on asking for a new login */
                                tryFixDSError(new DelegatingContextProvider(mContextProvider, listener), err, failedId, mSettings.isSearchForAlternativePathEnabled())
                                        .whenDone(Exec.inMain(), (r)-> {
                                            // The guard is released before the listener is told,
                                            // so a listener that calls handleError again from
                                            // onSuccessful or onFailed is not ignored.
                                            state = STATE.NOT_LOADING;
                                            if(r.isOk()) {
                                                if(listener!=null)
                                                    listener.onSuccessful(failedId, r.get());
                                                // notifyOnErrFixed receives the id, the recovered
                                                // DTO and the original err.
                                                SM.get().notifyOnErrFixed(failedId, r.get(), err);
                                            }else {
                                                if(listener!=null)
                                                    listener.onFailed(failedId, r.getErr());
                                            }
                                            return Result.none();
                                        });
                            }
                            else {
                                // Offline branch. The dialog cannot be cancelled, so the user has
                                // to press OK or Cancel, and both buttons reset state; a
                                // back-press dismissal would leave the handler stuck in LOADING.
                                mContextProvider.post(() -> Dlg.buildMessage(mContextProvider.getContext())
                                        .setTitle(TextRes.from(src.get().getResIdName()))
                                        .setMessage(mContextProvider.getContext().getResources().getString(R.string.dserr_not_logged_in,
                                                mContextProvider.getContext().getResources().getString(src.get().getResIdName())))
                                        .addButtonOk((dialog) -> {
                                            if(listener!=null)
                                                mContextProvider.post(() -> listener.onStart(failedId));

                                            // Same fix path as the online branch; the dialog is
                                            // dismissed at once while the fix runs.
                                            tryFixDSError(new DelegatingContextProvider(mContextProvider, listener), err, failedId, mSettings.isSearchForAlternativePathEnabled())
                                                    .whenDone(Exec.inMain(), (r)-> {
                                                        state = STATE.NOT_LOADING;
                                                        if(r.isOk()) {
                                                            if(listener!=null)
                                                                listener.onSuccessful(failedId, r.get());
                                                            SM.get().notifyOnErrFixed(failedId, r.get(), err);
                                                        }else {
                                                            if(listener!=null)
                                                                listener.onFailed(failedId, r.getErr());
                                                        }
                                                        return Result.none();
                                                    });
                                            dialog.dismiss();
                                        })
                                        .addButtonCancel((dialog) -> {
                                            // Cancel reports Interrupted, which separates a user
                                            // abort from a failed fix.
                                            state = STATE.NOT_LOADING;
                                            if(listener!=null)
                                                listener.onFailed(failedId, new AsyncErr(AsyncErr.AsyncErrType.Interrupted));
                                            dialog.dismiss();
                                        })
                                        .setCancelable(false)
                                        .create().show());
                            }
                            return Result.none();
                        });
            }
        };
    }
    /**
     * Builds an {@link IErrorHandler} for other error in the range DSErr
     */
    private IErrorHandler createErrHandler(Err err, Id failedId, int resIdIcon) {
        // Unlike the login handler, this one keeps no loading state and reports no onStart; each
        // call starts its own fix.
        return new IErrorHandler() {
            @Override
            public int getIcoResId() {
                return resIdIcon;
            }

            @Override
            public void handleError(@Nullable OnHandleErrorListener listener){
                // tryFixDSError is marked NotInMain, so it is started from a background task.
                // logErr logs only failures of that outer task; the fix result arrives through
                // whenDone.
                Task.create(Exec.inBackground(), ()->{
                    tryFixDSError(new DelegatingContextProvider(mContextProvider, listener), err, failedId, mSettings.isSearchForAlternativePathEnabled())
                            .whenDone(Exec.inMain(), (r)-> {
                                if(r.isOk()) {
                                    if (listener != null)
                                        mContextProvider.post(() -> listener.onSuccessful(failedId, r.get()));

                                    SM.get().notifyOnErrFixed(failedId, r.get(), err);

                                } else {
                                    if(listener != null)
                                        mContextProvider.post(() -> listener.onFailed(failedId, r.getErr()));

                                }
                                return Result.none();
                            });
                    return Result.none();
                }).logErr();
            }
        };
    }

    /**
     * Trying to handle a specific error
     */
    @NotInMain
    private static Task<DTO> tryFixDSError(MoreContextProvider context, Err err, Id id, boolean searchAlternativePathAllowed) {
        // Works like build but also covers AccountExpired. Each branch returns a Task<DTO> that
        // completes with the reloaded DTO or an error. Anything unmatched shows the generic error
        // dialog and fails.
        return Lang.matchTrace(err,
                Lang.unmatched((o) -> fixUnknownError(context, err)),
                Lang.is(DSErr.class, DSErr.DSErrType.ChannelError, (e) ->fixChannelError(context, e, id, searchAlternativePathAllowed)),
                Lang.is(DSErr.class, DSErr.DSErrType.ServiceUnavailable, (e)-> fixServiceUnavailable(context, e, id, searchAlternativePathAllowed)),
                Lang.is(DSErr.class, DSErr.DSErrType.PermissionDenied, (e) ->authenticate(context, id, searchAlternativePathAllowed)),
                Lang.is(DSErr.class, DSErr.DSErrType.AuthenticationDenied, (e) -> authenticate(context, id, searchAlternativePathAllowed)),
                Lang.is(DSErr.class, DSErr.DSErrType.ResourceNotFound, e -> {
                    // With alternative-path search turned off, a not-found error fails at once
                    // with the same DSErr and shows no dialog.
                    if (!searchAlternativePathAllowed) {
                        return Task.create(Result.err(e));
                    }
                    // Each attempt gets a fresh SettableTask, which fixMissingEntry returns right
                    // after posting its dialog.
                    return fixMissingEntry(context, e, id, Task.SettableTask.<DTO>create());
                }),
                Lang.is(DSErr.class, DSErr.DSErrType.NoData, e -> {
                    // Same rule as for ResourceNotFound: when search is off, a NoData error fails
                    // at once with the same DSErr.
                    if (!searchAlternativePathAllowed) {
                        return Task.create(Result.err(e));
                    }
                    return fixMissingEntry(context, e, id, Task.SettableTask.<DTO>create());
                }),
                Lang.is(DSErr.class, DSErr.DSErrType.AccountExpired, e -> fixExpiredAccount(context, err, id, searchAlternativePathAllowed))
        );
    }

    /**
     * Always ends with a failed result once the user dismisses the dialog; nothing is retried.
     */
    private static Task.SettableTask<DTO> fixUnknownError(MoreContextProvider context, Err err) {
        final Task.SettableTask<DTO> future = Task.SettableTask.create();
        context.post(() -> Dlg.fixShowError(context.getContext(), err,Optional.some(new DefaultSourceNameProvider()))
                .setOnDismissListener((dialog, isCanceled) -> {
                    future.set(AsyncErr.failed(err));
                }));
        return future;
    }

    /**
     * Specific attempt to get data in case of Channel Error
     */
    private static Task<DTO> fixChannelError(MoreContextProvider context, Err err, Id id, boolean searchAlternativePathAllowed) {
        // The future completes through the retry path, or with Interrupted when the error dialog
        // is cancelled.
        final Task.SettableTask<DTO> future = Task.SettableTask.create();
        context.post(() -> {
            Dlg.fixShowError(context.getContext(), err, () -> {
                // The retry runs on a background executor because recurseOnNewErrorIfAny may call
                // tryFixDSError, which is marked NotInMain.
                Task.create(Exec.inBackground(), () -> {
                    recurseOnNewErrorIfAny(context, id, future, searchAlternativePathAllowed);
                    return Result.none();
                });
            }, isCanceled -> future.set(Result.err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted))),
                    Optional.some(new DefaultSourceNameProvider()));
        });

        return future;
    }
    /**
     * Specific attempt to get data in case of Service Unavailable
     */
    private static Task<DTO> fixServiceUnavailable(MoreContextProvider context, DSErr err, Id id, boolean searchAlternativePathAllowed) {
        final Task.SettableTask<DTO> future = Task.SettableTask.create();

        context.post(() -> {
            Dlg.buildMessage(context.getContext())
                    .setMessage(TextRes.from(R.string.error_noservers_generic))
                    .addButton(TextRes.from(R.string.retry), (dlg) -> {
                        // Retry reloads in the background and may chain into another fix. Cancel,
                        // below, keeps err as the cause of the Interrupted result.
                        Task.create(Exec.inBackground(), () -> recurseOnNewErrorIfAny(context, id, future, searchAlternativePathAllowed));
                        dlg.dismiss();
                    })
                    .addButtonCancel((dlg) -> {
                        future.set(Result.err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted, err)));
                        dlg.dismiss();
                    })
                    .create().show();
        });

        return future;
    }
    /**
     * Updates the id in the cache and completes the future, trying to fix a new error if one occurs
     */
    private static Result recurseOnNewErrorIfAny(MoreContextProvider context, Id id, Task.SettableTask<DTO> future, boolean searchAlternativePathAllowed) {
        // Requests the id again through the cache. On success it completes the shared future. On
        // failure it runs the fix for the new error and copies that outcome into the same future,
        // so a chain such as ChannelError then AuthenticationDenied continues until some fix
        // completes.
        Result<DTO, DSErr> result = DataSourceCache.updateId(VFS.getCache(), SM.getDSP(), id);
        if (result.isOk()) {
            future.set(Result.ok(result.get()));
        } else {
            // The inner task's result is copied into the outer future, which is the one the caller
            // already holds.
            tryFixDSError(context, result.getErr(), id, searchAlternativePathAllowed).whenDone(Exec.inMain(), (r)->{
                future.set(r);
                return Result.none();
            });
        }
        // The return value carries nothing; callers rely only on the effect on future.
        return Result.none();
    }

    /**
     * attempts to authenticate user with Source
     */
    private static Task<DTO> authenticate(MoreContextProvider context, Id id, boolean searchAlternativePathAllowed) {
        final Task.SettableTask<DTO> future = Task.SettableTask.create();
        context.post(() -> {
            // The source lookup and the login start inside the posted runnable. A missing source
            // completes the future with Failed and shows no UI.
            Optional<ISourceManager.ISource> source = SourceManager.get()
                    .guessSourceByDataSourceId(id.getDataSourceId());

            if(!source.isPresent()) {
                future.set(Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, "Source is missing: " + id.getDataSourceId())));
                return;
            }
            source.get().login(context.getDelegate())
                    .whenDone(Exec.inLimitedBackground(), (onLogin)->{
                        if(onLogin.isOk()) {
                            // After a successful login the id is reloaded, which may chain into a
                            // further fix.
                            recurseOnNewErrorIfAny(context, id, future, searchAlternativePathAllowed);
                        } else {
                            // A failed login takes one of two paths. An Interrupted error
                            // completes the future with a failed result wrapping it; any other
                            // error shows an error dialog that offers a retry.
                            Lang.matchTrace(onLogin.getErr(),
                                    Lang.unmatched((i) -> {
                                        // Retry calls authenticate again with a new future and
                                        // forwards its result into this one, so repeated failures
                                        // nest until the user cancels or logs in.
                                        context.post(() -> Dlg.fixShowError(context.getContext(), onLogin.getErr(),
                                                () -> authenticate(context, id, searchAlternativePathAllowed)
                                                        .whenDone(Exec.inLimitedBackground(), res -> {
                                                            future.set(res);
                                                            return Result.none();
                                                        }),
                                                isCanceled -> future.set(Result.err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted, onLogin.getErr()))),
                                                Optional.some(new DefaultSourceNameProvider())));
                                        return Result.none();
                                    }),
                                    Lang.is(AsyncErr.class, AsyncErr.AsyncErrType.Interrupted, (e) -> {
                                        future.set(AsyncErr.failed(onLogin.getErr()));
                                        return Result.none();
                                    })
                            );
                        }
                        return Result.none();
                    });
        });
        return future;
    }

    /**
     * Attempts to find data matching the requested id
     */
    private static Task.SettableTask<DTO> fixMissingEntry(MoreContextProvider cp, Err err, Id id, Task.SettableTask<DTO> future) {
        // The failed id comes first, followed by similar failures supplied by the listener, so one
        // linker dialog can resolve several ids. With no listener the list holds only id.
        List<Id> ids = new ArrayList<>();
        ids.add(id);
        ids.addAll(cp.getSimilarFails(id, err));

        cp.post(()->{
            if (dtoLinkerCallback!=null){
                dtoLinkerCallback.apply(ids);
            }
            DSLinkerDialogBuilder.showDialogStart(cp.getDelegate(), SM.getDSP(), ids, cp.getAdditionalSearchDialogButtons(id,err))
                    .addCallback(new FutureCallback<HashMap<Id, List<DTO>>>() {
                        @Override
                        public void onSuccess(HashMap<Id, List<DTO>> result) {
                            // A result with no entry for id completes with Interrupted and
                            // announces no alternatives.
                            List<DTO> dtoList = result.get(id);
                            if (dtoList == null) {
                                future.set(Result.err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted)));
                                return;
                            }

                            // Every id with at least one candidate, related ids included, is
                            // announced via notifyOnAlternativeDTOFound in its own posted
                            // runnable.
                            for (Map.Entry<Id, List<DTO>> e : result.entrySet()) {
                                if (e.getValue() != null && e.getValue().size() > 0) {
                                    cp.post(() -> SM.get().notifyOnAlternativeDTOFound(e.getKey(), e.getValue()));
                                }
                            }

                            dtoList = result.get(id);
                            // The first DTO for the requested id becomes the fix, and an empty
                            // list fails with err as the cause. Example: {id:[a,b], other:[c]}
                            // resolves to a and announces both entries.
                            if (dtoList != null && dtoList.size() > 0) {
                                future.set(Result.ok(dtoList.get(0)));
                            } else {
                                future.set(Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, err)));
                            }

                        }

                        @Override
                        public void onFailure(Throwable t) {
                            // An InterruptedException anywhere in the trace maps to Interrupted;
                            // any other failure maps to Failed.
                            if(Objects.traceContains(t, InterruptedException.class)) {
                                future.set(Result.err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted)));
                            } else {
                                future.set(Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, t)));
                            }
                        }
                    });
        });


        return future;
    }

    /**
     * Asks the source to reactivate the account, then reloads the id. The source is called
     * directly, not through post, and a missing source fails at once.
     */
    private static Task<DTO> fixExpiredAccount(MoreContextProvider context, Err err, Id id, boolean searchAlternativePathAllowed) {
        final Task.SettableTask<DTO> future = Task.SettableTask.create();
        final String dsId = id.getDataSourceId();
        final Optional<ISourceManager.ISource> source = SourceManager.get().guessSourceByDataSourceId(dsId);
        if(!source.isPresent()) {
            future.set(Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, "Source is missing: " + dsId)));
            return future;
        }

        source.get().reactivateExpiredAccount(context.getDelegate(), err)
                .whenDone(Exec.inLimitedBackground(), (r) -> {
                    if(r.isOk()) {
                        recurseOnNewErrorIfAny(context, id, future, searchAlternativePathAllowed);
                    } else {
                        // A reactivation error is wrapped as Failed; unlike a login error, it
                        // offers no retry dialog.
                        future.set(Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, r.getErr())));
                    }
                    return Result.none();
                });

        return future;
    }

    /**
     * Wraps a plain ContextProvider and the caller's nullable listener as a MoreContextProvider.
     * The ContextProvider methods pass straight to the delegate.
     */
    private static class DelegatingContextProvider implements MoreContextProvider {
        ContextProvider delegate;
        IErrorHandler.OnHandleErrorListener listener;

        DelegatingContextProvider(ContextProvider cp, IErrorHandler.OnHandleErrorListener l) {
            delegate = cp;
            listener = l;
        }

        @Override
        public List<Id> getSimilarFails(Id id, Err err) {
            // With no listener, both extra queries return empty lists, so fixMissingEntry searches
            // only the failed id and adds no buttons.
            if(listener != null) {
                return listener.getSimilarFails(id, err);
            }
            return new ArrayList<>();
        }

        @Override
        public List<ButtonData> getAdditionalSearchDialogButtons(Id id, Err err) {
            if (listener != null) {
                return listener.getAdditionalSearchDialogButtons(id, err);
            }
            return new ArrayList<>();
        }
        
        @Override
        public ContextProvider getDelegate() {
            // The wrapped provider is what login, account reactivation and the linker dialog
            // receive.
            return delegate;
        }

        @Override
        public Context getContext() {
            return delegate.getContext();
        }

        @Override
        public void post(final Runnable run) {
            delegate.post(run);
        }

        @Override
        public @javax.annotation.Nullable
        AuthCacheProvider.AuthCache getAuthCache() {
            return delegate.getAuthCache();
        }


    }

    /**
     * Additional context provider suitable for error handling
     * The additional provider should be used for getting List of ids that failed like the requested one (similar)
     *
     */
    private interface MoreContextProvider extends ContextProvider {
        /**
         * fixMissingEntry uses these two queries to build its id list and the extra buttons for
         * the linker dialog.
         */
        List<Id> getSimilarFails(Id id, Err e);
        List<ButtonData> getAdditionalSearchDialogButtons(Id id, Err err);
        ContextProvider getDelegate();
    }

    /**
     * This struct is used for passing additional buttons
     * to the DTO Linker in case a problem occurs with missing DTO
     */
    public static class ButtonData {
        /**
         * Label and click handler for one extra linker-dialog button, supplied by the listener's
         * getAdditionalSearchDialogButtons.
         */
        public String label;
        public View.OnClickListener onClickListener;
    }
}
