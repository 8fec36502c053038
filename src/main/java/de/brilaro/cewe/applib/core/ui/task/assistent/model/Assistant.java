package de.brilaro.cewe.applib.core.ui.task.assistent.model;

import de.brilaro.xml.serializer.reflection.Root;

/**
 * The assistants' configuration read from raw/cewe_assistent (root element "assistent"). No
 * caller reads settings from it yet, so it has no entries.
 */
@Root(name = "assistent")
public class Assistant {
	public Assistant() {
	}
}
