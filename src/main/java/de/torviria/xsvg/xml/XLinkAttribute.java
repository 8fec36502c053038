/*
 * Enumerates XLink attributes, all reporting the XLink namespace; toString gives each constant's
 * tag.
 */
package de.torviria.xsvg.xml;

public enum XLinkAttribute
  implements Attribute
{
  HREF,
  ACTUATE,
  SHOW,
  TYPE;
  
  public static final String NAMESPACE = "http://www.w3.org/1999/xlink";
  private String tag;
  
  private XLinkAttribute(String tag)
  {
    this.tag = tag;
  }
  
  private XLinkAttribute()
  {
    // Every constant is declared without arguments, so its tag is the lowercased constant name,
    // e.g. HREF gives "href".
    this.tag = name().toLowerCase();
  }
  
  public String namespace()
  {
    return "http://www.w3.org/1999/xlink";
  }
  
  public String toString()
  {
    return this.tag;
  }
}
