/*
 * Builds and sends authenticated requests for a project's files: listing them, fetching one by id,
 * deleting a batch under a lock, and uploading one file as a multipart form. Each method first
 * gets the service URL and an authenticated request builder from the shared api, returning the
 * first error unchanged. It then appends this endpoint's full path, sets method and URL, and hands
 * the prepared request to api.getResponseObject with a factory that parses the reply. Delete and
 * upload also send the lock id header, so the caller must already hold a lock id for the project
 * before changing its files.
 */
package de.brilaro.cewe.cmp2.projects.files;

import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.cmp2.APIEndpoint;
import de.brilaro.cewe.cmp2.NoneReponseFactory;
import de.brilaro.cewe.cmp2.projects.files.content.ProjectFileContentEndpoint;
import de.brilaro.core.log.Log;
import de.brilaro.core.text.UtilText;
import de.brilaro.httpclient.HTTPBody;
import de.brilaro.httpclient.HTTPRequest;
import de.brilaro.httpclient.HTTPRequestBuilder;
import de.brilaro.httpclient.Method;
import de.brilaro.httpclient.URLBuilder;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import std.Err;
import std.None;
import std.Result;

public class ProjectFilesEndpoint extends APIEndpoint {

	public ProjectFilesEndpoint(@Nonnull API api, @Nullable APIEndpoint parent, @Nonnull String... content) {
		super(api, parent, content);
	}

	/**
	 * Lists all files associated with the given project
	 */
	public Result<List<CMPFile>, Err> get() {
		//Construct request URL
		Result<URLBuilder, Err> urlBuilderRes = api.getServiceURL();
		if(urlBuilderRes.hasErr()) {
			return Result.err(urlBuilderRes.getErr());
		}

		URLBuilder ub = urlBuilderRes.get();
		// With no further segments the URL names the file collection, and CMPFile.listFactory
		// reads the reply as an object holding a files array.
		ub.addPath(getFullPath());

		//Start building the request
		Result<HTTPRequestBuilder, Err> requestBuilderRes = api.getAuthenticatedServiceRequest();
		if(requestBuilderRes.hasErr()) {
			return Result.err(requestBuilderRes.getErr());
		}
		HTTPRequestBuilder requestBuilder = requestBuilderRes.get();

		//Add the method and the url to the request
		requestBuilder.setMethod(Method.GET).setURL(ub);

		return api.getResponseObject(requestBuilder.prepare(), CMPFile.listFactory());
	}

	/**
	 * Returns a file the given project associated with the given id
	 */
	public Result<CMPFile, Err> get(@Nonnull String id) {
		//Construct request URL
		Result<URLBuilder, Err> urlBuilderRes = api.getServiceURL();
		if(urlBuilderRes.hasErr()) {
			return Result.err(urlBuilderRes.getErr());
		}

		URLBuilder ub = urlBuilderRes.get();
		ub.addPath(getFullPath());
		// The file id is appended as its own path segment after the collection path, and
		// removeSeparator is then applied to the finished path.
		ub.addPath(id);

		ub.removeSeparator();

		//Start building the request
		Result<HTTPRequestBuilder, Err> requestBuilderRes = api.getAuthenticatedServiceRequest();
		if(requestBuilderRes.hasErr()) {
			return Result.err(requestBuilderRes.getErr());
		}
		HTTPRequestBuilder requestBuilder = requestBuilderRes.get();

		//Add the method and the url to the request
		requestBuilder.setMethod(Method.GET).setURL(ub);

		return api.getResponseObject(requestBuilder.prepare(), CMPFile.factory());
	}

	/**
	 * Deletes the given files
	 */
	public Result<None, Err> delete(@Nonnull String lockId, @Nonnull List<String> ids) {
		//Construct request URL
		Result<URLBuilder, Err> urlBuilderRes = api.getServiceURL();
		if(urlBuilderRes.hasErr()) {
			return Result.err(urlBuilderRes.getErr());
		}

		URLBuilder urlBuilder = urlBuilderRes.get();
		urlBuilder.addPath(getFullPath());
		// All ids travel in one comma-joined query parameter; for example ids a, b and c are sent
		// as ids=a,b,c.
		urlBuilder.addQuery("ids", UtilText.join(ids, ','));

		//Start building the request
		Result<HTTPRequestBuilder, Err> requestBuilderRes = api.getAuthenticatedServiceRequest();
		if(requestBuilderRes.hasErr()) {
			return Result.err(requestBuilderRes.getErr());
		}
		HTTPRequestBuilder requestBuilder = requestBuilderRes.get();

		//Add the method and the url to the request
		requestBuilder.setMethod(Method.DELETE).setURL(urlBuilder);

		requestBuilder.putHeader(api.HEADER_LOCKID, lockId);

		// The reply body is not parsed into a file, and success is reported as None.
		return api.getResponseObject(requestBuilder.prepare(), NoneReponseFactory.factory());
	}

	/**
	 * Endpoint to handle the uploading of new files as a multipart/form upload.
	 */
	public <T> Result<CMPFile, Err> post(@Nonnull String lockId, @Nonnull CMPNewFile fileInfo, HTTPBody.MultipartStreamProducer<T> prod, String orderId) {
		//Construct request URL
		Result<URLBuilder, Err> urlBuilderRes = api.getServiceURL();
		if(urlBuilderRes.hasErr()) {
			return Result.err(urlBuilderRes.getErr());
		}
		URLBuilder ub = urlBuilderRes.get();

		ub.addPath(getFullPath());

		Result<HTTPRequestBuilder, Err> requestBuilderRes = api.getAuthenticatedServiceRequest();
		if(requestBuilderRes.hasErr()) {
			return Result.err(requestBuilderRes.getErr());
		}
		HTTPRequestBuilder hrb = requestBuilderRes.get();

		hrb.setMethod(Method.POST).setURL(ub);
		hrb.putHeader(api.HEADER_LOCKID, lockId);
		// The file part takes its byte length from fileInfo.getSize() and its file name from the
		// title. It is always sent as application/octet-stream, whatever value the contentType
		// text field carries.
		HTTPBody.HTTPMultipartBuilder hmpb = HTTPBody.createFormMultiPart()
				.addFileStreamProducer("file", prod, fileInfo.getSize(), fileInfo.getTitle(), "application/octet-stream");

		hmpb.addText("title", fileInfo.getTitle());
		hmpb.addText("contentType", fileInfo.getContentType() != null ? fileInfo.getContentType() : "application/octet-stream");
		hmpb.addText("format", fileInfo.getFormat());
		hmpb.addText("version", fileInfo.getVersion());
		// The orderId argument, not the value stored in fileInfo, decides whether an orderId field
		// is sent; null leaves the field out.
		if(orderId != null) {
			hmpb.addText("orderId", orderId);
		}

		hrb.setBody(hmpb.finish());

		HTTPRequest request = hrb.prepare();

		Result<CMPFile, Err> theThing = api.getResponseObject(request, CMPFile.factory());

		// On failure the request body is logged, and the error is then returned to the caller
		// unchanged.
		if(theThing.hasErr()) {
			Log.e(getClass(), String.format("FileUpload failed - Content: %s", request.getBody().toString()));
		}
		return theThing;
	}

	/**
	 * Contains functionality for downloading a file's binary data.
	 */
	public ProjectFileContentEndpoint content(@Nonnull String fileId) {
		// The child endpoint is built with this endpoint as its parent and the file id and
		// "content" as its path parts, so its requests address that one file's binary data.
		return new ProjectFileContentEndpoint(api, this, fileId, "content");
	}
}
