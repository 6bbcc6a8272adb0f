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
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.prefs.Preferences;
import java.util.regex.Pattern;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;
import javax.swing.plaf.basic.BasicButtonUI;

public final class Launcher {
    /**
     * ACCENT marks focus rings and the signed-in name, MUTED marks idle window icons and status
     * text, and TEXT is the window icon colour on hover.
     */
    private static final Color ACCENT = new Color(118, 216, 240);
    private static final Color MUTED = new Color(185, 204, 228);
    private static final Color TEXT = new Color(241, 246, 253);
    /**
     * Selects the "uk" or "en" field each time a cosmetic catalog is read, so a change affects the
     * next read rather than maps already built.
     */
    private static boolean ukrainian;
    /**
     * The shorter constructors default managed to null and personal to false, so only the full
     * constructor can mark a pack as personal.
     */
    private record Pack(String name, String version, String loader, String link, String description,
            ManagedBuild managed, boolean personal) {
        Pack(String name, String version, String loader, String link, String description, ManagedBuild managed) {
            this(name, version, loader, link, description, managed, false);
        }
        Pack(String name, String version, String loader, String link, String description) {
            this(name, version, loader, link, description, null);
        }
        @Override
        public String toString() {
            // The conditional binds loosest, so the personal suffix is added only when a loader is
            // set: a blank loader gives "Minecraft 1.20.1", otherwise "1.20.1 · " plus
            // loaderName(loader), followed by " · " and the name for personal packs.
            return loader.isBlank() ? "Minecraft " + version : version + " · " + loaderName(loader)
                    + (personal ? " · " + name : "");
        }
    }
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
     * Reads /<folder>.json as an object of key to {uk, en} names. The LinkedHashMap keeps the file
     * order, which becomes the button order in the chooser. The resource is read again on every
     * call, and a missing one gives an empty map.
     */
    private static Map<String, String> cosmeticCatalog(String folder) {
        LinkedHashMap<String, String> catalog = new LinkedHashMap<>();
        try (var stream = Launcher.class.getResourceAsStream("/" + folder + ".json")) {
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
    private static void selectCosmetic(JFrame frame, String folder, Consumer<String> consumer) {
        boolean capes = folder.equals("capes");
        Map<String, String> catalog = cosmeticCatalog(folder);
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
}
