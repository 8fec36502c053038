/*
 * Accepts API data whenever the client id alone is well formed.
 */
package de.brilaro.ds.cmp;

import java.util.Map;

import std.Result;
import std.datasource.DSErr;
import std.datasource.abstractions.ds.DSApiDataValidation;

/**
 * The photo cloud identifies the app by its API key alone, which is checked on log-in; here only
 * its form is checked: present and without blanks.
 */
class DatasourceCeweMyPhotosApiDataValidation implements DSApiDataValidation {

    @Override
    public Result<Boolean, DSErr> checkApiData(String clientId, String clientSecret, Map<String, String> params) {
        // The secret and params are ignored. The id is trimmed first, so " key " passes, while "a
        // b", blank text and null fail.
        return Result.ok(clientId != null && !clientId.trim().isEmpty() && !clientId.trim().contains(" "));
    }
}
