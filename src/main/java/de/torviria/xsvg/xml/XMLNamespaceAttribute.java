/*
 * Attribute whose namespace() reports the namespace URI reserved for xmlns declarations.
 */
package de.torviria.xsvg.xml;

public class XMLNamespaceAttribute
  implements Attribute
{
  public static final String NAMESPACE = "http://www.w3.org/2000/xmlns/";
  
  public String namespace()
  {
    return "http://www.w3.org/2000/xmlns/";
  }
}
