/*
 * Maps the lowercased os.name by substring, testing win, then mac, then linux; anything else gives
 * UNKNOWN.
 */
package ovh.crystallauncher.crystalwrapper.utils.os;

public enum OS {
    WINDOWS, OSX, LINUX, UNKNOWN;

    public static OS getCurrentPlatform() {
        String name = System.getProperty("os.name").toLowerCase();
        if (name.contains("win")) return WINDOWS;
        if (name.contains("mac")) return OSX;
        if (name.contains("linux")) return LINUX;
        return UNKNOWN;
    }
}
