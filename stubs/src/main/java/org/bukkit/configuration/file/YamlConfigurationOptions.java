// Stand-in for the Paper server API (stubs/): only what AllItemsMini and the bStats client call.
package org.bukkit.configuration.file;

public class YamlConfigurationOptions {
    private String header;
    private boolean copyDefaults;

    public YamlConfigurationOptions header(String header) { this.header = header; return this; }

    public String header() { return header; }

    /** When set, save writes every default key that the configuration lacks. */
    public YamlConfigurationOptions copyDefaults(boolean value) { copyDefaults = value; return this; }

    public boolean copyDefaults() { return copyDefaults; }
}
