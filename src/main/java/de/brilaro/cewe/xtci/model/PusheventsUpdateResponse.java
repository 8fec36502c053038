/*
 * Response to a push events update; it adds nothing to XTCIResponse.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;

@Root(name = "pusheventsupdate_response")
public class PusheventsUpdateResponse extends XTCIResponse implements java.io.Serializable {


}
