/*
 * Shows the visible online sources of a source manager as list rows, rebuilding the filtered list
 * each time the data set is reported changed or invalidated. Each row is a new white card with an
 * icon and a label, tinted and worded by the source's online state. The last known state is used
 * when present; otherwise an asynchronous check updates the row on the main thread. A login-status
 * listener registered in the constructor invalidates the data set on each status change, and
 * destroy unregisters it, so destroy must be called when the adapter is dropped.
 */
package de.brilaro.android.filepicker;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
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
import de.brilaro.android.sourcemanager.ISourceManager.ISource;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.android.views.filepicker.IconFactory;

import java.util.ArrayList;
import java.util.List;

import std.Destroyable;
import std.Function;
import std.Optional;
import std.Result;
import std.concurrent.Exec;

public class SourceAdapterOnline extends BaseAdapter implements Destroyable
{
   private final ISourceManager mSM;
   /**
    * Never mutated in place: updateList builds a new list and swaps the reference, so getCount and
    * getItem read one finished snapshot.
    */
   private       List<ISource>  mListSources=new ArrayList<>();

   private ContextProvider mContextProvider;
   private final ISourceManager.OnLoginStatusChangedListener mOnLoginStatusChangedListener;

   SourceAdapterOnline(ContextProvider contextProvider,ISourceManager sm){
      mSM=sm;
      this.mContextProvider = contextProvider;
      // The list is filled before the listener exists, so the adapter has rows before any
      // login-status callback arrives.
      updateList();
      //register a listener on core to update
      mOnLoginStatusChangedListener = SM.get().registerOnLoginStatusChangedListener((source, status) -> notifyDataSetInvalidated());
   }

   /**
    * The list is rebuilt before super notifies observers, so the views that re-query getCount and
    * getItem see the new sources.
    */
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

   /**
    * Keeps only sources that are both visible and online sources, in the order getSources returns
    * them; if none match, getCount is zero.
    */
   private void updateList(){
      List<ISource> list=new ArrayList<>();
      for(ISource source:mSM.getSources()){
         if(source.isVisible()&&source.isOnlineSource())
            list.add(source);
      }
      mListSources=list;
   }

   @Override
   public int getCount() {
      return mListSources.size();
   }

   @Override
   public ISource getItem(int i) {
      return mListSources.get(i);
   }

   /**
    * The row id is the source's name resource id, so sources sharing one name resource also share
    * an id.
    */
   @Override
   public long getItemId(int i) {
      return getItem(i).getResIdName();
   }

   @Override
   public View getView(int i, View convertView, final ViewGroup parent) {
      // The sizes are in dip and converted to pixels. The card's padding derives from the icon
      // size: if 30dp were 60px, it would be 30px at the sides and 20px at the top and bottom.
      final int imgSize=UIProperties.dipToPix(30);
      int padding = UIProperties.dipToPix(2);
      LinearLayout rootView=new LinearLayout(parent.getContext());
      rootView.setPadding(padding,padding,padding,padding);
      rootView.setClipToPadding(false);
      LinearLayout textIconView=new LinearLayout(parent.getContext());
      textIconView.setOrientation(LinearLayout.HORIZONTAL);
      textIconView.setBackgroundColor(Color.WHITE);
      textIconView.setGravity(Gravity.CENTER_VERTICAL);
      textIconView.setPadding(imgSize/2,imgSize/3,imgSize/2,imgSize/3);
      // setElevation exists only from Lollipop on, so older devices get a flat card.
      if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) textIconView.setElevation(padding);
      final ISourceManager.ISource item = getItem(i);
      final ImageView iconView=new ImageView(parent.getContext());
      TextView       textView=new TextView(parent.getContext());
      //default state
      setValuesToOnlineStatus(parent, item, iconView, textView, imgSize, R.color.filepicker_source_offline, R.string.fp_online_source_connect_to);
      // A cached state is applied at once. Without one, the row keeps the offline default until
      // the asynchronous check answers.
      Optional<Boolean> aBooleanOptional = item.isOnlineLastKnown();
      if (aBooleanOptional.isPresent()) {
         if (aBooleanOptional.get()) {
            setValuesToOnlineStatus(parent, item, iconView, textView, imgSize, R.color.filepicker_source_online, R.string.fp_online_source_open);
         } else {
            setValuesToOnlineStatus(parent, item, iconView, textView, imgSize, R.color.filepicker_source_offline, R.string.fp_online_source_connect_to);
         }
      } else {
         // Exec.inMain delivers the result on the main thread, which the view updates need; a
         // failed Result counts as offline.
         item.isOnline(mContextProvider,false).whenDone(Exec.inMain(), booleanResult -> {
            if (booleanResult.isOk() && booleanResult.get()) {
               setValuesToOnlineStatus(parent, item, iconView, textView, imgSize, R.color.filepicker_source_online, R.string.fp_online_source_open);
            } else {
               setValuesToOnlineStatus(parent, item, iconView, textView, imgSize, R.color.filepicker_source_offline, R.string.fp_online_source_connect_to);
            }
            return Result.none();
         });
      }
      iconView.setAdjustViewBounds(true);
      textIconView.addView(iconView);
      textView.setGravity(Gravity.CENTER_VERTICAL);
      textView.setTextColor(parent.getContext().getResources().getColor(R.color.online_sources_text_color));
      textView.setPadding(UIProperties.dipToPix(10), 0, 0, 0);

      textIconView.addView(textView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      // The margins equal the root padding, and clipping to padding is off, so the card's
      // elevation shadow has room to draw.
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      params.setMargins(padding,padding,padding,padding);
      rootView.addView(textIconView,params);
      return rootView;
   }

   /**
    * sourceColorId tints the icon unless the source forbids coloring, in which case it is white.
    * sourceNameId is a format string whose argument is the source's display name.
    */
   private void setValuesToOnlineStatus(ViewGroup parent, ISourceManager.ISource item, ImageView iconView, TextView textView, int imgSize, int sourceColorId, int sourceNameId) {
      int colorDefaultIcon = item.isIconForbiddenToBeColored()?Color.WHITE:parent.getContext().getResources().getColor(sourceColorId);
      Bitmap bitmap = IconFactory.createIconSimple(parent.getContext(), imgSize, colorDefaultIcon, item.getResIdIcon());
      iconView.setImageBitmap(bitmap);
      textView.setText(parent.getContext().getString(sourceNameId,parent.getContext().getString(item.getResIdName())));
   }

   @Override
   public void destroy() {
      SM.get().unregisterListener(mOnLoginStatusChangedListener);
   }

   /**
    * Body of the isOnline callback of getView (called by StatusCallback): shows the online state once it
    * is known; a failed result counts as offline.
    */
   Object showOnlineStatus(ViewGroup parent, ISourceManager.ISource item, ImageView iconView, TextView textView, int imgSize, Result booleanResult) {
      // Boolean.TRUE.equals also treats a null or non-Boolean value in the raw Result as offline.
      if (booleanResult.isOk() && Boolean.TRUE.equals(booleanResult.get())) {
         setValuesToOnlineStatus(parent, item, iconView, textView, imgSize, R.color.filepicker_source_online, R.string.fp_online_source_open);
      } else {
         setValuesToOnlineStatus(parent, item, iconView, textView, imgSize, R.color.filepicker_source_offline, R.string.fp_online_source_connect_to);
      }
      return Result.none();
   }

   /**
    * Function that passes the values captured in getView, together with the Result it receives, to
    * SourceAdapterOnline.showOnlineStatus.
    */
   public static final class StatusCallback implements Function {
      private final SourceAdapterOnline adapter;
      private final ViewGroup parent;
      private final ISourceManager.ISource item;
      private final ImageView iconView;
      private final TextView textView;
      private final int imgSize;

      public StatusCallback(SourceAdapterOnline adapter, ViewGroup parent, ISourceManager.ISource item, ImageView iconView, TextView textView, int imgSize) {
         this.adapter = adapter;
         this.parent = parent;
         this.item = item;
         this.iconView = iconView;
         this.textView = textView;
         this.imgSize = imgSize;
      }

      /**
       * The argument is cast to Result, so any other type throws ClassCastException.
       */
      @Override
      public final Object apply(Object obj) {
         return this.adapter.showOnlineStatus(this.parent, this.item, this.iconView, this.textView, this.imgSize, (Result) obj);
      }
   }
}
