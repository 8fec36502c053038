// Stand-in for android-transcoder (net.ypresto.androidtranscoder, not served by Maven Central): called members only.
package net.ypresto.androidtranscoder.format;

/** Target format of a transcode. */
public interface MediaFormatStrategy {
	int getVideoBitrate();
}
