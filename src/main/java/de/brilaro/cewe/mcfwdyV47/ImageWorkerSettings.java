package de.brilaro.cewe.mcfwdyV47;

import java.io.Serializable;

/**
 * Base interface to describe an abstract configuration of an Image.
 */
public interface ImageWorkerSettings extends Serializable {
    /**
     * Returns a copy of this settings instance.
     */
    ImageWorkerSettings copy();

    /**
     * Name of this settings configuration.
     */
    String getName();
}
