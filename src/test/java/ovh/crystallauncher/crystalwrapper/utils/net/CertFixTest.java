/*
 * Checks that CertFix.validate replaces a corrupted local CA store with the bundled /cacerts
 * resource and makes that file the JVM trust store through javax.net.ssl.trustStore.
 */
package ovh.crystallauncher.crystalwrapper.utils.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;

import org.junit.jupiter.api.Test;

class CertFixTest {

    @Test
    void aStaleLocalStoreIsRewrittenFromTheBundledOneAndBecomesTheTrustStore() throws Exception {
        File local = CertFix.getCaCertsFile();
        // Content that is not a keystore guarantees the local copy differs from the bundled one.
        Files.writeString(local.toPath(), "stale");

        CertFix.validate();

        assertArrayEquals(CertFix.class.getResourceAsStream("/cacerts").readAllBytes(), Files.readAllBytes(local.toPath()));
        assertEquals(local.getAbsolutePath(), System.getProperty("javax.net.ssl.trustStore"));
        // More than ten entries shows that a real certificate bundle was written.
        assertTrue(KeyStore.getInstance(local, "changeit".toCharArray()).size() > 10);
    }
}
