// Stand-in for android-transcoder (net.ypresto.androidtranscoder, brilaro fork; not served by Maven Central): called members only.
package net.ypresto.androidtranscoder;

import net.ypresto.androidtranscoder.format.MediaFormatStrategy;

import java.io.File;

/**
 * Hardware (MediaCodec) transcoding. No hardware codec is present here, so every pass reports the
 * input as unsupported; callers fall back to their software path.
 */
public class MediaTranscoder {
	private static final MediaTranscoder INSTANCE = new MediaTranscoder();

	/** Simulate checks that a transcode would work without writing output; Transcode writes it. */
	public enum MTMode {
		Simulate, Transcode
	}

	/** Receives the progress of a transcode, 0..1. */
	public interface Listener {
		void onTranscodeProgress(float progress);
	}

	/** The input cannot be transcoded. */
	public static class TranscoderException extends Exception {
		public TranscoderException(String message) {
			super(message);
		}

		public TranscoderException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	public static MediaTranscoder getInstance() {
		return INSTANCE;
	}

	public void transcodeVideoSynchronously(MTMode mode, File input, File output, MediaFormatStrategy strategy, Listener listener) throws TranscoderException {
		if (input == null || !input.isFile()) {
			throw new TranscoderException("input not found: " + input);
		}
		throw new TranscoderException("no hardware video codec available for " + input.getName() + " (" + mode + ", " + strategy + ")");
	}
}
