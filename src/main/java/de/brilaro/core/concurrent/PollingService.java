package de.brilaro.core.concurrent;

/**
 * A service which polls sources periodically; kept per VFS context.
 */
public interface PollingService {
}
