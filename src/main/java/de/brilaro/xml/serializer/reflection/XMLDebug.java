package de.brilaro.xml.serializer.reflection;

import de.brilaro.core.text.UtilText;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

public class XMLDebug
{
	/**
	 * On by default, so every call writes or logs the document until setDebug(false) is called.
	 */
	private static boolean m_debug  = true;
	private static Logger  logger = LoggerFactory.getLogger(XMLDebug.class);

	public static void setDebug(boolean debug)
	{
		m_debug = debug;
	}

	/**
	 * Writes a given XML Document to the Storage
	 *
	 * @param prefix
	 * @param doc
	 */
	public static void debugPrintWrite(String prefix, Document doc)
	{
		if (!m_debug) // return if debug mode is off
			return;
		try
		{
			String text = XMLHelper.transform(doc);
			// Files are named prefix_millis.xml. Failures are printed and swallowed.
			UtilText.writeUTF(new File("/sdcard/" + prefix + "_" + System.currentTimeMillis() + ".xml"), text);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Prints a given XML  Document to the logger
	 *
	 * @param prefix
	 * @param doc
	 */
	public static void debugPrint(String prefix, Document doc) throws Exception
	{
		if (m_debug)
		{
			if (doc == null)
			{
				logger.warn("CANT DEBUG PRINT, IT IS NULL");
				return;
			}
			String xmlString = XMLHelper.transform(doc);
			// slf4j treats xmlString as an argument; with no {} placeholder in prefix, the XML
			// does not show up in the log.
			logger.warn(prefix, xmlString);
		}
	}


}
