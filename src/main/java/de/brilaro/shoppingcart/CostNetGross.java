/*
 * Immutable pair of net and gross Money, built only through the static factories. Each factory
 * takes one amount and derives the other from a VAT share. equals and hashCode cover both amounts.
 */
package de.brilaro.shoppingcart;

import java.io.Serializable;

import de.brilaro.core.i18n.CurrencyCode;
import de.brilaro.core.i18n.Money;

/**
 * A cost with its net and gross amount; one is given, the other derived from the VAT share (e.g. 0.19),
 * rounded to the subunit.
 */
public final class CostNetGross implements Cost, Serializable {

    private static final long serialVersionUID = 1L;

    private final Money mNet;
    private final Money mGross;

    private CostNetGross(Money net, Money gross) {
        mNet = net;
        mGross = gross;
    }

    public static CostNetGross costOfGross(Money gross, double vatShare) {
        // Net is gross divided by one plus the share, rounded to a whole value. At 0.19, gross 119
        // gives net 100, and gross 100 gives 84 (from 84.03).
        long net = Math.round(gross.getValue() / (1.0 + vatShare));
        return new CostNetGross(Money.moneyOf(gross.getCurrency(), gross.getSubunit(), net), gross);
    }

    public static CostNetGross costOfNet(Money net, double vatShare) {
        // Gross is net times one plus the share, rounded. At 0.19, net 84 gives gross 100 (from
        // 99.96), and net 100 gives 119.
        long gross = Math.round(net.getValue() * (1.0 + vatShare));
        return new CostNetGross(net, Money.moneyOf(net.getCurrency(), net.getSubunit(), gross));
    }

    /**
     * A cost of zero.
     */
    public static CostNetGross none(CurrencyCode currency) {
        // Net and gross are the same zero Money instance.
        Money zero = Money.moneyOf(currency, 0);
        return new CostNetGross(zero, zero);
    }

    @Override
    public Money getNet() {
        return mNet;
    }

    @Override
    public Money getGross() {
        return mGross;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CostNetGross && ((CostNetGross) o).mNet.equals(mNet) && ((CostNetGross) o).mGross.equals(mGross);
    }

    @Override
    public int hashCode() {
        return mNet.hashCode() * 31 + mGross.hashCode();
    }

    @Override
    public String toString() {
        return "net " + mNet + ", gross " + mGross;
    }
}
