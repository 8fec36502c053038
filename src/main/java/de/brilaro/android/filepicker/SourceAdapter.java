/*
 * Supplies the picker's list of visible sources as ViewSource rows and, through getId, the root
 * directory Id of each source. The list is a snapshot of the source manager that is rebuilt before
 * every notify call. A login status change triggers an invalidation so the snapshot is refreshed.
 * Each row's icon reflects whether the source is online, taken either at once from the last known
 * state or from an asynchronous check. destroy must be called to remove the login listener.
 */
package de.brilaro.android.filepicker;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.model.IAdapterViewSize;
import de.brilaro.android.core.ui.mvw.model.MVAbsAdapter;
import de.brilaro.android.datasourceviewgetter.Utils;
import de.brilaro.android.sourcemanager.ContextProvider;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.android.views.filepicker.IconFactory;

import java.util.ArrayList;
import java.util.List;

import std.Destroyable;
import std.Optional;
import std.Result;
import std.concurrent.Exec;
import std.datasource.DSErr;
import std.datasource.abstractions.dao.Id;

class SourceAdapter extends MVAbsAdapter implements Destroyable,IAdapterViewSize, IAdapterId {

    private final ISourceManager                                  mSM;
    private       ContextProvider                                 mContextProvider;
    /**
     * Replaced wholesale by updateList and never edited in place, so positions refer to the
     * snapshot taken at the last notify.
     */
    private       List<ISourceManager.ISource>                    mListSources              = new ArrayList<>();
    private       boolean                                         mGrayoutOfflineSources    = false;
    private final ISourceManager.OnLoginStatusChangedListener     mOnLoginStatusChangedListener;

    SourceAdapter(ContextProvider contextProvider, ISourceManager sm) {
        mSM = sm;
        mContextProvider = contextProvider;
        updateList();
        // Registered on SM.get() rather than on mSM; destroy removes it through SM.get() as well.
        mOnLoginStatusChangedListener = SM.get().registerOnLoginStatusChangedListener((source, isLogged_in) -> {
            notifyDataSetInvalidated();
        });
    }

    public boolean isGrayoutOfflineSources() {
        return mGrayoutOfflineSources;
    }

    public void setGrayoutOfflineSources(boolean mGrayoutOfflineSources) {
        this.mGrayoutOfflineSources = mGrayoutOfflineSources;
    }

    @Override
    public void notifyDataSetChanged() {
        // The snapshot is rebuilt before observers are told, so any getCount they call already
        // sees the new list.
        updateList();
        super.notifyDataSetChanged();
    }


    @Override
    public void notifyDataSetInvalidated() {
        updateList();
        super.notifyDataSetInvalidated();
    }

    @Override
    public void notifyDataSetAdded() {
        updateList();
        super.notifyDataSetAdded();
    }

    private void updateList() {
        ArrayList<ISourceManager.ISource> newList = new ArrayList<>();
        for (ISourceManager.ISource src : mSM.getSources()) {
            if (src.isVisible()) {
                newList.add(src);
            }
        }
        mListSources = newList;
    }

    @Override
    public int getCount() {
        return mListSources.size();
    }

    @Override
    public ISourceManager.ISource getItem(int position) {
        return mListSources.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so after the list changes the same id names a different source.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getView(position,convertView,parent,false);
    }

    /**
     * With dryRun true the view is only created or reused and then returned unbound; getSize uses
     * this to measure a row without loading item data.
     */
    public View getView(int position, View convertView, ViewGroup parent, boolean dryRun) {
        ViewSource v;
        if (convertView == null) {
            v = new ViewSource(parent.getContext());
            v.getIco(0);
        } else {
            v = (ViewSource) convertView;
        }

        if (dryRun) {
            return v;
        }

        final ISourceManager.ISource src = getItem(position);


        v.setToLoadingAll();
        v.setText(parent.getContext().getText(src.getResIdName()));
        Optional<Boolean> online = src.isOnlineLastKnown();
        if (online.isPresent()) {
            // A source known to be online is shown online. A source known to be offline is also
            // shown online unless graying out is enabled; for example, offline with grayout false
            // gives true.
            boolean b = online.get() ? true : !isGrayoutOfflineSources();
            setStatusImage(parent, v, src, b);

        } else {
            // Without a last known state, the check runs asynchronously and the icon is set when
            // it completes. A failed check counts as offline, and the grayout setting is not
            // consulted on this path.
            src.isOnline(mContextProvider, false).whenDone(Exec.inMain(), b -> {
                boolean onl = b.isOk() ? b.get() : false;
                setStatusImage(parent, v, src, onl);
                return Result.none();
            });
        }
        return v;
    }

    /**
     * Colorable icons get a bitmap tinted for online or offline. Icons that must not be colored
     * get the plain 40dp icon, dimmed to 0.4 alpha when offline and set back to full alpha when
     * online, since a reused view may still carry the dimmed state.
     */
    private void setStatusImage(ViewGroup parent, ViewSource v, ISourceManager.ISource src, boolean onl) {

        if (onl) {
            if(!src.isIconForbiddenToBeColored()){
                v.getIco(0).setImage(Utils.colorBitmapOnline(parent.getContext(),
                        src.getResIdIcon()));
            }else{
                Bitmap bm2 = IconFactory.createIconSimple(parent.getContext(), UIProperties.dipToPix(40F),
                        -1, src.getResIdIcon());
                v.getIco(0).setImage(bm2);
                v.getIco(0).setAlpha(1F);
            }
        } else {
            if(!src.isIconForbiddenToBeColored()){
                v.getIco(0).setImage(Utils.colorBitmapOffline(parent.getContext(),
                        src.getResIdIcon()));
            }else{
                Bitmap bm2 = IconFactory.createIconSimple(parent.getContext(), UIProperties.dipToPix(40F),
                        -1, src.getResIdIcon());
                v.getIco(0).setImage(bm2);
                v.getIco(0).setAlpha(0.4F);
            }
        }
    }

    @Override
    public void destroy() {
        SM.get().unregisterListener(mOnLoginStatusChangedListener);
    }

    @Override
    public View getSize(int position, View convertView, ViewGroup parent) {
        return getView(position,convertView,parent,true);
    }

    @Override
    public Result<Id, DSErr> getId(int position) {
        if(getItem(position)==null){
            return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound));
        }
        // Any exception from getRootDirectory is turned into a DSErr result instead of
        // propagating.
        try {
            return Result.ok(getItem(position).getRootDirectory());
        } catch (Throwable e) {
            return Result.err(DSErr.auto(e));
        }
    }

}
