/*
 * Stand-in for the Quanotor web service, which cannot be had here: an HTTP server on 127.0.0.1
 * keeping servers, keys, accounts and votes in memory. It answers the plugin's API (POST
 * /api/ingame/<action>) and the site pages its links open; /profil links an account and turns its
 * auto-vote on or off, and GET /admin sets access, bans, cooldown and the like, so that each answer
 * can occur. It publishes no signed release.
 */
package standin.service;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class Service {

  /** Seconds of clock skew past which a signed call is refused. */
  private static final long SKEW = 300;
  private static final long SETUP_LIFE = 15 * 60000L;
  private static final long LINK_LIFE = 10 * 60000L;
  private static final long DAY = 24 * 3600000L;
  /** Signed actions; any other but the two setup ones is unknown. */
  private static final List<String> SIGNED = Arrays.asList("ping", "state", "vote", "link_poll",
      "pull", "ack");

  /** A linked server: its key, its /admin settings and its votes. */
  private static final class Srv {
    String id, key, name;
    /** Null while in-game voting is allowed, else why not. */
    String refused;
    long cooldown = 90, next = 30;
    /** Seconds by which /admin?clock= sets this server's clock apart from the service's. */
    long skew;
    int loseAck;
    final Set<String> banned = new HashSet<>();
    /** UUID -> last in-game vote here. */
    final Map<String, Long> lastVote = new HashMap<>();
    /** Times of all votes, in-game and web, for ping. */
    final List<Long> votes = new ArrayList<>();
    /** Web votes not yet acknowledged: id -> player name. */
    final Map<Long, String> waiting = new LinkedHashMap<>();
    /** Address -> {first seen, last seen}; the first one ever stays first. */
    final Map<String, long[]> ips = new LinkedHashMap<>();
  }

  private static final class Setup {
    String poll;
    long created;
    Srv server;
  }

  private static final class Account {
    String name;
    boolean linked, autovote;
  }

  /** A manual vote waiting for its player to link an account at /lien/<code>. */
  private static final class Link {
    String uuid;
    Srv server;
    long created;
    /** The waiting vote's result, set once when the page is opened. */
    Map<String, Object> vote;
  }

  private final Gson gson = new Gson();
  private final SecureRandom random = new SecureRandom();
  private final HttpServer http;
  private final Map<String, Setup> setups = new HashMap<>();
  private final Map<String, Srv> servers = new LinkedHashMap<>();
  /** By UUID; the last name seen lets /admin find an account. */
  private final Map<String, Account> accounts = new HashMap<>();
  private final Map<String, Link> links = new HashMap<>();
  private long nextWebVote = 1;

  private Service(int port) throws IOException {
    http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    http.createContext("/", new HttpHandler() {
      public void handle(HttpExchange ex) throws IOException {
        try {
          serve(ex);
        } finally {
          ex.close();
        }
      }
    });
    http.start();
  }

  /** Port 0 takes a free port; port() tells which. */
  public static Service start(int port) {
    try {
      return new Service(port);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public int port() {
    return http.getAddress().getPort();
  }

  public void stop() {
    http.stop(0);
  }

  public static void main(String[] args) {
    Service s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8787);
    // The server's own thread keeps the JVM running until it is killed.
    System.out.println("Service Quanotor (stand-in) : http://127.0.0.1:" + s.port());
  }

  /** One lock for all state: the plugin calls from several threads at once. */
  private synchronized void serve(HttpExchange ex) throws IOException {
    long now = System.currentTimeMillis();
    String path = ex.getRequestURI().getPath();
    // Links use the address the caller used, so they work whatever the port.
    String site = "http://" + ex.getRequestHeaders().getFirst("Host");
    if ("POST".equals(ex.getRequestMethod()) && path.startsWith("/api/ingame/")) {
      String body = read(ex.getRequestBody());
      Map<String, Object> r;
      try {
        JsonObject in = gson.fromJson(body, JsonObject.class);
        r = api(path.substring(12), body, in != null ? in : new JsonObject(), ex, site, now);
      } catch (Exception e) {
        // The answer stays a JSON object even for an unreadable body.
        r = fail("bad_request");
      }
      send(ex, 200, "application/json; charset=utf-8", gson.toJson(r));
      return;
    }
    Map<String, String> q = query(ex.getRequestURI().getRawQuery());
    String[] parts = path.split("/", 3);
    String section = parts.length > 1 ? parts[1] : "";
    String arg = parts.length > 2 ? parts[2] : "";
    if (section.equals("setup")) {
      Setup st = setups.get(arg);
      if (st == null || st.server == null && now - st.created > SETUP_LIFE) {
        page(ex, 404, "Code inconnu ou expiré : relance /quanotor setup", "");
        return;
      }
      if (st.server == null) {
        Srv s = new Srv();
        s.id = "srv-" + hex(8);
        s.key = hex(64);
        String name = q.get("name");
        s.name = name == null || name.trim().isEmpty() ? "Serveur de test" : name.trim();
        servers.put(s.id, s);
        st.server = s;
      }
      page(ex, 200, "Serveur relié à Quanotor : " + st.server.name, "");
    } else if (section.equals("lien")) {
      Link l = links.get(arg);
      if (l == null || l.vote == null && now - l.created > LINK_LIFE) {
        page(ex, 404, "Lien inconnu ou expiré : vote à nouveau en jeu", "");
        return;
      }
      // The waiting vote is made once, at the first opening; link_poll hands out its result.
      Account a = accounts.get(l.uuid);
      if (l.vote == null) {
        a.linked = true;
        l.vote = vote(l.server, l.uuid, now);
      }
      page(ex, 200, "Compte relié : " + a.name, "");
    } else if (section.equals("vote")) {
      Srv s = servers.get(arg);
      if (s == null) {
        page(ex, 404, "Serveur inconnu", "");
        return;
      }
      String pseudo = q.get("pseudo");
      if (pseudo == null || pseudo.isEmpty()) {
        page(ex, 400, "Pseudo manquant (?pseudo=…)", "");
        return;
      }
      s.waiting.put(nextWebVote++, pseudo);
      s.votes.add(now);
      page(ex, 200, "Merci " + pseudo + ", vote enregistré pour " + s.name, "");
    } else if (section.equals("profil")) {
      // The player's profile page (?pseudo=): opening it links the account, and autovote=on|off
      // turns the automatic vote on or off, as a player does on the site.
      Account a = null;
      for (Account x : accounts.values()) if (x.name != null && x.name.equalsIgnoreCase(q.get("pseudo"))) a = x;
      if (a == null) {
        page(ex, 404, "Joueur inconnu : connecte-toi d'abord sur le serveur (?pseudo=…)", "");
        return;
      }
      a.linked = true;
      if (q.containsKey("autovote")) a.autovote = "on".equals(q.get("autovote"));
      page(ex, 200, "Profil de " + a.name, "<p>Compte relié, vote automatique " + (a.autovote ? "activé" : "désactivé") + "</p>");
    } else if (section.equals("admin")) {
      send(ex, 200, "text/plain; charset=utf-8", admin(q, now));
    } else {
      page(ex, 404, "Page introuvable", "");
    }
  }

  private Map<String, Object> api(String action, String body, JsonObject in, HttpExchange ex,
      String site, long now) throws GeneralSecurityException {
    if (action.equals("setup_start")) {
      Setup st = new Setup();
      st.poll = hex(32);
      st.created = now;
      String code = hex(8);
      setups.put(code, st);
      return map("ok", true, "code", code, "poll", st.poll, "url", site + "/setup/" + code);
    }
    if (action.equals("setup_poll")) {
      Setup st = setups.get(str(in, "code"));
      if (st == null || !st.poll.equals(str(in, "poll"))) return fail("unknown");
      if (st.server == null)
        return map("ok", true, "status", now - st.created > SETUP_LIFE ? "expired" : "pending");
      return map("ok", true, "status", "linked", "server", st.server.id, "key", st.server.key,
          "name", st.server.name, "access", access(st.server));
    }
    if (!SIGNED.contains(action)) return fail("unknown_action");

    String id = ex.getRequestHeaders().getFirst("X-Quanotor-Server");
    String time = ex.getRequestHeaders().getFirst("X-Quanotor-Time");
    String sig = ex.getRequestHeaders().getFirst("X-Quanotor-Signature");
    Srv s = servers.get(id);
    if (s == null || time == null || sig == null
        || !sig.equals(hmac(s.key, action + "\n" + id + "\n" + time + "\n" + body))) return fail("unlinked");
    // The key was used from there, even if the clock refuses the call.
    seen(s, ex.getRemoteAddress().getAddress().getHostAddress(), now);
    if (Math.abs(Long.parseLong(time.trim()) + s.skew - now / 1000) > SKEW) return fail("clock");
    String uuid = str(in, "uuid");
    Long last = s.lastVote.get(uuid);

    if (action.equals("ping")) {
      long count = 0, newest = 0, ips = 0, newIp = 0;
      for (long t : s.votes) {
        if (t > now - DAY) count++;
        newest = Math.max(newest, t);
      }
      boolean first = true;
      for (long[] seen : s.ips.values()) {
        if (seen[1] > now - 7 * DAY) ips++;
        // The first address is the server itself; any later one earns a warning.
        if (!first) newIp = Math.max(newIp, seen[0]);
        first = false;
      }
      return map("ok", true, "access", access(s), "name", s.name, "delivery", "pull", "votes_24h", count,
          "last_vote_at", newest, "key", map("ips_7d", ips, "new_ip_at", newIp));
    }
    if (action.equals("state")) {
      Account a = account(uuid, str(in, "player"));
      long until = last == null ? 0 : last + s.cooldown * 60000L;
      // A null next_vote is left out by Gson: the player may vote now.
      return map("ok", true, "linked", a.linked, "next_vote", until > now ? instant(until) : null,
          "autovote", a.autovote, "access", access(s));
    }
    if (action.equals("vote")) {
      Account a = account(uuid, str(in, "player"));
      boolean auto = in.has("auto") && in.get("auto").getAsBoolean();
      if (s.refused != null) return map("ok", false, "error", "not_allowed", "access", access(s));
      if (a.name != null && s.banned.contains(a.name.toLowerCase(Locale.ROOT))) return fail("banned");
      // An automatic vote has nobody to click a link: no waiting vote is kept.
      if (!a.linked && auto) return fail("not_linked");
      if (!a.linked) {
        Link l = new Link();
        l.uuid = uuid;
        l.server = s;
        l.created = now;
        String code = hex(8);
        links.put(code, l);
        return map("ok", false, "error", "not_linked", "url", site + "/lien/" + code, "code", code);
      }
      if (auto && !a.autovote) return fail("autovote_off");
      long interval = in.has("interval") ? in.get("interval").getAsLong() : 0;
      if (auto && last != null && now - last < interval * 60000L) return fail("too_soon");
      return vote(s, uuid, now);
    }
    if (action.equals("link_poll")) {
      Link l = links.get(str(in, "code"));
      if (l == null || l.server != s) return fail("unknown");
      if (l.vote != null) return map("ok", true, "status", "linked", "vote", l.vote);
      return map("ok", true, "status", now - l.created > LINK_LIFE ? "expired" : "pending");
    }
    if (action.equals("pull")) {
      List<Object> votes = new ArrayList<>();
      for (Map.Entry<Long, String> w : s.waiting.entrySet())
        votes.add(map("id", w.getKey(), "player", w.getValue()));
      return map("ok", true, "next", s.next, "mode", "pull", "votes", votes);
    }
    // ack: a lost one leaves the votes waiting, so the next pull offers them again.
    if (s.loseAck > 0) {
      s.loseAck--;
      return fail("lost");
    }
    if (in.has("ids"))
      for (JsonElement e : in.getAsJsonArray("ids"))
        s.waiting.remove(e.getAsLong());
    return map("ok", true);
  }

  /** Refused within the cooldown, else recorded; shared with the link page. */
  private Map<String, Object> vote(Srv s, String uuid, long now) {
    Long last = s.lastVote.get(uuid);
    long cooldown = s.cooldown * 60000L;
    if (last != null && now - last < cooldown)
      return map("ok", false, "error", "cooldown", "next_vote", instant(last + cooldown));
    s.lastVote.put(uuid, now);
    s.votes.add(now);
    return map("ok", true, "next_vote", instant(now + cooldown));
  }

  /** Admin parameters, each optional; the answer lists every server. */
  private String admin(Map<String, String> q, long now) {
    StringBuilder out = new StringBuilder();
    List<Srv> targets = new ArrayList<>();
    String id = q.get("server");
    if (id == null) targets.addAll(servers.values());
    else if (servers.containsKey(id)) targets.add(servers.get(id));
    else out.append("Serveur inconnu : ").append(id).append('\n');
    for (Srv s : targets) {
      String access = q.get("access");
      if (access != null) s.refused = access.equals("ok") ? null : access;
      if (q.containsKey("cooldown")) s.cooldown = Long.parseLong(q.get("cooldown"));
      if (q.containsKey("next")) s.next = Long.parseLong(q.get("next"));
      if (q.containsKey("clock")) s.skew = Long.parseLong(q.get("clock"));
      if (q.containsKey("lose-ack")) s.loseAck = Integer.parseInt(q.get("lose-ack"));
      if (q.containsKey("ban")) s.banned.add(q.get("ban").toLowerCase(Locale.ROOT));
      if (q.containsKey("unban")) s.banned.remove(q.get("unban").toLowerCase(Locale.ROOT));
      if (q.containsKey("seen")) seen(s, q.get("seen"), now);
    }
    String code = q.get("expire");
    if (code != null) {
      Setup st = setups.get(code);
      Link l = links.get(code);
      if (st != null) st.created = now - SETUP_LIFE - 60000L;
      if (l != null) l.created = now - LINK_LIFE - 60000L;
    }
    for (Srv s : servers.values())
      out.append(s.id + "  « " + s.name + " »  accès " + (s.refused == null ? "ok" : "refusé (" + s.refused + ")")
          + "  délai " + s.cooldown + " min  votes web en attente " + s.waiting.size() + "\n");
    return out.toString();
  }

  private Account account(String uuid, String name) {
    if (!accounts.containsKey(uuid)) accounts.put(uuid, new Account());
    Account a = accounts.get(uuid);
    if (name != null) a.name = name;
    return a;
  }

  private static void seen(Srv s, String address, long now) {
    long[] t = s.ips.get(address);
    if (t == null) s.ips.put(address, new long[] {now, now});
    else t[1] = now;
  }

  private static Map<String, Object> access(Srv s) {
    return s.refused == null ? map("allowed", true) : map("allowed", false, "reason", s.refused);
  }

  /** Builds an answer from key, value pairs, in order. */
  private static Map<String, Object> map(Object... kv) {
    Map<String, Object> m = new LinkedHashMap<>();
    for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
    return m;
  }

  private static Map<String, Object> fail(String error) {
    return map("ok", false, "error", error);
  }

  private static String instant(long ms) {
    return Instant.ofEpochMilli(ms).toString();
  }

  private static String str(JsonObject in, String key) {
    JsonElement e = in.get(key);
    return e == null || e.isJsonNull() ? null : e.getAsString();
  }

  private String hex(int digits) {
    byte[] b = new byte[digits / 2];
    random.nextBytes(b);
    return hexOf(b);
  }

  private static String hexOf(byte[] b) {
    StringBuilder sb = new StringBuilder();
    for (byte x : b) sb.append(String.format("%02x", x));
    return sb.toString();
  }

  private static String hmac(String key, String text) throws GeneralSecurityException {
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(key.getBytes(UTF_8), "HmacSHA256"));
    return hexOf(mac.doFinal(text.getBytes(UTF_8)));
  }

  private static String read(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
    return new String(out.toByteArray(), UTF_8);
  }

  private static Map<String, String> query(String raw) throws IOException {
    Map<String, String> q = new HashMap<>();
    if (raw == null) return q;
    for (String part : raw.split("&")) {
      String[] kv = part.split("=", 2);
      if (kv.length == 2) q.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
    }
    return q;
  }

  private static void page(HttpExchange ex, int status, String title, String html) throws IOException {
    send(ex, status, "text/html; charset=utf-8", "<!doctype html><meta charset=\"utf-8\">"
        + "<title>Quanotor</title><h1>" + esc(title) + "</h1>" + html);
  }

  private static String esc(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
    byte[] b = text.getBytes(UTF_8);
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(status, b.length);
    ex.getResponseBody().write(b);
  }
}
