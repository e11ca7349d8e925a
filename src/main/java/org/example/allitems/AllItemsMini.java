/*
 * Runs a server-side challenge in which players hand in every obtainable item, one at a time and
 * in shuffled order. The plugin keeps a target list, a position in it and a challenge timer, and
 * shows all three on a shared boss bar. Commands go through the handler back into the start, stop,
 * reset, skip, timer and reload methods. A sneak plus right-click with the matching off-hand item
 * moves the position forward. Every change to the state is written to progress.yml and read back
 * on enable or reload, and the configured blacklist and fixed exclusion rules are then applied
 * again to the restored list.
 */
package org.example.allitems;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bstats.bukkit.Metrics;

public final class AllItemsMini extends JavaPlugin implements Listener {
    /**
     * Built once when the plugin is constructed: every Material that can exist as an item, minus
     * the air types. It is the pool for new orders and the validity check for saved ones.
     */
    private final Set<Material> allItems = Arrays.stream(Material.values())
            .filter(Material::isItem).filter(m -> !m.isAir())
            .collect(Collectors.toCollection(() -> EnumSet.noneOf(Material.class)));
    /**
     * The current challenge sequence; index points at the active target, and index == order.size()
     * means every item has been handed in.
     */
    private final List<Material> order = new ArrayList<>();
    private int index = 0; private boolean running = false;
    private BossBar bar; private final Random rnd = new Random();
    private SchedulerUtil.CancelHandle barUpdateTask;
    private MessageProvider messages;
    private CommandHandler commandHandler;

    private final ChallengeTimer timer = new ChallengeTimer();

    private File progressFile; private FileConfiguration progressCfg;
    private Set<Material> blacklist = new HashSet<>();
    private UpdateChecker updateChecker;
    /**
     * Holds a copy of each player's handed-in off-hand item until a scheduled task, or the
     * player's quit, puts it back.
     */
    private final Map<UUID, ItemStack> pendingOffhand = new HashMap<>();

    @Override public void onEnable() {
        messages = new MessageProvider(this);

        // Each stage has its own try block, so a failure in one stage does not skip the later
        // ones; ok only decides which summary gets logged at the end.
        boolean ok = true;
        try {
            saveDefaultConfig();
            mergeDefaults();
            loadBlacklistFromConfig();
        } catch (Exception ex) {
            ok = false;
            getLogger().log(Level.SEVERE, "config.yml laden fehlgeschlagen – nutze leere Blacklist.", ex);
            // A broken config.yml leaves the challenge running without a blacklist instead of
            // aborting the enable.
            blacklist = new HashSet<>();
        }

        Bukkit.getPluginManager().registerEvents(this, this);

        // Init bStats
        new Metrics(this, 30929);

        bar = Bukkit.createBossBar(new NamespacedKey(this, "aic"), "All Items",
                BarColor.PURPLE, BarStyle.SEGMENTED_20);
        bar.setVisible(false);

        commandHandler = new CommandHandler(this, messages);

        try {
            setupProgressFile();
            // The configured timer defaults apply only when there is no progress file; saved timer
            // state always takes precedence.
            if (!loadState()) {
                applyTimerDefaultsFromConfig();
            }
        } catch (Exception ex) {
            ok = false;
            getLogger().log(Level.SEVERE, "progress.yml laden fehlgeschlagen – starte neu.", ex);
            // A progress file that cannot be read falls back to a clean, stopped state with the
            // timer disabled.
            order.clear(); index = 0; running = false;
            timer.resetAll(false, false);
            timer.disable();
        }

        try {
            // Filters a restored order against the current blacklist and exclusion rules, so items
            // blacklisted since the last save are removed from it.
            applyBlacklistAndRulesToOrder();
        } catch (Exception ex) {
            ok = false;
            getLogger().log(Level.SEVERE, "Blacklist/Regeln anwenden fehlgeschlagen.", ex);
        }

        // Resumed only after filtering, so hasCurrentTarget reflects the final length of the
        // order.
        if (running) timer.resume(true, hasCurrentTarget());

        updateBar();
        startBarUpdater();
        if (running) {
            bar.setVisible(true);
            Bukkit.getOnlinePlayers().forEach(bar::addPlayer);
        }

        if (!ok) getLogger().warning("AllItemsMini geladen, aber mit Fehlern. /aic reload kann helfen.");
        else getLogger().info("AllItemsMini enabled; items=" + order.size() + ", index=" + index + ", running=" + running);

        // Check for updates (if enabled in config)
        if (getConfig().getBoolean("update-check", true)) {
            updateChecker = new UpdateChecker(this, "allitemsmini-mini-all-items-challenge");
            updateChecker.checkAsync();
        }
    }

    @Override public void onDisable() {
        // Pausing first freezes the elapsed times, so the values saved below match what was shown
        // last.
        timer.pause();
        try { saveState(); } catch (Exception ex) { getLogger().log(Level.SEVERE, "progress.yml speichern fehlgeschlagen", ex); }
        stopBarUpdater();
        if (bar != null) {
            bar.removeAll();
            Bukkit.removeBossBar(new NamespacedKey(this, "aic"));
        }
    }

    @Override public boolean onCommand(CommandSender s, Command cmd, String label, String[] args) {
        // Returning true once the command name matches keeps Bukkit from printing the usage text
        // after a permission denial.
        if (!cmd.getName().equalsIgnoreCase("aic")) return false;

        // Permission check
        if (!s.hasPermission("allitems.admin")) {
            s.sendMessage(messages.format(Msg.NO_PERMISSION));
            return true;
        }

        return commandHandler.handle(s, args);
    }

    @Override public List<String> onTabComplete(CommandSender s, Command cmd, String label, String[] args) {
        if (!cmd.getName().equalsIgnoreCase("aic")) return List.of();
        if (!s.hasPermission("allitems.admin")) return List.of();
        return commandHandler.complete(args);
    }

    /**
     * An existing order is kept, so a start after a stop carries on at the same item; a fresh
     * shuffle and timer reset happen only when the order is empty, for example after a reset.
     */
    void startGame() {
        if (order.isEmpty()) { buildNewOrder(); index = 0; timer.resetAll(false, hasCurrentTarget()); }
        running = true;
        timer.resume(true, hasCurrentTarget());
        applyRunning(); updateBar(); saveState();
    }
    void stopGame() {
        timer.pause();
        running = false; applyRunning(); saveState();
    }
    /**
     * Unlike stopGame, this also throws away the order and the timers and deletes progress.yml
     * instead of saving it.
     */
    void resetGame() {
        timer.pause();
        running = false; order.clear(); index = 0;
        timer.resetAll(false, false);
        applyRunning(); updateBar(); deleteState();
    }
    private void applyRunning() {
        // Clearing the bar before adding the online players again keeps the viewer list exact
        // whatever its previous contents.
        bar.setVisible(running); bar.removeAll();
        if (running) Bukkit.getOnlinePlayers().forEach(bar::addPlayer);
    }

    /**
     * Exclusions are applied to the unshuffled copy of allItems; startGame sets index to 0 only
     * after this method returns.
     */
    private void buildNewOrder() {
        order.clear();
        order.addAll(allItems);
        applyBlacklistAndRulesToOrder();
        Collections.shuffle(order, rnd);
    }

    private void applyBlacklistAndRulesToOrder() {
        // An empty order means no challenge exists yet, so there is nothing to filter.
        if (order.isEmpty()) { index = 0; return; }

        // The current target is recorded before removal, so its new position can be found again
        // once other entries are gone.
        Material previousTarget = index < order.size() ? order.get(index) : null;

        order.removeIf(this::isUnobtainableByRule);
        if (!blacklist.isEmpty()) order.removeIf(blacklist::contains);

        if (order.isEmpty()) {
            index = 0;
            timer.resetItem(running, hasCurrentTarget());
            return;
        }

        // If the target survived, index follows it. For example, in [A,B,C,D] with index 2 (C),
        // removing A gives [B,C,D] and index 1. If C itself is removed, index stays 2 and D
        // becomes the target.
        if (previousTarget != null) {
            int newPos = order.indexOf(previousTarget);
            if (newPos >= 0) {
                index = newPos;
            }
        }

        // index may equal size (finished) but never exceed it.
        if (index > order.size()) index = order.size();
        if (index < 0) index = 0;

        restartItemTimerIfTargetChanged(previousTarget);
    }

    /**
     * Compared against Material.name(), so a name that does not exist in the running server's
     * Material enum simply never matches.
     */
    private static final Set<String> UNOBTAINABLE_NAMES = Set.of(
            "BEDROCK", "BARRIER", "LIGHT", "DEBUG_STICK",
            "COMMAND_BLOCK", "CHAIN_COMMAND_BLOCK", "REPEATING_COMMAND_BLOCK",
            "STRUCTURE_BLOCK", "STRUCTURE_VOID", "JIGSAW",
            "END_PORTAL_FRAME", "END_GATEWAY",
            "REINFORCED_DEEPSLATE", "BUDDING_AMETHYST",
            "PETRIFIED_OAK_SLAB", "KNOWLEDGE_BOOK",
            "SPAWNER", "PLAYER_HEAD",
            "FROGSPAWN", "COMMAND_BLOCK_MINECART"
    );
    /**
     * Pattern rules: every spawn egg and every INFESTED_ block is excluded without being listed
     * one by one.
     */
    private static final List<String> UNOBTAINABLE_SUFFIXES = List.of("_SPAWN_EGG");
    private static final List<String> UNOBTAINABLE_PREFIXES = List.of("INFESTED_");

    private boolean isUnobtainableByRule(Material m) {
        String n = m.name();
        if (UNOBTAINABLE_NAMES.contains(n)) return true;
        for (String suffix : UNOBTAINABLE_SUFFIXES) {
            if (n.endsWith(suffix)) return true;
        }
        for (String prefix : UNOBTAINABLE_PREFIXES) {
            if (n.startsWith(prefix)) return true;
        }
        return false;
    }

    private int total() { return order.size(); }
    /**
     * Clamped because index can sit at order.size() after the last hand-in.
     */
    private int done() { return Math.max(0, Math.min(index, total())); }
    /**
     * False both when the order is empty and when the challenge is finished.
     */
    private boolean hasCurrentTarget() { return index < total(); }

    private void updateBar() {
        int d = done(), t = total();
        // For example, 5 of 20 done gives 0.25. An empty order shows 0 rather than dividing by
        // zero.
        double progress = (t == 0) ? 0.0 : (double) d / t;
        Material cur = index < t ? order.get(index) : null;
        String ziel = (cur == null) ? messages.format(Msg.BAR_TARGET_DONE) : pretty(cur);

        String titleTime;
        if (!timer.isEnabled()) titleTime = messages.format(Msg.BOSSBAR_TIMER_OFF);
        else {
            String totalTime = formatDuration(getTotalElapsedMillis());
            // With no current target the item time is replaced by a placeholder, since no item is
            // being timed.
            String itemTime = (cur == null) ? "--:--:--" : formatDuration(getItemElapsedMillis());
            if (timer.isPaused()) totalTime = totalTime + messages.format(Msg.BOSSBAR_PAUSED_SUFFIX);
            titleTime = messages.format(Msg.BOSSBAR_TIMER_SEGMENT, totalTime, itemTime);
        }

        bar.setTitle(messages.format(Msg.BOSSBAR_TITLE, d, t, titleTime, ziel));
        // Clamped because Bukkit rejects boss bar progress outside 0.0 to 1.0.
        bar.setProgress(Math.max(0.0, Math.min(1.0, progress)));
    }

    /**
     * Turns an enum name into a title-case label, for example DIAMOND_SWORD becomes "diamond
     * sword" and then "Diamond Sword". Only letters are capitalised, so in MUSIC_DISC_13 the
     * digits pass through and give "Music Disc 13".
     */
    private static String pretty(Material m) {
        String n = m.name().toLowerCase(Locale.ROOT).replace('_', ' ');
        StringBuilder sb = new StringBuilder(n.length());
        boolean up = true;
        for (char c : n.toCharArray()) {
            if (up && Character.isLetter(c)) { sb.append(Character.toUpperCase(c)); up = false; }
            else sb.append(c);
            if (c == ' ') up = true;
        }
        return sb.toString();
    }

    void showTargetTo(CommandSender to) {
        // An empty order is treated as "not running" here, even if running happens to be true.
        if (order.isEmpty()) { to.sendMessage(messages.format(Msg.SHOW_NOT_RUNNING)); return; }
        if (index >= total()) { to.sendMessage(messages.format(Msg.SHOW_ALL_DONE)); return; }
        Material cur = order.get(index);
        if (!timer.isEnabled()) {
            to.sendMessage(messages.format(Msg.CURRENT_TARGET_TIMER_OFF, cur, pretty(cur), done(), total()));
        } else {
            String totalTime = formatDuration(getTotalElapsedMillis());
            String itemTime = formatDuration(getItemElapsedMillis());
            String state = timer.isPaused() ? (" " + messages.format(Msg.TIMER_STATE_PAUSED)) : "";
            to.sendMessage(messages.format(Msg.CURRENT_TARGET_TIMER_ON, cur, pretty(cur), done(), total(), totalTime, state, itemTime));
        }
    }
    void skipCurrent(CommandSender s) {
        // Moves the current target to the end of the list without changing index, so the next item
        // moves into the current slot. For example, [A,B,C] with index 0 becomes [B,C,A] with
        // target B. When the target is the last remaining item, it comes straight back.
        if (order.isEmpty() || index >= total()) { s.sendMessage(messages.format(Msg.SKIP_NONE)); return; }
        Material cur = order.remove(index);
        order.add(cur);
        s.sendMessage(messages.format(Msg.SKIP_DONE, cur));
        timer.resetItem(running, hasCurrentTarget());
        updateBar(); saveState();
    }

    void handleTimerCommand(CommandSender s, String[] args) {
        if (args.length < 2) { s.sendMessage(messages.format(Msg.TIMER_USAGE)); return; }
        String opt = args[1].toLowerCase(Locale.ROOT);
        switch (opt) {
            // German aliases are accepted next to the English subcommands.
            case "on", "an" -> {
                // break only leaves the switch, so the "already" replies still reach the bar
                // refresh and save below; only an unknown option returns early.
                if (timer.isEnabled()) { s.sendMessage(messages.format(Msg.TIMER_ALREADY_ON)); break; }
                timer.enable(running, hasCurrentTarget());
                s.sendMessage(messages.format(Msg.TIMER_ENABLED));
            }
            case "off", "aus" -> {
                if (!timer.isEnabled()) { s.sendMessage(messages.format(Msg.TIMER_ALREADY_OFF)); break; }
                timer.disable();
                s.sendMessage(messages.format(Msg.TIMER_DISABLED_CONF));
            }
            case "stop", "pause" -> {
                if (!timer.isEnabled()) { s.sendMessage(messages.format(Msg.TIMER_IS_DISABLED)); break; }
                if (timer.isPaused()) { s.sendMessage(messages.format(Msg.TIMER_ALREADY_PAUSED)); break; }
                timer.pause(); s.sendMessage(messages.format(Msg.TIMER_PAUSED));
            }
            case "start", "resume" -> {
                if (!timer.isEnabled()) { s.sendMessage(messages.format(Msg.TIMER_NEED_ON)); break; }
                if (!timer.isPaused()) { s.sendMessage(messages.format(Msg.TIMER_ALREADY_RUNNING)); break; }
                timer.unpause(running, hasCurrentTarget());
                s.sendMessage(messages.format(Msg.TIMER_RESUMED));
            }
            case "reset" -> {
                timer.resetAll(running, hasCurrentTarget());
                s.sendMessage(messages.format(Msg.TIMER_RESET_DONE));
            }
            // An unknown option changes nothing, so it skips the refresh and save.
            default -> { s.sendMessage(messages.format(Msg.TIMER_UNKNOWN)); return; }
        }
        updateBar(); saveState();
    }

    void performReload(CommandSender s) {
        // loadState inside reloadCore overwrites running from the file, so the value from before
        // the reload is put back afterwards.
        boolean was = running;
        messages.reloadLanguages();
        // Saved first, as reloadCore reads the timers back from progress.yml.
        saveState();
        reloadCore();
        running = was;
        if (running) timer.resume(true, hasCurrentTarget());
        applyRunning(); updateBar(); saveState();
        s.sendMessage(messages.format(Msg.CMD_RELOAD));
    }

    // Sneak + right-click submits the off-hand item if it matches the current target.
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onOffhandSubmit(PlayerInteractEvent e) {
        // Ignored while the challenge is stopped, so off-hand items are never taken from players
        // between rounds.
        if (!running) return; if (!e.getAction().isRightClick()) return;
        Player p = e.getPlayer();

        EquipmentSlot hand = e.getHand();
        // Bukkit fires this event once for each hand. The off-hand event is accepted only when the
        // main hand is empty; main-hand events are always accepted.
        if (hand == EquipmentSlot.OFF_HAND) {
            // Ignore the off-hand interaction if anything is held in the main hand.
            ItemStack main = p.getInventory().getItemInMainHand();
            if (!main.getType().isAir()) return;
        }
        else if (hand != EquipmentSlot.HAND) return;

        if (!p.isSneaking()) return;
        ItemStack off = p.getInventory().getItemInOffHand();
        // Also stops once the challenge is finished, because order.get(index) would be out of
        // range.
        if (off.getType().isAir()) return; if (index >= total()) return;

        // Keep a copy so we can restore the submitted item afterwards.
        ItemStack submitted = off.clone();

        Material cur = order.get(index);
        // A wrong item only shows a hint on the action bar; the interaction itself is not
        // cancelled.
        if (off.getType() != cur) { p.sendActionBar(messages.format(Msg.ACTIONBAR_HINT, cur, pretty(cur))); return; }

        // Read before the item timer is reset below, so the message reports the time spent on the
        // item just completed.
        long itemDuration = getItemElapsedMillis();

        // Prevent the item from being placed or used.
        e.setCancelled(true);

        // Temporarily take the item out of the off hand.
        p.getInventory().setItemInOffHand(null);

        // Give the item back in a scheduled task if the off hand is still empty.
        pendingOffhand.put(p.getUniqueId(), submitted);
        // Runs on the player's scheduler. The removal from the map also stops onPlayerQuit from
        // restoring the same stack twice: whichever runs first takes the entry.
        SchedulerUtil.runForEntity(this, p, () -> {
            ItemStack pending = pendingOffhand.remove(p.getUniqueId());
            if (pending == null) return;
            if (p.isOnline()) {
                ItemStack current = p.getInventory().getItemInOffHand();
                // If the player filled the off hand in the meantime, the parked stack is not put
                // back.
                if (current == null || current.getType().isAir()) {
                    p.getInventory().setItemInOffHand(pending);
                }
            }
        });

        // Advance to the next target.
        index++;

        if (timer.isEnabled()) {
            p.sendMessage(messages.format(Msg.HANDIN_SUCCESS_WITH_TIME, cur, done(), total(), formatDuration(itemDuration)));
        } else {
            p.sendMessage(messages.format(Msg.HANDIN_SUCCESS_NO_TIME, cur, done(), total()));
        }

        // Resets the item timer for the new target, or with no target when this was the last item.
        timer.resetItem(running, hasCurrentTarget());
        updateBar(); saveState();

        // index reaching the total means the last target was just handed in; stopGame then saves
        // the finished state.
        if (index >= total()) {
            Bukkit.broadcastMessage(messages.format(Msg.BROADCAST_FINISH));
            stopGame();
        }
    }

    @EventHandler public void onPlayerJoin(PlayerJoinEvent e) {
        // Players who join mid-challenge are added to the bar; while it is stopped the bar stays
        // empty.
        if (running) bar.addPlayer(e.getPlayer());

        // Notify admins about available updates
        if (updateChecker != null && updateChecker.isUpdateAvailable() && e.getPlayer().hasPermission("allitems.admin")) {
            // Read now and captured by the task; the latest version and the download link are read
            // from the checker only when the delayed task runs.
            String current = getDescription().getVersion();
            SchedulerUtil.runForEntityLater(this, e.getPlayer(), () -> {
                if (e.getPlayer().isOnline()) {
                    e.getPlayer().sendMessage(messages.format(Msg.UPDATE_AVAILABLE, updateChecker.getLatestVersion(), current));
                    if (updateChecker.getDownloadUrl() != null) {
                        e.getPlayer().sendMessage(messages.format(Msg.UPDATE_DOWNLOAD, updateChecker.getDownloadUrl()));
                    }
                }
            }, 40L); // 2 seconds delay
        }
    }

    @EventHandler public void onPlayerQuit(PlayerQuitEvent e) {
        // Restore any off-hand item we had parked for the player.
        ItemStack pending = pendingOffhand.remove(e.getPlayer().getUniqueId());
        if (pending != null) {
            e.getPlayer().getInventory().setItemInOffHand(pending);
        }
    }
    private void setupProgressFile() {
        // A folder that cannot be created is only logged; the save or load that follows reports
        // the real failure.
        if (!getDataFolder().exists() && !getDataFolder().mkdirs()) {
            getLogger().warning("Konnte Plugin-Ordner nicht erstellen: " + getDataFolder());
        }
        progressFile = new File(getDataFolder(), "progress.yml");
        progressCfg = new YamlConfiguration();
        if (progressFile.exists()) {
            try { progressCfg.load(progressFile); }
            catch (IOException | InvalidConfigurationException e) {
                // Wrapped as an unchecked exception so the catch block in onEnable can handle it
                // and fall back to a clean state.
                throw new RuntimeException("progress.yml laden fehlgeschlagen", e);
            }
        }
    }

    /**
     * Returns true whenever the file exists, even when its order list is empty; in that case the
     * caller skips the configured timer defaults.
     */
    private boolean loadState() {
        if (progressFile != null && progressFile.exists()) {
            List<String> saved = progressCfg.getStringList("order");
            int savedIndex = progressCfg.getInt("index", 0);
            boolean savedRunning = progressCfg.getBoolean("running", false);
            long savedTotalMs = progressCfg.getLong("timers.totalElapsedMs", 0L);
            long savedItemMs = progressCfg.getLong("timers.itemElapsedMs", 0L);
            boolean savedTimersEnabled = progressCfg.getBoolean("timers.enabled", false);
            // A file without timer keys restores a disabled, paused timer.
            boolean savedTimerPaused = progressCfg.getBoolean("timers.paused", true);

            order.clear();
            int dropped = 0;
            for (String s : saved) {
                try {
                    Material m = Material.valueOf(s);
                    // Names that no longer resolve, or no longer count as items, are dropped and
                    // counted, which shortens the restored order.
                    if (allItems.contains(m)) order.add(m);
                    else { dropped++; getLogger().warning("Material nicht mehr als Item gültig: " + s); }
                } catch (IllegalArgumentException ignored) {
                    dropped++;
                    getLogger().warning("Ignoriere unbekanntes Material in progress.yml: " + s);
                }
            }
            if (dropped > 0) getLogger().warning(dropped + " Material(ien) aus progress.yml entfernt – Liste wurde angepasst.");

            // Clamped to the restored size, for example a saved index of 120 with only 100 valid
            // entries becomes 100, which means finished.
            index = Math.max(0, Math.min(savedIndex, order.size()));
            running = savedRunning;
            boolean hasTarget = hasCurrentTarget();
            // Item time is dropped when there is no current target, since there is no item for it
            // to belong to.
            timer.setFromPersistence(savedTotalMs, hasTarget ? savedItemMs : 0L, savedTimersEnabled, savedTimerPaused, running, hasTarget);
            return true;
        }
        return false;
    }

    private void saveState() {
        // Creates the file handle on first use, so a save works even if the enable-time setup
        // failed.
        if (progressFile == null) setupProgressFile();
        // Stored as enum names, which loadState resolves again with Material.valueOf.
        List<String> names = order.stream().map(Enum::name).collect(Collectors.toList());
        progressCfg.set("order", names);
        progressCfg.set("index", index);
        progressCfg.set("running", running);

        progressCfg.set("timers.totalElapsedMs", getTotalElapsedMillis());
        progressCfg.set("timers.itemElapsedMs", getItemElapsedMillis());
        progressCfg.set("timers.enabled", timer.isEnabled());
        progressCfg.set("timers.paused", timer.isPaused());

        try { progressCfg.save(progressFile); }
        catch (IOException e) { getLogger().log(Level.SEVERE, "progress.yml speichern fehlgeschlagen", e); }
    }

    private void deleteState() {
        if (progressFile != null && progressFile.exists() && !progressFile.delete()) {
            getLogger().warning("Konnte progress.yml nicht löschen.");
        }
        // A fresh, empty configuration replaces the loaded one, so nothing from the deleted file
        // remains in memory.
        progressCfg = new YamlConfiguration();
    }
    /**
     * Copies any missing default keys into the loaded config and writes it back, so new options
     * show up in existing config files.
     */
    private void mergeDefaults() { getConfig().options().copyDefaults(true); saveConfig(); }
    private void loadBlacklistFromConfig() {
        List<String> list = getConfig().getStringList("blacklist");
        Set<Material> result = new HashSet<>();
        for (String s : list) {
            // Names are upper-cased before lookup, so blacklist entries are case-insensitive;
            // unknown names are logged and skipped.
            try { result.add(Material.valueOf(s.toUpperCase(Locale.ROOT))); }
            catch (IllegalArgumentException ex) { getLogger().warning("Unbekanntes Material in blacklist: " + s); }
        }
        // Replaces the set as a whole, so entries removed from the config stop applying after a
        // reload.
        blacklist = result;
        getLogger().info("Blacklist geladen: " + blacklist.size() + " Items");

        // Sprache aus der Config lesen + Provider updaten
        String langCode = getConfig().getString("language", "de"); // default de
        // The language is set here as well, so a config reload also switches the message language.
        Lang selected = Lang.fromCode(langCode);
        messages.setLanguage(selected);
        getLogger().info("Sprache gesetzt auf: " + selected.getDisplayName());
    }
    /**
     * The order of these steps matters: the blacklist has to be loaded before
     * applyBlacklistAndRulesToOrder runs on the freshly restored order.
     */
    private void reloadCore() {
        reloadConfig();
        loadBlacklistFromConfig();
        setupProgressFile();
        if (!loadState()) {
            applyTimerDefaultsFromConfig();
        }
        applyBlacklistAndRulesToOrder();
    }

    private void applyTimerDefaultsFromConfig() {
        boolean defaultEnabled = getConfig().getBoolean("timers.enabled", false);
        // Used only when no saved progress exists.
        timer.setDefaults(defaultEnabled, running, hasCurrentTarget());
    }

    private void startBarUpdater() {
        // Guards against scheduling a second repeating task.
        if (barUpdateTask != null) return;

        // Runs every 20 ticks after a 20-tick delay. It only refreshes the bar while the displayed
        // times are actually changing; every other state change calls updateBar directly.
        barUpdateTask = SchedulerUtil.runGlobalTimer(this, () -> {
            if (!running || !timer.isEnabled() || timer.isPaused()) return;
            updateBar();
        }, 20L, 20L);
    }

    private void stopBarUpdater() {
        if (barUpdateTask != null) {
            barUpdateTask.cancel();
            barUpdateTask = null;
        }
    }

    private void restartItemTimerIfTargetChanged(Material previousTarget) {
        Material current = hasCurrentTarget() ? order.get(index) : null;
        // Objects.equals handles null on both sides, so an order that was finished and is still
        // finished does not reset the item timer.
        if (!Objects.equals(previousTarget, current)) {
            timer.resetItem(running, hasCurrentTarget());
        }
    }

    private long getTotalElapsedMillis() {
        return timer.totalElapsed(running);
    }

    private long getItemElapsedMillis() {
        return timer.itemElapsed(running, hasCurrentTarget());
    }

    /**
     * Truncates to whole seconds, for example 3,725,400 ms is 3,725 s and gives 01:02:05. Hours
     * are not capped and simply take more digits past 99.
     */
    private static String formatDuration(long millis) {
        long seconds = millis / 1000L;
        long hrs = seconds / 3600L;
        long mins = (seconds % 3600L) / 60L;
        long secs = seconds % 60L;
        return String.format("%02d:%02d:%02d", hrs, mins, secs);
    }
}
