package de.brilaro.cewe.app;

import java.util.List;

/**
 * Interface for all configuration abstractions. There can be many small(er) configuration abstractions
 * for different part of the app which can be individually asked for an abstraction object by its name.
 */
public interface CWConfigAbstraction {
    /**
     * Returns the name of this abstraction, which can be asked directly for an object, so it doesnt have to be
     * typed that often
     */
    public String getAbstractionName();

    /**
     * returns all keys which are associated with this abstraction
     */
    public List<String> getKeys();
}
