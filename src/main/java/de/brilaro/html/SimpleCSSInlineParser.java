/*
 * Splits an inline style attribute at ';' and each declaration at ':' into a name-to-value map
 * that other style classes read and change; updateDOM writes the map back into the element's style
 * attribute.
 */
package de.brilaro.html;

import de.brilaro.core.text.UtilText;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

public class SimpleCSSInlineParser {
	private HashMap<String, String> properties = new HashMap<String, String>();
	private Element element;

	public void parse(Element e, String cssStyle) {
		this.element = e;
		properties.clear();
		
		if (cssStyle == null || cssStyle.length() == 0) {
			return;
		}

		final String[] tokens = UtilText.split(cssStyle, ';');
		for (String token : tokens) {
			String[] nameAndProp = UtilText.split(token, ':');
			// A declaration that splits into anything but exactly two parts is dropped.
			if (nameAndProp == null || nameAndProp.length != 2) {
				continue;
			}

			final String name = nameAndProp[0].trim();
			String property = nameAndProp[1].trim();
			// Only single quotes are removed, so 'Arial' becomes Arial, while a double-quoted
			// value keeps its quotes.
			if (property.startsWith("'") && property.endsWith("'")) {
				property = property.substring(1, property.length() - 1);
			}
			// Names are not lowercased, and a repeated name keeps its last value.
			properties.put(name, property);
		}
	}
	public void updateDOM(){
		final StringBuilder style = new StringBuilder();
		// The map is iterated in HashMap order, so declarations can come out in a different order
		// than they were parsed.
		for(String key : properties.keySet()){
			String value = properties.get(key);
			style.append(key);
			style.append(": ");
			style.append(value);
			style.append(';');
		}
		element.setAttribute("style", style.toString());
	}
	public Map<String, String> getCSSProperties() {
		return properties;
	}

	public void clear() {
		properties.clear();
	}
}
