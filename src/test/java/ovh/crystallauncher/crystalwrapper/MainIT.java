/*
 * Each test runs the jar in a fresh working directory, where the child's output (out.txt), its log
 * (preloaderLogs), cache and libraries land, and asserts on those and on the exit code. The server
 * script starts once for all tests; two tests press on the launcher's windows with Robot, and the
 * last one reads the served JSON inside the test JVM instead of a child.
 */
package ovh.crystallauncher.crystalwrapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ovh.crystallauncher.crystalwrapper.datamodel.webview2.Win64;
import ovh.crystallauncher.crystalwrapper.datamodel.webview2.WebView2Model;
import ovh.crystallauncher.crystalwrapper.utils.net.dns.DNSConnMan;

/**
 * Runs the built jar as a user does, against the stand-in server of stubs/serve.sh. The host
 * names reach 127.0.0.1 through a hosts file of the test (jdk.net.hosts.file), not /etc/hosts.
 */
class MainIT {

    static final File JAR = new File(System.getProperty("it.jar"));
    static final File HOSTS = new File("hosts").getAbsoluteFile();
    static final File WWW = new File("www").getAbsoluteFile();
    static Process stub;

    /**
     * Any failure to connect, refused or otherwise, counts as not listening.
     */
    static boolean listening(int port) {
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @BeforeAll
    static void startStubServer() throws Exception {
        Files.writeString(HOSTS.toPath(), "127.0.0.1 dl.appsite.example api.appsite.example\n");
        stub = new ProcessBuilder("bash", System.getProperty("it.stubs") + "/serve.sh", WWW.getPath()).redirectErrorStream(true)
                .redirectOutput(new File("serve.log")).start();
        // Polls every 100 ms for up to 60 seconds until both 443 and 80 accept; if they never do,
        // setup still returns. The extra half second is slack after the ports open.
        for (int i = 0; i < 600 && !(listening(443) && listening(80)); i++) Thread.sleep(100);
        Thread.sleep(500);
    }

    @AfterAll
    static void stopStubServer() {
        // Killing bash alone would leave the processes the script started running, so its
        // descendants go first.
        stub.descendants().forEach(ProcessHandle::destroy);
        stub.destroy();
    }

    static File workDir(String name, String config) throws Exception {
        File dir = new File(name).getAbsoluteFile();
        // Deleting first removes the cache, libraries and logs of an earlier run, so each test
        // starts cold.
        FileUtils.deleteDirectory(dir);
        dir.mkdirs();
        Files.writeString(new File(dir, "config.prop").toPath(), config);
        return dir;
    }

    static Process start(File dir, File hosts, String... args) throws Exception {
        // Only the hosts file is passed as a property; the launcher's own arguments follow, and
        // the working directory is dir so its relative files land there.
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-Djdk.net.hosts.file=" + hosts));
        command.addAll(Arrays.asList(args));
        return new ProcessBuilder(command).directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "out.txt")).start();
    }

    static String run(File dir, String... args) throws Exception {
        Process p = start(dir, HOSTS, args);
        assertTrue(p.waitFor(120, TimeUnit.SECONDS));
        String out = Files.readString(new File(dir, "out.txt").toPath());
        assertEquals(0, p.exitValue(), out);
        return out;
    }

    static String log(File dir) throws Exception {
        // Picks the newest preloader_0-*.log by modification time, so after several runs in one
        // directory it reads the last one; returns an empty string before any log exists, so
        // polling loops can call it early.
        File[] logs = new File(dir, "preloaderLogs").listFiles((d, n) -> n.startsWith("preloader_0-") && n.endsWith(".log"));
        if (logs == null || logs.length == 0) return "";
        return Files.readString(Arrays.stream(logs).max(Comparator.comparingLong(File::lastModified)).get().toPath());
    }

    @Test
    void startsTheApplicationFromThisPlatformsDownloadsThenSkipsThemAndStartsOffline() throws Exception {
        File dir = workDir("online", "net.accept_all_certs=true\nnet.check_host=127.0.0.1\n");

        String out = run(dir, "-jar", JAR.getPath(), "first", "two words");
        assertTrue(out.contains("StubApp started\nArguments: first two words\n"), out);
        String libs = new File(dir, "launcherLibraries").getPath();
        // The class path must list the all, linux and linux64 libraries in that order, which
        // matches only a 64-bit Linux JVM.
        assertTrue(out.contains("Class path: " + String.join(File.pathSeparator, libs + "/stubapp-all-all.jar",
                libs + "/stubapp-linux-linux.jar", libs + "/stubapp-linux64-linux64.jar") + "\n"), out);
        String log = log(dir);
        assertTrue(log.contains("OnlineState: false"), log);
        assertTrue(log.contains("Skipping unecessary file: stubapp-windows64") && log.contains("Skipping unecessary file: stubapp-osx64"), log);
        // The cache file name is the MD5 hex of the URL plus .cache, and its text must equal the
        // served file.
        String cached = "cache/" + DigestUtils.md5Hex("https://dl.appsite.example/launcherNX/metadata.json") + ".cache";
        assertEquals(Files.readString(new File(WWW, "launcherNX/metadata.json").toPath()), Files.readString(new File(dir, cached).toPath()));
        assertTrue(new File(dir, "cacerts.local").exists());

        // The deprecated entry point starts the same program.
        out = run(dir, "-cp", JAR.getPath(), "ovh.leszczu8023.crystalwrapper.Main", "again");
        assertTrue(out.contains("Arguments: again\n"), out);
        // The second run finds the library left by the first and does not download it again.
        assertTrue(log(dir).contains("Skipping already existing file: stubapp-linux64"), log(dir));

        // Another check host with the same cache and libraries; the app must still start from what
        // earlier runs left.
        Files.writeString(new File(dir, "config.prop").toPath(), "net.accept_all_certs=true\nnet.check_host=127.0.0.2\n");
        out = run(dir, "-jar", JAR.getPath(), "offline");
        assertTrue(out.contains("Arguments: offline\n"), out);
        assertTrue(log(dir).contains("OnlineState: true"), log(dir));
    }

    @Test
    void withoutMetadataTheFailureDialogShowsAndTheExitCodeIs2() throws Exception {
        File dir = workDir("failure", "net.check_host=127.0.0.2\n");
        Process p = start(dir, HOSTS, "-jar", JAR.getPath());

        // Enter on the centered dialog presses its OK button.
        Robot robot = new Robot();
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        // Waits up to about 60 seconds, one second per check; once the log shows the exception,
        // Enter is pressed on each pass until the process exits.
        for (int i = 0; i < 60 && !p.waitFor(1, TimeUnit.SECONDS); i++) {
            if (log(dir).contains("NullPointerException")) {
                robot.mouseMove(screen.width / 2, screen.height / 2);
                robot.keyPress(KeyEvent.VK_ENTER);
                robot.keyRelease(KeyEvent.VK_ENTER);
            }
        }
        // If the process is still alive here, exitValue throws instead of the assertion failing.
        assertEquals(2, p.exitValue());
    }

    @Test
    void closingTheWindowEndsBothProcesses() throws Exception {
        File dir = workDir("close", "net.accept_all_certs=true\nnet.check_host=127.0.0.1\n");
        // A server that never answers keeps the metadata request, and so the window, waiting.
        File hosts = new File(dir, "hosts");
        Files.writeString(hosts.toPath(), "127.0.0.3 dl.appsite.example\n");
        // With backlog 50 the socket accepts connections, but nothing reads them, so the TLS
        // handshake never completes.
        try (ServerSocket silent = new ServerSocket(443, 50, InetAddress.getByName("127.0.0.3"))) {
            Process p = start(dir, hosts, "-jar", JAR.getPath());
            // Waits up to 30 seconds for the network check to begin, then a second more for the
            // window to paint.
            for (int i = 0; i < 300 && !log(dir).contains("Checking network connection..."); i++) Thread.sleep(100);
            Thread.sleep(1000);

            // The 400x480 window is centered, with its close button at the right of the title bar.
            Robot robot = new Robot();
            Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
            // The window's right edge is at (width + 400) / 2; minus 22 lands midway across the
            // 45-pixel close button, and 15 down is half its 30-pixel height. On a 1920x1080
            // screen that is (1138, 315).
            robot.mouseMove((screen.width + 400) / 2 - 22, (screen.height - 480) / 2 + 15);
            robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
            robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);

            assertTrue(p.waitFor(15, TimeUnit.SECONDS), log(dir));
            assertEquals(1, p.exitValue());
            assertTrue(log(dir).contains("FORCE CLOSING BECAUSE USER CLICKED X BUTTON!"), log(dir));
        }
    }

    @Test
    void theWebView2ModelReadsTheServedJson() throws Exception {
        // Resets the shared connection manager so that this JVM's requests accept the local
        // server's certificate.
        DNSConnMan.trustEveryone(true);
        Win64 win64 = WebView2Model.get().getWin64();

        assertEquals("1.0.0.0", win64.getVersion());
        assertEquals("https://dl.appsite.example/webrt/webrt.cab", win64.getUrl());
        assertEquals("https://api.appsite.example/webrt/webrt.cab", win64.getAltUrl());
        assertEquals(DigestUtils.sha1Hex(Files.readAllBytes(new File(WWW, "webrt/webrt.cab").toPath())), win64.getSha1());
    }
}
