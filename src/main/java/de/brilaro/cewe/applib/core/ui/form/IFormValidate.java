package de.brilaro.cewe.applib.core.ui.form;

/**
 * A form that checks its input and marks the wrong fields.
 */
public interface IFormValidate {
	/**
	 * @return true if all fields are valid
	 */
	boolean formValidates();
}
