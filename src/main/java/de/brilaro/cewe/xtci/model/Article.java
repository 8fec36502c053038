/*
 * Models an "article" XML element through reflection annotations: id, group, name, page limits and
 * type, plus nested size, order text lines, shipping times, spine and two price blocks. It serves
 * those prices through the PricesContainer interface. It also filters discount prices by type and
 * quantity, cuts the type at its first underscore, and checks order text lines without regard to
 * case. Equality and hash codes use only group and id, so articles sharing that pair count as
 * equal in sets and maps even when names or prices differ.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

@Root(name = "article")
public class Article implements Serializable, PricesContainer{

    @Attribute(name = "id", required = true)
    private int                     id;

    @Attribute
    private int                     group;

    @Attribute
    private String                  name;

    @Attribute
    private String                  arrangement;

    @Element
    private ArticleSize             size;

    @Element(name = "order_txt_lines")
    private ArticleOrderTxtLines    orderTxtLines;

    @Element(name = "shipping_times")
    private ArticleShippingTimes    shippingTimes;

    @Element(name = "base_prices")
    private Prices                  basePrices;

    @Element(name = "discount_prices")
    private Prices                  discountPrices;

    @Attribute(name = "min_pages")
    private Integer                 minPages;

    @Attribute(name = "max_pages")
    private Integer                 maxPages;

    @Attribute(name = "page_step")
    private Integer                 pageStep;

    @Attribute(name = "editor_name")
    private String                  editorName;

    @Attribute
    private String                  type;

    @Attribute
    private String                  cover;
    /**
     * Only a getter is declared, so within this class the spine is filled only through the
     * serializer's reflection.
     */
    @Element(name = "spine")
    private Spine spine;

    /**
     * Together with getName, getBasePrices and getDiscountPrices, this implements PricesContainer.
     */
    @Override
    public int getId()
    {
        return id;
    }

    public void setId(final int id)
    {
        this.id = id;
    }

    public int getGroup()
    {
        return group;
    }

    public void setGroup(final int group)
    {
        this.group = group;
    }

    @Override
    public String getName()
    {
        return name;
    }

    public void setName(final String name)
    {
        this.name = name;
    }

    public String getArrangement()
    {
        return arrangement;
    }

    public void setArrangement(final String arrangement)
    {
        this.arrangement = arrangement;
    }

    public ArticleSize getSize()
    {
        return size;
    }

    public void setSize(final ArticleSize size)
    {
        this.size = size;
    }

    public ArticleOrderTxtLines getOrderTxtLines()
    {
        return orderTxtLines;
    }

    public void setOrderTxtLines(final ArticleOrderTxtLines orderTxtLines)
    {
        this.orderTxtLines = orderTxtLines;
    }

    public ArticleShippingTimes getShippingTimes()
    {
        return shippingTimes;
    }

    public void setShippingTimes(final ArticleShippingTimes shippingTimes)
    {
        this.shippingTimes = shippingTimes;
    }

    @Override
    public Prices getBasePrices()
    {
        return basePrices;
    }

    public void setBasePrices(final Prices basePrices)
    {
        this.basePrices = basePrices;
    }

    @Override
    public Prices getDiscountPrices()
    {
        return discountPrices;
    }

    /**
     * Like getDiscountPricesOfType(final String type, final Integer quantity) with quantity == null, so all
     * discount prices of the given type will be returned
     *
     * @see #getDiscountPricesOfType(String, Integer)
     *
     * @param type
     */
    public @Nonnull List<Price> getDiscountPricesOfType(final String type)
    {
        return getDiscountPricesOfType(type, null);
    }

    /**
     *
     * @param type
     * @param quantity
     * @return all prices with <price type="type" quantity="x">, where x <= quantity or quantity == null
     */
    public @Nonnull List<Price> getDiscountPricesOfType(final String type, final Integer quantity)
    {
        // A fresh empty list keeps the @Nonnull promise when no discount block exists, and callers
        // may change the result without touching the model.
        if(discountPrices == null)
        {
            return new ArrayList<>();
        }

        final List<Price> list = new ArrayList<>();
        for(final Price p : discountPrices.getPrices())
        {
            // A price with no type never matches, not even when the requested type is null,
            // because equals is only reached for non-null price types.
            if(p.getType() != null && p.getType().equals(type))
            {
                // The quantity works as an upper bound: a request for 10 keeps tiers with quantity
                // 1, 5 and 10 but drops 20.
                if(quantity == null || quantity >= p.getQuantity())
                {
                    list.add(p);
                }
            }
        }

        return list;
    }

    public @Nonnull List<Price> getDiscountPricesWithMinQuantity(final Integer quantity)
    {
        if(discountPrices == null)
        {
            return new ArrayList<>();
        }

        final List<Price> list = new ArrayList<>();
        for(final Price p : discountPrices.getPrices())
        {
            // This is the opposite bound from getDiscountPricesOfType, and it ignores type: a
            // request for 10 keeps tiers 10 and 20 and drops 5.
            if(quantity == null || quantity <= p.getQuantity())
            {
                list.add(p);
            }
        }

        return list;
    }

    public Integer getMinPages()
    {
        return minPages;
    }

    public void setMinPages(final Integer minPages)
    {
        this.minPages = minPages;
    }

    public Integer getMaxPages()
    {
        return maxPages;
    }

    public void setMaxPages(final Integer maxPages)
    {
        this.maxPages = maxPages;
    }

    public Integer getPageStep()
    {
        return pageStep;
    }

    public void setPageStep(final Integer pageStep)
    {
        this.pageStep = pageStep;
    }

    public String getEditorName()
    {
        return editorName;
    }

    public void setEditorName(final String editorName)
    {
        this.editorName = editorName;
    }

    public String getType()
    {
        return type;
    }

    /**
     * Returns the type before the first _
     */
    public String getStrippedType()
    {
        final String fullType = getType();
        if(fullType == null)
        {
            return null;
        }

        final StringBuilder sb = new StringBuilder();

        // Copies characters until the first underscore, so "photobook_a4_glossy" gives
        // "photobook", a type without an underscore comes back whole, and a leading underscore
        // gives an empty string.
        for(int i = 0; i < fullType.length(); i++)
        {
            final char c = fullType.charAt(i);
            if(c == '_')
            {
                break;
            }
            else
            {
                sb.append(c);
            }
        }

        return sb.toString();
    }

    public void setType(final String type)
    {
        this.type = type;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    @Override
    public int hashCode()
    {
        // Uses the same two fields as equals, so equal articles always share a hash code.
        final int prime = 31;
        int result = 1;
        result = prime * result + group;
        result = prime * result + id;
        return result;
    }

    @Override
    public boolean equals(final Object obj)
    {
        if(this == obj)
        {
            return true;
        }
        if(obj == null)
        {
            return false;
        }
        // Comparing exact classes instead of using instanceof means an instance of a subclass
        // never equals a plain Article.
        if(getClass() != obj.getClass())
        {
            return false;
        }
        final Article other = (Article)obj;
        if(group != other.group)
        {
            return false;
        }
        if(id != other.id)
        {
            return false;
        }
        return true;
    }

    @Override
    public String toString()
    {
        return "Article [id=" + id + ", group=" + group + ", name=" + name + "]";
    }

    /**
     * Returns true if the given argument matches one of the order text lines, ignoring case.
     *
     * @param oType
     */
    public boolean containsOrderTxTLine(final String oType)
    {

        // A null argument is rejected with an exception instead of being treated as "not
        // contained".
        if(oType == null)
        {
            throw new IllegalArgumentException();
        }

        // When the order text block or its line list is absent, no line can match, so the method
        // returns false.
        if(getOrderTxtLines() == null || getOrderTxtLines().getLines() == null)
        {
            return false;
        }

        for(int i = 0; i < getOrderTxtLines().getLines().size(); i++)
        {
            // Each line value is compared ignoring case, so "Glossy" matches a line "glossy". A
            // line with a null value simply fails the comparison.
            if(oType.equalsIgnoreCase(getOrderTxtLines().getLines().get(i).getValue()))
            {
                return true;
            }
        }

        return false;
    }

    public Spine getSpine() {
        return spine;
    }
}
