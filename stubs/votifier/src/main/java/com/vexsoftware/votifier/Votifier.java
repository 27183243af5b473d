// Stand-in for Votifier (stubs/votifier): logs each vote event, where a reward plugin would pay.
package com.vexsoftware.votifier;

import com.vexsoftware.votifier.model.Vote;
import com.vexsoftware.votifier.model.VotifierEvent;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public final class Votifier extends JavaPlugin implements Listener {
  @Override
  public void onEnable() {
    Bukkit.getPluginManager().registerEvents(this, this);
  }

  @EventHandler
  public void onVote(VotifierEvent event) {
    Vote v = event.getVote();
    getLogger().info("Vote reçu de " + v.getServiceName() + " : " + v.getUsername() + " (" + v.getAddress() + ")");
  }
}
