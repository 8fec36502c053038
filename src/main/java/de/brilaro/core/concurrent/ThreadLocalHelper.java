package de.brilaro.core.concurrent;

/**
 * @deprecated empty class without functionality.
 */
@Deprecated
public class ThreadLocalHelper {
}
