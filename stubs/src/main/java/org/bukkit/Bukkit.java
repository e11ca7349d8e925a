// Stand-in for the Paper server API (stubs/): only what AllItemsMini and the bStats client call.
package org.bukkit;

import java.util.Collection;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/** Static access to the running server, as plugins use it. */
public final class Bukkit {
    private static Server server;

    private Bukkit() { }

    /**
     * Settable again here; real Bukkit refuses a second server.
     */
    static void setServer(Server running) { server = running; }

    public static PluginManager getPluginManager() { return server.getPluginManager(); }

    public static BukkitScheduler getScheduler() { return server.getScheduler(); }

    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }

    public static void broadcastMessage(String message) { server.broadcastMessage(message); }

    /** Colour and style are not shown by the stand-in. */
    public static BossBar createBossBar(NamespacedKey key, String title, BarColor color, BarStyle style) {
        return server.createBossBar(key, title);
    }

    public static boolean removeBossBar(NamespacedKey key) { return server.removeBossBar(key); }
}
