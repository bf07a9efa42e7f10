/*
 * Builds a title-barred dialog around a fixed-size panel through Framework on the Swing thread. It
 * then checks the dialog's layout and centering, and that its close button asks the close action
 * on each click. The dialog is disposed only after the action returns true.
 */
package ovh.crystallauncher.crystalwrapper.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import ovh.crystallauncher.crystalwrapper.gui.window.JPanelEx;

class FrameworkTest {

    /**
     * Collects every JButton at any depth, in component order.
     */
    static void buttons(Container c, List<JButton> found) {
        for (Component child : c.getComponents()) {
            if (child instanceof JButton b) found.add(b);
            if (child instanceof Container inner) buttons(inner, found);
        }
    }

    @Test
    void theLiteWindowHasItsTitleBarAboveThePanelIsCenteredAndItsCloseActionCanVeto() throws Exception {
        assertNotNull(Framework.getResource("/img/logo_material.png", 16, 16));
        JPanelEx panel = new JPanelEx() { };
        panel.setPreferredSize(new Dimension(300, 200));
        AtomicBoolean allow = new AtomicBoolean(false);
        AtomicInteger asked = new AtomicInteger();
        JDialog[] dialog = new JDialog[1];
        SwingUtilities.invokeAndWait(() -> {
            // The close action counts its calls and returns whatever allow holds, which is false
            // for the first click.
            dialog[0] = Framework.createClFromJFrame(panel, "Test title", new Dimension(1, 1), false, true, false, w -> {
                asked.incrementAndGet();
                return allow.get();
            });
            dialog[0].pack();
            dialog[0].setVisible(true);
            Framework.setCenter(dialog[0]);
        });
        JDialog d = dialog[0];
        assertTrue(d.isUndecorated());
        assertSame(d, panel.getParentW());
        assertEquals(d.getContentPane().getWidth(), panel.getWidth());
        // The panel starts below the title bar and reaches the bottom of the content pane.
        assertEquals(d.getContentPane().getHeight(), panel.getY() + panel.getHeight());
        assertTrue(panel.getY() > 0);
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        // Centered within one pixel, which allows for the rounding of integer halving.
        assertEquals((screen.width - d.getWidth()) / 2, d.getX(), 1);
        assertEquals((screen.height - d.getHeight()) / 2, d.getY(), 1);

        List<JButton> found = new ArrayList<>();
        buttons(d.getContentPane(), found);
        // Exactly one button, the close button, is expected.
        assertEquals(1, found.size());
        JButton close = found.get(0);
        SwingUtilities.invokeAndWait(close::doClick);
        assertEquals(1, asked.get());
        // The veto leaves the dialog displayable; once allow is set, the next click disposes it.
        assertTrue(d.isDisplayable());

        allow.set(true);
        SwingUtilities.invokeAndWait(close::doClick);
        assertEquals(2, asked.get());
        assertFalse(d.isDisplayable());
    }
}
