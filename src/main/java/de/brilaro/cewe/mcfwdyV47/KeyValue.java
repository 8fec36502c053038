/*
 * Contract for one keyed entry whose value is read and written by key.
 */
package de.brilaro.cewe.mcfwdyV47;

public interface KeyValue {
    
    public String get(String key);
    public void set(String key, String value);
    public String getKey();
    
}
