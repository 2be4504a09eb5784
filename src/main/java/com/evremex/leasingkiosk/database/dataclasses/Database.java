/*
 * Holds the connection settings of one database, namely alias, server, name and platform, plus a
 * flag marking it as the default, and is Serializable so it can be stored and read back whole.
 * Alias, server and name are trimmed whenever they are set.
 */
package com.evremex.leasingkiosk.database.dataclasses;

import java.io.Serializable;

/**
 * Data class used to store database information.
 */
public class Database implements Serializable {
    /**
     * Fixed serialization version id for stored instances of this class.
     */
    private static final long serialVersionUID = 1L;

    private String mAlias = "";
    private String mServer = "";
    private String mName = "";
    private String mPlatform = "";
    private boolean mIsDefault = false;

    /**
     * Alias, server and name are trimmed, so they must not be null or trim() throws
     * NullPointerException; platform is stored as given.
     */
    public Database(String alias, String server, String name, String platform) {
        mAlias = alias.trim();
        mServer = server.trim();
        mName = name.trim();
        mPlatform = platform;
    }

    public boolean isDefault() {
        return mIsDefault;
    }

    public void setDefault(boolean isDefault) {
        mIsDefault = isDefault;
    }

    public String getAlias() {
        return mAlias;
    }
    public void setAlias(String alias) {
        mAlias = alias.trim();
    }

    public String getServer() {
        return mServer;
    }
    public void setServer(String server) {
        mServer = server.trim();
    }

    public String getName() {
        return mName;
    }
    public void setName(String name) {
        mName = name.trim();
    }

    public String getPlatform() {
        return mPlatform;
    }
    public void setPlatform(String platform) {
        mPlatform = platform;
    }

    /**
     * Builds a display string, e.g. name "leasing", server "db1" and platform "p" give
     * "leasing@db1 (p)".
     */
    public String getUrl() {
        return mName + "@" + mServer + " (" + mPlatform + ")";
    }
}
