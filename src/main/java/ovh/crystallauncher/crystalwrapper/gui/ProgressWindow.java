/*
 * A progress panel, shown in a dialog by show, that other code drives through the IProgressHandler
 * setters. The setters only store values in volatile fields and raise flags, so they may be called
 * from any thread. A Swing timer polls every 100 ms on the event thread and copies changed values
 * into the progress bar and status label. initComponents builds the layout, and the constructor
 * then swaps in fonts from FontManager.
 */
package ovh.crystallauncher.crystalwrapper.gui;

import java.awt.Dimension;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.Timer;

import ovh.crystallauncher.crystalwrapper.datamodel.IProgressHandler;
import ovh.crystallauncher.crystalwrapper.gui.window.JPanelEx;

public class ProgressWindow extends JPanelEx implements IProgressHandler {

    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JProgressBar jProgressBar1;
    /**
     * The bar keeps JProgressBar's default 0 to 100 range, so the model clamps values outside it.
     */
    volatile int progress = 0;
    volatile String status = "...";

    final static Logger LOGGER = Logger.getLogger(ProgressWindow.class.getName());

    /**
     * Both flags start true, so the first tick pushes the initial values, e.g. "..." into the
     * status label.
     */
    volatile boolean progressUpdated = true;
    volatile boolean statusUpdated = true;

    @Override
    public void setProgress(int v) {
        // The value is written before the flag, so a tick that reads the raised flag also sees
        // this value.
        progress = v;
        progressUpdated = true;
    }

    @Override
    public void setStatus(String v) {
        // Only the last status set within one 100 ms tick reaches the label, so logging here keeps
        // every message.
        LOGGER.info(v);
        status = v;
        statusUpdated = true;
    }

    public ProgressWindow() {
        initComponents();
        // These replace the fonts set in initComponents, e.g. jLabel3's 24 pt Segoe UI becomes
        // FontManager's regular face at 26 pt.
        jLabel1.setFont(FontManager.getBold(12f));
        jLabel3.setFont(FontManager.getRegular(26f));
        // Swing timers fire on the event thread, so the component updates happen here rather than
        // in the setters, which may run on other threads.
        Timer t = new Timer(100, (java.awt.event.ActionEvent evt) -> {
            // Each flag is cleared before its value is read, so a value set meanwhile is shown on
            // the next tick.
            if (progressUpdated) {
                progressUpdated = false;
                jProgressBar1.setValue(progress);
            }
            if (statusUpdated) {
                statusUpdated = false;
                jLabel1.setText(status);
            }
        });
        t.start();
    }

    /**
     * Builds, displays and centers the dialog, then returns the panel so the caller can feed it
     * progress. With closeWhenX the close button is shown, and its action ends the JVM with
     * System.exit(0); otherwise no close action is passed. The dialog is not modal, so show
     * returns right after setVisible.
     */
    public static ProgressWindow show(String title, boolean closeWhenX) {

        ProgressWindow dlg = new ProgressWindow();
        JDialog w = Framework.createClFromJFrame(dlg, title, new Dimension(545, 145), false, closeWhenX, false, closeWhenX ? (x -> {
            Logger.getLogger(ProgressWindow.class.getName()).info("FORCE CLOSING BECAUSE USER CLICKED X BUTTON!");
            System.exit(0);
            return true;
        }) : null);
        // pack sizes the dialog from its content, whose preferred size initComponents sets to
        // 400x450.
        w.pack();
        w.setVisible(true);
        // Centering comes after packing and showing, when the dialog's size is final and it has a
        // native window.
        Framework.setCenter(w);

        return dlg;
    }

    /**
     * jPanel1 puts jPanel2 in the center and the progress bar along the bottom. jPanel2 puts
     * jPanel3, with the logo and the title, above the status label.
     */
    private void initComponents() {

        jPanel1 = new javax.swing.JPanel();
        jPanel2 = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        jPanel3 = new javax.swing.JPanel();
        jLabel2 = new javax.swing.JLabel();
        jLabel3 = new javax.swing.JLabel();
        jProgressBar1 = new javax.swing.JProgressBar();

        setBackground(new java.awt.Color(36, 36, 36));
        setMaximumSize(new java.awt.Dimension(400, 450));
        setMinimumSize(new java.awt.Dimension(400, 450));
        setPreferredSize(new java.awt.Dimension(400, 450));
        setLayout(new java.awt.BorderLayout());

        jPanel1.setBackground(new java.awt.Color(36, 36, 36));
        jPanel1.setLayout(new java.awt.BorderLayout());

        jPanel2.setBackground(new java.awt.Color(36, 36, 36));
        // Non-opaque panels do not paint their background color, so jPanel1's dark fill shows
        // through.
        jPanel2.setOpaque(false);
        jPanel2.setLayout(new java.awt.BorderLayout());

        jLabel1.setForeground(new java.awt.Color(255, 255, 255));
        jLabel1.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabel1.setText("...");
        jLabel1.setToolTipText("");
        jLabel1.setVerticalAlignment(javax.swing.SwingConstants.BOTTOM);
        jLabel1.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 10, 0));
        jLabel1.setMaximumSize(new java.awt.Dimension(9, 32));
        jLabel1.setMinimumSize(new java.awt.Dimension(9, 32));
        jLabel1.setPreferredSize(new java.awt.Dimension(37, 32));
        jPanel2.add(jLabel1, java.awt.BorderLayout.PAGE_END);

        jPanel3.setBackground(new java.awt.Color(36, 36, 36));
        jPanel3.setOpaque(false);
        jPanel3.setLayout(new java.awt.BorderLayout());

        jLabel2.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabel2.setIcon(new javax.swing.ImageIcon(getClass().getResource("/img/logo-animated.gif"))); // NOI18N
        jLabel2.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jLabel2.setIconTextGap(0);
        // Zero sizes keep the animated logo from enlarging the packed size, while the center
        // region still stretches it over the space that remains.
        jLabel2.setMaximumSize(new java.awt.Dimension(0, 0));
        jLabel2.setMinimumSize(new java.awt.Dimension(0, 0));
        jLabel2.setPreferredSize(new java.awt.Dimension(0, 0));
        jPanel3.add(jLabel2, java.awt.BorderLayout.CENTER);

        jLabel3.setFont(new java.awt.Font("Segoe UI", 0, 24)); // NOI18N
        jLabel3.setForeground(new java.awt.Color(255, 255, 255));
        jLabel3.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabel3.setText("Crystal Launcher");
        jLabel3.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jLabel3.setMaximumSize(new java.awt.Dimension(175, 60));
        jLabel3.setMinimumSize(new java.awt.Dimension(175, 60));
        jLabel3.setPreferredSize(new java.awt.Dimension(175, 60));
        jPanel3.add(jLabel3, java.awt.BorderLayout.SOUTH);

        jPanel2.add(jPanel3, java.awt.BorderLayout.CENTER);

        jPanel1.add(jPanel2, java.awt.BorderLayout.CENTER);

        jProgressBar1.setBackground(new java.awt.Color(51, 51, 51));
        jProgressBar1.setForeground(new java.awt.Color(255, 204, 0));
        // The bar starts full until the first timer tick applies progress, which starts at 0.
        jProgressBar1.setValue(100);
        jProgressBar1.setBorder(null);
        jProgressBar1.setBorderPainted(false);
        jProgressBar1.setMaximumSize(new java.awt.Dimension(32767, 16));
        jProgressBar1.setMinimumSize(new java.awt.Dimension(10, 16));
        jProgressBar1.setPreferredSize(new java.awt.Dimension(146, 16));
        // In the south region the bar keeps a fixed 16 px height and takes the panel's width.
        jPanel1.add(jProgressBar1, java.awt.BorderLayout.SOUTH);

        add(jPanel1, java.awt.BorderLayout.CENTER);
    }

    @Override
    public void setETA(String string) {
    }

    private JPanel getContentPane() {
        return this;
    }

    private void pack() {
    }

    private void setDefaultCloseOperation(int EXIT_ON_CLOSE) {
    }

}
