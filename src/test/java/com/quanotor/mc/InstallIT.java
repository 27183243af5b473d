/*
 * Starts whole servers through ServerRun to check three startup paths: completing an old
 * config.yml, linking from a key file embedded with the plugin, and judging a server in offline
 * mode or behind a proxy. Each case drives the server with commands and checks its log, the
 * messages players get and the files it leaves behind.
 */
package com.quanotor.mc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** Existing installs (config completion, embedded key) and cracked servers. */
class InstallIT {
  @Test
  void anOldConfigGetsTheMissingKeysAndKeepsItsOwn() throws Exception {
    // The text pairs take menu.slot and its comment out of the config and turn mode auto into
    // commands with an owner's comment, which must both survive completion.
    ServerRun run = new ServerRun().config("  # Case de l'objet de vote (0 = en haut à gauche).\n  slot: 13\n", "",
        "  mode: auto\n  # Lancées", "  mode: commands # mon réglage\n  # Lancées");
    String old = run.read("plugins/Quanotor/config.yml");
    // Cutting from autovote: to security: drops the whole autovote section, so two keys are
    // missing, menu.slot and autovote, as the log line below counts.
    old = old.substring(0, old.indexOf("autovote:\n")) + old.substring(old.indexOf("security:\n"));
    run.write("plugins/Quanotor/config.yml", old);
    try (ServerRun r = run.start()) {
      assertEquals(1, r.count("\\[INFO\\] \\[Quanotor\\] config.yml complété avec les nouveaux réglages \\(2\\) : menu.slot, autovote\\. "
          + "Tes réglages n'ont pas changé ; ancien fichier gardé dans config-avant-1.0.0.yml"));
    }
    String now = run.read("plugins/Quanotor/config.yml");
    // The slot comes back right after rows with its comment, and the next key's own comment stays
    // below it.
    assertTrue(now.contains("  rows: 3\n  # Case de l'objet de vote (0 = en haut à gauche).\n  slot: 13\n  # Le premier"));
    assertTrue(now.contains("  mode: commands # mon réglage\n"));
    assertTrue(now.contains("\nautovote:\n  enabled: true\n"));
    assertEquals(old, run.read("plugins/Quanotor/config-avant-1.0.0.yml"));
    // A file whose merge would not read back the same is left as it is.
    String scalar = old.substring(0, old.indexOf("menu:\n")) + "menu: false\n" + old.substring(old.indexOf("rewards:\n"));
    // merge would put the bundled menu keys under a menu that is a scalar here; one warning and a
    // byte-for-byte unchanged file are expected.
    try (ServerRun r = new ServerRun().write("plugins/Quanotor/config.yml", scalar).start()) {
      assertEquals(1, r.count("\\[WARNING\\] \\[Quanotor\\] config.yml non complété"));
      assertEquals(scalar, r.read("plugins/Quanotor/config.yml"));
    }
  }

  @Test
  void anEmbeddedKeyLinksOnceAndNeverOverwritesANewerOne() throws Exception {
    ServerRun run = new ServerRun().config().linked();
    run.write("plugins/Quanotor/data.yml", "").embed("quanotor-key.yml", "server: " + run.server + "\nkey: " + run.key + "\n");
    try (ServerRun r = run.start()) {
      // With an empty data.yml and the embedded key file, the server links itself on start, logs
      // it once and records the imported key.
      assertEquals(1, r.count("\\[INFO\\] \\[Quanotor\\] Serveur relié à Quanotor automatiquement \\(fiche " + run.server + "\\)"));
      r.expect("✔ Liaison : fiche " + run.server);
      assertTrue(r.read("plugins/Quanotor/data.yml").contains("imported-key: " + run.key));
      r.close();
      // String.replace swaps every occurrence of the first character, so a key starting with a
      // turns all its a into b, giving a different key of the same length.
      String newer = run.key.replace(run.key.charAt(0), run.key.charAt(0) == 'a' ? 'b' : 'a');
      r.write("plugins/Quanotor/data.yml", r.read("plugins/Quanotor/data.yml").replace("key: " + run.key + "\nimported", "key: " + newer + "\nimported"));
      r.restart();
      // After the restart there is still a single automatic link and data.yml keeps the newer key.
      assertEquals(1, r.count("automatiquement"));
      assertTrue(r.read("plugins/Quanotor/data.yml").contains("key: " + newer));
    }
    // An embedded key not in the expected form links nothing, and the server reports it is not
    // linked yet.
    try (ServerRun r = new ServerRun().config().embed("quanotor-key.yml", "server: srv-x\nkey: pas-une-cle\n").start()) {
      assertEquals(0, r.count("automatiquement"));
      assertEquals(1, r.count("Pas encore relié à Quanotor"));
    }
  }

  @Test
  void crackedModes() throws Exception {
    ServerRun run = new ServerRun().config().linked().write("server.properties", "online-mode=false\n");
    try (ServerRun r = run.start()) {
      // With online-mode=false and no login plugin, a warning, a blocked in-game vote in the
      // status, the warning to a player holding quanotor.notify and the site link instead of a
      // vote are expected.
      assertEquals(1, r.count("\\[WARNING\\] \\[Quanotor\\] Serveur en mode crack sans plugin de connexion reconnu"));
      r.expect("✘ Sécurité : serveur crack sans plugin de connexion : vote en jeu BLOQUÉ");
      r.send("perm Cleo quanotor.notify on");
      r.send("join Cleo");
      r.send("tick 60");
      r.expect("\\[Cleo\\] \\[Quanotor\\] Serveur crack sans plugin de connexion");
      r.send("as Cleo quanotor direct");
      r.expect("\\[Cleo\\] \\[Quanotor\\] Vote en jeu bloqué sur ce serveur");
      r.expect("\\[Cleo\\] \\[Quanotor\\] Vote pour Serveur de test sur le site");
      // allow: a player votes once logged in, that is moved and online for 10 s.
      r.config("cracked: auto", "cracked: allow");
      r.send("quanotor reload");
      r.send("move Cleo");
      r.send("as Cleo quanotor direct");
      r.expect("\\[Cleo\\] \\[Quanotor\\] Connecte-toi d'abord, puis vote");
      r.send("quanotor status");
      r.expect("✔ Sécurité : serveur crack avec plugin de connexion");
      Thread.sleep(10000);
      r.send("as Cleo quanotor direct");
      r.expect("\\[Cleo\\] \\[Quanotor\\] Vote en cours");
      // Behind a proxy, the proxy checks who plays.
      r.config();
      r.write("spigot.yml", "settings:\n  bungeecord: true\n");
      r.send("quanotor reload");
      // Behind BungeeCord without BungeeGuard the server warns and the status marks it, while
      // Velocity with a forwarding secret in paper-global.yml is shown as secure.
      r.expect("\\[WARNING\\] \\[Quanotor\\] Serveur derrière BungeeCord sans BungeeGuard");
      r.send("quanotor status");
      r.expect("✘ Sécurité : derrière BungeeCord sans BungeeGuard");
      r.write("config/paper-global.yml", "proxies:\n  velocity:\n    enabled: true\n    secret: s3cret\n");
      r.send("quanotor reload");
      r.send("quanotor status");
      r.expect("✔ Sécurité : derrière Velocity avec transfert sécurisé");
    }
  }
}
