/*
 * Wraps data source calls in retry or throttled retry, driven by one static, replaceable backoff
 * configuration. retry and throttleRetry read the strategy, retry count, first sleep time and
 * repeatable error types. They then hand the call and a matching backoff object to the shared
 * RetryExecutor or the ThrottleExecutor built on it. executeTransaction routes each ds.execute
 * through one of the two, according to the configuration's transactionsUseThrottleRetry flag.
 */
package std.datasource;

import std.Callable;
import std.Function;
import std.Panic;
import std.Result;
import std.datasource.backoff.BackOffExponentional;
import std.datasource.backoff.BackOffLinear;
import std.datasource.backoff.BackOffPotential;
import std.datasource.backoff.RetryExecutor;
import std.datasource.backoff.ThrottleExecutor;

class DSStatic13Backoff extends DSStatic12Access {

    public enum BackOffStrategy {
        NONE, BACKOFF_LINEAR, BACKOFF_POTENTIAL, BACKOFF_EXPONENTIONAL
    }

    /**
     * Immutable set of backoff settings. repeatable holds the DSErr types passed on to the
     * executors as the ones to retry.
     */
    public static final class DefaultBackOffConfiguration {
        private final BackOffStrategy strategy;
        private final int maxRetryCount;
        private final long firstSleepTime;
        private final DSErr.DSErrType[] repeatable;
        private final boolean transactionsUseThrottleRetry;

        public DefaultBackOffConfiguration(BackOffStrategy strategy, int maxRetryCount, long firstSleepTime,
                                           boolean transactionsUseThrottleRetry,
                                           DSErr.DSErrType... repeatable) {
            this.strategy = strategy;
            this.maxRetryCount = maxRetryCount;
            this.firstSleepTime = firstSleepTime;
            this.repeatable = repeatable;
            this.transactionsUseThrottleRetry = transactionsUseThrottleRetry;
        }
    }

    /**
     * Process-wide default: exponential backoff, retry count 3, firstSleepTime 1000, no throttling
     * for transactions, and only ServiceUnavailable listed as repeatable. setBackOffConfiguration
     * swaps this reference for every later call.
     */
    private static DefaultBackOffConfiguration sBackOffConfiguration = new DefaultBackOffConfiguration(
            BackOffStrategy.BACKOFF_EXPONENTIONAL,
            3,
            1000,
            false,
            DSErr.DSErrType.ServiceUnavailable
    );

    private static final RetryExecutor sRetryExecutor = new RetryExecutor();
    private static final ThrottleExecutor sThrottleExecutor = new ThrottleExecutor(sRetryExecutor);


    public static void setBackOffConfiguration(DefaultBackOffConfiguration configuration) {
        sBackOffConfiguration = configuration;
    }


    public static <T> Result<T, DSErr> retry(Callable<Result<T, DSErr>> call) {
        // The fields are copied into locals once, so one retry call uses a single configuration
        // even if setBackOffConfiguration replaces it meanwhile.
        final int maxRetryCount = sBackOffConfiguration.maxRetryCount;
        final long firstSleepTime = sBackOffConfiguration.firstSleepTime;
        final DSErr.DSErrType[] repeatable = sBackOffConfiguration.repeatable;
        switch (sBackOffConfiguration.strategy) {
            case NONE:
                // With NONE the call runs exactly once with no executor.
                return call.call();
            case BACKOFF_EXPONENTIONAL:
                // BackOffExponentional is built from the retry count alone; firstSleepTime is
                // passed only to the linear and potential strategies.
                return sRetryExecutor.retry(new BackOffExponentional(maxRetryCount), call, repeatable);
            case BACKOFF_LINEAR:
                return sRetryExecutor.retry(new BackOffLinear(maxRetryCount, firstSleepTime), call, repeatable);
            case BACKOFF_POTENTIAL:
                return sRetryExecutor.retry(new BackOffPotential(maxRetryCount, firstSleepTime), call, repeatable);
            default:
                throw new Panic();
        }
    }


    /**
     * Same strategy selection as retry, but the ThrottleExecutor also receives key.
     */
    public static <T> Result<T, DSErr> throttleRetry(Object key, Callable<Result<T, DSErr>> call) {
        final int maxRetryCount = sBackOffConfiguration.maxRetryCount;
        final long firstSleepTime = sBackOffConfiguration.firstSleepTime;
        final DSErr.DSErrType[] repeatable = sBackOffConfiguration.repeatable;
        switch (sBackOffConfiguration.strategy) {
            case NONE:
                return call.call();
            case BACKOFF_EXPONENTIONAL:
                return sThrottleExecutor.throttleRetry(key, new BackOffExponentional(maxRetryCount), call, repeatable);
            case BACKOFF_LINEAR:
                return sThrottleExecutor.throttleRetry(key, new BackOffLinear(maxRetryCount, firstSleepTime), call, repeatable);
            case BACKOFF_POTENTIAL:
                return sThrottleExecutor.throttleRetry(key, new BackOffPotential(maxRetryCount, firstSleepTime), call, repeatable);
            default:
                throw new Panic();
        }
    }

    /**
     * Each attempt calls ds.execute(level, fn) again through the Callable, so fn may run more than
     * once when a repeatable error occurs.
     */
    public static <T> Result<T, DSErr> executeTransaction(DataSource ds, DataSource.IsolationLevel level, Function<Result<T, DSErr>, DataSourceTransaction> fn) {
        if (sBackOffConfiguration.transactionsUseThrottleRetry) {
            // Using the data source id as the key makes all transactions on the same data source
            // share one throttle entry.
            return DSStatic13Backoff.throttleRetry(ds.getId(), () -> ds.execute(level, fn));
        } else {
            return DSStatic13Backoff.retry(() -> ds.execute(level, fn));
        }
    }
}
