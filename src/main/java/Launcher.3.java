/*
 * Builds a Swing server browser for a game launcher: a searchable, filterable and sortable list of
 * server cards in a vertically scrolling column, with category toggles, a version filter and an
 * optional promotion banner. The ServerBrowser constructor merges servers remembered in user
 * preferences into the shared server list and picker. It then wires the search, sort, version and
 * category controls so that every change calls render, which rebuilds all rows from scratch.
 * refresh starts one background status check per unchecked server. Each completion stores its
 * result, notifies the featured-server callback, updates versions and renders again.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.HierarchyEvent;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.prefs.Preferences;
import java.util.regex.Pattern;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public final class Launcher {
    /**
     * EDGE has an alpha of 92 out of 255, so dividers drawn with it blend with the dark panels
     * behind them instead of showing as solid lines.
     */
    private static final Color EDGE = new Color(124, 162, 196, 92);
    private static final Color TEXT = new Color(241, 246, 253);
    private static final Color MUTED = new Color(185, 204, 228);
    private static final Color GOLD = new Color(255, 184, 46);

    /**
     * toString returns only the name, so combo boxes show names. Record equality covers both name
     * and address, and results, checked and pending are keyed on that equality.
     */
    private record Server(String name, String address) {
        @Override public String toString() { return name; }
    }

    // Rows follow the viewport's width and scroll vertically only.
    private static final class Column extends JPanel implements Scrollable {
        Column() {
            super(new StackLayout());
        }
        @Override public Dimension getPreferredScrollableViewportSize() {
            return getPreferredSize();
        }
        /**
         * Every wheel or arrow step scrolls a fixed 18 pixels, whatever the orientation or
         * direction.
         */
        @Override public int getScrollableUnitIncrement(Rectangle area, int orientation, int direction) {
            return 18;
        }
        /**
         * A page scroll moves one viewport height minus one unit step, so 18 pixels of the
         * previous page stay in view. A 300-pixel viewport pages by 282. The max keeps the step at
         * 18 or more when the viewport is very short.
         */
        @Override public int getScrollableBlockIncrement(Rectangle area, int orientation, int direction) {
            return Math.max(18, area.height - 18);
        }
        @Override public boolean getScrollableTracksViewportWidth() {
            return true;
        }
        /**
         * Returning false lets the column grow taller than the viewport, which is what makes the
         * vertical scrollbar appear.
         */
        @Override public boolean getScrollableTracksViewportHeight() {
            return false;
        }
    }

    private static final class ServerBrowser {
        /**
         * Each category has a caption and an optional pattern. ALL and TOP have no pattern, so key
         * is null for them and any code that matches on key must handle them separately. The
         * patterns are compiled without flags and are case-sensitive as written.
         */
        private enum Category {
            ALL("Усі", null),
            SURVIVAL("Survival", "survival|вижив"),
            ANARCHY("Anarchy", "anarchy|анарх"),
            SKYBLOCK("SkyBlock", "sky[- ]?block|скайблок"),
            VANILLA("Ваніла", "vanilla|ваніл"),
            MODDED("З модами", "modded|fabric|forge|quilt|з модами|фабрік|фордж|квілт"),
            TOP("VIP / Топ", null);

            final String caption;
            final Pattern key;

            Category(String caption, String regex) {
                this.caption = caption;
                this.key = regex == null ? null : Pattern.compile(regex);
            }

            /**
             * ALL, VANILLA, MODDED and TOP pass their caption together with an English wording to
             * text, while the others return caption unchanged. render matches search queries
             * against this title and shows it on the toggle buttons.
             */
            String title() {
                return switch (this) {
                    case ALL -> text(caption, "All");
                    case VANILLA -> text(caption, "Vanilla");
                    case MODDED -> text(caption, "Modded");
                    case TOP -> text(caption, "VIP / Top");
                    default -> caption;
                };
            }
        }

        /**
         * render records the impression value of every promoted row it draws, keyed by that row's
         * component.
         */
        private record Promotion(Server server, String link, String impression) {}

        /**
         * Matches a bare major.minor pair of one to three digits each, and the lookarounds forbid
         * a digit on either side. In "1.20.4" it matches "1.20", because the next character is a
         * dot. In "12345.6" it finds no match.
         */
        private static final Pattern RELEASE_SERIES =
                Pattern.compile("(?<![0-9])[0-9]{1,3}\\.[0-9]{1,3}(?![0-9])");
        private final JFrame window;
        private final JComboBox<Server> picker;
        private final List<Server> servers;
        private final Preferences saved;
        /**
         * Holds the latest successful status per server. A failed check removes the entry, so a
         * server that is in checked but absent here had a failed check.
         */
        private final Map<Server, ServerStatus.Result> results = new HashMap<>();
        /**
         * A server enters checked once its worker finishes, whether the check succeeded or failed,
         * so refresh never checks it again.
         */
        private final Set<Server> checked = new HashSet<>();
        /**
         * pending.add returns false for a server whose check is still running, which stops refresh
         * from starting a second worker for it.
         */
        private final Set<Server> pending = new HashSet<>();
        private final JPanel view = roundedPanel(new BorderLayout(0, 10), new Color(20, 32, 45, 223));
        private final JPanel rows = new Column();
        private final JScrollPane list = scroll(rows);
        private final JComboBox<String> sort = new JComboBox<>(new String[] {
                text("За онлайном", "Most players"),
                text("За пінгом", "Lowest ping"),
                text("За назвою", "By name")});
        private final JLabel promotionPrice = label("");
        private final JComboBox<String> version = new JComboBox<>(new String[] {allVersions()});
        private final Map<Category, JToggleButton> categoryButtons = new EnumMap<>(Category.class);
        private final Map<String, Promotion> promoted = new LinkedHashMap<>();
        /**
         * Rebuilt on every render; it maps each drawn promoted row to its impression value.
         */
        private final Map<Component, String> visiblePromotions = new LinkedHashMap<>();
        private final Set<String> countedPromotions = new HashSet<>();
        /**
         * When the field is empty it paints a placeholder hint over the normal rendering. Typed
         * text suppresses the hint through the early return.
         */
        private final JTextField search = new JTextField() {
            @Override protected void paintComponent(Graphics graphics) {
                super.paintComponent(graphics);
                if (!getText().isEmpty()) {
                    return;
                }
                // Drawing happens on a copy of the Graphics, so the antialiasing hint and colour
                // do not carry over into later painting. The copy is disposed at the end.
                Graphics2D g = (Graphics2D) graphics.create();
                g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                g.setColor(MUTED);
                FontMetrics metrics = g.getFontMetrics();
                String hint = text("Пошук сервера за назвою, IP-адресою або тегом…",
                        "Search by name, IP address, or tag…");
                // If the full hint plus 4 pixels of margin is wider than the field, the shorter
                // hint is used instead.
                if (metrics.stringWidth(hint) + 4 > getWidth()) {
                    hint = text("Назва, IP або тег…", "Name, IP, or tag…");
                }
                // Centres the text vertically. With a height of 28, a font height of 16 and an
                // ascent of 12, the baseline is (28 - 16) / 2 + 12 = 18.
                g.drawString(hint, 2, (getHeight() - metrics.getHeight()) / 2 + metrics.getAscent());
                g.dispose();
            }
        };
        private Category selectedCategory = Category.ALL;
        private Server featured;
        private Consumer<ServerStatus.Result> featuredStatus;

        /**
         * Only the latest server and callback are kept. If the server has already been checked,
         * the callback fires at once with the stored result, which is null after a failed check.
         * Otherwise it fires when the worker started by refresh completes.
         */
        void feature(Server server, Consumer<ServerStatus.Result> status) {
            featured = server;
            featuredStatus = status;
            if (checked.contains(server)) {
                status.accept(results.get(server));
            }
        }

        ServerBrowser(JFrame owner, JComboBox<Server> picker, List<Server> servers, boolean addPromotions) {
            window = owner;
            this.picker = picker;
            this.servers = servers;
            // Each window title gets its own preferences node, named by the title's hashCode in
            // unsigned hex (a hash of -1 gives "ffffffff"). Titles with equal hashes therefore
            // share a saved list.
            saved = Preferences.userNodeForPackage(Launcher.class).node("play-game-servers")
                    .node(Integer.toUnsignedString(owner.getTitle().hashCode(), 16));
            // Reads saved slots address0 to address11. It skips empty slots and any address
            // already in the list, compared case-insensitively, so no duplicates are added. The
            // name falls back to the address when no name is stored. Each server is added to both
            // servers and picker to keep them in step, which means the list passed in must be
            // mutable.
            for (int index = 0; index < 12; index++) {
                String address = saved.get("address" + index, "");
                if (!address.isEmpty() && servers.stream().noneMatch(
                        server -> server.address().equalsIgnoreCase(address))) {
                    Server server = new Server(saved.get("name" + index, address), address);
                    servers.add(server);
                    picker.addItem(server);
                }
            }

            view.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
            JPanel header = new JPanel(new BorderLayout(0, 8));
            header.setOpaque(false);
            JPanel topLine = new JPanel(new BorderLayout(9, 0));
            topLine.setOpaque(false);
            JPanel searchBox = roundedPanel(new BorderLayout(7, 0), new Color(39, 56, 74));
            searchBox.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 8));
            JLabel searchIcon = label("");
            searchIcon.setIcon(glyphIcon("search"));
            searchIcon.setForeground(MUTED);
            searchBox.add(searchIcon, BorderLayout.WEST);
            styleServerField(search, 2);
            search.getAccessibleContext().setAccessibleName(text("Пошук сервера", "Find a server"));
            searchBox.add(search);
            topLine.add(searchBox);
            JPanel controls = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
            controls.setOpaque(false);
            controls.add(selector(text("Сортування", "Sort"), sort, 145));
            controls.add(selector(text("Версія", "Version"), version, 132));
            JButton add = compactButton(text("Додати сервер", "Add server"), "plus", new Color(36, 116, 164), TEXT);
            add.addActionListener(event -> addServer());
            controls.add(add);
            topLine.add(controls, BorderLayout.EAST);
            header.add(topLine, BorderLayout.NORTH);

            JPanel categoryLine = new JPanel(new FlowLayout(FlowLayout.LEFT, 7, 1));
            categoryLine.setOpaque(false);
            ButtonGroup group = new ButtonGroup();
            for (Category category : Category.values()) {
                // Without promotions, TOP gets no button and no categoryButtons entry, so render
                // neither shows nor labels it.
                if (category == Category.TOP && !addPromotions) {
                    continue;
                }
                boolean top = category == Category.TOP;
                JToggleButton button = new JToggleButton(category.title());
                styleButton(button, top ? new Color(76, 63, 42) : new Color(40, 58, 76), top ? GOLD : TEXT);
                button.setFont(button.getFont().deriveFont(Font.BOLD, 11f));
                button.setBorder(BorderFactory.createEmptyBorder(7, 10, 7, 10));
                if (top) {
                    addIcon(button, "star");
                }
                // The ButtonGroup makes the toggles mutually exclusive. ALL starts selected to
                // match the initial value of selectedCategory.
                button.setSelected(category == Category.ALL);
                group.add(button);
                categoryLine.add(button);
                categoryButtons.put(category, button);
                button.addActionListener(event -> {
                    selectedCategory = category;
                    render();
                });
            }
            header.add(categoryLine);
            JPanel raisedDivider = new JPanel();
            raisedDivider.setBackground(EDGE);
            raisedDivider.setPreferredSize(new Dimension(1, 1));
            header.add(raisedDivider, BorderLayout.SOUTH);
            view.add(header, BorderLayout.NORTH);

            rows.setOpaque(false);
            list.setOpaque(false);
            list.getViewport().setOpaque(false);
            // Scrolling, resizing, and the list being shown or hidden all change which rows are on
            // screen, so each of these triggers countVisiblePromotions.
            list.getViewport().addChangeListener(event -> countVisiblePromotions());
            list.addHierarchyListener(event -> {
                if ((event.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) {
                    countVisiblePromotions();
                }
            });
            view.add(list);
            if (addPromotions) {
                view.add(promotionBanner(), BorderLayout.SOUTH);
            }

            // Every insertion, removal or attribute change in the search text rebuilds the list,
            // so filtering follows each keystroke.
            search.getDocument().addDocumentListener(new DocumentListener() {
                @Override public void insertUpdate(DocumentEvent event) { render(); }
                @Override public void removeUpdate(DocumentEvent event) { render(); }
                @Override public void changedUpdate(DocumentEvent event) { render(); }
            });
            sort.addActionListener(event -> render());
            version.addActionListener(event -> render());
            // This first render runs before any status is known, so every card receives a null
            // result.
            render();
        }

        /**
         * The font and border are set after styleButton, so they replace any that styleButton
         * applied. A null icon leaves the button with text only.
         */
        private static JButton compactButton(String label, String icon, Color fill, Color text) {
            JButton button = new JButton(label);
            styleButton(button, fill, text);
            if (icon != null) {
                addIcon(button, icon);
            }
            button.setFont(button.getFont().deriveFont(Font.BOLD, 11f));
            button.setBorder(BorderFactory.createEmptyBorder(6, 9, 6, 9));
            return button;
        }

        private static void styleServerField(JTextField field, int horizontalPadding) {
            field.setOpaque(false);
            field.setForeground(TEXT);
            field.setCaretColor(TEXT);
            field.setFont(field.getFont().deriveFont(Font.PLAIN, 12f));
            field.setBorder(BorderFactory.createEmptyBorder(5, horizontalPadding, 5, horizontalPadding));
        }

        /**
         * setLabelFor ties the caption to the combo box for accessibility. The combo box keeps the
         * given width at a fixed height of 28.
         */
        private static JPanel selector(String title, JComboBox<String> combo, int width) {
            JPanel box = roundedPanel(new BorderLayout(3, 0), new Color(33, 49, 65));
            box.setBorder(BorderFactory.createEmptyBorder(1, 8, 1, 5));
            JLabel label = label(title);
            label.setForeground(MUTED);
            label.setFont(label.getFont().deriveFont(Font.PLAIN, 11f));
            label.setLabelFor(combo);
            box.add(label, BorderLayout.WEST);
            styleSelect(combo);
            combo.setFont(combo.getFont().deriveFont(Font.BOLD, 11f));
            combo.setBorder(BorderFactory.createEmptyBorder());
            combo.setPreferredSize(new Dimension(width, 28));
            box.add(combo);
            return box;
        }

        /**
         * The price badge starts hidden and promotionPrice starts with empty text, so the banner
         * shows only the title and the plans button until something else fills them.
         */
        private JPanel promotionBanner() {
            JPanel panel = roundedPanel(new BorderLayout(10, 0),
                    new Color(29, 55, 72), new Color(72, 58, 34), new Color(170, 140, 83, 140));
            panel.setBorder(BorderFactory.createEmptyBorder(7, 10, 7, 10));
            JLabel text = brandLabel(Launcher.text("Просування серверів Serverhub.example", "Serverhub.example server promotion"));
            text.setForeground(TEXT);
            text.setIcon(glyphIcon("star"));
            text.setIconTextGap(8);
            JPanel textLine = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 1));
            textLine.setOpaque(false);
            textLine.add(text);
            JPanel priceBadge = roundedPanel(new BorderLayout(), new Color(72, 64, 45));
            priceBadge.setBorder(BorderFactory.createEmptyBorder(3, 8, 3, 8));
            promotionPrice.setForeground(GOLD);
            promotionPrice.setFont(promotionPrice.getFont().deriveFont(Font.BOLD, 10f));
            priceBadge.add(promotionPrice);
            priceBadge.setVisible(false);
            textLine.add(priceBadge);
            panel.add(textLine);
            JButton button = compactButton(text("Переглянути тарифи", "View plans"),
                    null, GOLD, new Color(55, 35, 12));
            button.addActionListener(event -> open(window,
                    "https://serverhub.example/launcher-builder/?services=1"));
            panel.add(button, BorderLayout.EAST);
            return panel;
        }

        /**
         * Only servers that are neither checked nor pending get a worker. Entries that are not in
         * the user's servers list are checked with publicServerOnly set.
         */
        void refresh() {
            for (Server server : serverEntries()) {
                if (!checked.contains(server) && pending.add(server)) {
                    new SwingWorker<ServerStatus.Result, Void>() {
                        private final boolean publicServerOnly = !servers.contains(server);
                        @Override protected ServerStatus.Result doInBackground() throws Exception {
                            return ServerStatus.check(server.address(), publicServerOnly);
                        }
                        // done runs on the event thread, so it can update the maps, the callback
                        // and the view directly. A failed check drops any old result. An
                        // interruption restores the interrupt flag and keeps the previous result.
                        // In every case the server moves from pending to checked.
                        @Override protected void done() {
                            try {
                                results.put(server, get());
                            } catch (ExecutionException failure) {
                                results.remove(server);
                            } catch (InterruptedException interrupted) {
                                Thread.currentThread().interrupt();
                            }
                            pending.remove(server);
                            checked.add(server);
                            if (server.equals(featured)) {
                                featuredStatus.accept(results.get(server));
                            }
                            updateVersions();
                            render();
                        }
                    }.execute();
                }
            }
        }

        private void render() {
            rows.removeAll();
            visiblePromotions.clear();
            // The query is stripped and lowercased with the ROOT locale. A server matches if its
            // terms contain the query, or if one of its category titles does.
            String query = search.getText().strip().toLowerCase(Locale.ROOT);
            String selectedVersion = (String) version.getSelectedItem();
            List<Server> entries = serverEntries();
            List<Server> matches = entries.stream()
                    .filter(server -> query.isEmpty() || terms(server).contains(query)
                            || categories(server).stream().anyMatch(category ->
                                    category.title().toLowerCase(Locale.ROOT).contains(query)))
                    .filter(server -> selectedCategory == Category.ALL
                            || categories(server).contains(selectedCategory))
                    .filter(server -> selectedVersion == null || selectedVersion.equals(allVersions())
                            || selectedVersion.equals(series(server)))
                    // Promoted servers first, then the chosen order.
                    .sorted(Comparator.comparing((Server server) -> !isPromoted(server))
                            .thenComparing(serverOrder()))
                    .toList();
            for (Server server : matches) {
                JPanel row = serverCard(server, results.get(server));
                rows.add(row);
                // An 8-pixel gap follows every card, including the last one.
                rows.add(Box.createVerticalStrut(8));
                Promotion promotion = promoted.get(addressKey(server));
                if (promotion != null && promotion.impression() != null) {
                    visiblePromotions.put(row, promotion.impression());
                }
            }
            if (matches.isEmpty()) {
                JLabel empty = label(text("Серверів не знайдено.", "No servers found."));
                empty.setBorder(BorderFactory.createEmptyBorder(16, 9, 16, 9));
                rows.add(empty);
            }
            for (Map.Entry<Category, JToggleButton> item : categoryButtons.entrySet()) {
                Category category = item.getKey();
                // The totals come from all entries, not from the filtered matches, so search and
                // version filters do not change the counts. Negative connected values are skipped.
                // Servers with 10, -1 and 5 players give "Survival · 15", and a total of 0 shows
                // the bare title.
                long online = entries.stream()
                        .filter(server -> categories(server).contains(category))
                        .map(results::get).filter(Objects::nonNull)
                        .filter(result -> result.connected() >= 0)
                        .mapToLong(ServerStatus.Result::connected).sum();
                item.getValue().setText(category.title() + (online == 0L ? "" : " · " + online));
            }
            // revalidate is required after removeAll and add so the layout is recomputed, and
            // repaint clears rows that are no longer there.
            rows.revalidate();
            rows.repaint();
            // The count is deferred with invokeLater so it runs after the new rows have been laid
            // out and have their positions.
            SwingUtilities.invokeLater(this::countVisiblePromotions);
        }
    }
}
