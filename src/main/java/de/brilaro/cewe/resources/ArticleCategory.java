/*
 * Lists article categories, each with a string id and an int id, with lookups by identifier,
 * string id or int id. Many ids are packed: the bits from 16 up name a group and the low bits
 * carry data. The static predicates therefore classify a constant by shifting its id rather than
 * by listing constants. Size constants hold two dimensions in cm in their two low bytes, and print
 * heights hold millimetres in the low 16 bits; getProductSizeInCM and getPrintHeightInMM decode
 * these. Older fixed-size constants lack that encoding and are handled by switch statements.
 */
package de.brilaro.cewe.resources;

import de.brilaro.core.math.Vec2i;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

public enum ArticleCategory {
  Postcards("postcards", 0),
  A5Across("a5_across", 1),
  DirectPostcard("direct_postcard", 5),
  A6Across("a6_across", 6),
  A4Quadratic("a4_quadratic", 9),
  Photoprint("photoprint", 10),
  A4("a4", 14),
  Photobook("photobook", 15),
  A4Across("a4_across", 16),
  XlQuadratic("xl_quadratic", 17),
  Portrait("portrait", 19),
  Landscape("landscape", 20),
  Quadratic("quadratic", 21),
  Card("card", 22),
  CardXL("cardXL", 23),
  Poster("poster", 40),
  P30x90("p30x90", 41),
  P20x80("p20x80", 42),
  P20x100("p20x100", 43),
  PrintCreative("printCreative", 44),
  PrintSimple("printSimple", 52),

  Photoscreen("photoscreen", 53),
  PhotoscreenQuadratic("ph_quadratic", 54),
  PhotoscreenPanorama("ph_panorama", 55),
  PhotoscreenSpecial("ph_special", 56),
  Photoscreen1to2("ph_1to2", 57),
  Photoscreen2to3("ph_2to3", 58),
  Photoscreen3to4("ph_3to4", 59),

  PosterQuadratic("po_quadratic", 60),
  PosterPanorama("po_panorama", 61),
  Poster2to3("po_2to3", 62),

  /**
   * These constants use small sequential ids without the size encoding, so categoryDeterminesSize
   * and getProductSizeInCM must name each of them explicitly.
   */
  @Deprecated P20x20("p20x20", 63),
  @Deprecated P20x30("p20x30", 64),
  @Deprecated P20x60("p20x60", 65),
  @Deprecated P30x30("p30x30", 66),
  @Deprecated P30x45("p30x45", 67),
  @Deprecated P40x40("p40x40", 68),
  @Deprecated P40x60("p40x60", 69),
  @Deprecated P50x50("p50x50", 70),
  @Deprecated P50x75("p50x75", 71),

  @Deprecated PH_SCREEN20x60("ph_20x60", 72),
  @Deprecated PH_SCREEN30x90("ph_30x90", 73),
  @Deprecated PH_SCREEN20x80("ph_20x80", 74),

  PosterRectangular("po_rectangular", 75),
  PhotoscreenRectangular("ph_rectangular", 76),

  /**
   * 0xca << 24 exceeds Integer.MAX_VALUE, so every calendar id is negative. A signed >> 16 keeps
   * it negative, so it never equals the positive prefixes the predicates below compare against.
   */
  Calendar("calendar", (0xca << 24) + 0x00),
  CalendarType("calendarTypeMeta", (0xca << 24) + (0xe0 << 16)),
  WallCalendar("wallCalendar", (0xca << 24) + (0xe0 << 16) + 0x1100),
  TableCalendar("tableCalendar", (0xca << 24) + (0xe0 << 16) + 0x7a00),
  AdventCalendar("adventCalendar", (0xca << 24) + (0xe0 << 16) + 0xad00),

  /**
   * 0xc0 << 24 also sets the sign bit, so chocolate ids are negative and match none of the group
   * predicates.
   */
  ChocolateCategory("chocoMeta", (0xc0 << 24) + (0xc0 << 16) + 0x0000),
  ChocoNoName("chocoNoName", (0xc0 << 24) + (0xc0 << 16) + 0x0001),
  ChocoFerrero("chocoFerrero", (0xc0 << 24) + (0xc0 << 16) + 0xfe22),
  ChocoKinder("chocoKinder", (0xc0 << 24) + (0xc0 << 16) + 0x1e20),
  ChocoSelfFilling("chocoEmpty", (0xc0 << 24) + (0xc0 << 16) + 0xe700),


  EventCard("eventCard", 85),
  EventCardXL("eventCardXL", 86),
  PlaceCard("placeCard", 87),
  FoldCardClassic("foldCardClassic", 88),
  EventCardXXL("eventCardXXL", 89),
  SquareCard("squareCard", 90),
  ClassicFoldCard("classicFoldCard", 91),
  NoteCard("noteCard", 92),
  SquareFoldoverCard("squareFoldoverCard", 93),
  AccordionCard("accordionCard", 94),
  ClassicStatCard("classicStatCard", 95),
  SquareStatCard("squareStatCard", 96),
  SingleCard("singleCard", (0x5e << 16) + 0x01), // 6160385
  SetOf10Equals("setOf10Equals", (0x5e << 16) + 0x02), // 6160386
  SetOf10Different("setOf10Different", (0x5e << 16) + 0x03), // 6160387

  SimplexCard("simplexCard", (0xde << 16) + 0x01), // 14548993
  DuplexCard("duplexCard", (0xde << 16) + 0x02), // 14548994

  Unfold("unfold", (0xf0 << 16) + 0x00), // 15728640
  LongFold("longFold", (0xf0 << 16) + 0x01), // 15728641
  ShortFold("shortFold", (0xf0 << 16) + 0x02), // 15728642
  LeftFold("leftFold", (0xf0 << 16) + 0x03), // 15728643

  SelfShipment("selfShipment", 103),
  DirectShipment("directShipment", 104),
  GreetingCard("greetingCard", 105),
  WallDeco("wallDeco", 0x10000),
  /**
   * SizeMeta is the bare prefix 0x050000, so it passes isSizeCategory and getProductSizeInCM
   * decodes it as 0 by 0.
   */
  SizeMeta("sizeMeta", (0x05 << 16)),
  /**
   * Each size id is (0x05 << 16) + (first number << 8) + second number, e.g. Size20x100 holds 0x14
   * = 20 and 0x64 = 100. Both numbers must stay below 256 to fit their byte.
   */
  Size5x15("s5x15", (0x05 << 16) + (0x05 << 8) + 0x0f),
  Size9x13("s9x13", (0x05 << 16) + (0x09 << 8) + 0x0d),
  Size10x10("s10x10", (0x05 << 16) + (0x0a << 8) + 0x0a),
  Size14x14("s14x14", (0x05 << 16) + (0x0e << 8) + 0x0e),
  Size10x15("s10x15", (0x05 << 16) + (0x0a << 8) + 0x0f),
  Size13x18("s13x18", (0x05 << 16) + (0x0d << 8) + 0x12),
  Size15x14("s15x15", (0x05 << 16) + (0x0f << 8) + 0x0f),
  Size15x20("s15x20", (0x05 << 16) + (0x0f << 8) + 0x14),
  Size15x23("s15x23", (0x05 << 16) + (0x0f << 8) + 0x17),
  Size20x20("s20x20", (0x05 << 16) + (0x14 << 8) + 0x14),
  Size20x25("s20x25", (0x05 << 16) + (0x14 << 8) + 0x19),
  Size20x30("s20x30", (0x05 << 16) + (0x14 << 8) + 0x1e),
  Size20x40("s20x40", (0x05 << 16) + (0x14 << 8) + 0x28),
  Size20x60("s20x60", (0x05 << 16) + (0x14 << 8) + 0x3c),
  Size20x80("s20x80", (0x05 << 16) + (0x14 << 8) + 0x50),
  Size20x100("s20x100", (0x05 << 16) + (0x14 << 8) + 0x64),
  Size21x21("s21x21", ((0x05 << 16) + (0x15 << 8) + 0x15)), // 333077
  Size30x30("s30x30", (0x05 << 16) + (0x1e << 8) + 0x1e), // 335390
  Size30x40("s30x40", (0x05 << 16) + (0x1e << 8) + 0x28), // 335400
  Size30x45("s30x45", (0x05 << 16) + (0x1e << 8) + 0x2d), // 335405
  Size30x60("s30x60", (0x05 << 16) + (0x1e << 8) + 0x3c), // 335420
  Size30x90("s30x90", (0x05 << 16) + (0x1e << 8) + 0x5a), // 335450
  Size40x40("s40x40", (0x05 << 16) + (0x28 << 8) + 0x28), // 337960
  Size40x50("s40x50", (0x05 << 16) + (0x28 << 8) + 0x32), // 337970
  Size40x60("s40x60", (0x05 << 16) + (0x28 << 8) + 0x3c), // 337980
  Size40x80("s40x80", (0x05 << 16) + (0x28 << 8) + 0x50), // 338000
  Size45x45("s45x45", (0x05 << 16) + (0x2d << 8) + 0x2d), // 339245
  Size50x50("s50x50", (0x05 << 16) + (0x32 << 8) + 0x32), // 340530
  Size50x60("s50x60", (0x05 << 16) + (0x32 << 8) + 0x3c), // 340540
  Size50x70("s50x70", (0x05 << 16) + (0x32 << 8) + 0x46), // 340550
  Size50x75("s50x75", (0x05 << 16) + (0x32 << 8) + 0x4b), // 340555
  Size60x60("s60x60", (0x05 << 16) + (0x3c << 8) + 0x3c), // 343100
  Size60x80("s60x80", (0x05 << 16) + (0x3c << 8) + 0x50), // 343120
  Size60x90("s60x90", (0x05 << 16) + (0x3c << 8) + 0x5a), // 343130

  /**
   * These also carry the 0x05 prefix, so isSizeCategory is true and their size comes from these
   * bytes: SizeA4 decodes to 30 by 21.
   */
  SizeA4("sA4", (0x05 << 16) + (0x1e << 8) + 0x15), // 335381
  SizeA3("sA3", (0x05 << 16) + (0x1e << 8) + 0x2a), // 335402

  /**
   * PaperAndPrint is the group root: isPaperAndPrintCategory compares other ids' upper 16 bits
   * with its 0x12AE.
   */
  PaperAndPrint("paperAndPrint", (0x12 << 24) + (0xAE << 16) + 0x0000), // 313393152
  NormalPrint("normalPrint", (0x12 << 24) + (0xAE << 16) + 0x02A7), // 313393831
  GlossyPrint("glossyPrint", (0x12 << 24) + (0xAE << 16) + 0x0550), // 313394512
  FotoPaperPrint("fpPrint", (0x12 << 24) + (0xAE << 16) + 0x0F00), // 313396992

  WallDecoQuadradic("wall_quadratic", 107),
  WallDeco20x80("wall_20x80", 108),
  WallDeco1to2("wall_1to2", 109),
  WallDeco2to3("wall_2to3", 110),
  WallDeco20x60("wall_20x60", 111),
  WallDeco30x90("wall_30x90", 112),
  WallDeco3to4("wall_3to4", 113),


  /**
   * Materials share the upper value 0x111 tested by isMaterialCategory; the low 16 bits only tell
   * them apart.
   */
  MaterialAcrylGlass("acrylGlass", ((0x111 << 16) + 0xa6)), // 17891494
  MaterialAluDibond("aluDibond", ((0x111 << 16) + 0xad1b)), // 17935643
  MaterialHardFoam("hardFoam", ((0x111 << 16) + 0xa2df)), // 17933023
  MaterialSelfAdhesive("selfAdhesive", ((0x111 << 16) + 0xefad)), // 17952685

  PureBook("pure_book", 114),
  // InstantPrint
  InstantPrint("ip", (0x1910 << 16)),
  /**
   * InstantPrint sizes reuse the size byte layout under prefix 0x1910. So isSizeCategory is false
   * for them and getProductSizeInCM returns null.
   */
  InstantPrint5x15("DFM_InstantPrint:5x15ip", (0x1910 << 16) + (0x05 << 8) + 0x0f),
  InstantPrint9x13("DFM_InstantPrint:9x13ip", (0x1910 << 16) + (0x09 << 8) + 0x0d),
  InstantPrint10x10("DFM_InstantPrint:10x10ip", (0x1910 << 16) + (0x0a << 8) + 0x0a),
  InstantPrint10x15("DFM_InstantPrint:10x15ip", (0x1910 << 16) + (0x0a << 8) + 0x0f),
  InstantPrint13x18("DFM_InstantPrint:13x18ip", (0x1910 << 16) + (0x0d << 8) + 0x12),
  InstantPrint15x15("DFM_InstantPrint:15x15ip", (0x1910 << 16) + (0x0f << 8) + 0x0f),
  InstantPrint15x20("DFM_InstantPrint:15x20ip", (0x1910 << 16) + (0x0f << 8) + 0x14),
  InstantPrint15x23("DFM_InstantPrint:15x23ip", (0x1910 << 16) + (0x0f << 8) + 0x17),
  InstantPrint20x25("DFM_InstantPrint:20x25ip", (0x1910 << 16) + (0x14 << 8) + 0x19),
  InstantPrint20x30("DFM_InstantPrint:20x30ip", (0x1910 << 16) + (0x14 << 8) + 0x1e),


  // QualityTypes
  QualityStandard("qualityStandard", (0x222d << 16) + 0x0001),
  QualityPremium("qualityPremium", (0x222d << 16) + 0x0002),
  QualityPremiumHD("qualityPremiumHD", (0x222d << 16) + 0x0003),

  WithBorder("withBorder", (0x2aff << 16) + 0x0001),

  // print heights, lower 16 bits are the height in mm
  C9er("9er", (0x69a7 << 16) + 0x005a),
  C10er("10er", (0x69a7 << 16) + 0x0064),
  C11er("11er", (0x69a7 << 16) + 0x006e),
  C13er("13er", (0x69a7 << 16) + 0x0082),
  C15er("15er", (0x69a7 << 16) + 0x0096),
  C20er("20er", (0x69a7 << 16) + 0x00c8),

  /**
   * These use prefix 0x69ac and the C constants 0x69a7; both share 0x69a from bit 20 up, which
   * isPrintHeight tests.
   */
  P9er("9erC", (0x69ac << 16) + 0x005a),
  P10er("10erC", (0x69ac << 16) + 0x0064),
  P11er("11erC", (0x69ac << 16) + 0x006e),
  P13er("13erC", (0x69ac << 16) + 0x0082);

  private final String name;
  private final int id;

  private static final Map<String, ArticleCategory> stringToEnum;
  private static final Map<String, ArticleCategory> stringToWdyName;

  static {
    // Filled after all constants are built, keyed by identifier and by string id. A duplicated
    // string id would leave only the later constant in stringToWdyName.
    stringToEnum = new HashMap<String, ArticleCategory>();
    stringToWdyName = new HashMap<String, ArticleCategory>();
    for (ArticleCategory s : ArticleCategory.values()) {
      stringToEnum.put(s.toString(), s);
      stringToWdyName.put(s.name, s);
    }
  }

  ArticleCategory(String name, int id) {
    this.name = name;
    this.id = id;
  }

  /**
   * Matches the identifier, e.g. "Photobook"; fromStringId matches the string id "photobook"
   * instead, and both return null when nothing matches.
   */
  public static ArticleCategory fromString(String s) {
    return stringToEnum.get(s);
  }

  public static ArticleCategory fromStringId(String s) {
    return stringToWdyName.get(s);
  }

  /**
   * Returns the first constant in declaration order whose id matches, or null if none does.
   */
  public static ArticleCategory fromId(int id) {
    ArticleCategory[] values = ArticleCategory.values();
    for (ArticleCategory addonCategory : values) {
      if (addonCategory.id == id) return addonCategory;
    }
    return null;
  }

  public String getStringId() {
    return this.name;
  }

  public int getId() {
    return id;
  }

  // size category
  public static boolean isSizeCategory(final ArticleCategory category) {
    // Size10x15 has id 0x050A0F, and 0x050A0F >> 16 = 5, so it passes. Plain ids such as Photobook
    // (15) shift to 0 and fail. A null category throws NullPointerException.
    return (category.getId() >> 16) == 0x05;
  }

  public static boolean categoryDeterminesSize(final ArticleCategory category) {
    if (isSizeCategory(category)) {
      return true;
    }
    // This list matches the switch in getProductSizeInCM case for case, so that method returns a
    // non-null size exactly when this returns true. Keep the two in step.
    switch (category) {
      case P20x20:
      case P20x30:
      case P20x60:
      case P30x30:
      case P30x45:
      case P40x40:
      case P40x60:
      case P50x50:
      case P50x75:
      case P20x80:
      case P20x100:
      case PH_SCREEN20x60:
      case PH_SCREEN30x90:
      case PH_SCREEN20x80:
        return true;
      default:
        return false;
    }
  }

  // material
  public static boolean isMaterialCategory(final ArticleCategory category) {
    // Acryl glass, 0x1110A6 >> 16 = 0x111, passes. Every other constant has a different upper
    // value.
    return (category.getId() >> 16) == 0x111;
  }

  /**
   * Size-group constants are decoded from their id and legacy fixed sizes come from the switch;
   * every other category yields null.
   */
  @Nullable
  public static Vec2i getProductSizeInCM(final ArticleCategory cat) {
    if (isSizeCategory(cat)) {
      // For Size10x15 (0x050A0F), (id >> 8) & 0xff = 0x0A = 10 and id & 0xff = 0x0F = 15, giving
      // (10, 15).
      return new Vec2i((((cat.getId() >> 8) & 0xff)), (cat.getId() & 0xff));
    }
    switch (cat) {
      case P20x20:
        return new Vec2i(20, 20);
      case P20x30:
        return new Vec2i(20, 30);

      case P20x60:
      case PH_SCREEN20x60:
        return new Vec2i(20, 60);

      case P30x30:
        return new Vec2i(30, 30);

      case P30x45:
        return new Vec2i(30, 45);

      case P40x40:
        return new Vec2i(40, 40);

      case P40x60:
        return new Vec2i(40, 60);

      case P50x50:
        return new Vec2i(50, 50);

      case P50x75:
        return new Vec2i(50, 75);

      case P20x80:
      case PH_SCREEN20x80:
        return new Vec2i(20, 80);

      case P20x100:
        return new Vec2i(20, 100);

      case PH_SCREEN30x90:
        return new Vec2i(30, 90);
    }
    // Reached for every constant outside the size group and the switch, e.g. InstantPrint sizes
    // and calendars.
    return null;
  }

  public static boolean isPrintQuality(final ArticleCategory qualityCategory) {
    // Matches the three quality constants with prefix 0x222d.
    return (qualityCategory.getId() >> 16) == 0x222d;
  }

  public static boolean isFoldingCategory(final ArticleCategory foldingCategory) {
    // Matches Unfold to LeftFold, e.g. 15728641 >> 16 = 0xf0.
    return (foldingCategory.getId() >> 16) == 0xf0;
  }

  public static boolean isPrintCreativeHeight(final ArticleCategory catGuess) {
    return (catGuess.getId() >> 16) == 0x69ac;
  }

  public static boolean isPhotoprintHeight(final ArticleCategory catGuess) {
    return (catGuess.getId() >> 16) == 0x69A7;
  }

  public static boolean isPrintHeight(final ArticleCategory category) {
    // Shifting by 20 keeps only 0x69a, so it accepts both the 0x69a7 and the 0x69ac groups.
    return category.getId() >> 20 == 0x69A;
  }

  public static int getPrintHeightInMM(final ArticleCategory height) {
    // Non-height categories throw IllegalArgumentException rather than returning a meaningless
    // number.
    if (!isPrintHeight(height)) {
      throw new IllegalArgumentException("ArticleCategory " + height.name() + " is not a print height");
    }
    // C13er holds 0x0082, giving 130 mm; C9er holds 0x005a, giving 90 mm.
    return height.getId() & 0xFFFF;
  }

  public static boolean isPaperAndPrintCategory(final ArticleCategory category) {
    // NormalPrint 0x12AE02A7 >> 16 = 0x12AE matches, and PaperAndPrint matches itself.
    return (PaperAndPrint.getId() >> 16) == (category.getId() >> 16);
  }
}
