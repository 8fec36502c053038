/*
 * Extends the generic project document with a list of per-group print declarations, each giving a
 * group's article and quantity. Article ids live on these entries, so the document-wide string
 * article accessors throw, and getArticleIdAsInt reports the first entry. Group renames and
 * removals are carried into the list, and copy, hash, equality and set all include it.
 * getCreativePrintsDeclarations builds the GroupId-keyed map that order conversion walks, and
 * rejects two entries for one group.
 */
package de.brilaro.cewe.printcreative;

import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.core.lang.HashCalculator;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The single ProjectDocument of the CWPrintCreative that stores some associated information.
 */
@Root(name = "poster")
public class ProjectDocumentCreativePrint extends ProjectDocument {


    @ElementList(entry = "pages")
    List<PrintCreativeMeta> pages;

    public static ProjectDocumentCreativePrint createEmpty() {
        return new ProjectDocumentCreativePrint();
    }

    public static ProjectDocumentCreativePrint createCopy(ProjectDocumentCreativePrint source) {
        // Entries are copied one by one so the copy can change without affecting the source; a
        // null list stays null.
        ProjectDocumentCreativePrint target = createCopyInternal(source, new ProjectDocumentCreativePrint());

        if (null != source.pages) {
            target.pages = new ArrayList<>();
            for (PrintCreativeMeta page : source.pages) {
                target.pages.add(new PrintCreativeMeta(page));
            }
        }
        return target;
    }

    @Override
    public void setArticleId(String value) {
        throw new ProjectDocument.ValidationException("not supported by this document - use the per-group declaration");
    }

    @Override
    public int getArticleIdAsInt() {
        // Reads the first entry only; the project's getArticleIds relies on this.
        return pages.get(0).getArticleId();
    }

    @Override
    public String getArticleId() {
        throw new ProjectDocument.ValidationException("not supported by this document - use the per-group declaration");
    }

    void setArticleId(GroupId group, int articleId) {
        if (pages == null) {
            pages = new ArrayList<>();
        }
        for (PrintCreativeMeta page : pages) {
            if (page.getGroupId() == group) {
                page.setArticleId(articleId);
                return;
            }
        }
        // When the group has no entry yet, a new one is appended with quantity 1.
        PrintCreativeMeta posterMeta = new PrintCreativeMeta(group, articleId, 1);
        pages.add(posterMeta);
    }


    @Override
    public void changeGroupId(GroupId groupId, GroupId newId) throws ProjectDocument.ValidationException {
        // Both checks run before anything is changed, so a refused rename leaves the entries and
        // the groups as they were.
        if (hasGroup(newId)) {
            throw new ProjectDocument.ValidationException("another group with the id " + newId + " already exists");
        }
        if (pages == null) {
            throw new ProjectDocument.ValidationException("no pages thus no " + groupId);
        }
        for (PrintCreativeMeta pagee : pages) {
            if (pagee.getGroupId() == groupId) {
                pagee.setGroupId(newId);
            }
        }
        // Entries are renamed before the base document renames the group itself.
        super.changeGroupId(groupId, newId);
    }

    int getArticleId(GroupId groupId) throws ProjectDocument.ValidationException {
        if (pages == null) {
            throw new ProjectDocument.ValidationException("no pages thus no " + groupId);
        }
        for (PrintCreativeMeta pagee : pages) {
            if (pagee.getGroupId() == groupId) {
                return pagee.getArticleId();
            }
        }
        // A missing entry is an error here, whereas getPrintMeta returns null in the same case.
        throw new ProjectDocument.ValidationException("no page found for " + groupId);
    }

    public Map<GroupId, PrintCreativeMeta> getCreativePrintsDeclarations() {
        if (pages == null) {
            return new TreeMap<>();
        }

        // A TreeMap keeps the declarations sorted by GroupId, and that order is the order of the
        // generated order documents.
        Map<GroupId, PrintCreativeMeta> map = new TreeMap<>();

        for (PrintCreativeMeta info : pages) {
            if (map.containsKey(info.getGroupId())) {
                // Two entries for the same group make the whole call fail instead of one silently
                // replacing the other.
                throw new ProjectDocument.ValidationException("multiple prints are referring to the same group " + info.getGroupId());
            }
            map.put(info.getGroupId(), info);
        }

        return map;
    }


    public PrintCreativeMeta getPrintMeta(GroupId groupId) {
        if (pages == null) {
            return null;
        }
        for (PrintCreativeMeta pagee : pages) {
            if (pagee.getGroupId() == groupId) {
                return pagee;
            }
        }
        return null;
    }

    @Override
    public void removeGroup(GroupId groupId, boolean removeOnlyChildren) {
        // The group is removed from the base document first; after that the first matching entry,
        // if any, is dropped.
        super.removeGroup(groupId, removeOnlyChildren);

        if (pages == null) {
            return;
        }
        for (PrintCreativeMeta pagee : pages) {
            if (pagee.getGroupId() == groupId) {
                pages.remove(pagee);
                // Returning right after the removal ends the loop before the changed list is
                // iterated again.
                return;
            }
        }
    }


    @Override
    public void hash(HashCalculator hashCalculator) {
        super.hash(hashCalculator);
        if (pages != null) {
            for (PrintCreativeMeta page : pages) {
                // Entries are hashed in list order, after the base document's own data.
                hashCalculator.update(page);
            }
        }
    }

    public void set(ProjectDocumentCreativePrint val) {
        super.set(val);
        // The list itself is taken over, not copied, so both documents share it afterwards.
        this.pages = val.pages;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        ProjectDocumentCreativePrint that = (ProjectDocumentCreativePrint) o;

        if (pages != null ? !pages.equals(that.pages) : that.pages != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (pages != null ? pages.hashCode() : 0);
        return result;
    }
}
