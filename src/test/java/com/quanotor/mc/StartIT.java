/*
 * Each test starts the built plugin in its own folder, talks to it through console lines and the
 * test service, and waits for what it prints. In this file nothing is linked and there is no
 * config, so start skips its status wait. The console, then a player holding the notify
 * permission, must each be pointed at setup rather than offered a vote.
 */
package com.quanotor.mc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StartIT {
  @Test
  void startsFromAnEmptyFolderAndSaysHowToLink() throws Exception {
    try (ServerRun run = new ServerRun().start()) {
      // count scans the whole output, so exactly one match proves the hint is logged once at start
      // and not repeated.
      assertEquals(1, run.count("\\[INFO\\] \\[Quanotor\\] Pas encore relié à Quanotor : tape /quanotor setup"));
      assertTrue(run.read("plugins/Quanotor/config.yml").contains("rewards:"));
      run.send("quanotor");
      run.expect("\\[console\\] /quanotor setup : relier ce serveur");
      run.send("perm Alex quanotor.notify on");
      run.send("join Alex");
      run.send("tick 60");
      run.expect("\\[Alex\\] \\[Quanotor\\] Ce serveur n'est pas encore relié à Quanotor");
      run.send("as Alex quanotor vote");
      run.expect("\\[Alex\\]   case 13 : SUNFLOWER « Voter » : Le vote se fait sur le site");
      run.send("click Alex 13");
      run.expect("\\[Alex\\] \\[Quanotor\\] Le vote en jeu n'est pas encore configuré");
    }
  }
}
