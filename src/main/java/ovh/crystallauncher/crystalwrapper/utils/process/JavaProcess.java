package ovh.crystallauncher.crystalwrapper.utils.process;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class JavaProcess {

    /**
     * Starts the class's main in a new JVM with this JVM's java and class path. The child's
     * standard output and error are drained into this process's log.
     */
    public static Process exec(Class klass, String[] jvmArgs, String[] args) throws IOException, InterruptedException {
        ArrayList<String> command = new ArrayList<>();
        command.add(new File(new File(System.getProperty("java.home"), "bin"), "java").getAbsolutePath());
        command.addAll(Arrays.asList(jvmArgs));
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add(klass.getName());
        command.addAll(Arrays.asList(args));

        Process process = new ProcessBuilder(command).start();
        new ProcessLoggerThread(process.getInputStream(), ProcessLoggerThread.LEVEL_INFO).start();
        new ProcessLoggerThread(process.getErrorStream(), ProcessLoggerThread.LEVEL_ERROR).start();
        return process;
    }
}
