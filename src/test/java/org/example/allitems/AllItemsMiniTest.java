/*
 * Each test builds a Server on a fresh temporary folder, loads the plugin from the test class path
 * and joins an op player. It then drives the plugin through dispatch, use, join and quit, and
 * advances time with manual scheduler ticks. Results are checked in three places: the lines
 * collected in server.output, the one boss bar, and progress.yml re-read from disk. The fields
 * server and plugin are set by enable. Calling shutdown and then enable again on the same folder
 * acts as a server restart. Timer and update tests need real sleeps or polling, because elapsed
 * time and the HTTP reply arrive outside the tick loop.
 */
package org.example.allitems;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import com.sun.net.httpserver.HttpServer;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each test runs the plugin on the stand-in server, as the server and its players do. */
class AllItemsMiniTest {
    /**
     * update-check false and language en keep replies in English; most tests append a blacklist
     * line to this, while the update tests leave update-check out.
     */
    private static final String CONFIG = "update-check: false\nlanguage: en\n";
    /**
     * JUnit gives each test a new folder, so config.yml and progress.yml never carry over from one
     * test to the next.
     */
    @TempDir Path dir;
    private Server server;
    private JavaPlugin plugin;

    /**
     * Server puts a plugin's data under plugins/<plugin name>, so this path only matches while the
     * plugin is named AllItemsMini.
     */
    private Path data(String file) { return dir.resolve("plugins/AllItemsMini/" + file); }

    private void write(String file, String text) throws Exception {
        // The plugin folder does not exist before the first enable, so tests that write files
        // beforehand need the parent directories made here.
        Files.createDirectories(data(file).getParent());
        Files.writeString(data(file), text);
    }

    /** Starts a server on the temporary folder, with this config.yml unless null, and enables the plugin. */
    private Player enable(String config) throws Exception {
        // With null no config.yml is written, so the plugin copies its own default;
        // enableCopiesConfigAndAddsMissingKeys shows that default is German.
        if (config != null) write("config.yml", config);
        // The constructor also points Bukkit's static methods at this server, so it has to run
        // before load enables the plugin.
        server = new Server(dir.toFile());
        plugin = server.load(getClass().getClassLoader());
        // Alex joins after enabling, so the plugin's join handling sees him as an op.
        return server.join("Alex", true);
    }

    private void run(CommandSender sender, String line) {
        // Clearing first means each assertion compares only the lines this one command produced.
        server.output.clear();
        server.dispatch(sender, line);
    }

    /**
     * Read again on every call, so asserts see only what the plugin has saved; a missing file
     * loads as empty, and callers then get their defaults, such as -1 for index.
     */
    private YamlConfiguration progress() { return YamlConfiguration.loadConfiguration(data("progress.yml").toFile()); }

    private List<String> order() { return progress().getStringList("order"); }

    /**
     * Without a saved index this asks for position -1, and get throws.
     */
    private Material target() { return Material.valueOf(order().get(progress().getInt("index", -1))); }

    /**
     * Takes the first bar in the map and throws if there is none; the tests expect the plugin to
     * create exactly one.
     */
    private BossBar bar() { return server.getBossBars().values().iterator().next(); }

    /**
     * Drops each § and the code character after it, so "§a0/13 ..." becomes "0/13 ...".
     */
    private String title() { return bar().getTitle().replaceAll("§.", ""); }

    private Material offHand(Player p) { return p.getInventory().getItemInOffHand().getType(); }

    private void handIn(Player p, Material m) {
        // The item goes to the off hand; use then fires the main-hand event and the off-hand event
        // while the player sneaks.
        p.getInventory().setItemInOffHand(new ItemStack(m));
        server.use(p);
    }

    /** A blacklist that leaves only these items. */
    private static String only(Material... keep) {
        // Every Material except the kept ones, written as a YAML list; only(STONE, DIAMOND)
        // blacklists the other 17 constants.
        return Arrays.stream(Material.values()).filter(m -> !Arrays.asList(keep).contains(m)).map(Enum::name)
                .collect(Collectors.joining(", ", "blacklist: [", "]\n"));
    }

    @Test void enableCopiesConfigAndAddsMissingKeys() throws Exception {
        enable(null);
        // The plugin's default config.yml says de.
        assertEquals("de", YamlConfiguration.loadConfiguration(data("config.yml").toFile()).getString("language"));
        run(server.getConsole(), "aic show");
        assertEquals(List.of("Noch keine Challenge, starte eine mit /aic start."), server.output);
        assertFalse(bar().isVisible());
        server.shutdown();
        // The second start has a config.yml that names only the language; the asserts check that
        // the plugin keeps en and adds the keys it lacks.
        enable("language: en\n");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(data("config.yml").toFile());
        assertEquals("en", config.getString("language"));
        assertTrue(config.isSet("update-api") && config.isSet("timers.enabled") && config.isSet("blacklist"));
    }

    @Test void startBuildsOrderOfObtainableItemsAndShowsBar() throws Exception {
        Player alex = enable(CONFIG + "blacklist: [dirt]\n");
        run(server.getConsole(), "aic start");
        List<String> order = order();
        // Material has 19 constants; leaving out AIR, WATER, BEDROCK, the spawn egg,
        // INFESTED_STONE and the blacklisted DIRT leaves 13.
        assertEquals(Material.values().length - 6, new HashSet<>(order).size());
        // Same size as the set means no item appears twice.
        assertEquals(order.size(), new HashSet<>(order).size());
        for (String left : List.of("AIR", "WATER", "BEDROCK", "ZOMBIE_SPAWN_EGG", "INFESTED_STONE", "DIRT")) {
            assertFalse(order.contains(left), left);
        }
        assertEquals(0, progress().getInt("index", -1));
        assertTrue(progress().getBoolean("running", false));
        assertTrue(bar().isVisible());
        assertEquals(Set.of(alex), bar().getPlayers());
        assertTrue(title().startsWith("0/" + order.size() + " "), title());
        assertTrue(server.output.contains("[Alex] The All Items challenge has started!"));
    }

    @Test void handInAdvancesReturnsTheItemAndFinishes() throws Exception {
        // Only STONE and DIAMOND pass the blacklist, so the order holds two items and the reply
        // reads (1/2).
        Player alex = enable(CONFIG + only(Material.STONE, Material.DIAMOND));
        run(alex, "aic start");
        Material first = target();
        server.output.clear();
        handIn(alex, first);
        assertEquals(List.of("[Alex] " + first + " handed in! (1/2)"), server.output);
        // The handed-in item leaves the off hand at once and comes back one tick later.
        assertEquals(Material.AIR, offHand(alex));
        server.getScheduler().tick();
        assertEquals(first, offHand(alex));

        // A wrong item, with the main hand full: one hint, as only the main-hand event counts.
        alex.getInventory().setItemInMainHand(new ItemStack(Material.STICK));
        server.output.clear();
        server.use(alex);
        assertEquals(1, server.output.size());
        assertTrue(server.output.get(0).startsWith("[Alex action bar] Wrong item! Wanted: "));
        // The wrong item did not move the index.
        assertEquals(1, progress().getInt("index", -1));

        server.output.clear();
        handIn(alex, target());
        // An apple put in the off hand before the tick is still there afterwards.
        alex.getInventory().setItemInOffHand(new ItemStack(Material.APPLE));
        server.getScheduler().tick();
        assertEquals(Material.APPLE, offHand(alex));
        assertTrue(server.output.contains("[Alex] Every item is handed in, the challenge is complete!"));
        // Handing in the last item ends the challenge and saves running as false.
        assertFalse(progress().getBoolean("running", true));
    }

    @Test void showBeforeWhileAndAfter() throws Exception {
        Player alex = enable(CONFIG + only(Material.DIAMOND_SWORD));
        run(alex, "aic show");
        assertEquals(List.of("[Alex] No challenge yet, start one with /aic start."), server.output);
        run(alex, "aic start");
        run(alex, "aic show");
        // DIAMOND_SWORD is shown as Diamond Sword.
        assertEquals(List.of("[Alex] Target: Diamond Sword (0/1)"), server.output);
        handIn(alex, Material.DIAMOND_SWORD);
        run(alex, "aic show");
        assertEquals(List.of("[Alex] Every item has been handed in!"), server.output);
    }

    @Test void skipMovesTheTargetToTheEnd() throws Exception {
        Player alex = enable(CONFIG);
        run(alex, "aic start");
        List<String> before = order();
        run(alex, "aic skip");
        assertEquals(List.of("[Alex] " + before.get(0) + " moved to the end of the list."), server.output);
        List<String> after = order();
        // All other items move up one place and the skipped one goes last; the index stays 0, so
        // the new target is the old second item.
        assertEquals(before.subList(1, before.size()), after.subList(0, after.size() - 1));
        assertEquals(before.get(0), after.get(after.size() - 1));
        assertEquals(0, progress().getInt("index", -1));
    }

    @Test void stopKeepsProgressAndResetDeletesIt() throws Exception {
        Player alex = enable(CONFIG);
        run(alex, "aic start");
        handIn(alex, target());
        List<String> order = order();
        run(alex, "aic stop");
        assertEquals(List.of("[Alex] Challenge stopped."), server.output);
        assertFalse(bar().isVisible());
        assertTrue(bar().getPlayers().isEmpty());
        assertFalse(progress().getBoolean("running", true));
        run(alex, "aic start");
        // Starting again after stop keeps the same order and index 1.
        assertEquals(order, order());
        assertEquals(1, progress().getInt("index", -1));
        run(alex, "aic reset");
        assertEquals(List.of("[Alex] Challenge reset, all progress deleted."), server.output);
        assertFalse(Files.exists(data("progress.yml")));
        run(alex, "aic start");
        // A reset lets start build a new order; with 14 items the chance of the same order again
        // is 1 in 14!.
        assertNotEquals(order, order());
        assertEquals(0, progress().getInt("index", -1));
    }

    @Test void timerCommandsAnswerAndShowInTheBar() throws Exception {
        Player alex = enable(CONFIG);
        run(alex, "aic start");
        // Each row gives a subcommand, its reply, and text the bar title must contain, or null to
        // skip the title check. The timer starts off, so the first pause and resume are refused.
        String[][] steps = {
            {"timer pause", "The timer is off.", null}, {"timer resume", "Turn the timer on first: /aic timer on", null},
            {"timer on", "Timer on.", "| Total 00:00:00 | Item 00:00:00 |"}, {"timer on", "The timer is already on.", null},
            {"timer pause", "Timer paused.", "00:00:00 (paused) |"}, {"timer pause", "The timer is already paused.", null},
            {"timer resume", "Timer resumed.", "| Total 00:00:00 |"}, {"timer resume", "The timer is already running.", null},
        };
        for (String[] step : steps) {
            run(alex, "aic " + step[0]);
            assertEquals(List.of("[Alex] " + step[1]), server.output, step[0]);
            if (step[2] != null) assertTrue(title().contains(step[2]), title());
        }
        // The bar shows the running time once a second (20 ticks).
        Thread.sleep(1100);
        for (int i = 0; i < 20; i++) server.getScheduler().tick();
        assertFalse(title().contains("Total 00:00:00"), title());
        run(alex, "aic timer reset");
        assertEquals(List.of("[Alex] Timer reset."), server.output);
        assertTrue(title().contains("Total 00:00:00"), title());
        run(alex, "aic timer off");
        assertEquals(List.of("[Alex] Timer off."), server.output);
        assertTrue(title().contains("| Timer off |"), title());
        run(alex, "aic timer off");
        assertEquals(List.of("[Alex] The timer is already off."), server.output);
        run(alex, "aic timer");
        assertEquals(List.of("[Alex] Usage: /aic timer <on|off|pause|resume|reset>"), server.output);
        run(alex, "aic timer x");
        assertEquals(List.of("[Alex] Unknown option, use on, off, pause, resume or reset."), server.output);
    }

    @Test void timerBanksTimeOverPauseAndNoneWhileDisabled() throws Exception {
        ChallengeTimer timer = new ChallengeTimer();
        // Called before enable, so the 30 ms that follow add nothing to the total.
        timer.resume(true, true);
        Thread.sleep(30);
        timer.pause();
        assertEquals(0, timer.totalElapsed(true));
        timer.enable(true, true);
        Thread.sleep(30);
        timer.pause();
        long banked = timer.totalElapsed(true);
        // Time between enable and pause is banked: at least 30 ms.
        assertTrue(banked >= 30, "banked " + banked);
        Thread.sleep(30);
        // While paused the total stays fixed.
        assertEquals(banked, timer.totalElapsed(true));
        timer.unpause(true, true);
        Thread.sleep(30);
        assertTrue(timer.totalElapsed(true) >= banked + 30);
    }

    @Test void reloadAppliesConfigAndKeepsTheGameRunning() throws Exception {
        Player alex = enable(CONFIG);
        run(alex, "aic start");
        Material first = target();
        // The new config switches to French and blacklists the current target, ready for the
        // reload.
        write("config.yml", "update-check: false\nlanguage: fr\nblacklist: [" + first + "]\n");
        run(alex, "aic timer on");
        Thread.sleep(50);
        run(alex, "aic reload");
        // The 50 ms the timer ran before reload show up in the saved total.
        assertTrue(progress().getLong("timers.totalElapsedMs", 0L) >= 50);
        assertTrue(server.output.contains("[Alex] Config et langues rechargées."), server.output.toString());
        // Reload drops the newly blacklisted item from the running order instead of starting over.
        assertFalse(order().contains(first.name()));
        assertTrue(progress().getBoolean("running", false));
        assertTrue(bar().isVisible());
    }

    @Test void restartResumesOrderIndexAndRunningState() throws Exception {
        Player alex = enable(CONFIG);
        run(alex, "aic start");
        handIn(alex, target());
        // This tick gives the handed-in item back before the shutdown.
        server.getScheduler().tick();
        List<String> order = order();
        server.shutdown();
        // Disabling the plugin left no task queued.
        assertTrue(server.getScheduler().getPendingTasks().isEmpty());
        Player back = enable(null);
        // 14 items: the 19 Materials minus AIR, WATER, BEDROCK, the spawn egg and INFESTED_STONE.
        // The index is 1 after one hand-in.
        assertTrue(server.output.contains("[INFO] [AllItemsMini] AllItemsMini enabled; items=14, index=1, running=true"));
        assertEquals(order, order());
        assertTrue(bar().isVisible());
        assertEquals(Set.of(back), bar().getPlayers());
    }

    @Test void progressWithUnknownMaterialDropsItAndClampsTheIndex() throws Exception {
        // Written before enable. Three entries with index 3; dropping the unknown one leaves two,
        // and the index is lowered to 2, the new item count.
        write("progress.yml", "order: [STONE, NO_SUCH_ITEM, DIRT]\nindex: 3\nrunning: false\n");
        enable(CONFIG);
        assertTrue(server.output.contains("[WARNING] [AllItemsMini] Ignoriere unbekanntes Material in progress.yml: NO_SUCH_ITEM"));
        assertTrue(server.output.contains("[INFO] [AllItemsMini] AllItemsMini enabled; items=2, index=2, running=false"));
    }

    @Test void permissionAndTabCompletion() throws Exception {
        Player alex = enable(CONFIG);
        Player bob = server.join("Bob", false);
        run(bob, "aic start");
        assertEquals(List.of("[Bob] You don't have permission to do that."), server.output);
        // No progress file exists, so Bob's start did nothing.
        assertFalse(Files.exists(data("progress.yml")));
        assertEquals(List.of(), server.tabComplete(bob, "aic "));
        // ST matches start and stop regardless of case.
        assertEquals(List.of("start", "stop"), server.tabComplete(alex, "aic ST"));
        assertEquals(List.of("on", "off"), server.tabComplete(alex, "aic timer o"));
        assertEquals(List.of(), server.tabComplete(alex, "aic show x"));
    }

    @Test void languagesHoldEveryKeyAndFormatCleanly() throws Exception {
        // Only "language: en" contains "en", so this just switches the language to French.
        Player alex = enable(CONFIG.replace("en", "fr"));
        run(alex, "aic");
        assertEquals("[Alex] /aic start - lancer ou reprendre le défi", server.output.get(0));
        write("config.yml", "update-check: false\nlanguage: xx\n");
        run(alex, "aic reload");
        run(alex, "aic");
        // The unknown language xx falls back to English.
        assertEquals("[Alex] /aic start - start or continue the challenge", server.output.get(0));

        MessageProvider messages = new MessageProvider(plugin);
        for (Lang lang : Lang.values()) {
            YamlConfiguration file = YamlConfiguration.loadConfiguration(new InputStreamReader(
                    plugin.getResource("lang/" + lang.getFileName() + ".yml"), StandardCharsets.UTF_8));
            messages.setLanguage(lang);
            for (Msg msg : Msg.values()) {
                assertNotNull(file.getString(msg.getKey()), lang + " " + msg);
                // Seven arguments of mixed types go to every message in every language; the check
                // below expects no output line to report "Invalid format".
                messages.format(msg, "a", "b", 1, 2, "e", "f", "g");
            }
        }
        assertTrue(server.output.stream().noneMatch(line -> line.contains("Invalid format")), server.output.toString());
    }

    @Test void opGetsTheUpdateNoticeTwoSecondsAfterJoining() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the config is written.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Two versions with the newest first; 1.2.0 is above the plugin's 1.0.0, and its first
        // file gives the download URL.
        byte[] body = ("[{\"version_number\":\"1.2.0\",\"files\":[{\"url\":\"http://127.0.0.1/AllItemsMini-1.2.0.jar\"}]},"
                + "{\"version_number\":\"1.0.0\",\"files\":[]}]").getBytes(StandardCharsets.UTF_8);
        // The base from update-api plus /project/<id>/version, the path UpdateChecker requests.
        http.createContext("/v2/project/allitemsmini-mini-all-items-challenge/version", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        try {
            server = new Server(dir.toFile());
            write("config.yml", "language: en\nupdate-api: http://127.0.0.1:" + http.getAddress().getPort() + "/v2\n");
            server.load(getClass().getClassLoader());
            // The answer comes in on another thread: players join again until it is there.
            for (int tries = 0; tries < 100; tries++) {
                Player alex = server.join("Alex", true);
                Player bob = server.join("Bob", false);
                server.output.clear();
                // At 20 ticks a second the notice is due at tick 40, so 39 ticks must stay silent.
                for (int i = 0; i < 39; i++) server.getScheduler().tick();
                assertEquals(List.of(), server.output);
                server.getScheduler().tick();
                // Only Alex, the op, gets both lines; Bob gets none.
                if (!server.output.isEmpty()) {
                    assertEquals(List.of("[Alex] A new version is out: 1.2.0 (you run 1.0.0)",
                            "[Alex] Download: http://127.0.0.1/AllItemsMini-1.2.0.jar"), server.output);
                    return;
                }
                // No notice means the reply had not arrived yet; both players leave and rejoin up
                // to 100 times, 50 ms apart.
                server.quit(alex);
                server.quit(bob);
                Thread.sleep(50);
            }
            fail("no update notice");
        } finally {
            // Zero stops the HTTP server at once, even if the plugin never called it.
            http.stop(0);
        }
    }

    @Test void versionsCompareByNumberAndAFailedCheckOnlyWarns() throws Exception {
        // Parts compare as numbers: 10 is above 9 in the third place.
        assertTrue(UpdateChecker.compareVersions("1.0.10", "1.0.9") > 0);
        assertEquals(0, UpdateChecker.compareVersions("1.0.0", "1.0.0"));
        // Port 9 on localhost is expected to refuse the connection, so the check fails; the loop
        // below waits up to 5 s for the warning.
        enable("language: en\nupdate-api: http://127.0.0.1:9\n");
        String warning = "[WARNING] [AllItemsMini] Update check failed";
        for (int i = 0; i < 100 && server.output.stream().noneMatch(l -> l.startsWith(warning)); i++) Thread.sleep(50);
        // Exactly one warning line is expected for the failed check.
        assertEquals(1, server.output.stream().filter(l -> l.startsWith(warning)).count(), server.output.toString());
    }

    @Test void quitBeforeTheNextTickGivesTheParkedItemBack() throws Exception {
        Player alex = enable(CONFIG);
        run(alex, "aic start");
        Material first = target();
        handIn(alex, first);
        server.quit(alex);
        // Quitting gives the handed-in item back at once.
        assertEquals(first, offHand(alex));
        alex.getInventory().setItemInOffHand(null);
        server.getScheduler().tick();
        // The tick after that does not put the item back a second time.
        assertEquals(Material.AIR, offHand(alex));
    }
}
