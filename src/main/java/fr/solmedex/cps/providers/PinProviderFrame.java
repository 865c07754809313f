/*
 * Swing window that asks the user for a card PIN or for a choice of structure, blocking the
 * calling thread until the user validates or cancels. getPin and selectActivity show the frame,
 * fill its inputs from the facade given to registerCps, and then call _putLock. _putLock waits on
 * a shared static monitor until the OK or cancel handler sets answered and calls notifyAll. Cancel
 * stores a sentinel array, which getPin turns into a CancelException, and resets the chosen
 * activity index to -1. As a CpsListener, the frame refreshes its inputs when a card is inserted
 * or removed and closes itself on login.
 */
package fr.solmedex.cps.providers;

import fr.solmedex.cps.CancelException;
import fr.solmedex.cps.CpsExceptions;
import fr.solmedex.cps.CpsFacade;
import fr.solmedex.cps.CpsListener;
import fr.solmedex.cps.PinProvider;
import fr.solmedex.cps.model.CardReaderInfo;
import fr.solmedex.cps.model.CpsCardInfo;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.imageio.ImageIO;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("serial")
public class PinProviderFrame extends JFrame implements PinProvider.WithActions, PinProvider.WithSelectActivity, CpsListener {

	private Logger	logger = LoggerFactory.getLogger(PinProviderFrame.class);
	/**
	 * Last answer given by the user, kept across calls; _checkErrors reads it to report an empty
	 * PIN from the previous attempt.
	 */
	private char[]	codePin;
	/**
	 * Static, so every instance shares one monitor, and a notify from any frame wakes all blocked
	 * callers; each waits again until its own frame is answered.
	 */
	private static Object	lock	= new Object();
	/**
	 * Set under the lock when the user validates or cancels, reset before the frame is shown.
	 */
	private boolean answered;
	/**
	 * addTrayIcon replaces this menu during construction, so items added later by addAction end up
	 * in the tray menu when a tray icon exists.
	 */
	private PopupMenu popupMenu = new PopupMenu();
	/**
	 * Kept so the next selectActivity call can remove it before adding its own.
	 */
	private ItemListener structureItemListener;
	
	/**
	 * Null until registerCps; _checkErrors uses it without a null check, so register before
	 * calling getPin.
	 */
	private CpsFacade cps;
	/**
	 * Index into the list given to selectActivity; -1 after cancel.
	 */
	private int indexActivitySelected = -1;
	/**
	 * Set by the facade before each card operation.
	 */
	public boolean cancelInProgress;

	/**
	 * Tracked so _initInputs can detach its earlier listeners before rebuilding the reader list.
	 */
	private List<ItemListener> cardReaderItemListeners = new ArrayList<>();

	public PinProviderFrame() {
		this(false);
	}

	/**
	 * The background pane is installed before initComponents because the layout is bound to the
	 * current content pane. centering follows pack inside initComponents so getSize is the real
	 * size. Closing the window first runs the cancel path, which wakes any waiting caller, and
	 * then the EXIT_ON_CLOSE default ends the JVM.
	 */
	public PinProviderFrame(boolean withTaskIcon) {
		setBackground();
		initComponents();
		center();
		this.setAlwaysOnTop(true);
		addIcons(withTaskIcon);
		this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		this.addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent arg0) {
				cancelActionPerformed(null);
			}
		});
	}

	private void setBackground() {
		try {
			// On success the image label becomes the content pane that initComponents lays out; on
			// an IOException the default pane is kept.
			setContentPane(new JLabel(new ImageIcon(ImageIO.read(this.getClass().getClassLoader().getResource("images/background-cps.png")))));
		} catch (IOException e) {
			// Pas d'image
		}
	}

	public void registerCps(CpsFacade cps) {
		cps.addListener(this);
		this.cps = cps;
	}

	/**
	 * Rebuilds the visible inputs from the facade's current readers. With no reader, or no reader
	 * holding a card, the reader and PIN inputs are hidden. With one reader it is selected
	 * directly. With several, a combo is filled with the card-holding reader first: readers A
	 * (empty), B (card), C (empty) are listed B, A, C.
	 */
	private void _initInputs() {
		logger.debug("_initInputs()");
		this.pinPasswordField.setText("");
		
		this.structureLabel.setVisible(false);
		this.structureList.setVisible(false);

		// Without a facade the list is empty and is handled like "no reader".
		List<CardReaderInfo> readers = this.cps == null ? List.of() : cps.getAvailableReaders();
		// First reader with a card, in the facade's order.
		Optional<CardReaderInfo> selectedReader = readers.stream().filter(CardReaderInfo::isCardPresent).findFirst();
		if (readers.isEmpty()) {
			logger.debug("No reader");
			this.cardReaderList.setVisible(false);
			this.cardReaderLabel.setVisible(false);
			this.pinLabel.setVisible(false);
			this.pinPasswordField.setVisible(false);
		} else if (selectedReader.isEmpty()) {
			logger.debug("No card present");
			this.cardReaderList.setVisible(false);
			this.cardReaderLabel.setVisible(false);
			this.pinLabel.setVisible(false);
			this.pinPasswordField.setVisible(false);
		} else {
			logger.debug("_initReadersInputs()");
			this.pinLabel.setVisible(true);
			this.pinPasswordField.setVisible(true);
			// Reached only when this single reader holds a card.
			if (readers.size() == 1) {
				this.cardReaderList.setVisible(false);
				this.cardReaderLabel.setVisible(false);
				cps.selectReader(readers.get(0).getId());
			} else {
				this.cardReaderList.setVisible(true);
				this.cardReaderLabel.setVisible(true);
				this.cardReaderList.removeAllItems();
				this.cardReaderItemListeners.forEach(cardReaderList::removeItemListener);
				this.cardReaderItemListeners.clear();
				// The listener is attached before items are added, so the automatic selection of
				// the first item added is passed to the facade.
				ItemListener listener = (e) -> {
					cps.selectReader(((CardReaderInfo) e.getItem()).getId());
				};
				this.cardReaderItemListeners.add(listener);
				this.cardReaderList.addItemListener(listener);
				// Le lecteur contenant une carte est placé en tête de liste
				selectedReader.map(reader -> {
					this.cardReaderList.addItem(reader);
					return reader;
				});
				for (CardReaderInfo reader : readers) {
					if (selectedReader.isPresent() && selectedReader.get().getId().equals(reader.getId())) {
						continue;
					}
					this.cardReaderList.addItem(reader);
				}
			}
		}
	}
	
	@Override
	public int selectActivity(List<CpsCardInfo.CpsActivityPs> activities) {
		logger.debug("selectActivity({})", activities.size());
		if (activities.size()==1) {
			indexActivitySelected = 0;
		} else {

			// Cleared before showing so that a true left by an earlier answer does not let
			// _putLock return at once.
			answered = false;
			setVisible(true);

			this.structureLabel.setVisible(true);
			this.structureList.setVisible(true);

			this.cardReaderList.setVisible(false);
			this.cardReaderLabel.setVisible(false);
			this.pinLabel.setVisible(false);
			this.pinPasswordField.setVisible(false);

			this.okButton.setVisible(true);

			this.structureList.removeAllItems();
			// The first entry is shown selected after filling, so 0 matches what the user sees
			// until they change it.
			indexActivitySelected = 0;
			for (CpsCardInfo.CpsActivityPs activity : activities) {
				// Entries are added in list order, so a combo index is also an index into
				// activities.
				this.structureList.addItem(activity.getStructRaisSoc()+" - "+activity.getStructIdNat());
			}

			// The listener of the previous call is replaced.
			structureList.removeItemListener(structureItemListener);
			structureItemListener = (e)->{
				indexActivitySelected = this.structureList.getSelectedIndex();				
			};
			structureList.addItemListener(structureItemListener);
			_putLock();
		}
		return indexActivitySelected;
	}
	
	// Bloque l'appelant jusqu'à ce que l'utilisateur valide ou annule
	private Thread _putLock() {
		logger.debug("_putLock()");
		Thread t = new Thread("PinLock") {
			@Override
			public void run() {
				synchronized (lock) {
					try {
						// The loop re-waits after spurious wakeups and after notifies from another
						// frame, since the lock is shared.
						while (!answered) {
							lock.wait();
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		};
		t.start();
		try {
			t.join();
		} catch (InterruptedException ex) {
			// The caller stops waiting: the entry is cancelled, which also ends the helper thread.
			cancelActionPerformed(null);
			Thread.currentThread().interrupt();
		}
		return t;
	}

	@Override
	public char[] getPin() {
		logger.debug("getPin()");
		answered = false;
		this.pinPasswordField.setText("");

		this.structureLabel.setVisible(false);
		this.structureList.setVisible(false);

		setVisible(true);

		if (!_checkErrors())
			_initInputs();

		_putLock();
		// Reference comparison: only the cancel path assigns this exact array, so a typed PIN
		// spelled CANCEL is returned normally.
		if (CANCEL_CHARS.equals(codePin)) {
			throw new CancelException();
		}
		return codePin;
	}

	@Override
	public void showError(String message) {
		logger.debug("showError({})", message);
		if (message != null) {
			this.setVisible(true);
			_initInputs();
			errorLabel.setText(message);
		}
	}

	@Override
	public void addAction(String name, Runnable action) {
		MenuItem menuItem = new MenuItem(name);
		// The action runs on the AWT event thread when the menu item is chosen.
		menuItem.addActionListener(evt -> action.run());
		this.popupMenu.add(menuItem);
	}
	
	/**
	 * Builds a fixed-size, undecorated 514x337 window. Its vertical layout runs, top to bottom:
	 * structure label and list, reader row, PIN row, error label, then cancel and OK. Hidden
	 * components keep their slots, so the rows stay in place when some are hidden.
	 */
	private void initComponents() {
		this.cardReaderLabel = new JLabel();
		this.pinPasswordField = new JPasswordField();
		this.okButton = new JButton();
		this.cancelButton = new JButton();
		this.errorLabel = new JLabel();
		this.pinLabel = new JLabel();
		this.cardReaderList = new JComboBox<>();
		this.structureList = new JComboBox<>();
		this.structureLabel = new JLabel();

		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setTitle("CPS");
		setAlwaysOnTop(true);
		setMaximumSize(new Dimension(514, 337));
		setUndecorated(true);
		setPreferredSize(new Dimension(514, 337));
		setResizable(false);

		this.cardReaderLabel.setFont(new Font("Dialog", Font.PLAIN, 14));
		this.cardReaderLabel.setText("Lecteur");

		this.pinPasswordField.setFont(new Font("Dialog", Font.PLAIN, 18));
		this.pinPasswordField.setHorizontalAlignment(SwingConstants.TRAILING);
		this.pinPasswordField.setFocusCycleRoot(true);
		this.pinPasswordField.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				pinPasswordFieldActionPerformed(evt);
			}
		});

		this.okButton.setText("Valider");
		this.okButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				okActionPerformed(evt);
			}
		});

		this.cancelButton.setText("Annuler");
		this.cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				cancelActionPerformed(evt);
			}
		});

		this.errorLabel.setForeground(new Color(255, 51, 0));

		this.pinLabel.setFont(new Font("Dialog", Font.PLAIN, 14));
		this.pinLabel.setText("Code Pin");

		this.cardReaderList.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				cardReaderListActionPerformed(evt);
			}
		});

		this.structureList.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				structureListActionPerformed(evt);
			}
		});

		this.structureLabel.setFont(new Font("Dialog", Font.PLAIN, 14));
		this.structureLabel.setText("Structure");

		// Bound to whatever content pane is installed now, normally the background label.
		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
					.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.addComponent(this.cancelButton)
					.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
					.addComponent(this.okButton)
					.addGap(34, 34, 34)
				)
				.addGroup(layout.createSequentialGroup()
					.addGap(23, 23, 23)
					.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(layout.createSequentialGroup()
							.addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
								.addComponent(this.errorLabel, GroupLayout.PREFERRED_SIZE, 471, GroupLayout.PREFERRED_SIZE)
								.addGroup(layout.createSequentialGroup()
									.addComponent(this.structureLabel)
									.addGap(444, 444, 444)
								)
								.addComponent(this.structureList, GroupLayout.Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 485, GroupLayout.PREFERRED_SIZE)
							)
							.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						)
						.addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
							.addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
								.addGroup(GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
									.addComponent(this.cardReaderLabel)
									.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
									.addComponent(this.cardReaderList, GroupLayout.PREFERRED_SIZE, 396, GroupLayout.PREFERRED_SIZE)
								)
								.addGroup(GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
									.addComponent(this.pinLabel, GroupLayout.PREFERRED_SIZE, 82, GroupLayout.PREFERRED_SIZE)
									.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
									.addComponent(this.pinPasswordField, GroupLayout.PREFERRED_SIZE, 79, GroupLayout.PREFERRED_SIZE)
								)
							).addGap(27, 27, 27)
						)
					)
				)
		);
		 layout.setVerticalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
						.addContainerGap(112, Short.MAX_VALUE)
						.addComponent(this.structureLabel)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(this.structureList, GroupLayout.PREFERRED_SIZE, 29, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
								.addComponent(this.cardReaderList, GroupLayout.PREFERRED_SIZE, 29, GroupLayout.PREFERRED_SIZE)
								.addComponent(this.cardReaderLabel, GroupLayout.PREFERRED_SIZE, 29, GroupLayout.PREFERRED_SIZE)
						)
						.addGap(18, 18, 18)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
								.addComponent(this.pinLabel)
								.addComponent(this.pinPasswordField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						)
						.addGap(13, 13, 13)
						.addComponent(this.errorLabel, GroupLayout.PREFERRED_SIZE, 22, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
								.addComponent(this.okButton)
								.addComponent(this.cancelButton)
						)
						.addGap(23, 23, 23))
		);
		getAccessibleContext().setAccessibleName("CPS ");
		getAccessibleContext().setAccessibleDescription("Jalbenex CPS frame");
		pack();
	}

	/**
	 * evt is unused; the window-close handler and _putLock pass null. Cancel also disposes the
	 * frame, whereas OK only hides it.
	 */
	private void cancelActionPerformed(ActionEvent evt) {
		this.codePin = CANCEL_CHARS;
		errorLabel.setText("");
		indexActivitySelected = -1;
		notifyAndDispose();
	}

	/**
	 * A sentinel identified by reference, never by its content.
	 */
	private static final char[]					CANCEL_CHARS				= "CANCEL".toCharArray();

	private JButton								cancelButton;
	private JLabel								cardReaderLabel;
	private JComboBox<CardReaderInfo>			cardReaderList;
	private JLabel								errorLabel;
	private JButton								okButton;
	private JLabel								pinLabel;
	private JPasswordField						pinPasswordField;
	private JLabel								structureLabel;
	private JComboBox<String>					structureList;

	@Override
	public void onLoggedIn() {
		dispose();
	}

	@Override
	public void onInsert() {
		showError("");
	}

	@Override
	public void onDislodge() {
		showError(CpsExceptions.cardNotFound().getMessage());
	}

	private void okActionPerformed(ActionEvent evt) {
		// Keeps the typed characters as the answer; the frame is only hidden, so the next getPin
		// can show it again.
		codePin = pinPasswordField.getPassword();
		errorLabel.setText("");
		notifyLock();
	}

	/**
	 * Returns true when it has already shown an error, which also rebuilt the inputs. The causes
	 * are: no reader, card not available, or an empty answer from the previous attempt while the
	 * PIN field was visible. Example: the user validated an empty field, codePin has length 0, so
	 * the next getPin opens with the no-PIN message.
	 */
	private boolean _checkErrors() {
		logger.debug("_checkErrors()");
		if (this.cps.getAvailableReaders().isEmpty()) {
			showError(CpsExceptions.readerNotFound().getMessage());
			return true;
		}
		if (!cps.isAvailable()) {
			showError(CpsExceptions.cardNotFound().getMessage());
			return true;
		}
		if (codePin != null) {
			if (codePin.length == 0 && this.pinPasswordField.isVisible()) {
				showError(CpsExceptions.noPin().getMessage());
				return true;
			}
		}
		return false;
	}

	private void pinPasswordFieldActionPerformed(ActionEvent evt) {
		// Pressing Enter in the field is the same as clicking OK.
		okActionPerformed(evt);
	}

	private void structureListActionPerformed(ActionEvent evt) {

	}

	private void cardReaderListActionPerformed(ActionEvent evt) {

	}

	/**
	 * answered is set under the lock so the waiting thread sees it, and notifyAll wakes every
	 * waiter on the shared monitor.
	 */
	private void notifyAndDispose() {
		logger.debug("notifyAndDispose()");
		synchronized (lock) {
			answered = true;
			setVisible(false);
			dispose();
			lock.notifyAll();
		}
	}

	/**
	 * Same release as notifyAndDispose but keeps the frame so it can be shown again.
	 */
	private void notifyLock() {
		logger.debug("notifyLock()");
		synchronized (lock) {
			answered = true;
			setVisible(false);
			lock.notifyAll();
		}
	}

	/**
	 * Uses the current size, so it must run after pack. Example: a 1920x1080 screen and a 514x337
	 * frame give x = 960 - 257 = 703 and y = 540 - 168 = 372.
	 */
	private final void center() {
		Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
		setLocation(dim.width / 2 - this.getSize().width / 2, dim.height / 2 - this.getSize().height / 2);
	}

	/**
	 * Loads the window icon from the classpath and, when asked, reuses the same image for a tray
	 * icon; an IOException leaves the default icon.
	 */
	private final void addIcons(boolean withTrayIcon) {
		try {
			InputStream in = this.getClass().getClassLoader().getResourceAsStream("images/16X16.png");
			byte[] content = in.readAllBytes();
			in.close();
			ImageIcon imageIcon = new ImageIcon(content, "JALBENEX CPS");
			Image image = imageIcon.getImage();
			setIconImage(image);
			if (withTrayIcon) {
				addTrayIcon(image);
			}
		} catch (IOException e) {
			// Pas d'image
		}
	}

	/**
	 * Replaces popupMenu with a new one holding "Quitter". If the platform has no system tray, the
	 * exception is caught and no icon is added.
	 */
	private void addTrayIcon(final Image image) {
		try {
			final TrayIcon trayIcon = new TrayIcon(image);
			trayIcon.setImageAutoSize(true);
			popupMenu = new PopupMenu();
			MenuItem exitItem = new MenuItem("Quitter");
			exitItem.addActionListener(evt -> leave(trayIcon));
			popupMenu.add(exitItem);
			trayIcon.setPopupMenu(popupMenu);
			SystemTray.getSystemTray().add(trayIcon);
		} catch (AWTException | UnsupportedOperationException e1) {
			// Pas d'icône dans la zone de notification
		}
	}

	/**
	 * Removes the tray icon before ending the JVM.
	 */
	public void leave(final TrayIcon trayIcon) {
		SystemTray.getSystemTray().remove(trayIcon);
		System.exit(0);
	}


}
