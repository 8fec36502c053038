package de.brilaro.acd;

import de.brilaro.core.json.JSONObject;
import de.brilaro.httpclient.HTTPErr;
import de.brilaro.httpclient.HTTPRequestBuilder;
import de.brilaro.httpclient.HTTPResponse;
import de.brilaro.httpclient.URLBuilder;

import java.io.IOException;
import java.io.InputStream;

import std.ExceptionalFunction;
import std.Result;

public class File extends Node {

	public enum ViewBox {
		SCALE,
		CLIP,
	}

	public enum ViewBoxSize {
		W256(256),
		W512(512),
		W1024(1024),
		W1920(1920),
		W2048(2048),
		W3072(3072),
		W4096(4096),
		W5120(5120),
		W6144(6144),
		W8192(8192),
		/**
		 * Stands for no bound: every real image dimension is below 100000.
		 */
		FULL(100000), //hooray, until we have no larger display
		;
		private final int mSize;
		ViewBoxSize(int size) {
			mSize=size;
		}
		public int getSize() {
			return mSize;
		}
	}



	/**
	 * The meta data of this file.
	 */
	private MetaData mMetaData;

	public File(Session session, JSONObject json) {
		super(session, json);
	}

	public <T> Result<T, ACDErr> transferThumbnail(ViewBox viewBox, ViewBoxSize viewBoxSize, ExceptionalFunction<T, InputStream, IOException> consumer) {
		return download(viewBox, viewBoxSize, consumer);
	}

	public <T> Result<T, ACDErr> transfer(ExceptionalFunction<T, InputStream, IOException> os) {

		// With this session option, images are fetched as full sized scaled renditions instead of
		// the raw content.
		if (getSession().isOptionSimulateImagePreRotate()) { // images are fetched as full sized scaled versions
			return getMetaData().match(metaData -> {
				if (metaData.isImage()) {
					return transferThumbnail(ViewBox.SCALE, ViewBoxSize.FULL, os);
				} else {
					// Passing a null viewbox makes download ignore the size and fetch the original
					// content.
					return download(null, ViewBoxSize.FULL, os);
				}
			});
		}
		return download(null, ViewBoxSize.FULL, os);
	}

	/**
	 * Try to get the meta data of this file only, but not downloading the bitstream of it.
	 */
	public Result<MetaData, ACDErr> getMetaData() {

		// Cached after the first successful fetch; failures are not cached, so a later call
		// retries.
		if (mMetaData != null) {
			return Result.ok(mMetaData);
		}

		return getSession().getService()
		                   .handleJSON(
				                   getSession().http()
				                               .setURL(new URLBuilder(getSession().getEndpoint().getMetadataUrl())
						                               .addPath("nodes", getId())
						                               .addQuery("asset", "ALL")
						                               .addQuery("tempLink", "false"))
				                               .setMethod("GET")
				                               .prepare()
		                   ).match(json -> {
					                   mMetaData = new MetaData(getSession(), json);
					                   return Result.ok(mMetaData);
				                   }
		                   );
	}

	void setMetaData(MetaData metaData) {
		this.mMetaData = metaData;
	}

	@Override
	public String toString() {
		return "File{" +
				"} " + super.toString();
	}

	/**
	 * Download the File content as InputStream from the CloudDrive.
	 * The InputStream represents a Snapshot of an underlying file on the CloudDrive!
	 * Do not re-use the InputStream received in callback consumer
	 * They are only valid during callback consumer, to avoid resource leaks.<br/>
	 * The full content file will be downloaded, except the a scaled version is specified by the viewBox bounding box.
	 *
	 * @param viewbox Bounding Box, if null original full sized file is downloaded
	 * @param length  Longer dimension of viewbox
	 * @param contentTransferConsumer callback for Content at inputStream
	 * @param <Res> result type of callback
	 * @return the result of consumer/callback
	 */
	public <Res> Result<Res,ACDErr> download(ViewBox viewbox, ViewBoxSize length, ExceptionalFunction<Res, InputStream, IOException> contentTransferConsumer){
		URLBuilder url;
		if(viewbox == null){
			url = new URLBuilder(getSession().getEndpoint().getContentUrl())
					.addPath("nodes", getId())
					.append("content");

		}
		else{
			url = new URLBuilder(getSession().getEndpoint().getContentUrl())
					.addPath("nodes", getId())
					.append("content")
					.addQuery("viewBox",length.getSize());
			// SCALE needs no extra query parameter; only CLIP adds fit=clip.
			switch(viewbox){
				case CLIP:
					url.addQuery("fit", "clip");
					break;
				case SCALE:
					break;
				default: throw new InternalError();
			}
		}
		Result<HTTPResponse<Res>,HTTPErr> res =
				HTTPRequestBuilder.asInputStream(
						getSession().http()
								.setURL(url)
								.setMethod("GET")
								.prepare(),
						(response,in)-> {
							// Throwing here stops the consumer from reading an error body as file
							// content; the IOException reaches the err branch below.
							if(response.getCode() != 200){
								throw new IOException("HTTP Error " + response.getCode());
							}
							// The stream is valid only inside this callback, so the consumer must
							// finish reading before returning.
							return contentTransferConsumer.apply(in);
						});

		if(res.isOk()){
			HTTPResponse resp = res.get();
			if(resp.getCode() == 200){
				//TODO is code ever not 200 here (ie this case)? does the http-client throw on 200?
				return Result.ok((Res) resp.getResponseContent().get());
			}
			else return Result.err(new ACDErr(ACDErrorType.Http));
		}
		else{
			// Transport errors and the IOException thrown above are mapped to an ACDErr by the
			// service.
			return Service.handleIOErr(res.getErr());
		}
	}

}
