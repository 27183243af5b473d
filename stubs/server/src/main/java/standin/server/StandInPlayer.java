// Part of the Minecraft server stand-in (stubs/server): a fake player typed in at the console.
// Everything the player would see is printed, prefixed with [name].
package standin.server;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.hover.content.Content;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.plugin.Plugin;

/**
 * Online flag, location and open chest are package-visible volatile fields, and every message is
 * printed line by line with its colour codes stripped.
 */
public final class StandInPlayer implements Player {
  private final Main server;
  private final String name, ip;
  private final UUID id;
  volatile boolean online = true;
  volatile Location location = new Location(0.5, 64, 0.5, 0f, 0f);
  volatile Main.Chest open;
  private final Set<String> channels = ConcurrentHashMap.newKeySet();

  StandInPlayer(Main server, String name, String ip) {
    this.server = server;
    this.name = name;
    this.ip = ip;
    // The UUID an offline-mode server gives, so it stays the same from one start to the next.
    this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
  }

  void print(String text) {
    for (String line : text.split("\n")) Main.print("[" + name + "] " + ChatColor.stripColor(line));
  }

  public UUID getUniqueId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public boolean isOnline() {
    return online;
  }

  public InetSocketAddress getAddress() {
    try {
      // The port is always 50000 here, not the client's own port.
      return new InetSocketAddress(InetAddress.getByName(ip), 50000);
    } catch (Exception e) {
      return null;
    }
  }

  public boolean hasPermission(String node) {
    return server.permission(name, node);
  }

  public void sendMessage(String message) {
    print(message);
  }

  public Spigot spigot() {
    return new Spigot() {
      @Override
      public void sendMessage(BaseComponent component) {
        StringBuilder line = new StringBuilder(BaseComponent.toPlainText(component));
        ClickEvent click = component.getClickEvent();
        if (click != null)
          line.append(" {clic ").append(click.getAction().name().toLowerCase()).append(" : ").append(click.getValue()).append("}");
        HoverEvent hover = component.getHoverEvent();
        if (hover != null) {
          line.append(" {survol : ");
          for (Content c : hover.getContents())
            if (c instanceof Text) {
              Object v = ((Text) c).getValue();
              line.append(v instanceof BaseComponent[] ? BaseComponent.toPlainText((BaseComponent[]) v) : String.valueOf(v));
            }
          line.append("}");
        }
        print(line.toString());
      }
    };
  }

  public InventoryView openInventory(Inventory inventory) {
    // Any inventory that is not a Main.Chest throws ClassCastException here, while Bukkit opens
    // any Inventory.
    Main.Chest chest = (Main.Chest) inventory;
    open = chest;
    print(chest.describe());
    return chest;
  }

  public void closeInventory() {
    if (open == null) return;
    open = null;
    print("ferme le menu");
  }

  /** Called by plugins through reflection, as on the real server, to declare a channel. */
  public void addChannel(String channel) {
    channels.add(channel);
  }

  public void sendPluginMessage(Plugin source, String channel, byte[] message) {
    // The source plugin is ignored here, unlike Bukkit, which throws unless that plugin registered
    // the outgoing channel.
    server.pluginMessage(this, channel, message, channels.contains(channel));
  }
}
