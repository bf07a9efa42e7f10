/*
 * Starts SubProcessMain in a child JVM and sends it a status and a progress value through a
 * SubProcessProgressHandler on the child's standard input. It then checks that the status text
 * shows up among the child's logged lines and that the progress bar's pixels match the value.
 */
package ovh.crystallauncher.crystalwrapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Robot;
import java.awt.Toolkit;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

import ovh.crystallauncher.crystalwrapper.datamodel.SubProcessProgressHandler;
import ovh.crystallauncher.crystalwrapper.utils.process.JavaProcess;
import ovh.crystallauncher.crystalwrapper.utils.process.ProcessLoggerThread;

class SubProcessMainTest {

    /**
     * Polls the captured lines every 100 ms for up to 30 seconds.
     */
    static boolean logged(List<String> lines, String text) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            if (lines.stream().anyMatch(l -> l.contains(text))) return true;
            Thread.sleep(100);
        }
        return false;
    }

    @Test
    void theWindowShowsTheStatusAndProgressThatMainSends() throws Exception {
        // Copy-on-write because the logger threads add lines while the test thread scans them.
        List<String> lines = new CopyOnWriteArrayList<>();
        Handler capture = new Handler() {
            @Override
            public void publish(LogRecord r) {
                lines.add(r.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // Attached before the child starts, so no early line is missed.
        Logger.getLogger(ProcessLoggerThread.class.getName()).addHandler(capture);
        // UTF-8 for the child's log, so its Polish letters reach this log as they are.
        Process child = JavaProcess.exec(SubProcessMain.class, new String[]{"-Dfile.encoding=UTF-8"}, new String[0]);
        SubProcessProgressHandler gph = new SubProcessProgressHandler(child.getOutputStream());
        try {
            gph.setStatus("Pobieranie plików: łąka.jar...");
            assertTrue(logged(lines, "Pobieranie plików: łąka.jar..."), lines.toString());
            gph.setStatus("Downloading test.jar...");
            gph.setProgress(42);
            assertTrue(logged(lines, "Downloading test.jar..."), lines.toString());
            // Gives the window a second to repaint with the new progress.
            Thread.sleep(1000);

            // The 400x480 window is centered; its bar is the bottom 16 pixels.
            Robot robot = new Robot();
            Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
            int x = (screen.width - 400) / 2, y = (screen.height - 480) / 2;
            Color bar = new Color(255, 204, 0);
            // With progress 42 the filled part reaches 0.42 * 400 = 168 pixels, so x + 100 lies
            // inside it and x + 300 outside; y + 472 falls within the bottom 16 rows.
            assertEquals(bar, robot.getPixelColor(x + 100, y + 472));
            assertNotEquals(bar, robot.getPixelColor(x + 300, y + 472));
        } finally {
            gph.close();
            child.destroy();
            // Removing the handler keeps later tests' child output out of this list.
            Logger.getLogger(ProcessLoggerThread.class.getName()).removeHandler(capture);
        }
    }
}
