/*
 * Builds and runs a borderless desktop launcher window from an XML properties resource that lists
 * servers, builds, feeds and branding. main loads the configuration, then either performs a
 * headless check or builds the window on the event thread; show then wires a card-switched page
 * area, a footer with server and version selectors, and background workers that fill in live news
 * and the version and managed-build catalogs. The static language flag is read by text() while
 * components are built, so switching language calls show again with the old frame and disposes it
 * only after the new one is visible. Inside show, one-element arrays hold the selected build and
 * two refresh routines, so listeners created early can call code assigned later in the method.
 */
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.text.NumberFormat;
import java.time.DateTimeException;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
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
import javax.swing.ButtonModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.plaf.basic.BasicArrowButton;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.basic.BasicScrollBarUI;

/** Project-configured desktop launcher distribution. */
public final class Launcher {
  /**
   * Shared palette for the custom painting below; where a fourth constructor argument is given, it
   * is alpha, so GLASS at 231 lets a little of the background show through.
   */
  private static final Color INK = new Color(16, 27, 42);
  private static final Color CARD = new Color(26, 43, 62);
  private static final Color SURFACE = new Color(37, 55, 82);
  private static final Color GLASS = new Color(20, 32, 44, 231);
  private static final Color EDGE = new Color(124, 162, 196, 92);
  private static final Color GOLD = new Color(255, 184, 46);
  private static final Color BLUE = new Color(32, 136, 238);
  private static final Color ACCENT = new Color(118, 216, 240);
  private static final Color MUTED = new Color(185, 204, 228);
  private static final Color TEXT = new Color(241, 246, 253);
  /**
   * Key under the package preference node; the value is "uk" or "en" and survives restarts.
   */
  private static final String UI_LANGUAGE = "ui-language";
  /**
   * Read by text() whenever labels are built. It is set once inside invokeLater and flipped only
   * by the language button, so it is only touched on the event thread.
   */
  private static boolean ukrainian;

  public static void main(String[] arguments) throws IOException {
    var project = new Properties();
    // The path is absolute on the classpath. A missing resource gives null, which is turned into
    // an IOException so startup fails before any window exists.
    try (var input = Launcher.class.getResourceAsStream("/project.xml")) {
      if (input == null) throw new IOException("Project configuration missing");
      project.loadFromXML(input);
    }
    // The headless check prints the title and tries to decode both images, then returns without
    // touching Swing.
    if (arguments.length == 1 && arguments[0].equals("--check")) {
      System.out.println(project.getProperty("title"));
      for (var resource : new String[] {"logo", "background"}) image(resource);
      return;
    }
    // Swing components are created on the event thread. The stored preference wins over the
    // project's "locale" property, which falls back to "en"; only the exact value "uk" selects
    // Ukrainian, so "uk-UA" would give English.
    SwingUtilities.invokeLater(() -> {
      ukrainian = "uk".equals(Preferences.userNodeForPackage(Launcher.class)
          .get(UI_LANGUAGE, project.getProperty("locale", "en")));
      show(project, null);
    });
  }

  /**
   * Both literals are fixed when the component is built. A language change therefore cannot update
   * existing labels, and the whole window is rebuilt instead.
   */
  private static String text(String uk, String en) {
    return ukrainian ? uk : en;
  }

  /**
   * Loads "/<name>.image" in any format ImageIO can decode. It yields null for a missing resource,
   * an undecodable one, or a read error, so every caller must accept null.
   */
  private static BufferedImage image(String name) {
    try (var input = Launcher.class.getResourceAsStream("/" + name + ".image")) {
      return input == null ? null : javax.imageio.ImageIO.read(input);
    } catch (IOException imageError) {
      return null;
    }
  }

  /**
   * carried is the window being replaced after a language switch, or null on first launch; its
   * bounds and state are copied at the end.
   */
  private static void show(Properties project, JFrame carried) {
    // Strips a trailing Ukrainian "verified account" phrase, optionally preceded by a middle dot
    // or dash. The match ignores case and Unicode case, and allows one or two "к". The stripped
    // title is also hashed below to key build preferences.
    var title = project.getProperty("title", "Launcher")
        .replaceFirst("(?iu)\\s+(?:[·–—]\\s*)?Підтверджений\\s+Ак{1,2}аунт\\s*$", "");
    var window = new JFrame(title);
    window.setUndecorated(true);
    // Disposing the old frame during a rebuild does not count as a close request, so EXIT_ON_CLOSE
    // only ends the program when the user closes the window.
    window.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    var logo = image("logo");
    var background = image("background");
    if (logo != null) window.setIconImage(logo);
    // Falls back to a "cover" image when there is no background; it may still be null.
    var artwork = background != null ? background : image("cover");
    var root = new JPanel(new BorderLayout(0, 14)) {
      @Override
      protected void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);
        if (artwork != null) {
          // Cover scaling takes the larger ratio so the art fills both axes and is cropped evenly.
          // For a 1280×760 panel and a 1920×1080 image, the ratios are .667 and .704, so zoom is
          // .704, the drawn size is 1352×760, and x is -36.
          var zoom = Math.max(getWidth() / (double) artwork.getWidth(), getHeight() / (double) artwork.getHeight());
          int width = (int) Math.ceil(artwork.getWidth() * zoom);
          int height = (int) Math.ceil(artwork.getHeight() * zoom);
          graphics.drawImage(artwork, (getWidth() - width) / 2, (getHeight() - height) / 2, width, height, this);
        }
        // Darkening gradient from almost clear at 14% of the height to alpha 219 at the bottom. It
        // is drawn on a copy of the Graphics so the paint does not leak into child painting.
        var g2 = (Graphics2D) graphics.create();
        g2.setPaint(new GradientPaint(0, getHeight() * .14f, new Color(13, 24, 38, 18), 0,
            getHeight(), new Color(8, 17, 29, 219)));
        g2.fillRect(0, 0, getWidth(), getHeight());
        g2.dispose();
      }
    };
    root.setBackground(INK);

    var header = new JPanel(new BorderLayout(16, 0));
    header.setOpaque(false);
    header.setBorder(BorderFactory.createEmptyBorder(12, 16, 12, 16));
    if (logo != null) {
      // Fits the logo in a 100×48 box and keeps its aspect ratio. For example, 400×100 gives scale
      // min(.25, .48) = .25, so the logo becomes 100×25. Math.max(1, …) keeps a very thin logo
      // from reaching a zero dimension, which getScaledInstance rejects.
      double scale = Math.min(100 / (double) logo.getWidth(), 48 / (double) logo.getHeight());
      header.add(new JLabel(new ImageIcon(logo.getScaledInstance(Math.max(1, (int) (logo.getWidth() * scale)),
          Math.max(1, (int) (logo.getHeight() * scale)), Image.SCALE_SMOOTH))), BorderLayout.WEST);
    }
    var text = new JPanel(new BorderLayout(0, 4));
    text.setOpaque(false);
    // Two labels in different colours on one left-aligned row form the brand mark under the title.
    var brandRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
    brandRow.setOpaque(false);
    var brand = label("Play-Game");
    brand.setFont(brand.getFont().deriveFont(Font.BOLD, 12));
    brand.setForeground(ACCENT);
    var brandSuffix = label(".org");
    brandSuffix.setFont(brand.getFont());
    brandSuffix.setForeground(new Color(255, 99, 110));
    brandRow.add(brand);
    brandRow.add(brandSuffix);
    text.add(brandRow, BorderLayout.SOUTH);
    var name = label(title);
    name.setFont(name.getFont().deriveFont(Font.BOLD, 19f));
    name.setToolTipText(title);
    // Zero minimum width and a maximum width equal to the preferred width let BoxLayout shrink a
    // long title in narrow windows; the tooltip still shows the full text.
    name.setMinimumSize(new Dimension(0, name.getPreferredSize().height));
    name.setMaximumSize(name.getPreferredSize());
    var nameRow = new JPanel();
    nameRow.setLayout(new BoxLayout(nameRow, BoxLayout.X_AXIS));
    nameRow.setOpaque(false);
    nameRow.add(name);
    // The badge appears only when "verified" is exactly "1".
    if ("1".equals(project.getProperty("verified"))) {
      var verified = roundedPanel(new FlowLayout(FlowLayout.CENTER, 7, 4), new Color(38, 76, 79));
      var badgeIcon = label("");
      // A 14-pixel icon drawn in code: a filled teal circle with a three-point check mark stroked
      // in INK.
      badgeIcon.setIcon(new Icon() {
        @Override
        public int getIconWidth() {
          return 14;
        }

        @Override
        public int getIconHeight() {
          return 14;
        }

        @Override
        public void paintIcon(Component component, Graphics graphics, int x, int y) {
          var g2 = (Graphics2D) graphics.create();
          // Translating to the icon origin lets the fixed coordinates below stay relative to the
          // icon.
          g2.translate(x, y);
          g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
          g2.setColor(new Color(125, 220, 198));
          g2.fillOval(0, 0, 14, 14);
          g2.setColor(INK);
          g2.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
          g2.drawPolyline(new int[] {4, 6, 10}, new int[] {7, 9, 5}, 3);
          g2.dispose();
        }
      });
      verified.add(badgeIcon);
      var confirmed = label(text("Проєкт підтверджено", "Project verified"));
      confirmed.setFont(confirmed.getFont().deriveFont(Font.BOLD, 12f));
      verified.add(confirmed);
      // Capping the badge at its preferred size and placing it in a GridBagLayout slot centres it
      // vertically, instead of letting BorderLayout.EAST stretch it to the header height.
      verified.setMaximumSize(verified.getPreferredSize());
      var badgeSlot = new JPanel(new GridBagLayout());
      badgeSlot.setOpaque(false);
      badgeSlot.add(verified);
      header.add(badgeSlot, BorderLayout.EAST);
    }
    nameRow.add(Box.createHorizontalGlue());
    text.add(nameRow);
    header.add(text);

    var content = new JPanel(new BorderLayout(0, 15));
    content.setOpaque(false);
    content.setBorder(BorderFactory.createEmptyBorder(22, 40, 0, 40));
    var headerCard = roundedPanel(new BorderLayout(), new Color(20, 34, 52, 238));
    var language = button("");
    // The button shows the flag of the language it switches to, not the current one.
    language.setIcon(glyphIcon(ukrainian ? "flag-en" : "flag-uk"));
    language.setBorder(BorderFactory.createEmptyBorder(3, 7, 3, 7));
    var languageHint = text("Перемкнути на англійську", "Switch to Ukrainian");
    language.setToolTipText(languageHint);
    language.getAccessibleContext().setAccessibleName(languageHint);
    headerCard.add(windowChrome(window, language), BorderLayout.NORTH);
    headerCard.add(header, BorderLayout.CENTER);
    content.add(headerCard, BorderLayout.NORTH);

    // Up to 12 server slots are read: "servers.N.0" is the name and "servers.N.1" the address. A
    // slot missing either value is skipped and the loop goes on, so gaps are allowed.
    var servers = new ArrayList<Server>();
    for (int index = 0; index < 12; index++) {
      var key = "servers." + index + ".";
      var serverName = project.getProperty(key + "0");
      var address = project.getProperty(key + "1");
      if (serverName != null && address != null) servers.add(new Server(serverName, address));
    }
    var serverBox = new JComboBox<>(servers.toArray(Server[]::new));
    // A prototype value fixes the combo width without measuring every entry.
    serverBox.setPrototypeDisplayValue(new Server(
        text("Вибрати сервер", "Choose a server"), ""));
    serverBox.setMaximumRowCount(10);
    styleSelect(serverBox);
    serverBox.setToolTipText(text("Вибрати сервер", "Choose a server"));
    serverBox.getAccessibleContext().setAccessibleName(serverBox.getToolTipText());
    var pages = new CardLayout();
    var pageHost = new JPanel(pages);
    pageHost.setOpaque(false);
    var overviewLayout = new BorderLayout(18, 0);
    var overview = new JPanel(overviewLayout);
    overview.setOpaque(false);
    var addressPanel = new JPanel(new BorderLayout(0, 12));
    addressPanel.setOpaque(false);
    overview.add(addressPanel);
    var profile = profileCard(window);
    overview.add(profile, BorderLayout.EAST);
    // Responsive split between the address panel and the profile card.
    overview.addComponentListener(new ComponentAdapter() {
      @Override
      public void componentResized(ComponentEvent event) {
        int width = overview.getWidth();
        // The profile takes about 26% of the width, but at least 228 and no more than the width
        // minus 595; the gap takes the rest. At width 1200: profile = max(228, min(315, 605)) =
        // 315, and gap = max(14, 1200 - max(570, 672) - 315) = 213.
        int profileWidth = Math.max(228, Math.min((int) (width * .263), width - 595));
        int gap = Math.max(14, width - Math.max(570, (int) (width * .56)) - profileWidth);
        // Returns early when nothing changed, so a resize does not trigger a needless
        // revalidation.
        if (overviewLayout.getHgap() == gap && profile.getPreferredSize().width == profileWidth) return;
        profile.setPreferredSize(new Dimension(profileWidth, profile.getPreferredSize().height));
        overviewLayout.setHgap(gap);
        overview.revalidate();
      }
    });
    pageHost.add(overview, "home");
    // The server page gets the same combo and list, so selections and servers added later are
    // shared.
    var serverPage = new ServerBrowser(window, serverBox, servers, project.getProperty("sponsored_feed") != null);
    pageHost.add(serverPage.view, "servers");
    var newsPage = new JPanel(new BorderLayout());
    newsPage.setOpaque(false);
    newsPage.add(newsPage(window, project, artwork, project.getProperty("sponsored_feed") != null));
    pageHost.add(newsPage, "news");
    var liveNews = project.getProperty("news_feed");
    // The live feed is fetched off the event thread. done() runs on the event thread and swaps in
    // the new page only when get() succeeds.
    if (liveNews != null) new SwingWorker<Properties, Void>() {
      @Override
      protected Properties doInBackground() throws Exception {
        return liveNews(liveNews, project);
      }

      @Override
      protected void done() {
        try {
          var feed = get();
          var page = newsPage(window, feed, artwork,
              project.getProperty("sponsored_feed") != null);
          newsPage.removeAll();
          newsPage.add(page);
          newsPage.revalidate();
          newsPage.repaint();
        } catch (ExecutionException | InterruptedException failure) {
          // Restores the interrupt flag that get() cleared.
          if (failure instanceof InterruptedException) Thread.currentThread().interrupt();
          // The bundled announcement remains visible when the live feed is unavailable.
        }
      }
    }.execute();

    var navigation = roundedPanel(new FlowLayout(FlowLayout.LEFT, 3, 3), new Color(21, 36, 53, 227));
    var navGroup = new ButtonGroup();
    // Each first entry is both the toggle key and the CardLayout card name. The "builds" and
    // "help" cards are added further down in this method, before the window is shown.
    var navItems = new String[][] {
      {"home", text("Огляд", "Overview")},
      {"servers", text("Сервери", "Servers")},
      {"news", text("Новини", "News")},
      {"builds", text("Збірки", "Modpacks")},
      {"help", text("Як підключитися", "How to connect")}
    };
    var navButtons = new HashMap<String, JToggleButton>();
    for (var item : navItems) {
      var button = new JToggleButton(item[1]);
      styleNavigation(button);
      addIcon(button, item[0]);
      button.setHorizontalAlignment(SwingConstants.LEFT);
      // Only "home" starts selected, matching CardLayout, which shows the first card added (the
      // overview).
      button.setSelected(item[0].equals("home"));
      navButtons.put(item[0], button);
      navGroup.add(button);
      navigation.add(button);
      button.addActionListener(event -> {
        pages.show(pageHost, item[0]);
        if (item[0].equals("servers")) serverPage.refresh();
      });
    }
    var navigationRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
    navigationRow.setOpaque(false);
    navigationRow.add(navigation);
    content.add(navigationRow, BorderLayout.SOUTH);
    root.add(content, BorderLayout.NORTH);
    var openMinecraft = button(text("Відкрити Minecraft", "Open Minecraft"));
    addIcon(openMinecraft, "external");
    openMinecraft.setFont(openMinecraft.getFont().deriveFont(12f));
    openMinecraft.setBorder(BorderFactory.createEmptyBorder(9, 7, 9, 7));
    openMinecraft.addActionListener(event -> openInstalledLauncher(window));
    var bottomActions = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
    bottomActions.setOpaque(false);
    var pageWrap = new JPanel(new BorderLayout(12, 0));
    pageWrap.setOpaque(false);
    pageWrap.setBorder(BorderFactory.createEmptyBorder(6, 40, 0, 40));
    pageWrap.add(pageHost);
    root.add(pageWrap);
    var footer = roundedPanel(new BorderLayout(0, 8), GLASS);
    footer.setBorder(BorderFactory.createEmptyBorder(12, 14, 12, 14));
    var serverField = new JPanel(new GridLayout(0, 1, 0, 4));
    serverField.setOpaque(false);
    serverField.add(label(text("Сервер", "Server")));
    serverField.add(serverBox);
    var action = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
    action.setOpaque(false);
    var connect = new JButton(text("Підключитися", "Connect"));
    styleButton(connect, GOLD, INK);
    addIcon(connect, "play");
    compactDockButton(connect, 143);
    connect.addActionListener(event -> connect(window, (Server) serverBox.getSelectedItem()));
    // Server selector and Connect start enabled only when a server exists. The item listener
    // re-checks this, because selectBuild can add a server later.
    serverBox.setEnabled(serverBox.getItemCount() > 0);
    connect.setEnabled(serverBox.getItemCount() > 0);
    serverBox.addItemListener(
        event -> connect.setEnabled(serverBox.getItemCount() > 0));
    action.add(connect);
    var buildStatus = label(text("Збірки ще не додано", "No builds have been added"));
    var builds = new ArrayList<Pack>();
    // Bundled builds use "builds.N.0" to "builds.N.4" for name, version, loader, link and
    // description. Unlike the server loop, this stops at the first missing name, so gaps end the
    // list.
    for (int index = 0; index < 12; index++) {
      var key = "builds." + index + ".";
      var buildName = project.getProperty(key + "0");
      if (buildName == null) break;
      builds.add(new Pack(buildName, project.getProperty(key + "1", ""),
          project.getProperty(key + "2", ""),
          project.getProperty(key + "3", ""), project.getProperty(key + "4", "")));
    }
    // Each project gets its own preference subtree, keyed by the stripped title's hash in unsigned
    // hex; a hash of -1 gives "ffffffff".
    var buildPreferences = Preferences.userNodeForPackage(Launcher.class)
        .node("play-game-builds").node(Integer.toUnsignedString(title.hashCode(), 16));
    var customBuilds = buildPreferences.node("custom");
    try {
      // Saved custom builds are rebuilt through customPack; entries for which it returns null are
      // skipped.
      for (var child : customBuilds.childrenNames()) {
        var entry = customBuilds.node(child);
        var pack = customPack(entry.get("name", ""), entry.get("version", ""),
            entry.get("loader", ""), entry.get("link", ""));
        if (pack != null) builds.add(pack);
      }
    } catch (BackingStoreException ignored) {
      // Saved custom builds are optional and must not block launcher startup.
    }
    // An identity map keeps catalog entries apart even if two records have equal fields. The
    // lookup uses the exact object returned by the combo.
    var managedVersions = new IdentityHashMap<Pack, MinecraftVersions.Version>();
    var version = new JComboBox<Pack>();
    styleSelect(version);
    version.setPrototypeDisplayValue(
        new Pack("", "Minecraft 1.21.11", "Fabric", "", ""));
    version.getAccessibleContext().setAccessibleName(
        text("Версія Minecraft", "Minecraft version"));
    var versionField = new JPanel(new GridLayout(0, 1, 0, 4));
    versionField.setOpaque(false);
    var versionLabel = label(text("Версія Minecraft", "Minecraft version"));
    versionLabel.setLabelFor(version);
    versionField.add(versionLabel);
    versionField.add(version);
    var download = new JButton(
        text("Завантажити збірку", "Download build"));
    styleButton(download, BLUE, TEXT);
    addIcon(download, "download");
    compactDockButton(download, 119);
    var deck = new JPanel(new BorderLayout());
    deck.setOpaque(false);
    pageHost.add(deck, "builds");
    // A 5-pixel bar whose UI paints a rounded track and fill instead of the look-and-feel default.
    var progress = new JProgressBar(0, 100);
    progress.setPreferredSize(new Dimension(1, 5));
    progress.setBorderPainted(false);
    progress.setOpaque(false);
    progress.setUI(new javax.swing.plaf.basic.BasicProgressBarUI() {
      @Override
      protected void paintDeterminate(Graphics graphics, JComponent component) {
        // The fill width is the width times the fraction done; a 300-pixel bar at 40% fills 120
        // pixels from the left.
        paintTrack(graphics, component, 0,
            (int) Math.round(component.getWidth() * progress.getPercentComplete()));
      }

      @Override
      protected void paintIndeterminate(Graphics graphics, JComponent component) {
        // getBox returns the moving indeterminate box; when it is null, nothing is filled.
        var track = getBox(null);
        paintTrack(graphics, component, track == null ? 0 : track.x, track == null ? 0 : track.width);
      }

      private void paintTrack(Graphics graphics, JComponent component, int x, int width) {
        var g2 = (Graphics2D) graphics.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int h = component.getHeight();
        g2.setColor(new Color(49, 69, 93));
        g2.fillRoundRect(0, 0, component.getWidth(), h, h, h);
        if (width > 0) {
          g2.setColor(ACCENT);
          // The fill is at least as wide as it is tall, so the rounded ends always form a pill,
          // even at 1%.
          g2.fillRoundRect(x, 0, Math.max(h, width), h, h, h);
        }
        g2.dispose();
      }
    });
    progress.setVisible(false);
    // Rebuilding replaces every component, so the switch is refused while the progress bar is
    // visible.
    language.addActionListener(event -> {
      if (progress.isVisible()) {
        JOptionPane.showMessageDialog(window, text(
            "Зачекай, поки завершиться завантаження або встановлення.",
            "Wait for the download or installation to finish."));
        return;
      }
      ukrainian = !ukrainian;
      // The choice is saved so the next launch starts in it; the rebuilt window reads the static
      // flag already flipped above.
      Preferences.userNodeForPackage(Launcher.class).put(UI_LANGUAGE,
          ukrainian ? "uk" : "en");
      show(project, window);
    });
    var folder = Path.of(System.getProperty("user.home"), "Play-Game", "packs");
    var openFolder = button(
        text("Папка збірок", "Builds folder"));
    addIcon(openFolder, "folder");
    openFolder.addActionListener(event -> {
      var selected = (Pack) version.getSelectedItem();
      // Managed builds open ManagedBuild.ROOT and all others open the packs folder. The directory
      // is created first because Desktop.open needs an existing path; on any failure the path is
      // shown in a dialog.
      var target = selected != null && selected.managed() != null
          ? ManagedBuild.ROOT : folder;
      try {
        Files.createDirectories(target);
        Desktop.getDesktop().open(target.toFile());
      } catch (IOException | RuntimeException reason) {
        JOptionPane.showMessageDialog(window, target.toString());
      }
    });
    bottomActions.add(openFolder);
    var addBuild = button(text("Додати свою збірку", "Add my build"));
    addIcon(addBuild, "plus");
    bottomActions.add(addBuild);
    bottomActions.add(openMinecraft);
    // One-element arrays stand in for mutable locals: lambdas may only capture effectively final
    // variables, and these routines are assigned further down.
    Runnable[] refreshBuilds = {() -> {}};
    var selectedBuild = new Pack[] {builds.isEmpty() ? null : builds.get(0)};
    Runnable[] refreshBuildOverview = {() -> {}};
    addBuild.addActionListener(event -> {
      if (progress.isVisible()) return;
      var entry = askForCustomBuild(window);
      if (entry == null) return;
      try {
        // The node name is a name-based UUID of the link, so adding the same link twice overwrites
        // one node. The 36-character name also stays within preference node name limits.
        var entryNode = customBuilds.node(java.util.UUID.nameUUIDFromBytes(
            entry.link().getBytes(StandardCharsets.UTF_8)).toString());
        entryNode.put("name", entry.name());
        entryNode.put("version", entry.version());
        entryNode.put("loader", entry.loader());
        entryNode.put("link", entry.link());
        // flush writes the entry now, so a storage failure is reported here and the build is not
        // added.
        entryNode.flush();
      } catch (BackingStoreException | SecurityException reason) {
        JOptionPane.showMessageDialog(window, text(
            "Не вдалося зберегти власну збірку.",
            "Could not save your build."));
        return;
      }
      // Iterates over a copy so removing from builds cannot cause a
      // ConcurrentModificationException. Only personal entries with the same link are replaced;
      // bundled ones stay.
      for (var existing : List.copyOf(builds))
        if (existing.link().equals(entry.link()) && existing.personal()) builds.remove(existing);
      builds.add(entry);
      selectedBuild[0] = entry;
      buildPreferences.put("selected", entry.link());
      refreshBuilds[0].run();
      refreshBuildOverview[0].run();
    });
    var selectors = new JPanel(new GridLayout(1, 2, 12, 0));
    selectors.setOpaque(false);
    selectors.add(versionField);
    selectors.add(serverField);
    var configurationControls = new JPanel(new BorderLayout(14, 0));
    configurationControls.setOpaque(false);
    configurationControls.add(selectors);
    action.add(download, 0);
    var actionGroup = new JPanel(new BorderLayout());
    actionGroup.setOpaque(false);
    actionGroup.add(action, BorderLayout.SOUTH);
    configurationControls.add(actionGroup, BorderLayout.EAST);
    var launchBar = new JPanel(new BorderLayout(0, 7));
    launchBar.setOpaque(false);
    launchBar.add(configurationControls);
    launchBar.add(bottomActions, BorderLayout.SOUTH);
    footer.add(launchBar);

    var downloadBox = new JPanel(new BorderLayout(0, 5));
    downloadBox.setOpaque(false);
    var progressHeader = new JPanel(new BorderLayout(10, 0));
    progressHeader.setOpaque(false);
    buildStatus.setFont(buildStatus.getFont().deriveFont(Font.PLAIN, 11f));
    buildStatus.setForeground(MUTED);
    var percent = label("");
    percent.setFont(percent.getFont().deriveFont(Font.PLAIN, 11f));
    percent.setForeground(MUTED);
    percent.setHorizontalAlignment(SwingConstants.RIGHT);
    var working = label("◌");
    working.setForeground(ACCENT);
    var leading = new JPanel(new BorderLayout(6, 0));
    leading.setOpaque(false);
    leading.add(working, BorderLayout.WEST);
    leading.add(buildStatus);
    progressHeader.add(leading);
    var actionsBox = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
    actionsBox.setOpaque(false);
    var mute = new JToggleButton(text("Вимкнути звук", "Mute"));
    styleButton(mute, false);
    mute.setFont(mute.getFont().deriveFont(Font.PLAIN, 11f));
    mute.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
    mute.setVisible(false);
    actionsBox.add(mute);
    actionsBox.add(percent);
    progressHeader.add(actionsBox, BorderLayout.EAST);
    // Shows "…" while indeterminate and otherwise the value, for example "40%".
    Runnable updatePercent = () -> percent.setText(progress.isIndeterminate()
        ? "…" : progress.getValue() + "%");
    progress.addChangeListener(event -> updatePercent.run());
    progress.addPropertyChangeListener("indeterminate", event -> updatePercent.run());
    // Hiding the bar clears the stale percentage.
    progress.addComponentListener(new ComponentAdapter() {
      @Override
      public void componentHidden(ComponentEvent event) {
        percent.setText("");
      }
    });
    downloadBox.add(progressHeader, BorderLayout.NORTH);
    downloadBox.add(progress, BorderLayout.SOUTH);
    downloadBox.setVisible(false);
    footer.add(downloadBox, BorderLayout.SOUTH);

    var watchedServers = new JPanel(new GridLayout(0, 1, 0, 11));
    watchedServers.setOpaque(false);
    var watchedServer = roundedPanel(new BorderLayout(9, 0), new Color(30, 45, 58, 241));
    watchedServer.setBorder(BorderFactory.createEmptyBorder(9, 12, 9, 12));
    var watchedText = new JPanel(new GridLayout(0, 1));
    watchedText.setOpaque(false);
    var watchedTitle = label(text("Ігровий сервер", "Game server"));
    watchedTitle.setForeground(MUTED);
    watchedTitle.setFont(watchedTitle.getFont().deriveFont(Font.PLAIN, 11f));
    var watchedHost = label("");
    watchedHost.setFont(watchedHost.getFont().deriveFont(Font.BOLD, 13f));
    watchedText.add(watchedTitle);
    watchedText.add(watchedHost);
    watchedServer.add(watchedText);
    var onlineColor = new Color(132, 223, 182);
    var watchedIcon = label("");
    watchedIcon.setHorizontalAlignment(SwingConstants.CENTER);
    watchedIcon.setIcon(glyphIcon("servers"));
    watchedIcon.setForeground(onlineColor);
    var watchedIconHost = roundedPanel(new BorderLayout(), new Color(32, 72, 66));
    watchedIconHost.setPreferredSize(new Dimension(31, 31));
    watchedIconHost.add(watchedIcon);
    watchedServer.add(watchedIconHost, BorderLayout.WEST);
    var players = serverMetric("players", onlineColor);
    var latency = serverMetric("latency", onlineColor);
    var probeStatus = serverMetric(null, MUTED);
    var playersBadge = roundedPanel(new BorderLayout(), new Color(36, 76, 69));
    playersBadge.add(players);
    var pingBadge = roundedPanel(new BorderLayout(), new Color(43, 58, 72));
    pingBadge.add(latency);
    var copyAddress = new JButton(text("Копіювати IP", "Copy IP"));
    styleButton(copyAddress, new Color(54, 70, 86), TEXT);
    addIcon(copyAddress, "copy");
    copyAddress.setFont(copyAddress.getFont().deriveFont(Font.PLAIN, 11f));
    copyAddress.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
    copyAddress.addActionListener(event -> copyAddress(window, (Server) serverBox.getSelectedItem()));
    var watchedStatus = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
    watchedStatus.setOpaque(false);
    watchedStatus.add(probeStatus);
    watchedStatus.add(playersBadge);
    watchedStatus.add(pingBadge);
    watchedStatus.add(copyAddress);
    var watchedStatusBox = new JPanel(new GridBagLayout());
    watchedStatusBox.setOpaque(false);
    watchedStatusBox.add(watchedStatus);
    watchedServer.add(watchedStatusBox, BorderLayout.EAST);
    // Resets the card to "checking", then hands the selected server to the server page with a
    // callback. A null result means no response. Players show only when the connected count is at
    // least 0 and slots exceed 0; connected 5, slots 20 and 42 ms give "5 / 20 players" and "42
    // ms".
    Runnable refreshWatchedStatus = () -> {
      var selected = (Server) serverBox.getSelectedItem();
      var idle = text("Сервери ще не додано", "No servers yet");
      watchedHost.setText(selected == null ? idle : selected.address());
      watchedHost.setToolTipText(selected == null ? null : selected.address());
      copyAddress.setEnabled(selected != null);
      playersBadge.setVisible(false);
      pingBadge.setVisible(false);
      probeStatus.setVisible(selected != null);
      probeStatus.setText(text("Перевіряємо стан…", "Checking status…"));
      serverPage.feature(selected, result -> {
        boolean reachable = result != null && result.connected() >= 0
            && result.slots() > 0;
        playersBadge.setVisible(reachable);
        pingBadge.setVisible(result != null);
        probeStatus.setVisible(result == null);
        if (result == null) {
          probeStatus.setText(text("Немає відповіді", "No response"));
          return;
        }
        if (reachable) {
          players.setText(result.connected() + " / " + result.slots()
              + text(" гравців", " players"));
        }
        latency.setText(result.milliseconds() + text(" мс", " ms"));
      });
    };
    // A new selection updates both the home status card and the server page.
    serverBox.addActionListener(event -> {
      refreshWatchedStatus.run();
      serverPage.refresh();
    });
    refreshWatchedStatus.run();
    watchedServers.add(watchedServer);
    var hero = new JPanel(new BorderLayout(0, 12));
    hero.setOpaque(false);
    var homeContent = new JPanel(new BorderLayout(0, 18));
    homeContent.setOpaque(false);
    homeContent.add(watchedServers, BorderLayout.NORTH);
    hero.add(homeContent, BorderLayout.SOUTH);
    addressPanel.add(hero, BorderLayout.NORTH);
    var versionCard = overviewCard(text("Збірка клієнта", "Client build"), "", "",
        navButtons.get("builds"));
    // BorderLayout.CENTER stretches the width anyway, so only the preferred height matters here.
    versionCard.setPreferredSize(new Dimension(10, 190));
    overview.addComponentListener(new ComponentAdapter() {
      @Override
      public void componentResized(ComponentEvent event) {
        // The card takes 43% of the overview height, limited to 122–265; an overview 400 tall
        // gives 172.
        int preferred = Math.max(122, Math.min(265, (int) (overview.getHeight() * .43)));
        if (versionCard.getPreferredSize().height != preferred) {
          versionCard.setPreferredSize(new Dimension(10, preferred));
          hero.revalidate();
        }
      }
    });
    // Reaches into the card from overviewCard, which must use BorderLayout with a panel in CENTER
    // and a button in SOUTH; otherwise these casts fail.
    var cardLayout = (BorderLayout) versionCard.getLayout();
    var cardContent = (JPanel) cardLayout.getLayoutComponent(BorderLayout.CENTER);
    var cardButton = (JButton) cardLayout.getLayoutComponent(BorderLayout.SOUTH);
    // Its existing listeners are removed and it is rewrapped in a left FlowLayout row, so it keeps
    // its preferred width and gets the action below.
    for (var listener : cardButton.getActionListeners()) cardButton.removeActionListener(listener);
    versionCard.remove(cardButton);
    var cardButtonRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
    cardButtonRow.setOpaque(false);
    cardButtonRow.add(cardButton);
    versionCard.add(cardButtonRow, BorderLayout.SOUTH);
    cardButton.addActionListener(event -> {
      // With no builds the button opens the add-build dialog; otherwise it switches to the builds
      // page.
      if (builds.isEmpty()) addBuild.doClick();
      else navButtons.get("builds").doClick();
    });
    // Rebuilds the card from selectedBuild[0]. The add button is shown only when no build is
    // selected.
    refreshBuildOverview[0] = () -> {
      var pack = selectedBuild[0];
      cardContent.removeAll();
      cardContent.add(wrapping(pack == null
          ? text("Збірки ще не додано", "No builds have been added")
          : overviewBuildName(pack) + " · " + loaderName(pack.loader()), 23f,
          Font.BOLD, TEXT), BorderLayout.NORTH);
      if (pack != null) {
        var details = new JPanel(new BorderLayout(0, 7));
        details.setOpaque(false);
        var kindRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        kindRow.setOpaque(false);
        var kind = label("Minecraft Java");
        kind.setFont(kind.getFont().deriveFont(Font.PLAIN, 11f));
        kind.setOpaque(true);
        kind.setBackground(SURFACE);
        kind.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
        kindRow.add(kind);
        details.add(kindRow, BorderLayout.NORTH);
        if (!pack.description().isBlank()) {
          var description = wrapping(pack.description(), 13f, Font.PLAIN, MUTED);
          description.setMargin(new Insets(0, 0, 4, 7));
          description.getAccessibleContext().setAccessibleName(
              text("Опис збірки", "Build description"));
          var descriptionScroll = scroll(description);
          descriptionScroll.setOpaque(false);
          descriptionScroll.getViewport().setOpaque(false);
          details.add(descriptionScroll);
          // Moving the caret to the start keeps the scroll pane at the top of the description.
          description.setCaretPosition(0);
        }
        cardContent.add(details);
      }
      cardButtonRow.setVisible(pack == null);
      cardButton.setText(text("Додати збірку", "Add build"));
      cardButton.getAccessibleContext().setAccessibleName(cardButton.getText());
      cardContent.revalidate();
      cardContent.repaint();
    };
    refreshBuildOverview[0].run();
    hero.add(versionCard, BorderLayout.CENTER);
    // The version selector and Install stay disabled until the version catalog arrives.
    version.setEnabled(false);
    download.setText(text("Встановити", "Install"));
    download.setEnabled(false);
    var selectedBuildId = buildPreferences.get("selected", "");
    // Records the selection. A managed build saves its id and selects its recommended server,
    // matched by address without regard to case; an unknown address is added as a server named
    // after the address. A personal build saves its link. Bundled builds are never saved.
    Consumer<Pack> selectBuild = (pack) -> {
      selectedBuild[0] = pack;
      if (pack.managed() != null) {
        buildPreferences.put("selected", pack.managed().id());
        var recommended = pack.managed().server();
        if (!recommended.isBlank()) {
          var recommendedServer = servers.stream().filter(item -> item.address()
              .equalsIgnoreCase(recommended)).findFirst().orElse(null);
          if (recommendedServer == null) {
            recommendedServer = new Server(recommended, recommended);
            servers.add(recommendedServer);
            serverBox.addItem(recommendedServer);
            serverBox.setEnabled(true);
          }
          serverBox.setSelectedItem(recommendedServer);
        }
      } else if (pack.personal()) buildPreferences.put("selected", pack.link());
      refreshBuildOverview[0].run();
    };
    refreshBuilds[0] = () -> {
      deck.removeAll();
      // The download callback is ignored while a download or install is running. Otherwise it
      // selects the pack, shows the progress area, and starts the download.
      deck.add(buildsPage(builds, selectBuild, (pack, source) -> {
        if (progress.isVisible()) return;
        selectBuild.accept(pack);
        downloadBox.setVisible(true);
        downloadPack(window, pack, folder, source, version, progress, buildStatus);
      }));
      deck.revalidate();
      deck.repaint();
    };
    refreshBuilds[0].run();
    // At startup only a personal build is restored from the saved key; managed builds are matched
    // when their catalog arrives.
    builds.stream().filter(pack -> pack.personal() && pack.link().equals(selectedBuildId))
        .findFirst().ifPresent(selectBuild);
    download.addActionListener(event -> {
      var selected = (Pack) version.getSelectedItem();
      // Only entries from the official catalog can be installed here.
      if (!managedVersions.containsKey(selected)) return;
      downloadBox.setVisible(true);
      installOfficialVersion(managedVersions.get(selected), download, version,
          progress, buildStatus, mute);
    });
    new SwingWorker<List<MinecraftVersions.Version>, Void>() {
      @Override
      protected List<MinecraftVersions.Version> doInBackground() throws Exception {
        return MinecraftVersions.catalog();
      }

      @Override
      protected void done() {
        try {
          // Each version becomes a Pack with a blank loader, so its label reads "Minecraft <id>".
          for (var item : get()) {
            var pack = new Pack("Minecraft", item.id(), "", "", "");
            managedVersions.put(pack, item);
            version.addItem(pack);
          }
          // Controls are enabled only if no progress is showing and at least one version arrived.
          if (!progress.isVisible() && version.getItemCount() > 0) {
            version.setEnabled(true);
            download.setEnabled(true);
          }
        } catch (ExecutionException unavailable) {
          versionLabel.setToolTipText(text(
              "Не вдалося завантажити список офіційних версій.",
              "Could not load the official version list."));
        } catch (InterruptedException interrupted) {
          Thread.currentThread().interrupt();
        }
      }
    }.execute();
    new SwingWorker<List<ManagedBuild>, Void>() {
      @Override
      protected List<ManagedBuild> doInBackground() throws Exception {
        return ManagedBuild.catalog();
      }

      @Override
      protected void done() {
        try {
          var managed = get();
          // An empty catalog leaves the builds and the selection unchanged.
          if (managed.isEmpty()) return;
          Pack selected = null;
          for (var item : managed) {
            var pack = new Pack(item.title(), item.version(), item.loader(), "",
                item.description(), item);
            builds.add(pack);
            if (item.id().equals(selectedBuildId)) selected = pack;
          }
          // The saved managed build is selected only if the key still holds its id; a personal
          // build chosen meanwhile has overwritten the key. Otherwise the first build is chosen if
          // nothing is selected. builds cannot be empty here because managed items were just
          // added.
          if (selected != null && selectedBuildId.equals(
              buildPreferences.get("selected", ""))) selectBuild.accept(selected);
          else if (selectedBuild[0] == null) selectBuild.accept(builds.get(0));
          refreshBuilds[0].run();
        } catch (ExecutionException unavailable) {
          // Bundled builds remain usable when the build catalog is unavailable.
        } catch (InterruptedException interrupted) {
          Thread.currentThread().interrupt();
        }
      }
    }.execute();
    pageHost.add(connectionGuide(window, serverBox, version, download, connect), "help");
    var bottomArea = new JPanel(new BorderLayout(0, 8));
    bottomArea.setOpaque(false);
    bottomArea.setBorder(BorderFactory.createEmptyBorder(0, 40, 18, 23));
    var bottomRow = new JPanel(new BorderLayout());
    bottomRow.setOpaque(false);
    bottomRow.add(bottomArea);
    bottomRow.add(resizeCorner(window), BorderLayout.EAST);
    root.add(bottomRow, BorderLayout.SOUTH);
    bottomArea.add(footer, BorderLayout.SOUTH);
    var feed = project.getProperty("sponsored_feed");
    if (feed != null) loadSponsored(window, bottomArea, serverPage, feed);
    window.setContentPane(root);
    // Enter triggers Connect.
    window.getRootPane().setDefaultButton(connect);
    window.setSize(1280, 760);
    window.setMinimumSize(new Dimension(940, 560));
    // A first launch is centred. A rebuild copies the old bounds and maximised state and shows the
    // new frame before disposing the old one, so there is no gap.
    if (carried == null) window.setLocationRelativeTo(null);
    else {
      window.setBounds(carried.getBounds());
      window.setExtendedState(carried.getExtendedState());
    }
    window.setVisible(true);
    if (carried != null) carried.dispose();
    serverPage.refresh();
  }

  /**
   * managed is set only for catalog builds; the shorter constructors always give personal = false.
   */
  private record Pack(String name, String version, String loader, String link,
      String description, ManagedBuild managed, boolean personal) {
    private Pack(String name, String version, String loader, String link,
        String description, ManagedBuild managed) {
      this(name, version, loader, link, description, managed, false);
    }

    private Pack(String name, String version, String loader, String link,
        String description) {
      this(name, version, loader, link, description, null);
    }

    @Override
    public String toString() {
      // Official versions read "Minecraft 1.21.1". Builds with a loader read "version · loader
      // name", and personal builds append their name.
      return loader.isBlank() ? "Minecraft " + version
          : version + " · " + loaderName(loader) + (personal ? " · " + name : "");
    }
  }

  /**
   * The name is what the combo shows; the address is used for status checks, copying and matching
   * recommended servers.
   */
  private record Server(String name, String address) {
    @Override
    public String toString() {
      return name;
    }
  }

/*
 * Builds pieces of a borderless Swing launcher window: a custom title bar with drag, double-click
 * maximize, minimize and close, a bottom-right resize grip, painted navigation and window buttons,
 * and a label for a build that drops a repeated version. The largest part is a profile card. It
 * signs a forum member in through a browser confirmation running on a SwingWorker, then lets them
 * pick a skin and cape from JSON catalogs bundled as resources. Each choice is saved per member in
 * Preferences, and the result is composed into a pixel-art portrait. The static ukrainian flag
 * sets which language the catalogs are read in. Within the card, one-element arrays hold the shown
 * image and the signed-in identity that all the listeners share.
 */
    private static JPanel windowChrome(JFrame window, JButton dockButton) {
        JPanel chrome = new JPanel(new BorderLayout());
        chrome.setOpaque(false);
        // The empty label fills the CENTER of the BorderLayout, so its 1-pixel preferred width is
        // stretched, and its 26-pixel height sets the height of the title bar.
        JLabel dragArea = label("");
        dragArea.setPreferredSize(new Dimension(1, 26));
        // Tests only the MAXIMIZED_BOTH bits, so double-clicking the bar and pressing the □ button
        // switch between the same two states.
        Runnable toggleMaximize = () -> window.setExtendedState(
                (window.getExtendedState() & JFrame.MAXIMIZED_BOTH) != 0
                        ? JFrame.NORMAL : JFrame.MAXIMIZED_BOTH);
        MouseAdapter dragListener = new MouseAdapter() {
            // Pointer position relative to the window corner at press time. Pressing at screen
            // (500,300) with the window at (400,280) stores (100,20), and dragging the pointer to
            // (600,350) moves the window to (500,330).
            private Point offset;
            @Override public void mousePressed(MouseEvent event) {
                offset = new Point(event.getXOnScreen() - window.getX(),
                        event.getYOnScreen() - window.getY());
            }
            @Override public void mouseDragged(MouseEvent event) {
                // The null check ignores drags with no recorded press, and a maximized window is
                // never moved by dragging.
                if (offset != null && (window.getExtendedState() & JFrame.MAXIMIZED_BOTH) == 0) {
                    window.setLocation(event.getXOnScreen() - offset.x, event.getYOnScreen() - offset.y);
                }
            }
            @Override public void mouseClicked(MouseEvent event) {
                if (event.getClickCount() == 2) {
                    toggleMaximize.run();
                }
            }
        };
        // One adapter is registered twice because presses and clicks arrive through MouseListener
        // and drags through MouseMotionListener, and both must share the stored offset.
        dragArea.addMouseListener(dragListener);
        dragArea.addMouseMotionListener(dragListener);
        chrome.add(dragArea);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 1));
        buttons.setOpaque(false);
        buttons.add(dockButton);
        buttons.add(windowButton("−", text("Згорнути", "Minimize"),
                () -> window.setExtendedState(window.getExtendedState() | JFrame.ICONIFIED)));
        buttons.add(windowButton("□", text("Змінити розмір", "Toggle maximize"), toggleMaximize));
        buttons.add(windowButton("×", text("Закрити", "Close"),
                () -> window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING))));
        chrome.add(buttons, BorderLayout.EAST);
        return chrome;
    }

    private static void styleNavigation(AbstractButton button) {
        styleButton(button, false);
        // The selected state gets a stronger fill than hover, and plain buttons get no background,
        // so the look depends on selection and rollover at paint time.
        button.setUI(new BasicButtonUI() {
            @Override public void paint(Graphics graphics, JComponent component) {
                // Drawing on a copy keeps the hint and colour changes away from the original
                // Graphics that super.paint then uses.
                Graphics2D g2 = (Graphics2D) graphics.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                if (button.isSelected() || button.getModel().isRollover()) {
                    g2.setColor(button.isSelected() ? new Color(43, 81, 110) : new Color(34, 57, 78));
                    g2.fillRoundRect(0, 0, component.getWidth(), component.getHeight(), 16, 16);
                }
                if (button.hasFocus()) {
                    g2.setColor(ACCENT);
                    // The ring is inset by 1 pixel and shortened by 3 so the whole stroke stays
                    // inside the component bounds.
                    g2.drawRoundRect(1, 1, component.getWidth() - 3, component.getHeight() - 3, 16, 16);
                }
                g2.dispose();
                // Runs after the background fill so the text and icon are drawn on top of it.
                super.paint(graphics, component);
            }
        });
        button.setBorder(BorderFactory.createEmptyBorder(6, 9, 6, 9));
    }

    /**
     * The button has no text, so name becomes both its tooltip and its accessible name. symbol
     * only chooses which glyph is painted, and an unrecognised symbol gives an empty icon.
     */
    private static JButton windowButton(String symbol, String name, Runnable runnable) {
        JButton button = new JButton();
        button.setIcon(new Icon() {
            @Override public int getIconWidth() {
                return 14;
            }

            @Override public int getIconHeight() {
                return 14;
            }

            @Override public void paintIcon(Component component, Graphics graphics, int x, int y) {
                Graphics2D g2 = (Graphics2D) graphics.create();
                g2.translate(x, y);
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                // The colour is read from the rollover state on each paint, which works only
                // because rollover is enabled below.
                g2.setColor(button.getModel().isRollover() ? TEXT : MUTED);
                g2.setStroke(new BasicStroke(1.2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                switch (symbol) {
                    // Every glyph stays within 3 to 11 of the 14-pixel box, which leaves a margin
                    // for the round line caps.
                    case "−" -> g2.drawLine(3, 8, 11, 8);
                    case "□" -> g2.drawRect(3, 3, 8, 8);
                    case "×" -> {
                        g2.drawLine(3, 3, 11, 11);
                        g2.drawLine(3, 11, 11, 3);
                    }
                    default -> {
                    }
                }
                g2.dispose();
            }
        });
        button.setRolloverEnabled(true);
        button.setPreferredSize(new Dimension(36, 24));
        button.setForeground(MUTED);
        button.setContentAreaFilled(false);
        button.setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));
        button.getAccessibleContext().setAccessibleName(name);
        button.setToolTipText(name);
        button.addActionListener(event -> runnable.run());
        return button;
    }

    private static JComponent resizeCorner(JFrame window) {
        JLabel label = label("◢");
        label.setForeground(new Color(122, 155, 190));
        label.setHorizontalAlignment(SwingConstants.RIGHT);
        label.setVerticalAlignment(SwingConstants.BOTTOM);
        label.setPreferredSize(new Dimension(17, 15));
        label.setCursor(Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR));
        // Only drags are handled, so a click on the grip does nothing.
        label.addMouseMotionListener(new MouseMotionAdapter() {
            @Override public void mouseDragged(MouseEvent event) {
                if ((window.getExtendedState() & JFrame.MAXIMIZED_BOTH) != 0) {
                    return;
                }
                Dimension minimumSize = window.getMinimumSize();
                // The new size is the pointer position minus the window origin, kept at least at
                // the minimum size. A window at (100,100) with a minimum of 800×500 and the
                // pointer at (700,900) becomes 800×800.
                window.setSize(Math.max(minimumSize.width, event.getXOnScreen() - window.getX()),
                        Math.max(minimumSize.height, event.getYOnScreen() - window.getY()));
            }
        });
        return label;
    }

    private static String overviewBuildName(Pack pack) {
        // Matches the version at the end of the name, preceded either by whitespace with an
        // optional "на", or by ·, – or — with optional spaces. Pattern.quote makes the dots in a
        // version literal.
        String suffix = "(?:\\s+(?:на\\s+)?|\\s*[·–—]\\s*)"
                + Pattern.quote(pack.version()) + "$";
        // Matching is case-insensitive in Unicode. The name "Azure Pack на 1.20.1" with version
        // "1.20.1" gives the base "Azure Pack", so the result is "Azure Pack · 1.20.1".
        String base = pack.name().strip().replaceFirst("(?iu)" + suffix, "").strip();
        // When the name is nothing but the version, stripping would leave nothing, so the full
        // unstripped name is kept, giving for example "1.20.1 · 1.20.1".
        if (base.isEmpty()) {
            base = pack.name();
        }
        return base + " · " + pack.version();
    }

    private static void compactDockButton(AbstractButton button, int width) {
        // The width is fixed by the caller while the height is always 32, so docked buttons line
        // up in one row.
        button.setPreferredSize(new Dimension(width, 32));
        button.setFont(button.getFont().deriveFont(Font.BOLD, 12f));
        button.setBorder(BorderFactory.createEmptyBorder(5, 8, 5, 8));
        button.setIconTextGap(5);
    }

    /**
     * Reads /<kind>.json as an object of key to {uk, en} names. The LinkedHashMap keeps the file
     * order, which becomes the button order in the chooser. The resource is read again on every
     * call, and a missing one gives an empty map.
     */
    private static Map<String, String> cosmeticCatalog(String kind) {
        LinkedHashMap<String, String> catalog = new LinkedHashMap<>();
        try (var stream = Launcher.class.getResourceAsStream("/" + kind + ".json")) {
            if (stream == null) {
                return catalog;
            }
            // Only IOException is caught below. Gson reports malformed JSON with an unchecked
            // exception, and an entry without the chosen language field gives a null on which
            // getAsString fails, so both leave this method.
            JsonObject json = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            for (var entry : json.entrySet()) {
                catalog.put(entry.getKey(), entry.getValue().getAsJsonObject()
                        .get(ukrainian ? "uk" : "en").getAsString());
            }
        } catch (IOException reason) {
            // An unreadable catalog yields the entries read so far.
        }
        return catalog;
    }

    private static JPanel profileCard(JFrame frame) {
        JPanel panel = roundedPanel(new BorderLayout(0, 10), new Color(22, 36, 52, 244));
        panel.setPreferredSize(new Dimension(285, 0));
        panel.setBorder(BorderFactory.createEmptyBorder(17, 15, 14, 15));
        JLabel label = label(text("Профіль та скін", "Profile and skin"));
        label.setHorizontalAlignment(SwingConstants.LEFT);
        label.setFont(label.getFont().deriveFont(Font.BOLD, 16f));
        JLabel accountName = label(text("Гість", "Guest"));
        accountName.setHorizontalAlignment(SwingConstants.CENTER);
        accountName.setForeground(ACCENT);
        accountName.setFont(accountName.getFont().deriveFont(Font.BOLD, 12f));
        accountName.setPreferredSize(new Dimension(92, 27));
        JPanel nameBox = roundedPanel(new BorderLayout(), new Color(29, 55, 76));
        nameBox.add(accountName);
        JPanel header = new JPanel(new BorderLayout(6, 0));
        header.setOpaque(false);
        header.add(label, BorderLayout.CENTER);
        header.add(nameBox, BorderLayout.EAST);
        panel.add(header, BorderLayout.NORTH);
        // Captured locals must be effectively final, so these one-element arrays let the listeners
        // and the worker swap the shown image and the identity. A null identity[0] means nobody is
        // signed in.
        BufferedImage[] displayed = new BufferedImage[]{image("profile-preview")};
        ForumIdentity[] identity = new ForumIdentity[1];
        JPanel portrait = new JPanel() {
            @Override protected void paintComponent(Graphics graphics) {
                super.paintComponent(graphics);
                BufferedImage image = displayed[0];
                if (image == null || getWidth() == 0 || getHeight() == 0) {
                    return;
                }
                Graphics2D g2 = (Graphics2D) graphics.create();
                // Small images are pixel art: scale them without smoothing and by whole steps.
                boolean pixelArt = image.getWidth() <= 128;
                g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, pixelArt
                        ? RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR
                        : RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                // Fits the whole image into the panel. A 64×64 image in a 255×200 area gives
                // min(3.98, 3.125) = 3.125, which is floored to 3, so a 192×192 image is drawn
                // centred.
                double scale = Math.min((double) getWidth() / image.getWidth(),
                        (double) getHeight() / image.getHeight());
                // A scale below 1 is not floored, so large pixel art still shrinks to fit instead
                // of vanishing at zero.
                if (pixelArt && scale >= 1) {
                    scale = Math.floor(scale);
                }
                int drawW = (int) Math.round(image.getWidth() * scale);
                int drawH = (int) Math.round(image.getHeight() * scale);
                // Integer halving of the leftover space centres the image, with any odd pixel left
                // at the right or bottom.
                g2.drawImage(image, (getWidth() - drawW) / 2, (getHeight() - drawH) / 2, drawW, drawH, null);
                g2.dispose();
            }
        };
        portrait.setOpaque(false);
        panel.add(portrait, BorderLayout.CENTER);
        JPanel actions = new JPanel(new GridLayout(0, 1, 0, 5));
        actions.setOpaque(false);
        JLabel signInStatus = label("");
        signInStatus.setHorizontalAlignment(SwingConstants.CENTER);
        signInStatus.setForeground(MUTED);
        JPanel skinRow = new JPanel(new GridLayout(1, 2, 6, 0));
        skinRow.setOpaque(false);
        JButton skin = button(text("Змінити скін", "Change skin"));
        JButton cape = button(text("Налаштувати плащ", "Customize cape"));
        addIcon(skin, "edit");
        addIcon(cape, "builds");
        // Both stay disabled until a sign-in completes, and the tooltips explain why to guests.
        skin.setEnabled(false);
        cape.setEnabled(false);
        skin.setToolTipText(text("Увійди через форум, щоб вибрати скін.", "Sign in on the forum to choose a skin."));
        cape.setToolTipText(text("Увійди через форум, щоб вибрати плащ.", "Sign in on the forum to choose a cape."));
        for (JButton control : new JButton[]{skin, cape}) {
            control.setFont(control.getFont().deriveFont(Font.PLAIN, 11f));
            control.setBorder(BorderFactory.createEmptyBorder(6, 3, 6, 3));
            skinRow.add(control);
        }
        actions.add(skinRow);
        JButton shop = button(text("Магазин форуму", "Forum store"));
        addIcon(shop, "shop");
        shop.setBorder(BorderFactory.createEmptyBorder(5, 8, 5, 8));
        shop.addActionListener(event -> open(frame,
                "https://forum.example/launcher-builder/?launcherSkins=1"));
        actions.add(shop);
        JButton forum = button(text("Увійти на форумі", "Sign in on the forum"));
        addIcon(forum, "external");
        forum.setBorder(BorderFactory.createEmptyBorder(5, 8, 5, 8));
        // Skin and cape choices live in separate preference nodes under "member-" plus the forum
        // id, so they persist across runs and are kept per account.
        Preferences skinPrefs = Preferences.userNodeForPackage(Launcher.class).node("forum-skins");
        Preferences capePrefs = Preferences.userNodeForPackage(Launcher.class).node("forum-capes");
        // Needs a signed-in identity. It is run only after sign-in and from the guarded choosers,
        // and an empty stored key makes cosmeticPortrait fall back to defaults.
        Runnable refreshAppearance = () -> {
            String key = "member-" + identity[0].id();
            String skinKey = skinPrefs.get(key, "");
            String capeKey = capePrefs.get(key, "");
            displayed[0] = cosmeticPortrait(skinKey, capeKey);
            portrait.repaint();
        };
        skin.addActionListener(event -> {
            // Guards against an action arriving while nobody is signed in, because the callback
            // below reads identity[0].id().
            if (identity[0] == null) {
                return;
            }
            selectCosmetic(frame, "skins", choice -> {
                // The chooser dialog is modal, so this callback runs before selectCosmetic
                // returns, while the same member is still signed in.
                skinPrefs.put("member-" + identity[0].id(), choice);
                refreshAppearance.run();
            });
        });
        cape.addActionListener(event -> {
            if (identity[0] == null) {
                return;
            }
            selectCosmetic(frame, "capes", choice -> {
                capePrefs.put("member-" + identity[0].id(), choice);
                refreshAppearance.run();
            });
        });
        forum.addActionListener(event -> {
            // When signed in, the button signs out. The card returns to guest state, but the
            // stored preferences are kept, so a later sign-in brings the choices back.
            if (identity[0] != null) {
                identity[0] = null;
                accountName.setText(text("Гість", "Guest"));
                accountName.setToolTipText(null);
                signInStatus.setText("");
                skin.setEnabled(false);
                cape.setEnabled(false);
                skin.setToolTipText(text("Увійди через форум, щоб вибрати скін.", "Sign in on the forum to choose a skin."));
                cape.setToolTipText(text("Увійди через форум, щоб вибрати плащ.", "Sign in on the forum to choose a cape."));
                forum.setText(text("Увійти на форумі", "Sign in on the forum"));
                displayed[0] = image("profile-preview");
                portrait.repaint();
                return;
            }
            // Any failure to create the request or open the browser, including a desktop without
            // browse support, only shows a message and leaves the button enabled for another try.
            ForumIdentity.Request request;
            try {
                request = ForumIdentity.request();
                Desktop.getDesktop().browse(request.browserUrl());
            } catch (Exception failure) {
                signInStatus.setText(text("Не вдалося відкрити вхід", "Could not open sign-in"));
                return;
            }
            // Shows the confirmation code in the launcher so the user can compare it with the one
            // in the browser.
            signInStatus.setText(text("Код підтвердження", "Confirmation code")
                    + " · " + request.displayCode());
            // Disabled so a second request cannot start while this one waits. done() turns it back
            // on whether or not sign-in succeeds.
            forum.setEnabled(false);
            new SwingWorker<ForumIdentity, Void>() {
                @Override protected ForumIdentity doInBackground() throws Exception {
                    // await may block, so it runs on the worker thread instead of the event thread
                    // that paints the card.
                    return request.await();
                }

                @Override protected void done() {
                    forum.setEnabled(true);
                    try {
                        // get() rethrows any failure from await wrapped in ExecutionException,
                        // which keeps the card in guest state with a message.
                        identity[0] = get();
                        accountName.setText(identity[0].name());
                        accountName.setToolTipText(identity[0].name());
                        signInStatus.setText("");
                        skin.setEnabled(true);
                        cape.setEnabled(true);
                        skin.setToolTipText(null);
                        cape.setToolTipText(null);
                        forum.setText(text("Вийти з акаунта", "Sign out"));
                        refreshAppearance.run();
                    } catch (ExecutionException failure) {
                        signInStatus.setText(text("Вхід не підтверджено", "Sign-in was not confirmed"));
                    } catch (InterruptedException interrupted) {
                        // Restores the interrupt flag that get() cleared, leaving the card
                        // unchanged.
                        Thread.currentThread().interrupt();
                    }
                }
            }.execute();
        });
        actions.add(forum);
        JPanel footer = new JPanel(new BorderLayout(0, 5));
        footer.setOpaque(false);
        // Starts hidden, and the listener shows the status only while its text is non-blank, so an
        // empty status takes no space above the buttons.
        signInStatus.setVisible(false);
        signInStatus.addPropertyChangeListener("text", event -> {
            signInStatus.setVisible(!signInStatus.getText().isBlank());
        });
        footer.add(signInStatus, BorderLayout.NORTH);
        footer.add(actions, BorderLayout.CENTER);
        panel.add(footer, BorderLayout.SOUTH);
        return panel;
    }

    /**
     * Opens a modal grid of catalog entries and passes the chosen key to consumer. An empty
     * catalog opens nothing, and closing the dialog without choosing never calls consumer.
     */
    private static void selectCosmetic(JFrame frame, String kind, Consumer<String> consumer) {
        boolean capes = kind.equals("capes");
        Map<String, String> catalog = cosmeticCatalog(kind);
        if (catalog.isEmpty()) {
            return;
        }
        JDialog dialog = new JDialog(frame, capes
                ? text("Плащі лаунчера", "Launcher capes")
                : text("Скіни лаунчера", "Launcher skins"), true);
        JPanel grid = new JPanel(new GridLayout(0, 4, 8, 8));
        // Only the cape chooser gets a "No cape" tile. It passes "", which no catalog contains, so
        // cosmeticPortrait draws no cape.
        if (capes) {
            JButton none = button(text("Без плаща", "No cape"));
            none.addActionListener(event -> {
                consumer.accept("");
                dialog.dispose();
            });
            grid.add(none);
        }
        for (var entry : catalog.entrySet()) {
            String key = entry.getKey();
            BufferedImage image = capes ? image("cape-preview-" + key) : skinPortrait(key);
            JButton option = new JButton(entry.getValue());
            if (image != null) {
                // Scales the icon to 92 pixels high, keeping its proportions. A 64×110 preview
                // becomes round(53.5) = 54 wide, and SCALE_REPLICATE keeps hard pixel edges.
                // Without an image the tile shows only its name.
                int width = Math.round(92f * image.getWidth() / image.getHeight());
                option.setIcon(new ImageIcon(image.getScaledInstance(width, 92, Image.SCALE_REPLICATE)));
            }
            option.setHorizontalTextPosition(SwingConstants.CENTER);
            option.setVerticalTextPosition(SwingConstants.BOTTOM);
            option.addActionListener(event -> {
                // The consumer gets the catalog key, not the translated label shown on the tile,
                // so the stored choice does not depend on the language.
                consumer.accept(key);
                dialog.dispose();
            });
            grid.add(option);
        }
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        grid.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        dialog.setContentPane(grid);
        dialog.pack();
        dialog.setLocationRelativeTo(frame);
        // Blocks until the dialog is disposed, either by a choice or by closing the window,
        // because the dialog is modal.
        dialog.setVisible(true);
    }

    /**
     * Saved keys count only if they are still in the current catalogs, which are both re-read on
     * every call, so removed entries fall back to defaults.
     */
    private static BufferedImage cosmeticPortrait(String skin, String cape) {
        boolean knownSkin = cosmeticCatalog("skins").containsKey(skin);
        BufferedImage cosmeticCape = cosmeticCatalog("capes").containsKey(cape)
                ? image("cape-preview-" + cape) : null;
        if (cosmeticCape == null) {
            // Without a known cape, a known skin shows its portrait and anything else shows the
            // default preview.
            return knownSkin ? skinPortrait(skin) : image("profile-preview");
        }
        // The 128×192 canvas is drawn as pixel art by the portrait panel, since its width is at
        // most 128. The cape is stretched to 64×110 first, and the skin is drawn over it at
        // natural size, shifted 7 pixels left, with the "azure" skin used when none is known.
        BufferedImage portrait = new BufferedImage(128, 192, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = portrait.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        g2.drawImage(cosmeticCape, 62, 47, 64, 110, null);
        g2.drawImage(skinPortrait(knownSkin ? skin : "azure"), -7, 0, null);
        g2.dispose();
        return portrait;
    }

    private static BufferedImage skinPortrait(String key) {
        // Both images are loaded, but the full texture is used only when no preview exists.
        BufferedImage full = image("skin-" + key);
        BufferedImage preview = image("skin-preview-" + key);
        if (preview != null) {
            return preview;
        }
        // Crops the 8×8 square at (8,8), which in the standard Minecraft skin layout is the front
        // of the head. If both images are missing, the default profile preview is used.
        return full == null ? image("profile-preview") : full.getSubimage(8, 8, 8, 8);
    }

/*
 * Builds a Swing server browser for a game launcher: a searchable, filterable and sortable list of
 * server cards in a vertically scrolling column, with category toggles, a version filter and an
 * optional promotion banner. The ServerBrowser constructor merges servers remembered in user
 * preferences into the shared server list and picker. It then wires the search, sort, version and
 * category controls so that every change calls render, which rebuilds all rows from scratch.
 * refresh starts one background status check per unchecked server. Each completion stores its
 * result, notifies the featured-server callback, updates versions and renders again.
 */
    private static final class ServerBrowser {
        /**
         * Each category has a caption and an optional pattern. ALL and TOP have no pattern, so
         * pattern is null for them and any code that matches on it must handle them separately. The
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
            final Pattern pattern;

            Category(String caption, String regex) {
                this.caption = caption;
                this.pattern = regex == null ? null : Pattern.compile(regex);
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

/*
 * Builds the launcher's server browser, which shows each known or sponsored Minecraft server as a
 * card with its status, players, tags, address and actions. Configured servers and sponsored
 * entries are merged by a normalized address key, so one address gets one card and sponsored
 * status follows the address. Ping results and the set of checked servers decide what each card
 * shows and how the list sorts. setPromotions loads the price text and sponsored entries from
 * properties. countVisiblePromotions then registers each sponsored card's impression value once,
 * when the card first scrolls into the viewport.
 */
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
                    // Servers send blank sample lines for spacing in hover text, which get no initial.
                    if (player.isBlank()) continue;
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
                if (category.pattern != null && category.pattern.matcher(terms).find()) {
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

/*
 * Builds the pieces of a dark-themed Swing launcher window: a fixed colour palette, records for
 * game builds and servers, a vertically scrolling column, rounded painted panels, styled drop-down
 * menus and a step-by-step connection guide. Servers the user adds are checked against a pattern
 * and stored in numbered slots of a Preferences node, at most 12 of them. The guide panel adds no
 * launch logic of its own: its buttons copy the enabled state of buttons passed in and forward
 * clicks to them. A shared refresh routine reruns whenever either combo box changes selection, so
 * its labels always describe the current server and build.
 */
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
        JLabel launchHint = label("Minecraft Java Edition");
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

/*
 * Builds the Swing pieces of a launcher's build screen: numbered guide steps with hand-painted
 * icons, and a scrollable page of build cards made from Pack records. buildsPage turns a list of
 * packs into cards, and button clicks go back to the caller through the select and install
 * callbacks. The first pack in the list is styled as the main build. Every visible string goes
 * through text with a Ukrainian and an English variant. loaderName maps loader names both ways
 * through a fixed table. customPack checks user input and either returns a personal Pack or null.
 */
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
                        || !String.valueOf(Path.of(uri).getFileName()).toLowerCase(Locale.ROOT).endsWith(".mrpack")) return null;
            } else if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
                    || uri.getUserInfo() != null) return null;
        } catch (IllegalArgumentException e) {
            return null;
        }
        // Builds a personal pack with no managed build and the personal-build label as its
        // description.
        return new Pack(name, gameVersion, loader, source, customBuildLabel(), null, true);
    }

/*
 * Builds two parts of a Swing launcher. The first is a modal dialog that collects a custom build
 * (name, Minecraft version, mod loader and source link) and returns it as a Pack. That dialog can
 * prefill itself from a Modrinth .mrpack manifest. The second is the flow for installing an
 * official Minecraft version, with a progress bar, cancellation and looping background music. Slow
 * work (the version catalog, the install) runs in SwingWorkers whose done() callbacks update the
 * UI back on the event thread. During an install the install button's listeners are swapped for a
 * cancel listener and restored when the worker finishes.
 */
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
		ActionListener[] originalListeners = install.getActionListeners();
		for (ActionListener listener : originalListeners) install.removeActionListener(listener);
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
					for (ActionListener listener : originalListeners) install.addActionListener(listener);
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

/*
 * Provides the parts of a Swing launcher that handle Minecraft builds and servers. It downloads or
 * syncs a build pack on a background worker that drives a progress bar. It shows a modal dialog
 * that copies a server address and explains how to join. It also offers a second modal dialog for
 * starting a detected or user-chosen game client. Every entry point runs on the event thread, and
 * connect can lead into openInstalledLauncher through its Open button. Visible strings go through
 * text with a Ukrainian and an English wording, and colours come from the shared palette
 * constants.
 */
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
		Component glass = frame.getGlassPane();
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

/*
 * Builds the Swing pieces of a launcher: a news page, styled scroll panes, wrapping text areas,
 * and a loader for a sponsored strip. It can also start a chosen client file. The news page reads
 * a Properties map whose keys have the form news.N.F, where N is the item index starting at 0 and
 * F is the field. Field 0 is the title, 1 the link, 2 a timestamp in epoch seconds, 3 the author
 * and 4 the description. Scrollable content goes into Column panels laid out by StackLayout, which
 * stacks wrapping text areas at the viewport width. loadSponsored fetches its data on a worker
 * thread and changes the footer only from done().
 */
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
        JPanel imagePanel = new JPanel() {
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
        imagePanel.setPreferredSize(new Dimension(1, 155));
        imagePanel.setBackground(new Color(27, 41, 60));
        if (image != null) firstCard.add(imagePanel, BorderLayout.NORTH);
        JScrollPane contentScroll = scroll(firstContent);
        contentScroll.setOpaque(false);
        contentScroll.getViewport().setOpaque(false);
        firstBody.add(contentScroll);
        // For a single news item, the image moves from the top of the card into the left half of a
        // two-column row, with the text body in the right half.
        if (onlyOneNews && image != null) {
            firstCard.remove(imagePanel);
            JPanel imageRow = new JPanel(new GridLayout(1, 2, 0, 0));
            imageRow.setOpaque(false);
            imageRow.add(imagePanel);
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
            JButton plans = button(text("Тарифи", "Plans"));
            plans.addActionListener(event -> open(window,
                    "https://promo.example/launcher-builder/?services=1"));
            promo.add(word);
            promo.add(plans, BorderLayout.EAST);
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

/*
 * Builds parts of a Swing launcher window: a strip of sponsored links that reports impressions
 * once they scroll into view, HTTPS fetching and merging of XML property feeds, and hand-painted
 * buttons, labels and 16-pixel glyph icons. Feeds are Properties objects whose entries use
 * numbered keys such as "sponsored.N.F" and "news.N.F", where N is an entry index and F a field
 * index. Every outgoing address (feed, impression or browser link) must use https, have a host and
 * carry no user-info part before it is used. All painting helpers draw from the shared palette
 * constants below.
 */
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
     * Merges news entries from the fetched feed (capped at 64 KiB) with the bundled ones, fetched
     * entries first, into one Properties object with consecutive indices 0 to 11.
     */
    private static Properties liveNews(String feedUrl, Properties bundled)
            throws IOException, InterruptedException {
        Properties fetched = fetchProperties(feedUrl, 65536);
        Properties filtered = new Properties();
        int target = 0;
        Set<String> links = new HashSet<>();
        // The loop reads only indices 0 to 11 of each source and stops once 12 entries are stored.
        // For example, if the feed has news.0 and news.2 but no news.1, and bundled news.0
        // repeats the feed's news.0 link, the result holds feed news.0 as news.0, feed news.2 as
        // news.1, and bundled news.1 (if present) as news.2.
        for (Properties source : new Properties[]{fetched, bundled}) {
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
