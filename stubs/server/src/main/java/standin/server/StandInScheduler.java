// Part of the Minecraft server stand-in (stubs/server): the scheduler. Sync tasks run on the
// main thread at their tick; async tasks run on threads, at once or at their tick.
package standin.server;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Tasks wait in one list guarded by this object's lock. Each tick() call advances the tick count,
 * collects the tasks that are due and reschedules the repeating ones, then runs them outside the
 * lock: sync bodies on the calling thread, async ones on a daemon pool.
 */
final class StandInScheduler implements BukkitScheduler {
  private final ExecutorService pool = Executors.newCachedThreadPool(new ThreadFactory() {
    public Thread newThread(Runnable r) {
      Thread t = new Thread(r, "async");
      t.setDaemon(true);
      return t;
    }
  });
  private final List<Task> tasks = new ArrayList<>();
  private long current;
  private int lastId;

  final class Task implements BukkitTask {
    final int id;
    final Plugin owner;
    final Runnable body;
    final long period;
    final boolean async;
    long next;
    volatile boolean cancelled;

    Task(int id, Plugin owner, Runnable body, long next, long period, boolean async) {
      this.id = id;
      this.owner = owner;
      this.body = body;
      this.next = next;
      this.period = period;
      this.async = async;
    }

    public int getTaskId() {
      return id;
    }

    void run() {
      if (cancelled) return;
      if (!async) {
        call();
        return;
      }
      pool.execute(new Runnable() {
        public void run() {
          call();
        }
      });
    }

    private void call() {
      try {
        body.run();
      } catch (Throwable t) {
        Main.print("[ERREUR] Tâche de " + owner.getName() + " en échec : " + t);
        t.printStackTrace(Main.out);
      }
    }
  }

  private synchronized Task add(Plugin plugin, Runnable r, long delay, long period, boolean async) {
    // As on the real server, a sync task never runs before the next tick; an async one with no
    // delay starts at once.
    Task t = new Task(++lastId, plugin, r, current + Math.max(async ? 0 : 1, delay), period, async);
    if (async && delay <= 0) {
      if (period > 0) {
        t.next = current + period;
        tasks.add(t);
      }
      t.run();
    } else {
      tasks.add(t);
    }
    return t;
  }

  /** One tick: every task that has come due, in the order they were made. */
  void tick() {
    List<Task> due = new ArrayList<>();
    synchronized (this) {
      current++;
      for (Iterator<Task> it = tasks.iterator(); it.hasNext();) {
        Task t = it.next();
        if (t.next > current) continue;
        due.add(t);
        if (t.period > 0) t.next = current + t.period;
        else it.remove();
      }
    }
    for (Task t : due) t.run();
  }

  synchronized long current() {
    return current;
  }

  void shutdown() {
    pool.shutdown();
    try {
      pool.awaitTermination(5, TimeUnit.SECONDS);
    } catch (InterruptedException ignored) {
    }
  }

  public BukkitTask runTask(Plugin plugin, Runnable task) {
    return add(plugin, task, 0, 0, false);
  }

  public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
    return add(plugin, task, 0, 0, true);
  }

  public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
    return add(plugin, task, delay, 0, false);
  }

  public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
    // A period of zero or less repeats every tick here; the real server turns zero into one but
    // runs a negative period only once.
    return add(plugin, task, delay, Math.max(1, period), false);
  }

  public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
    return add(plugin, task, delay, Math.max(1, period), true);
  }

  public synchronized void cancelTask(int taskId) {
    for (Iterator<Task> it = tasks.iterator(); it.hasNext();) {
      Task t = it.next();
      if (t.id == taskId) {
        t.cancelled = true;
        it.remove();
      }
    }
  }

  public synchronized void cancelTasks(Plugin plugin) {
    for (Iterator<Task> it = tasks.iterator(); it.hasNext();) {
      Task t = it.next();
      if (t.owner == plugin) {
        t.cancelled = true;
        it.remove();
      }
    }
  }
}
