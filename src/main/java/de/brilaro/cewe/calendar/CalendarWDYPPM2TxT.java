/*
 * Turns a calendar project into an order-text document. It copies the project model, wraps the
 * copy in a CalendarEditor, and converts each group the editor yields into a page through the
 * inherited convertGenericPage. One RefInt counter is shared by all pages, so SVG object numbers
 * keep counting from page to page. Calendarium objects on each page get a stylesheet property
 * taken from the design style of their group.
 */
package de.brilaro.cewe.calendar;

import com.brilaro.wdg.RectF;

import de.brilaro.cewe.cart.ProducerContext;
import de.brilaro.cewe.ordertxt.model.TxTDocument;
import de.brilaro.cewe.ordertxt.model.TxTObject;
import de.brilaro.cewe.ordertxt.model.TxTPage;
import de.brilaro.cewe.ordertxt.model.TxTSVGCalendarium;
import de.brilaro.cewe.ppm.WDYPPM2OrderTxT;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.core.lang.RefInt;

import java.util.ArrayList;

public class CalendarWDYPPM2TxT extends WDYPPM2OrderTxT {
    CWResources resources;

    public CalendarWDYPPM2TxT(CWResources resources) {
        this.resources = resources;
    }

    /**
     * Produce a TxTDocument out of the project
     *
     * @param ctx          the producer context holding the project
     * @param quantity     the order quantity
     * @param withTemplate true if also the template id must be provided from the design style
     * @return returns the document
     * @throws Exception if anything fails
     */
    public TxTDocument convert(ProducerContext ctx, int quantity, boolean withTemplate) throws Exception {
        RefInt svgObjectNr = new RefInt();
        ProjectDocumentCalendar tmp0 = (ProjectDocumentCalendar) ctx.getProject().getModel().get();
        tmp0.scanDocument();
        ProjectDocumentCalendar doc = ProjectDocumentCalendar.createCopy((ProjectDocumentCalendar) ctx.getProject().getModel().get());
        doc.scanDocument();

        CalendarEditor editor = CalendarEditor.edit(ctx.getCWResources(), doc);


        TxTDocument cewxt = new TxTDocument();
        cewxt.setPages(new ArrayList<>());
        cewxt.setQuantity(quantity);
        cewxt.setArticleId(doc.getArticleIdAsInt());

        if (withTemplate) {
            // With withTemplate set, the design element id of the settings' design style is stored
            // as the document's template property, unless that id is null.
            String dtemplate = resources.getStyleProvider().getDesignStyleMeta(doc.getSettings().getDesignId()).getDesignElementId();
            if (dtemplate != null) {
                cewxt.setProperty(null, "template", dtemplate);
            }
        }

        for (Group wdyPage : editor) {
            TxTPage pisPage = convert(ctx, wdyPage, editor, svgObjectNr, withTemplate);
            cewxt.getPages().add(pisPage);
        }

        // The page count is one less than the number of converted pages, so 13 groups give a count
        // of 12.
        cewxt.setPageCount(cewxt.getPages().size() - 1);

        setProjectMetaFile(cewxt, ctx);

        return cewxt;
    }

    private TxTPage convert(ProducerContext ctx, Group page, CalendarEditor editor, RefInt svgObjectNr, boolean withTemplate)
            throws Exception {
        RectF cut = page.getPlane(PlaneType.SinglePageBleed).getInset().asRectF();
        RectF bleed = page.getPlane(PlaneType.SinglePageCut).getInset().asRectF();
        RectF page1 = page.getPlane(PlaneType.SinglePageCut).getInset().asRectF();

        // The page number is the group's logical page number plus one, so logical page 0 becomes
        // page 1.
        TxTPage pisPage = convertGenericPage(ctx, null, page, page.getId().getLogicalPageNumber() + 1, cut, bleed, page1, svgObjectNr, editor.getDocument().getAreaCount());
        for (TxTObject object : pisPage.getObjects()) {
            if (object instanceof TxTSVGCalendarium) {
                //  add stylesheets
                TxTSVGCalendarium calendarium = (TxTSVGCalendarium) object;
                // Looks the stylesheet up in the context project's model, through the design style
                // of the group that holds the calendarium's area.
                ProjectDocumentCalendar doc = (ProjectDocumentCalendar) ctx.getProject().getModel().get();

                object.addProperty("stylesheet", doc.getSettings().getDesignStyle(
                        doc.getArea(calendarium.getAreaId()).getParentGroup().getId()).getStyleId());
            }
        }

        return pisPage;

    }
}
