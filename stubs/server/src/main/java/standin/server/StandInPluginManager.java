// Part of the Minecraft server stand-in (stubs/server): plugins by name, event handlers found
// from @EventHandler methods, and permissions with their defaults.
package standin.server;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPluginLoader;

final class StandInPluginManager implements PluginManager {
  final Map<String, Plugin> plugins = new LinkedHashMap<>();
  private final List<Object[]> handlers = new CopyOnWriteArrayList<>();
  private final Map<String, Permission> permissions = new ConcurrentHashMap<>();
  private final Main server;
  final JavaPluginLoader loader;

  StandInPluginManager(Main server) {
    this.server = server;
    this.loader = new JavaPluginLoader(server);
  }

  public Plugin getPlugin(String name) {
    return plugins.get(name);
  }

  public void registerEvents(Listener listener, Plugin plugin) {
    // Only public methods are scanned, so a private @EventHandler is never called, whereas Bukkit
    // also scans declared methods; a disabled plugin is not refused either, while Bukkit throws
    // for it.
    for (Method m : listener.getClass().getMethods()) {
      EventHandler h = m.getAnnotation(EventHandler.class);
      if (h != null && m.getParameterTypes().length == 1 && Event.class.isAssignableFrom(m.getParameterTypes()[0]))
        handlers.add(new Object[] { plugin, listener, m, h });
    }
  }

  /** Priority by priority, skipping cancelled events for handlers that ignore them. */
  public void callEvent(Event event) {
    for (EventPriority priority : EventPriority.values())
      for (Object[] h : handlers) {
        Plugin plugin = (Plugin) h[0];
        Method m = (Method) h[2];
        EventHandler eh = (EventHandler) h[3];
        if (eh.priority() != priority || !plugin.isEnabled() || !m.getParameterTypes()[0].isInstance(event)) continue;
        if (eh.ignoreCancelled() && event instanceof Cancellable && ((Cancellable) event).isCancelled()) continue;
        try {
          m.invoke(h[1], event);
        } catch (InvocationTargetException e) {
          Main.print("[ERREUR] " + plugin.getName() + " en échec sur " + event.getClass().getSimpleName() + " : " + e.getCause());
          e.getCause().printStackTrace(Main.out);
        } catch (IllegalAccessException e) {
          Main.print("[ERREUR] " + e);
        }
      }
  }

  public void disablePlugin(Plugin plugin) {
    if (!plugin.isEnabled()) return;
    try {
      loader.disablePlugin(plugin);
    } catch (Throwable t) {
      Main.print("[ERREUR] Arrêt de " + plugin.getName() + " en échec : " + t);
      t.printStackTrace(Main.out);
    }
    for (Object[] h : handlers)
      if (h[0] == plugin) handlers.remove(h);
    server.getScheduler().cancelTasks(plugin);
    server.forget(plugin);
  }

  public Permission getPermission(String name) {
    return permissions.get(name.toLowerCase());
  }

  public void addPermission(Permission perm) {
    if (permissions.putIfAbsent(perm.getName().toLowerCase(), perm) != null)
      throw new IllegalArgumentException("La permission " + perm.getName() + " existe déjà");
  }
}
