/*
 * Lists the supported currencies, each with a display name, a symbol, a numeric code and the
 * countries that use it. Constants are only read through getters, and getByCode maps a constant
 * name back to its value or returns null when no constant matches.
 */
package de.brilaro.core.i18n;

@SuppressWarnings("javadoc")
public enum CurrencyCode {
	HRK("Croatic Kuna","kn",191,CountryCode.HR),
	RSD("Serbic dinar","RSD",941,CountryCode.RS),
	BRL("Brazilian real","R$",986,CountryCode.BR),
	EUR("Euro", "€", 978, CountryCode.DE, CountryCode.AT),
	NOK("Norwegian krone", "kr", 578, CountryCode.NO),
	CHF("Swiss franc", "CHF", 756, CountryCode.CH),
	GBP("Great Britain Pound", "£", 826, CountryCode.GB),
	CZK("Koruna česká","Kč",203,CountryCode.CZ),
	PLN("Polish złoty","zł",985,CountryCode.PL),
	DKK("Danish krone","kr",208,CountryCode.DK,CountryCode.FO,CountryCode.GL),
	SEK("Swedish krona","kr",752,CountryCode.SE),
	RON("Leu","Lei",946,CountryCode.RO),
	HUF("Forint","Ft",348,CountryCode.HU),
	TRY("Turkish Lira","TL",949,CountryCode.TR),
	USD("United States dollar", "$", 840, CountryCode.US),
	CAD("Canadian dollar","CA$",124,CountryCode.CA),
	/**
	 * Declared with no countries, so its varargs array is empty and getCountries returns a
	 * zero-length array rather than null.
	 */
	UNKOWN("unkown","-",0),
	; 
	private String name;
	private String symbol;
	private int numeric;
	private CountryCode[] countries;
	
	CurrencyCode(String name,String symbol,int numeric,CountryCode... countries) {
		this.countries = countries;
		this.name = name;
		this.numeric = numeric;
		this.symbol = symbol;
	}
	
	public CountryCode[] getCountries() {
		return countries;
	}
	
	public String getName() {
		return name;
	}
	
	public int getNumeric() {
		return numeric;
	}
	
	public String getSymbol() {
		return symbol;
	}
	
	public String getISOCode() {
		return name();
	}
	
	/**
	 * Enum.valueOf needs the exact constant name, so a lowercase code such as "usd" or a null code
	 * is caught and yields null.
	 */
	public static CurrencyCode getByCode(String code) {
		try {
			return Enum.valueOf(CurrencyCode.class, code);
		} catch(Exception e) {
			return null;
		}
	}
}
