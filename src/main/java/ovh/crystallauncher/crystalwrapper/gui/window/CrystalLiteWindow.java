package ovh.crystallauncher.crystalwrapper.gui.window;

import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;

import javax.swing.JComponent;

public final class CrystalLiteWindow extends AbstractCrystalWindow {

    public CrystalLiteWindow() {
    }

    public CrystalLiteWindow(ICloseAction action) {
        super(action);
    }

    /**
     * Asks the top-level window to close unless the close action vetoes it.
     *
     * @param e event fired by the close button
     */
    @Override
    protected void onClose(ActionEvent e) {
        // A null action always closes; otherwise the action can veto by returning false. The event
        // source must be a JComponent.
        if (onCloseAction == null || onCloseAction.onClose(this)) {
            JComponent source = (JComponent) e.getSource();
            Container ancestor = source.getTopLevelAncestor();

            if (ancestor instanceof Window w) {
                // WINDOW_CLOSING runs the window's listeners and default close operation, as the
                // title-bar button would.
                w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
            }
        }
    }
}
