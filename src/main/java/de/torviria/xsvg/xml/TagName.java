/*
 * Contract for a tag name: its XML namespace URI, and its name through toString.
 */
package de.torviria.xsvg.xml;

public abstract interface TagName
{
  public abstract String namespace();
  
  public abstract String toString();
}
