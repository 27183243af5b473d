// Stand-in for PlaceholderAPI (stubs/placeholderapi): keeps the registered expansions and resolves
// the placeholders of a text for a player with "papi parse <player> <text>".
package me.clip.placeholderapi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

public final class PlaceholderAPIPlugin extends JavaPlugin implements CommandExecutor {
  private static final Map<String, PlaceholderExpansion> EXPANSIONS = new ConcurrentHashMap<>();
  private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_]+)_([^%]+)%");

  public static boolean register(PlaceholderExpansion expansion) {
    boolean fresh = EXPANSIONS.putIfAbsent(expansion.getIdentifier().toLowerCase(), expansion) == null;
    if (fresh) Bukkit.getServer().getConsoleSender().sendMessage("Expansion " + expansion.getIdentifier() + " enregistrée.");
    return fresh;
  }

  /** A placeholder that no expansion knows, or that its expansion answers null for, stays as it is. */
  static String parse(OfflinePlayer player, String text) {
    Matcher m = PLACEHOLDER.matcher(text);
    StringBuffer out = new StringBuffer();
    while (m.find()) {
      PlaceholderExpansion e = EXPANSIONS.get(m.group(1).toLowerCase());
      String value = e == null ? null : e.onRequest(player, m.group(2));
      m.appendReplacement(out, Matcher.quoteReplacement(value == null ? m.group() : value));
    }
    return m.appendTail(out).toString();
  }

  @Override
  public void onEnable() {
    getCommand("papi").setExecutor(this);
  }

  public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
    if (args.length < 3 || !args[0].equalsIgnoreCase("parse")) {
      sender.sendMessage("Usage : /papi parse <joueur> <texte>");
      return true;
    }
    Player player = null;
    // Only an online player whose name matches is used, and the last match wins. The public /papi
    // parse also accepts me for the sender, which this stub answers as an offline player.
    for (Player p : Bukkit.getOnlinePlayers()) if (p.getName().equalsIgnoreCase(args[1])) player = p;
    if (player == null) {
      sender.sendMessage("Joueur hors ligne : " + args[1]);
      return true;
    }
    sender.sendMessage(parse(player, String.join(" ", java.util.Arrays.copyOfRange(args, 2, args.length))));
    return true;
  }
}
