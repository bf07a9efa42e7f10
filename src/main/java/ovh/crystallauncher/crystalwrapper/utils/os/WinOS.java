/*
 * Maps the running Windows release to ordered integer ids taken from the os.version property,
 * caches the id in a static field and offers checks that compare against it. Each query calls
 * detectWindowsOS first, so the id is filled in on first use. The class also picks an architecture
 * from an environment variable, finds the AppData environment key regardless of case, and unpacks
 * an archive with the system expand.exe.
 */
package ovh.crystallauncher.crystalwrapper.utils.os;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

public class WinOS {

    /**
     * Ids rise with each release, so a >= check means "this release or later"; NOTWIN and UNKNOWN
     * are negative and fail every such check.
     */
    public static final int XP = 0;
    public static final int VISTA = 1;
    public static final int SEVEN = 2;
    public static final int EIGHT = 3;
    public static final int TEN = 4;
    public static final int UNKNOWN = -1;
    public static final int NOTWIN = -2;
    /**
     * UNKNOWN also means "not yet detected", so detection runs again on each query while the
     * version stays unclassified.
     */
    private static int wOS = UNKNOWN;
    
    public static boolean isWindowsTen() {
        detectWindowsOS();
        return wOS >= TEN;
    }
    
    static String getWindowsArch() {
        // A set ProgramFiles(X86) variable is read as a 64-bit system; without it the result is
        // "32".
        String pFilesX86 = System.getenv("ProgramFiles(X86)");
        if (pFilesX86 != null) return "64";
        return "32";
    }

    public static boolean isWindowsVistaOrLater() {
        detectWindowsOS();
        return wOS >= VISTA;
    }

    public static boolean isWindowsSevenOrLater() {
        detectWindowsOS();
        return wOS >= SEVEN;
    }

    public static int getWindowsPlatform() {
        detectWindowsOS();
        return wOS;
    }
    
    public static void detectWindowsOS() {
        if (wOS != UNKNOWN) return;
        if (OS.getCurrentPlatform() != OS.WINDOWS) {
            wOS = NOTWIN;
            return;
        }
        String ver = System.getProperty("os.version");

        // Example: os.version "6.1" gives SEVEN, "6.2" and "6.3" both give EIGHT, and "11" shares
        // TEN.
        if (ver.startsWith("10") || ver.startsWith("11")) {
            wOS = TEN;
        } else if (ver.startsWith("6.3") || ver.startsWith("6.2")) {
            wOS = EIGHT;
        } else if (ver.startsWith("6.1")) {
            wOS = SEVEN;
        } else if (ver.startsWith("6.0")) {
            wOS = VISTA;
        } else if (ver.startsWith("5.1")) {
            wOS = XP;
        } else {
            wOS = UNKNOWN;
        }
        Logger.getLogger(WinOS.class.getName()).log(Level.INFO, "Detected MS version id: {0} (internal id: {1})", new Object[]{ver, wOS});
    }

    public static String findAppDataKey() {
        // Returns the key as actually spelled, so getenv finds it whatever its case; without a
        // match it falls back to "appdata".
        for (String app : System.getenv().keySet()) {
            if (app.toLowerCase().equals("appdata")) return app;
        }
        return "appdata";
    }
    
    public static boolean expand(File src, File target) {
        File system32 = new File(System.getenv("SYSTEMROOT"), "system32");
        // Any existing target is deleted first; if that fails, the method returns false and
        // extracts nothing.
        if (target.exists())
            try {
                FileUtils.deleteDirectory(target);
            } catch (IOException ex) {
                Logger.getLogger(WinOS.class.getName()).log(Level.SEVERE, null, ex);
                return false;
            }
        target.mkdirs();
        try {
            // With -F:*, expand.exe from SYSTEMROOT\system32 extracts every file into target.
            ProcessBuilder ps = new ProcessBuilder(new File(system32, "expand.exe").getAbsolutePath(), src.getAbsolutePath(), "-F:*", target.getAbsolutePath());
            // inheritIO sends the tool's output to this process's console; waitFor blocks until it
            // exits, and only exit code 0 returns true.
            Process result = ps.inheritIO().start();
            int exitCode = result.waitFor();
            if (exitCode == 0) return true;
            Logger.getLogger(WinOS.class.getName()).log(Level.SEVERE, "WRONG EXIT CODE: {0}", exitCode);
            return false;
        } catch (Exception ex) {
            Logger.getLogger(WinOS.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
            return false;
        }
    }
}
