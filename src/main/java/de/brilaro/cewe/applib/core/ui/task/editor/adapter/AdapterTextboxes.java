/*
 * Previews text styles for the editor: one FontSettings per available font family, each shown in a
 * fixed-size ViewTextbox. setupFonts builds the array from the graphics font manager. It takes the
 * color, the final flag and the darkness from the protected hooks getFontColor and isColorFinal,
 * so a subclass that overrides those hooks gets differently colored previews. setGroupId stores
 * the group, rebuilds the array and refreshes the list.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.brilaro.wdg.Color;
import com.brilaro.wdg.FontFamily;
import com.brilaro.wdg.FontStyle;
import com.brilaro.wdg.IGraphics;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.model.IAdapterFixedViewSize;
import de.brilaro.cewe.applib.core.ui.model.FontSettings;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewTextbox;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.html.BlockElement;
import de.brilaro.wdg.android.AndroidGraphics;

import java.util.List;

public class AdapterTextboxes extends BaseAdapter implements IAdapterFixedViewSize {

    /**
     * height in dpi
     */
    public static int VIEW_SIZE_DIP_HEIGHT = 90;
    /**
     * width in dpi
     */
    public static int VIEW_SIZE_DIP_WIDTH = 150; //~(=1.666f x VIEW_SIZE_DIP_HEIGHT)

    protected final UIS_Editor mEditor;

    protected FontSettings[] mFontSettingsList;

    protected Context mContext;
    protected GroupId mCurrentGrpId;

    private final int mViewWidth;
    private final int mViewHeight;
    private IGraphics mGraphics;



    public AdapterTextboxes(UIS_Editor activity) {
        // Obtained before setupFonts, which reads its font manager.
        mGraphics = AndroidGraphics.getInstance();
        mEditor = activity;
        mContext = mEditor.getController().getContext();
        mViewWidth = UIProperties.dipToPix(VIEW_SIZE_DIP_WIDTH);
        mViewHeight = UIProperties.dipToPix(VIEW_SIZE_DIP_HEIGHT);

        // Runs from the constructor, so any overridden hooks run before a subclass's own field
        // initializers have executed.
        setupFonts();
    }

    protected void setupFonts() {
        //ToDo: every adapter (AdapterTextboxes) generates as much fonts again. can be expensive, better should be generating the fonts for one AdapterTextboxes in UIController
        final List<FontFamily> list = mGraphics.getFontManager().getFontFamilies();
        // One entry per family, in the manager's order; pos and i advance together, so every slot
        // is filled.
        mFontSettingsList = new FontSettings[list.size()];
        int pos = 0;
        for (int i=0; i<list.size(); i++) {
            FontFamily font = list.get(i);
            // Each entry uses the family name, the hook color, the family's normal-weight upright
            // typeface, size 26, the darkness of that color, the final flag and top-left inline
            // layout.
            mFontSettingsList[pos] = new FontSettings(font.getName(),
                    getFontColor(),
                    font.getTypeface(FontStyle.Weight.NORMAL_WEIGHT, FontStyle.Slant.UPRIGHT_SLANT),
                    26, isColorDark(getFontColor()), isColorFinal(),
                    BlockElement.InlineElementLayouter.Mode.TOP_LEFT);
            pos++;
        }
    }

    /**
     * stores the current group and rebuilds the font list
     * @param grpId id of the current group
     */
    public void setGroupId(GroupId grpId) {
        mCurrentGrpId = grpId;
        // The rebuild replaces the whole array; views bound before it keep the old settings until
        // notifyDataSetChanged rebinds them.
        setupFonts();
        notifyDataSetChanged();
    }

    /**
     * A color counts as dark when its HSV value component is below 0.5. The default black
     * 0xFF000000 has value 0 and is dark; white has value 1 and is not.
     */
    private boolean isColorDark(int color){
        final float[] hsv=new float[3];
        Color.colorToHSV(color,hsv);
        return hsv[2]<0.5;
    }

    /* Adapter methods and members ****************************************************************/

    @Override
    public int getCount() {
        return mFontSettingsList.length;
    }

    @Override
    public Object getItem(int i) {
        return mFontSettingsList[i];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewTextbox view_tb;
        if (view == null) {
            view_tb = new ViewTextbox(mContext, mViewWidth, mViewHeight);

        } else {
            view_tb = (ViewTextbox)view;
        }
        view_tb.setFontSettings(mFontSettingsList[position]);

        return view_tb;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getViewWidth() {
        return mViewWidth;
    }

    @Override
    public int getViewHeight() {
        return mViewHeight;
    }

    /* helping methods ****************************************************************************/

    protected String getColorName() {
        return "";
    }

    /**
     * The default preview color is opaque black; a subclass can override it to change every entry
     * built by setupFonts.
     */
    protected int getFontColor() {
        return 0xFF000000;
    }

    protected boolean isColorFinal() {
        return false;
    }
}
