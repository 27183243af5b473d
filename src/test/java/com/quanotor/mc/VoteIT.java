/*
 * Each test builds a fresh folder with the bundled config pointed at the test service. Most also
 * call linked before start, so the plugin starts linked and start waits for the first status.
 * Player actions are console lines such as join, as, click and tick. Links the plugin prints are
 * opened with get, which acts as the confirmation on the site.
 */
package com.quanotor.mc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Setup, the vote and its answers, reminders, status and the other admin commands. */
class VoteIT {
  @Test
  void setupLinksTheServerThroughTheSite() throws Exception {
    // Not linked yet, so start does not wait for a status line.
    try (ServerRun run = new ServerRun().config().start()) {
      run.send("perm Alex quanotor.admin on");
      run.send("join Alex");
      run.send("as Alex quanotor setup");
      // expect returns the clickable line, url pulls out its open_url address, and opening it
      // confirms the setup on the test service.
      ServerRun.get(ServerRun.url(run.expect("\\[Alex\\] .*Ouvre ce lien pour relier ce serveur")));
      // The ticks let the plugin's scheduled work run, so it sees the confirmation before the next
      // expect.
      run.send("tick 60");
      run.expect("\\[Alex\\] \\[Quanotor\\] Serveur relié à Quanotor : Serveur de test !");
      // data.yml must hold exactly two lines: an id starting with srv- and a 64-digit hex key.
      assertTrue(run.read("plugins/Quanotor/data.yml").matches("(?s)server: srv-\\w+\nkey: [0-9a-f]{64}\n"));
      // Alex was online: the state loaded after setup says the account is still to be linked.
      run.until("as Alex quanotor vote", "\\[Alex\\]   case 13 : .*un lien reliera ton compte");
    }
  }

  @Test
  void firstVoteLinksTheAccountThenPaysAndTheNextWaits() throws Exception {
    try (ServerRun run = new ServerRun().config().linked().start()) {
      run.send("join Steve");
      run.send("tick 60");
      // until resends the command, because Steve's state loads in the background after he joins.
      run.until("as Steve quanotor vote", "\\[Steve\\]   case 13 : .*un lien reliera ton compte");
      run.send("click Steve 13");
      ServerRun.get(ServerRun.url(run.expect("\\[Steve\\] .*Relie ton compte Quanotor pour voter")));
      run.send("tick 60");
      run.expect("\\[Steve\\] \\[Quanotor\\] Compte Quanotor relié !");
      // The reward from the config runs as a console command, which the test server prints under
      // [commande].
      run.expect("\\[commande\\] give Steve diamond 1");
      run.expect("\\[Steve\\] \\[Quanotor\\] Merci pour ton vote ! Prochain vote possible dans 1 h 30 min");
      run.send("as Steve quanotor direct");
      // Both direct and the menu report the same wait as the thank-you message.
      run.expect("\\[Steve\\] \\[Quanotor\\] Tu as déjà voté : prochain vote dans 1 h 30 min");
      run.send("as Steve quanotor vote");
      run.expect("\\[Steve\\]   case 13 : .*Prochain vote dans 1 h 30 min");
    }
  }

  @Test
  void refusedAccessGivesTheWebLinkAndABanIsTold() throws Exception {
    // The replacement pair includes the rows line that follows, so only the menu's enabled flag
    // flips.
    try (ServerRun run = new ServerRun().config("enabled: true\n  rows", "enabled: false\n  rows").linked().start()) {
      // admin drives the test service for this server's id; here Bob is banned there.
      run.admin("ban=Bob");
      run.send("join Bob");
      // The menu is off: the vote goes at once; a second one within 3 s is dropped.
      run.send("as Bob quanotor vote");
      run.send("as Bob quanotor vote");
      run.expect("\\[Bob\\] \\[Quanotor\\] Tu ne peux pas voter pour ce serveur");
      // count covers the whole output, so a single line proves the second vote was dropped.
      assertEquals(1, run.count("\\[Bob\\] .*Vote en cours"));
      run.admin("access=pending");
      run.send("join Alex");
      run.send("as Alex quanotor direct");
      String link = run.expect("\\[Alex\\] \\[Quanotor\\] Vote pour Serveur de test sur le site");
      // The fallback link is SITE/vote/<server>?pseudo=<player>.
      assertEquals(ServerRun.SITE + "/vote/" + run.server + "?pseudo=Alex", ServerRun.url(link));
      run.send("quanotor status");
      run.expect("✘ Vote en jeu : fiche en attente de validation");
      // A server clock more than 5 minutes off: the vote is refused and the owner told why.
      run.admin("access=ok");
      run.send("quanotor status");
      run.expect("✔ Vote en jeu : autorisé");
      run.admin("clock=600");
      run.send("join Cloe");
      run.send("as Cloe quanotor direct");
      run.expect("\\[WARNING\\] \\[Quanotor\\] Vote refusé : l'horloge de ce serveur est décalée de plus de 5 minutes");
      // The player sees only a short refusal, with the reason code in parentheses.
      run.expect("\\[Cloe\\] \\[Quanotor\\] Vote impossible pour le moment \\(clock\\)");
    }
  }

  @Test
  void remindersComeOnceWhenTheVoteIsDueAndCanBeTurnedOff() throws Exception {
    try (ServerRun run = new ServerRun().config().linked().start()) {
      // With no cooldown, the vote is due again at once, so a reminder can fire as soon as
      // reminders are on.
      run.admin("cooldown=0");
      run.send("join Remi");
      run.send("tick 60");
      run.until("as Remi quanotor vote", "\\[Remi\\]   case 13 : .*un lien reliera ton compte");
      run.send("click Remi 13");
      ServerRun.get(ServerRun.url(run.expect("\\[Remi\\] .*Relie ton compte")));
      run.send("tick 60");
      run.expect("\\[Remi\\] .*Merci pour ton vote");
      run.send("as Remi quanotor rappels off");
      run.expect("\\[Remi\\] .*Rappels de vote désactivés");
      run.send("tick 1200");
      // Waiting for the tick line makes sure the 1200 ticks have run before anything is counted.
      run.expect("1200 tick");
      run.send("as Remi quanotor rappels on");
      run.expect("\\[Remi\\] .*Rappels de vote activés");
      // No reminder came while they were off.
      assertEquals(0, run.count("de nouveau voter"));
      run.send("tick 1200");
      run.expect("\\[Remi\\] \\[Quanotor\\] Tu peux de nouveau voter .*\\{clic run_command : /quanotor vote\\}");
      run.send("tick 1200");
      run.expect("1200 tick");
      // Another 1200 ticks added no second reminder, so it comes once per due vote.
      assertEquals(1, run.count("de nouveau voter"));
    }
  }

  @Test
  void statusReloadHelpAndCompletion() throws Exception {
    try (ServerRun run = new ServerRun().config().linked().start()) {
      run.send("quanotor status");
      run.expect("\\[console\\]  ✔ Liaison : fiche " + run.server + " \\(Serveur de test\\)");
      run.expect("\\[console\\]  ✔ Vote en jeu : autorisé");
      run.send("quanotor reload");
      run.expect("\\[console\\] \\[Quanotor\\] Configuration rechargée");
      run.send("join Bob");
      run.send("as Bob quanotor status");
      // Bob lacks the admin permission, so status answers with the player help instead.
      run.expect("\\[Bob\\] \\[Quanotor\\] /quanotor : voter pour le serveur");
      run.send("tab Bob quanotor ");
      // A player's completion offers only player subcommands. The console with the prefix s gets
      // setup and status.
      run.expect("\\[complétion\\] \\[vote, direct, rappels\\]");
      run.send("tab console quanotor s");
      run.expect("\\[complétion\\] \\[setup, status\\]");
    }
  }

  @Test
  void pingWarnsOnceWhenTheKeyIsUsedFromANewAddress() throws Exception {
    try (ServerRun run = new ServerRun().config().linked().start()) {
      // The service now reports another address for this key. The first status warns about it; the
      // second prints the plain status.
      run.admin("seen=192.0.2.10");
      run.send("quanotor status");
      run.expect("\\[WARNING\\] \\[Quanotor\\] La clé Quanotor de ce serveur a été utilisée depuis une nouvelle adresse \\(2 adresse");
      run.expect("✘ Clé : utilisée depuis une nouvelle adresse");
      run.send("quanotor status");
      run.expect("Votes 24 h");
      // One warning in the whole output proves it is not repeated on the next status.
      assertEquals(1, run.count("WARNING.*nouvelle adresse"));
    }
  }

  @Test
  void updateFindsNoSignedRelease() throws Exception {
    try (ServerRun run = new ServerRun().config().linked().start()) {
      run.send("quanotor update");
      run.expect("\\[console\\] \\[Quanotor\\] Recherche d'une mise à jour");
      // With no signed release to fetch, the update ends with the reason offline.
      run.expect("\\[console\\] \\[Quanotor\\] Mise à jour impossible \\(offline\\)");
    }
  }
}
