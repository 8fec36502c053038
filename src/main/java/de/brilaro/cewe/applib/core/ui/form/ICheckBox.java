/*
 * Check box of a form that can also show a validation error through setError.
 */
package de.brilaro.cewe.applib.core.ui.form;

/**
 * A form's check box (terms, newsletter, ...).
 */
public interface ICheckBox extends IErrorSettable {
	boolean isChecked();

	void setChecked(boolean checked);
}
