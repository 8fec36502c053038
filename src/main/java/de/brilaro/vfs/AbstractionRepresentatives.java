package de.brilaro.vfs;

/**
 * Objects that represent a container.
 */
public interface AbstractionRepresentatives {
    /**
     * At most cnt objects representing a container (e.g. cover photos).
     */
    java.util.List<VirtualDataObject> getRepresentatives(int cnt);
}
