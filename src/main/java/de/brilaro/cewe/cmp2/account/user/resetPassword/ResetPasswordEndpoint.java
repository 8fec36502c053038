/*
 * Asks the service to reset the password for a login. post gets the service base URL from the API,
 * adds this endpoint's full path, and sends a POST whose JSON body holds only the login.
 */
package de.brilaro.cewe.cmp2.account.user.resetPassword;

import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.cmp2.APIEndpoint;
import de.brilaro.cewe.cmp2.NoneReponseFactory;
import de.brilaro.core.json.JSONObject;
import de.brilaro.httpclient.HTTPBody;
import de.brilaro.httpclient.HTTPRequestBuilder;
import de.brilaro.httpclient.Method;
import de.brilaro.httpclient.URLBuilder;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import std.Err;
import std.None;
import std.Result;

public class ResetPasswordEndpoint extends APIEndpoint {

   public ResetPasswordEndpoint(@Nonnull API api, @Nullable APIEndpoint root, @Nonnull String... path) {
      super(api, root, path);
   }

   public Result<None, Err> post(@Nonnull final String login) {
      Result<URLBuilder, Err> theURL = api.getServiceURL();
      // Without a service URL no request is built, and the URL error is passed back unchanged.
      if (theURL.hasErr()) {
         return Result.err(theURL.getErr());
      }

      URLBuilder b = theURL.get();
      b.addPath(getFullPath());

      HTTPRequestBuilder request = api.getServiceRequest();
      request.setMethod(Method.POST);
      request.setURL(b);

      JSONObject object = new JSONObject();
      object.put("login", login);
      request.setBody(HTTPBody.createFromJSON(object.toString()));

      // The reply is read with the None response factory, so a success carries no data and only
      // the error case has content.
      return api.getResponseObject(request.prepare(), NoneReponseFactory.factory());
   }

}
