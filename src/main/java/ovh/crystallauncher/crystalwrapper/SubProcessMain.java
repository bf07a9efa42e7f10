/*
 * Runs in the child JVM started by Main. It shows the progress window and updates it from commands
 * read line by line on standard input. A line starting with J sets the progress to the integer
 * that follows, K sets the status and L sets the ETA. In K and L lines, "$newln$" turns back into
 * a newline. End of input exits this process with code 0.
 */
package ovh.crystallauncher.crystalwrapper;

import java.awt.Taskbar;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import ovh.crystallauncher.crystalwrapper.gui.Framework;
import ovh.crystallauncher.crystalwrapper.gui.ProgressWindow;
import ovh.crystallauncher.crystalwrapper.utils.os.OS;

public class SubProcessMain {

    static ProgressWindow w;

    public static void main(String... args) {

        try {
            // Index 1 keeps this log file apart from the parent's index 0 file.
            Main.initLogger(1);
        } catch (Exception ex) {
            Main.logger.log(Level.SEVERE, ex.getMessage(), ex);
        }

        // The taskbar icon is only set on macOS; any failure is logged as unsupported and startup
        // goes on.
        if(OS.getCurrentPlatform() == OS.OSX) {
            Taskbar taskbar = Taskbar.getTaskbar();
            try {
                taskbar.setIconImage(Framework.getResource("/img/logo_material.png"));
            } catch (Exception exception) {
                Logger.getLogger(SubProcessMain.class.getName()).info("The os does not support: 'taskbar.setIconImage'");
            }
        }

        w = ProgressWindow.show("Crystal Launcher Pre-Loader", true);
        w.setVisible(true);
        // Commands are read on a separate thread so that main can return while the window stays
        // open.
        new Thread(() -> {
            var in = new InputStreamReader(System.in, StandardCharsets.UTF_8);
            var br = new BufferedReader(in);
            try {
                for (;;) {
                    var ln = br.readLine();
                    // Main has ended, so the window goes too.
                    if (ln == null) {
                        System.exit(0);
                    }
                    // Blank lines are skipped, so charAt(0) below always has a character to read.
                    if (ln.isEmpty()) {
                        Thread.sleep(100);
                        continue;
                    }
                    // Lines starting with any other letter are ignored.
                    switch (ln.charAt(0)) {
                        case 'J' -> {
                            // For example, "J42" sets the progress to 42; the sender caps the
                            // value at 100.
                            w.setProgress(Integer.parseInt(ln.substring(1)));
                        }
                        case 'K' -> {
                            // The newline marker is restored before the leading K is dropped, so
                            // "Kdone$newln$ok" shows "done" and "ok" on two lines.
                            w.setStatus(ln.replace("$newln$", "\n").substring(1));
                        }
                        case 'L' -> {
                            w.setETA(ln.replace("$newln$", "\n").substring(1));
                        }
                    }
                    // The pause follows every handled line, so the window takes at most about ten
                    // updates a second.
                    Thread.sleep(100);
                }

            } catch (IOException | InterruptedException ex) {
                Logger.getLogger(SubProcessMain.class.getName()).log(Level.SEVERE, null, ex);
            }
        }).start();
    }
}
