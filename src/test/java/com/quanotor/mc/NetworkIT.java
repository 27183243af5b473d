/*
 * Checks a server driven by the Quanotor proxy over quanotor:main, and the %quanotor_…%
 * placeholders with and without the proxy. Messages are sent as the proxy through a joined player,
 * and the replies the server sends back through that player are matched in the log. network()
 * starts from a linked server whose data.yml already holds network: proxy: true, so its cases need
 * no hello.
 */
package com.quanotor.mc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Network mode behind the Quanotor proxy, and the PlaceholderAPI placeholders. */
class NetworkIT {
  private static final String OTHER_KEY = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";

  /** A server that a proxy already switched to network mode. */
  private static ServerRun network(String... extras) throws Exception {
    ServerRun run = new ServerRun(extras).config().linked();
    return run.write("plugins/Quanotor/data.yml", run.read("plugins/Quanotor/data.yml") + "network:\n  proxy: true\n");
  }

  private static String u(String player) {
    // The "u" field of a proxy message, the player's UUID in quotes, ready to be spliced into a
    // JSON object.
    return "\"u\":\"" + ServerRun.uuid(player) + "\"";
  }

  @Test
  void helloSwitchesToNetworkModeWithTheServerKeyOnly() throws Exception {
    try (ServerRun run = new ServerRun().config().linked().start()) {
      run.send("join Nina");
      // A hello made with another key of the same 64-hex form must be dropped; the single ready
      // counted below shows that only the second hello was taken.
      run.send("proxy Nina hello key=" + OTHER_KEY + " {\"proxy\":\"2.0.0\"}");
      run.send("proxy Nina hello {\"proxy\":\"2.0.0\"}");
      run.expect("\\[INFO\\] \\[Quanotor\\] Mode réseau : ce serveur est maintenant piloté par le proxy Quanotor 2.0.0");
      // The server answers with its version and reward mode, then its player list, each entry with
      // an auth flag.
      run.expect("\\[Nina → proxy\\] quanotor:main \\{\"t\":\"ready\",\"version\":\"1.0.0\",\"rewards\":\"commands\"\\}");
      run.expect("\\[Nina → proxy\\] quanotor:main \\{\"t\":\"players\",\"list\":\\[\\{" + u("Nina") + ",\"auth\":true");
      assertEquals(1, run.count("\"t\":\"ready\""));
      assertTrue(run.read("plugins/Quanotor/data.yml").contains("network:\n  proxy: true"));
      // network.mode off: the proxy is not listened to.
      run.config("mode: auto\n\nupdates", "mode: \"off\"\n\nupdates");
      run.send("quanotor reload");
      // With network.mode off this reward is neither paid nor answered with done, and the server
      // stays linked on its own.
      run.send("proxy Nina reward {\"id\":\"00000000000000b1\"," + u("Nina") + ",\"p\":\"Nina\",\"web\":true}");
      run.send("quanotor status");
      run.expect("✔ Liaison");
      assertEquals(0, run.count("\"t\":\"done\""));
    }
  }

  @Test
  void rewardsArePaidOncePerIdAndQueuedForOfflinePlayers() throws Exception {
    try (ServerRun run = network().start()) {
      run.send("join Nils");
      run.send("proxy Nils reward {\"id\":\"00000000000000a1\"," + u("Nils") + ",\"p\":\"Nils\",\"web\":true}");
      run.expect("\\[commande\\] give Nils diamond 1");
      run.expect("\\[Nils\\] \\[Quanotor\\] Merci pour ton vote sur le site");
      run.expect("\\[Nils → proxy\\] quanotor:main \\{\"t\":\"done\",\"id\":\"00000000000000a1\"\\}");
      run.send("proxy Nils reward {\"id\":\"00000000000000a1\"," + u("Nils") + ",\"p\":\"Nils\",\"web\":true}");
      run.expect("\"t\":\"done\",\"id\":\"00000000000000a1\"");
      run.send("proxy Nils reward {\"id\":\"00000000000000a2\"," + u("Nils") + ",\"p\":\"Nils\"}");
      run.expect("\"t\":\"done\",\"id\":\"00000000000000a2\"");
      // An id already paid is acknowledged again with done but not paid twice: of the first id,
      // its repeat and the second id, only two commands run.
      assertEquals(2, run.count("give Nils"));
      run.send("proxy Nils reward {\"id\":\"00000000000000a3\"," + u("Olga") + ",\"p\":\"Olga\"}");
      run.expect("\"t\":\"done\",\"id\":\"00000000000000a3\"");
      // A web vote for an absent player waits for them too.
      run.send("proxy Nils reward {\"id\":\"00000000000000a4\"," + u("Olga") + ",\"p\":\"Olga\",\"web\":true}");
      run.expect("\"t\":\"done\",\"id\":\"00000000000000a4\"");
      assertEquals(0, run.count("give Olga"));
      run.send("join Olga");
      run.send("tick 60");
      // Both rewards queued for the absent player, the web one and the other, are paid once that
      // player joins.
      run.expect("\\[commande\\] give Olga diamond 1");
      run.expect("\\[Olga\\] \\[Quanotor\\] Tu as reçu 2 récompense");
    }
  }

  @Test
  void stateMenuVoteAndStatusGoThroughTheProxy() throws Exception {
    try (ServerRun run = network("placeholderapi").start()) {
      run.send("join Noe");
      // 5 × 60000 − 1000 = 299000 ms ahead, which the placeholders are expected to show as 5 min.
      long next = System.currentTimeMillis() + 5 * 60000L - 1000L;
      run.send("proxy Noe state {" + u("Noe") + ",\"open\":true,\"loaded\":true,\"linked\":true,\"autovote\":true,\"next\":" + next + "}");
      run.send("papi parse Noe %quanotor_available% %quanotor_linked% %quanotor_next% %quanotor_autovote% %quanotor_status%");
      run.expect("\\[console\\] false true 5 min true Dans 5 min");
      run.send("proxy Noe menu {" + u("Noe") + ",\"lore\":\"wait\",\"time\":\"5 min\"}");
      // The menu item in slot 13 takes its lore from the proxy's lore and time fields.
      run.expect("\\[Noe\\]   case 13 : SUNFLOWER « Voter » : Prochain vote dans 5 min");
      run.send("click Noe 13");
      // Clicking the slot and the vote command each send a vote message to the proxy.
      run.expect("\\[Noe → proxy\\] quanotor:main \\{\"t\":\"vote\"," + u("Noe") + "\\}");
      run.send("as Noe quanotor vote");
      run.expect("\\[Noe → proxy\\] quanotor:main \\{\"t\":\"vote\"");
      run.send("tick 1200");
      // After 1200 ticks the server sends its player list again.
      run.expect("\\[Noe → proxy\\] quanotor:main \\{\"t\":\"players\"");
      run.send("quanotor status");
      run.expect("\\[console\\]  ✔ Mode réseau : piloté par le proxy Quanotor");
      run.send("quanotor setup");
      run.expect("\\[console\\] \\[Quanotor\\] En mode réseau, ce serveur est relié par le proxy");
    }
  }

  @Test
  void localPlaceholders() throws Exception {
    try (ServerRun run = new ServerRun("placeholderapi").config().linked().account("Lina", false).start()) {
      // With PlaceholderAPI present, the expansion is registered and announced once at start.
      assertEquals(1, run.count("\\[INFO\\] \\[Quanotor\\] Placeholders %quanotor_…% disponibles"));
      run.send("join Lina");
      run.send("tick 60");
      run.expect("\\[Lina\\] .*Tu peux de nouveau voter");
      run.send("papi parse Lina %quanotor_available% %quanotor_linked% %quanotor_seconds% %quanotor_autovote% %quanotor_status%");
      // Without a proxy the values come from the server's own state: vote open, linked, 0 seconds
      // to wait, no auto-vote.
      run.expect("\\[console\\] true true 0 false Vote disponible");
    }
  }
}
