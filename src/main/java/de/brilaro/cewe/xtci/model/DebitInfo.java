/*
 * Marks a debit_info element that carries no attributes or children.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;

@Root(name = "debit_info")
public class DebitInfo implements java.io.Serializable {


}
