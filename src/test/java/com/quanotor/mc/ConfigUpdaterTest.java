/*
 * Checks ConfigUpdater.merge against one bundled config, FRESH, which has nested sections, a list
 * at its key's own depth, comments and a quoted value holding a colon. Each case passes a kept
 * text and asserts both the dotted paths reported as added and the exact resulting text, so
 * indents, comments and the trailing newline are compared too.
 */
package com.quanotor.mc;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ConfigUpdaterTest {
  private static final String FRESH = "# En-tête\n"
      + "menu:\n"
      + "  rows: 3\n"
      + "  # La case\n"
      + "  slot: 13\n"
      + "  icon: [\"PAPER\"]\n"
      + "rewards:\n"
      + "  mode: auto\n"
      + "  commands:\n"
      + "  - \"give {player} diamond 1\"\n"
      + "  # Dernière\n"
      + "  last: true\n"
      + "\n"
      + "# Messages\n"
      + "messages:\n"
      + "  a: \"x: y\"\n";

  @Test
  void insertsMissingKeysWithTheirCommentsInTheKeptIndentation() {
    String kept = "# Mon en-tête\n"
        + "menu:\n"
        + "    rows: 4 # à moi\n"
        + "    icon: [\"DIAMOND\"]\n"
        + "rewards:\n"
        + "    mode: commands\n"
        + "    commands:\n"
        + "    - \"say {player}\"\n"
        + "\n"
        + "# Messages\n"
        + "messages:\n"
        + "    a: \"mien\"\n";
    ConfigUpdater.Result r = ConfigUpdater.merge(kept, FRESH);
    assertEquals(asList("menu.slot", "rewards.last"), r.added);
    // menu.slot lands after rows, the last kept key before it in bundled order, moved from 2 to 4
    // spaces along with its comment; rewards.last goes after the list item, which the index counts
    // as part of commands.
    assertEquals("# Mon en-tête\n"
        + "menu:\n"
        + "    rows: 4 # à moi\n"
        + "    # La case\n"
        + "    slot: 13\n"
        + "    icon: [\"DIAMOND\"]\n"
        + "rewards:\n"
        + "    mode: commands\n"
        + "    commands:\n"
        + "    - \"say {player}\"\n"
        + "    # Dernière\n"
        + "    last: true\n"
        + "\n"
        + "# Messages\n"
        + "messages:\n"
        + "    a: \"mien\"\n", r.text);
  }

  @Test
  void aMissingSectionComesWhole() {
    String kept = "menu:\n  rows: 3\n  slot: 13\n  icon: [\"PAPER\"]\n# Messages\nmessages:\n  a: b\n";
    ConfigUpdater.Result r = ConfigUpdater.merge(kept, FRESH);
    // Only rewards is listed: once it is inserted the index is rebuilt, and its children are then
    // found present.
    assertEquals(asList("rewards"), r.added);
    // The section goes right after menu's last key, so the "# Messages" comment stays above
    // messages.
    assertEquals("menu:\n  rows: 3\n  slot: 13\n  icon: [\"PAPER\"]\n"
        + "rewards:\n  mode: auto\n  commands:\n  - \"give {player} diamond 1\"\n  # Dernière\n  last: true\n"
        + "# Messages\nmessages:\n  a: b\n", r.text);
  }

  @Test
  void aCompleteFileIsLeftAlone() {
    ConfigUpdater.Result r = ConfigUpdater.merge(FRESH.replace("mode: auto", "mode: none"), FRESH);
    assertEquals(asList(), r.added);
    assertEquals(FRESH.replace("mode: auto", "mode: none"), r.text);
  }
}
