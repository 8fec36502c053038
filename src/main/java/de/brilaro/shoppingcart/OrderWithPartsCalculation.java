/*
 * Groups an order with its priced parts and its credit-paid articles. Both lists are read-only
 * views of the caller's lists, and a null credit list becomes an empty one. The total is
 * recomputed from the part costs on every getTotal call.
 */
package de.brilaro.shoppingcart;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import de.brilaro.core.i18n.Money;

/**
 * An order with the prices of its parts; its total is the sum of the parts' costs.
 */
public final class OrderWithPartsCalculation implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Order mOrder;
    private final List<OrderPartCalculation> mParts;
    private final List<ArticlePaidFromCredit> mPaidFromCredit;

    public OrderWithPartsCalculation(Order order, List<OrderPartCalculation> parts, List<ArticlePaidFromCredit> paidFromCredit) {
        mOrder = order;
        mParts = Collections.unmodifiableList(parts);
        mPaidFromCredit = paidFromCredit == null ? Collections.<ArticlePaidFromCredit>emptyList() : Collections.unmodifiableList(paidFromCredit);
    }

    public Order getOrder() {
        return mOrder;
    }

    public String getContentId() {
        return mOrder.getContentId();
    }

    public int getCount() {
        return mOrder.getCount();
    }

    public List<OrderPartCalculation> getParts() {
        return mParts;
    }

    public List<ArticlePaidFromCredit> getArticlesPaidFromCredit() {
        return mPaidFromCredit;
    }

    /**
     * The sum of the parts' costs.
     */
    public Cost getTotal() {
        // The sums start as null and take the first part's amounts, so no zero amount in a
        // currency is needed. With no parts, both net and gross of the result are null.
        Money net = null;
        Money gross = null;
        for (OrderPartCalculation p : mParts) {
            net = net == null ? p.getCost().getNet() : net.add(p.getCost().getNet());
            gross = gross == null ? p.getCost().getGross() : gross.add(p.getCost().getGross());
        }
        // Final copies are needed so that the anonymous Cost can capture them.
        final Money fNet = net;
        final Money fGross = gross;
        return new Cost() {
            @Override
            public Money getNet() {
                return fNet;
            }

            @Override
            public Money getGross() {
                return fGross;
            }
        };
    }

    @Override
    public String toString() {
        return mOrder + " " + mParts;
    }
}
