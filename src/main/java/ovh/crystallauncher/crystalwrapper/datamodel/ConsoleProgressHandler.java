package ovh.crystallauncher.crystalwrapper.datamodel;

//This class has dummy implementation - all progress updates are ignored

public class ConsoleProgressHandler implements IProgressHandler {

    @Override
    public void setProgress(int value) {
        
    }

    @Override
    public void setStatus(String value) {

    }

    @Override
    public void setETA(String value) {

    }

    
}
