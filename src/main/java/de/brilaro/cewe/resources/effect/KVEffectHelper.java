/*
 * Shared constants for photo effects and borders: string keys for effect and border parameters,
 * and integer codes that identify effect kinds and border kinds.
 */
package de.brilaro.cewe.resources.effect;

public class KVEffectHelper {
  public static final String KEY_AUTO_CONTRAST = "AutoContrast";
  public static final String KEY_PC_PRE_DEFINED = "iPreDefined";
  public static final String KEY_PC_BASS = "bAss";


  /**
   * Effect codes are not contiguous; 2, 3 and 6 to 9 have no constant here.
   */
  public static final int EFFECT_TUNE_PHOTO = 0;
  public static final int EFFECT_FIX = 1;
  public static final int EFFECT_GRAYSCALE = 4;
  public static final int EFFECT_SEPIA = 5;
  public static final int EFFECT_BOOST_UP = 10;
  public static final int EFFECT_WHITE_BALANCE = 13;
  public static final int EFFECT_VIGNETTE = 14;
  public static final int EFFECT_HUE = 15;
  public static final int EFFECT_TINY_PLANET = 16;

  public static final String KEY_BORDER_COLOR = "Color";
  public static final String KEY_BORDER_ROTATION = "Rotation";

  /**
   * Border codes run from 51 to 57, a range apart from the effect codes 0 to 16 above, so the two
   * kinds of code never coincide.
   */
  public static final int BORDER_4_x_9 = 51;
  public static final int BORDER_SOLID = 52;
  public static final int BORDER_BRUSH = 53;
  public static final int BORDER_ALTERNATIVE = 54;
  public static final int BORDER_ROUNDED = 55;
  public static final int BORDER_ARTISTIC = 56;
  public static final int BORDER_TAPE = 57;
}
