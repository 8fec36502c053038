/*
 * Being a functional interface, a lambda over the body text is enough as a factory. instance only
 * delegates to response, so an implementer writes response alone and both entries give the same
 * result, or the same JSONException.
 */
package de.brilaro.cewe.cmp2;

import de.brilaro.core.json.JSONException;

import javax.annotation.Nonnull;

/**
 * Builds the response object of a CMP call from the response body text (JSON).
 *
 * @param <T> the response type
 */
@FunctionalInterface
public interface CMPResponseFactory<T> {

    /**
     * Parses the body.
     *
     * @throws JSONException if the body is not the expected JSON
     */
    T response(@Nonnull String responseBody) throws JSONException;

    /**
     * Same as {@link #response(String)}; the entry used by {@link API}.
     */
    default T instance(@Nonnull String responseBody) throws JSONException {
        return response(responseBody);
    }
}
