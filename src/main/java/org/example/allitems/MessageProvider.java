/*
 * Looks up message templates by Msg key from YAML resources under lang/ inside the plugin jar.
 * Each language is loaded lazily on first use and then cached. Lookup falls back from the current
 * language to English, then to a visible placeholder. format applies String.format only when
 * arguments are passed. reloadLanguages empties the cache, so the next lookup reads the resources
 * again.
 */
package org.example.allitems;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class MessageProvider {
    private final JavaPlugin plugin;
    /**
     * English until setLanguage is called; passing null also selects English.
     */
    private Lang language = Lang.ENGLISH;
    /**
     * computeIfAbsent on this concurrent map runs the loader once for each absent language and
     * stores the result.
     */
    private final Map<Lang, Map<String, String>> languageCache = new ConcurrentHashMap<>();
    
    MessageProvider(@NotNull JavaPlugin plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin cannot be null");
    }

    void setLanguage(@Nullable Lang language) {
        this.language = language == null ? Lang.ENGLISH : language;
    }

    @NotNull
    Lang getLanguage() {
        return language;
    }
    
    @NotNull
    String format(@NotNull Msg key, @NotNull Object... args) {
        String template = getMessage(key);
        // With no arguments the template is returned as is, so a lone % in such a message is never
        // parsed as a format specifier.
        if (args.length == 0) {
            return template;
        }
        
        try {
            // Locale.ROOT keeps number formatting independent of the server locale; on a bad
            // specifier the raw template is returned and a warning is logged.
            return String.format(Locale.ROOT, template, args);
        } catch (IllegalFormatException e) {
            plugin.getLogger().warning("Invalid format for key '" + key.getKey() + "' in language " + language + ": " + e.getMessage());
            return template;
        }
    }
    
    @NotNull
    String getMessage(@NotNull Msg key) {
        Map<String, String> messages = getOrLoadLanguage(language);
        String message = messages.get(key.getKey());
        
        // The fallback is per key, so a partly translated file still shows English text for its
        // missing keys.
        if (message == null && language != Lang.ENGLISH) {
            message = getOrLoadLanguage(Lang.ENGLISH).get(key.getKey());
        }
        
        if (message == null) {
            plugin.getLogger().warning("Missing translation key: " + key.getKey() + " in language " + language + " (and English fallback)");
            // The placeholder starts with the §c colour code, so the missing key shows up in red
            // in chat.
            return "§c[Missing: " + key.getKey() + "]";
        }
        
        return message;
    }
    
    void reloadLanguages() {
        languageCache.clear();
        plugin.getLogger().info("Language cache cleared. Languages will be reloaded on next use.");
    }
    
    @NotNull
    private Map<String, String> getOrLoadLanguage(@NotNull Lang lang) {
        // A missing or unreadable file still caches an empty map, so its warning is logged once
        // per language until the next reload.
        return languageCache.computeIfAbsent(lang, this::loadLanguageFile);
    }
    
    @NotNull
    private Map<String, String> loadLanguageFile(@NotNull Lang lang) {
        // For example, GERMAN reads lang/de_DE.yml.
        String fileName = "lang/" + lang.getFileName() + ".yml";
        Map<String, String> messages = new HashMap<>();
        
        try (InputStream stream = plugin.getResource(fileName)) {
            if (stream == null) {
                plugin.getLogger().warning("Language file not found: " + fileName + 
                                         " (Language: " + lang.getDisplayName() + ")");
                return messages;
            }
            
            try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                FileConfiguration config = YamlConfiguration.loadConfiguration(reader);
                
                // Load all keys from the config
                for (String key : config.getKeys(false)) {
                    // getKeys(false) lists only top-level keys, so each message must sit directly
                    // under its key, such as help_start; entries whose value is null are skipped.
                    String value = config.getString(key);
                    if (value != null) {
                        messages.put(key, value);
                    }
                }
                
                plugin.getLogger().info("Loaded " + messages.size() + " messages for language: " + 
                                      lang.getDisplayName() + " (" + lang.getCode() + ")");
            }
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to load language file: " + fileName, e);
        }
        
        return messages;
    }
}
