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
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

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
  private static java.awt.image.BufferedImage image(String name) {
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
          Math.max(1, (int) (logo.getHeight() * scale)), java.awt.Image.SCALE_SMOOTH))), BorderLayout.WEST);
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
      badgeIcon.setIcon(new javax.swing.Icon() {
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
    var servers = new java.util.ArrayList<Server>();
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
        } catch (ExecutionException | InterruptedException ignored) {
          // Restores the interrupt flag that get() cleared.
          if (ignored instanceof InterruptedException) Thread.currentThread().interrupt();
          // The bundled announcement remains visible when the live feed is unavailable.
        }
      }
    }.execute();

    var navigation = roundedPanel(new FlowLayout(FlowLayout.LEFT, 3, 3), new Color(21, 36, 53, 227));
    var navGroup = new javax.swing.ButtonGroup();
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
    var browse = button(text("Відкрити Minecraft", "Open Minecraft"));
    addIcon(browse, "external");
    browse.setFont(browse.getFont().deriveFont(12f));
    browse.setBorder(BorderFactory.createEmptyBorder(9, 7, 9, 7));
    browse.addActionListener(event -> openInstalledLauncher(window));
    var bottomActions = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
    bottomActions.setOpaque(false);
    var pageWrap = new JPanel(new BorderLayout(12, 0));
    pageWrap.setOpaque(false);
    pageWrap.setBorder(BorderFactory.createEmptyBorder(6, 40, 0, 40));
    pageWrap.add(pageHost);
    root.add(pageWrap);
    var footer = roundedPanel(new BorderLayout(0, 8), GLASS);
    footer.setBorder(BorderFactory.createEmptyBorder(12, 14, 12, 14));
    var server = new JPanel(new GridLayout(0, 1, 0, 4));
    server.setOpaque(false);
    server.add(label(text("Сервер", "Server")));
    server.add(serverBox);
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
    var build = label(text("Збірки ще не додано", "No builds have been added"));
    var builds = new java.util.ArrayList<Pack>();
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
    bottomActions.add(browse);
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
            entry.link().getBytes(java.nio.charset.StandardCharsets.UTF_8)).toString());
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
    selectors.add(server);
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
    build.setFont(build.getFont().deriveFont(Font.PLAIN, 11f));
    build.setForeground(MUTED);
    var percent = label("");
    percent.setFont(percent.getFont().deriveFont(Font.PLAIN, 11f));
    percent.setForeground(MUTED);
    percent.setHorizontalAlignment(SwingConstants.RIGHT);
    var working = label("◌");
    working.setForeground(ACCENT);
    var leading = new JPanel(new BorderLayout(6, 0));
    leading.setOpaque(false);
    leading.add(working, BorderLayout.WEST);
    leading.add(build);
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
          var state = servers.stream().filter(item -> item.address()
              .equalsIgnoreCase(recommended)).findFirst().orElse(null);
          if (state == null) {
            state = new Server(recommended, recommended);
            servers.add(state);
            serverBox.addItem(state);
            serverBox.setEnabled(true);
          }
          serverBox.setSelectedItem(state);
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
        downloadPack(window, pack, folder, source, version, progress, build);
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
          progress, build, mute);
    });
    new SwingWorker<java.util.List<MinecraftVersions.Version>, Void>() {
      @Override
      protected java.util.List<MinecraftVersions.Version> doInBackground() throws Exception {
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
    new SwingWorker<java.util.List<ManagedBuild>, Void>() {
      @Override
      protected java.util.List<ManagedBuild> doInBackground() throws Exception {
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

}
