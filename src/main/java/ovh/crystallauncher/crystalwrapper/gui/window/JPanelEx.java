/*
 * An abstract Swing panel that stores a window reference through a setter and getter.
 */
package ovh.crystallauncher.crystalwrapper.gui.window;

import java.awt.Window;

import javax.swing.JPanel;

public abstract class JPanelEx extends JPanel {
    Window WINDOW;

    public void setParentW(Window w) {
        WINDOW = w;
    }

    public Window getParentW() {
        return WINDOW;
    }
}
