package com.valsalia.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Application settings read from {@code <appName>.properties} in the standard folder
 * {@code ~/.valsalia}. A value is stored under the key {@code section.key}.
 */
public class Settings {

    private static final Logger logger = Logger.getLogger(Settings.class.getName());
    /**
     * Holds empty properties until getInstance loads a file, so get returns null before then.
     */
    private static Settings instance = new Settings();
    private final Properties properties = new Properties();

    /**
     * Loads the settings of the application when its file exists; without one every value is
     * null.
     */
    public static synchronized Settings getInstance(String appName) {
        // Each call replaces the shared instance. get therefore reads the application loaded last,
        // and no keys from an earlier load remain.
        instance = new Settings();
        File file = getStandardConfigFile(appName + ".properties");
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                instance.properties.load(in);
            } catch (IOException ex) {
                // A read error is only logged, and the instance is returned with whatever was
                // loaded.
                logger.log(Level.SEVERE, "could not read " + file, ex);
            }
        }
        return instance;
    }

    /**
     * Returns the property {@code section.key}, or null when it is not set.
     */
    public static String get(String section, String key) {
        // For example, section "db" and key "url" read the property "db.url".
        return instance.properties.getProperty(section + "." + key);
    }

    /**
     * Returns the file of that name in the standard folder {@code ~/.valsalia}, creating its
     * parent folders.
     */
    public static File getStandardConfigFile(String name) {
        File file = new File(new File(System.getProperty("user.home"), ".valsalia"), name);
        // Only the folders are created; the file itself may not exist.
        file.getParentFile().mkdirs();
        return file;
    }
}
