package de.brilaro.property;

/**
 * Proxies should implement this, so the runtime can be accessed
 */
interface AutoPropertiesProxy {
    /**
     * Returns the runtime which created this proxy.
     *
     * @return the runtime
     */
    Properties.RuntimeImplementation GetRuntime();
}
