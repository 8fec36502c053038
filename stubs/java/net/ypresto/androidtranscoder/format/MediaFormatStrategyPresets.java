// Stand-in for android-transcoder (net.ypresto.androidtranscoder, not served by Maven Central): called members only.
package net.ypresto.androidtranscoder.format;

/** Preset target formats. */
public final class MediaFormatStrategyPresets {
	public static final int DEFAULT_720P_BITRATE = 8000 * 1000;

	private MediaFormatStrategyPresets() {
	}

	public static MediaFormatStrategy createAndroid720pStrategy() {
		return createAndroid720pStrategy(DEFAULT_720P_BITRATE);
	}

	public static MediaFormatStrategy createAndroid720pStrategy(int bitrate) {
		return new MediaFormatStrategy() {
			@Override
			public int getVideoBitrate() {
				return bitrate;
			}

			@Override
			public String toString() {
				return "720p@" + bitrate;
			}
		};
	}
}
