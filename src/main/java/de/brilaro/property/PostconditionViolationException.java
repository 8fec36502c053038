/*
 * Runtime exception for failed postconditions; its message has the form Contract.prop == 'v'
 * violates against 'predicate' (class), and a reason-only constructor skips that formatting.
 */
package de.brilaro.property;

/**
 * Thrown if a Postcondition validation failed
 */
public class PostconditionViolationException extends RuntimeException {
    public PostconditionViolationException(PropertyRead<?> p, Object v, Predicate pre) {
        super(getCname(p) + "." + p.getName() + " == '" + v + "' violates against '" + pre.toString() + "' (" + pre.getClass().getName() + ")");
    }

    public PostconditionViolationException(PropertyRead<?> p, Object v, Predicate pre, Exception e) {
        super(getCname(p) + "." + p.getName() + " == '" + v + "' violates against '" + pre.toString() + "' (" + pre.getClass().getName() + ")", e);
    }

    /**
     * Assumes the parent is an AutoPropertiesProxy; any other parent makes this cast throw
     * ClassCastException while building the message.
     */
    private static String getCname(PropertyRead p) {
        return ((AutoPropertiesProxy) p.getParent()).GetRuntime().getContract().getName();
    }

    public PostconditionViolationException(String reason) {
        super(reason);
    }
}
