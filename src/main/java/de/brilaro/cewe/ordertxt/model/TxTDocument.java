/*
 * Collects one ordered article (pages with their objects, backgrounds and supplements,
 * document-level supplements, properties, an optional metafile and an optional predefined project)
 * and flattens it into an OrderPosition. asOrderPositionCalculation keeps only supplements and
 * content parts that carry an article id, with their geometry cleared. asOrderPosition emits the
 * full layout and requires pages, page sizes and a page count. Both number parts with one running
 * counter in the order they are added, then rewrite each part's reference from a unique id tag to
 * the order part id of the tagged part on the same page. Property lookup and update run under the
 * object's lock.
 */
package de.brilaro.cewe.ordertxt.model;

import com.brilaro.wdg.Scalar;

import de.brilaro.cewe.xtci.model.OrderPosition;
import de.brilaro.cewe.xtci.model.OrderPositionPart;
import de.brilaro.cewe.xtci.model.OrderPositionParts;
import de.brilaro.cewe.xtci.model.OrderPositionProperty;
import de.brilaro.core.text.UtilText;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

/**
 * Stores information of a document.
 */
public class TxTDocument {
    private TxTMetafile metafile;
    private int quantity;
    private int articleId;
    private List<TxTPage> pages;
    private String title;
    private List<TxTSupplement> supplements;
    /**
     * Starts as an empty list, so findProperty and asOrderPosition can iterate it without a null
     * check; the other lists may stay null.
     */
    private List<TxTProperty> properties = new ArrayList<>();
    private TxtPredefinedProject predefinedProject;
    /**
     * Zero counts as unset and makes asOrderPosition throw; a negative value sends the position
     * without a page count.
     */
    private int pageCount;


    public TxTMetafile getMetafile() {
        return metafile;
    }

    public void setMetafile(TxTMetafile metafile) {
        this.metafile = metafile;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public int getArticleId() {
        return articleId;
    }

    public void setArticleId(int articleId) {
        this.articleId = articleId;
    }

    public List<TxTPage> getPages() {
        return pages;
    }

    public void setPages(List<TxTPage> pages) {
        this.pages = pages;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        // The title is stored after UtilText.sanitize, so getTitle returns that result, not the
        // raw argument.
        this.title = UtilText.sanitize(title);
    }

    public List<TxTSupplement> getSupplements() {
        return supplements;
    }

    public void setSupplements(List<TxTSupplement> supplements) {
        this.supplements = supplements;
    }

    /**
     * A null group matches only properties without a group; a non-null group matches only
     * properties whose group has the same int value. The name must be non-null and equal exactly,
     * and the first match in insertion order is returned.
     */
    @Nullable
    public synchronized TxTProperty findProperty(Integer group, String name) {
        for (TxTProperty p : properties) {
            if (group != null) {
                if (p.getPropertyGroup() == null || group.intValue() != p.getPropertyGroup().intValue()) {
                    continue;
                }
            } else if (p.getPropertyGroup() != null) {
                continue;
            }

            if (name.equals(p.getName())) {
                return p;
            }
        }
        return null;
    }

    /**
     * Overwrites the value of an existing entry with the same group and name, or else appends one,
     * so this method never creates duplicates. The lock is reentrant, which lets it call the
     * synchronized findProperty.
     */
    public synchronized void setProperty(Integer group, String name, String value) {
        TxTProperty p = findProperty(group, name);
        if (p != null) {
            p.setValue(value);
        } else {
            p = new TxTProperty(group, name, value);
            properties.add(p);
        }
    }

    public TxtPredefinedProject getPredefinedProject() {
        return predefinedProject;
    }

    public void setPredefinedProject(TxtPredefinedProject predefinedProject) {
        this.predefinedProject = predefinedProject;
    }

    public OrderPosition asOrderPosition() {
        return this.asOrderPosition(false, true, true);
    }


    /**
     * Creates an order position holding only supplements and content parts, without page geometry.
     */
    public OrderPosition asOrderPositionCalculation() {
        OrderPosition res = new OrderPosition();
        res.setArtId(getArticleId());
        res.setQuantity(getQuantity());
        // One counter runs across the whole document: on each page supplements come before content
        // parts, and document supplements follow all pages. For example, page 0 with two
        // supplements and one content gets ids 0, 1 and 2, and a single document supplement then
        // gets 3.
        int orderPartId = 0;
        if (getPages() != null) {
            for (int i = 0; i < pages.size(); i++) {
                TxTPage page = pages.get(i);
                if (page.getSupplements() != null) {
                    for (TxTSupplement s : page.getSupplements()) {
                        OrderPositionPart part = s.asOrderPositionPart();
                        part.setOrderPartId(orderPartId);
                        orderPartId++;

                        // The part list is created only when a first part arrives, so a document
                        // with nothing to price keeps getParts() null.
                        if (res.getParts() == null) {
                            res.setParts(new OrderPositionParts());
                        }
                        if (res.getParts().getParts() == null) {
                            res.getParts().setParts(new ArrayList<>());
                        }
                        res.getParts().getParts().add(part);
                    }
                }

                if (page.getObjects() != null) {
                    for (TxTObject o : page.getObjects()) {
                        // Only content objects that carry an article id are priced; images and
                        // other objects are left out.
                        if (o instanceof TxTContent && ((TxTContent) o).getArticleId() != null) {

                            OrderPositionPart part = o.asOrderPositionPart();
                            // Clears position, file, rotation and size, so the part carries no
                            // layout data.
                            part.setPositionX(null);
                            part.setPositionY(null);
                            part.setPositionZ(null);
                            part.setFilesize(null);
                            part.setFilename(null);
                            part.setRotation(null);
                            part.setWidth(null);
                            part.setHeight(null);
                            part.setOrderPartId(orderPartId);
                            orderPartId++;
                            if (res.getParts() == null) {
                                res.setParts(new OrderPositionParts());
                            }
                            if (res.getParts().getParts() == null) {
                                res.getParts().setParts(new ArrayList<>());
                            }
                            res.getParts().getParts().add(part);
                        }
                    }
                }
            }
        }

        if (getSupplements() != null) {
            for (TxTSupplement s : getSupplements()) {
                OrderPositionPart part = s.asOrderPositionPart();
                part.setOrderPartId(orderPartId);
                orderPartId++;

                if (res.getParts() == null) {
                    res.setParts(new OrderPositionParts());
                }
                if (res.getParts().getParts() == null) {
                    res.getParts().setParts(new ArrayList<>());
                }
                res.getParts().getParts().add(part);
            }
        }

        // Runs after every part exists, so a reference may point at a part added later. A
        // reference first holds a unique id tag and is replaced by the numeric order part id of
        // the part bearing that tag on the same page; for example, a reference "x" on page 2 takes
        // the id of the part tagged "x" on page 2.
        if (res.getParts() != null && res.getParts().getParts() != null) {
            for (OrderPositionPart review : res.getParts().getParts()) {
                if (review.getReferenceOrderPartId() != null) {
                    //find corresponding
                    boolean found = false;

                    for (OrderPositionPart solution : res.getParts().getParts()) {
                        if (solution.getUniqueIdTag() != null && review.getReferenceOrderPartId().equals(solution.getUniqueIdTag())) {
                            if (solution.getPositionPage().equals(review.getPositionPage())) {
                                found = true;
                                review.setReferenceOrderPartId(solution.getOrderPartId());
                                break;
                            }
                        }
                    }

                    if (!found) {
                        // An unmatched reference aborts the whole conversion.
                        throw new RuntimeException("referenced order part not found: " + review.getReferenceOrderPartId() + "  part: " + review.toString());
                    }
                }
            }
        }

        return res;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    /**
     * Per page, parts are added in this order: supplements, a pagesize part, the background if
     * any, then every object. Document supplements and the metafile follow after all pages.
     */
    public OrderPosition asOrderPosition(boolean archive, boolean optimize, boolean labMontage) {
        // Checked before anything else, so the later getPages() null check always passes.
        if (pages == null) {
            throw new RuntimeException("you have not set any pages yet");
        }
        OrderPosition res = new OrderPosition();
        // Stored properties are copied into the position only when there is at least one.
        if (!properties.isEmpty()) {
            res.initProperties();
            for (TxTProperty p : properties) {
                res.getProperties().getProperties().add(p.asOrderPositionProperty());
            }
        }
        res.setArtId(getArticleId());
        res.setArchive(archive);
        res.setOptimize(optimize);
        res.setLabMontage(labMontage);
        res.setUnitsPerMM(1000);
        res.setQuantity(getQuantity());
        res.setBleedDifference(3);

        // A positive count is sent as given.
        if (pageCount == 0) {
            throw new RuntimeException("pageCount has not been set");
        }

        if (pageCount < 0) {
            res.setPages(null);
        } else {
            res.setPages(pageCount);
        }
        res.setTitle(clampTitle(getTitle()));
        int orderPartId = 0;
        if (getPages() != null) {
            // Unlike the calculation path, the part list is created up front, so document
            // supplements and the metafile below can add to it directly.
            res.setParts(new OrderPositionParts());
            res.getParts().setParts(new ArrayList<>());
            for (int i = 0; i < pages.size(); i++) {
                TxTPage page = pages.get(i);
                if (page.getSupplements() != null) {
                    for (TxTSupplement s : page.getSupplements()) {
                        OrderPositionPart part = s.asOrderPositionPart();
                        part.setOrderPartId(orderPartId);
                        orderPartId++;

                        if (res.getParts() == null) {
                            res.setParts(new OrderPositionParts());
                        }
                        if (res.getParts().getParts() == null) {
                            res.getParts().setParts(new ArrayList<>());
                        }
                        res.getParts().getParts().add(part);
                    }
                }
                TxTBackground b = page.getBackground();
                // Each page needs both sizes; the check runs after that page's supplements were
                // already added.
                if (page.getWidth() == null || page.getHeight() == null) {
                    throw new RuntimeException("you have to set the width and height of a page");
                }
                OrderPositionPart pagePart = new OrderPositionPart();
                pagePart.setOrderPartId(orderPartId);
                pagePart.setType("pagesize");
                // Sizes go to tenths of a millimetre, are multiplied by 100 and truncated, giving
                // thousandths of a millimetre to match the 1000 units per mm set above. For
                // example, 210 mm is 2100 tenths and becomes 210000.
                pagePart.setWidth((int) (page.getWidth().getAs(Scalar.UnitLength.TenthsOfAMillimeter).doubleValue() * 100.0));
                pagePart.setHeight((int) (page.getHeight().getAs(Scalar.UnitLength.TenthsOfAMillimeter).doubleValue() * 100.0));
                pagePart.setPositionPage(page.getPosition());
                res.getParts().getParts().add(pagePart);

                orderPartId++;

                if (b != null) {
                    OrderPositionPart part = b.asOrderPositionPart();
                    LoggerFactory.getLogger(this.getClass()).info("" + part.getRotation());
                    part.setPositionPage(page.getPosition());

                    part.setOrderPartId(orderPartId);
                    orderPartId++;
                    res.getParts().getParts().add(part);
                }

                // getObjects() must not be null here, unlike in the calculation path.
                for (TxTObject o : page.getObjects()) {
                    OrderPositionPart part = o.asOrderPositionPart();
                    part.setPositionPage(page.getPosition());

                    part.setOrderPartId(orderPartId);
                    orderPartId++;

                    res.getParts().getParts().add(part);

                    // All content objects must share one content id: a later different id throws.
                    // A content with a null id after one that has an id also throws, since
                    // equals(null) is false.
                    if (o instanceof TxTContent) {
                        TxTContent co = (TxTContent) o;
                        if (res.getContentId() != null && !res.getContentId().equals(co.getContentId())) {
                            throw new RuntimeException("Found two different content-id.");
                        }
                        res.setContentId(co.getContentId());
                    }
                }
            }
        }


        if (getSupplements() != null) {
            for (TxTSupplement s : getSupplements()) {
                OrderPositionPart part = s.asOrderPositionPart();
                part.setOrderPartId(orderPartId);
                orderPartId++;

                res.getParts().getParts().add(part);
            }
        }

        // The metafile takes the next id without advancing the counter, as it is the last numbered
        // part.
        if (getMetafile() != null) {
            OrderPositionPart part = getMetafile().asOrderPositionPart();
            part.setOrderPartId(orderPartId);
            res.getParts().getParts().add(part);
        }

        // The predefined project becomes a group 0 property whose name is the project's name and
        // whose value is its style id.
        if (getPredefinedProject() != null) {
            res.initProperties();
            OrderPositionProperty property = new OrderPositionProperty();
            property.setGroup(0);
            property.setName(getPredefinedProject().getName());
            property.setValue(getPredefinedProject().getStyleId());
            res.addProperty(property);
        }

        // The same reference resolution as in the calculation path; this error message leaves out
        // the part itself.
        if (res.getParts() != null && res.getParts().getParts() != null) {
            for (OrderPositionPart review : res.getParts().getParts()) {
                if (review.getReferenceOrderPartId() != null) {
                    //find corresponding
                    boolean found = false;

                    for (OrderPositionPart solution : res.getParts().getParts()) {
                        if (solution.getUniqueIdTag() != null && review.getReferenceOrderPartId().equals(solution.getUniqueIdTag())) {
                            if (solution.getPositionPage().equals(review.getPositionPage())) {
                                found = true;
                                review.setReferenceOrderPartId(solution.getOrderPartId());
                                break;
                            }
                        }
                    }

                    if (!found) {
                        throw new RuntimeException("referenced order part not found: " + review.getReferenceOrderPartId());
                    }
                }
            }
        }

        return res;
    }

    /**
     * Keeps at most the first 255 characters; null stays null.
     */
    private String clampTitle(String title) {
        if (title == null) {
            return null;
        }
        if (title.length() > 255) {
            title = title.substring(0, 255);
        }
        return title;
    }
}
