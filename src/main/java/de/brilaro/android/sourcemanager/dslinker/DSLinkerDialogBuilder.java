/*
 * Drives an interactive search for replacements of resources given as ids. A start dialog lets the
 * user pick data sources, preselected from the sources of the ids. Confirming shows a progress
 * dialog while a background job builds a pool of the chosen sources that pass login; LinkCallback
 * then runs getMissingResources and shows the result dialog. The future returned by
 * showDialogStart is shared by all these steps: it receives the id-to-candidates map when the
 * result dialog is dismissed, or an InterruptedException when the user cancels or picks an
 * additional button.
 */
package de.brilaro.android.sourcemanager.dslinker;

import android.content.Context;

import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderContent;
import de.brilaro.android.core.ui.dialogs.DialogBuilderFactory;
import de.brilaro.android.core.ui.dialogs.DialogBuilderMessage;
import de.brilaro.android.core.ui.dialogs.DialogProgress;
import de.brilaro.android.core.ui.dialogs.OnClickListener;
import de.brilaro.android.sourcemanager.ContextProvider;
import de.brilaro.android.sourcemanager.ErrHandlerBuilder;
import de.brilaro.android.sourcemanager.ErrHandlerSettings;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.R;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.core.collections.Collections;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.SettableFuture;
import de.brilaro.core.lang.ComposedProgress;
import de.brilaro.core.lang.ProgressCallback;
import de.brilaro.core.lang.RefBoolean;
import de.brilaro.core.lang.RefInt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.LoggerFactory;

import std.BinaryFunction;
import std.Optional;
import std.Result;
import std.annotations.NotInMain;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DSStatic00PublicDeclarations;
import std.datasource.DTO;
import std.datasource.DTOBuilder;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.VFS;
import std.datasource.abstractions.dao.DTHashMD5;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSBlobLocator;
import std.datasource.implementations.DataSourceCache;

public class DSLinkerDialogBuilder {
    private DSLinkerDialogBuilder() {
    }

    /**
     * Collects, per id, the candidate DTOs that can be confirmed as reachable from every data
     * source of the pool, merging the lists across sources; returns null when interrupted. Each
     * source gets an equal slice of the overall progress, split into location (0 to 0.33), inexact
     * search (0.33 to 0.66) and readability checks (0.67 to 1).
     */
    static HashMap<Id, List<DTO>> getMissingResources(ContextProvider cp, final ProgressCallback<Float> progressCallback, DataSourcePool pool, List<Id> toCheck) {
        final HashMap<Id, List<DTO>> result = new HashMap<>();
        final RefInt cnt = new RefInt(0);
        // With 4 sources singleStep is 0.25, so the third source (cnt 2) reports into 0.5 to 0.75.
        float singleStep = 1f / pool.getDataSources().size();
        for (DataSource src : pool.getDataSources()) {
            final ProgressCallback<Float> progressCallbackX = ComposedProgress.interval(progressCallback, cnt.get() * singleStep, cnt.get() * singleStep + singleStep);

            Result<HashMap<Id, List<DTO>>, DSErr> currentSME = src.execute(DataSource.IsolationLevel.None, tx1 -> {
                List<DTO> inexactMatch = new ArrayList<>(8);
                HashMap<Id, List<DTO>> tmpResult = new HashMap<>();

                final ProgressCallback<Float> progressCallback1 = ComposedProgress.interval(progressCallbackX, 0f, 0.33f);
                for (int i = 0; i < toCheck.size(); i++) {
                    List<DTO> val = new ArrayList<>();
                    Id id = toCheck.get(i);

                    DTO dto;
                    // A cached DTO is used as is; on a cache miss a DTO carrying only the id is
                    // built, so every id still enters the search.
                    Result<DTO, DSErr> r = DataSourceCache.getDTO(VFS.getCache(), id);
                    if (r.isOk()) {
                        dto = r.get();
                    } else {
                        dto = DTOBuilder.define(id.getDataSourceId())
                                .put(DTId.class, new DTId(id))
                                .create();
                    }

                    LoggerFactory.getLogger(DSLinkerDialogBuilder.class).debug("checking {}...", dto);

                    Result<List<DTO>, DSErr> r1 = null;
                    // Sources offering DSBlobLocator resolve each DTO directly, and the others are
                    // queued for the ranked generic search below. The else lookup runs before this
                    // id's entry is stored at the end of the iteration.
                    if (tx1.getAbstraction(DSBlobLocator.class).isOk()) {

                        DSBlobLocator locator = tx1.getAbstraction(DSBlobLocator.class).get();
                        r1 = locator.locate(dto, 3);

                    } else if (tmpResult.get(toCheck.get(i)) == null || tmpResult.get(toCheck.get(i)).isEmpty()) {
                        // nothing found, if this is actually empty (no extends-support) same thing applies
                        inexactMatch.add(dto);
                    }

                    // A failed locate leaves the list empty, but the id is still recorded so it
                    // counts as searched.
                    if (r1 != null) {
                        if (r1.isOk()) {
                            val.addAll(r1.get());
                        }
                    }
                    tmpResult.put(id, val);
                    // Progress is i / size, so with 4 ids the last one reports 0.75 of this phase.
                    progressCallback1.notifyProgress((float) i / toCheck.size());
                }

                if (inexactMatch.size() > 0) {
                    ProgressCallback<Float> progressCallback2 = ComposedProgress.interval(progressCallbackX, 0.33f, 0.66f);
                    // Ranks a candidate pair: equal MD5 hashes score 9999 and equal readable names
                    // add 10. A match on both therefore scores 10009, and a name-only match scores
                    // 10.
                    DSStatic00PublicDeclarations.BlobSearchConfig config = new DSStatic00PublicDeclarations.BlobSearchConfig(new BinaryFunction<Integer, DTO, DTO>() {
                        final List<String> known = new ArrayList<>();

                        @Override
                        public Integer apply(DTO o, DTO o2) {
                            int rank = 0;
                            String hash1 = o.get(DTHashMD5.class, null);
                            String hash2 = o2.get(DTHashMD5.class, null);
                            if (hash1 != null && hash2 != null) {
                                if (hash1.equals(hash2)) {
                                    rank = 9999;
                                }
                            }

                            String name1 = DS.getReadableName(o);
                            String name2 = DS.getReadableName(o2);
                            // Phase progress counts the distinct names seen as first argument
                            // against the number of queued DTOs; 2 names out of 4 queued report
                            // 0.5.
                            if (name1 != null) {
                                if (!known.contains(name1)) {
                                    known.add(name1);
                                    progressCallback2.notifyProgress((float) known.size() / inexactMatch.size());
                                }
                            }

                            if (name1 != null && name1.equals(name2)) {
                                rank += 10;
                            }

                            return rank;
                        }
                    });
                    config.MAX_RESULTS = 1; // remove every non perfect match
                    config.MAX_JOBS_IN_QUEUE = 10000;

                    // Searches this source, starting from an empty id of it, for all queued DTOs
                    // in one call.
                    Result<Map<DTO, List<DTO>>, DSErr> r2 = DS.locateBlobGeneric(src, Id.createEmpty(src.getId()), inexactMatch, config);
                    if (r2.isOk()) {
                        for (Map.Entry<DTO, List<DTO>> dtoListEntry : r2.get().entrySet()) {

                            // Each result is keyed back to the id stored in its queued DTO and
                            // appended to any list already recorded for that id.
                            List<DTO> val = tmpResult.get(dtoListEntry.getKey().get(DTId.class).get());
                            if (val == null) {
                                ArrayList<DTO> dtoList = new ArrayList<>(dtoListEntry.getValue());
                                tmpResult.put(dtoListEntry.getKey().get(DTId.class).get(), dtoList);
                            } else {
                                val.addAll(dtoListEntry.getValue());
                            }
                        }
                    }
                }

                return Result.ok(tmpResult);
            });

            // A failed transaction contributes no candidates, so the other sources still count.
            HashMap<Id, List<DTO>> idListHashMap = currentSME.isOk() ? currentSME.get() : new HashMap<>();
            // Held as a float so that twocheck / length yields a fraction; with 5 ids the bar
            // advances by 0.2 per id.
            float length = idListHashMap.keySet().size();
            ProgressCallback<Float> progressCallback1 = ComposedProgress.interval(progressCallbackX, 0.67f, 1f);
            int twocheck = 0;
            for (Id a : idListHashMap.keySet()) {
                List<DTO> checked = new ArrayList<>();
                List<DTO> idDTOs = idListHashMap.get(a);
                // Only candidates that dtoReadable confirms are kept; an id with none still gets
                // an empty list.
                for (DTO d : idDTOs) {
                    if (dtoReadable(cp, src, d)) {
                        checked.add(d);
                    }
                }

                // Lists from several sources are merged under the same id.
                if (result.containsKey(a)) {
                    result.get(a).addAll(checked);
                } else {
                    result.put(a, checked);
                }
                twocheck++;
                progressCallback1.notifyProgress(twocheck / length);
            }

            // Interruption is checked only after a whole source is done, so a cancel waits for the
            // current source to finish; null tells the caller it was interrupted.
            if (progressCallback.isInterrupted()) {
                return null;
            }
            cnt.incrementAfter();
        }
        return result;
    }

    /**
     * Blocks on SM.ensureDTO until it completes, so callers must be off the main thread. A DTO
     * without an id abstraction counts as unreadable.
     */
    private static boolean dtoReadable(ContextProvider cp, DataSource src, DTO dto) {
        Result<DTId, DSErr> r = dto.getAbstraction(DTId.class);
        if (r.isOk()) {
            ErrHandlerSettings errHandlerSettings = new ErrHandlerSettings();  // is just for looking if resource is online, and not creating at cache
            errHandlerSettings.disableSearchForAlternativePath();
            errHandlerSettings.disableDTOCache();

            return SM.ensureDTO(cp, r.get().getValue(), errHandlerSettings).await().isOk();
        } else {
            return false;
        }
    }

    /**
     * Shows the progress dialog and, on a background job, turns the chosen source ids into a fresh
     * pool that LinkCallback continues with. The cancel button sets forwardInterrupt, which
     * LinkProgressCallback reads, so the search stops after the current source.
     */
    private static Dialog createDialogSearch(final ContextProvider cp, final DataSourcePool pool, List<String> sourceIds, final List<Id> dtosToCheck, final List<ErrHandlerBuilder.ButtonData> additionalSearchDialogButtons, final SettableFuture<HashMap<Id, List<DTO>>> res) {
        final Context context = cp.getContext();
        final RefBoolean forwardInterrupt = new RefBoolean();
        final DialogProgress msg = DialogBuilderFactory.getInstance().newDialogBuilderProgress(context)
                .setTitle(TextRes.from(R.string.filesearch_search_title))
                .setIndeterminate(true)
                .addButton(R.string.cancel, dialog -> {
                    dialog.dismiss();
                    forwardInterrupt.set(true);
                })
                .create();

        GCD.submit("collect sources", () -> {
            List<DataSource> sources = new ArrayList<>();
            for (String a : sourceIds) {
                // Ids that the pool cannot resolve are skipped without notice.
                if (pool.canResolve(a)) {
                    sources.add(pool.getDataSource(a).get());
                    LoggerFactory.getLogger(DSLinkerDialogBuilder.class).debug("using vfs to search {} ", a);
                }
            }

            final DataSourcePool tmp = DataSourcePool.create(sources.toArray(new DataSource[0]));
            // The fresh pool shares the VFS cache.
            tmp.setCache(VFS.getCache());
            // Sources that fail login are dropped here, before any search runs.
            ensureAccess(tmp, cp);
            return tmp;

        })
                .addCallback(new LinkCallback(msg, forwardInterrupt, cp, dtosToCheck, context, additionalSearchDialogButtons, res));
        return msg;
    }

    /**
     * Builds the summary dialog, which counts the ids with and without candidates and settles res.
     * For example, 3 ids of which 2 have candidates give the message with 2 and 3. Additional
     * buttons appear only when the first id found nothing.
     */
    static Dialog createDialogDone(Context context
            , List<Id> dtoResults
            , List<ErrHandlerBuilder.ButtonData> additionalSearchDialogButtons
            , HashMap<Id, List<DTO>> searchResults
            , SettableFuture<HashMap<Id, List<DTO>>> res) {

        int cntFound = 0;
        int cntMissing = 0;

        // had i a piece to find?
        Id myID = Collections.first(dtoResults);
        // Becomes true only if the first id in dtoResults has at least one candidate; an empty
        // list, or an id missing from the map, leaves it false.
        boolean sthForMeFound = false;

        for (Map.Entry<Id, List<DTO>> a : searchResults.entrySet()) {
            if (a.getValue().size() > 0) {
                sthForMeFound |= a.getKey().equals(myID);
                cntFound++;
            } else {
                cntMissing++;
            }
        }

        String msg = context.getResources().getString(R.string.filesearch_done_message_x_from_y_found
                , cntFound
                , cntMissing + cntFound);

        // Set by an additional button so that the dismiss listener does not replace its
        // InterruptedException with the results.
        AtomicBoolean hit = new AtomicBoolean(false);
        DialogBuilderMessage msgBuilder = DialogBuilderFactory.getInstance().newDialogBuilderMessage(context)
                .setMessage(msg).setOnDismissListener((dialog, cancelled) -> {
                    if (!hit.get()) {
                        res.set(searchResults);
                    }
                });

        // The extra buttons' listeners receive null here, while the start dialog passes the scan
        // view.
        if (!sthForMeFound) {
            if (additionalSearchDialogButtons != null) {
                for (ErrHandlerBuilder.ButtonData a : additionalSearchDialogButtons) {
                    OnClickListener onClickListener = dialog -> {
                        hit.set(true);
                        dialog.dismiss();
                        res.setException(new InterruptedException());
                        if (a.onClickListener != null) {
                            a.onClickListener.onClick(null);
                        }
                    };
                    msgBuilder.addButton(TextRes.from(a.label), onClickListener);
                }
            }
        }

        // OK only dismisses; the dismiss listener delivers the results.
        msgBuilder.addButtonOk(dialog -> {
            dialog.dismiss();
        });

        return msgBuilder.create();
    }

    /**
     * Removes every data source that has no matching source entry or whose login fails. Login is
     * awaited, so this must not run on the main thread. The loop runs over a copy because the pool
     * is changed inside it.
     */
    @NotInMain
    private static void ensureAccess(DataSourcePool dataSources, ContextProvider cp) {
        for (DataSource a : new ArrayList<>(dataSources.getDataSources())) {
            Optional<ISourceManager.ISource> iSource = SM.get().guessSourceByDataSourceId(a.getId());
            if (iSource.isPresent()) {
                //ensure login
                if (!iSource.get().login(cp).await().isOk()) {
                    dataSources.remove(a.getId());
                }
            } else {
                dataSources.remove(a.getId());
            }

        }
    }

    /**
     * Collects the distinct data-source ids of toCheck, in first-seen order, as the preselection
     * and shows the start dialog. It returns res, which the later steps complete.
     */
    public static ListenableFuture<HashMap<Id, List<DTO>>> showDialogStart(final ContextProvider cp, final DataSourcePool pool, final List<Id> toCheck, final List<ErrHandlerBuilder.ButtonData> additionalSearchDialogButtons) {
        final Context context = cp.getContext();

        final SettableFuture<HashMap<Id, List<DTO>>> res = SettableFuture.create();

        final ArrayList<String> selected = new ArrayList<>(toCheck.size());
        for (Id a : toCheck) {
            String datasourceA = a.getDataSourceId();
            if (selected.contains(datasourceA)) {
                continue;
            } else {
                selected.add(datasourceA);
            }
        }

        // Example: ids from SourceAlbums and SourceX give the selection SourceAlbums, SourceX,
        // SourceExplorer.
        if (!selected.contains("SourceExplorer") && (selected.contains("SourceCameraRoll") || selected.contains("SourceAlbums"))) {
            selected.add("SourceExplorer");
        }

        final ViewStartScan scan = new ViewStartScan(context, SM.get().getDataSourceIds());
        scan.setMessage(context.getString(R.string.filesearch_start_message));

        // Ids that have no checkbox in the scan view are ignored by setSelection.
        scan.setSelection(selected);

        DialogBuilderContent dialogBuilderContent = DialogBuilderFactory.getInstance().newDialogBuilderContent(context)
                .setTitle(R.string.filesearch_start_title)
                .setContent(scan)
                .addButton(TextRes.from(R.string.cancel), (OnClickListener) dialog -> {
                    dialog.dismiss();
                    res.setException(new InterruptedException());
                });

        if (additionalSearchDialogButtons != null) {
            for (ErrHandlerBuilder.ButtonData a : additionalSearchDialogButtons) {
                // Additional buttons abort the search: res fails with InterruptedException, and
                // the button's own listener receives the scan view.
                OnClickListener onClickListener = dialog -> {
                    dialog.dismiss();
                    res.setException(new InterruptedException());
                    if (a.onClickListener != null) {
                        a.onClickListener.onClick(scan);
                    }
                };
                dialogBuilderContent.addButton(TextRes.from(a.label), onClickListener);
            }
        }

        // OK reads the current checkbox selection, so the user's edits to the preselection decide
        // which sources are searched. The dialog is not cancelable, so it closes only through its
        // buttons.
        dialogBuilderContent.addButton(TextRes.from(R.string.button_okay), (OnClickListener) dialog -> {
            dialog.dismiss();
            DSLinkerDialogBuilder.createDialogSearch(cp, pool, scan.getSelection(), toCheck, additionalSearchDialogButtons, res).show();
        }).setCancelable(false).create()
                .show();

        return res;

    }

}
