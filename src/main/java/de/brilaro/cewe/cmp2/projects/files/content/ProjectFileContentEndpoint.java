/*
 * Downloads a file's binary content. It builds the URL from this endpoint's full path and sends an
 * authenticated GET. It then passes the caller's callback to api.getResponseObject; the callback
 * is typed to turn an InputStream into a Result and may throw IOException.
 */
package de.brilaro.cewe.cmp2.projects.files.content;

import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.cmp2.APIEndpoint;
import de.brilaro.httpclient.HTTPRequestBuilder;
import de.brilaro.httpclient.Method;
import de.brilaro.httpclient.URLBuilder;

import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import std.Err;
import std.ExceptionalFunction;
import std.Result;

public class ProjectFileContentEndpoint extends APIEndpoint {

	public ProjectFileContentEndpoint(@Nonnull API api, @Nullable APIEndpoint parent, @Nonnull String... content) {
		super(api, parent, content);
	}

	public <Res> Result<Res, Err> get(@Nonnull ExceptionalFunction<Result<Res, Err>, InputStream, IOException> cb) {
		//Construct request URL
		Result<URLBuilder, Err> urlBuilderRes = api.getServiceURL();
		if(urlBuilderRes.hasErr()) {
			return Result.err(urlBuilderRes.getErr());
		}
		URLBuilder ub = urlBuilderRes.get();

		ub.addPath(getFullPath());

		// Unlike the JSON endpoints, which call the no-argument variant, this request builder is
		// obtained with an explicit false argument.
		Result<HTTPRequestBuilder, Err> requestBuilderRes = api.getAuthenticatedServiceRequest(false);
		if(requestBuilderRes.hasErr()) {
			return Result.err(requestBuilderRes.getErr());
		}
		HTTPRequestBuilder hrb = requestBuilderRes.get();

		hrb.setMethod(Method.GET).setURL(ub);

		// Whatever Result the callback produces becomes this method's result. Errors from URL or
		// builder setup return earlier, before the callback is involved.
		return api.getResponseObject(hrb.prepare(), cb);
	}

}
