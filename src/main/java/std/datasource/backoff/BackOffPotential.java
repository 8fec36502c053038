/*
 * Doubles the wait on each call, starting from firstSleepTime, and returns Long.MAX_VALUE after
 * maxRetryCount calls.
 */
package std.datasource.backoff;

public final class BackOffPotential implements BackOff {

	private final int maxRetryCount;
	private long waitTime;
	private int retryCount;
	private final long firstSleepTime;

	public BackOffPotential(int maxRetryCount, long firstSleepTime) {
		this.maxRetryCount = maxRetryCount;
		this.firstSleepTime = firstSleepTime;
	}

	@Override
	public long nextBackOffMillis() {
		if (retryCount == maxRetryCount) {
			return Long.MAX_VALUE;
		}
		// reset clears only retryCount, and this branch reseeds waitTime; with firstSleepTime 100
		// the calls give 100, 200, 400.
		if (retryCount == 0) {
			waitTime = firstSleepTime;
		} else {
			waitTime = 2*waitTime;
		}
		retryCount++;
		return waitTime;
	}

	@Override
	public void reset() {
		retryCount = 0;
	}

}
