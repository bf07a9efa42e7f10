/*
 * Sends progress to a child process as text lines on an output stream. Each setter only stores the
 * latest value and marks it changed. A thread started in the constructor wakes every 100 ms and
 * sends each changed value as one UTF-8 line: "J" plus the progress, "K" plus the status, or "L"
 * plus the ETA. Newlines in the text become "$newln$", so each message stays on one line. Values
 * overwritten within one interval are never sent, and close() stops the thread without closing the
 * stream.
 */
package ovh.crystallauncher.crystalwrapper.datamodel;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SubProcessProgressHandler implements IProgressHandler {

    final static Logger logger = Logger.getLogger(SubProcessProgressHandler.class.getName());
    
    volatile int progress = 0;
    volatile String status = "...", eta = "";
    /**
     * All three flags start true, so the first tick sends progress 0, status "..." and an empty
     * ETA; volatile lets the sender thread see values set on other threads.
     */
    volatile boolean progressUpdated = true, statusUpdated = true, etaUpdated = true, isRunning = true;

    OutputStream os;

    public SubProcessProgressHandler(OutputStream out) {
        os = out;
        new Thread(() -> {
            while(isRunning) {
                try { Thread.sleep(100); } catch (InterruptedException ex) {
                    logger.log(Level.SEVERE, ex.getMessage(), ex);
                }
                // Each flag is cleared before sending, so a value set during the send is picked up
                // on the next tick.
                if(progressUpdated) { progressUpdated = false; sendProgress(progress); }
                if(statusUpdated) { statusUpdated = false; sendStatus(status); }
                if(etaUpdated) { etaUpdated = false; sendETA(eta); }
            }
        }).start();
    }

    /**
     * The loop finishes its current tick and then stops; values set afterwards are never sent.
     */
    public void close() { isRunning = false; }

    @Override
    public void setProgress(int value) { progress = value; progressUpdated = true; }

    @Override
    public void setStatus(String value) { status = value; statusUpdated = true; }

    @Override
    public void setETA(String value) { eta = value; etaUpdated = true; }

    public void sendProgress(int v) {
        // The value goes as decimal text, so no value can read as a line break.
        var data = ("J" + Math.min(v, 100) + "\n").getBytes(StandardCharsets.UTF_8);
        try {
            os.write(data);
            os.flush();
        } catch (IOException ex) {
            logger.log(Level.SEVERE, ex.getMessage(), ex);
        }
    }

    public void sendStatus(String v) {
        var data = v.replace("\n", "$newln$").getBytes(StandardCharsets.UTF_8);
        // Two extra bytes hold the leading letter and the closing newline; for "ab" the array is
        // 'K', 'a', 'b', '\n', four bytes.
        var x = new byte[data.length + 2];
        x[0] = 'K';
        // The text bytes are copied in after the letter, starting at index 1.
        for (int i = 0; i != data.length; i++) {

            x[i + 1] = data[i];
        }
        x[x.length - 1] = '\n';
        try {
            os.write(x);
            os.flush();
        } catch (IOException ex) {
            logger.log(Level.SEVERE, ex.getMessage(), ex);
        }
    }

    public void sendETA(String v) {
        // Same byte layout as sendStatus, with 'L' as the leading letter.
        var data = v.replace("\n", "$newln$").getBytes(StandardCharsets.UTF_8);
        var x = new byte[data.length + 2];
        x[0] = 'L';
        for (int i = 0; i != data.length; i++) {

            x[i + 1] = data[i];
        }
        x[x.length - 1] = '\n';
        try {
            os.write(x);
            os.flush();
        } catch (IOException ex) {
            logger.log(Level.SEVERE, ex.getMessage(), ex);
        }
    }
}
