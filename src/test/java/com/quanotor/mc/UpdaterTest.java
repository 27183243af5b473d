/*
 * Checks Updater's rules on its own, with no server running: version order and format, the
 * signature over version and hash, the jar check and the capped read. The signature test makes its
 * own EC key pair, signs Updater.signedMessage with it, and hands the public key to signatureOk.
 */
package com.quanotor.mc;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

/** Updater's rules; the release key itself stays in force, so a key pair made here signs. */
class UpdaterTest {
  /**
   * A 64-character hash value. Its first letter is an 'a', so replacing 'a' with 'b' later gives a
   * different hash.
   */
  private static final String SHA = "ab12" + new String(new char[60]).replace('\0', '0');

  @Test
  void versions() {
    // Parts compare as numbers, not text: 10 beats 9, so 1.2.10 is newer than 1.2.9.
    assertTrue(Updater.newer("1.2.10", "1.2.9"));
    assertFalse(Updater.newer("1.2.9", "1.3"));
    assertFalse(Updater.newer("1.2.3", "1.2.3-beta"));
    // As asserted, a two-part version is not newer than 1.0.0, and a release is not newer than its
    // suffixed form.
    assertFalse(Updater.newer("1.2", "1.0.0"));
    assertTrue(Updater.valid("1.20.4"));
    // Only three dot-separated numbers pass: 1.20.4 does, while 1.2 and 1.2.3-beta do not.
    assertFalse(Updater.valid("1.2"));
    assertFalse(Updater.valid("1.2.3-beta"));
  }

  @Test
  void signatureTiesVersionAndHashToTheKey() throws Exception {
    KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
    gen.initialize(256);
    KeyPair pair = gen.generateKeyPair();
    Signature s = Signature.getInstance("SHA256withECDSA");
    s.initSign(pair.getPrivate());
    s.update(Updater.signedMessage("1.2.3", SHA).getBytes(UTF_8));
    String sig = Base64.getEncoder().encodeToString(s.sign());
    String key = Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());
    assertTrue(Updater.signatureOk("1.2.3", SHA, sig, key));
    // Changing either the version or the hash must break the signature.
    assertFalse(Updater.signatureOk("1.2.4", SHA, sig, key));
    assertFalse(Updater.signatureOk("1.2.3", SHA.replace('a', 'b'), sig, key));
    // With no key argument, signatureOk checks against the built-in release key, which did not
    // make this signature.
    assertFalse(Updater.signatureOk("1.2.3", SHA, sig));
    // Refused before any network call: the address below is never reached.
    assertEquals("signature", Updater.download("http://127.0.0.1:9", "1.2.3", SHA, sig, new File("x.jar"), "t"));
    // A signature made for 1.2.3 is also wrong for 1.2, yet the result is "version". So download
    // checks the version format before the signature.
    assertEquals("version", Updater.download("http://127.0.0.1:9", "1.2", SHA, sig, new File("x.jar"), "t"));
  }

  @Test
  void onlyAJarNamingQuanotorAtThatVersion() throws Exception {
    assertTrue(Updater.isQuanotorJar(jar("plugin.yml", "name: Quanotor\nversion: '1.2.3'\n"), "1.2.3"));
    // The version in plugin.yml must equal the one asked for; a quoted version still counts.
    assertFalse(Updater.isQuanotorJar(jar("plugin.yml", "name: Quanotor\nversion: 1.2.4\n"), "1.2.3"));
    // plugin.yml must sit at the jar's root, not in a subfolder.
    assertFalse(Updater.isQuanotorJar(jar("sub/plugin.yml", "name: Quanotor\nversion: 1.2.3\n"), "1.2.3"));
  }

  @Test
  void readAllStopsPastItsCap() throws Exception {
    // A stream exactly at the cap is read in full; one byte past it throws "trop gros".
    assertArrayEquals(new byte[10], Updater.readAll(new ByteArrayInputStream(new byte[10]), 10));
    try {
      Updater.readAll(new ByteArrayInputStream(new byte[11]), 10);
      fail("11 octets lus avec une limite de 10");
    } catch (IOException e) {
      assertEquals("trop gros", e.getMessage());
    }
  }

  /**
   * An in-memory zip holding one entry with the given name and text.
   */
  private static byte[] jar(String name, String text) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      zip.putNextEntry(new ZipEntry(name));
      zip.write(text.getBytes(UTF_8));
    }
    return bytes.toByteArray();
  }
}
