package de.brilaro.xml.serializer.reflection;

/**
 * The MarshalledObject is a listener to the XMLMarshaller.
 * beforeMarshal is called before the object is marshalled.
 */
public interface MarshalledObject {
	/**
	 * Runs before the fields are read.
	 */
	public void beforeMarshal();
}
