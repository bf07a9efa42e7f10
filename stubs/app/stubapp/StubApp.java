// Stand-in for the application that the pre-loader downloads and starts; the real one can't be had here.
package stubapp;

public class StubApp {

    public static void main(String[] args) {
        System.out.println("StubApp started");
        System.out.println("Arguments: " + String.join(" ", args));
        System.out.println("Class path: " + System.getProperty("java.class.path"));
    }
}
