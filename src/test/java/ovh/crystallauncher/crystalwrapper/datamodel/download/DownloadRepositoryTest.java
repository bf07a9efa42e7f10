/*
 * Serves metadata and five platform jars from a local TestServer, parses the metadata into a
 * DownloadRepository and downloads twice. It then checks that only this platform's jars arrived,
 * each fetched once, and that progress text reached the handler. Main.GPH writes into an in-memory
 * buffer here rather than into a window process's input.
 */
package ovh.crystallauncher.crystalwrapper.datamodel.download;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

import ovh.crystallauncher.crystalwrapper.Main;
import ovh.crystallauncher.crystalwrapper.datamodel.SubProcessProgressHandler;
import ovh.crystallauncher.crystalwrapper.utils.net.TestServer;
import ovh.crystallauncher.crystalwrapper.utils.net.URLConnectionReader;

class DownloadRepositoryTest {

    @Test
    void downloadsOnlyThisPlatformsFilesAndSkipsThemWhenTheyMatch() throws Exception {
        // Starts without libraries, so the first downloadAll must fetch every matching jar.
        FileUtils.deleteDirectory(new File("launcherLibraries"));
        TestServer server = new TestServer();
        ByteArrayOutputStream window = new ByteArrayOutputStream();
        Main.GPH = new SubProcessProgressHandler(window);
        // Unique bodies, so the SHA-1 keyed cache of an earlier run can't answer for the server.
        long run = System.nanoTime();
        String[] platforms = {"all", "linux", "linux64", "windows64", "osx64"};
        StringBuilder files = new StringBuilder();
        for (String platform : platforms) {
            byte[] body = ("jar for " + platform + " " + run).getBytes();
            server.files.put("/files/lib-" + platform + ".jar", body);
            // Each entry carries the real SHA-1 and length of its body, so a downloaded file can
            // be checked against it.
            files.append(files.length() == 0 ? "" : ",").append(String.format(
                    "{\"name\": \"lib\", \"platform\": \"%s\", \"root\": \"${server}/{1}\", \"download\": \"files/lib-%s.jar\", \"sha1sum\": \"%s\", \"downloadSize\": %d}",
                    platform, platform, DigestUtils.sha1Hex(body), body.length));
        }
        server.files.put("/metadata.json", String.format("{\"entryClass\": \"app.Main\", \"vars\": {\"server\": \"%s\"}, \"files\": [%s]}",
                server.url(""), files).getBytes());

        // As DownloadRepository.get joins them, from the server of this test.
        DownloadRepository repo = new Gson().fromJson(URLConnectionReader.getText(server.url("/r1/metadata.json")), DownloadRepository.class);
        repo.downloadAll();
        // The second call must find every file already present and fetch nothing; the count of one
        // request per path checks this.
        repo.downloadAll();

        // Matches the all, linux and linux64 entries, which assumes a 64-bit Linux JVM.
        File[] expected = {new File("launcherLibraries/lib-all.jar"), new File("launcherLibraries/lib-linux.jar"), new File("launcherLibraries/lib-linux64.jar")};
        assertArrayEquals(expected, repo.getClassPath());
        for (File f : expected) {
            // Strips the four characters of lib- and of .jar: lib-linux64.jar gives linux64.
            String platform = f.getName().substring(4, f.getName().length() - 4);
            assertEquals("jar for " + platform + " " + run, Files.readString(f.toPath()));
            assertEquals(1, server.count("/files/lib-" + platform + ".jar"), platform);
        }
        // Exactly three files, so neither another platform's jar nor any leftover was written.
        assertEquals(3, new File("launcherLibraries").list().length, Arrays.toString(new File("launcherLibraries").list()));
        Thread.sleep(300);
        assertTrue(window.toString().contains("KDownloading lib-linux64.jar...\n"), window.toString());
        Main.GPH.close();
        server.stop();
    }
}
