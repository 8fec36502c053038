/*
 * XML mapping of a bundle element with two child elements, meta and license, both starting as
 * empty objects.
 */
package de.brilaro.cewe.applib.core.ui.task.info.licenses.license;

import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * The licenses of one product (the app, a module).
 */
@Root(name = "bundle")
public class Bundle {
	@Element
	private Meta meta = new Meta();
	@Element
	private License license = new License();

	public Meta getMeta() {
		return meta;
	}

	/**
	 * Never returns null: a null field yields a new empty License, which is not stored, so changes
	 * to it are lost.
	 */
	public License getLicense() {
		return license == null ? new License() : license;
	}
}
