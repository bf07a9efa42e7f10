package ovh.crystallauncher.crystalwrapper;

public class Environment {

    /**
     * Set by Main when a file named dnsfix is in the working directory; host names then resolve
     * through dnsjava instead of the system resolver.
     */
    public static boolean NET_USE_INTERNAL_DNS = false;

    /**
     * Milliseconds to wait between two attempts of a request.
     */
    public static final long NET_RETRY_THRESHOLD = 2000;

    /**
     * URLs whose text is kept under cache/ and read back when offline.
     */
    public static final String[] CACHEABLE = {
        "https://dl.appsite.example/launcherNX/metadata.json",
        "https://api.appsite.example/webview2.json"
    };

    public static String getUserAgentString() {
        return "CrystalWrapper (" + System.getProperty("os.name") + "; " + System.getProperty("os.arch") + ") Java/" + System.getProperty("java.version");
    }
}
