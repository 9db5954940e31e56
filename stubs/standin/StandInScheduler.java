/* Part of the stand-in Paper server (not part of the plug-in). */
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/** Runs tasks by ticks on the thread that calls {@link #tick()}. */
public final class StandInScheduler implements BukkitScheduler {

    private final List<Task> tasks = new ArrayList<>();
    private final Logger log;
    private long currentTick;

    StandInScheduler(Logger log) { this.log = log; }

    private final class Task implements BukkitTask {
        final Plugin plugin;
        final Runnable body;
        final long period;
        long next;
        boolean cancelled;

        Task(Plugin plugin, Runnable body, long delay, long period) {
            this.plugin = plugin;
            this.body = body;
            this.period = period;
            this.next = currentTick + Math.max(1, delay);
        }

        @Override public boolean isCancelled() { return cancelled; }
        @Override public void cancel() { cancelled = true; }
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) { return add(new Task(plugin, task, 0, 0)); }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // A negative period repeats every tick here; Paper runs such a task only once.
        return add(new Task(plugin, task, delay, Math.max(1, period)));
    }

    private Task add(Task t) {
        tasks.add(t);
        return t;
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        for (Task t : tasks) if (t.plugin == plugin) t.cancel();
    }

    /** Advances one tick and runs every task that is due. */
    void tick() {
        currentTick++;
        for (Task t : new ArrayList<>(tasks)) {
            if (t.cancelled || t.next > currentTick) continue;
            if (t.period > 0) t.next += t.period; else t.cancel();
            try {
                t.body.run();
            } catch (RuntimeException e) {
                log.log(Level.WARNING, "Task of " + t.plugin.getName() + " generated an exception", e);
            }
        }
        tasks.removeIf(t -> t.cancelled);
    }
}
