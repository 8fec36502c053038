/*
 * Finds the markup of every Html area whose text does not parse as XML and replaces it with an
 * empty template. apply checks each markup's character data with an XML parser. On any parse
 * failure it sets empty="true" on the parent data element and puts HTML_TEMPLATE in place of the
 * markup. The document is saved only when at least one markup was replaced, and a null parse
 * result ends the run without writing.
 */
package de.brilaro.cewe.ppm.migration.common;

import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.internal.XMLDoc;
import de.brilaro.core.json.JSONObject;
import de.brilaro.core.xml.dom.XMLElement;
import de.brilaro.projectmanager.ProjectProcessor;
import de.brilaro.xml.serializer.reflection.XMLHelper;

import java.io.IOException;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

import std.None;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSourceTransaction;

/**
 * The html markup data may not be parseable. In such a case, the old text is replaced by an empty
 * html template.
 *
 */
public class Migrate_RemoveInvalidHtml implements ProjectProcessor<None> {

	/**
	 * An empty rich-text document with one empty left-aligned paragraph, used in place of the
	 * discarded text.
	 */
	private static final String HTML_TEMPLATE =
			"<html> <head> <meta name=\"qrichtext\" content=\"1\" charset=\"UTF-8\"/> <style type=\"text/css\"> p,li { \twhite-space: pre-wrap; } </style> </head> <body \tstyle=\"font-family: 'Arial'; font-size: 16pt; font-weight: 400; font-style: normal;\"> \t<table \t\tstyle=\"-qt-table-type: root; margin-top: 5px; margin-bottom: 5px; margin-left: 5px; margin-right: 5px;\"> \t\t<tr> \t\t\t<td style=\"border: none;\"> \t\t\t\t<p align=\"left\" style=\"margin-left: 0px;margin-right: 0px;margin-bottom: 0px;text-indent: 0px;margin-top: 0px;-qt-block-indent: 0;\"></p> \t\t\t</td> \t\t</tr> \t</table> </body> </html>";
	private final CWProject<?> mProjectManager;

	public Migrate_RemoveInvalidHtml(CWProject<?> projectManager) {
		mProjectManager = projectManager;
	}

	@Override
	public Result<None, DSErr> apply(DataSourceTransaction tx) {

		final XMLDoc xmlDoc = XMLDoc.parse(tx);
		if (null == xmlDoc) {
			return Result.none();
		}

		boolean dirty = false;
		// The XPath matches only markup elements directly under a data element of an area whose
		// type is Html.
		final List<XMLElement> allAreas = xmlDoc.match("//area[@type='Html']/data/markup");
		for (final XMLElement htmlMarkup : allAreas) {
			final String value = htmlMarkup.getCharacterData();
			try {
				// The parsed result is discarded. The call only checks whether the text is
				// well-formed, and any of the three exceptions counts as broken.
				XMLHelper.load(value);
			} catch (SAXException | ParserConfigurationException | IOException e) {
				LoggerFactory.getLogger(getClass())
							 .warn("found broken html, purging entire text. Reason: {}", e.toString());
				dirty = true;
				XMLElement data = htmlMarkup.getParentElement();
				// The XPath guarantees that the parent is the data element. Marking it empty keeps
				// it consistent with the blank template set on the next line.
				data.setAttribute("empty", "true");
				htmlMarkup.setCharacterData(HTML_TEMPLATE);
			}
		}

		// Documents in which all markup parsed are not rewritten.
		if (dirty) {
			return xmlDoc.save(tx);
		} else {
			return Result.none();
		}

	}

	@Override
	public JSONObject describe() {
		return new JSONObject();
	}
}
