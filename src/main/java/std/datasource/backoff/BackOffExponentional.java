/*
 * Yields waits of 100·2^n milliseconds (100, 200, 400…) per call until maxRetryCount calls, then
 * Long.MAX_VALUE; reset restarts the sequence.
 */
package std.datasource.backoff;

public final class BackOffExponentional implements BackOff {

	private final int maxRetryCount;
	private int retryCount;

	public BackOffExponentional(int maxRetryCount) {
		this.maxRetryCount = maxRetryCount;
	}

	@Override
	public long nextBackOffMillis() {
		if(retryCount == maxRetryCount){
			return Long.MAX_VALUE;
		}

		long waitTime =  (long) Math.pow(2, retryCount) * 100;
		retryCount++;
		return waitTime;
	}

	@Override
	public void reset() {
		retryCount = 0;
	}
}
