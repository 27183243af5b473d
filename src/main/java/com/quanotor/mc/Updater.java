/*
 * Checks and installs a plugin update. download() rejects a malformed version or hash and checks
 * the ECDSA signature over "quanotor-plugin|version|sha256" before any network call. It then fetches
 * the jar with a size cap and checks that its SHA-256 equals the signed hash and that its
 * plugin.yml names Quanotor at that version. Only then does it write the bytes to a ".part" file and
 * rename that file over the target. Each failure returns a short reason code, and null means the
 * jar was installed.
 */
package com.quanotor.mc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class Updater {
  /**
   * Base64 X.509 public key, parsed as an EC key by the default signatureOk overload.
   */
  static final String RELEASE_KEY = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEQE3Ay+ZOKUzuq/DM+Ns8BvrY7cpr4bA6P3ycPIm/BJ3zfH3aHaxZ2xphmwOfRhNR8ZGZQLYZwU2t4KvTneEpJA==";
  /**
   * 5 MiB, or 5,242,880 bytes, is the most the download body may hold.
   */
  static final int MAX_BYTES = 5 * 1024 * 1024;

  private Updater() {}

  /**
   * For example, version "1.2.3" and hash h give "quanotor-plugin|1.2.3|h". The signer must build
   * the exact same string.
   */
  static String signedMessage(String version, String sha256) {
    return "quanotor-plugin|" + version + "|" + sha256;
  }

  static boolean signatureOk(String version, String sha256, String signatureB64) {
    return signatureOk(version, sha256, signatureB64, RELEASE_KEY);
  }

  static boolean signatureOk(String version, String sha256, String signatureB64, String keyB64) {
    // The hash must be 64 lowercase hex characters, which is what sha256() produces. The signature
    // text is capped at 200 characters before it is decoded.
    if (!valid(version) || sha256 == null || !sha256.matches("[0-9a-f]{64}")
        || signatureB64 == null || signatureB64.length() > 200) return false;
    try {
      PublicKey key = KeyFactory.getInstance("EC").generatePublic(
          new X509EncodedKeySpec(Base64.getDecoder().decode(keyB64)));
      Signature sig = Signature.getInstance("SHA256withECDSA");
      sig.initVerify(key);
      sig.update(signedMessage(version, sha256).getBytes(StandardCharsets.UTF_8));
      return sig.verify(Base64.getDecoder().decode(signatureB64));
    } catch (Exception ignored) {
      return false;
    }
  }

  /** True si current > candidate. */
  static boolean newer(String current, String candidate) {
    if (!valid(current) || candidate == null) return false;
    String[] c = current.split("\\.");
    // Tout ce qui suit le premier caractère non numérique (ex. "-beta") est ignoré.
    String[] e = candidate.replaceAll("[^0-9.].*$", "").split("\\.");
    // Missing components count as 0. With current "1.2.10" and candidate "1.2.9", step 2 compares
    // 10 > 9 and returns true, while candidate "1.3" returns false at step 1 because 2 < 3.
    for (int i = 0; i < Math.max(c.length, e.length); i++) {
      int ci = i < c.length ? Integer.parseInt(c[i]) : 0;
      int ei = i < e.length && !e[i].isEmpty() ? Integer.parseInt(e[i]) : 0;
      if (ci != ei) return ci > ei;
    }
    return false;
  }

  static boolean valid(String v) {
    // Exactly three dot-separated numbers of one to three digits each, so "1.20.4" passes but
    // "1.2" and "1.2.3-beta" fail.
    return v != null && v.matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}");
  }

  static String sha256(byte[] data) throws Exception {
    byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
    StringBuilder sb = new StringBuilder();
    // Masking with 0xff stops negative bytes from sign-extending, so every byte prints as two
    // lowercase hex digits.
    for (byte b : digest) sb.append(String.format("%02x", b & 0xff));
    return sb.toString();
  }

  /** Vérifie que ce jar est un Quanotor correspondant à la version signée. */
  static boolean isQuanotorJar(byte[] jar, String version) {
    try {
      ZipInputStream zipStream = new ZipInputStream(new ByteArrayInputStream(jar));
      ZipEntry entry;
      while ((entry = zipStream.getNextEntry()) != null) {
        // Only the first entry named exactly "plugin.yml" at the root decides the result. A jar
        // without one is rejected.
        if (!"plugin.yml".equals(entry.getName())) continue;
        String yml = new String(readAll(zipStream, 65536), StandardCharsets.UTF_8);
        boolean nameOk = false, versionOk = false;
        for (String line : yml.split("\n")) {
          String trimmed = line.trim();
          if (trimmed.equals("name: Quanotor")) nameOk = true;
          // The version may be unquoted or in single quotes.
          if (trimmed.equals("version: " + version)
              || trimmed.equals("version: '" + version + "'")) versionOk = true;
        }
        return nameOk && versionOk;
      }
      return false;
    } catch (Exception ignored) {
      return false;
    }
  }

  static byte[] readAll(InputStream input, int max) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    int read;
    while ((read = input.read(buffer)) > 0) {
      // A total of exactly max bytes is accepted. One byte more throws, and download() maps that
      // message to "size".
      if (out.size() + read > max) throw new IOException("trop gros");
      out.write(buffer, 0, read);
    }
    return out.toByteArray();
  }

  /**
   * Télécharge + vérifie signature, SHA-256 (sur les octets téléchargés) et structure,
   * puis écrit cible.part et le renomme en cible. Retourne null si OK, sinon une raison.
   */
  static String download(String baseUrl, String version, String sha256, String signature,
                         File target, String userAgent) {
    if (!valid(version) || sha256 == null || !sha256.matches("[0-9a-f]{64}")) return "version";
    // The signature is checked before fetching, so unsigned metadata never triggers a download.
    if (!signatureOk(version, sha256, signature)) return "signature";
    byte[] jar;
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection)
          new URL(baseUrl + "/telechargements/Quanotor-" + version + ".jar").openConnection();
      connection.setConnectTimeout(5000);
      connection.setReadTimeout(20000);
      // A redirect is not followed, so a 3xx response returns as "http_3xx".
      connection.setInstanceFollowRedirects(false);
      connection.setRequestProperty("User-Agent", userAgent);
      int response = connection.getResponseCode();
      if (response != HttpURLConnection.HTTP_OK) return "http_" + response;
      jar = readAll(connection.getInputStream(), MAX_BYTES);
    } catch (IOException e) {
      return "trop gros".equals(e.getMessage()) ? "size" : "network";
    } catch (Exception e) {
      return "network";
    } finally {
      if (connection != null) connection.disconnect();
    }
    try {
      // Comparing against the signed hash ties the downloaded bytes to the signature.
      if (!sha256(jar).equals(sha256)) return "sha";
    } catch (Exception e) {
      return "sha";
    }
    if (!isQuanotorJar(jar, version)) return "content";
    try {
      File dir = target.getParentFile();
      if (dir != null && !dir.isDirectory() && !dir.mkdirs()) return "write";
      // Writing to a temporary file first leaves the existing target in place if the write fails.
      File tmp = new File(dir, target.getName() + ".part");
      FileOutputStream out = new FileOutputStream(tmp);
      try {
        out.write(jar);
      } finally {
        out.close();
      }
      // renameTo may fail when the destination exists, so the old target is deleted first. On any
      // failure the ".part" file is removed.
      if (target.exists() && !target.delete()) {
        tmp.delete();
        return "write";
      }
      if (tmp.renameTo(target)) return null;
      tmp.delete();
      return "write";
    } catch (Exception e) {
      return "write";
    }
  }
}
