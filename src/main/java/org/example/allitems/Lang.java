/*
 * Lists the supported message languages, each with a short code, a resource file stem and a
 * display name. fromCode resolves a user or system string to one of them and falls back to
 * English.
 */
package org.example.allitems;

import java.util.Arrays;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

enum Lang {
    GERMAN("de", "de_DE", "Deutsch"),
    ENGLISH("en", "en_US", "English"),
    FRENCH("fr", "fr_FR", "Français"),
    SPANISH("es", "es_ES", "Español");
    
    private final String code;
    private final String fileName;
    private final String displayName;
    
    Lang(@NotNull String code, @NotNull String fileName, @NotNull String displayName) {
        this.code = code;
        this.fileName = fileName;
        this.displayName = displayName;
    }
    
    @NotNull
    static Lang fromCode(@Nullable String code) {
        // A null, empty or whitespace-only code yields ENGLISH.
        if (code == null || code.isBlank()) {
            return ENGLISH;
        }
        
        String normalized = code.trim().toLowerCase(Locale.ROOT);
        // Any of code, file stem or constant name matches, ignoring case, and the first constant
        // in declaration order wins. For example, "de_DE", "german" and " DE " all give GERMAN,
        // while "it" gives ENGLISH.
        return Arrays.stream(values())
            .filter(lang -> lang.code.equalsIgnoreCase(normalized) || 
                           lang.fileName.equalsIgnoreCase(normalized) ||
                           lang.name().equalsIgnoreCase(normalized))
            .findFirst()
            .orElse(ENGLISH);
    }
    
    @NotNull
    static Lang fromSystemLocale() {
        // Only the language part of the default locale is used, so a fr_CA default gives "fr" and
        // therefore FRENCH.
        return fromCode(Locale.getDefault().getLanguage());
    }
    
    @NotNull
    String getCode() {
        return code;
    }
    
    @NotNull
    String getFileName() {
        return fileName;
    }
    
    @NotNull
    String getDisplayName() {
        return displayName;
    }
    
    @Override
    public String toString() {
        // Produces text such as "es (Español)"; MessageProvider puts this into its log lines.
        return code + " (" + displayName + ")";
    }
}
