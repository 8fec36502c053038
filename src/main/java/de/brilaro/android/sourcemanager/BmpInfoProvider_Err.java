/*
 * Supplies clickable error info for bitmaps whose decoding failed. getInfo returns an empty result
 * right away for other states. For failed or sloppily decoded bitmaps, it asks SM for an error
 * handler in the background and resolves to an info whose icon and click action come from that
 * handler. A click runs the handler and resolves to the fixed DTO or to the error. The optional
 * OnFail, OnFix and SimilarFailsProvider callbacks are told when a failure is seen, when a fix
 * succeeds, and when the handler asks for similar failures.
 */
package de.brilaro.android.sourcemanager;

import com.brilaro.wdg.bitmap.BitmapLookAndFeel;

import de.brilaro.android.views.IBitmapInfoProvider;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import std.Err;
import std.Optional;
import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;

public class BmpInfoProvider_Err implements IBitmapInfoProvider {


	SimilarFailsProvider mSimilarFailsProvider;
    OnFix mOnFix;
    private OnFail mOnFail;
    /**
     * Defaults to a new settings object, so getInfo works even if setErrHandlerSettings is never
     * called.
     */
    private ErrHandlerSettings mErrHandlerSettings = new ErrHandlerSettings();
    private final ContextProvider mContextProvider;

    public BmpInfoProvider_Err(ContextProvider provider) {
        mContextProvider = provider;
    }

    public void setErrHandlerSettings(ErrHandlerSettings settings) {
        mErrHandlerSettings = settings;
    }

    public void setOnFail(OnFail onFail){
        mOnFail = onFail;
    }

    public void setOnFix(OnFix onFix){
        mOnFix = onFix;
    }

    public void setSimialarFailsProvider(SimilarFailsProvider similarFailsProvider){
        mSimilarFailsProvider = similarFailsProvider;
    }

    @Override
    public Task<Optional<IBitmapInfoProvider.IBitmapInfo>> getInfo(@NotNull BitmapLookAndFeel.AdvancedBitmapResult advancedBitmapResult,
                                               @NotNull Id id) {
        // Both states count as errors, and each uses the first decoder error, so getDecoderError
        // must be non-empty for them.
        if(advancedBitmapResult.getState() == BitmapLookAndFeel.BitmapResultState.SloppyDecErr ||
                advancedBitmapResult.getState() == BitmapLookAndFeel.BitmapResultState.Failed){
            // Returned before the background work completes; it is set later from the
            // error-handler callback.
            Task.SettableTask<Optional<IBitmapInfoProvider.IBitmapInfo>> info = Task.SettableTask.create();
            Task.create(Exec.inBackground(), () -> {
                if(mOnFail != null){
                    // The callback runs on the background thread, not the main thread.
                    mOnFail.onFail(id, advancedBitmapResult.getDecoderError().get(0));
                }
                // The info task finishes only after the error handler has been built; an error
                // result makes assertOk throw, and info then resolves to none.
                SM.getErrHandler(mContextProvider, id, advancedBitmapResult.getDecoderError().get(0), mErrHandlerSettings).whenDone(Exec.inLimitedBackground(), res -> {
                    try {
                        res.assertOk();
                    } catch (Throwable t) {
                        info.set(Result.ok(Optional.none()));
                        return Result.none();
                    }
                    info.set(Result.ok(Optional.some(new IBitmapInfoProvider.IBitmapInfo() {
                        @Override
                        public int getIcoResId() {
                            return res.get().getIcoResId();
                        }

                        @Override
                        public Task<Optional<DTO>> onClickInfo() {
                            Task.SettableTask<Optional<DTO>> dtoTask = Task.SettableTask.create();
                            // Each click starts a new handling run with its own dtoTask, which
                            // onFailed or onSuccessful completes.
                            res.get().handleError(new IErrorHandler.OnHandleErrorListener() {
                                @Override
                                public void onFailed(Id fixedId, Err err) {
                                    dtoTask.set(AsyncErr.<Optional<DTO>,DSErr>failed(err));
                                }

                                @Override
                                public void onSuccessful(Id fixedId, DTO fixedDTO) {
                                    if(mOnFix != null){
                                        // Passes the handler's id and the id read from the fixed
                                        // DTO's DTId, which must be present.
                                        mOnFix.onFix(fixedId, fixedDTO.get(DTId.class).get());
                                    }
                                    dtoTask.set(Result.ok(Optional.some(fixedDTO)));
                                }

                                @Override
                                public List<Id> getSimilarFails(Id id, Err fixedErr) {
                                    if(mSimilarFailsProvider != null){

                                        return mSimilarFailsProvider.getSimilarFails(id, fixedErr);
                                    }
                                    else{
                                        // Without a provider, no other failures are offered.
                                        return new ArrayList<>();
                                    }
                                }

                                @Override
                                public void onStart(Id fixedId) {

                                }

                                @Override
                                public List<ErrHandlerBuilder.ButtonData> getAdditionalSearchDialogButtons(
                                        Id id,
                                        Err fixedErr) {
                                    // No extra buttons are added to the search dialog.
                                    return new ArrayList<>();
                                }
                            });
                            return dtoTask;
                        }
                    })));
                    return Result.none();
                });

                // The outer task ends right away; info completes later from the handler callback.
                return Result.none();
            });
            return info;
        }
        // Non-error states resolve at once to none, so no info is shown.
        return Task.create(Result.ok(Optional.none()));
    }

    public interface OnFail{
        void onFail(Id id, Err err);
    }

    public interface OnFix{
        void onFix(Id id, Id fixedId);
    }

    public interface SimilarFailsProvider{
        List<Id> getSimilarFails(Id id, Err err);
    }
}
