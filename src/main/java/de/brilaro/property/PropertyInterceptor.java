/*
 * Lets a property veto or rewrite an incoming value: onAssign gets the old and the proposed value
 * and returns an InterceptionResult that either carries the value to store or marks the assignment
 * as rejected.
 */
package de.brilaro.property;

/**
 * Decides about a value before it is assigned: accepts it (possibly replaced) or rejects it.
 */
public interface PropertyInterceptor<T> {

    InterceptionResult<T> onAssign(PropertyWrite<? extends T> property, T oldValue, T newValue);

    final class InterceptionResult<T> {
        /**
         * One shared rejection instance serves every type, since it holds no value.
         */
        private static final InterceptionResult<?> REJECTED = new InterceptionResult<>(null, true);

        private final T mValue;
        private final boolean mRejected;

        private InterceptionResult(T value, boolean rejected) {
            mValue = value;
            mRejected = rejected;
        }

        /**
         * Assign the value (the one proposed or a replacement).
         */
        public static <T> InterceptionResult<T> accept(T value) {
            return new InterceptionResult<>(value, false);
        }

        @SuppressWarnings("unchecked")
        public static <T> InterceptionResult<T> reject() {
            // The unchecked cast holds for any T because the shared instance carries only null.
            return (InterceptionResult<T>) REJECTED;
        }

        public boolean isRejected() {
            return mRejected;
        }

        public T getValue() {
            return mValue;
        }
    }
}
