package org.example.allitems;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Asks Modrinth for the project's newest published version. The answer arrives on the HTTP client's
 * thread, so the fields are volatile; the download URL is written before the version that announces it.
 */
final class UpdateChecker {
    private final JavaPlugin plugin;
    private final String projectId;
    private volatile String latestVersion;
    private volatile String downloadUrl;

    UpdateChecker(@NotNull JavaPlugin plugin, @NotNull String projectId) {
        this.plugin = plugin;
        this.projectId = projectId;
    }

    /** Never blocks the server thread; a failure logs one warning and leaves no update. */
    void checkAsync() {
        // Paths are appended to the base, so it takes no trailing slash; the tests point it at a
        // local server.
        String base = plugin.getConfig().getString("update-api", "https://api.modrinth.com/v2");
        // A malformed base makes URI.create throw here, on the calling thread, not in the handler
        // below.
        HttpRequest request = HttpRequest.newBuilder(URI.create(base + "/project/" + projectId + "/version"))
                .timeout(Duration.ofSeconds(10)).GET().build();
        HttpClient.newHttpClient().sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenAccept(response -> {
                    // Throwing sends any non-200 answer to the same single warning, e.g. "Update
                    // check failed: java.lang.IllegalStateException: HTTP 404".
                    if (response.statusCode() != 200) throw new IllegalStateException("HTTP " + response.statusCode());
                    readVersions(response.body());
                })
                .exceptionally(ex -> {
                    plugin.getLogger().warning("Update check failed: " + ex.getMessage());
                    return null;
                });
    }

    /** The answer lists the versions newest first; the first file of the newest is its download. */
    private void readVersions(String body) {
        JsonArray versions = JsonParser.parseString(body).getAsJsonArray();
        if (versions.isEmpty()) return;
        JsonObject latest = versions.get(0).getAsJsonObject();
        JsonArray files = latest.getAsJsonArray("files");
        // A newest version with no files still sets the version, with a null URL.
        downloadUrl = files == null || files.isEmpty() ? null : files.get(0).getAsJsonObject().get("url").getAsString();
        latestVersion = latest.get("version_number").getAsString();
    }

    boolean isUpdateAvailable() {
        String latest = latestVersion;
        return latest != null && compareVersions(latest, plugin.getDescription().getVersion()) > 0;
    }

    @Nullable
    String getLatestVersion() {
        return latestVersion;
    }

    @Nullable
    String getDownloadUrl() {
        return downloadUrl;
    }

    /** Number by number on the dots, so 1.0.10 is above 1.0.9; a missing or non-numeric part counts as 0. */
    static int compareVersions(@NotNull String a, @NotNull String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        // Missing parts count as 0, so 1.0 equals 1.0.0.
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Integer.compare(number(x, i), number(y, i));
            if (c != 0) return c;
        }
        return 0;
    }

    private static int number(String[] parts, int i) {
        // Only the leading digits are kept: 2-beta gives 2, rc1 gives 0.
        String digits = i < parts.length ? parts[i].replaceAll("\\D.*", "") : "";
        // A part beyond int range makes parseInt throw.
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
