// Stand-in for the Bukkit API (stubs/server): only what the plugins here call, same signatures.
package org.bukkit;

/** The colours themselves are not used here: only the two text helpers are. */
public enum ChatColor {
  ;

  public static final char COLOR_CHAR = '\u00A7';

  public static String translateAlternateColorCodes(char altColorChar, String text) {
    return text.replaceAll(java.util.regex.Pattern.quote(String.valueOf(altColorChar))
        + "(?=[0-9A-Fa-fK-Ok-oRrXx])", String.valueOf(COLOR_CHAR));
  }

  public static String stripColor(String input) {
    return input == null ? null : input.replaceAll(COLOR_CHAR + "[0-9A-Fa-fK-Ok-oRrXx]", "");
  }
}
