/*
 * A userupdate_request: the user request fields unchanged, under its own root name.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;

@Root(name = "userupdate_request")
public class UserUpdateRequest extends UserRequest implements java.io.Serializable {


}
