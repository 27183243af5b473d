// Stand-in for the Bukkit API (stubs/server): only what the plugins here call, same signatures.
package org.bukkit.entity;

import java.net.InetSocketAddress;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;

public interface Player extends HumanEntity, OfflinePlayer {
  InetSocketAddress getAddress();

  void sendPluginMessage(Plugin source, String channel, byte[] message);

  Spigot spigot();

  class Spigot {
    public void sendMessage(BaseComponent component) {
      throw new UnsupportedOperationException("Not supported yet.");
    }
  }
}
