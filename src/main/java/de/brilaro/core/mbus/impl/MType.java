/*
 * Lists the invocation kinds a bus method's annotation can select.
 */
package de.brilaro.core.mbus.impl;

/**
 * How a bus method is invoked.
 */
enum MType {
    SignalInvocation,
    BufferedInvocation
}
