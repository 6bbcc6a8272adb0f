/*
 * Builds the launcher's server browser, which shows each known or sponsored Minecraft server as a
 * card with its status, players, tags, address and actions. Configured servers and sponsored
 * entries are merged by a normalized address key, so one address gets one card and sponsored
 * status follows the address. Ping results and the set of checked servers decide what each card
 * shows and how the list sorts. setPromotions loads the price text and sponsored entries from
 * properties. countVisiblePromotions then registers each sponsored card's impression value once,
 * when the card first scrolls into the viewport.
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
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public final class Launcher {
    private static final Color SURFACE = new Color(37, 55, 82);
    private static final Color GOLD = new Color(255, 184, 46);
    private static final Color ACCENT = new Color(118, 216, 240);
    private static final Color MUTED = new Color(185, 204, 228);
    private static final Color TEXT = new Color(241, 246, 253);
    /**
     * Chooses the number locale and currency label in setPromotions: uk-UA grouping and decimal
     * marks when true, English otherwise.
     */
    private static boolean ukrainian;

    /**
     * The name is the only display text, so a combo box of servers lists names rather than the
     * record's default field dump.
     */
    private record Server(String name, String address) {
        @Override
        public String toString() {
            return name;
        }
    }

    private static final class ServerBrowser {

        private record Promotion(Server server, String link, String impression) {}

        /**
         * Finds the first major.minor pair of one to three digits each that has no digit on either
         * side. For "Paper 1.20.4" it yields "1.20": after "20" the next character is '.', so the
         * lookahead passes. A four-digit run such as "1234.5" is rejected.
         */
        private static final Pattern RELEASE_SERIES = Pattern.compile("(?<![0-9])[0-9]{1,3}\\.[0-9]{1,3}(?![0-9])");
        private final JScrollPane list = Launcher.scroll(rows);
        /**
         * Its parent is only made visible when setPromotions receives a complete, well-formed
         * price.
         */
        private final JLabel promotionPrice = Launcher.label("");
        /**
         * Starts with just the all-versions entry; updateVersions replaces the model once series
         * are known.
         */
        private final JComboBox<String> version = new JComboBox<>(new String[]{allVersions()});
        /**
         * Keyed by addressKey and kept in insertion order, so sponsored entries that are not
         * configured are appended to serverEntries in properties order.
         */
        private final Map<String, Promotion> promoted = new LinkedHashMap<>();
        /**
         * Maps each rendered sponsored card to its impression value, for the viewport check in
         * countVisiblePromotions.
         */
        private final Map<Component, String> visiblePromotions = new LinkedHashMap<>();
        /**
         * Impression values already registered; Set.add returning false is what stops a second
         * registration.
         */
        private final Set<String> countedPromotions = new HashSet<>();
        private final JFrame window;
        private final JComboBox<Server> picker;
        private final List<Server> servers;
        /**
         * Keyed by the Server record, which compares name and address, so a promoted and a
         * configured entry with different names keep separate results.
         */
        private final Map<Server, ServerStatus.Result> results = new HashMap<>();
        /**
         * Servers whose check has finished; a member with no entry in results is shown as not
         * responding rather than still checking.
         */
        private final Set<Server> checked = new HashSet<>();

        /**
         * Lays a card out as four GridBag columns: identity, activity, address and actions.
         * Sponsorship is decided by the address key, so it changes the fill, border, badge and
         * Connect colours.
         */
        private JPanel serverCard(Server server, ServerStatus.Result result) {
            boolean sponsored = isPromoted(server);
            JPanel card = Launcher.roundedPanel(new GridBagLayout(),
                    sponsored ? new Color(23, 51, 70, 246) : new Color(29, 43, 58, 244),
                    sponsored ? new Color(74, 158, 185, 162) : new Color(126, 159, 188, 68));
            card.setBorder(BorderFactory.createEmptyBorder(13, 12, 13, 12));
            JLabel icon = Launcher.label("");
            icon.setHorizontalAlignment(SwingConstants.CENTER);
            icon.setForeground(Launcher.ACCENT);
            // Uses the server's own icon scaled to 36x36 when the result carries one, otherwise a
            // generic glyph.
            if (result != null && result.icon() != null) {
                icon.setIcon(new ImageIcon(result.icon().getScaledInstance(36, 36, Image.SCALE_SMOOTH)));
            } else {
                icon.setIcon(Launcher.glyphIcon("servers"));
            }
            JPanel iconBox = Launcher.roundedPanel(new BorderLayout(), new Color(42, 63, 83));
            iconBox.setPreferredSize(new Dimension(48, 48));
            iconBox.add(icon);
            JPanel identity = new JPanel(new BorderLayout(9, 0));
            identity.setOpaque(false);
            JPanel iconHolder = new JPanel(new GridBagLayout());
            iconHolder.setOpaque(false);
            iconHolder.add(iconBox);
            identity.add(iconHolder, BorderLayout.WEST);
            JPanel details = new JPanel(new GridLayout(3, 1, 0, 3));
            details.setOpaque(false);
            JPanel titleRow = new JPanel();
            titleRow.setLayout(new BoxLayout(titleRow, BoxLayout.X_AXIS));
            titleRow.setOpaque(false);
            JLabel name = Launcher.label(server.name());
            name.setToolTipText(Launcher.text("\u0421\u0435\u0440\u0432\u0435\u0440", "Server") + " \u00b7 "
                    + server.name());
            name.setFont(name.getFont().deriveFont(Font.BOLD, 13.0F));
            // A zero minimum width with the preferred width as maximum lets BoxLayout shrink a
            // long name but never stretch it.
            name.setMinimumSize(new Dimension(0, name.getPreferredSize().height));
            name.setMaximumSize(name.getPreferredSize());
            titleRow.add(name);
            Set<Category> categories = categories(server);
            JPanel badge = null;
            // Only one badge is shown. Sponsorship outranks the ANARCHY category, which outranks
            // SKYBLOCK.
            if (sponsored) {
                badge = tag(Launcher.text("\u0422\u041e\u041f \u00b7 \u0420\u0415\u041a\u041b\u0410\u041c\u0410",
                        "TOP \u00b7 SPONSORED"), new Color(76, 67, 49), Launcher.GOLD);
            } else if (categories.contains(Category.ANARCHY)) {
                badge = tag("ANARCHY", new Color(80, 52, 48), new Color(242, 163, 132));
            } else if (categories.contains(Category.SKYBLOCK)) {
                badge = tag("SKYBLOCK", new Color(42, 76, 101), Launcher.ACCENT);
            }
            if (badge != null) {
                badge.setMaximumSize(badge.getPreferredSize());
                titleRow.add(Box.createHorizontalStrut(5));
                titleRow.add(badge);
            }
            titleRow.add(Box.createHorizontalGlue());
            details.add(titleRow);
            JPanel versionRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
            versionRow.setOpaque(false);
            if (result != null && !result.version().isBlank()) {
                String serverVersion = result.version();
                // Long version strings are cut to 25 code points plus an ellipsis
                JComponent versionTag = tag(serverVersion.codePointCount(0, serverVersion.length()) > 26
                        ? serverVersion.substring(0, serverVersion.offsetByCodePoints(0, 25)) + "\u2026"
                        : serverVersion, new Color(37, 58, 75), Launcher.MUTED);
                versionTag.setToolTipText("Minecraft \u00b7 " + serverVersion);
                versionRow.add(versionTag);
            }
            details.add(versionRow);
            // Three states: a result shows online with latency, a checked server with no result
            // shows no response, and anything else shows the checking text.
            JLabel status = Launcher.label(result != null
                    ? Launcher.text("\u25cf \u041e\u043d\u043b\u0430\u0439\u043d", "\u25cf Online") + "  \u00b7  "
                    + result.milliseconds() + Launcher.text(" \u043c\u0441", " ms")
                    : checked.contains(server)
                    ? Launcher.text("\u25cf \u041d\u0435\u043c\u0430\u0454 \u0432\u0456\u0434\u043f\u043e\u0432\u0456\u0434\u0456",
                    "\u25cf No response")
                    : Launcher.text("\u041f\u0435\u0440\u0435\u0432\u0456\u0440\u043a\u0430\u2026", "Checking\u2026"));
            status.setFont(status.getFont().deriveFont(Font.PLAIN, 11.0F));
            // Green only when a result exists; both the failed and pending states use the muted
            // colour.
            status.setForeground(result == null ? Launcher.MUTED : new Color(104, 221, 168));
            if (result != null && !result.description().isBlank()) {
                status.setToolTipText(Launcher.text("\u041e\u043f\u0438\u0441", "Description") + " \u00b7 "
                        + result.description());
            }
            details.add(status);
            identity.add(details);
            addCell(card, identity, 0, 255, 0.38);
            addCell(card, serverActivity(server, result), 1, 165, 0.24);
            JPanel addressBox = Launcher.roundedPanel(new BorderLayout(), new Color(39, 57, 76));
            JTextField field = new JTextField(server.address());
            styleServerField(field, 8);
            // Read-only but still selectable, so the address can be copied by hand as well as with
            // the copy button.
            field.setEditable(false);
            field.setToolTipText(Launcher.text("\u0410\u0434\u0440\u0435\u0441\u0430", "Address") + " \u00b7 "
                    + server.address());
            field.getAccessibleContext()
                    .setAccessibleName(Launcher.text("\u0410\u0434\u0440\u0435\u0441\u0430 \u0441\u0435\u0440\u0432\u0435\u0440\u0430",
                    "Server address"));
            addressBox.add(field);
            JButton copy = compactButton("", "copy", Launcher.SURFACE, Launcher.MUTED);
            copy.setToolTipText(Launcher.text("\u041a\u043e\u043f\u0456\u044e\u0432\u0430\u0442\u0438 IP", "Copy IP"));
            copy.getAccessibleContext().setAccessibleName(copy.getToolTipText());
            copy.addActionListener(event -> Launcher.copyAddress(window, server));
            addressBox.add(copy, BorderLayout.EAST);
            addCell(card, addressBox, 2, 135, 0.38);
            JPanel actions = new JPanel(new GridLayout(0, 1, 0, 4));
            actions.setOpaque(false);
            JButton connect = compactButton(Launcher.text("\u041f\u0456\u0434\u043a\u043b\u044e\u0447\u0438\u0442\u0438\u0441\u044f",
                    "Connect"), "play", sponsored ? Launcher.GOLD : new Color(48, 88, 130),
                    sponsored ? new Color(55, 35, 12) : Launcher.TEXT);
            // Before connecting, selects the configured server with the same address key, so a
            // sponsored duplicate under another name still selects the configured entry. If none
            // matches, the picker is left unchanged.
            connect.addActionListener(event -> {
                servers.stream().filter(known -> addressKey(known).equals(addressKey(server))).findFirst()
                        .ifPresent(picker::setSelectedItem);
                Launcher.connect(window, server);
            });
            actions.add(connect);
            Promotion promotion = promoted.get(addressKey(server));
            // The About button appears only for sponsored entries that supplied a link property.
            if (promotion != null && promotion.link() != null) {
                JButton about = compactButton(Launcher.text("\u041f\u0440\u043e \u0441\u0435\u0440\u0432\u0435\u0440",
                        "About server"), null, Launcher.SURFACE, Launcher.MUTED);
                about.addActionListener(event -> Launcher.open(window, promotion.link()));
                actions.add(about);
            }
            // The actions column is at least 136 pixels, widened when the stacked buttons need
            // more, and takes no extra width.
            addCell(card, actions, 3, Math.max(136, actions.getPreferredSize().width + 6), 0.0);
            return card;
        }

        /**
         * Builds the middle column: a player count with optional initials, a fill bar for
         * connected over slots, and a row of category and keyword tags.
         */
        private JPanel serverActivity(Server server, ServerStatus.Result result) {
            JPanel panel = new JPanel(new BorderLayout(0, 5));
            panel.setOpaque(false);
            JPanel summary = new JPanel(new BorderLayout(5, 0));
            summary.setOpaque(false);
            // A negative connected count means unknown, so a dash is shown and the bar stays
            // empty. Slots are appended only when positive, e.g. "12 / 100 players".
            boolean hasCount = result != null && result.connected() >= 0;
            String players = hasCount ? Integer.toString(result.connected()) : "\u2014";
            if (hasCount && result.slots() > 0) {
                players = players + " / " + result.slots();
            }
            JLabel count = Launcher.label(players
                    + (hasCount ? Launcher.text(" \u0433\u0440\u0430\u0432\u0446\u0456\u0432", " players") : ""));
            count.setFont(count.getFont().deriveFont(Font.BOLD, 12.0F));
            summary.add(count);
            // One initial per sampled player name, with the full name as tooltip and accessible
            // name.
            if (result != null && !result.sample().isEmpty()) {
                JPanel sample = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 0));
                sample.setOpaque(false);
                for (String player : result.sample()) {
                    JComponent initial = tag(player.substring(0, 1).toUpperCase(Locale.ROOT), new Color(52, 77, 98),
                            Launcher.TEXT);
                    initial.setToolTipText(player);
                    initial.getAccessibleContext().setAccessibleName(player);
                    sample.add(initial);
                }
                summary.add(sample, BorderLayout.EAST);
                // Hide the player initials when they don't fit beside the count
                summary.addComponentListener(new ComponentAdapter() {
                    @Override
                    public void componentResized(ComponentEvent event) {
                        // Runs on every resize and needs room for both preferred widths plus the
                        // 5-pixel gap of the summary layout.
                        sample.setVisible(summary.getWidth()
                                >= count.getPreferredSize().width + sample.getPreferredSize().width + 5);
                    }
                });
            }
            panel.add(summary, BorderLayout.NORTH);
            // Capped at 1.0 so an over-full server fills the bar exactly. For example, 150 of 100
            // gives 1.0 and 12 of 100 gives 0.12.
            double ratio = hasCount && result.slots() > 0 ? Math.min(1.0, (double) result.connected() / result.slots())
                    : 0.0;
            JComponent bar = new JComponent() {
                @Override
                protected void paintComponent(Graphics graphics) {
                    Graphics2D g = (Graphics2D) graphics.create();
                    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    g.setColor(new Color(49, 68, 86));
                    g.fillRoundRect(0, 0, getWidth(), 6, 6, 6);
                    // A non-zero ratio always paints at least 2 pixels, and the gradient's end
                    // point is kept at least 1, so a tiny fraction is still visible.
                    if (ratio > 0.0) {
                        g.setPaint(new GradientPaint(0.0F, 0.0F, new Color(63, 174, 220),
                                Math.max(1.0F, (float) (getWidth() * ratio)), 0.0F, new Color(79, 214, 154)));
                        g.fillRoundRect(0, 0, Math.max(2, (int) Math.round(getWidth() * ratio)), 6, 6, 6);
                    }
                    g.dispose();
                }
            };
            bar.setPreferredSize(new Dimension(1, 6));
            panel.add(bar);
            JPanel tagRow = new JPanel();
            tagRow.setLayout(new BoxLayout(tagRow, BoxLayout.X_AXIS));
            tagRow.setOpaque(false);
            // TOP is left out here because sponsorship already has its own badge. Keyword tags
            // come from the lower-cased terms, so "PvP" or "PVP" in a description both match.
            List<String> tags = new ArrayList<>(categories(server).stream().filter(category -> category != Category.TOP)
                    .map(Category::title).toList());
            String terms = terms(server);
            if (terms.contains("pvp")) {
                tags.add("PvP");
            }
            if (terms.contains("econom") || terms.contains("\u0435\u043a\u043e\u043d\u043e\u043c")) {
                tags.add(Launcher.text("\u0415\u043a\u043e\u043d\u043e\u043c\u0456\u043a\u0430", "Economy"));
            }
            if (terms.contains("quest") || terms.contains("\u043a\u0432\u0435\u0441\u0442")) {
                tags.add(Launcher.text("\u041a\u0432\u0435\u0441\u0442\u0438", "Quests"));
            }
            for (String title : tags) {
                JPanel tag = tag(title, new Color(36, 56, 72), Launcher.MUTED);
                tag.setMaximumSize(tag.getPreferredSize());
                tagRow.add(tag);
                tagRow.add(Box.createHorizontalStrut(4));
            }
            if (!tags.isEmpty()) {
                tagRow.setToolTipText(String.join(" \u00b7 ", tags));
            }
            tagRow.add(Box.createHorizontalGlue());
            // A width of 1 lets the BorderLayout stretch the row while the height stays at one tag
            // line.
            tagRow.setPreferredSize(new Dimension(1, 19));
            panel.add(tagRow, BorderLayout.SOUTH);
            return panel;
        }

        /**
         * Places a component in the given column of the card's single row. It overrides only the
         * preferred width and keeps the component's height. Every column except the last (3) gets
         * an 11-pixel right gap. weightx decides how spare width is split.
         */
        private static void addCell(JPanel panel, JComponent component, int gridx, int width, double weightx) {
            GridBagConstraints constraints = new GridBagConstraints();
            constraints.gridx = gridx;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.weightx = weightx;
            constraints.insets = new Insets(0, 0, 0, gridx == 3 ? 0 : 11);
            component.setPreferredSize(new Dimension(width, component.getPreferredSize().height));
            panel.add(component, constraints);
        }

        /**
         * Small rounded pill with 10-point text, used for badges, version labels, player initials
         * and category tags.
         */
        private static JPanel tag(String text, Color background, Color foreground) {
            JPanel panel = Launcher.roundedPanel(new BorderLayout(), background);
            JLabel label = Launcher.label(text);
            label.setForeground(foreground);
            label.setFont(label.getFont().deriveFont(Font.PLAIN, 10.0F));
            label.setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));
            panel.add(label);
            return panel;
        }

        /**
         * Configured servers come first and keep their order. Sponsored entries are appended only
         * when their address key is new, so a configured server always wins over a promotion with
         * the same address. The returned list is unmodifiable.
         */
        private List<Server> serverEntries() {
            LinkedHashMap<String, Server> entries = new LinkedHashMap<>();
            for (Server server : servers) {
                entries.putIfAbsent(addressKey(server), server);
            }
            promoted.forEach((key, promotion) -> entries.putIfAbsent(key, promotion.server()));
            return List.copyOf(entries.values());
        }

        private Comparator<Server> serverOrder() {
            Comparator<Server> comparator;
            // Index 1 sorts by latency ascending, with unchecked servers last through
            // Long.MAX_VALUE. Index 2 sorts by name, ignoring case. Any other index sorts by
            // player count descending.
            switch (sort.getSelectedIndex()) {
                case 1:
                    comparator = Comparator.comparingLong((Server server) -> results.containsKey(server)
                            ? results.get(server).milliseconds() : Long.MAX_VALUE);
                    break;
                case 2:
                    comparator = Comparator.comparing(Server::name, String.CASE_INSENSITIVE_ORDER);
                    break;
                default:
                    // Unchecked servers score -1 and negative counts are raised to 0, so after
                    // reversing, servers with results, even empty ones, come before those without.
                    comparator = Comparator.comparingInt((Server server) -> results.containsKey(server)
                            ? Math.max(0, results.get(server).connected()) : -1).reversed();
                    break;
            }
            return comparator;
        }

        /**
         * Text searched for categories and keywords: name, address and, once a result exists,
         * version and description. Lower-casing with Locale.ROOT keeps matching the same in every
         * default locale.
         */
        private String terms(Server server) {
            ServerStatus.Result result = results.get(server);
            return (server.name() + " " + server.address()
                    + (result == null ? "" : " " + result.version() + " " + result.description()))
                    .toLowerCase(Locale.ROOT);
        }

        private Set<Category> categories(Server server) {
            EnumSet<Category> categories = EnumSet.noneOf(Category.class);
            String terms = terms(server);
            for (Category category : Category.values()) {
                // Categories without a pattern are skipped; TOP is added only through promotion.
                if (category.key != null && category.key.matcher(terms).find()) {
                    categories.add(category);
                }
            }
            if (isPromoted(server)) {
                categories.add(Category.TOP);
            }
            return categories;
        }

        private boolean isPromoted(Server server) {
            return promoted.containsKey(addressKey(server));
        }

        // Lower-cased address without the default Minecraft port
        private static String addressKey(Server server) {
            String address = server.address().strip().toLowerCase(Locale.ROOT);
            return address.endsWith(":25565") ? address.substring(0, address.length() - ":25565".length()) : address;
        }

        /**
         * Returns the release series from the pinged version, or an empty string when there is no
         * result or no match.
         */
        private String series(Server server) {
            ServerStatus.Result result = results.get(server);
            if (result == null) {
                return "";
            }
            Matcher matcher = RELEASE_SERIES.matcher(result.version());
            return matcher.find() ? matcher.group() : "";
        }

        private static String allVersions() {
            return Launcher.text("\u0423\u0441\u0456 \u0432\u0435\u0440\u0441\u0456\u0457", "All versions");
        }

        private void updateVersions() {
            // Sorts by major, then minor, with reversed() applied to the whole chain, so the
            // newest is first: 1.21, 1.20, 1.8. Only strings matched by RELEASE_SERIES reach here,
            // so both parts parse as integers.
            List<String> versions = serverEntries().stream().map(this::series).filter(value -> !value.isEmpty()).distinct()
                    .sorted(Comparator.comparingInt((String value) -> Integer.parseInt(value.split("\\.")[0]))
                    .thenComparingInt(value -> Integer.parseInt(value.split("\\.")[1])).reversed()).toList();
            Object selectedItem = version.getSelectedItem();
            DefaultComboBoxModel<String> model = new DefaultComboBoxModel<>();
            model.addElement(allVersions());
            for (String value : versions) {
                model.addElement(value);
            }
            // The previous choice is kept only if its series still exists. Otherwise the new model
            // keeps its first element, the all-versions entry, selected.
            if (versions.contains(selectedItem)) {
                model.setSelectedItem(selectedItem);
            }
            version.setModel(model);
        }

        // Registers each sponsored card once, the first time it scrolls into view
        private void countVisiblePromotions() {
            // A list that is not showing counts nothing, so cards in a hidden window are never
            // registered.
            if (!list.isShowing()) {
                return;
            }
            Rectangle viewRect = list.getViewport().getViewRect();
            for (Map.Entry<Component, String> entry : visiblePromotions.entrySet()) {
                if (viewRect.intersects(entry.getKey().getBounds())
                        && countedPromotions.add(entry.getValue())) {
                    Launcher.registerImpression(entry.getValue());
                }
            }
        }

        /**
         * Applies sponsored listings and pricing from a properties source. Price text is set only
         * when every price field is well formed. Sponsored entries are merged into promoted before
         * render and refresh run.
         */
        private void setPromotions(Properties properties) {
            String amount = properties.getProperty("promotion.amount", "");
            String currency = properties.getProperty("promotion.currency", "");
            String days = properties.getProperty("promotion.days", "");
            // The amount allows up to ten integer and four fraction digits, the currency must be
            // three upper-case letters, and the days must be exactly 7 or 30. For example, amount
            // "150.5", currency "EUR" and days "30" give "from 150.5 EUR / 30 days" in English.
            if (promotionPrice.getParent() != null && amount.matches("[0-9]{1,10}(\\.[0-9]{1,4})?")
                    && currency.matches("[A-Z]{3}") && ("7".equals(days) || "30".equals(days))) {
                NumberFormat numberFormat = NumberFormat.getNumberInstance(Launcher.ukrainian
                        ? Locale.forLanguageTag("uk-UA") : Locale.ENGLISH);
                numberFormat.setMaximumFractionDigits(4);
                // Only UAH under the Ukrainian setting is swapped for a local label; every other
                // currency keeps its code.
                String currencyName = Launcher.ukrainian && currency.equals("UAH") ? "\u0433\u0440\u043d" : currency;
                promotionPrice.setText(Launcher.text("\u0432\u0456\u0434 ", "from ")
                        + numberFormat.format(new BigDecimal(amount)) + " " + currencyName + " / " + days
                        + Launcher.text(" \u0434\u043d\u0456\u0432", " days"));
                promotionPrice.getParent().setVisible(true);
            }
            // Entries are sponsored.N.0 (name), .1 (address), .2 (link), .3 (impression)
            for (int i = 0; i < 100; i++) {
                String prefix = "sponsored." + i + ".";
                String name = properties.getProperty(prefix + "0");
                String address = properties.getProperty(prefix + "1");
                // Reading stops at the first index missing a name or address, so numbering must be
                // contiguous from 0, and at most 100 entries are read.
                if (name == null || address == null) {
                    break;
                }
                // A blank address is skipped but does not end the loop.
                if (!address.isBlank()) {
                    Server server = new Server(name, address);
                    // putIfAbsent keeps the first promotion for an address, both within one call
                    // and across repeated calls. The link and impression may be null.
                    promoted.putIfAbsent(addressKey(server),
                            new Promotion(server, properties.getProperty(prefix + "2"), properties.getProperty(prefix + "3")));
                }
            }
            render();
            refresh();
        }
    }
}
