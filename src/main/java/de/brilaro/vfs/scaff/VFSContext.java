/*
 * Holds the per-context data a scaff vfs driver works with: the VFSScaff it was built for and a
 * string-keyed attribute map. The polling service is kept in that map under
 * ATTRIB_POLLING_SERVICE, so getPollingService and setPollingService read and write that one
 * entry.
 */
package de.brilaro.vfs.scaff;

import de.brilaro.core.concurrent.PollingService;
import de.brilaro.core.concurrent.PollingServices;
import de.brilaro.vfs.VirtualFileSystem;

import java.util.Map;
import java.util.TreeMap;

/**
 * Carries all that information, which a client scaff a vfs driver may need to operate correctly in a given context.
 */
@Deprecated
public class VFSContext {

    public static final String ATTRIB_CONTEXT = "context";

    /*
     * @see PollingService
     */
    public static final String ATTRIB_POLLING_SERVICE = "pollingService";
    private VFSScaff mVFS;
    private Map<String, Object> mAttributes;

    VFSContext(VFSScaff vfs) {
        mVFS = vfs;
        mAttributes = new TreeMap<String, Object>();
        // Every context starts with its own new polling service, so getPollingService is non-null
        // until that key is removed or set to null.
        mAttributes.put(ATTRIB_POLLING_SERVICE, PollingServices.createPollingService());
    }

    public PollingService getPollingService() {
        // Casts the stored value, so a non-PollingService object put under this key through
        // setAttribute makes this call throw ClassCastException.
        return (PollingService) getAttribute(ATTRIB_POLLING_SERVICE);
    }

    public void setPollingService(PollingService s) {
        setAttribute(ATTRIB_POLLING_SERVICE, s);
    }

    public VirtualFileSystem getVFS() {
        return mVFS;
    }

    public void setAttribute(String key, Object val) {
        mAttributes.put(key, val);
    }

    public Object getAttribute(String key) {
        return mAttributes.get(key);
    }

    public Object removeAttribute(String key) {
        return mAttributes.remove(key);
    }
}
