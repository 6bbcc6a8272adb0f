/*
 * Builds the Swing pieces of a launcher: a news page, styled scroll panes, wrapping text areas,
 * and a loader for a sponsored strip. It can also start a chosen client file. The news page reads
 * a Properties map whose keys have the form news.N.F, where N is the item index starting at 0 and
 * F is the field. Field 0 is the title, 1 the link, 2 a timestamp in epoch seconds, 3 the author
 * and 4 the description. Scrollable content goes into Column panels laid out by StackLayout, which
 * stacks wrapping text areas at the viewport width. loadSponsored fetches its data on a worker
 * thread and changes the footer only from done().
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.HierarchyEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.Scrollable;
import javax.swing.SwingWorker;
import javax.swing.plaf.basic.BasicScrollBarUI;

public final class Launcher {
    /**
     * Shared palette: CARD is the background of cards, viewports and scrollbar tracks, TEXT and
     * MUTED color primary and secondary text, and BLUE and GOLD mark the main button and the promo
     * caption.
     */
    private static final Color CARD = new Color(26, 43, 62);
    private static final Color GOLD = new Color(255, 184, 46);
    private static final Color BLUE = new Color(32, 136, 238);
    private static final Color MUTED = new Color(185, 204, 228);
    private static final Color TEXT = new Color(241, 246, 253);

    /**
     * Returns null on any non-Windows system. Otherwise it tries ProgramFiles(x86) before
     * ProgramFiles and returns the first executable that exists, or null when neither does.
     */
    private static Path installedMinecraft() {
        if (!System.getProperty("os.name", "").startsWith("Windows")) return null;
        for (String name : new String[]{"ProgramFiles(x86)", "ProgramFiles"}) {
            String root = System.getenv(name);
            if (root == null) continue;
            Path executable = Path.of(root, "Minecraft Launcher", "MinecraftLauncher.exe");
            if (Files.isRegularFile(executable)) return executable;
        }
        return null;
    }

    /**
     * On success the child process is started and the dialog is closed. On any rejection or
     * failure a message is shown and the dialog stays open, so the user can pick another file.
     */
    private static void launchMinecraftFile(JDialog owner, Path executable) {
        if (executable == null || !Files.isRegularFile(executable)) {
            JOptionPane.showMessageDialog(owner, text("Вибери наявний файл клієнта .exe або .jar.",
                    "Choose an existing .exe or .jar client file."));
            return;
        }
        // Making the path absolute guarantees that getParent is non-null below; a bare relative
        // name such as client.jar would otherwise have no parent for the working directory.
        Path file = executable.toAbsolutePath().normalize();
        // Lowercasing with Locale.ROOT lets names such as CLIENT.JAR match the checks below,
        // whatever the default locale.
        String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
        ProcessBuilder builder;
        if (name.endsWith(".jar")) {
            boolean windows = System.getProperty("os.name", "").startsWith("Windows");
            // A jar runs on the same Java runtime as this process; on Windows javaw is preferred
            // because it opens no console window.
            Path java = Path.of(System.getProperty("java.home"), "bin", windows ? "javaw.exe" : "java");
            // Falls back to java.exe when the runtime ships without javaw.exe.
            if (windows && !Files.isRegularFile(java)) java = java.resolveSibling("java.exe");
            builder = new ProcessBuilder(java.toString(), "-jar", file.toString());
        } else if (name.endsWith(".exe")) {
            builder = new ProcessBuilder(file.toString());
        } else {
            JOptionPane.showMessageDialog(owner, text("Потрібен файл .exe або .jar.",
                    "An .exe or .jar file is required."));
            return;
        }
        try {
            // The working directory is the client's own folder. Output and errors are discarded so
            // the child never blocks on pipes that nobody reads.
            builder.directory(file.getParent().toFile())
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start();
            // The dialog is disposed only after start() returns, so a failed launch keeps it open
            // for the error message.
            owner.dispose();
        } catch (IOException | SecurityException e) {
            JOptionPane.showMessageDialog(owner, text("Не вдалося відкрити вибраний клієнт.",
                    "Could not open the selected client."));
        }
    }

    /**
     * Plain card-colored container with a 12-pixel vertical gap and 14 pixels of padding on every
     * side.
     */
    private static JPanel panel() {
        JPanel panel = new JPanel(new BorderLayout(0, 12));
        panel.setBackground(CARD);
        panel.setBorder(BorderFactory.createEmptyBorder(14, 14, 14, 14));
        return panel;
    }
    /**
     * Item 0 becomes the featured card on the left, and items 1 to 11 become a scrolling list on
     * the right. The list stops at the first index with no title, so a gap in the numbering ends
     * it early. image is drawn only on the featured card and may be null. includeSponsored adds a
     * promo row.
     */
    private static JComponent newsPage(JFrame window, Properties news, BufferedImage image, boolean includeSponsored) {
        JPanel outer = roundedPanel(new BorderLayout(0, 14), new Color(16, 26, 42, 245));
        outer.setBorder(BorderFactory.createEmptyBorder(14, 14, 14, 14));
        JPanel title = new JPanel(new BorderLayout(0, 4));
        title.setOpaque(false);
        title.add(wrapping(text("Новини проєкту", "Project news"), 21f, Font.BOLD, TEXT), BorderLayout.NORTH);
        JLabel subtitle = label(text("Останні оновлення, події та новини нашого сервера",
                "Latest updates, events, and server news"));
        subtitle.setForeground(MUTED);
        title.add(subtitle);
        outer.add(title, BorderLayout.NORTH);
        JPanel body = new JPanel(new GridLayout(1, 2, 12, 0));
        body.setOpaque(false);
        String firstTitle = news.getProperty("news.0.0");
        // Without a first title the page shows only its header and an empty-state text. The promo
        // row is never added in that case, even when includeSponsored is true.
        if (firstTitle == null) {
            outer.add(wrapping(text("Новин ще немає.", "No news yet."), 14f, Font.PLAIN, MUTED));
            return outer;
        }
        // A lone item gets a larger title (24 instead of 19) and, if there is an image, a
        // side-by-side layout.
        boolean onlyOneNews = news.getProperty("news.1.0") == null;
        JPanel firstCard = roundedPanel(new BorderLayout(), new Color(27, 41, 60));
        firstCard.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        JPanel firstBody = new JPanel(new BorderLayout());
        firstBody.setOpaque(false);
        Column firstContent = new Column();
        firstContent.setOpaque(false);
        firstContent.setBorder(BorderFactory.createEmptyBorder(10, 14, 12, 14));
        firstContent.add(newsBadge(text("Головне", "Featured")));
        firstContent.add(Box.createVerticalStrut(8));
        firstContent.add(wrapping(firstTitle, onlyOneNews ? 24f : 19f, Font.BOLD, TEXT));
        firstContent.add(Box.createVerticalStrut(5));
        String firstDate = newsDate(news.getProperty("news.0.2", ""));
        String firstAuthor = news.getProperty("news.0.3", "");
        String firstMeta = firstDate;
        if (!firstAuthor.isBlank()) {
            // The separator is inserted only when a date comes before the author, so an author
            // alone appears without a leading dot.
            firstMeta += (firstMeta.isBlank() ? "" : "  ·  ")
                    + text("Автор", "By") + " " + firstAuthor;
        }
        if (!firstMeta.isBlank()) {
            firstContent.add(wrapping(firstMeta, 11f, Font.PLAIN, MUTED));
            firstContent.add(Box.createVerticalStrut(8));
        }
        String firstDescription = news.getProperty("news.0.4", "");
        if (!firstDescription.isBlank()) {
            firstContent.add(wrapping(firstDescription, 13f, Font.PLAIN, TEXT));
            firstContent.add(Box.createVerticalStrut(10));
        }
        // The source host is a fallback shown only when there is neither a description nor a date
        // or author. A missing link gives an empty URI with no host, and a malformed link throws
        // IllegalArgumentException; both add nothing.
        if (firstDescription.isBlank() && firstMeta.isBlank()) {
            String firstUrl = news.getProperty("news.0.1", "");
            try {
                String host = URI.create(firstUrl).getHost();
                if (host != null) {
                    firstContent.add(wrapping(
                            text("Джерело", "Source") + " · " + host, 12f, Font.PLAIN, MUTED));
                }
            } catch (IllegalArgumentException ignored) {}
        }
        // newsAction always returns a panel, possibly empty, so the south slot is filled even
        // without a link.
        JPanel firstAction = newsAction(window, news.getProperty("news.0.1"), true);
        firstAction.setBorder(BorderFactory.createEmptyBorder(0, 14, 12, 14));
        firstBody.add(firstAction, BorderLayout.SOUTH);
        // Paints the image in cover style: it scales by the larger ratio so both sides are filled,
        // centers it and crops the overflow. For example, a 400x155 panel and an 800x200 image
        // give ratios 0.5 and 0.775, so scale is 0.775. The image is drawn at 620x155 starting at
        // x = -110. A gradient then fades from an almost transparent card color at the top to an
        // opaque one at the bottom.
        JPanel image64 = new JPanel() {
            @Override protected void paintComponent(Graphics graphics) {
                super.paintComponent(graphics);
                if (image == null) return;
                // Works on a copy of the graphics so the hint and paint changes do not leak into
                // later painting of other components; the copy is disposed at the end.
                Graphics2D g = (Graphics2D) graphics.create();
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                        RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                double scale = Math.max((double) getWidth() / image.getWidth(),
                        (double) getHeight() / image.getHeight());
                int width = (int) Math.ceil(image.getWidth() * scale);
                int height = (int) Math.ceil(image.getHeight() * scale);
                g.drawImage(image, (getWidth() - width) / 2, (getHeight() - height) / 2,
                        width, height, null);
                g.setPaint(new GradientPaint(0f, 0f, new Color(27, 41, 60, 15),
                        0f, getHeight(), new Color(27, 41, 60)));
                g.fillRect(0, 0, getWidth(), getHeight());
                g.dispose();
            }
        };
        // A preferred width of 1 keeps the image from widening the card; only the 155-pixel height
        // matters.
        image64.setPreferredSize(new Dimension(1, 155));
        image64.setBackground(new Color(27, 41, 60));
        if (image != null) firstCard.add(image64, BorderLayout.NORTH);
        JScrollPane contentScroll = scroll(firstContent);
        contentScroll.setOpaque(false);
        contentScroll.getViewport().setOpaque(false);
        firstBody.add(contentScroll);
        // For a single news item, the image moves from the top of the card into the left half of a
        // two-column row, with the text body in the right half.
        if (onlyOneNews && image != null) {
            firstCard.remove(image64);
            JPanel imageRow = new JPanel(new GridLayout(1, 2, 0, 0));
            imageRow.setOpaque(false);
            imageRow.add(image64);
            imageRow.add(firstBody);
            firstCard.add(imageRow);
        } else {
            firstCard.add(firstBody);
        }
        body.add(firstCard);
        JPanel rightSide = new JPanel(new BorderLayout(0, 10));
        rightSide.setOpaque(false);
        Column list = new Column();
        list.setOpaque(false);
        // At most 11 extra items (indices 1 to 11) are read. Each card is followed by an 8-pixel
        // strut, so the component count is twice the number of items.
        for (int item = 1; item < 12; item++) {
            String prefix = "news." + item + ".";
            String itemTitle = news.getProperty(prefix + "0");
            if (itemTitle == null) break;
            JPanel card = roundedPanel(new BorderLayout(0, 8), new Color(27, 41, 60));
            card.setBorder(BorderFactory.createEmptyBorder(12, 14, 12, 14));
            JPanel top = new JPanel(new BorderLayout(8, 0));
            top.setOpaque(false);
            top.add(newsBadge(text("Новина", "News")), BorderLayout.WEST);
            String date = newsDate(news.getProperty(prefix + "2", ""));
            if (!date.isBlank()) {
                JLabel when = label(date);
                when.setForeground(MUTED);
                when.setFont(when.getFont().deriveFont(Font.PLAIN, 11f));
                top.add(when, BorderLayout.EAST);
            }
            card.add(top, BorderLayout.NORTH);
            JPanel center = new JPanel(new BorderLayout(0, 5));
            center.setOpaque(false);
            center.add(wrapping(itemTitle, 15f, Font.BOLD, TEXT), BorderLayout.NORTH);
            String description = news.getProperty(prefix + "4", "");
            if (!description.isBlank()) {
                // Preview is cut to at most 105 code points
                int previewLength = description.offsetByCodePoints(0,
                        Math.min(105, description.codePointCount(0, description.length())));
                String preview = previewLength < description.length()
                        ? description.substring(0, previewLength) + "…" : description;
                center.add(wrapping(preview, 12f, Font.PLAIN, MUTED));
            }
            card.add(center);
            card.add(newsAction(window, news.getProperty(prefix + "1"), false), BorderLayout.SOUTH);
            list.add(card);
            list.add(Box.createVerticalStrut(8));
        }
        JScrollPane newsScroll = scroll(list);
        newsScroll.setOpaque(false);
        newsScroll.getViewport().setOpaque(false);
        rightSide.add(newsScroll);
        if (includeSponsored) {
            JPanel promo = roundedPanel(new BorderLayout(8, 0), new Color(62, 48, 28));
            promo.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));
            JLabel word = brandLabel(text("Просування серверів promo.example",
                    "promo.example server promotion"));
            word.setForeground(GOLD);
            JButton bought = button(text("Тарифи", "Plans"));
            bought.addActionListener(event -> open(window,
                    "https://promo.example/launcher-builder/?services=1"));
            promo.add(word);
            promo.add(bought, BorderLayout.EAST);
            // rightSide is not added when the list is empty, so the promo row moves to the bottom
            // of the whole page instead.
            if (list.getComponentCount() == 0) outer.add(promo, BorderLayout.SOUTH);
            else rightSide.add(promo, BorderLayout.SOUTH);
        }
        // GridLayout(1, 2) derives its column count from the component count. With only the
        // featured card it uses one column, and that card takes the full width.
        if (list.getComponentCount() > 0) body.add(rightSide);
        outer.add(body);
        return outer;
    }

    /**
     * The pill sits inside a left-aligned FlowLayout row, so it keeps its preferred size instead
     * of stretching to the full width that StackLayout gives each child.
     */
    private static JPanel newsBadge(String word) {
        JPanel pill = roundedPanel(new FlowLayout(FlowLayout.CENTER, 8, 3), new Color(36, 117, 188));
        JLabel label = label(word.toUpperCase(Locale.ROOT));
        label.setFont(label.getFont().deriveFont(Font.BOLD, 11f));
        pill.add(label);
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        row.setOpaque(false);
        row.add(pill);
        return row;
    }

    /**
     * Returns an empty transparent panel when the link is null or blank. Otherwise it adds one
     * button that opens the link: a blue style for the featured card, the plain style for list
     * items.
     */
    private static JPanel newsAction(JFrame window, String link, boolean large) {
        JPanel actions = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        actions.setOpaque(false);
        if (link != null && !link.isBlank()) {
            JButton read = new JButton(large
                    ? text("Читати повністю  →", "Read full story  →")
                    : text("Детальніше", "Read more"));
            if (large) styleButton(read, BLUE, TEXT); else styleButton(read, false);
            read.addActionListener(event -> open(window, link));
            actions.add(read);
        }
        return actions;
    }
    /**
     * Formats epoch seconds as dd.MM.yyyy in the system time zone. Blank input, non-numeric text
     * such as abc, or an instant outside the supported range all yield an empty string, which
     * callers treat as "no date".
     */
    private static String newsDate(String timestamp) {
        if (timestamp.isBlank()) return "";
        try {
            return Instant.ofEpochSecond(Long.parseLong(timestamp))
                    .atZone(ZoneId.systemDefault())
                    .format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
        } catch (DateTimeException | NumberFormatException e) {
            return "";
        }
    }

    /**
     * Scrolls only vertically. Horizontal scrolling is never needed because Column tracks the
     * viewport width. The unit increment of 18 matches Column's own unit increment.
     */
    private static JScrollPane scroll(JComponent content) {
        JScrollPane pane = new JScrollPane(content,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        pane.setBorder(BorderFactory.createEmptyBorder());
        pane.getViewport().setBackground(CARD);
        pane.getVerticalScrollBar().setUnitIncrement(18);
        pane.getVerticalScrollBar().setUI(new BasicScrollBarUI() {
            // Every thumb shade gets the same color, so the thumb is drawn flat without bevels.
            @Override protected void configureScrollBarColors() {
                trackColor = CARD;
                thumbColor = new Color(81, 109, 143);
                thumbDarkShadowColor = thumbColor;
                thumbHighlightColor = thumbColor;
                thumbLightShadowColor = thumbColor;
            }
            // The arrow buttons are zero-sized, so the 8-pixel bar shows only its track and thumb.
            @Override protected JButton createDecreaseButton(int orientation) { return hiddenArrow(); }
            @Override protected JButton createIncreaseButton(int orientation) { return hiddenArrow(); }
            private JButton hiddenArrow() {
                JButton button = new JButton();
                button.setPreferredSize(new Dimension(0, 0));
                return button;
            }
        });
        pane.getVerticalScrollBar().setPreferredSize(new Dimension(8, 0));
        return pane;
    }

    /**
     * Tracking the viewport width makes StackLayout wrap text at the visible width. Not tracking
     * the height lets the content grow past the viewport and scroll. A block scroll moves one
     * viewport height minus 18, with a floor of 18, so one unit overlaps: a 300-pixel view scrolls
     * 282, a 20-pixel view scrolls 18.
     */
    private static final class Column extends JPanel implements Scrollable {
        Column() { super(new StackLayout()); }
        @Override public Dimension getPreferredScrollableViewportSize() { return getPreferredSize(); }
        @Override public int getScrollableUnitIncrement(Rectangle rectangle, int orientation, int direction) { return 18; }
        @Override public int getScrollableBlockIncrement(Rectangle rectangle, int orientation, int direction) {
            return Math.max(18, rectangle.height - 18);
        }
        @Override public boolean getScrollableTracksViewportWidth() { return true; }
        @Override public boolean getScrollableTracksViewportHeight() { return false; }
    }

    // Stacks children vertically at full width, each at its preferred height
    private static final class StackLayout implements LayoutManager {
        @Override public void addLayoutComponent(String name, Component component) {}
        @Override public void removeLayoutComponent(Component component) {}
        @Override public Dimension minimumLayoutSize(Container parent) { return preferredLayoutSize(parent); }
        @Override public Dimension preferredLayoutSize(Container parent) { return sizeCards(parent, false); }
        @Override public void layoutContainer(Container parent) { sizeCards(parent, true); }

        /**
         * Measuring and placing share this one pass, so the preferred size always matches what
         * layoutContainer assigns. Before the first layout the width falls back to the parent's
         * width and then to 420. With no insets, a width of 420 and children of heights 60 and 8,
         * the result is 420x68.
         */
        private Dimension sizeCards(Container parent, boolean assign) {
            int width = parent.getWidth();
            if (width <= 0 && parent.getParent() != null) width = parent.getParent().getWidth();
            if (width <= 0) width = 420;
            Insets insets = parent.getInsets();
            int cardWidth = Math.max(1, width - insets.left - insets.right);
            int y = insets.top;
            for (Component child : parent.getComponents()) {
                // Each child gets the final width and an unbounded height before it is measured,
                // so a wrapping text area reports the height needed at that width. Nested
                // containers are laid out first so their own preferred sizes reflect it.
                child.setSize(cardWidth, Short.MAX_VALUE);
                if (child instanceof Container nested) nested.doLayout();
                int preferredHeight = child.getPreferredSize().height;
                if (assign) child.setBounds(insets.left, y, cardWidth, preferredHeight);
                y += preferredHeight;
            }
            return new Dimension(width, y + insets.bottom);
        }
    }

    /**
     * A read-only, transparent, non-focusable text area used in place of a label so long text
     * wraps at word boundaries within the width StackLayout gives it.
     */
    private static JTextArea wrapping(String text, float size, int style, Color color) {
        JTextArea area = new JTextArea(text);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setOpaque(false);
        area.setEditable(false);
        area.setFocusable(false);
        area.setForeground(color);
        area.setFont(area.getFont().deriveFont(style, size));
        return area;
    }
    /**
     * The fetch runs on a worker thread, with 1024 * 1024 passed as its size argument. done() runs
     * on the event dispatch thread, so the browser and footer are changed only there.
     */
    private static void loadSponsored(JFrame window, JPanel footer, ServerBrowser browser, String url) {
        new SwingWorker<Properties, Void>() {
            @Override protected Properties doInBackground() throws Exception {
                return fetchProperties(url, 1024 * 1024);
            }

            @Override protected void done() {
                try {
                    // A failed fetch surfaces as ExecutionException and is ignored, which leaves
                    // the browser promotions and the footer unchanged.
                    Properties properties = get();
                    browser.setPromotions(properties);
                    JComponent panel = sponsoredStrip(window, properties, browser.countedPromotions);
                    if (panel != null) {
                        // The strip is visible only while the browser view is not showing. It is
                        // applied once now for the current state, and again on every showing
                        // change.
                        Runnable update = () -> panel.setVisible(!browser.view.isShowing());
                        update.run();
                        browser.view.addHierarchyListener(event -> {
                            if ((event.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) {
                                update.run();
                            }
                        });
                        // The panel is added after the footer has already been laid out, so
                        // revalidate and repaint are needed for it to appear.
                        footer.add(panel, BorderLayout.CENTER);
                        footer.revalidate();
                        footer.repaint();
                    }
                } catch (ExecutionException ignored) {
                } catch (InterruptedException interrupted) {
                    // Restores the interrupt flag that get() cleared when it threw.
                    Thread.currentThread().interrupt();
                }
            }
        }.execute();
    }
}
