package ovh.crystallauncher.crystalwrapper;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;

public class Launcher {

    public String entryClass;
    public String[] args;
    public File[] classPath;

    public void run() throws Exception {
        ArrayList<URL> cp = new ArrayList<>();
        ArrayList<String> cp2 = new ArrayList<>();
        for (File x : classPath) {
            cp.add(x.toURI().toURL());
            cp2.add(x.getAbsolutePath());
        }
        URLClassLoader loader = new URLClassLoader(cp.toArray(URL[]::new), ClassLoader.getSystemClassLoader().getParent());
        Class mainClass = loader.loadClass(this.entryClass);
        Method main = mainClass.getMethod("main", args.getClass());

        System.setProperty("java.class.path", String.join(System.getProperty("path.separator"), cp2));
        var currentThread = Thread.currentThread();
        currentThread.setContextClassLoader(loader);
        
        main.invoke(null, new Object[] { args });
    }
}
