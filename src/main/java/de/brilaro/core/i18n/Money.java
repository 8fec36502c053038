package de.brilaro.core.i18n;

/**
 * Stores a "money amount" in various {@link CurrencySubunit}s and {@link CurrencyCode} variants.
 * <p>
 * Although {@link #toString()} and similar methods and hashCode may return some data, this class does not come with
 * any representation logic. Its a pure data object and therefore preferable to pass this value than some raw number,
 * which is not further specified of what kind of currency it means. This class is immutable.
 * 
 */
public final class Money extends Number {

	/**
	 * Changing this id makes instances serialized earlier unreadable.
	 */
	private static final long serialVersionUID = -4043919770671753989L;
	/**
	 * The amount counts units of subunit, not whole currency units. Two amounts are equal only
	 * when currency, subunit and value all match, so 100 CENT never equals 1 of some other
	 * subunit.
	 */
	final long value;
	final CurrencyCode currency;
	final CurrencySubunit subunit;

	// no-arg constructor for frameworks that instantiate this class reflectively
	private Money() {
		// Leaves currency and subunit null, which is why hashCode and equals accept null for both.
		currency = null;
		subunit = null;
		value = 0;
	}

	private Money(CurrencyCode currency, CurrencySubunit subunit, long value) {
		this.currency = currency;
		this.subunit = subunit;
		this.value = value;
	}

	/**
	 * Creates a new non-null money object with the given value in the {@link CurrencySubunit#CENT} subunit.
	 * 
	 * @param currency
	 *            the non-null {@link CurrencyCode}
	 * @param value
	 *            the non-null value, whose meaning depends on the implicit {@link CurrencySubunit#CENT}.
	 * @return a non-null {@link Money} instance.
	 */
	public static Money moneyOf(CurrencyCode currency, long value) {
		// Does no validation, so a null currency is stored as given.
		return new Money(currency, CurrencySubunit.CENT, value);
	}

	/**
	 * Creates a new non-null money object with the given value in the given subunit.
	 * 
	 * @param currency
	 *            the non-null {@link CurrencyCode}
	 * @param subunit
	 *            the non-null {@link CurrencySubunit}
	 * @param value
	 *            the non-null value, whose meaning depends on the given subunit.
	 * @return a non-null {@link Money} instance.
	 */
	public static Money moneyOf(CurrencyCode currency, CurrencySubunit subunit, long value) {
		return new Money(currency, subunit, value);
	}

	/**
	 * The amount, usually in {@link CurrencySubunit#CENT}
	 * 
	 * @return some long value
	 */
	public long getValue() {
		return value;
	}

	/**
	 * @return a {@link CurrencyCode}
	 */
	public CurrencyCode getCurrency() {
		return currency;
	}

	/**
	 * @return a {@link CurrencySubunit}
	 */
	public CurrencySubunit getSubunit() {
		return subunit;
	}

	@Override
	public int intValue() {
		// Keeps only the low 32 bits. For example, 4294967297 becomes 1.
		return (int)value;
	}

	@Override
	public long longValue() {
		return value;
	}

	@Override
	public float floatValue() {
		// A float holds integers exactly only up to 2^24, so larger amounts are rounded.
		return (float)value;
	}

	@Override
	public double doubleValue() {
		// Exact only up to 2^53.
		return (double)value;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((currency == null) ? 0 : currency.hashCode());
		result = prime * result + ((subunit == null) ? 0 : subunit.hashCode());
		// Folds the 64-bit value into 32 bits, the same way Long.hashCode does.
		result = prime * result + (int)(value ^ (value >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// The class is final, so this behaves like an instanceof check.
		if (getClass() != obj.getClass())
			return false;
		Money other = (Money)obj;
		// Enum constants are singletons, so comparing by identity is enough.
		if (currency != other.currency)
			return false;
		if (subunit != other.subunit)
			return false;
		if (value != other.value)
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "Money [value=" + value + ", currency=" + currency + ", subunit=" + subunit + "]";
	}

	public Money add(Money money_B) {
		return MoneyCalculator.add(this, money_B);

	}

	public Money subtract(Money money_B) {
		return MoneyCalculator.subtract(this, money_B);

	}

	public Money mul(int factor) {
		return MoneyCalculator.mul(this, factor);

	}

}
