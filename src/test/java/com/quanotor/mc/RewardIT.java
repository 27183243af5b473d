/*
 * Runs a linked server against the test site to check when rewards are paid: web votes for online
 * and absent players, auto-votes counted in minutes of active play, service answers that stop or
 * delay an auto-vote, play time kept in data.yml across a restart, and the three reward modes.
 * Tiers such as vip:2 give players holding quanotor.autovote.vip an auto-vote every 2 minutes of
 * play, as the vote message says. Game time moves only on tick commands, 1200 ticks to a minute.
 */
package com.quanotor.mc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Web votes, auto-vote, the reward modes and the stop. */
class RewardIT {
  private static final String TIER = "tiers: [\"vip:2\"]";

  @Test
  void webVotesArePaidOnceOnlineOrOnJoin() throws Exception {
    ServerRun run = new ServerRun().config().linked();
    // The first acknowledgement is lost: the next pull offers the same votes again.
    run.admin("lose-ack=1&next=15");
    // Both votes are cast on the site before the server starts, so they wait there for its first
    // pull.
    ServerRun.get(ServerRun.SITE + "/vote/" + run.server + "?pseudo=Wendy");
    ServerRun.get(ServerRun.SITE + "/vote/" + run.server + "?pseudo=Oscar");
    try (ServerRun r = run.start()) {
      r.send("join Wendy");
      r.send("tick 200");
      r.expect("\\[commande\\] give Wendy diamond 1");
      r.expect("\\[Wendy\\] \\[Quanotor\\] Merci pour ton vote sur le site");
      String acked = r.server + "  « Serveur de test »  accès ok  délai 90 min  votes web en attente 0";
      // Polls the admin page up to 60 times, 500 ms apart (30 s in all), until no web vote is
      // pending, meaning an acknowledgement got through.
      for (int i = 0; i < 60 && !r.admin("").contains(acked); i++) Thread.sleep(500);
      assertTrue(r.admin("").contains(acked));
      // Though the lost acknowledgement made the site offer the vote again, it is paid only once.
      assertEquals(1, r.count("give Wendy"));
      r.send("join Oscar");
      r.send("tick 60");
      r.expect("\\[commande\\] give Oscar diamond 1");
      // The second player was absent at the pull, so the reward waits and is announced as pending
      // on join.
      r.expect("\\[Oscar\\] \\[Quanotor\\] Tu as reçu 1 récompense\\(s\\) de vote en attente");
    }
  }

  @Test
  void autoVoteCountsActiveMinutesOnly() throws Exception {
    ServerRun run = new ServerRun().config("tiers: []", TIER, "afk-minutes: 0", "afk-minutes: 1").linked();
    try (ServerRun r = run.account("Aude", true).start()) {
      r.send("perm Aude quanotor.autovote.vip on");
      r.send("join Aude");
      r.send("tick 60");
      r.expect("\\[Aude\\] .*Tu peux de nouveau voter"); // her state is loaded
      // Right after she moves, up to the next auto-vote tick: this minute counts.
      r.send("move Aude");
      r.send("tick 1");
      // The reply to tick 1 ends with the current tick count; sending the rest up to the next
      // multiple of 1200 reaches the auto-vote tick, e.g. 1250 plus 1150 gives 2400.
      long now = Long.parseLong(r.expect("1 tick").replaceAll(".* tick ", ""));
      r.send("tick " + (1200 - now % 1200));
      r.expect("tick\\(s\\) joués");
      // Idle for more than afk-minutes: the next tick, a minute later, does not count.
      Thread.sleep(62000);
      r.send("move Aude");
      r.send("tick 1200");
      r.expect("1200 tick");
      r.expect("\\[commande\\] give Aude diamond 1");
      r.expect("\\[Aude\\] \\[Quanotor\\] Vote automatique envoyé pour toi, merci ! \\(toutes les 2 min de jeu\\)");
    }
  }

  @Test
  void autoVoteTurnedOffAtTheServiceGivesTheHintOnce() throws Exception {
    ServerRun run = new ServerRun().config("tiers: []", TIER).linked();
    try (ServerRun r = run.account("Hugo", true).start()) {
      r.send("perm Hugo quanotor.autovote.vip on");
      r.send("join Hugo");
      r.send("tick 60");
      r.expect("\\[Hugo\\] .*Tu peux de nouveau voter");
      ServerRun.get(ServerRun.SITE + "/profil?pseudo=Hugo&autovote=off");
      // 2400 ticks are two minutes of play, the vip:2 interval, so an auto-vote is attempted.
      r.send("tick 2400");
      r.expect("2400 tick");
      Thread.sleep(500); // the automatic vote, answered autovote_off
      r.send("tick 2400");
      // The next interval brings the hint with a link to the site's profile page; 1200 more ticks
      // do not repeat it, and no reward is ever given.
      r.expect("\\[Hugo\\] \\[Quanotor\\] Tu peux voter tout seul toutes les 2 min de jeu .*\\{clic open_url : "
          + ServerRun.SITE + "/profil\\}");
      r.send("tick 1200");
      r.expect("1200 tick");
      assertEquals(1, r.count("voter tout seul"));
      assertEquals(0, r.count("give Hugo"));
    }
  }

  @Test
  void tooSoonForTheServiceCountsTenMoreMinutesOfPlay() throws Exception {
    ServerRun run = new ServerRun("placeholderapi").config("tiers: []", "tiers: [\"vip:12\"]").linked();
    run.admin("cooldown=0");
    try (ServerRun r = run.account("Tess", true).start()) {
      r.send("perm Tess quanotor.autovote.vip on");
      r.send("join Tess");
      r.send("tick 60");
      r.expect("\\[Tess\\] .*Tu peux de nouveau voter");
      r.send("as Tess quanotor direct");
      r.expect("\\[Tess\\] .*Merci pour ton vote");
      // Twelve minutes of play, but the last vote was just now: the service answers too_soon.
      r.send("tick 14400");
      r.expect("14400 tick");
      r.until("papi parse Tess %quanotor_autovote_next%", "\\[console\\] 10 min");
      assertEquals(0, r.count("Vote automatique"));
    }
  }

  @Test
  void playTimeOutlivesARestart() throws Exception {
    ServerRun run = new ServerRun().config("tiers: []", TIER).linked();
    try (ServerRun r = run.account("Paul", true).start()) {
      r.send("perm Paul quanotor.autovote.vip on");
      r.send("join Paul");
      r.send("tick 60");
      r.expect("\\[Paul\\] .*Tu peux de nouveau voter");
      r.send("tick 1200");
      r.expect("1200 tick");
      r.close();
      // data.yml keeps the counted play time per player UUID in seconds: one minute of 1200 ticks
      // gives 60.
      assertTrue(r.read("plugins/Quanotor/data.yml").contains("autovote-time:\n  " + ServerRun.uuid("Paul") + ": 60"));
      r.restart();
      r.send("perm Paul quanotor.autovote.vip on");
      r.send("join Paul");
      r.send("tick 60");
      r.expect("\\[Paul\\] .*Tu peux de nouveau voter");
      r.send("tick 1200");
      // The saved 60 s plus one more minute make the 2 minutes of vip:2, so the vote comes right
      // after the restart.
      r.expect("\\[Paul\\] \\[Quanotor\\] Vote automatique envoyé");
    }
  }

  @Test
  void rewardModes() throws Exception {
    ServerRun run = new ServerRun("votifier").config().linked();
    ServerRun.get(ServerRun.SITE + "/vote/" + run.server + "?pseudo=Vic");
    try (ServerRun r = run.start()) {
      r.send("perm Vic quanotor.admin on");
      r.send("join Vic");
      // auto, with Votifier here: a web vote and the test reward are Votifier events.
      r.send("tick 200");
      r.expect("\\[INFO\\] \\[Votifier\\] Vote reçu de quanotor.com : Vic \\(127.0.0.1\\)");
      r.expect("\\[Vic\\] \\[Quanotor\\] Merci pour ton vote sur le site");
      r.send("as Vic quanotor testreward");
      r.expect("\\[INFO\\] \\[Votifier\\] Vote reçu de quanotor.com : Vic");
      r.expect("\\[Vic\\] \\[Quanotor\\] Récompense de test envoyée en événement Votifier");
      // Each reload switches rewards.mode: commands runs the command, none only tells the player;
      // the counts show one command in all and two Votifier events, the web vote and the first
      // test reward.
      r.config("mode: auto\n  # Lancées", "mode: commands\n  # Lancées");
      r.send("quanotor reload");
      r.send("as Vic quanotor testreward");
      r.expect("\\[commande\\] give Vic diamond 1");
      r.expect("\\[Vic\\] \\[Quanotor\\] Récompense de test donnée");
      r.config("mode: auto\n  # Lancées", "mode: none\n  # Lancées");
      r.send("quanotor reload");
      r.send("as Vic quanotor testreward");
      r.expect("\\[Vic\\] \\[Quanotor\\] Récompense de test donnée");
      assertEquals(1, r.count("\\[commande\\]"));
      assertEquals(2, r.count("Votifier\\] Vote reçu"));
    }
  }
}
