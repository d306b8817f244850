/*
 * Keeps user settings in static fields so they can be read from anywhere in the process.
 * Utils.readPrefernces fills them from SharedPreferences. Until it runs, the string getters return
 * null and cacheLifeTime returns 24. The setters change only memory and never write back to
 * storage.
 */
package com.seldator.httpcommander;

public class Preferences {
    private static String downloadPath;
    private static String connectionItemTapAction;
    private static String filesItemTapAction;
    /**
     * Defaults to 24, the same fallback readPrefernces uses; the unit is not defined here.
     */
    private static int cacheLifeTime = 24;

    public static String getDownloadPath() {
        return downloadPath;
    }

    public static void setDownloadPath(String downloadPath) {
        Preferences.downloadPath = downloadPath;
    }

    public static String getConnectionItemTapAction() {
        return connectionItemTapAction;
    }

    public static void setConnectionItemTapAction(String connectionItemTapAction) {
        Preferences.connectionItemTapAction = connectionItemTapAction;
    }

    public static String getFilesItemTapAction() {
        return filesItemTapAction;
    }

    public static void setFilesItemTapAction(String val) {
        filesItemTapAction = val;
    }

    public static int getCacheLifeTime() {
        return cacheLifeTime;
    }

    public static void setCacheLifeTime(int cacheLifeTime) {
        Preferences.cacheLifeTime = cacheLifeTime;
    }
}
