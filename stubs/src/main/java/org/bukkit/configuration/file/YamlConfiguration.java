// Stand-in for the Paper server API (stubs/): only what AllItemsMini and the bStats client call.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.Reader;
import java.util.logging.Level;
import java.util.logging.Logger;

public class YamlConfiguration extends FileConfiguration {
    /** An unreadable file gives an empty configuration and a logged error, as on a real server. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try { if (file.exists()) config.load(file); }
        catch (Exception ex) { Logger.getLogger("Server").log(Level.SEVERE, "Cannot load " + file, ex); }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try { config.load(reader); }
        catch (Exception ex) { Logger.getLogger("Server").log(Level.SEVERE, "Cannot load configuration", ex); }
        return config;
    }
}
