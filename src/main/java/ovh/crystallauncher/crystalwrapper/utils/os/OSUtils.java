package ovh.crystallauncher.crystalwrapper.utils.os;

public class OSUtils {

    public static boolean is64bitJVM() {
        String model = System.getProperty("sun.arch.data.model");
        return model != null ? model.equals("64") : System.getProperty("os.arch").contains("64");
    }

    /**
     * The OS as metadata entries spell it followed by the JVM's bitness, for example "linux64".
     */
    public static String getOSString() {
        return OS.getCurrentPlatform().name().toLowerCase() + (is64bitJVM() ? "64" : "32");
    }

    /**
     * The operating system's own bitness, "64" or "32"; x86-64 and Arm both count as 64.
     */
    public static String getRealArch() {
        if (OS.getCurrentPlatform() == OS.WINDOWS) return WinOS.getWindowsArch();
        return System.getProperty("os.arch").contains("64") ? "64" : "32";
    }
}
