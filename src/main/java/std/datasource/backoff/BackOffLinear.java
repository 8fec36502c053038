/*
 * Returns a linearly growing wait in milliseconds per call, then Long.MAX_VALUE once maxRetryCount
 * calls have been made; reset clears both counters.
 */
package std.datasource.backoff;

public final class BackOffLinear implements BackOff {

	private final int maxRetryCount;
	private long waitTime;
	private int retryCount;
	private final long firstSleepTime;

	public BackOffLinear(int maxRetryCount, long firstSleepTime) {
		this.maxRetryCount = maxRetryCount;
		this.firstSleepTime = firstSleepTime;
	}

	@Override
	public long nextBackOffMillis() {
		if(retryCount == maxRetryCount){
			return Long.MAX_VALUE;
		}
		// The first call returns 0; with firstSleepTime 50 the calls give 0, 50, 100.
		if (retryCount > 0) {
			waitTime += firstSleepTime;
		}
		retryCount++;
		return waitTime;
	}

	@Override
	public void reset() {
		retryCount = 0;
		waitTime = 0;
	}

}
