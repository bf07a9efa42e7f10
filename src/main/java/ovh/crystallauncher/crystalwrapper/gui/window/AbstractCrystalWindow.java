/*
 * Builds undecorated Swing windows whose content pane carries a dark title bar at the top, with
 * the title, optional minimize and close buttons, and dragging to move the window. makeFrame
 * returns the window neither packed nor shown, so the caller adds its content and sizes it.
 * Pressing close calls the subclass's onClose; onCloseAction, set by the second constructor, is
 * only stored here for subclasses to consult.
 */
package ovh.crystallauncher.crystalwrapper.gui.window;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import ovh.crystallauncher.crystalwrapper.gui.FontManager;

/**
 * An undecorated window with its own title bar. The close button's event goes to onClose.
 */
public abstract class AbstractCrystalWindow {

    public interface ICloseAction {
        /**
         * Returning false vetoes the close.
         */
        boolean onClose(AbstractCrystalWindow window);
    }

    protected ICloseAction onCloseAction;

    public AbstractCrystalWindow() {
    }

    public AbstractCrystalWindow(ICloseAction action) {
        onCloseAction = action;
    }

    /**
     * Receives the close button's action event; the subclass decides whether and how the window
     * closes.
     */
    protected abstract void onClose(ActionEvent e);

    /**
     * Makes a JDialog when dialog is true, otherwise a JFrame. The title bar sits at the top of the
     * content pane, so a component added to the content pane fills the rest.
     */
    public Window makeFrame(boolean dialog, String title, boolean showMinimize, boolean showClose) {
        Window window;
        Container content;
        if (dialog) {
            JDialog d = new JDialog();
            d.setTitle(title);
            d.setUndecorated(true);
            // Closing disposes only this window; it does not exit the JVM.
            d.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            content = d.getContentPane();
            window = d;
        } else {
            JFrame f = new JFrame(title);
            f.setUndecorated(true);
            f.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            content = f.getContentPane();
            window = f;
        }
        content.setLayout(new BorderLayout());

        JPanel bar = new JPanel(new BorderLayout());
        bar.setBackground(new Color(28, 28, 28));
        JLabel label = new JLabel(title);
        label.setForeground(Color.WHITE);
        label.setFont(FontManager.getBold(12f));
        label.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
        bar.add(label, BorderLayout.CENTER);

        // One row with as many columns as there are buttons, so minimize sits left of close at
        // equal widths.
        JPanel buttons = new JPanel(new GridLayout(1, 0));
        // Not opaque, so the bar's dark background shows behind the buttons, whose own content
        // areas are not filled either.
        buttons.setOpaque(false);
        if (showMinimize) {
            // A dialog has no minimized state; only a frame is iconified.
            JButton minimize = makeButton("_");
            minimize.addActionListener(e -> {
                if (window instanceof Frame f) f.setState(Frame.ICONIFIED);
            });
            buttons.add(minimize);
        }
        if (showClose) {
            JButton close = makeButton("X");
            close.addActionListener(this::onClose);
            buttons.add(close);
        }
        bar.add(buttons, BorderLayout.EAST);

        // The window is moved by dragging its title bar.
        MouseAdapter drag = new MouseAdapter() {
            Point start;

            @Override
            public void mousePressed(MouseEvent e) {
                start = e.getPoint();
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                // Subtracting the press offset keeps the pressed point under the cursor: pressed
                // at (30, 10) and dragged to screen (500, 300), the window moves to (470, 290),
                // which holds while the bar starts at the window's top-left corner.
                window.setLocation(e.getXOnScreen() - start.x, e.getYOnScreen() - start.y);
            }
        };
        bar.addMouseListener(drag);
        bar.addMouseMotionListener(drag);

        content.add(bar, BorderLayout.NORTH);
        return window;
    }

    /**
     * Gives every title-bar button the same look: 45 by 30 preferred size, white text, and no
     * painted border, focus ring or filled background.
     */
    private static JButton makeButton(String text) {
        JButton button = new JButton(text);
        button.setPreferredSize(new Dimension(45, 30));
        button.setFont(FontManager.getRegular(14f));
        button.setForeground(Color.WHITE);
        button.setBackground(new Color(28, 28, 28));
        button.setBorderPainted(false);
        button.setFocusPainted(false);
        button.setContentAreaFilled(false);
        return button;
    }
}
