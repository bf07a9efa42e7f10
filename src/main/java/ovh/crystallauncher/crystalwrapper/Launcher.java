/*
 * Runs a program's main method in this JVM from a list of jar or directory files. The caller sets
 * entryClass, args and classPath before run(). The class loader's parent is the system loader's
 * parent, so this wrapper's own application classes stay out of the loaded program's view.
 */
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
        ArrayList<URL> urls = new ArrayList<>();
        ArrayList<String> paths = new ArrayList<>();
        for (File x : classPath) {
            urls.add(x.toURI().toURL());
            paths.add(x.getAbsolutePath());
        }
        URLClassLoader loader = new URLClassLoader(urls.toArray(URL[]::new), ClassLoader.getSystemClassLoader().getParent());
        Class mainClass = loader.loadClass(this.entryClass);
        Method main = mainClass.getMethod("main", args.getClass());

        System.setProperty("java.class.path", String.join(System.getProperty("path.separator"), paths));
        Thread.currentThread().setContextClassLoader(loader);
        
        // Wrapping args in an Object[] passes the String[] as main's single parameter instead of
        // spreading it as reflective arguments.
        main.invoke(null, new Object[] { args });
    }
}
