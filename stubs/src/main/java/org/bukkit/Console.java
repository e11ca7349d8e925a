// Stand-in for the Paper server's console (stubs/): loads the plugin jars named on its command line,
// runs 20 ticks a second and, between two ticks, one line read from standard input.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class Console implements CommandSender {
    private static final long TICK_NANOS = 50_000_000L;
    private final Server server;

    Console(Server server) { this.server = server; }

    @Override public void sendMessage(String message) { server.print(message); }

    @Override public boolean hasPermission(String permission) { return true; }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."));
        for (String jar : args) {
            server.load(new URLClassLoader(new URL[] {new File(jar).toURI().toURL()}, Console.class.getClassLoader()));
        }
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) lines.add(line);
            } catch (IOException ex) {
                server.print("Console input failed: " + ex);
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        for (long next = System.nanoTime() + TICK_NANOS; ; next += TICK_NANOS) {
            String line = lines.poll();
            try {
                if (line != null && line.trim().equals("stop")) break;
                if (line != null && !line.isBlank()) server.getConsole().run(line);
                server.getScheduler().tick();
            } catch (RuntimeException ex) {
                server.print("Error: " + ex);
            }
            Thread.sleep(Math.max(0L, (next - System.nanoTime()) / 1_000_000L));
        }
        server.shutdown();
        System.exit(0);
    }

    /** One console line: a test command (join, quit, as, tab, hand, use, bar) or a server command. */
    void run(String line) {
        String[] w = line.split(" ", 3);
        // Here join, quit, as, tab, hand, use and bar are run by this class itself, and any other
        // line goes to dispatch; a real Paper console sends every line to the server's own command
        // handling.
        switch (w[0]) {
            case "join" -> server.join(w[1], w.length > 2 && w[2].equals("op"));
            case "quit" -> server.quit(player(w[1]));
            case "as" -> server.dispatch(player(w[1]), w[2]);
            case "tab" -> server.print(server.tabComplete(player(w[1]), w[2]).toString());
            case "hand" -> {
                String[] hand = w[2].split(" ");
                ItemStack item = new ItemStack(Material.valueOf(hand[1].toUpperCase(Locale.ROOT)));
                if (hand[0].equals("main")) player(w[1]).getInventory().setItemInMainHand(item);
                else player(w[1]).getInventory().setItemInOffHand(item);
            }
            case "use" -> server.use(player(w[1]));
            case "bar" -> server.getBossBars().forEach((key, bar) -> server.print(key + ": " + bar.getTitle()
                    + " | progress " + bar.getProgress() + " | " + (bar.isVisible() ? "visible" : "hidden")
                    + " | seen by " + bar.getPlayers().stream().map(Player::getName).toList()));
            default -> server.dispatch(this, line);
        }
    }

    private Player player(String name) { return Objects.requireNonNull(server.getPlayer(name), "no player " + name); }
}
