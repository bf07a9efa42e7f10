/*
 * Receives progress as an integer and status and ETA as text.
 */
package ovh.crystallauncher.crystalwrapper.datamodel;

public interface IProgressHandler {
    public void setProgress(int value);
    public void setStatus(String value);
    public void setETA(String value);
}
