/*
 * Provides the parts of a Swing launcher that handle Minecraft builds and servers. It downloads or
 * syncs a build pack on a background worker that drives a progress bar. It shows a modal dialog
 * that copies a server address and explains how to join. It also offers a second modal dialog for
 * starting a detected or user-chosen game client. Every entry point runs on the event thread, and
 * connect can lead into openInstalledLauncher through its Open button. Visible strings go through
 * text with a Ukrainian and an English wording, and colours come from the shared palette
 * constants.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ExecutionException;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;

public final class Launcher {
	/**
	 * Shared palette for all dialogs. EDGE carries alpha 0x5c, so its borders blend into the dark
	 * surfaces instead of drawing solid lines.
	 */
	private static final Color INK = new Color(0x10, 0x1b, 0x2a),
			SURFACE = new Color(0x25, 0x37, 0x52), EDGE = new Color(0x7c, 0xa2, 0xc4, 0x5c),
			GOLD = new Color(0xff, 0xb8, 0x2e), BLUE = new Color(0x20, 0x88, 0xee), ACCENT = new Color(0x76, 0xd8, 0xf0),
			MUTED = new Color(0xb9, 0xcc, 0xe4), TEXT = new Color(0xf1, 0xf6, 0xfd);

	/**
	 * A selectable build. managed, when present, is used instead of link for downloading. personal
	 * marks a user-added pack whose link may be a local file: URI.
	 */
	private record Pack(String name, String version, String loader, String link, String description,
			ManagedBuild managed, boolean personal) {
		/**
		 * The shorter constructors default personal to false and then managed to null.
		 */
		Pack(String name, String version, String loader, String link, String description, ManagedBuild managed) {
			this(name, version, loader, link, description, managed, false);
		}

		Pack(String name, String version, String loader, String link, String description) {
			this(name, version, loader, link, description, null);
		}

		@Override
		public String toString() {
			// A blank loader is shown as plain "Minecraft <version>". Otherwise version "1.20.1"
			// with loader L shows "1.20.1 · loaderName(L)", with " · name" appended only for
			// personal packs.
			return loader.isBlank() ? "Minecraft " + version
					: version + " · " + loaderName(loader) + (personal ? " · " + name : "");
		}
	}

	private static void downloadPack(JFrame frame, Pack pack, Path packsDir, JButton download, JComboBox<Pack> version,
			JProgressBar progress, JLabel status) {
		// && binds tighter than ||, so this returns when no pack is selected, or when the pack has
		// neither a managed build nor a non-blank link.
		if (pack == null || pack.managed() == null && pack.link().isBlank())
			return;
		// The button and combo box stay disabled for the whole run so a second download cannot
		// start. done() re-enables them in its finally block.
		download.setEnabled(false);
		version.setEnabled(false);
		progress.setValue(0);
		// The bar stays indeterminate until the first non-negative progress value arrives through
		// process.
		progress.setIndeterminate(true);
		progress.setVisible(true);
		status.setText(text("Завантаження збірки…", "Downloading build…"));
		new SwingWorker<Path, Integer>() {
			@Override
			protected Path doInBackground() throws Exception {
				// A personal pack with a file: link is used where it lies, with no download. A
				// missing file throws, and done() reports that as a generic failure.
				if (pack.personal() && pack.link().startsWith("file:")) {
					Path file = Path.of(URI.create(pack.link()));
					if (!Files.isRegularFile(file))
						throw new IOException("Imported file is missing");
					return file;
				}
				// Fetched packs are named version-loader-name, for example "1.20.1-L-MyPack".
				// Progress from either path is routed through publishValue into process.
				return pack.managed() != null ? pack.managed().sync(this::publishValue)
						: PackDownload.fetch(pack.link(), packsDir,
								pack.version() + "-" + pack.loader() + "-" + pack.name(), this::publishValue);
			}

			// Wraps the protected varargs publish as a plain int callback, so it can be passed as
			// a method reference.
			private void publishValue(int value) {
				publish(value);
			}

			@Override
			protected void process(List<Integer> values) {
				// Only the newest of the coalesced values matters. A negative value switches the
				// bar back to indeterminate and keeps its last position.
				int value = values.get(values.size() - 1);
				progress.setIndeterminate(value < 0);
				if (value >= 0)
					progress.setValue(value);
			}

			@Override
			protected void done() {
				try {
					// get() rethrows a background failure wrapped in ExecutionException. The
					// status message is chosen by the cause: NotArchive asks for a direct archive
					// link, and anything else gets the generic failure text.
					Path saved = get();
					status.setText((pack.managed() != null
							? text("Файли збірки оновлено", "Build files are up to date")
							: text("Збірку збережено", "Build saved")) + " · " + saved.getFileName());
					status.setToolTipText(saved.toString());
				} catch (ExecutionException error) {
					status.setText(error.getCause() instanceof PackDownload.NotArchive
							? text("Потрібне пряме посилання на ZIP або MRPACK.",
									"A direct ZIP or MRPACK link is required.")
							: text("Не вдалося завантажити збірку.", "The build could not be downloaded."));
				} catch (InterruptedException error) {
					// Restores the interrupt flag. The status keeps its "Downloading" text, but
					// the finally block still resets the controls.
					Thread.currentThread().interrupt();
				} finally {
					download.setEnabled(true);
					// The combo box comes back only if it still holds at least one item.
					version.setEnabled(version.getItemCount() > 0);
					progress.setIndeterminate(false);
					progress.setVisible(false);
				}
			}
		}.execute();
	}

	/**
	 * A server entry. Its toString shows only the name, so the address never appears in the list.
	 */
	private record Server(String name, String address) {
		@Override
		public String toString() {
			return name;
		}
	}

	/**
	 * No selection means no dialog. Copying happens before the dialog is built so the message can
	 * say whether the address is on the clipboard. If the copy fails, the user has already seen
	 * the address in copyAddress's message box.
	 */
	private static void connect(JFrame frame, Server selected) {
		if (selected == null)
			return;
		boolean copied = copyAddress(frame, selected);
		JDialog dialog = new JDialog(frame, text("Підключення до сервера", "Connect to server"), true);
		JPanel panel = panel();
		JTextArea title = wrapping(selected.address(), 17, Font.BOLD, ACCENT);
		JTextArea detail = wrapping(copied
				? text("Адресу скопійовано. У Minecraft Java Edition відкрий «Мережева гра», вибери «Пряме підключення» та встав адресу.",
						"Address copied. In Minecraft Java Edition, choose Multiplayer, then Direct Connection, and paste the address.")
				: text("Введи цю адресу у Minecraft Java Edition через «Мережева гра» → «Пряме підключення».",
						"Enter this address in Minecraft Java Edition under Multiplayer → Direct Connection."),
				14, Font.PLAIN, TEXT);
		// Width is 34 'M' widths but never below 420 px. With a 12 px 'M' that is 408, which
		// becomes 420; with a 14 px 'M' it is 476.
		int width = Math.max(420, detail.getFontMetrics(detail.getFont()).charWidth('M') * 34);
		// Giving each text area this width with unbounded height first means its preferred height
		// is measured at that width. The extra 4 px is slack against clipping the last line.
		title.setSize(width, Short.MAX_VALUE);
		detail.setSize(width, Short.MAX_VALUE);
		title.setPreferredSize(new Dimension(width, title.getPreferredSize().height + 4));
		detail.setPreferredSize(new Dimension(width, detail.getPreferredSize().height + 4));
		panel.add(title, BorderLayout.NORTH);
		panel.add(detail, BorderLayout.CENTER);
		JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
		actions.setOpaque(false);
		JButton close = button(text("Закрити", "Close"));
		close.addActionListener(event -> dialog.dispose());
		// Open closes this dialog before opening the launcher dialog, so the two modals never
		// stack. Open is also the default button, so Enter chooses it.
		JButton open = new JButton(text("Відкрити Minecraft Launcher", "Open Minecraft Launcher"));
		styleButton(open, true);
		open.addActionListener(event -> {
			dialog.dispose();
			openInstalledLauncher(frame);
		});
		actions.add(close);
		actions.add(open);
		panel.add(actions, BorderLayout.SOUTH);
		dialog.setContentPane(panel);
		dialog.getRootPane().setDefaultButton(open);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		// Escape closes the dialog just as the Close button does.
		dialog.getRootPane().registerKeyboardAction(event -> dialog.dispose(),
				KeyStroke.getKeyStroke("ESCAPE"), JComponent.WHEN_IN_FOCUSED_WINDOW);
		dialog.pack();
		dialog.setLocationRelativeTo(frame);
		dialog.setVisible(true);
	}

	/**
	 * Returns true only when the clipboard accepted the address. If the clipboard is unavailable
	 * or access is denied, the address is shown in a message box instead and the method returns
	 * false.
	 */
	private static boolean copyAddress(JFrame frame, Server selected) {
		if (selected == null)
			return false;
		try {
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(selected.address()),
					null);
			return true;
		} catch (IllegalStateException | SecurityException error) {
			JOptionPane.showMessageDialog(frame, selected.address(), text("Адреса сервера", "Server address"),
					JOptionPane.INFORMATION_MESSAGE);
			return false;
		}
	}

	private static void openInstalledLauncher(JFrame frame) {
		// The installed client is looked up once and captured by the Launch and Open handlers.
		// null means none was found, which leaves Launch disabled.
		Path installed = installedMinecraft();
		JDialog dialog = new JDialog(frame, text("Відкрити встановлений Minecraft", "Open installed Minecraft"), true);
		// The window is undecorated, so the × button, Cancel and Escape are its ways to close.
		dialog.setUndecorated(true);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		JPanel panel = roundedPanel(new BorderLayout(0, 12), new Color(0x17, 0x25, 0x35));
		panel.setBorder(BorderFactory.createEmptyBorder(14, 15, 12, 15));
		JPanel header = new JPanel(new BorderLayout(12, 0));
		header.setOpaque(false);
		JLabel brand = label("");
		// A 34×36 block icon drawn from three polygons: top, left and right faces. It paints on a
		// copy of the graphics so the translate and hint changes do not leak to the caller.
		brand.setIcon(new Icon() {
			@Override
			public int getIconWidth() {
				return 34;
			}

			@Override
			public int getIconHeight() {
				return 36;
			}

			@Override
			public void paintIcon(Component component, Graphics graphics, int x, int y) {
				Graphics2D gfx = (Graphics2D) graphics.create();
				gfx.translate(x, y);
				gfx.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				gfx.setColor(new Color(0x7d, 0xb3, 0x57));
				gfx.fillPolygon(new int[] { 2, 17, 32, 17 }, new int[] { 11, 3, 11, 19 }, 4);
				gfx.setColor(new Color(0x6b, 0x89, 0x44));
				gfx.fillPolygon(new int[] { 2, 17, 17, 2 }, new int[] { 11, 19, 34, 26 }, 4);
				gfx.setColor(new Color(0x91, 0x6a, 0x3f));
				gfx.fillPolygon(new int[] { 17, 32, 32, 17 }, new int[] { 19, 11, 26, 34 }, 4);
				gfx.dispose();
			}
		});
		header.add(brand, BorderLayout.WEST);
		JPanel titleText = new JPanel(new BorderLayout(0, 4));
		titleText.setOpaque(false);
		JLabel title = label(dialog.getTitle());
		title.setFont(title.getFont().deriveFont(Font.BOLD, 17f));
		titleText.add(title, BorderLayout.NORTH);
		JLabel subtitle = label(text("Обери спосіб запуску або вкажи шлях до клієнта", "Choose a launch method or select a client file"));
		subtitle.setForeground(MUTED);
		titleText.add(subtitle);
		header.add(titleText);
		JButton close = button("×");
		close.getAccessibleContext().setAccessibleName(text("Закрити", "Close"));
		close.addActionListener(event -> dialog.dispose());
		JPanel closePanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
		closePanel.setOpaque(false);
		closePanel.add(close);
		header.add(closePanel, BorderLayout.EAST);
		panel.add(header, BorderLayout.NORTH);

		JPanel options = new JPanel();
		options.setLayout(new BoxLayout(options, BoxLayout.Y_AXIS));
		options.setOpaque(false);
		JPanel official = minecraftOption(text("Офіційний Minecraft Launcher", "Official Minecraft Launcher"));
		JLabel state = label(installed != null
				? text("●  Знайдено · Готовий до запуску", "●  Found · Ready to launch")
				: text("Не знайдено в стандартних папках", "Not found in standard installation folders"));
		state.setForeground(installed != null ? new Color(0x79, 0xd7, 0x98) : MUTED);
		JPanel officialText = new JPanel(new BorderLayout(0, 4));
		officialText.setOpaque(false);
		officialText.add(state, BorderLayout.NORTH);
		if (installed != null) {
			JLabel path = label(installed.toString());
			path.setToolTipText(installed.toString());
			path.setForeground(MUTED);
			path.setFont(path.getFont().deriveFont(11f));
			// A 1 px minimum width stops a long install path from inflating the card's minimum
			// layout width. The full path remains available in the tooltip.
			path.setMinimumSize(new Dimension(1, 14));
			officialText.add(path);
		}
		official.add(officialText);
		JButton launch = new JButton(text("Запустити", "Launch"));
		styleButton(launch, BLUE, TEXT);
		addIcon(launch, "play");
		// Launch is usable only when a client was detected, and it passes that detected path on
		// unchanged.
		launch.setEnabled(installed != null);
		launch.addActionListener(event -> launchMinecraftFile(dialog, installed));
		JPanel launchWrap = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 3));
		launchWrap.setOpaque(false);
		launchWrap.add(launch);
		official.add(launchWrap, BorderLayout.EAST);
		options.add(official);
		options.add(Box.createVerticalStrut(8));

		JPanel custom = minecraftOption(text("Вказати власний шлях до гри", "Choose a custom game path"));
		JPanel pathPanel = new JPanel(new BorderLayout(0, 6));
		pathPanel.setOpaque(false);
		JLabel hint = label(text("Вибери виконуваний файл .exe або .jar свого клієнта", "Select your client’s .exe or .jar file"));
		hint.setForeground(MUTED);
		pathPanel.add(hint, BorderLayout.NORTH);
		JPanel pathControls = new JPanel(new BorderLayout(8, 0));
		pathControls.setOpaque(false);
		JTextField path = new JTextField();
		path.setBackground(SURFACE);
		path.setForeground(TEXT);
		path.setCaretColor(TEXT);
		path.getAccessibleContext().setAccessibleName(hint.getText());
		path.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(EDGE),
				BorderFactory.createEmptyBorder(5, 8, 5, 8)));
		pathControls.add(path, BorderLayout.CENTER);
		JButton browse = button(text("Огляд…", "Browse…"));
		addIcon(browse, "folder");
		browse.addActionListener(event -> {
			JFileChooser chooser = new JFileChooser();
			chooser.setDialogTitle(hint.getText());
			// The filter limits only what the chooser lists. A path typed into the field is not
			// checked for these extensions.
			chooser.setFileFilter(new FileNameExtensionFilter("Minecraft client (.exe, .jar)", "exe", "jar"));
			if (chooser.showOpenDialog(dialog) == JFileChooser.APPROVE_OPTION)
				path.setText(chooser.getSelectedFile().getAbsolutePath());
		});
		pathControls.add(browse, BorderLayout.EAST);
		pathPanel.add(pathControls);
		custom.add(pathPanel);
		options.add(custom);
		options.add(Box.createVerticalStrut(8));

		JPanel builtIn = minecraftOption(text("Вбудований клієнт Blockhaven.example", "Blockhaven.example built-in client"));
		builtIn.add(wrapping(text("Запуск збірки без встановленого клієнта поки недоступний.", "Launching a build without an installed client is currently unavailable."), 12, Font.PLAIN, MUTED),
				BorderLayout.CENTER);
		JButton unavailable = button(text("Недоступно", "Unavailable"));
		unavailable.setEnabled(false);
		builtIn.add(unavailable, BorderLayout.EAST);
		options.add(builtIn);
		panel.add(options);

		JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
		actions.setOpaque(false);
		JButton cancel = button(text("Скасувати", "Cancel"));
		cancel.addActionListener(event -> dialog.dispose());
		actions.add(cancel);
		JButton open = new JButton(text("Відкрити Minecraft", "Open Minecraft"));
		styleButton(open, GOLD, INK);
		open.addActionListener(event -> {
			// A blank or whitespace-only field falls back to the detected install, so "  " behaves
			// like Launch. A malformed string makes Path.of throw InvalidPathException, which is
			// reported here.
			String value = path.getText().trim();
			try {
				launchMinecraftFile(dialog, value.isEmpty() ? installed : Path.of(value));
			} catch (InvalidPathException error) {
				JOptionPane.showMessageDialog(dialog, text("Вкажи коректний шлях до клієнта.", "Enter a valid client path."));
			}
		});
		actions.add(open);
		panel.add(actions, BorderLayout.SOUTH);
		dialog.setContentPane(panel);
		dialog.getRootPane().setDefaultButton(open);
		dialog.getRootPane().registerKeyboardAction(event -> dialog.dispose(), KeyStroke.getKeyStroke("ESCAPE"),
				JComponent.WHEN_IN_FOCUSED_WINDOW);
		// Fixed size instead of pack(), so the three option cards keep a stable layout.
		dialog.setSize(555, 428);
		dialog.setLocationRelativeTo(frame);
		// Swaps a translucent scrim in as the frame's glass pane to dim the main window while this
		// modal is open. setVisible(true) blocks until the dialog is disposed. finally then
		// restores the original pane and its visibility, even if showing the dialog throws.
		java.awt.Component glass = frame.getGlassPane();
		boolean glassVisible = glass.isVisible();
		JPanel scrim = new JPanel() {
			@Override
			protected void paintComponent(Graphics graphics) {
				// Alpha 0x73 is 115 of 255, about 45 % opacity over the frame.
				graphics.setColor(new Color(0x07, 0x0f, 0x18, 0x73));
				graphics.fillRect(0, 0, getWidth(), getHeight());
			}
		};
		scrim.setOpaque(false);
		frame.setGlassPane(scrim);
		scrim.setVisible(true);
		try {
			dialog.setVisible(true);
		} finally {
			frame.setGlassPane(glass);
			glass.setVisible(glassVisible);
		}
	}

	/**
	 * Builds one option card: a rounded panel with a bold 14 pt heading in NORTH. Callers add
	 * their own content to CENTER and EAST.
	 */
	private static JPanel minecraftOption(String heading) {
		JPanel option = roundedPanel(new BorderLayout(10, 7), new Color(0x1d, 0x2d, 0x40));
		option.setBorder(BorderFactory.createEmptyBorder(10, 11, 10, 11));
		JLabel label = brandLabel(heading);
		label.setFont(label.getFont().deriveFont(Font.BOLD, 14f));
		option.add(label, BorderLayout.NORTH);
		return option;
	}

}
