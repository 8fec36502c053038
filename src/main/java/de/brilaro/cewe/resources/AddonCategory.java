/*
 * Lists purchasable add-ons, each with a lowercase string id and an int id. Constants can be
 * looked up by identifier, by string id or by int id. A static initializer fills two lookup maps
 * once the constants exist, while the int lookup scans values(). Helpers convert between page
 * add-ons and their page counts and pick out the wall-holder group.
 */
package de.brilaro.cewe.resources;

import java.util.HashMap;
import java.util.Map;

public enum AddonCategory {
  // noinspection UnusedDeclaration
  Additional8Pages("additional8Pages", 1),
  // noinspection UnusedDeclaration
  PortoPostcard("portoPostcard", 2),
  // noinspection UnusedDeclaration
  VideoStorage1Year("videoStorage1Year", 3),
  // noinspection UnusedDeclaration
  VideoStorage3Years("videoStorage3Years", 4),
  // noinspection UnusedDeclaration
  VideoStorage5Years("videoStorage5Years", 5),
  // noinspection UnusedDeclaration
  VideoStorage10Years("videoStorage10Years", 6),
  // noinspection UnusedDeclaration
  VideoStorage30Years("videoStorage30Years", 7),
  // noinspection UnusedDeclaration
  Additional4Pages("additional4Pages", 8),
  // noinspection UnusedDeclaration
  Additional2Pages("additional2Pages", 9),
  // noinspection UnusedDeclaration
  DesignContent("design", 10),
  /**
   * The wall-holder ids share the upper part (0xa << 24) + (0x11 << 16) and differ only in the low
   * 16 bits, e.g. WallHolderSimple is 0x0A110001. isWallHolder lists these constants by switch
   * instead of testing the bits.
   */
  WallHolderSimple("wallHolderSimple", (0xa << 24) + (0x11 << 16) + 0x0001),
  WallHolderBored("wallHolderBored", (0xa << 24) + (0x11 << 16) + 0x0002),
  WallHolderEdgeWise("wallHolderEdgewise", (0xa << 24) + (0x11 << 16) + 0x0003),
  WallHolderMetalPlate("wallHolderMetalPlate", (0xa << 24) + (0x11 << 16) + 0x0004),
  WallHolderAluminium("wallHolderAlu", (0xa << 24) + (0x11 << 16) + 0x0005),;

  private static final Map<String, AddonCategory> stringToEnum;
  private static final Map<String, AddonCategory> stringToWdyName;

  static {
    // Enum static blocks run after every constant is built, so values() is complete here. Keys are
    // the identifier (toString is not overridden) and the name field. A repeated key would keep
    // only the later constant.
    stringToEnum = new HashMap<String, AddonCategory>();
    stringToWdyName = new HashMap<String, AddonCategory>();

    for (AddonCategory cat : AddonCategory.values()) {
      stringToEnum.put(cat.toString(), cat);
      stringToWdyName.put(cat.name, cat);
    }
  }

  private final String name;
  private final int id;

  AddonCategory(String name, int id) {
    this.name = name;
    this.id = id;
  }

  public String getName() {
    return name;
  }

  /**
   * Matches the Java identifier, e.g. "WallHolderSimple", and returns null for an unknown or null
   * string.
   */
  public static AddonCategory fromString(String s) {
    return stringToEnum.get(s);
  }

  /**
   * Matches the name field instead, so "wallHolderSimple" resolves to WallHolderSimple.
   */
  public static AddonCategory fromStringId(String s) {
    return stringToWdyName.get(s);
  }

  /**
   * Linear scan in declaration order that returns null when no id matches.
   */
  public static AddonCategory fromId(int id) {
    AddonCategory[] values = AddonCategory.values();
    for (AddonCategory addonCategory : values) {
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

  /**
   * Inverse of getNumPagesInAddon for steps 2, 4 and 8; any other step throws instead of returning
   * null.
   */
  public static AddonCategory getAddonPagesForPageStep(int pageStep) {
    switch (pageStep) {
      case 2:
        return Additional2Pages;
      case 4:
        return Additional4Pages;
      case 8:
        return Additional8Pages;
      default:
        throw new RuntimeException("No addon category for additional " + pageStep + " pages");
    }
  }

  /**
   * Only the three page add-ons have a count and any other category throws; a null argument fails
   * with NullPointerException in the switch.
   */
  public static int getNumPagesInAddon(AddonCategory addonCategory) {
    switch (addonCategory) {
      case Additional2Pages:
        return 2;
      case Additional4Pages:
        return 4;
      case Additional8Pages:
        return 8;
      default:
        throw new RuntimeException("Not an addon-pages category: " + addonCategory.getName());
    }
  }

  public static boolean isWallHolder(final AddonCategory addonCategory) {
    switch (addonCategory) {
      case WallHolderAluminium:
      case WallHolderBored:
      case WallHolderEdgeWise:
      case WallHolderMetalPlate:
      case WallHolderSimple:
        return true;
      default:
        return false;
    }
  }

  /**
   * Builds a new array on each call, holding the same five constants isWallHolder accepts but not
   * in declaration order.
   */
  public static AddonCategory[] getWallholders() {
    return new AddonCategory[]{WallHolderSimple, WallHolderAluminium, WallHolderBored, WallHolderEdgeWise, WallHolderMetalPlate};
  }
}
