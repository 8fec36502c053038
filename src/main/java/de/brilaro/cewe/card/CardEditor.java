package de.brilaro.cewe.card;

import com.brilaro.wdg.RectF;

import de.brilaro.cewe.ModelEditor;
import de.brilaro.cewe.card.designs.Design;
import de.brilaro.cewe.card.designs.elements.DesignDocument;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.card.ConstructionManualCard;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.AreaProductionBackground;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.BackgroundAlignment;
import de.brilaro.cewe.wdyppm.v1.BackgroundRotation;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.log.Log;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import std.Collections;
import std.Result;
import std.datasource.DS;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

/**
 * Handles some additional rules on top of the neutral document model, especially the group layout of
 * single or multiple simplex or duplex card projects.
 * This class is responsible for handling the actual article id of the document.
 * E.g. a change of the article id will automatically alter the amount of logical group pages
 * depending on the number of cards and the articleId. Subsequent modifications should only target the real group pages.
 * You must call {@link #setArticleId(int)} for a newly created document, to set up this stuff or even reinitialize an existing.
 */
public class CardEditor implements ModelEditor {
    GroupId[] mGroups = new GroupId[0];
    CWResourcesFactory mResources;
    ProjectDocumentCard mDocument;
    boolean mIsCombiSet;
    boolean mIs4Group;
    int mNumCards;
    Design[] mDesigns = new Design[0];
    ArticleCategory mFolding;
    ConstructionManualCard mManual;


    public CardEditor(CWResourcesFactory resFac, @NotNull ProjectDocumentCard doc) {
        clearInternalState();
        mResources = resFac;
        setModel(doc);
    }

    /**
     * Initializes a completely empty document.
     *
     * @param articleId
     */
    public synchronized void initEmpty(int articleId) {
        setArticleId(articleId);
        synchronized (mDocument) {
            for (Group g : mDocument.getGroups()) {
                synchronized (g) {
                    setupEmptyPage(g.getId());
                }
            }
        }
    }

    /**
     * Clears everything inside of this instance, without touching the document model of course.
     */
    protected synchronized void clearInternalState() {
        mIs4Group = false;
        mIsCombiSet = false;
        mNumCards = 0;
        mManual = null;
        mGroups = new GroupId[0];
    }

    /**
     * Sets a different articleId and removes or spawns groups in the current model, depending on the
     * construction manual and the folding of the article.
     * Note that not every page is part of the active group pool, that the user is allowed to work with.
     *
     * @param articleId
     */
    public synchronized void setArticleId(int articleId) {
        ConstructionManualCard man;
        try {
            man = mResources.getConstructionManualsProvider().getConstructionManualCard(articleId);

            // The old article is read before setArticleId overwrites it below, so the page size
            // check compares the previous manual with the new one.
            String oldArticle = mDocument.getArticleId();
            // only compare page sizes if the document already has an article and groups
            if (mDocument.getGroups().size() > 0 && oldArticle != null && !oldArticle.isEmpty()) {
                // we cannot convert from 226x370 to 154x220
                ConstructionManualCard oldMan = mResources.getConstructionManualsProvider().getConstructionManualCard(Integer.parseInt(oldArticle));
                if (oldMan.getPageSize().getWidth() != man.getPageSize().getWidth() || oldMan.getPageSize().getHeight() != man.getPageSize().getHeight()) {
                    throw new EditorException("Cannot convert article " + oldArticle + " to " + articleId + " because of differing page-sizes");
                }

            }
        } catch (EntityNotFoundException e) {
            throw new EditorException(e);
        }

        try {
            mFolding = null;
            // the first folding category of the article determines the folding
            List<ArticleCategory> categories = mResources.getArticleProvider().getArticleCategories(articleId);
            // The first category that is one of the four foldings wins, so the order of the
            // provider's list matters when an article carries more than one.
            for (ArticleCategory cat : categories) {
                switch (cat) {

                    case LeftFold:
                    case ShortFold:
                    case LongFold:
                    case Unfold:
                        mFolding = cat;
                        // This break leaves only the switch, not the loop; the check below is what
                        // stops at the first folding found.
                        break;
                }
                if (mFolding != null) {
                    break;
                }
            }
            if (mFolding == null) {
                throw new EditorException("Cannot determine folding for article: " + articleId);
            }
        } catch (EntityNotFoundException e) {
            throw new EditorException("Cannot find article " + articleId, e);
        }

        // save internal state
        mManual = man;
        mIs4Group = mManual.isDuplexType();
        mIsCombiSet = mManual.isCombiSet();
        mNumCards = mManual.getNumCards();
        // set articleId to document
        mDocument.setArticleId("" + articleId);

        // now set up the active group ids
        mDocument.setNumDesigns(mIsCombiSet ? mNumCards : 1);
        // The array is sized from the manual's page count, but the loop below fills 2 or 4 slots
        // per card; if getNumPages differs from that product, trailing slots stay null or the loop
        // runs past the end.
        mGroups = new GroupId[man.getNumPages()];
        int idx = 0;
        // Only a combi set gets one group set per card; every other article shares the groups of
        // card 0. With 3 combi cards and duplex this writes 3 * 4 = 12 ids, front pair first, then
        // back pair.
        for (int i = 0; i < (mIsCombiSet ? mNumCards : 1); i++) {
            mGroups[idx++] = GroupId.getCardGroup(i, true, true);
            mGroups[idx++] = GroupId.getCardGroup(i, true, false);
            if (mIs4Group) {
                mGroups[idx++] = GroupId.getCardGroup(i, false, false);
                mGroups[idx++] = GroupId.getCardGroup(i, false, true);
            }
        }
        // Groups must exist before designs are fetched and fake groups are spawned, because
        // spawnFakeGroups only adds groups and never removes the ones ensureGroups discarded.
        ensureGroups(mGroups);

        fetchDesigns();
        // For a simplex fold card this re-adds the two back pages of each card right after
        // ensureGroups removed them. They stay outside mGroups, so they count as fake groups.
        spawnFakeGroups();
    }

    /**
     * Ensures that the given groups exists, other group will be discarded
     *
     * @param groups
     */
    protected synchronized void ensureGroups(GroupId[] groups) {
        synchronized (mDocument) {
            // This is the working list of leftover ids; each requested id is removed from it, and
            // whatever remains is deleted from the document below.
            List<GroupId> activeGroupIds = Collections.map(mDocument.getGroups(), (v) -> v.getId());
            for (GroupId g : groups) {
                activeGroupIds.remove(g); //because must not be deleted
                ensureGroup(g);
            }

            for (GroupId g : activeGroupIds) {
                //now remove all other groups, because they are not needed any longer
                mDocument.removeGroup(g, true);
            }
        }
    }

    /**
     * Ensures that the given GroupId exists in mDocument,
     * creates all subgroups and planes if necessary. Other groups will be kept
     *
     * @param id
     */
    protected synchronized void ensureGroup(GroupId id) {
        synchronized (mDocument) {
            // An existing group is kept unchanged, including its planes. Planes from an older
            // manual are not recalculated here.
            if (mDocument.hasGroup(id)) {
                return;
            }
            //create group
            mDocument.addGroupOrdered(id);
            //add subgroups
            for (SubGroupId sg : SubGroupId.values()) {
                mDocument.addSubGroup(id, sg);
            }
            //insert planes
            setupPlanes(id);
        }
    }

    /**
     * Ensure, that a group with the given id has its planes inserted as expected
     *
     * @param id
     */
    protected synchronized void setupPlanes(GroupId id) {
        synchronized (mDocument) {
            // The cut plane is the page itself at the origin, and bleed grows outward from it. For
            // example, a 1000x700 page with a bleed margin of 30 gives a bleed plane from
            // (-30,-30) to (1030,730).
            RectF cut = new RectF(0, 0, mManual.getPageSize().getWidth(), mManual.getPageSize().getHeight());
            RectF bleed = new RectF(cut.left - mManual.getBleedMargin().getX(),
                    cut.top - mManual.getBleedMargin().getY(),
                    cut.right + mManual.getBleedMargin().getX(),
                    cut.bottom + mManual.getBleedMargin().getY()
            );
            // safe margin is at least 20 or half the bleed margin
            float x = (float) Math.max(20, Math.ceil(mManual.getBleedMargin().getX() / 2f));
            float y = (float) Math.max(20, Math.ceil(mManual.getBleedMargin().getY() / 2f));
            RectF safe = new RectF(cut.left + x, cut.top + y, cut.right - x, cut.bottom - y);
            mDocument.putPlane(id, PlaneType.SinglePageBleed, new Plane(bleed));
            mDocument.putPlane(id, PlaneType.SinglePageCut, new Plane(cut));
            mDocument.putPlane(id, PlaneType.SinglePageSafe, new Plane(safe));
        }
    }

    /**
     * Set up default state for an empty page.
     * Creates an image area covering the bleed plane of the page
     *
     * @param id group to add the image area to, must exist already
     */
    protected synchronized void setupEmptyPage(GroupId id) {
        synchronized (mDocument) {
            // The group must already have its planes; otherwise there is no bleed rectangle to
            // read.
            RectF sa = mDocument.getPlaneBounds(id, PlaneType.SinglePageBleed);
            AreaImage area = mDocument.addArea(id, SubGroupId.USER(), AreaType.Image).getAbstraction(AreaImage.class);

            area.setLeft(sa.left);
            area.setTop(sa.top);
            area.setWidth(sa.right - sa.left);
            area.setHeight(sa.bottom - sa.top);
            area.setRotation(0);

        }
    }

    /**
     * Sets the previously loaded document and resets all internal states
     *
     * @param doc
     */
    public synchronized void setModel(ProjectDocumentCard doc) {
        // The state is cleared before the new document is stored, so a document without an article
        // id leaves this editor with no manual and no folding.
        clearInternalState();
        synchronized (doc) {
            mDocument = doc;
            String article = mDocument.getArticleId();
            if (article != null && !article.isEmpty()) {
                // init internal fields from the stored article
                setArticleId(Integer.parseInt(article));
            }
        }
    }

    /**
     * When called, it takes the actual design names from mDocument and reloads the designs
     */
    protected synchronized void fetchDesigns() {
        List<Design> designs = new ArrayList<>();

        for (int i = 0; i < (mIsCombiSet ? mNumCards : 1); i++) {
            String name = mDocument.getDesign(i);
            if (name == null) {
                designs.add(null); // put null as default for no design or unknown
            } else {
                try {
                    // The list result is expected to contain exactly one element; an empty list
                    // would fail with an exception on get(0) instead of falling back to null.
                    Result r = DS.list(mResources.getResources(), Path.create("designs", "elements", name));
                    if (!r.isOk()) {
                        designs.add(null);
                        continue;
                    }
                    // there is exactly one element, which is the one and only card design
                    DTO dto = (DTO) ((List) r.get()).get(0);
                    DTId did = dto.getAbstraction(DTId.class).get();
                    String pkg = did.getValue().getLastSegment();
                    designs.add(new Design(mResources.getResources(), Path.create("designs", "elements", name), pkg));
                } catch (Design.LoadException e) {
                    throw new EditorException(e);
                }
            }
        }
        // The array holds one slot per distinct card, possibly null, and getDesign and related
        // methods index it by the logical page number divided by 4.
        mDesigns = designs.toArray(new Design[designs.size()]);
    }

    /**
     * Here it is up to decide, what the best fitting design will be for the given group id
     *
     * @param group
     * @return null if no design can be determined or the given group has no assigned design
     */
    public synchronized Design getDesign(GroupId group) {
        // Each card spans four logical pages, so page 6 is card 1, page 2.
        int cardNum = group.getLogicalPageNumber() / 4;
        int pageNum = group.getLogicalPageNumber() % 4;
        // A page beyond the loaded designs is an error here, while groupHasDesign returns false
        // for the same case.
        if (cardNum >= mDesigns.length) {
            throw new EditorException("card number out of range");
        }
        if (mDesigns[cardNum] == null) {
            return null;
        }
        if (pageNum >= mDesigns[cardNum].getDesignDocs().length) {
            return null;
        }
        return mDesigns[cardNum];
    }

    /**
     * Determines the default rotation of the given group from its design
     *
     * @param group
     * @return 0 if the card has no design, otherwise the default orientation of the matching design page
     * or of the first design page.
     */
    protected synchronized int getGroupRotationByDesign(GroupId group) {
        int cardNum = group.getLogicalPageNumber() / 4;
        int pageNum = group.getLogicalPageNumber() % 4;
        if (cardNum >= mDesigns.length) {
            throw new EditorException("card number out of range");
        }
        if (mDesigns[cardNum] == null) {
            return 0;
        }
        DesignDocument[] allPages = mDesigns[cardNum].getDesignDocs();
        if (pageNum >= allPages.length) {
            // A page without its own design document falls back to the orientation of the first
            // design page.
            return allPages[0].getDefaultOrientation();
        }
        return allPages[pageNum].getDefaultOrientation();
    }

    /**
     * Determines the rotation of the given group
     *
     * @param group
     * @return Orientation depending on the design and, for a non default orientation document, on the folding of the card.
     * No such handling is done before first call to {@link CardEditor#setArticleId(int)}.
     */
    public synchronized int getGroupRotation(GroupId group) {
        int rotationByDesign = getGroupRotationByDesign(group);
        if (mDocument.isNonDefaultOrientation()) {
            // Pages 0 to 3 of a card get fixed cross-page rotations when the design is portrait:
            // page 1 gets 90 for a long fold and 270 otherwise, and every other page gets the
            // opposite. The rotationByDesign fallback is never reached, because the remainder
            // always lies in 0 to 3.
            int pageNumber = group.getLogicalPageNumber() % 4;// cross page orientations have to be recalculated
            if (rotationByDesign % 180 == 0) { // is portrait
                // mFolding is null before the first setArticleId, and switching on it then throws
                // a NullPointerException.
                switch (mFolding) {
                    case LongFold:
                        return (pageNumber == 1) ? 90 : 270;
                    default:
                        return pageNumber == 1 ? 270 : (pageNumber >= 0 && pageNumber <= 3) ? 90 : rotationByDesign;
                }
            } else { //  is landscape
                return 0;
            }

        }
        return rotationByDesign;
    }


    public synchronized boolean isOrientationHorizontal(GroupId group) {
        // A long fold swaps the meaning of rotation: an unrotated long-fold page counts as
        // vertical.
        switch (mFolding) {
            case LeftFold:
            case ShortFold:
            case Unfold:
                return getGroupRotation(group) % 180 == 0 ? true : false;
            case LongFold:
                return getGroupRotation(group) % 180 == 0 ? false : true;
            default:
                throw new RuntimeException("bad folding");
        }

    }

    // View & API

    @Override
    public synchronized void setModel(ProjectDocument doc) {
        synchronized (doc) {
            if (doc instanceof ProjectDocumentCard) {
                setModel((ProjectDocumentCard) doc);
            } else {
                throw new IllegalArgumentException("document is not a card!");
            }
        }
    }

    /**
     * @return true if it is known that the card requires two sided printing
     */
    public boolean isDuplex() {
        return mIs4Group;
    }

    /**
     * Prefer to call {@link #isDuplex()} instead
     *
     * @return true if its a 4.x document or it is known that the card requires two sided printing. False if it is not a 4.x document
     * OR it cannot be determined.
     */
    public boolean is4Group() {
        return mIs4Group;
    }

    /**
     * Resolves the duplex or simplex article id which goes with the current construction manual.
     * This doesn't add or remove pages or change the ArticleId of the document model.
     *
     * @param isDuplex true if duplex, false if simplex
     * @return 0 if the requested simplex or duplex article is not available
     * @throws EditorException if the folding is unfold
     */
    public synchronized int getArticleAsDuplex(boolean isDuplex) {
        if (ArticleCategory.Unfold == mFolding) {
            throw new EditorException("unsupported for non-fold cards");
        }
        String articleType = isDuplex ? mManual.getDuplexTypeId() : mManual.getSimplexTypeId();
        try {
            return mResources.getArticleProvider().getArticleByType(articleType);
        } catch (EntityNotFoundException e) {
            // article not available
            return 0;
        }
    }

    /**
     * Converts the document to the matching simplex or duplex article and
     * updates the groups and this instance with the different state.
     *
     * @param desireDuplex if true will convert single card to duplex etc etc
     * @throws EditorException if the duplex/simplex is not available
     */
    public synchronized void makeDuplex(boolean desireDuplex) throws EditorException {
        if (ArticleCategory.Unfold == mFolding) {
            throw new EditorException("unsupported for non-fold cards");
        }
        int findArticle = getArticleAsDuplex(desireDuplex);
        if (findArticle <= 0) {
            throw new EditorException("No article-id for simplex<->duplex conversion");
        }
        Log.d(getClass(), "Simplex<->Duplex conversion to article " + findArticle);
        setArticleId(findArticle);
    }

    /**
     * Just a convenience method that checks {@link #mNumCards} == 1
     *
     * @return true if its exactly one card
     */
    public synchronized boolean isSingleCard() {
        return mNumCards == 1;
    }

    /**
     * Just a convenience method. Returns true, if there are more than one card and its not a combiset card.
     *
     * @return true if easyset
     */
    public synchronized boolean isEasySet() {
        return mNumCards > 1 && !mIsCombiSet;
    }

    /**
     * Just a convenience method for {@link #mIsCombiSet}
     *
     * @return true if combiset
     */
    public synchronized boolean isCombiSet() {
        return mIsCombiSet;
    }

    /**
     * Gets the number of cards in this document.
     *
     * @return See {@link #mNumCards}, which is the number of cards of the construction manual, no logical or printed pages.
     */
    public synchronized int getNumCards() {
        return mNumCards;
    }

    /**
     * Just a convenience method, returning 1 if not combiset, or mNumCards if combiset
     *
     * @return
     */
    public synchronized int getNumDifferentCards() {
        return mIsCombiSet ? mNumCards : 1;
    }

    public synchronized ProjectDocumentCard getDocument() {
        return mDocument;
    }

    public synchronized GroupId[] getGroupIds() {
        return mGroups;
    }

    /**
     * Constructs the background area id for the given group id. This id is unique and stable for the given group,
     * instead of say an (also handy) UUID
     *
     * @param groupId
     * @return
     */
    protected String getBackgroundAreaId(GroupId groupId) {
        // The id depends only on the logical page number, so each group has at most one production
        // background, and setting it again replaces it.
        return "production_background_" + groupId.getLogicalPageNumber();
    }

    /**
     * Creates an empty AreaProductionBackground with the given id, registered and assigned to the given group.
     * @param groupId created empty area for this group
     * @param id unique id, e.g. from {@link #getBackgroundAreaId(GroupId)}
     * @return
     */
    protected synchronized AreaProductionBackground createProductionBackground(GroupId groupId, String id) {
        synchronized (mDocument) {
            // fresh add to the document
            AreaProductionBackground area = mDocument.addArea(groupId, SubGroupId.BACKGROUND(), id, AreaType.ProductionBackground)
                    .getAbstraction(AreaProductionBackground.class);
           return area;
        }
    }

    /**
     * Ensures a production background area. Either throws an exception if the group doesn't exist, or as a side effect, it removes exactly one(!) area, if present.
     *
     * @param groupId
     * @param imageId can be, null or set. If null, no area is active. If set, the area is active for the given group.
     * @return null if imageId is null else the given area, registered in the given group
     * @throws EditorException
     */
    public synchronized AreaProductionBackground setProductionBackground(GroupId groupId, @Nullable Id imageId) throws EditorException {
        String backgroundAreaId = getBackgroundAreaId(groupId);
        synchronized (mDocument) {
            if (!mDocument.hasGroup(groupId)) {
                throw new EditorException("No such group " + groupId.toString());
            }
            // The old background is removed first, so passing a null imageId clears it.
            if (mDocument.hasArea(backgroundAreaId)) {
                mDocument.removeArea(backgroundAreaId);
            }
            if (imageId == null) {
                return null;
            }

            AreaProductionBackground pb = createProductionBackground(groupId, backgroundAreaId);
            pb.setBackground(imageId);
            pb.setAlignment(BackgroundAlignment.CROP_CENTER_SINGLE_PAGE);
            // Rotation 90 becomes 270 and is then mapped to -90; rotation 270 becomes 90; rotation
            // 0 stays 0.
            int deg = (360 - getGroupRotation(groupId)) % 360; // this will rotate the production image exactly opposite to the design
            if (deg == 270) {
                // background rotations are expressed as plus or minus 90 degrees
                deg = -90;
            }
            RectF bleed = mDocument.getPlaneBounds(groupId, PlaneType.SinglePageBleed);
            pb.setRotation(BackgroundRotation.getByRotation(deg));
            // and the following overwrites existing properties!!
            pb.getArea().set(bleed);
            return pb;
        }
    }

    /**
     * Gets the folding in which each card is cut
     *
     * @return null or folding object
     */
    public synchronized ArticleCategory getFolding() {
        return mFolding;
    }

    public synchronized int getDuplexArticle() {

        // Already duplex and unfolded cards have no duplex counterpart, and 0 means none.
        if (mIs4Group || ArticleCategory.Unfold == mFolding) {
            return 0;
        }
        String duplexType;
        try {
            duplexType = mResources.getConstructionManualsProvider().getConstructionManualCard(mDocument.getArticleIdAsInt()).getDuplexTypeId();
        } catch (EntityNotFoundException e) {
            throw new EditorException(e);
        }
        try {
            return mResources.getArticleProvider().getArticleByType(duplexType);
        } catch (EntityNotFoundException e) {
            return 0;
        }
    }

    public synchronized int getSimplexArticle() {
        if (!mIs4Group || ArticleCategory.Unfold == mFolding) {
            return 0;
        }
        String simplexType;
        try {
            ConstructionManualCard man;
            synchronized (mDocument) {
                man = mResources.getConstructionManualsProvider().getConstructionManualCard(mDocument.getArticleIdAsInt());
            }
            simplexType = man.getSimplexTypeId();
        } catch (EntityNotFoundException e) {
            throw new EditorException(e);
        }
        try {
            return mResources.getArticleProvider().getArticleByType(simplexType);
        } catch (EntityNotFoundException e) {
            return 0;
        }
    }

    public synchronized void makeDuplex() {
        if (mIs4Group || ArticleCategory.Unfold == mFolding) {
            return;
        }
        int id = getDuplexArticle();
        if (id == 0) {
            throw new EditorException("Duplex type not available");
        }
        synchronized (mDocument) {
            // only spawn the duplex pages, as empty pages, before the upcoming setArticleId
            for (int i = 0; i < (isCombiSet() ? getNumCards() : 1); i++) {
                GroupId cg0 = GroupId.getCardGroup(i, false, false);
                GroupId cg1 = GroupId.getCardGroup(i, false, true);
                ensureGroup(cg0);
                setupEmptyPage(cg0);
                ensureGroup(cg1);
                setupEmptyPage(cg1);
            }
            // The article id is only changed after the pages exist, so ensureGroups inside
            // setArticleId keeps them instead of recreating them.
            setArticleId(id);
        }
    }

    public synchronized void makeSimplex() {
        if (!mIs4Group || ArticleCategory.Unfold == mFolding) {
            return;
        }
        int id = getSimplexArticle();
        if (id == 0) {
            throw new EditorException("Simplex type not available");
        }
        synchronized (mDocument) {
            // remove pages 3/4 of every card
            for (int i = 0; i < (isCombiSet() ? getNumCards() : 1); i++) {
                GroupId cg0 = GroupId.getCardGroup(i, false, false);
                GroupId cg1 = GroupId.getCardGroup(i, false, true);
                // The back pages are removed before the article switch; setArticleId then spawns
                // fresh, empty fake groups for them again.
                mDocument.removeGroup(cg0, true);
                mDocument.removeGroup(cg1, true);
            }
            setArticleId(id);
        }
    }

    /**
     * Spawns fake groups based on the article id, folding etc. So this instance has enough
     * groups and a document model, which can be reasonably worked with.
     */
    protected synchronized void spawnFakeGroups() {
        if (mIs4Group || ArticleCategory.Unfold == mFolding) {
            return;
        }
        synchronized (mDocument) {
            for (int i = 0; i < (isCombiSet() ? getNumCards() : 1); i++) {
                GroupId cg0 = GroupId.getCardGroup(i, false, false);
                GroupId cg1 = GroupId.getCardGroup(i, false, true);
                ensureGroup(cg0);
                ensureGroup(cg1);
            }
        }
    }

    /**
     * Checks if the given group is a real page
     *
     * @param groupId
     * @return
     */
    public synchronized boolean isRealGroup(GroupId groupId) {
        int pageNumber = groupId.getLogicalPageNumber();
        if (mIs4Group) {
            // In duplex mode every page of the manual's cards counts as real. In simplex mode only
            // the first two pages of each card do, so pages 2 and 3 of each card are fake.
            return pageNumber >= (4 * mNumCards) ? false : true;
        } else {
            boolean isPortrait = pageNumber % 4 < 2;
            // This bound uses mNumCards, not the number of distinct cards, so for a non-combi set
            // the pages of cards 1 and up count as real even though mGroups only holds the ids of
            // card 0.
            return pageNumber / 4 >= mNumCards ? false : isPortrait ? true : false;
        }

    }

    /**
     * Checks if the given group is a fake group
     *
     * @param groupId
     * @return
     */
    public synchronized boolean isFakeGroup(GroupId groupId) {
        return !isRealGroup(groupId);
    }

    /**
     * Just a convenience method, which tells if the given group has a real design
     *
     * @param id
     * @return
     */
    public synchronized boolean groupHasDesign(GroupId id) {
        int cardNum = id.getLogicalPageNumber() / 4;
        int pageNum = id.getLogicalPageNumber() % 4;
        if (cardNum >= mDesigns.length) {
            return false;
        }
        Design design = mDesigns[cardNum];
        if (design == null) {
            return false;
        }
        if (pageNum >= design.getDesignDocs().length) {
            return false;
        }

        DesignDocument dd = design.getDesignDocs()[pageNum];
        return dd != null;
    }


    public static class EditorException extends RuntimeException {
        public EditorException(String message) {
            super(message);
        }

        public EditorException(String message, Throwable e) {
            super(message, e);
        }

        public EditorException(Throwable e) {
            super(e);
        }
    }

}
