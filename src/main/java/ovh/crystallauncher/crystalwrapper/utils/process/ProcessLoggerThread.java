/*
 * Reads a stream line by line on its own thread, decoding UTF-8, and logs each line at INFO or
 * SEVERE according to the level given at construction. Starting one instance per stream lets
 * several streams be read at once.
 */
package ovh.crystallauncher.crystalwrapper.utils.process;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProcessLoggerThread extends Thread {

    static final Logger LOGGER = Logger.getLogger(ProcessLoggerThread.class.getName());
    protected final InputStream inputStream;
    /**
     * Any other level value makes run read lines and discard them.
     */
    public static final int
        LEVEL_INFO = 0,
        LEVEL_ERROR = 1;
    protected final int level;

    public ProcessLoggerThread(InputStream inputStream, int lvl) {
        this.inputStream = inputStream;
        this.level = lvl;
    }

    @Override
    public void run() {
        try {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("UTF-8")))) {
                String line;
                while((line = reader.readLine()) != null) {
                    if (level == LEVEL_INFO) {
                        LOGGER.info(line);
                    } else if (level == LEVEL_ERROR) {
                        LOGGER.severe(line);
                    }
                }
            }
            // Logged only after the stream reaches its end and the reader is closed.
            LOGGER.log(Level.INFO, "Process stream with log level {0} closed", level);
        } catch(IOException e) {
            // An IOException while reading or closing ends the loop and is logged together with
            // the level.
            LOGGER.log(Level.SEVERE, "Process stream with log level {0} died", level);
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
    }
}
