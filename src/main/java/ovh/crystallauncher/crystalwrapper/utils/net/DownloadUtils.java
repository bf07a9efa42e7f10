/*
 * Wraps Download.downloadFile for callers that just need the file. It shows "Downloading
 * <name>..." on the shared progress handler, downloads with one retry, no cookies and checksum
 * verification, and turns any failure into a logged RuntimeException.
 */
package ovh.crystallauncher.crystalwrapper.utils.net;

import java.io.File;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import ovh.crystallauncher.crystalwrapper.Main;

public class DownloadUtils {

    static final Logger logger = Logger.getLogger(DownloadUtils.class.getName());

    public static void download(String url, File target, String sha1, long fileSize) {
        try {
            String filename = target.getName();
            Main.GPH.setStatus("Downloading " + filename + "...");
            Download.downloadFile(new URL(url), target, Main.GPH, null, true, sha1, fileSize);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, ex.getMessage(), ex);
            throw new RuntimeException(ex);
        }
    }
}
