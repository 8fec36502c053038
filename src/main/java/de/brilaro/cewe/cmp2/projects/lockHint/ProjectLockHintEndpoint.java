/*
 * Locks and unlocks a project through its lock-hint path. post sends the hint as a JSON body and
 * parses the reply as a project, and it succeeds only if that project carries a non-blank lock id.
 * delete releases the lock by sending the lock id in a header. The lock id returned by post is the
 * value that delete and the file endpoints' delete and upload send in the lock header.
 */
package de.brilaro.cewe.cmp2.projects.lockHint;

import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.cmp2.APIEndpoint;
import de.brilaro.cewe.cmp2.NoneReponseFactory;
import de.brilaro.cewe.cmp2.projects.CMPProject;
import de.brilaro.core.json.JSONObject;
import de.brilaro.core.lang.Assert;
import de.brilaro.core.text.UtilText;
import de.brilaro.httpclient.HTTPBody;
import de.brilaro.httpclient.HTTPRequestBuilder;
import de.brilaro.httpclient.Method;
import de.brilaro.httpclient.URLBuilder;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import std.Err;
import std.None;
import std.Result;

public class ProjectLockHintEndpoint extends APIEndpoint {

	public ProjectLockHintEndpoint(@Nonnull API api, @Nullable APIEndpoint parent, @Nonnull String... content) {
		super(api, parent, content);
	}

	public Result<CMPProject, Err> post(@Nonnull String lockHint) {
		// The hint is checked at runtime before any URL or request is built.
		Assert.assertTrue(lockHint != null);

		// Construct request URL
		Result<URLBuilder, Err> urlBuilderRes = api.getServiceURL();
		if(urlBuilderRes.hasErr())
			return Result.err(urlBuilderRes.getErr());
		URLBuilder ub = urlBuilderRes.get();

		ub.addPath(getFullPath());

		Result<HTTPRequestBuilder, Err> requestBuilderRes = api.getAuthenticatedServiceRequest();
		if(requestBuilderRes.hasErr())
			return Result.err(requestBuilderRes.getErr());
		HTTPRequestBuilder hrb = requestBuilderRes.get();

		hrb.setMethod(Method.POST).setURL(ub);

		JSONObject jo = new JSONObject();
		// The body is a single-field JSON object; for example the hint "edit" is sent as
		// {"lockHint":"edit"}.
		jo.put("lockHint", lockHint);
		hrb.setBody(HTTPBody.createFromJSON(jo.toString()));

		Result<CMPProject, Err> result = api.getResponseObject(hrb.prepare(), CMPProject.factory());
		if(result.hasErr()) {
			return result;
		}

		CMPProject p = result.get();

		// A successful reply is not enough on its own. A project with a blank lock id means no
		// lock was granted, so the result becomes an Err typed with AssertionError.
		if(UtilText.isBlank(p.getLockId())) {
			return Result.err(new Err(AssertionError.class, "Got an unlocked project after a lock-call!"));
		}

		return result;
	}

	public Result<None, Err> delete(@Nonnull String lockId) {
		// Construct request URL
		Result<URLBuilder, Err> urlBuilderRes = api.getServiceURL();
		if(urlBuilderRes.hasErr())
			return Result.err(urlBuilderRes.getErr());
		URLBuilder urlBuilder = urlBuilderRes.get();

		urlBuilder.addPath(getFullPath());
		// The path gets no further segments and is closed with removeSeparator, so the lock to
		// release is identified only by the header.
		urlBuilder.removeSeparator();

		// Start building the request
		Result<HTTPRequestBuilder, Err> requestBuilderRes = api.getAuthenticatedServiceRequest();
		if(requestBuilderRes.hasErr())
			return Result.err(requestBuilderRes.getErr());
		HTTPRequestBuilder hrb = requestBuilderRes.get();

		// Add the method and the url to the request
		hrb.setMethod(Method.DELETE).setURL(urlBuilder);
		hrb.putHeader(api.HEADER_LOCKID, lockId);

		return api.getResponseObject(hrb.prepare(), NoneReponseFactory.factory());
	}
}
