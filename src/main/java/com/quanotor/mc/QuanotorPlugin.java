/*
 * Runs an in-game voting service for a Minecraft server: players vote through a chest menu or a
 * command, and rewards are paid as a Votifier event or as console commands. onEnable loads
 * config.yml and data.yml, sets the API credentials, registers the listeners, the command and the
 * plugin channel, and starts repeating tasks for the liveness ping, reminders, auto-vote and
 * web-vote pulls. Network calls run on async tasks and hand their results back to the main thread
 * through sync, where the per-player maps keyed by UUID are read and updated. Once a proxy has
 * said hello on the quanotor:main channel, relayMode turns on and most player logic is left to that
 * proxy, while rewards and menus stay here. data.yml holds the key, pending rewards, delivered
 * vote ids and saved play time.
 */
package com.quanotor.mc;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.PluginMessageListener;

/**
 * Acts as its own event listener, command executor, tab completer and plugin-message listener;
 * onEnable registers it in each of these roles.
 */
public final class QuanotorPlugin extends JavaPlugin implements Listener, CommandExecutor, TabCompleter,
        PluginMessageListener {

  /**
   * Used as the host of the default site and API URLs, as the service name on Votifier votes, and
   * as the text searched for in VoteSites.yml.
   */
  static final String SERVICE = "quanotor.com";

  /**
   * Created in onEnable and given new credentials after setup; api.linked() decides whether any
   * signed request is attempted at all.
   */
  private Api api;
  private File dataFile;
  /**
   * In-memory copy of data.yml; each change is followed by saveData when it has to outlive a
   * crash.
   */
  private YamlConfiguration data;
  private String site;

  /* UUID -> vote state, fully in memory. */
  private final Map<UUID, State> states = new ConcurrentHashMap<>();
  /**
   * Players with a manual vote request in flight; a second click while the first is pending is
   * dropped because add returns false.
   */
  private final Set<UUID> busy = Collections.newSetFromMap(new ConcurrentHashMap<UUID, Boolean>());
  /**
   * Time each player last sent a manual vote request, used for the 3 s throttle in vote.
   */
  private final Map<UUID, Long> lastTry = new ConcurrentHashMap<>();
  /**
   * Scheduler task id of the account-link poll running for each player, so a new poll can cancel
   * the previous one.
   */
  private final Map<UUID, Integer> linkPolls = new ConcurrentHashMap<>();

  /**
   * Last access map from ping, state or vote answers; null means unknown or revoked, and allowed()
   * then reads false, which sends players to the web link.
   */
  private volatile Map<String, Object> access;
  private volatile String serverName = "";
  /** How the site delivers web votes, as last reported by Quanotor. */
  private volatile String delivery = "";
  /**
   * -1 until a ping reports it; status shows "?" in that case, and a lastVoteAt of 0 hides the
   * "last vote" part.
   */
  private volatile long votes24h = -1;
  private volatile long lastVoteAt = 0;

  /* Poll mode for web votes. */
  private volatile long lastPullAt = 0;
  private volatile String lastPullError = null;
  /**
   * Earliest time pullTick may pull again; 0 lets the first tick pull at once. onJoin can bring it
   * forward.
   */
  private volatile long nextPullAt = 0;
  /**
   * Ensures only one pull runs at a time even if scheduler ticks overlap.
   */
  private final AtomicBoolean pulling = new AtomicBoolean(false);
  /**
   * -1 when no setup poll is running; setup and stopSetup keep it in step with the scheduler.
   */
  private volatile int setupTask = -1;

  /* Auto-vote: activity tracking and play time per player; play time survives restarts. */
  private final Map<UUID, Long> lastActive = new ConcurrentHashMap<>();
  /**
   * Join time per player; in "login" cracked mode a player counts as authenticated only 10 s after
   * this.
   */
  private final Map<UUID, Long> joinedAt = new ConcurrentHashMap<>();
  /**
   * Players who have really moved since joining; needed for login-mode authentication and for the
   * auth flag reported to the proxy.
   */
  private final Set<UUID> moved = Collections.newSetFromMap(new ConcurrentHashMap<UUID, Boolean>());
  /**
   * Seconds of counted play toward each player's next auto-vote; read from data.yml on join and
   * written back on quit and on disable.
   */
  private final Map<UUID, Integer> playSec = new ConcurrentHashMap<>();
  /**
   * Players with an auto-vote request in flight, so a tick never sends a second one before the
   * answer arrives.
   */
  private final Set<UUID> autoBusy = Collections.newSetFromMap(new ConcurrentHashMap<UUID, Boolean>());
  /**
   * Each entry is {index into tierNames, minutes}; loadTiers replaces both lists whole instead of
   * editing them in place.
   */
  private volatile List<int[]> tierMinutes = new ArrayList<>();
  private volatile List<String> tierNames = new ArrayList<>();
  /**
   * One of "online", "proxy", "login" or "blocked", set by detectCracked on enable and on reload.
   */
  private volatile String crackedMode = "online";
  /**
   * Counts autoVoteTick runs on the main thread; every tenth run is a probe that reloads state for
   * players whose auto-vote is off.
   */
  private int autoTicks = 0;

  /* Self-update. */
  private volatile String latestVersion = null; // what the server says latest is
  /**
   * Set only together with latestVersion, after the signature check in ping passes; update hands
   * both to the download.
   */
  private volatile String latestSha = null;
  private volatile String latestSig = null;
  private volatile String staged = null; // version downloaded, awaiting restart
  /**
   * -1 until a ping reports key usage; keyNewIpAt stays 0 until a new address has been seen.
   */
  private volatile long keyIps7d = -1;
  private volatile long keyNewIpAt = 0;

  /* Proxy detection and network (proxy) mode. */
  private volatile String proxyKind = "";

  /**
   * Decodes proxy messages with the server key; outgoing messages go through the static
   * Relay.encode.
   */
  private final Relay relay = new Relay();
  // Time of the last proxy message and the proxy's announced version.
  private volatile long proxyLastAt = 0;
  private volatile String proxyVersion = "";

  /**
   * Makes the missing-key warning in onPluginMessageReceived appear once per run rather than for
   * every proxy message.
   */
  private volatile boolean warnedNoKey = false;

  /** Proxy mode: what this server's players have, last reported by the proxy. */
  static final class RState {
    /**
     * open says in-game voting is available through the proxy, loaded and linked mirror State, and
     * autovote is the player's auto-vote setting.
     */
    volatile boolean open, loaded, linked, autovote;
    /**
     * next is the next-vote time in ms, autoLeftSec is the seconds of auto-vote time left (-1 when
     * none), and at is when this report arrived, used to age autoLeftSec.
     */
    volatile long next, autoLeftSec = -1, at;
  }

  /**
   * Replaced by a fresh RState on each "state" message and removed when the player quits.
   */
  private final Map<UUID, RState> rstates = new ConcurrentHashMap<>();

  /**
   * Keeps two /quanotor update runs from downloading at once; reset in a finally block.
   */
  private final AtomicBoolean updating = new AtomicBoolean(false);

  /** One record per player: nothing else lingers in memory about them. */
  static final class State {
    /**
     * loaded turns true after the service answered for this player; reminded keeps the reminder
     * from repeating until a successful vote or link clears it.
     */
    volatile boolean loaded, linked, reminded;
    volatile boolean autovote;
    /**
     * Set after the first auto-vote hint, so the hint is shown once per State, i.e. once per
     * session because onQuit drops the State.
     */
    volatile boolean autoHinted;
    volatile long nextVote;
  }

  /**
   * Holder that marks inventories built by openMenu, so onClick and onDrag recognise the menu by
   * holder type; voteSlot is the only slot that acts on a click.
   */
  static final class Menu implements InventoryHolder {
    Inventory inv;
    int voteSlot;

    public Inventory getInventory() {
      return inv;
    }
  }

  /**
   * Setup order matters: config is completed and reloaded before anything reads it, data.yml is
   * loaded before the embedded key import and the credentials, and listeners and tasks start only
   * once api exists.
   */
  @Override
  public void onEnable() {
    // The class looked up here exists only on the regionized (Folia) server, where the plugin
    // disables itself and does nothing else.
    if (classExists("io.papermc.paper.threadedregions.RegionizedServer")) {
      getLogger().severe("Folia n'"
          + "est pas encore pris en charge par le plugin Quanotor : désactivé. Les joueurs peuvent voter sur quanotor.com.");
      Bukkit.getPluginManager().disablePlugin(this);
      return;
    }
    saveDefaultConfig();
    /* Existing installs keep their customised config: add only the keys it is missing,
     * without touching anything they changed. */
    completeConfig();
    // saveDefaultConfig writes config.yml only when it is missing and completeConfig adds missing
    // keys to an existing one, so the reload here reads the merged file.
    reloadConfig();
    dataFile = new File(getDataFolder(), "data.yml");
    data = YamlConfiguration.loadConfiguration(dataFile);
    // Must run after data.yml is loaded and before the credentials are read on the next lines, so
    // an embedded key takes effect on this same start.
    importPreconfig();

    site = getConfig().getString("site-url", "https://" + SERVICE).replaceAll("/+$", "");
    api = new Api(getConfig().getString("api-url", "https://" + SERVICE + "/api/ingame"),
        "Quanotor-Plugin/" + getDescription().getVersion() + " ("
            + Bukkit.getBukkitVersion() + ")");
    // Credentials come only from data.yml; setup and importPreconfig are the two places that write
    // them.
    api.credentials(data.getString("server", ""), data.getString("key", ""));

    /* Network mode: channel for messages with the Quanotor proxy. */
    try {
      // A failure here is caught and only logged, so the plugin keeps running with network mode
      // unusable.
      getServer().getMessenger().registerOutgoingPluginChannel(this, "quanotor:main");
      getServer().getMessenger().registerIncomingPluginChannel(this, "quanotor:main", this);
    } catch (Throwable t) {
      getLogger().warning("Canal réseau Quanotor indisponible (" + t
          + ") : le mode réseau (proxy) ne marchera pas sur ce serveur.");
    }
    if (relayMode()) {
      getLogger().info("Mode réseau : ce serveur est piloté par le proxy Quanotor (network.mode: off dans config.yml pour l'arrêter).");
    }

    PluginCommand cmd = getCommand("quanotor");
    if (cmd != null) {
      cmd.setExecutor(this);
      cmd.setTabCompleter(this);
    }
    Bukkit.getPluginManager().registerEvents(this, this);

    // First ping right away on an async thread; it fills access, the server name and the update
    // info that later checks read.
    if (api.linked()) async(new Runnable() {
      public void run() {
        ping();
      }
    });
    else getLogger().info("Pas encore relié à Quanotor : tape /quanotor setup en jeu (opérateur) pour relier ce serveur.");

    /* Liveness + config refresh, every 30 minutes. */
    Bukkit.getScheduler().runTaskTimerAsynchronously(this, new Runnable() {
      // 36000 ticks is 30 minutes at 20 ticks per second; skipped while unlinked.
      public void run() {
        if (api.linked()) ping();
      }
    }, 36000L, 36000L);
    // Every minute (1200 ticks) on the main thread: reminders locally, or a players report to the
    // proxy in network mode.
    Bukkit.getScheduler().runTaskTimer(this, new Runnable() {
      public void run() {
        reminders();
      }
    }, 1200L, 1200L);

    loadTiers();
    // Must run after reloadConfig, since it reads security.cracked; "blocked" disables in-game and
    // auto votes.
    crackedMode = detectCracked();
    if ("blocked".equals(crackedMode)) {
      getLogger().warning("Serveur en mode crack sans plugin de connexion reconnu : le vote en jeu est bloqué (n'importe qui pourrait voter au nom d'un autre). Installe AuthMe, nLogin, LoginSecurity, JPremium, LibreLogin… ou règle security.cracked dans config.yml."); }
    // Every minute on the main thread; each run adds 60 s of play for active players, so tier
    // minutes equal ticks of activity.
    Bukkit.getScheduler().runTaskTimer(this, new Runnable() {
      public void run() {
        autoVoteTick();
      }
    }, 1200L, 1200L);
    // Checked every 5 s after a 10 s delay, but the real pull rate is set by nextPullAt inside
    // pullTick.
    Bukkit.getScheduler().runTaskTimerAsynchronously(this, new Runnable() {
      public void run() {
        pullTick();
      }
    }, 200L, 100L);

    // Players already online at enable (a reload) get a join time backdated 60 s and are marked as
    // moved, so the 10 s login wait and the movement check are already satisfied.
    for (Player p : Bukkit.getOnlinePlayers()) {
      long now = System.currentTimeMillis();
      joinedAt.put(p.getUniqueId(), now - 60000L);
      lastActive.put(p.getUniqueId(), now);
      moved.add(p.getUniqueId());
      playSec.put(p.getUniqueId(), data.getInt("autovote-time." + p.getUniqueId(), 0));
      loadState(p, false);
    }

    /* Optional PlaceholderAPI integration: the class only loads if the plugin exists. */
    if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
      // QuanotorExpansion is touched only when PlaceholderAPI is present; any error, including a
      // class loading failure, is caught and logged.
      try {
        new QuanotorExpansion(this).register();
        getLogger().info("Placeholders %quanotor_…% disponibles (PlaceholderAPI).");
      } catch (Throwable t) {
        getLogger().warning("PlaceholderAPI présent mais placeholders indisponibles : " + t);
      }
    }
  }

  /**
   * Any Throwable, including linkage errors, counts as the class being absent.
   */
  static boolean classExists(String name) {
    try {
      Class.forName(name);
      return true;
    } catch (Throwable t) {
      return false;
    }
  }

  /**
   * A pre-linked download carries its key in quanotor-key.yml inside the jar: it is copied to
   * data.yml once; the imported-key marker keeps the same key from being imported again.
   */
  private void importPreconfig() {
    // No embedded file means a normal download, and nothing is imported.
    InputStream in = getResource("quanotor-key.yml");
    if (in == null) return;
    try {
      YamlConfiguration pre = YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
      String server = pre.getString("server", "");
      String key = pre.getString("key", "");
      // Only a server id of 4–40 letters, digits, "_" or "-" and a key of exactly 64 lowercase hex
      // digits are accepted; anything else is ignored without a message.
      if (!server.matches("[A-Za-z0-9_-]{4,40}") || !key.matches("[0-9a-f]{64}")) return;
      // Compares with the last imported key, not the current one, so a key later replaced through
      // setup is not overwritten on restart, while a jar with a different key is imported.
      if (key.equals(data.getString("imported-key", ""))) return;
      data.set("server", server);
      data.set("key", key);
      data.set("imported-key", key);
      saveData();
      getLogger().info("Serveur relié à Quanotor automatiquement (fiche " + server + ").");
    } catch (Exception e) {
      getLogger().warning("Clé Quanotor intégrée illisible : refais /quanotor setup.");
    } finally {
      // Closes the resource on every path, including the early returns above.
      try { in.close(); } catch (Exception ignored) {}
    }
  }

  @Override
  public void onDisable() {
    // Tasks are cancelled first so no timer changes data while the final save runs.
    Bukkit.getScheduler().cancelTasks(this);
    // data is null when onEnable stopped before loading data.yml (the Folia branch), and then
    // there is nothing to save.
    if (data != null) {
      savePlayTime();
      saveData();
    }
  }

  /* ====================================================================------
   * Persistence
   * ====================================================================----- */

  private synchronized void saveData() {
    // Synchronized on the plugin, so two saves never write data.yml at the same moment; a failure
    // is logged and the in-memory data is kept.
    try {
      data.save(dataFile);
    } catch (Exception e) {
      getLogger().log(Level.WARNING, "Impossible d'enregistrer data.yml", e);
    }
  }

  /**
   * Used for every network call, so the main thread never waits on the service.
   */
  private void async(Runnable r) {
    Bukkit.getScheduler().runTaskAsynchronously(this, r);
  }

  private void sync(Runnable r) {
    // After disable the callback is dropped, since the scheduler would refuse a task from a
    // disabled plugin; results of late async work are then lost.
    if (isEnabled()) Bukkit.getScheduler().runTask(this, r);
  }

  /* ====================================================================------
   * Messages
   * ====================================================================----- */

  String msg(String key, String... vars) {
    // Looks up messages.<key>; a missing message falls back to the key text itself, which makes a
    // missing entry visible in chat.
    String t = getConfig().getString("messages." + key);
    if (t == null) t = key;
    // vars are name/value pairs: msg("cooldown", "time", "5 min") turns {time} into "5 min". A
    // trailing unpaired name is ignored and a null value becomes "".
    for (int i = 0; i + 1 < vars.length; i += 2)
      t = t.replace("{" + vars[i] + "}", vars[i + 1] == null ? "" : vars[i + 1]);
    // {server} is filled last from the cached server name, then & colour codes are translated.
    return ChatColor.translateAlternateColorCodes('&', t.replace("{server}",
        serverName == null ? "" : serverName));
  }

  /**
   * An empty message sends nothing, so a message can be turned off by setting it to "" in
   * config.yml.
   */
  void say(CommandSender to, String key, String... vars) {
    String m = msg(key, vars);
    if (!m.isEmpty()) to.sendMessage(msg("prefix") + m);
  }

  /**
   * Players get one clickable component with the prefix and an optional hover; the console gets
   * plain text with colours stripped and the URL appended, but no command.
   */
  void clickable(CommandSender to, String label, String value, boolean command, String hover) {
    if (!(to instanceof Player)) {
      to.sendMessage(ChatColor.stripColor(label) + " " + (command ? "" : value));
      return;
    }
    TextComponent main = new TextComponent(TextComponent.fromLegacyText(msg("prefix") + label));
    main.setClickEvent(new ClickEvent(command ? ClickEvent.Action.RUN_COMMAND
        : ClickEvent.Action.OPEN_URL, value));
    if (hover != null && !hover.isEmpty())
      main.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
          TextComponent.fromLegacyText(hover)));
    ((Player) to).spigot().sendMessage(main);
  }

  /**
   * Rounds up to whole minutes and never shows less than "1 min": 61000 ms gives
   * (61000+59999)/60000 = 2, "2 min"; 5400000 ms gives 90 minutes, "1 h 30 min"; zero or negative
   * gives "1 min".
   */
  static String duration(long ms) {
    long m = Math.max(0, (ms + 59999) / 60000);
    if (m <= 1) return "1 min";
    if (m < 60) return m + " min";
    long h = m / 60, rest = m % 60;
    return rest == 0 ? h + " h" : h + " h " + rest + " min";
  }

  /**
   * Vote page for this server with the player name pre-filled; if encoding throws, the link is
   * given without the name.
   */
  private String webVoteUrl(Player p) {
    try {
      return site + "/vote/" + api.server() + "?pseudo="
          + URLEncoder.encode(p.getName(), "UTF-8");
    } catch (Exception e) {
      return site + "/vote/" + api.server();
    }
  }

  private boolean allowed() {
    // Needs both a known access map and its "allowed" flag; false also covers "never pinged" and
    // "revoked".
    return access != null && Json.bool(access, "allowed");
  }

  /* ====================================================================------
   * Proxy mode: act on the Quanotor proxy's orders
   * ====================================================================----- */

  boolean relayMode() {
    // True only when network.mode is not "off" and the first proxy hello has set network.proxy in
    // data.yml; setting mode off turns network mode off without clearing that flag.
    return !"off".equalsIgnoreCase(getConfig().getString("network.mode", "auto"))
        && data != null && data.getBoolean("network.proxy", false);
  }

  /** Send to the proxy. Needs a player: plugin messages travel through a connection. */
  private void toProxy(Player via, String type, Map<String, Object> body) {
    // Nothing is sent without a carrier player or a 64-character key, since messages are encoded
    // with that key and travel over a player's connection.
    String key = data.getString("key", "");
    if (via == null || key.length() != 64) return;
    listenOn(via);
    try {
      via.sendPluginMessage(this, "quanotor:main", Relay.encode(key, type, body));
    } catch (Throwable t) {
      getLogger().fine("Message au proxy impossible : " + t);
    }
  }

  /**
   * Players on whose connection the channel is already declared; the addChannel method is looked
   * up once from the first player's class and reused.
   */
  private final Set<UUID> listening = Collections.newSetFromMap(new ConcurrentHashMap<UUID, Boolean>());
  private volatile Method addChannel;

  /**
   * Declares the channel on this player's connection through addChannel, found by
   * reflection; a failure is only logged.
   * A player is marked only after addChannel succeeds, so a failed declaration is retried on the
   * next send to that player.
   */
  private void listenOn(Player via) {
    if (listening.contains(via.getUniqueId())) return;
    try {
      if (addChannel == null) addChannel = via.getClass().getMethod("addChannel", String.class);
      addChannel.invoke(via, "quanotor:main");
      listening.add(via.getUniqueId());
    } catch (Throwable t) {
      getLogger().fine("Canal réseau non déclaré pour " + via.getName() + " : " + t);
    }
  }

  /**
   * Handles proxy messages: "hello" switches to network mode, "reward" pays out once per action
   * id, "state" caches placeholder data, and "menu" opens the vote menu.
   */
  @Override
  public void onPluginMessageReceived(String channel, Player via, byte[] raw) {
    if (!"quanotor:main".equals(channel)) return;
    /* Mode off: the proxy is ignored. */
    if ("off".equalsIgnoreCase(getConfig().getString("network.mode", "auto"))) return;
    // Without the shared 64-character key no message can be verified, so all are ignored after a
    // single warning.
    final String key = data.getString("key", "");
    if (key.length() != 64) {
      if (!warnedNoKey) {
        warnedNoKey = true;
        getLogger().warning("Un proxy Quanotor parle à ce serveur, mais ce serveur n'a pas la clé : pose sur chaque serveur le plugin Quanotor du même téléchargement « réseau » (page Gérer) que le proxy.");
      }
      return;
    }
    Map<String, Object> msg = relay.decode(key, raw);
    // Every message that passes verification updates proxyLastAt, which status uses to judge
    // whether the proxy is still in touch.
    if (msg == null) return; // not verified -> dropped
    String type = Json.str(msg, "t");
    proxyLastAt = System.currentTimeMillis();
    if ("hello".equals(type)) {
      proxyVersion = String.valueOf(Json.str(msg, "proxy"));
      /* The first hello switches this server to network mode. */
      if (!data.getBoolean("network.proxy", false)) {
        // Persisting the flag keeps relayMode true from now on, including after restarts, until
        // network.mode is set to off.
        data.set("network.proxy", true);
        saveData();
        getLogger().info("Mode réseau : ce serveur est maintenant piloté par le proxy Quanotor "
            + proxyVersion + " (liaison, votes, auto-vote). Les récompenses restent données ici.");
      }
      // Answers with this plugin's version and reward mode, then sends a first players report over
      // the same connection.
      Map<String, Object> body = new LinkedHashMap<>();
      body.put("version", getDescription().getVersion());
      body.put("rewards", rewardMode());
      toProxy(via, "ready", body);
      reportPlayers(via);
    } else if ("reward".equals(type)) {
      final String id = Json.str(msg, "id");
      // Action ids must be 16 lowercase hex digits; anything else is dropped with no
      // acknowledgement.
      if (id == null || !id.matches("[0-9a-f]{16}")) return;
      /* Each action id is handled once: ids already done are only acknowledged again. */
      List<String> done = new ArrayList<>(data.getStringList("network.done"));
      // A repeated id skips the payout but still gets the "done" reply below, so the proxy can
      // stop resending it.
      if (!done.contains(id)) {
        final Player target = Bukkit.getPlayer(UUID.fromString(String.valueOf(Json.str(msg, "u"))));
        final String player = Json.str(msg, "p");
        final String address = Json.str(msg, "ip");
        if (Json.bool(msg, "web")) {
          /* A vote made on the website: pay it out here, through Votifier or the
           * reward commands. */
          String mode = rewardMode();
          // Web votes use Votifier when the mode is "votifier" and the name passes safeName;
          // otherwise, or if the event fails, reward commands run unless the mode is "none".
          boolean votifier = false;
          if (mode.equals("votifier") && safeName(player) != null) {
            votifier = fireVotifier(player, address != null && !address.isEmpty() ? address : "127.0.0.1");
          }
          // An absent player's reward is queued by UUID until they join, as for in-game votes.
          if (!votifier && !mode.equals("none")) {
            if (target != null) runCommands(player);
            else pendingFor(UUID.fromString(String.valueOf(Json.str(msg, "u"))), player, address);
          }
          if (target != null) say(target, "web-voted");
        } else {
          // An in-game vote goes to reward for an online player; otherwise it is queued by UUID
          // through pendingFor, and a malformed UUID is ignored.
          if (target != null) {
            reward(target, player, address != null && !address.isEmpty() ? address : null);
          } else {
            try {
              pendingFor(UUID.fromString(String.valueOf(Json.str(msg, "u"))),
                  player, address);
            } catch (Exception ignored) {
            }
          }
        }
        done.add(id);
        while (done.size() > 1000) done.remove(0);
        // Only the newest 1000 ids are kept (oldest removed first), which bounds data.yml while
        // still catching recent resends.
        data.set("network.done", done);
        saveData();
      }
      // Acknowledged whether the id was new or already done.
      Map<String, Object> body = new LinkedHashMap<>();
      body.put("id", id);
      toProxy(via, "done", body);
    } else if ("state".equals(type)) {
      UUID u;
      try {
        u = UUID.fromString(String.valueOf(Json.str(msg, "u")));
      } catch (Exception e) {
        return;
      }
      // A fresh object replaces the old one instead of being edited, so readers on other threads
      // always see one whole report; the arrival time is kept to age autoLeftSec.
      RState rs = new RState();
      rs.open = Json.bool(msg, "open");
      rs.loaded = Json.bool(msg, "loaded");
      rs.linked = Json.bool(msg, "linked");
      rs.autovote = Json.bool(msg, "autovote");
      rs.next = Json.num(msg, "next", 0L);
      rs.autoLeftSec = Json.num(msg, "auto_left", -1L);
      rs.at = System.currentTimeMillis();
      rstates.put(u, rs);
    } else if ("menu".equals(type)) {
      final Player pl;
      try {
        pl = Bukkit.getPlayer(UUID.fromString(String.valueOf(Json.str(msg, "u"))));
      } catch (Exception e) {
        return;
      }
      // The proxy's lore word is turned into a message key; openMenu accepts only the four known
      // keys and otherwise picks the lore from local state.
      if (pl != null) openMenu(pl, "menu-lore-" + Json.str(msg, "lore"), Json.str(msg, "time"));
    }
  }

  private void reportPlayers(Player via) {
    // Only sent in network mode and only when someone is online to carry the message.
    if (!relayMode() || Bukkit.getOnlinePlayers().isEmpty()) return;
    long now = System.currentTimeMillis();
    /* A login plugin here is an authoritative signal, no matter what auto detected. */
    boolean authServer = authPluginHere();
    // One entry per player: UUID, auth state, whether a login plugin runs here, idle time in ms
    // and tier minutes; the list is capped at 150 players.
    List<Map<String, Object>> list = new ArrayList<>();
    Player carrier = via;
    for (Player p : Bukkit.getOnlinePlayers()) {
      // With no carrier given (the periodic call from reminders), the first online player carries
      // the message.
      if (carrier == null) carrier = p;
      Map<String, Object> e = new LinkedHashMap<>();
      Long active = lastActive.get(p.getUniqueId());
      e.put("u", p.getUniqueId().toString());
      // With a login plugin here, a player also has to have moved before counting as
      // authenticated, on top of authenticated().
      e.put("auth", authenticated(p) && (!authServer || moved.contains(p.getUniqueId())));
      e.put("authp", authServer);
      e.put("idle", active == null ? 0L : now - active); // millis since last activity
      e.put("tier", tierOf(p)); // minutes, resolved from this player's perms
      list.add(e);
      if (list.size() >= 150) break;
    }
    Map<String, Object> body = new LinkedHashMap<>();
    body.put("list", list);
    toProxy(carrier, "players", body);
  }

  /** True when a known login plugin is enabled here. */
  private boolean authPluginHere() {
    // True as soon as one of these plugins is present and enabled.
    for (String name : new String[] {
        "AuthMe", "nLogin", "LoginSecurity", "JPremium", "LibreLogin", "OpeNLogin",
        "OpenLogin", "UserLogin", "xAuth", "AuthMeReloaded" }) {
      Plugin p = Bukkit.getPluginManager().getPlugin(name);
      if (p != null && p.isEnabled()) return true;
    }
    return false;
  }

  /** Placeholder values from the proxy's last report for this player. */
  private String relayPlaceholder(UUID u, String key) {
    // With no report yet every flag reads false and the time left is 0; in the status branch a
    // null report is caught by !open, so rs.loaded is only read when a report exists.
    RState rs = rstates.get(u);
    boolean open = rs != null && rs.open;
    boolean linked = rs != null && rs.linked;
    long left = rs == null ? 0 : Math.max(0, rs.next - System.currentTimeMillis());
    // Available needs both the proxy's open flag and no time left.
    if (key.equals("available")) return String.valueOf(open && left == 0);
    if (key.equals("linked")) return String.valueOf(linked);
    if (key.equals("seconds")) return String.valueOf(left / 1000);
    if (key.equals("next")) return left == 0 ? "" : duration(left);
    if (key.equals("autovote")) return String.valueOf(rs != null && rs.autovote);
    // Ages the reported seconds by the time since the report: 300 s reported 60 s ago gives 240000
    // ms, shown as "4 min".
    if (key.equals("autovote_next")) {
      if (rs == null || rs.autoLeftSec < 0) return "";
      // Time left as reported, minus the time since the report.
      return duration(Math.max(0, rs.autoLeftSec * 1000L - (System.currentTimeMillis() - rs.at)));
    }
    // Same order as the local version: no in-game voting, then cooldown, then not linked, then
    // available.
    if (key.equals("status")) {
      if (!open) return msg("placeholder-web");
      if (left > 0) return msg("placeholder-wait", "time", duration(left));
      if (rs.loaded && !linked) return msg("placeholder-link");
      return msg("placeholder-available");
    }
    return null;
  }

  /**
   * Placeholder values from cached per-player state, never a blocking call.
   * null for a placeholder this plugin does not know.
   */
  String placeholder(UUID u, String key) {
    // In network mode every value comes from the proxy's last report instead of local state.
    if (relayMode()) return relayPlaceholder(u, key);
    State s = states.get(u);
    boolean configured = api.linked() && allowed();
    boolean linked = s != null && s.linked;
    // 0 when the player has no state yet, so an unknown player counts as available once the server
    // is configured.
    long left = s == null ? 0L : Math.max(0L, s.nextVote - System.currentTimeMillis());
    boolean available = configured && left == 0L;
    if (key.equals("available")) return String.valueOf(available);
    if (key.equals("linked")) return String.valueOf(linked);
    if (key.equals("seconds")) return String.valueOf(left / 1000L);
    if (key.equals("next")) return left == 0L ? "" : duration(left);
    if (key.equals("autovote")) return String.valueOf(s != null && s.autovote);
    // Interval minus play time counted so far: tier 60 min with 1500 s played gives 3600000 -
    // 1500000 = 2100000 ms, "35 min". Empty when offline, without a tier, or with auto-vote off.
    if (key.equals("autovote_next")) {
      Player online = Bukkit.getPlayer(u);
      int minutes = online == null ? 0 : tierOf(online);
      if (minutes <= 0 || s == null || !s.autovote) return "";
      Integer played = playSec.get(u);
      return duration(Math.max(0, minutes * 60000L
          - (played == null ? 0 : played) * 1000L));
    }
    // Order of checks: not linked or not allowed, then cooldown, then a loaded but unlinked
    // player, else available; an unloaded player shows available.
    if (key.equals("status")) {
      if (!configured) return msg("placeholder-web");
      if (left > 0L) return msg("placeholder-wait", "time", duration(left));
      if (s != null && s.loaded && !linked) return msg("placeholder-link");
      return msg("placeholder-available");
    }
    return null;
  }

  /* ====================================================================------
   * Liveness / config
   * ====================================================================----- */

  private void ping() {
    // In network mode the proxy pings for the network, so this server sends nothing.
    if (relayMode()) return; // the proxy handles this in network mode
    Map<String, Object> body = new LinkedHashMap<>();
    body.put("plugin", getDescription().getVersion());
    body.put("mc", Bukkit.getName() + " " + Bukkit.getBukkitVersion());
    // The tier minutes go along only when auto-vote is on and at least one tier is valid.
    if (autoVoteOn()) {
      List<Integer> minutes = new ArrayList<>();
      for (int[] t : tierMinutes)
        minutes.add(t[1]);
      body.put("autovote", minutes);
    }
    Map<String, Object> r = api.signed("ping", body);
    // A successful ping refreshes access, name, delivery mode and vote stats; missing fields leave
    // the name and delivery as they were.
    if (Json.bool(r, "ok")) {
      access = Json.sub(r, "access");
      String n = Json.str(r, "name");
      if (n != null) serverName = n;
      if (Json.str(r, "delivery") != null) delivery = Json.str(r, "delivery");
      votes24h = Json.num(r, "votes_24h", -1L);
      lastVoteAt = Json.num(r, "last_vote_at", 0L);
      Map<String, Object> key = Json.sub(r, "key");
      // Warns once for each new new_ip_at value, comparing with the value held before this ping;
      // repeated pings with the same value stay quiet.
      if (key != null) {
        long prev = keyNewIpAt;
        keyIps7d = Json.num(key, "ips_7d", -1L);
        keyNewIpAt = Json.num(key, "new_ip_at", 0L);
        if (keyNewIpAt > 0 && keyNewIpAt != prev) {
          getLogger().warning("La clé Quanotor de ce serveur a été utilisée depuis une nouvelle adresse ("
              + keyIps7d + " adresse(s) en 7 jours). Si ce n'est ni ce serveur ni ton hébergeur, retélécharge le plugin « déjà relié » depuis ta page Gérer : l'ancienne clé sera coupée.");
        }
      }
      Map<String, Object> up = Json.sub(r, "latest");
      String v = up == null ? null : Json.str(up, "version");
      String sha = up == null ? null : Json.str(up, "sha256");
      String sig = up == null ? null : Json.str(up, "sig");
      // An update must both say what it is and carry a valid signature: otherwise it is
      // treated exactly like no update.
      if (Updater.valid(v) && sha != null && Updater.signatureOk(v, sha, sig)) {
        boolean changed = !v.equals(latestVersion);
        latestVersion = v;
        latestSha = sha;
        latestSig = sig;
        if (changed && updateAvailable())
          getLogger().info("Nouvelle version du plugin Quanotor : " + v + " (installée : "
              + getDescription().getVersion() + "). Tape /quanotor update (ou « quanotor update » en console), puis redémarre le serveur.");
      }
    } else if ("unlinked".equals(Json.str(r, "error"))) {
      // Clearing access makes allowed() false, so menus, votes and auto-vote fall back to the web
      // link until setup is redone.
      access = null;
      getLogger().warning("La clé Quanotor a été révoquée ou remplacée : refais /quanotor setup pour relier ce serveur.");
    } else {
      // On other failures access keeps its previous value.
      getLogger().warning("Quanotor ne répond pas (" + Json.str(r, "error") + ") : le vote en jeu basculera sur le lien web.");
    }
  }

  private void loadState(final Player p, final boolean remind) {
    // Skipped when unlinked and in network mode, where the proxy owns player state.
    if (!api.linked() || relayMode()) return;
    final UUID u = p.getUniqueId();
    final String pseudo = p.getName();
    // Name and address are read on the calling thread; only the captured copies go to the async
    // request.
    final String ip = ipOf(p);
    async(new Runnable() {
      public void run() {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("uuid", u.toString());
        body.put("player", pseudo);
        body.put("ip", ip);
        Map<String, Object> r = api.signed("state", body);
        // On a failed request the player's State is left as it was, so a new player stays
        // unloaded.
        if (!Json.bool(r, "ok")) return;
        final State s = state(u);
        s.loaded = true;
        s.linked = Json.bool(r, "linked");
        s.nextVote = Api.time(r.get("next_vote"));
        // autovote is taken from the answer, so a player who turned it on elsewhere is picked up
        // here; autoVoteTick's probe relies on this.
        s.autovote = Json.bool(r, "autovote");
        // The state answer also carries the access.
        Map<String, Object> a = Json.sub(r, "access");
        // Each state answer also refreshes the server-wide access map.
        if (a != null) access = a;
        // With remind set, reminders runs on the main thread once the state is known, so a player
        // due a vote is told right after joining.
        if (remind) sync(new Runnable() {
          public void run() {
            reminders();
          }
        });
      }
    });
  }

  private State state(UUID u) {
    // putIfAbsent means concurrent callers share one State instead of one overwriting the other's.
    State s = states.get(u);
    if (s != null) return s;
    s = new State();
    State previous = states.putIfAbsent(u, s);
    return previous != null ? previous : s;
  }

  private static String ipOf(Player p) {
    try {
      InetSocketAddress a = p.getAddress();
      // null when the player has no resolved address; ipOf never throws.
      return a == null || a.getAddress() == null ? null : a.getAddress().getHostAddress();
    } catch (Exception e) {
      return null;
    }
  }

  /* ====================================================================------
   * Players
   * ====================================================================----- */

  @EventHandler
  public void onJoin(PlayerJoinEvent e) {
    // Starts the idle clock and clears the moved flag, so in login mode a joining player cannot
    // vote until they move and 10 s pass.
    final Player p = e.getPlayer();
    long now = System.currentTimeMillis();
    joinedAt.put(p.getUniqueId(), now);
    lastActive.put(p.getUniqueId(), now);
    moved.remove(p.getUniqueId());
    // A player here is reason enough to pull soon, without waiting out the longer
    // interval used while the server was empty.
    nextPullAt = Math.min(nextPullAt, lastPullAt + 30000L);
    // The saved counter is read only when none is held in memory for this UUID.
    if (!playSec.containsKey(p.getUniqueId()))
      playSec.put(p.getUniqueId(), data.getInt("autovote-time." + p.getUniqueId(), 0));
    // Runs 3 s (60 ticks) after join and checks the player is still online; pending rewards are
    // given in both modes, everything after the relay check is local only.
    Bukkit.getScheduler().runTaskLater(this, new Runnable() {
      public void run() {
        if (!p.isOnline()) return;
        givePending(p);
        if (relayMode()) return; // the proxy drives everything player-shaped
        loadState(p, getConfig().getBoolean("reminders.on-join", true));
        if (p.hasPermission("quanotor.notify") && !api.linked())
          say(p, "admin-not-linked");
        if (p.hasPermission("quanotor.notify") && "blocked".equals(crackedMode))
          say(p, "admin-cracked");
        if (p.hasPermission("quanotor.notify") && updateAvailable()
            && getConfig().getBoolean("updates.notify", true)) {
          clickable(p, msg("update-available", "version", latestVersion,
              "current", getDescription().getVersion()), "/quanotor update", true, msg("update-hover"));
        }
      }
    }, 60L);
  }

  /**
   * Saves the play counter, deleting the key when it is 0 (setting null removes it), then drops
   * every per-session entry for the player.
   */
  @EventHandler
  public void onQuit(PlayerQuitEvent e) {
    UUID u = e.getPlayer().getUniqueId();
    Integer sec = playSec.remove(u);
    if (sec != null) {
      data.set("autovote-time." + u, sec > 0 ? sec : null);
      saveData();
    }
    lastActive.remove(u);
    joinedAt.remove(u);
    moved.remove(u);
    autoBusy.remove(u);
    listening.remove(u);
    rstates.remove(u);
    // Everything else is keyed by UUID and only meaningful while online.
    states.remove(u);
    busy.remove(u);
    lastTry.remove(u);
  }

  // Movement and head turns count as activity.
  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  public void onMove(PlayerMoveEvent e) {
    // Teleports and vehicle events can have no destination; those are ignored.
    Location f = e.getFrom(), to = e.getTo();
    if (f == null || to == null) return;
    // Moving within the same block with yaw and pitch each changing by less than 1 degree is not
    // counted, so small head jitter does not reset idle time.
    if (f.getBlockX() == to.getBlockX() && f.getBlockY() == to.getBlockY()
        && f.getBlockZ() == to.getBlockZ()
        && Math.abs(f.getYaw() - to.getYaw()) < 1f && Math.abs(f.getPitch() - to.getPitch()) < 1f)
      return; // no real movement
    UUID u = e.getPlayer().getUniqueId();
    lastActive.put(u, System.currentTimeMillis());
    moved.add(u);
  }

  /* ====================================================================------
   * Voting menu
   * ====================================================================----- */

  @EventHandler(priority = EventPriority.HIGHEST)
  public void onClick(InventoryClickEvent e) {
    // Any click while a Menu is the top inventory is cancelled, including the player's own slots,
    // so nothing can be taken from or put into the menu.
    Inventory inv = e.getInventory();
    if (inv == null || !(inv.getHolder() instanceof Menu)) return;
    e.setCancelled(true);
    Menu menu = (Menu) inv.getHolder();
    HumanEntity who = e.getWhoClicked();
    // Raw slots of the top inventory start at 0, so only a click on the vote slot of the menu
    // itself counts.
    if (e.getRawSlot() != menu.voteSlot || !(who instanceof Player)) return;
    final Player p = (Player) who;
    // The menu is closed before voting so the result messages are seen in chat.
    p.closeInventory();
    if (relayMode()) {
      toProxy(p, "vote", Collections.singletonMap("u", p.getUniqueId().toString()));
      return;
    }
    vote(p);
  }

  /**
   * Drags are cancelled too, since a drag never reaches onClick.
   */
  @EventHandler(priority = EventPriority.HIGHEST)
  public void onDrag(InventoryDragEvent e) {
    Inventory inv = e.getInventory();
    if (inv != null && inv.getHolder() instanceof Menu) e.setCancelled(true);
  }

  /* ====================================================================------
   * Menu
   * ====================================================================----- */

  private void openMenu(Player p) {
    // Local variant: the lore and time come from this server's cached state.
    openMenu(p, null, null);
  }

  /**
   * In network mode the proxy gives the lore key and the time left; otherwise both come
   * from the cached state.
   */
  private void openMenu(Player p, String loreKey, String nextTime) {
    // Builds a menu of 1 to 6 rows with the vote item at menu.slot, optional filler panes
    // everywhere else, and lore chosen by state.
    Menu m = new Menu();
    // Rows are clamped to 1–6 and the slot to the inventory: rows 3 with slot 40 gives 27 slots
    // and slot 26.
    int rows = Math.max(1, Math.min(6, getConfig().getInt("menu.rows", 3)));
    m.inv = Bukkit.createInventory(m, rows * 9, msg("menu-title"));
    m.voteSlot = Math.max(0, Math.min(rows * 9 - 1, getConfig().getInt("menu.slot", 13)));

    Material filler = material(getConfig().getStringList("menu.filler"));
    // Filler fills every slot first; the vote item is then placed over its slot.
    if (filler != null) {
      ItemStack pane = item(filler, " ", Collections.<String>emptyList());
      for (int i = 0; i < rows * 9; i++) m.inv.setItem(i, pane);
    }
    State st = states.get(p.getUniqueId());
    List<String> lore = new ArrayList<>();
    String key;
    // A proxy-given key is used only if it is one of the four known ones; otherwise the lore is
    // chosen from local state, and an unloaded state shows "available".
    if (loreKey != null && loreKey.matches("menu-lore-(web|available|link|wait)")) {
      key = loreKey;
    } else if (!api.linked() || !allowed()) {
      key = "menu-lore-web";
    } else {
      long now = System.currentTimeMillis();
      if (st == null || !st.loaded) key = "menu-lore-available";
      else if (!st.linked) key = "menu-lore-link";
      else if (st.nextVote > now) key = "menu-lore-wait";
      else key = "menu-lore-available";
    }
    // The time is computed even when not waiting; a past time shows "1 min" through duration, and
    // is visible only where the message uses {time}.
    String next = nextTime != null ? nextTime
        : (st == null ? "" : duration(st.nextVote - System.currentTimeMillis()));
    for (String line : msg(key, "time", next).split("\n")) lore.add(line);
    Material icon = material(getConfig().getStringList("menu.icon"));
    // PAPER is used when no configured icon name matches a material.
    if (icon == null) icon = Material.PAPER;
    m.inv.setItem(m.voteSlot, item(icon, msg("menu-item"), lore));
    p.openInventory(m.inv);
  }

  private static Material material(List<String> names) {
    // Returns the first name that matches a material; a null list or no match gives null.
    if (names == null) return null;
    for (String n : names) {
      Material m = Material.matchMaterial(n);
      if (m != null) return m;
    }
    return null;
  }

  private static ItemStack item(Material type, String name, List<String> lore) {
    ItemStack it = new ItemStack(type);
    ItemMeta meta = it.getItemMeta();
    // Some materials have no meta; those items go in without a name or lore.
    if (meta != null) {
      meta.setDisplayName(name);
      meta.setLore(lore);
      it.setItemMeta(meta);
    }
    return it;
  }

  /* ====================================================================------
   * The vote
   * ====================================================================----- */

  private void vote(final Player p) {
    // Checks run in order: not linked or not allowed gives the web link, "blocked" adds a warning,
    // an unauthenticated player is told to log in, and a cached cooldown is answered with no
    // request sent.
    if (!api.linked() || !allowed()) {
      webFallback(p);
      return;
    }
    if ("blocked".equals(crackedMode)) { say(p, "cracked-blocked"); webFallback(p); return; }
    if (!authenticated(p)) {
      say(p, "login-first");
      return;
    }
    final UUID u = p.getUniqueId();
    State st = states.get(u);
    long now = System.currentTimeMillis();
    if (st != null && st.loaded && st.linked && st.nextVote > now) {
      say(p, "cooldown", "time", duration(st.nextVote - now));
      return;
    }
    /* At most one request every 3 s per player, and one at a time. */
    Long last = lastTry.get(u);
    // Throttle and single flight: a click 2 s after the last request is silently dropped, and one
    // at 3.5 s is sent only if the first has finished, since busy must accept the UUID.
    if (last != null && now - last < 3000) return;
    if (!busy.add(u)) return;
    lastTry.put(u, now);

    final String pseudo = p.getName();
    final String ip = ipOf(p);
    // claim is false when rewards.mode is "none", and then handleVote gives no reward.
    final boolean claim = !"none".equals(rewardMode());
    say(p, "voting");

    async(new Runnable() {
      public void run() {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("uuid", u.toString());
        body.put("player", pseudo);
        body.put("ip", ip);
        body.put("claim", claim);
        body.put("plugin", getDescription().getVersion());
        final Map<String, Object> r = api.signed("vote", body);
        sync(new Runnable() {
          public void run() {
            // busy is cleared on the main thread just before the answer is handled, so a new click
            // can only start after that.
            busy.remove(u);
            handleVote(p, u, pseudo, ip, r, claim);
          }
        });
      }
    });
  }

  /**
   * Applies a vote answer on the main thread: updates the cached State and picks the message,
   * reward or follow-up for each error code.
   */
  private void handleVote(Player p, UUID u, String pseudo, String ip,
      Map<String, Object> r, boolean claim) {
    State st = state(u);
    // On success play time restarts at 0 so auto-vote counts a full interval from this vote, and
    // the reminder flag is cleared for the next cooldown.
    if (Json.bool(r, "ok")) {
      st.loaded = true;
      st.linked = true;
      st.reminded = false;
      st.nextVote = Api.time(r.get("next_vote"));
      playSec.put(u, 0); // auto-vote restarts its interval
      // Called even if the player has left; reward then queues the reward by the player's UUID.
      if (claim) reward(p, pseudo, ip);
      if (p.isOnline()) say(p, "voted", "time", duration(st.nextVote - System.currentTimeMillis()));
      return;
    }
    String error = String.valueOf(Json.str(r, "error"));
    // The player gets the link URL to click and a poll starts on the returned code, so the vote
    // can finish once the account is linked.
    if (error.equals("not_linked")) {
      st.loaded = true;
      st.linked = false;
      clickable(p, msg("link-needed"), Json.str(r, "url"), false, msg("link-hover"));
      pollLink(p, u, pseudo, ip, Json.str(r, "code"), claim);
    } else if (error.equals("cooldown")) {
      st.loaded = true;
      st.linked = true;
      st.nextVote = Api.time(r.get("next_vote"));
      say(p, "cooldown", "time", duration(st.nextVote - System.currentTimeMillis()));
    } else if (error.equals("not_allowed")) {
      // The answer's access replaces the cached one, which also updates later placeholders and
      // menus.
      access = Json.sub(r, "access");
      webFallback(p);
    } else if (error.equals("banned")) {
      say(p, "banned");
    } else if (error.equals("unlinked")) {
      access = null;
      webFallback(p);
    } else if (error.equals("clock")) {
      getLogger().warning("Vote refusé : l'horloge de ce serveur est décalée de plus de 5 minutes. Règle l'heure du système (NTP).");
      say(p, "error", "detail", error);
    } else {
      getLogger().warning("Vote Quanotor de " + pseudo + " refusé : " + error
          + (r.get("detail") != null ? " (" + r.get("detail") + ")" : ""));
      say(p, "error", "detail", error);
    }
  }

  /** Player names kept while an account link is pending, in memory only. */
  private final Map<UUID, String> names = new ConcurrentHashMap<>();
  /**
   * Polls the link status every 3 s for up to 10 minutes; once linked, any vote that comes back
   * with the answer is rewarded for the player, online or not.
   */
  private void pollLink(final Player p, final UUID u, final String pseudo,
      final String ip, final String code, final boolean claim) {
    names.put(u, pseudo);
    // A new poll for the same player cancels the previous one.
    Integer previous = linkPolls.remove(u);
    if (previous != null) Bukkit.getScheduler().cancelTask(previous);
    final long deadline = System.currentTimeMillis() + 10 * 60000L;
    // The array lets the runnable read its own task id, which exists only after scheduling
    // returns.
    final int[] task = new int[1];
    task[0] = Bukkit.getScheduler().runTaskTimerAsynchronously(this, new Runnable() {
      private boolean running;

      public void run() {
        // A run that starts while another is still inside returns at once, so two polls never
        // overlap.
        if (running) return;
        running = true;
        try {
          Map<String, Object> body = new LinkedHashMap<>();
          body.put("code", code);
          body.put("claim", claim);
          Map<String, Object> r = api.signed("link_poll", body);
          String status = String.valueOf(Json.str(r, "status"));
          // "pending" keeps polling until the deadline; any other status, or the deadline, ends
          // the poll.
          if (status.equals("pending") && System.currentTimeMillis() < deadline) return;
          stop();
          if (!status.equals("linked")) {
            names.remove(u);
            return;
          }
          final Map<String, Object> vote = Json.sub(r, "vote");
          sync(new Runnable() {
            public void run() {
              State st = state(u);
              st.loaded = true;
              st.linked = true;
              st.reminded = false;
              Player on = Bukkit.getPlayer(u);
              if (on != null) say(on, "linked");
              if (vote != null && Json.bool(vote, "ok")) {
                st.nextVote = Api.time(vote.get("next_vote"));
                if (claim) {
                  // An offline player's reward is queued by UUID, since the UUID is known here
                  // even without a name match.
                  if (on != null) reward(on, pseudo, ip); else pendingFor(u, pseudo, ip);
                }
                names.remove(u);
                if (on != null) say(on, "voted", "time",
                    duration(st.nextVote - System.currentTimeMillis()));
              } else if (vote != null && "cooldown".equals(Json.str(vote, "error"))) {
                names.remove(u);
                st.nextVote = Api.time(vote.get("next_vote"));
                if (on != null) say(on, "cooldown", "time",
                    duration(st.nextVote - System.currentTimeMillis()));
              }
              // Another failure keeps the name: the player may click again to retry.
            }
          });
        } finally {
            running = false; }
      }

      private void stop() {
        Bukkit.getScheduler().cancelTask(task[0]);
        // Removes the entry only if it still holds this task's id, so a newer poll for the same
        // player keeps its own.
        linkPolls.remove(u, task[0]);
      }
    }, 60L, 60L).getTaskId();
    // Stored after scheduling; the first run is 3 s later, so the id is in place before stop can
    // need it.
    linkPolls.put(u, task[0]);
  }

  private void webFallback(Player p) {
    // Without a key there is no vote page to link to, so only "not-configured" is shown.
    if (!api.linked()) {
      say(p, "not-configured");
      return;
    }
    clickable(p, msg("web-vote"), webVoteUrl(p), false, msg("web-vote-hover"));
  }

  /* ====================================================================------
   * Auth plugins: vote only for the person actually in
   * ====================================================================----- */

  private boolean authenticated(Player p) {
    // Cracked server with a login plugin: the player must have moved and been online for
    // 10 s, so the vote is not given before the login has run.
    if ("login".equals(crackedMode)) {
      // In login mode a player must have moved and been online at least 10 s; joined 4 s ago means
      // no vote yet.
      Long j = joinedAt.get(p.getUniqueId());
      if (!moved.contains(p.getUniqueId()) || j == null
          || System.currentTimeMillis() - j < 10000) return false;
    }
    Plugin authme = Bukkit.getPluginManager().getPlugin("AuthMe");
    // Apart from login mode, only AuthMe is consulted; without it every player counts as
    // authenticated.
    if (authme == null || !authme.isEnabled()) return true; // no AuthMe: nothing to ask
    try {
      Class<?> authMeApi = Class.forName("fr.xephi.authme.api.v3.AuthMeApi");
      Object inst = authMeApi.getMethod("getInstance").invoke(null);
      // AuthMe is called by reflection, and any failure in that call counts as authenticated.
      return (Boolean) authMeApi.getMethod("isAuthenticated", Player.class).invoke(inst, p);
    } catch (Throwable t) {
      return true;
    }
  }

  /* ====================================================================------
   * Rewards
   * ====================================================================----- */

  private String rewardMode() {
    // "auto" resolves to "votifier" when the Votifier event class loads, else "commands"; other
    // values are returned lowercased, and any value besides "votifier" and "none" acts like
    // "commands" in reward.
    String mode = getConfig().getString("rewards.mode", "auto").toLowerCase();
    if (mode.equals("auto")) return votifierPresent() ? "votifier" : "commands";
    return mode;
  }

  /**
   * Checks for the event class alone; fireVotifier also needs the Vote class and a matching
   * constructor.
   */
  private static boolean votifierPresent() {
    try {
      Class.forName("com.vexsoftware.votifier.model.VotifierEvent");
      return true;
    } catch (Throwable t) {
      return false;
    }
  }

  /** A player name as the server gives it: no command or Votifier metacharacters, nowhere. */
  static String safeName(String pseudo) {
    // 1 to 32 of letters, digits, "_", ".", "*" or "-": "Steve_1" passes, "a b" or "x;y" gives
    // null, and every reward path checks it before a name reaches a command or an event.
    return pseudo != null && pseudo.matches("[A-Za-z0-9_.*-]{1,32}") ? pseudo : null;
  }

  /**
   * Votifier first when chosen, falling back to commands if the event fails; "none" stops here.
   * Online players get the commands now; otherwise one reward is added to pending.<uuid>.
   */
  void reward(Player p, String pseudo, String ip) {
    if (safeName(pseudo) == null) { getLogger().warning("Pseudo refusé pour la récompense (caractères interdits)."); return; }
    String mode = rewardMode();
    if (mode.equals("votifier")) {
      if (fireVotifier(pseudo, ip != null ? ip : "127.0.0.1")) return;
      getLogger().warning("Événement Votifier impossible : récompense par commandes à la place.");
    }
    if (mode.equals("none")) return;
    if (p != null && p.isOnline()) {
      runCommands(pseudo);
    } else {
      // Without a Player the UUID comes from the names kept during a link poll; an unknown name
      // drops the reward.
      UUID u = p != null ? p.getUniqueId() : uuidOf(pseudo);
      if (u == null) return;
      String key = "pending." + u;
      data.set(key, data.getInt(key, 0) + 1);
      saveData();
    }
  }

  /** Names are only kept while we have no UUID: in memory, never on disk. */
  private UUID uuidOf(String pseudo) {
    // Case-insensitive match against the names kept during link polls.
    for (Map.Entry<UUID, String> en : names.entrySet())
      if (en.getValue().equalsIgnoreCase(pseudo)) return en.getKey();
    return null;
  }

  /** Queues a reward for an offline player by UUID, unless Votifier pays it out now. */
  private void pendingFor(UUID u, String pseudo, String ip) {
    // A name that fails safeName queues nothing.
    if (safeName(pseudo) == null) return;
    // With Votifier available the event is fired right away even for an offline player; only when
    // it fails and the mode is not "none" is one reward added to pending.<uuid>.
    if ("votifier".equals(rewardMode()) && fireVotifier(pseudo, ip != null ? ip : "127.0.0.1")) return;
    if ("none".equals(rewardMode())) return;
    String key = "pending." + u;
    data.set(key, data.getInt(key, 0) + 1);
    saveData();
  }

  /**
   * Runs every configured command as the console, once per reward.
   */
  private void runCommands(String pseudo) {
    if (safeName(pseudo) == null) return; // never substitute something an attacker chose
    for (String cmd : getConfig().getStringList("rewards.commands")) {
      // {player} is replaced, a leading "/" removed and & codes translated: "/give {player}
      // diamond 1" runs as "give Steve diamond 1".
      String line = ChatColor.translateAlternateColorCodes('&', cmd.replace("{player}", pseudo).replaceAll("^/", ""));
      try {
        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), line);
      } catch (Exception e) {
        getLogger().warning("Commande de récompense en échec : " + line + " (" + e.getMessage() + ")");
      }
    }
  }

  /** Rewards that accumulated while the player was offline, in one go. */
  private void givePending(Player p) {
    // Adds the UUID counter to every lowercased name entry matching this player: pending.<uuid> =
    // 2 plus two "steve" entries gives 4 reward runs.
    String key = "pending." + p.getUniqueId();
    int count = data.getInt(key, 0);
    // Flush names too: rewards queued by UUID and by name are both given here.
    List<String> names = new ArrayList<>(data.getStringList("pending-names"));
    // Name entries are matched on the lowercased player name, the same form webVote stores.
    String lower = p.getName().toLowerCase();
    while (names.remove(lower)) count++;
    // Both queues are cleared and saved before the commands run, so a crash during the commands
    // cannot pay them a second time.
    if (count <= 0) return;
    data.set(key, null);
    data.set("pending-names", names);
    saveData();
    for (int i = 0; i < count; i++) runCommands(p.getName());
    say(p, "pending-given", "count", String.valueOf(count));
  }

  /**
   * Builds a Votifier vote by reflection and fires it as a Bukkit event; true means the event was
   * fired, not that any listener paid a reward.
   */
  private boolean fireVotifier(String pseudo, String ip) {
    try {
      Class<?> voteClass = Class.forName("com.vexsoftware.votifier.model.Vote");
      Class<?> eventClass = Class.forName("com.vexsoftware.votifier.model.VotifierEvent");
      // The vote carries the service name, the player, the address and the current time in ms as
      // text.
      Object vote = voteClass.getConstructor(String.class, String.class, String.class, String.class)
          .newInstance(SERVICE, pseudo, ip, String.valueOf(System.currentTimeMillis()));
      Object event = null;
      for (Constructor<?> c : eventClass.getConstructors()) {
        Class<?>[] params = c.getParameterTypes();
        // A one-argument (Vote) constructor is preferred and ends the search; a (Vote, boolean)
        // one is used with false unless a one-argument one turns up later.
        if (params.length == 1 && params[0] == voteClass) {
          event = c.newInstance(vote);
          break;
        }
        if (params.length == 2 && params[0] == voteClass && params[1] == boolean.class) {
          event = c.newInstance(vote, false);
        }
      }
      if (event == null) return false;
      // callEvent runs the listeners at once, on the calling thread.
      Bukkit.getPluginManager().callEvent((Event) event);
      return true;
    } catch (Throwable t) {
      getLogger().log(Level.WARNING, "Événement Votifier en échec", t);
      return false;
    }
  }

  /* ====================================================================------
   * Commands
   * ====================================================================----- */

  @Override
  public boolean onCommand(CommandSender from, Command cmd, String label, String[] args) {
    // With no argument, a player votes and the console gets help ("aide" reaches the help branch).
    String sub = args.length == 0 ? (from instanceof Player ? "vote" : "aide") : args[0].toLowerCase();

    if (sub.equals("vote") || sub.equals("voter") || sub.equals("direct")) {
      if (!(from instanceof Player)) {
        from.sendMessage("Commande réservée aux joueurs.");
        return true;
      }
      // vote, voter and direct need quanotor.vote; in network mode the request goes to the proxy
      // instead.
      if (!from.hasPermission("quanotor.vote")) {
        say(from, "no-permission");
        return true;
      }
      Player p = (Player) from;
      if (relayMode()) {
        toProxy(p, "vote", Collections.singletonMap("u", p.getUniqueId().toString()));
        return true;
      }
      // "direct" or a disabled menu votes at once.
      boolean button = !sub.equals("direct") && getConfig().getBoolean("menu.enabled", true);
      // "direct" or menu.enabled false votes at once; otherwise the menu opens.
      if (button) openMenu(p);
      else vote(p);
      return true;
    }

    if (sub.equals("rappels") || sub.equals("reminders")) {
      if (!(from instanceof Player)) return true;
      if (!from.hasPermission("quanotor.reminders")) {
        say(from, "no-permission");
        return true;
      }
      List<String> off = new ArrayList<>(data.getStringList("reminders-off"));
      String id = ((Player) from).getUniqueId().toString();
      // "on" turns reminders on and any other argument turns them off; without an argument the
      // current setting flips: enabled is true when the player is currently in the off list.
      boolean enabled = args.length > 1 ? args[1].equalsIgnoreCase("on") : off.contains(id);
      if (enabled) off.remove(id);
      else if (!off.contains(id)) off.add(id);
      data.set("reminders-off", off);
      saveData();
      say(from, enabled ? "reminders-on" : "reminders-off");
      return true;
    }

    // Non-admins get player help for every other subcommand; admins still need the matching right
    // for each one through need.
    if (!isAdmin(from)) {
      say(from, "help-player");
      return true;
    }

    if (sub.equals("setup")) {
      if (relayMode()) {
        from.sendMessage(msg("prefix") + msg("network-setup"));
        return true;
      }
      if (need(from, "setup")) setup(from);
    } else if (sub.equals("status") || sub.equals("statut")) {
      if (need(from, "status")) status(from);
    } else if (sub.equals("reload")) {
      // Reload re-reads config, tiers, cracked mode and site URL; the API URL and credentials stay
      // as set in onEnable.
      if (!need(from, "reload")) return true;
      reloadConfig();
      loadTiers();
      crackedMode = detectCracked();
      site = getConfig().getString("site-url", "https://" + SERVICE).replaceAll("/+$", "");
      say(from, "reloaded");
    } else if (sub.equals("update") || sub.equals("maj")) {
      if (need(from, "update")) update(from);
    } else if (sub.equals("testreward") || sub.equals("test")) {
      if (!(from instanceof Player)) {
        from.sendMessage("Commande réservée aux joueurs.");
        return true;
      }
      if (!need(from, "testreward")) return true;
      // Rewards the sender themselves, through the same path as a real vote.
      reward((Player) from, ((Player) from).getName(), ipOf((Player) from));
      say(from, "votifier".equals(rewardMode()) ? "test-reward-votifier" : "test-reward");
    } else {
      for (String line : msg("help-admin").split("\n")) from.sendMessage(line);
    }
    return true;
  }

  /**
   * Completes only the first argument, from the list for the sender's role, by case-insensitive
   * prefix.
   */
  @Override
  public List<String> onTabComplete(CommandSender from, Command cmd, String label, String[] args) {
    if (args.length != 1) return Collections.emptyList();
    List<String> all = isAdmin(from)
        ? Arrays.asList("vote", "direct", "rappels", "setup", "status", "update", "reload", "testreward")
        : Arrays.asList("vote", "direct", "rappels");
    List<String> out = new ArrayList<>();
    for (String s : all)
      if (s.startsWith(args[0].toLowerCase())) out.add(s);
    return out;
  }

  /* ====================================================================------
   * Web votes
   * ====================================================================----- */

  private boolean webVotesOn() {
    // "auto" means on unless the AzLink plugin is installed.
    String mode = getConfig().getString("web-votes", "auto").toLowerCase();
    if (mode.equals("off") || mode.equals("false")) return false;
    if (mode.equals("on") || mode.equals("true")) return true;
    return Bukkit.getPluginManager().getPlugin("AzLink") == null;
  }

  /** Pulls web votes when due, one pull at a time. */
  private void pullTick() {
    // No pulls when unlinked, web votes off, rewards "none" or in network mode.
    if (!api.linked() || !webVotesOn() || "none".equals(rewardMode()) || relayMode()) return;
    if (System.currentTimeMillis() < nextPullAt) return;
    // A pull still running makes this tick return at once instead of waiting.
    if (!pulling.compareAndSet(false, true)) return;
    try {
      pullOnce();
    } finally {
      pulling.set(false);
    }
  }

  /**
   * Fetches pending web votes, schedules the next pull, and hands the votes to the main thread for
   * delivery.
   */
  private void pullOnce() {
    Map<String, Object> body = new LinkedHashMap<>();
    body.put("ack", Boolean.TRUE);
    Map<String, Object> r = api.signed("pull", body);
    lastPullAt = System.currentTimeMillis();
    // The service's "next" seconds are clamped to 15–600, default 30: 10 gives 15 s, 900 gives 600
    // s, and with nobody online it is at least 300 s.
    long interval = Math.max(15L, Math.min(600L, Json.num(r, "next", 30L)));
    // Nobody online: pull at most every 5 minutes.
    if (Bukkit.getOnlinePlayers().isEmpty()) interval = Math.max(interval, 300L);
    // On failure the error is kept for status and the next try is 60 s later, whatever the
    // interval said.
    if (!Json.bool(r, "ok")) {
      // Failed: remember why and retry in a minute.
      lastPullError = Json.str(r, "error");
      nextPullAt = lastPullAt + 60000L;
      return;
    }
    nextPullAt = lastPullAt + interval * 1000L;
    lastPullError = null;
    // The service's mode replaces the delivery value shown by status.
    if (Json.str(r, "mode") != null) delivery = Json.str(r, "mode");

    Object votes = r.get("votes");
    // No votes means nothing to deliver and nothing to acknowledge.
    if (!(votes instanceof List) || ((List<?>) votes).isEmpty()) return;
    final List<Long> ids = new ArrayList<>();
    final List<String> players = new ArrayList<>();
    for (Object o : (List<?>) votes) {
      Map<String, Object> v = Json.cast(o);
      long id = Json.num(v, "id", 0L);
      if (v == null || id <= 0) continue;
      ids.add(id);
      String p = Json.str(v, "player");
      // A name that is not a Minecraft name is acknowledged, never rewarded.
      players.add(safeName(p) != null ? p : null);
    }
    // ids and players stay index-aligned: a name that fails safeName leaves null at its index, so
    // the vote is acknowledged but not rewarded.
    if (ids.isEmpty()) return;

    /* Deliver AND remember before acknowledging: a crash in between costs a retry,
     * never a second reward. */
    sync(new Runnable() {
      // Already-delivered ids are skipped; new ones are paid and recorded, and the list is saved
      // once before the async acknowledgement is sent.
      public void run() {
        List<String> done = new ArrayList<>(data.getStringList("delivered-votes"));
        Set<String> seen = new HashSet<>(done);
        for (int i = 0; i < ids.size(); i++) {
          String id = String.valueOf(ids.get(i));
          if (seen.contains(id)) continue;
          // save is false because the whole list is written once after the loop.
          if (players.get(i) != null) webVote(players.get(i), false);
          done.add(id);
          seen.add(id);
        }
        while (done.size() > 500) done.remove(0);
        // Only the newest 500 delivered ids are kept, which covers votes offered again after a
        // failed acknowledgement.
        data.set("delivered-votes", done);
        saveData();
        async(new Runnable() {
          public void run() {
            Map<String, Object> ack = new LinkedHashMap<>();
            ack.put("ids", ids);
            Map<String, Object> a = api.signed("ack", ack);
            if (!Json.bool(a, "ok")) {
              // Not acknowledged: the votes will be offered again. Nothing is
              // double-delivered, because the ids were stored before this could fail.
              getLogger().fine("Accusé Quanotor en échec (" + Json.str(a, "error")
                  + ") : votes reproposés dans 10 min, jamais donnés deux fois.");
            }
          }
        });
      }
    });
  }

  /** Delivers one web vote: Votifier, reward commands, or pending by name. */
  private void webVote(String pseudo, boolean save) {
    // Finds the player online by case-insensitive name; the reward commands then use their exact
    // name.
    Player on = null;
    for (Player p : Bukkit.getOnlinePlayers())
      if (p.getName().equalsIgnoreCase(pseudo)) {
        on = p;
        break;
      }
    boolean paid = false;
    if (rewardMode().equals("votifier")) {
      paid = fireVotifier(pseudo, on != null && ipOf(on) != null ? ipOf(on) : "127.0.0.1");
    }
    if (paid) {
      if (on != null) say(on, "web-voted");
      return;
    }
    if (on != null) {
      runCommands(on.getName());
      say(on, "web-voted");
    } else {
      /* Offline player: kept by name until they join. */
      List<String> pending = new ArrayList<>(data.getStringList("pending-names"));
      // An offline player's vote is kept under their lowercased name; once 5000 entries are
      // queued, further votes are not added.
      if (pending.size() < 5000) pending.add(pseudo.toLowerCase());
      data.set("pending-names", pending);
      if (save) saveData();
    }
  }

  /**
   * Prints a check list for admins; in network mode only local facts are shown, otherwise a fresh
   * ping runs first and the list is built on the main thread from its results.
   */
  private void status(final CommandSender to) {
    if (relayMode()) {
      // -1 when no proxy message has arrived since start; a message within the last 10 minutes
      // shows as healthy.
      long quiet = proxyLastAt == 0 ? -1 : System.currentTimeMillis() - proxyLastAt;
      to.sendMessage(msg("prefix") + msg("status-title"));
      to.sendMessage(line(quiet >= 0 && quiet < 10 * 60000L, "Mode réseau",
          quiet < 0 ? "piloté par le proxy Quanotor, pas encore de nouvelles depuis le démarrage (connecte un joueur)"
                    : "piloté par le proxy Quanotor " + proxyVersion
                        + " (dernier message il y a " + duration(quiet)
                        + ") : tape /quanotor status sur le proxy pour tout le reste"));
      to.sendMessage(line(data.getString("key", "").length() == 64, "Clé",
          data.getString("key", "").length() == 64
              ? "présente (messages du proxy vérifiés)"
              : "ABSENTE : pose le plugin du téléchargement « réseau »"));
      String mode = rewardMode();
      to.sendMessage(line(!mode.equals("none"), "Récompenses",
          mode.equals("votifier") ? "événement Votifier sur ce serveur (service quanotor.com)"
              : mode.equals("commands") ? getConfig().getStringList("rewards.commands").size() + " commande(s) du config.yml"
              : "aucune (rewards.mode: none)"));
      // proxyKind is set only by detectCracked's proxy branch, so here it can be empty and read as
      // a plain online server.
      boolean bungeeOpen = "bungee".equals(proxyKind);
      to.sendMessage(line(!bungeeOpen, "Sécurité",
          bungeeOpen
              ? "BungeeCord sans BungeeGuard : ferme au public le port de ce serveur, installe BungeeGuard ou passe à Velocity (modern forwarding)"
              : "velocity".equals(proxyKind) ? "Velocity avec transfert sécurisé"
                  : "bungeeguard".equals(proxyKind) ? "BungeeCord avec BungeeGuard" : "serveur en ligne"));
      to.sendMessage(line(true, "Version", getDescription().getVersion()));
      clickable(to, msg("status-test"), "/quanotor testreward", true, msg("status-test-hover"));
      return;
    }
    if (!api.linked()) {
      say(to, "admin-not-linked");
      return;
    }
    say(to, "status-checking");
    async(new Runnable() {
      public void run() {
        ping();
        sync(new Runnable() {
          public void run() {
            List<String> lines = new ArrayList<>();
            boolean linked = access != null;
            lines.add(line(linked, "Liaison",
                linked ? "fiche " + api.server() + (serverName.isEmpty() ? "" : " (" + serverName + ")")
                       : "Quanotor ne répond pas ou la clé a été révoquée : retélécharge le plugin déjà relié ou fais /quanotor setup"));
            // "ok" when allowed, "offline" when there is no access, otherwise the service's
            // reason, shown through the access-<reason> message.
            String reason = !linked ? "offline" : (Json.bool(access, "allowed") ? "ok" : Json.str(access, "reason"));
            lines.add(line("ok".equals(reason), "Vote en jeu",
                ChatColor.stripColor(msg("access-" + reason))));
            String mode = rewardMode();
            boolean votifier = votifierPresent();
            lines.add(line(!mode.equals("none"), "Récompenses",
                mode.equals("votifier") ? "événement Votifier sur ce serveur (service quanotor.com)"
                    : mode.equals("commands") ? getConfig().getStringList("rewards.commands").size() + " commande(s) du config.yml"
                    : "aucune (rewards.mode: none)"));
            if (mode.equals("votifier")) {
              if (Bukkit.getPluginManager().getPlugin("VotingPlugin") != null) {
                Boolean known = votingPluginKnowsQuanotor();
                lines.add(line(Boolean.TRUE.equals(known), "VotingPlugin",
                    Boolean.TRUE.equals(known) ? "site quanotor.com trouvé"
                        : known == null ? "impossible de lire VoteSites.yml : vérifie qu'un site a ServiceSite: quanotor.com"
                        : "aucun site avec ServiceSite: quanotor.com dans VoteSites.yml → ajoute-le, sinon pas de récompense"));
              } else if (Bukkit.getPluginManager().getPlugin("SuperbVote") == null) {
                lines.add(line(false, "Plugin de récompense", "Votifier est là, mais aucun VotingPlugin/SuperbVote : vérifie qui donne la récompense"));
              }
            } else if (!votifier) {
              lines.add(line(true, "Votifier", "pas installé : les commandes du config.yml donnent les récompenses (normal)"));
            }
            boolean webOk = true;
            String delivLbl;
            // The delivery mode from the service comes first; only when none applies do web-votes
            // and rewards.mode decide, and the pull is shown as failing only if its last try
            // failed.
            if ("votifier".equals(delivery)) {
              delivLbl = "envoyés par Votifier réseau (réglé dans Gérer → Relier à mon site)";
            } else if ("webhook".equals(delivery)) {
              delivLbl = "envoyés à ton webhook (Gérer → Relier à mon site)";
            } else if ("check".equals(delivery)) {
              delivLbl = "vérifiés par ton site (Azuriom ou /check)";
            } else if (!webVotesOn()) {
              delivLbl = "pas récupérés par le plugin (web-votes: off"
                  + (Bukkit.getPluginManager().getPlugin("AzLink") != null ? ", AzLink détecté" : "") + ")";
              webOk = false;
            } else if (mode.equals("none")) {
              delivLbl = "pas récupérés (rewards.mode: none)";
              webOk = false;
            } else {
              // The pull is the normal path, not a fallback to warn about.
              delivLbl = "récupérés par le plugin (toutes les 30 à 60 s, avec accusé de réception), sans port à ouvrir"
                  + (lastPullError != null ? " — dernier essai en échec (" + lastPullError + ")" : "");
              webOk = lastPullError == null;
            }
            lines.add(line(webOk, "Votes du site", delivLbl));
            // Behind plain BungeeCord without BungeeGuard, the security line is marked as a
            // problem even though the mode is "proxy".
            boolean viaProxy = "proxy".equals(crackedMode) && "bungee".equals(proxyKind);
            lines.add(line(!"blocked".equals(crackedMode) && !viaProxy, "Sécurité",
                "online".equals(crackedMode)
                    ? "serveur en ligne (comptes vérifiés)"
                    : viaProxy
                        ? "derrière BungeeCord sans BungeeGuard : si le port de CE serveur est joignable directement, n'importe qui peut se faire passer pour un joueur. Ferme ce port au public (pare-feu) ou installe BungeeGuard, ou passe à Velocity (transfert moderne)" : "proxy".equals(crackedMode)
                        ? ("velocity".equals(proxyKind) ? "derrière Velocity avec transfert sécurisé (modern forwarding)" : "derrière BungeeCord avec BungeeGuard") + " : vérifie que le proxy est en ligne ou a un plugin de connexion"
                        : "login".equals(crackedMode) ? "serveur crack avec plugin de connexion : vote seulement une fois le joueur connecté"
                        : "serveur crack sans plugin de connexion : vote en jeu BLOQUÉ (security.cracked)"));
            if (autoVoteOn()) {
              StringBuilder s = new StringBuilder();
              for (int[] t : tierMinutes)
                s.append(s.length() > 0 ? ", " : "").append("quanotor.autovote.").append(tierNames.get(t[0]))
                    .append(" = ").append(duration(t[1] * 60000L));
              int afk = getConfig().getInt("autovote.afk-minutes", 0);
              lines.add(line(true, "Auto-vote", s + (afk > 0 ? " · pause si AFK " + afk + " min" : " · AFK compté")));
            } else {
              lines.add(line(true, "Auto-vote", "désactivé (autovote dans config.yml)"));
            }
            if (keyIps7d >= 0) {
              boolean suspect = keyNewIpAt > 0;
              lines.add(line(!suspect, "Clé",
                  suspect
                      ? "utilisée depuis une nouvelle adresse il y a " + duration(System.currentTimeMillis() - keyNewIpAt)
                          + " (" + keyIps7d + " adresse(s) en 7 jours). Si ce n'est ni ce serveur ni ton hébergeur : retélécharge le plugin déjà relié (Gérer), l'ancienne clé sera coupée"
                      : "utilisée depuis " + keyIps7d + " adresse(s) en 7 jours, rien d'anormal"));
            }
            String cur = getDescription().getVersion();
            // Marked healthy when up to date or when a newer version is already staged for the
            // next restart.
            lines.add(line(!updateAvailable() || staged != null, "Version",
                staged != null ? cur + " → " + staged + " téléchargée, installée au prochain redémarrage"
                    : updateAvailable() ? cur + " · la " + latestVersion + " est disponible : /quanotor update"
                    : cur + (latestVersion != null ? " (à jour)" : "")));
            lines.add(line(true, "Votes 24 h", (votes24h < 0 ? "?" : String.valueOf(votes24h))
                + (lastVoteAt > 0 ? " · dernier il y a " + duration(System.currentTimeMillis() - lastVoteAt) : "")));
            to.sendMessage(msg("prefix") + msg("status-title"));
            for (String l : lines)
              to.sendMessage(l);
            clickable(to, msg("status-test"), "/quanotor testreward", true, msg("status-test-hover"));
          }
        });
      }
    });
  }

  /**
   * One status line: a green check or red cross, the label, then the detail in grey.
   */
  private String line(boolean ok, String what, String detail) {
    return ChatColor.translateAlternateColorCodes('&', (ok ? " &a✔ &f" : " &c✘ &f") + what + " &7: " + detail);
  }

  /**
   * Whether VotingPlugin's VoteSites.yml mentions quanotor.com; null when the file cannot
   * be read.
   */
  private Boolean votingPluginKnowsQuanotor() {
    // Reads VotingPlugin's VoteSites.yml next to this plugin's folder and looks for the service
    // name anywhere in it, case-insensitively; a missing or unreadable file gives null.
    try {
      File f = new File(getDataFolder().getParentFile(), "VotingPlugin" + File.separator + "VoteSites.yml");
      if (!f.isFile()) return null;
      String content = new String(Files.readAllBytes(f.toPath()),
          StandardCharsets.UTF_8).toLowerCase();
      return content.contains(SERVICE);
    } catch (Exception e) {
      return null;
    }
  }

  /* ====================================================================------
   * /quanotor setup : one click, no key ever typed by hand
   * ====================================================================----- */

  private void setup(final CommandSender from) {
    // Starting setup again cancels a poll still running from an earlier attempt.
    if (setupTask != -1) {
      Bukkit.getScheduler().cancelTask(setupTask);
      setupTask = -1;
    }
    say(from, "setup-start");
    async(new Runnable() {
      public void run() {
        // Asks for a setup code, shows the link to the browser page, then polls every 3 s for up
        // to 15 minutes.
        final Map<String, Object> start = api.open("setup_start", null);
        sync(new Runnable() {
          public void run() {
            if (!Json.bool(start, "ok")) {
              say(from, "error", "detail", Json.str(start, "error"));
              return;
            }
            final String code = Json.str(start, "code");
            final String poll = Json.str(start, "poll");
            clickable(from, msg("setup-link"), Json.str(start, "url"), false, msg("setup-link-hover"));
            final long deadline = System.currentTimeMillis() + 15 * 60000L;
            setupTask = Bukkit.getScheduler().runTaskTimerAsynchronously(QuanotorPlugin.this, new Runnable() {
              private boolean running;

              public void run() {
                if (running) return;
                running = true;
                try {
                  Map<String, Object> body = new LinkedHashMap<>();
                  body.put("code", code);
                  body.put("poll", poll);
                  final Map<String, Object> r = api.open("setup_poll", body);
                  String status = String.valueOf(Json.str(r, "status"));
                  if (status.equals("linked")) {
                    stopSetup();
                    // The new credentials go into api at once on the poll thread; saving them to
                    // data.yml and telling the sender happen on the main thread.
                    api.credentials(Json.str(r, "server"), Json.str(r, "key"));
                    access = Json.sub(r, "access");
                    serverName = Json.str(r, "name");
                    sync(new Runnable() {
                      public void run() {
                        data.set("server", Json.str(r, "server"));
                        data.set("key", Json.str(r, "key"));
                        saveData();
                        say(from, "setup-done");
                        async(new Runnable() { public void run() { ping(); } });
                        // After linking, tells the sender why in-game voting is not allowed yet,
                        // if it is not.
                        if (!allowed()) say(from, "access-" + (access == null ? "offline" : Json.str(access, "reason")));
                        // Players may already be online: start their idle clock and load
                        // their state now that a key exists.
                        for (Player p : Bukkit.getOnlinePlayers()) {
                          long now = System.currentTimeMillis();
                          joinedAt.put(p.getUniqueId(), now - 60000L);
                          lastActive.put(p.getUniqueId(), now);
                          moved.add(p.getUniqueId());
                          loadState(p, false);
                        }
                      }
                    });
                  } else if (status.equals("expired") || System.currentTimeMillis() > deadline) {
                    stopSetup();
                    sync(new Runnable() {
                      public void run() {
                        say(from, "setup-expired");
                      }
                    });
                  }
                  // "pending": keep polling until the browser completes the flow.
                } finally {
                    running = false; }
              }
            }, 60L, 60L).getTaskId();
          }
        });
      }
    });
  }

  private void stopSetup() {
    // Reads and clears the id before cancelling, so a second call does nothing.
    int t = setupTask;
    setupTask = -1;
    if (t != -1) Bukkit.getScheduler().cancelTask(t);
  }

  /* ====================================================================------
   * Permissions
   * ====================================================================----- */

  private boolean isAdmin(CommandSender s) {
    // Any single admin right counts, so admin help and completions appear; each command still
    // checks its own right through need.
    return s.hasPermission("quanotor.admin") || s.hasPermission("quanotor.admin.setup")
        || s.hasPermission("quanotor.admin.status") || s.hasPermission("quanotor.admin.reload")
        || s.hasPermission("quanotor.admin.testreward") || s.hasPermission("quanotor.admin.update");
  }

  /* ====================================================================------
   * Self-update: download, verify, stage for the next restart. No restart
   * is ever performed here.
   * ====================================================================----- */

  private boolean updateAvailable() {
    // null until a ping has delivered a signed version.
    return latestVersion != null && Updater.newer(latestVersion, getDescription().getVersion());
  }

  /**
   * Checks for a newer signed version and downloads it into the server's update folder, which the
   * server applies at its next start; nothing is restarted here.
   */
  private void update(final CommandSender from) {
    if (!api.linked()) { say(from, "admin-not-linked"); return; }
    if (!updating.compareAndSet(false, true)) { say(from, "update-busy"); return; }
    say(from, "update-checking");
    async(new Runnable() {
      public void run() {
        String result = null; // null = success, otherwise a code for say()
        String version = null;
        try {
          /* The ping gives the latest version with its hash and signature; the download
           * is checked against both. */
          ping();
          // The ping just before makes sure latestVersion, latestSha and latestSig are current and
          // were checked together.
          version = latestVersion;
          if (version == null) result = "offline";
          else if (!updateAvailable()) result = "uptodate";
          else if (version.equals(staged)) result = "staged";
          else {
            // Same file name as the running jar, inside the server's update folder.
            File target = new File(Bukkit.getUpdateFolderFile(), getFile().getName());
            result = Updater.download(site, version, latestSha, latestSig, target,
                "Quanotor-Plugin/" + getDescription().getVersion());
            if (result == null) {
              staged = version;
              getLogger().info("Plugin Quanotor " + version + " téléchargé, signature et empreinte vérifiées (" + target.getPath() + ") : il sera installé au prochain redémarrage.");
            } else {
              getLogger().warning("Mise à jour Quanotor " + version + " impossible : " + result);
            }
          }
        } catch (Throwable t) {
          // Any exception is reported to the sender as "write".
          result = "write";
          getLogger().log(Level.WARNING, "Mise à jour Quanotor impossible", t);
        } finally {
          // Cleared before replying, so a new update can start as soon as this one ends.
          updating.set(false);
        }
        final String res = result, ver = version;
        sync(new Runnable() { public void run() {
          if (res == null) say(from, "update-done", "version", ver);
          else if (res.equals("uptodate")) say(from, "update-none", "version", getDescription().getVersion());
          else if (res.equals("staged")) say(from, "update-done", "version", ver);
          else say(from, "update-error", "detail", res);
        } });
      }
    });
  }

  /** Adds the settings missing from an existing config.yml, without changing the others. */
  private void completeConfig() {
    // Merges new default keys into an existing config.yml and writes it only if every old value is
    // unchanged and every added key is present; otherwise the file is left as it was.
    File local = new File(getDataFolder(), "config.yml");
    InputStream bundled = getResource("config.yml");
    if (!local.isFile() || bundled == null) { // first install: saveDefaultConfig does it
      return;
    }
    try {
      // The bundled file is read with a 1 MiB cap (1 << 20), and a leading byte-order mark is
      // dropped from the local one.
      String fresh = new String(Updater.readAll(bundled, 1 << 20), StandardCharsets.UTF_8);
      String kept = new String(Files.readAllBytes(local.toPath()), StandardCharsets.UTF_8);
      if (kept.startsWith("\ufeff")) kept = kept.substring(1);
      ConfigUpdater.Result merged = ConfigUpdater.merge(kept, fresh);
      if (merged.added.isEmpty()) return; // already complete
      /* Refuse the merge if it would change any existing setting or miss an added one. */
      YamlConfiguration before = new YamlConfiguration();
      // Both texts are parsed and compared key by key on their string values; sections are skipped
      // because only leaf values carry settings.
      YamlConfiguration after = new YamlConfiguration();
      before.loadFromString(kept);
      after.loadFromString(merged.text);
      for (String k : before.getKeys(true))
        if (!before.isConfigurationSection(k)
            && !String.valueOf(before.get(k)).equals(String.valueOf(after.get(k))))
          throw new IllegalStateException("réglage modifié : " + k);
      for (String k : merged.added)
        if (!after.contains(k)) throw new IllegalStateException("réglage non ajouté : " + k);
      // The old file is copied once per plugin version name before being overwritten; an existing
      // copy is kept.
      File backup = new File(getDataFolder(), "config-avant-" + getDescription().getVersion() + ".yml");
      if (!backup.exists()) Files.copy(local.toPath(), backup.toPath());
      Files.write(local.toPath(), merged.text.getBytes(StandardCharsets.UTF_8));
      getLogger().info("config.yml complété avec les nouveaux réglages (" + merged.added.size()
          + ") : " + summary(merged.added) + ". Tes réglages n'ont pas changé ; ancien fichier gardé dans "
          + backup.getName() + ".");
    } catch (Throwable t) {
      getLogger().warning("config.yml non complété (" + t.getMessage() + ") : les nouveaux réglages s'appliquent quand même avec leur valeur par défaut."
          + " Pour un fichier complet, supprime config.yml (serveur éteint) : il sera recréé.");
    } finally {
      try { bundled.close(); } catch (Exception ignored) {}
    }
  }

  /**
   * Lists at most six keys, then ", …": eight keys print the first six followed by ", …".
   */
  private static String summary(List<String> keys) {
    StringBuilder s = new StringBuilder();
    int n = 0;
    for (String k : keys) {
      if (n++ == 6) { s.append(", …"); break; }
      s.append(n > 1 ? ", " : "").append(k);
    }
    return s.toString();
  }

  /**
   * Per-command rights, for sharing one admin command among a staff team. quanotor.admin
   * still grants everything.
   */
  private boolean need(CommandSender from, String right) {
    // quanotor.admin grants every command; otherwise quanotor.admin.<right> is needed, and a refusal
    // is reported to the sender.
    if (from.hasPermission("quanotor.admin") || from.hasPermission("quanotor.admin." + right)) return true;
    say(from, "no-permission");
    return false;
  }

  /**
   * "online", "proxy", "login" or "blocked": how far player identities can be trusted for
   * an in-game vote.
   */
  private String detectCracked() {
    // An error reading online mode is treated as online.
    boolean onlineMode;
    try {
      onlineMode = Bukkit.getOnlineMode();
    } catch (Throwable t) {
      onlineMode = true;
    }
    if (onlineMode) return "online";
    String cfg = getConfig().getString("security.cracked", "auto").toLowerCase();
    // "allow" is reported as "login", so the 10 s and movement wait still applies.
    if (cfg.equals("allow")) return "login";
    /* Behind a proxy, the proxy is trusted to check identities. */
    if (!cfg.equals("block") && behindProxy()) {
      // Behind a proxy the proxy is trusted unless "block" is set; the kind found is remembered
      // for status, and a plain BungeeCord setup logs a warning.
      proxyKind = proxyKind();
      if ("bungee".equals(proxyKind)) getLogger().warning("Serveur derrière BungeeCord sans BungeeGuard : si le port de ce serveur est joignable directement, n'importe qui peut se faire passer pour un joueur (et voter à sa place). Ferme ce port au public, installe BungeeGuard, ou passe à Velocity (modern forwarding).");
      return "proxy";
    }
    // Without a proxy, any enabled login plugin from this list gives "login"; with none, in-game
    // voting is blocked.
    for (String auth : new String[] { "AuthMe", "nLogin", "LoginSecurity", "JPremium",
        "LibreLogin", "OpeNLogin", "OpenLogin", "LimboAuth", "UserLogin", "xAuth", "AuthMeReloaded" }) {
      Plugin p = Bukkit.getPluginManager().getPlugin(auth);
      if (p != null && p.isEnabled()) return "login";
    }
    return "blocked";
  }

  /** Velocity with a forwarding secret, BungeeCord with BungeeGuard, or plain BungeeCord. */
  private String proxyKind() {
    // Reads the server's own config files from the working directory, newer Paper layout first;
    // forwarding counts as Velocity only with a non-empty secret.
    try {
      YamlConfiguration global = YamlConfiguration.loadConfiguration(new File("config/paper-global.yml"));
      if (global.getBoolean("proxies.velocity.enabled", false)
          && !global.getString("proxies.velocity.secret", "").trim().isEmpty()) return "velocity";
      /* Older Paper versions keep the setting in paper.yml. */
      YamlConfiguration legacy = YamlConfiguration.loadConfiguration(new File("paper.yml"));
      if (legacy.getBoolean("settings.velocity-support.enabled", false)
          && !legacy.getString("settings.velocity-support.secret", "").trim().isEmpty()) return "velocity";
    } catch (Throwable ignored) {
    }
    // Without Velocity forwarding, an enabled BungeeGuard plugin gives "bungeeguard"; otherwise
    // "bungee".
    Plugin bg = Bukkit.getPluginManager().getPlugin("BungeeGuard");
    if (bg != null && bg.isEnabled()) return "bungeeguard";
    return "bungee";
  }

  /** The server config files are read best-effort: a failure just means "not known to be proxied". */
  private boolean behindProxy() {
    // Any of BungeeCord mode in spigot.yml or Velocity support in either Paper file counts as
    // being behind a proxy.
    try {
      YamlConfiguration spigot = YamlConfiguration.loadConfiguration(new File("spigot.yml"));
      if (spigot.getBoolean("settings.bungeecord", false)) return true;
      YamlConfiguration global = YamlConfiguration.loadConfiguration(new File("config/paper-global.yml"));
      if (global.getBoolean("proxies.velocity.enabled", false)) return true;
      YamlConfiguration legacy = YamlConfiguration.loadConfiguration(new File("paper.yml"));
      return legacy.getBoolean("settings.velocity-support.enabled", false);
    } catch (Throwable t) {
      return false;
    }
  }

  /**
   * Parses autovote.tiers lines of the form "name:minutes" and registers one permission per tier.
   */
  private void loadTiers() {
    List<String> names = new ArrayList<>();
    List<int[]> tiers = new ArrayList<>();
    List<String> lines = getConfig().getStringList("autovote.tiers");
    if (lines != null) for (String line : lines) {
      String[] p = String.valueOf(line).split(":");
      if (p.length != 2) continue;
      // The name is lowercased and stripped to a-z, 0-9, "_" and "-": "VIP : 30" becomes tier
      // "vip" with 30 minutes and permission quanotor.autovote.vip.
      String name = p[0].trim().toLowerCase().replaceAll("[^a-z0-9_-]", "");
      int minutes;
      try {
        minutes = Integer.parseInt(p[1].trim());
      } catch (NumberFormatException e) {
        continue;
      }
      // Minutes must be 1–10080 (one week); bad lines are skipped silently.
      if (name.isEmpty() || minutes < 1 || minutes > 10080) continue;
      names.add(name);
      tiers.add(new int[] { names.size() - 1, minutes });
      /* Registers the tier permission, off by default, unless it already exists. */
      String node = "quanotor.autovote." + name;
      // New permissions default to false, so only players granted them get auto-vote; one that
      // already exists is left alone.
      try {
        if (Bukkit.getPluginManager().getPermission(node) == null)
          Bukkit.getPluginManager().addPermission(new Permission(node,
              "Auto-vote Quanotor toutes les " + minutes + " min de jeu", PermissionDefault.FALSE));
      } catch (Throwable ignored) {
      }
    }
    // Both lists are replaced together after parsing.
    tierNames = names;
    tierMinutes = tiers;
  }

  private boolean autoVoteOn() {
    // Needs the config switch and at least one valid tier.
    return getConfig().getBoolean("autovote.enabled", true) && !tierMinutes.isEmpty();
  }

  /** The shortest interval the player is entitled to, 0 if none. */
  int tierOf(Player p) {
    // Shortest interval among the granted tiers: with vip at 30 and mvp at 15 both granted, the
    // result is 15; 0 means no tier.
    if (!autoVoteOn()) return 0;
    int best = 0;
    List<String> tierNames = this.tierNames;
    for (int[] t : tierMinutes)
      if (p.hasPermission("quanotor.autovote." + tierNames.get(t[0])) && (best == 0 || t[1] < best))
        best = t[1];
    return best;
  }

  /** Every minute: count active minutes and fire the votes that came due. */
  private void autoVoteTick() {
    // Skipped in network mode and whenever a manual vote would also fail: auto-vote off, unlinked,
    // not allowed or blocked.
    if (relayMode()) return; // the proxy's timer drives this, one schedule for the network
    if (!autoVoteOn() || !api.linked() || !allowed() || "blocked".equals(crackedMode)) return;
    int afk = getConfig().getInt("autovote.afk-minutes", 0);
    long now = System.currentTimeMillis();
    // Every tenth tick, i.e. every 10 minutes, players with auto-vote off have their state
    // reloaded.
    boolean probe = ++autoTicks % 10 == 0;
    for (Player p : Bukkit.getOnlinePlayers()) {
      UUID u = p.getUniqueId();
      int minutes = tierOf(p);
      // Needs a tier, the vote permission and a loaded, linked state.
      if (minutes <= 0 || !p.hasPermission("quanotor.vote")) continue;
      State st = states.get(u);
      if (st == null || !st.loaded || !st.linked) continue;
      if (!st.autovote) {
        /* Every 10 minutes, reload the state in case auto-vote was turned on. */
        if (probe) loadState(p, false);
        // One clickable hint per session.
        if (!st.autoHinted && getConfig().getBoolean("autovote.hint", true)) {
          // The hint links to the profile page and is shown once per State, so once per session.
          st.autoHinted = true;
          clickable(p, msg("autovote-hint", "time", duration(minutes * 60000L)),
              site + "/profil", false, msg("autovote-hint-hover"));
        }
        continue;
      }
      /* With afk-minutes set, idle players do not count. */
      Long last = lastActive.get(u);
      // With afk-minutes set, a player idle longer than that gets no minute counted; 0 counts idle
      // time too.
      if (afk > 0 && (last == null || now - last > afk * 60000L)) continue;
      Integer played = playSec.get(u);
      // Each active tick adds 60 s: a 30-minute tier reaches 1800 s after 30 counted ticks, and
      // the counter keeps growing during a cooldown.
      int sec = (played == null ? 0 : played) + 60;
      playSec.put(u, sec);
      if (sec < minutes * 60) continue;
      // The vote goes out only when no cooldown is cached, the player is authenticated and no
      // auto-vote is already in flight for them.
      if (st.nextVote > now || !authenticated(p) || !autoBusy.add(u)) continue;
      voteAuto(p, minutes);
    }
  }

  /**
   * Sends an auto-vote carrying the tier interval and applies the answer on the main thread.
   */
  private void voteAuto(final Player p, final int minutes) {
    final UUID u = p.getUniqueId();
    final String pseudo = p.getName();
    final String ip = ipOf(p);
    final boolean claim = !"none".equals(rewardMode());
    async(new Runnable() {
      public void run() {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("uuid", u.toString());
        body.put("player", pseudo);
        body.put("ip", ip);
        body.put("claim", claim);
        body.put("auto", Boolean.TRUE);
        body.put("interval", minutes);
        body.put("plugin", getDescription().getVersion());
        final Map<String, Object> r = api.signed("vote", body);
        sync(new Runnable() {
          public void run() {
            autoBusy.remove(u);
            State st = state(u);
            String error = Json.bool(r, "ok") ? null : String.valueOf(Json.str(r, "error"));
            // Success resets play time and marks the player as reminded, so no reminder follows an
            // automatic vote.
            if (error == null) {
              st.nextVote = Api.time(r.get("next_vote"));
              st.reminded = true;
              playSec.put(u, 0);
              // Unlike a manual vote, the reward is given only if the player is still online.
              if (claim && p.isOnline()) reward(p, pseudo, ip);
              if (p.isOnline() && getConfig().getBoolean("autovote.message", true))
                say(p, "autovote-done", "time", duration(minutes * 60000L));
              return;
            }
            // A cooldown updates the next-vote time; "too_soon" sets the counter to 10 minutes
            // before the threshold, so a 30-minute tier gets 1200 s and retries after 10 counted
            // ticks (under 10 minutes it restarts at 0); "network" and "rate" leave the counter at
            // the threshold, so the next tick retries.
            if (error.equals("cooldown")) {
              st.nextVote = Api.time(r.get("next_vote"));
            } else if (error.equals("autovote_off") || error.equals("not_linked")) {
              // Auto-vote is turned off locally; the 10-minute probe turns it back on if the
              // service still has it enabled.
              st.autovote = false;
              if (error.equals("not_linked")) st.linked = false;
            } else if (error.equals("too_soon")) {
              /* Too soon for Quanotor: try again in 10 minutes of play. */
              playSec.put(u, Math.max(0, minutes * 60 - 600));
            } else if (error.equals("network") || error.equals("rate")) {
              // Temporary: retried on a later tick.
            } else {
              getLogger().warning("Auto-vote Quanotor de " + pseudo + " refusé : " + error);
            }
          }
        });
      }
    });
  }

  /** Saves the play time counters into data.yml. */
  private void savePlayTime() {
    // Only updates data; the caller saves. Zero counters remove their key.
    for (Map.Entry<UUID, Integer> en : playSec.entrySet())
      data.set("autovote-time." + en.getKey(), en.getValue() > 0 ? en.getValue() : null);
  }

  /**
   * Every minute: in network mode sends the players report; otherwise sends a clickable reminder
   * to each loaded, linked player whose cooldown has ended.
   */
  private void reminders() {
    if (relayMode()) {
      reportPlayers(null); // periodic players report to the proxy
      return;
    }
    if (!api.linked() || !allowed() || !getConfig().getBoolean("reminders.enabled", true)) return;
    Set<String> off = new HashSet<>(data.getStringList("reminders-off"));
    long now = System.currentTimeMillis();
    for (Player p : Bukkit.getOnlinePlayers()) {
      State st = states.get(p.getUniqueId());
      if (st == null || !st.loaded || !st.linked) continue;
      // reminded limits this to one reminder per cooldown; players in reminders-off are skipped.
      if (st.reminded || st.nextVote > now || off.contains(p.getUniqueId().toString())) continue;
      // Needs both the vote and the reminders permission.
      if (!p.hasPermission("quanotor.vote") || !p.hasPermission("quanotor.reminders")) continue;
      st.reminded = true;
      clickable(p, msg("reminder"), "/quanotor vote", true, msg("reminder-hover"));
    }
  }
}
