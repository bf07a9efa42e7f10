/*
 * Chooses where the JVM's TLS layer gets its trusted certificates: either the Windows root store,
 * or a local truststore file that is checked by SHA-1 and restored from the bundled classpath
 * resource when it is missing or changed. validate() is the entry point. It asks
 * useWindowsCertsStore(), which reads the "launcher.certfix" setting and takes its default from
 * getDefaultCertStoreBoolWin(), and then sets the javax.net.ssl system properties. It has to run
 * before HTTPS connections are opened, so that they pick those properties up.
 */
package ovh.crystallauncher.crystalwrapper.utils.net;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

import ovh.crystallauncher.crystalwrapper.utils.CrystalSettings;
import ovh.crystallauncher.crystalwrapper.utils.Sha1;
import ovh.crystallauncher.crystalwrapper.utils.os.OS;
import ovh.crystallauncher.crystalwrapper.utils.os.WinOS;

public class CertFix {

    /**
     * True only on Windows when WinOS reports Windows 10; it serves only as the default for the
     * setting.
     */
    public static boolean getDefaultCertStoreBoolWin() {

        return OS.getCurrentPlatform() == OS.WINDOWS && WinOS.isWindowsTen();
    }

    /**
     * The setting must be exactly "true". Even then, non-Windows platforms always get false,
     * because the WINDOWS-ROOT store type is used only there.
     */
    public static boolean useWindowsCertsStore() {

        return CrystalSettings.getSettings().get("launcher.certfix",
                getDefaultCertStoreBoolWin() ? "true" : "false").equals("true")
                && OS.getCurrentPlatform() == OS.WINDOWS;
    }

    /**
     * The path is relative, so it resolves against the process working directory.
     */
    public static File getCaCertsFile() {

        return new File("cacerts.local");
    }

    public static void validate() {

        if (useWindowsCertsStore()) {
            Logger.getLogger(CertFix.class.getName()).info("Using Windows trust store...");
            System.setProperty("javax.net.ssl.trustStoreType", "WINDOWS-ROOT");
        } else {
            try {
                final File caCerts = getCaCertsFile();
                // A missing file, or one whose SHA-1 differs from the expected digest, is replaced
                // by a fresh copy of the /cacerts resource.
                if (!caCerts.exists()
                        || !Sha1.calcSHA1(caCerts).equals("f984b3f0c5496b7aa1536172b6ace185f6842d6f")) {
                    if (caCerts.exists()) caCerts.delete();
                    final InputStream link = CertFix.class.getResourceAsStream("/cacerts");
                    Files.copy(link, caCerts.getAbsoluteFile().toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                // The same file serves as both the keystore and the truststore.
                System.setProperty("javax.net.ssl.keyStore", caCerts.getAbsolutePath());
                System.setProperty("javax.net.ssl.trustStore", caCerts.getAbsolutePath());
                System.setProperty("javax.net.ssl.keyStorePassword", "changeit");
                Logger.getLogger(CertFix.class.getName())
                        .info("CA-Certs storage SHA1: f984b3f0c5496b7aa1536172b6ace185f6842d6f");
                Logger.getLogger(CertFix.class.getName()).info("Using local cacerts distribution...");
            } catch (Exception e) {
                // A failure in hashing, the resource lookup or the copy is logged only at FINE.
                // The properties are then never set, so TLS keeps the JVM defaults.
                Logger.getLogger(CertFix.class.getName()).log(Level.FINE, e.getMessage(), e);
            }
        }
    }
}
