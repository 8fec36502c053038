/*
 * Response to a send new password request; it adds nothing to XTCIResponse.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;

@Root(name = "sendnewpassword_response")
public class SendNewPasswordResponse extends XTCIResponse implements java.io.Serializable {


}
