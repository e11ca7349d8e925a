/*
 * Routes a subcommand, chosen by the first argument, to the matching plugin method. Most branches
 * go through safe, so an exception becomes an error message for the sender plus a logged stack
 * trace instead of propagating. Tab completion is served from two fixed lists. All user-facing
 * text is resolved through MessageProvider.
 */
package org.example.allitems;

import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;

final class CommandHandler {
    private final AllItemsMini plugin;
    private final MessageProvider messages;

    CommandHandler(@NotNull AllItemsMini plugin, @NotNull MessageProvider messages) {
        this.plugin = plugin;
        this.messages = messages;
    }

    /**
     * Returns true on every path; unknown subcommands and an empty argument list both get the help
     * lines.
     */
    boolean handle(@NotNull CommandSender sender, @NotNull String[] args) {
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }
        
        // Lowercasing with Locale.ROOT lets "START" match "start" without locale-specific case
        // rules changing the result.
        String sub = args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            // The start broadcast goes to everyone only after startGame returns normally; stop and
            // reset reply only to the sender.
            case "start" -> safe(sender, () -> {
                plugin.startGame();
                Bukkit.broadcastMessage(messages.format(Msg.BROADCAST_START));
            });
            case "stop" -> safe(sender, () -> {
                plugin.stopGame();
                sender.sendMessage(messages.format(Msg.CMD_STOPPED));
            });
            case "reset" -> safe(sender, () -> {
                plugin.resetGame();
                sender.sendMessage(messages.format(Msg.CMD_RESET));
            });
            // Not wrapped in safe, so an exception thrown by showTargetTo reaches the caller.
            case "show" -> plugin.showTargetTo(sender);
            case "skip" -> safe(sender, () -> plugin.skipCurrent(sender));
            // The whole args array is passed on, so handleTimerCommand reads the option itself,
            // starting at args[1].
            case "timer" -> safe(sender, () -> plugin.handleTimerCommand(sender, args));
            case "reload" -> safe(sender, () -> plugin.performReload(sender));
            default -> sendHelp(sender);
        }
        
        return true;
    }
    
    private void sendHelp(@NotNull CommandSender s) {
        s.sendMessage(messages.format(Msg.HELP_START));
        s.sendMessage(messages.format(Msg.HELP_STOP));
        s.sendMessage(messages.format(Msg.HELP_RESET));
        s.sendMessage(messages.format(Msg.HELP_SHOW));
        s.sendMessage(messages.format(Msg.HELP_SKIP));
        s.sendMessage(messages.format(Msg.HELP_TIMER));
        s.sendMessage(messages.format(Msg.HELP_RELOAD));
    }

    private static final List<String> SUB_COMMANDS = List.of("start", "stop", "reset", "show", "skip", "timer", "reload");
    private static final List<String> TIMER_OPTIONS = List.of("on", "off", "start", "stop", "reset");

    /**
     * Example: ["ti"] gives ["timer"], ["timer", "s"] gives ["start", "stop"], and any other shape
     * gives an empty list.
     */
    @NotNull List<String> complete(@NotNull String[] args) {
        if (args.length == 1) {
            return filter(SUB_COMMANDS, args[0]);
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("timer")) {
            return filter(TIMER_OPTIONS, args[1]);
        }
        return List.of();
    }

    /**
     * Prefix match against the lowercased input, since every option is already lowercase; empty
     * input matches every option.
     */
    private static List<String> filter(List<String> options, String input) {
        String lower = input.toLowerCase(Locale.ROOT);
        return options.stream()
                      .filter(s -> s.startsWith(lower))
                      .collect(Collectors.toList());
    }

    /**
     * Catches Exception only, so an Error still propagates.
     */
    private void safe(@NotNull CommandSender sender, @NotNull Runnable action) {
        try {
            action.run();
        } catch (Exception ex) {
            sender.sendMessage(messages.format(Msg.SAFE_ERROR));
            plugin.getLogger().log(Level.SEVERE, "Command execution failed", ex);
        }
    }
}
