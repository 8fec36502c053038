/*
 * Immutable description of the reporting application: its id, its numeric version code and the
 * prefix of its ticket keys. All three are fixed at construction without checks.
 */
package de.brilaro.supportiety.client;

/**
 * Identifies the reporting application: id, version code and the prefix of its ticket keys.
 */
public class AppInfo {

    private final String mAppId;
    private final int mVersionCode;
    private final String mPrefix;

    public AppInfo(String appId, int versionCode, String prefix) {
        mAppId = appId;
        mVersionCode = versionCode;
        mPrefix = prefix;
    }

    public String getAppId() {
        return mAppId;
    }

    public int getVersionCode() {
        return mVersionCode;
    }

    public String getPrefix() {
        return mPrefix;
    }
}
