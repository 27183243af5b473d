/*
 * Completes an existing config.yml with the settings that a newer bundled config.yml has and it
 * lacks, working on the text so that the server owner's values, comments and layout stay exactly
 * as they were. A missing key is inserted with its comments and everything under it (a whole
 * section, a list) after the nearest earlier sibling that the file has, else at the top of its
 * section, indented as its new neighbours are. completeConfig then checks the result as YAML.
 */
package com.quanotor.mc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ConfigUpdater {
  /** A mapping key at the start of a line: plain, or in single or double quotes. */
  private static final Pattern KEY = Pattern.compile("^( *)(\"[^\"]*\"|'[^']*'|[^\\s#'\"\\-][^:#]*?) *:(?: +(.*))?$");

  static final class Result {
    final String text;
    /** Dotted paths of the keys inserted, in order; keys carried inside them are not listed. */
    final List<String> added;

    Result(String text, List<String> added) {
      this.text = text;
      this.added = added;
    }
  }

  /** One key line: where it is, how deep, and the last line of its value. */
  private static final class Entry {
    int line, indent, end;
  }

  private ConfigUpdater() {}

  static Result merge(String kept, String fresh) {
    List<String> out = new ArrayList<>(Arrays.asList(kept.split("\r?\n", -1)));
    List<String> in = Arrays.asList(fresh.split("\r?\n", -1));
    Map<String, Entry> have = index(out);
    Map<String, Entry> want = index(in);
    List<String> added = new ArrayList<>();
    // The last key met in each section, bundled order: a missing key goes in right after it.
    Map<String, String> lastChild = new LinkedHashMap<>();
    for (Map.Entry<String, Entry> w : want.entrySet()) {
      String path = w.getKey();
      String parent = parentOf(path);
      if (have.containsKey(path)) {
        lastChild.put(parent, path);
        continue;
      }
      // A key whose section is missing came in with that section.
      if (!parent.isEmpty() && !have.containsKey(parent)) continue;
      Entry f = w.getValue();
      // Its comments: the comment and blank lines right above it in the bundled file.
      int from = f.line;
      while (from > 0 && (in.get(from - 1).trim().isEmpty() || in.get(from - 1).trim().startsWith("#"))) from--;
      int at, indent;
      String sibling = lastChild.get(parent);
      if (sibling != null) {
        at = have.get(sibling).end + 1;
        indent = have.get(sibling).indent;
      } else if (!parent.isEmpty()) {
        at = have.get(parent).line + 1;
        indent = childIndent(have, parent, have.get(parent).indent + f.indent - want.get(parent).indent);
      } else {
        at = firstKeyBlock(out, have);
        indent = 0;
      }
      List<String> block = new ArrayList<>();
      for (int i = from; i <= f.end; i++) block.add(shift(in.get(i), indent - f.indent));
      out.addAll(at, block);
      added.add(path);
      have = index(out);
      lastChild.put(parent, path);
    }
    return new Result(join(out), added);
  }

  /** Every key of the text by dotted path, in the order of the text. */
  private static Map<String, Entry> index(List<String> lines) {
    Map<String, Entry> keys = new LinkedHashMap<>();
    List<String> path = new ArrayList<>();
    List<Entry> open = new ArrayList<>();
    // Lines deeper than a key that holds a value (a scalar, a block scalar, a flow list) belong to
    // that value, whatever they look like.
    int valueIndent = -1;
    for (int i = 0; i < lines.size(); i++) {
      String line = lines.get(i);
      String t = line.trim();
      if (t.isEmpty() || t.startsWith("#")) continue;
      int indent = line.length() - line.replaceAll("^ +", "").length();
      if (valueIndent >= 0 && indent > valueIndent) {
        for (Entry e : open) e.end = i;
        continue;
      }
      valueIndent = -1;
      Matcher m = KEY.matcher(line);
      // A list item at a key's own depth still belongs to that key.
      boolean item = t.startsWith("-");
      while (!open.isEmpty() && (open.get(open.size() - 1).indent > indent
          || (open.get(open.size() - 1).indent == indent && !item))) {
        open.remove(open.size() - 1);
        path.remove(path.size() - 1);
      }
      for (Entry e : open) e.end = i;
      // A list item's own lines, deeper than its dash, are part of that item.
      if (item) valueIndent = indent;
      if (item || !m.matches()) continue;
      Entry e = new Entry();
      e.line = e.end = i;
      e.indent = indent;
      String name = m.group(2).replaceAll("^[\"']|[\"']$", "");
      path.add(name);
      open.add(e);
      keys.put(String.join(".", path), e);
      String value = m.group(3) == null ? "" : m.group(3).trim();
      if (!value.isEmpty() && !value.startsWith("#")) valueIndent = indent;
    }
    return keys;
  }

  private static String parentOf(String path) {
    return path.contains(".") ? path.substring(0, path.lastIndexOf('.')) : "";
  }

  /** The indent of the section's existing children, else the one that was worked out. */
  private static int childIndent(Map<String, Entry> have, String parent, int fallback) {
    for (Map.Entry<String, Entry> e : have.entrySet())
      if (parentOf(e.getKey()).equals(parent)) return e.getValue().indent;
    return fallback;
  }

  /** Top of the file: before the first key's own comments. */
  private static int firstKeyBlock(List<String> lines, Map<String, Entry> have) {
    if (have.isEmpty()) return lines.size();
    int at = have.values().iterator().next().line;
    while (at > 0 && lines.get(at - 1).trim().startsWith("#")) at--;
    return at;
  }

  private static String shift(String line, int by) {
    if (by > 0 && !line.isEmpty()) return new String(new char[by]).replace('\0', ' ') + line;
    int drop = 0;
    while (by < 0 && drop < -by && drop < line.length() && line.charAt(drop) == ' ') drop++;
    return line.substring(drop);
  }

  private static String join(List<String> lines) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < lines.size(); i++) sb.append(i > 0 ? "\n" : "").append(lines.get(i));
    return sb.toString();
  }
}
