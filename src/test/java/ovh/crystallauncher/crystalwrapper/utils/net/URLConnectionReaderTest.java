/*
 * Tests URLConnectionReader.getText against a loopback TestServer in three cases. Redirects must
 * be followed and a BOM removed, error statuses must raise rather than be returned as text, and in
 * offline mode DownloadRepository metadata must come from a local cache file with no request made.
 */
package ovh.crystallauncher.crystalwrapper.utils.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.client.HttpResponseException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ovh.crystallauncher.crystalwrapper.Globals;
import ovh.crystallauncher.crystalwrapper.datamodel.download.DownloadRepository;

class URLConnectionReaderTest {

    static TestServer server;

    @BeforeAll
    static void start() throws Exception {
        server = new TestServer();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @Test
    void followsRedirectsAndRemovesTheBom() throws Exception {
        // The leading U+FEFF encodes as three UTF-8 bytes, which getText must drop from the text.
        server.files.put("/doc.json", "\uFEFF{\"a\": 1}".getBytes(StandardCharsets.UTF_8));

        assertEquals("{\"a\": 1}", URLConnectionReader.getText(server.url("/r2/doc.json")));
    }

    @Test
    void anErrorStatusIsRetriedAndFailsInsteadOfBeingTheText() {
        // /r1/missing.json redirects once to a path with no file, so the final answer is a 404.
        HttpResponseException ex = assertThrows(HttpResponseException.class, () -> URLConnectionReader.getText(server.url("/r1/missing.json")));

        assertEquals(404, ex.getStatusCode());
        // Three requests to the missing path are the first attempt and two retries.
        assertEquals(3, server.count("/missing.json"));
    }

    @Test
    void offlineTheMetadataComesFromTheCacheAndNothingIsAsked() throws Exception {
        // The cache file name is the MD5 hex of the metadata URL plus .cache, under cache/.
        File cached = new File("cache/" + DigestUtils.md5Hex("https://dl.appsite.example/launcherNX/metadata.json") + ".cache");
        cached.getParentFile().mkdirs();
        Files.writeString(cached.toPath(), "{\"entryClass\": \"cached.Main\", \"files\": [], \"vars\": {}}");
        server.files.put("/offline.json", "{}".getBytes());
        // Offline mode is process-wide state, so the finally block always turns it back off for
        // the other tests.
        Globals.setOffline(true);
        try {
            assertEquals("cached.Main", DownloadRepository.get().entryClass);
            assertNull(URLConnectionReader.getText(server.url("/offline.json")));
            assertEquals(0, server.count("/offline.json"));

            // Without a cached copy there is no metadata, which Main reports as a failure.
            cached.delete();
            assertNull(DownloadRepository.get());
        } finally {
            Globals.setOffline(false);
        }
    }
}
