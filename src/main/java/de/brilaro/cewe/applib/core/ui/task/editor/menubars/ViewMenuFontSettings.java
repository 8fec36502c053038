/*
 * Builds the text formatting menu bar for the editor's selected HTML text area, with controls for
 * alignment, font family, bold and italic, font size, text color and background color stacked in a
 * scroll view. onShow binds the bar to the selected area through an HtmlTextEditorPPM session.
 * onHide unbinds it and dispatches one undo snapshot if anything was edited. Each control writes
 * user edits to that session and then calls updateHtmlArea, which re-renders the area and walks
 * the whole view tree. The controls override invalidate() to read the current state back from the
 * session, so that walk is how they refresh, and while no session is bound those overrides return
 * early.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.menubars;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.brilaro.wdg.FontFamily;
import com.brilaro.wdg.FontManager;
import com.brilaro.wdg.FontStyle;
import com.brilaro.wdg.ITypeface;

import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderContent;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.views.colorpicker.ViewColorPicker;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.HistoryAction;
import de.brilaro.cewe.applib.core.ui.views.colorpicker.ViewColorTable;
import de.brilaro.cewe.resources.CWColor;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.HtmlTextEditorPPM;
import de.brilaro.html.Alignment;
import de.brilaro.html.BlockElement;
import de.brilaro.html.Unit;
import de.brilaro.wdg.android.AndroidGraphics;

import java.util.EnumSet;
import java.util.List;

public class ViewMenuFontSettings extends ViewMenuBar {
    
    /**
     * The editor that owns the bar; it supplies the project engine controller, the recent-color
     * controllers and the resource module used by the color pickers.
     */
    UIS_Editor mEditor;
    /**
     * Holds all setting rows; it is built once in the constructor and reused across show and hide
     * cycles.
     */
    FontSettingsView mContentView;
    /**
     * Text-area abstraction of the current selection; set in onShow and cleared in onHide. Click
     * handlers check it for null before touching the session.
     */
    AreaHtml mSelectedArea;
    /**
     * Editing session on mSelectedArea that every control reads from and writes to. It is null
     * while the bar is hidden, which turns each control's invalidate into a no-op.
     */
    HtmlTextEditorPPM mHtmlEditor;
    /**
     * Kind of the latest edit since the bar was shown, or null if nothing changed; onHide consumes
     * it to dispatch one undo snapshot.
     */
    HistoryAction mLastAction;
    
    /**
     * The editor's context is used for all views, so they share its theme and resources.
     */
    public ViewMenuFontSettings(UIS_Editor editor) {
        super(editor.getContext());
        mEditor = editor;
        mContentView = new FontSettingsView(getContext());
        addView(mContentView);
    }
    
    @Override
    protected void onHide() {
        // Only one snapshot is dispatched per showing, tagged with the last edit's kind. A font
        // change followed by a color change dispatches once with COLOR_CHANGED, and with no edits
        // nothing is dispatched.
        if (mLastAction != null) {
            mEditor.getPrjEngineCtrl()
                   .dispatchUndoSnapshot(mLastAction);
            mLastAction = null;
        }
        // Clearing both references disables the controls' invalidate overrides and their click
        // handlers until the next onShow.
        mSelectedArea = null;
        mHtmlEditor = null;
    }
    
    /**
     * Walks depth first, children before their parent, so a container's own invalidate runs after
     * its descendants'. Because the setting views override invalidate to reload from mHtmlEditor,
     * calling this on the bar refreshes every control.
     */
    void invalidateRecursive(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                invalidateRecursive(viewGroup.getChildAt(i));
            }
        }
        view.invalidate();
    }
    
    @Override
    protected void onShow() {
        // The selection is cast to Area, and getAbstraction picks its HTML text view, which every
        // control edits.
        mSelectedArea = ((Area) mEditor.getPrjEngineCtrl()
                                                  .getSelArea()).getAbstraction(AreaHtml.class);
        // A fresh editing session is opened on each show, so the state the controls read reflects
        // the area selected at that moment.
        mHtmlEditor = HtmlTextEditorPPM.editHTML(mSelectedArea);
        // The refresh is queued on the view's message loop rather than run inline, so it happens
        // after onShow returns.
        post(() -> invalidateRecursive(this));
    }
    
    /**
     * Shared by every control after it writes to mHtmlEditor. It re-lays out the HTML, re-renders
     * the page and remembers the edit kind for the undo snapshot. It then reloads all controls, so
     * dependent states, such as which style buttons are enabled, follow the change.
     */
    protected void updateHtmlArea(HistoryAction lastAction) {
        mHtmlEditor.invalidate();
        mEditor.getPrjEngineCtrl()
               .getEngineRender()
               .invalidate();
        mLastAction = lastAction;
        invalidateRecursive(this);
    }
    
    /**
     * Thin filled divider; callers size it 1 px (or 1dp) wide and 16dp tall, centered vertically
     * between controls.
     */
    static class HorizontalSeparator extends View {
        public HorizontalSeparator(Context context) {
            super(context);
            setBackgroundColor(0xFF444444);
        }
    }
    
    /**
     * Scrollable content of the bar: one vertical LinearLayout of rows holding the alignment
     * buttons, the font family spinner, then a row with bold/italic, font size, text color and
     * background color. Its helper methods decide which style flags the current font family can
     * render.
     */
    class FontSettingsView extends ScrollView {
        
        /**
         * Highlight color used behind active bold and italic buttons and as the backdrop of
         * selected alignment icons.
         */
        private int SELECTION_COLOR = 0xFF33B5E5;
        
        /**
         * The single child a ScrollView allows; the addView override sends every row here.
         */
        LinearLayout mLayout;
        
        public FontSettingsView(Context context) {
            super(context);
            
            mLayout = new LinearLayout(context);
            mLayout.setOrientation(LinearLayout.VERTICAL);
            // super.addView bypasses the override below, so mLayout itself becomes the
            // ScrollView's child instead of being added into itself.
            super.addView(mLayout);
            
            // Attach to the menu bar itself; further addView calls go into mLayout.
            ViewMenuFontSettings.this.addView(this);
            
            LinearLayout templateSettings = new LinearLayout(context);
            templateSettings.setOrientation(LinearLayout.HORIZONTAL);
            // Rows are added in order and appear top to bottom: alignment, then font family, then
            // formatting.
            addView(templateSettings);
            
            TextAlignmentSettings align = new TextAlignmentSettings(context);
            align.setPadding(UIProperties.GetPadding(), 0, UIProperties.GetPadding(), UIProperties.GetPadding());
            templateSettings.addView(align, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                                                          ViewGroup.LayoutParams.WRAP_CONTENT));
            
            LinearLayout formattingSettings = new LinearLayout(context);
            formattingSettings.setOrientation(LinearLayout.HORIZONTAL);
            addView(formattingSettings);
            
            FontSettings fontSettings = new FontSettings(context);
            // The font spinner fills the row width at a fixed 40dp height.
            formattingSettings.addView(fontSettings, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                                   UIProperties.dipToPix(40)));
            
            LinearLayout fontSettings2 = new LinearLayout(context);
            fontSettings2.setOrientation(LinearLayout.HORIZONTAL);
            addView(fontSettings2);
            
            TextFormatSettings textFlags = new TextFormatSettings(context);
            ViewGroup.LayoutParams lp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                                                       UIProperties.dipToPix(32));
            ((LinearLayout.LayoutParams) lp2).gravity = Gravity.CENTER_VERTICAL;
            // The bold and italic buttons are 32dp wide each; their container wraps them in a row
            // 32dp tall.
            fontSettings2.addView(textFlags, lp2);
            
            HorizontalSeparator sep = new HorizontalSeparator(context);
            lp2 = new LinearLayout.LayoutParams(1, UIProperties.dipToPix(16));
            ((LinearLayout.LayoutParams) lp2).gravity = Gravity.CENTER_VERTICAL;
            fontSettings2.addView(sep, lp2);
            
            // A fixed 64dp width holds the size spinner.
            FontSizeSettings fontSize = new FontSizeSettings(context);
            LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(UIProperties.dipToPix(64),
                                                                          ViewGroup.LayoutParams.WRAP_CONTENT);
            lp3.gravity = Gravity.CENTER_VERTICAL;
            fontSettings2.addView(fontSize, lp3);
            
            HorizontalSeparator sep2 = new HorizontalSeparator(context);
            lp2 = new LinearLayout.LayoutParams(1, UIProperties.dipToPix(16));
            ((LinearLayout.LayoutParams) lp2).gravity = Gravity.CENTER_VERTICAL;
            fontSettings2.addView(sep2, lp2);
            
            TextColorSettings textColor = new TextColorSettings(context);
            textColor.setPadding(UIProperties.GetPadding(), 0, UIProperties.GetPadding(), 0);
            // Width is the 32dp swatch plus the horizontal padding set on both sides, so the
            // swatch keeps 32dp of content.
            lp2 = new LinearLayout.LayoutParams(UIProperties.GetPadding() * 2 + UIProperties.dipToPix(32),
                                                UIProperties.dipToPix(32));
            ((LinearLayout.LayoutParams) lp2).gravity = Gravity.CENTER_VERTICAL;
            fontSettings2.addView(textColor, lp2);
            
            // Background color swatch; unlike the text color control it gets no padding, so it is
            // exactly 32dp square.
            View bgColor = new BackgroundColorPickView(getContext());
            bgColor.setPadding(0, 0, 0, 0);
            lp2 = new LinearLayout.LayoutParams(UIProperties.dipToPix(32), UIProperties.dipToPix(32));
            ((LinearLayout.LayoutParams) lp2).gravity = Gravity.CENTER_VERTICAL;
            fontSettings2.addView(bgColor, lp2);
        }
        
        /**
         * Only the one-argument addView is routed to mLayout; other overloads still go to the
         * ScrollView.
         */
        @Override public void addView(View child) {
            mLayout.addView(child);
        }
        
        /**
         * Decides whether one typeface can render one style. BOLD needs a weight of at least
         * semibold, ITALIC needs an italic style, UNDERLINED is always possible, and any other
         * flag gives false.
         */
        public boolean fontHasFlag(ITypeface fontType, HtmlTextEditorPPM.StyleFlags flags) {
            switch (flags) {
                case BOLD:
                    if (fontType.getFontStyle()
                                .getWeight()
                                .getValue() >= FontStyle.Weight.SEMIBOLD_WEIGHT.getValue())
                        return true;
                    break;
                
                case ITALIC:
                    if (fontType.getFontStyle()
                                .isItalic())
                        return true;
                    break;
                
                case UNDERLINED:
                    return true;
            }
            return false;
        }
        
        /**
         * Returns true if the family of the editor's first current font has a typeface that
         * carries every flag in flags1 and also flags2, while a null flags1 imposes no
         * requirement. With flags1 {ITALIC} and flags2 BOLD, only a semibold-or-heavier italic
         * typeface makes it true. With no current font the answer is false.
         */
        public boolean flagSupported(EnumSet<HtmlTextEditorPPM.StyleFlags> flags1,
                HtmlTextEditorPPM.StyleFlags flags2) {
            List<ITypeface> fontTypes = mHtmlEditor.getFonttypes(AndroidGraphics.getInstance()
                                                                                .getFontManager());
            // With an empty font list nothing is checked and false is returned.
            if (!fontTypes.isEmpty()) {
                // Only the family of the first font is considered, even when the list holds
                // several fonts.
                for (ITypeface ft : AndroidGraphics.getInstance()
                                                   .getFontManager()
                                                   .getFontFamily(
                                                                  fontTypes.get(0)
                                                                           .getFamilyName())
                                                   .getTypefaces()) {
                    // Typefaces lacking any required flag are skipped; they do not end the search.
                    if (flags1 != null) {
                        boolean flag1supported = true;
                        for (HtmlTextEditorPPM.StyleFlags f : flags1)
                            if (!fontHasFlag(ft, f)) {
                                flag1supported = false;
                                break;
                            }
                        if (!flag1supported)
                            continue;
                    }
                    if (fontHasFlag(ft, flags2))
                        return true;
                }
            }
            return false;
        }
        
        /**
         * Keeps each flag of old that some typeface of the current family supports on its own;
         * combinations are not checked. For example, {BOLD, ITALIC} on a family with a bold face
         * and a separate italic face, but no bold italic, still keeps both.
         */
        EnumSet<HtmlTextEditorPPM.StyleFlags> filterFlags(EnumSet<HtmlTextEditorPPM.StyleFlags> old) {
            EnumSet<HtmlTextEditorPPM.StyleFlags> filtered = EnumSet.noneOf(HtmlTextEditorPPM.StyleFlags.class);
            for (HtmlTextEditorPPM.StyleFlags f : old)
                if (flagSupported(null, f))
                    filtered.add(f);
            return filtered;
        }
        
        /**
         * Font family picker. The spinner lists the font manager's families by index, so positions
         * map directly to getFontFamilies() entries, and a user pick replaces the font of the
         * edited text.
         */
        class FontSettings extends LinearLayout {
            
            FontManager mFontManager;
            Spinner mSpinner;
            
            /**
             * Set while the code itself changes the selection, so the listener does not treat it
             * as a user edit; it starts true to cover construction.
             */
            boolean mIgnoreSelection = true;
            
            public FontSettings(Context context) {
                super(context);
                
                setOrientation(LinearLayout.HORIZONTAL);
                
                mFontManager = AndroidGraphics.getInstance()
                                              .getFontManager();
                
                // Wrapping the context with the Holo theme styles the spinner and its popup
                // independently of the app theme.
                mSpinner = new Spinner(new ContextThemeWrapper(context, android.R.style.Theme_Holo));
                addView(mSpinner, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                             ViewGroup.LayoutParams.WRAP_CONTENT));
                mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        if (mIgnoreSelection)
                            return;
                        
                        // The position indexes the live family list, the same list the adapter
                        // shows.
                        FontFamily nextFontFamily = mFontManager.getFontFamilies()
                                                                .get(position);
                        // The selection may be reported after layout, once the flag is cleared, so
                        // the family of the document's current font is not an edit.
                        List<ITypeface> fontTypes = mHtmlEditor.getFonttypes(mFontManager);
                        if (!fontTypes.isEmpty() && nextFontFamily.getName().equals(fontTypes.get(0).getFamilyName()))
                            return;
                        // Styles are captured before the font changes and then reduced by
                        // filterFlags to those the new family supports. A bold italic selection
                        // moved to a family with a bold face but no italic keeps only bold.
                        EnumSet<HtmlTextEditorPPM.StyleFlags> filteredFlags = mHtmlEditor.getTextStyles()
                                                                                         .get(0);
                        // The first typeface of the family becomes the font; bold and italic are
                        // then reapplied through setTextStyle.
                        mHtmlEditor.setFont(nextFontFamily.getTypefaces()
                                                          .get(0));
                        mHtmlEditor.setTextStyle(filterFlags(filteredFlags));
                        updateHtmlArea(HistoryAction.FONT_CHANGED);
                    }
                    
                    @Override public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
                
                // Adapter that reads straight from the font manager on each call. Its observer
                // methods do nothing, so the spinner is never told of changes and relies on the
                // list staying stable while shown.
                mSpinner.setAdapter(new SpinnerAdapter() {
                    // Recycles convertView when one is given, expecting every view this adapter
                    // hands out to be a TextView.
                    TextView getBaseView(int position, View convertView, ViewGroup parent) {
                        TextView view = convertView != null ? (TextView) convertView : new TextView(context);
                        
                        view.setTextSize(20);
                        view.setTextColor(Color.WHITE);
                        
                        FontFamily family = mFontManager.getFontFamilies()
                                                        .get(position);
                        view.setText(family.getName());
                        // Each name is drawn in its family's normal-weight upright face as a
                        // preview. The cast expects the font manager to return WrappedTypeface
                        // instances holding an Android Typeface.
                        FontFamily.WrappedTypeface regularTypeface = (FontFamily.WrappedTypeface) family.getTypeface(
                                FontStyle.Weight.NORMAL_WEIGHT,
                                FontStyle.Slant.UPRIGHT_SLANT);
                        view.setTypeface((Typeface) regularTypeface.getPlatformTypeface());
                        
                        // Underlining is switched off on the paint, so the preview is not
                        // underlined, recycled view or not.
                        view.getPaint()
                            .setUnderlineText(false);
                        return view;
                    }
                    
                    // Dropdown entries reuse the base view with larger text, 28 instead of 20.
                    @Override public View getDropDownView(int position, View convertView, ViewGroup parent) {
                        TextView view = getBaseView(position, convertView, parent);
                        view.setTextSize(28);
                        return view;
                    }
                    
                    @Override public int getCount() {
                        return mFontManager.getFontFamilies()
                                           .size();
                    }
                    
                    @Override public Object getItem(int position) {
                        return mFontManager.getFontFamilies()
                                           .get(position);
                    }
                    
                    // Ids are positions, consistent with hasStableIds as long as the family list
                    // does not change.
                    @Override public long getItemId(int position) {
                        return position;
                    }
                    
                    @Override public boolean hasStableIds() {
                        return true;
                    }
                    
                    @Override public View getView(int position, View convertView, ViewGroup parent) {
                        return getBaseView(position, convertView, parent);
                    }
                    
                    @Override public int getItemViewType(int position) {
                        return 0;
                    }
                    
                    @Override public int getViewTypeCount() {
                        return 1;
                    }
                    
                    // Reported as non-empty regardless of getCount.
                    @Override public boolean isEmpty() {
                        return false;
                    }
                    
                    @Override public void registerDataSetObserver(DataSetObserver observer) {
                    }
                    
                    @Override public void unregisterDataSetObserver(DataSetObserver observer) {
                    }
                });
                
                // From here on, user picks reach the listener.
                mIgnoreSelection = false;
            }
            
            /**
             * Reloads the spinner from the document by finding the family whose name equals the
             * first current font's family name; if none matches, the selection is left as it was.
             * It returns early, without invalidating itself, when no session is bound or the text
             * has no font.
             */
            @Override public void invalidate() {
                if (mHtmlEditor == null)
                    return;
                
                List<ITypeface> fontTypes = mHtmlEditor.getFonttypes(mFontManager);
                if (fontTypes.isEmpty())
                    return;
                
                // Guards the setSelection call below from being taken as a user edit.
                mIgnoreSelection = true;
                
                ITypeface currentFont = fontTypes.get(0);
                
                // Select the spinner entry whose family name matches the current font
                for (int family = 0; family < mFontManager.getFontFamilies()
                                                          .size(); family++) {
                    if (mFontManager.getFontFamilies()
                                    .get(family)
                                    .getName()
                                    .equals(currentFont.getFamilyName())) {
                        mSpinner.setSelection(family);
                        break;
                    }
                }
                
                mIgnoreSelection = false;
                super.invalidate();
            }
        }
        
        /**
         * Bold and italic toggle buttons. Each button shows the selection color while its flag is
         * set. It is dimmed and inactive when the current family has no typeface combining its
         * flag with the other active flags.
         */
        class TextFormatSettings extends LinearLayout {
            
            /**
             * The order here is the order of the buttons on screen.
             */
            TextFormatFlag[] mFormatFlags = { new TextFormatFlag(R.drawable.ic_format_bold_white_48dp,
                                                                 HtmlTextEditorPPM.StyleFlags.BOLD),
                                              new TextFormatFlag(R.drawable.ic_format_italic_white_48dp,
                                                                 HtmlTextEditorPPM.StyleFlags.ITALIC), };
            
            public TextFormatSettings(Context context) {
                super(context);
                
                // Each flag keeps its ImageView so invalidate can recolor it and swap its bitmap
                // later.
                for (final TextFormatFlag flag : mFormatFlags) {
                    ImageView iv = new ImageView(getContext());
                    iv.setImageBitmap(flag.getBitmapEnabled());
                    iv.setPadding(0, 0, UIProperties.GetPadding(), 0);
                    iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    flag.setView(iv);
                    
                    iv.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            if (mSelectedArea == null)
                                return;
                            
                            // Disabled flags ignore taps. enabled starts false, so nothing reacts
                            // until the first invalidate pass has computed support.
                            if (flag.isEnabled()) {
                                toggleFlag(flag);
                            }
                        }
                    });
                    
                    addView(iv, new LinearLayout.LayoutParams(UIProperties.dipToPix(32),
                                                              ViewGroup.LayoutParams.MATCH_PARENT));
                }
            }
            
            /**
             * Flips one flag in the first style set and writes the whole set back; style sets
             * after the first are not consulted. For example, {BOLD} with ITALIC toggled becomes
             * {BOLD, ITALIC}. An empty styles list means there is no text to style, and nothing
             * happens.
             */
            void toggleFlag(TextFormatFlag toggle) {
                List<EnumSet<HtmlTextEditorPPM.StyleFlags>> styles = mHtmlEditor.getTextStyles();
                
                if (styles.isEmpty())
                    return;
                
                EnumSet<HtmlTextEditorPPM.StyleFlags> flags = styles.get(0);
                
                // The set from getTextStyles is modified in place before being handed to
                // setTextStyle.
                if (flags.contains(toggle.getStyleFlag())) {
                    flags.remove(toggle.getStyleFlag());
                } else {
                    flags.add(toggle.getStyleFlag());
                }
                
                mHtmlEditor.setTextStyle(flags);
                updateHtmlArea(HistoryAction.FONT_CHANGED);
            }
            
            /**
             * Highlights and enables each button from the first style set. Support is checked
             * together with all flags already active: with {BOLD} active, italic is enabled only
             * if the family has a bold italic face.
             */
            @Override public void invalidate() {
                if (mHtmlEditor == null)
                    return;
                
                List<EnumSet<HtmlTextEditorPPM.StyleFlags>> styles = mHtmlEditor.getTextStyles();
                
                if (styles.isEmpty())
                    return;
                
                EnumSet<HtmlTextEditorPPM.StyleFlags> flags = styles.get(0);
                
                for (TextFormatFlag flag : mFormatFlags) {
                    if (flags.contains(flag.getStyleFlag())) {
                        flag.getView()
                            .setBackgroundColor(SELECTION_COLOR);
                    } else {
                        flag.getView()
                            .setBackgroundColor(Color.TRANSPARENT);
                    }
                    mHtmlEditor.getFonttypes(AndroidGraphics.getInstance()
                                                            .getFontManager());
                    // When a flag is active it is itself in flags, so it stays enabled only while
                    // some typeface carries all active flags.
                    flag.setEnabled(flagSupported(flags, flag.getStyleFlag()));
                }
                super.invalidate();
            }
            
            /**
             * One toggle button, holding its icon resource, its style flag, the ImageView showing
             * it and whether it can be used. Both bitmaps are built on construction.
             */
            class TextFormatFlag {
                int iconResourceWhite;
                Bitmap bitmapEnabled, bitmapDisabled;
                HtmlTextEditorPPM.StyleFlags flag;
                ImageView view;
                /**
                 * Stays false until setEnabled is called.
                 */
                boolean enabled;
                
                TextFormatFlag(int icon, HtmlTextEditorPPM.StyleFlags flag) {
                    iconResourceWhite = icon;
                    this.flag = flag;
                    generateBitmaps();
                }
                
                int getIconResourceWhite() {
                    return iconResourceWhite;
                }
                
                Bitmap getBitmapEnabled() {
                    return bitmapEnabled;
                }
                
                Bitmap getBitmapDisabled() {
                    return bitmapDisabled;
                }
                
                HtmlTextEditorPPM.StyleFlags getStyleFlag() {
                    return flag;
                }
                
                public ImageView getView() {
                    return view;
                }
                
                public void setView(ImageView view) {
                    this.view = view;
                }
                
                /**
                 * view must already be set through setView, otherwise this throws a
                 * NullPointerException.
                 */
                public void setEnabled(boolean enable) {
                    enabled = enable;
                    if (enabled) {
                        view.setImageBitmap(getBitmapEnabled());
                    } else {
                        view.setImageBitmap(getBitmapDisabled());
                    }
                }
                
                boolean isEnabled() {
                    return enabled;
                }
                
                /**
                 * The disabled bitmap is the enabled icon with red, green and blue scaled to a
                 * quarter and alpha kept, giving a dimmed copy: a white pixel of 255 becomes about
                 * 64.
                 */
                void generateBitmaps() {
                    bitmapEnabled = BitmapFactory.decodeResource(getResources(), iconResourceWhite);
                    // Same size as the source so it can be drawn at 0,0 with no scaling; ARGB_4444
                    // keeps an alpha channel.
                    bitmapDisabled = Bitmap.createBitmap(bitmapEnabled.getWidth(),
                                                         bitmapEnabled.getHeight(),
                                                         Bitmap.Config.ARGB_4444);
                    bitmapDisabled.eraseColor(Color.TRANSPARENT);
                    
                    // A 4x5 color matrix with one row per output channel R, G, B and A and no
                    // offsets; only the alpha row passes its input through unchanged.
                    ColorMatrix reduce = new ColorMatrix(new float[] { 1f / 4,
                                                                       0,
                                                                       0,
                                                                       0,
                                                                       0,
                                                                       0,
                                                                       1f / 4,
                                                                       0,
                                                                       0,
                                                                       0,
                                                                       0,
                                                                       0,
                                                                       1f / 4,
                                                                       0,
                                                                       0,
                                                                       0,
                                                                       0,
                                                                       0,
                                                                       1,
                                                                       0, });
                    
                    Canvas c = new Canvas(bitmapDisabled);
                    Paint p = new Paint();
                    p.setColorFilter(new ColorMatrixColorFilter(reduce));
                    c.drawBitmap(bitmapEnabled, 0, 0, p);
                }
            }
        }
        
        /**
         * Text color button showing a letter in the first color of the current text. Tapping opens
         * a color picker dialog whose result is written to the text.
         */
        class TextColorSettings extends RelativeLayout {
            ColorPickView mButton;
            
            /**
             * Square preview showing an "A" in the color over a checkerboard, so translucent
             * colors stay visible; the letter is drawn by onDraw, not as the TextView's own text.
             */
            class ColorPickView extends AppCompatTextView {
                /**
                 * The shown color; opaque black until invalidate reads the document's color.
                 */
                int color = 0xFF000000;
                Paint outlinePaint = new Paint();
                
                public ColorPickView(Context context) {
                    super(context);
                    outlinePaint.setColor(0xFFFFFFFF);
                    outlinePaint.setStyle(Paint.Style.STROKE);
                    outlinePaint.setStrokeWidth(2);
                    // The checkerboard tile repeats in both directions to fill the whole
                    // background.
                    BitmapDrawable checkerboardDrawable = new BitmapDrawable(BitmapFactory.decodeResource(getResources(),
                                                                                       R.drawable.checkerboard_tile_small));
                    checkerboardDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                    setBackgroundDrawable(checkerboardDrawable);
                    setGravity(14);
                    setText("A");
                    setTextSize(UIProperties.dipToPix(24));
                    getPaint().setFakeBoldText(true);
                }
                
                /**
                 * Only stores the color; it is applied the next time onDraw runs.
                 */
                void setColor(int newColor) {
                    color = newColor;
                }
                
                /**
                 * super.onDraw is not called, so the TextView draws only its background, and the
                 * "A" and outline below make up the whole foreground.
                 */
                @Override protected void onDraw(Canvas canvas) {
                    setTextColor(color);
                    // Centers using the glyph bounds rather than font metrics. getTextBounds is
                    // relative to a baseline at 0,0, so subtracting left and bottom and adding
                    // half the width and height puts the glyph's box center on the clip center.
                    // Bounds with left 1, width 20, top -30 and bottom 0 put x at centerX-11 and
                    // the baseline at centerY+15.
                    Rect b = canvas.getClipBounds();
                    Rect b2 = new Rect();
                    getPaint().setColor(color);
                    getPaint().getTextBounds("A", 0, 1, b2);
                    
                    canvas.drawText("A",
                                    b.centerX() - b2.left - b2.width() / 2,
                                    b.centerY() - b2.bottom + b2.height() / 2,
                                    getPaint());
                    // The outline follows the clip rectangle, so it frames whatever area is being
                    // redrawn.
                    canvas.drawRect(b.left, b.top, b.right, b.bottom, outlinePaint);
                }
            }
            
            public TextColorSettings(Context context) {
                super(context);
                
                mButton = new ColorPickView(context);
                // MATCH_PARENT on both axes makes the button fill the control.
                addView(mButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                               ViewGroup.LayoutParams.MATCH_PARENT));
                mButton.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        // Tapping while the bar is hidden does nothing.
                        if (mSelectedArea == null)
                            return;
                        
                        // The picker starts at the session's first color and shares the editor's
                        // recent color list.
                        final ViewColorPicker colorPicker = new ViewColorPicker(getContext(),
                                                                                mEditor.getRecentColorController(),
                                                                                mHtmlEditor.getFirstColor(),
                                                                                0xff000000, false);
                        
                        Dlg.buildContent(getContext())
                           .setSizeSpec(DialogBuilderContent.SizeSpecDlg.contentMaxHeight(UIProperties.dipToPix(500)))
                           .setTitle(R.string.dlg_edit_font_color)
                           .addButtonCancel((cancelDlg) -> cancelDlg.dismiss())
                           .addButtonOk((okDlg -> {
                               // Only OK applies the color, and cancel just closes the dialog. The
                               // chosen color is pushed to the recent colors before being written.
                               int color1 = colorPicker.getCurrentColor();
                               mEditor.getRecentColorController()
                                      .addColor(color1);
                               setColor(color1);
                               okDlg.dismiss();
                           }))
                           .setContent(colorPicker)
                           .disableScrollView()
                           .create().show();
                    }
                });
            }
            
            /**
             * Writes through the editing session, so it applies to the text the session edits, and
             * records COLOR_CHANGED.
             */
            void setColor(int color) {
                mHtmlEditor.setColor(color);
                updateHtmlArea(HistoryAction.COLOR_CHANGED);
            }
            
            /**
             * Copies the first color of the edited text into the button; when no colors are
             * reported the button keeps its previous color.
             */
            @Override public void invalidate() {
                if (mHtmlEditor == null)
                    return;
                
                List<Integer> colors = mHtmlEditor.getColors();
                
                if (colors.isEmpty())
                    return;
                
                mButton.setColor(colors.get(0));
                
                super.invalidate();
            }
        }
        
        /**
         * Font size picker. Position 0 means automatic sizing, positions 1 to 65 are sizes 6 to 70
         * points in steps of 1, and later positions step by 10 points. getIndexOfSize and
         * getTextSizeAt convert between sizes and positions.
         */
        class FontSizeSettings extends LinearLayout {
            /**
             * Each size from MIN_SIZE to BIGGEST_VISIBLE_SIZE gets an entry, and above that
             * entries are 10 points apart. BIGGEST_VISIBLE_SIZE also caps the dropdown text size.
             */
            final int MIN_SIZE = 6, MAX_SIZE = 999, BIGGEST_VISIBLE_SIZE = 70;
            Spinner mSpinner;
            /**
             * Set while code changes the selection; it starts true to cover construction.
             */
            boolean mIgnoreSelection = true;
            
            public FontSizeSettings(Context context) {
                super(context);
                setOrientation(HORIZONTAL);
                
                mSpinner = new Spinner(new ContextThemeWrapper(context, android.R.style.Theme_Holo));
                addView(mSpinner, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                   ViewGroup.LayoutParams.WRAP_CONTENT));
                mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        if (mIgnoreSelection)
                            return;
                        
                        // Without a bound area, a pick cannot be applied.
                        if (mSelectedArea == null)
                            return;
                        
                        // The selection may be reported after layout, once the flag is cleared, so
                        // a position matching the document's current size is not an edit.
                        int currentIndex = mSelectedArea.isAutomaticallyManagedTextSize() ? 0 :
                                getIndexOfSize((int) mHtmlEditor.getTextSize(Unit.POINT));
                        if (position == currentIndex)
                            return;
                        
                        // The position is converted back to points, with -1 standing for automatic
                        // sizing.
                        int desiredTextSize = getTextSizeAt(position);
                        setTextSize(desiredTextSize);
                    }
                    
                    @Override public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
                
                // Items are generated from positions through getTextSizeAt; there is no backing
                // list, so getItem returns null.
                mSpinner.setAdapter(new SpinnerAdapter() {
                    TextView getBaseView(int position, View convertView, ViewGroup parent) {
                        TextView v = (TextView) convertView;
                        if (v == null)
                            v = new TextView(context);
                        // Position 0 shows the localized automatic label instead of a number.
                        if (getTextSizeAt(position) == -1) {
                            v.setText(getResources().getString(R.string.pb_text_size_automatic));
                        } else {
                            v.setText(getTextSizeAt(position) + "");
                        }
                        v.setTextColor(Color.WHITE);
                        v.setGravity(Gravity.CENTER);
                        return v;
                    }
                    
                    @Override public View getDropDownView(int position, View convertView, ViewGroup parent) {
                        TextView v = getBaseView(position, convertView, parent);
                        // Dropdown entries preview each size at that size, capped at
                        // BIGGEST_VISIBLE_SIZE, while the automatic entry uses 17.
                        if (getTextSizeAt(position) == -1)
                            v.setTextSize(17);
                        else
                            v.setTextSize(Math.min(BIGGEST_VISIBLE_SIZE, getTextSizeAt(position)));
                        v.setGravity(Gravity.CENTER);
                        v.setMinimumWidth(UIProperties.dipToPix(128));
                        v.setMaxWidth(UIProperties.dipToPix(128));
                        v.setMinHeight(UIProperties.dipToPix(24));
                        return v;
                    }
                    
                    // The closed spinner shows its value at size 20.
                    @Override public View getView(int position, View convertView, ViewGroup parent) {
                        TextView v = getBaseView(position, convertView, parent);
                        v.setTextSize(20);
                        v.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                        return v;
                    }
                    
                    @Override public int getItemViewType(int position) {
                        return 0;
                    }
                    
                    @Override public boolean isEmpty() {
                        return false;
                    }
                    
                    @Override public int getViewTypeCount() {
                        return 1;
                    }
                    
                    @Override public long getItemId(int position) {
                        return position;
                    }
                    
                    // getIndexOfSize(999) is (999 - 70) / 10 + 65 = 157, so the list has 159
                    // positions, 0 to 158.
                    @Override public int getCount() {
                        return getIndexOfSize(MAX_SIZE) + 2;
                    }
                    
                    @Override public void registerDataSetObserver(DataSetObserver observer) {
                    }
                    
                    @Override public void unregisterDataSetObserver(DataSetObserver observer) {
                    }
                    
                    @Override public Object getItem(int position) {
                        return null;
                    }
                    
                    @Override public boolean hasStableIds() {
                        return true;
                    }
                });
                
                mIgnoreSelection = false;
            }
            
            /**
             * Maps a point size to a spinner position, with -1 mapping to 0, the automatic entry.
             * Sizes up to 70 map to size - 5, so 6 gives 1 and 70 gives 65, and anything below 6
             * clamps to 0. Larger sizes map to 65 plus the whole 10-point steps above 70, so 85
             * gives 66 and 75 gives 65, rounding down to the nearest listed size.
             */
            protected int getIndexOfSize(int size) {
                if (size == -1)
                    return 0;
                else if (size > BIGGEST_VISIBLE_SIZE) {
                    return (size - BIGGEST_VISIBLE_SIZE) / 10 + getIndexOfSize(BIGGEST_VISIBLE_SIZE);
                } else {
                    return Math.max(size - (MIN_SIZE - 1), 0);
                }
            }
            
            /**
             * -1 turns on automatic sizing and leaves the stored size alone. Any other value turns
             * automatic sizing off first and then sets the size in points. Both paths record
             * FONT_CHANGED.
             */
            void setTextSize(int desiredTextSize) {
                if (desiredTextSize == -1) {
                    mSelectedArea.setAutomaticallyManagedTextSize(true);
                } else {
                    mSelectedArea.setAutomaticallyManagedTextSize(false);
                    mHtmlEditor.setTextSize(desiredTextSize, Unit.POINT);
                }
                updateHtmlArea(HistoryAction.FONT_CHANGED);
            }
            
            /**
             * Selects the automatic entry when the area manages its size, otherwise the entry at
             * or below the current size. The size is cast to int, so 12 points selects position 7
             * and any fraction is dropped.
             */
            @Override public void invalidate() {
                if (mHtmlEditor == null)
                    return;
                
                // setSelection fires onItemSelected, possibly after layout. The flag and the
                // listener's position check stop that from being taken as a user edit, which
                // would write the size back and record a history action.
                mIgnoreSelection = true;
                
                if (mSelectedArea.isAutomaticallyManagedTextSize()) {
                    mSpinner.setSelection(0);
                } else {
                    int optimalIndex = getIndexOfSize((int) mHtmlEditor.getTextSize(Unit.POINT));
                    mSpinner.setSelection(optimalIndex);
                }
                
                mIgnoreSelection = false;
                super.invalidate();
            }
            
            /**
             * The inverse of getIndexOfSize: 0 gives -1, positions up to 65 give position + 5, and
             * higher positions give 70 plus 10 per step above 65, so 66 gives 80 and 67 gives 90.
             */
            protected int getTextSizeAt(int position) {
                if (position == 0)
                    return -1;
                else if (position > BIGGEST_VISIBLE_SIZE - (MIN_SIZE - 1)) {
                    return (position - (BIGGEST_VISIBLE_SIZE - (MIN_SIZE - 1))) * 10 + BIGGEST_VISIBLE_SIZE;
                } else {
                    return position + MIN_SIZE - 1;
                }
            }
        }
        
        /**
         * Alignment buttons in a horizontally scrolling row: left, center, right and justify, a
         * divider, then top, middle and bottom. Horizontal and vertical choices combine into one
         * of nine layout modes, or JUSTIFY.
         */
        class TextAlignmentSettings extends HorizontalScrollView {
            /**
             * A null entry marks where a divider goes; loops over this array skip nulls.
             */
            AlignmentOption[] mAlignments;
            
            /**
             * Inner horizontal row; the HorizontalScrollView holds only this one child.
             */
            LinearLayout mLayout;
            
            /**
             * Row-major 3x3 grid with index = row * 3 + column, rows running top to bottom and
             * columns left to right. CENTER is index 4, at row 1, column 1.
             */
            BlockElement.InlineElementLayouter.Mode[] alignmentMatrix = {
                    BlockElement.InlineElementLayouter.Mode.TOP_LEFT,
                    BlockElement.InlineElementLayouter.Mode.TOP,
                    BlockElement.InlineElementLayouter.Mode.TOP_RIGHT,
                    BlockElement.InlineElementLayouter.Mode.LEFT,
                    BlockElement.InlineElementLayouter.Mode.CENTER,
                    BlockElement.InlineElementLayouter.Mode.RIGHT,
                    BlockElement.InlineElementLayouter.Mode.BOTTOM_LEFT,
                    BlockElement.InlineElementLayouter.Mode.BOTTOM,
                    BlockElement.InlineElementLayouter.Mode.BOTTOM_RIGHT
                    
            };
            
            /**
             * One alignment button, holding its icon resource, the column and row it selects, and
             * its image view.
             */
            class AlignmentOption {
                int columnSelector;
                int rowSelector;
                int bitmapResource;
                MyView view;
                
                /**
                 * Button image that swaps between a normal and a selected bitmap, both built from
                 * bitmapResource at construction.
                 */
                class MyView extends ImageView {
                    Bitmap bitmapNormal, bitmapSelected;
                    
                    public MyView(Context context) {
                        super(context);
                        generateBitmaps(bitmapResource);
                        setImageBitmap(bitmapNormal);
                        setScaleType(ScaleType.FIT_CENTER);
                    }
                    
                    public void setIsSelected(boolean isSelected) {
                        if (isSelected) {
                            setImageBitmap(bitmapSelected);
                        } else {
                            setImageBitmap(bitmapNormal);
                        }
                    }
                    
                    @Override protected void onDraw(Canvas canvas) {
                        super.onDraw(canvas);
                    }
                    
                    /**
                     * Builds the selected bitmap, the same size as the source, by drawing the icon
                     * with a plain paint over a background filled with SELECTION_COLOR.
                     */
                    protected void generateBitmaps(int bmpResource) {
                        bitmapNormal = BitmapFactory.decodeResource(getResources(), bitmapResource);
                        bitmapSelected = Bitmap.createBitmap(bitmapNormal.getWidth(),
                                                             bitmapNormal.getHeight(),
                                                             Bitmap.Config.ARGB_4444);
                        bitmapSelected.eraseColor(Color.TRANSPARENT);
                        Canvas c = new Canvas(bitmapSelected);
                        // This fill replaces the transparent erase above, so the highlight covers
                        // the whole bitmap behind the icon.
                        bitmapSelected.eraseColor(SELECTION_COLOR);
                        Paint paint = new Paint();
                        
                        ColorMatrix mask = new ColorMatrix(new float[] { -1, 0, 0, 0, 255, 0, -1, 0, 0, 255, 0, 0, -1, 0,
                                                                         255, 0,
                                                                         0, 0,
                                                                         1, 0, });
                        
                        c.drawBitmap(bitmapNormal, 0, 0, paint);
                    }
                }
                
                /**
                 * bitmapResource is assigned before the view is created, because MyView's
                 * constructor decodes it from the enclosing option.
                 */
                public AlignmentOption(Context context, int bitmapResource, int columnSelector, int rowSelector) {
                    this.bitmapResource = bitmapResource;
                    this.columnSelector = columnSelector;
                    this.rowSelector = rowSelector;
                    this.view = new MyView(context);
                }
                
                public View getView() {
                    return view;
                }
                
                public void setSelected(boolean isSelected) {
                    view.setIsSelected(isSelected);
                }
            }
            
            public TextAlignmentSettings(Context context) {
                super(context);
                
                mLayout = new LinearLayout(context);
                mLayout.setOrientation(LinearLayout.HORIZONTAL);
                addView(mLayout);
                
                // -2 marks an axis the option leaves untouched; -1/-1 marks justify
                mAlignments = new AlignmentOption[] { new AlignmentOption(getContext(),
                                                                          R.drawable.uis_editor_alignment_left,
                                                                          0,
                                                                          -2),
                                                      new AlignmentOption(getContext(),
                                                                          R.drawable.uis_editor_alignment_center,
                                                                          1,
                                                                          -2),
                                                      new AlignmentOption(getContext(),
                                                                          R.drawable.uis_editor_alignment_right,
                                                                          2,
                                                                          -2),
                                                      new AlignmentOption(getContext(),
                                                                          R.drawable.uis_editor_alignment_justify,
                                                                          -1,
                                                                          -1),
                                                      null,
                                                      new AlignmentOption(getContext(),
                                                                          R.drawable.uis_editor_alignment_top,
                                                                          -2,
                                                                          0),
                                                      new AlignmentOption(getContext(),
                                                                          R.drawable.uis_editor_alignment_vcenter,
                                                                          -2,
                                                                          1),
                                                      new AlignmentOption(getContext(),
                                                                          R.drawable.uis_editor_alignment_bottom,
                                                                          -2,
                                                                          2), };
                
                // Set by a null entry and cleared after the next option, so only the option right
                // after the divider gets the extra left padding.
                boolean seperatorActive = false;
                
                for (final AlignmentOption a : mAlignments) {
                    if (a == null) {
                        View seperator = new HorizontalSeparator(context);
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(UIProperties.dipToPix(1),
                                                                                     UIProperties.dipToPix(16));
                        lp.gravity = Gravity.CENTER_VERTICAL;
                        mLayout.addView(seperator, lp);
                        seperator.setPadding(0, 0, UIProperties.GetPadding(), 0);
                        seperatorActive = true;
                    } else {
                        // Compares identity with the array's final entry; the last option gets no
                        // right padding.
                        boolean isLast = (a == mAlignments[mAlignments.length - 1]);
                        // The width is 32dp adjusted by the padding: widened by the left padding
                        // after the divider, and narrowed on the last option, which drops its
                        // right padding.
                        mLayout.addView(a.getView(), new LinearLayout.LayoutParams(UIProperties.dipToPix(32) + (
                                seperatorActive ? UIProperties.GetPadding() : 0) - (isLast ?
                                UIProperties.GetPadding() :
                                0),
                                                                                   UIProperties.dipToPix(32)));
                        a.getView()
                         .setPadding(seperatorActive ? UIProperties.GetPadding() : 0, 0, (isLast ?
                                 0 :
                                 UIProperties.GetPadding()), 0);
                        a.getView()
                         .setOnClickListener(new OnClickListener() {
                             @Override public void onClick(View v) {
                                 if (mSelectedArea == null)
                                     return;
                                 
                                 // The first alignment of the edited text is the starting point
                                 // for combining axes.
                                 BlockElement.InlineElementLayouter.Mode currentMode = mHtmlEditor.getAlignments()
                                                                                                               .get(0)
                                         .getMode();
                                 BlockElement.InlineElementLayouter.Mode newMode;
                                 
                                 // Justify is the only option with both selectors negative.
                                 if (a.columnSelector < 0 && a.rowSelector < 0) {
                                     newMode = BlockElement.InlineElementLayouter.Mode.JUSTIFY;
                                 } else {
                                     // JUSTIFY, or any mode not in the matrix, gives -1 for both
                                     // row and column, which the clamps below turn into 0.
                                     int currentRow = getAlignmentRow(currentMode);
                                     int currentColumn = getAlignmentColumn(currentMode);
                                     
                                     // An axis the option does not set keeps its current value.
                                     // From CENTER (row 1, column 1), tapping right (column 2)
                                     // gives index 1 * 3 + 2 = 5, which is RIGHT. From JUSTIFY,
                                     // tapping bottom gives row 2, column 0, which is BOTTOM_LEFT.
                                     int newRow = a.rowSelector >= 0 ? a.rowSelector : currentRow;
                                     int newColumn = a.columnSelector >= 0 ? a.columnSelector : currentColumn;
                                     
                                     if (newRow < 0)
                                         newRow = 0;
                                     if (newColumn < 0)
                                         newColumn = 0;
                                     
                                     newMode = alignmentMatrix[newRow * 3 + newColumn];
                                 }
                                 
                                 mHtmlEditor.setAlignment(newMode);
                                 updateHtmlArea(HistoryAction.FONT_CHANGED);
                                 // Refreshes this row's highlight directly after the edit.
                                 invalidate();
                             }
                         });
                        seperatorActive = false;
                    }
                }
            }
            
            /**
             * Returns column 0 to 2 of a mode in the matrix, or -1 when it is absent, as for
             * JUSTIFY or null.
             */
            protected int getAlignmentColumn(BlockElement.InlineElementLayouter.Mode currentMode) {
                for (int i = 0; i < alignmentMatrix.length; i++) {
                    if (alignmentMatrix[i] == currentMode) {
                        return i % 3;
                    }
                }
                return -1;
            }
            
            /**
             * Returns row 0 to 2 of a mode in the matrix, or -1 when it is absent.
             */
            protected int getAlignmentRow(BlockElement.InlineElementLayouter.Mode currentMode) {
                for (int i = 0; i < alignmentMatrix.length; i++) {
                    if (alignmentMatrix[i] == currentMode) {
                        return i / 3;
                    }
                }
                return -1;
            }
            
            /**
             * Highlights the options matching the current mode's row or column, so for CENTER both
             * center and middle light up. For JUSTIFY, or no alignment at all, row and column are
             * -1, which matches only the justify option's selectors.
             */
            @Override public void invalidate() {
                if (mHtmlEditor == null)
                    return;
                
                List<Alignment> alignments = mHtmlEditor.getAlignments();
                BlockElement.InlineElementLayouter.Mode currentMode = alignments.isEmpty() ?
                        null :
                        alignments.get(0)
                                  .getMode();
                
                int row = getAlignmentRow(currentMode);
                int column = getAlignmentColumn(currentMode);
                
                for (AlignmentOption a : mAlignments) {
                    if (a == null)
                        continue;
                    a.setSelected(a.columnSelector == column || a.rowSelector == row);
                }
                
                super.invalidate();
            }
        }
        
        /**
         * Background color button for the whole area. It shows the area's background color, or a
         * checkerboard when that color is transparent, with a fill icon tinted for contrast.
         * Tapping opens a color table dialog.
         */
        class BackgroundColorPickView extends AppCompatImageView {
            
            /**
             * The last background color shown; invalidate compares against it so the look is
             * rebuilt only on change.
             */
            int bgColor = Color.TRANSPARENT;
            /**
             * The untinted icon; setIcon derives each displayed variant from it.
             */
            Bitmap originalIcon;
            /**
             * The area the current look belongs to. It is compared by identity, so a different
             * area forces a rebuild even when the color is the same.
             */
            Object oldArea;
            Paint outlinePaint = new Paint();
            
            public BackgroundColorPickView(Context context) {
                super(context);
                
                outlinePaint.setColor(0xFFFFFFFF);
                outlinePaint.setStyle(Paint.Style.STROKE);
                outlinePaint.setStrokeWidth(2);
                
                originalIcon = BitmapFactory.decodeResource(getResources(),
                                                            R.drawable.ic_format_color_fill_white_48dp);
                setScaleType(ScaleType.FIT_CENTER);
                // The background color choices are read once from the resource module's
                // multi-color backgrounds and reused for every dialog.
                CWMResources cwMResources = mEditor.getController()
                                                .getCEWE()
                                                .getModule(CWMResources.class);
                List<CWColor> colors = cwMResources.getFactory()
                                                   .getBackgroundProvider()
                                                   .getMultiColorBackgrounds();
                
                setOnClickListener(new OnClickListener() {
                    @Override public void onClick(View v) {
                        if (mSelectedArea == null)
                            return;
                        
                        // The table starts at the color last shown on this button and uses the
                        // editor's recent background colors.
                        final ViewColorTable colorPicker = new ViewColorTable(mEditor.getController(), bgColor,
                                                                              colors,
                                                                              mEditor.getRecentBackgroundColorController());
                        Dlg.buildContent(mEditor.getContext())
                           .setContent(colorPicker)
                           .disableScrollView()
                           .setSizeSpec(DialogBuilderContent.SizeSpecDlg.contentMaxWidthHeight(UIProperties.dipToPix(600),
                                                                          UIProperties.dipToPix(600)))
                           .setTitle(R.string.pb_choose_color)
                           .addButton(TextRes.from(R.string.no_background),
                                      new de.brilaro.android.core.ui.dialogs.OnClickListener() {
                               // The extra button clears the background by storing fully
                               // transparent.
                               @Override public void onClick(Dialog dialog) {
                                   setBgColor(Color.TRANSPARENT);
                                   dialog.dismiss();
                               }
                           })
                           .addButtonOk(dialog -> {
                               // OK applies the picked color and adds it to both the general and
                               // the background recent color lists.
                               final CWColor color = colorPicker.getColor();
                               setBgColor(color.getColor());
                               mEditor.getRecentColorController()
                                      .addColor(color.getColor());
                               mEditor.getRecentBackgroundColorController()
                                      .addColor(color.getColor());
                               dialog.dismiss();
                           })
                           .create()
                           .show();
                    }
                });
            }
            
            /**
             * Writes to the area itself rather than through the text session, records
             * COLOR_CHANGED and refreshes all controls.
             */
            public void setBgColor(int bgColor) {
                mSelectedArea.setBackgroundColor(bgColor);
                updateHtmlArea(HistoryAction.COLOR_CHANGED);
            }
            
            protected void setIcon() {
                // Dark icon on bright backgrounds, light icon otherwise
                float b = (Color.red(bgColor) * Color.red(bgColor) + Color.green(bgColor) * Color.green(
                        bgColor) + Color.blue(bgColor) * Color.blue(bgColor)) / (float) (0x100 * 0x100);
                // b is the sum of squared channels over 65536, between 0 and about 2.98, and
                // anything above 1.5 counts as bright. Pure yellow gives about 1.98, so the icon
                // turns black; pure red gives about 0.99, so the icon keeps its colors. A fully
                // transparent background gets the black icon.
                float v = b > (float) 1.5 ? 0 : 1;
                if (Color.alpha(bgColor) == 0)
                    v = 0;
                
                Bitmap iconBitmap = Bitmap.createBitmap(originalIcon.getWidth(),
                                                        originalIcon.getHeight(),
                                                        Bitmap.Config.ARGB_4444);
                
                // Multiplies red, green and blue by v and keeps alpha, so v = 0 paints the icon's
                // visible pixels black and v = 1 leaves them as they are.
                ColorMatrix convert = new ColorMatrix(new float[] { v,
                                                                    0,
                                                                    0,
                                                                    0,
                                                                    0,
                                                                    0,
                                                                    v,
                                                                    0,
                                                                    0,
                                                                    0,
                                                                    0,
                                                                    0,
                                                                    v,
                                                                    0,
                                                                    0,
                                                                    0,
                                                                    0,
                                                                    0,
                                                                    1,
                                                                    0 });
                
                Canvas c = new Canvas(iconBitmap);
                Paint p = new Paint();
                p.setColorFilter(new ColorMatrixColorFilter(convert));
                c.drawBitmap(originalIcon, 0, 0, p);
                setImageBitmap(iconBitmap);
            }
            
            @Override public void invalidate() {
                // While unbound, oldArea is reset so the next bound refresh rebuilds even if the
                // color matches.
                if (mHtmlEditor == null || mSelectedArea == null) {
                    oldArea = null;
                    return;
                }
                
                int curColor = mSelectedArea.getBackgroundColor();
                // The background and icon bitmaps are only recreated when the color or the area
                // changes.
                if (curColor != bgColor || oldArea != mSelectedArea) {
                    oldArea = mSelectedArea;
                    bgColor = curColor;
                    
                    // Any non-zero alpha counts as a color; only a fully transparent background
                    // shows the checkerboard.
                    if (Color.alpha(bgColor) > 0) {
                        setBackgroundColor(bgColor);
                    } else {
                        BitmapDrawable checkerboardDrawable = new BitmapDrawable(
                                BitmapFactory.decodeResource(getResources(),
                                                             R.drawable.checkerboard_tile_small));
                        checkerboardDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                        setBackgroundDrawable(checkerboardDrawable);
                    }
                    setIcon();
                }
            }
            
            /**
             * A white outline frames the swatch on top of the image.
             */
            @Override protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                Rect b = canvas.getClipBounds();
                canvas.drawRect(b.left, b.top, b.right, b.bottom, outlinePaint);
            }
        }
    }
}
