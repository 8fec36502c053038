/*
 * Writes a PDF through a native document bound to an SkWStream that wraps a Java OutputStream. A
 * caller creates it with createPDF, then for each page calls beginPage, draws on the returned
 * Canvas, and calls endPage, and finishes with close. The File variant opens the stream itself and
 * records that close must also close it. After close or destroy, every method that calls
 * checkState throws IllegalStateException.
 */
package com.brilaro.wdg.skia;

import com.brilaro.wdg.internal.Native;

import de.brilaro.core.log.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Document {
	private long mSkDocument;
	private SkWStream mStream;
	private boolean mDestroyed;
	private boolean mCloseStream;

	static {
		Native.ensure();
	}

	private Document() {
	}

	public static Document createPDF(File file, float dpi) throws IOException {
		Document doc = createPDF(new FileOutputStream(file), dpi);
		// The stream was opened here, so close also closes it; the OutputStream variant leaves the
		// caller's stream open.
		doc.mCloseStream = true;
		return doc;
	}

	public static Document createPDF(OutputStream os, float dpi) {
		Document document = new Document();
		document.mStream = new SkWStream(os);
		document.mSkDocument = nativeCreatePDF(document.mStream.getSkWStream(), dpi);
		return document;
	}

	long getSkDocument() {
		checkState();
		return mSkDocument;
	}

	private void checkState() {
		if (mDestroyed) {
			throw new IllegalStateException("already destroyed");
		}
	}

	public boolean isDestroyed() {
		return mDestroyed;
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			destroy();
		} finally {
			super.finalize();
		}
	}

	public synchronized void destroy() {
		if (mDestroyed) {
			return;
		}

		if(SkiaGraphics.getInstance().logDestroy()){
			Log.d(getClass(),String.format("Destroying %d",mSkDocument));
		}
		mDestroyed = true;
		// Frees the native document and the stream wrapper but does not close the delegate stream,
		// even one opened from a File.
		nativeDestroyPDFDocument(mSkDocument);
		mStream.destroy();
	}

	public Canvas beginPage(float pageWidth, float pageHeight) {
		checkState();
		long ptr = nativeBeginPage(mSkDocument, pageWidth, pageHeight);
		return new Canvas(ptr){
			// the page canvas belongs to the document, so it is only marked as destroyed here
			@Override
			public synchronized void destroy() {
				mDestroyed = true;
			}
		};
	}

	public void endPage() {
		checkState();
		nativeEndPage(mSkDocument);
	}

	/**
	 * Closes the document and, if it was created for a file, its output stream.
	 * @return false if the document was already destroyed, otherwise the native close result
	 */
	public boolean close() {
		if (mDestroyed) {
			return false;
		}

		checkState();
		// Marking the document destroyed before nativeClose makes a second close return false and
		// turns a later destroy or finalize into a no-op.
		mDestroyed = true;
		boolean res = nativeClose(mSkDocument);
		mStream.destroy();
		if (mCloseStream) {
			try {
				mStream.getDelegate().close();
			} catch (IOException e) {
				// Wrapped as unchecked. By this point the document is already marked destroyed and
				// the native result is lost.
				throw new RuntimeException(e);
			}
		}
		return res;
	}

	public void abort() {
		checkState();
		nativeAbort(mSkDocument);
	}

	private static native long nativeCreatePDF(long streamptr, float dpi);

	private static native long nativeBeginPage(long skDocument, float pageWidth, float pageHeight);

	private static native void nativeEndPage(long skDocument);

	private static native long nativeDestroyPDFDocument(long skDocument);

	private static native boolean nativeClose(long skDocument);

	private static native void nativeAbort(long skDocument);

}
