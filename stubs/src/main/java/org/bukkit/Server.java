// Stand-in for the Paper server (stubs/): loads plugins, runs their commands, events and ticks, and
// keeps the online players and boss bars.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.boss.BossBar;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public final class Server {
    /** Every line the console shows, colour codes dropped: what players, the console and the log got. */
    public final List<String> output = new CopyOnWriteArrayList<>();
    private final File pluginsFolder;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<NamespacedKey, BossBar> bossBars = new LinkedHashMap<>();
    private final Console console = new Console(this);

    /** A server whose plugins keep their data under root/plugins; Bukkit's static methods use it from now on. */
    public Server(File root) throws IOException {
        pluginsFolder = new File(root, "plugins");
        Bukkit.setServer(this);
        // The owner opts out of bStats, so no statistics leave the machine.
        Path bStats = pluginsFolder.toPath().resolve("bStats/config.yml");
        if (!Files.exists(bStats)) {
            Files.createDirectories(bStats.getParent());
            Files.writeString(bStats, "enabled: false\n");
        }
    }

    /** Loads the plugin whose plugin.yml the loader holds, and enables it. */
    public JavaPlugin load(ClassLoader loader) throws Exception {
        PluginDescriptionFile description;
        try (Reader in = new InputStreamReader(loader.getResourceAsStream("plugin.yml"), StandardCharsets.UTF_8)) {
            description = new PluginDescriptionFile(YamlConfiguration.loadConfiguration(in));
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        String name = description.getName();
        plugin.init(description, new File(pluginsFolder, name), loader, logger(name));
        plugins.add(plugin);
        plugin.setEnabled(true);
        return plugin;
    }

    /**
     * Disables in load order; the real server disables the last-loaded plugin first.
     */
    public void shutdown() { plugins.forEach(p -> p.setEnabled(false)); }

    private Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord r) {
                print("[" + r.getLevel() + "] [" + name + "] " + r.getMessage() + (r.getThrown() == null ? "" : ": " + r.getThrown()));
            }

            @Override public void flush() { }

            @Override public void close() { }
        });
        return logger;
    }

    /** Runs a command line, with or without its leading slash, through the plugin that owns the command. */
    public void dispatch(CommandSender sender, String line) {
        String[] words = line.trim().replaceFirst("^/", "").split("\\s+");
        JavaPlugin owner = owner(words[0]);
        if (owner == null) sender.sendMessage("Unknown command: " + words[0]);
        else owner.onCommand(sender, new Command(words[0].toLowerCase(Locale.ROOT)), words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** The completions for a partial command line, whose last word may be empty ("aic "). */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.replaceFirst("^/", "").split(" ", -1);
        JavaPlugin owner = owner(words[0]);
        List<String> result = owner == null ? null
                : owner.onTabComplete(sender, new Command(words[0].toLowerCase(Locale.ROOT)), words[0], Arrays.copyOfRange(words, 1, words.length));
        return result == null ? List.of() : result;
    }

    private JavaPlugin owner(String label) {
        return plugins.stream().filter(p -> p.isEnabled() && p.getDescription().getCommands().contains(label.toLowerCase(Locale.ROOT)))
                .findFirst().orElse(null);
    }

    public Player join(String name, boolean op) {
        Player player = new Player(this, name, op);
        // A second join under one name replaces the first without a quit event; the real server
        // disconnects the earlier session.
        players.put(name, player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        players.remove(player.getName());
        player.setOnline(false);
    }

    public Player getPlayer(String name) { return players.get(name); }

    public Collection<Player> getOnlinePlayers() { return List.copyOf(players.values()); }

    /** The player sneaks and right-clicks air: one interact event for the main hand, then one for the off hand. */
    public void use(Player player) {
        player.setSneaking(true);
        pluginManager.callEvent(new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR, EquipmentSlot.HAND));
        pluginManager.callEvent(new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR, EquipmentSlot.OFF_HAND));
        player.setSneaking(false);
    }

    /**
     * Returns nothing; Bukkit's broadcastMessage returns how many received it.
     */
    public void broadcastMessage(String message) {
        players.values().forEach(p -> p.sendMessage(message));
        console.sendMessage(message);
    }

    BossBar createBossBar(NamespacedKey key, String title) {
        BossBar bar = new BossBar(title);
        bossBars.put(key, bar);
        return bar;
    }

    boolean removeBossBar(NamespacedKey key) { return bossBars.remove(key) != null; }

    public Map<NamespacedKey, BossBar> getBossBars() { return Collections.unmodifiableMap(bossBars); }

    public PluginManager getPluginManager() { return pluginManager; }

    public BukkitScheduler getScheduler() { return scheduler; }

    public Console getConsole() { return console; }

    /** Shows a line on the console and keeps it in output. */
    public void print(String line) {
        String plain = line.replaceAll("§.", "");
        output.add(plain);
        System.out.println(plain);
    }
}
