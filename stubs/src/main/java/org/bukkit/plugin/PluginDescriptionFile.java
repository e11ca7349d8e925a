// Stand-in for the Paper server API (stubs/): only what AllItemsMini and the bStats client call.
package org.bukkit.plugin;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.configuration.file.FileConfiguration;

/** What a plugin's plugin.yml says: name, version, main class and commands. */
public final class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private final Set<String> commands;

    /**
     * A missing name, version or main gives null here; Bukkit rejects such a file.
     */
    public PluginDescriptionFile(FileConfiguration yml) {
        name = yml.getString("name");
        version = yml.getString("version");
        main = yml.getString("main");
        commands = yml.get("commands") instanceof Map<?, ?> map
                ? map.keySet().stream().map(String::valueOf).collect(Collectors.toSet()) : Set.of();
    }

    public String getName() { return name; }

    public String getVersion() { return version; }

    public String getMain() { return main; }

    public Set<String> getCommands() { return commands; }
}
