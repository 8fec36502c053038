/*
 * Turns a book project into the order TXT model: the cover first, then the non-empty left and
 * right pages of each double page, each converted by the inherited convertGenericPage. A single
 * RefInt page counter is passed from convert into the cover and page conversions. The editor and
 * the pages are built from a document produced by createCopy, not from the project's own model
 * object. The stored page count excludes the cover.
 */
package de.brilaro.cewe.book;

import com.brilaro.wdg.RectF;

import de.brilaro.cewe.cart.ProducerContext;
import de.brilaro.cewe.ordertxt.model.TxTDocument;
import de.brilaro.cewe.ordertxt.model.TxTPage;
import de.brilaro.cewe.ppm.WDYPPM2OrderTxT;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.core.lang.RefInt;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts a book project document into the order TXT model: the cover followed by the pages of each double page.
 */
public class BookWDYPPM2TxT extends WDYPPM2OrderTxT {
    /**
     * Property key under which the book's design style is stored on the document.
     */
    public static final String PROPERTY_STYLE_DESIGN_ELEMENT_ID = "style";


    public TxTDocument convert(ProducerContext pctx, int qty) throws Exception {
        // Shared page counter, passed to the cover and to each page conversion that should advance
        // the numbering.
        RefInt orderTxtPageId = new RefInt();

        ProjectDocumentBook book = (ProjectDocumentBook) pctx.getProject().getModel().get();
        // Both the project's model and the result of createCopy are scanned; all further reads and
        // the editor use the latter.
        book.scanDocument();

        ProjectDocumentBook copy = ProjectDocumentBook.createCopy(
                (ProjectDocumentBook) pctx.getProject().getModel().get());
        copy.scanDocument();
        BookEditor editor = BookEditor.edit(pctx.getCWResources(), copy, null);

        TxTDocument doc = new TxTDocument();
        doc.setPages(new ArrayList<TxTPage>());
        doc.setQuantity(qty);
        doc.setArticleId(copy.getArticleIdAsInt());
        doc.setTitle(pctx.getProject().getDisplayName());
        String designStyle = copy.getDesignStyle();
        if (designStyle != null) {
            // Set only when a style is present; the first argument to setProperty is null.
            doc.setProperty(null, PROPERTY_STYLE_DESIGN_ELEMENT_ID, designStyle);
        }

        // The cover is converted first so that it sits at index 0 of the page list.
        TxTPage cover = convertCover(pctx, copy.getGroup(GroupId.Cover), editor, orderTxtPageId);
        doc.getPages().add(cover);

        // Only double pages are iterated here; the cover has already been added above.
        List<Group> ppmGroups = editor.getGroups(false);
        for (Group ppmGroup : ppmGroups) {
            List<TxTPage> pages = convertDoublePage(pctx, ppmGroup, editor, orderTxtPageId);
            doc.getPages().addAll(pages);
        }

        // Example: a cover plus 24 converted pages gives 25 entries and a page count of 24.
        doc.setPageCount(doc.getPages().size() - 1);
        setProjectMetaFile(doc, pctx);
        return doc;
    }

    /**
     * The cover is page index 0 and uses the single-page bleed inset, with the single-page cut
     * inset passed for both cut arguments.
     */
    private TxTPage convertCover(ProducerContext context, Group group, BookEditor editor, RefInt pageCounter)
            throws Exception {
        return convertGenericPage(context, null, group, 0,
                group.getPlane(PlaneType.SinglePageBleed).getInset().asRectF(),
                group.getPlane(PlaneType.SinglePageCut).getInset().asRectF(),
                group.getPlane(PlaneType.SinglePageCut).getInset().asRectF(), pageCounter,
                editor.getDocument().getAreaCount());
    }

    private List<TxTPage> convertDoublePage(ProducerContext context, Group group, BookEditor editor,
                                            RefInt pageCounter)
            throws Exception {
        ArrayList<TxTPage> list = new ArrayList<TxTPage>();

        RectF bleedInsetLeft = group.getPlane(PlaneType.LeftPageBleed).getInset().asRectF();
        RectF cutInsetLeft = group.getPlane(PlaneType.LeftPageCut).getInset().asRectF();

        // Throwaway counter for a left page that has a right neighbour; only the last converted
        // page of a double page uses the shared counter.
        RefInt counter = new RefInt(-1);

        if (!editor.isLeftPageEmpty(group.getId())) {
            // Page index from the logical number: logical page 3 gives left page 4 and right page
            // 5.
            list.add(convertGenericPage(context, null, group, (group.getId().getLogicalPageNumber() - 1) * 2, //XXX logicalPageNum starts with 1
                    bleedInsetLeft, cutInsetLeft, group.getPlane(PlaneType.LeftPageCut).getInset()
                            .asRectF(), (editor.isRightPageEmpty(
                    group.getId())) ? pageCounter : counter, editor.getDocument().getAreaCount()));
        }
        // The right page reuses the left bleed and cut insets, with the bleed adjusted below, and
        // takes its own cut inset only as the last inset argument.
        if (!editor.isRightPageEmpty(group.getId())) {
            // Moves the left bleed offset to the right side. Example: left -10, right 0 becomes
            // left 0, right 10. This mutates the rect, so it must run after the left page
            // conversion above.
            float diff = -bleedInsetLeft.left;
            bleedInsetLeft.left = 0;
            bleedInsetLeft.right += diff;
            list.add(convertGenericPage(context, null, group, (group.getId().getLogicalPageNumber() - 1) * 2 + 1, //XXX logicalPageNum starts with 1
                    bleedInsetLeft, cutInsetLeft, group.getPlane(PlaneType.RightPageCut).getInset().asRectF(),
                    pageCounter, editor.getDocument().getAreaCount()));
        }
        return list;

    }
}
