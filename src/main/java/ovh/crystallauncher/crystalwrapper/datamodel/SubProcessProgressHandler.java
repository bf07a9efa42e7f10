package ovh.crystallauncher.crystalwrapper.datamodel;

import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SubProcessProgressHandler implements IProgressHandler {

    final static Logger logger = Logger.getLogger(SubProcessProgressHandler.class.getName());
    
    int progress = 0;
    String status = "...", eta = "";
    boolean progressUpdated = true, statusUpdated = true, etaUpdated = true, isRunning = true;

    OutputStream os;

    public SubProcessProgressHandler(OutputStream out) {
        os = out;
        new Thread(() -> {
            while(isRunning) {
                try { Thread.sleep(100); } catch (InterruptedException ex) {
                    logger.log(Level.SEVERE, ex.getMessage(), ex);
                }
                if(progressUpdated) { setProgress2(progress); progressUpdated = false; }
                if(statusUpdated) { setStatus2(status); statusUpdated = false; }
                if(etaUpdated) { setETA2(eta); etaUpdated = false; }
            }
        }).start();
    }

    public void close() { isRunning = false; }

    @Override
    public void setProgress(int value) { progress = value; progressUpdated = true; }

    @Override
    public void setStatus(String value) { status = value; statusUpdated = true; }

    @Override
    public void setETA(String value) { eta = value; etaUpdated = true; }

    public void setProgress2(int v) {
        var data = new byte[3];
        data[0] = 'J';
        data[1] = (byte) Math.min(v, 100);
        data[2] = '\n';
        try {
            os.write(data);
            os.flush();
        } catch (IOException ex) {
            logger.log(Level.SEVERE, ex.getMessage(), ex);
        }
    }

    public void setStatus2(String v) {
        var data = v.replace("\n", "$newln$").toCharArray();
        var x = new byte[data.length + 2];
        x[0] = 'K';
        for (int i = 0; i != data.length; i++) {

            x[i + 1] = (byte) data[i];
        }
        x[x.length - 1] = '\n';
        try {
            os.write(x);
            os.flush();
        } catch (IOException ex) {
            logger.log(Level.SEVERE, ex.getMessage(), ex);
        }
    }

    public void setETA2(String v) {
        var data = v.replace("\n", "$newln$").toCharArray();
        var x = new byte[data.length + 2];
        x[0] = 'L';
        for (int i = 0; i != data.length; i++) {

            x[i + 1] = (byte) data[i];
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
