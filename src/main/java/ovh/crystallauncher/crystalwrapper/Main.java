/*
 * Starts the launcher in two JVMs. It checks for a 64-bit JVM, sets networking, TLS and rendering
 * properties, and opens a log file. It then starts SubProcessMain as a child process that shows a
 * progress window and sends status to it through GPH over the child's standard input. Next it
 * checks network access, downloads every file in the repository and, on Windows, tries to install
 * WebView2. It stops the child and runs the downloaded program's entry class in this JVM. Exit
 * code 2 marks a startup failure and code 1 marks the child ending while the downloads were still
 * running.
 */
package ovh.crystallauncher.crystalwrapper;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.swing.JOptionPane;

import ovh.crystallauncher.crystalwrapper.datamodel.SubProcessProgressHandler;
import ovh.crystallauncher.crystalwrapper.datamodel.download.DownloadRepository;
import ovh.crystallauncher.crystalwrapper.utils.CrystalSettings;
import ovh.crystallauncher.crystalwrapper.utils.WebView2Helper;
import ovh.crystallauncher.crystalwrapper.utils.net.CertFix;
import ovh.crystallauncher.crystalwrapper.utils.net.Download;
import ovh.crystallauncher.crystalwrapper.utils.net.dns.DNSConnMan;
import ovh.crystallauncher.crystalwrapper.utils.os.OS;
import ovh.crystallauncher.crystalwrapper.utils.os.OSUtils;
import ovh.crystallauncher.crystalwrapper.utils.process.JavaProcess;

public class Main {

    final static Logger logger = Logger.getLogger(Main.class.getName());
    /**
     * Child JVM running SubProcessMain; its standard input carries progress lines written through
     * GPH.
     */
    static Process proc;

    /**
     * Sends progress to the child's window; public so other code can report download progress
     * through it.
     */
    public static SubProcessProgressHandler GPH;
    /**
     * Read by the watcher thread: while true, the child ending means the whole launcher should
     * exit; it is set to false before this process destroys the child itself.
     */
    static boolean closedGracefully = true;

    final static boolean test = true;

    public static void main(String... args) {

        // The check runs before any other setup, so an unsupported JVM only sees the dialog and
        // exits with code 2.
        if(!OSUtils.is64bitJVM()) {
            JOptionPane.showMessageDialog(null, "EN: 32-bit operating systems are not supported by this Crystal Launcher version.\nPL: 32-bitowe systemy operacyjne nie są już wspierane przez tą wersję Crystal Launchera.", "Error", JOptionPane.ERROR_MESSAGE);
            System.exit(0x02);
        }

        System.setProperty("sun.awt.xembedserver", "true");
        System.setProperty("awt.useSystemAAFontSettings", "lcd");
        System.setProperty("java.net.preferIPv4Stack", "true");
        System.setProperty("java.net.preferIPv6Addresses", "false");
        System.setProperty("file.encoding", "UTF-8");
        System.setProperty("log4j2.formatMsgNoLookups", "true");
		System.setProperty("sun.awt.noerasebackground","true");   // reduces screen flicker till window is displayed
		// The later call replaces the "lcd" value set above, so the property ends up as "on".
		System.setProperty("awt.useSystemAAFontSettings", "on");  // turn antialiasing on
		System.setProperty("swing.aatext", "true"); 
        System.setProperty("deployment.security.TLSv1.2", "true");
        System.setProperty("https.protocols", "TLSv1.2");
                try {
                        // Index 0 names the parent's log file; the child uses 1, so the two
                        // processes write separate files.
                        initLogger(0);
                } catch (Exception ex) {
                        logger.log(Level.SEVERE, ex.getMessage(), ex);
                }

        // The file is looked up relative to the working directory; its presence alone switches on
        // internal DNS, and its contents are never read.
        if(new File("dnsfix").exists()) {
            Environment.NET_USE_INTERNAL_DNS = true;
            logger.log(Level.INFO, "Using internal DNS settings...");

            //cloudflare as system dns, unless config.prop names other servers
            System.setProperty("dns.server", CrystalSettings.getSettings().get("net.dns_server", "1.1.1.1"));
            System.setProperty("dns.fallback.server", CrystalSettings.getSettings().get("net.dns_fallback_server", "1.0.0.1"));
            System.setProperty("dnsjava.lookup.use_hosts_file", "false");
            
        }

        try {
            CertFix.validate();
        } catch (Exception ex) {
            logger.log(Level.SEVERE, ex.getMessage(), ex);
        }
        
        try {
            // Only the text "true", in any letter case, enables this; a missing key reads as
            // "false".
            if(CrystalSettings.getSettings().get("net.accept_all_certs", "false").equalsIgnoreCase("true"))
                DNSConnMan.trustEveryone(true);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, ex.getMessage(), ex);
        }

        var cache = new File("cache");
        // mkdirs also creates any missing parent folders; an existing folder is left as it is.
        if(!cache.exists()) cache.mkdirs();

        try {
            // This process's own arguments are passed on. If the child cannot start, the user sees
            // the trace in a dialog and the launcher exits with code 2.
            proc = JavaProcess.exec(SubProcessMain.class, new String[0], args);
        } catch (IOException | InterruptedException ex) {
            logger.log(Level.SEVERE, ex.getMessage(), ex);
            JOptionPane.showMessageDialog(null, "Failed to initialize launcher: " + ex.getMessage() + "\n\nStack trace:\n" + stackTraceToString(ex), "Crystal Launcher", JOptionPane.ERROR_MESSAGE);
            System.exit(0x02);
        }

        // Updates are only stored here and sent by the handler's own thread, so this first status
        // reaches the window before the network check below finishes.
        GPH = new SubProcessProgressHandler(proc.getOutputStream());
        GPH.setStatus("Checking network connection...");
        
        // The offline flag is the inverse of the check, so an unreachable network gives
        // isOffline() == true.
        Globals.setOffline(!Download.checkNetworkAccess());
        logger.log(Level.INFO, "OnlineState: {0}", (Globals.isOffline() ? "true" : "false"));


        // Let's create thread that waits for process termination so we can close our app later.
        new Thread(() -> {
            try { proc.waitFor(); } catch (InterruptedException ex) {
                Logger.getLogger(Main.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
            }
            if(closedGracefully) System.exit(0x01);
        }).start();

        // Let's try to download every file from the repository
        try {
            var repo = DownloadRepository.get();
            // Downloads run while the child's window shows progress; any failure in this block
            // ends at the catch below with exit code 2.
            repo.downloadAll();

            // Special thing for installing WebView2... we can do it only on windows
            if(OS.getCurrentPlatform() == OS.WINDOWS)
                try {
                    WebView2Helper.tryToInstall();
                } catch (Exception e) {
                    Logger.getLogger(Main.class.getName()).log(Level.WARNING, "Failed to load WebRT... fallback to auto detect.", e);
                    // Removing SWT's default browser type lets SWT pick a browser itself once
                    // WebView2 could not be set up.
                    System.getProperties().remove("org.eclipse.swt.browser.DefaultType");
                }

            // We can close subprocess right now.
            closedGracefully = false;
            if(proc instanceof Process) {
                try { proc.destroy(); } catch (Exception e) { }
                // Stops the handler's sender thread, which would otherwise keep writing to the
                // destroyed child's stream.
                GPH.close();
            }

            var launcher = new Launcher();
            launcher.args = args;
            // The class path and entry class both come from the repository that was just
            // downloaded.
            launcher.classPath = repo.getClassPath();
            launcher.entryClass = repo.entryClass;

            // Blocks in the downloaded program's main on this thread; from here on that program
            // runs inside this JVM.
            launcher.run();
        } catch (Exception ex) {
            logger.log(Level.SEVERE, ex.getMessage(), ex);
            // Cleared first so that destroying the child cannot trigger the watcher's exit code 1
            // before the error dialog is shown.
            closedGracefully = false;
            try { proc.destroy(); } catch (Exception e) { }
            JOptionPane.showMessageDialog(null, "Failed to initialize launcher: " + ex.getMessage() + "\n\nStack trace:\n" + stackTraceToString(ex), "Crystal Launcher", JOptionPane.ERROR_MESSAGE);
            System.exit(0x02);
        }
    }

        /**
         * Adds a file handler to the root logger, so every logger in the process also writes to
         * this file. The name is "preloader_", the index, and a month-day_hourminutesecond
         * timestamp. Each call adds one more handler.
         */
        public static void initLogger(int index) throws IOException {
                SimpleDateFormat format = new SimpleDateFormat("MM-dd_HHmmss");

                var logsDir = new File("preloaderLogs");
                if(!logsDir.exists()) logsDir.mkdirs();

                // The timestamp has no year or milliseconds, so two runs with the same index in
                // the same second use the same file name.
                FileHandler fh = new FileHandler(new File(logsDir, "preloader_" + index + "-" + format.format(Calendar.getInstance().getTime()) + ".log").getAbsolutePath());
                SimpleFormatter formatter = new SimpleFormatter();
                fh.setFormatter(formatter);
                Logger.getLogger("").addHandler(fh);
        }

        /**
         * Renders the full printed stack trace as text, so the error dialogs can show it.
         */
        public static String stackTraceToString(Exception e) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            return sw.toString();
        }
}
