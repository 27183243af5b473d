/*
 * Runs the built plugin jar in the Minecraft server stand-in, in a fresh folder, as README's start
 * command does, against one Quanotor service stand-in started in this JVM. Tests send console
 * lines and wait for what the server prints.
 */
package com.quanotor.mc;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import standin.service.Service;

final class ServerRun implements AutoCloseable {
  static final Service SERVICE = Service.start(0);
  static final String SITE = "http://127.0.0.1:" + SERVICE.port();

  final Path dir;
  String server, key;
  private Process process;
  private Writer in;
  private final List<String> out = Collections.synchronizedList(new ArrayList<String>());
  private int seen;

  /** A fresh folder with the plugin jar and the stand-in plugins named (votifier, placeholderapi). */
  ServerRun(String... extras) throws Exception {
    dir = Files.createTempDirectory("quanotor-run");
    Files.createDirectories(dir.resolve("plugins/Quanotor"));
    File[] jars = new File("target").listFiles();
    for (File f : jars) if (f.getName().matches("Quanotor-.*\\.jar")) Files.copy(f.toPath(), dir.resolve("plugins/Quanotor.jar"));
    for (String extra : extras) {
      String name = extra.equals("votifier") ? "Votifier" : "PlaceholderAPI";
      Files.copy(Paths.get("stubs", extra, "target", name + ".jar"), dir.resolve("plugins/" + name + ".jar"));
    }
  }

  /** The bundled config.yml pointed at the service stand-in, with text replaced in pairs. */
  ServerRun config(String... replace) throws Exception {
    String text = new String(Files.readAllBytes(Paths.get("src/main/resources/config.yml")), UTF_8)
        .replace("https://quanotor.com", SITE);
    for (int i = 0; i < replace.length; i += 2) text = text.replace(replace[i], replace[i + 1]);
    return write("plugins/Quanotor/config.yml", text);
  }

  /** A server linked at the service, as /quanotor setup leaves it: its id and key in data.yml. */
  ServerRun linked() throws Exception {
    Api api = new Api(SITE + "/api/ingame", "test");
    Map<String, Object> start = api.open("setup_start", null);
    get(Json.str(start, "url"));
    Map<String, Object> body = new LinkedHashMap<>();
    body.put("code", Json.str(start, "code"));
    body.put("poll", Json.str(start, "poll"));
    Map<String, Object> r = api.open("setup_poll", body);
    server = Json.str(r, "server");
    key = Json.str(r, "key");
    return write("plugins/Quanotor/data.yml", "server: " + server + "\nkey: " + key + "\n");
  }

  /** A player whose Quanotor account is linked, with auto-vote on or off, as its profile page does. */
  ServerRun account(String player, boolean autovote) throws Exception {
    Api api = new Api(SITE + "/api/ingame", "test");
    api.credentials(server, key);
    Map<String, Object> body = new LinkedHashMap<>();
    body.put("uuid", uuid(player).toString());
    body.put("player", player);
    api.signed("state", body);
    get(SITE + "/profil?pseudo=" + player + "&autovote=" + (autovote ? "on" : "off"));
    return this;
  }

  String admin(String query) throws Exception {
    return get(SITE + "/admin?server=" + server + "&" + query);
  }

  ServerRun write(String file, String text) throws Exception {
    Files.createDirectories(dir.resolve(file).getParent());
    Files.write(dir.resolve(file), text.getBytes(UTF_8));
    return this;
  }

  String read(String file) throws Exception {
    return new String(Files.readAllBytes(dir.resolve(file)), UTF_8);
  }

  /** Adds a file to the plugin jar, as a download that carries it would. */
  ServerRun embed(String name, String text) throws Exception {
    Path jar = dir.resolve("plugins/Quanotor.jar");
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipInputStream zin = new ZipInputStream(Files.newInputStream(jar));
        ZipOutputStream zout = new ZipOutputStream(bytes)) {
      for (ZipEntry e; (e = zin.getNextEntry()) != null;) {
        zout.putNextEntry(new ZipEntry(e.getName()));
        zout.write(Updater.readAll(zin, 1 << 20));
      }
      zout.putNextEntry(new ZipEntry(name));
      zout.write(text.getBytes(UTF_8));
    }
    Files.write(jar, bytes.toByteArray());
    return this;
  }

  /**
   * Starts the server; on a linked one, waits for a first status so that access is known. What it
   * printed on the way is left to expect.
   */
  ServerRun start() throws Exception {
    int from = seen;
    process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-jar",
        new File("stubs/server/target/minecraft-server.jar").getAbsolutePath())
        .directory(dir.toFile()).redirectErrorStream(true).start();
    in = new OutputStreamWriter(process.getOutputStream(), UTF_8);
    final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), UTF_8));
    Thread t = new Thread(new Runnable() {
      public void run() {
        try {
          for (String line; (line = reader.readLine()) != null;) out.add(line);
        } catch (Exception ignored) {
        }
      }
    });
    t.setDaemon(true);
    t.start();
    expect("^Prêt");
    if (server != null) {
      send("quanotor status");
      expect("Votes 24 h|Mode réseau :");
    }
    seen = from;
    return this;
  }

  void send(String line) throws Exception {
    in.write(line + "\n");
    in.flush();
  }

  /** The first line from the last one found on that matches, within 15 s. */
  String expect(String regex) throws Exception {
    Pattern p = Pattern.compile(regex);
    for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20))
      synchronized (out) {
        for (int i = seen; i < out.size(); i++)
          if (p.matcher(out.get(i)).find()) {
            seen = i + 1;
            return out.get(i);
          }
      }
    fail("Attendu : " + regex + "\n--- sortie du serveur ---\n" + String.join("\n", out));
    return null;
  }

  /** Sends the line again until one of its answers matches: for state that loads in the background. */
  String until(String line, String regex) throws Exception {
    Pattern p = Pattern.compile(regex);
    for (int tries = 0; tries < 50; tries++) {
      int from = out.size();
      send(line);
      Thread.sleep(200);
      synchronized (out) {
        for (int i = from; i < out.size(); i++)
          if (p.matcher(out.get(i)).find()) {
            seen = i + 1;
            return out.get(i);
          }
      }
    }
    return expect(regex);
  }

  int count(String regex) {
    Pattern p = Pattern.compile(regex);
    int n = 0;
    synchronized (out) {
      for (String line : out) if (p.matcher(line).find()) n++;
    }
    return n;
  }

  /** Stops with the console's stop, as a server owner does. */
  public void close() throws Exception {
    if (process == null) return;
    send("stop");
    process.waitFor(15, java.util.concurrent.TimeUnit.SECONDS);
    process.destroyForcibly();
    process = null;
  }

  ServerRun restart() throws Exception {
    close();
    seen = out.size();
    return start();
  }

  static UUID uuid(String player) {
    return UUID.nameUUIDFromBytes(("OfflinePlayer:" + player).getBytes(UTF_8));
  }

  /** The address a clickable line opens. */
  static String url(String line) {
    Matcher m = Pattern.compile("open_url : (\\S+)\\}").matcher(line);
    if (!m.find()) fail("Pas de lien dans : " + line);
    return m.group(1);
  }

  static String get(String url) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    InputStream body = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
    return new String(Updater.readAll(body, 1 << 20), UTF_8);
  }
}
