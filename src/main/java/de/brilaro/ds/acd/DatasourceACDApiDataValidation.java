/*
 * Checks API credentials by building an ACD client from the key, the secret and a scope read from
 * the properties map. It then tries to open a session with a fixed token parsed from a built-in
 * JSON string. The outcome of that attempt alone decides the answer, and the session is not kept.
 */
package de.brilaro.ds.acd;

import de.brilaro.acd.ACDClient;
import de.brilaro.acd.ACDErr;
import de.brilaro.acd.ACDErrorType;
import de.brilaro.acd.Service;
import de.brilaro.acd.Session;
import de.brilaro.core.json.JSONObject;

import java.util.Map;

import std.Result;
import std.datasource.DSErr;
import std.datasource.abstractions.ds.DSApiDataValidation;
import std.datasource.abstractions.ds.DSAuthenticationOAuth2;

class DatasourceACDApiDataValidation implements DSApiDataValidation {

    private static final String BROKEN_TEST_TOKEN = "{\'access_token\':\'ACCESS_TOKEN_PLACEHOLDER\',\'expires_in\':3598,\'token_type\':\'bearer\',\'refresh_token\':\'REFRESH_TOKEN_PLACEHOLDER\'}";
    DataSourceACD mParent;

    DatasourceACDApiDataValidation(DataSourceACD parent) {
        mParent = parent;
    }

    /**
     * A successful session and a ProtocolError both count as valid data, while InvalidAuthToken
     * gives false rather than an error. Any other ACD error is mapped through
     * DataSourceACD.mapErr.
     */
    @Override
    public Result<Boolean, DSErr> checkApiData(String apiKey, String apiSecret, Map<String, String> properties ) {
        Result<Session, ACDErr> session1 =
                Service.create(createTestClient(apiKey, apiSecret,properties)).getSession(DataSourceACDAuthentication.convert(DSAuthenticationOAuth2.Token.fromJson(new JSONObject(BROKEN_TEST_TOKEN))));
        if(session1.isOk()) {
            return Result.ok(true);
        } else { if(session1.getErr().getType() == ACDErrorType.InvalidAuthToken) {
            return Result.ok(false);
        } else {
            if(session1.getErr().getType() == ACDErrorType.ProtocolError){
                return Result.ok(true);
            }else{
             return  Result.castErr(DataSourceACD.mapErr(session1));
            }

        }
        }
    }
    private  ACDClient createTestClient(final String apiKey, final String apiSecret, Map<String, String> properties) {
        // The scope is taken from the "scope" property; the client uses response type Token and
        // the fixed value "test".
        return new ACDClient(apiKey, apiSecret, ACDClient.Scope.fromId(properties.get("scope")), "test", ACDClient.ResponseType.Token);
    }

}
