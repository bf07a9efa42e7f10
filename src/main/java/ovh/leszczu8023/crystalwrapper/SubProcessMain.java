/*
 * Entry point forwarding its arguments unchanged to
 * ovh.crystallauncher.crystalwrapper.SubProcessMain.main.
 */
package ovh.leszczu8023.crystalwrapper;

public class SubProcessMain {
    
        @Deprecated
    public static void main(String[] args) {
        ovh.crystallauncher.crystalwrapper.SubProcessMain.main(args);
    }

}
