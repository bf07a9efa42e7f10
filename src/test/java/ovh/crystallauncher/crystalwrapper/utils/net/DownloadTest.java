/*
 * Exercises DownloadUtils.download against a shared loopback TestServer: checksum failures, a
 * refused connection that later succeeds, the SHA-1 keyed local cache, and redirected downloads.
 * Each test puts a body in server.files and downloads it with its expected SHA-1. It then checks
 * the result and the request log through server.count. The server and the progress handler are set
 * up once and torn down after all tests.
 */
package ovh.crystallauncher.crystalwrapper.utils.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ovh.crystallauncher.crystalwrapper.Main;
import ovh.crystallauncher.crystalwrapper.datamodel.SubProcessProgressHandler;

class DownloadTest {

    static TestServer server;

    @BeforeAll
    static void start() throws Exception {
        server = new TestServer();
        // Progress output goes into an in-memory buffer, so nothing reaches the console.
        Main.GPH = new SubProcessProgressHandler(new ByteArrayOutputStream());
    }

    @AfterAll
    static void stop() {
        Main.GPH.close();
        server.stop();
    }

    @Test
    void aBadChecksumIsRetriedOnceThenFailsAndLeavesNoFile() {
        server.files.put("/bad.jar", "tampered".getBytes());
        File target = new File("out/bad.jar");
        // The expected hash is of different bytes than the served ones, so every fetch fails
        // verification.
        String expected = DigestUtils.sha1Hex("original");

        RuntimeException ex = assertThrows(RuntimeException.class, () -> DownloadUtils.download(server.url("/bad.jar"), target, expected, 0));

        assertTrue(ex.getMessage().contains("Invalid checksum"), ex.getMessage());
        // Two requests means the first attempt plus exactly one retry.
        assertEquals(2, server.count("/bad.jar"));
        assertFalse(target.exists());
    }

    @Test
    void aRefusedConnectionIsRetriedOnce() throws Exception {
        int port;
        // Binding port 0 picks a free port, and closing the socket right away leaves nothing
        // listening there, so the first attempt is refused.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        byte[] body = ("late " + System.nanoTime()).getBytes();
        // The server starts listening between the first attempt and the retry.
        ScheduledExecutorService later = Executors.newSingleThreadScheduledExecutor();
        ScheduledFuture<TestServer> late = later.schedule(() -> {
            TestServer s = new TestServer(port);
            s.files.put("/late.jar", body);
            return s;
        }, 1, TimeUnit.SECONDS);
        // Shutdown only stops new tasks; the already scheduled server start still runs after its
        // one-second delay.
        later.shutdown();
        try {
            DownloadUtils.download("http://127.0.0.1:" + port + "/late.jar", new File("out/late.jar"), DigestUtils.sha1Hex(body), 0);
            assertArrayEquals(body, Files.readAllBytes(new File("out/late.jar").toPath()));
        } finally {
            // get() waits for the delayed start, so the late server is stopped even if the
            // download failed first.
            late.get().stop();
        }
    }

    @Test
    void theShaKeyedCacheIsUsedWhenItMatchesAndRefetchedWhenItDoesNot() throws Exception {
        byte[] body = "cached body".getBytes();
        String sha = DigestUtils.sha1Hex(body);
        // The cache entry is named by the expected SHA-1, so a file there whose content matches
        // counts as a hit.
        File cached = new File("cache/downloads/" + sha + ".bin");
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), body);

        // The server has no /cached.jar yet, so success with zero requests proves the copy came
        // from the cache.
        DownloadUtils.download(server.url("/cached.jar"), new File("out/cached.jar"), sha, body.length);
        assertEquals(0, server.count("/cached.jar"));
        assertEquals("cached body", Files.readString(new File("out/cached.jar").toPath()));

        Files.writeString(cached.toPath(), "damaged");
        server.files.put("/cached.jar", body);
        // The cached bytes no longer match the hash, so the file is fetched once and the cache
        // entry is rewritten with the good body.
        DownloadUtils.download(server.url("/cached.jar"), new File("out/cached.jar"), sha, body.length);
        assertEquals(1, server.count("/cached.jar"));
        assertEquals("cached body", Files.readString(cached.toPath()));
    }

    @Test
    void tenRedirectedDownloadsFromOneHostComplete() {
        // If any of the ten downloads stalls, the preemptive timeout fails the test instead of
        // hanging the suite.
        assertTimeoutPreemptively(Duration.ofSeconds(60), () -> {
            for (int i = 0; i < 10; i++) {
                String text = "file " + i + " " + System.nanoTime();
                byte[] body = text.getBytes();
                server.files.put("/many/" + i + ".jar", body);
                File target = new File("out/many-" + i + ".jar");
                // Each URL takes two redirect hops before it reaches the stored file.
                DownloadUtils.download(server.url("/r2/many/" + i + ".jar"), target, DigestUtils.sha1Hex(body), 0);
                assertEquals(text, Files.readString(target.toPath()));
            }
        });
    }
}
