package ovh.crystallauncher.crystalwrapper.gui;

import java.awt.Font;

/**
 * Fonts of the pre-loader's windows, taken from the JVM's logical sans-serif font.
 */
public class FontManager {

    public static Font getBold(float size) {
        return new Font(Font.SANS_SERIF, Font.BOLD, 1).deriveFont(size);
    }

    public static Font getRegular(float size) {
        return new Font(Font.SANS_SERIF, Font.PLAIN, 1).deriveFont(size);
    }
}
