/*
 * Holds the metadata for a file to be uploaded. Title, format and version are required, while
 * orderId and contentType may be null. The size is the byte length declared for the streamed file
 * part when the upload form is built.
 */
package de.brilaro.cewe.cmp2.projects.files;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class CMPNewFile {
	//TODO Filename is, imho, a better word for what this field contains later on!

	@Nonnull
	private String title;
	@Nonnull
	private String format;
	@Nonnull
	private String version;
	@Nullable
	private String orderId;

	private long size;

	@Nullable
	private String contentType;

	/**
	 * Leaves contentType null, so the upload form falls back to application/octet-stream for its
	 * contentType text field.
	 */
	public CMPNewFile(@Nonnull String title, @Nonnull String format, @Nonnull String version, String orderId, long size) {
		this.title = title;
		this.format = format;
		this.version = version;
		this.orderId = orderId;
		this.size = size;
	}

	public CMPNewFile(@Nonnull String title, @Nonnull String format, @Nonnull String version, String orderId,
							long size, String contentType) {
		this.title = title;
		this.format = format;
		this.version = version;
		this.orderId = orderId;
		this.size = size;
		this.contentType = contentType;
	}

	@Nonnull
	public String getTitle() {
		return title;
	}

	@Nonnull
	public String getFormat() {
		return format;
	}

	@Nonnull
	public String getVersion() {
		return version;
	}

	@Nullable
	public String getOrderId() {
		return orderId;
	}

	public long getSize() {
		return size;
	}

	@Nullable
	public String getContentType() {
		return contentType;
	}
}
