package com.fennevel.ssgen.commonobjc.domain;

import com.fennevel.ssgen.commonobjc.utils.database.DatabaseWrapper;

/**
 * Provides access to the shared database.
 */
public class StyleProvider {


    /**
     * Gives the shared database from DatabaseManager.
     */
    public static DatabaseWrapper getDb() {
        return DatabaseManager.getInstance().getDb();
    }

    public static Object getDbLock() {
    	return getDb();
    }



}
