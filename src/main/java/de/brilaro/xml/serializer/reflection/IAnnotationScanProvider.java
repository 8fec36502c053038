package de.brilaro.xml.serializer.reflection;

import java.util.List;

/**
 * This class provides a provider which scans for annotations.
 * This provider let create custom defined annotations with custom scanners
 */
public interface IAnnotationScanProvider
{
	/**
	 * The order of the returned list decides which scanner gets an annotation first.
	 */
	public List<AnnotationScanner> getScanner();
}
