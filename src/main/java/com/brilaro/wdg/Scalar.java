/*
 * Holds an immutable double paired with a unit enum, and converts between units of the same kind
 * through that enum's convertFrom. getAs hands the scalar to the target unit, which builds a new
 * Scalar or returns the same instance. Each nested enum also parses text such as "12mm" by
 * matching a suffix, and offers a factory method.
 */
package com.brilaro.wdg;

public class Scalar<Unit extends Scalar.UnitConverter<Unit>> extends Number{
  private static final long serialVersionUID = -4784629013769065877L;
  private final double mValue;
  private final Unit mUnit;

  /**
   * Private, so instances come only from the time, length and density factories in the nested
   * enums.
   */
  private Scalar(double value, Unit unit) {
    mValue=value;
    mUnit=unit;
  }
  @Override
  public int intValue() {
    // The cast truncates toward zero, so 2.9 gives 2 and -2.9 gives -2.
    return (int)mValue;
  }

  @Override
  public long longValue() {
    return (long)mValue;
  }

  @Override
  public float floatValue() {
    return (float)mValue;
  }

  @Override
  public double doubleValue() {
    return mValue;
  }

  public Unit getUnit(){
    return mUnit;
  }

  public double getValue(){
    return mValue;
  }

  /**
   * The target unit does the work, so the result can be this same object when no change is needed.
   */
  public Scalar<Unit> getAs(Unit newUnit){
    return newUnit.convertFrom(this);
  }

  @Override
  public String toString() {
    // Appends the enum's toString, which for these enums is the constant name rather than the
    // suffix, e.g. "12.0Milimeter".
    return mValue+""+mUnit.toString();
  }

  public static interface UnitConverter<Unit extends UnitConverter<Unit>>
  {
    Scalar<Unit> convertFrom(Scalar<Unit> scalar);
  }

  /**
   * Android specific
   */
  public static float dipToPt(float dip){
    // Uses 160 dip and 72 points per inch, so 160 dip gives 72 pt.
    return dip * 72f/160f;
  }
  public static float ptToDip(float pt){
    return pt * 160f/72f;
  }

  public static enum UnitTime implements UnitConverter<UnitTime>
  {
    NANOSECONDS,
    MICROSECONDS,
    MILLISECONDS,
    SECONDS,
    MINUTES,
    HOURS,
    DAYS;

    /**
     * The shared base for time conversion: every unit is first scaled up to nanoseconds.
     */
    public static double toNanoseconds(Scalar<UnitTime> value){
      switch (value.getUnit()){
        case NANOSECONDS: return value.mValue;
        case MICROSECONDS: return value.mValue * 1000d;
        case MILLISECONDS: return value.mValue * (1000d*1000);
        case SECONDS: return value.mValue * (1000d*1000*1000);
        case MINUTES: return value.mValue * (1000d*1000*1000*60);
        case HOURS: return value.mValue * (1000d*1000*1000*60*60);
        case DAYS: return value.mValue * (1000d*1000*1000*60*60*24);
        default: throw new InternalError();
      }
    }

    public static Scalar<UnitTime> time(double value,UnitTime unit){
      return new Scalar<UnitTime>(value,unit);
    }

    @Override
    public Scalar<UnitTime> convertFrom(Scalar<UnitTime> scalar) {
      // Converts by dividing the nanosecond total by the target's size, e.g. 2 MINUTES is 1.2e11
      // ns, and dividing by 1e9 gives 120 SECONDS.
      switch (this){
        case NANOSECONDS: return new Scalar<UnitTime>(toNanoseconds(scalar),this);
        case MICROSECONDS: return new Scalar<UnitTime>(toNanoseconds(scalar)/1000d,this);
        case MILLISECONDS: return new Scalar<UnitTime>(toNanoseconds(scalar)/(1000d*1000),this);
        case SECONDS: return new Scalar<UnitTime>(toNanoseconds(scalar)/(1000d*1000*1000),this);
        case MINUTES: return new Scalar<UnitTime>(toNanoseconds(scalar)/(1000d*1000*1000*60),this);
        case HOURS: return new Scalar<UnitTime>(toNanoseconds(scalar)/(1000d*1000*1000*60*60),this);
        case DAYS: return new Scalar<UnitTime>(toNanoseconds(scalar)/(1000d*1000*1000*60*60*24),this);
        default: throw new InternalError();
      }
    }

  }

  public static enum UnitLength implements UnitConverter<UnitLength>{
    TenthsOfAMillimeter("'1/10mm"),
    HundredthsOfAMillimeter("'1/100mm"),
    Milimeter("mm"),
    Point("pt"),
    Pixel("px"),
    DIP("dp"),
    Inch("in"),
    UNSPECIFIED("");
    private final String ext;
    /**
     * Cached so getUnit does not copy the array on each call.
     */
    private static final UnitLength[] sValues = UnitLength.values();
    private UnitLength(String ext) {
      this.ext = ext;
    }
    public String getExt() {
      return ext;
    }
    public static UnitLength getUnit(String str) {
      if (str == null) {
        return null;
      }
      str = str.toLowerCase();
      // Order matters: "'1/10mm" and "'1/100mm" are tested before "mm", which they also end with.
      // UNSPECIFIED's empty suffix matches any string, so a non-null input with no known suffix
      // maps to UNSPECIFIED.
      for (UnitLength p : sValues) {
        if (str.endsWith(p.ext)) {
          return p;
        }
      }
      return null;
    }

    @Override
    public Scalar<UnitLength> convertFrom(Scalar<UnitLength> scalar) {
      // A matching unit returns the same instance, and an UNSPECIFIED source is returned unchanged
      // with its unit kept. Only millimetres to tenths of a millimetre is computed; any other pair
      // throws.
      if(scalar.getUnit()==this){
        return scalar;
      }
      switch (scalar.getUnit()){
        case UNSPECIFIED:return scalar;
        case Milimeter:switch (this){
          case TenthsOfAMillimeter: return new Scalar<UnitLength>(scalar.getValue() * 10,TenthsOfAMillimeter);
          default: break;
        }

      }
      throw new RuntimeException("implement this conversion "+scalar.getUnit()+"->"+this);
    }

    public static Scalar<UnitLength> parseLength(String str){
      UnitLength unit = UnitLength.getUnit(str);
      if(unit==null){
        throw new IllegalArgumentException("cannot parse length of "+str);
      }

      // Strips the matched suffix before parsing, e.g. "12mm" loses two characters and becomes
      // 12.0 Milimeter, while "5" strips nothing and becomes 5.0 UNSPECIFIED.
      return length(Double.parseDouble(str.substring(0,str.length()-unit.getExt().length())),unit);
    }

    public static Scalar<UnitLength> length(double d,UnitLength unit) {
      return new Scalar<UnitLength>(d,unit);
    }

  }

  public static enum UnitDensity implements UnitConverter<UnitDensity>{
    DotsPerMillimeter("dpmm"),
    DotsPerTenthsOfAMillimeter("dpthmm"),
    DotsPerInch("dpi"),
    UNSPECIFIED("");
    private final String ext;

    UnitDensity(String ext) {
      this.ext = ext;
    }

    public String getExt() {
      return ext;
    }

    public static UnitDensity getUnit(String str) {
      if (str == null) {
        return null;
      }
      str = str.toLowerCase();
      for (UnitDensity p : values()) {
        if (str.endsWith(p.ext)) {
          return p;
        }
      }
      return null;
    }

    public static Scalar<UnitDensity> parseDensity(String str){
      UnitDensity unit = UnitDensity.getUnit(str);
      if(unit==null){
        throw new IllegalArgumentException("cannot parse density of "+str);
      }

      return density(Double.parseDouble(str.substring(0, str.length() - unit.getExt().length())), unit);
    }

    public static Scalar<UnitDensity> density(double d, UnitDensity unit) {
      return new Scalar<UnitDensity>(d,unit);
    }

    @Override
    public Scalar<UnitDensity> convertFrom(Scalar<UnitDensity> density) {
      if (density.getUnit() == this) {
        return density;
      }
      switch (density.getUnit()){
        case DotsPerMillimeter: switch (this){
          case DotsPerTenthsOfAMillimeter: return new Scalar<UnitDensity>(density.getValue()*10,this);
          // Multiplies by 25.4 mm per inch, so 8 dpmm gives 203.2 dpi.
          case DotsPerInch: return new Scalar<UnitDensity>(density.getValue()*25.4,this);
          case DotsPerMillimeter: return density;
        }
        case DotsPerTenthsOfAMillimeter: switch (this){
          case DotsPerMillimeter: return new Scalar<UnitDensity>(density.getValue()/10,this);
          // Goes through dots per millimetre first, so 80 dpthmm gives 8 dpmm and then 203.2 dpi.
          case DotsPerInch: return new Scalar<UnitDensity>((density.getValue()/10)*25.4,this);
        }
      }
      throw new RuntimeException("implement this conversion "+density.getUnit()+"->"+this);
    }

  }

}
