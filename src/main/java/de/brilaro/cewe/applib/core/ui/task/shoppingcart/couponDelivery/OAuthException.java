/*
 * Checked exception for a failed token request, carrying a message and optionally the underlying
 * cause.
 */
package de.brilaro.cewe.applib.core.ui.task.shoppingcart.couponDelivery;

/**
 * The partner's sign-in service refused or failed to give a token.
 */
public class OAuthException extends Exception {
	public OAuthException(String message) {
		super(message);
	}

	public OAuthException(String message, Throwable cause) {
		super(message, cause);
	}
}
