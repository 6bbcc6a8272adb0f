/*
 * Builds the Swing pieces of a launcher's build screen: numbered guide steps with hand-painted
 * icons, and a scrollable page of build cards made from Pack records. buildsPage turns a list of
 * packs into cards, and button clicks go back to the caller through the select and install
 * callbacks. The first pack in the list is styled as the main build. Every visible string goes
 * through text with a Ukrainian and an English variant. loaderName maps loader names both ways
 * through a fixed table. customPack checks user input and either returns a personal Pack or null.
 */
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.net.URI;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.Scrollable;

public final class Launcher {
    private static final Color ACCENT = new Color(118, 216, 240);
    private static final Color MUTED = new Color(185, 204, 228);
    private static final Color BLUE = new Color(32, 136, 238);

    private static final Color SURFACE = new Color(37, 55, 82);
    private static final Color EDGE = new Color(124, 162, 196, 92);
    private static final Color TEXT = new Color(241, 246, 253);

    /**
     * Stacks children vertically inside a scroll pane. It takes the viewport's width but keeps its
     * own preferred height, so content wraps across and scrolls down.
     */
    private static final class Column extends JPanel implements Scrollable {
        Column() {
            super(new StackLayout());
        }

        public Dimension getPreferredScrollableViewportSize() {
            return getPreferredSize();
        }

        /**
         * Each arrow click or wheel notch moves a fixed 18 pixels.
         */
        public int getScrollableUnitIncrement(Rectangle area, int orientation, int direction) {
            return 18;
        }

        /**
         * A page step is the visible height minus one unit, so one strip stays in view. For
         * example, a 400 px viewport scrolls 382 px; tiny viewports still scroll at least 18.
         */
        public int getScrollableBlockIncrement(Rectangle area, int orientation, int direction) {
            return Math.max(18, area.height - 18);
        }

        /**
         * Following the viewport width means there is never a horizontal scrollbar, and wrapped
         * text reflows when the window is resized.
         */
        public boolean getScrollableTracksViewportWidth() {
            return true;
        }

        /**
         * Using the preferred height lets a vertical scrollbar appear once the cards are taller
         * than the viewport.
         */
        public boolean getScrollableTracksViewportHeight() {
            return false;
        }
    }

    private static JLabel guideChip(String text) {
        JLabel label = label(text);
        // JLabel is not opaque by default, so without this the SURFACE background would not be
        // painted.
        label.setOpaque(true);
        label.setBackground(SURFACE);
        label.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(EDGE), BorderFactory.createEmptyBorder(4, 7, 4, 7)));
        return label;
    }

    /**
     * Lays out a 74x58 icon on the left, and on the right the numbered title, the description, the
     * control and the helper label. The index picks the icon: 1 draws a checklist, 2 a download
     * arrow into a tray, and any other value a play button. The helper label passed in has its
     * font changed in place.
     */
    private static JPanel guideStep(int index, String title, String description, Component control, JLabel helper) {
        JPanel panel = roundedPanel(new BorderLayout(15, 0), new Color(28, 44, 62));
        panel.setBorder(BorderFactory.createEmptyBorder(9, 12, 9, 14));

        JComponent visual = new JComponent() {
            @Override
            protected void paintComponent(Graphics graphics) {
                // Works on a copy of the Graphics, so the antialiasing, translation and stroke do
                // not leak into other painting; the copy is disposed at the end.
                Graphics2D g = (Graphics2D) graphics.create();
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);
                // Centres the 58 px tile; a 74 px wide component gives an x offset of 8.
                g.translate((getWidth() - 58) / 2.0, (getHeight() - 58) / 2.0);
                g.setColor(new Color(37, 71, 92));
                g.fillRoundRect(0, 0, 58, 58, 16, 16);
                g.setColor(ACCENT);
                g.setStroke(new BasicStroke(3, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                switch (index) {
                    case 1:
                        g.drawRoundRect(15, 13, 28, 33, 6, 6);
                        // Runs for y = 22, 30 and 38, drawing three rows of a tick plus a short
                        // line inside the clipboard outline.
                        for (int y = 22; y <= 38; y += 8) {
                            g.drawLine(31, y, 37, y);
                            g.drawPolyline(new int[]{20, 23, 27}, new int[]{y, y + 2, y - 2}, 3);
                        }
                        break;
                    case 2:
                        g.drawLine(29, 12, 29, 34);
                        g.drawPolyline(new int[]{21, 29, 37}, new int[]{27, 35, 27}, 3);
                        g.drawPolyline(new int[]{14, 14, 44, 44}, new int[]{35, 45, 45, 35}, 4);
                        break;
                    default:
                        g.drawOval(13, 13, 32, 32);
                        g.drawPolygon(new int[]{25, 36, 25}, new int[]{21, 29, 37}, 3);
                        break;
                }
                g.dispose();
            }
        };
        visual.setPreferredSize(new Dimension(74, 58));
        panel.add(visual, BorderLayout.WEST);

        JPanel text = new JPanel(new BorderLayout(0, 4));
        text.setOpaque(false);
        text.add(wrapping(index + ". " + title, 15, Font.BOLD, TEXT), BorderLayout.NORTH);
        text.add(wrapping(description, 13, Font.PLAIN, TEXT));
        JPanel action = new JPanel(new BorderLayout(0, 4));
        action.setOpaque(false);
        // The left-aligned flow row keeps the control at its preferred size instead of letting
        // BorderLayout stretch it to full width.
        JPanel actionRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        actionRow.setOpaque(false);
        actionRow.add(control);
        action.add(actionRow, BorderLayout.NORTH);
        helper.setFont(helper.getFont().deriveFont(Font.PLAIN, 11f));
        action.add(helper);
        text.add(action, BorderLayout.SOUTH);
        panel.add(text);
        return panel;
    }

    /**
     * Builds one card per pack in list order. Only index 0 gets the blue install button, the
     * select button and the main-build badge fallback. Each pack must have non-null description,
     * loader and link, because isBlank and equalsIgnoreCase are called on them.
     */
    private static JPanel buildsPage(List<Pack> packs, Consumer<Pack> select, BiConsumer<Pack, JButton> install) {
        JPanel page = roundedPanel(new BorderLayout(0, 14), new Color(16, 26, 42, 245));
        page.setBorder(BorderFactory.createEmptyBorder(14, 14, 14, 14));
        JPanel header = new JPanel(new BorderLayout(0, 4));
        header.setOpaque(false);
        header.add(wrapping(text("Збірки клієнта", "Client builds"), 21, Font.BOLD, TEXT),
                BorderLayout.NORTH);
        JLabel info = label(text("Доступні збірки, клієнти та модифікації",
                "Available builds, clients, and mods"));
        info.setForeground(MUTED);
        header.add(info);
        page.add(header, BorderLayout.NORTH);

        JPanel cards = new Column();
        cards.setOpaque(false);
        JScrollPane scroll = scroll(cards);
        // The scroll pane and its viewport are made non-opaque so the rounded page colour shows
        // behind the cards.
        scroll.setOpaque(false);
        scroll.getViewport().setOpaque(false);
        page.add(scroll);
        // An empty list shows a muted message instead; the loop below then adds nothing.
        if (packs.isEmpty()) {
            cards.add(wrapping(text("Для цього проєкту ще немає збірок.",
                    "This project has no builds yet."), 14, Font.PLAIN, MUTED));
        }
        for (int index = 0; index < packs.size(); index++) {
            Pack build = packs.get(index);
            boolean main = index == 0;
            JPanel card = roundedPanel(new BorderLayout(14, 0), new Color(27, 41, 60));
            card.setBorder(BorderFactory.createEmptyBorder(14, 14, 14, 14));
            JPanel body = new JPanel(new BorderLayout(0, 8));
            body.setOpaque(false);
            JPanel title = new JPanel(new BorderLayout(8, 0));
            title.setOpaque(false);
            title.add(wrapping(build.name() + " \u00b7 " + build.toString(), 15, Font.BOLD, TEXT));
            // Packs without a managed build get an empty badge text, which sends the choice to the
            // fallbacks below.
            String badgeText = build.managed() == null ? "" : build.managed().badge();
            // Badge precedence is the managed badge, then "Main build" for the first card, then
            // the Vanilla name. For example, an unmanaged second pack with loader "vanilla" shows
            // the localized Vanilla label.
            if (!badgeText.isBlank() || main || build.loader().equalsIgnoreCase("Vanilla")) {
                JLabel badge = label(!badgeText.isBlank() ? badgeText
                        : main ? text("Основна збірка", "Main build") : loaderName("Vanilla"));
                badge.setForeground(ACCENT);
                badge.setFont(badge.getFont().deriveFont(Font.PLAIN, 11f));
                JPanel pill = roundedPanel(new FlowLayout(FlowLayout.CENTER, 8, 3), new Color(36, 62, 85));
                pill.add(badge);
                // Wrapping the pill in a flow panel stops the EAST slot from stretching it to the
                // title's height.
                JPanel pillWrap = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
                pillWrap.setOpaque(false);
                pillWrap.add(pill);
                title.add(pillWrap, BorderLayout.EAST);
            }
            body.add(title, BorderLayout.NORTH);
            if (!build.description().isBlank()) {
                body.add(wrapping(build.description(), 13, Font.PLAIN, MUTED));
            }
            // Java and RAM details are appended only for managed builds; a RAM value of 4096 reads
            // "4096 MB RAM" in English.
            JLabel details = label(text("Версія", "Version") + " \u00b7 " + build.version()
                    + "     " + text("Завантажувач", "Loader") + " \u00b7 "
                    + loaderName(build.loader())
                    + (build.managed() == null ? "" : "     Java " + build.managed().javaVersion()
                    + "  \u00b7  " + build.managed().ram() + text(" МБ ОЗП", " MB RAM")));
            details.setForeground(MUTED);
            details.setFont(details.getFont().deriveFont(Font.PLAIN, 11f));
            body.add(details, BorderLayout.SOUTH);
            card.add(body);

            JButton installButton = new JButton(build.managed() == null
                    ? text("Завантажити збірку", "Download build")
                    : text("Встановити збірку", "Install build"));
            if (main) {
                styleButton(installButton, BLUE, TEXT);
            } else {
                styleButton(installButton, false);
            }
            addIcon(installButton, "download");
            // A pack with no managed build and a blank link gets a disabled button, since there is
            // nothing to fetch.
            installButton.setEnabled(build.managed() != null || !build.link().isBlank());
            // The callback receives the clicked button together with the pack.
            installButton.addActionListener(event -> install.accept(build, installButton));
            // GridBagLayout with default constraints centres the button column vertically and
            // keeps it at its preferred size.
            JPanel right = new JPanel(new GridBagLayout());
            right.setOpaque(false);
            // One column with as many rows as needed, so the install and select buttons share the
            // same width.
            JPanel buttons = new JPanel(new GridLayout(0, 1, 0, 6));
            buttons.setOpaque(false);
            buttons.add(installButton);
            if (main) {
                JButton selectButton = button(text("Вибрати збірку", "Select build"));
                selectButton.addActionListener(event -> select.accept(build));
                buttons.add(selectButton);
            }
            right.add(buttons);
            card.add(right, BorderLayout.EAST);
            cards.add(card);
            // A 10 px gap follows every card, including the last one.
            cards.add(Box.createVerticalStrut(10));
        }
        return page;
    }

    /**
     * Keys are the English loader names and values are their Ukrainian display names. Lookups in
     * loaderName match either side.
     */
    private static final Map<String, String> UKRAINIAN_LOADERS = Map.ofEntries(
            Map.entry("Vanilla", "Ваніла (без модів)"),
            Map.entry("Forge", "Фордж"),
            Map.entry("NeoForge", "Неофордж"),
            Map.entry("Fabric", "Фабрік"),
            Map.entry("Quilt", "Квілт"),
            Map.entry("LiteLoader", "Лайтлоудер"),
            Map.entry("Legacy Fabric", "Фабрік для старих версій"),
            Map.entry("Babric", "Бабрік"),
            Map.entry("Ornithe Fabric", "Орніт Фабрік"),
            Map.entry("Ornithe Quilt", "Орніт Квілт"),
            Map.entry("Rift", "Ріфт"),
            Map.entry("ModLoader", "Модлоудер"));

    /**
     * Matches case-insensitively against both the English and Ukrainian names and returns the pair
     * through text, so "fabric" or "Фабрік" both become the localized Fabric label. Matches are
     * exact, so at most one entry fits; unknown names come back unchanged.
     */
    private static String loaderName(String name) {
        for (Map.Entry<String, String> loader : UKRAINIAN_LOADERS.entrySet()) {
            if (name.equalsIgnoreCase(loader.getKey()) || name.equalsIgnoreCase(loader.getValue())) {
                return text(loader.getValue(), loader.getKey());
            }
        }
        return name;
    }

    private static String customBuildLabel() {
        return text("Власна збірка", "Personal build");
    }

    /**
     * Returns null on any failed check. The version must start with a letter or digit, use only
     * letters, digits, dot, plus, underscore or hyphen, and be at most 32 characters, so "1.20.1"
     * passes and "-1" does not.
     */
    private static Pack customPack(String name, String gameVersion, String loader, String source) {
        if (name.isBlank() || name.length() > 90 || loader.isBlank() || loader.length() > 40
                || !gameVersion.matches("[0-9A-Za-z][0-9A-Za-z.+_-]{0,31}")
                || source.length() > 700) return null;
        try {
            // Malformed sources make URI.create, or Path.of for odd file URIs, throw
            // IllegalArgumentException, which the catch turns into null.
            URI uri = URI.create(source);
            // Only local .mrpack files or plain https links are accepted
            if ("file".equalsIgnoreCase(uri.getScheme())) {
                if (uri.getAuthority() != null
                        || !Path.of(uri).getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".mrpack")) return null;
            } else if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
                    || uri.getUserInfo() != null) return null;
        } catch (IllegalArgumentException e) {
            return null;
        }
        // Builds a personal pack with no managed build and the personal-build label as its
        // description.
        return new Pack(name, gameVersion, loader, source, customBuildLabel(), null, true);
    }

    /**
     * A null managed value marks a plain downloadable pack. The shorter constructors default
     * managed to null and personal to false.
     */
    private record Pack(String name, String version, String loader, String link, String description, ManagedBuild managed, boolean personal) {
        Pack(String name, String version, String loader, String link, String description, ManagedBuild managed) {
            this(name, version, loader, link, description, managed, false);
        }
        Pack(String name, String version, String loader, String link, String description) {
            this(name, version, loader, link, description, null);
        }
        /**
         * A blank loader gives "Minecraft " plus the version. Otherwise the version and localized
         * loader are joined, and personal packs also get their name appended. For example, version
         * 1.20.1 with loader Fabric gives "1.20.1 · " followed by the localized Fabric label.
         */
        @Override public String toString() {
            String loaderName = loader.isBlank() ? "Minecraft " + version
                    : version + " \u00b7 " + loaderName(loader) + (personal ? " \u00b7 " + name : "");
            return loaderName;
        }
    }
}
