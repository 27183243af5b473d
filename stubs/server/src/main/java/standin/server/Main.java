/*
 * Stand-in for a Minecraft server (Spigot/Paper), which cannot be had here: just enough of one to
 * load and run the plugins in plugins/ of the working folder. All their jars share one class
 * loader, as plugins see each other's classes on a real server. The server ticks 20 times a
 * second and reads console lines (see README): plugin commands, fake players, ticks, proxy
 * messages, reload and stop. Everything a player sees, every command a plugin dispatches and
 * every plugin message a plugin sends is printed.
 */
package standin.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.jar.JarFile;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.google.gson.Gson;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.plugin.messaging.PluginMessageListenerRegistration;

public final class Main implements Server, Messenger {
  static PrintStream out;

  private final StandInScheduler scheduler = new StandInScheduler();
  private final StandInPluginManager plugins = new StandInPluginManager(this);
  private final List<StandInPlayer> online = new CopyOnWriteArrayList<>();
  /** Permissions given or taken at the console, by lowercased player name. */
  private final Map<String, Map<String, Boolean>> perms = new ConcurrentHashMap<>();
  private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
  private final List<PluginMessageListenerRegistration> incoming = new CopyOnWriteArrayList<>();
  private final Map<String, Plugin> outgoing = new ConcurrentHashMap<>();
  private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
  private final boolean onlineMode;
  private final ConsoleCommandSender console = new ConsoleCommandSender() {
    public void sendMessage(String message) {
      for (String line : message.split("\n")) print("[console] " + ChatColor.stripColor(line));
    }

    // Even a permission whose default is false is granted here, whereas Bukkit's console, being an
    // operator, is refused such a permission unless it is given.
    public boolean hasPermission(String name) {
      return true; // the console holds every permission
    }

    public String getName() {
      return "CONSOLE";
    }
  };

  private Main() {
    Properties props = new Properties();
    try (InputStream in = new FileInputStream("server.properties")) {
      props.load(in);
    } catch (Exception ignored) {
      // No server.properties: the defaults of a new server.
    }
    onlineMode = !"false".equalsIgnoreCase(props.getProperty("online-mode", "true").trim());
  }

  static void print(String line) {
    out.println(line);
  }

  public static void main(String[] args) throws Exception {
    out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
    System.setOut(out);
    Logger root = Logger.getLogger("");
    for (Handler h : root.getHandlers()) root.removeHandler(h);
    root.addHandler(new Handler() {
      public void publish(LogRecord r) {
        if (!isLoggable(r)) return;
        print("[" + r.getLevel() + "] [" + r.getLoggerName() + "] " + r.getMessage());
        if (r.getThrown() != null) r.getThrown().printStackTrace(out);
      }

      public void flush() {
      }

      public void close() {
      }
    });
    final Main server = new Main();
    Bukkit.setServer(server);
    print("Serveur Minecraft (stand-in) dans " + new File(".").getAbsoluteFile().getParent()
        + ", online-mode=" + server.onlineMode);
    server.loadPlugins();
    Thread reader = new Thread(new Runnable() {
      public void run() {
        try {
          BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
          String line;
          while ((line = in.readLine()) != null) server.lines.add(line);
        } catch (Exception ignored) {
        }
        server.lines.add("stop"); // end of input stops the server
      }
    }, "console");
    reader.setDaemon(true);
    reader.start();
    print("Prêt. Lignes de console : voir README.");
    while (true) {
      long start = System.currentTimeMillis();
      String line;
      while ((line = server.lines.poll()) != null) server.console(line.replaceAll("^\\s+", ""));
      server.scheduler.tick();
      Thread.sleep(Math.max(1, 50 - (System.currentTimeMillis() - start)));
    }
  }

  /** Every jar of plugins/, loaded in one class loader, dependencies first, then enabled. */
  private void loadPlugins() throws Exception {
    File[] jars = new File("plugins").listFiles();
    List<File> files = new ArrayList<>();
    if (jars != null) for (File f : jars) if (f.getName().endsWith(".jar")) files.add(f);
    Collections.sort(files);
    List<URL> urls = new ArrayList<>();
    Map<String, Object[]> found = new LinkedHashMap<>();
    for (File f : files) {
      try (JarFile jar = new JarFile(f)) {
        PluginDescriptionFile d = new PluginDescriptionFile(jar.getInputStream(jar.getEntry("plugin.yml")));
        found.put(d.getName(), new Object[] { f, d });
        urls.add(f.toURI().toURL());
      } catch (Exception e) {
        print("[ERREUR] " + f.getName() + " n'est pas un plugin : " + e);
      }
    }
    ClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), Main.class.getClassLoader());
    while (!found.isEmpty()) {
      String next = null;
      for (Map.Entry<String, Object[]> e : found.entrySet()) {
        PluginDescriptionFile d = (PluginDescriptionFile) e.getValue()[1];
        List<String> needs = new ArrayList<>(d.getDepend());
        needs.addAll(d.getSoftDepend());
        // Names that are not among the jars found are dropped, so a plugin whose hard depend is
        // absent still loads here, where Bukkit refuses to load it; loadbefore is not read at all.
        needs.retainAll(found.keySet());
        if (needs.isEmpty()) {
          next = e.getKey();
          break;
        }
      }
      if (next == null) next = found.keySet().iterator().next(); // a loop of dependencies
      Object[] entry = found.remove(next);
      PluginDescriptionFile d = (PluginDescriptionFile) entry[1];
      try {
        Plugin p = plugins.loader.loadPlugin((File) entry[0], d, loader, Logger.getLogger(d.getName()));
        plugins.plugins.put(d.getName(), p);
        for (Map.Entry<String, Map<String, Object>> c : d.getCommands().entrySet()) {
          PluginCommand command = new PluginCommand(c.getKey(), p);
          Object aliases = c.getValue().get("aliases");
          // A plugin loaded later with the same command name or alias overwrites the earlier one;
          // Bukkit keeps the first and reaches the others only through a "plugin:command" label,
          // which is never registered here.
          if (aliases instanceof List) for (Object a : (List<?>) aliases) commands.put(String.valueOf(a).toLowerCase(), command);
          else if (aliases != null) commands.put(String.valueOf(aliases).toLowerCase(), command);
          commands.put(c.getKey().toLowerCase(), command);
        }
        for (Permission perm : d.getPermissions())
          if (plugins.getPermission(perm.getName()) == null) plugins.addPermission(perm);
      } catch (Throwable t) {
        print("[ERREUR] Chargement de " + d.getName() + " impossible : " + t);
        t.printStackTrace(out);
      }
    }
    for (Plugin p : new ArrayList<>(plugins.plugins.values())) {
      print("Activation de " + p.getName() + " " + p.getDescription().getVersion());
      try {
        plugins.loader.enablePlugin(p);
      } catch (Throwable t) {
        print("[ERREUR] Activation de " + p.getName() + " en échec : " + t);
        t.printStackTrace(out);
        plugins.disablePlugin(p);
      }
    }
  }

  /* ------------------------------------------------------------------------
   * Console
   * ---------------------------------------------------------------------- */

  private void console(String line) {
    if (line.isEmpty()) return;
    String[] w = line.split("\\s+");
    String rest = w.length > 2 ? line.split("\\s+", 3)[2] : "";
    StandInPlayer p = w.length > 1 ? player(w[1]) : null;
    try {
      if (w[0].equals("stop")) {
        stop();
      } else if (w[0].equals("reload")) {
        // As the server's /reload: every plugin stops and is loaded again; players stay online.
        disableAll();
        loadPlugins();
        print("Plugins rechargés.");
      } else if (w[0].equals("tick")) {
        int n = w.length > 1 ? Integer.parseInt(w[1]) : 1;
        for (int i = 0; i < n; i++) scheduler.tick();
        print(n + " tick(s) joués, tick " + scheduler.current());
      } else if (w[0].equals("join")) {
        if (p != null) {
          print(p.getName() + " est déjà en ligne");
          return;
        }
        p = new StandInPlayer(this, w[1], w.length > 2 ? w[2] : "127.0.0.1");
        online.add(p);
        print(p.getName() + " rejoint le serveur (" + p.getUniqueId() + ")");
        plugins.callEvent(new PlayerJoinEvent(p, null));
      } else if (w[0].equals("perm")) {
        Map<String, Boolean> set = perms.get(w[1].toLowerCase());
        if (set == null) perms.put(w[1].toLowerCase(), set = new ConcurrentHashMap<>());
        set.put(w[2], w.length < 4 || !w[3].equalsIgnoreCase("off"));
        print("Permission " + w[2] + " de " + w[1] + " : " + set.get(w[2]));
      } else if (p == null && Arrays.asList("quit", "move", "as", "click", "proxy").contains(w[0])) {
        print("Pas de joueur en ligne nommé " + (w.length > 1 ? w[1] : "?"));
      } else if (w[0].equals("quit")) {
        plugins.callEvent(new PlayerQuitEvent(p, null));
        online.remove(p);
        p.online = false;
        print(p.getName() + " quitte le serveur");
      } else if (w[0].equals("move")) {
        Location from = p.location;
        Location to = new Location(from.getX() + 1, 64, 0.5, 0f, 0f);
        PlayerMoveEvent e = new PlayerMoveEvent(p, from, to);
        plugins.callEvent(e);
        if (!e.isCancelled()) p.location = to;
      } else if (w[0].equals("as")) {
        if (!run(p, rest)) p.print("Commande inconnue.");
      } else if (w[0].equals("tab")) {
        CommandSender who = w[1].equalsIgnoreCase("console") ? console : p;
        String[] parts = rest.replaceFirst("^/", "").split(" ", -1);
        PluginCommand c = commands.get(parts[0].toLowerCase());
        if (who == null || c == null) print("Rien à compléter");
        else print("[complétion] " + c.tabComplete(who, parts[0], Arrays.copyOfRange(parts, 1, parts.length)));
      } else if (w[0].equals("click")) {
        if (p.open == null) {
          print(p.getName() + " n'a pas de menu ouvert");
          return;
        }
        InventoryClickEvent e = new InventoryClickEvent(p.open, p, Integer.parseInt(w[2]));
        plugins.callEvent(e);
        if (!e.isCancelled()) p.print("prend l'objet de la case " + w[2]);
      } else if (w[0].equals("proxy")) {
        proxy(p, rest);
      } else if (!run(console, line)) {
        print("Commande inconnue : " + w[0]);
      }
    } catch (Exception e) {
      print("[ERREUR] " + line + " : " + e);
      e.printStackTrace(out);
    }
  }

  private StandInPlayer player(String name) {
    for (StandInPlayer p : online) if (p.getName().equalsIgnoreCase(name)) return p;
    return null;
  }

  private boolean run(CommandSender sender, String commandLine) {
    String[] parts = commandLine.replaceFirst("^/", "").split(" ");
    PluginCommand c = commands.get(parts[0].toLowerCase());
    if (c == null) return false;
    try {
      // Unlike Bukkit's PluginCommand, nothing checks the permission key from plugin.yml and no
      // usage message follows a false result; the result is ignored, and run reports true once the
      // command exists.
      c.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    } catch (Throwable t) {
      print("[ERREUR] Commande " + commandLine + " en échec : " + t);
      t.printStackTrace(out);
    }
    return true;
  }

  private void disableAll() {
    List<Plugin> all = new ArrayList<>(plugins.plugins.values());
    Collections.reverse(all);
    for (Plugin p : all) plugins.disablePlugin(p);
  }

  private void stop() {
    disableAll();
    scheduler.shutdown();
    print("Serveur arrêté.");
    out.flush();
    System.exit(0);
  }

  boolean permission(String player, String node) {
    Map<String, Boolean> set = perms.get(player.toLowerCase());
    Boolean given = set == null ? null : set.get(node);
    if (given != null) return given;
    // Fake players are never operators: a permission nobody registered is an operator's one.
    Permission perm = plugins.getPermission(node);
    return (perm == null ? PermissionDefault.OP : perm.getDefault()).getValue(false);
  }

  /* ------------------------------------------------------------------------
   * Proxy messages on quanotor:main, in the format Relay documents: the HMAC-SHA256 of the JSON
   * text made with the server key, then the JSON text, which holds "t" and the body's fields.
   * ---------------------------------------------------------------------- */

  /** rest is "type [key=<hex>] [json body]"; the key is by default the one in data.yml. */
  private void proxy(StandInPlayer via, String rest) {
    String[] w = rest.split("\\s+", 2);
    String key = dataKey(), body = w.length > 1 ? w[1].trim() : "";
    if (body.startsWith("key=")) {
      String[] k = body.split("\\s+", 2);
      key = k[0].substring(4);
      body = k.length > 1 ? k[1] : "";
    }
    Map<String, Object> msg = new LinkedHashMap<>();
    msg.put("t", w[0]);
    if (!body.isEmpty())
      for (Map.Entry<?, ?> e : ((Map<?, ?>) new Gson().fromJson(body, Map.class)).entrySet()) msg.put(String.valueOf(e.getKey()), e.getValue());
    byte[] json = new Gson().toJson(msg).getBytes(StandardCharsets.UTF_8);
    byte[] mac = hmac(key, json);
    byte[] raw = Arrays.copyOf(mac, mac.length + json.length);
    System.arraycopy(json, 0, raw, mac.length, json.length);
    print("[proxy → " + via.getName() + "] " + new String(json, StandardCharsets.UTF_8));
    for (PluginMessageListenerRegistration r : incoming)
      if (r.getChannel().equals("quanotor:main") && r.getPlugin().isEnabled())
        r.getListener().onPluginMessageReceived("quanotor:main", via, raw);
  }

  void pluginMessage(StandInPlayer via, String channel, byte[] raw, boolean declared) {
    if (!outgoing.containsKey(channel))
      throw new IllegalArgumentException("Canal " + channel + " non enregistré en sortie");
    if (!declared) {
      print("[" + via.getName() + " → proxy] " + channel + " : canal non déclaré, message perdu");
      return;
    }
    String text = raw.length + " octets, signature inconnue";
    if (raw.length > 32) {
      byte[] json = Arrays.copyOfRange(raw, 32, raw.length);
      if (MessageDigest.isEqual(hmac(dataKey(), json), Arrays.copyOf(raw, 32)))
        text = new String(json, StandardCharsets.UTF_8);
    }
    print("[" + via.getName() + " → proxy] " + channel + " " + text);
  }

  private static String dataKey() {
    return YamlConfiguration.loadConfiguration(new File("plugins/Quanotor/data.yml")).getString("key", "");
  }

  private static byte[] hmac(String key, byte[] data) {
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(key.isEmpty() ? new byte[1] : key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
      return mac.doFinal(data);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  void forget(Plugin plugin) {
    for (PluginMessageListenerRegistration r : incoming) if (r.getPlugin() == plugin) incoming.remove(r);
    outgoing.values().remove(plugin);
  }

  public void registerOutgoingPluginChannel(Plugin plugin, String channel) {
    // One plugin per channel: a second plugin registering the same channel replaces the first,
    // whereas Bukkit keeps both; channel names are not checked against Bukkit's namespace:name
    // form.
    outgoing.put(channel, plugin);
  }

  public PluginMessageListenerRegistration registerIncomingPluginChannel(Plugin plugin, String channel,
      PluginMessageListener listener) {
    PluginMessageListenerRegistration r = new PluginMessageListenerRegistration(this, plugin, channel, listener);
    // A repeated registration is added again, whereas Bukkit throws when the same plugin, channel
    // and listener are registered twice.
    incoming.add(r);
    return r;
  }

  /* ------------------------------------------------------------------------
   * Server
   * ---------------------------------------------------------------------- */

  public String getName() {
    return "StandIn";
  }

  public String getBukkitVersion() {
    return "1.21.4-R0.1-SNAPSHOT";
  }

  public Collection<? extends Player> getOnlinePlayers() {
    return Collections.unmodifiableList(online);
  }

  public Player getPlayer(UUID id) {
    for (StandInPlayer p : online) if (p.getUniqueId().equals(id)) return p;
    return null;
  }

  public StandInPluginManager getPluginManager() {
    return plugins;
  }

  public StandInScheduler getScheduler() {
    return scheduler;
  }

  public Messenger getMessenger() {
    return this;
  }

  public PluginCommand getPluginCommand(String name) {
    return commands.get(name.toLowerCase());
  }

  public Inventory createInventory(InventoryHolder owner, int size, String title) {
    // Any size is accepted, while Bukkit throws IllegalArgumentException unless a chest's size is
    // a multiple of 9 from 9 to 54.
    return new Chest(owner, size, title);
  }

  /** Commands that plugins dispatch are printed; vanilla ones (give, say…) stop there. */
  public boolean dispatchCommand(CommandSender sender, String commandLine) {
    print("[commande] " + commandLine);
    return run(sender, commandLine);
  }

  public ConsoleCommandSender getConsoleSender() {
    return console;
  }

  public File getUpdateFolderFile() {
    // Always plugins/update, whereas Bukkit takes the folder name from bukkit.yml; unlike Bukkit,
    // loadPlugins here never moves jars in from this folder.
    return new File("plugins", "update");
  }

  public boolean getOnlineMode() {
    return onlineMode;
  }

  /** A chest menu: its own view too, as only the top inventory matters here. */
  static final class Chest implements Inventory, InventoryView {
    private final InventoryHolder holder;
    private final ItemStack[] items;
    private final String title;

    Chest(InventoryHolder holder, int size, String title) {
      this.holder = holder;
      this.items = new ItemStack[size];
      this.title = title;
    }

    public void setItem(int index, ItemStack item) {
      items[index] = item;
    }

    public InventoryHolder getHolder() {
      return holder;
    }

    public Inventory getTopInventory() {
      return this;
    }

    /** The title, then each item with its name and lore; items alike are told once. */
    String describe() {
      Map<String, List<Integer>> alike = new LinkedHashMap<>();
      for (int i = 0; i < items.length; i++) {
        if (items[i] == null) continue;
        ItemMeta meta = items[i].getItemMeta();
        String d = items[i].getType() + " « " + meta.getDisplayName() + " »"
            + (meta.getLore() == null || meta.getLore().isEmpty() ? "" : " : " + String.join(" / ", meta.getLore()));
        if (!alike.containsKey(d)) alike.put(d, new ArrayList<Integer>());
        alike.get(d).add(i);
      }
      StringBuilder s = new StringBuilder("ouvre le menu « " + title + " » (" + items.length + " cases)");
      for (Map.Entry<String, List<Integer>> e : alike.entrySet())
        s.append("\n  ").append(e.getValue().size() == 1 ? "case " + e.getValue().get(0)
            : e.getValue().size() + " cases").append(" : ").append(e.getKey());
      return s.toString();
    }
  }
}
