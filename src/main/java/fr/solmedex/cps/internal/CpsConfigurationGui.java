/*
 * Shows an undecorated Swing frame that asks the user either to pick a file path or to confirm
 * carrying on after an error, and blocks the calling thread until the user answers. selectPath and
 * confirmExit choose which widgets are visible, show the frame, then start a helper thread that
 * waits on the shared static lock while this frame stays visible, and join it. The OK and Cancel
 * handlers store the answer in path, then hide the frame and call notifyAll under that same lock.
 * That ends the helper thread and hands control back to the caller. OK only hides the frame, while
 * Cancel also disposes it.
 */
package fr.solmedex.cps.internal;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.filechooser.FileNameExtensionFilter;

public class CpsConfigurationGui extends JFrame {

    /**
     * This lock is static, so every instance shares it. notifyAll wakes the waiters of all open
     * frames, and each waits again while its own frame is visible.
     */
    private static Object lock = new Object();
    /**
     * Menu of the tray icon, built only by addTrayIcon.
     */
    private PopupMenu popupMenu;
    /**
     * Answer shared between the button handlers and the waiting methods: null means cancelled or
     * closed, otherwise it holds the field text taken when OK was pressed.
     */
    private String path;
    /**
     * Created once, so it keeps its current directory between selectPath calls; each call replaces
     * its extension filter.
     */
    private JFileChooser fileChooser;

    /**
     * The order matters: the background must be the content pane before initComponents installs
     * the layout on it, and center needs the size that pack sets at the end of initComponents.
     */
    public CpsConfigurationGui() {
        setBackground();
        initComponents();
        center();
        // Overrides the setAlwaysOnTop(true) made in initComponents, so the finished frame is not
        // kept on top.
        setAlwaysOnTop(false);

        fileChooser = new JFileChooser();
        // Turns any close request into a Cancel, which sets path to null and wakes the waiters;
        // with EXIT_ON_CLOSE set in initComponents, Swing then ends the program once the listeners
        // have run.
        this.addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent e) {
                cancelActionPerformed(null);
            }
        });
    }

    /**
     * Replaces the content pane with a JLabel showing the bundled image, so the widgets laid out
     * later sit on top of it; on an IOException the default content pane is kept.
     */
    private void setBackground() {
        try {
            setContentPane(
                    new JLabel(
                            new ImageIcon(
                                    ImageIO.read(
                                            getClass()
                                                    .getClassLoader()
                                                    .getResource("images/background-cps.png"))
                                            )));
        } catch (IOException e) {
        }
    }

    /**
     * Blocks until the user answers and returns true when OK was pressed. On OK, path takes the
     * field text, which was just set to "vide" and so is non-null. Cancel or closing sets path to
     * null, which gives false. This call must not run on the event dispatch thread: join would
     * block that thread, and the button events that end the wait could never be handled.
     */
    public boolean confirmExit(String message, String erreur) {
        setVisible(true);

        // Hides the path row, so only the confirmation text, the error text and the two buttons
        // are shown.
        pathField.setVisible(false);
        pathButton.setVisible(false);
        pathLabel.setVisible(false);
        confirmLabel.setVisible(true);
        setLabelText(confirmLabel, message);
        setLabelText(errorLabel, erreur);
        // Gives the hidden field a non-empty value, so that OK always stores a non-null path.
        pathField.setText("vide");

        // The visibility test runs while holding the lock, and the handlers hide the frame and
        // notify while holding it too. So a click that lands before this thread starts cannot be
        // lost: the loop then finds the frame already hidden and exits at once. An interrupt is
        // only printed, and waiting goes on while the frame stays visible.
        Thread t =
                new Thread() {
                    public void run() {
                        synchronized (lock) {
                            while (CpsConfigurationGui.this.isVisible()) {
                                try {
                                    lock.wait();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                };
        t.start();
        // The closing listener of this call is removed once the user has answered.
        java.awt.event.WindowAdapter closing =
                new java.awt.event.WindowAdapter() {
                    public void windowClosing(java.awt.event.WindowEvent e) {
                        cancelActionPerformed(null);
                    }
                };
        this.addWindowListener(closing);
        try {
            // Blocks the caller until the helper thread sees this frame hidden.
            t.join();
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        removeWindowListener(closing);

        return path != null;
    }

    /**
     * Blocks until the user answers, using the same wait as confirmExit. It returns the field text
     * on OK, which may be an empty string when nothing was typed or chosen, and null on Cancel or
     * closing. The label is shown both as the row caption and as the file-type description in the
     * chooser.
     */
    public String selectPath(String label, String message, String extension) {
        setVisible(true);

        pathField.setVisible(true);
        pathButton.setVisible(true);
        pathLabel.setVisible(true);

        confirmLabel.setVisible(false);

        pathLabel.setText(label);
        pathField.setText("");
        setLabelText(errorLabel, message);
        // FileNameExtensionFilter expects extensions without the dot, so ".dll" becomes "dll";
        // every dot is removed, not only the first.
        FileNameExtensionFilter filter =
                new FileNameExtensionFilter(label, extension.replace(".", ""));
        fileChooser.setFileFilter(filter);
        // Clears the answer left by an earlier call, so that only this dialog's OK or Cancel sets
        // the result.
        path = null;

        Thread t =
                new Thread() {
                    public void run() {
                        synchronized (lock) {
                            while (CpsConfigurationGui.this.isVisible()) {
                                try {
                                    lock.wait();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                };
        t.start();
        java.awt.event.WindowAdapter closing =
                new java.awt.event.WindowAdapter() {
                    public void windowClosing(java.awt.event.WindowEvent e) {
                        cancelActionPerformed(null);
                    }
                };
        this.addWindowListener(closing);
        try {
            t.join();
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        removeWindowListener(closing);
        return path;
    }

    /**
     * Builds the widgets and a fixed 514 by 337 pixel layout on the current content pane, then
     * packs the frame to that preferred size.
     */
    private void initComponents() {

        okButton = new javax.swing.JButton();
        cancelButton = new javax.swing.JButton();
        errorLabel = new javax.swing.JLabel();
        pathLabel = new javax.swing.JLabel();
        pathField = new javax.swing.JTextField();
        confirmLabel = new javax.swing.JLabel();
        pathButton = new javax.swing.JButton();

        // A close request ends the whole program after the closing listeners have run Cancel.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("CPS");
        setAlwaysOnTop(true);
        setMaximumSize(new java.awt.Dimension(514, 337));
        // Without decorations there is no title bar, so the buttons are the usual way to answer.
        setUndecorated(true);
        setPreferredSize(new java.awt.Dimension(514, 337));
        setResizable(false);

        okButton.setText("Valider");
        okButton.addActionListener(
                this::okActionPerformed);

        cancelButton.setText("Annuler");
        cancelButton.addActionListener(
                this::cancelActionPerformed);

        // The error text is shown in red and centred.
        errorLabel.setForeground(new java.awt.Color(255, 51, 0));
        errorLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);

        pathLabel.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 14));
        pathLabel.setForeground(new java.awt.Color(51, 51, 51));
        pathLabel.setText("Path");

        pathField.setActionCommand("openFileChooser");

        confirmLabel.setText(
                "Si vous validez cet écran sans corriger le problème ci-dessous, le programme"
                        + " s'arrêtera");

        pathButton.setText("...");
        pathButton.addActionListener(
                this::pathButtonActionPerformed);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Widths add up to the frame width: a 39-pixel left gap, the 433-pixel labels and a
        // 42-pixel right gap give 514. The path row fits in the same width: the path field takes
        // 322 pixels, the "..." button 26 and the final gap 11, and the label gets the rest.
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(
                                layout.createSequentialGroup()
                                        .addContainerGap(39, Short.MAX_VALUE)
                                        .addGroup(
                                                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                                        .addGroup(
                                                                javax.swing.GroupLayout.Alignment.TRAILING,
                                                                layout.createSequentialGroup()
                                                                        .addComponent(cancelButton)
                                                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                                        .addComponent(okButton)
                                                                        .addGap(12, 12, 12))
                                                        .addGroup(
                                                                javax.swing.GroupLayout.Alignment.TRAILING,
                                                                layout.createSequentialGroup()
                                                                        .addGroup(
                                                                                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING, false)
                                                                                        .addGroup(
                                                                                                layout.createSequentialGroup()
                                                                                                        .addComponent(
                                                                                                                pathLabel,
                                                                                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                                                                Short.MAX_VALUE)
                                                                                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                                                                        .addComponent(
                                                                                                                pathField,
                                                                                                                javax.swing.GroupLayout.PREFERRED_SIZE,
                                                                                                                322,
                                                                                                                javax.swing.GroupLayout.PREFERRED_SIZE)
                                                                                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                                                                        .addComponent(
                                                                                                                pathButton,
                                                                                                                javax.swing.GroupLayout.PREFERRED_SIZE,
                                                                                                                26,
                                                                                                                javax.swing.GroupLayout.PREFERRED_SIZE)
                                                                                                        .addGap(11, 11, 11))
                                                                                        .addComponent(
                                                                                                confirmLabel,
                                                                                                javax.swing.GroupLayout.PREFERRED_SIZE,
                                                                                                433,
                                                                                                javax.swing.GroupLayout.PREFERRED_SIZE)
                                                                                        .addComponent(
                                                                                                errorLabel,
                                                                                                javax.swing.GroupLayout.PREFERRED_SIZE,
                                                                                                433,
                                                                                                javax.swing.GroupLayout.PREFERRED_SIZE))
                                                                        .addGap(42, 42, 42)))));
        // The 162-pixel gap at the top pushes the path row, the two text labels (34 and 46 pixels
        // high) and the buttons into the lower part of the frame, leaving the background visible
        // above them.
        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(
                                javax.swing.GroupLayout.Alignment.TRAILING,
                                layout.createSequentialGroup()
                                        .addContainerGap(162, Short.MAX_VALUE)
                                        .addGroup(
                                                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                                        .addComponent(pathButton, javax.swing.GroupLayout.Alignment.TRAILING)
                                                        .addComponent(
                                                                pathField,
                                                                javax.swing.GroupLayout.Alignment.TRAILING,
                                                                javax.swing.GroupLayout.PREFERRED_SIZE,
                                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                javax.swing.GroupLayout.PREFERRED_SIZE)
                                                        .addComponent(pathLabel, javax.swing.GroupLayout.Alignment.TRAILING))
                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(
                                                confirmLabel,
                                                javax.swing.GroupLayout.PREFERRED_SIZE,
                                                34,
                                                javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(
                                                errorLabel,
                                                javax.swing.GroupLayout.PREFERRED_SIZE,
                                                46,
                                                javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addGap(26, 26, 26)
                                        .addGroup(
                                                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                                        .addComponent(okButton)
                                                        .addComponent(cancelButton))
                                        .addContainerGap()));

        getAccessibleContext().setAccessibleName("CPS ");
        getAccessibleContext().setAccessibleDescription("Examplecorp CPS frame");

        pack();
    }

    /**
     * The event is unused, so the constructor and the closing listeners pass null. Setting path to
     * null before waking the waiters is what makes both waiting methods report a cancel.
     */
    private void cancelActionPerformed(java.awt.event.ActionEvent evt) {
        path = null;
        notifyAndDispose();
    }

    /**
     * Takes the field text exactly as it is, with no check on whether the file exists, and only
     * hides the frame, so it stays usable for another call.
     */
    private void okActionPerformed(java.awt.event.ActionEvent evt) {
        errorLabel.setText("");
        path = pathField.getText();
        notifyLock();
    }

    private void pathButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // Opens a modal chooser; on approval the field gets the absolute path, and any other
        // result leaves the field unchanged.
        int result = fileChooser.showOpenDialog(this);
        if (result == JFileChooser.APPROVE_OPTION) {
            pathField.setText(fileChooser.getSelectedFile().getAbsolutePath());
        }
    }

    /**
     * Hiding and notifying happen while the lock is held, so a waiter re-checks isVisible only
     * after the frame is hidden; dispose also releases the window's native resources.
     */
    private void notifyAndDispose() {
        synchronized (lock) {
            setVisible(false);
            dispose();
            lock.notifyAll();
        }
    }

    private void notifyLock() {
        synchronized (lock) {
            setVisible(false);
            lock.notifyAll();
        }
    }

    // Variables declaration - do not modify
    private javax.swing.JButton cancelButton;
    /**
     * These are created in initComponents; the path widgets are hidden in confirm mode, and
     * confirmLabel is hidden in path mode.
     */
    private javax.swing.JLabel confirmLabel;
    private javax.swing.JLabel errorLabel;
    private javax.swing.JButton okButton;
    private javax.swing.JButton pathButton;
    private javax.swing.JTextField pathField;
    private javax.swing.JLabel pathLabel;
    // End of variables declaration

    private final void center() {
        // Places the packed frame in the middle of the screen: on a 1920 by 1080 screen, a 514 by
        // 337 frame goes to x = 960 - 257 = 703 and y = 540 - 168 = 372, using integer division.
        java.awt.Dimension dim = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
        setLocation(dim.width / 2 - getSize().width / 2, dim.height / 2 - getSize().height / 2);
    }

    /**
     * Loads the 16 by 16 icon as the window icon and, when asked, as a tray icon. The whole
     * resource is read into an array sized by available() before being decoded; an IOException
     * leaves the default icon.
     */
    private final void addIcons(boolean withTrayIcon) {
        try {
            InputStream in =
                    getClass().getClassLoader().getResourceAsStream("images/16X16.png");
            byte[] content = new byte[in.available()];
            in.read(content);
            in.close();
            ImageIcon imageIcon = new ImageIcon(content, "Configuration vitale");
            Image image = imageIcon.getImage();
            setIconImage(image);
            if (withTrayIcon) {
                addTrayIcon(image);
            }
        } catch (IOException e) {
        }
    }

    /**
     * The tray menu has a single "Quitter" entry, which removes the icon and ends the program. If
     * the tray rejects the icon with an AWTException, the icon is simply left out.
     */
    private void addTrayIcon(final Image image) {
        try {
            TrayIcon trayIcon = new TrayIcon(image);
            trayIcon.setImageAutoSize(true);
            popupMenu = new PopupMenu();
            MenuItem exitItem = new MenuItem("Quitter");
            exitItem.addActionListener(
                    evt -> {
                        SystemTray.getSystemTray().remove(trayIcon);
                        System.exit(0);
                    });
            popupMenu.add(exitItem);
            trayIcon.setPopupMenu(popupMenu);
            SystemTray.getSystemTray().add(trayIcon);
        } catch (AWTException e1) {
        }
    }

    /**
     * Null or blank text clears the label. Otherwise the text is wrapped in an HTML body with
     * justified alignment, so that JLabel breaks long messages across lines within its fixed
     * width; for example, "Carte absente" becomes "<html><body style=...>Carte
     * absente</body></html>".
     */
    private void setLabelText(JLabel jLabel, String label) {
        if (label == null || label.isBlank()) {
            jLabel.setText("");
        } else {
            jLabel.setText(
                    "<html><body style=\"text-align: justify;  text-justify: inter-word;\">%s</body></html>"
                            .formatted(label));
        }
    }
}
