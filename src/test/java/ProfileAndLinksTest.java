/*
 * The profile card, links, the builds folder and the connection guide in a running window. No
 * browser answers here, so the window takes its fallback paths; the sign-in itself is covered by
 * ForumIdentityTest and, with the browser stand-in, by stubs/run.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Checks the profile card, cosmetics rendering, link and folder opening, and the connection guide
 * in a running Launcher window, with all windows closed after each test. Several checks call
 * window helpers by name through Gui.call and compare single pixels of the images they return. One
 * test flips Launcher's static ukrainian flag through reflection and restores it in a finally
 * block, because that flag is shared by every later test.
 */
class ProfileAndLinksTest {

    @AfterEach
    void closeWindows() throws Exception {
        Gui.closeAll();
    }

    @Test
    void guestCardKeepsChoosersClosedAndReportsAnUnopenedSignIn() throws Exception {
        JFrame window = Gui.start();
        JButton skin = Gui.find(window, JButton.class, "Change skin");
        // A guest has no account, so the skin and cape choosers stay disabled.
        assertFalse(skin.isEnabled());
        assertFalse(Gui.find(window, JButton.class, "Customize cape").isEnabled());
        Gui.press(Gui.find(window, JButton.class, "Sign in on the forum"));
        Gui.waitFor(() -> Gui.shown(window).contains("Could not open sign-in"));
        // After the failed sign-in the button is usable again.
        assertTrue(Gui.find(window, JButton.class, "Sign in on the forum").isEnabled());
    }

    @Test
    void portraitCombinesKnownSkinAndCapeInTheCatalogLanguage() throws Exception {
        BufferedImage guest = (BufferedImage) Gui.call("image", "profile-preview");
        BufferedImage unknown = (BufferedImage) Gui.call("cosmeticPortrait", "gone", "gone");
        // Unknown skin and cape ids fall back to the guest portrait, compared at the top-left
        // pixel.
        assertEquals(guest.getRGB(0, 0), unknown.getRGB(0, 0));
        BufferedImage skin = (BufferedImage) Gui.call("cosmeticPortrait", "ember", "");
        assertEquals(((BufferedImage) Gui.call("image", "skin-preview-ember")).getRGB(0, 0), skin.getRGB(0, 0));
        BufferedImage both = (BufferedImage) Gui.call("cosmeticPortrait", "ember", "starfall");
        // With a cape the portrait is 128 pixels wide; the skin part is checked at (10, 10) and
        // the cape part at (100, 100).
        assertEquals(128, both.getWidth());
        assertEquals(skin.getRGB(0, 0), both.getRGB(10, 10));
        assertEquals(((BufferedImage) Gui.call("image", "cape-preview-starfall")).getRGB(0, 0), both.getRGB(100, 100));
        Field ukrainian = Launcher.class.getDeclaredField("ukrainian");
        ukrainian.setAccessible(true);
        // The flag is static, so null is passed as the target instance.
        ukrainian.setBoolean(null, true);
        try {
            assertEquals("Лазурний", ((Map<?, ?>) Gui.call("cosmeticCatalog", "skins")).get("azure"));
        } finally {
            // Restores English even when the assertion fails, so later tests see English names.
            ukrainian.setBoolean(null, false);
        }
        assertEquals("Azure", ((Map<?, ?>) Gui.call("cosmeticCatalog", "skins")).get("azure"));
    }

    @Test
    void refusedLinkAndUnopenedFolderTellTheUser() throws Exception {
        JFrame window = Gui.start();
        // Called later on the event thread so the test thread stays free to find and close the
        // dialog that open raises; any exception is rethrown as an AssertionError.
        SwingUtilities.invokeLater(() -> {
            try {
                Gui.call("open", window, "http://portal.example/news/season-opens");
            } catch (Exception unexpected) {
                throw new AssertionError(unexpected);
            }
        });
        JDialog refused = Gui.dialog("Could not open the link in your browser.");
        Gui.click(Gui.find(refused, JButton.class, "OK"));
        Gui.waitFor(() -> !refused.isShowing());
        Path packs = Path.of(System.getProperty("user.home"), "Play-Game", "packs");
        Gui.click(Gui.find(window, JButton.class, "Builds folder"));
        // The dialog titled with the packs path stands in for opening the folder; the folder must
        // exist after the click.
        JDialog shown = Gui.dialog(packs.toString());
        assertTrue(Files.isDirectory(packs));
        Gui.click(Gui.find(shown, JButton.class, "OK"));
    }

    @Test
    void guideMirrorsSelectionsAndForwardsConnect() throws Exception {
        JFrame window = Gui.start();
        Gui.press(Gui.find(window, JToggleButton.class, "How to connect"));
        // The guide repeats the server chosen on the overview.
        assertTrue(Gui.onEdt(() -> Gui.shown(window)).contains("Selected server · play.example"));
        JComboBox<?> servers = Gui.find(window, JComboBox.class, "Choose a server");
        Gui.onEdt(() -> {
            servers.setSelectedIndex(1);
            // Changing the server box changes the guide's text as well.
            return null;
        });
        String shown = Gui.onEdt(() -> Gui.shown(window));
        assertTrue(shown.contains("Selected server · creative.example:25566"), shown);
        JButton guideDownload = Gui.find(window, JButton.class, "Download build");
        JButton install = Gui.find(window, JButton.class, "Install");
        assertEquals(install.isEnabled(), guideDownload.isEnabled());
        Gui.onEdt(() -> {
            install.setEnabled(!install.isEnabled());
            return null;
        });
        // Toggling Install's enabled state must carry over to the guide's download button.
        assertEquals(install.isEnabled(), guideDownload.isEnabled());
        JButton guideConnect = Gui.all(window, JButton.class, button -> button.isShowing()
                && "Connect".equals(button.getText())).get(0);
        // The guide's Connect button must not be the window's default button, so Enter does not
        // trigger it.
        assertNotEquals(window.getRootPane().getDefaultButton(), guideConnect);
        Gui.click(guideConnect);
        JDialog connect = Gui.dialog("Connect to server");
        // The guide's Connect opens the connect dialog for the currently selected address.
        assertTrue(Gui.onEdt(() -> Gui.shown(connect)).contains("creative.example:25566"));
        Gui.click(Gui.find(connect, JButton.class, "Close"));
    }
}
