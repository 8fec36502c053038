/*
 * Collects a cache directory and a byte quota, then creates a disk session provider and registers
 * it with SessionManager under a unit name.
 */
package de.brilaro.jkvc.disklru2;

import de.brilaro.jkvc.KVCException;
import de.brilaro.jkvc.SessionManager;
import de.brilaro.jkvc.SessionProvider;
import de.brilaro.jkvc.SessionProviderBuilder;

import java.io.File;

public class DiskSessionProviderBuilder implements SessionProviderBuilder {

    private File file;
    /**
     * Long.MAX_VALUE is used when setCapacity is never called.
     */
    private long quota = Long.MAX_VALUE;

    public DiskSessionProviderBuilder setCapacity(long bytes) {
        quota = bytes;
        return this;
    }

    public DiskSessionProviderBuilder setDirectory(final File file) {
        this.file = file;
        return this;
    }

    @Override
    public SessionProvider register(String unit) throws KVCException {
        // A directory is required; without one, no provider is created.
        if (file == null) {
            throw new KVCException("you must set the directory");
        }
        try {
            DiskSessionProvider provider = new DiskSessionProvider(file, quota);
            SessionManager.registerSessionProvider(provider, unit);
            return provider;
        } catch (final Exception e) {
            throw new KVCException(e);
        }
    }
}
