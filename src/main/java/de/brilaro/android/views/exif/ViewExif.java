/*
 * Shows the EXIF data of one data-source entry as a vertical scrolling list, loaded off the UI
 * thread. Each constructor first installs a one-row spinner adapter. It then submits init to GCD
 * and registers a PostFutureCallback that swaps in the loaded adapter, plus the optional
 * ExceptionCallback for failures. init uses typed EXIF already attached to the entry's DTO when
 * there is one, and otherwise parses the entry's byte stream. The static helpers wrap a new view
 * in an AlertDialog or a Dlg dialog; destroy cancels a load that has not finished yet.
 */
package de.brilaro.android.views.exif;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;

import com.brilaro.wdg.MetaTags;
import com.brilaro.wdg.ds.DTTypedExif;

import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogContent;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.mvw.widgets.MVW_ScrollListVert;
import de.brilaro.android.views.R;
import de.brilaro.core.concurrent.ExceptionCallback;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.PostFutureCallback;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;

import std.ExceptionalFunction;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.Id;

public class ViewExif extends MVW_ScrollListVert
{
    /**
     * Future of the load started by the constructor; destroy uses it to cancel the load while it
     * is still pending.
     */
    ListenableFuture<AdapterExifData> initAsync;

    /**
     * Static, so only the dialog from the latest showAsAlertDialog call can be reached from the
     * error callbacks, across all instances.
     */
    private static AlertDialog mAlertDialog;

    /**
     * Shows every tag with the default theme, and has no name provider and no error callback, so
     * load failures are not reported anywhere.
     */
    public ViewExif(Context context, final DataSourcePool pool, final Id id)
    {
        this(context, pool, id, null, false, null, null);
    }

    public ViewExif(Context context, final DataSourcePool pool, final Id id,
            IPrettyPathProvider provider, ExceptionCallback exceptionCallback)
    {
        this(context, pool, id, null, false, provider, exceptionCallback);
    }

    public ViewExif(Context context, final DataSourcePool pool, final Id id,
            final List<ExifTags> tagWhiteList, boolean invertTheme,
            IPrettyPathProvider displayNameProvider, ExceptionCallback exceptionCallback)
    {
        super(context);
        // The spinner row stays visible until the async load replaces it. The load starts inside
        // the constructor, so the worker can already be running before the caller has finished
        // setting up the view.
        setAdapter(new PleaseWaitAdapter());
        initAsync(pool, id, tagWhiteList, invertTheme, displayNameProvider, exceptionCallback);
    }

    private void initAsync(final DataSourcePool pool, final Id id,
            final List<ExifTags> tagWhiteList, final boolean invertTheme,
            final IPrettyPathProvider displayNameProvider,
            ExceptionCallback exceptionCallback)
    {
        // init runs on a GCD worker task named "initViewExif" and calls getContext() from that
        // thread.
        initAsync = GCD.submit("initViewExif", new Callable<AdapterExifData>()
        {
            @Override public AdapterExifData call() throws Exception
            {
                return init(pool, id, tagWhiteList, invertTheme, displayNameProvider);
            }
        });
        // On success the loaded adapter replaces the spinner adapter.
        initAsync.addCallback(new PostFutureCallback<AdapterExifData>()
        {
            @Override
            protected void onCompleted(AdapterExifData adapterExifData)
            {
                setAdapter(adapterExifData);
            }
        });
        if (exceptionCallback != null)
        {
            initAsync.addCallback(exceptionCallback);
        }
    }

    public void destroy()
    {
        // Cancels with interruption only while the load is pending, so calling destroy again or
        // after the load has finished does nothing.
        if (initAsync != null && !initAsync.isDone() && !initAsync.isCancelled())
        {
            initAsync.cancel(true);
        }
    }

    /**
     * Runs on the worker thread. A failed DS.get is rethrown inside a plain Exception. Otherwise
     * the adapter is filled from typed EXIF, or from the entry's stream when the DTO has no
     * DTTypedExif.
     */
    private AdapterExifData init(final DataSourcePool pool, final Id id, final List<ExifTags> tagWhiteList, final boolean invertTheme, final IPrettyPathProvider displayNameProvider) throws Exception
    {
        // check first, if asset has exif tags, if not, read them from the stream
        Result<DTO, DSErr> dto = DS.get(pool, id);
        if (dto.hasErr())
        {
            throw new Exception(dto.getErr().asException());
        }
        Result<? extends MetaTags.IExifRead, DSErr> typedExifResult = dto.get().get(DTTypedExif.class);
        // Fast path: the DTO already carries parsed EXIF, so no bytes are read.
        if (typedExifResult.isOk())
        {
            MetaTags.IExifRead exifRead = typedExifResult.get();
            final AdapterExifData adapterExifData = new AdapterExifData(getContext(), invertTheme, displayNameProvider);
            adapterExifData.loadData(pool, dto.get(), exifRead, tagWhiteList);
            return adapterExifData;
        }

        // Fallback: DS.read opens the entry's bytes and hands the stream to the lambda, which
        // parses it into a fresh adapter. The DTO from the first lookup is still passed to
        // loadData.
        Result<AdapterExifData, DSErr> dr = DS.read(pool, // the datasource
                id, // the id we want to read bytes from
                (ExceptionalFunction<Result<AdapterExifData, DSErr>, InputStream, IOException>) (InputStream dat) ->
                {
                    // perform the read operation
                    final AdapterExifData _adapterExifData = new AdapterExifData(getContext(), invertTheme, displayNameProvider);
                    _adapterExifData.loadData(pool, dto.get(), dat, tagWhiteList);
                    return Result.ok(_adapterExifData);
                });

        if (dr.hasErr())
        {
            // Unlike the DS.get failure above, this rethrows the error's own exception without
            // wrapping it.
            throw dr.getErr().asException();
        }
        return dr.get();
    }

    public static void showAsAlertDialog(Context context, final DataSourcePool pool,
                                         final Id id, String title,
                                         IPrettyPathProvider pathProvider,
                                         final ExceptionCallback exceptionCallback)
    {
        showAsAlertDialog(
                context,
                pool,
                id,
                title,
                null,
                pathProvider,
                exceptionCallback);
    }

    public static void showAsAlertDialog(Context context, final DataSourcePool pool,
            final Id id, String title, List<ExifTags> tags, boolean invertTheme,
            IPrettyPathProvider displayNameProvider,
            final ExceptionCallback exceptionCallback)
    {
        // Cleared before the view is built, so a failure that arrives before create() finds null
        // and does not dismiss an older dialog.
        mAlertDialog = null;
       final ViewExif content = new ViewExif(context, pool, id,tags,invertTheme,displayNameProvider,
           new ExceptionCallback() {
               @Override
               public void onFailure(Throwable throwable) {

                   // A CancellationException, which can come from destroy when the dialog closes,
                   // is ignored. Any other failure is reported and closes the dialog.
                   // exceptionCallback is called here without a null check, so it must not be
                   // null.
                   if (throwable.getClass() != CancellationException.class) {
                       exceptionCallback.onFailure(throwable);
                       if (mAlertDialog != null) {
                           mAlertDialog.dismiss();
                       }
                   }
               }
           }
       );

        content.setGravity(Gravity.FILL);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);

        String okay = context.getString(R.string.button_okay);
        // Both ways of closing, cancel and the OK button, call destroy so that a load still
        // running is stopped.
        builder.setView(content)
                .setCancelable(true)
                .setOnCancelListener(dialog -> content.destroy())
                .setPositiveButton(okay, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.dismiss();
                        content.destroy();
                    }
                });
        // Assigned only after the view exists, so an error callback that runs before this line
        // sees null and only reports the failure.
        mAlertDialog = builder.create();
        mAlertDialog.show();

    }

    public static void showAsAlertDialog(Context context, final DataSourcePool pool,
            final Id id, String title, List<ExifTags> tags,
            IPrettyPathProvider displayNameProvider,
            final ExceptionCallback exceptionCallback)
    {
        showAsAlertDialog(context, pool, id, title, tags, false, displayNameProvider, exceptionCallback);
    }

    /**
     * Uses the short constructor: all tags and no error callback. Nothing here calls destroy, so
     * the load runs until it finishes even if the popup is closed.
     */
    public static DialogContent showAsPupup(Context context, final DataSourcePool pool,
            final Id id, View anchor)
    {
        ViewExif view = new ViewExif(context, pool, id);
        return Dlg.buildContent(context)
                .setContent(view)
                .setAnchor(anchor)
                .create()
                .show();
    }

    public static Dialog showAsDialog(Context context, final DataSourcePool pool,
            final Id id)
    {
        return Dlg.buildContent(context).setContent(new ViewExif(context, pool, id)).create().show();
    }

    /**
     * Placeholder adapter: one row holding an indeterminate spinner, with no backing item.
     */
    private static class PleaseWaitAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return 1;
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A new ProgressBar is created on every call, because convertView is ignored.
            ProgressBar pb = new ProgressBar(parent.getContext());
            return pb;
        }
    }

}
