/*
 * A userinsert_request: the user request fields unchanged, under its own root name.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;

@Root(name = "userinsert_request")
public class UserInsertRequest extends UserRequest implements java.io.Serializable {


}
