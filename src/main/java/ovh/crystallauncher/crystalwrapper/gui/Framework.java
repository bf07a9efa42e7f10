/*
 * Shared GUI helpers: classpath resources loaded as images or UTF-8 text, a dialog built around a
 * JPanelEx, and window centering that takes a native route on Windows. Both getResource overloads
 * share one static map of decoded images keyed by path, so each resource is read once. Each loader
 * logs a failure and returns null instead of throwing.
 */
package ovh.crystallauncher.crystalwrapper.gui;

import java.awt.Dimension;
import java.awt.Image;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JFrame;

import org.apache.commons.io.IOUtils;

import ovh.crystallauncher.crystalwrapper.gui.winapi.DwmApi;
import ovh.crystallauncher.crystalwrapper.gui.window.AbstractCrystalWindow;
import ovh.crystallauncher.crystalwrapper.gui.window.CrystalLiteWindow;
import ovh.crystallauncher.crystalwrapper.gui.window.JPanelEx;
import ovh.crystallauncher.crystalwrapper.utils.os.OS;

public class Framework {

    /**
     * Holds unscaled images keyed by resource path; entries are never removed.
     */
    private final static HashMap<String, Image> RESOURCE_CACHE = new HashMap<>();

    public static Image getResource(String path, int w, int h) {
        try {
            if (RESOURCE_CACHE.containsKey(path)) {
                // The cached original is rescaled on every call; e.g. asking for 32x32 and then
                // 64x64 gives two scaled images from one source.
                return RESOURCE_CACHE.get(path).getScaledInstance(w, h, Image.SCALE_SMOOTH);
            } else {
                // A missing resource yields a null URL, which ImageIO.read rejects; the catch logs
                // it and null is returned.
                Image i = ImageIO.read(Framework.class.getResource(path));
                RESOURCE_CACHE.put(path, i);
                return i.getScaledInstance(w, h, Image.SCALE_SMOOTH);
            }
        } catch (Exception ex) {
            Logger.getLogger(Framework.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
        }
        return null;
    }

    public static Image getResource(String path) {
        try {
            if (RESOURCE_CACHE.containsKey(path)) {
                return RESOURCE_CACHE.get(path);
            } else {
                Image i = ImageIO.read(Framework.class.getResource(path));
                RESOURCE_CACHE.put(path, i);
                return i;
            }
        } catch (Exception ex) {
            Logger.getLogger(Framework.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
        }
        return null;
    }

    public static String getResourceString(String path) {
        try {
            StringWriter writer = new StringWriter();
            try (InputStream in = Framework.class.getResourceAsStream(path)) {
                // A missing resource leaves in null, so the copy throws; that is logged and null
                // is returned.
                IOUtils.copy(in, writer, "UTF8");
            }
            return writer.toString();
        } catch (Exception e) {
            Logger.getLogger(Framework.class.getName()).log(Level.SEVERE, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Builds the dialog with CrystalLiteWindow.makeFrame and casts it to JDialog. It adds t as
     * content and links t back to the dialog through setParentW. whenClose is given to the
     * CrystalLiteWindow.
     */
    public static JDialog createClFromJFrame(JPanelEx t, String title, Dimension dim, boolean showMinimize, boolean showClose, boolean modal, AbstractCrystalWindow.ICloseAction whenClose) {
        CrystalLiteWindow lite = new CrystalLiteWindow(whenClose);
        JDialog frame = (JDialog) lite.makeFrame(true, title, showMinimize, showClose);
        frame.getContentPane().add(t);
        frame.setModal(modal);
        t.setParentW(frame);
        return frame;
    }

    public static void setCenter(JFrame frame) {
        // On Windows centering goes through DwmApi. Elsewhere a null relative component centers
        // the window on the screen.
        if (OS.getCurrentPlatform() == OS.WINDOWS) {
            DwmApi.moveWindowToCenter(frame);
        } else {
            frame.setLocationRelativeTo(null);
        }
    }

    public static void setCenter(JDialog frame) {
        if (OS.getCurrentPlatform() == OS.WINDOWS) {
            DwmApi.moveWindowToCenter(frame);
        } else {
            frame.setLocationRelativeTo(null);
        }
    }

}
