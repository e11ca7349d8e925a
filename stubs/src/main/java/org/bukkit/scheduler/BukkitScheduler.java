// Stand-in for the Paper server API (stubs/): only what AllItemsMini and the bStats client call.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

/** Runs tasks by server ticks; the server calls tick() 20 times a second. */
public final class BukkitScheduler {
    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    private final class Task implements BukkitTask {
        private final Runnable body;
        private final long period;
        private long due;

        Task(Runnable body, long delay, long period) {
            this.body = body;
            this.period = period;
            this.due = currentTick + Math.max(1L, delay);
        }

        @Override public void cancel() { tasks.remove(this); }
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) { return runTaskLater(plugin, task, 1L); }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return runTaskTimer(plugin, task, delay, 0L); }

    /** A period of 0 or less runs the task once. */
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // On a real server a period of 0 repeats every tick; only a negative one runs once.
        Task t = new Task(task, delay, period);
        tasks.add(t);
        return t;
    }

    public List<BukkitTask> getPendingTasks() { return List.copyOf(tasks); }

    /** One tick: each task that is due runs, in the order it was scheduled. */
    public void tick() {
        currentTick++;
        for (Task t : List.copyOf(tasks)) {
            if (t.due > currentTick || !tasks.contains(t)) continue;
            if (t.period > 0) t.due = currentTick + t.period;
            else tasks.remove(t);
            t.body.run();
        }
    }
}
