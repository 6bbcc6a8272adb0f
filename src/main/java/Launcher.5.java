/*
 * Builds the pieces of a dark-themed Swing launcher window: a fixed colour palette, records for
 * game builds and servers, a vertically scrolling column, rounded painted panels, styled drop-down
 * menus and a step-by-step connection guide. Servers the user adds are checked against a pattern
 * and stored in numbered slots of a Preferences node, at most 12 of them. The guide panel adds no
 * launch logic of its own: its buttons copy the enabled state of buttons passed in and forward
 * clicks to them. A shared refresh routine reruns whenever either combo box changes selection, so
 * its labels always describe the current server and build.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.util.List;
import java.util.Locale;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicArrowButton;
import javax.swing.plaf.basic.BasicComboBoxUI;

public final class Launcher {
    /**
     * Shared palette used by all painted panels and styled controls; the fourth constructor
     * argument on GLASS and EDGE is an alpha value, so those two let the background show through.
     */
    private static final Color SURFACE = new Color(37, 55, 82);
    private static final Color GLASS = new Color(20, 32, 44, 231);
    private static final Color EDGE = new Color(124, 162, 196, 92);
    private static final Color ACCENT = new Color(118, 216, 240);
    private static final Color MUTED = new Color(185, 204, 228);
    private static final Color TEXT = new Color(241, 246, 253);

    /**
     * A selectable build; managed is null for builds that are downloaded as an archive rather than
     * installed, and personal only affects how the entry is labelled.
     */
    private record Pack(String name, String version, String loader, String link, String description,
                        ManagedBuild managed, boolean personal) {
        /**
         * Shorter constructors default managed to null and personal to false.
         */
        Pack(String name, String version, String loader, String link, String description, ManagedBuild managed) {
            this(name, version, loader, link, description, managed, false);
        }

        Pack(String name, String version, String loader, String link, String description) {
            this(name, version, loader, link, description, null);
        }

        /**
         * Combo boxes show this text: a blank loader gives "Minecraft " plus the version,
         * otherwise the version and the loaderName result joined by " · ", with the name appended
         * only for personal builds.
         */
        @Override
        public String toString() {
            return loader.isBlank() ? "Minecraft " + version
                    : version + " · " + loaderName(loader) + (personal ? " · " + name : "");
        }
    }

    /**
     * The combo box shows only the name; the address is what gets validated, stored and copied.
     */
    private record Server(String name, String address) {
        @Override
        public String toString() { return name; }
    }

    /**
     * Panel for a JScrollPane viewport that always fits the viewport width and grows in height, so
     * only vertical scrolling happens.
     */
    private static final class Column extends JPanel implements Scrollable {
        Column() { super(new StackLayout()); }

        @Override
        public Dimension getPreferredScrollableViewportSize() { return getPreferredSize(); }

        /**
         * One scroll-wheel or arrow step moves 18 pixels.
         */
        @Override
        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
            return 18;
        }

        /**
         * A page step moves the visible height less one unit so a strip of the previous view stays
         * visible: 300 pixels shown gives 282, and very short views still move at least 18.
         */
        @Override
        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            return Math.max(18, visibleRect.height - 18);
        }

        @Override
        public boolean getScrollableTracksViewportWidth() { return true; }

        @Override
        public boolean getScrollableTracksViewportHeight() { return false; }
    }

    private static final class ServerBrowser {
        private final JFrame window;
        private final JComboBox<Server> picker;
        private final List<Server> servers;
        private final Preferences saved;

        /**
         * Shows the add dialog again after each rejected entry, with the fields keeping what was
         * typed, until the user cancels, the server is saved, or all slots are full.
         */
        private void addServer() {
            JTextField nameField = new JTextField();
            JTextField addressField = new JTextField();
            JPanel panel = new JPanel(new GridLayout(0, 1, 0, 4));
            panel.add(new JLabel(text("Назва", "Name")));
            panel.add(nameField);
            panel.add(new JLabel(text("IP або домен і необов’язковий порт", "IP or hostname with optional port")));
            panel.add(addressField);
            while (JOptionPane.showConfirmDialog(window, panel, text("Додати сервер", "Add server"),
                    JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
                String address = addressField.getText().trim();
                // Hostname or bracketed IPv6 address, optionally followed by a port.
                Matcher matcher = Pattern.compile("(?i)(\\[[0-9a-f:.]+\\]|[a-z0-9.-]{1,253})(?::([0-9]{1,5}))?")
                        .matcher(address);
                // Rejected when the pattern fails, when a port is outside 1 to 65535, or when an
                // existing server has the same address ignoring case; the port is parsed only
                // after the pattern matched, so it is at most five digits and cannot overflow int.
                if (!matcher.matches() || matcher.group(2) != null
                        && (Integer.parseInt(matcher.group(2)) < 1 || Integer.parseInt(matcher.group(2)) > 65535)
                        || servers.stream().anyMatch(server -> server.address().equalsIgnoreCase(address))) {
                    JOptionPane.showMessageDialog(window, text("Введи коректну адресу, якої ще немає у списку.",
                            "Enter a valid address that is not already in the list."));
                    continue;
                }
                // Store the server in the first free preferences slot.
                for (int index = 0; index < 12; index++) {
                    if (!saved.get("address" + index, "").isEmpty()) continue;
                    String name = nameField.getText().trim();
                    // A blank name falls back to the address, and longer names are cut to 90
                    // characters.
                    if (name.isEmpty()) name = address;
                    if (name.length() > 90) name = name.substring(0, 90);
                    Server server = new Server(name, address);
                    saved.put("name" + index, name);
                    saved.put("address" + index, address);
                    // The list, the combo box and the saved slot are all updated before render and
                    // refresh run, so both see the new server already selected.
                    servers.add(server);
                    picker.addItem(server);
                    picker.setSelectedItem(server);
                    render();
                    refresh();
                    return;
                }
                // Reached only when all 12 slots hold an address; the dialog then closes instead
                // of asking again.
                JOptionPane.showMessageDialog(window, text("Можна зберегти до 12 власних серверів.",
                        "Up to 12 personal servers can be saved."));
                return;
            }
        }
    }

    /**
     * Single-colour overloads pass the same colour as gradient start and end, which makes the
     * painter use a solid fill.
     */
    private static JPanel roundedPanel(LayoutManager manager, Color color) {
        return roundedPanel(manager, color, EDGE);
    }

    private static JPanel roundedPanel(LayoutManager manager, Color color, Color edge) {
        return roundedPanel(manager, color, color, edge);
    }

    private static JPanel roundedPanel(LayoutManager manager, Color color, Color end, Color edge) {
        JPanel panel = new JPanel(manager) {
            @Override
            protected void paintComponent(Graphics graphics) {
                // Painting on a copy of the Graphics keeps the antialiasing hint and paint from
                // leaking into child components; the copy is disposed at the end.
                super.paintComponent(graphics);
                Graphics2D d = (Graphics2D) graphics.create();
                d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                // With two different colours the fill is a horizontal gradient from the left edge
                // to the right edge.
                d.setPaint(color.equals(end) ? color : new GradientPaint(0, 0, color, getWidth(), 0, end));
                d.fillRoundRect(0, 0, getWidth(), getHeight(), 18, 18);
                d.setColor(edge);
                // The outline is drawn one pixel inside the width and height so its right and
                // bottom edges are not clipped.
                d.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 18, 18);
                d.dispose();
            }
        };
        // Non-opaque so the area outside the rounded corners shows the parent instead of a square
        // background.
        panel.setOpaque(false);
        return panel;
    }

    /**
     * A summary card whose button clicks the target control, so the card acts as a shortcut to an
     * existing action.
     */
    private static JPanel overviewCard(String title, String value, String hint, AbstractButton target) {
        JPanel panel = roundedPanel(new BorderLayout(0, 9), GLASS);
        panel.setBorder(BorderFactory.createEmptyBorder(16, 16, 14, 16));
        JLabel label = label(title.toUpperCase(Locale.ROOT));
        label.setFont(label.getFont().deriveFont(Font.BOLD, 11f));
        label.setForeground(new Color(191, 219, 233));
        label.setOpaque(true);
        label.setBackground(new Color(47, 67, 82));
        label.setBorder(BorderFactory.createEmptyBorder(4, 7, 4, 7));
        // Wrapping the label in a left-aligned FlowLayout keeps the chip at its own width instead
        // of stretching across the card's NORTH region.
        JPanel kicker = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        kicker.setOpaque(false);
        kicker.add(label);
        panel.add(kicker, BorderLayout.NORTH);

        JPanel content = new JPanel(new BorderLayout(0, 4));
        content.setOpaque(false);
        content.add(wrapping(value, 18f, Font.BOLD, TEXT), BorderLayout.NORTH);
        // A blank hint adds nothing, so the value text takes the space alone.
        if (!hint.isBlank()) content.add(wrapping(hint, 13f, Font.PLAIN, MUTED));
        panel.add(content);

        JButton action = button(text("Переглянути", "View"));
        action.setHorizontalAlignment(SwingConstants.CENTER);
        // Every card's button has the same visible label, so the card title is used as its
        // accessible name to tell them apart.
        action.getAccessibleContext().setAccessibleName(title);
        action.addActionListener(event -> target.doClick());
        panel.add(action, BorderLayout.SOUTH);
        panel.setPreferredSize(new Dimension(200, 162));
        return panel;
    }

    /**
     * Replaces the look-and-feel painting so closed and open combo boxes both use the dark
     * palette.
     */
    private static <T> void styleSelect(JComboBox<T> box) {
        box.setUI(new BasicComboBoxUI() {
            @Override
            public void paintCurrentValueBackground(Graphics graphics, Rectangle rectangle, boolean selected) {
                graphics.setColor(SURFACE);
                graphics.fillRect(rectangle.x, rectangle.y, rectangle.width, rectangle.height);
                if (selected) {
                    graphics.setColor(ACCENT);
                    graphics.drawRect(rectangle.x, rectangle.y, rectangle.width - 1, rectangle.height - 1);
                }
            }

            @Override
            public void paintCurrentValue(Graphics graphics, Rectangle rectangle, boolean selected) {
                // Index -1 asks the renderer for the closed box's display value; the foreground is
                // forced afterwards so disabled boxes show in MUTED.
                Component renderer = comboBox.getRenderer().getListCellRendererComponent(listBox,
                        comboBox.getSelectedItem(), -1, false, false);
                renderer.setFont(comboBox.getFont());
                renderer.setForeground(comboBox.isEnabled() ? TEXT : MUTED);
                currentValuePane.paintComponent(graphics, renderer, comboBox, rectangle.x, rectangle.y,
                        rectangle.width, rectangle.height, true);
            }

            @Override
            protected JButton createArrowButton() {
                JButton button = new BasicArrowButton(BasicArrowButton.SOUTH, SURFACE, SURFACE, TEXT, SURFACE);
                button.setBorder(BorderFactory.createEmptyBorder());
                return button;
            }
        });
        box.setBackground(SURFACE);
        box.setForeground(TEXT);
        box.setBorder(BorderFactory.createLineBorder(new Color(73, 96, 128)));
        box.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                                                          boolean selected, boolean focused) {
                Component component = super.getListCellRendererComponent(list, value, index, selected, focused);
                // Disabling HTML rendering means names starting with an html tag, including
                // user-entered server names, are shown as plain text.
                putClientProperty("html.disable", true);
                setText(value == null ? "" : value.toString());
                // The closed display (index -1) stays transparent so the SURFACE background
                // painted by the UI shows; list rows are opaque so selection colour is visible.
                setOpaque(index >= 0);
                setBorder(BorderFactory.createEmptyBorder(5, 9, 5, 9));
                component.setForeground(TEXT);
                component.setBackground(selected && index >= 0 ? new Color(68, 102, 156) : SURFACE);
                return component;
            }
        });
    }

    /**
     * Builds the three-step guide; the two source buttons and both combo boxes stay owned by the
     * caller, and this panel only listens to them.
     */
    private static JPanel connectionGuide(JFrame frame, JComboBox<Server> serverBox,
                                          JComboBox<Pack> packBox, JButton downloadSource,
                                          JButton connectSource) {
        JPanel panel = roundedPanel(new BorderLayout(0, 12), new Color(16, 26, 42, 245));
        panel.setBorder(BorderFactory.createEmptyBorder(14, 14, 12, 14));

        JPanel header = new JPanel(new BorderLayout(0, 5));
        header.setOpaque(false);
        header.add(wrapping(text("Як підключитися", "How to connect"), 21f, Font.BOLD, TEXT), BorderLayout.NORTH);
        JLabel instruction = label(text("Покрокова інструкція для швидкого входу на сервер",
                "Step-by-step guide to joining the server"));
        instruction.setForeground(MUTED);
        header.add(instruction);
        panel.add(header, BorderLayout.NORTH);

        // Column makes the steps scroll vertically inside the panel while wrapping to its width.
        JPanel steps = new Column();
        steps.setOpaque(false);

        // The chips start empty and are filled by refreshGuide before the panel is first shown.
        JLabel stepMeta = guideChip("");
        JLabel stepVersion = guideChip("");
        JPanel stepChips = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        stepChips.setOpaque(false);
        stepChips.add(stepMeta);
        stepChips.add(stepVersion);
        JLabel stepServer = label("");
        stepServer.setForeground(MUTED);
        steps.add(guideStep(1, text("Вибір сервера та збірки",
                "Choose a server and build"), text("Вибери сервер і потрібну версію Minecraft у випадаючих меню внизу.",
                "Choose a server and Minecraft version in the menus below."),
                stepChips, stepServer));
        steps.add(Box.createVerticalStrut(8));

        // Guide buttons mirror the enabled state of the main buttons and forward clicks to them.
        JButton downloadGuide = button(text("Завантажити збірку", "Download build"));
        addIcon(downloadGuide, "download");
        downloadGuide.setEnabled(downloadSource.isEnabled());
        // Listening for the "enabled" property keeps the guide button in step whenever the caller
        // enables or disables the source later.
        downloadSource.addPropertyChangeListener("enabled", event -> downloadGuide.setEnabled(downloadSource.isEnabled()));
        // Clicking forwards to the source button so the download logic runs in one place.
        downloadGuide.addActionListener(event -> downloadSource.doClick());
        JLabel downloadHint = label(text("Готовий ZIP або MRPACK зберігається в «Папці збірок».",
                "The ZIP or MRPACK is saved in the builds folder."));
        downloadHint.setForeground(MUTED);
        steps.add(guideStep(2, text("Завантаження збірки", "Download the build"), text(
                "Натисни кнопку, щоб завантажити архів вибраної збірки, якщо він доступний.",
                "Click to download the selected build archive when available."),
                downloadGuide, downloadHint));
        steps.add(Box.createVerticalStrut(8));

        JButton launchGuide = button(text("Підключитися", "Connect"));
        addIcon(launchGuide, "play");
        launchGuide.setEnabled(connectSource.isEnabled());
        // Same mirroring as the download button: state follows the source and clicks are
        // forwarded.
        connectSource.addPropertyChangeListener("enabled", event -> launchGuide.setEnabled(connectSource.isEnabled()));
        launchGuide.addActionListener(event -> connectSource.doClick());
        JLabel launchHint = label(text("Minecraft Java Edition", "Minecraft Java Edition"));
        launchHint.setForeground(MUTED);
        steps.add(guideStep(3, text("Підключення у грі", "Connect in game"),
                text("Натисни «Підключитися», потім у грі відкрий «Мережева гра» → «Пряме підключення» та встав скопійовану адресу.",
                        "Click Connect, then in the game open Multiplayer → Direct Connection and paste the address."),
                launchGuide, launchHint));

        JScrollPane scroller = scroll(steps);
        // Both the scroll pane and its viewport are made transparent so the rounded panel's fill
        // shows behind the steps.
        scroller.setOpaque(false);
        scroller.getViewport().setOpaque(false);
        panel.add(scroller);

        JPanel footer = roundedPanel(new BorderLayout(8, 0), GLASS);
        footer.setBorder(BorderFactory.createEmptyBorder(6, 9, 6, 9));
        JPanel addressRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 7, 0));
        addressRow.setOpaque(false);
        JLabel selectedAddress = label("");
        addressRow.add(label(text("IP СЕРВЕРА", "SERVER IP")));
        addressRow.add(selectedAddress);
        JButton copy = button(text("Копіювати", "Copy"));
        addIcon(copy, "copy");
        // The selected item is read at click time, so the copy always uses the current server.
        copy.addActionListener(event -> copyAddress(frame, (Server) serverBox.getSelectedItem()));
        addressRow.add(copy);
        footer.add(addressRow);
        JButton website = button(text("Форум", "Forum"));
        addIcon(website, "external");
        website.addActionListener(event -> open(frame, "https://community.example/"));
        footer.add(website, BorderLayout.EAST);
        panel.add(footer, BorderLayout.SOUTH);

        // Recomputes every dynamic label from the current selections; it must run once at the end
        // and after each selection change, because nothing else fills these labels.
        Runnable refreshGuide = () -> {
            Server server = (Server) serverBox.getSelectedItem();
            // With no selected server the address is empty, which shows a placeholder text and
            // disables the copy button.
            String address = server == null ? "" : server.address();
            stepServer.setText(address.isEmpty() ? text("Сервер ще не вибрано.", "No server selected.")
                    : text("Вибраний сервер", "Selected server") + " · " + address);
            selectedAddress.setText(address.isEmpty() ? "—" : address);
            copy.setEnabled(!address.isEmpty());

            Pack selectedPack = (Pack) packBox.getSelectedItem();
            // With no selected build the chips are hidden and keep their previous text, since they
            // are only set when a build exists.
            stepChips.setVisible(selectedPack != null);
            // A build with a managed value is installed into its own directory, so the button and
            // hint switch wording from download to install.
            boolean managedBuild = selectedPack != null && selectedPack.managed() != null;
            downloadGuide.setText(managedBuild ? text("Встановити збірку", "Install build")
                    : text("Завантажити збірку", "Download build"));
            downloadHint.setText(managedBuild ? text("Файли збірки встановлюються в її окрему папку.",
                    "Build files are installed to a separate directory.")
                    : text("Готовий ZIP або MRPACK зберігається в «Папці збірок».",
                    "The ZIP or MRPACK is saved in the builds folder."));
            if (selectedPack != null) {
                stepMeta.setText(text("Клієнт", "Client") + " " + loaderName(selectedPack.loader()));
                stepVersion.setText(text("Версія", "Version") + " " + selectedPack.version());
            }
            // Label text changes can alter preferred sizes, so the column is laid out again and
            // repainted.
            steps.revalidate();
            steps.repaint();
        };
        serverBox.addActionListener(event -> refreshGuide.run());
        packBox.addActionListener(event -> refreshGuide.run());
        // First run fills the labels for whatever is selected when the panel is built.
        refreshGuide.run();

        return panel;
    }

}
