/*
 * Entry point that passes its arguments unchanged to ovh.crystallauncher.crystalwrapper.Main.main.
 */
package ovh.leszczu8023.crystalwrapper;

public class Main {

    @Deprecated
    public static void main(String[] args) {
        ovh.crystallauncher.crystalwrapper.Main.main(args);
    }
}
