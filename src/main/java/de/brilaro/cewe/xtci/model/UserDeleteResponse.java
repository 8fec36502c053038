/*
 * A userdelete_response message that carries only the inherited head and server timestamp.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;

@Root(name = "userdelete_response")
public class UserDeleteResponse extends XTCIResponse implements java.io.Serializable {


}
