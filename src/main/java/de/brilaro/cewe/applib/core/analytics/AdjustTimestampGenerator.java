/*
 * Offers one package-private static hook that takes a context, an Adjust configuration and build
 * data; it only writes a debug log line and does not change the configuration.
 */
package de.brilaro.cewe.applib.core.analytics;

import android.content.Context;

import com.adjust.sdk.AdjustConfig;

import org.slf4j.LoggerFactory;

/**
 * Would set a build-specific signing timestamp on the Adjust configuration, derived from the
 * build token resource. That token is hidden data of the original build; it is neither decoded
 * nor replaced here (README, State), so no timestamp is set and Adjust runs without it.
 */
final class AdjustTimestampGenerator {
	private AdjustTimestampGenerator() {
	}

	static void setTimestamp(Context context, AdjustConfig config, byte[] dateSpec, String buildToken, String[] filters) {
		LoggerFactory.getLogger(AdjustTimestampGenerator.class).debug("no Adjust build timestamp in this build");
	}
}
