/*
 * Builds one list of all visible sources, with local ones first and online ones after, each group
 * ordered by preferred location. Local rows show an icon and the source name. Online rows show a
 * colored icon and a formatted open or connect text, chosen by the last known online state or by
 * an asynchronous check that rewrites the same row views when it completes. The snapshot is
 * rebuilt before each notify and after login status changes, and destroy must be called to remove
 * the login listener. showOnlineStatus and StatusCallback package the same completion step as a
 * Function object.
 */
package de.brilaro.android.filepicker;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.sourcemanager.ContextProvider;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.android.views.RippleUtil;
import de.brilaro.android.views.filepicker.IconFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import std.Destroyable;
import std.Function;
import std.Optional;
import std.Result;
import std.concurrent.Exec;

public class SourceAdapterLocalOnlineMerged extends BaseAdapter implements Destroyable {

    private final ISourceManager            mSM;
    private       ContextProvider           mContextProvider;
    private       List<ISourceManager.ISource> mListSources = new ArrayList<>();
    private final ISourceManager.OnLoginStatusChangedListener mOnLoginStatusChangedListener;

    SourceAdapterLocalOnlineMerged(ContextProvider contextProvider, ISourceManager sm) {
        mSM = sm;
        mContextProvider = contextProvider;
        updateList();
        mOnLoginStatusChangedListener = SM.get().registerOnLoginStatusChangedListener((source, isLogged_in) -> {
            notifyDataSetInvalidated();
        });
    }

    @Override
    public void notifyDataSetChanged() {
        updateList();
        super.notifyDataSetChanged();
    }


    @Override
    public void notifyDataSetInvalidated() {
        updateList();
        super.notifyDataSetInvalidated();
    }

    private void updateList() {
        List<ISourceManager.ISource> newList = new ArrayList<>();
        List<ISourceManager.ISource> sources = mSM.getSources();
        // Sorting once on the full list keeps the same order in both passes below. For example,
        // online A at location 0, local B at 2 and local C at 1 sort to A, C, B and end up as C,
        // B, A.
        Collections.sort(sources,
                (lhs, rhs)
                        -> lhs.getPreferredLocation()  - rhs.getPreferredLocation()
        );

        // local sources first, online sources after them
        for (ISourceManager.ISource src : sources) {
            if (src.isVisible() && !src.isOnlineSource()) {
                newList.add(src);
            }
        }
        for (ISourceManager.ISource src : sources) {
            if (src.isVisible() && src.isOnlineSource()){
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
        // As in the local adapter, the name resource id serves as the item id, so sources sharing
        // a name resource get the same id.
        return mListSources.get(position).getResIdName();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The icon size also sets the row spacing. cells is 66 percent of it, truncated; for
        // example, 60 px gives 39 px of padding around the row and before the text.
        int imageSize = UIProperties.dipToPix(30F);

        LinearLayout row = new LinearLayout(parent.getContext());
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setBackground(RippleUtil.getAdaptiveRippleDrawable(parent.getContext(), Color.WHITE));
        row.setGravity(Gravity.CENTER_VERTICAL);
        int cells=(int) ((float)imageSize*0.66);
        row.setPadding(cells,cells,cells,cells);

        final ISourceManager.ISource src = getItem(position);

        ImageView img = new ImageView(parent.getContext());
        TextView txt = new TextView(parent.getContext());

        if(src.isOnlineSource()){
            // The offline look is applied first so the row has an icon and text before any state
            // is known; the branches below overwrite it.
            setValuesToOnlineStatus(parent, src, img, txt, imageSize, R.color.filepicker_source_offline, R.string.fp_online_source_connect_to);

            Optional<Boolean> online = src.isOnlineLastKnown();
            if (online.isPresent()) {
                if (online.get()) {
                    setValuesToOnlineStatus(parent, src, img, txt, imageSize, R.color.filepicker_source_online, R.string.fp_online_source_open);
                }else{
                    setValuesToOnlineStatus(parent, src, img, txt, imageSize, R.color.filepicker_source_offline, R.string.fp_online_source_connect_to);
                }
            } else {
                // The callback captures this call's img and txt, so it updates the row built here
                // once the check completes. A failed check counts as offline.
                src.isOnline(mContextProvider, false).whenDone(Exec.inMain(), b -> {
                    boolean onl = b.isOk() ? b.get() : false;
                    if(onl) {
                        setValuesToOnlineStatus(parent, src, img, txt, imageSize, R.color.filepicker_source_online, R.string.fp_online_source_open);
                    }else{
                        setValuesToOnlineStatus(parent, src, img, txt, imageSize, R.color.filepicker_source_offline, R.string.fp_online_source_connect_to);
                    }
                    return Result.none();
                });
            }

        }else{
            int color;
            if (src.isIconForbiddenToBeColored()) {
                // Icons that must not be colored get -1 instead of a resource color, the same as
                // in setValuesToOnlineStatus.
                color = -1;
            } else {
                color = parent.getContext().getResources().getColor(R.color
                        .filepicker_source_online);
            }
            Bitmap bitmap = IconFactory.createIconSimple(parent.getContext(),
                    imageSize,
                    color,
                    src.getResIdIcon());

            img.setImageBitmap(bitmap);
            // Local rows show the bare name, while online rows use the name as the argument of the
            // open or connect string.
            txt.setText(parent.getContext().getString(src.getResIdName()));
        }

        img.setAdjustViewBounds(true);
        row.addView(img);

        txt.setGravity(Gravity.CENTER_VERTICAL);
        txt.setTextColor(parent.getContext().getResources().getColor(R.color.online_sources_text_color));
        txt.setPadding(cells, 0, 0, 0);
        row.addView(txt, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        return row;
    }

    /**
     * Sets both the icon and the text. The icon is tinted with color_id unless the source forbids
     * coloring, and the text is formed from string_id with the source's resolved name as its
     * argument.
     */
    private void setValuesToOnlineStatus(ViewGroup parent, ISourceManager.ISource src, ImageView img, TextView txt, int imageSize, int color_id, int string_id){
        int color;
        if (src.isIconForbiddenToBeColored()) {
            color = -1;
        } else {
            color = parent.getContext().getResources().getColor(color_id);
        }
        Bitmap bitmap = IconFactory.createIconSimple(parent.getContext(),
                imageSize,
                color,
                src.getResIdIcon());

        img.setImageBitmap(bitmap);
        txt.setText(parent.getContext().getString(string_id, parent.getContext().getString(src.getResIdName())));
    }

    /**
     * Removes the login listener registered in the constructor, so later status changes stop
     * refreshing this adapter.
     */
    @Override
    public void destroy() {
        SM.get().unregisterListener(mOnLoginStatusChangedListener);

    }

   /**
    * Body of the isOnline callback of getView (called by StatusCallback): shows the online state once it
    * is known; a failed result counts as offline.
    */
   Object showOnlineStatus(ViewGroup parent, ISourceManager.ISource item, ImageView iconView, TextView textView, int imgSize, Result booleanResult) {
      // Boolean.TRUE.equals also counts a null value as offline, and a failed result never reaches
      // get().
      if (booleanResult.isOk() && Boolean.TRUE.equals(booleanResult.get())) {
         setValuesToOnlineStatus(parent, item, iconView, textView, imgSize, R.color.filepicker_source_online, R.string.fp_online_source_open);
      } else {
         setValuesToOnlineStatus(parent, item, iconView, textView, imgSize, R.color.filepicker_source_offline, R.string.fp_online_source_connect_to);
      }
      return Result.none();
   }

   /**
    * Function that passes the values captured in getView, together with the Result it receives, to
    * SourceAdapterLocalOnlineMerged.showOnlineStatus.
    */
   public static final class StatusCallback implements Function {
      /**
       * Holds the same values that getView's lambda closes over, so the update targets the row
       * that started the check.
       */
      private final SourceAdapterLocalOnlineMerged adapter;
      private final ViewGroup parent;
      private final ISourceManager.ISource item;
      private final ImageView iconView;
      private final TextView textView;
      private final int imgSize;

      public StatusCallback(SourceAdapterLocalOnlineMerged adapter, ViewGroup parent, ISourceManager.ISource item, ImageView iconView, TextView textView, int imgSize) {
         this.adapter = adapter;
         this.parent = parent;
         this.item = item;
         this.iconView = iconView;
         this.textView = textView;
         this.imgSize = imgSize;
      }

      /**
       * The argument is cast to Result, so passing anything else throws ClassCastException.
       */
      @Override
      public final Object apply(Object obj) {
         return this.adapter.showOnlineStatus(this.parent, this.item, this.iconView, this.textView, this.imgSize, (Result) obj);
      }
   }
}
