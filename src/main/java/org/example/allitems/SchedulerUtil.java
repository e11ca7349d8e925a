package org.example.allitems;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

/**
 * Runs the plugin's tasks on the server's scheduler. The player names the entity that a task is
 * about; the server's main thread runs every task, so it does not pick the thread.
 */
final class SchedulerUtil {
    /** Stops a repeating task; callers keep this rather than the scheduler's own task type. */
    interface CancelHandle {
        void cancel();
    }

    private SchedulerUtil() {
    }

    /** Runs the task on the next tick. */
    static void runForEntity(@NotNull Plugin plugin, @NotNull Player player, @NotNull Runnable task) {
        Bukkit.getScheduler().runTask(plugin, task);
    }

    static void runForEntityLater(@NotNull Plugin plugin, @NotNull Player player, @NotNull Runnable task, long delayTicks) {
        // Delay is in server ticks at 20 a second, so 40 ticks is two seconds.
        Bukkit.getScheduler().runTaskLater(plugin, task, delayTicks);
    }

    @NotNull
    static CancelHandle runGlobalTimer(@NotNull Plugin plugin, @NotNull Runnable task, long delayTicks, long periodTicks) {
        // runTaskTimer runs once here and the handle keeps that task's cancel, so it stops this
        // timer alone.
        return Bukkit.getScheduler().runTaskTimer(plugin, task, delayTicks, periodTicks)::cancel;
    }
}
