/*
 * Models a folder node and lists its children through paged metadata requests. Each getChildren
 * variant gives NodeList.create a function that builds the GET request for a page from its start
 * token. NodeList.create uses this function to ask for pages. The kind variant adds a kind filter
 * to every page request.
 */
package de.brilaro.acd;

import de.brilaro.core.json.JSONObject;
import de.brilaro.httpclient.HTTPRequest;
import de.brilaro.httpclient.URLBuilder;

import std.Result;

public class Folder extends Node {

	/**
	 * Package-private, so only code in this package creates Folder instances.
	 */
	Folder(Session session, JSONObject json) {
		super(session,json);
	}

	public Result<NodeList, ACDErr> getChildren() {
		return NodeList.create(getSession(), startToken -> {
			// An empty start token means the first page, so the startToken query is left out
			// completely.
			if (startToken.isEmpty()) {
				return getSession().http()
				                   .setURL(new URLBuilder(getSession().getEndpoint().getMetadataUrl())
						                   .addPath("nodes", getId(), "children")
				                   )
				                   .setMethod("GET")
				                   .prepare();
			} else {
				// Later pages add the token to the same children path.
				return getSession().http()
				                   .setURL(new URLBuilder(getSession().getEndpoint().getMetadataUrl())
						                   .addPath("nodes", getId(), "children")
						                   .addQuery("startToken", startToken)
				                   )
				                   .setMethod("GET")
				                   .prepare();
			}
		});
	}

	public Result<NodeList, ACDErr> getChildren(Node.NodeKind kind) {
		return NodeList.create(getSession(), startToken -> {
			if (startToken.isEmpty()) {
				// The filter is kind: plus the kind's id. It goes on the first page and, below, on
				// every later page, so the filter holds across paging.
				return getSession().http()
				                   .setURL(new URLBuilder(getSession().getEndpoint().getMetadataUrl())
						                   .addPath("nodes", getId(), "children")
						                   .addQuery("filters","kind:"+kind.getId())
				                   )
				                   .setMethod("GET")
				                   .prepare();
			} else {
				return getSession().http()
				                   .setURL(new URLBuilder(getSession().getEndpoint().getMetadataUrl())
						                   .addPath("nodes", getId(), "children")
						                   .addQuery("startToken", startToken)
						                   .addQuery("filters","kind:"+kind.getId())
				                   )
				                   .setMethod("GET")
				                   .prepare();
			}
		});
	}

	@Override
	public String toString() {
		return "Folder{" +
				"} " + super.toString();
	}
}
