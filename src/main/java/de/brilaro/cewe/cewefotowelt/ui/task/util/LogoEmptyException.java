/*
 * A checked exception signalling that no usable decor logo could be produced.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.util;

class LogoEmptyException extends Exception {
	LogoEmptyException() {
		super();
	}

	LogoEmptyException(Throwable e) {
		super(e);
	}

	LogoEmptyException(String message) {
		super(message);
	}
}
