/*
 * Hosts the project engines' view and turns a swap gesture on an area into a drag-and-drop
 * operation. onTouchEvent keeps a private copy of the latest touch event. When startSwapContent is
 * called and a drag-start listener is registered, the area returned by the touch engine is checked
 * for content, and the stored event is handed to the listener. The drag framework then asks
 * getDnDView for a preview. Image and SVG areas are painted directly by the render engine, while
 * HTML areas are shown through a reused ViewTextbox placed inside MyDnDView's layout. Entangled
 * areas with a drawing abstraction are added to either preview.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl;

import android.content.Context;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.brilaro.wdg.ITypeface;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dnd.DnDAbleView;
import de.brilaro.android.core.ui.dnd.DnDOnDragStartListener;
import de.brilaro.cewe.applib.core.ui.model.FontSettings;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AdapterTextboxes;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PRE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProjectEditEngine;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProjectRenderEngine;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProjectTouchEngine;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewTextbox;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaDrawing;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.AreaSVG;
import de.brilaro.cewe.wdyppm.v1.HtmlTextEditorPPM;
import de.brilaro.cewe.wdyppm.v1.Markers;
import de.brilaro.html.Alignment;
import de.brilaro.html.Unit;
import de.brilaro.wdg.android.AndroidCanvas;
import de.brilaro.wdg.android.AndroidGraphics;

import std.datasource.DataSourcePool;

public class ViewPrjEngineCewe extends AbsViewPrjEngineCewe
{
    /**
     * One text preview view serves every HTML drag. It is moved between parents, so it must be
     * detached from its old parent before it is added to a new layout.
     */
    private       ViewTextbox    mViewTextBox;
    /**
     * Pixel size of the text preview, converted once from the adapter's dip constants when the
     * view is constructed.
     */
    private final int            mViewWidth  = UIProperties.dipToPix(AdapterTextboxes.VIEW_SIZE_DIP_WIDTH);
    private final int            mViewHeight = UIProperties.dipToPix(AdapterTextboxes.VIEW_SIZE_DIP_HEIGHT);
    /**
     * Private copy of the most recent touch event. It is passed to the drag listener as the drag's
     * starting event, and it is recycled whenever it is replaced or the view leaves the window.
     */
    private       MotionEvent    mLastEvent;
    /**
     * Reused preview for HTML areas; setup rebuilds its layout on each drag.
     */
    private       MyDnDView      myDnDView;
    /**
     * At most one listener is kept; registering a listener replaces the previous one.
     */
    private       DnDOnDragStartListener mDnDDragStartListener;

    // ------------------------------------------------------------------------
    public ViewPrjEngineCewe(Context context,
                             IProjectRenderEngine renderEngine,
                             IProjectTouchEngine touchEngine,
                             IProjectEditEngine editEngine,
                             DataSourcePool poolSetContent)
    {
        super(context, renderEngine, touchEngine, editEngine);
        mViewTextBox = new ViewTextbox(context, mViewWidth, mViewHeight);
        // Measuring with an unspecified zero spec lets the text box take its own preferred size
        // before it is placed in any parent.
        int engulfMeWithNothingMeasureSpec = View.MeasureSpec.makeMeasureSpec(0,
                                                                              View.MeasureSpec.UNSPECIFIED);
        mViewTextBox.measure(engulfMeWithNothingMeasureSpec, engulfMeWithNothingMeasureSpec);

        myDnDView = new MyDnDView();

    }

    // ------------------------------------------------------------------------
    @Override
    public PRE_Cewe getProjectRenderEngine()
    {
        // The cast assumes the render engine passed to the constructor is a PRE_Cewe; any other
        // engine makes this call throw ClassCastException.
        return (PRE_Cewe) mRenderEngine;
    }

    // ------------------------------------------------------------------------
    @Override
    public void registerOnDragStartListener(DnDOnDragStartListener l)
    {
        mDnDDragStartListener = l;
    }

    // ------------------------------------------------------------------------
    @Override
    public void unRegisterOnDragStartListener(DnDOnDragStartListener l)
    {
        // Clears whatever listener is stored, without comparing it to the argument.
        mDnDDragStartListener = null;
    }

    // ------------------------------------------------------------------------
    @Override
    public DnDAbleView getDnDView()
    {

        @SuppressWarnings("unchecked")
        final Area area = mTouchEngine.getSwapArea();
        switch(area.getType())
        {
            // Image and SVG areas get a fresh anonymous preview that draws straight onto the drag
            // canvas through the render engine.
            case Image:
            case SVG:
                return new DnDAbleView()
                {
                    // Preview height in pixels: 96 dip scaled to the screen density.
                    final int size = UIProperties.dipToPix(96);

                    @Override
                    public void drawDnD(Canvas canvas)
                    {
                        ((PRE_Cewe) mRenderEngine).drawPreview(new AndroidCanvas(canvas),
                                                               area.getId(),
                                                               size);
                        // Entangled areas that carry a drawing abstraction are painted onto the
                        // same canvas, at the same size, after the main area.
                        for(Area aa : AreaHelper.CreateWithoutProject().
                                getAllEntangledAreas(area))
                        {
                            if(aa.hasAbstraction(AreaDrawing.class))
                            {
                                ((PRE_Cewe) mRenderEngine).drawPreview(new
                                        AndroidCanvas(canvas),
                                                                       aa.getId(),
                                                                       size);
                            }
                        }

                    }

                    @Override
                    public int getDnDWidth()
                    {
                        // Width follows the area's preview aspect ratio at a fixed height. For
                        // example, a ratio of 1.5 with a size of 192 px gives 288 px.
                        return (int) (size * ((PRE_Cewe) mRenderEngine).getPreviewAspectRatio(
                                area.getId()));
                    }

                    @Override
                    public int getDnDHeight()
                    {
                        return size;
                    }

                    @Override
                    public boolean isDragable()
                    {
                        return true;
                    }

                    @Override
                    public void setDraggingVisible(boolean visible)
                    {

                    }
                };
            // HTML areas reuse the text box. Its font, colour, size and alignment are copied from
            // the first entries the editor reports.
            case Html:
                AreaHtml ahtml = area.getAbstraction(AreaHtml.class);
                if(!ahtml.isEmpty())
                {
                    HtmlTextEditorPPM htmlEditor = HtmlTextEditorPPM.editHTML(ahtml);

                    ITypeface currentFont = htmlEditor.
                            getFonttypes(
                                  AndroidGraphics.getInstance().getFontManager()).get(0);
                    int color = htmlEditor.getFirstColor();
                    // Only the first size in points is used, and it is truncated to an int when
                    // passed to FontSettings, so 12.5 pt becomes 12.
                    float fontSize = htmlEditor.getSizes(Unit.POINT).get(0);
                    Alignment alignment = htmlEditor.getAlignments().get(0);
                    FontSettings fs = new FontSettings(currentFont.getFamilyName(),
                                                       color,
                                                       currentFont,
                                                       (int) fontSize,
                                                       true,
                                                       alignment.getMode());

                    // A view can have only one parent, and setup adds the text box to a new
                    // layout. Without this removal, Android throws IllegalStateException in
                    // addView.
                    if(mViewTextBox.getParent() != null)
                    {
                        ((ViewGroup) mViewTextBox.getParent()).removeView(mViewTextBox);
                    }
                    mViewTextBox.setFontSettings(fs);
                    mViewTextBox.setText(htmlEditor.getText());
                    mViewTextBox.setVisibility(View.VISIBLE);
                }
                else
                {
                    // An empty HTML area hides the text box with GONE so it takes no space. Only
                    // the entangled drawings that setup may add remain visible.
                    mViewTextBox.setFontSettings(null);
                    mViewTextBox.setVisibility(View.GONE);
                }
                myDnDView.setup(area);
                return myDnDView;

        }
        // Areas of any other type have no drag preview.
        return null;
    }

    /**
     * Drag preview for HTML areas, built as an off-screen LinearLayout. The text box sits on top,
     * and when the area has entangled areas, a view beneath it draws their previews. setup must
     * run before drawDnD or the size getters, because layout is null until then.
     */
    class MyDnDView implements DnDAbleView
    {

        final int     size = UIProperties.dipToPix(96);
        LinearLayout layout;

        void setup(final Area area)
        {
            // Removing all views from the previous layout also releases the shared text box from
            // it.
            if(layout != null)
            {
                layout.removeAllViews();
            }

            float ww, hh;
            // Width is the area's aspect ratio times size, but never narrower than size. An area
            // 300 wide and 150 high gives 2 × size. A 100 by 200 area gives 0.5 × size, which is
            // raised to size.
            ww = area.getWidth() / area.getHeight();
            ww *= size;
            hh = size;
            if(ww < hh)
            {
                ww = hh;
            }

            layout = new LinearLayout(getContext());
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setLayoutParams(new ViewGroup.LayoutParams((int) (ww), ViewGroup.LayoutParams
                    .WRAP_CONTENT));

            LinearLayout.LayoutParams pa = new LinearLayout.LayoutParams(ViewGroup.LayoutParams
                                                                                 .MATCH_PARENT,
                                                                         ViewGroup.LayoutParams
                                                                                 .WRAP_CONTENT);
            pa.gravity = Gravity.CENTER_HORIZONTAL;
            // The text box spans the layout's width, wraps its height and is centred horizontally.
            layout.addView(mViewTextBox, pa);

            /* we add hidden entangled area*/
            if(AreaHelper.CreateWithoutProject().getAllEntangledAreas(
                    area).size() >
                    0)
            {
                // The entangled-area view is ww wide and size high. It draws only the entangled
                // areas that have a drawing abstraction, each through the render engine at preview
                // size.
                LinearLayout.LayoutParams pa2 = new LinearLayout.LayoutParams((int) (ww),
                                                                              size);
                pa2.gravity = Gravity.CENTER_HORIZONTAL;
                // An anonymous View has no content of its own, so what onDraw paints is all it
                // shows.
                View hiddenView = new View(getContext())
                {
                    @Override
                    protected void onDraw(Canvas canvas)
                    {
                        for(Area a : AreaHelper.CreateWithoutProject().
                                        getAllEntangledAreas(area))
                        {
                            if(a.hasAbstraction(AreaDrawing.class))
                            {
                                PRE_Cewe rp = (PRE_Cewe) mRenderEngine;
                                rp.drawPreview(new AndroidCanvas(canvas), a.getId(), size);
                            }
                        }

                    }
                };
                layout.addView(hiddenView, pa2);
            }

            // The minimum size keeps the preview at least size square, even when the text box is
            // GONE and no entangled view was added.
            layout.setMinimumWidth(size);
            layout.setMinimumHeight(size);

            // The layout is measured with at most 1000 px in each direction and laid out at the
            // origin. This gives getWidth and getHeight real values and lets draw work, even
            // though the layout is never attached to a window.
            int measureSpec = View.MeasureSpec.makeMeasureSpec(1000,
                                                               View.MeasureSpec.AT_MOST);
            layout.measure(measureSpec, measureSpec);
            layout.layout(0, 0, layout.getMeasuredWidth(), layout.getMeasuredHeight());

        }

        @Override
        public void drawDnD(Canvas canvas)
        {
            // Draws the whole off-screen layout, including the text box and any entangled
            // previews, onto the drag canvas.
            layout.draw(canvas);

        }

        @Override
        public int getDnDWidth()
        {
            return layout.getWidth();
        }

        @Override
        public int getDnDHeight()
        {
            return layout.getHeight();
        }

        @Override
        public boolean isDragable()
        {
            return true;
        }

        @Override
        public void setDraggingVisible(boolean visible)
        {

        }
    }

    // ------------------------------------------------------------------------
    @Override
    public void startSwapContent()
    {
        // Without a registered listener no drag can start, so the swap is ignored.
        if(mDnDDragStartListener != null)
        {
            Area area = mTouchEngine.getSwapArea();
            switch(area.getType())
            {
                case Image:
                    AreaImage image = area.getAbstraction(AreaImage.class);

                    // An empty image area starts no drag unless its AREA_SET_ENTANGLED marker set
                    // has entries.
                    if(image.isEmpty()
                            && area.getMarkers().get(Markers.Namespace.AREA_SET_ENTANGLED).getSize() == 0)
                    {
                        return;
                    }
                    break;
                case Html:
                    AreaHtml html = area.getAbstraction(AreaHtml.class);

                    // The same rule applies to HTML: an empty text area with no entangled markers
                    // starts no drag.
                    if(html.isEmpty()
                            && area.getMarkers().get(Markers.Namespace.AREA_SET_ENTANGLED).getSize() == 0)
                    {
                        return;
                    }
                    break;
                // SVG areas are checked only for content; entangled markers are not consulted.
                case SVG:
                    AreaSVG svg = area.getAbstraction(AreaSVG.class);
                    if(svg.isEmpty())
                    {
                        return;
                    }
                    break;
                // Any area type other than image, HTML or SVG throws here, before the listener is
                // reached.
                default:
                    throw new UnsupportedOperationException(
                            "Unsupported areatype: " + area.getType().toString());

            }

            // The stored touch event becomes the drag's starting event. It is null if no touch has
            // reached onTouchEvent since the view was created or last detached.
            mDnDDragStartListener.startAsDrag(mLastEvent);
        }

    }

    // ------------------------------------------------------------------------
    @Override
    public void endSwapContent()
    {

    }

    // ------------------------------------------------------------------------
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        // A disabled view dispatches nothing to its children or handlers and reports the event as
        // not consumed.
        if(isEnabled())
        {
            return super.dispatchTouchEvent(ev);
        }
        return false;

    }

    // ------------------------------------------------------------------------
    @Override
    public boolean onTouchEvent(MotionEvent pEvent)
    {
        if(isEnabled())
        {
            if(mLastEvent != null)
            {
                // The previous copy goes back to the MotionEvent pool before it is replaced.
                // obtainNoHistory keeps only the current position, without batched history.
                mLastEvent.recycle();
            }
            mLastEvent = MotionEvent.obtainNoHistory(pEvent);
            return super.onTouchEvent(pEvent);
        }
        // While the view is disabled, events are not recorded, so mLastEvent keeps the last event
        // seen while it was enabled.
        return false;
    }

    // ------------------------------------------------------------------------
    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // Recycling on detach releases the stored event; the next touch after reattachment records
        // a new one.
        if(mLastEvent != null)
        {
            mLastEvent.recycle();
            mLastEvent = null;
        }
    }

}
