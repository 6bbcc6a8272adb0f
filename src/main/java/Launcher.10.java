/*
 * Builds parts of a Swing launcher window: a strip of sponsored links that reports impressions
 * once they scroll into view, HTTPS fetching and merging of XML property feeds, and hand-painted
 * buttons, labels and 16-pixel glyph icons. Feeds are Properties objects whose entries use
 * numbered keys such as "sponsored.N.F" and "news.N.F", where N is an entry index and F a field
 * index. Every outgoing address (feed, impression or browser link) must use https, have a host and
 * carry no user-info part before it is used. All painting helpers draw from the shared palette
 * constants below.
 */
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicButtonUI;

public final class Launcher {
    /**
     * Palette shared by the button painter, icons and panels; EDGE carries alpha 92, so button
     * outlines blend partly with what lies behind them.
     */
    private static final Color INK = new Color(0x10, 0x1B, 0x2A);
    private static final Color CARD = new Color(0x1A, 0x2B, 0x3E);
    private static final Color SURFACE = new Color(0x25, 0x37, 0x52);
    private static final Color EDGE = new Color(0x7C, 0xA2, 0xC4, 92);
    private static final Color ACCENT = new Color(0x76, 0xD8, 0xF0);
    private static final Color TEXT = new Color(0xF1, 0xF6, 0xFD);

    /**
     * Returns null, so the caller can omit the strip, when sponsored.count is non-numeric, below
     * 1, or no entry is usable. Each entry uses field 0 as title, 1 as optional description, 2 as
     * destination and 3 as optional impression URL. The impressions set is owned by the caller and
     * may be shared across strips to deduplicate reports.
     */
    private static JComponent sponsoredStrip(JFrame parent, Properties feed, Set<String> impressions) {
        int count;
        try {
            // A missing count defaults to "0", which the check below turns into null.
            count = Integer.parseInt(feed.getProperty("sponsored.count", "0"));
        } catch (NumberFormatException ignored) {
            return null;
        }
        if (count < 1) return null;

        JPanel links = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 2));
        // Maps each button to its still-unreported impression URL; entries leave this map once
        // reported.
        Map<JButton, String> pending = new LinkedHashMap<>();
        links.setBackground(CARD);
        for (int i = 0; i < count; i++) {
            String prefix = "sponsored." + i + ".";
            String title = feed.getProperty(prefix + 0);
            String description = feed.getProperty(prefix + 1, "");
            String destination = feed.getProperty(prefix + 2);
            // Stops at the first entry lacking a title or destination, so later entries are
            // dropped even if complete. For example, with count 3 and entry 1 missing its
            // destination, only entry 0 is shown.
            if (title == null || destination == null) break;

            JButton link = button(description.isBlank() ? title : title + " · " + description);
            link.addActionListener(event -> open(parent, destination));
            links.add(link);
            String impression = feed.getProperty(prefix + 3);
            if (impression != null) pending.put(link, impression);
        }
        if (links.getComponentCount() == 0) return null;

        JScrollPane visibleLinks = new JScrollPane(links,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        visibleLinks.setBorder(BorderFactory.createEmptyBorder());
        // Width 0 lets the BorderLayout stretch the pane, and the height adds the scrollbar's
        // height to the link row, so an as-needed horizontal bar never covers the buttons.
        visibleLinks.setPreferredSize(new Dimension(0,
                links.getPreferredSize().height
                        + visibleLinks.getHorizontalScrollBar().getPreferredSize().height));

        // Reports only buttons whose laid-out bounds intersect the viewport's visible rectangle;
        // buttons not yet laid out have empty bounds and stay pending for a later pass.
        Runnable recordVisibleImpressions = () -> {
            // Hidden strips record nothing, so impressions are tied to actual display.
            if (!visibleLinks.isShowing()) return;
            Rectangle visible = visibleLinks.getViewport().getViewRect();
            // Removing an entry here makes each button report at most once per strip, even when it
            // is scrolled back into view.
            pending.entrySet().removeIf(entry -> {
                Rectangle bounds = entry.getKey().getBounds();
                if (bounds.isEmpty() || !visible.intersects(bounds)) return false;
                // Each impression URL is reported at most once per set.
                if (impressions.add(entry.getValue())) registerImpression(entry.getValue());
                return true;
            });
        };
        // Scrolling or resizing changes the viewport, which rechecks which buttons have become
        // visible.
        visibleLinks.getViewport().addChangeListener(event -> recordVisibleImpressions.run());
        // Showing or reparenting the strip fires a hierarchy event; the check is queued for a
        // later event-queue turn instead of running inside that event.
        visibleLinks.addHierarchyListener(event -> SwingUtilities.invokeLater(recordVisibleImpressions));

        JPanel section = new JPanel(new BorderLayout(0, 3));
        section.setBackground(CARD);
        section.setBorder(BorderFactory.createEmptyBorder(7, 9, 3, 9));
        section.add(label(text("Рекомендовані сервери · Реклама",
                "Recommended servers · Advertisement")), BorderLayout.NORTH);
        section.add(visibleLinks, BorderLayout.CENTER);
        return section;
    }

    /**
     * Sends an empty POST to the endpoint and ignores the result; addresses failing the https,
     * host or user-info check are dropped silently.
     */
    private static void registerImpression(String endpoint) {
        try {
            URI impressionUri = URI.create(endpoint);
            if (!"https".equalsIgnoreCase(impressionUri.getScheme())
                    || impressionUri.getHost() == null
                    || impressionUri.getUserInfo() != null) return;

            HttpRequest request = HttpRequest.newBuilder(impressionUri)
                    .timeout(Duration.ofSeconds(5))
                    .POST(HttpRequest.BodyPublishers.noBody())
                    .build();
            // Fire and forget; the response is discarded.
            HttpClient.newHttpClient().sendAsync(request, HttpResponse.BodyHandlers.discarding());
        } catch (IllegalArgumentException ignored) {
        }
    }

    /**
     * Downloads a Properties document in the XML format read by Properties.loadFromXML. Any status
     * other than 200 or a body longer than maxBytes raises IOException, and a malformed document
     * raises the format exception loadFromXML throws, which is also an IOException.
     */
    private static Properties fetchProperties(String source, int maxBytes) throws IOException, InterruptedException {
        URI feedUri = URI.create(source);
        if (!"https".equalsIgnoreCase(feedUri.getScheme())
                || feedUri.getHost() == null
                || feedUri.getUserInfo() != null) {
            throw new IOException("Invalid feed URL");
        }

        HttpRequest request = HttpRequest.newBuilder(feedUri)
                .timeout(Duration.ofSeconds(6))
                .header("Accept", "application/xml")
                .build();
        HttpResponse<byte[]> response = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(4))
                .followRedirects(HttpClient.Redirect.NEVER)
                .build()
                .send(request, HttpResponse.BodyHandlers.ofByteArray());
        // The size limit is applied after the whole body has already been read into memory.
        if (response.statusCode() != 200 || response.body().length > maxBytes) {
            throw new IOException("Feed unavailable");
        }

        Properties result = new Properties();
        result.loadFromXML(new ByteArrayInputStream(response.body()));
        return result;
    }

    /**
     * Merges news entries from the fetched feed (capped at 64 KiB) with externalSource, fetched
     * entries first, into one Properties object with consecutive indices 0 to 11.
     */
    private static Properties liveNews(String currentSource, Properties externalSource)
            throws IOException, InterruptedException {
        Properties result = fetchProperties(currentSource, 65536);
        Properties filtered = new Properties();
        int target = 0;
        Set<String> links = new HashSet<>();
        // The loop reads only indices 0 to 11 of each source and stops once 12 entries are stored.
        // For example, if the feed has news.0 and news.2 but no news.1, and external news.0
        // repeats the feed's news.0 link, the result holds feed news.0 as news.0, feed news.2 as
        // news.1, and external news.1 (if present) as news.2.
        for (Properties source : new Properties[]{result, externalSource}) {
            for (int i = 0; i < 12 && target < 12; i++) {
                String title = source.getProperty("news." + i + ".0");
                String link = source.getProperty("news." + i + ".1");
                // Unlike the sponsored loop, a gap or a duplicate link skips only that entry;
                // links.add returning false marks a link already taken.
                if (title == null || link == null || !links.add(link)) continue;
                filtered.setProperty("news." + target + ".0", title);
                filtered.setProperty("news." + target + ".1", link);
                // Optional fields 2 to 4 are copied under the new index only when present.
                for (int field = 2; field <= 4; field++) {
                    String value = source.getProperty("news." + i + "." + field);
                    if (value != null) filtered.setProperty("news." + target + "." + field, value);
                }
                target++;
            }
        }
        return filtered;
    }

    /**
     * Unlike label, HTML stays enabled here so the inserted font tag is rendered; every occurrence
     * of the brand string gets its ".org" suffix recoloured.
     */
    private static JLabel brandLabel(String text) {
        JLabel formatted = new JLabel("<html>"
                + text.replace("Play-Game.org", "Play-Game<font color='#ff666e'>.org</font>")
                + "</html>");
        formatted.setForeground(TEXT);
        return formatted;
    }

    private static JLabel label(String text) {
        JLabel formatted = new JLabel();
        // The client property is set before setText so text starting with "<html>" is always shown
        // literally rather than rendered as markup.
        formatted.putClientProperty("html.disable", Boolean.TRUE);
        formatted.setText(text);
        formatted.setForeground(TEXT);
        return formatted;
    }

    private static JButton button(String text) {
        JButton action = new JButton(text);
        styleButton(action, false);
        return action;
    }

    /**
     * Primary buttons use the accent fill with dark text; all others use the surface fill with
     * light text.
     */
    private static void styleButton(AbstractButton button, boolean primary) {
        styleButton(button, primary ? ACCENT : SURFACE, primary ? INK : TEXT);
    }

    private static void styleButton(AbstractButton button, Color base, Color foreground) {
        // Replaces the look-and-feel painting with a rounded gradient: the background and outline
        // are drawn first, then super.paint draws the text and icon on top.
        button.setUI(new BasicButtonUI() {
            @Override
            public void paint(Graphics graphics, JComponent component) {
                // Works on a copy of the Graphics so the antialias hint, paint and stroke set here
                // do not carry over into super.paint; the copy is disposed before that call.
                Graphics2D painter = (Graphics2D) graphics.create();
                painter.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                ButtonModel model = button.getModel();
                // Disabled buttons take the card colour and selected ones a fixed blue, whatever
                // base was passed in.
                Color fill = !model.isEnabled() ? CARD
                        : model.isSelected() ? new Color(0x34, 0x52, 0x6B) : base;
                // Only the top of the gradient reacts to press (darker) and hover (brighter); the
                // bottom is always fill.darker().
                Color top = model.isPressed() ? fill.darker() : model.isRollover() ? fill.brighter() : fill;
                painter.setPaint(new GradientPaint(0, 0, top, 0, component.getHeight(), fill.darker()));
                painter.fillRoundRect(0, 0, component.getWidth(), component.getHeight(), 12, 12);
                // Selection or keyboard focus switches the outline to the accent colour and
                // thickens it from 1 to 1.5.
                painter.setColor(model.isSelected() || button.isFocusOwner() ? ACCENT : EDGE);
                painter.setStroke(new BasicStroke(model.isSelected() || button.isFocusOwner() ? 1.5f : 1f));
                // The 1-pixel inset and the width and height reduced by 3 keep the stroked outline
                // inside the component's bounds.
                painter.drawRoundRect(1, 1, component.getWidth() - 3, component.getHeight() - 3, 12, 12);
                painter.dispose();
                super.paint(graphics, component);
            }
        });
        // Button text can come from feed data, so HTML rendering is turned off for it as well.
        button.putClientProperty("html.disable", Boolean.TRUE);
        // With no opaque or content-area fill, the corners outside the rounded shape show the
        // parent's background.
        button.setOpaque(false);
        button.setContentAreaFilled(false);
        button.setForeground(foreground);
        button.setBorder(BorderFactory.createEmptyBorder(9, 12, 9, 12));
        button.setFont(button.getFont().deriveFont(Font.BOLD, 13f));
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }

    /**
     * Starts with empty text for the caller to fill later; a null icon leaves the metric
     * text-only.
     */
    private static JLabel serverMetric(String icon, Color foreground) {
        JLabel metric = label("");
        metric.setFont(metric.getFont().deriveFont(Font.PLAIN, 11f));
        metric.setForeground(foreground);
        metric.setBorder(BorderFactory.createEmptyBorder(3, 7, 3, 7));
        if (icon != null) metric.setIcon(glyphIcon(icon));
        return metric;
    }

    private static void addIcon(AbstractButton button, String icon) {
        button.setIcon(glyphIcon(icon));
        button.setIconTextGap(7);
    }

    /**
     * Returns a 16 by 16 icon drawn from vector strokes; an unrecognised type draws nothing but
     * still takes up 16 by 16 pixels.
     */
    private static Icon glyphIcon(String type) {
        return new Icon() {
            @Override public int getIconWidth() { return 16; }
            @Override public int getIconHeight() { return 16; }
            @Override
            public void paintIcon(Component component, Graphics graphics, int x, int y) {
                Graphics2D painter = (Graphics2D) graphics.create();
                // Translating to the icon origin lets every shape below use coordinates from 0 to
                // 16.
                painter.translate(x, y);
                painter.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                // Drawing in the owning component's foreground colour makes the glyph follow the
                // button or label text colour; only the two flag cases below set fixed colours.
                painter.setColor(component.getForeground());
                painter.setStroke(new BasicStroke(1.35f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                switch (type) {
                    case "plus" -> { painter.drawLine(8, 3, 8, 13); painter.drawLine(3, 8, 13, 8); }
                    case "edit" -> { painter.drawLine(3, 12, 12, 3); painter.drawLine(5, 13, 14, 4); painter.drawLine(3, 12, 2, 14); }
                    case "shop" -> {
                        painter.drawPolyline(new int[]{1, 3, 5, 12, 14}, new int[]{2, 2, 10, 10, 4}, 5);
                        painter.drawLine(4, 4, 14, 4);
                        painter.fillOval(5, 12, 3, 3);
                        painter.fillOval(10, 12, 3, 3);
                    }
                    case "players" -> {
                        painter.fillOval(3, 3, 5, 5);
                        painter.fillOval(9, 4, 4, 4);
                        painter.fillRoundRect(1, 9, 9, 5, 4, 4);
                        painter.fillRoundRect(10, 9, 5, 5, 3, 3);
                    }
                    case "latency" -> {
                        painter.fillRoundRect(2, 10, 3, 4, 2, 2);
                        painter.fillRoundRect(6, 7, 3, 7, 2, 2);
                        painter.fillRoundRect(10, 4, 3, 10, 2, 2);
                    }
                    case "servers" -> {
                        painter.drawRoundRect(1, 2, 13, 5, 3, 3);
                        painter.drawRoundRect(1, 9, 13, 5, 3, 3);
                    }
                    case "news" -> {
                        painter.drawRoundRect(2, 1, 11, 14, 2, 2);
                        for (int row = 5; row <= 11; row += 3) painter.drawLine(5, row, 10, row);
                    }
                    case "builds" -> {
                        painter.drawPolygon(new int[]{8, 14, 14, 8, 2, 2}, new int[]{1, 5, 11, 15, 11, 5}, 6);
                        painter.drawPolyline(new int[]{2, 8, 14}, new int[]{5, 8, 5}, 3);
                        painter.drawLine(8, 8, 8, 15);
                    }
                    case "help" -> {
                        painter.drawOval(1, 1, 13, 13);
                        painter.drawArc(5, 4, 5, 4, 0, 180);
                        painter.drawLine(8, 8, 7, 9);
                        painter.fillOval(7, 11, 1, 1);
                    }
                    case "external" -> {
                        painter.drawPolyline(new int[]{8, 2, 2, 13, 13}, new int[]{4, 4, 14, 14, 8}, 5);
                        painter.drawPolyline(new int[]{9, 14, 14}, new int[]{2, 2, 7}, 3);
                        painter.drawLine(14, 2, 7, 9);
                    }
                    case "folder" -> painter.drawPolygon(new int[]{1, 1, 6, 8, 15, 15}, new int[]{13, 3, 3, 5, 5, 13}, 6);
                    case "copy" -> {
                        painter.drawRoundRect(5, 5, 9, 9, 2, 2);
                        painter.drawPolyline(new int[]{3, 1, 1, 10, 10}, new int[]{11, 11, 1, 1, 3}, 5);
                    }
                    case "download" -> {
                        painter.drawLine(8, 1, 8, 10);
                        painter.drawPolyline(new int[]{4, 8, 12}, new int[]{6, 10, 6}, 3);
                        painter.drawPolyline(new int[]{2, 2, 14, 14}, new int[]{10, 14, 14, 10}, 4);
                    }
                    case "play" -> painter.drawPolygon(new int[]{4, 13, 4}, new int[]{2, 8, 14}, 3);
                    case "cancel" -> {
                        painter.drawOval(2, 2, 12, 12);
                        painter.drawLine(4, 4, 12, 12);
                    }
                    case "home" -> {
                        painter.drawPolyline(new int[]{2, 8, 14, 14, 10, 10, 6, 6, 2, 2}, new int[]{7, 2, 7, 14, 14, 9, 9, 14, 14, 7}, 10);
                    }
                    case "search" -> {
                        painter.drawOval(2, 2, 8, 8);
                        painter.drawLine(9, 9, 14, 14);
                    }
                    case "star" -> {
                        painter.fillPolygon(new int[]{8, 10, 15, 11, 12, 8, 4, 5, 1, 6}, new int[]{1, 6, 6, 9, 14, 11, 14, 9, 6, 6}, 10);
                    }
                    case "flag-uk" -> {
                        painter.setColor(new Color(0x0057B7));
                        painter.fillRect(0, 3, 16, 5);
                        painter.setColor(new Color(0xFFDD00));
                        painter.fillRect(0, 8, 16, 5);
                    }
                    case "flag-en" -> {
                        // The clip keeps the 2-pixel diagonal strokes inside the 16 by 10 band, so
                        // they do not spill above or below it.
                        painter.setClip(0, 3, 16, 10);
                        painter.setColor(new Color(0x17336A));
                        painter.fillRect(0, 3, 16, 10);
                        painter.setColor(Color.WHITE);
                        painter.setStroke(new BasicStroke(2f));
                        painter.drawLine(0, 3, 15, 12);
                        painter.drawLine(15, 3, 0, 12);
                        painter.fillRect(0, 6, 16, 4);
                        painter.fillRect(6, 3, 4, 10);
                        painter.setColor(new Color(0xD0263D));
                        painter.fillRect(0, 7, 16, 2);
                        painter.fillRect(7, 3, 2, 10);
                    }
                    default -> {
                    }
                }
                painter.dispose();
            }
        };
    }

    /**
     * Opens an https link in the system browser and tells the user if this fails.
     */
    private static void open(JFrame owner, String address) {
        try {
            URI uri = URI.create(address);
            if (!"https".equalsIgnoreCase(uri.getScheme())
                    || uri.getHost() == null
                    || uri.getUserInfo() != null) {
                // Throwing here sends a rejected address to the same catch and message as a failed
                // browse call.
                throw new IllegalArgumentException();
            }
            // Desktop.getDesktop throws UnsupportedOperationException on platforms without desktop
            // support; as a RuntimeException it also ends in the message dialog below.
            Desktop.getDesktop().browse(uri);
        } catch (IOException | RuntimeException ignored) {
            JOptionPane.showMessageDialog(owner,
                    text("Не вдалося відкрити посилання в браузері.",
                            "Could not open the link in your browser."));
        }
    }
}
