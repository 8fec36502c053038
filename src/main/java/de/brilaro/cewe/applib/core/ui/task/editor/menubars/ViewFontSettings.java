/*
 * Shows a wheel spinner with four columns for font family, typeface, font size and alignment, and
 * keeps one caller-supplied FontSettings object in step with them. setFontSettings finds each
 * value's position in its column and posts the selections to the wheel. The wheel's item-changed
 * and selected-item-clicked listeners both go through onFontSettingsChanged, which writes the
 * chosen value back into that same FontSettings instance. createContent creates the wheel and
 * adapters, and setFontSettings needs them; the constructor therefore calls createContent first.
 * Picking a family also refills the typeface column with that family's typefaces.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.menubars;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.brilaro.wdg.FontFamily;
import com.brilaro.wdg.FontManager;
import com.brilaro.wdg.ITypeface;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.views.MVW_Wheelspinner;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.model.FontSettings;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AdapterAlignment;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AdapterFontFamily;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AdapterFontSize;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AdapterTypeface;
import de.brilaro.html.BlockElement;
import de.brilaro.wdg.android.AndroidGraphics;

import java.util.List;

class ViewFontSettings extends LinearLayout {
     /**
      * Edited in place by onFontSettingsChanged, and getFontSettings returns this same reference,
      * so callers see edits without fetching a new object.
      */
     private FontSettings           mFontSettings;

     private MVW_Wheelspinner       mWsFontSettings;
     private AdapterFontFamily      mAdapterFontFamily;
     private AdapterTypeface        mAdapterTypeface;
     private AdapterFontSize        mAdapterFontSize;
     private AdapterAlignment       mAdapterAlignment;
     /**
      * Family positions used below are indices into this manager's getFontFamilies list;
      * AdapterFontFamily is given the same manager.
      */
     private FontManager            mFontManager = AndroidGraphics.getInstance().getFontManager();
     protected UIController         mController;

/// //////////////////////////////////////////////////////////////////////////
//
//    Constructor

     public ViewFontSettings (UIController controller) {
          super(controller.getContext());
          mController = controller;

          // Builds the wheel and all four adapters here, before any setFontSettings call can
          // dereference them.
          View view = createContent(controller.getContext());
          addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

     }

     public FontSettings getFontSettings () { return mFontSettings; }

/// //////////////////////////////////////////////////////////////////////////
//
//    Util

     private int getPositionOfMode (BlockElement.InlineElementLayouter.Mode mode) {
          BlockElement.InlineElementLayouter.Mode[] modes = BlockElement.InlineElementLayouter.Mode.values();
          for (int i = 0; i < modes.length; i++) {
               if (modes[i].equals(mode)) return i;
          }
          return -1;
     }

     /**
      * Compares with equals against the family's typeface list; -1 when the typeface is not in
      * this family.
      */
     private int getPositionOfTypeface (FontFamily fontFamily, ITypeface typeface) {
          List<? extends ITypeface> typefaces = fontFamily.getTypefaces();
          for (int i = 0; i < typefaces.size(); i++) {
               if (typefaces.get(i).equals(typeface)) return i;
          }
          return -1;
     }

     /**
      * Exact, case-sensitive name match; if two families share a name, the first one wins.
      */
     private int getPositionOfFontFamilyBy (String name) {
          List<FontFamily> fontFamilies = mFontManager.getFontFamilies();
          for (int i = 0; i < fontFamilies.size(); i++) {
               if (fontFamilies.get(i).getName().equals(name)) return i;
          }
          return -1;
     }

     public void setFontSettings (final FontSettings fontSettings) {
          if(fontSettings == null){
               return;
          }
          mFontSettings = fontSettings;

          // The family is found from the typeface's family name, not from fontSettings.name. If
          // nothing matches, the new settings are stored but the wheel keeps its old selection.
          final int familyPosition = getPositionOfFontFamilyBy(fontSettings.typeface.getFamilyName());
          if (familyPosition < 0) return;

          FontFamily fontFamily = mFontManager.getFontFamilies().get(familyPosition);
          // Loads the typeface column with this family before the typeface position is used, so
          // that index refers to the right list.
          mAdapterTypeface.setFontFamily(fontFamily);

          final int typefacePosition = getPositionOfTypeface(fontFamily, fontSettings.typeface);
          final int alignmentPosition = getPositionOfMode(fontSettings.modeAlignment);
          if (typefacePosition < 0) return;

          // Posting defers the selections until the wheel's queued work has run. The family is
          // selected before the typeface so that the typeface column already holds this family.
          mWsFontSettings.post(new Runnable() {
               @Override
               public void run () {
                    mWsFontSettings.selectChildBy(mAdapterFontFamily, familyPosition);
                    mWsFontSettings.selectChildBy(mAdapterTypeface, typefacePosition);

                    // The size column is indexed by offset from the adapter's start size. If the
                    // start were 6 and size 12.5, the index would be (int) 6.5 = 6. Indices past
                    // the end are clamped to the last entry.
                    int fontSize = (int) (fontSettings.size - mAdapterFontSize.getSizeStart());
                    if (fontSize >= mAdapterFontSize.getCount()) fontSize = mAdapterFontSize.getCount() - 1;

                    mWsFontSettings.selectChildBy(mAdapterFontSize, fontSize);

                    mWsFontSettings.selectChildBy(mAdapterAlignment, alignmentPosition);
               }
          });


     }

/// //////////////////////////////////////////////////////////////////////////
//
//    Create content

     public View createContent (final Context context) {
          mWsFontSettings = new MVW_Wheelspinner(context);
          // Changes made by scrolling or by clicking the selected item both end in
          // onFontSettingsChanged.
          mWsFontSettings.setOnItemChangedListener(new MVW_Wheelspinner.OnItemChangedListener() {
               @Override
               public void onItemChanged (Adapter adapter, int position, boolean userEvent) {
                    if (adapter == mAdapterFontFamily) {
                         mAdapterTypeface.setFontFamily((FontFamily) mAdapterFontFamily.getItem(position));
                         // The typeface column's content and width depend on the family, so the
                         // wheel is laid out again.
                         mWsFontSettings.requestLayout();
                    }
                    onFontSettingsChanged(adapter, position);
               }
          });
          mWsFontSettings.setGravity(Gravity.FILL);
          mWsFontSettings.setOnItemClickedListener(new MVW_Wheelspinner.OnItemClickedListener() {
               @Override
               public void onItemClicked (Adapter adapter, int position) {}

               @Override
               public void onSelectedItemClicked (Adapter adapter, int position) {
                    onFontSettingsChanged(adapter, position);
               }
          });

          mAdapterFontFamily = new AdapterFontFamily(context, mFontManager);
          mAdapterTypeface = new AdapterTypeface(context);
          mAdapterFontSize = new AdapterFontSize(context);
          mAdapterAlignment = new AdapterAlignment(context);
          mWsFontSettings.setMultipleAdapters(
               new ListAdapter[]{mAdapterFontFamily, mAdapterTypeface, mAdapterFontSize, mAdapterAlignment});

          // The family and typeface columns get minimum widths, larger on non-phone screens: 180
          // instead of 150 dip, and 120 instead of 90 dip.
          mWsFontSettings.setMinimumWidthByAdapter(mAdapterFontFamily,
               UIProperties.dipToPix(UIProperties.IsScreenSmarphone() ? 150F : 180F));
          mWsFontSettings.setMinimumWidthByAdapter(mAdapterTypeface,
               UIProperties.dipToPix(UIProperties.IsScreenSmarphone() ? 90F : 120F));

          return mWsFontSettings;
     }

     /**
      * Writes only the field that belongs to the column that changed. A new family also resets the
      * typeface to that family's first typeface, so name and typeface stay consistent.
      */
     private void onFontSettingsChanged (final Adapter parent, int position) {
          if (parent == mAdapterFontFamily) {
               FontFamily fontFamily = (FontFamily) mAdapterFontFamily.getItem(position);
                    mFontSettings.name = fontFamily.getName();
                    mFontSettings.typeface = fontFamily.getTypefaces().get(0);
          }

          if (parent == mAdapterTypeface) { mFontSettings.typeface = mAdapterTypeface.getItem(position); }

          // Size items are Integers, so the stored size is always a whole number after a wheel
          // change.
          if (parent == mAdapterFontSize) { mFontSettings.size = ((Integer) mAdapterFontSize.getItem(position)).intValue(); }

          if (parent == mAdapterAlignment) { mFontSettings.modeAlignment = mAdapterAlignment.getItem(position); }
     }

     protected int getContentMinHeight () { return UIProperties.dipToPix(204F); }
}
