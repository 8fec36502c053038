/*
 * Holds the order data of one print: the group it belongs to, its article and its quantity, stored
 * as XML attributes. The group id is kept as a string and parsed back on each getGroupId call.
 * Equality, hashCode and the hash feed all cover the same three fields.
 */
package de.brilaro.cewe.printcreative;

import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.core.lang.HashCalculator;
import de.brilaro.core.lang.Hashable;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * The PrintCreativeMeta contains the meta information of a poster page to compute those figures later on.
 */
@Root(name = "creativepages")
public class PrintCreativeMeta implements Hashable {

    @Attribute
    private String groupId;

    @Attribute
    private int articleId;

    @Attribute
    private int quantity;

    PrintCreativeMeta() {
    }

    /**
     * Copies the three fields one by one; createCopy of the document uses this for every entry.
     */
    PrintCreativeMeta(PrintCreativeMeta source) {
        this.groupId = source.groupId;
        this.articleId = source.articleId;
        this.quantity = source.quantity;
    }

    PrintCreativeMeta(GroupId groupId, int articleId, int quantity) {
        super();
        this.groupId = groupId.toString();
        this.articleId = articleId;
        this.quantity = quantity;
    }

    void setGroupId(GroupId groupId) {
        this.groupId = groupId.toString();
    }

    public void setArticleId(int articleId) {
        this.articleId = articleId;
    }

    public GroupId getGroupId() {
        // Builds a new GroupId from the stored string on every call.
        return GroupId.fromString(groupId);
    }

    public int getArticleId() {
        return articleId;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int value) {
        quantity = value;
    }

    public void setGroupId(String id) {
        this.groupId = id;
    }

    @Override
    public void hash(HashCalculator hashCalculator) {
        // The order of updates affects the resulting hash: group, then article, then quantity.
        hashCalculator.update(groupId);
        hashCalculator.update(articleId);
        hashCalculator.update(quantity);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        PrintCreativeMeta that = (PrintCreativeMeta) o;

        if (articleId != that.articleId) {
            return false;
        }
        if (quantity != that.quantity) {
            return false;
        }
        if (groupId != null ? !groupId.equals(that.groupId) : that.groupId != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Example: groupId null, articleId 5 and quantity 2 give 0, then 31*0+5 = 5, then 31*5+2 =
        // 157.
        int result = groupId != null ? groupId.hashCode() : 0;
        result = 31 * result + articleId;
        result = 31 * result + quantity;
        return result;
    }
}
