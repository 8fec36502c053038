/*
 * Builds an error dialog from a Throwable or an Err. The dialog it shows depends on the error: a
 * missing-connection dialog, a local file-access dialog, a permission-denied dialog, or a
 * catch-all dialog that shows the message and error details. The setters only store values, and
 * create() reads them once to pick and build a dialog. Button handlers report back through the
 * retry Runnable and the RunClose callback. RunClose receives true from the classified dialogs and
 * false from the catch-all dialog's OK button.
 */
package de.brilaro.android.core.ui.dialogs.androidstandard;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.Html;
import android.widget.TextView;

import de.brilaro.android.core.R;
import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.dialogs.ContextContainer;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderContent;
import de.brilaro.android.core.ui.dialogs.DialogBuilderError;
import de.brilaro.android.core.ui.dialogs.DialogBuilderFactory;
import de.brilaro.android.core.ui.dialogs.IInternetErrorCallback;
import de.brilaro.android.core.ui.dialogs.ISourceNameProvider;
import de.brilaro.android.core.ui.dialogs.OnClickListener;
import de.brilaro.android.core.ui.dialogs.ViewErrorInternet;

import io.SocketErr;

import std.Err;
import std.Lang;
import std.Optional;
import std.Result;
import std.concurrent.Exec;
import std.datasource.DSErr;

public class DefaultDialogBuilderError extends AbsDefaultBuilder<DialogBuilderError, Dialog> implements DialogBuilderError, ContextContainer {
    protected boolean mIsCancelable = true;
    protected TextRes mTitle, mMessage;
    /**
     * Both sources feed the same result: mThrowable wins when create() classifies the error, but
     * the catch-all text appends details from each one that is set.
     */
    protected Err<?> mErr;
    protected Throwable mThrowable;
    protected Runnable mRunAgain;
    protected Context mContext;
    protected RunClose mRunClose;
    protected Dialog mCreatedDialog;
    protected Optional<ISourceNameProvider> mSourceNameProvider;
    protected boolean mIsFixingEnabled = true;
    protected Optional<IInternetErrorCallback> mCallback = Optional.none();
    /**
     * When false, createDefault returns null, so create() hands back null for any error that no
     * specific handler matches.
     */
    protected boolean mEnableCatchAllDialog = true;

    @Override
    public void onCreate(Context context) {
        mContext = context;
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    @Override
    public Dialog create() {
        // The built dialog is kept in mCreatedDialog, and a second create() call is refused rather
        // than building another dialog from the same state.
        if (mCreatedDialog != null) {
            throw new IllegalStateException("this implementation only allows to create once");
        }

        // Everything below constructs views and dialogs, so the call is checked against the main
        // thread first.
        Exec.assertMainThread();

        // An explicit Throwable takes precedence; an Err is converted with asException only when
        // no Throwable was given.
        Throwable throwable = mThrowable;
        if (throwable == null && mErr != null) {
            throwable = mErr.asException();
        }

        if (throwable != null) {
            if (mIsFixingEnabled) {
                // first try to fix internet errors, otherwise use default handling
                final Throwable t = throwable;
                // Matchers are tried against the throwable. An unknown-host SocketErr becomes the
                // connection dialog. DSErr ChannelError and ServiceUnavailable become the local or
                // connection dialog. DSErr PermissionDenied becomes the permission dialog.
                // Anything unmatched falls through to createDefault.
                Dialog dialog = Lang.matchTrace(throwable, Lang.<Dialog>unmatched((t_) -> createDefault()), Lang.is(SocketErr.class,
                        SocketErr.SocketErrType.UnknownHost, (err) -> createInternetErr(err.asException()).get()), Lang.is(DSErr.class,
                        DSErr.DSErrType.ChannelError, (err) -> {
                            // The same DSErr type gets a file-access dialog when it came from a
                            // local data source and a connection dialog otherwise; see
                            // isLocalError.
                            if (isLocalError(t)) {
                                return createLocalChannelError(err).get();
                            } else {
                                return createInternetErr(err.asException()).get();
                            }
                        }), Lang.is(DSErr.class, DSErr.DSErrType.ServiceUnavailable, (err) -> {
                    if (isLocalError(t)) {
                        return createLocalChannelError(err).get();
                    } else {
                        return createInternetErr(err.asException()).get();
                    }
                }), Lang.is(DSErr.class, DSErr.DSErrType.PermissionDenied, (err) -> createPermissionDeniedError().get()));
                mCreatedDialog = dialog;
                return mCreatedDialog;
            } else {
                // With fixing disabled, no classification is attempted and the catch-all dialog is
                // always used, even for network errors.
                mCreatedDialog = createDefault();
                return mCreatedDialog;
            }
        } else {
            mCreatedDialog = createDefault();
            return mCreatedDialog;
        }
    }

    /**
     * Prefers the caller's message and falls back to the crash-handler string; the stack trace is
     * always included here.
     */
    protected Dialog createDefault() {
        if (mEnableCatchAllDialog) {
            return create(mMessage != null ? mMessage.getText(getContext()) : getContext().getText(R.string.libwdy1_CrashHandler_yourReport), true).get();
        }

        return null;
    }

    protected boolean isLocalError(Throwable t) {
        // A DSErr counts as local only when its data source id is present and equals "local-fs" or
        // "mediastore". A DSErr without an id, or any other throwable, yields false.
        return Lang.matchTrace(t, Lang.<Boolean>unmatched((t_) -> false), Lang.is(DSErr.class, (err) -> {
            if (!err.getDataSourceId().isPresent()) {
                return false;
            }
            return err.getDataSourceId().get().equals("local-fs") || err.getDataSourceId().get().equals("mediastore");
        }));
    }

    /**
     * Builds the connection dialog: a cancelable content dialog with a ViewErrorInternet body, a
     * button to open Wi-Fi settings, and an optional retry button.
     */
    protected Result<Dialog, Err> createInternetErr(Throwable throwable) {
        final DialogBuilderContent dialogBuilder = DialogBuilderFactory.getInstance().newDialogBuilderContent(getContext());
        dialogBuilder.setCancelable(true);
        dialogBuilder.setTitle(TextRes.from(R.string.error_nointernet_title));
        final ViewErrorInternet viewErrorInternet = new ViewErrorInternet(getContext(), throwable, mSourceNameProvider, mCallback);
        dialogBuilder.setContent(viewErrorInternet);
        dialogBuilder.addButton(TextRes.from(R.string.button_opensettings), new OnClickListener() {
            @Override
            public void onClick(Dialog dialog) {
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                // The builder's context need not be an Activity, and starting an activity from a
                // non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
            }
        });

        if (mRunAgain != null) {
            dialogBuilder.addButton(TextRes.from(R.string.retry), new OnClickListener() {
                @Override
                public void onClick(Dialog dialog) {
                    // Dismisses first, so the retry action runs after this dialog has closed and
                    // may show a new one.
                    dialog.dismiss();
                    mRunAgain.run();
                }
            });
        }

        Dialog dialog = dialogBuilder.create();
        // Only a cancel, such as Back or touching outside, reports close with true; closing
        // through a button does not reach this branch.
        dialog.setOnDismissListener((dialog_, canceled) -> {
            if (canceled && mRunClose != null) {
                mRunClose.run(true);
            }
        });
        return Result.ok(dialog);
    }

    /**
     * Not cancelable, so the user must press OK or retry. OK reports close(true) before
     * dismissing.
     */
    protected Result<Dialog, Err> createPermissionDeniedError() {
        DefaultDialogBuilderMessage builder = new DefaultDialogBuilderMessage();
        builder.onCreate(getContext());
        builder.setCancelable(false);
        builder.setMessage(R.string.error_permission_denied_generic);
        builder.addButtonOk((dialog) -> {
            if (mRunClose != null) {
                mRunClose.run(true);
            }

            dialog.dismiss();
        });
        if (mRunAgain != null) {
            builder.addButton(TextRes.from(R.string.retry), (dialog) -> {
                dialog.dismiss();
                mRunAgain.run();
            });
        }
        return Result.ok(builder.create());
    }

    protected Result<Dialog, Err> createLocalChannelError(DSErr err) {
        DefaultDialogBuilderMessage builder = new DefaultDialogBuilderMessage();
        builder.onCreate(getContext());
        builder.setCancelable(false);
        // Picks the most specific name. With a path, the file name is formatted into the message,
        // so a path ending in notes.txt yields the message for notes.txt. Without a path, the id's
        // last segment is used. With neither, or a null err, the unformatted message stays.
        String thing = getContext().getString(R.string.error_file_access_failed);
        if (err != null) {
            if (err.getId().isPresent() || err.getPath().isPresent()) {
                if (err.getPath().isPresent()) {
                    thing = getContext().getString(R.string.error_file_access_failed, err.getPath().get().getName());
                } else {
                    thing = getContext().getString(R.string.error_file_access_failed, err.getId().get().getLastSegment());
                }
            }
        }
        builder.setTitle(R.string.error_file_access_failed_title);
        builder.setMessage(thing);
        builder.addButtonOk((dialog) -> {
            if (mRunClose != null) {
                mRunClose.run(true);
            }
            dialog.dismiss();
        });
        if (mRunAgain != null) {
            builder.addButton(TextRes.from(R.string.retry), (dialog) -> {
                dialog.dismiss();
                mRunAgain.run();
            });
        }
        return Result.ok(builder.create());
    }

    /**
     * Builds the catch-all dialog as an HTML TextView. When showStacktrace is true, the details
     * from mThrowable and mErr are appended on new lines, and both are also printed to the log.
     */
    protected Result<Dialog, Err> create(CharSequence text, boolean showStacktrace) {
        DefaultDialogBuilderContent dialogBuilder = new DefaultDialogBuilderContent();
        dialogBuilder.onCreate(getContext());
        dialogBuilder.setCancelable(mIsCancelable);

        if (mTitle != null) {
            dialogBuilder.setTitle(mTitle);
        }

        String str = "<big>" + text + "</big>";
        if (showStacktrace) {
            if (mThrowable != null) {
                str += "<br>" + mThrowable.toString();
                mThrowable.printStackTrace();
            }
            if (mErr != null) {
                str += "<br>" + Err.ErrFormatter.CompactHtml.format(mErr);
                mErr.print();
            }
            // Detail lines can be long, so horizontal scrolling is enabled only when they are
            // shown.
            dialogBuilder.enableScrollViewHorizontal();
        }

        TextView msgTv = new TextView(getContext());
        msgTv.setText(Html.fromHtml(str.toString()));
        dialogBuilder.setContent(msgTv);

        dialogBuilder.addButtonOk((dialog) -> {
            if (mRunClose != null) {
                // Unlike the other dialogs' OK handlers, this one reports close with false.
                mRunClose.run(false);
            }
            dialog.dismiss();
        });

        return Result.ok(dialogBuilder.create());
    }

    @Override
    public DefaultDialogBuilderError setCancelable(boolean cancelable) {
        // Stored only; create() reads it when it builds the catch-all dialog, and the specialised
        // dialogs set their own cancelability.
        mIsCancelable = cancelable;
        return this;
    }

    @Override
    public DialogBuilderError setTitle(TextRes title) {
        mTitle = title;
        return this;
    }

    @Override
    public DialogBuilderError setSourceNameProvider(Optional<ISourceNameProvider> sourceNameProvider) {
        mSourceNameProvider = sourceNameProvider;
        return this;
    }

    @Override
    public DialogBuilderError setInternetErrorCallback(Optional<IInternetErrorCallback> callback) {
        mCallback = callback;
        return this;
    }

    @Override
    public DialogBuilderError setMessage(TextRes message) {
        mMessage = message;
        return this;
    }

    @Override
    public DialogBuilderError setError(Err<?> err) {
        mErr = err;
        return this;
    }

    @Override
    public DefaultDialogBuilderError setThrowable(Throwable throwable) {
        mThrowable = throwable;
        return this;
    }

    @Override
    public DialogBuilderError setRetry(Runnable runnable) {
        mRunAgain = runnable;
        return this;
    }

    @Override
    public DialogBuilderError setClose(RunClose runnable) {
        mRunClose = runnable;
        return this;
    }

    @Override
    public DialogBuilderError setFixEnabled(boolean flag) {
        mIsFixingEnabled = flag;
        return this;
    }

    @Override
    public DialogBuilderError setEnableCatchAll(boolean flag) {
        mEnableCatchAllDialog = flag;
        return this;
    }
}
