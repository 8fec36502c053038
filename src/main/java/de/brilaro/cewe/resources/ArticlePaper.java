/*
 * Lists paper types, each with a string id and an int id, and resolves constants from the
 * identifier, the string id or the int. A static initializer fills two maps once the constants
 * exist. fromWdyId scans values() instead, and fromId maps ints through a fixed switch.
 */
package de.brilaro.cewe.resources;

import java.util.HashMap;
import java.util.Map;

public enum ArticlePaper {
  BookPrintMatt("print", 1),
  BookPrintGlossy("print_glossy", 2),
  BookPhotopaperMatt("photopaper", 3),
  BookPhotopaperGlossy("photopaper_glossy", 4),

  PrintNormal("normal", 5),
  PrintNormalWithBorder("normal_with_border", 6),
  PrintPremium("premium", 7),
  PrintPremiumWithBorder("premium_with_border", 8),
  PrintHD("hd", 9),
  PrintHDWithBorder("hd_with_border", 10),

  CalendarPhotopaperGlossy("photopaper_glossy_calendar", 11),

  BookPrintPremiumMatt("print_premium_matt", 12),

  PPremiumMatt("p_premium_matt", 15),
  PPremiumPerlmut("p_premium_perlmut", 16),
  PPremiumGlossy("p_premium_glossy", 17),

  PrintCreativeNormal("print_creative_normal", 18),
  PrintCreativePremium("print_creative_premium", 19),

  CardNormal("cardNormal", 20),
  CardGlossy("cardGlossy", 21),
  CardPremium("cardPremium", 22),

  PFineArtMatt("p_fineart_matt", 23),
  PSilkRaster("p_silk_raster", 24);

  private final String name;
  private final int id;

  private static final Map<String, ArticlePaper> stringToEnum;
  private static final Map<String, ArticlePaper> stringToWdyName;

  static {
    // Keyed by identifier (toString is not overridden) and by the name field; a repeated key would
    // keep only the later constant.
    stringToEnum = new HashMap<String, ArticlePaper>();
    stringToWdyName = new HashMap<String, ArticlePaper>();

    for (ArticlePaper paper : ArticlePaper.values()) {
      stringToEnum.put(paper.toString(), paper);
      stringToWdyName.put(paper.name, paper);
    }
  }

  ArticlePaper(String name, int id) {
    this.name = name;
    this.id = id;
  }

  public String getWdyId() {
    return name;
  }

  public int getId() {
    return id;
  }

  /**
   * Gives the same result as fromStringId through a linear scan. A null argument returns null
   * because equals(null) is false.
   */
  public static ArticlePaper fromWdyId(String wdyid) {
    for (ArticlePaper paper : ArticlePaper.values()) {
      if (paper.name.equals(wdyid)) return paper;
    }
    return null;
  }

  /**
   * Each id is written out as a case, so a new constant needs its own case here. An id with no
   * case throws RuntimeException, unlike fromWdyId and the map lookups, which return null.
   */
  public static ArticlePaper fromId(int id) {
    switch (id) {
      case 1:
        return BookPrintMatt;
      case 2:
        return BookPrintGlossy;
      case 3:
        return BookPhotopaperMatt;
      case 4:
        return BookPhotopaperGlossy;
      case 5:
        return PrintNormal;
      case 6:
        return PrintNormalWithBorder;
      case 7:
        return PrintPremium;
      case 8:
        return PrintPremiumWithBorder;
      case 9:
        return PrintHD;
      case 10:
        return PrintHDWithBorder;
      case 11:
        return CalendarPhotopaperGlossy;
      case 12:
        return BookPrintPremiumMatt;
      case 15:
        return PPremiumMatt;
      case 16:
        return PPremiumPerlmut;
      case 17:
        return PPremiumGlossy;
      case 18:
        return PrintCreativeNormal;
      case 19:
        return PrintCreativePremium;
      case 20:
        return CardNormal;
      case 21:
        return CardGlossy;
      case 22:
        return CardPremium;
      default:
        throw new RuntimeException("unkown " + id);
    }
  }

  /**
   * Keys on the identifier, e.g. "PrintHD", while fromStringId keys on the string id "hd".
   */
  public static ArticlePaper fromString(String s) {
    return stringToEnum.get(s);
  }

  public static ArticlePaper fromStringId(String s) {
    return stringToWdyName.get(s);
  }
}
