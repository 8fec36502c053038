/*
 * Gives XTCIResponse the endsession_response root and adds no fields.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;

@Root(name = "endsession_response")
public class EndSessionResponse extends XTCIResponse implements java.io.Serializable {


}
