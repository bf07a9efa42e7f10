/*
 * Holds one process-wide offline flag, which Main sets from its network check before downloading.
 */
package ovh.crystallauncher.crystalwrapper;

public class Globals {

    private static boolean isOffline = false;
    
    public static boolean isOffline() {
        return isOffline;
    }

    public static void setOffline(boolean isOffline) {
        Globals.isOffline = isOffline;
    }
    
}
