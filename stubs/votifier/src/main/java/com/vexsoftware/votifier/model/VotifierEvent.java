// Stand-in for Votifier (stubs/votifier): the event that reward plugins listen to.
package com.vexsoftware.votifier.model;

import org.bukkit.event.Event;

public class VotifierEvent extends Event {
  private final Vote vote;

  public VotifierEvent(Vote vote) {
    this.vote = vote;
  }

  public Vote getVote() {
    return vote;
  }
}
