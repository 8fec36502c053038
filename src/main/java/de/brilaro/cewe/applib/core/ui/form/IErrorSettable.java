/*
 * Single hook that lets form code put an error message on any field, or remove it.
 */
package de.brilaro.cewe.applib.core.ui.form;

/**
 * A form field that can show a validation error; null clears it.
 */
public interface IErrorSettable {
	void setError(CharSequence error);
}
