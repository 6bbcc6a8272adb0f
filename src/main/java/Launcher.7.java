/*
 * Builds two parts of a Swing launcher. The first is a modal dialog that collects a custom build
 * (name, Minecraft version, mod loader and source link) and returns it as a Pack. That dialog can
 * prefill itself from a Modrinth .mrpack manifest. The second is the flow for installing an
 * official Minecraft version, with a progress bar, cancellation and looping background music. Slow
 * work (the version catalog, the install) runs in SwingWorkers whose done() callbacks update the
 * UI back on the event thread. During an install the install button's listeners are swapped for a
 * cancel listener and restored when the worker finishes.
 */
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;

public final class Launcher {
	private static final Color SURFACE = new Color(37, 55, 82);
	private static final Color EDGE = new Color(124, 162, 196, 92);
	private static final Color BLUE = new Color(32, 136, 238);
	private static final Color MUTED = new Color(185, 204, 228);
	private static final Color TEXT = new Color(241, 246, 253);

	/**
	 * setVisible(true) on this modal dialog blocks until it is disposed, so the final line reads
	 * created[0] only after the user leaves. It returns null after Cancel, ×, Escape, or closing
	 * before a valid build is accepted.
	 */
	private static Pack askForCustomBuild(JFrame owner) {
		JDialog dialog = new JDialog(owner, text("Додати свою збірку", "Add my build"), true);
		dialog.setUndecorated(true);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		JPanel root = roundedPanel(new BorderLayout(0, 14), new Color(24, 38, 55));
		root.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(EDGE),
				BorderFactory.createEmptyBorder(18, 20, 15, 20)));

		JPanel header = new JPanel(new BorderLayout(10, 0));
		header.setOpaque(false);
		JPanel titles = new JPanel(new GridLayout(0, 1, 0, 3));
		titles.setOpaque(false);
		JLabel heading = label(dialog.getTitle());
		heading.setFont(heading.getFont().deriveFont(Font.BOLD, 19f));
		titles.add(heading);
		JLabel subtitle = label(text(
				"Додай збірку за посиланням або імпортуй .mrpack",
				"Add a build by link or import an .mrpack file"));
		subtitle.setForeground(MUTED);
		titles.add(subtitle);
		header.add(titles);
		JButton close = button("×");
		close.getAccessibleContext().setAccessibleName(text("Закрити", "Close"));
		close.addActionListener(event -> dialog.dispose());
		header.add(close, BorderLayout.EAST);
		root.add(header, BorderLayout.NORTH);

		JPanel form = new JPanel();
		form.setOpaque(false);
		form.setLayout(new BoxLayout(form, BoxLayout.Y_AXIS));
		JTextField name = new JTextField();
		addBuildField(form, text("Назва збірки", "Build name"), name);
		JComboBox<String> minecraft = new JComboBox<>();
		minecraft.setEditable(true);
		styleSelect(minecraft);
		JTextField minecraftField = (JTextField) minecraft.getEditor().getEditorComponent();
		addBuildField(form, text("Версія Minecraft", "Minecraft version"), minecraft);
		// The catalog is fetched off the event thread so the dialog opens at once; done() then
		// fills the combo on the event thread.
		new SwingWorker<List<MinecraftVersions.Version>, Void>() {
			@Override
			protected List<MinecraftVersions.Version> doInBackground() throws Exception {
				return MinecraftVersions.catalog();
			}

			@Override
			protected void done() {
				// The user may have closed the dialog before the catalog arrived; filling a
				// disposed dialog would be pointless.
				if (!dialog.isDisplayable()) return;
				try {
					// Adding the first item to an empty combo selects it, which would overwrite
					// what the user already typed, so the text is saved first and restored after
					// the items are added.
					String typed = minecraftField.getText();
					for (MinecraftVersions.Version version : get()) minecraft.addItem(version.id());
					minecraft.setSelectedItem(typed);
				} catch (ExecutionException ignored) {
				} catch (InterruptedException ignored) {
					Thread.currentThread().interrupt();
				}
			}
		}.execute();

		JPanel loaderRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
		loaderRow.setOpaque(false);
		ButtonGroup loaders = new ButtonGroup();
		for (String item : new String[]{"Fabric", "Forge", "NeoForge", "Vanilla", "Quilt"}) {
			JToggleButton chip = new JToggleButton(loaderName(item));
			// The action command keeps the raw loader id that customPack and the .mrpack matching
			// compare against, while the visible text comes from loaderName.
			chip.setActionCommand(item);
			styleButton(chip, SURFACE, TEXT);
			// The group fires this listener on the chip being deselected as well, so only the
			// selected chip is ever painted blue.
			chip.addItemListener(event -> styleButton(chip, chip.isSelected() ? BLUE : SURFACE, TEXT));
			loaders.add(chip);
			loaderRow.add(chip);
			// This runs after the listener is attached, so Fabric starts highlighted and the group
			// always has a selection; loaders.getSelection() in the create handler therefore never
			// returns null.
			chip.setSelected(item.equals("Fabric"));
		}
		addBuildField(form, text("Завантажувач модів", "Mod loader"), loaderRow);
		JTextField link = new JTextField();
		JPanel sourceRow = new JPanel(new BorderLayout(8, 0));
		sourceRow.setOpaque(false);
		sourceRow.add(link);
		JButton importMrpack = button(text("Імпорт .mrpack", "Import .mrpack"));
		sourceRow.add(importMrpack, BorderLayout.EAST);
		addBuildField(form, text(
				"Пряме HTTPS-посилання на ZIP або MRPACK",
				"Direct HTTPS link to ZIP or MRPACK"), sourceRow);
		JLabel formats = label(text(
				"Підтримуються архіви ZIP та збірки Modrinth.",
				"Supports ZIP archives and Modrinth packs."));
		formats.setForeground(MUTED);
		formats.setAlignmentX(Component.LEFT_ALIGNMENT);
		form.add(formats);
		importMrpack.addActionListener(event -> {
			JFileChooser chooser = new JFileChooser();
			chooser.setFileFilter(new FileNameExtensionFilter("Modrinth (.mrpack)", "mrpack"));
			if (chooser.showOpenDialog(dialog) != JFileChooser.APPROVE_OPTION) return;
			Path selected = chooser.getSelectedFile().toPath();
			// Only the manifest entry is read; the rest of the archive is ignored.
			try (ZipFile archive = new ZipFile(selected.toFile())) {
				ZipEntry manifestEntry = archive.getEntry("modrinth.index.json");
				if (manifestEntry == null) throw new IOException("Missing Modrinth manifest");
				String manifest;
				try (InputStream input = archive.getInputStream(manifestEntry)) {
					// This reads at most 1 MiB plus one byte (1,048,577 bytes). Getting that extra
					// byte proves the manifest is over the 1,048,576-byte limit, and it is
					// rejected without reading further.
					byte[] content = input.readNBytes(1024 * 1024 + 1);
					if (content.length > 1024 * 1024) throw new IOException("Modrinth manifest is too large");
					manifest = new String(content, StandardCharsets.UTF_8);
				}
				// Missing or wrongly typed fields throw runtime exceptions from get or
				// getAsString, and the catch below turns them into a message. Fields already
				// filled before the failure keep their new values.
				JsonObject index = JsonParser.parseString(manifest).getAsJsonObject();
				name.setText(index.get("name").getAsString());
				JsonObject dependencies = index.getAsJsonObject("dependencies");
				minecraft.setSelectedItem(dependencies.get("minecraft").getAsString());
				// Map.of has no fixed iteration order, so a manifest listing several loaders may
				// resolve to any of them. A manifest listing none of them yields Vanilla.
				String selectedLoader = Map.of(
						"fabric-loader", "Fabric",
						"forge", "Forge",
						"neoforge", "NeoForge",
						"quilt-loader", "Quilt").entrySet().stream()
						.filter(entry -> dependencies.has(entry.getKey()))
						.map(Map.Entry::getValue).findFirst().orElse("Vanilla");
				Enumeration<AbstractButton> choices = loaders.getElements();
				while (choices.hasMoreElements()) {
					AbstractButton choice = choices.nextElement();
					choice.setSelected(choice.getActionCommand().equals(selectedLoader));
				}
				// The link field receives a file: URI of the chosen archive rather than an HTTPS
				// address.
				link.setText(selected.toUri().toString());
			} catch (IOException | RuntimeException error) {
				formats.setText(text("Не вдалося прочитати файл .mrpack.",
						"Could not read this .mrpack file."));
			}
		});
		root.add(form, BorderLayout.CENTER);

		// A one-element array lets the create listener hand its result back past the blocking
		// setVisible call.
		Pack[] created = new Pack[1];
		JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
		actions.setOpaque(false);
		JButton cancel = button(text("Скасувати", "Cancel"));
		cancel.addActionListener(event -> dialog.dispose());
		JButton create = new JButton(text("＋ Додати збірку", "＋ Add build"));
		styleButton(create, BLUE, TEXT);
		create.addActionListener(event -> {
			// customPack returns null for input it rejects; the dialog then stays open with a hint
			// in the formats label instead of closing.
			Pack pack = customPack(name.getText().trim(), minecraftField.getText().trim(),
					loaders.getSelection().getActionCommand(), link.getText().trim());
			if (pack == null) {
				formats.setText(text("Перевір назву, версію й адресу збірки.",
						"Check the build name, version, and source."));
				return;
			}
			created[0] = pack;
			dialog.dispose();
		});
		actions.add(cancel);
		actions.add(create);
		root.add(actions, BorderLayout.SOUTH);

		dialog.setContentPane(root);
		// Enter triggers Add build and Escape closes the dialog, matching the × button.
		dialog.getRootPane().setDefaultButton(create);
		dialog.getRootPane().registerKeyboardAction(event -> dialog.dispose(),
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		dialog.setSize(625, 485);
		dialog.setLocationRelativeTo(owner);
		dialog.setVisible(true);
		return created[0];
	}

	/**
	 * Stacks a label, a 5 px gap, the field and a 13 px gap. A maximum height of 38 stops
	 * BoxLayout from stretching the field vertically while still letting it fill the width.
	 */
	private static void addBuildField(JPanel parent, String text, JComponent field) {
		JLabel label = label(text);
		label.setLabelFor(field);
		label.setAlignmentX(Component.LEFT_ALIGNMENT);
		field.setAlignmentX(Component.LEFT_ALIGNMENT);
		field.setMaximumSize(new Dimension(Integer.MAX_VALUE, 38));
		// Dark styling reaches a plain text field, the editor of an editable combo, or a panel
		// whose first child is a text field (the link row). The loader row starts with a toggle
		// button, so it is left as is.
		if (field instanceof JTextField input) darkBuildInput(input);
		if (field instanceof JComboBox<?> combo && combo.getEditor().getEditorComponent() instanceof JTextField input) darkBuildInput(input);
		if (field instanceof JPanel panel && panel.getComponentCount() > 0 && panel.getComponent(0) instanceof JTextField input) darkBuildInput(input);
		parent.add(label);
		parent.add(Box.createVerticalStrut(5));
		parent.add(field);
		parent.add(Box.createVerticalStrut(13));
	}

	private static void darkBuildInput(JTextField field) {
		field.setBackground(SURFACE);
		field.setForeground(TEXT);
		field.setCaretColor(TEXT);
		field.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(EDGE),
				BorderFactory.createEmptyBorder(8, 9, 8, 9)));
	}

	/**
	 * The shorter constructors default managed to null and personal to false.
	 */
	private record Pack(String name, String version, String loader, String link, String description,
			ManagedBuild managed, boolean personal) {
		Pack(String name, String version, String loader, String link, String description, ManagedBuild managed) {
			this(name, version, loader, link, description, managed, false);
		}
		Pack(String name, String version, String loader, String link, String description) {
			this(name, version, loader, link, description, null, false);
		}

		@Override
		public String toString() {
			// A blank loader gives "Minecraft " plus the version. Otherwise it gives version ·
			// loader display name, with " · name" appended only for personal builds.
			return loader.isBlank() ? "Minecraft " + version
					: version + " · " + loaderName(loader) + (personal ? " · " + name : "");
		}
	}

	private static final class InstallMusic {
		private Clip clip;
		/**
		 * Each play call increments generation. A background loader keeps its clip only if no
		 * newer call has happened since it started.
		 */
		private int generation;

		synchronized void play(boolean enabled) {
			// Every call, including one that disables sound, invalidates any clip still being
			// opened by an older thread.
			int playbackId = ++generation;
			if (clip != null) {
				clip.close();
				clip = null;
			}
			if (!enabled) return;
			// Opening audio can be slow, so it runs off the caller's thread. As a daemon, the
			// thread never keeps the JVM alive.
			Thread audio = new Thread(() -> openClip(playbackId), "minecraft-install-audio");
			audio.setDaemon(true);
			audio.start();
		}

		private void openClip(int playbackId) {
			Clip opened = null;
			try (InputStream resource = Launcher.class.getResourceAsStream("/minecraft-install.wav")) {
				if (resource == null) return;
				try (AudioInputStream audio = AudioSystem.getAudioInputStream(new BufferedInputStream(resource))) {
					opened = AudioSystem.getClip();
					opened.open(audio);
					// The check runs under the same lock as play, so a stop arriving while the
					// clip was opening leaves opened non-null and finally closes it.
					synchronized (this) {
						if (playbackId != generation) return;
						opened.loop(Clip.LOOP_CONTINUOUSLY);
						clip = opened;
						// Clearing the local hands ownership to the field, so finally won't close
						// the clip that is now playing.
						opened = null;
					}
				}
			} catch (IOException | UnsupportedAudioFileException | LineUnavailableException
					| IllegalArgumentException ignored) {
				// Playback errors are ignored.
			} finally {
				if (opened != null) opened.close();
			}
		}
	}

	private static void installOfficialVersion(MinecraftVersions.Version version, JButton install,
			JComboBox<Pack> packs, JProgressBar progress, JLabel status, JToggleButton mute) {
		// The visible progress bar doubles as a busy flag, so a second request during an install
		// is ignored.
		if (progress.isVisible()) return;
		AtomicBoolean cancelled = new AtomicBoolean();
		InstallMusic music = new InstallMusic();
		// Toggling mute starts or stops the music, but after a cancel request it stays silent.
		ItemListener muteChanged = event -> {
			mute.setText(mute.isSelected() ? text("Увімкнути звук", "Unmute") : text("Вимкнути звук", "Mute"));
			music.play(!mute.isSelected() && !cancelled.get());
		};
		mute.addItemListener(muteChanged);
		mute.setVisible(true);
		music.play(!mute.isSelected());
		ActionListener cancel = event -> {
			cancelled.set(true);
			music.play(false);
			mute.setEnabled(false);
			install.setEnabled(false);
			status.setText(text("Зупиняємо завантаження…", "Stopping download…"));
		};
		// The existing listeners are removed so that during the install the button only cancels;
		// done() re-adds them in the same order.
		java.awt.event.ActionListener[] originalListeners = install.getActionListeners();
		for (java.awt.event.ActionListener listener : originalListeners) install.removeActionListener(listener);
		install.addActionListener(cancel);
		install.setText(text("Скасувати", "Cancel"));
		addIcon(install, "cancel");
		packs.setEnabled(false);
		progress.setVisible(true);
		progress.setIndeterminate(true);
		progress.setValue(0);
		status.setText(text("Перевіряємо файли Minecraft…", "Checking Minecraft files…"));
		new SwingWorker<Void, Integer>() {
			@Override
			protected Void doInBackground() throws Exception {
				// Progress values go through publish to process(). The install polls
				// cancelled::get to learn that the user asked it to stop.
				MinecraftVersions.install(version, this::publish, cancelled::get);
				return null;
			}

			@Override
			protected void process(List<Integer> updates) {
				progress.setIndeterminate(false);
				// publish may batch several values into one call, so only the newest is shown. The
				// first value also switches the bar from indeterminate to determinate.
				progress.setValue(updates.get(updates.size() - 1));
			}

			@Override
			protected void done() {
				try {
					get();
					status.setText(text("Файли версії встановлено · ", "Version files installed · ") + version.id());
				} catch (ExecutionException error) {
					// Any failure lands here, and the message depends only on whether cancel was
					// requested.
					status.setText(cancelled.get()
							? text("Встановлення скасовано.", "Installation cancelled.")
							: text("Не вдалося встановити версію.", "Could not install this version."));
				} catch (InterruptedException error) {
					Thread.currentThread().interrupt();
				} finally {
					music.play(false);
					mute.removeItemListener(muteChanged);
					mute.setEnabled(true);
					mute.setVisible(false);
					install.removeActionListener(cancel);
					for (java.awt.event.ActionListener listener : originalListeners) install.addActionListener(listener);
					install.setText(text("Встановити", "Install"));
					addIcon(install, "download");
					install.setEnabled(true);
					// The pack list is re-enabled only when it has items to choose from.
					packs.setEnabled(packs.getItemCount() > 0);
					progress.setIndeterminate(false);
					progress.setVisible(false);
				}
			}
		}.execute();
	}

}
