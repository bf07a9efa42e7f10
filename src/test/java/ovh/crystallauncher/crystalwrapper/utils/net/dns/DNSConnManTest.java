package ovh.crystallauncher.crystalwrapper.utils.net.dns;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Message;
import org.xbill.DNS.ResolverConfig;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

import ovh.crystallauncher.crystalwrapper.Environment;
import ovh.crystallauncher.crystalwrapper.Main;
import ovh.crystallauncher.crystalwrapper.datamodel.SubProcessProgressHandler;
import ovh.crystallauncher.crystalwrapper.utils.net.DownloadUtils;
import ovh.crystallauncher.crystalwrapper.utils.net.TestServer;
import ovh.crystallauncher.crystalwrapper.utils.net.URLConnectionReader;

class DNSConnManTest {

    @Test
    void withInternalDnsDownloadsResolveThroughTheConfiguredServer() throws Exception {
        List<String> asked = new CopyOnWriteArrayList<>();
        // The socket is bound to loopback on a free port, and that port goes into dns.server
        // below.
        DatagramSocket dns = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        Thread responder = new Thread(() -> {
            try {
                while (true) {
                    // 512 bytes is the classic size limit of a DNS message over UDP.
                    DatagramPacket packet = new DatagramPacket(new byte[512], 512);
                    dns.receive(packet);
                    Message query = new Message(packet.getData());
                    // The reply reuses the query ID and sets QR, so the resolver accepts it as the
                    // answer to that query.
                    Message reply = new Message(query.getHeader().getID());
                    reply.getHeader().setFlag(Flags.QR);
                    reply.addRecord(query.getQuestion(), Section.QUESTION);
                    // Only A queries are answered and logged; other types, such as AAAA, get a
                    // reply with an empty answer section.
                    if (query.getQuestion().getType() == Type.A) {
                        asked.add(query.getQuestion().getName().toString());
                        reply.addRecord(new ARecord(query.getQuestion().getName(), DClass.IN, 60, InetAddress.getByName("127.0.0.1")), Section.ANSWER);
                    }
                    byte[] wire = reply.toWire();
                    dns.send(new DatagramPacket(wire, wire.length, packet.getSocketAddress()));
                }
            } catch (IOException closed) {
            }
        });
        // The loop ends when dns.close() in the finally block makes receive throw.
        responder.start();
        TestServer server = new TestServer();
        String text = "resolved " + System.nanoTime();
        server.files.put("/dns.jar", text.getBytes());
        Main.GPH = new SubProcessProgressHandler(new ByteArrayOutputStream());
        // What Main sets for a dnsfix file, with the server of this test.
        System.setProperty("dns.server", "127.0.0.1:" + dns.getLocalPort());
        // Skipping the hosts file sends every name to the test responder.
        System.setProperty("dnsjava.lookup.use_hosts_file", "false");
        // Both refresh calls make dnsjava reread the properties set above instead of keeping its
        // earlier resolver.
        ResolverConfig.refresh();
        Lookup.refreshDefault();
        Environment.NET_USE_INTERNAL_DNS = true;
        try {
            File target = new File("out/dns.jar");
            // The .test name exists only in the test responder, so the download works only if the
            // lookup went through it.
            DownloadUtils.download("http://preloader-dns.test:" + server.port() + "/dns.jar", target, DigestUtils.sha1Hex(text), 0);

            assertEquals(text, Files.readString(target.toPath()));
            // The logged name is fully qualified, hence the trailing dot.
            assertTrue(asked.contains("preloader-dns.test."), asked.toString());
        } finally {
            Environment.NET_USE_INTERNAL_DNS = false;
            Main.GPH.close();
            dns.close();
            server.stop();
        }
    }

    @Test
    void trustingEveryoneLetsHttpsReachASelfSignedServer() throws Exception {
        File store = new File("selfsigned.p12");
        // keytool will not add a key pair under an alias that already exists in the store, so an
        // old file is removed first.
        store.delete();
        // The keytool of the running JDK creates a two-day RSA key pair with a self-signed
        // certificate in a PKCS12 file.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
                "-alias", "test", "-dname", "CN=selfsigned", "-validity", "2", "-keystore", store.getPath(),
                "-storetype", "PKCS12", "-storepass", "changeit").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        // Null trust managers and a null random source select the platform defaults.
        ctx.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ctx));
        https.createContext("/", ex -> {
            ex.sendResponseHeaders(200, 6);
            ex.getResponseBody().write("secure".getBytes());
            ex.close();
        });
        https.start();
        String url = "https://127.0.0.1:" + https.getAddress().getPort() + "/secure.json";
        try {
            // The default trust checks reject the self-signed certificate, so the first call
            // fails.
            assertThrows(IOException.class, () -> URLConnectionReader.getText(url));

            DNSConnMan.trustEveryone(true);
            assertEquals("secure", URLConnectionReader.getText(url));
        } finally {
            // trustEveryone is reset even on failure because it changes TLS checks for any later
            // test.
            DNSConnMan.trustEveryone(false);
            https.stop(0);
        }
    }
}
