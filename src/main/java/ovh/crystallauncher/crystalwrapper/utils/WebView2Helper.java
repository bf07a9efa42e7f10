/*
 * Makes SWT use Edge WebView2 by setting its browser system properties. It prefers a runtime found
 * through the registry. Otherwise it uses a private copy under webrt/<version>, downloading and
 * expanding a cab first when that copy has no marker file. The registry lookups, the file check
 * and tryToInstall work in that order, and any failure there leaves the properties unset.
 */
package ovh.crystallauncher.crystalwrapper.utils;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.Charsets;
import org.apache.commons.io.FileUtils;

import ovh.crystallauncher.crystalwrapper.Main;
import ovh.crystallauncher.crystalwrapper.datamodel.webview2.WebView2Model;
import ovh.crystallauncher.crystalwrapper.utils.net.DownloadUtils;
import ovh.crystallauncher.crystalwrapper.utils.os.WinOS;

public class WebView2Helper {

    static Logger LOGGER = Logger.getLogger(WebView2Helper.class.getName());

    /**
     * Any exception, including a second download failure, is logged as SEVERE and leaves SWT's
     * browser choice unchanged.
     */
    public static void tryToInstall() {
        try {
            String edgeVersion = getVersion();

            if (edgeVersion != null) {
                System.setProperty("org.eclipse.swt.browser.DefaultType", "edge");
                return;
            }

            WebView2Model data = WebView2Model.get();

            final File webRtRoot = new File("webrt");
            final File rtDir = new File(webRtRoot, data.getWin64().getVersion());

            // The marker is written only after expansion succeeds, so an interrupted install is
            // detected and redone next time.
            File flagFile = new File(rtDir, ".flag");

            if (flagFile.exists()) {
                System.setProperty("org.eclipse.swt.browser.DefaultType", "edge");
                System.setProperty("org.eclipse.swt.browser.EdgeDir", rtDir.getAbsolutePath());
                return;
            }

            File path = new File("Downloads/webrt.cab");

            try {
                // If the primary URL fails for any reason, the download is tried once more from
                // the alternate URL with the same SHA-1.
                DownloadUtils.download(data.getWin64().getUrl(), path, data.getWin64().getSha1(), 0L);
            } catch (Exception e) {
                DownloadUtils.download(data.getWin64().getAltUrl(), path, data.getWin64().getSha1(), 0L);
            }

            Main.GPH.setStatus("Installing WebRT...\n This may take a while...");

            // When expansion fails, only the status text changes; no properties are set, and no
            // marker is written.
            if (WinOS.expand(path, rtDir)) {
                FileUtils.writeStringToFile(flagFile, "OK", Charsets.UTF_8);
                System.setProperty("org.eclipse.swt.browser.DefaultType", "edge");
                System.setProperty("org.eclipse.swt.browser.EdgeDir", rtDir.getAbsolutePath());
            } else {
                Main.GPH.setStatus("Failed to install WebRT...");
            }

        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
        }
    }

    /**
     * Valid only if <location>/<version>/msedgewebview2.exe exists. A null location, or any
     * exception while checking, gives false.
     */
    public static boolean checkEdgeInstallation(String data, String ver) {
        try {

            if (data == null) return false;

            File f = new File(new File(data, ver).getAbsoluteFile(), "msedgewebview2.exe");

            if (!f.exists()) {
               return false;
            }

            return true;
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, ex.getMessage(), ex);
            return false;
        }
    }

    /**
     * Checks the same client key in three places, in order: the current user, the 32-bit view
     * under the local machine, then the local machine itself. It returns the first "pv" version
     * whose "location" holds the executable, or null if none does.
     */
    public static String getVersion() {
        String key1 = "Software\\Microsoft\\EdgeUpdate\\Clients\\{F3017226-FE2A-4295-8BDF-00C3A9A7E4C5}";
        String check = tryGetRegistryString(WinReg.HKEY_CURRENT_USER, key1, "pv");
        if (check != null) {
            String loc = tryGetRegistryString(WinReg.HKEY_CURRENT_USER, key1, "location");
            if (checkEdgeInstallation(loc, check))
                return check;
        }

        String key2 = "SOFTWARE\\WOW6432Node\\Microsoft\\EdgeUpdate\\Clients\\{F3017226-FE2A-4295-8BDF-00C3A9A7E4C5}";
        check = tryGetRegistryString(WinReg.HKEY_LOCAL_MACHINE, key2, "pv");
        if (check != null) {
            String loc = tryGetRegistryString(WinReg.HKEY_LOCAL_MACHINE, key2, "location");
            if (checkEdgeInstallation(loc, check))
                return check;
        }

        String key3 = "SOFTWARE\\Microsoft\\EdgeUpdate\\Clients\\{F3017226-FE2A-4295-8BDF-00C3A9A7E4C5}";
        check = tryGetRegistryString(WinReg.HKEY_LOCAL_MACHINE, key3, "pv");
        if (check != null) {
            String loc = tryGetRegistryString(WinReg.HKEY_LOCAL_MACHINE, key3, "location");
            if (checkEdgeInstallation(loc, check))
                return check;
        }

        return null;
    }

    /**
     * A missing key or value makes the registry call throw, so the result is null and a warning is
     * logged.
     */
    private static String tryGetRegistryString(WinReg.HKEY e, String path, String value) {
        try {
            return Advapi32Util.registryGetStringValue(e, path, value);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, ex.getMessage(), ex);
        }
        return null;
    }
}
