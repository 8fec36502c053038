/*
 * Empty serializable class mapped to the onlineservices XML element.
 */
package de.brilaro.cewe.mcfwdyV47;

import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

@Root(name = "onlineservices")
public class OnlineServices implements Serializable {

	
}
