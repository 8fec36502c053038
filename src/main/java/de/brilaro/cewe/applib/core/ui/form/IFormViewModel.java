/*
 * Two-way mapping where setForm fills the fields from a model and getForm copies the input into an
 * object the caller passes in.
 */
package de.brilaro.cewe.applib.core.ui.form;

/**
 * A form that shows a model object and writes the input back into one.
 */
public interface IFormViewModel<T> {
	void setForm(T model);

	void getForm(T model);
}
