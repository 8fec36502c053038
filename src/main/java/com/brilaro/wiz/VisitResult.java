/*
 * Two-valued answer a visitor returns to continue or stop an iteration.
 */
package com.brilaro.wiz;

/**
 * Tells an iteration whether to go on or to stop.
 */
public enum VisitResult {
    Continue,
    Terminate
}
