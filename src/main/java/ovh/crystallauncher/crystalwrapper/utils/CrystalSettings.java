/*
 * Stores string settings in config.prop in the working directory, shared through one lazily
 * created instance. Construction creates an empty file if it is missing and then loads it. Reads
 * use the in-memory properties; set and unset change only memory until save overwrites the whole
 * file.
 */
package ovh.crystallauncher.crystalwrapper.utils;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CrystalSettings {

    File config_path;
    Logger logger = Logger.getLogger(CrystalSettings.class.getName());
    SortedProperties props;

    private static CrystalSettings settings;

    /**
     * IOException from creating or reading the file propagates to the caller.
     */
    public CrystalSettings() throws IOException {
        config_path = new File("config.prop");
        if (!config_path.exists()) {
            logger.info("Creating configuration file...");
            SortedProperties defaultProps = new SortedProperties();
            props = new SortedProperties(defaultProps);
            try (FileWriter writer = new FileWriter(config_path)) {
                props.store(writer, "configuration-data");
            }
            logger.info("Done!");
        }
        try (FileReader reader = new FileReader(config_path)) {
            // A fresh instance replaces the one built when the file was missing, so only what the
            // file holds is kept.
            props = new SortedProperties();
            props.load(reader);
        }
    }

    /**
     * Returns null if loading failed; the error is logged only at FINE, and because settings stays
     * null, a later call tries again.
     */
    public static CrystalSettings getSettings() {
        if (settings == null) {
            Logger.getLogger(CrystalSettings.class.getName()).info("Loading settings...");
            try {
                settings = new CrystalSettings();
            } catch (IOException ex) {
                Logger.getLogger(CrystalSettings.class.getName()).log(Level.FINE, "Loading settings failed! " + ex.getMessage(), ex);
            }
        }
        return settings;
    }

    /**
     * Returns a detached copy, so changing the map does not change the settings.
     */
    public Map<String, String> getMap() {
        Map<String, String> map = new HashMap<>();

        props.stringPropertyNames().forEach(name -> map.put(name, props.getProperty(name)));

        return map;
    }

    public String get(String name) {
        return props.getProperty(name, null);
    }

    /**
     * Returns def when the key is missing, the value is not an int, or it falls outside the
     * inclusive range. For example, with min 1 and max 10, "15" gives def and "10" gives 10.
     */
    public int getInt(String name, int def, int min, int max) {
        String v = get(name);
        if (v != null) {
            try {
                int s = Integer.parseInt(v);
                if (s < min || s > max) {
                    return def;
                }
                return s;
            } catch (Exception e) {
                return def;
            }
        }
        return def;
    }

    public String get(String name, String def) {
        return props.getProperty(name, def);
    }

    public void set(String name, String value) {
        props.setProperty(name, value);
    }

    public void unset(String name) {
        props.remove(name);
    }

    /**
     * Rewrites the whole file; a write failure is only logged, and the in-memory values are kept.
     */
    public void save() {
        try (FileWriter writer = new FileWriter(config_path)) {
            props.store(writer, "configuration-data");
        } catch (IOException ex) {
            logger.log(Level.WARNING, ex.getMessage(), ex);
        }
    }

    class SortedProperties extends Properties {

        private SortedProperties(SortedProperties defaultProps) {
            super(defaultProps);
        }

        private SortedProperties() {
        }

        /**
         * Returns the keys in ascending string order. Every key must be a String for the cast,
         * which holds while entries come only from load and set.
         */
        @Override
        public Enumeration keys() {
            Enumeration keysEnum = super.keys();
            Vector<String> keyList = new Vector<>();
            while (keysEnum.hasMoreElements()) {
                keyList.add((String) keysEnum.nextElement());
            }
            Collections.sort(keyList);
            return keyList.elements();
        }
    }
}
