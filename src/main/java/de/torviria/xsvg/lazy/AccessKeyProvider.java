package de.torviria.xsvg.lazy;

import de.brilaro.core.collections.MultiKey;

/**
 * Cache like interface that can be used to store all computed key and to compare it over steps.
 * 
 */
public interface AccessKeyProvider {
    /**
     * returns the access key which was filed with
     * {@link #putAccessKey(de.brilaro.core.collections.MultiKey, String)}
     * 
     * @param key
     *            contains listed keys (strings, collections, simpleDocuments, ... ) for where resolve the access keys
     *            to a real string
     * @return a string which represents the access key
     */
    String getAccessKey(MultiKey key);
    
    /**
     * Cache the computed access key for given key.
     * 
     * @param key
     *            contains listed keys (strings, collections, simpleDocuments, ... ) for where will a real string
     *            representation computed and stored.
     * @param accessKey
     *            - string representation of the encoded keys
     */
    void putAccessKey(MultiKey key, String accessKey);
    
}
