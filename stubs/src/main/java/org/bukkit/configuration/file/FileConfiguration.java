// Stand-in for the Paper server API (stubs/): only what AllItemsMini and the bStats client call.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

/** A tree of nested maps addressed by dotted paths ("timers.enabled"), read from and written as YAML. */
@SuppressWarnings("unchecked")
public class FileConfiguration {
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();
    private Map<String, Object> root = new LinkedHashMap<>();
    private FileConfiguration defaults;

    public YamlConfigurationOptions options() { return options; }

    /** A path that this configuration lacks is read from its defaults. */
    public void setDefaults(FileConfiguration defaults) { this.defaults = defaults; }

    public void addDefault(String path, Object value) {
        if (defaults == null) defaults = new FileConfiguration();
        defaults.set(path, value);
    }

    public Object get(String path) {
        Object value = root;
        for (String key : path.split("\\.")) value = value instanceof Map<?, ?> map ? map.get(key) : null;
        return value == null && defaults != null ? defaults.get(path) : value;
    }

    /**
     * True even when only the defaults hold the path, unlike Bukkit, whose isSet returns false for
     * a value that only a default supplies.
     */
    public boolean isSet(String path) { return get(path) != null; }

    public void set(String path, Object value) {
        String[] keys = path.split("\\.");
        Map<String, Object> map = root;
        for (int i = 0; i < keys.length - 1; i++) {
            map = (Map<String, Object>) map.compute(keys[i], (k, v) -> v instanceof Map ? v : new LinkedHashMap<>());
        }
        if (value == null) map.remove(keys[keys.length - 1]);
        else map.put(keys[keys.length - 1], value);
    }

    public String getString(String path) { return getString(path, null); }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null ? def : value.toString();
    }

    public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }

    public long getLong(String path, long def) { return get(path) instanceof Number n ? n.longValue() : def; }

    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }

    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        // Each element becomes text through String.valueOf, so a nested map or a null entry is
        // kept as text, unlike Bukkit, which keeps only strings and primitive wrappers.
        if (get(path) instanceof List<?> list) list.forEach(v -> result.add(String.valueOf(v)));
        return result;
    }

    /** The top-level keys; only getKeys(false) is called. */
    public Set<String> getKeys(boolean deep) { return new LinkedHashSet<>(root.keySet()); }

    public void load(File file) throws IOException, InvalidConfigurationException {
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) { load(reader); }
    }

    void load(Reader reader) throws InvalidConfigurationException {
        Object data;
        try { data = new Yaml().load(reader); }
        catch (YAMLException ex) { throw new InvalidConfigurationException("Invalid YAML", ex); }
        if (data != null && !(data instanceof Map)) throw new InvalidConfigurationException("Top level is not a map", null);
        root = data == null ? new LinkedHashMap<>() : (Map<String, Object>) data;
    }

    public void save(File file) throws IOException {
        if (options.copyDefaults() && defaults != null) copyMissing(defaults.root, root);
        File parent = file.getAbsoluteFile().getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("Cannot create " + parent);
        DumperOptions dump = new DumperOptions();
        dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        try (Writer out = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            if (options.header() != null) out.write("# " + options.header().replace("\n", "\n# ") + "\n\n");
            new Yaml(dump).dump(root, out);
        }
    }

    private static void copyMissing(Map<String, Object> from, Map<String, Object> into) {
        from.forEach((key, value) -> {
            if (!(value instanceof Map)) { into.putIfAbsent(key, value); return; }
            Object have = into.computeIfAbsent(key, k -> new LinkedHashMap<>());
            if (have instanceof Map) copyMissing((Map<String, Object>) value, (Map<String, Object>) have);
        });
    }
}
