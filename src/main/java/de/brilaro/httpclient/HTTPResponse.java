/*
 * Holds the status code, the originating request, the response headers and a typed body. Instances
 * are built only through create and never change their fields, so setContent yields a new response
 * with another content type that shares the code, request and header map.
 */
package de.brilaro.httpclient;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import std.Optional;

public class HTTPResponse<E> {
	private final int mCode;
	private final HTTPRequest mRequest;
	private final Map<String, List<String>> mHeadersResponse;
	private final Optional<E> mContent;

	private HTTPResponse(int code, HTTPRequest request, Map<String, List<String>> headers, E content) {
		this.mCode = code;
		mRequest = request;
		mHeadersResponse = headers;
		mContent = Optional.some(content);
	}

	public static <T> HTTPResponse<T> create(HTTPRequest request, int code, Map<String, List<String>> headers, T content) {
		// Copies headers into a case-insensitive map, so "content-type" and "Content-Type" find
		// the same entry. Entries with a null key are dropped, and each value list is wrapped as
		// an unmodifiable view.
		Map<String, List<String>> reachable = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		for (Map.Entry<String,List<String>> e:headers.entrySet()){
			if(e.getKey()!=null){
				reachable.put(e.getKey(),Collections.unmodifiableList(e.getValue()));
			}
		}

		return new HTTPResponse<>(code, request, reachable, content);
	}


	/**
	 * Skips create, so the already normalized header map is reused as is.
	 */
	public <T> HTTPResponse<T> setContent(T t) {
		return new HTTPResponse<>(mCode, mRequest, mHeadersResponse, t);
	}


	/**
	 * Returns the CONTENT of the response.
	 */
	public Optional<E> getResponseContent() {
		return mContent;
	}

	public int getCode() {
		return mCode;
	}


	public Map<String, List<String>> getResponseHeaders() {
		return mHeadersResponse;
	}

	/**
	 * Runs against the case-insensitive header map built in create.
	 */
	public boolean responseHeaderContains(String header, String value) {
		return InternalUtil.containsValue(mHeadersResponse, header, value);
	}

	public HTTPRequest getRequest() {
		return mRequest;
	}

	@Override
	public String toString() {
		return "HTTPResponse{" +
				"mCode=" + mCode +
				", mHeadersResponse=" + mHeadersResponse +
				", mContent='" + mContent + '\'' +
				'}';
	}
}
